/*
 * Holds one puzzle word as loaded: answer start and direction, header rectangle, optional image
 * block (iC columns, iR rows, iName), clue text, pre-shown letters and a highlight type. ScanItem
 * replaces word with a normalized uppercase form, while word_initial keeps the value passed in.
 */
package com.obnevo.puzzlefeedblind;

public class ScanWordContainer {
    public int id;
    public int c_id;
    public byte x;
    public byte y;
    public byte hx;
    public byte hy;
    public byte hw;
    public byte hh;
    public boolean horizontal;
    public String word;
    public String word_initial;
    public String description;
    public String img_name;
    public byte iX;
    public byte iY;
    public byte iC;
    public byte iR;
    public String iName;
    public String word_open;
    public int specType;

    public ScanWordContainer(int id, int c_id, byte x, byte y, byte hx, byte hy, byte hw, byte hh, boolean horizontal,
                             String word, String word_open, String description, byte iX, byte iY, byte iC, byte iR, String iName, int specType) {
        this.id = id;
        this.c_id = c_id;
        this.x = x;
        this.y = y;
        this.hx = hx;
        this.hy = hy;
        this.hw = hw;
        this.hh = hh;
        this.horizontal = horizontal;
        this.word = word;
        this.word_initial = word;
        this.description = description;
        // img_name is the description when the image has columns, null otherwise.
        this.img_name = iC <= 0 ? null : description;
        this.iX = iX;
        this.iY = iY;
        this.iC = iC;
        this.iR = iR;
        this.word_open = word_open;
        this.iName = iName;
        this.specType = specType;
    }
}
