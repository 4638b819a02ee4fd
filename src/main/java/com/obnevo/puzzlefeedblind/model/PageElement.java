/*
 * Base class for page elements, with a rectangle, identifiers, visibility and a target platform
 * that defaults to all.
 */
package com.obnevo.puzzlefeedblind.model;

public class PageElement {
	public int x, y, width, height;
	public String id;
	public String language;
	public boolean canExtends;
	public boolean visible = true;
	public static final int PLATFORM_ALL = 0;
	public static final int PLATFORM_ANDROID = 1;
	public static final int PLATFORM_IOS = 2;
	public int platform = PLATFORM_ALL;

	/**
	 * Edges count as inside: with x 10 and width 20, posX 10 through 30 passes.
	 */
	public boolean inBound(float posX, float posY) {
		if (posX < x || posX > x + width)
			return false;
		if (posY < y || posY > y + height)
			return false;

		return true;
	}
}
