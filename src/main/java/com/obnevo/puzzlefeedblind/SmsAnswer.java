/*
 * Shows a row of cells, one per answer character, where the player types an answer that is checked
 * by a server request rather than locally. A tap on the row moves the cursor and opens the
 * on-screen keyboard. keyPress writes characters at the cursor, and once every cell holds one,
 * checkFinished starts a background thread that sends the entry, credits the returned coins and
 * marks the object done. doAction switches which page element named in the settings' action string
 * is visible: index 2 while the request runs, 0 on success and 1 on failure. Touch handling and GL
 * drawing both read the offset and scale that updatePageState computes.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAnswerElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class SmsAnswer extends PageObject {

    /**
     * Screen position of the ACTION_DOWN that started a touch inside the row; ACTION_UP measures
     * against it to tell a tap from a drag.
     */
    private AngleVector mClickPosition = new AngleVector();


    /**
     * Screen pixels per unscaled unit, set in updatePageState from the element width; _dx and _dy
     * are the row's top-left corner on screen.
     */
    public float _scale;
    public float _dx, _dy, _dw, _dh;
    /**
     * Unscaled size of the row: one 64-unit tile per answer character wide, and one tile high.
     */
    private float _w, _h;
    public int _prevCursor = 0;
    /**
     * _scale as it was at ACTION_DOWN; a different value at ACTION_UP means the page zoomed during
     * the gesture, so no tap is taken.
     */
    private float _mscale;
    private boolean on_area_click;
    private float _tileSize = 64;
    /**
     * Index of the cell the next typed character goes into; doClick and keyPress keep it within 0
     * to _alength - 1.
     */
    private int mCursor;
    /**
     * The four values passed to G.draw while the game texture is bound, when the cursor cell is
     * highlighted.
     */
    public int[] _cursor = new int[]{688, 23, 16, -16};

    /**
     * Buffer that f.charTextureInt fills for each drawn character, reused for every character in
     * draw.
     */
    public int[] mTextureIV = new int[4];


    /**
     * True until Load runs; renderTex checks it so the saved entry is restored only once.
     */
    public boolean should_load = true;

    public PageObjectAnswerElement mSett;

    public SmsAnswer(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement el) {
        super(parent, el, false, context);
        this.mSett = (PageObjectAnswerElement) el;
        // Example: a five-character answer gives _w = 320 and _h = 64, so the row's width follows
        // the answer length.
        _w = mSett._answer.length() * _tileSize;
        _h = _tileSize;
        _alength = mSett._answer.length();
        // A new char array holds '\0' in every slot, which is how checkFinished, draw and the save
        // data recognise an empty cell.
        _enter_answer = new char[_alength];
        mSett.isScoreCount = false;

    }

    /**
     * trim drops '\0' at either end, so empty end cells shorten the string, and contains("\0")
     * catches an empty cell in the middle; either way no request is made. request_sms blocks a
     * second request while one is running.
     */
    private void checkFinished() {
        if (isDone()) {
            return;
        }
        String ca = new String(_enter_answer).trim();
        if (!request_sms && ca.length() == mSett._answer.length() && !ca.contains("\0")) {
            // Shows the pending element (action index 2) before the request starts.
            doAction(2);
            changed();
            _parent.reloadTexture();
            request_sms = true;
            // The network calls run on their own thread; results reach the page through doAction,
            // changed and reloadTexture, and the toast is posted back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        boolean is_done = false;
                        boolean unlock = false;
                        // The entry is read again after the two-second wait, so any edits made
                        // during the wait are what gets sent.
                        String ca = new String(_enter_answer).trim();
                        String[] params = new String[]{"e", "b", "i", "v", "d"};
                        String[] values = new String[]{"sbs", "4", _parent.Magazine.id + "_" + mSett.id, ca, Game.getHash()};
                        String r = DBUtil.serverRequestTimout(params, values, 5000, Game.Instance, null, 3);
                        // A reply of "-1" is handled as a rejected answer: the failure element
                        // (index 1) is shown and nothing is credited.
                        if ("-1".equals(r)) {
                            is_done = false;
                            doAction(1);
                        } else {
                            // A null or non-numeric reply makes parseInt throw. The catch below
                            // shows the failure element, and the finally block still redraws.
                            int coins = Integer.parseInt(r);
                            // Any reply that parses as a number counts as correct, even zero
                            // coins; only replies above 15 also post the score result below.
                            unlock = (coins > 15);
                            is_done = true;
                            Game.addCoin(Game.pref, coins, false, 7, "");
                            final int fcoins = coins;
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(Game.Instance, String.format(Game.r.getString(R.string.info), "SMS", fcoins), Toast.LENGTH_LONG).show();
                                }
                            });
                            doAction(0);
                        }
                        if (is_done) {
                            // Marking is skipped if the object is already done. The colours fade
                            // between the two setDone calls, and changed() runs before the second.
                            if (!isDone()) {
                                if (unlock)
                                    DBUtil.postScoreResult(_parent.Magazine, SmsAnswer.this);
                                setDone(true, false);
                                setTransparent();
                                changed();
                                setDone(true, true);

                            }
                            if (Settings.SCAN_VIBRO_ON_CORRECT) {
                                Game.mVibrator.vibrate(100);
                            }
                            if (Settings.PLAY_SOUND_ON_CORRECT) {
                                _parent._parent_feed.playPool(AngleUI.sound_correct);
                            }

                            // A second request returns a count: more than 0 unlocks one
                            // achievement and more than 5 unlocks another. A null or empty reply
                            // skips both.
                            params = new String[]{"e", "d"};
                            values = new String[]{"smsc", Game.getHash()};
                            r = DBUtil.serverRequestTimout(params, values, 5000, Game.Instance, null, 3);
                            if (r != null && r.length() > 0) {
                                int c_count = Integer.parseInt(r.trim());
                                if (c_count > 0) {
                                    Game.unlockAchivement(Game.r.getString(R.string.sms_one_bonus));
                                }
                                if (c_count > 5) {
                                    Game.unlockAchivement(Game.r.getString(R.string.sms_five_bonus));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // failed or invalid server reply: the state is reset below
                        if (!isDone()) {
                            doAction(1);
                        }
                    } finally {
                        changed();
                        _parent.reloadTexture();
                    }
                    // Cleared only after the finally block, so once this request ends, even by
                    // failure, a full entry can start a new one.
                    request_sms = false;
                }
            }).start();


        }
    }

    private boolean request_sms = false;
    private TextObject textObject;
    private int _alength;
    public char[] _enter_answer;


    /**
     * Maps the tap's unscaled x to a cell index. Example: x = 150 with 64-unit tiles gives 150 /
     * 64 = 2, the third cell; an x past the last tile clamps to _alength - 1.
     */
    private void doClick(int x, int y) {
        _prevCursor = mCursor;
        mCursor = (int) ((x) / _tileSize);
        if (mCursor < 0) {
            mCursor = 0;
        }
        if (mCursor >= _alength) {
            mCursor = _alength - 1;
        }

    }

    /**
     * Paints the row onto a Canvas. Once the object is done, the cells show the stored answer
     * rather than the typed entry, in text sized 0.6 of a cell, with each character centred by its
     * measured width.
     */
    private void renderCells(Paint p, Canvas c, float x, float y, float step, float scale) {
        Paint textPaint = new Paint();
        float tcx = 0;
        float tcy = 0;
        float[] tcw = new float[mSett._answer.length()];
        if (isDone()) {
            textPaint.setTypeface(Game.mDefaultCrossFontTypeFace);
            tcx = step * 0.6f;
            tcy = step * 0.6f;


            textPaint.setTextSize(tcx);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(mSett.text_color.getColor());

            textPaint.getTextWidths(mSett._answer, tcw);
        }

        Paint cellBorderPaint = new Paint();
        cellBorderPaint.setColor(mSett.cell_border_color.getColor());
        // The stroke is floored to whole pixels and kept at least 1, so a small scale still draws
        // a visible line; the outer border below is rounded up instead.
        float stroke_size = (float) Math.floor(mSett.grid_stroke_size * scale);
        stroke_size = (stroke_size < 1) ? 1 : stroke_size;
        cellBorderPaint.setStrokeWidth(stroke_size);
        cellBorderPaint.setStyle(Paint.Style.STROKE);

        Paint cellPaint = new Paint();
        cellPaint.setColor(mSett.cell_color.getColor());
        cellPaint.setStyle(Paint.Style.FILL);
        if (isDone()) {
            cellPaint.setColor(mSett.fixed_color.getColor());
        }

        Paint gridBorderPaint = new Paint();
        gridBorderPaint.setStyle(Paint.Style.STROKE);
        gridBorderPaint.setColor(mSett.border_color.getColor());
        float bordwidth = (float) Math.ceil(mSett.border_stroke_size * scale);
        gridBorderPaint.setStrokeWidth(bordwidth < 1 ? 1 : bordwidth);

        Paint textClue = new Paint();
        textClue.setColor(mSett.border_color.getColor());
        textClue.setStyle(Paint.Style.FILL);
        textClue.setLinearText(true);
        textClue.setAntiAlias(true);
        textClue.setTextAlign(Paint.Align.RIGHT);
        textClue.setTypeface(Typeface.DEFAULT_BOLD);
        textClue.setTextSize(18 * scale);

        //Cell painting
        for (int i = 0; i < _alength; i++) {
            float cx1 = x + step * i;
            // The fill is inset by half the stroke on every side, so it stays inside the border
            // drawn over it next.
            c.drawRect(new RectF(cx1 + stroke_size / 2, y + stroke_size / 2, cx1 + step - stroke_size / 2, y + step - stroke_size / 2), cellPaint);
            c.drawRect(new RectF(cx1, y, cx1 + step, y + step), cellBorderPaint);
            if (isDone()) {
                // With tcx = tcy = 0.6 * step, the baseline sits at y + 0.5 step - 0.3 step + 0.54
                // step = y + 0.74 step. Example: step 100 puts it 74 pixels below the cell top.
                c.drawText(mSett._answer, i, i + 1, x + step * i + step / 2f - tcw[i] / 2f, y + step / 2f - tcx / 2f + tcy * 0.9f, textPaint);
            }
        }
        c.drawRect(new RectF(x, y, x + _alength * step, y + step), gridBorderPaint);

        // Clue characters go in the bottom-right corner of each cell, right-aligned 5 scaled units
        // in from the edges; cells past the end of keyword_chars get none.
        if (mSett.keyword_chars != null) {
            for (int i = 0; i < _alength; i++) {
                float cx1 = x + step * i;
                if (i < mSett.keyword_chars.length) {
                    c.drawText(mSett.keyword_chars[i], cx1 + step - 5 * scale, y + step - 5 * scale, textClue);
                }
            }
        }


    }

    /**
     * Sets alpha 0.2 on every colour of the settings object itself, so every later draw and
     * renderTex uses the faded colours.
     */
    private void setTransparent() {
        mSett.fixed_color.setA(0.2f);
        mSett.select_color.setA(0.2f);
        mSett.text_color.setA(0.2f);
        mSett.border_color.setA(0.2f);
        mSett.cell_border_color.setA(0.2f);
        mSett.cell_color.setA(0.2f);
    }

    /**
     * "sve" holds one character per cell, with empty cells kept as '\0', so Load can restore each
     * cell by position; "isDone" is "1" or "0".
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> res = new ArrayList<String[]>();
        String p = "";
        for (char c : _enter_answer) {
            p += c;
        }
        res.add(new String[]{"sve", p});
        res.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return res;
    }

    @Override
    public void Load() {
        // Cleared first, so an early return below (no save data or no "sve") still stops renderTex
        // from calling Load again.
        should_load = false;
        HashMap<String, String> vars = CloudSaver.load(_context, _parent.Magazine, this);
        if (vars == null || vars.size() == 0) {
            return;
        }
        String v = vars.get("sve");
        if (v == null) return;
        // Saved characters beyond the number of cells are ignored; a shorter saved string leaves
        // the remaining cells as they were.
        for (int i = 0; i < v.length(); i++) {
            if (i < _enter_answer.length) {
                _enter_answer[i] = v.charAt(i);
            }
        }
        setDone("1".equals(vars.get("isDone")), false);
        if (isDone()) {
            doAction(0);
            setTransparent();
        }
    }

    /**
     * action is a ";"-separated list of "code:id" entries. Every listed element with code "s" or
     * "h" is hidden first, then only the entry at index is shown. Example: "s:a;h:b;s:c" with
     * index 1 leaves b visible and hides a and c.
     */
    public void doAction(int index) {
        if (mSett.action != null) {
            String[] ss = mSett.action.split(";");
            for (String s : ss) {
                String[] rec = s.split(":");
                PageElement el = _parent.getElementById(rec[1].trim());
                if (el != null) {
                    switch (rec[0]) {
                        case "s":
                            el.visible = false;
                            break;
                        case "h":
                            el.visible = false;
                            break;
                    }
                }
            }
            String[] rec = ss[index].split(":");
            PageElement el = _parent.getElementById(rec[1].trim());
            if (el != null) {
                el.visible = true;
            }
        }
    }

    @Override
    public void draw(GL10 mGLES) {
        // A solved row is drawn by the base class alone; the typed characters and the cursor are
        // drawn only while it is unsolved.
        if (isDone()) {
            super.draw(mGLES);
            return;
        }
        G.bindTexture(Game.mGameTexture, mGLES, GL10.GL_LINEAR);

        if (focused) {
            // The highlight uses the select colour with every channel, alpha included, divided by
            // 1.5.
            mGLES.glColor4f(mSett.select_color.fr / 1.5f, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);
            G.draw(mGLES, _cursor, mCursor * _tileSize * _scale + _dx, _dy, _tileSize * _scale, _tileSize * _scale);
        }
        // The smaller font is used when a cell is under 64 screen pixels.
        AngleFont f = (_tileSize * _scale < 64) ? Game.crossFontSmall : Game.crossFont;
        G.bindTexture(f.mTexture, mGLES, GL10.GL_LINEAR);
        mGLES.glColor4f(1f, 1f, 1f, 1f);

        // premultiplied alpha blending (one, one minus source alpha)
        mGLES.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        mGLES.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);

        float cl = _tileSize * _scale;
        float dw;
        float dy = 14 * _scale + _dy;
        for (int i = 0; i < _alength; i++) {
            char ch = _enter_answer[i];
            if (ch != 0) {
                // The glyph width is the character's width relative to the font height, scaled to
                // 0.6 of a cell, and the glyph is centred in cell i. Example: tile 64, scale 1,
                // charWidth 32 and mHeight 64 give 64 * 0.5 * 0.6 = 19.2 pixels.
                dw = _tileSize * f.charWidth(ch) / f.mHeight * _scale * 0.6f;
                f.charTextureInt(ch, mTextureIV);
                G.draw(mGLES, mTextureIV, cl / 2 + i * cl + _dx - dw / 2, dy, dw, cl * 0.6f);
            }
        }

        // back to regular alpha blending (source alpha, one minus source alpha)
        mGLES.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(mGLES);
    }


    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> words, final int modeFlags, int keyCode) {
        _parent.redraw();
        changed();
        String code = null;
        if (words != null) {
            for (String w : words) {
                if (w.equalsIgnoreCase(mSett._answer)) {
                    code = w;
                    break;
                }
            }
            if (code == null) {
                for (String w : words) {
                    if (w.length() == _alength) {
                        code = w;
                        break;
                    }
                }
            }
            if (code == null) {
                code = words.get(0);
            }
            if (code != null && !code.matches(Game.r.getString(R.string.word_regexp))) {
                return true;
            }
        }


        // With no KeyEvent, the input counts as a key release, so it passes the ACTION_DOWN check
        // below and the picked word becomes the candidate.
        int action = (event != null) ? event.getAction() : KeyEvent.ACTION_UP;
        String cand = (event != null) ? (event.getCharacters() != null ? event.getCharacters() : String.valueOf((char) event.getUnicodeChar())) : code;
        int keycode = (event != null) ? event.getKeyCode() : 0;

        // -1: no inserted key, 1: delete, 2: space, other codes are characters
        switch (keyCode) {
            case -1:
                break;
            case 0:
                return true;
            case KeyboardView.BTN_BACKSPACE:
                keycode = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                keycode = KeyEvent.KEYCODE_SPACE;
                if (cand == null) {
                    cand = " ";
                }
                break;
            case KeyboardView.BTN_UNDO:
            case KeyboardView.BTN_REDO:
                return true;
            default:
                // Any other keyCode is taken as the character itself, replacing what the event or
                // the word supplied.
                cand = (char) keyCode + "";
                break;
        }

        // Presses return unhandled and cells change only on release, so one keystroke writes one
        // character.
        if (action == KeyEvent.ACTION_DOWN) {
            return false;
        }
        if (keycode == KeyEvent.KEYCODE_DEL) {
            // Delete clears the current cell and then steps left, stopping at the first cell.
            _enter_answer[mCursor] = 0;
            if (mCursor > 0) {
                mCursor--;
            }
            return true;
        } else {
            // Only the first character of the candidate is written, so a picked word fills one
            // cell. The cursor stays on the last cell, where later characters overwrite it.
            _enter_answer[mCursor] = cand.charAt(0);
            if (mCursor < _alength - 1) {
                mCursor++;
            }
            checkFinished();
        }

        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Converts to unscaled row space as (screen - offset) / _scale; the bounds check
                // is strict, so points exactly on the row edges do not count.
                int x = (int) ((event.getX() - _dx) / _scale);
                int y = (int) ((event.getY() - _dy) / _scale);
                if (x > 0 && x < _w && y > 0 && y < _h) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move is claimed only when the gesture started inside the row.
                return on_area_click;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if the zoom did not change and the finger moved
                // less than 20 pixels from where it went down.
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    x = (int) ((event.getX() - _dx) / _scale);
                    y = (int) ((event.getY() - _dy) / _scale);
                    if (x > 0 && x < _w && y > 0 && y < _h) {
                        _parent.focus(this);
                        doClick(x, y);
                    } else {
                        // A tap outside the row drops focus and opens no keyboard.
                        focused = false;
                        break;
                    }
                    if (Game.mKeyboard != null) {
                        Game.mKeyboard.setTooltipText(null);
                        if (mSett._format == PageObjectAnswerElement.AnswerFormat.text) {
                            _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                        } else {
                            // Answers not in text format get the numeric keyboard, with the
                            // operator, '?' and '.' buttons disabled.
                            _parent.showKeyboard(KeyboardView.KeyboardType.numbers, this);
                            Game.mKeyboard.setEnabledButton('?', false);
                            Game.mKeyboard.setEnabledButton('+', false);
                            Game.mKeyboard.setEnabledButton('-', false);
                            Game.mKeyboard.setEnabledButton('*', false);
                            Game.mKeyboard.setEnabledButton('/', false);
                            Game.mKeyboard.setEnabledButton('.', false);
                        }
                    }

                }
                break;
        }
        // False is returned for every release, even one handled as a tap.
        return false;
    }

    @Override
    public void renderTex(Paint p, Canvas c, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {
        if (should_load) Load();
        // Fits the row inside w by h, keeping its aspect ratio. Example: _w 320 and _h 64 in a 640
        // by 64 area give min(1, 2) = 1, so each cell is 64 pixels.
        float scale = Math.min(h / _h, w / _w);
        renderCells(p, c, x, y, _tileSize * scale, scale);
    }


    @Override
    public void step(float dtime) {
        super.step(dtime);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Places the row on screen from the element position and the page pan and zoom. Example:
        // Element.width 160 at pageScale 2 with _w 320 gives _scale 1.
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        _dw = _w * pageScale;
        _dh = _tileSize * pageScale;
        _scale = Element.width * pageScale / _w;
    }
}
