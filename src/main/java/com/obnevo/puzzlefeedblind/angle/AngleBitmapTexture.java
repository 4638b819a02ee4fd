package com.obnevo.puzzlefeedblind.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture of a given Bitmap, or of the image file at a path. crop is the whole image in the
 * {x, bottom, width, -height} form G.draw takes.
 */
public class AngleBitmapTexture extends AngleTexture {
    private final Bitmap mBitmap;
    public int[] crop;

    public AngleBitmapTexture(AngleTextureEngine engine, Bitmap bitmap) {
        super(engine);
        mBitmap = bitmap;
        crop = bitmap == null ? new int[4]
                : new int[]{0, bitmap.getHeight(), bitmap.getWidth(), -bitmap.getHeight()};
    }

    public AngleBitmapTexture(AngleTextureEngine engine, String path) {
        this(engine, BitmapFactory.decodeFile(path));
    }

    @Override
    public Bitmap create() {
        return mBitmap;
    }
}
