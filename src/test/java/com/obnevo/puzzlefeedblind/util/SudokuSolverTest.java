/*
 * Grids are int[9][9] built from 81-digit strings with 0 for an empty cell. A solvable grid must
 * be filled in place to its known solution with true returned. A grid with two 5s in its first row
 * must give false and stay as given.
 */
package com.obnevo.puzzlefeedblind.util;

import static org.junit.Assert.*;

import org.junit.Test;

// The solver behind the Sudoku hint: it completes a valid grid and refuses a broken one.
public class SudokuSolverTest {
    static int[][] grid(String rows) {
        int[][] g = new int[9][9];
        // Row-major: character 10 goes to row 1, column 1.
        for (int i = 0; i < 81; i++) g[i / 9][i % 9] = rows.charAt(i) - '0';
        return g;
    }

    static final String PUZZLE = "530070000600195000098000060800060003400803001700020006060000280000419005000080079";
    static final String SOLVED = "534678912672195348198342567859761423426853791713924856961537284287419635345286179";

    @Test
    public void solvesAndKeepsGivens() {
        int[][] g = grid(PUZZLE);
        assertTrue(SudokuSolver.solve(g));
        assertArrayEquals(grid(SOLVED), g);
    }

    @Test
    public void refusesContradictionAndLeavesGivens() {
        int[][] g = grid("55" + PUZZLE.substring(2));
        assertFalse(SudokuSolver.solve(g));
        assertArrayEquals(grid("55" + PUZZLE.substring(2)), g);
    }
}
