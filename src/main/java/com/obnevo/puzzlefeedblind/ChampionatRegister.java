/*
 * Shows a championship registration panel on a magazine page and runs the sign-up flow. renderTex
 * paints the panel into the page texture through renderCells and, while no championship info is
 * held, starts a background fetch; the comma-separated answer becomes a ChampionatInfo and sets
 * _reg_step. A tap on the register button calls doClick, which moves _reg_step to 1 when the
 * player has at least 50 coins; step then grows _cover_box each call and, once it is full, calls
 * doRegister on a worker thread. draw overlays the blinking button highlight, the growing cover
 * box and the registration animation in GL on top of the texture. Fields are written by the fetch
 * and registration threads and read by the render and step calls without locking.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionRegisterElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

/**
 * Layout is in unscaled panel units, _w by _h from the element settings. _dx, _dy and _scale map
 * those units to screen pixels and are refreshed by updatePageState.
 */
public class ChampionatRegister extends PageObject {
    public float _dx, _dy, _dw, _dh;
    public float _scale;
    /**
     * Holds the _scale captured at ACTION_DOWN. A tap is rejected if the page scale changed before
     * ACTION_UP, as happens during a pinch zoom.
     */
    private float _mscale;
    /**
     * Screen position of the ACTION_DOWN that landed on the button; ACTION_UP must fall within 20
     * pixels of it to count as a tap.
     */
    private AngleVector mClickPosition = new AngleVector();
    private boolean on_area_click;
    private int mCursor;
    private int _prevCursor = 0;

    private TextObject to;

    private float _w, _h, _tileSize = 64;
    private float _head_height = 150, _button_height = 128;
    /**
     * Passed to G.draw for both the button highlight and the cover box.
     */
    public int[] _cursor = {688, 23, 16, -16};
    public int[] mTextureIV = new int[4];
    private ChampionatInfo mInfo;

    /**
     * Set while the info fetch thread runs, so renderTex starts only one fetch at a time. It is
     * cleared only when that thread reaches its end.
     */
    private boolean request_process;

    /**
     * Parses the two dates in the info answer, written as day, month and four-digit year with no
     * separators.
     */
    public DateFormat dfPars = new SimpleDateFormat("ddMMyyyy");
    /**
     * Highlight alpha moves 0.002 per step call and bounces between 0 and about 0.2, so going from
     * 0 to the top takes about 100 calls.
     */
    private float _alpha_blink;
    private float _blink_speed = 0.002f;

    /**
     * Grows from 0 to 1 while _reg_step is 1; draw scales the cover rectangle by it. doRegister
     * resets it to 0 on the paths that hide the animation.
     */
    private float _cover_box = 0;
    /**
     * Acts as a state: 3 means no live button (the initial value, or already registered, or
     * registration closed); 0 means the register button is live; 1 means the cover box is growing;
     * 2 means the register request has been sent.
     */
    private int _reg_step = 3;
    private ChampRegisterAnimation mRegAnim = new ChampRegisterAnimation();
    /**
     * Static, so every instance shares these bitmaps. release on any instance recycles and clears
     * them for all, and each draw in renderCells checks for null first.
     */
    private static Bitmap bmpUsersIcon, bmpCalendarIcon, bmpCoins;

    public PageObjectChampionRegisterElement mSett;

    /**
     * The registration animation is started hidden and is only made visible once the request is
     * sent.
     */
    public ChampionatRegister(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement pageObjectElement){
        super(parent, pageObjectElement, false, context);
        this.mSett = (PageObjectChampionRegisterElement) pageObjectElement;
        _w = mSett.width;
        _h = mSett.height;
        mRegAnim.setVisible(false);
        mRegAnim.start();
    }
    /**
     * x and y are in unscaled panel units. The coin check here only decides whether to show the
     * toast; the coins are actually taken later, in doRegister, after the cover animation.
     */
    private void doClick(int x, int y) {
        _prevCursor = mCursor;
        // Column index from x: with a 64 tile, x = 200 gives 3. Negative values are raised to 0.
        mCursor = (int) (x / _tileSize);
        mCursor = mCursor < 0? 0 : mCursor;
        // With fewer than 50 coins the toast is posted through runOnUiThread, _reg_step stays 0
        // and the button remains live.
        if (Game.getCoins(Game.pref) < 50){
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Game.Instance, Game.r.getString(R.string.no_coins), Toast.LENGTH_SHORT).show();
                }
            });
        } else
            _reg_step = 1;
    }

    /**
     * Runs the whole exchange on a new thread, so step, which calls this, returns at once.
     */
    private void doRegister(){
        Thread reg_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Throws NullPointerException on this worker thread when no player id is set,
                // which ends the thread before any coins are taken.
                Objects.requireNonNull(Game.mCurrentPlayerID);
                // If registration has closed or consumeCoins refuses the 50 coins, control falls
                // through to the cant_connect toast at the end.
                if (mInfo.canRegister()) {
                    // The 50 coins are taken up front, and every failure path below returns them
                    // with addCoin.
                    if (Game.consumeCoins(50, Game.pref, 4, "")) {
                        String enc = "";
                        String tkn = Game.firebaseToken==null? "" : Game.firebaseToken;
                        // The payload is the hash, the magazine id and the push token joined by
                        // commas, with a trailing comma; a missing token is sent as an empty
                        // field.
                        enc = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id + ","+tkn+",");
                        String request_status = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champregister", enc});

                        // On -1 the code only refunds and shows a toast; the cover box and the
                        // animation stay up.
                        if ("-1".equals(request_status)){
                            Game.toastShort(Game.r.getString(R.string.info));
                            Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + request_status);
                            return;
                        } else if ("-3".equals(request_status)){
                            Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + request_status);
                            mRegAnim.setVisible(false);
                            _cover_box = 0f;
                            _parent.reloadTexture();
                            return;
                        }

                        // Any other non-empty answer without a '<', which rules out an HTML page,
                        // is parsed as the amount charged.
                        if (!(request_status == null || request_status.length()<=0 || request_status.contains("<"))) {
                            int charged;
                            try {
                                charged = Integer.parseInt(request_status);
                            } catch (NumberFormatException e) {
                                Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + request_status);
                                return;
                            }
                            // Applies the server's charge: an answer of 40 lowers the balance by
                            // 40. Clearing mInfo makes the next renderTex fetch fresh info, which
                            // then shows the registered state.
                            Game.updateCoins(-charged, Game.pref);
                            mInfo = null;
                            mRegAnim.setVisible(false);
                            _cover_box = 0f;
                            ChampionatRankTable.reload();
                            Game.toastShort(Game.r.getString(R.string.info));
                            _parent.reloadTexture();
                            return;
                        }
                        // Null, empty or HTML answers are simply refunded.
                        Game.addCoin(Game.pref, 50, false, 11, "champ_reg " + request_status);
                        return;
                    }
                }
                Game.toastShort(Game.r.getString(R.string.cant_connect));
            }
        });
        reg_thread.start();
    }

    /**
     * Paints the panel in canvas pixels, with dx, dy as its top left and scale turning units into
     * pixels; the tileSize argument is not read. Text sizes are written as font_size/60*N, which
     * equals N*scale: at scale 0.5 the title is 32 px.
     */
    private void renderCells(Paint p, Canvas c, float dx, float dy, float tileSize, float scale) {
        float w = _w;
        // Reads the field once into a local, so a write from a worker thread cannot swap mInfo
        // between the null check and the later uses.
        ChampionatInfo mInfo = this.mInfo;

        Paint p_bold = ChampionatRankTable.getRoboBold();
        Paint p_light = ChampionatRankTable.getRoboLight();
        Paint p_bar = ChampionatRankTable.getBaloonPaint();
        p_bar.setColor(PageObjectChampionElement.light_light_blue.getColor());
        // Draws the whole panel background first, then the header band of _head_height units.
        c.drawRect(new RectF(dx, dy, dx+_w*scale, dy+_h*scale), p_bar);
        p_bar.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        c.drawRect(new RectF(dx, dy, dx+_w*scale, dy+_head_height*scale), p_bar);

        float font_size = 60 * scale;
        p_bold.setTextSize(font_size);
        p_bold.setColor(Color.WHITE);

        p_light.setTextSize(font_size);
        p_light.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
        p_bold.setTextAlign(Paint.Align.CENTER);
        p_light.setTextAlign(Paint.Align.CENTER);

        float y = dy;
        float x = dx;
        if (mInfo != null) {
            float h = 128* scale;
            // Tells step that the info has been painted, so it stops forcing texture reloads.
            draw_info_done = true;
            // Rows sit at fixed unscaled offsets below dy: the title at 90, the player count at
            // 210 and the dates at 440. The prize row follows at 670, or the register button at
            // 720.
            y += 90*scale;
            x += 80*scale;
            p_bold.setTextSize(font_size/60*64);
            p_bold.setTextAlign(Paint.Align.CENTER);
            c.drawText(mInfo.name(), dx + w*scale/2, y, p_bold);
            y += 120*scale;
            p_bar.setColor(PageObjectChampionElement.dark_green.getColor());
            c.drawRoundRect(new RectF(x, y, x+h, y+h), 16f*scale, 16f*scale, p_bar);
            if (bmpUsersIcon != null && !bmpUsersIcon.isRecycled())
                c.drawBitmap(bmpUsersIcon, new Rect(0,0, bmpUsersIcon.getWidth(), bmpUsersIcon.getHeight()),
                        new RectF(x, y, x+h, y+h),
                        p);
            p_light.setTextSize(font_size/60*50);
            p_light.setTextAlign(Paint.Align.LEFT);
            c.drawText(Game.r.getString(R.string.info), x+160*scale, y+40*scale, p_light);

            p_bold.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
            p_bold.setTextAlign(Paint.Align.LEFT);
            p_bold.setTextSize(font_size/60*80);

            c.drawText(mInfo.players()+"", x+160*scale, y+122*scale, p_bold);

            y += 230*scale;
            p_bar.setColor(PageObjectChampionElement.dark_orange.getColor());
            c.drawRoundRect(new RectF(x, y, x+h, y+h), 16f*scale, 16f*scale, p_bar);
            if (bmpCalendarIcon != null && !bmpCalendarIcon.isRecycled())
                c.drawBitmap(bmpCalendarIcon, new Rect(0,0, bmpCalendarIcon.getWidth(), bmpCalendarIcon.getHeight()),
                        new RectF(x, y, x+h, y+h),
                        p);
            // Three date cases: a finished championship shows only champ_finished; while
            // registration is open the register-until date is shown; otherwise champ_began is
            // shown.
            if (mInfo.isFinished()) {
                c.drawText(Game.r.getString(R.string.champ_finished), x + 160 * scale, y + 100 * scale, p_bold);
            } else if (!mInfo.isRegisterFinished()) {
                c.drawText(Game.r.getString(R.string.register_to), x+160*scale, y+40*scale, p_light);
                c.drawText(mInfo.getEndDate(), x+160*scale, y+122*scale, p_bold);
            } else {
                c.drawText(Game.r.getString(R.string.register_to), x+160*scale, y+40*scale, p_light);
                c.drawText(Game.r.getString(R.string.champ_began), x+160*scale, y+122*scale, p_bold);
            }

            // Players who are already registered, and any case where registration is closed, get
            // the prize row instead of the register button.
            if (mInfo.registered || !mInfo.canRegister()) {
                y += 230*scale;
                p_bar.setColor(PageObjectChampionElement.dark_blue.getColor());
                c.drawRoundRect(new RectF(x, y, x+h, y+h), 16*scale, 16*scale, p_bar);
                if (bmpCoins != null && !bmpCoins.isRecycled()) {
                    c.drawBitmap(bmpCoins, new Rect(0,0, bmpCoins.getWidth(), bmpCoins.getHeight()),
                            new RectF(x + 15 * scale, y + 15 * scale, x + h - 15 * scale, y + h - 15 * scale),
                            p);
                }

                p_light.setTextSize(font_size/60*50);
                p_light.setTextAlign(Paint.Align.LEFT);
                c.drawText(Game.r.getString(R.string.info), x+160*scale, y+40*scale, p_light);
                p_bold.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                p_bold.setTextAlign(Paint.Align.LEFT);
                p_bold.setTextSize(font_size/60*80);
                // The prize figure is players times 50 times 0.8, so 10 players shows 400.
                c.drawText((int)(mInfo.players() * 50 * 0.8f)+"", x+160*scale, y+122*scale, p_bold);

                p_light.setTextSize(font_size/60*40);
                p_light.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                String perc = mInfo.registered ? Game.r.getString(R.string.info) : Game.r.getString(R.string.info);
                c.drawText(perc, x, y+200*scale, p_light);
            } else {
                // The register button spans 720 to 848 units down and 80 to _w-80 across, the same
                // box that onTouchEvent tests and draw highlights.
                y += 280 * scale;
                p_bar.setColor(PageObjectChampionElement.light_magenta.getColor());
                c.drawRect(new RectF(x, y, x + (_w - 160) * scale, y+h), p_bar);
                p_bar.setColor(PageObjectChampionElement.dark_magenta.getColor());
                c.drawRect(new RectF(x, y, x + h, y + h), p_bar);

                p_bold.setTextSize(font_size);
                // With fewer than 50 coins the label takes the square's dark magenta on the light
                // magenta bar.
                if (Game.getCoins(Game.pref) >= 50)
                    p_bold.setColor(Color.WHITE);
                else
                    p_bold.setColor(PageObjectChampionElement.dark_magenta.getColor());
                c.drawText(Game.r.getString(R.string.register),
                        x + 160 * scale, y + 88 * scale, p_bold);
                if (bmpCoins != null) {
                    c.drawBitmap(bmpCoins,
                            new Rect(0, 0, bmpCoins.getWidth(), bmpCoins.getHeight()),
                            new RectF(x + 20 * scale, y + 20 * scale, x + h - 20 * scale, y + h - 20 * scale),
                            p);
                }
                font_size /= 60;
                font_size *= 40;
                p_light.setTextSize(font_size);
                p_light.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                c.drawText( Game.r.getString(R.string.info), x,
                        y+165*scale, p_light);
            }
        } else {
            // With no info yet, only a centred loading label is drawn.
            y += 90*scale;
            p_light.setTextSize(font_size/60*64);
            p_light.setTextAlign(Paint.Align.CENTER);
            c.drawText(Game.r.getString(R.string.loading), dx + w*scale/2, y, p_light);
        }
    }

    @Override
    public void draw(GL10 gl) {
        // Once isDone is true, only the base drawing runs.
        if (isDone()) {
            super.draw(gl);
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(1f, 0, 0, 0.3f);

        // Screen position of the register button's top left corner, 80 and 720 units into the
        // panel.
        float wx = _dx + 80 * _scale;
        float wy = _dy + 720 * _scale;

        if (_reg_step == 0) {
            // blinking highlight over the register button
            gl.glColor4f(1f,1f,1f, on_area_click? 0.5f : _alpha_blink);
            G.draw(gl, _cursor,
                    wx,
                    wy,
                    (_w-160)*_scale,
                    128 * _scale
            );
            // Asks for another frame while the button is live, so the blink keeps animating.
            _parent.redraw();
        }

        if (_cover_box > 0) {
            // cover box growing from the center while registration is in progress
            gl.glColor4f(PageObjectChampionElement.light_light_blue.fr,
                        PageObjectChampionElement.light_light_blue.fg,
                        PageObjectChampionElement.light_light_blue.fb,
                        1);
            // At _cover_box 0 the box is a zero-size point 784 units down the centre line; at 1 it
            // spans the full width from 200 to 880 units down. At 0.5 it is half the width and 340
            // units tall, starting 492 units down.
            G.draw(gl, _cursor, _dx + _w/2*_scale - _cover_box * _w/2*_scale, _dy + 584 * _scale * (1 - _cover_box) + 200 * _scale,
                    _w * _scale * _cover_box, 680 * _scale * _cover_box);
        }
        // The animation is drawn after the cover so that it sits on top of it.
        mRegAnim.draw(gl);
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x, y;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                {
                    on_area_click = false;
                    x = (int) ((e.getX() - _dx) / _scale);
                    y = (int) ((e.getY() - _dy) / _scale);
                    // DOWN returns true, and so does a following MOVE, only when the gesture began
                    // on the live button; the method returns false in every other case.
                    if (x > 80 && x < _w - 80 && y > 720 && y < 850 && _reg_step == 0) {
                        on_area_click = true;
                        _mscale = _scale;
                        mClickPosition.mX = e.getX();
                        mClickPosition.mY = e.getY();
                        return true;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
            {
                if (on_area_click)
                    return true;
            }
                break;

            case MotionEvent.ACTION_UP: {
                // A tap counts only when the button is live, the scale has not changed since DOWN
                // and the finger moved less than 20 pixels.
                if (_reg_step == 0 &&
                        (_mscale == _scale) &&
                        mClickPosition.distance(e.getX(), e.getY()) < 20 ) {
                    x = (int) ((e.getX() - _dx) / _scale);
                    y = (int) ((e.getY() - _dy) / _scale);
                    if (x > 80 && x < _w - 80 && y > 720 && y < 850) {
                        _parent.focus(this);
                        doClick(x, y);
                    } else {

                        // A release outside the button drops focus.
                        focused = false;
                    }
                }
                on_area_click = false;
            }
            break;
        }
        return false;
    }

    @Override
    public void release() {
        // Recycles each bitmap before clearing the reference, so its pixel memory is freed at once
        // rather than at garbage collection.
        if (bmpCalendarIcon != null)
            bmpCalendarIcon.recycle();
        bmpCalendarIcon = null;

        if (bmpUsersIcon != null)
            bmpUsersIcon.recycle();
        bmpUsersIcon = null;

        if (bmpCoins != null)
            bmpCoins.recycle();
        bmpCoins = null;

        super.release();
    }

    @Override
    public void renderTex(Paint p, Canvas c, float dx, float dy,
                          float win_width, float win_height,
                          float pageScale, float cropX, float cropY) {
        // Takes the smaller of win_height and win_width/_w: win_width 540 with _w 1080 gives 0.5
        // unless win_height is lower.
        float scaler = Math.min(win_height, win_width / _w);

        renderCells(p, c, dx, dy, _tileSize * scaler, scaler);

        // Starts a fetch only when no info is held and none is running. renderTex runs on every
        // texture reload, so a fetch that ends normally without info is retried.
        if (mInfo == null && !request_process){
            request_process = true;
            Thread get_info_th = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(Game.TAG, "Get Champ Info");
                    // The request payload is the player hash and the magazine id joined by a
                    // comma.
                    String enc = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                    String request_status = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champinfo", enc});
                    // Null, empty or HTML answers are ignored, and request_process is cleared at
                    // the end so that the next render tries again.
                    if ( request_status == null || request_status.length()<=0 || request_status.contains("<") ){

                    } else {
                        String res = DBUtil.decrypt(request_status);
                        // An answer that fails to decrypt shows a toast and reports an error. It
                        // then returns before request_process is cleared, so this instance starts
                        // no further fetch.
                        if (res == null){
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            DBUtil.postError(new Throwable("Invalid server answer: " + request_status+", hash: "+Game.getHash()));
                            return;
                        }

                        // The decrypted answer holds the name, the registration end date, the end
                        // date, the player count, and 1 when registered. A short or malformed
                        // answer throws and is caught below.
                        String[] attrs = res.split(",");
                        try {
                            mInfo = new ChampionatInfo(attrs[0],
                                    dfPars.parse(attrs[1]),
                                    dfPars.parse(attrs[2]),
                                    Integer.parseInt(attrs[3]),
                                    "1".equals(attrs[4])
                            );

                            // The button goes live (0) only when the player is not registered and
                            // registration is still open; in every other case the state is 3.
                            _reg_step = mInfo.registered || !mInfo.canRegister()? 3: 0;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            // Returns with request_process still set, so there is no retry.
                            return;
                        }

                        // Hides every element whose id begins with cover on every page of the open
                        // magazine.
                        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null){
                            for (int p = 0; p < Game.mMagazineUI.mPageView.Magazine.pages.size(); p++) {
                                for (int e = 0; e < Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.size(); e++) {
                                    PageElement el = Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.get(e);
                                    if (el == null || el.id == null)
                                        continue;
                                    if (el.id.startsWith("cover"))
                                        el.visible = false;
                                }
                            }


                            // Once the championship is running or over, text elements are hidden
                            // and the first stats element found replaces this panel. That return
                            // also skips clearing request_process, so no more fetches run.
                            if (mInfo.inProcess() || mInfo.isFinished()) {
                                for (int p = 0; p < Game.mMagazineUI.mPageView.Magazine.pages.size(); p++) {
                                    for (int e = 0; e < Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.size(); e++) {
                                        PageElement el = Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.get(e);
                                        if (el != null && el.id != null && el.id.startsWith("text"))
                                            el.visible = false;
                                        if (el instanceof PageObjectChampionStatsElement) {
                                            ChampionatStatistic st = (ChampionatStatistic) Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionStatsElement) el);
                                            el.visible = true;
                                            mSett.visible = false;
                                            _parent.reloadTexture();
                                            return;
                                        }
                                    }
                                }
                            }
                            // Repaints so that the new info is drawn.
                            _parent.reloadTexture();
                        }
                    }

                    request_process = false;
                }
            }, "Champ Register Thread");
            get_info_th.start();
        }
    }

    private long last_check_time;
    private boolean draw_info_done;

    @Override
    public void step(float step_milis) {
        _alpha_blink += _blink_speed;
        if (_alpha_blink >= 0.2 || _alpha_blink <= 0) {
            _blink_speed = -_blink_speed;
        }
        // The cover grows 0.05 per call, taking about 20 calls. When it passes 1 it is clamped,
        // the animation is shown and the request starts; it starts once, because _reg_step leaves
        // 1.
        if (_reg_step == 1 && _cover_box < 1f) {
            _cover_box += 0.05f;
            if (_cover_box > 1f){
                _cover_box = 1f;
                _reg_step = 2;
                mRegAnim.setVisible(true);
                doRegister();
            }
        }

        // mInfo may be set by the fetch thread after a reload has already run. Until renderCells
        // has painted it, a reload is forced at most once per second.
        if (!draw_info_done && mInfo != null){
            if (System.currentTimeMillis() - last_check_time > 1000) {
                _parent.reloadTexture();
                last_check_time = System.currentTimeMillis();
            }
        }

        mRegAnim.step(step_milis);

        super.step(step_milis);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Screen position and size of the panel for the current page pan and zoom; the touch and
        // draw code rely on these values.
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        _dw = pageScale * _w;
        _dh = pageScale * _h;

        _scale = pageScale;
        // The animation box is 200 units square and centred in the panel. At pageScale 0.5 with _w
        // 1080 it is 100 px wide and starts 220 px right of _dx.
        mRegAnim.setBounds((_dw - 200 * pageScale)/2 + _dx, (_dh - 200 * pageScale)/2 + _dy, 200 * pageScale, 200 * pageScale);
    }


    /**
     * Holds the parsed info and compares it with the device clock each time a method is called, so
     * the answers change as time passes without a new fetch.
     */
    public class ChampionatInfo {
        public String mName;
        public boolean registered;
        /**
         * Display format with the day and the full month name, in the default locale.
         */
        public DateFormat df = new SimpleDateFormat("d MMMM");
        public Date mEndDate, mEndRegisterDate;
        public int mPlayers;

        public ChampionatInfo(String name, Date endRegisterDate, Date endDate, int players, boolean isRegistered){
            mEndRegisterDate = endRegisterDate;
            mEndDate = endDate;
            mName = name;
            mPlayers = players;
            registered = isRegistered;
        }

        /**
         * True only strictly after the registration end and before the championship end.
         */
        public boolean inProcess(){
            Calendar c = Calendar.getInstance();
            return c.getTime().before(mEndDate) && c.getTime().after(mEndRegisterDate);
        }
        public boolean canRegister(){
            Calendar c = Calendar.getInstance();
            return c.getTime().before(mEndRegisterDate);
        }
        public boolean isFinished(){
            Calendar c = Calendar.getInstance();
            return mEndDate.before(c.getTime());
        }
        public boolean isRegisterFinished(){
            Calendar c = Calendar.getInstance();
            return mEndRegisterDate.before(c.getTime());
        }
        public boolean isRegistered(){
            return registered;
        }
        /**
         * Formats the registration end date, not mEndDate, in lowercase.
         */
        public String getEndDate() {
            return df.format(mEndRegisterDate).toLowerCase();
        }
        public int players() {
            return mPlayers;
        }
        public String name(){
            return mName;
        }
    }

}
