/*
 * Carries style defaults for a nonogram grid element: colors and stroke widths for cells, header
 * cells, outer, inner and delimiter borders, text, selection, marks and selected numbers. Every
 * field is initialized inline and stays public and non-final, so a new instance already holds a
 * full style that callers may overwrite field by field.
 */
package com.obnevo.puzzlefeedblind.model;

public class NonogramElement extends PageObjectElement {
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1.f;
    public ElementColor header_cell_color = new ElementColor("255,255,255");
    public ElementColor header_border_color = new ElementColor("0,0,0");
    public float header_border_width = 1.f;
    public ElementColor outer_border_color = new ElementColor("0,0,0");
    public float outer_border_width = 2.f;
    public ElementColor inner_border_color = new ElementColor("0,0,0");
    public float inner_border_width = 2.f;
    public ElementColor delimiter_border_color = new ElementColor("0,0,0");
    public float delimiter_border_width = 2.f;
    public ElementColor text_color = new ElementColor("0,0,0");
    public ElementColor header_text_color = new ElementColor("255,255,255");
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor mark_color = new ElementColor("0,0,0,200");

    public ElementColor select_num_text_color = new ElementColor("0,0,0");
    public ElementColor select_num_color = new ElementColor("255,255,255,150");
}
