/*
 * set() splits the text into lines, wraps them when mDisplayWidth is set, and keeps them in
 * mLines; getWidth, getHeight and draw all work from those lines. Wrapping reads mDisplayWidth and
 * mScale, so both must be set before the text. draw writes straight onto the canvas from gl.c()
 * with a copy of the font's paint, sized by mScale, and does not use the glyph atlas.
 */
package com.obnevo.puzzlefeedblind.angle;

import android.graphics.Canvas;
import android.graphics.Color;
import android.text.TextPaint;

import com.obnevo.puzzlefeedblind.wrap.GL10;

/**
 * A text label in an AngleFont. mPosition is the top of the text and, by the alignment, its left
 * edge (0), centre (1) or right edge (2). Text wider than mDisplayWidth (when set) is wrapped at
 * spaces by set(). mScale scales the drawn and measured text.
 */
public class AngleString {
    public AngleFont mFont;
    public String mOrigString;
    public String mString;
    public AngleVector mPosition = new AngleVector();
    public int mAlignment;
    public int mDisplayWidth;
    public float mScale = 1;
    public float mRed, mGreen, mBlue, mAlpha;

    private String[] mLines = new String[]{""};
    private final TextPaint mPaint = new TextPaint();

    public AngleString(AngleFont font, String text, int x, int y, int align) {
        this(font, text, x, y, align, 1, 1, 1, 1);
    }

    public AngleString(AngleFont font, String text, int x, int y, int align, float red, float green, float blue, float alpha) {
        mFont = font;
        mAlignment = align;
        mPosition.set(x, y);
        color(red, green, blue, alpha);
        mPaint.set(font.mPaint);
        set(text);
    }

    public void color(float red, float green, float blue, float alpha) {
        mRed = red;
        mGreen = green;
        mBlue = blue;
        mAlpha = alpha;
    }

    public void setScale(float scale) {
        mScale = scale;
    }

    /**
     * The same text again changes nothing, even if mDisplayWidth has changed since.
     */
    public void set(String text) {
        if (text == null) {
            text = "";
        }
        if (text.equals(mOrigString)) {
            return;
        }
        mOrigString = text;
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so "a\n" gives two lines and counts twice in
        // getHeight.
        for (String line : text.split("\n", -1)) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(mDisplayWidth > 0 ? wrap(line) : line);
        }
        mString = sb.toString();
        mLines = mString.split("\n", -1);
    }

    private String wrap(String line) {
        StringBuilder sb = new StringBuilder();
        String cur = "";
        // The -1 limit keeps empty words from repeated spaces, so "a  b" keeps both spaces.
        for (String word : line.split(" ", -1)) {
            String next = cur.isEmpty() ? word : cur + " " + word;
            // The first word on a line is always kept, even when it alone is wider than
            // mDisplayWidth. Example: width 100 and "aa bb" measuring 120 after scaling gives
            // "aa\nbb".
            if (!cur.isEmpty() && mFont.mPaint.measureText(next) * mScale > mDisplayWidth) {
                sb.append(cur).append('\n');
                cur = word;
            } else {
                cur = next;
            }
        }
        return sb.append(cur).toString();
    }

    public int getWidth() {
        float w = 0;
        for (String line : mLines) {
            w = Math.max(w, mFont.mPaint.measureText(line));
        }
        // The widest line is measured at the font's size, then scaled.
        return (int) (w * mScale);
    }

    public int getHeight() {
        // Example: 3 lines, mHeight 20 and scale 1.5 give 90.
        return (int) (mLines.length * mFont.mHeight * mScale);
    }

    public void draw(GL10 gl) {
        Canvas c = gl.c();
        mPaint.setTextSize(mFont.mSize * mScale);
        // Colour parts are clamped to 0..1 and then scaled to 0..255, so 1.2 becomes 255.
        mPaint.setColor(Color.argb(Math.round(clamp(mAlpha) * 255), Math.round(clamp(mRed) * 255),
                Math.round(clamp(mGreen) * 255), Math.round(clamp(mBlue) * 255)));
        // mPosition is the top of the text, so adding the scaled ascent gives the first line's
        // baseline.
        float y = mPosition.mY + mFont.mAscent * mScale;
        for (String line : mLines) {
            float x = mPosition.mX;
            if (mAlignment == 1) {
                x -= mPaint.measureText(line) / 2;
            } else if (mAlignment == 2) {
                x -= mPaint.measureText(line);
            }
            c.drawText(line, x, y, mPaint);
            y += mFont.mHeight * mScale;
        }
    }

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
