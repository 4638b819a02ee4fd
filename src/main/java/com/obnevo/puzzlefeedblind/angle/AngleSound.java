/*
 * Plays the loaded sound once at normal rate and priority 1, with the same volume on both
 * channels.
 */
package com.obnevo.puzzlefeedblind.angle;

import android.media.SoundPool;

/**
 * One sound loaded into a SoundPool.
 */
public class AngleSound {
    private final SoundPool mPool;
    private final int mSoundID;

    public AngleSound(SoundPool pool, int soundId) {
        mPool = pool;
        mSoundID = soundId;
    }

    public void play(float volume) {
        mPool.play(mSoundID, volume, volume, 1, 0, 1f);
    }
}
