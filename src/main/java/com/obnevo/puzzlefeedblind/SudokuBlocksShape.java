/*
 * Mutable record for one block shape: its cell items, id, grid size and position, crop arrays, and
 * on-screen position and draw size; gridId starts at -1 and the shape can be locked.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.RectF;

import java.util.ArrayList;

public class SudokuBlocksShape {
    public ArrayList<SudokuBlocksShapeItem> items = new ArrayList<SudokuBlocksShapeItem>();
    public int shapeId;
    public int h;
    public int w;
    public int x;
    public int y;
    public int[] crop;
    public int[] glCrop;
    public int gridId = -1;

    public RectF pos = new RectF();
    public RectF resPos = new RectF();
    public float drawH;
    public float drawW;
    public float drawX;
    public float drawY;
    public int hash;
    public boolean isLocked;
    public SudokuBlocksShape captured;
}
