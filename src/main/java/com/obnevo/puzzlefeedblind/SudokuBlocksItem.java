/*
 * Pairs one cell's character with the number of its region.
 */
package com.obnevo.puzzlefeedblind;

public class SudokuBlocksItem {
    public char c;
    public int region;
}
