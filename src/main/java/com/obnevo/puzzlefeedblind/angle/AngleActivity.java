package com.obnevo.puzzlefeedblind.angle;

import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that holds the drawing surface. Subclasses create mGLSurfaceView in onCreate, put it
 * into their layout and set its UI; this class hands lifecycle, key and trackball events to that
 * UI (touches reach it through the view).
 */
public class AngleActivity extends AppCompatActivity {
    public AngleSurfaceView mGLSurfaceView;

    private AngleUI ui() {
        return mGLSurfaceView != null ? mGLSurfaceView.getUI() : null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ui() != null) {
            ui().onResume();
        }
    }

    @Override
    protected void onPause() {
        if (ui() != null) {
            ui().onPause();
        }
        super.onPause();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (ui() != null && ui().dispatchKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (ui() != null && ui().onKeyDown(keyCode, event)) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (ui() != null && ui().onKeyLongPress(keyCode, event)) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (ui() != null && ui().onTrackballEvent(event)) {
            return true;
        }
        return super.onTrackballEvent(event);
    }
}
