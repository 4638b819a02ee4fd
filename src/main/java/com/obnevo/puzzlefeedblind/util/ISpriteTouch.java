/*
 * Callback receiving one touch sample's pointer id, position, pressure, size and action.
 */
package com.obnevo.puzzlefeedblind.util;

public interface ISpriteTouch {
	public boolean onTouchEvent(int pid, float x, float y, float pressure,
			float size, int action);
}
