/*
 * Shows one on-screen button that slides down at the top-right, stays for a while, then slides
 * back up and detaches itself from its parent. The static show() creates the shared instance on
 * first use under Game.mMagazineUI and restarts the slide-in. step() then runs three phases in
 * order: slide-in, hold and slide-out. The slide-in and slide-out phases call relayout() to turn
 * the timers into the button's bounds. Tapping the button calls hide(), which arms the slide-out.
 * Visibility and parent membership are switched together: on in show(), off when the slide-out
 * ends.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class VideoAdDialog extends ScreenObject
{
    /**
     * Length of the hold phase, in the same units as the time passed to step().
     */
    private static final float DELAY_TIME = 7.0f;
    /**
     * Starting value of the slide-out timer; relayout() treats the timer as a fraction of the
     * button size, so 1 starts the slide-out exactly at the resting position.
     */
    private static final float ANIMATE_TIME = 1f;
    /**
     * Shared instance, created lazily by show() and read by hide(); it stays null until show()
     * runs.
     */
    public static VideoAdDialog mInstance;
    public Context mContext;
    public AngleSurfaceView mGLSurfaceView;
    public SettingsButton mVideoAdButton;
    public int[] _paint = new int[]{ 672 + 16, 0 + 23, 16, -16 };
    private AngleObject m_parent;
    /**
     * Slide-in timer, counted down from 1 to 0 by step().
     */
    private float animate_start = 1f;
    /**
     * Slide-out timer; while it is above zero, relayout() positions the button from it instead of
     * from animate_start.
     */
    private float animate_end;
    /**
     * Remaining hold time, reset to DELAY_TIME on every slide-in frame.
     */
    private float animate_delay;

    /**
     * Starts hidden but already attached to the parent; the button is added as a child and laid
     * out once through added().
     */
    public VideoAdDialog(AngleSurfaceView glSurfaceView, Context context, AngleObject parent)
    {
        mContext = context;
        mGLSurfaceView = glSurfaceView;
        m_parent = parent;
        setVisible(false);
        m_parent.addObject(this);

        mVideoAdButton = new SettingsButton(this, "");
        addObject(mVideoAdButton);
        added();
    }

    /**
     * Only arms the slide-out; step() still finishes any slide-in or hold phase first, because
     * those branches are checked before animate_end.
     */
    public static void hide()
    {
        if (VideoAdDialog.mInstance != null && VideoAdDialog.mInstance.isVisible())
        {
            VideoAdDialog.mInstance.animate_end = ANIMATE_TIME;
        }
    }

    /**
     * Turns the timers into the top edge of the square button, whose side is 256 scaled by
     * rScaleInch. With animate_end at 0 the top is -animate_start*size: for example, size 256 and
     * animate_start 0.25 give 192 - 256 = -64. With animate_end above 0 it is
     * (animate_end-1)*size, so 1 rests at 0 and 0 sits a full size above the top.
     */
    private void relayout()
    {

        if (mVideoAdButton != null)
        {

            int size = (int) (256 * AngleSurfaceView.rScaleInch);
            float start = (1f - animate_start) * size;
            float end = (animate_end > 0) ? (animate_end * size - size) : start - size;

            // The right edge ends a tenth of the size short of roWidth.
            mVideoAdButton.setBounds(AngleSurfaceView.roWidth - size * 1.1f, end, size, size);

        }
    }

    /**
     * Re-attaches the dialog when it is hidden, because a finished slide-out removes it from the
     * parent; resetting animate_start on every call restarts the slide-in even while it is
     * showing.
     */
    public static void show()
    {
        if (mInstance == null)
        {
            AngleActivity activity = Game.Instance;
            mInstance = new VideoAdDialog(activity.mGLSurfaceView, activity, Game.mMagazineUI);
        }
        if (!mInstance.isVisible())
        {
            mInstance.m_parent.addObject(mInstance);
            mInstance.setVisible(true);
        }
        mInstance.animate_start = 1f;
    }

    @Override
    public void added()
    {

        relayout();
        super.added();
    }


    @Override
    public void draw(GL10 gl)
    {
        doDraw = false;
        if (!isVisible())
            return;

        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent event)
    {

        return super.onTouchEvent(event);
    }

    @Override
    public void step(float time)
    {
        // The phases are exclusive and ordered: slide-in until animate_start reaches 0, then the
        // hold, then the slide-out.
        if (animate_start > 0)
        {
            animate_start -= time;
            // Clamped at 0 so the last slide-in frame lands exactly at the resting position.
            animate_start = animate_start < 0 ? 0 : animate_start;
            relayout();
            m_parent.moveUp(this);
            // Held at full length until the slide-in ends, so the hold always lasts DELAY_TIME
            // after it.
            animate_delay = DELAY_TIME;
        }
        else if (animate_delay > 0)
        {
            animate_delay -= time;
            animate_delay = animate_delay < 0 ? 0 : animate_delay;
            // Set on every hold frame so the slide-out starts from 1 as soon as the delay runs
            // out.
            animate_end = ANIMATE_TIME;
        }
        else if (animate_end > 0)
        {
            animate_end -= time;
            if (animate_end <= 0)
            {
                animate_end = 0;
                // Hides and detaches the shared instance; show() relies on this to add it back
                // later.
                if (mInstance != null)
                {
                    mInstance.setVisible(false);
                    mInstance.m_parent.removeObject(mInstance);
                }
            }
            relayout();
        }

        super.step(time);
    }

    /**
     * Round button drawn as two icon layers; releasing a touch on it dismisses the dialog through
     * hide().
     */
    public class SettingsButton extends ScreenObject
    {
        public ScreenObject _parent;
        public int[] _icon;
        public int[] _icon_ext;
        public float _w;

        public boolean pressed;
        public long press_time;
        public boolean enabled = true;

        public SettingsButton(ScreenObject parent, String title)
        {
            super();
            _parent = parent;
            _icon = new int[]{ 849, 615, 128, -128 };
            _icon_ext = new int[]{ 360, 314, 70, -62 };
        }

        @Override
        public void draw(GL10 gl)
        {
            if (!isVisible())
                return;

            G.bindTexture(Game.mGameTexture, gl, 4354);

            if (_icon != null)
            {
                // The icon layers are drawn with a GL_ONE source blend, and the usual source-alpha
                // blend is restored afterwards.
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // The icon side is 60% of the button height and centered on the button; the second
                // layer is half that size, moved off center by _w2/1.6 horizontally and _w2/2
                // vertically.
                float _w = this.getHeight() * .6f;
                float _w2 = _w / 2;
                // The pressed state dims the icon to half grey at half alpha.
                if (pressed)
                    gl.glColor4f(0.5f, 0.5f, 0.5f, 0.5f);
                else
                    gl.glColor4f(0.44f, 0.74f, 0.94f, 1f);
                G.draw(gl, _icon, this.getWidth() / 2 + this.rx() - _w2, this.getHeight() / 2 + this.ry() - _w2, _w, _w);

                gl.glColor4f(0.1f, 0.1f, 0.12f, 1);
                G.draw(gl, _icon_ext, this.getWidth() / 2 + this.rx() - _w2 / 1.6f, this.getHeight() / 2 + this.ry() - _w2 / 2, _w2, _w2);

                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            }

            doDraw = false;
            super.draw(gl);
        }

        @Override
        public boolean onTouchEvent(android.view.MotionEvent event)
        {
            doDraw = true;
            if (event.getAction() == android.view.MotionEvent.ACTION_DOWN)
            {
                press_time = System.currentTimeMillis();
                pressed = true;
            }
            else if (event.getAction() == android.view.MotionEvent.ACTION_UP)
            {
                press_time = 0;
                pressed = false;
                VideoAdDialog.hide();
            }
            // Consumes every event; moves and cancels leave pressed unchanged.
            return true;
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        @Override
        public void step(float time)
        {
            super.step(time);
        }

    }
}
