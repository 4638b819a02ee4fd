/*
 * Plain holder of a rectangle, a byte id and an open flag.
 */
package com.obnevo.puzzlefeedblind;

class SDItem {
	public float h, w,x,y;
	public byte id;
	public boolean isOpen;
}
