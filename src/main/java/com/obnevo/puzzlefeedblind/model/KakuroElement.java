/*
 * Style defaults for a Kakuro grid: cells, header cells, borders, text, selection, highlight and
 * fixed-cell colours, plus stroke sizes.
 */
package com.obnevo.puzzlefeedblind.model;

public class KakuroElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    /**
     * Header cells default to black with white borders and text, the reverse of the white cells
     * with black text.
     */
    public ElementColor header_cell_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor header_border_color = new ElementColor("255,255,255");
    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor header_text_color = new ElementColor("255,255,255");
    /**
     * The three overlay colours carry alpha: selection 128, highlight 60, fixed 30.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor highlight_color = new ElementColor("255,0,0,60");
    public ElementColor fixed_color = new ElementColor("50,100,200,30");
    public float grid_stroke_size = 1;
    public float border_stroke_size = 2;
}
