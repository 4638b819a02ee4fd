/*
 * Renders a paged championship ranking as a canvas texture and lets the player page through it or
 * refresh it with three touch buttons. renderTex draws whatever ranking is held and, when the
 * ranking or the player's own rank is missing, starts a background thread that fetches both
 * answers, parses them into UserRank objects and asks the parent to reload the texture.
 * renderCells turns the held ranks into cached Table, TableRow and TableCell objects and draws
 * each cell as a rounded balloon with achievement icons. The static _sync lock guards the ranking
 * state shared by the render path, the fetch thread, reload() and doClick; the last two clear that
 * state so that the next render fetches again.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionRankElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.util.Base64;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Each instance is bound to one PageObjectChampionRankElement: its width sets _w and the table
 * widths, and its pos_tab_color tints headings and captions.
 */
public class ChampionatRankTable extends PageObject
{
    /**
     * Unscaled layout width, taken once from the element. Button positions, the centre of the
     * empty-state text and _scale are all derived from it.
     */
    private float _w;
    private float _h;
    /**
     * Nominal unscaled height. updatePageState scales it by pageScale into _dh, and renderTex
     * scales it by the render scale for the h argument of renderCells.
     */
    private float _tileSize = 64;

    public int[] _cursor = new int[] { 688, 23, 16, -16 };
    public int[] mTextureIV = new int[4];

    /**
     * Recomputed in updatePageState. onTouchEvent subtracts _dx and _dy from raw touch coordinates
     * to hit-test buttons in the object's own space, and compares _scale between down and up.
     */
    public float _scale;
    public float _dx;
    public float _dy;
    public float _dw;
    public float _dh;

    private TextObject to;

    /**
     * One player's row. Ranking rows come from the fetch thread with place -1, because renderCells
     * derives places itself; the own rank keeps the place sent by the server. Each of the 11
     * achievement counters matches the bmpAchiv tile with the same index.
     */
    public class UserRank
    {
        public String google_id;
        public int score, place;
        /**
         * Starts empty and is changed only by resolveName; getName falls back to it when gname is
         * empty.
         */
        public String name = "";
        public String rname;
        public String gname;
        public int[] achievements = new int[11];
        public int games;
        public int wins;
        public int loses;
        public int draws;
        public int EloRank;
        public int overallTime;

        public UserRank(String google_id, int score, int place)
        {
            this.google_id = google_id;
            this.score = score;
            this.place = place;
        }

        /**
         * Used for parsed server rows and for the all-zero placeholder with null id and names. The
         * placeholder's null google_id is what hides the own-rank table in renderCells.
         */
        public UserRank(String google_id, int score, int place, int games, int wins, int loses, int draws, String rname, String gname, int eloRank, int overallTime)          {
            super();
            this.google_id = google_id;
            this.score = score;
            this.place = place;
            this.games = games;
            this.wins = wins;
            this.loses = loses;
            this.draws = draws;
            this.rname = rname;
            this.gname = gname;
            this.EloRank = eloRank;
            this.overallTime = overallTime;
        }

        /**
         * Formats the stored overallTime through Championship.getTimeResult for the time column.
         */
        private String getOverallTime()
        {
            return Championship.getTimeResult(overallTime);
        }

        /**
         * Copies rname into name and asks the parent to reload the texture. The exception is an
         * empty gname with a non-empty google_id, where name keeps its current value. gname must
         * be non-null, since its length is read first. The fetch thread calls this for every
         * parsed row, so one texture reload may be requested per row.
         */
        private void resolveName()
        {
            if(gname.length() == 0 && google_id != null && google_id.length() > 0)
            {
                // name stays unresolved
            }
            else
            {
                name = rname;
                _parent.reloadTexture();
            }
        }

        /**
         * With championship_all each positive counter adds its value, otherwise it adds one.
         * Counters {2, 0, 1, 0, ...} give 3 with championship_all and 2 without, which matches the
         * icons drawAchives draws in each mode.
         */
        public int countAchives(boolean championship_all)
        {
            int f = 0;
            for (int e = 0; e < achievements.length; e++)
            {
                if (achievements[e] > 0 && championship_all)
                {
                    f += achievements[e];
                }
                else if (achievements[e] > 0)
                {
                    f++;
                }
            }
            return f;
        }

        /**
         * The server-sent gname wins whenever it is non-empty, and name is the fallback.
         */
        public String getName()
        {
            return (gname.length() > 0) ? gname : name;
        }

        /**
         * Stores the eleven counters in order. For the player's own rank (is_main), a positive
         * counter in slots 0, 1, 2, 6, 7, 8, 9 or 10 unlocks the achievement named by the matching
         * string resource. Slots 3 to 5 are stored and drawn but unlock nothing. Ranking rows pass
         * false, so other players' results never unlock anything.
         */
        public void setAchievements(int a0, int a1, int a2, int a3, int a4, int a5,
            int a6, int a7, int a8, int a9, int a10, boolean is_main)          {
            achievements[0] = a0;
            achievements[1] = a1;
            achievements[2] = a2;
            achievements[3] = a3;
            achievements[4] = a4;
            achievements[5] = a5;
            achievements[6] = a6;
            achievements[7] = a7;
            achievements[8] = a8;
            achievements[9] = a9;
            achievements[10] = a10;

            if(is_main)
            {
                if (a0 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_1_place_championship));
                if (a1 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_2_place));
                if (a2 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_3_place));
                if (a6 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_5_wins_in_series));
                if (a7 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_10_wins_in_series));
                if (a8 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_best_daily_time));
                if (a9 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_best_time));
                if (a10 > 0)
                    Game.unlockAchivement(Game.r.getString(R.string.achievement_100_wins));
            }
        }
    }

    ;

    /**
     * The same element as sett, cast once so its width and pos_tab_color can be read directly.
     */
    public PageObjectChampionRankElement mSett;
    /**
     * Shared by all instances. It is read as a horizontal strip of 64-pixel square icons, with
     * tile e used for achievement slot e. Icons are skipped while it is null or recycled.
     */
    private static Bitmap bmpAchiv;
    /**
     * Rows per page. doClick derives start_index and the last page from it, and renderCells draws
     * at most this many rank rows.
     */
    public int items_per_page = 20;

    // paints
    private static Typeface mTypefaceRoboLight, mTypefaceRoboBold;
    /**
     * Created together by initPaints and shared by every instance. Text size, colour and alignment
     * change during each draw, so every use sets what it needs before drawing.
     */
    private static Paint paintRoboLight;
    private static Paint paintRoboBold;
    private static Paint paintBaloon;
    private static Paint pDashLine;

    /**
     * Set on ACTION_DOWN when the touch starts inside a button, so that later ACTION_MOVE events
     * are consumed instead of scrolling the page.
     */
    private boolean on_area_click;

    public ChampionatRankTable(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement sett)
    {
        super(parent, sett, false, context);
        mSett = (PageObjectChampionRankElement) sett;
        _w = mSett.width;
    }

    /**
     * height and spacing are unscaled units; Table.draw and Table.height multiply them by the
     * render scale.
     */
    public class TableRow
    {
        public float height;
        public float spacing;
        public float x, y, w;
        public ArrayList<TableCell> cells;

        public TableRow(float _height, float _spacing)
        {
            cells = new ArrayList<TableCell>();
            height = _height;
            spacing = _spacing;
        }

        public void addCell(TableCell c)
        {
            cells.add(c);
        }
    }

    /**
     * width is a fraction of the table width, not pixels. Header cells use only their text. Body
     * cells also need a paint, and the constructor that takes a rank adds achievement icons. allgn
     * defaults to LEFT, so rank cells get left-aligned text, which drawBaloon ellipsizes.
     */
    public class TableCell
    {
        public String text;
        public ElementColor color;
        public float width;
        public Paint.Align allgn = Paint.Align.LEFT;
        public Paint paint;
        public boolean header;
        public UserRank rank;

        public TableCell(String _text, float width, boolean header)
        {
            text = _text;
            this.width = width;
            this.header = header;
        }

        public TableCell(String _text, Paint paint, Paint.Align allgn, ElementColor color, float width)
        {
            text = _text;
            this.color = color;
            this.width = width;
            this.allgn = allgn;
            this.paint = paint;
        }

        public TableCell(String _text, Paint paint, ElementColor color, float width, UserRank rank)
        {
            text = _text;
            this.color = color;
            this.width = width;
            this.paint = paint;
            this.rank = rank;
        }
    }

    ;

    /**
     * width is unscaled (the element width). Rows are drawn top to bottom in insertion order, and
     * row 0 is treated as the header row.
     */
    public class Table
    {
        public ArrayList<TableRow> rows;
        public float width;

        public Table(float width)
        {
            rows = new ArrayList<TableRow>();
            this.width = width;
        }

        public void addRow(TableRow r)
        {
            rows.add(r);
        }

        /**
         * paint is the fill paint for balloons and achievement icons; text uses each cell's own
         * paint, or paintRoboLight for headers.
         */
        public void draw(Canvas canvas, float mult, float x, float y, Paint paint)
        {
            float yy = y;
            for (int e = 0; e < rows.size(); e++)
            {
                TableRow L = rows.get(e);
                // Header text size, colour and the dash pattern are set on the first row because
                // other drawing changes these shared paints between calls. The dash effect is
                // scaled here since initPaints sets none.
                if (e == 0)
                {
                    paintRoboLight.setTextSize(20f * mult);
                    paintRoboLight.setColor(mSett.pos_tab_color.getColor());
                    paintRoboLight.setTextAlign(Paint.Align.LEFT);

                    pDashLine.setPathEffect(new DashPathEffect(new float[] { 10f * mult, 10f * mult }, 0));
                    pDashLine.setStrokeWidth(4f * mult);
                }
                float xx = x;
                for (int f = 0; f < L.cells.size(); f++)
                {
                    TableCell T = L.cells.get(f);
                    // The cell's share of the table, in pixels: a table width of 1000, fraction
                    // 0.22 and mult 0.5 give 110.
                    float w = width * T.width * mult;
                    if (T.header)
                    {
                        // Header text sits on a baseline 20*mult below the row top, above the
                        // dashed line drawn at 40*mult.
                        canvas.drawText(T.text, xx, yy + mult * 20f, paintRoboLight);
                    }
                    else
                    {
                        T.paint.setTextAlign(T.allgn);
                        // Text is 72% of the row height: a 50-unit row at mult 1 gives 36-pixel
                        // white text.
                        T.paint.setTextSize(L.height * 0.72f * mult);
                        T.paint.setColor(-1);
                        // The balloon stops spacing*mult short of the next cell, which leaves the
                        // horizontal gap between cells.
                        drawBaloon(canvas, mult, T.text, xx, yy, xx + w - L.spacing * mult, yy + L.height * mult, T.color, T.paint, paint);
                        if (T.rank != null)
                        {
                            // Only a cell whose fraction is exactly 1 (the full-width achievement
                            // row of the own-rank table) asks for one icon per achievement count;
                            // narrower rank cells show one icon per kind.
                            drawAchives(canvas, mult, xx, yy, xx + w - L.spacing * mult, yy + L.height * mult, T.rank, paint, T.width == 1, L.height * 0.8f * mult);
                        }
                    }
                    xx += w;
                }

                // Advances by scaled height plus spacing, the same sum that height(mult) adds up,
                // so callers can place content right after the table.
                yy += L.height * mult + L.spacing * mult;

                if (e == 0)
                {
                    // The header divider sits at a fixed 40*mult below the table top, whatever the
                    // header row height.
                    canvas.drawLine(x, y + 40 * mult, x + width * mult, y + 40 * mult, pDashLine);
                }
            }
        }

        /**
         * Total scaled height of all rows including spacing. The rank table's header (70+10) and
         * 20 rows of 50+5 give 1180*mult.
         */
        public float height(float mult)
        {
            float h = 0;
            for (int e = 0; e < rows.size(); e++)
            {
                TableRow L = rows.get(e);
                h += L.height * mult + L.spacing * mult;
            }
            return h;
        }

        /**
         * Drops the rank references and empties every row so that the discarded table holds no
         * UserRank objects.
         */
        public void release()
        {
            for (int e = 0; e < rows.size(); e++)
            {
                TableRow L = rows.get(e);
                for (int f = 0; f < L.cells.size(); f++)
                {
                    TableCell T = L.cells.get(f);
                    T.rank = null;
                }
                L.cells.clear();
            }
            rows.clear();
        }
    }

    ;

    /**
     * Right-aligns the achievement icons inside the given box and centres them vertically. size is
     * the icon edge in pixels, and championship_all selects repeated icons over one icon with an
     * "x" count.
     */
    private void drawAchives(Canvas canvas, float mult, float x, float y, float xx2, float yy2, UserRank u, Paint paint, boolean championship_all, float size)
    {
        int count = u.countAchives(championship_all);
        paint.setColor(-1);

        // Moves the start left by the total icon width plus a third of an icon: 3 icons of size 40
        // start 133.3 pixels left of the right edge.
        xx2 = xx2 - count * size - size / 3.0f;
        // Vertical centre of the box minus size/2.5, slightly above a true centre.
        y = y + (yy2 - y) / 2 - size / 2.5f;

        count = 0;
        for (int e = 0; e < u.achievements.length; e++)
        {
            // Empty slots draw nothing and do not advance count, so the icons stay packed.
            if (u.achievements[e] > 0 && bmpAchiv != null && !bmpAchiv.isRecycled())
            {
                // One icon per kind, raised by a tenth of its size to leave room for the count
                // label.
                if (!championship_all)
                {
                    canvas.drawBitmap(bmpAchiv,
                            new Rect(e * 64, 0, e * 64 + 64, 64),
                            new RectF(xx2 + count * size, y - size * 0.1f, xx2 + count * size + size, y + size - size * 0.1f), paint
                    );

                    if (u.achievements[e] > 1)
                    {
                        // The count label is drawn only when the counter is above one, near the
                        // top-left of that icon with the shared fill paint.
                        canvas.drawText("x" + u.achievements[e], xx2 + count * size + mult * 2, y, paint);
                    }

                    count++;
                }
                else
                {
                    // Repeats the same tile once per count, so a counter of 3 gives three adjacent
                    // icons.
                    for (int f = 0; f < u.achievements[e]; f++)
                    {
                        canvas.drawBitmap(bmpAchiv,
                                new Rect(e * 64, 0, e * 64 + 64, 64),
                                new RectF(xx2 + count * size, y, xx2 + count * size + size, y + size), paint
                        );

                        count++;
                    }
                }
            }
        }
    }

    /**
     * Draws the ranking table, the three buttons and the own-rank block when both answers are
     * held, and a centred status line otherwise. h is not read. mult is the render scale applied
     * to every unscaled unit.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float h, float mult)
    {
        final float margin = 10f * mult;

        new Paint();

        // Paints are created lazily on the first render, before any branch uses them.
        if (mTypefaceRoboLight == null)
            initPaints();

        paintBaloon.setTextSize(9.0f * mult);

        float table_width = mSett.width * mult;

        // Checked once outside the lock and again inside it, because the fetch thread, reload() or
        // doClick may clear the data between the two checks.
        if (_ranks != null && mMyOwnRank != null)
        {
            synchronized (ChampionatRankTable._sync)
            {
                if (_ranks == null || mMyOwnRank == null)
                    return;

                paintRoboBold.setTextSize(60 * mult);
                paintRoboBold.setColor(-1);

                paintRoboLight.setTextSize(60 * mult);
                paintRoboLight.setColor(-1);

                // The table is built once and cached; it is rebuilt only after the fetch thread
                // discards it when a new ranking answer arrives. doClick clears _ranks, which
                // forces that fetch and so a rebuild.
                if (mRankTable == null)
                {
                    // Header widths add up to 0.99 of the table width and must line up with the
                    // body cell fractions below.
                    mRankTable = new Table(mSett.width);
                    TableRow r = new TableRow(70, 10);
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.05f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.22f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.05f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.11f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.06f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.06f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.06f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.05f, true));
                    r.addCell(new TableCell("  " + Game.r.getString(R.string.info), 0.08f, true));
                    r.addCell(new TableCell(Game.r.getString(R.string.info), 0.25f, true));
                    mRankTable.addRow(r);

                    // Dense ranking: place goes up only when a positive score differs from the
                    // previous one. Rows before start_index are walked first so that a later page
                    // starts with the right place. Scores 50, 50, 40 give places 1, 1, 2.
                    int place = 1;
                    int score = -1;
                    for (int e = 0; e < start_index; e++)
                    {
                        if (score > 0 && score != (_ranks[e]).score)
                            place++;
                        score = (_ranks[e]).score;
                    }

                    // Stops early at the end of _ranks, so the last page may hold fewer than
                    // items_per_page rows.
                    for (int e = start_index; e < start_index + items_per_page; e++)
                    {
                        if (e < _ranks.length)
                        {
                            if (score > 0 && score != (_ranks[e]).score)
                                place++;

                            paintRoboBold.setTextAlign(Paint.Align.RIGHT);
                            String place_s = "" + place;
                            // Rows with a zero score get a blank place, and because score stays 0
                            // after them, later zero rows do not increase place.
                            if ((_ranks[e]).score == 0)
                                place_s = "";

                            r = new TableRow(50, 5);
                            r.addCell(new TableCell(place_s, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_deep_gray, 0.05f));
                            // The name balloon is light green for places 1 to 3 and dark green
                            // below.
                            r.addCell(new TableCell((_ranks[e]).getName(), paintRoboBold, Paint.Align.LEFT, (place <= 3) ? PageObjectChampionElement.light_green : PageObjectChampionElement.dark_green, 0.22f));
                            r.addCell(new TableCell("" + _ranks[e].score, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.light_blue, 0.05f));
                            r.addCell(new TableCell("" + _ranks[e].getOverallTime(), paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_gray_green, 0.11f));
                            r.addCell(new TableCell("" + _ranks[e].games, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_yellow, 0.06f));
                            r.addCell(new TableCell("" + _ranks[e].wins, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.light_green, 0.06f));
                            r.addCell(new TableCell("" + _ranks[e].loses, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.light_red, 0.06f));
                            r.addCell(new TableCell("" + _ranks[e].draws, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_gray, 0.05f));
                            r.addCell(new TableCell("" + _ranks[e].EloRank, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_magenta, 0.08f));
                            // The last column has no text; it carries the rank so that drawAchives
                            // fills it with one icon per achievement kind.
                            r.addCell(new TableCell("", paintRoboBold, PageObjectChampionElement.dark_deep_blue, 0.25f, _ranks[e]));
                            mRankTable.addRow(r);
                            score = (_ranks[e]).score;
                        }
                        else
                        {
                            break;
                        }
                    }
                }

                mRankTable.draw(canvas, mult, x, y, paintBaloon);

                // buttons

                float yy = y + mRankTable.height(mult) + margin * 2;

                // Button rectangles are stored relative to the object's origin (yy - y, not yy)
                // because onTouchEvent hit-tests touches after subtracting _dx and _dy. Refresh
                // sits at the right edge, back at the left and forward 155*mult in.
                mButtons[0].x = _w * mult - 135 * mult;
                mButtons[0].y = yy - y;
                mButtons[0].w = mult * 128;
                mButtons[0].h = mult * 128;

                mButtons[1].x = 0;
                mButtons[1].y = yy - y;
                mButtons[1].w = mult * 128;
                mButtons[1].h = mult * 128;

                mButtons[2].x = 155 * mult;
                mButtons[2].y = yy - y;
                mButtons[2].w = mult * 128;
                mButtons[2].h = mult * 128;

                drawButton(Game.r.getString(R.string.refresh), canvas, paintBaloon, paintRoboBold, x + mButtons[0].x, yy, mButtons[0].w, mButtons[0].h, mult, mButtons[0].bmp);
                drawButton(Game.r.getString(R.string.refresh), canvas, paintBaloon, paintRoboBold, x + mButtons[1].x, yy, mButtons[1].w, mButtons[1].h, mult, mButtons[1].bmp);
                drawButton(Game.r.getString(R.string.refresh), canvas, paintBaloon, paintRoboBold, x + mButtons[2].x, yy, mButtons[2].w, mButtons[2].h, mult, mButtons[2].bmp);

                // The placeholder own rank has a null google_id, so players without a server rank
                // see only the ranking table.
                if (mMyOwnRank.name != null && mMyOwnRank.google_id != null)
                {
                    // Built once like mRankTable and discarded by the fetch thread together with
                    // it.
                    if (mMyRankTable == null)
                    {
                        mMyRankTable = new Table(mSett.width);
                        TableRow r = new TableRow(70, 10);

                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.15f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.1f, true));
                        r.addCell(new TableCell(Game.r.getString(R.string.info), 0.25f, true));
                        mMyRankTable.addRow(r);

                        // Value cells follow the header widths above, which add up to exactly 1.0.
                        r = new TableRow(100, 20);
                        r.addCell(new TableCell("" + mMyOwnRank.place, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_deep_gray, 0.1f));
                        r.addCell(new TableCell("" + mMyOwnRank.games, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_yellow, 0.1f));
                        r.addCell(new TableCell("" + mMyOwnRank.wins, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.light_green, 0.1f));
                        r.addCell(new TableCell("" + mMyOwnRank.loses, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.light_red, 0.1f));
                        r.addCell(new TableCell("" + mMyOwnRank.draws, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_gray, 0.1f));
                        r.addCell(new TableCell("" + mMyOwnRank.EloRank, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_magenta, 0.15f));
                        r.addCell(new TableCell("" + mMyOwnRank.score, paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_blue, 0.1f));
                        r.addCell(new TableCell(mMyOwnRank.getOverallTime(), paintRoboBold, Paint.Align.RIGHT, PageObjectChampionElement.dark_gray_green, 0.25f));
                        mMyRankTable.addRow(r);

                        r = new TableRow(100, 10);
                        // A fraction of exactly 1 makes Table.draw request repeated icons for this
                        // row.
                        r.addCell(new TableCell("", paintRoboBold, PageObjectChampionElement.dark_deep_blue, 1f, mMyOwnRank));
                        mMyRankTable.addRow(r);
                    }

                    paintRoboLight.setTextSize(48 * mult);
                    paintRoboLight.setColor(mSett.pos_tab_color.getColor());
                    // The caption is placed 200*mult below the ranking table, past the buttons,
                    // which end 148*mult below it.
                    canvas.drawText(Game.r.getString(R.string.info), x + margin, y + mRankTable.height(mult) + mult * 200, paintRoboLight);

                    paintRoboLight.setTextSize(24 * mult);
                    paintRoboLight.setColor(mSett.pos_tab_color.getColor());
                    // The dashed divider sits 50*mult under the caption baseline, and the own-rank
                    // table starts 20*mult below the divider.
                    float yy2 = y + mRankTable.height(mult) + mult * 200 + mult * 50;
                    canvas.drawLine(x, yy2, x + table_width, yy2, pDashLine);

                    mMyRankTable.draw(canvas, mult, x, yy2 + mult * 20, paintBaloon);
                }
            }
        }
        else
        {
            // While data is missing, empty_users picks the no-data string over the loading string,
            // centred across the unscaled width.
            paintRoboLight.setTextSize(64 * mult);
            paintRoboLight.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(empty_users ? Game.r.getString(R.string.info) : Game.r.getString(R.string.loading), x + _w * mult / 2, y + 300 * mult, paintRoboLight);
        }
    }

    /**
     * Fills a magenta square and draws bmp inset by 20*mult, always sized to 128*mult whatever w
     * and h are. text and paintLabel are accepted but not drawn.
     */
    public static void drawButton(String text, Canvas canvas, Paint paint, Paint paintLabel, final float x, final float y, final float w, final float h, final float mult, Bitmap bmp)
    {
        paint.setColor(PageObjectChampionElement.dark_magenta.getColor());
        canvas.drawRect(new RectF(x, y, x + w, y + h), paint);

        float margin = 20.0f * mult;

        if (bmp != null && !bmp.isRecycled())
        {
            canvas.drawBitmap(bmp,
                    new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(x + margin, y + margin, x + mult * 128 - margin, y + mult * 128 - margin), paint
            );
        }
    }

    /**
     * Draws a cell background with a drop shadow and its text. fillPaint's colour is overwritten;
     * textPaint must already have its size and alignment set.
     */
    public static void drawBaloon(Canvas canvas, float mult, String text, float x, float y, float xx2, float yy2, ElementColor color, Paint textPaint, Paint fillPaint)
    {
        final float margin = 3f * mult;

        // The shadow uses the colour at half strength and covers the full box. The fill drawn next
        // is inset on the right and bottom, so the shadow shows as a 3*mult strip there.
        fillPaint.setColor(color.getMultiplied(0.5f));
        // shadow
        float w = xx2 - x;
        float h = yy2 - y;
        // Corner radius is 20% of the box height: a 50-pixel box gets 10-pixel corners.
        float corner = 0.2f * h;
        canvas.drawRoundRect(new RectF(x, y, xx2, yy2), corner, corner, fillPaint);
        // A square rectangle over the bottom-right quarter hides that rounded corner, so only the
        // other three corners look rounded.
        canvas.drawRect(new RectF(x + w / 2, y + h / 2, xx2, yy2), fillPaint);

        fillPaint.setColor(color.getColor());
        canvas.drawRoundRect(new RectF(x, y, xx2 - margin, yy2 - margin), corner, corner, fillPaint);
        canvas.drawRect(new RectF(x + w / 2, y + h / 2, xx2 - margin, yy2 - margin), fillPaint);

        // Right-aligned text is anchored a quarter of the text size in from the right edge and is
        // never shortened. Any other alignment takes the left branch.
        if (textPaint.getTextAlign() == Paint.Align.RIGHT)
        {
            // The baseline sits size/2.8 above the bottom: 36-pixel text in a box ending at y=100
            // gets its baseline near 87.1.
            canvas.drawText(text, xx2 - textPaint.getTextSize() / 4, yy2 - textPaint.getTextSize() / 2.8f, textPaint);
        }
        else
        {
            float trw = textPaint.measureText(text);
            // Left-aligned text may use 85% of the box width before it is cut with an ellipsis.
            float max_text_width = (xx2 - x) * 0.85f;
            if (trw > max_text_width)
            {
                // The cast requires a TextPaint; paintRoboBold, which is a TextPaint, is the only
                // text paint passed here.
                text = TextUtils.ellipsize(text, (TextPaint) textPaint, max_text_width, TextUtils.TruncateAt.END).toString();
            }

            canvas.drawText(text, x + textPaint.getTextSize() / 2, yy2 - textPaint.getTextSize() / 2.8f, textPaint);
        }
    }

    /**
     * One lock for all instances and their fetch threads; every write to _ranks, mMyOwnRank and
     * empty_users in the shown code happens while holding it.
     */
    public static final Object _sync = new Object();

    /**
     * Walks every magazine page, clears the held data of the first ranking element on each page
     * and asks for a texture reload, so the next renderTex starts a new fetch.
     */
    public static void reload()
    {
        for (int e = 0; e < Game.mMagazineUI.mPageView.Magazine.pages.size(); e++)
        {
            for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.get(e).elements.size(); i++)
            {
                PageElement p = Game.mMagazineUI.mPageView.Magazine.pages.get(e).elements.get(i);
                if (!(p instanceof PageObjectChampionRankElement))
                    continue;

                // Assumes the page object for a PageObjectChampionRankElement is a
                // ChampionatRankTable; any other type would make the cast throw.
                ChampionatRankTable o = (ChampionatRankTable) (Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionRankElement) p));

                synchronized (_sync)
                {
                    o.mMyOwnRank = null;
                    o._ranks = null;
                    o.empty_users = false;
                }

                // The reload runs outside the lock; only the field resets need it.
                o._parent.reloadTexture();
                // Leaves the element loop only, so the walk continues on the next page.
                break;
            }
        }
    }

    /**
     * Creates both typefaces from assets and all four shared paints in one go; each getter calls
     * it when its own paint is null, which recreates every paint.
     */
    public static void initPaints()
    {
        mTypefaceRoboLight = Typeface.createFromAsset(Game.Instance.getAssets(), "robotocl.ttf");
        mTypefaceRoboBold = Typeface.createFromAsset(Game.Instance.getAssets(), "robotocb.ttf");

        // create paint object
        paintRoboLight = new TextPaint();
        paintRoboLight.setColor(-1);
        paintRoboLight.setStyle(Paint.Style.FILL);
        paintRoboLight.setLinearText(true);
        paintRoboLight.setAntiAlias(true);
        paintRoboLight.setTextAlign(Paint.Align.LEFT);
        paintRoboLight.setTypeface(mTypefaceRoboLight);

        paintRoboBold = new TextPaint();
        paintRoboBold.setColor(-1);
        paintRoboBold.setStyle(Paint.Style.FILL);
        paintRoboBold.setLinearText(true);
        paintRoboBold.setAntiAlias(true);
        paintRoboBold.setTextAlign(Paint.Align.LEFT);
        paintRoboBold.setTypeface(mTypefaceRoboBold);

        paintBaloon = new Paint();
        paintBaloon.setColor(PageObjectChampionRankElement.dark_gray.getColor());
        paintBaloon.setStyle(Paint.Style.FILL);
        paintBaloon.setAntiAlias(true);
        // Bitmap filtering on the fill paint smooths the scaled achievement tiles and button icons
        // drawn with it.
        paintBaloon.setFilterBitmap(true);
        paintBaloon.setTypeface(mTypefaceRoboBold);

        pDashLine = new Paint();
        pDashLine.setStyle(Paint.Style.STROKE);
        pDashLine.setColor(PageObjectChampionRankElement.dark_gray.getColor());
    }

    /**
     * Lazy accessors for the shared paints.
     */
    public static Paint getRoboLight()
    {
        if (paintRoboLight == null)
            initPaints();
        return paintRoboLight;
    }

    public static Paint getRoboBold()
    {
        if (paintRoboBold == null)
            initPaints();
        return paintRoboBold;
    }

    public static Paint getBaloonPaint()
    {
        if (paintBaloon == null)
            initPaints();
        return paintBaloon;
    }

    public static Paint getDashLinePaint()
    {
        if (pDashLine == null)
            initPaints();
        return pDashLine;
    }

    /**
     * A press that starts inside a button claims the gesture; its release counts as a click only
     * if it ends inside a button near where it began.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_UP:
                // A click needs the same _scale as at the press (no zoom in between) and less than
                // 20 pixels of movement from the press point.
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20)
                {
                    int touchX = (int) (event.getX() - _dx);
                    int touchY = (int) (event.getY() - _dy);

                    for (int e = 0; e < mButtons.length; e++)
                    {
                        if (touchX > mButtons[e].x && touchX < mButtons[e].x + mButtons[e].w && touchY > mButtons[e].y && touchY < mButtons[e].y + mButtons[e].h)
                        {
                            _parent.focus(this);
                            doClick(touchX, touchY, e);
                            break;
                        }
                        else
                        {
                            // Clears focus for every button passed before the hit; when none is
                            // hit, focus ends up cleared.
                            focused = false;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                int downX = (int) (event.getX() - _dx);
                int downY = (int) (event.getY() - _dy);

                for (int e = 0; e < mButtons.length; e++)
                {
                    if (downX > mButtons[e].x && downX < mButtons[e].x + mButtons[e].w && downY > mButtons[e].y && downY < mButtons[e].y + mButtons[e].h)
                    {
                        // Returning true on the press keeps the following move and up events
                        // coming to this object.
                        on_area_click = true;
                        _mscale = _scale;
                        mClickPosition.mX = event.getX();
                        mClickPosition.mY = event.getY();
                        return true;
                    }
                }
                break;
            // Moves are consumed only while a button press is active, so dragging elsewhere still
            // reaches the page.
            case MotionEvent.ACTION_MOVE:
                if (on_area_click)
                    return true;
        }

        return false;
    }

    /**
     * _scale as it was at the last button press, compared on release.
     */
    private float _mscale;

    /**
     * element is the index into mButtons: 0 refresh, 1 back, 2 forward.
     */
    private void doClick(int x, int y, int element)
    {
        // Read before _ranks is cleared, because the forward bound needs the old count.
        int rankCount = _ranks != null ? _ranks.length : 0;

        // Every button discards the held data so that renderTex starts a new fetch; the cached
        // tables are dropped when that fetch's ranking arrives.
        synchronized (_sync)
        {
            _ranks = null;
            mMyOwnRank = null;
            empty_users = false;
        }

        // Refresh returns to the first page and calls ChampionatGames.reloadGame.
        if (element == 0)
        {
            start_index = 0;
            page = 0;

            ChampionatGames.reloadGame();
        }
        else if (element == 1)
        {
            // Back stops at page 0.
            page--;
            page = (page >= 0) ? page : 0;
        }
        else if (element == 2)
        {
            page++;
            // The highest page is (rankCount - 1) / items_per_page. With 45 ranks and 20 per page that is page
            // 2, whose start_index of 40 shows rows 40 to 44.
            page = (page > (rankCount - 1) / items_per_page) ? (rankCount - 1) / items_per_page : page;
        }

        // start_index is what renderCells starts drawing from; it is derived from page every time,
        // so the two never drift apart.
        start_index = page * items_per_page;

        _parent.reloadTexture();

    }

    /**
     * Raw screen point of the last button press, used for the 20-pixel click tolerance.
     */
    private AngleVector mClickPosition = new AngleVector();

    /**
     * Full ranking in server order, or null while unfetched or after a clear. mMyOwnRank is the
     * player's row, the placeholder when the server has none, or null likewise.
     */
    public UserRank[] _ranks;
    public UserRank mMyOwnRank;
    /**
     * Cached layouts built in renderCells from _ranks and mMyOwnRank; the fetch thread releases
     * and nulls them when a new ranking is parsed.
     */
    public Table mRankTable, mMyRankTable;
    /**
     * Index into _ranks of the first row on the current page; always page * items_per_page after a
     * click.
     */
    public int start_index;

    public int page;

    /**
     * A screen button: resourseId is loaded into bmp by renderTex, and x, y, w, h are the scaled
     * local bounds set in renderCells.
     */
    public class InternalButton
    {
        public int resourseId;
        public Bitmap bmp;
        public float x, y, w, h;

        public InternalButton(int res)
        {
            resourseId = res;
        }

        ;
    }

    ;

    /**
     * Array order is the click index in doClick and the layout slot in renderCells, so the three
     * must stay in step.
     */
    private InternalButton[] mButtons = { new InternalButton(R.drawable.ic_rank_refresh), new InternalButton(R.drawable.ic_rank_back), new InternalButton(R.drawable.ic_rank_forward) };

    /**
     * Draws the current state, then starts a fetch when data is missing. The fetch's results
     * appear only after it asks the parent to reload the texture, which renders again.
     */
    @Override
    public void renderTex(Paint paint, Canvas canvas, float originX, float originY, float widtht, float heightt, float pageScale, float cropX, float cropY)
    {
        // Restores saved data once, on the first render.
        if (should_load)
            Load();

        // The render scale is the smaller of heightt and widtht/_w; it becomes mult for all
        // drawing.
        float scale = Math.min(heightt, widtht / _w);

        renderCells(paint, canvas, originX, originY, _tileSize * scale, scale);

        // request_process keeps a second thread from starting while one is running, and
        // empty_users stops retries once the server has reported no ranking.
        if ((_ranks == null || mMyOwnRank == null) && !request_process && !empty_users)
        {
            request_process = true;

            // Button icons are (re)loaded here, so a recycled bitmap is replaced on the next
            // fetch.
            for (int e = 0; e < mButtons.length; e++)
            {
                if (mButtons[e].bmp == null || mButtons[e].bmp.isRecycled())
                    mButtons[e].bmp = DBUtil.readMemoryFriendlyBitmapFromAssets(mButtons[e].resourseId);
            }

            Thread t = new Thread(new Runnable()
            {

                @Override
                public void run()
                {
                    boolean update_tx = false;

                    // Both network requests run before the lock is taken, so renderCells, reload()
                    // and doClick wait on it only while the answers are applied.
                    String e = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id);
                    // The "rankz" request returns the ranking list and the "userrank" request the
                    // player's own row; both send the same encrypted value.
                    String res = Championship.requestUrl(new String[] { "e", "d" }, new String[] { "rankz", e });
                    String res1 = Championship.requestUrl(new String[] { "e", "d" }, new String[] { "userrank", DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id) });
                    synchronized (_sync)
                    {

                        // An answer is used only if it is non-empty and contains no "<", so markup
                        // responses are ignored. A rejected answer leaves the old state, and the
                        // next render will fetch again.
                        if (res != null && res.length() > 0 && !res.contains("<"))
                        {
                            update_tx = true;

                            String ss = "0";
                            try
                            {
                                // A decode or decompression failure keeps ss at "0", which is
                                // handled as an empty ranking.
                                ss = DBUtil.decompressZip(Base64.decode(res));
                            }
                            catch(Exception e1)
                            {
                            }

                            // Returning here skips the userrank answer, so the texture is reloaded first.
                            // empty_users then stops renderTex from asking again until reload() or
                            // a button clears it. request_process is reset first because the
                            // normal reset at the end is never reached.
                            if("0".equals(ss))
                            {
                                empty_users = true;
                                request_process = false;
                                _parent.reloadTexture();
                                return;
                            }

                            // Records are separated by "~" and fields by ",", where the -1 limit
                            // keeps trailing empty fields so indices stay fixed.
                            String[] S = ss.split("~");

                            try
                            {
                                _ranks = new UserRank[S.length];
                                for (int e1 = 0; e1 < S.length; e1++)
                                {
                                    String[] Params = S[e1].split(",", -1);
                                    // Field layout: 0 id, 1 score, 2 to 5 games, wins, loses,
                                    // draws, 7 to 17 achievements, 18 rname, 19 gname, 20 Elo, 21
                                    // overall time; field 6 is skipped. A record with fewer than
                                    // 22 fields throws and is handled below.
                                    _ranks[e1] = new UserRank(Params[0], Integer.parseInt(Params[1]), -1,
                                        Integer.parseInt(Params[2]), Integer.parseInt(Params[3]), Integer.parseInt(Params[4]), Integer.parseInt(Params[5]),
                                        Params[18], Params[19], Integer.parseInt(Params[20]), Integer.parseInt(Params[21])
                                    );

                                    // false: other players' counters never unlock the local
                                    // player's achievements.
                                    _ranks[e1].setAchievements(Integer.parseInt(Params[7]), Integer.parseInt(Params[8]), Integer.parseInt(Params[9]),
                                        Integer.parseInt(Params[10]), Integer.parseInt(Params[11]), Integer.parseInt(Params[12]),
                                        Integer.parseInt(Params[13]), Integer.parseInt(Params[14]), Integer.parseInt(Params[15]),
                                        Integer.parseInt(Params[16]), Integer.parseInt(Params[17]), false
                                    );
                                }

                                // Names are resolved only after every row is parsed, so an
                                // exception during parsing skips every reload these calls would
                                // request.
                                for (UserRank r : _ranks)
                                {
                                    if (r != null)
                                    {
                                        r.resolveName();
                                    }
                                }
                            }
                            catch (Exception e1)
                            {
                                // A malformed ranking is treated as an empty one.
                                DBUtil.postError(e1);
                                _ranks = null;
                                empty_users = true;
                            }

                            // Dropping both cached tables makes renderCells rebuild them from the
                            // new data.
                            if (mRankTable != null)
                            {
                                mRankTable.release();
                                mRankTable = null;
                            }

                            if (mMyRankTable != null)
                            {
                                mMyRankTable.release();
                                mMyRankTable = null;
                            }
                        }

                        // "0" and "-1" mean no own rank: the placeholder makes mMyOwnRank non-null
                        // so the ranking can still show, while its null id hides the own-rank
                        // block.
                        if ("0".equals(res1) || "-1".equals(res1))
                        {
                            mMyOwnRank = new UserRank(null, 0, 0, 0, 0, 0, 0, null, null, 0, 0);
                            update_tx = true;
                        }
                        else if (res1 != null && res1.length() > 0 && !res1.contains("<"))
                        {
                            update_tx = true;

                            try
                            {
                                // The own row is encrypted rather than compressed, and is split
                                // without a limit, so trailing empty fields are dropped.
                                res1 = DBUtil.decrypt(res1);
                                String[] p = res1.split(",");

                                // Own row layout: 0 place, 1 to 4 games, wins, loses, draws, 5
                                // score, 7 Elo, 8 to 18 achievements, 19 overall time; field 6 is
                                // skipped.
                                mMyOwnRank = new UserRank(Game.mCurrentPlayerID, Integer.parseInt(p[5]), Integer.parseInt(p[0]),
                                    Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]), Integer.parseInt(p[4]),
                                    "", "", Integer.parseInt(p[7]), Integer.parseInt(p[19])
                                );

                                mMyOwnRank.setAchievements(Integer.parseInt(p[8]), Integer.parseInt(p[9]), Integer.parseInt(p[10]),
                                    Integer.parseInt(p[11]), Integer.parseInt(p[12]), Integer.parseInt(p[13]),
                                    Integer.parseInt(p[14]), Integer.parseInt(p[15]), Integer.parseInt(p[16]),
                                    Integer.parseInt(p[17]), Integer.parseInt(p[18]), true
                                );
                            }
                            catch (Exception e1)
                            {
                                // A malformed own rank gets the same placeholder as "0" or "-1".
                                DBUtil.postError(e1);
                                mMyOwnRank = new UserRank(null, 0, 0, 0, 0, 0, 0, null, null, 0, 0);
                            }
                        }

                        if (update_tx)
                        {
                            _parent.reloadTexture();
                        }

                        // Cleared under the lock after the answers are applied, so the next render
                        // can start a new fetch if data is still missing.
                        request_process = false;
                    }
                }

            }, "Champ Rank Thread");
            t.start();
        }
    }

    /**
     * True until the first renderTex, which runs Load once.
     */
    public boolean should_load = true;

    /**
     * Characters persisted under the "sve" key by GetSaveData and restored by Load.
     */
    public char[] _enter_answer = new char[0];

    /**
     * Joins _enter_answer into one string and saves it as the only entry, under "sve".
     */
    @Override
    public ArrayList<String[]> GetSaveData()
    {
        ArrayList<String[]> flow = new ArrayList<String[]>();

        String s = "";
        for (char c : _enter_answer)
            s += c;

        flow.add(new String[] { "sve", s });
        return flow;
    }

    @Override
    public void Load()
    {
        // Cleared first, so a missing or empty save is not retried on later renders.
        should_load = false;

        HashMap<String, String> res = CloudSaver.load(_context, _parent.Magazine, this);
        if (res == null || res.size() == 0)
        {
            return;
        }

        String s = res.get("sve");
        if (s == null)
        {
            return;
        }

        // Copies at most _enter_answer.length characters; extra saved characters are dropped and
        // missing ones leave existing entries untouched.
        for (int e = 0; e < s.length(); e++)
        {
            if (e < _enter_answer.length)
                _enter_answer[e] = s.charAt(e);
        }
    }

    /**
     * Set when the server reports no ranking or the ranking fails to parse. It shows the no-data
     * text and blocks refetching until reload() or a button clears it.
     */
    public boolean empty_users;
    /**
     * True from the start of a fetch until its answers are applied or the empty ranking is
     * handled.
     */
    private boolean request_process;

    /**
     * Until isDone() holds, Game.mGameTexture is passed to G.bindTexture with GL_LINEAR before the
     * base draw.
     */
    @Override
    public void draw(GL10 gl)
    {
        if (isDone())
        {
            super.draw(gl);
            return;
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        super.draw(gl);
    }

    /**
     * Converts the page position and scale into screen coordinates for touch handling. _scale is
     * the element width on screen over _w: a width of 1000 on a page scaled by 0.5 with _w 1000
     * gives 0.5.
     */
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale)
    {
        _dx = pageX + Element.x * pageScale;
        _dy = pageY + Element.y * pageScale;
        _dw = _w * pageScale;
        _dh = _tileSize * pageScale;

        _scale = Element.width * pageScale / _w;
    }

    @Override
    public void step(float timeDelta)
    {
        super.step(timeDelta);
    }

    /**
     * bmpAchiv is static, so recycling it here removes the achievement icons for every instance
     * until it is set again.
     */
    @Override
    public void release()
    {
        if (bmpAchiv != null)
        {
            bmpAchiv.recycle();
        }
        bmpAchiv = null;

        super.release();
    }
}
