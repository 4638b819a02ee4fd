/*
 * Holds a quiz question's answer data and drawing style as plain public fields with no logic;
 * other code fills them and reads them directly.
 */
package com.obnevo.puzzlefeedblind.model;

import java.util.ArrayList;

/**
 * Quiz question. _all_answers holds _answer and every alternative answer. keyword_chars, _answer,
 * action and group_id stay null until set. Answer format defaults to text.
 */
public class PageObjectQuizElement extends PageObjectElement {
    public QuizFormat _format = QuizFormat.text;

    public String[] keyword_chars;
    public String _answer;
    /**
     * Null until set; the list below is the one that already gathers every accepted answer.
     */
    public String[] _more_answers;
    /**
     * Starts empty rather than null, so it can be looped over before any answer is added.
     */
    public ArrayList<String> _all_answers = new ArrayList<>();
    public String group_id;
    public String action;

    /**
     * These defaults match the select and fixed colours of the crossword style.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("90,90,100");

    public ElementColor fixed_color = new ElementColor("50,100,200,30");
    public ElementColor fixed_text_color = new ElementColor("50,100,200");

    public float grid_stroke_size = 1.f;
    public float border_stroke_size = 2.f;
    public float line_spacing = 8.f;

    /**
     * No codes or strings are attached here, so only the constant names identify a format.
     */
    public enum QuizFormat {
        number,
        text,
        both
    }
}
