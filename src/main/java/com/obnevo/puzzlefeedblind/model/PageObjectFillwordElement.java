package com.obnevo.puzzlefeedblind.model;

/**
 * Fillword, wordsearch and letter-remove style on top of the crossword colours. render_type 0
 * draws found words as lines, 1 as filled cells; color_type 0 gives each found word its own colour.
 */
public class PageObjectFillwordElement extends PageObjectCrosswordElement {
    public ElementColor valid_text_color = new ElementColor("0,150,0");
    public ElementColor invalid_text_color = new ElementColor("255,0,0");
    public ElementColor help_text_color = new ElementColor("50,100,200");
    public ElementColor select_line_color = new ElementColor("170,200,230,128");
    public float select_stroke_size = 2;
    public int render_type = 0;
    public int color_type = 0;
}
