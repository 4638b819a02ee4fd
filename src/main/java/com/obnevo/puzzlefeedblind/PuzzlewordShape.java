/*
 * Mutable record for one puzzle shape: size, ids, crop arrays, draw geometry, a character grid and
 * task coordinates, all public.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Rect;
import android.graphics.RectF;

public class PuzzlewordShape {
    public PuzzlewordShape captured;
	public int w;
	public int h;
	public int shapeId;
	public int crop[];
	public int glCrop[];
	public int gridId;
	public float drawX;
	public float drawY;
	public float drawW;
	public float drawH;
	
	public Rect rect = new Rect();
	public char[][] chars = new char[30][30];
    public RectF pos = new RectF();
    public RectF resPos = new RectF();
	public int taskX;
	public int taskY;

	public PuzzlewordShape() {
		super();
		// Only int field given a non-zero start; the other ints default to 0.
		gridId = -1;
	}
}
