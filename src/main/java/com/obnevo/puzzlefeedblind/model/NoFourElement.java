/*
 * Holds drawing settings for a NoFour element: border, cell fill and borders, marks, task marks
 * and an error overlay, each defaulted inline, plus a tex string.
 */
package com.obnevo.puzzlefeedblind.model;

public class NoFourElement extends PageObjectElement {
    public ElementColor border_color = new ElementColor("0,0,0");
    public float border_stroke_size = 2.f;
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public float cell_border_width = 1.f;
    public ElementColor mark_color = new ElementColor("0,0,0");
    public ElementColor task_mark_color = new ElementColor("60,60,60");
    public ElementColor error_color = new ElementColor("255,0,0,80");

    public String tex;
}
