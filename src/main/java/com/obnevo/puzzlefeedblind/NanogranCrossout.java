/*
 * Holds a cell position, a value and a color id; the three-argument constructor leaves colorId at
 * 0, and the NonogramItem constructor copies these from the item.
 */
package com.obnevo.puzzlefeedblind;

class NanogranCrossout
{
    public int x;
    public int y;
    public int value;
    public int colorId;

    public NanogranCrossout(int _x, int _y, int val) {
        this.x = _x;
        this.y = _y;
        this.value = val;
    }

    public NanogranCrossout(int _x, int _y, int val, int color_id) {
        this.x = _x;
        this.y = _y;
        this.value = val;
        this.colorId = color_id;
    }

    public NanogranCrossout(NonogramItem item) {
        this.x = item.x;
        this.y = item.y;
        this.value = item.value;
        this.colorId = item.colorId;
    }
}
