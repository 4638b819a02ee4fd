/*
 * Shows a full-screen overlay listing vendors and, after one is picked, that vendor's book sets,
 * then passes the choice to Game.mMagazineUI.setFilter. One instance lives in mInstance: show
 * creates it when needed and builds the vendor level, hide only starts a closing timer, and step
 * removes the dialog and clears mInstance when that timer ends. Three countdown timers drive the
 * opening, the closing and the fade-out of the previous level's buttons, and relayout turns them
 * into button positions. A list taller than the screen scrolls by dragging.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Random;

public class FilterDialog extends ScreenObject implements IPressButton {
    public static FilterDialog mInstance;
    public Context mContext;
    public AngleSurfaceView mGLSurfaceView;
    public AngleObject m_parent;
    public ArrayList<DialogButton> mButtons = new ArrayList<>();
    public ArrayList<DialogButton> mButtonsRemove = new ArrayList<>();

    public int[] _paint        = new int[] {688, 23, 16, -16};
    public int[] _shadow_v     = new int[] {216, 196, 2, -8};
    /**
     * Countdown timers in seconds: each runs from ANIMATE_TIME down to 0, and 0 means that
     * animation is idle.
     */
    private float animate_start = 0.3f;
    private static final float ANIMATE_TIME = 0.3f;
    private float animate_end;
    private float animate_change;
    /**
     * menu_level is 0 for the vendor list and 1 for the set list; filter_vendor holds the vendor
     * picked at level 0.
     */
    private int menu_level;
    private int filter_vendor;
    /**
     * shift is the scroll offset, kept between roHeight - max_height and 0; a saved_y of 0 marks
     * that no drag has started.
     */
    private float shift;
    private float saved_shift;
    private float max_height;
    private float saved_y;

    public FilterDialog(AngleSurfaceView glSurfaceView, Context context, final AngleObject parent) {
        mContext = context;
        mGLSurfaceView = glSurfaceView;
        m_parent = parent;
        setVisible(false);
        m_parent.addObject(this);
    }

    /**
     * Only starts the closing animation; step removes the dialog once animate_end runs out.
     */
    public static void hide() {
        if (mInstance != null)
            mInstance.animate_end = ANIMATE_TIME;
    }
    public static void init(AngleSurfaceView glSurfaceView, Context context, final AngleObject parent) {
        mInstance = new FilterDialog(glSurfaceView, context, parent);
    }

    /**
     * Current buttons move to mButtonsRemove to fade out during animate_change. The new list
     * starts with an id 0 info button, followed at level 0 by one button per vendor and at level 1
     * by one per book set of filter_vendor. Level 0 also resets filter_vendor, so info there
     * applies vendor 0.
     */
    private void initMenu(int i) {
        if (mButtons.size() > 0) {
            for (DialogButton b : mButtons) {
                b.removing = true;
                mButtonsRemove.add(b);
            }
            mButtons.clear();
            animate_change = ANIMATE_TIME;
        }

        Vendor vendor = null;
        if (i == 0) {
            filter_vendor = 0;
            DialogButton b = new DialogButton(0, Game.r.getString(R.string.info), this, this);
            mButtons.add(b);
            for (Vendor v : Game.mMagazineUI._vendors.values()) {
                b = new DialogButton(v.id, v.name, this, this);
                mButtons.add(b);
            }
        } else if (i == 1) {
            DialogButton b = new DialogButton(0, Game.r.getString(R.string.info), this, this);
            mButtons.add(b);
            for (Vendor v : Game.mMagazineUI._vendors.values()) {
                if (v.id == filter_vendor) { vendor = v; break;}
            }

            if (vendor != null) {
                for (BookSet bs : vendor.sets.values()) {
                    b = new DialogButton(bs.id, bs.name, this, this);
                    mButtons.add(b);
                }
            }
        }
        for (int k = mButtons.size() - 1; k >= 0; k--) {
            addObject(mButtons.get(k));
        }
        menu_level = i;
        shift = 0;
        animate_start = ANIMATE_TIME;
        added();
    }

    /**
     * With no animation, button k sits at oy + 1.2hk. While opening, start_y begins 2h above oy
     * and each button is pulled toward oy by the remaining fraction: at fraction 1 all buttons sit
     * at oy, and at 0.5 the first sits at oy - 0.5h and the second at oy + 0.35h.
     */
    private void relayout() {
        float w=AngleSurfaceView.roWidth  * 0.7f;
        float h=AngleSurfaceView.rScaleX * 150;

        float oy = h * 0.5f + shift;
        float ox = AngleSurfaceView.roWidth  / 2 - w / 2;

        float start_y = oy;
        if (animate_start > 0) {
            start_y = start_y - h * 2.0f * (animate_start / ANIMATE_TIME);
        }

        // x position is shared by both loops and slides out from the base ox
        float x = ox;
        for (int i = 0; i < mButtons.size(); i++) {
            // While closing, button i slides left by up to (w + ox)(n - i + 1)·ANIMATE_TIME as
            // animate_end falls to 0, so earlier buttons travel farther; with three buttons, the
            // first ends 1.2(w + ox) left of ox.
            if (animate_end > 0) {
                x = ox - (w + ox) * (mButtons.size() - i + 1) * ANIMATE_TIME * (1 - (animate_end / ANIMATE_TIME));
            }
            if (animate_start > 0) start_y -= (start_y - oy) * (animate_start / ANIMATE_TIME);
            mButtons.get(i).setBounds(x, start_y, w, h);
            start_y += h * 1.2f;
        }
        float remove_y = oy;
        for (int i = 0; i < mButtonsRemove.size(); i++) {
            // Outgoing buttons keep their stacked spacing from oy and slide left by the same
            // formula, driven by animate_change.
            if (animate_change > 0) {
                x = ox - (w + ox) * (mButtonsRemove.size() - i + 1) * ANIMATE_TIME * (1 - (animate_change / ANIMATE_TIME));
            }
            mButtonsRemove.get(i).setBounds(x, remove_y, w, h);
            remove_y += h * 1.2f;
        }
        // This is the content height without the scroll offset, which onTouchEvent compares with
        // the screen height.
        max_height = start_y - shift;
    }

    /**
     * Places buttons at their final stacked positions with no animation and sets max_height the
     * same way relayout does.
     */
    private void relayout2() {
        float w=AngleSurfaceView.roWidth  * 0.7f;
        float h=AngleSurfaceView.rScaleX * 150;

        float oy = h * 0.5f + shift;
        for (DialogButton db : mButtons) {
            db.setBounds(AngleSurfaceView.roWidth / 2 - w / 2, oy, w, h);
            oy+=h*1.2f;
        }
        max_height = oy - shift;
    }

    /**
     * Opens at the vendor level, creating a new instance if closing has cleared it.
     */
    public static void show() {
        if (mInstance == null)
            mInstance = new FilterDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
        mInstance.setVisible(true);
        mInstance.initMenu(0);
    }

    @Override
    public void added() {
        relayout();
        super.added();
    }

    /**
     * Dims the screen with black at 0.6 alpha, scaled by the opening or closing fade, before the
     * buttons draw.
     */
    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if (!isVisible()) return;

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        float alpha = 1;
        if (animate_start > 0) {
            alpha = 1 - animate_start / ANIMATE_TIME;
        } else if (animate_end > 0) {
            alpha = animate_end / ANIMATE_TIME;
        }

        gl.glColor4f(0, 0, 0, 0.6f * alpha);
        G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

        super.draw(gl);
    }

    /**
     * id 0 is the info button and applies the filter with set 0 for the current vendor. Any other
     * id is a vendor at level 0, which opens its sets, and a set at level 1, which is applied.
     */
    @Override
    public void itemPressed(int id, SButton b) {
        if (id == 0) {
            Game.mMagazineUI.setFilter(filter_vendor, 0, true);
            hide();
        } else {
            if (menu_level == 0) {
                filter_vendor = id;
                initMenu(1);
            } else if (menu_level == 1) {
                Game.mMagazineUI.setFilter(filter_vendor, id, true);
                hide();
            }
        }
    }

    /**
     * Children get the event first. Otherwise input is swallowed while opening or closing. If the
     * content fits the screen, a release anywhere closes the dialog; if not, moves scroll it. The
     * first move of a drag stores the touch y and shift, then shift follows the finger, clamped:
     * with max_height 2000 and roHeight 1280 it stays in [-720, 0].
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!super.onTouchEvent(event)) {
            if ((animate_end > 0) || (animate_start > 0)) return true;

            if (max_height < AngleSurfaceView.roHeight) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    hide();
            } else {
                if ((event.getAction() == MotionEvent.ACTION_UP) || (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    saved_y = 0;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (saved_y == 0) {
                        saved_y = event.getY();
                        saved_shift = shift;
                    }

                    shift = event.getY() - saved_y + saved_shift;
                    if (shift > 0) shift = 0;
                    if (shift < -max_height + AngleSurfaceView.roHeight) shift = -max_height + AngleSurfaceView.roHeight;
                    relayout();
                }
            }
        }
        return true;
    }

    /**
     * Lowers each running timer by the frame time and lays the buttons out again. When closing
     * finishes, the dialog leaves its parent and mInstance becomes null; when a level change
     * finishes, the outgoing buttons are removed.
     */
    @Override
    public void step(float time) {

        if (animate_start > 0) {
            animate_start -= time;
            if (animate_start < 0) animate_start = 0;
            relayout();
        }
        if (animate_end > 0) {
            animate_end -= time;
            relayout();
            if (animate_end <= 0) {
                animate_end = 0;
                setVisible(false);
                m_parent.removeObject(mInstance);
                mInstance = null;
            }
        }

        if (animate_change > 0) {
            animate_change -= time;
            relayout();
            if (animate_change <= 0) {
                for (DialogButton b : mButtonsRemove) {
                    removeObject(b);
                }
                mButtonsRemove.clear();
            }
        }
        super.step(time);
    }

    /**
     * One list row: a tappable label with a colored stripe that reports taps to its listener by
     * id.
     */
    public class DialogButton extends ScreenObject {
        public ScreenObject _parent;
        public int _id;
        public IPressButton _listener;
        public float ra;
        public float rg;
        public float rb;

        public AngleString aText;
        public boolean pressed;
        public float s_y;
        public boolean removing;

        public DialogButton(int id, String text, ScreenObject parent, IPressButton listener) {
            aText       = new AngleString(Game.mainFont, text, 0, 0, 0);
            _parent     = parent;
            _listener   = listener;
            _id         = id;


            // Seeding with the id gives each id the same stripe color every time it is shown.
            Random r = new Random(id);
            ra = r.nextFloat();
            rg = r.nextFloat();
            rb = r.nextFloat();
        }

        @Override
        public void draw(GL10 gl) {
            float alpha = 1;
            if (animate_end > 0) {
                alpha = animate_end / ANIMATE_TIME;
            }
            // Outgoing buttons fade by animate_change, overriding the closing fade.
            if (removing)
                alpha = animate_change / ANIMATE_TIME;

            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            aText.color(0.3f, 0.3f, 0.3f, 1 * alpha);
            
            gl.glColor4f(0.97f, 0.97f, 0.97f, 1 * alpha);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if (pressed) {
                gl.glColor4f(0.9f, 0.9f, 0.9f, 1 * alpha);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }

            gl.glColor4f(1, 1, 1, 0.6f * alpha);
            G.draw(gl, _shadow_v, rx(), ry() + getHeight()-1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
            gl.glColor4f(0.78f, 0.78f, 0.78f, 1 * alpha);
            G.draw(gl, _paint, rx(), ry() + getHeight()-2, getWidth(), 2);

            gl.glColor4f(ra, rg, rb, 1 * alpha);
            G.draw(gl, _paint, rx(), ry(), getWidth() * 0.02f, getHeight());


            aText.mPosition.set(rx() + 35 * AngleSurfaceView.rScaleX, ry() + getHeight() / 2 - aText.getHeight()/2);
            aText.draw(gl);
            doDraw = false;
            super.draw(gl);
        }

        /**
         * A press marks the button. A release within 20·rScaleX of the press height counts as a
         * tap and calls the listener. Moves and longer drags return false, so the event is
         * reported as not handled.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                pressed = true;
                s_y = event.getY();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                pressed = false;
                if (Math.abs(event.getY() - s_y) < AngleSurfaceView.rScaleX * 20.0f ) {
                    _listener.itemPressed(_id, null);
                } else
                    return false;
            }
            return (event.getAction() != MotionEvent.ACTION_MOVE);
        }
    }
}
