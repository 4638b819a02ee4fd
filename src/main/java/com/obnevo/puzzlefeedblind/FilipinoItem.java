/*
 * Holds the plain state of one grid item: position, colours, value, and task and used flags.
 */
package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.model.ElementColor;

public class FilipinoItem {
    public int color;
    public int x;
    public int y;
    public boolean isTask;
    public int value;
    public ElementColor inputColor;
    public boolean used;
}
