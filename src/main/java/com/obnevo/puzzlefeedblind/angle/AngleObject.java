package com.obnevo.puzzlefeedblind.angle;

import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Scene node. mChilds holds exactly mChildsCount children, the topmost last; it is replaced, never
 * changed in place, so a loop over it is not disturbed by an add or remove. removeObject only
 * marks the child (mDie); the parent drops it and calls its onDie() at its next step.
 */
public class AngleObject {
    public AngleObject[] mChilds = new AngleObject[0];
    public int mChildsCount;
    public AngleObject mParent;
    public boolean mDie;
    /** Set when the object has changed and the screen needs another frame. */
    public boolean doDraw;
    /** A child that gets input first (a dialog sets itself here while it is attached). */
    public AngleObject modal;

    public AngleObject() {
    }

    public AngleObject getParent() {
        return mParent;
    }

    /**
     * Adding a child that is waiting for removal from this object keeps it instead.
     */
    public AngleObject addObject(AngleObject object) {
        if (object.mParent != this) {
            AngleObject[] childs = Arrays.copyOf(mChilds, mChildsCount + 1);
            childs[mChildsCount] = object;
            mChilds = childs;
            mChildsCount = childs.length;
            object.mParent = this;
        }
        object.mDie = false;
        object.added();
        doDraw = true;
        return object;
    }

    public void removeObject(AngleObject object) {
        if (object != null && object.mParent == this) {
            object.mDie = true;
            doDraw = true;
        }
    }

    /**
     * Brings a child to the top.
     */
    public void moveUp(AngleObject object) {
        ArrayList<AngleObject> childs = new ArrayList<>(Arrays.asList(mChilds));
        if (childs.remove(object)) {
            childs.add(object);
            mChilds = childs.toArray(new AngleObject[0]);
            doDraw = true;
        }
    }

    /** Called right after the object is attached to a parent. */
    public void added() {
    }

    /** Called when the parent drops the object, while mParent is still set. */
    public void onDie() {
    }

    public void step(float secondsElapsed) {
        AngleObject[] childs = mChilds;
        ArrayList<AngleObject> alive = null;
        for (int i = 0; i < childs.length; i++) {
            if (childs[i].mDie && alive == null) {
                alive = new ArrayList<>(Arrays.asList(childs).subList(0, i));
            } else if (!childs[i].mDie && alive != null) {
                alive.add(childs[i]);
            }
        }
        if (alive != null) {
            mChilds = alive.toArray(new AngleObject[0]);
            mChildsCount = mChilds.length;
            for (AngleObject child : childs) {
                if (child.mDie && child.mParent == this) {
                    child.onDie();
                    child.mParent = null;
                }
            }
        }
        for (AngleObject child : mChilds) {
            child.step(secondsElapsed);
        }
    }

    public void draw(GL10 gl) {
        for (AngleObject child : mChilds) {
            if (!child.mDie) {
                child.draw(gl);
            }
        }
    }

    public void redraw() {
        doDraw = true;
    }

    /**
     * True while this object or a child needs another frame (a child waiting for removal too).
     */
    public boolean hasDraw() {
        if (doDraw) {
            return true;
        }
        for (AngleObject child : mChilds) {
            if (child.mDie || child.hasDraw()) {
                return true;
            }
        }
        return false;
    }

    /** The screen size changed: lay out again. */
    public void surfaceChanged() {
        for (AngleObject child : mChilds) {
            child.surfaceChanged();
        }
    }
}
