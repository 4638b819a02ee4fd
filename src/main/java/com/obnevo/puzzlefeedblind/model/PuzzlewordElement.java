package com.obnevo.puzzlefeedblind.model;

import android.graphics.Point;

/**
 * Puzzleword style. The pieces tray starts at task_x, task_y with task_margin between pieces;
 * task_coords, when set, places pieces one by one instead.
 */
public class PuzzlewordElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor hole_color = new ElementColor("220,220,220");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;

    public ElementColor delimiter_border_color = new ElementColor("0,0,0");
    public float delimiter_border_width = 2;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 2;

    public ElementColor text_color = new ElementColor("0,0,0");

    public float task_x = 0;
    public float task_y = 0;
    public float task_margin = 10;
    public Point[] task_coords;

    /**
     * Sets alpha 0.3 on every color. The packed color values keep their old alpha.
     */
    public void setTransparent() {
        cell_color.setA(0.3f);
        hole_color.setA(0.3f);
        cell_border_color.setA(0.3f);
        delimiter_border_color.setA(0.3f);
        outer_border_color.setA(0.3f);
        text_color.setA(0.3f);
    }
}
