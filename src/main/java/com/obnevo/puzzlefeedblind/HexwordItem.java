/*
 * Plain public record for one item: x and y, a type, characters, task text, an arrow value, and
 * links to a first item and child items.
 */
package com.obnevo.puzzlefeedblind;

import java.util.ArrayList;

public class HexwordItem {
    public HexwordItemType type = HexwordItemType.Empty;
    public int x, y;
    public char c;
    public char taskChar;
    public int arrow;
    public String task;

    public int starX;
    public int startY;

    public HexwordItem first;
    public ArrayList<HexwordItem> childs;
    public boolean isFixed;
    public boolean isOpen;
}
