package com.obnevo.puzzlefeedblind.angle;

import android.graphics.Bitmap;

import com.obnevo.puzzlefeedblind.wrap.GL10;

/**
 * A texture is a Bitmap (b) that G.draw blits. Subclasses render it in create(). preLoad() makes
 * it ahead of the first draw, on the calling thread (PageScreen calls it from its preload
 * thread); linkToGL(gl) makes it when still missing and gives it a positive mHWTextureID, the
 * sign that it can be drawn.
 */
public class AngleTexture {
    public AngleTextureEngine mEngine;
    public int mHWTextureID = -1;
    public int mWidth;
    public int mHeight;
    public Bitmap b;
    /** Set by subclasses whose create() is slow enough to be preloaded. */
    public boolean isAsync;
    public volatile boolean isPreloading;
    public volatile boolean isPreloaded;
    public boolean isCreated;

    public AngleTexture(AngleTextureEngine engine) {
        mEngine = engine;
    }

    public Bitmap create() {
        return null;
    }

    private void make() {
        Bitmap bmp = create();
        if (bmp != null) {
            mWidth = bmp.getWidth();
            mHeight = bmp.getHeight();
        }
        b = bmp;
    }

    public void preLoad() {
        isPreloading = true;
        make();
        isPreloaded = true;
        isPreloading = false;
    }

    public void releasePreload() {
        b = null;
        isPreloaded = false;
        isCreated = false;
        mHWTextureID = -1;
    }

    public void linkToGL(GL10 gl) {
        if (b == null) {
            make();
        }
        isCreated = b != null;
        mHWTextureID = mEngine.nextTextureID();
    }
}
