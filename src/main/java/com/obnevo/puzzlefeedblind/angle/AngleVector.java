package com.obnevo.puzzlefeedblind.angle;

/**
 * A 2-D point or offset.
 */
public class AngleVector {
    public float mX;
    public float mY;

    public AngleVector() {
    }

    public void set(float x, float y) {
        mX = x;
        mY = y;
    }

    public float distance(float x, float y) {
        return (float) Math.hypot(x - mX, y - mY);
    }

    public static float distance(int x1, int y1, int x2, int y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    /**
     * Turns the vector about the origin by angle radians.
     */
    public void rotate(float angle) {
        float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);
        float x = mX * cos - mY * sin;
        mY = mX * sin + mY * cos;
        mX = x;
    }
}
