/*
 * Renders a challenge panel into a page texture and keeps its data fresh from the server on a
 * background thread. renderTex draws either the pending next game (two player balloons, avatars,
 * per-player state and a play button) or, when there is none, the player's rank summary, and then
 * a table of up to 20 past games. Each render also calls updateGames, which starts at most one
 * request thread at a time; that thread fills _games, mNextGame, no_games and myRank and asks the
 * parent to reload the texture so the new data is drawn. In the GL pass, draw overlays a blinking
 * highlight on the play button, and onTouchEvent turns a short tap on it into a page advance and a
 * game launch. The static reloadGame and reloadAvatar locate the live instance by scanning the
 * magazine pages.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ActiveComponentListener;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Registers itself with the parent as an active-component listener so the parent's "refresh"
 * button reaches buttonPressed; release removes that registration.
 */
public class ChallengeGames extends PageObject implements ActiveComponentListener {
    /**
     * Screen position of the last ACTION_DOWN that landed on the play button; ACTION_UP measures
     * the finger's travel from here to tell a tap from a drag.
     */
    private AngleVector mClickPosition = new AngleVector();
    private UserRank myRank;
    /**
     * Written by the request thread and read by rendering and by doClick; null means no game has
     * been loaded yet, or one was cleared by reloadGame.
     */
    private RankGame mNextGame;
    /**
     * Set when the server answers "-1" to either request; it blocks further automatic requests and
     * switches the panel to the rank summary until reloadGame clears it.
     */
    private boolean no_games;
    /**
     * On-screen width divided by design width, recomputed in updatePageState and used by
     * drawCellText for its column gaps.
     */
    public float _scale;
    /**
     * Value of _scale captured on ACTION_DOWN; ACTION_UP only counts a tap if the scale is
     * unchanged, so a zoom gesture between down and up does not start a game.
     */
    private float _mscale;
    /**
     * Static, so every instance shares these icons, and release on any instance recycles them for
     * all; the draw helpers skip the icon when a bitmap is null.
     */
    private static Bitmap bmpWait, bmpThinking, bmpPlay, bmpFinish;
    /**
     * True while a request thread runs, so that repeated renderTex calls start no second thread.
     */
    private boolean process_request;
    /**
     * Day and month only, used for the short date in the history table.
     */
    private static final DateFormat df = new SimpleDateFormat("dd.MM");
    /**
     * Parses the day/month/two-digit-year dates that arrive in both server replies.
     */
    private static final DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");
    private static final NumberFormat nfFloat2 = new DecimalFormat("0.##");//format float to up to 2 decimals
    private static final NumberFormat nfFloat = new DecimalFormat("0.#");//format float to up to 1 decimal

    /**
     * Panel origin and size in screen space from updatePageState; touch coordinates are made
     * relative to _dx and _dy before the button hit test.
     */
    public float _dx, _dy, _dw, _dh;
    /**
     * Design height of the panel; _dh is this value times the page scale.
     */
    private float _tileSize = 64.0f;
    public int[] _cursor = {688, 23, 16, -16};
    public int[] mTextureIV = new int[4];
    /**
     * Play-button rectangle relative to the panel origin, set by renderCells only when my_state is
     * 0 and used by both draw and onTouchEvent.
     */
    private float btn_x, btn_y, btn_width, btn_height;
    /**
     * Gates the highlight and the tap; renderCells resets it to false on every pass with a next
     * game, so it stays true only while that game is unstarted.
     */
    private boolean btn_active = false;
    /**
     * True between ACTION_MOVE and ACTION_UP; draw hides the highlight while the finger is moving.
     */
    private boolean in_move = false;
    private float _w;
    /**
     * Highlight alpha, swept up and down in step between about 0 and 0.2.
     */
    private float _alpha_blink;
    private float _blink_speed = 0.02f;
    /**
     * True while a press that started on the play button is held; draw then shows a fixed 0.5
     * alpha in place of the blink.
     */
    private boolean on_area_click;
    public PageObjectChampionGamesElement mSett;


    /**
     * Takes the panel's design width from the element settings; every layout value later scales
     * from this width.
     */
    public ChallengeGames(AngleSurfaceView view, Context ctx, PageScreen parent, PageObjectElement El) {
        super(parent, El, false, ctx);
        // The cast requires the element to be a PageObjectChampionGamesElement; any other element
        // type throws ClassCastException here.
        mSett = (PageObjectChampionGamesElement) El;
        _w = (float) mSett.width;
        _parent.addActiveComponentListener(this);
    }

    @Override
    public void release() {
        // Lets the base class release its resources first, then recycles the shared bitmaps and
        // nulls them so later draws skip the icons.
        super.release();
        if (bmpPlay != null) {
            bmpPlay.recycle();
        }
        if (bmpThinking != null) {
            bmpThinking.recycle();
        }
        if (bmpWait != null) {
            bmpWait.recycle();
        }
        if (bmpFinish != null) {
            bmpFinish.recycle();
        }
        bmpWait = bmpThinking = bmpPlay = bmpFinish = null;
        _parent.remopveActiveComponentListener(this);
    }

    /**
     * Draws a player balloon: a shadow shape in the color at half intensity, then the same shape
     * in full color inset by 3*scale on the right and bottom so the shadow shows along two edges.
     * Each rounded rectangle is followed by a plain rectangle over its bottom-right quarter, which
     * leaves that one corner square.
     */
    public static void drawBaloon(Canvas tex_canvas, float scale, String name, int rating, int rank, float ffrom_x,
                                  float ffrom_y, float fcurrent_w, float fcurrent_h, ElementColor color, Paint tmpRoboLight,
                                  Paint pp, float delta_x) {
        float shadow = scale * 3;
        int c = color.getColor();
        pp.setColor(color.getMultiplied(0.5f));
        RectF r = new RectF(ffrom_x, ffrom_y, ffrom_x + fcurrent_w, ffrom_y + fcurrent_h);
        float round = 25.0f * scale;
        tex_canvas.drawRoundRect(r, round, round, pp);
        r = new RectF(ffrom_x + fcurrent_w / 2, ffrom_y + fcurrent_h / 2, ffrom_x + fcurrent_w, ffrom_y + fcurrent_h);
        tex_canvas.drawRect(r, pp);
        pp.setColor(c);
        r = new RectF(ffrom_x, ffrom_y, ffrom_x + fcurrent_w - shadow, ffrom_y + fcurrent_h - shadow);
        tex_canvas.drawRoundRect(r, round, round, pp);
        r = new RectF(ffrom_x + fcurrent_w / 2, ffrom_y + fcurrent_h / 2, ffrom_x + fcurrent_w - shadow,
                ffrom_y + fcurrent_h - shadow);
        tex_canvas.drawRect(r, pp);
        tmpRoboLight.setTextSize(scale * 45.0f);
        tmpRoboLight.setColor(Color.WHITE);
        // Text starts half a name-font height in from delta_x; the left balloon passes 90*scale so
        // its text clears the avatar drawn over its left end.
        float dx = delta_x + tmpRoboLight.getTextSize() / 2;
        if (name != null) {
            // Name baseline sits half a font height above the bottom edge; with scale 1 and a
            // height of 120, that is from_y + 120 - 22.5 = from_y + 97.5.
            tex_canvas.drawText(name, ffrom_x + dx, ffrom_y + fcurrent_h - tmpRoboLight.getTextSize() / 2, tmpRoboLight);
        }
        tmpRoboLight.setTextSize(scale * 35.0f);
        // Rank and rating line in the smaller 35*scale font, with its baseline 1.3 font heights
        // below the top; at scale 1 that is from_y + 45.5.
        tex_canvas.drawText("#: " + rank + "      R:  " + rating, ffrom_x + dx,
                ffrom_y + tmpRoboLight.getTextSize() * 1.3f, tmpRoboLight);
    }

    @Override
    public void buttonPressed(Button butoon) {
        // Refreshing reloads this panel's games and the challenge queue together.
        if ("refresh".equals(butoon.mSett.id)) {
            reloadGame();
            ChallengeQueue.reloadQueue();
        }
    }

    @Override
    public void checkboxPressed(Checkbox cb) {

    }

    @Override
    public void draw(GL10 gl) {
        // Once the base object reports done, only the base drawing runs and the button highlight
        // is skipped.
        if (isDone()) {
            super.draw(gl);
            return;
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR); // GL_LINEAR
        // The highlight is drawn only while the button exists and the finger is not dragging, so
        // scrolling does not flash it.
        if (btn_active && !in_move) {

            gl.glColor4f(1, 1, 1, on_area_click ? 0.5f : _alpha_blink);
            G.draw(gl, _cursor, _dx + btn_x, _dy + btn_y, btn_width, btn_height);
            // Asks the parent for another frame on every draw, which keeps the blink animating
            // while the button is shown.
            _parent.redraw();
        }
        super.draw(gl);
    }

    @Override
    public void step(float dt) {
        // The alpha moves by 0.02 per step and the sign flips once it reaches 0.2 or drops to 0,
        // so a full up-down cycle takes about twenty steps.
        _alpha_blink += _blink_speed;
        if (_alpha_blink >= 0.2f || _alpha_blink <= 0.0f) {
            _blink_speed = -_blink_speed;
        }
        super.step(dt);
    }

    @Override
    public void renderTex(Paint pp, Canvas tex_canvas, float x, float y, float width, float height, float pageScale,
                          float cropX, float cropY) {
        // Scale is the smaller of the height and the width divided by the design width; with width
        // 1024, _w 512 and height 3 it is min(3, 2) = 2.
        float scale = Math.min(height, width / _w);
        renderCells(pp, tex_canvas, x, y, scale * _tileSize, scale);
        // Called on every render so that missing data is requested; updateGames itself declines
        // when a request is running or no_games is set.
        updateGames();
    }

    private void renderCells(Paint pp, Canvas tex_canvas, float left, float top, float textureSize, float scale) {
        // Reads the field once into a local so that a request thread replacing mNextGame during
        // the render cannot mix two games in one frame.
        RankGame mNextGame = this.mNextGame;
        // With no canvas nothing is drawn and the data refresh in renderTex still runs.
        if (tex_canvas == null) {
            return;
        }
        Paint tmpRoboRegular = new Paint();
        tmpRoboRegular.setStyle(Style.FILL);
        tmpRoboRegular.setLinearText(true);
        tmpRoboRegular.setAntiAlias(true);
        tmpRoboRegular.setTypeface(Typeface.DEFAULT);
        Paint tmpRoboLight = ChampionatRankTable.getRoboLight();
        Paint pb = ChampionatRankTable.getBaloonPaint();
        Paint dpaint = ChampionatRankTable.getDashLinePaint();
        float draw_y;
        if (mNextGame != null) {
            float title_size = 60.0f * scale;
            tmpRoboRegular.setTextSize(title_size);
            tmpRoboRegular.setTextAlign(Paint.Align.CENTER);
            tmpRoboRegular.setColor(ElementColor.dark_blue.getColor());
            String puzzle = Challenge.getPuzzleName(mNextGame.puzzle_type);
            int bet = mNextGame.bet;
            tex_canvas.drawText(puzzle + ", " + Game.r.getString(R.string.info),
                    left + _w * scale / 2, top, tmpRoboRegular);
            float from_y = top + 50f * scale;

            tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
            // current_w (90*scale) is the balloon inset and the avatar size; each balloon is half
            // the panel width minus two insets, so both halves keep one inset of margin on each
            // side.
            float current_w = 90f * scale;
            float fcurrent_h = 120 * scale;
            float from_x = left + current_w;
            String my_name = Game.mUserName;
            int my_rating = mNextGame.my_rating;
            int my_place = mNextGame.my_position;
            drawBaloon(tex_canvas, scale, my_name, my_rating, my_place, from_x, from_y, _dw / 2 - 2 * current_w,
                    fcurrent_h, ElementColor.dark_gray_green, tmpRoboRegular, pb, current_w);

            String enemy_name = mNextGame.enemy_name;
            int enemy_rating = mNextGame.enemy_rating;
            int enemy_place = mNextGame.enemy_position;
            drawBaloon(tex_canvas, scale, enemy_name, enemy_rating, enemy_place, _dw / 2 + left + current_w, from_y,
                    _dw / 2 - 2 * current_w, fcurrent_h, ElementColor.dark_gray_green, tmpRoboRegular, pb, 0);

            // Avatars are centred one title height below the balloon top, with the left one at the
            // left balloon's start and the right one an inset from the panel's right edge.
            float cc = from_y + title_size;
            float cr = 10 * scale;
            Avatar.drawCircleAvatar(Game.mCurrentPlayerID, tex_canvas, from_x, cc, current_w, cr,
                    ElementColor.dark_gray_green.getColor());
            Avatar.drawCircleAvatar(mNextGame.enemy_id, tex_canvas, _dw + left - current_w, cc, current_w, cr,
                    ElementColor.dark_gray_green.getColor());

            // Player-state row starts 180*scale below the balloons, just under their 120*scale
            // height.
            float state_y = from_y + 180 * scale;

            // game states: 0 - not started, 1 - in progress, 2 - finished
            btn_active = false;
            int my_state = mNextGame.my_state;
            if (my_state == 0) {
                btn_active = true;
                // Button coordinates are stored relative to the panel's left and top, matching the
                // local coordinates onTouchEvent computes; its width is half the panel minus three
                // insets.
                btn_x = 2 * current_w;
                btn_y = state_y - top;
                btn_width = _dw / 2 - 2 * current_w - current_w;
                btn_height = 128 * scale;
                drawButton(Game.r.getString(R.string.play_game), tex_canvas, pb, tmpRoboRegular, left + btn_x, state_y,
                        btn_width, btn_height, scale, bmpPlay);
            } else if (my_state == 1) {
                // In state 1 only the thinking icon is drawn, placed so its right edge sits one
                // inset left of the panel centre.
                float bmp_size = 128 * scale;
                drawBitmap("", tex_canvas, pb, tmpRoboRegular, _dw / 2 + left - current_w - bmp_size, state_y,
                        _dw / 2 - 2 * current_w - current_w, bmp_size, scale, bmpThinking);
            } else if (my_state == 2) {
                // In state 2 my time is shown right-aligned against the centre, coloured by result
                // only once the opponent has also finished; until then it stays dark deep blue.
                tmpRoboRegular.setTextSize(fcurrent_h);
                tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                if (mNextGame.enemy_state == 2) {
                    if (mNextGame.isDraw()) {
                        tmpRoboRegular.setColor(ElementColor.dark_orange.getColor());
                    } else if (mNextGame.iWin()) {
                        tmpRoboRegular.setColor(ElementColor.dark_green.getColor());
                    } else {
                        tmpRoboRegular.setColor(ElementColor.dark_red.getColor());
                    }
                }
                tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                tex_canvas.drawText(mNextGame.myTime(), _dw / 2 + left - current_w, state_y + 95 * scale, tmpRoboRegular);
            }

            int enemy_state = mNextGame.enemy_state;
            if (enemy_state == 0) {
                drawBitmap(Game.r.getString(R.string.info), tex_canvas, pb, tmpRoboLight, _dw / 2 + left + current_w,
                        state_y, _dw / 2 - 2 * current_w - current_w, 128 * scale, scale, bmpWait);
            } else if (enemy_state == 1) {
                drawBitmap(Game.r.getString(R.string.info), tex_canvas, pb, tmpRoboLight, _dw / 2 + left + current_w,
                        state_y, _dw / 2 - 2 * current_w - current_w, 128 * scale, scale, bmpThinking);
            } else if (enemy_state == 2 && mNextGame.my_state != 2) {
                drawBitmap(Game.r.getString(R.string.info), tex_canvas, pb, tmpRoboLight, _dw / 2 + left + current_w,
                        state_y, _dw / 2 - 2 * current_w - current_w, 128 * scale, scale, bmpFinish);
            } else if (enemy_state == 2 && mNextGame.my_state == 2) {
                tmpRoboRegular.setTextSize(fcurrent_h);
                if (mNextGame.isDraw()) {
                    tmpRoboRegular.setColor(ElementColor.dark_orange.getColor());
                } else if (!mNextGame.iWin()) {
                    tmpRoboRegular.setColor(ElementColor.dark_green.getColor());
                } else {
                    tmpRoboRegular.setColor(ElementColor.dark_red.getColor());
                }
                tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                tex_canvas.drawText(mNextGame.enemyTime(), _dw / 2 + left + current_w, state_y + 95 * scale,
                        tmpRoboRegular);
            }

            // The result line under both times appears only when both players have finished.
            if (mNextGame.enemy_state == 2 && mNextGame.my_state == 2) {
                String result;
                if (mNextGame.isDraw()) {
                    result = Game.r.getString(R.string.has_draw);
                } else if (mNextGame.iWin()) {
                    result = Game.r.getString(R.string.info);
                } else {
                    result = Game.r.getString(R.string.info);
                }
                tmpRoboLight.setTextSize(40 * scale);
                tmpRoboLight.setTextAlign(Align.CENTER);
                tmpRoboLight.setColor(ElementColor.dark_deep_blue.getColor());
                tex_canvas.drawText(result, left + _dw / 2, state_y + 160 * scale, tmpRoboLight);
            }
            // History table starts 220*scale below the state row.
            draw_y = state_y + 220 * scale;
        } else {
            tmpRoboLight.setTextSize(40 * scale);
            tmpRoboLight.setTextAlign(Align.CENTER);
            tmpRoboLight.setColor(ElementColor.dark_deep_blue.getColor());
            tex_canvas.drawText(Game.r.getString(R.string.info), left + _w * scale / 2, top, tmpRoboLight);

            float from_y = top;
            // The rank block appears only after the request thread has filled myRank, which it
            // does only when no_games is set; each of its four lines pairs a left label with a
            // right-aligned value 60*scale apart.
            if (myRank != null) {
                from_y = top + 80 * scale;

                tmpRoboRegular.setTextSize(50 * scale);
                tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                String myRank1 = Game.r.getString(R.string.your_rank);
                tex_canvas.drawText(myRank1, left + 200 * scale, from_y, tmpRoboRegular);
                tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                tmpRoboRegular.setColor(ElementColor.dark_blue.getColor());
                // EloRank is shown with at most two decimals, for example 1523.456 as 1523.46.
                tex_canvas.drawText(nfFloat2.format(myRank.EloRank), left + (_w - 200) * scale, from_y, tmpRoboRegular);

                from_y += 60 * scale;
                tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                String info = Game.r.getString(R.string.info);
                tex_canvas.drawText(info, left + 200 * scale, from_y, tmpRoboRegular);
                tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                tmpRoboRegular.setColor(ElementColor.dark_yellow.getColor());
                tex_canvas.drawText("" + myRank.games, left + (_w - 200) * scale, from_y, tmpRoboRegular);

                from_y += 60 * scale;
                tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                info = Game.r.getString(R.string.info);
                tex_canvas.drawText(info, left + 200 * scale, from_y, tmpRoboRegular);
                tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                tmpRoboRegular.setColor(ElementColor.dark_gray_green.getColor());
                tex_canvas.drawText("" + myRank.wins, left + (_w - 200) * scale, from_y, tmpRoboRegular);

                from_y += 60 * scale;
                tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                info = Game.r.getString(R.string.info);
                tex_canvas.drawText(info, left + 200 * scale, from_y, tmpRoboRegular);
                tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                tmpRoboRegular.setColor(ElementColor.dark_red.getColor());
                tex_canvas.drawText("" + myRank.loses, left + (_w - 200) * scale, from_y, tmpRoboRegular);
            }
            // draw_y is the table's top edge in both branches, so the table follows whichever
            // block was drawn above it.
            draw_y = from_y + 60 * scale;
        }
        // Holds the lock for the whole table so the request thread cannot replace _games while
        // rows are being drawn.
        synchronized (syncObj) {
            if (_games != null) {
                // Each row is 60*scale tall; h (4*scale) is both the dashed-line width and the gap
                // taken from the row height and between columns.
                float w = 60 * scale;
                float h = 4 * scale;
                float fontSize = 40.0f * scale;
                tmpRoboLight.setTextSize(fontSize);
                tmpRoboLight.setColor(ElementColor.dark_deep_blue.getColor());
                tmpRoboLight.setTextAlign(Align.CENTER);
                float dd = scale * 10.0f;
                dpaint.setPathEffect(new DashPathEffect(new float[]{dd, dd}, 0));
                dpaint.setStrokeWidth(h);
                dpaint.setColor(ElementColor.dark_deep_blue.getColor());
                // column widths as fractions of the table width
                float w_col[] = {0.1f, 0.145f, 0.08f, 0.05f, 0.37f, 0.08f, 0.145f};
                tex_canvas.drawLine(left, draw_y, (left + _dw), draw_y, dpaint);
                // The header baseline sits one font size below the top line; column 3, the "vs"
                // column, has no header, and neither does column 6.
                draw_y += fontSize;
                drawCellText(tex_canvas, Game.r.getString(R.string.date), left, draw_y, tmpRoboLight, w_col, 0, 0);
                drawCellText(tex_canvas, Game.r.getString(R.string.you), left, draw_y, tmpRoboLight, w_col, 0, 1);
                drawCellText(tex_canvas, "#R", left, draw_y, tmpRoboLight, w_col, 0, 2);
                drawCellText(tex_canvas, Game.r.getString(R.string.info), left, draw_y, tmpRoboLight, w_col, 0, 4);
                drawCellText(tex_canvas, "#R", left, draw_y, tmpRoboLight, w_col, 0, 5);

                draw_y += 20 * scale;
                tex_canvas.drawLine(left, draw_y, (left + _dw), draw_y, dpaint);
                draw_y += 30 * scale;

                tmpRoboRegular.setTextSize(fontSize);
                tmpRoboLight.setTextSize(50 * scale);
                tmpRoboLight.setColor(Color.WHITE);
                // At most 20 rows are drawn; with no next game and the rank block shown the cap is
                // 16, so 25 games give 20 rows, or 16 in that case.
                int len = _games.length > 20 ? 20 : _games.length;
                len = len > 16 && mNextGame == null && myRank != null ? 16 : len;
                for (int i = 0; i < len; i++) {
                    // A slot stays null when its record failed to parse, so that row is left blank
                    // and later rows keep their positions.
                    if (_games[i] == null) {
                        continue;
                    }
                    float row_y = draw_y + w * i;
                    try {
                        // One fill per column: my-time cell in yellow for a draw, light green for
                        // my win and light red for my loss; the opponent-time cell uses the
                        // opposite colours; the "vs" column is transparent.
                        int[] colors = {
                                ElementColor.light_gray.getColor(),
                                _games[i].draw() ? ElementColor.dark_yellow.getColor() : (_games[i].iwinner() ? ElementColor.light_green.getColor() : ElementColor.light_red.getColor()),
                                ElementColor.light_blue.getColor(),
                                Color.TRANSPARENT,
                                ElementColor.dark_gray.getColor(),
                                ElementColor.dark_blue.getColor(),
                                _games[i].draw() ? ElementColor.dark_yellow.getColor() : (_games[i].iwinner() ? ElementColor.dark_red.getColor() : ElementColor.dark_green.getColor())
                        };
                        // Cells are 56*scale tall in a 60*scale row, leaving a 4*scale strip
                        // between rows.
                        drawTableCells(tex_canvas, left, row_y, w - h, h, w_col, colors, pb);
                    } catch (Exception e) {
                        System.out.println();
                    }
                    // Text baseline sits 40*scale below the row top (60 minus two 10*scale units).
                    float text_y = w - 2 * dd + row_y;
                    tmpRoboRegular.setColor(Color.WHITE);
                    tmpRoboRegular.setTextAlign(Paint.Align.RIGHT);
                    drawCellText(tex_canvas, _games[i].getDate(), left, text_y, tmpRoboRegular, w_col, dd, 0);
                    drawCellText(tex_canvas, _games[i].getMyEloChange(), left, text_y, tmpRoboRegular, w_col, dd, 2);
                    drawCellText(tex_canvas, _games[i].getEnemyEloChange(), left, text_y, tmpRoboRegular, w_col, dd, 5);
                    drawCellText(tex_canvas, _games[i].getMyTimeResult() + "", left, text_y, tmpRoboRegular, w_col, dd, 1);
                    drawCellText(tex_canvas, _games[i].getEnemyTimeResult() + "", left, text_y, tmpRoboRegular, w_col, dd, 6);
                    tmpRoboRegular.setTextAlign(Paint.Align.LEFT);
                    // The opponent name is left-aligned with a 30*scale indent, while the numeric
                    // columns are right-aligned 10*scale in from their right edge.
                    drawCellText(tex_canvas, _games[i].getEnemyName() + "", left, text_y, tmpRoboRegular, w_col, dd * 3, 4);
                    tmpRoboRegular.setTextAlign(Paint.Align.CENTER);
                    tmpRoboRegular.setColor(ElementColor.dark_deep_blue.getColor());
                    drawCellText(tex_canvas, "vs", left, text_y, tmpRoboRegular, w_col, dd * 3, 3);
                }
            } else {
                tmpRoboLight.setTextSize(64 * scale);
                tmpRoboLight.setTextAlign(Paint.Align.CENTER);
                // With no_games set and no table, nothing is shown here; otherwise a loading
                // message stands in until the thread fills _games.
                if (!no_games) {
                    tex_canvas.drawText(Game.r.getString(R.string.loading), left + _w * scale / 2, draw_y + 300 * scale, tmpRoboLight);
                }
            }
        }
    }

    /**
     * Guards _games between the request thread, which rebuilds it, and renderCells, which reads
     * it.
     */
    private final Object syncObj = new Object();
    private GamesTable[] _games;

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Screen-space position and size; _scale is the on-screen width over the design width, so
        // when Element.width equals _w, _scale equals pageScale.
        _dx = pageX + Element.x * pageScale;
        _dy = pageY + Element.y * pageScale;
        _dw = _w * pageScale;
        _dh = _tileSize * pageScale;
        // For example, pageX 10, Element.x 100 and pageScale 0.5 give _dx = 10 + 50 = 60.
        _scale = Element.width * pageScale / _w;
    }

    /**
     * Scans every page; on each page it stops at the first PageObjectChampionGamesElement, whether
     * or not its page object is a ChallengeGames. A later page's match replaces an earlier one, so
     * the last match wins, and the result is null when the UI, page view or magazine is missing.
     */
    private static ChallengeGames findGameObject() {
        ChallengeGames rez = null;
        if (Game.mMagazineUI != null) {
            if (Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
                for (int p = 0; p < Game.mMagazineUI.mPageView.Magazine.pages.size(); p++) {
                    for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.size(); i++) {
                        PageElement e = Game.mMagazineUI.mPageView.Magazine.pages.get(p).elements.get(i);
                        if (!(e instanceof PageObjectChampionGamesElement)) {
                            continue;
                        }
                        PageObjectChampionGamesElement picg = (PageObjectChampionGamesElement) e;
                        PageObject po = Game.mMagazineUI.mPageView.getPageObject(picg);
                        if (po instanceof ChallengeGames) {
                            rez = (ChallengeGames) po;
                        }
                        break;
                    }
                }
            }
        }
        return rez;
    }

    public static void reloadGame() {
        ChallengeGames _this = findGameObject();
        if (_this != null) {
            // Clearing mNextGame and no_games makes the updateGames guard pass again, so a new
            // request starts unless one is already running.
            _this.mNextGame = null;
            _this.btn_active = false;
            _this.no_games = false;
            _this.setChanged(true);
            _this.updateGames();
            _this._parent.reload();
        }
    }

    public static void reloadAvatar(String uid) {
        ChallengeGames _this = findGameObject();
        if (_this != null && _this.mNextGame != null) {
            // Only the current opponent's avatar triggers a texture reload; uid must be non-null
            // because equals is called on it.
            if (uid.equals(_this.mNextGame.enemy_id)) {
                _this.setChanged(true);
                _this._parent.reloadTexture();
            }
        }
    }

    private void updateGames() {
        // A request is needed while either the history or the next game is missing, but not after
        // the server answered "-1", and not while a thread is still running.
        if (((_games == null) || (mNextGame == null)) && (!no_games) && (!process_request)) {
            process_request = true;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // Each of the three requests sends the player hash and magazine id joined by a
                    // comma and encrypted with DBUtil.
                    String req = Game.getHash() + "," + _parent.Magazine.id;
                    String rep_str;
                    boolean draw_needed = false;
                    // played games history
                    req = DBUtil.encrypt(req);
                    rep_str = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"challengegames", req});
                    // A reply is used only when it is non-empty and contains no '<'; anything else
                    // leaves the earlier data in place.
                    if (rep_str != null && rep_str.length() > 0 && !rep_str.contains("<")) {
                        draw_needed = true;
                        String rez = DBUtil.decrypt(rep_str);
                        if ("-1".equals(rez)) {
                            no_games = true;
                        } else if (rez != null) {
                            // The new array is built and filled under the lock, so renderCells
                            // sees either the old table or the complete new one.
                            synchronized (syncObj) {
                                // Records are separated by '~' and fields by ','; the -1 limit
                                // keeps trailing empty fields, so an empty ninth field still gives
                                // t[8] as "".
                                String[] tmp = rez.split("~");
                                _games = new GamesTable[tmp.length];
                                for (int i = 0; i < tmp.length; i++) {
                                    String[] t = tmp[i].split(",", -1);
                                    try {
                                        int winner = Integer.parseInt(t[3]);
                                        int draw = Integer.parseInt(t[4]);
                                        // Times arrive as decimals and are truncated toward zero,
                                        // so "12.7" becomes 12.
                                        int my_result = (int) Float.parseFloat(t[1]);
                                        int enemy_result = (int) Float.parseFloat(t[2]);
                                        float my_elo_change = Float.parseFloat(t[6]);
                                        float enemy_elo_change = Float.parseFloat(t[7]);
                                        Date date = dparseFormat.parse(t[5]);
                                        _games[i] = new GamesTable(date, 0, my_result, enemy_result, my_elo_change, enemy_elo_change,
                                                t[0], t[8], winner == 1, draw == 1);
                                    } catch (Exception e) {
                                        DBUtil.postError(e);
                                    }
                                }
                            }
                        }
                    }
                    // next game to play
                    String req2 = Game.getHash() + "," + _parent.Magazine.id;
                    req2 = DBUtil.encrypt(req2);
                    rep_str = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"nextgame", req2});
                    // The next-game reply needs 17 comma-separated fields; a parse failure is
                    // reported and leaves mNextGame unchanged.
                    if (rep_str != null && rep_str.length() > 0 && !rep_str.contains("<")) {
                        draw_needed = true;
                        String rez = DBUtil.decrypt(rep_str);
                        if ("-1".equals(rez)) {
                            no_games = true;
                            // A "-1" here also stops any running puzzle game and moves the panel
                            // to the rank summary.
                            PuzzleWrapper.stopGame();
                            System.out.println();
                        } else {
                            try {
                                String[] tmp = rez.split(",");
                                int puzzle_type = Integer.parseInt(tmp[0]);
                                int bet = Integer.parseInt(tmp[1]);
                                String enemy_id = tmp[2];
                                String enemy_name = tmp[3];
                                int my_rating = Integer.parseInt(tmp[4]);
                                int my_position = Integer.parseInt(tmp[5]);
                                Date date = dparseFormat.parse(tmp[6]);
                                int reserved = Integer.parseInt(tmp[7]);
                                int enemy_rating = Integer.parseInt(tmp[8]);
                                int enemy_position = Integer.parseInt(tmp[9]);
                                int my_state = Integer.parseInt(tmp[10]);
                                int enemy_state = Integer.parseInt(tmp[11]);
                                int my_time = Integer.parseInt(tmp[12]);
                                int enemy_time = Integer.parseInt(tmp[13]);
                                int my_score = Integer.parseInt(tmp[14]);
                                int enemy_score = Integer.parseInt(tmp[15]);
                                int draw_score = Integer.parseInt(tmp[16]);
                                mNextGame = new RankGame(puzzle_type, bet, enemy_id, enemy_name, my_rating, my_position, date,
                                        reserved, enemy_rating, enemy_position, my_state, enemy_state, my_time, enemy_time,
                                        my_score, enemy_score, draw_score);
                                // A nonzero reserved field opens the game screen straight away,
                                // without waiting for a tap.
                                if (reserved != 0) {
                                    PuzzleWrapper.loadGameScreen(mNextGame);
                                }
                            } catch (Exception e) {
                                process_request = false;
                                DBUtil.postError(e);
                            }
                        }
                    }
                    // user rank is shown when there is no game
                    if (no_games) {
                        String req3 = Game.getHash() + "," + _parent.Magazine.id;
                        req3 = DBUtil.encrypt(req3);
                        rep_str = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"userrank", req3});
                        // The raw reply is checked against "0" and "-1" before decryption; either
                        // value yields an all-zero rank so the summary still shows, while a null
                        // reply leaves myRank unchanged.
                        if (!"0".equals(rep_str) && !"-1".equals(rep_str)) {
                            if (rep_str != null && rep_str.length() > 0 && !rep_str.contains("<")) {
                                draw_needed = true;
                                rep_str = DBUtil.decrypt(rep_str);
                                try {
                                    String[] rez = rep_str.split(",");
                                    // Fields are games, wins, losses, draws and the Elo rating, in
                                    // that order.
                                    myRank = new UserRank(Game.mCurrentPlayerID, Integer.parseInt(rez[0]),
                                            Integer.parseInt(rez[1]), Integer.parseInt(rez[2]), Integer.parseInt(rez[3]),
                                            Float.parseFloat(rez[4]));
                                } catch (Exception e) {
                                    DBUtil.postError(e);
                                }
                            }
                        } else {
                            draw_needed = true;
                            myRank = new UserRank(null, 0, 0, 0, 0, 0);
                        }
                    }
                    // The texture is rebuilt only when some reply was used, which makes renderTex
                    // run again with the new data.
                    if (draw_needed) {
                        _parent.reloadTexture();
                    }
                    process_request = false;
                }
            }, "Challenge Request Thread").start();
        }
    }

    private void doClick(final int x, final int y) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Moves the parent to the next page index, then opens the game screen for the
                // current next game, if any.
                _parent.setPageIndex((int) (_parent._index + 1));
                if (_parent.Magazine != null && mNextGame != null) {
                    PuzzleWrapper.loadGameScreen(mNextGame);
                }
            }
        }, "Start Challenge Game  Request Thread").start();
    }

    /**
     * The bitmap is always drawn as a 128*scale square, whatever width and height are passed; a
     * null bmp draws no icon. Text starts 150*scale to its right.
     */
    private void drawBitmap(String text, Canvas tex_canvas, Paint pp, Paint tmpRoboLight, float from_x, float from_y,
                            float currrent_w, float current_w2, float scale, Bitmap bmp) {
        // Caption in the 40*scale light font, left-aligned, with its baseline 78*scale below the
        // top of the icon square.
        tmpRoboLight.setTextSize(40 * scale);
        tmpRoboLight.setColor(ElementColor.dark_deep_gray.getColor());
        tmpRoboLight.setTextAlign(Paint.Align.LEFT);
        if (text != null && text.length() > 0) {
            tex_canvas.drawText(text, from_x + 150 * scale, from_y + 78 * scale, tmpRoboLight);
        }

        if (bmp != null) {
            tex_canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(from_x, from_y, from_x + 128 * scale, from_y + 128 * scale), pp);
        }
    }

    /**
     * Draws the play button: a light magenta bar at the full width, a dark magenta square as tall
     * as the bar at its left end, white 60*scale text starting 160*scale in, and the bitmap inset
     * by 20*scale within a 128*scale square.
     */
    private void drawButton(String text, Canvas tex_canvas, Paint pp, Paint tmpRoboLight, float from_x, float from_y,
                            float currrent_w, float currrent_h, float scale, Bitmap bmp) {
        pp.setColor(ElementColor.light_magenta.getColor());
        tex_canvas.drawRect(new RectF(from_x, from_y, from_x + currrent_w, from_y + currrent_h), pp);
        pp.setColor(ElementColor.dark_magenta.getColor());
        tex_canvas.drawRect(new RectF(from_x, from_y, from_x + currrent_h, from_y + currrent_h), pp);
        tmpRoboLight.setTextSize(60 * scale);
        tmpRoboLight.setColor(Color.WHITE);
        float wi = 20 * scale;
        tex_canvas.drawText(text, from_x + 160 * scale, from_y + 88 * scale, tmpRoboLight);
        if (bmp != null) {
            tex_canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                    new RectF(from_x + wi, from_y + wi, from_x + 128 * scale - wi, from_y + 128 * scale - wi), pp);
        }
    }

    /**
     * Places text in a table column: the column's left edge is the sum of the preceding fractions
     * times _dw, plus 4*_scale for each preceding gap. With _dw 1000, _scale 1 and col_index 2,
     * that gives 245 + 8 = 253 past from_x; w is half the column width (40 here), so CENTER draws
     * at 293 and RIGHT at 333 minus delta_x.
     */
    private void drawCellText(Canvas tex_canvas, String text, float from_x, float from_y, Paint paint, final float cols[]
            , float delta_x, final int col_index) {
        float scale = _scale;
        float dd = 4;
        dd *= scale;
        float x = 0;
        for (int i = 0; i < col_index; i++) {
            x += cols[i];
        }
        x *= _dw;
        x += from_x + dd * col_index;
        float w = cols[col_index] * _dw / 2;
        // The alignment already set on the paint picks the anchor, so callers must set alignment
        // before each call.
        if (paint.getTextAlign() == Paint.Align.CENTER) {
            tex_canvas.drawText(text, x + w, from_y, paint);
        } else if (paint.getTextAlign() == Paint.Align.LEFT) {
            tex_canvas.drawText(text, x + delta_x, from_y, paint);
        } else if (paint.getTextAlign() == Paint.Align.RIGHT) {
            tex_canvas.drawText(text, x + w * 2 - delta_x, from_y, paint);
        }
    }

    /**
     * Fills one row of cells left to right: each cell is w_col[i] of the panel width wide and w
     * tall, and the next cell starts d further along; c must hold at least as many colours as
     * w_col has columns.
     */
    private void drawTableCells(Canvas tex_canvas, float from_x, float from_y, float w, float d, final float w_col[],
                                final int c[], Paint pp) {
        float dx = 0;
        for (int i = 0; i < w_col.length; i++) {
            float xx = w_col[i] * _dw;
            pp.setColor(c[i]);
            tex_canvas.drawRect(new RectF(from_x + dx, from_y, from_x + dx + xx, from_y + w), pp);
            dx += xx + d;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Local coordinates relative to the panel origin, compared directly with the
                // stored button rectangle.
                int cx = (int) (e.getX() - _dx);
                int cy = (int) (e.getY() - _dy);
                if (btn_active && cx > btn_x && cx < btn_x + btn_width) {
                    if (cy > btn_y && cy < btn_y + btn_height) {
                        on_area_click = true;
                        _mscale = _scale;
                        mClickPosition.mX = e.getX();
                        mClickPosition.mY = e.getY();
                        // Consuming the down event keeps the following move and up events on this
                        // object.
                        return true;
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                on_area_click = false;
                in_move = false;
                cx = (int) (e.getX() - _dx);
                cy = (int) (e.getY() - _dy);
                // A tap needs an unchanged scale and less than 20 pixels of travel from the down
                // point.
                if (_mscale == _scale) {
                    float dd = mClickPosition.distance(e.getX(), e.getY());
                    if (dd < 20) {
                        if (btn_active && cx > btn_x && cx < btn_x + btn_width) {
                            if (cy > btn_y && cy < btn_y + btn_height) {
                                _parent.focus(this);
                                doClick(cx, cy);
                                // Returns false even after starting the game; the tap's work is
                                // already under way on the click thread.
                                return false;
                            }
                        }
                        // A short tap outside the button drops this object's focus.
                        focused = false;
                    }
                }

                break;
            case MotionEvent.ACTION_MOVE:
                in_move = true;
                // While a press that began on the button is held, moves are consumed; otherwise
                // they pass through so the page can scroll.
                return on_area_click;
        }
        return false;
    }

    /**
     * One row of the history table, built by the request thread from one '~'-separated record.
     */
    public class GamesTable {
        public Date date;
        public int daily_rank;
        public int my_result, enemy_result;
        public float my_elo_change, enemy_elo_change;
        public String enemy_name;
        /**
         * Preferred over enemy_name when set and non-empty; see getEnemyName.
         */
        public String enemy_google_name;
        public boolean isWinner;
        public boolean isDraw;

        public GamesTable(Date d, int rank, int me, int en, float crating, float erating, String ename, String ename_google,
                          boolean winner, boolean is_draw) {
            enemy_google_name = ename_google;
            date = d;
            daily_rank = rank;
            my_result = me;
            enemy_result = en;
            my_elo_change = crating;
            enemy_elo_change = erating;
            enemy_name = ename;
            isWinner = winner;
            isDraw = is_draw;
        }

        public String getDate() {
            return df.format(date);
        }

        public String getMyTimeResult() {
            // Both times go through Championship.getTimeResult, so the two columns share one
            // display format.
            return Championship.getTimeResult(my_result);
        }

        public String getEnemyTimeResult() {
            return Championship.getTimeResult(enemy_result);
        }

        public boolean draw() {
            return isDraw;
        }

        public boolean iwinner() {
            return isWinner;
        }

        public String getMyEloChange() {
            // Positive changes get a leading '+' and at most one decimal: 12.34 shows as "+12.3",
            // -5 as "-5" and 0 as "0".
            return (my_elo_change > 0 ? ("+" + nfFloat.format(my_elo_change)) : ("" + nfFloat.format(my_elo_change)));
        }

        public String getEnemyEloChange() {
            return (enemy_elo_change > 0 ? ("+" + nfFloat.format(enemy_elo_change)) : ("" + nfFloat.format(enemy_elo_change)));
        }

        public String getEnemyName() {
            if (enemy_google_name != null && enemy_google_name.length() > 0) {
                return enemy_google_name;
            }
            return enemy_name;
        }

    }

    /**
     * Player summary shown when there is no next game; the request thread uses the second
     * constructor, and a "0" or "-1" reply gives an instance with all counts zero.
     */
    public class UserRank {
        public String gname, rname, google_id;
        public String name = "";
        public int score, place, games, wins, loses, draws;
        public float EloRank;

        public UserRank(String gid, int _raiting, int _place) {
            google_id = gid;
            score = _raiting;
            place = _place;
        }

        public UserRank(String gid, int _games, int _wins, int _loses, int _draws, float elo) {
            google_id = gid;
            games = _games;
            wins = _wins;
            loses = _loses;
            draws = _draws;
            EloRank = elo;
        }

        public String getName() {
            // Returns gname when it is non-empty, otherwise name.
            return (gname.length() > 0 ? gname : name);
        }

    }
}
