/*
 * Stores one colour three ways: a packed Android ARGB int, 0–255 int channels and 0–1 float
 * channels. It can be built from a packed long, a "#" or comma string, or three ints or floats.
 * The static palette entries are shared mutable instances, so changing one through setA or
 * setColor changes it for every holder. Setters update only some of the representations, so which
 * field a caller reads after a change matters.
 */
package com.obnevo.puzzlefeedblind.model;

import android.graphics.Color;

import com.obnevo.puzzlefeedblind.util.Util;

public class ElementColor {

    public static ElementColor COLOR_WHITE = new ElementColor(252, 253, 255);
    public static ElementColor COLOR_LIGHT_GREY = new ElementColor(200, 200, 202);
    public static ElementColor COLOR_GREY = new ElementColor(125, 128, 129);
    public static ElementColor COLOR_BLACK = new ElementColor(0, 0, 0);
    public static ElementColor COLOR_DARK_GRAY = new ElementColor(50, 50, 50);
    public static ElementColor COLOR_KEYBOARD_SELECTED = new ElementColor(0, 191, 148);

    public static ElementColor light_light_blue = new ElementColor(0xFF9CDAF6);
    public static ElementColor light_blue = new ElementColor(0xFF3498DB);
    public static ElementColor dark_blue = new ElementColor(0xFF2980B9);
    public static ElementColor dark_deep_blue = new ElementColor(0xFF2C3E50);

    public static ElementColor light_gray_green = new ElementColor(0xFF1ABC9C);
    public static ElementColor dark_gray_green = new ElementColor(0xFF16A085);
    public static ElementColor light_green = new ElementColor(0xFF2ECC71);
    public static ElementColor dark_green = new ElementColor(0xFF27AE60);

    public static ElementColor light_yellow = new ElementColor(0xFFF1C40F);
    public static ElementColor dark_yellow = new ElementColor(0xFFF39C12);
    public static ElementColor light_orange = new ElementColor(0xFFE67E22);
    public static ElementColor dark_orange = new ElementColor(0xFFD35400);

    public static ElementColor light_red = new ElementColor(0xFFE74C3C);
    public static ElementColor dark_red = new ElementColor(0xFFC0392B);

    public static ElementColor light_magenta = new ElementColor(0xFF9B59B6);
    public static ElementColor dark_magenta = new ElementColor(0xFF8E44AD);
    public static ElementColor dark_deep_magenta = new ElementColor(0xFF652680);

    public static ElementColor light_gray = new ElementColor(0xFFBDC3C7);
    public static ElementColor dark_gray = new ElementColor(0xFF95A5A6);
    public static ElementColor dark_deep_gray = new ElementColor(0xFF7F8C8D);

    public int color;
    public int r;
    public int g;
    public int b;
    public int a = 255;
    public float fr;
    public float fg;
    public float fb;
    public float fa = 1.0f;
    public ElementColor contrast;

    /**
     * Takes the channels from the low 32 bits; every shift is masked with 0xFF, so sign extension
     * of the 0xFF… int literals into the upper bits has no effect.
     */
    public ElementColor(long colorValue) {
        colorFromLong(colorValue);
        fa = a / 255.0f;
        fr = r / 255.0f;
        fg = g / 255.0f;
        fb = b / 255.0f;
        color = (int) colorValue;
    }

    private void colorFromLong(long colorValue) {
        a = (int) ((colorValue) >> 24 & 0xFF);
        r = (int) ((colorValue >> 16) & 0xFF);
        g = (int) ((colorValue >> 8) & 0xFF);
        b = (int) (colorValue >> 0 & 0xFF);
    }

    /**
     * Compares the four int channels only, so the float and packed fields play no part.
     */
    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (!(other instanceof ElementColor)) {
            return false;
        }
        ElementColor o = (ElementColor) other;

        return o.r == r && o.g == g && o.b == b && o.a == a;
    }

    public int getColor() {
        return color;
    }

    /**
     * Weights red, green and blue by 299, 587 and 114 per thousand and picks black at 128 or
     * above, white below. For dark_deep_blue (44,62,80) the sum is 58670, giving 58 and so white.
     * The result is cached in contrast and is not recomputed after later channel changes.
     */
    public ElementColor getContrast() {
        if (contrast != null) return contrast;
        return contrast = ((r * 299) + (g * 587) + (b * 114)) / 1000 >= 128 ? ElementColor.COLOR_BLACK : ElementColor.COLOR_WHITE;
    }

    /**
     * Scales the colour channels by q and keeps alpha; q = 0.5 turns (200,100,50) into
     * (100,50,25), truncating toward zero.
     */
    public int getMultiplied(float q) {
        return Color.argb(a, (int) (r * q), (int) (g * q), (int) (b * q));
    }

    /**
     * Updates only a and fa, so getColor() keeps the old alpha; 0.1 gives int alpha 25, since 25.5
     * is truncated.
     */
    public void setA(float a) {
        this.fa = a;
        this.a = (int) (a * 255.0f);
    }

    /**
     * Refreshes the int channels and the packed color but leaves fr, fg, fb and fa unchanged.
     */
    public void setColor(long mColor) {
        a = (int) ((mColor) >> 24 & 0xFF);
        r = (int) ((mColor >> 16) & 0xFF);
        g = (int) ((mColor >> 8) & 0xFF);
        b = (int) (mColor >> 0 & 0xFF);
        color = Color.argb(a, r, g, b);
    }

    /**
     * Uses the given 0–1 alpha instead of the stored one; 0.5 gives 127.
     */
    public int getColor(float alpha) {
        return Color.argb((int) (alpha * 255.0f), r, g, b);
    }

    /**
     * Null leaves r, g, b and color at 0 with a at 255. In the comma form each part is a number or
     * a "lo-hi" range passed to Util.random, so "10-20,0,0" draws red from that range and a
     * negative number cannot be written. Fewer than three parts leave r, g and b at 0, and alpha
     * is read only when there are exactly four parts.
     */
    public ElementColor(String color) {
        if (color == null) {
            return;
        }
        if (color.startsWith("#")) {
            colorFromLong(Color.parseColor(color));
        } else {
            String[] splitted_color = color.split(",");
            if (splitted_color.length >= 3) {
                if (splitted_color[0].contains("-")) {
                    String[] splitted_index = splitted_color[0].split("-");
                    r = Util.random(Integer.parseInt(splitted_index[0]), Integer.parseInt(splitted_index[1]));
                } else {
                    r = Integer.parseInt(splitted_color[0]);
                }
                if (splitted_color[1].contains("-")) {
                    String[] splitted_index = splitted_color[1].split("-");
                    g = Util.random(Integer.parseInt(splitted_index[0]), Integer.parseInt(splitted_index[1]));
                } else {
                    g = Integer.parseInt(splitted_color[1]);
                }
                if (splitted_color[2].contains("-")) {
                    String[] splitted_index = splitted_color[2].split("-");
                    b = Util.random(Integer.parseInt(splitted_index[0]), Integer.parseInt(splitted_index[1]));
                } else {
                    b = Integer.parseInt(splitted_color[2]);
                }
                if (splitted_color.length == 4) {
                    if (splitted_color[3].contains("-")) {
                        String[] splitted_index = splitted_color[3].split("-");
                        a = Util.random(Integer.parseInt(splitted_index[0]), Integer.parseInt(splitted_index[1]));
                    } else {
                        a = Integer.parseInt(splitted_color[3]);
                    }
                }
            }
        }
        fr = r / 255f;
        fg = g / 255f;
        fb = b / 255f;
        fa = a / 255f;
        this.color = Color.argb(a, r, g, b);
    }

    /**
     * Alpha keeps its defaults of 255 and 1.0, so both plain-channel constructors give an opaque
     * colour.
     */
    public ElementColor(int r, int g, int b) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.fr = r / 255f;
        this.fg = g / 255f;
        this.fb = b / 255f;
        this.color = Color.argb(255, r, g, b);
    }

    /**
     * Inputs are scaled by 255 and truncated, so 0.5 becomes 127.
     */
    public ElementColor(float fr, float fg, float fb) {
        this.r = (int) (fr * 255f);
        this.g = (int) (fg * 255f);
        this.b = (int) (fb * 255f);
        this.fr = fr;
        this.fg = fg;
        this.fb = fb;
        this.color = Color.argb(255, r, g, b);
    }
}
