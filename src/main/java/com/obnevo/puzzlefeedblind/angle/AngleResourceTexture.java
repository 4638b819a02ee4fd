/*
 * Decodes the resource again on each create() call, through the context in
 * AngleSurfaceView.mContext; sBitmapOptions is static, so changing it affects every resource
 * texture decoded afterwards.
 */
package com.obnevo.puzzlefeedblind.angle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A texture of a drawable resource, decoded with the shared sBitmapOptions.
 */
public class AngleResourceTexture extends AngleTexture {
    public static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
    private final int mResourceID;

    public AngleResourceTexture(AngleTextureEngine engine, int resourceId) {
        super(engine);
        mResourceID = resourceId;
    }

    @Override
    public Bitmap create() {
        return BitmapFactory.decodeResource(AngleSurfaceView.mContext.getResources(), mResourceID, sBitmapOptions);
    }
}
