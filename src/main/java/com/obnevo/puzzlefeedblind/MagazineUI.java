/*
 * Root UI object of a puzzle-magazine reader built on the Angle framework. It rebuilds the shelf
 * lists from DBUtil and shows them in a ShopView. Opening a magazine either reads the local copy
 * or starts DownloadService; loadMagazineFinal then swaps the ShopView for a PageScreen, and
 * closeMag swaps it back. Key and touch input reach dialogs and child screens in a fixed priority
 * order. Each frame, step consumes at most one pending GameAction under the `sync` lock, while
 * catalog rebuilds are guarded by the static mSyncCatalog lock.
 */
package com.obnevo.puzzlefeedblind;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleSound;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;
import com.obnevo.puzzlefeedblind.service.DownloadService;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class MagazineUI extends AngleUI implements IPressButton {

    /**
     * Single pending action that the frame loop in step consumes and then resets to None.
     */
    public static enum GameAction {
        None(0),
        LoadSplash(1),
        LoadLevel(2),
        CloseLevel(3),
        Exit(4);
        public int id = 0;
        GameAction(int id) {
            this.id = id;
        }
    }
    /**
     * Every catalog entry regardless of shelf. It is wrapped in a synchronized list and is the
     * source for the vendor tree and getMagazineInfoById.
     */
    public List<MagazineInfo> _allMagazines = Collections.synchronizedList(new ArrayList<MagazineInfo>());
    /**
     * The shelf list handed to ShopView in the constructor. updateCatalog clears and refills this
     * same instance, so the view sees each rebuild without a new reference.
     */
    public ArrayList<MagazineInfo> _catalog = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _archive = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _downloaded = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _set2014 = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _set2015 = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _set2016 = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _set2017 = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _set2018 = new ArrayList<MagazineInfo>();
    public ArrayList<MagazineInfo> _setChampionships = new ArrayList<MagazineInfo>();
    /**
     * Vendors keyed by vendor_id, each holding its book sets keyed by set_id. TreeMap keeps them
     * ordered by id.
     */
    public TreeMap<Integer, Vendor> _vendors=new TreeMap<Integer, Vendor>();

    private GameAction mSingleAction = GameAction.None;
    private long _last_magazine_update;
    private int mNextLoadLevel;

    public PageScreen mPageView;
    public ShopView mShopView;
    public AngleSurfaceView mGLSurfaceView;
    public boolean showWait = false;

    /**
     * Lock for mSingleAction, shared by setAction and step so an action set from another thread is
     * read whole within one frame.
     */
    public final Object sync = new Object();
    public boolean loadFonts = false;
    private boolean isShowAd;
    /**
     * Static lock held while the catalog lists are cleared and refilled, so two rebuilds cannot
     * interleave.
     */
    public static final Object mSyncCatalog = new Object();
    /**
     * The three filters are persisted per language under keys prefixed with Game.lang, and are
     * passed to DBUtil.loadCatalog.
     */
    public int filter_vendor;
    public int filter_set;
    public int filter_category;

    public MagazineUI(AngleSurfaceView glSurfaceView, AngleActivity activity) {
        super(activity);
        mGLSurfaceView = glSurfaceView;
        ToolWait.init(glSurfaceView, activity, this);

        doDraw = false;
        // Filters must be read before updateCatalog, because the catalog query uses them.
        filter_vendor= Game.pref.getInt(Game.lang + "_filter_vendor", 0);
        filter_set= Game.pref.getInt(Game.lang + "_filter_set", 0);
        filter_category= Game.pref.getInt(Game.lang + "_filter_category", 0);

        updateCatalog();

        addObject(mShopView = new ShopView(this, _catalog));

    }
    /**
     * Empties every list, then refills them all in one DBUtil.loadCatalog call under mSyncCatalog.
     * Afterwards it rebuilds the vendor/set tree from _allMagazines.
     */
    public void updateCatalog (){
        synchronized (mSyncCatalog) {
            _catalog.clear();
            _archive.clear();
            _downloaded.clear();
            _set2014.clear();
            _set2015.clear();
            _set2016.clear();
            _set2017.clear();
            _set2018.clear();
            _setChampionships.clear();
            _allMagazines.clear();
            DBUtil.loadCatalog(_catalog, _archive, _downloaded, _set2014, _set2015, _set2016, _set2017, _set2018, _setChampionships, _allMagazines, filter_vendor, filter_set, filter_category);
            if (MagazineInfo.mBrainstormADs.size() > 0) {
                // insert the ads at every third position of the catalog
                int ad_i = 2;
                for (int i = 0; i < MagazineInfo.mBrainstormADs.size(); i++) {
                    // Example: with 10 catalog entries and two ads, the first ad goes to index 2
                    // (size becomes 11) and the second to index 5. If the catalog has fewer than
                    // ad_i entries, the index falls back to size-1, or to 0 when the catalog is
                    // empty.
                    _catalog.add(ad_i < _catalog.size() ? ad_i : Math.max(0, _catalog.size() - 1), MagazineInfo.mBrainstormADs.get(i));
                    ad_i += 3;
                }
            } else if (Game.lang_ru && Settings.AD_BUTTONS && filter_category==0) {
                _catalog.size();
            }
        }

        // Runs outside the lock. Only the first entry seen for a vendor or set creates it, so
        // later duplicates keep the first name.
        _vendors.clear();
        for (MagazineInfo mi: _allMagazines) {
            Vendor vendor;
            if (!_vendors.containsKey(mi.vendor_id)) {
                vendor = new Vendor(mi.vendor_id, mi.vendor);
                _vendors.put(mi.vendor_id,vendor);
            }else vendor = _vendors.get(mi.vendor_id);

            if (!vendor.sets.containsKey(mi.set_id)){
                vendor.sets.put(mi.set_id,new BookSet(mi.set_id,  mi.set, mi.vendor_id));
            }
        }

    }

    /**
     * Grants a one-time bonus per magazine. It applies only when the issue is not old, the game is
     * not in online mode, the issue date is at most 7 days ago (604800000 ms) and the "<id>_bonus"
     * flag is unset. A date in the future gives a negative difference, which also passes.
     */
    private void checkSubscribeBonus(final MagazineInfo mi) {
        if (mi!=null && !mi.isOld() && !Game.isOnlineMode()){
            Calendar calendar = Calendar.getInstance();
            long l  = calendar.getTimeInMillis();
            long l1 = l - mi.date.getTime();
            long day_millis = ((long) 24*3600*1000L);

            if (l1<=7*day_millis && !Game.pref.getBoolean(mi.id+"_bonus", false) ){
                // The server request blocks for up to 15000 ms, so it runs on a background thread.
                // Only the toast is posted back to the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String res = DBUtil.serverRequestTimout(
                                new String[]{"e", "b", "i", "v", "d"},
                                new String[]{"bs", "1", mi.id + "", "0", Game.getHash()},
                                15000, Game.Instance, null, 4);
                        try {
                            // A null or non-numeric reply throws here and is only logged. A reply
                            // of zero or less grants nothing and leaves the flag unset, so a later
                            // open tries again.
                            final int ret = Integer.parseInt(res.trim());
                            if (ret>0){
                                Game.bill.purchaseHintsProcess(ret, false);
                                SharedPreferences.Editor editor = Game.pref.edit();
                                editor.putBoolean(mi.id+"_bonus", true);
                                editor.apply();
                                Game.Instance.runOnUiThread(new Runnable() {
                                    @SuppressLint("StringFormatMatches")
                                    @Override
                                    public void run() {
                                        Toast.makeText( Game.Instance,String.format( Game.r.getString(R.string.subscribe_bonus), ret),Toast.LENGTH_LONG ).show();
                                    }
                                } );
                            }

                        } catch (Exception e) {
                            Log.e(Game.TAG, e.getMessage(), e);
                        }

                    }
                } ).start();
            }
        }
    }

    public GameAction GetAction() {
        return mSingleAction;
    }

    @Override
    public AngleObject addObject(AngleObject newObject) {
        newObject.redraw();
        return super.addObject(newObject);
    }


    public void closeMag() {
        // Statistics are written before release because updatePuzzleStatistic reads
        // mPageView.countPuzzles().
        updatePuzzleStatistic(mPageView.Magazine);
        removeObject(mPageView);
        mPageView.release();
        mPageView = null;
        addObject(mShopView);
        mShopView.setVisible(true);
        int n_closed = Game.pref.getInt("nclosed", 0);
        SharedPreferences.Editor editor = Game.pref.edit();
        editor.putInt("nclosed", n_closed + 1);
        editor.apply();
        boolean dontShowReview = false;
        try {
            dontShowReview = Game.pref.getBoolean("has_review", false);
        } catch (Exception ignored) {
        }
        // Before a review exists, every 10th close asks for one (closes 10, 20, …). Once
        // has_review is set, it asks only every 100th close.
        if ((!dontShowReview && (n_closed + 1) % 10 == 0)
                || (dontShowReview && (n_closed + 1) % 100 == 0)) {
            Game.askReview();
        }
        Game.setWakeLock(false);
        Game.sendTrackEvent("in_shop", "empty", 0, "Магазин");
    }

    public void destroy() {
        if (sp != null) sp.release();
        if (mShopView != null) {
            // Sets the interrupt flag before the view is dropped.
            mShopView.book_texture_interrupted = true;
            removeObject(mShopView);
            mShopView = null;
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Volume keys are consumed on both press and release, but act only on ACTION_DOWN. With
        // VOLUME_ZOOM and an open page they zoom instead: Scale 2.0 becomes 1.9 on volume up and
        // 2.1 on volume down.
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP )
        {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (Settings.VOLUME_ZOOM && mPageView!=null) {
                mPageView.scaleManual(mPageView.Scale * 0.95f);
                return true;
            }
            audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);

            return true;
        }
        else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN )
        {
            if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
            if (Settings.VOLUME_ZOOM && mPageView != null) {
                mPageView.scaleManual(mPageView.Scale * 1.05f);
                return true;
            }

            audio.adjustStreamVolume (AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);

            return true;
        }else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU )
        {
            // The menu key opens settings only while the shop is showing. Otherwise it falls
            // through to the child handler.
            if (mShopView != null && mShopView.isVisible()){
                Intent settingsActivity = new Intent(Game.Instance, SettingsActivity.class);
                Game.Instance.startActivity(settingsActivity);
                return true;
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            // Back closes the first visible layer in this order: shop menu, keyboard, dialogs,
            // then the wait overlay, then the open magazine. Only when nothing is open does it
            // start the exit confirmation.
            if (mShopView != null && mShopView.isVisible() && mShopView.isMenuVisible()){
                mShopView.showHideMenu();
                return true;
            }
            else if ( Game.mKeyboard != null && Game.mKeyboard.isVisible()) {
                Game.mKeyboard.hide();
                return true;
            }else if (AgeSelectDialog.mInstance != null && AgeSelectDialog.mInstance.isVisible()) {
                AgeSelectDialog.hide();
                return true;
            }else if (BuyOpenDialog.mInstance != null && BuyOpenDialog.mInstance.isVisible()) {
                BuyOpenDialog.hide();
                return true;
            }else if (FilterDialog.mInstance != null && FilterDialog.mInstance.isVisible()) {
                FilterDialog.hide();
                return true;
            }else if (OnlineStatDialog.mInstance != null && OnlineStatDialog.mInstance.isVisible()) {
                OnlineStatDialog.hide();
                return true;
            } else if (CategoryFilterDialog.mInstance != null && CategoryFilterDialog.mInstance.isVisible()) {
                CategoryFilterDialog.hide();
                return true;
            } else if (CoinsDialog.mInstance != null && CoinsDialog.mInstance.isVisible()) {
                CoinsDialog.hide(true);
                ToolWait.hide();
                return true;
            } else if (ToolWait.mInstance != null && ToolWait.mInstance.isVisible() && ToolWait.getPercent() != -1) {
                DownloadService.interrupt = true;
                ToolWait.hide();
                return true;
            } else if (mPageView != null) {
                closeMag();
                return true;
            }else if (exit_tries < 1) {
                Toast.makeText( Game.Instance, Game.r.getString(R.string.to_exit_press_again), Toast.LENGTH_SHORT).show();
                exit_tries++;
                return true;
            }
        }else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
            if (mPageView != null) {
                // Page navigation still falls through to the child loop below after changing the
                // page. The left arrow does nothing on page 0.
                mPageView.setPageIndex((int) ((mPageView._index + 1.0f)));
            }

        }else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
            if (mPageView != null) {
                if (mPageView._index>0)
                mPageView.setPageIndex((int) ((mPageView._index - 1.0f)));
            }

        }

        // Only the first ScreenObject child receives the key, and its answer is returned whether
        // or not it handled it.
        for (AngleObject obj: this.mChilds) {
            if (obj instanceof ScreenObject)
                return ((ScreenObject)obj).keyPressed(event);
        }

        return false;

    }

    @Override
    public void itemPressed(int id, SButton initiator) {

    }

    private int exit_tries = 0;


    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Any touch restarts the double-back exit sequence.
        exit_tries = 0;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Game.Instance.mGLSurfaceView.requestFocus();

        }
        // While the wait overlay is visible it takes every touch, so nothing beneath it can be
        // pressed.
        if (ToolWait.mInstance.isVisible()) {
            ToolWait.mInstance.onTouchEvent(event);
            return true;
        }
        if (modal != null && ((ScreenObject) modal).onTouchEvent(event)) return true;
        // Children are visited from last-added (topmost) to first. Each gets the event shifted
        // into its own coordinates, and the shift is undone before the next child sees it. The
        // first child that accepts is redrawn and stops the search.
        for (int i = mChilds.length - 1; i >= 0; i--) {
            if (mChilds[i] instanceof ScreenObject) {
                ScreenObject obj = (ScreenObject) mChilds[i];
                event.offsetLocation(-obj.x(), -obj.y());
                boolean ans = obj.onTouchEvent(event);
                event.offsetLocation(obj.x(), obj.y());
                if (ans) {
                    obj.redraw();
                    return ans;
                }
            }
        }


        return false;
    }

    public GameAction getAction() {
        return mSingleAction;
    }

    public void hourglass (boolean visible) {
        if (visible)
        ToolWait.show();
        else ToolWait.hide();

    }
    public void loadShopView(String order) { }

    @Override
    public void onPause() {
        // Child views are paused before the framework pause. mShopView must be non-null here,
        // which holds until destroy.
        if (mPageView != null) mPageView.pause();
        mShopView.pause();
        BuyOpenDialog.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        if (mPageView != null) mPageView.resume();
        mShopView.resume();
        BuyOpenDialog.resume();
        super.onResume();
    }

    public void loadState() {

    }

    public void saveState() {
    }

    /**
     * Both overloads play only when Settings.USE_SOUND is on. This one plays at full volume 1.0.
     */
    public static void play(AngleSound sound) {
        if (Settings.USE_SOUND) sound.play(1.0f);

    }
    public static void play(AngleSound sound, float volume) {
        if (Settings.USE_SOUND) sound.play(volume);
    }

    public void setAction(GameAction gameAction) {
        synchronized(sync) {
            mSingleAction = gameAction;
        }
    }

    @Override
    public void step(float aFrameTime) {
        synchronized(sync) {
            // A null action is normalised to None and the frame runs without a switch.
            if (mSingleAction == null) {
                mSingleAction = GameAction.None;
                super.step(aFrameTime);
                return;
            }
            // When showWait is set, this frame only shows the wait overlay and returns before the
            // switch. The pending action therefore runs on the next frame, after the overlay has
            // been drawn once.
            if (showWait) {
                showWait = false;
                ToolWait.show();
                super.step(aFrameTime);
                return;
            }
            switch(mSingleAction) {

                case LoadLevel:
                try {
                    this.loadState();
                    ToolWait.hide();
                }catch (Exception ex) {
                    DBUtil.postError(ex);
                }
                break;
                case CloseLevel:
                    this.saveState();
                    break;
                case Exit:
                    // Clears the "saved" flag in the activity's private preferences before
                    // finishing the activity.
                    SharedPreferences.Editor editprefs = Game.Instance.getPreferences(Activity.MODE_PRIVATE).edit();
                    editprefs.putBoolean("saved", false);
                    editprefs.apply();

                    Game.Instance.finish();
                    break;
            }
            // Reset inside the lock so each action runs at most once, even if setAction is called
            // again mid-frame.
            mSingleAction = GameAction.None;
        }


        if (Game.mKeyboard != null) {
            Game.mKeyboard.step(aFrameTime);
        }
        // doDraw is forced on while the overlay is visible, so hasDraw keeps requesting frames for
        // its animation.
        if (ToolWait.mInstance.isVisible()) {
            doDraw = true;
            ToolWait.mInstance.step(aFrameTime);
        }

        super.step(aFrameTime);
    }

    public void loadMagazine(final MagazineInfo mi) {
        loadMagazine(mi, false);
    }

    /**
     * Blocks issues that need a newer app version. Championships and challenges also need a
     * signed-in player. A non-empty local magazine.xml without should_load opens at once;
     * otherwise DownloadService is started for the id, with a wait overlay that has no skip
     * button. Ads are never flagged for championships or challenges.
     */
    public void loadMagazine(final MagazineInfo mi, boolean showAd) {
        if (mi.min_version > Game.mVersion) {
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.info));
                }
            });
            return;
        }
        // championships and challenges need a signed-in player
        if ((!mi.isChampionat() && !mi.isChallenge()) || (Game.mUserName != null && Game.mCurrentPlayerID.length() != 0)) {
            isShowAd = !mi.isChallenge() && !mi.isChampionat() && showAd;
            File file = new File(DBUtil.DataPath + mi.id + "/magazine.xml");
            if (!mi.should_load && file.exists() && file.length() != 0) {
                loadMagazineFinal(mi.id);
            } else {
                ToolWait.hideSkipButton();
                ToolWait.show();
                Intent intent = new Intent(Game.Instance, DownloadService.class);
                intent.setData(Uri.parse("magazine"));
                intent.putExtra("com.obnevo.puzzlefeedblind.MAGAZINE_ID", mi.id);
                Game.Instance.startService(intent);
            }
            return;
        }
        Game.toastShort(Game.r.getString(R.string.not_signed_yet));
    }

    public void loadMagazineFailed(int mi) {
        ToolWait.hide();
        // The error dialog is suppressed when the user cancelled the download with back.
        if (!DownloadService.interrupt)
        Game.Instance.runOnUiThread(
                new Runnable()
                {
                    public void run()
                    {
                        Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.inet_mag_err), null);
                    }
                }
        );
    }

    /**
     * Opens a magazine whose files are present. An id of -1 is ignored. If the issue was in the
     * archive, its isDone preference is removed so it counts as unfinished again.
     */
    public void  loadMagazineFinal(final int mi_id){

        if (mi_id==-1)
            return;
            ToolWait.show();
        MagazineInfo    mi = DBUtil.getMagazineInfo(mi_id);
        boolean updateMagazine = _archive.contains(mi);
        mi.should_load = false;

        if (Game.HAS_SUBSCRIBE){
            checkSubscribeBonus(mi);
        }


        Magazine magazine = DBUtil.loadMagazine(mi_id);
        CloudSaver.loadMagazine(magazine, magazine.pref);
        // For ids from 100000, the page count is rounded to the nearest ten. Example: 23 pages
        // gives (int)(2.3+0.5)=2, so 20 and segments "7,10". With 12 pages the rounded 10 halves
        // to 5 and is raised to 7, giving "7,7". With 45 pages, 50 exceeds 40 and gives "7,20".
        if (mi.id>=100000){
            int pages = (int)(0.5f+(magazine.pages.size()/10.f));
            pages*=10;
            if (pages<=40){
                int s_defaulf = pages/2;
                if (s_defaulf<7)s_defaulf = 7;
                mi.setSegments( 7 + ","+s_defaulf);
            } else{
                mi.setSegments( 7 + ","+ 20);
            }
        }
        magazine._mi = mi;
        if (magazine.customArrows) Game.cleanArrowBitmap();

        if (updateMagazine && magazine.pref != null){
            SharedPreferences.Editor editor = magazine.pref.edit();
            editor.remove("isDone");
            editor.apply();
        }


        ShopView.Book findBook = null;
        // The shelves are searched in a fixed order and the first book with a matching id wins. It
        // is added to the downloaded shelf only once.
        for (ShopView.Book b: mShopView.mShelfPane.mShopBooks){
            if (b._mi.id== mi.id){
                findBook = b;
                break;
            }
        }
        if (findBook==null){
            for (ShopView.Book b: mShopView.mShelfPane.mSet2014Books){
                if (b._mi.id== mi.id){
                    findBook = b;
                    break;
                }
            }
        }
        if (findBook==null){
            for (ShopView.Book b: mShopView.mShelfPane.mSet2015Books){
                if (b._mi.id== mi.id){
                    findBook = b;
                    break;
                }
            }
        }
        if (findBook==null){
            for (ShopView.Book b: mShopView.mShelfPane.mSet2016Books){
                if (b._mi.id== mi.id){
                    findBook = b;
                    break;
                }
            }
        }
        if (findBook==null){
            for (ShopView.Book b: mShopView.mShelfPane.mSet2017Books){
                if (b._mi.id== mi.id){
                    findBook = b;
                    break;
                }
            }
        }
        if (findBook==null){
            for (ShopView.Book b: mShopView.mShelfPane.mSet2018Books){
                if (b._mi.id== mi.id){
                    findBook = b;
                    break;
                }
            }
        }

        if (findBook!=null){
            if (!mShopView.mShelfPane.mDownloadedBooks.contains(findBook))
            mShopView.mShelfPane.mDownloadedBooks.add(findBook);
        }

        mShopView.setVisible(false);
        removeObject(mShopView);
        mShopView.pause();
        // An existing PageScreen is reused. It is attached only if it has no parent, so the view
        // is never added twice.
        if (mPageView == null) {
            mPageView = new PageScreen(mGLSurfaceView, mActivity, this, magazine);
            mPageView.resume();
        }
        if (mPageView.mParent == null)
            addObject(mPageView);

        if (magazine.id != null) {
            BookSet bs = _vendors.get(magazine._mi.vendor_id).sets.get(magazine._mi.set_id);
        }

            Game.setWakeLock(Settings.KEEP_SCREEN_ON);

            // A fully solved magazine that is not a challenge or championship is marked for
            // archiving and its score is posted. The tracking call needs magazine.id to parse as
            // an integer.
            if (mPageView.checkAllPuzzlesSolved() && !mPageView.Magazine._mi.isChallenge() && !mPageView.Magazine._mi.isChampionat()){
                mPageView.Magazine.shouldArchive = true;
                DBUtil.postScoreResult(mPageView.Magazine, null);
                if (magazine.id != null)
                    Game.sendTrackEvent(_vendors.get(magazine._mi.vendor_id).sets.get(magazine._mi.set_id).name, "Авто-Архив: " + magazine._mi.name, Integer.parseInt(magazine.id), mi.name);
            }


            updatePuzzleStatistic(magazine);
        magazine.updateLockedPages();
        ToolWait.hide();
    }

    /**
     * Counts preference keys ending in "_score" whose value is an Integer, and sums them. Example:
     * a_score=3, b_score=5 and isDone give puzzle_solved 2 and score_earn 8. It needs mPageView to
     * be non-null for the total puzzle count.
     */
    private void updatePuzzleStatistic(Magazine magazine) {
        if (magazine != null && magazine.pref != null){
            int puzzles = mPageView.countPuzzles();
            int puzzle_solved = 0;
            int score = 0;
            Map<String, ?> all = magazine.pref.getAll();
            for (Map.Entry entry: all.entrySet()){
                String key = ((String)entry.getKey());
                if (key!=null && key.endsWith("_score") && entry.getValue() instanceof Integer){
                    ++puzzle_solved;
                    score += (Integer)entry.getValue();
                }

            }

            SharedPreferences.Editor e = magazine.pref.edit();
            e.putInt("puzzles", puzzles);
            e.putInt("puzzle_solved", puzzle_solved);
            e.putInt("score_earn", score);
            e.apply();
        }
    }
    /**
     * Stores the level and queues LoadLevel. Because showWait is set, step shows the overlay first
     * and runs the action a frame later.
     */
    public void loadLevel(final int level) {
        mNextLoadLevel = level;
        this.showWait = true;
        setAction(GameAction.LoadLevel);
    }

    /**
     * Persists the category under the language-prefixed key. With reset, it scrolls the shelf to
     * the top, rebuilds the books and then pauses the shop view.
     */
    public void setCategoryFilter(int filter_category, boolean reset) {
        this.filter_category = filter_category;
        SharedPreferences.Editor prefEditor = Game.pref.edit();
        prefEditor.putInt(Game.lang + "_filter_category", filter_category);
        prefEditor.apply();
        if (reset) {
            this.mShopView.mShelfPane.scrollUp();
            this.mShopView.updateBooks(true);
            mShopView.pause();
        }
    }

    /**
     * Same as setCategoryFilter, but for the vendor and set filters, both saved in one apply.
     */
    public void setFilter(int filter_vendor, int filter_set, boolean reset) {
        this.filter_vendor = filter_vendor;
        this.filter_set = filter_set;
        SharedPreferences.Editor prefEditor = Game.pref.edit();
        prefEditor.putInt(Game.lang + "_filter_set", filter_set);
        prefEditor.putInt(Game.lang + "_filter_vendor", filter_vendor);
        prefEditor.apply();
        if (reset) {
            this.mShopView.mShelfPane.scrollUp();
            this.mShopView.updateBooks(true);
            mShopView.pause();
        }
    }

    /**
     * Linear scan that skips null entries and returns the first id match, or null when none
     * matches.
     */
    public MagazineInfo getMagazineInfoById(int mag_id){
        for (MagazineInfo mi: _allMagazines){
            if (mi==null)continue;
            if (mi.id== mag_id) return mi;
        }
        return null;
    }

    @Override
    public boolean hasDraw() {
        // A frame is needed if step flagged one, the wait overlay is animating, or any child asks
        // for one.
        return doDraw
                || ToolWait.mInstance.hasDraw()
                || super.hasDraw();
    }

    @Override
    public void surfaceChanged() {
        super.surfaceChanged();
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;

        // On the first draw, linking of the font texture is repeated until it has a hardware id
        // (at least 0). The elapsed time is logged once.
        if (!loadFonts) {
            long start = SystemClock.uptimeMillis();
            while (Game.mainFont.mTexture.mHWTextureID<0){
                Game.mainFont.mTexture.linkToGL(gl);
            }
            Log.d(Game.TAG, "Load Fonts : " + (SystemClock.uptimeMillis()-start));
            loadFonts = true;
        }

        super.draw(gl);
        // The wait overlay is drawn after the children so it always appears on top.
        ToolWait.mInstance.draw(gl);
    }

}
