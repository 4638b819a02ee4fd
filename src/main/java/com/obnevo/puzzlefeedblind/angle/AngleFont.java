package com.obnevo.puzzlefeedblind.angle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;

/**
 * A font of one typeface and size. Its texture is a glyph atlas: white glyphs, each in a cell
 * charWidth(c) wide and mHeight high, put into the atlas the first time a character is asked for,
 * so G.draw can tint them. The bottom right corner of the atlas is a solid white block that
 * callers crop for plain coloured rectangles.
 */
public class AngleFont {
    private static final int GAP = 2, CORNER = 8;

    public AngleTexture mTexture;
    /** Line height in px. */
    public float mHeight;
    public final Typeface mTypeface;
    public final float mSize;
    final TextPaint mPaint = new TextPaint();
    /** Distance from the top of a line to its baseline. */
    final float mAscent;

    private final int mCellHeight;
    private Bitmap mAtlas;
    private final SparseArray<int[]> mGlyphs = new SparseArray<>();
    private int mNextX = GAP, mNextY = GAP;

    public AngleFont(AngleTextureEngine engine, Typeface typeface, float size) {
        mTypeface = typeface;
        mSize = size;
        mPaint.setAntiAlias(true);
        mPaint.setTypeface(typeface);
        mPaint.setTextSize(size);
        mPaint.setColor(Color.WHITE);
        Paint.FontMetrics fm = mPaint.getFontMetrics();
        mAscent = -fm.ascent;
        mCellHeight = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
        mHeight = mCellHeight;
        int side = Integer.highestOneBit(Math.min(2048, Math.max(256, mCellHeight * 16)) - 1) << 1;
        mTexture = new AngleTexture(engine) {
            @Override
            public Bitmap create() {
                return mAtlas;
            }
        };
        setAtlas(side, side / 4, null);
    }

    public float charWidth(char c) {
        return mPaint.measureText(String.valueOf(c));
    }

    /**
     * Fills crop with the glyph's cell as {x, bottom, width, -height}, the form G.draw takes.
     */
    public void charTextureInt(char c, int[] crop) {
        int[] cell = glyph(c);
        crop[0] = cell[0];
        crop[1] = cell[1] + mCellHeight;
        crop[2] = cell[2];
        crop[3] = -mCellHeight;
    }

    private int[] glyph(char c) {
        int[] cell = mGlyphs.get(c);
        if (cell != null) {
            return cell;
        }
        int w = Math.max(1, (int) Math.ceil(charWidth(c)));
        if (mNextX + w + GAP > mAtlas.getWidth()) {
            mNextX = GAP;
            mNextY += mCellHeight + GAP;
        }
        while (mNextY + mCellHeight + GAP > mAtlas.getHeight() - CORNER) {
            setAtlas(mAtlas.getWidth(), mAtlas.getHeight() * 2, mAtlas);
        }
        cell = new int[]{mNextX, mNextY, w};
        new Canvas(mAtlas).drawText(String.valueOf(c), mNextX, mNextY + mAscent, mPaint);
        mNextX += w + GAP;
        mGlyphs.put(c, cell);
        return cell;
    }

    /**
     * Makes a new atlas bitmap with the glyph rows of the old one and the white corner block.
     */
    private void setAtlas(int width, int height, Bitmap old) {
        mAtlas = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mAtlas);
        if (old != null) {
            Rect rows = new Rect(0, 0, old.getWidth(), old.getHeight() - CORNER);
            canvas.drawBitmap(old, rows, rows, null);
        }
        Paint white = new Paint();
        white.setColor(Color.WHITE);
        canvas.drawRect(width - CORNER, height - CORNER, width, height, white);
        mTexture.b = mAtlas;
        mTexture.mWidth = width;
        mTexture.mHeight = height;
    }
}
