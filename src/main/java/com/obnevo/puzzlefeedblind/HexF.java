package com.obnevo.puzzlefeedblind;

/**
 * Geometry of one hexagon cell: top-left x, y, width w, height h and radius r.
 */
public class HexF {
    public float x, y, w, h, r;

    public HexF(float x, float y, float w, float h, float r) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
        this.r = r;
    }
}
