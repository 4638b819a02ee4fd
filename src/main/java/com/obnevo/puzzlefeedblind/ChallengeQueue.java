/*
 * Shows the player's challenge queue status on a magazine page and drives queue registration and
 * leaving through server requests. renderTex draws from the current QueueInfo snapshot and calls
 * updateInfo. updateInfo starts at most one background fetch while the snapshot is null, parses
 * the answer into a new QueueInfo, shows the submit or leave button and asks the parent page to
 * reload its texture. step counts the toss countdown down once a second and drops the snapshot
 * when it reaches zero. Button and checkbox events, received because the constructor registers
 * this object as a listener, clear the snapshot to force a refetch. mSyncObject guards mInfo, and
 * request_process keeps fetches from overlapping.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ActiveComponentListener;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChallengeQueueElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.List;

public class ChallengeQueue extends PageObject implements ActiveComponentListener {
    /**
     * Latest server snapshot; null means it must be fetched, and it is only replaced or cleared
     * while holding mSyncObject.
     */
    public QueueInfo mInfo;
    /**
     * Screen-space origin, size and page scale of this element, recomputed in updatePageState and
     * used to map touches back to element coordinates.
     */
    public float _dx, _dy, _dw, _dh, _scale;
    /**
     * Page scale captured at touch down; a release counts as a tap only if the scale is still the
     * same, so pinch zooms don't click.
     */
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();
    private float _tileSize = 64;
    public PageObjectChallengeQueueElement mSett;
    private boolean on_area_click;
    /**
     * Wall-clock time of the last one-second tick handled in step.
     */
    private long last_check_time;
    private RankGame mNextGame;
    /**
     * True while a queue-info thread runs; volatile because worker threads clear it without taking
     * the lock.
     */
    private volatile boolean request_process;
    private final Object mSyncObject = new Object();

    private final AngleString mText;

    /**
     * Registering with the parent page is what routes buttonPressed and checkboxPressed here;
     * release removes the registration.
     */
    public ChallengeQueue(AngleSurfaceView glSurfaceView, Context activity, PageScreen page, PageObjectElement element) {
        super(page, element, false, activity);
        mSett = (PageObjectChallengeQueueElement) element;
        _parent.addActiveComponentListener(this);
        mText = new AngleString(Game.mainBiggerFont, "", 0, 0 , 0);
        mText.setScale(2f);
        mText.color(ElementColor.dark_deep_blue.fr, ElementColor.dark_deep_blue.fg, ElementColor.dark_deep_blue.fb, 1f);
    }

    /**
     * Walks every page of the magazine currently shown and takes the page object of the first
     * PageObjectChallengeQueueElement on each page; a match on a later page replaces an earlier
     * one. Returns null when the UI, page view or magazine is not available.
     */
    private static ChallengeQueue findQueue() {
        ChallengeQueue ch = null;
        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
            for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.size(); ++i) {
                for (int j = 0; j < Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size(); ++j) {
                    PageElement el = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);
                    if (!(el instanceof PageObjectChallengeQueueElement)) continue;
                    PageObject o = Game.mMagazineUI.mPageView.getPageObject((PageObjectChallengeQueueElement) el);
                    if (o instanceof ChallengeQueue) {
                        ch = (ChallengeQueue) o;
                    }
                    break;
                }
            }
        }
        return ch;
    }

    /**
     * Static entry point for other code: clearing mInfo under the lock is what lets updateInfo's
     * guard start a new request.
     */
    public static void reloadQueue() {
        ChallengeQueue ch = findQueue();
        if (ch != null) {
            synchronized (ch.mSyncObject) {
                ch.mInfo = null;
            }
            ch.updateInfo();
        }
    }

    // -------------------------------
    // GLSurface methods
    // -------------------------------

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;
                // Converts to element coordinates; for example with _dx 100 and _scale 0.5, a
                // touch at x 200 becomes (200 - 100) / 0.5 = 200.
                int x = (int) ((event.getX() - _dx)/_scale);
                int y = (int) ((event.getY() - _dy)/_scale);
                // Only a horizontal band, 80 units in from each side and between y 720 and 850, is
                // clickable; returning true here keeps the following move and up events coming.
                if (x>80 && x<mSett.width - 80 && y>720 && y<850) {
                    on_area_click = true;
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                return on_area_click;
            case MotionEvent.ACTION_UP:
                // A tap requires an unchanged scale and less than 20 pixels of movement since
                // touch down; anything else is ignored as a drag or zoom.
                if (_mscale == _scale &&
                        mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    x = (int) ((event.getX() - _dx)/_scale);
                    y = (int) ((event.getY() - _dy)/_scale);
                    if (x>80 && x<mSett.width - 80 && y>720 && y<850) {
                        _parent.focus(this);
                        doClick(x, y);
                    }
                    else focused = false;
                }
                on_area_click = false;
                break;
        }
        return false;
    }

    private void doClick(int x, int y) {
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Maps page coordinates to the screen; for example pageX 10, Element.x 100 and pageScale 2
        // give _dx = 10 + 100 * 2 = 210.
        _dx = pageX + Element.x*pageScale;
        _dy = pageY + Element.y*pageScale;
        _dw = mSett.width*pageScale;
        _dh = mSett.height*pageScale;
        _scale = pageScale;
    }

    @Override
    public void step(float dt) {
        // Ticks by wall-clock time at most once a second, so toss_time counts down in seconds
        // however often step runs.
        if (System.currentTimeMillis() - last_check_time >= 1000) {
            last_check_time = System.currentTimeMillis();
            synchronized (mSyncObject) {
            if (mInfo != null && mInfo.toss_time > 0) {
                mInfo.toss_time--;
                // Redraws only every 10 seconds of the countdown (at 50, 40, 30 and so on); at
                // zero the snapshot is dropped and refetched.
                if (mInfo.toss_time > 0 && mInfo.toss_time%10==0) _parent.reloadTexture();
                else if (mInfo.toss_time<=0) {
                    // Java monitors are reentrant, so taking mSyncObject again here, and again
                    // inside updateInfo, does not block the thread that already holds it.
                    synchronized (mSyncObject) {
                        mInfo = null;
                    }
                    updateInfo();
                }
            }
            }
        }
        super.step(dt);
    }

    @Override
    public void draw(GL10 gl) {
        // Finished objects draw normally; otherwise the game texture is bound and drawn with a red
        // tint at 30% alpha.
        if (isDone()) super.draw(gl);
        else {
            G.bindTexture(Game.mGameTexture, gl, GLES20.GL_LINEAR);
            gl.glColor4f(1, 0, 0, .3f);
            super.draw(gl);
        }
    }

    @Override
    public void release() {
        // Unregisters from the parent before the base release so no more button or checkbox events
        // arrive.
        _parent.remopveActiveComponentListener(this);
        super.release();
    }

    // -------------------------------
    // PageObject methods
    // -------------------------------

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x0, float y0, float w, float h, float pageScale, float cropX, float cropY) {
        // One unit of element width becomes w / mSett.width pixels, capped at h; for example w 500
        // and width 1000 give min(h, 0.5).
        float cell_size = Math.min(h, w/mSett.width);
        float tileLimitedHeight = cell_size *_tileSize;
        float curTextY = y0;

        // render Cells
        renderCells(paint, canvas, x0, curTextY, tileLimitedHeight, cell_size);
        // Each texture render asks for data, but updateInfo returns at once unless the snapshot is
        // null and no request is running.
        updateInfo();
    }

    // -------------------------------
    // Private methods
    // -------------------------------

    private void renderCells(Paint paint, Canvas canvas, float tx, float ty, float sz, float scale) {
        // Labels start at the top on the left, while numbers are right-aligned at the element's
        // right edge; rows are 80 units apart after scaling.
        float ty0 = ty;
        float y_shift = 80 * scale;
        Paint p_b_lrg = ChampionatRankTable.getRoboBold();
        p_b_lrg.setTextSize(65*scale);
        ChampionatRankTable.getRoboLight();
        ChampionatRankTable.getBaloonPaint();

        // Holding the lock keeps a worker thread from replacing mInfo while it is being drawn.
        synchronized (mSyncObject) {
            if (mInfo != null) {
                p_b_lrg.setTextAlign(Paint.Align.LEFT);
                p_b_lrg.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                canvas.drawText(Game.r.getString(R.string.info), tx, ty, p_b_lrg);
                ty = ty + y_shift;
                canvas.drawText(Game.r.getString(R.string.info), tx, ty, p_b_lrg);

                // having a game takes precedence over waiting in the queue; its status line is
                // centred two rows below the labels.
                if (mInfo.has_game) {
                    ty = ty + y_shift;
                    ty = ty + y_shift;
                    p_b_lrg.setTextAlign(Paint.Align.CENTER);
                    p_b_lrg.setColor(PageObjectChampionElement.dark_green.getColor());
                    canvas.drawText(Game.r.getString(R.string.info), tx + mSett.width * scale / 2, ty, p_b_lrg);
                } else if (mInfo.in_queue) {
                    ty = ty + y_shift;
                    ty = ty + y_shift*.5f;
                    p_b_lrg.setTextAlign(Paint.Align.CENTER);
                    p_b_lrg.setColor(PageObjectChampionElement.light_orange.getColor());
                    canvas.drawText(Game.r.getString(R.string.info), tx + mSett.width * scale / 2, ty, p_b_lrg);
                    ty = ty + y_shift;

                    p_b_lrg.setTextAlign(Paint.Align.LEFT);
                    p_b_lrg.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
                    // The toss and other queue types are told apart by testing the toss bit in
                    // queue_type.
                    if ((mInfo.queue_type & Challenge.GAME_QUEUE_TYPE_TOSS) == Challenge.GAME_QUEUE_TYPE_TOSS) {
                        canvas.drawText(Game.r.getString(R.string.info), tx, ty, p_b_lrg);
                    } else {
                        canvas.drawText(Game.r.getString(R.string.info), tx, ty, p_b_lrg);
                    }
                }

                // The right column restarts near the top, 40 units below the original y; at scale
                // 0.5 that is 20 pixels down.
                ty = 40 * scale + ty0;
                p_b_lrg.setTextAlign(Paint.Align.RIGHT);
                p_b_lrg.setColor(PageObjectChampionElement.dark_blue.getColor());
                canvas.drawText(mInfo.players_in_queue + "", tx + mSett.width * scale, ty, p_b_lrg);

                ty = ty + y_shift;
                p_b_lrg.setColor(PageObjectChampionElement.dark_blue.getColor());
                canvas.drawText(mInfo.players_criteria + "", tx + mSett.width * scale, ty, p_b_lrg);

                // The countdown appears only while waiting without a game, and only for the toss
                // queue type, formatted by Championship.getTimeResult.
                if (!mInfo.has_game && mInfo.in_queue) {
                    ty = ty + y_shift;
                    ty = ty + y_shift;
                    p_b_lrg.setColor(PageObjectChampionElement.dark_green.getColor());
                    if ((mInfo.queue_type & Challenge.GAME_QUEUE_TYPE_TOSS) == Challenge.GAME_QUEUE_TYPE_TOSS) {
                        canvas.drawText(Championship.getTimeResult(mInfo.toss_time), tx + mSett.width * scale, ty, p_b_lrg);
                    }
                }


            }
        }
    }

    private void updateInfo() {
        synchronized (mSyncObject) {
            // Checks and sets the flag under the lock, so of two simultaneous callers only one
            // starts a thread; a present snapshot also blocks a fetch.
            if (mInfo != null || request_process) return;
            request_process = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.v(Game.TAG, "Get Challenge Queue Info");
                String req = getFlagsString();
                // No checkboxes, or an empty group, yields null; the flag is cleared so a later
                // call can try again.
                if (req == null) {
                    request_process = false;
                    return;
                }
                // The payload is "hash,magazineId,games,pays,queues", encrypted and sent with "e"
                // set to "queueinfo".
                req = Game.getHash() + "," + _parent.Magazine.id + "," + req;
                req = DBUtil.encrypt(req);
                String z = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"queueinfo", req});
                // After an empty or markup answer the flag stays set through a 10-second pause, so
                // repeated renders can't start another request in the meantime.
                if (z == null || z.length() <= 0 || z.contains("<")) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                    }
                    request_process = false;
                    _parent.reloadTexture();
                    return;
                }
                String rawAnswer = z;
                z = DBUtil.decrypt(z);
                // An answer that can't be decrypted is reported with the raw text and hash; no
                // texture reload follows.
                if (z == null) {
                    Game.toastShort(Game.r.getString(R.string.cant_connect));
                    DBUtil.postError(new Throwable("Invalid server answer: " + rawAnswer + ", hash: " + Game.getHash()));
                    request_process = false;
                    return;
                } else {
                    // The answer is expected to read
                    // "players_in_queue,players_criteria,toss_time,in_queue,has_game,queue_type"
                    // with 1 meaning true; for example "5,2,30,1,0,2" means five waiting, two
                    // matching, 30 seconds left, queued, no game, toss queue.
                    String[] sp = z.split(",");
                    try {
                        synchronized (mSyncObject) {
                            mInfo = new QueueInfo(
                                    Integer.parseInt(sp[0]),
                                    Integer.parseInt(sp[1]),
                                    Integer.parseInt(sp[2]),
                                    Integer.parseInt(sp[3]) == 1,
                                    Integer.parseInt(sp[4]) == 1,
                                    Integer.parseInt(sp[5]));
                            // Only shows buttons here: leave while waiting, and submit when
                            // neither queued nor playing; hiding happens in buttonPressed after a
                            // successful request.
                            if (mInfo.in_queue && !mInfo.has_game) {
                                List<Button> btns = _parent.enumerateButtons();
                                for (Button b : btns) {
                                    if ("leave".equals(b.mSett.id)) {
                                        b.mSett.visible = true;
                                        break;
                                    }
                                }
                            } else if (!mInfo.in_queue && !mInfo.has_game) {
                                List<Button> btns = _parent.enumerateButtons();
                                for (Button b : btns) {
                                    if ("submit".equals(b.mSett.id)) {
                                        b.mSett.visible = true;
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                request_process = false;
                _parent.reloadTexture();
            }
        }, "Challenge Get Queue Thread").start();
    }

    @Override
    public void buttonPressed(Button box) {
        // Submit sends the same flag payload as "queueregister"; codes -2 to -5 each end with
        // their own toast (-4 for missing coins). Any other answer hides the submit button,
        // refetches the queue info and refreshes the coin count.
        if ("submit".equals(box.mSett.id)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(Game.TAG, "Register in queue");
                    String req = getFlagsString();
                    if (req == null) {
                        return;
                    }
                    req = Game.getHash() + "," + _parent.Magazine.id + "," + req;
                    req = DBUtil.encrypt(req);
                    String z = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"queueregister", req});
                    if (z == null || z.length() <= 0 || z.contains("<")) {
                        _parent.reloadTexture();
                        return;
                    }
                    String rawAnswer = z;
                    z = DBUtil.decrypt(z);
                    if (z == null) {
                        Game.toastShort(Game.r.getString(R.string.cant_connect));
                        DBUtil.postError(new Throwable("Invalid server answer: " + rawAnswer + ", hash: " + Game.getHash()));
                        return;
                    } else if ("-2".equals(z)) {
                        Game.toastShort(Game.r.getString(R.string.info));
                        return;
                    } else if ("-3".equals(z)) {
                        Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_blue.getColor());
                        return;
                    } else if ("-4".equals(z)) {
                        Game.toastShortColor(Game.r.getString(R.string.no_coins), ElementColor.light_red.getColor());
                        return;
                    } else if ("-5".equals(z)) {
                        Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.light_red.getColor());
                        return;
                    } else {
                        box.mSett.visible = false;
                        String[] sp = z.split(",");
                        try {
                            synchronized (mSyncObject) {
                                mInfo = null;
                            }
                            updateInfo();
                            Game.getCoins(Game.pref, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    _parent.reloadTexture();
                }
            }, "Challenge Queue Register Thread").start();
        } else if ("leave".equals(box.mSett.id)) {
            // Reads mInfo once into a local because a worker thread may replace it; leaving is
            // requested only when no snapshot exists yet or no game has been assigned, and
            // otherwise the info is just refreshed.
            QueueInfo info = mInfo;
            if (info == null || !info.has_game) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(Game.TAG, "Leave from queue");
                        // Leaving sends only the hash and magazine id, without the checkbox flags.
                        String req = Game.getHash() + "," + _parent.Magazine.id;
                        req = DBUtil.encrypt(req);
                        String z = Challenge.requestUrl(new String[]{"e", "d"}, new String[]{"leavequeue", req});
                        if (z == null || z.length() <= 0 || z.contains("<")) {
                            _parent.reloadTexture();
                            return;
                        }
                        String rawAnswer = z;
                        z = DBUtil.decrypt(z);
                        if (z == null) {
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            DBUtil.postError(new Throwable("Invalid server answer: " + rawAnswer + ", hash: " + Game.getHash()));
                            return;
                        } else if ("-2".equals(z)) {
                            Game.toastShort(Game.r.getString(R.string.info));
                            return;
                        } else if ("-3".equals(z)) {
                            Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_blue.getColor());
                            return;
                        } else {
                            box.mSett.visible = false;
                            try {
                                synchronized (mSyncObject) {
                                    mInfo = null;
                                }
                                updateInfo();
                                Game.getCoins(Game.pref, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        _parent.reloadTexture();
                    }
                }, "Challenge Queue Leave Thread").start();
            } else {
                updateInfo();
            }
        }
    }

    @Override
    public void checkboxPressed(Checkbox checkbox) {
        // Any checkbox change alters the flags, so the snapshot is discarded and refetched with
        // the new selection.
        synchronized (mSyncObject) {
            mInfo = null;
        }
        updateInfo();
    }

    /**
     * ORs parameter1 of each checked box into one of three masks chosen by parameter2; for example
     * checked gametype 1 and 32, paytype 1 and queuetype 2 give "33,1,2". An empty group shows a
     * toast and returns null.
     */
    public String getFlagsString() {
        List<Checkbox> l = _parent.enumerateCheckboxes();
        if (l.size() == 0) return null;
        int games = 0, pays = 0, queues = 0;
        for (Checkbox box : l) {
            if ("gametype".equals(box.getParameter2()) && box.isChecked()) games |= box.getParameter1Int();
            else if ("paytype".equals(box.getParameter2()) && box.isChecked()) pays |= box.getParameter1Int();
            else if ("queuetype".equals(box.getParameter2()) && box.isChecked()) queues |= box.getParameter1Int();
        }
        if (games == 0) {
            Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_yellow.getColor());
            return null;
        }
        if (pays == 0) {
            Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_yellow.getColor());
            return null;
        }
        if (queues == 0) {
            Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_yellow.getColor());
            return null;
        }
        return games + "," + pays + "," + queues;
    }

    /**
     * Parsed server snapshot; step decrements toss_time on this object in place, so it is shared
     * state guarded by mSyncObject.
     */
    public class QueueInfo {
        public int players_in_queue, players_criteria, toss_time;
        public int queue_type = 0;
        public int[][] users_by_game;
        public boolean in_queue, has_game;

        public QueueInfo(int players_in_queue, int players_criteria, int toss_time, boolean in_queue, boolean has_game, int queue_type) {
            this.players_in_queue = players_in_queue;
            this.toss_time = toss_time;
            this.players_criteria = players_criteria;
            this.in_queue = in_queue;
            this.has_game = has_game;
            this.queue_type = queue_type;
        }
    }
}
