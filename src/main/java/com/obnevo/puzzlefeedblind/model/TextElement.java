package com.obnevo.puzzlefeedblind.model;

import android.graphics.Typeface;

/**
 * A text block. x, y, width and height start at -1, meaning unset. line_height is a multiplier of
 * the text size; hr_* size the horizontal rule drawn for \hr.
 */
public class TextElement extends PageElement {
    public String text;
    public String font;
    public int typeface = Typeface.NORMAL;
    public Typeface mTypefaceAsset;
    public float size = 12;
    public ElementColor color = new ElementColor("0,0,0");
    public TextAlign align = TextAlign.left;
    public VerticalAlign vertical_align = VerticalAlign.top;
    public float line_height = 1;
    public int cols_count = 1;
    public int cols_margin = 0;

    public String hr_img;
    public int hr_width = 0;
    public int hr_height = 0;
    public ElementMargin hr_margin = new ElementMargin(null);

    public TextElement() {
        x = y = width = height = -1;
    }
}
