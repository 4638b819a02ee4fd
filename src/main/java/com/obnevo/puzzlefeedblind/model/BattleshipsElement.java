/*
 * Style settings for a Battleships puzzle: colours, border widths, ship scale and ship-area
 * bounds, each starting from a default held in a public field.
 */
package com.obnevo.puzzlefeedblind.model;

public class BattleshipsElement extends PageObjectElement {
    /**
     * Colours use ElementColor's comma form; three parts give full opacity, while a fourth sets
     * alpha, as error_color's 180 does.
     */
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;

    public ElementColor header_cell_color = new ElementColor("255,255,255");
    public ElementColor header_border_color = new ElementColor("0,0,0");
    public float header_border_width = 0;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 0;

    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor header_text_color = new ElementColor("0,0,0");

    public ElementColor ship_color = new ElementColor("0,0,0");
    public ElementColor water_color = new ElementColor("0,50,50");

    public ElementColor ship_marked_color = new ElementColor("90,90,90");

    public String ship_tex;

    public ElementColor task_ship_color = new ElementColor("60,60,60");
    public float task_ship_scale = 1;
    public ElementColor error_color = new ElementColor("255,0,0,180");

    /**
     * A boxed Boolean, so unlike the primitive fields it can hold null if one is assigned.
     */
    public Boolean task_ship_inline = false;

    public float ships_x = -1;
    public float ships_y = -1;
    public float ships_w = -1;
    public float ships_h = -1;
}
