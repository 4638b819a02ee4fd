package com.obnevo.puzzlefeedblind.angle;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import androidx.customview.widget.ExploreByTouchHelper;

import com.obnevo.puzzlefeedblind.wrap.GL10;

/**
 * The drawing surface: a View that runs the frame loop on the UI thread. Every FRAME_MS while it is
 * attached it steps the current UI and, when the UI asks for a frame (hasDraw), invalidates; onDraw
 * draws the UI through a GL10 around the Canvas. The statics are the screen metrics all drawing
 * code reads; the scales are relative to a 720 x 1280 px, 320 dpi portrait screen.
 */
public class AngleSurfaceView extends View {
    private static final long FRAME_MS = 16;
    private static final float REF_SHORT = 720f, REF_LONG = 1280f, REF_DPI = 320f;

    public static int roWidth;
    public static int roHeight;
    public static float rScaleX = 1;
    public static float rScaleY = 1;
    public static float rScaleInch = 1;
    public static boolean portrait = true;
    public static int MAX_TEXTURE_SIZE;
    public static Context mContext;

    /** The accessibility helper of the open puzzle; hover events go to it. */
    public ExploreByTouchHelper mExploreByTouchHelper;

    private final AngleTextureEngine mTextureEngine = new AngleTextureEngine();
    private AngleUI mUI;
    private long mLastFrame;

    private final Runnable mFrame = new Runnable() {
        public void run() {
            postDelayed(this, FRAME_MS);
            long now = SystemClock.uptimeMillis();
            float dt = (now - mLastFrame) / 1000f;
            mLastFrame = now;
            if (mUI != null) {
                mUI.step(dt);
                if (mUI.hasDraw()) {
                    invalidate();
                }
            }
        }
    };

    public AngleSurfaceView(Context context) {
        super(context);
        mContext = context;
        setFocusable(true);
        setFocusableInTouchMode(true);
        // Until the view is laid out, the metrics are those of the whole display.
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        setMetrics(dm.widthPixels, dm.heightPixels);
    }

    private void setMetrics(int w, int h) {
        roWidth = w;
        roHeight = h;
        portrait = h >= w;
        rScaleX = w / (portrait ? REF_SHORT : REF_LONG);
        rScaleY = h / (portrait ? REF_LONG : REF_SHORT);
        rScaleInch = getResources().getDisplayMetrics().densityDpi / REF_DPI;
    }

    public void setUI(AngleUI ui) {
        if (mUI != null) {
            mUI.onDeactivate();
        }
        mUI = ui;
        if (ui != null) {
            ui.onActivate();
        }
        invalidate();
    }

    public AngleUI getUI() {
        return mUI;
    }

    public AngleTextureEngine getTextureEngine() {
        return mTextureEngine;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mLastFrame = SystemClock.uptimeMillis();
        removeCallbacks(mFrame);
        postDelayed(mFrame, FRAME_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mFrame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w == 0 || h == 0) {
            return;
        }
        setMetrics(w, h);
        // A bitmap drawn on a Canvas has no GL texture limit; this is the size the texture code
        // plans for.
        MAX_TEXTURE_SIZE = 4096;
        if (mUI != null) {
            mUI.surfaceChanged();
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mUI != null) {
            mUI.draw(new GL10(canvas));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mUI != null) {
            mUI.onTouchEvent(event);
        }
        return true;
    }

    @Override
    public boolean dispatchHoverEvent(MotionEvent event) {
        if (mExploreByTouchHelper != null && mExploreByTouchHelper.dispatchHoverEvent(event)) {
            return true;
        }
        return super.dispatchHoverEvent(event);
    }
}
