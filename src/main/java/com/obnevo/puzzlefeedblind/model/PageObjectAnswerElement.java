/*
 * Describes an answer input element: the expected answer, its format, keyword characters, a group
 * id, an action string, and default colors and strokes for its cells.
 */
package com.obnevo.puzzlefeedblind.model;

public class PageObjectAnswerElement extends PageObjectElement {
    public AnswerFormat _format = AnswerFormat.text;

    public String[] keyword_chars;
    public String _answer;
    public String group_id;

    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("90,90,100");

    public ElementColor fixed_color =  new ElementColor("50,100,200,30");
    public ElementColor fixed_text_color = new ElementColor("255,255,255");

    public float grid_stroke_size = 1.f;
    public float border_stroke_size = 2.f;

    /**
     * Constant names are lower-case, so valueOf needs exactly these spellings.
     */
    public enum AnswerFormat {
        number,
        text
    }
    public String action;
}
