package com.obnevo.puzzlefeedblind;

/**
 * One cell of a movable shape: its offset x, y inside the shape and the character it carries.
 */
public class SudokuBlocksShapeItem {
    public int x, y;
    public char c;
}
