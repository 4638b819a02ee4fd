/*
 * A modal dialog drawn with GL, showing a title, a wrapped message and one or two buttons over a
 * backdrop that fades in. setData fills the dialog and picks one or two buttons, and sets y to the
 * -9999 sentinel so the next draw recalculates the height and centres the box. Adding the dialog
 * makes it the parent's modal object; a button press or cancel hides it, removes it and reports
 * index 0 or 1 to the stored listener. While it is visible it takes every touch: the buttons see a
 * touch first, and any other touch drags the box vertically. Touch handling and drawing both
 * change x and y while holding Game.mSync. init keeps one shared instance that setPercent updates.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class Dialog extends ScreenObject implements IPressButton {

    private String mMessage;
    public int percent = 50;

    public SButton s1;
    public SButton s2;
    /**
     * Finger y and dialog y at ACTION_DOWN; a move adds the finger's travel to the saved dialog y.
     */
    public float mSavedY;
    public float mSavedPos;

    public boolean isVisible = false;

    public Context mContext;
    public AngleSurfaceView mGLSurfaceView;
    public AngleObject m_parent;

    /**
     * Stays null until init runs, so setPercent calls made earlier are ignored.
     */
    public static Dialog mInstance = null;

    public Dialog(AngleSurfaceView s, Context c, AngleObject parent) {
        mContext = c;
        mGLSurfaceView = s;
        m_parent = parent;

        aMessage = new AngleString(Game.mainFont, "", 0, 0, 0);
        aMessage.color(0, 0.2f, 0.5f, 1);

        aTitle = new AngleString(Game.mainFont, "", 0, 0, 0);
        aTitle.color(1, 1, 1, 1);
        aTitle.mScale = 1.5f;

        // Height 300 is only a starting value, because draw recalculates it from the text heights
        // before every frame.
        width = AngleSurfaceView.roWidth * 0.8f;
        height = 300;

         // The second argument is the index that the button passes back to itemPressed, 0 for s1
         // and 1 for s2.
         s1 = new SButton(new int[] {0,333,174,-76}, 0, this);
         s2 = new SButton(new int[] {0,417,174,-76}, 1, this);
         addObject(s1);
         addObject(s2);

    }

    public Dialog() {
    }

    public static void init(AngleSurfaceView s, Context c, AngleObject p)
    {
        mInstance = new Dialog(s,c,p);
    }

    /**
     * Returning true while the dialog is visible consumes every touch, which keeps input from
     * reaching what lies beneath; a hidden dialog returns false and lets the touch pass.
     */
    public boolean onTouchEvent(MotionEvent e) {
        doDraw = true;
        if (!isVisible)
            return false;
        // Children such as the buttons are offered the event first, and a drag is handled only
        // when none of them took it.
        if (!super.onTouchEvent(e)) {
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                mSavedY = e.getY();
                mSavedPos = y;
            } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
                synchronized (Game.mSync) {
                    y = mSavedPos + e.getY() - mSavedY;
                    // The clamp lets the box move until its bottom edge reaches the top of the
                    // screen or its top edge reaches the bottom, for example with height 200 a
                    // drag to -500 stops at -200.
                    if (y < -height) y = -height;
                    if (y > AngleSurfaceView.roHeight) y = AngleSurfaceView.roHeight;
                }
            }
        }
        return true;
    }

    public static void setPercent(int p, String text)
    {
        if (mInstance == null)
            return;

        mInstance.aMessage.set(text);
        mInstance.percent = p;
        mInstance.doDraw = true;
    }

    /**
     * These report the full screen size, not the dialog's width and height fields.
     */
    public float getWidth()
    {
        return AngleSurfaceView.roWidth;
    }

    public float getHeight()
    {
        return AngleSurfaceView.roHeight;
    }

    public int [] left_top_c = {256,18,18,-18};
    public int [] right_top_c = {456,18,18,-18};
    public int [] left_bot_c = {256,218,18,-18};
    public int [] right_bot_c = {456,218,18,-18};
    public int [] top_line = {274,18,182,-18};
    public int [] bot_line = {274,218,182,-18};
    public int [] bg_line = {274,30,10,10};
    public int [] left_line = {256,200,18,-182};
    public int [] right_line = {456,200,18,-182};

    public int [] bg = {354,257,1,-1};
    public int [] bgs = {256,355,100,-100};

    /**
     * The corner size in pixels, used for the corner pieces and for the thickness of the top and
     * bottom edges in draw.
     */
    public int cw = 18;

    /**
     * The backdrop alpha. added resets it to 0 and each step adds 0.1, so the fade takes about ten
     * steps.
     */
    public float tr = 0;

    public void draw(GL10 gl) {

        if (isVisible == false || width == 0)
            return;
        synchronized (Game.mSync) {

            // Centres the box horizontally and rounds to the nearest pixel, for example roWidth
            // 480 and width 384 give 240 - 192 = 48.
            x = (int) ((AngleSurfaceView.roWidth / 2.0f - width / 2) + 0.5f);

            if (aMessage != null) {
                if (aMessage.mFont.mTexture.mHWTextureID < 0)
                    aMessage.mFont.mTexture.linkToGL(gl);
                int mh = aMessage.getHeight();
                int ah = aTitle.getHeight();

                // The height is the message height, plus two title heights, plus 10, plus half a
                // button height, for example 60 + 2×20 + 10 + 76/2 = 148.
                height = mh + 2 * ah + 10 + s1.height / 2.0f;
            }

            // The -9999 sentinel centres the box vertically only once after setData or
            // surfaceChanged, and later drags keep their position; a box taller than the screen is
            // pinned at the top instead.
            if (y == -9999) {
                y = (int) ((AngleSurfaceView.roHeight / 2.0f - height / 2) + 0.5f);
                if (y < 0) y = 0;
            }

            // Linear filtering is used for the stretched full-screen backdrop and the inner
            // background, and nearest filtering is used for the frame pieces in between.
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            // BG fade
            gl.glColor4f(1f, 1f, 1f, tr);
            G.draw(gl, bg, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);

            gl.glColor4f(1f, 1f, 1f, 1f);

            G.draw(gl, left_top_c, x + 0, y + 0, cw, cw);// top left
            G.draw(gl, right_top_c, x + width - cw, y + 0, cw, cw);
            G.draw(gl, left_bot_c, x + 0, y + height - cw, cw, cw);
            G.draw(gl, right_bot_c, x + width - cw, y + height - cw, cw, cw);
            G.draw(gl, top_line, x + cw, y + 0, width - 2 * cw, cw);
            G.draw(gl, bot_line, x + cw, y + height - cw, width - 2 * cw, cw);
            // The side pieces start one pixel higher and are two pixels taller so they overlap the
            // corners and leave no gap.
            G.draw(gl, left_line, x + 0, y + cw - 1, left_line[2], height - 2 * cw + 2);
            G.draw(gl, right_line, x + width - right_line[2], y + cw - 1, right_line[2],
                    height - 2 * cw + 2);
            G.draw(gl, bg_line, x + 18, y + cw, width - right_line[2] - left_line[2],
                    height - 2 * cw + 1); // bg

            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            G.draw(gl, bgs, x + 9, y + 9, width - 18, height - 18);

            // The title is drawn twice, first as a 60% black shadow and then in white 2 px up and
            // to the left of it.
            if (aTitle != null) {
                aTitle.mPosition.mX = x + cw * 2;
                aTitle.mPosition.mY = y + 20;
                aTitle.color(0, 0, 0, 0.6f);

                aTitle.draw(gl);

                aTitle.mPosition.mX -= 2;
                aTitle.mPosition.mY -= 2;
                aTitle.color(1, 1, 1, 1);
                aTitle.draw(gl);
            }

            if (aMessage != null) {
                aMessage.mPosition.mX = x + cw * 2;
                aMessage.mPosition.mY = y + aTitle.getHeight() + aMessage.mFont.mHeight + 10;
                aMessage.color(0.43f, 0.82f, 0.9f, 1);
                aMessage.draw(gl);
            }

            // Clears the redraw request only after a full frame; touches, setPercent, the fade and
            // surfaceChanged set it again.
            doDraw = false;

            // A second button with a parent means a two-button layout, with s1 at the left edge
            // and s2 at the right edge; otherwise s1 alone sits at the right edge. In both cases
            // the buttons sit 2 px below the box.
            if (s2.mParent != null) {
                s1.x = x;
                s1.y = y + height + 2;
                s2.x = x + width - s2.getWidth();
                s2.y = y + height + 2;
            } else {
                s1.x = x + width - s1.getWidth();
                s1.y = y + height + 2;
            }

            // The children, meaning the buttons, are drawn after the frame so they appear on top
            // of it.
            super.draw(gl);
        }
    }

    public void added()
    {
        // Registering as the parent's modal object comes before showing the dialog, and tr is
        // reset so each showing fades in again.
        getParent().modal = this;
        isVisible = true;
        tr = 0;
        super.added();
    }

    public void onDie()
    {
        isVisible = false;
        getParent().modal = null;
        super.onDie();
    }

    public void step(float delta)
    {

        if (tr < 1) {
            tr += 0.1f;
            doDraw = true;
        }
        super.step(delta);
    }

    /**
     * Reports index 1 when the second button is present and 0 otherwise, which matches pressing
     * the right-hand button.
     */
    public void cancel()
    {
        isVisible = false;
        m_parent.removeObject(this);
        if (s2 != null && s2.getParent() != null )
            l1.onClick(null, 1);
        else
            l1.onClick(null, 0);
    }

    /**
     * A non-null c turns on the two-button layout by attaching s2 only if it has no parent, so s2
     * is never added twice; a null c detaches it. Only lo is stored as the listener.
     */
    public void setData(String s, String m, String o, String c, DialogInterface.OnClickListener lo, DialogInterface.OnClickListener lc) {
        l1 = lo;
        mMessage = m;
        if (c != null) {
            if (s2.mParent == null)
            addObject(s2);
        } else {
            removeObject(s2);
        }
        width = AngleSurfaceView.roWidth * 0.8f;
        // On a 320-wide screen, 80% would give 256, so a fixed 310 is used instead.
        if (AngleSurfaceView.roWidth == 320)
            width = 310;
        y = -9999;
        // The message wraps two corner widths in from each side.
        aMessage.mDisplayWidth = (int) (width - 4 * cw);
        aMessage.set(m);
        aTitle.set(s);
    }

    public AngleString aMessage;
    public AngleString aTitle;

   public DialogInterface.OnClickListener l1;


    /**
     * The dialog is hidden and removed before the listener runs, and an index other than 0 or 1
     * only closes it.
     */
    public void itemPressed(int index, SButton obj) {
        isVisible = false;
        if (m_parent != null )
            m_parent.removeObject(this);
        switch (index) {
            case 0:
                if (l1 != null)
                    l1.onClick(null, 0);
                break;
            case 1:
                if (l1 != null)
                    l1.onClick(null, 1);
                break;
        }
    }

    /**
     * Recalculates the width for the new surface size, resets the sentinel so the box centres
     * again, and sets the saved message once more with the new display width.
     */
    public void surfaceChanged()
    {
        width = AngleSurfaceView.roWidth * 0.8f;
        if (AngleSurfaceView.roWidth == 320)
            width = 310;
        y = -9999;
        if (aMessage != null) {
            aMessage.mDisplayWidth = (int) (width - 4 * cw);
            aMessage.set("");
            aMessage.set(mMessage);
        }
        doDraw = true;
        super.surfaceChanged();
    }
}
