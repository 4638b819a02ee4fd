/*
 * Style defaults for a Filipino puzzle grid: cell, header, outer, inner and delimiter borders,
 * text colours, and the selection and path-number markers.
 */
package com.obnevo.puzzlefeedblind.model;

public class FilipinoElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1;

    public ElementColor header_cell_color = new ElementColor("255,255,255");
    public ElementColor header_border_color = new ElementColor("0,0,0");
    /**
     * Header borders default to width 1, while outer, inner and delimiter borders default to 2.
     */
    public float header_border_width = 1;

    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 2;

    public ElementColor inner_border_color = new ElementColor("0,0,0");
    public float inner_border_width = 2;

    public ElementColor delimiter_border_color = new ElementColor("0,0,0");
    public float delimiter_border_width = 2;


    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor header_text_color = new ElementColor("255,255,255");

    /**
     * Only the selection overlay (alpha 128) and select_num_color (alpha 150) are translucent;
     * every other default colour here is opaque.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor mark_color = new ElementColor("0,0,0");
    public ElementColor mark_line_color = new ElementColor("255,255,255");
    public ElementColor select_num_color = new ElementColor("255,255,255,150");
    public ElementColor path_num_color = new ElementColor("255,255,255");
    public ElementColor select_num_text_color = new ElementColor("0,0,0");
    public float select_num_size = 200;
}
