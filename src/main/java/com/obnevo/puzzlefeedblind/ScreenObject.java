/*
 * Gives a drawable scene node a rectangle (x, y, width, height) measured in its parent's
 * coordinates, plus a visibility flag, and routes touch input down the child tree. When a touch
 * lands on a visible child at ACTION_DOWN, that child becomes the capture target held in
 * eReceiver. Each later event is shifted into the child's local coordinates before it is handed
 * on, so every level sees coordinates relative to itself. rx and ry climb the parent chain to turn
 * the local position into an absolute one, and the setters raise the inherited doDraw flag after
 * changing geometry or visibility.
 */
package com.obnevo.puzzlefeedblind;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class ScreenObject extends AngleObject {
    public float x,y;
    public float width, height;
    public ScreenObject eReceiver;
    public boolean isVisible = true;

    public ScreenObject() {
        super();
    }

    /**
     * Any exception from the inherited drawing is logged and swallowed, so one failing node does
     * not abort its caller's draw pass.
     */
    @Override
    public void draw(GL10 gl) {
        try {
            super.draw(gl);
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    public float getHeight() {
        return height;
    }

    public float getWidth() {
        return width;
    }

    /**
     * A node holding a touch capture always reports true here, whatever the inherited check says.
     */
    @Override
    public boolean hasDraw() {
        return eReceiver != null || super.hasDraw();
    }

    /**
     * Inclusive on all four edges, in the same coordinates as x and y: with x=10 and width 20,
     * both 10 and 30 count as inside.
     */
    public boolean in (float x, float y) {
        return x >= this.x && x <= this.x + getWidth() && y >= this.y && y <= this.y + getHeight();
    }

    public boolean isVisible () {
        return isVisible;
    }

    public boolean keyPressed(KeyEvent e) {
        return false;
    }

    /**
     * Once a child is captured on ACTION_DOWN, every later event goes to it until ACTION_UP or
     * ACTION_CANCEL, even if the pointer leaves its bounds.
     */
    public boolean onTouchEvent(MotionEvent event) {

        int eventaction = event.getAction();
        if (eReceiver != null) {
            // offsetLocation changes the event in place, so after this returns the caller sees the
            // shifted coordinates too.
            event.offsetLocation(-eReceiver.x(), -eReceiver.y());
            if (eventaction == MotionEvent.ACTION_UP || eventaction == MotionEvent.ACTION_CANCEL) {
                boolean ret = eReceiver.onTouchEvent(event);
                // The capture is cleared only after the child has received ACTION_UP or ACTION_CANCEL.
                eReceiver = null;
                return ret;
            }
            return eReceiver.onTouchEvent(event);
        } else if (eventaction == MotionEvent.ACTION_DOWN) {
            // topmost children are last, so search from the end
            for (int i = mChilds.length  - 1; i >= 0 ; i--) {
                if (mChilds [i] instanceof ScreenObject) {
                    ScreenObject obj = (ScreenObject) mChilds [i];
                    // Same inclusive test as in(), but through x() and y(), so a subclass that
                    // overrides those also changes where it is hit.
                    if (obj.isVisible() &&
                        event.getX() >= obj.x() && event.getX() <= obj.x() + obj.getWidth() &&
                        event.getY() >= obj.y() && event.getY() <= obj.y() + obj.getHeight()) {

                        event.offsetLocation(-obj.x(), -obj.y());

                        eReceiver = obj;
                        return eReceiver.onTouchEvent(event);
                    }
                }
            }
        }
        // Reached for a move or up event with no capture, or for a down that misses every visible
        // ScreenObject child; nothing is captured then.
        return false;
    }

    /**
     * Absolute x is this node's x plus the x of each ScreenObject ancestor, stopping at the first
     * parent that is not one; a child at 5 inside a parent at 40 gives 45.
     */
    public float rx() {
        return x + (mParent != null && mParent instanceof ScreenObject? ((ScreenObject)mParent).rx():0);
    }
    public float ry() {
        return y + (mParent != null && mParent instanceof ScreenObject? ((ScreenObject)mParent).ry():0);
    }

    public void setBounds(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        doDraw = true;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
        doDraw = true;
    }

    public void setVisible (boolean isVisible) {
        this.isVisible = isVisible;
        doDraw = true;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }
}
