/*
 * Shows an answer as a row of square cells, one per character of the expected answer, which the
 * player fills by touch and keyboard. updatePageState keeps the screen offset and scale that
 * onTouchEvent uses to pick the active cell. keyPress writes characters into the per-cell buffer,
 * moves the cursor and then calls checkFinished. When every answer in the same group matches, each
 * one runs its page actions, is marked done and faded, and the page texture is reloaded. Progress
 * is saved as the raw cell characters plus a done flag, and is restored once, on the first
 * renderTex call.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAnswerElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class Answer extends PageObject
{
    public PageObjectAnswerElement mSett;
    /**
     * Set when a touch-down lands inside the cells, so that the following move events are consumed
     * too.
     */
    private boolean on_area_click;

    private AngleVector mClickPosition = new AngleVector();
    /**
     * Index of the active cell, kept within 0 to _alength-1 by doClick and keyPress.
     */
    private int mCursor;

    /**
     * Size of the cell row in tile units: the answer length times _tileSize wide, one tile high.
     */
    private float _w;
    private float _h;
    public float _dh;
    public float _dw;
    public float _scale;
    public int _prevCursor = 0;
    /**
     * The _scale captured at touch-down; a release counts as a tap only if the scale has not
     * changed since then.
     */
    private float _mscale;
    private float _tileSize = 64.f;
    public int[] _cursor = new int[]{688, 23, 16, -16};
    public String _enter_answer_string = "";
    private TextObject to;
    public int[] mTextureIV = new int[4];
    /**
     * Cleared by Load, so renderTex restores the saved state only on its first call.
     */
    public boolean should_load = true;
    private int _alength;
    public float _dx;
    public float _dy;

    /**
     * One character per cell; the char value 0 marks an empty cell, and the array length equals
     * the answer length.
     */
    public char[] _enter_answer;

    public Answer(AngleSurfaceView surface, Context ctx, PageScreen parent, PageObjectElement element) {
        super(parent, element, false, ctx);
        mSett = (PageObjectAnswerElement) element;

        // For the answer "CAT" this gives three cells, _w = 192 and _h = 64; an empty answer gives
        // zero width, so no touch is ever inside.
        _w = mSett._answer.length()*_tileSize;
        _h = _tileSize;
        _alength = mSett._answer.length();
        _enter_answer = new char[_alength];

    }

    /**
     * Only reacts while this answer is not done, and treats the whole group (or just this answer
     * when group_id is null) as one unit that is solved together.
     */
    private void checkFinished() {
        if (isDone()) return;
        String id = mSett.group_id;
        ArrayList<Answer> ans;
        if (id != null) {
            ans = _parent.getAnswersByGroup(id);
        } else {
            ans = new ArrayList<Answer>();
            ans.add(this);
        }

        boolean q = true;
        for (Answer a:ans) {
            if (a.mSett._format== PageObjectAnswerElement.AnswerFormat.text) {
                // The text format compares each cell ignoring letter case, like isFixed.
                for (int i = 0; i < a._alength; i++) {
                    char ec = a._enter_answer[i];
                    char ac = a.mSett._answer.charAt(i);
                    if (Character.toUpperCase(ec) != Character.toUpperCase(ac)
                            && Character.toLowerCase(ec) != Character.toLowerCase(ac)) {
                        q = false;
                        break;
                    }
                }
            } else if (a.mSett._format == PageObjectAnswerElement.AnswerFormat.number) {
                // Number format joins only the filled cells and compares them as floats; "5" and
                // "5.0" are equal, and no input at all counts as "0". A parse failure on either
                // side counts as a mismatch.
                String test = "";
                for (int i = 0; i < a._alength; i++) {
                    if (a._enter_answer[i] == 0) continue;
                    test += a._enter_answer[i];
                }
                try {
                    if (test.length() == 0) {
                        test = "0";
                    }
                    if (Float.parseFloat(test) !=Float.parseFloat(a.mSett._answer)) {
                        q = false;
                        break;
                    }
                } catch (NumberFormatException e) {
                    q = false;
                    break;
                }
            }
            // The inner text loop's break leaves only that loop, so this check is what stops the
            // scan of the group. A format other than these two leaves q unchanged.
            if (!q) break;
        }

        if (q) {
            // The score is posted at most once, at the first group member that is not yet done,
            // and that member alone gets setDone(true, true) after every member has had
            // setDone(true, false).
            boolean first = true;
            Answer f = null;
            for (Answer a:ans) {
                a.doAction();
                if (first) {
                    if (!a.isDone()) {
                        if (mSett.isScoreCount) DBUtil.postScoreResult(_parent.Magazine, Answer.this);
                        first = false;
                        f = a;
                    }
                }
                a.setDone(true, false);
                a.setTransparent();
                a.changed();
            }
            if (f != null) {
                f.setDone(true, true);
            }

            if (Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
            if (Settings.PLAY_SOUND_ON_CORRECT) _parent._parent_feed.playPool(AngleUI.sound_correct);
            _parent.reloadTexture();
        }

    }

    /**
     * Turns a local x in tile units into a cell index and clamps it to the row, so x = 150 selects
     * cell 2; the previous index is kept in _prevCursor.
     */
    private void doClick(int x, int y) {
        _prevCursor = mCursor;
        mCursor = (int) (x/_tileSize);
        if (mCursor < 0) mCursor = 0;
        if (mCursor >= _alength) mCursor = _alength-1;

    }

    private boolean isFixed() {
        // The entered string includes the 0 chars of empty cells, so it only equals the answer,
        // ignoring case, once every cell is filled.
        return isDone() || _enter_answer_string.equalsIgnoreCase(mSett._answer);
    }

    private Paint pText;
    private Rect rectWordMeasure = new Rect();
    private void renderCells(Paint p, Canvas canvas, float x, float y, float side, float dscale) {

        if (pText == null) {
            pText = new Paint();
            pText.setTypeface(Typeface.DEFAULT_BOLD);
            pText.setStyle(Paint.Style.FILL);
            pText.setAntiAlias(true);
            pText.setLinearText(true);
            pText.setTextAlign(Paint.Align.CENTER);
        }

        // Text is 85% of the cell side, and the bounds of "0" give the vertical centre used to
        // place every glyph in the middle of its cell.
        float fs = 0.85f * side;
        pText.setTextSize(fs);
        pText.setColor(isFixed() ? mSett.fixed_text_color.getColor() : mSett.text_color.getColor());
        pText.getTextBounds("0", 0, 1, rectWordMeasure);

        if (pCell == null) {
            pCell = new Paint();
        }


        pCell.setColor(mSett.cell_border_color.getColor());
        // The cell grid stroke is rounded down and the outer border stroke is rounded up, both to
        // at least 1 pixel.
        float sw = (float) Math.floor(mSett.grid_stroke_size*dscale);
        if (sw < 1) sw = 1;
        pCell.setStrokeWidth(sw);
        pCell.setStyle(Paint.Style.STROKE);

        if (pCellFill == null) {
            pCellFill = new Paint();
            pCellFill.setStyle(Paint.Style.FILL);
        }

        Paint gc = new Paint();
        gc.setStyle(Paint.Style.STROKE);
        gc.setColor(mSett.border_color.getColor());
        float bsw = (float) Math.ceil(mSett.border_stroke_size*dscale);
        if (bsw < 1) bsw = 1;
        gc.setStrokeWidth(bsw);

        if (pCellKeywordText == null) {
            pCellKeywordText = new Paint();
            pCellKeywordText.setStyle(Paint.Style.FILL);
            pCellKeywordText.setLinearText(true);
            pCellKeywordText.setAntiAlias(true);
            pCellKeywordText.setTextAlign(Paint.Align.RIGHT);
            pCellKeywordText.setTypeface(Typeface.DEFAULT_BOLD);
        }

        pCellKeywordText.setColor(mSett.border_color.getColor());
        pCellKeywordText.setTextSize(18*dscale);

        // The fill is inset by half the stroke so it sits inside the grid line. The active cell
        // gets select_color only while focused, and fixed_color overrides both once the answer is
        // solved.
        for (int i = 0; i < _alength; i++) {
            float tx = x + i * side;

            if (focused && i == mCursor) {
                pCellFill.setColor(mSett.select_color.getColor());
            } else {
                pCellFill.setColor(mSett.cell_color.getColor());
            }

            if (isDone() || _enter_answer_string.equalsIgnoreCase(mSett._answer)) {
                pCellFill.setColor(mSett.fixed_color.getColor());
            }
            canvas.drawRect(G.rectf(tx + sw/2, y + sw/2, tx + side-sw/2, y + side-sw/2), pCellFill);
            canvas.drawRect(G.rectf(tx, y, tx + side, y + side), pCell);
            String what = ""+_enter_answer[i];
            canvas.drawText(what, tx + side/2, y + side/2 - rectWordMeasure.exactCenterY(), pText);
        }

        canvas.drawRect(G.rectf(x, y, x+_alength*side, y+side), gc);

        // Keyword marks are small right-aligned labels in each cell's lower-right corner, drawn
        // only for cells that have an entry in keyword_chars.
        if (mSett.keyword_chars != null) {
            for (int i = 0; i < _alength; i++) {
                float tx = x + i * side;
                if (i >= mSett.keyword_chars.length) break;
                String what = mSett.keyword_chars[i];
                canvas.drawText(what, tx + side-5*dscale, y + side-5*dscale, pCellKeywordText);
            }
        }
    }

    /**
     * Drops the alpha of all six colors of this element's settings to 0.2, so later renders draw
     * the solved answer faded.
     */
    private void setTransparent() {
        mSett.fixed_color.setA(0.2f);
        mSett.select_color.setA(0.2f);

        mSett.text_color.setA(0.2f);
        mSett.border_color.setA(0.2f);
        mSett.cell_border_color.setA(0.2f);

        mSett.cell_color.setA(0.2f);
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        // "sve" holds one character per cell, empty ones as 0, so its length equals the cell
        // count; "isDone" is 1 or 0.
        String save = "";
        ArrayList<String[]> tofill = new ArrayList<String[]>();
        for (char c:_enter_answer) {
            save += c;
        }
        tofill.add(new String[]{"sve", save});
        tofill.add(new String[]{"isDone", "" + (isDone()?1:0)});
        return tofill;
    }

    @Override
    public void Load() {
        // Cleared first so that a missing or empty save still counts as loaded.
        should_load = false;
        HashMap<String, String> res = CloudSaver.load(_context, _parent.Magazine, this);
        if (res == null || res.size() == 0) return;
        String ans = res.get("sve");

        if (ans == null) return;
        // Saved characters beyond the current cell count are dropped.
        for (int i = 0; i < ans.length(); i++) {
            if (i >= _enter_answer.length) break;
            _enter_answer[i] = ans.charAt(i);
        }
        _enter_answer_string = new String(_enter_answer);
        setDone("1".equals(res.get("isDone")), false);


        // Restoring a solved answer replays its page actions and fading, but does not post the
        // score or play feedback again.
        if (isDone()) {
            doAction();
            setTransparent();
        }
    }

    /**
     * The action string is a ';'-separated list of "op:id" entries, such as "h:pic1;s:note2". "h"
     * hides the element, and "s" shows it and, for a text element, keeps its text in
     * mExtraTextOnDone. Unknown ops and unknown ids are skipped.
     */
    public void doAction() {
        if (mSett.action == null) return;
        String[] actions = mSett.action.split(";");
        for (String a: actions) {
            String[] act_target = a.split(":");
            PageElement el = _parent.getElementById(act_target[1].trim());
            if (el == null) continue;
            switch (act_target[0]) {
                case "h":
                    el.visible = false;
                    break;
                case "s":
                    if (el instanceof TextElement) {
                        mExtraTextOnDone = ((TextElement)el).text;
                    }
                    el.visible = true;
                    break;
            }
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Both states delegate to PageObject's draw.
        if (isDone()) {
            super.draw(gl);
        } else {
            super.draw(gl);
        }
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> sel_text, int modeFlags, int keyCode) {
        _parent.redraw();
        changed();
        String cw = null;
        // From the candidate words, prefers one equal to the answer ignoring case, then one whose
        // length is the cell count, then the first. A chosen word that fails the word_regexp
        // resource is consumed without changing anything.
        if (sel_text != null) {
            for (String ma:sel_text) {
                if (ma.equalsIgnoreCase(mSett._answer)) {
                    cw = ma;
                    break;
                }
            }
            if (cw == null) {
                for (String ma:sel_text) {
                    if (ma.length() == _alength) {
                        cw = ma;
                        break;
                    }
                }
            }
            if (cw == null) cw = sel_text.get(0);
            if (cw != null) {
                if (!cw.matches(Game.r.getString(R.string.word_regexp))) return true;
            }
        }

        int act = KeyEvent.ACTION_UP;
        // without a key event the chosen word supplies the entered character
        String keycode_char = cw;
        int key = 0;

        if (event != null) {
            act = event.getAction();
            keycode_char = event.getCharacters() != null ? event.getCharacters() : String.valueOf((char) event.getUnicodeChar());
            key = event.getKeyCode();
        }
        // A keyCode of -1 means no code. 0, 3 and 4 are consumed without effect, 1 deletes, 2 is
        // space, and any other value is used as the character itself.
        if (keyCode != -1) {
            switch (keyCode) {
                case 0:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    key = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    key = KeyEvent.KEYCODE_SPACE;
                    if (keycode_char == null) keycode_char = " ";
                    break;
                default:
                    if (keyCode == 3 || keyCode == 4) {
                        return true;
                    } else {
                        keycode_char = new String(new char[]{(char)keyCode});
                    }
            }
        }
        // Key-down events are not handled, so each key press edits the cells once, on its release.
        if (act ==  KeyEvent.ACTION_DOWN) return false;
        boolean wasFixed = isFixed();
        if (!wasFixed) {
            // Delete clears the active cell and steps back, stopping at cell 0; it returns without
            // rebuilding the string or checking the group.
            if (key == KeyEvent.KEYCODE_DEL) {
                _enter_answer[mCursor] = 0;
                if (mCursor > 0) {
                    mCursor--;
                }
                return true;
            }
            // Only the first character is stored. The cursor stops at the last cell, so further
            // typing overwrites that cell.
            _enter_answer[mCursor] = keycode_char.charAt(0);
            if (mCursor < _alength-1) {
                mCursor++;
            }
        }
        _enter_answer_string = new String(_enter_answer);

        if (!wasFixed) {
            // The sound plays only on the edit that turns the answer from unsolved to solved.
            if (isFixed()) _parent._parent_feed.playPool(AngleUI.sound_correct);
        }

        checkFinished();
        return true;
    }

    private Paint pCell;
    private Paint pCellFill;
    private Paint pCellKeywordText;


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Maps screen coordinates into tile units through the offset and scale from
                // updatePageState; with _dx = 100 and _scale = 0.5, a touch at x = 260 gives 320,
                // which is cell 5.
                int x = (int) ((event.getX()-_dx) / _scale);
                int y = (int) ((event.getY()-_dy) / _scale);
                if (x > 0 && x < _w && y > 0 && y < _h) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                float v = 20;
                // A release counts as a tap only when no zoom happened since touch-down and the
                // finger moved less than 20 pixels.
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < v) {
                    int cx = (int) ((event.getX()-_dx) / _scale);
                    int cy = (int) ((event.getY()-_dy) / _scale);
                    if (cx > 0 && cx < _w && cy > 0 && cy < _h) {
                        _parent.focus(Answer.this);
                        doClick(cx, cy);

                        if (Game.mKeyboard != null) {
                            Game.mKeyboard.setTooltipText(null);
                            if (mSett._format == PageObjectAnswerElement.AnswerFormat.text) {
                                _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                            } else {
                                _parent.showKeyboard(KeyboardView.KeyboardType.numbers, this);
                                // The number keyboard has its operator and '?' keys disabled while
                                // this answer has focus.
                                Game.mKeyboard.setEnabledButton('?', false);
                                Game.mKeyboard.setEnabledButton('+', false);
                                Game.mKeyboard.setEnabledButton('-', false);
                                Game.mKeyboard.setEnabledButton('*', false);
                                Game.mKeyboard.setEnabledButton('/', false);
                            }
                        }
                    } else {
                        // A tap outside the cells removes focus, so the active cell is no longer
                        // highlighted.
                        focused = false;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                return on_area_click;
        }

        return false;
    }

    @Override
    public void renderTex(Paint p, Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {
        if (should_load) {
            Load();
        }

        // Fits the row into the box while keeping the cells square. A 4-cell row (256 by 64) in a
        // 200 by 60 box gives min(60/64, 200/256) = 0.78125, a cell side of 50.
        float sc = Math.min(h/_h, w/_w);
        renderCells(p, canvas, x, y, sc*_tileSize, sc);
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(mSett._format == PageObjectAnswerElement.AnswerFormat.text
                ? KeyboardView.KeyboardType.text : KeyboardView.KeyboardType.numbers, this);
    }

    @Override
    public void step(float timeDelta) {
        super.step(timeDelta);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Stores the element's on-screen origin and size for the current page position and zoom.
        // _scale uses the same fit as renderTex, so onTouchEvent maps touches onto the cells as
        // drawn.
        _dx = pageX + Element.x*pageScale;
        _dy = pageY + Element.y*pageScale;
        _dw = _w*pageScale;
        _dh = _tileSize*pageScale;
        this._scale = Math.min(Element.width*pageScale/_w, Element.height*pageScale/_h);
    }
}
