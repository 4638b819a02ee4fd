package com.obnevo.puzzlefeedblind.model;

/**
 * SudokuBlocks style. The pieces tray is shown only once task_x or task_y is set; both start at
 * -1. blink_color tints the selected piece while it blinks.
 */
public class SudokuBlocksElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float grid_stroke_size = 1;
    public ElementColor border_color = new ElementColor("0,0,0");
    public float border_stroke_size = 2;
    public ElementColor text_color = new ElementColor("0,0,0");

    public ElementColor shape_answer_line_color = new ElementColor("0,0,0");
    public float shape_answer_stroke_size = 2;
    public ElementColor shape_task_color = new ElementColor("220,220,220");
    public ElementColor shape_task_line_color = new ElementColor("0,0,0");
    public float shape_task_stroke_size = 1;
    public ElementColor blink_color = new ElementColor("255,255,255,128");

    public float task_x = -1;
    public float task_y = -1;

    /**
     * Sets alpha 0.3 on every color. The packed color values keep their old alpha.
     */
    public void setTransparent() {
        cell_color.setA(0.3f);
        cell_border_color.setA(0.3f);
        border_color.setA(0.3f);
        text_color.setA(0.3f);
        shape_answer_line_color.setA(0.3f);
        shape_task_color.setA(0.3f);
        shape_task_line_color.setA(0.3f);
        blink_color.setA(0.3f);
    }
}
