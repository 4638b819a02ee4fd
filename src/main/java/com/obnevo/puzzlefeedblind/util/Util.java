package com.obnevo.puzzlefeedblind.util;

import com.obnevo.puzzlefeedblind.DBUtil;

import java.util.Random;

public class Util {
	private static final Random r = new Random();

	/**
	 * Both bounds are inclusive: random(0, 255) can return 0 and 255.
	 */
	public static int random(int min, int max) {
		return min + r.nextInt(max - min + 1);
	}

	public static double getAvailableMemory() {
		return DBUtil.getAvailableMemory();
	}
}
