// Stand-in for TickSeekBar (com.warkiz.tickseekbar): TickSeekBar, a seek bar whose thumb stops on
// ticks. The progress runs from 0 to 100 (the library's default min and max) and the ticks are spread
// evenly over it, so the thumb's progress is that of its tick (5 ticks: 0, 25, 50, 75, 100). It reads
// no XML attributes: the tick count is set in code. Track and ticks use the theme's
// android:textColorSecondary, the thumb its android:colorAccent. Touch moves the thumb to the
// nearest tick; a disabled bar only shows its progress.
package com.warkiz.tickseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class TickSeekBar extends View {

    private static final int MAX = 100;

    private int mTickCount = 2;
    private int mProgress;
    private OnSeekChangeListener mListener;

    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;

    public TickSeekBar(Context context) {
        this(context, null);
    }

    public TickSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        TypedArray a = context.obtainStyledAttributes(
                new int[]{android.R.attr.textColorSecondary, android.R.attr.colorAccent});
        mTrackPaint.setColor(a.getColor(0, Color.GRAY));
        mThumbPaint.setColor(a.getColor(1, Color.BLUE));
        a.recycle();
        mTrackPaint.setStrokeWidth(2 * mDensity);
    }

    /** The number of ticks (at least 1); the thumb moves to the nearest of them. */
    public void setTickCount(int tickCount) {
        mTickCount = Math.max(1, tickCount);
        mProgress = tickProgress(nearestTick(mProgress));
        invalidate();
    }

    public int getTickCount() {
        return mTickCount;
    }

    /** Puts the thumb on the tick nearest to the progress. */
    public void setProgress(float progress) {
        mProgress = tickProgress(nearestTick(progress));
        invalidate();
    }

    private int nearestTick(float progress) {
        float p = Math.max(0, Math.min(MAX, progress));
        return mTickCount < 2 ? 0 : Math.round(p * (mTickCount - 1) / MAX);
    }

    private int tickProgress(int tick) {
        return mTickCount < 2 ? 0 : Math.round((float) MAX * tick / (mTickCount - 1));
    }

    public int getProgress() {
        return mProgress;
    }

    public void setOnSeekChangeListener(OnSeekChangeListener listener) {
        mListener = listener;
    }

    private float thumbRadius() {
        return 8 * mDensity;
    }

    private float tickX(int tick) {
        float left = getPaddingLeft() + thumbRadius();
        float width = getWidth() - getPaddingRight() - thumbRadius() - left;
        return mTickCount < 2 ? left + width / 2 : left + width * tick / (mTickCount - 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (200 * mDensity) + getPaddingLeft() + getPaddingRight();
        int height = (int) (2 * thumbRadius()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        canvas.drawLine(tickX(0), y, tickX(mTickCount - 1), y, mTrackPaint);
        for (int i = 0; i < mTickCount; i++) {
            canvas.drawCircle(tickX(i), y, thumbRadius() / 2, mTrackPaint);
        }
        canvas.drawCircle(tickX(nearestTick(mProgress)), y, thumbRadius(), mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_MOVE:
                seekTo(event.getX());
                return true;
            case MotionEvent.ACTION_UP:
                seekTo(event.getX());
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
        }
        return false;
    }

    private void seekTo(float x) {
        int nearest = 0;
        for (int i = 1; i < mTickCount; i++) {
            if (Math.abs(tickX(i) - x) < Math.abs(tickX(nearest) - x)) {
                nearest = i;
            }
        }
        if (tickProgress(nearest) != mProgress) {
            mProgress = tickProgress(nearest);
            invalidate();
            if (mListener != null) {
                mListener.onSeeking(new SeekParams(mProgress));
            }
        }
    }
}
