package com.obnevo.puzzlefeedblind.angle;

/**
 * Hands out texture ids and frees textures (their bitmaps are dropped and made again by create()
 * when the texture is drawn once more).
 */
public class AngleTextureEngine {
    private int mLastID;

    synchronized int nextTextureID() {
        return ++mLastID;
    }

    public void deleteTexture(AngleTexture texture) {
        texture.releasePreload();
    }
}
