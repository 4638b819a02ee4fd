package com.obnevo.puzzlefeedblind.angle;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.PageScreen;
import com.obnevo.puzzlefeedblind.R;

/**
 * A full-screen layer: the root object the surface view steps and draws, and the receiver of the
 * activity's input and lifecycle events. The sound_* ids are the sounds loaded into sp.
 */
public class AngleUI extends AngleObject {
    public static int sound_correct;
    public static int sound_error;
    public static int sound_click;

    public AngleActivity mActivity;
    public PageScreen mPageView;
    public AudioManager audio;
    public SoundPool sp;

    public AngleUI(AngleActivity activity) {
        mActivity = activity;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        sp = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME).build()).build();
        sound_correct = sp.load(activity, R.raw.sound_correct, 1);
        sound_error = sp.load(activity, R.raw.sound_error, 1);
        sound_click = sp.load(activity, R.raw.sound_click, 1);
    }

    public void playPool(int soundId) {
        if (sp != null && soundId != 0) {
            sp.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }

    /** This UI became the surface view's current one. */
    public void onActivate() {
    }

    /** Another UI replaced this one. */
    public void onDeactivate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void changeBackground(int color) {
    }

    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    public boolean onTrackballEvent(MotionEvent event) {
        return false;
    }

    public boolean dispatchKeyEvent(KeyEvent event) {
        return false;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }
}
