/*
 * Records one placed word: its text, position, width, line and column, boldness, colour and
 * visibility.
 */
package com.obnevo.puzzlefeedblind.model;

public class ImposeItem {
    public boolean isHr;
    public String content;
    public float x;
    public float y;
    public boolean isBold;
    public int line;
    public int column;
    public float width;
    public int color;
    public boolean isVisible;

    public ImposeItem(String word, float mXPos, float mYPos, boolean bold, int line, int col, float mWidth, int mColor) {
        content = word;
        x = mXPos;
        y = mYPos;
        isBold = bold;
        this.line = line;
        column = col;
        width = mWidth;
        color = mColor;
        // Visible only when the word is non-null and contains a non-whitespace character, so null
        // or "  " gives false.
        isVisible = word != null && word.trim().length() > 0;
    }

}
