/*
 * One grid cell: its clue number (-1 when none), its mark, its column and row, and whether the
 * solution fills it; clone gives history a separate snapshot.
 */
package com.obnevo.puzzlefeedblind;

public class FillAPixItem implements Cloneable {
    public int task = -1;
    public int mark = 0;
    public int x;
    public int y;
    public boolean answer;

    @Override
    public FillAPixItem clone() {
        FillAPixItem o = null;
        try {
            o = (FillAPixItem) super.clone();
            o.task = this.task;
            o.mark = this.mark;
            o.x = this.x;
            o.y = this.y;
            o.answer = this.answer;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return o;
    }
}
