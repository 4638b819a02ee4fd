/*
 * Draws a championship statistics panel into a page texture and fetches its data from a server on
 * background threads. renderTex picks a scale and calls renderCells, which draws the final results
 * when mInfoFinal is set, otherwise the running stats in mInfo. When the needed data is absent and
 * no request is pending, renderTex shows the loading animation and starts a worker. The worker
 * holds _sync, requests "champstat" and, once days_left is negative, "champstatfinal", parses the
 * decrypted comma-separated replies and asks the parent to reload the texture. Tapping the refresh
 * button clears mInfo so the next render fetches again.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class ChampionatStatistic extends PageObject {

    /**
     * One winner row of the final table, built from a "name;money" pair in the champstatfinal
     * reply.
     */
    public class SimpleUserStat {
        public String name;
        public int money;

        public SimpleUserStat(String name, int money) {
            this.name = name;
            this.money = money;
        }
    }

    /**
     * Results after the championship has ended; once set, renderCells draws this layout instead of
     * the running stats and no refresh button.
     */
    public class ChampionatStatFinal {
        public int players;
        public int fund;
        public int games_total;
        public String best_champ_time_name;
        public int best_champ_time_value;
        public SimpleUserStat[] mWinners;

        public int num_first;
        public int num_second;
        public int num_third;

        public ChampionatStatFinal(int players, int fund, int games_total, String best_champ_time_name, int best_champ_time_value, int num_first, int num_second, int num_third, SimpleUserStat[] mWinners) {
            this.players = players;
            this.fund = fund;
            this.games_total = games_total;
            this.best_champ_time_name = best_champ_time_name;
            this.best_champ_time_value = best_champ_time_value;
            this.num_first = num_first;
            this.num_second = num_second;
            this.num_third = num_third;
            this.mWinners = mWinners;
        }

        /**
         * Name, five spaces, then the time formatted by Championship.getTimeResult, drawn
         * right-aligned as one string.
         */
        public String getBestChampTimeResult() {
            return best_champ_time_name + "     " + Championship.getTimeResult(best_champ_time_value);
        }
    }

    /**
     * Running championship stats from the champstat reply; a negative days_left marks the
     * championship as finished and lets the final request run.
     */
    public class ChampionatStat {
        public int players;
        public int fund;
        public int days_left;
        public int games_total;
        public int games_today;
        public String best_champ_time_name;
        public int best_champ_time_value;
        public String best_today_time_name;
        public int best_today_time_value;
        public String best_yest_time_name;
        public int best_yest_time_value;

        public int num_first;
        public int num_second;
        public int num_third;

        public ChampionatStat(int players, int fund, int days_left, int games_total, int games_today, String best_champ_time_name, int best_champ_time_value, String best_today_time_name, int best_today_time_value, String best_yest_time_name, int best_yest_time_value, int num_first, int num_second, int num_third) {
            this.players = players;
            this.fund = fund;
            this.days_left = days_left;
            this.games_total = games_total;
            this.games_today = games_today;
            this.best_champ_time_name = best_champ_time_name;
            this.best_champ_time_value = best_champ_time_value;
            this.best_today_time_name = best_today_time_name;
            this.best_today_time_value = best_today_time_value;
            this.best_yest_time_name = best_yest_time_name;
            this.best_yest_time_value = best_yest_time_value;
            this.num_first = num_first;
            this.num_second = num_second;
            this.num_third = num_third;
        }

        public String getBestChampTimeResult() {
            return best_champ_time_name + "     " + Championship.getTimeResult(best_champ_time_value);
        }

        public String getBestTodayTimeResult() {
            return best_today_time_name + "     " + Championship.getTimeResult(best_today_time_value);
        }

        public String getBestYesterdayTimeResult() {
            // Only a positive time is shown; a value of 0 yields "", so the row is drawn blank.
            if (best_yest_time_value > 0)
                return best_yest_time_name + "     " + Championship.getTimeResult(best_yest_time_value);
            else
                return "";
        }
    }

    /**
     * Static lock shared by every instance; the fetch thread and the reset thread in doClick both
     * hold it, so a reset waits until a running fetch has finished.
     */
    public static final Object _sync = new Object();

    /**
     * Loading animation, drawn in draw() and shown only while renderTex is waiting for data.
     */
    private ChampRegisterAnimation mRegAnim;

    /**
     * Screen placement written by updatePageState; _dx and _dy convert touch coordinates into
     * object-local ones.
     */
    public float _scale;
    public float _dx;
    public float _dy;
    public float _dw;
    public float _dh;
    private float _alpha_blink;
    private float _mscale;
    /**
     * Set when ACTION_DOWN landed on the refresh button, so the following ACTION_MOVE events are
     * consumed.
     */
    private boolean on_area_click;
    /**
     * Where ACTION_DOWN happened; ACTION_UP counts as a click only within 20 pixels of it.
     */
    private AngleVector mClickPosition = new AngleVector();
    private ChampionatStat mInfo;
    private ChampionatStatFinal mInfoFinal;
    private TextObject to;
    /**
     * Refresh button rectangle relative to the drawing origin, recomputed by renderCells on every
     * render of the running stats and read by onTouchEvent.
     */
    private float btn_x, btn_y;
    private float btn_width, btn_height;

    public int[] _cursor = new int[]{688, 23, 16, -16};
    public int[] mTextureIV = new int[4];
    private int mCursor;
    private float _blink_speed = 0.002f;
    private float _cover_box = 0;
    private int _reg_step = 0;
    public PageObjectChampionStatsElement mSett;
    /**
     * Unscaled element size from the settings; _w is the reference width for the render scale.
     */
    private float _w, _h;
    /**
     * True while a fetch thread is pending, so renderTex does not start a second one.
     */
    private boolean request_process;

    /**
     * The animation is created hidden and already running; renderTex makes it visible when a fetch
     * begins.
     */
    public ChampionatStatistic(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element, false, context);
        mRegAnim = new ChampRegisterAnimation();
        mSett = (PageObjectChampionStatsElement) element;
        _w = mSett.width;
        _h = mSett.height;
        mRegAnim.setVisible(false);
        mRegAnim.start();
    }

    private static Bitmap bmpRefresh;
    private static Bitmap bmpUsersIcon;
    private static Bitmap bmpCalendarIcon;
    private static Bitmap bmpCoins;

    /**
     * Clears mInfo under _sync on its own thread, then reloads the texture; the next renderTex
     * sees mInfo null and starts a new fetch.
     */
    private void doClick(int x, int y) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (_sync) {
                    mInfo = null;
                }
                _parent.reloadTexture();
            }
        }, "Champ Statistic Reset").start();
    }

    /**
     * Labels go down the left edge; values are right-aligned at w + dx and placed by stepping back
     * from the final dy by the same offsets used for the labels.
     */
    private void renderCells(Paint pt, Canvas c, float dx, float dy, float scale) {
        // Local copy, so this pass uses one reference even if the worker thread replaces or clears
        // the field meanwhile.
        ChampionatStat mInfo = this.mInfo;
        int step = 80;
        int base_step = 40;
        float w = _w * scale;
        Paint p = ChampionatRankTable.getRoboBold();
        Paint pr = ChampionatRankTable.getRoboLight();
        Paint pb = ChampionatRankTable.getBaloonPaint();
        // Row height; for example, scale 0.5 gives 40 pixels per row.
        float gstep = step * scale;
        // top of the texture area; the refresh button position is kept relative to it
        float top = dy;
        // drawText takes a baseline, so the first row starts base_step below the top.
        dy += base_step * scale;
        p.setTextSize(65 * scale);

        p.setTextAlign(Align.LEFT);
        p.setColor(PageObjectChampionElement.dark_deep_blue.getColor());

        // The final layout takes priority whenever mInfoFinal exists, regardless of mInfo.
        if (mInfoFinal != null) {
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            p.setTextAlign(Align.CENTER);
            c.drawText(Game.r.getString(R.string.info), w / 2 + dx, 2 * gstep + dy, p);
            p.setTextAlign(Align.RIGHT);
            p.setColor(PageObjectChampionElement.dark_blue.getColor());
            // After six labels dy is on the sixth row, so dy - 5 * gstep is the first row and each
            // smaller multiple moves one row down.
            c.drawText(mInfoFinal.players + "", w + dx, dy - 5 * gstep, p);
            p.setColor(PageObjectChampionElement.light_gray_green.getColor());
            c.drawText(mInfoFinal.games_total + "", w + dx, dy - 4 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_yellow.getColor());
            c.drawText(mInfoFinal.num_first + "", w + dx, dy - 3 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_deep_gray.getColor());
            c.drawText(mInfoFinal.num_second + "", w + dx, dy - 2 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_orange.getColor());
            c.drawText(mInfoFinal.num_third + "", w + dx, dy - 1 * gstep, p);
            p.setColor(PageObjectChampionElement.light_green.getColor());
            c.drawText(mInfoFinal.getBestChampTimeResult(), w + dx, dy, p);


            // The winners list starts three rows below the last stat row, one row under the
            // centered heading drawn at dy + 2 * gstep; each winner row is 55 * scale tall at text
            // size 45.
            dy += gstep * 3;
            int line_step = 55;
            p.setTextSize(45 * scale);
            for (int i = 0; i < mInfoFinal.mWinners.length; i++) {
                p.setTextAlign(Align.LEFT);
                p.setColor(PageObjectChampionElement.dark_blue.getColor());
                c.drawText(mInfoFinal.mWinners[i].name + "", dx, dy, p);
                p.setTextAlign(Align.RIGHT);
                p.setColor(PageObjectChampionElement.light_orange.getColor());
                c.drawText(mInfoFinal.mWinners[i].money + "", w + dx, dy, p);
                dy += line_step * scale;
            }
            if (mRegAnim.isVisible())
                mRegAnim.setVisible(false);

        } else if (mInfo != null) {
            // Label rows here sit at offsets 0, 1, 2, 4, 5, 7 (centered), 8.5, 9.5, 10.5, 12.5,
            // 13.5 and 14.5 rows from the first baseline.
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep * 2;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep * 2;
            p.setTextAlign(Align.CENTER);
            c.drawText(Game.r.getString(R.string.info), w / 2 + dx, dy, p);
            p.setTextAlign(Align.LEFT);
            dy += gstep * 1.5;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep * 2;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);
            dy += gstep;
            c.drawText(Game.r.getString(R.string.info), dx, dy, p);

            if (mRegAnim.isVisible())
                mRegAnim.setVisible(false);

            p.setTextAlign(Align.RIGHT);
            p.setColor(PageObjectChampionElement.dark_blue.getColor());
            // dy is now 14.5 rows below the first baseline, so dy - 14.5 * gstep is the first row,
            // 12.5 the third, and dy - 6 * gstep the row at 8.5.
            c.drawText(mInfo.players + "", w + dx, dy - 14.5f * gstep, p);
            p.setColor(PageObjectChampionElement.light_orange.getColor());
            c.drawText(mInfo.fund + "", w + dx, dy - 13.5f * gstep, p);
            p.setColor(PageObjectChampionElement.dark_blue.getColor());
            // A negative days_left shows the champ_finished text instead of a count.
            if (mInfo.days_left >= 0)
                c.drawText(mInfo.days_left + "", w + dx, dy - 12.5f * gstep, p);
            else
                c.drawText(Game.r.getString(R.string.champ_finished), w + dx, dy - 12.5f * gstep, p);

            p.setColor(PageObjectChampionElement.light_gray_green.getColor());
            c.drawText(mInfo.games_total + "", w + dx, dy - 10.5f * gstep, p);
            p.setColor(PageObjectChampionElement.dark_gray_green.getColor());
            c.drawText(mInfo.games_today + "", w + dx, dy - 9.5f * gstep, p);
            p.setColor(PageObjectChampionElement.light_green.getColor());
            c.drawText(mInfo.getBestChampTimeResult(), w + dx, dy - 6 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_green.getColor());
            c.drawText(mInfo.getBestTodayTimeResult(), w + dx, dy - 5 * gstep, p);
            c.drawText(mInfo.getBestYesterdayTimeResult(), w + dx, dy - 4 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_yellow.getColor());
            c.drawText(mInfo.num_first + "", w + dx, dy - 2 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_deep_gray.getColor());
            c.drawText(mInfo.num_second + "", w + dx, dy - 1 * gstep, p);
            p.setColor(PageObjectChampionElement.dark_orange.getColor());
            c.drawText(mInfo.num_third + "", w + dx, dy, p);

            // The refresh button is drawn four rows below the last stat row.
            dy += gstep + 3 * gstep;

            btn_x = w - 135 * scale;
            // btn_y is stored relative to the top of the drawing area and btn_x relative to dx,
            // matching the offsets onTouchEvent subtracts.
            btn_y = dy - top;
            btn_width = btn_height = 128 * scale;
            ChampionatRankTable.drawButton(Game.r.getString(R.string.refresh), c, pb, p, btn_x + dx, dy, btn_width, btn_height, scale, bmpRefresh);
        }
    }


    @Override
    public void draw(GL10 gl) {
        // The animation is drawn first, then the page object itself.
        mRegAnim.draw(gl);
        super.draw(gl);
    }

    /**
     * ACTION_DOWN claims the gesture only inside the refresh button; ACTION_UP fires the click
     * only if the page scale did not change since ACTION_DOWN and the finger moved less than 20
     * pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                int x = (int) (event.getX() - _dx);
                int y = (int) (event.getY() - _dy);
                on_area_click = false;
                // Strict comparisons, so touches exactly on the button edge are ignored.
                if (x > btn_x && x < btn_x + btn_width && y > btn_y && y < btn_y + btn_height)
                {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE: {
                return on_area_click;
            }
            case MotionEvent.ACTION_UP: {
                // Comparing _mscale with _scale rejects gestures during which the page was zoomed.
                if (_reg_step == 0 && _mscale == _scale)
                    if (mClickPosition.distance(event.getX(), event.getY()) < 20) {
                        int x = (int) (event.getX() - _dx);
                        int y = (int) (event.getY() - _dy);
                        if (x > btn_x && x < btn_x + btn_width && y > btn_y && y < btn_y + btn_height)
                        {
                            _parent.focus(this);
                            doClick(x, y);
                        } else focused = false;
                    }
                on_area_click = false;
                // ACTION_UP always returns false, even after a click.
                return false;
            }
        }
        return false;
    }

    @Override
    public void release() {
        // The bitmaps are static, so releasing one instance recycles them for every instance.
        if (bmpCalendarIcon != null) bmpCalendarIcon.recycle();
        bmpCalendarIcon = null;
        if (bmpUsersIcon != null) bmpUsersIcon.recycle();
        bmpUsersIcon = null;
        if (bmpCoins != null) bmpCoins.recycle();
        bmpCoins = null;
        super.release();
    }

    @Override
    public void renderTex(Paint pt, Canvas c, float x, float y, float w0, float h0, float pageScale, float cropX, float cropY) {
        // Horizontal fit ratio; the smaller of it and h0 becomes the render scale, e.g. _w 800 and
        // w0 400 give 0.5, and h0 0.4 would then win.
        float h = w0 / _w;
        float mscale = Math.min(h0, h);
        renderCells(pt, c, x, y, mscale);
        // No fetch when a request is pending, or when running stats exist and the championship is
        // still on or the final stats are loaded; otherwise the animation shows and a fetch
        // starts.
        if ((mInfo != null && (mInfo.days_left >= 0 || mInfoFinal != null)) || request_process)
            mRegAnim.setVisible(false);
        else {
            mRegAnim.setVisible(true);
            // Set before the thread starts so renders in between do not start another fetch.
            request_process = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (_sync) {
                        Log.v(Game.TAG, "Get Champ Statistics");
                        // The same encrypted request parameter is sent for both statistics
                        // requests.
                        String req = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                        if (mInfo == null) {
                            String satat = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champstat", req});
                            // Null, empty or replies containing "<" are skipped without a texture
                            // reload.
                            if (satat != null && satat.length() > 0 && !satat.contains("<")) {
                                String dc = DBUtil.decrypt(satat);
                                try {
                                    // A limit of -1 keeps trailing empty fields, so every field
                                    // keeps its index; a reply with fewer than 14 fields throws
                                    // and is caught below.
                                    String[] parts = dc.split(",", -1);
                                    int players = Integer.parseInt(parts[0]);
                                    int fund = Integer.parseInt(parts[1]);
                                    int days_left = Integer.parseInt(parts[2]);
                                    int games_total = Integer.parseInt(parts[3]);
                                    int games_today = Integer.parseInt(parts[4]);
                                    String best_champ_time_name = parts[5];
                                    int best_champ_time_value = Integer.parseInt(parts[6]);
                                    String best_today_time_name = parts[7];
                                    int best_today_time_value = Integer.parseInt(parts[8]);
                                    String best_yest_time_name = parts[9];
                                    int best_yest_time_value = Integer.parseInt(parts[10]);

                                    int num_first = Integer.parseInt(parts[11]);
                                    int num_second = Integer.parseInt(parts[12]);
                                    int num_third = Integer.parseInt(parts[13]);

                                    mInfo = new ChampionatStat(players, fund, days_left, games_total, games_today, best_champ_time_name, best_champ_time_value, best_today_time_name, best_today_time_value, best_yest_time_name, best_yest_time_value, num_first, num_second, num_third);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                // The reload triggers another render, which starts the next fetch
                                // if mInfo is still null.
                                _parent.reloadTexture();
                            }
                        }
                        // The final stats are requested only after the running stats report a
                        // negative days_left, possibly in the same pass right after they were
                        // parsed.
                        if (mInfoFinal == null && mInfo != null && mInfo.days_left < 0) {
                            String satatFinal = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champstatfinal", req});
                            if (satatFinal != null && satatFinal.length() > 0 && !satatFinal.contains("<")) {
                                String dc = DBUtil.decrypt(satatFinal);
                                try {
                                    String[] parts = dc.split(",", -1);
                                    int players = Integer.parseInt(parts[0]);
                                    int fund = Integer.parseInt(parts[1]);
                                    int games_total = Integer.parseInt(parts[2]);
                                    String best_champ_time_name = parts[3];
                                    int best_champ_time_value = Integer.parseInt(parts[4]);

                                    int num_first = Integer.parseInt(parts[5]);
                                    int num_second = Integer.parseInt(parts[6]);
                                    int num_third = Integer.parseInt(parts[7]);

                                    // Winners are separated by "~" and each is "name;money"; for
                                    // example "A;500~B;300" yields two winners.
                                    String[] winch_ar = parts[8].split("\\~");
                                    SimpleUserStat[] winners = new SimpleUserStat[winch_ar.length];
                                    for (int i = 0; i < winch_ar.length; i++) {
                                        String[] sar = winch_ar[i].split(";");
                                        winners[i] = new SimpleUserStat(sar[0], Integer.parseInt(sar[1]));
                                    }

                                    mInfoFinal = new ChampionatStatFinal(players, fund, games_total, best_champ_time_name, best_champ_time_value, num_first, num_second, num_third, winners);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    try {
                                        Thread.sleep(10000);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                _parent.reloadTexture();
                            }
                        }
                        // Cleared at the end of each pass, still under _sync, so a later renderTex
                        // can start the next fetch.
                        request_process = false;
                    }
                }
            }, "Champ Statistic Thread").start();
        }
    }

    @Override
    public void step(float timeEllapsed) {
        if (mRegAnim.isVisible()) {
            if (mInfo != null) {
                mRegAnim.setVisible(false);
                _parent.reloadTexture();
            }
            mRegAnim.step(timeEllapsed);
            _parent.redraw();
        }
        super.step(timeEllapsed);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Screen position of the element's top-left at the current page scale and offset.
        this._dx = Element.x * pageScale + pageX;
        this._dy = Element.y * pageScale + pageY;

        this._dw = _w * pageScale;
        this._dh = _h * pageScale;

        this._scale = pageScale;

        float w = 200 * pageScale;
        float h = w;
        // A 200-unit animation square, scaled and centered in the element, e.g. _dw 600 at scale 1
        // puts its left edge at 200 + _dx.
        mRegAnim.setBounds(_dw / 2 - w / 2 + this._dx, _dh / 2 - h / 2 + this._dy, w, h);
    }
}
