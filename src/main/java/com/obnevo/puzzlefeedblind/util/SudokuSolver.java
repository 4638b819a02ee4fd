/*
 * Solves a 9 by 9 Sudoku grid in place by backtracking, where 0 marks an empty cell. legal checks
 * one candidate against its column, row and 3 by 3 box, and writeMatrix prints the grid with 0
 * shown as blank.
 */
package com.obnevo.puzzlefeedblind.util;

public class SudokuSolver {

	public static boolean legal(int row, int col, int n, int[][] num) {

		// Check Column
		for (int i = 0; i < 9; i++) {
			if (n == num[i][col])
				return false;
		}
		// Check Row
		for (int j = 0; j < 9; j++) {
			if (n == num[row][j])
				return false;
		}
		// Check Square
		int r = (row / 3) * 3;
		// Rounds down to the box's top-left corner: row 5 and col 7 give a box origin of 3, 6.
		int c = (col / 3) * 3;
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				if (n == num[r + i][c + j])
					return false;
			}
		}
		return true;
	}

	public static boolean solve(int[][] num) {
		return solve(0, 0, num);
	}

	public static void writeMatrix(int[][] num) {
		for (int i = 0; i < 9; i++) {
			if (i % 3 == 0) {
				System.out.println(" -----------------------");
			}
			for (int j = 0; j < 9; j++) {
				if (j % 3 == 0) {
					System.out.print("| ");
				}
				System.out.print((num[i][j] == 0) ? " " : Integer
						.toString(num[i][j]));
				System.out.print(' ');
			}
			System.out.println("|");
		}
		System.out.println(" -----------------------");
	}

	/**
	 * Walks the grid column by column, moving down rows with i and then on to the next column with
	 * j. Stepping past the last column means every cell is filled, so the solved grid is left in
	 * num.
	 */
	private static boolean solve(int i, int j, int[][] num) {
		if (i == 9) {
			i = 0;
			if (++j == 9)
				return true;
		}
		if (num[i][j] != 0) // skip filled cells
			return solve(i + 1, j, num);

		// find solution for the empty cell
		for (int val = 1; val <= 9; ++val) {
			if (legal(i, j, val, num)) {
				num[i][j] = val;
				if (solve(i + 1, j, num))
					return true;
			}
		}
		num[i][j] = 0; // reset on backtrack
		return false;
	}
}
