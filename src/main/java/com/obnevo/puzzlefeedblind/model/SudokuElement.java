/*
 * Holds sudoku rule flags and drawing style as public fields with no methods. The puzzle data
 * fills the flags and collections, layout fills the pixel sizes, and drawing reads the rest.
 */
package com.obnevo.puzzlefeedblind.model;

import com.obnevo.puzzlefeedblind.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sudoku and sudoku chain style. The variant flags, GroupDefines and Septa are filled from the
 * puzzle file. fixed_color colours the given digits and text_color the entered ones.
 * cell_margin and cell_radius are pixels worked out at layout time from the *_percent values.
 */
public class SudokuElement extends PageObjectElement {
    /**
     * Every variant flag starts false, so a plain sudoku needs none of them set.
     */
    public boolean Diagonals;
    public boolean AntiDiagonal;
    public boolean Asterisk;
    public boolean Girandola;
    public boolean CenterDot;
    public boolean Disjoint;
    public boolean Windoku;
    public boolean Argyle;
    public boolean AntiKnight;
    public boolean AntiKing;
    public boolean Groups;
    public boolean hasSpecial;
    public boolean hasAnswers;

    /**
     * Starts empty, so a puzzle with no groups leaves it untouched.
     */
    public HashMap<String, Pair> GroupDefines = new HashMap<>();
    /**
     * Starts as an empty list rather than null; each entry is one int array.
     */
    public ArrayList<int[]> Septa = new ArrayList<>();
    /**
     * Starts as a zero-length array rather than null, so a loop over it runs zero times when no
     * colours are given.
     */
    public ElementColor[] mosaic_colors = new ElementColor[0];

    public ElementColor cell_color = new ElementColor("255,255,255");
    public ElementColor cell_border_color = new ElementColor("0,0,0");
    public ElementColor border_color = new ElementColor("0,0,0");
    public ElementColor text_color = new ElementColor("50,100,200");
    public ElementColor fixed_color = new ElementColor("0,0,0");
    /**
     * These select, grid and border defaults match the crossword and unequal styles.
     */
    public ElementColor select_color = new ElementColor("170,200,230,128");
    public ElementColor highlight_color = new ElementColor("255,230,150");
    public ElementColor highlight_many_numbers_color = new ElementColor("255,245,210");
    public float grid_stroke_size = 1;
    public float border_stroke_size = 2;

    public ElementColor septa_stroke_color = new ElementColor("0,0,0");
    public float septa_stroke_size = 2;

    public ElementColor sub_task_color = new ElementColor("240,240,240");
    public ElementColor sub_task_line_color = new ElementColor("0,0,0");
    public ElementColor sub_task_background_color = new ElementColor("255,255,255");
    public float sub_task_lines_stroke_size = 1;
    /**
     * False by default.
     */
    public boolean sub_task_lines_dashed;

    /**
     * Both percentages default to 0, and the pixel fields below also start at 0 until layout sets
     * them.
     */
    public float cell_margin_percent = 0;
    public float cell_radius_percent = 0;
    public float cell_margin = 0;
    public float cell_radius = 0;
}
