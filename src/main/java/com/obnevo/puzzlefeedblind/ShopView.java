/*
 * Builds and runs the shop screen: a top bar, a side menu that slides in from the left, a
 * scrolling grid of magazine covers and a pull-down refresh indicator. updateBooks turns the
 * MagazineInfo lists held by _ui into Book objects, stores them by id in mAllBooks, groups them
 * into one list per section, and points ShelfPane.m_books at the list for the selected section.
 * Cover textures are made lazily: ShelfPane.step flags books that scroll into view for creation
 * and far-off books for clearing, and a polling thread started in the constructor acts on those
 * flags, building each texture on its own worker thread. The GL thread, that poller and
 * updateBooks all touch the book collections, so their loops hold mSync. The menu position is kept
 * in _slide_menu; touch handling and step change it, and relayout turns it into pane bounds.
 */
package com.obnevo.puzzlefeedblind;

import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.portrait;
import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.rScaleInch;
import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.rScaleX;
import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.rScaleY;
import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.roHeight;
import static com.obnevo.puzzlefeedblind.angle.AngleSurfaceView.roWidth;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Root screen object that owns the panes and the shared state they read: the menu slide values,
 * the sync flags and the book lock. Throughout the file, doDraw is set to true whenever visible
 * state changes and is cleared in each draw method, so it acts as a request for another frame.
 */
public class ShopView extends ScreenObject {
    
    /**
     * Source of every catalog list (_catalog, _archive, _set2014 to _set2018, _setChampionships,
     * _downloaded) that updateBooks reads, and of the filter values the filter button checks.
     */
    public MagazineUI _ui;
    
    public ShelfPane mShelfPane;
    public ButtonsPane mButtonsPane;
    public TopPane mTopPane;
    public WaitRefreshAnimation mRefresh;
    
    public boolean IAPReceived;
    /**
     * Set to true offline by synchFolders or syncSet. toolwaitHide hides the wait indicator only
     * once both this flag and syncFoldersDone are true.
     */
    public boolean syncIAPDone;
    /**
     * Set by updateBooks, updateBooksFailed and the offline branch of the sync methods. While it
     * or syncIAPDone is false, ShelfPane.draw keeps showing the wait indicator and starting a
     * sync.
     */
    public boolean syncFoldersDone;
    /**
     * Guard against running updateBooks twice at once. It is cleared at the end of updateBooks
     * even when the rebuild throws, because the trailing bookkeeping sits after the catch.
     */
    public boolean update_in_process;
    
    /**
     * X of the last ACTION_DOWN while the menu is out. On release it is compared with the lift
     * point to tell a tap outside the menu from a drag.
     */
    private float touch_x;
    /**
     * Drag start x and time for the menu fling. Zero means "not yet set": the first ACTION_MOVE
     * fills them in and ACTION_UP resets them.
     */
    private float start_x;
    private long start_t;
    
    /**
     * Combined cover texture built by createTexture on a worker thread. pause and updateBooks
     * delete it and set it to null.
     */
    public CoverTexture mCoversTexture;
    
    /**
     * Exit condition of the polling loop in bookTexturesThread. The loop keeps running until this
     * becomes true.
     */
    public boolean book_texture_interrupted;
    /**
     * Orientation used by the last shelf layout. setVisible compares it with the current portrait
     * flag to decide whether the grid needs laying out again.
     */
    private boolean lastOrientation;
    /**
     * Largest upward scroll of the shelf in pixels. ShelfPane keeps y_offset between -max_scroll
     * and 0. ShelfPane.surfaceChanged recomputes it.
     */
    private float max_scroll;
    /**
     * Re-entry guard for updateLoginTexture, set while a new user picture texture is being built.
     */
    private boolean updatingUserTexture;
    
    /**
     * Each int[4] region here is passed to G.draw. Where the code uses a region for sizes, as in
     * the wall tiling of ShelfPane.draw, element 2 is the width and the negated element 3 is the
     * height.
     */
    public int []_paint = new int[]{688,23,16,-16};
    public int []_wall = new int[]{0,170,100,-100};
    public int []_shadow = new int[]{217,210,8,-2};
    public int []_shadow_v = new int[]{216,196,2,-8};
    public int []_wait_circle = new int[]{465,999,128,-128};
    /**
     * Menu slide distance in pixels. 0 means fully hidden and mButtonsPane.getWidth() means fully
     * shown. relayout places the menu at x = -width + _slide_menu, so a value of half the width
     * shows half the menu.
     */
    public float _slide_menu = 0;
    /**
     * Value of _slide_menu when the current drag began. The drag adds the finger's travel to it.
     * Zero means not yet captured, and ACTION_UP resets it.
     */
    public float _slide_menu_saved = 0;
    /**
     * Pixels added to _slide_menu on each step until the menu reaches 0 or full width. Positive
     * opens, negative closes, and 0 means no automatic slide.
     */
    public float _auto_slide_speed = 0;
    public int []_gp = new int[]{0,1009,107,-107};
    public int []_fb = new int[]{107,509,107,-107};
    public int []_vk = new int[]{214,509,107,-107};
    public int []_ok = new int[]{321, 509,107,-107};
    public int []_bg = new int[]{430, 509,5,-128};
    public int []_auth = new int[]{290,352,108,-101};
            
    /**
     * Preferred height of each menu row before scaling. ButtonsPane.setBounds multiplies it by
     * rScaleInch and shrinks it when the rows would not fit.
     */
    private float _menuButtonHeight = 100;
    /**
     * Static signal to the texture polling thread that some book changed its create or clear flag.
     * The Book setters and ShelfPane.step raise it, and the poller clears it after each pass.
     */
    public static boolean book_texture_changed;
    /**
     * Becomes true after the first pass through updateBooks and then stays true.
     */
    public static boolean first_run;
    /**
     * Asks step to lay the shelf out again. It is raised by setVisible after an orientation change
     * and cleared by ShelfPane.surfaceChanged.
     */
    public boolean doSurfaceChange;
    
    /**
     * Lock held while iterating or rebuilding the book lists and map. Iteration happens on the GL
     * thread in step, draw and findBook, on the polling thread, and inside updateBooks and pause.
     */
    public final Object mSync = new Object();
    
    /**
     * Creates the four panes and attaches them, then restores the saved section and starts the
     * texture poller. The magazines argument is not read here; the books come from _ui in
     * updateBooks.
     */
    public ShopView(MagazineUI ui, ArrayList<MagazineInfo> magazines){
        _ui = ui;
        mShelfPane = new ShelfPane();
        mButtonsPane = new ButtonsPane();
        mTopPane = new TopPane();
        mRefresh = new WaitRefreshAnimation(0,0);
        addObject(mShelfPane);
        addObject(mButtonsPane);
        addObject(mRefresh);
        addObject(mTopPane);
        // Starts without a pending frame; the first touch, step or layout change sets doDraw
        // again.
        doDraw = false;
        
        // Restores the section saved by setShopView under "shopview_mode", with 0 as the default.
        // For 0 nothing happens, because btnMarket starts selected and setShopView returns early.
        // Any other saved mode repoints the shelf list and also ends in setShopView's showHideMenu
        // call.
        mButtonsPane.setShopView(Game.pref.getInt("shopview_mode", 0));
        
        // Started last, so the poller sees mShelfPane already set when it reads mAllBooks.
        bookTexturesThread();
    }
    
    /**
     * Starts one long-lived thread that, every 100 ms, checks book_texture_changed and works
     * through the books' texture flags. Clearing is done inline on this thread; creation is handed
     * to a new thread per book.
     */
    private void bookTexturesThread(){
        new Thread(new Runnable() {

            public void run() {                
                try{
                book_texture_interrupted = false;
                while(!book_texture_interrupted){
                    // The 100 ms sleep is the polling period, so a newly visible cover waits up to
                    // about that long before its texture build starts.
                    Thread.sleep(100);
                    // Does nothing until updateBooks has created the map at least once, or while
                    // no book has changed its flags.
                    if(book_texture_changed && mShelfPane.mAllBooks != null){
                    // Copies the books under the lock and then works on the copy. This keeps the
                    // slow texture work from holding mSync, and stops updateBooks from changing
                    // the map under this loop.
                    ArrayList<Book> books = new ArrayList<>(mShelfPane.mAllBooks.size());
                    synchronized(mSync){
                          for(final Book m : mShelfPane.mAllBooks.values()){
                              books.add(m);
                         }
                    }
                    for(final Book nb : books){
                        // Clear requests run first, so a book that is both cleared and
                        // re-requested in one pass loses its old texture before a new one is
                        // built.
                        if(nb.isTextureClearRequired()){
                            doDraw = true;
                            // The GL texture is deleted only when the game instance and surface
                            // view exist; the Java reference is dropped either way.
                            if(nb.mTexture != null && Game.Instance != null && Game.Instance.mGLSurfaceView != null)
                                Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(nb.mTexture);
                            nb.mTexture = null;
                            nb.setTextureClearRequired(false);
                        }
                        // create_in_progress stops a second worker from starting for the same
                        // book. setTextureCreateRequired resets it when the request is set or
                        // finished.
                        if(!nb.isTextureCreateRequired() || nb.create_in_progress) continue;
                        // Marked before the thread starts, so the next poll pass already skips
                        // this book.
                        nb.create_in_progress = true;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    doDraw = true;
                                    
                                    if(nb.mTexture != null) Game.Instance.mGLSurfaceView.getTextureEngine().
                                            deleteTexture(nb.mTexture);
                                    // The texture is sized from the shelf's current cell width,
                                    // height and scale, so a later layout change needs new
                                    // textures to match.
                                    nb.setTexture(new BookTexture(Game.Instance.mGLSurfaceView.getTextureEngine(),
                                            nb, mShelfPane.bw, mShelfPane.bh, mShelfPane.scale));                                
                                } catch (Exception e) {
                                    Log.e(Game.TAG, e.getMessage(), e);
                                }
                                // Runs after both success and failure. Through the setter, it also
                                // clears create_in_progress and raises book_texture_changed again,
                                // so a failed book is not retried until ShelfPane.step asks for it
                                // once more.
                                nb.setTextureCreateRequired(false);
                            }
                        }).start();
                    }
                    }
                    
                    // Cleared after each pass. While a visible book still lacks a texture,
                    // ShelfPane.step raises the flag again on its next step.
                    book_texture_changed = false;
                }
                } catch (InterruptedException ex) {
                ex.printStackTrace();
                }
            }
        }).start();
    }
    

    /**
     * Turns _slide_menu and the screen size into pane bounds. Example with rScaleInch 1.5: the top
     * bar is 192 px tall, the menu is 900 px wide, and _slide_menu 450 puts the menu at x = -450,
     * half shown. The shelf always spans the full width below the bar, so the menu overlays it.
     */
    private void relayout() {
        float tr = 600;
        
        mTopPane.setBounds(0,0, roWidth, 128 * rScaleInch);
        mButtonsPane.setBounds(-tr * rScaleInch+ _slide_menu, mTopPane.getHeight(), 
                tr * rScaleInch, roHeight - mTopPane.getHeight());
        mShelfPane.setBounds(0, mTopPane.getHeight(), roWidth, roHeight - mTopPane.getHeight());
        // The refresh indicator is a square as tall as the top bar, centred horizontally. Its y is
        // overwritten by ShelfPane while the user pulls down.
        mRefresh.setBounds((roWidth/2) - mTopPane.getHeight()/2, mTopPane.getHeight() - rScaleY * 20,
                mTopPane.getHeight(), mTopPane.getHeight());
    }
    
    
    /**
     * Online, it posts the catalog refresh to the UI thread: the whole shop for year 0, or one
     * year set otherwise. The "if" without braces covers only that runOnUiThread call. Offline, it
     * rebuilds from local lists only when the shelf is empty, then marks both sync steps done so
     * the wait indicator can go.
     */
    public void synchFolders(final int year) {
        if(DBUtil.isOnline(Game.Instance))
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(year==0)DBUtil.shopUpdate();
                else DBUtil.shopSetUpdate(year);
            }
        });
        else{
             // Offline with books already on the shelf, the current lists are kept as they are.
             if(mShelfPane.m_books==null || mShelfPane.m_books.size()==0){
                updateBooks();
              }
                syncFoldersDone = true;
                syncIAPDone = true;
                ToolWait.hide();
        }
    }
    /**
     * Same as synchFolders, except that online it always refreshes the given year set.
     */
    public void syncSet(final int year) {
        if(DBUtil.isOnline(Game.Instance))
        Game.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                DBUtil.shopSetUpdate(year);
            }
        });
        else{
             if(mShelfPane.m_books==null || mShelfPane.m_books.size()==0){
                updateBooks();
              }
                syncFoldersDone = true;
                syncIAPDone = true;
                ToolWait.hide();
        }
    }
    
    /**
     * Static helper reached through Game.mMagazineUI. Any exception, such as the UI or view not
     * existing yet, is swallowed, and the indicator then stays as it was.
     */
    public static void toolwaitHide(){
        try{
        ShopView view = Game.mMagazineUI.mShopView;
        if(view.syncFoldersDone && view.syncIAPDone){
            ToolWait.hide();
        }
        }catch(Exception e){}
    }

    /**
     * Builds the combined cover texture once the maximum GL texture size is known, that is, once
     * MAX_TEXTURE_SIZE is non-zero. preparing rejects calls while a build is running. The worker
     * deletes the previous texture, builds a new one from the current shelf list, hides the wait
     * indicator and asks for a redraw.
     */
    private void createTexture(final int w, final int h) {
        if(AngleSurfaceView.MAX_TEXTURE_SIZE == 0) return;
        if(preparing) return;
        preparing = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(mCoversTexture!=null){
                    Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mCoversTexture);
                    mCoversTexture = null;
                }
                mCoversTexture = new CoverTexture(Game.Instance.mGLSurfaceView.getTextureEngine(),
                        mShelfPane.m_books, mShelfPane.scale);
                if(ToolWait.mInstance.isVisible()) ToolWait.hide();
                // Reset only after the build, so a call made during the build is dropped rather
                // than queued.
                preparing = false;
                doDraw = true;
            }
        }).start();
    }

    /**
     * Opens a book unless its min_version is newer than Game.mVersion; in that case an info dialog
     * is posted to the UI thread instead.
     */
    public void loadMagazine(final Book book) {
        final MagazineInfo value = book._mi;

        if (value.min_version > Game.mVersion) {
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                            Game.r.getString(R.string.info));
                }
            });
            return;
        }

        // The second argument is the negation of Game.isRu(), unlike the popup's paid branch,
        // which always passes true.
        _ui.loadMagazine(value, !Game.isRu());
    }
    
    /**
     * Frees GL resources when the screen pauses. The cover and user picture textures are deleted
     * at once. Books on the current shelf are only flagged, so the polling thread deletes their
     * textures on its next pass.
     */
    public void pause(){
        if(mCoversTexture!=null){
                Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mCoversTexture);
            mCoversTexture = null;
        }
        synchronized (mSync){
        // Only the current section's books are flagged; books in other lists keep their textures.
        for(Book b : mShelfPane.m_books) b.setTextureClearRequired(true);
        }
        if(mButtonsPane.btnLogin.mUserPicTexture!=null){
            Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mButtonsPane.btnLogin.mUserPicTexture);
            mButtonsPane.btnLogin.mUserPicTexture = null;
        }
    }
    
    public void resume(){
    
    }

    /**
     * Adds a new Book to the archive list only. It does not go into mAllBooks, and the shelf is
     * not laid out again here.
     */
    public void addBookToArchive(MagazineInfo mi) {
        mShelfPane.mArchiveBooks.add(new Book(mi));
    }
    
    public void updateBooks(){
        updateBooks(true);
    }
    /**
     * Lets the shelf be built from whatever lists are at hand after a failed refresh.
     * syncFoldersDone is set before updateBooks, and toolwaitHide afterwards still waits for
     * syncIAPDone.
     */
    public void updateBooksFailed(){
        Game.bill.setup();
        syncFoldersDone = true;
        updateBooks();
        toolwaitHide();
    }
    
    

    /**
     * Rebuilds the shelf lists from _ui. With reload set, every Book and texture is replaced;
     * without it, existing Book objects are reused by id and regrouped. It returns false when
     * skipped and true otherwise, including when the rebuild throws and the catch logs it.
     */
    public boolean updateBooks(boolean reload) {
        try {
            // A tap on a book during a pull-to-refresh sets this flag, so the refresh's own call
            // is skipped once. That return comes before the trailing bookkeeping, so
            // syncFoldersDone and the wait indicator are left as they are.
            if(manual_update_interrupt){
                manual_update_interrupt = false;
                return false;
            }
        if(update_in_process) return false;
        update_in_process = true;
        ToolWait.setText(Game.r.getString(R.string.open_market));
        // Refreshes the _ui lists first, so the loops below read the new catalog.
        _ui.updateCatalog();
        synchronized (mSync) {
            if(reload){
            // Deletes every old GL texture before dropping the map; otherwise, those textures
            // would no longer be reachable from any Book.
            if(mShelfPane.mAllBooks!=null){
                for(Book ob : mShelfPane.mAllBooks.values()){
                    if(ob.mTexture != null) Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(ob.mTexture);
                    ob.mTexture = null;
                }
                mShelfPane.mAllBooks.clear();
            }
            // Initial capacity is the sum of the seven lists below; championship and downloaded
            // entries may make the map grow past it.
            mShelfPane.mAllBooks = new HashMap<>(
                    _ui._catalog.size() + 
                    _ui._archive.size() + 
                    _ui._set2014.size() +
                    _ui._set2015.size() +
                    _ui._set2016.size() +
                    _ui._set2017.size() +
                    _ui._set2018.size());
            mShelfPane.mShopBooks.clear();
            
            mShelfPane.mSet2014Books.clear();
            mShelfPane.mSet2015Books.clear();
            mShelfPane.mSet2016Books.clear();
            mShelfPane.mSet2017Books.clear();
            mShelfPane.mSet2018Books.clear();
            mShelfPane.mSetChampionshipBooks.clear();
            mShelfPane.mArchiveBooks.clear();
            mShelfPane.mDownloadedBooks.clear();
            
            
            // Each list gets its own Book objects and puts them into the map by id. When an id
            // appears in more than one of these lists, a later put replaces the map entry, while
            // the earlier list keeps its own separate Book.
            for(MagazineInfo m :  _ui._catalog){
                Book nb = new Book(m);
                mShelfPane.mShopBooks.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m :  _ui._set2014){
                Book nb = new Book(m);
                mShelfPane.mSet2014Books.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m :  _ui._set2015){
                Book nb = new Book(m);
                mShelfPane.mSet2015Books.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m :  _ui._set2016){
                Book nb = new Book(m);
                mShelfPane.mSet2016Books.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m :  _ui._set2017){
                Book nb = new Book(m);
                mShelfPane.mSet2017Books.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m :  _ui._set2018){
                Book nb = new Book(m);
                mShelfPane.mSet2018Books.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            
            for(MagazineInfo m : _ui._archive) {
                Book nb = new Book(m);
                mShelfPane.mArchiveBooks.add(nb);
                mShelfPane.mAllBooks.put(m.id, nb);
            }
            // Championship and downloaded entries reuse a Book already in the map for the same id,
            // so they share its texture and flags with that section.
            for(MagazineInfo m : _ui._setChampionships) {
                if(mShelfPane.mAllBooks.containsKey(m.id)){
                    mShelfPane.mSetChampionshipBooks.add(mShelfPane.mAllBooks.get(m.id));
                }else{
                    Book nb = new Book(m);
                    mShelfPane.mSetChampionshipBooks.add(nb);
                    mShelfPane.mAllBooks.put(m.id, nb);
                }
            }
            
            // Downloaded entries with an id not seen above get their own Book, which is also put
            // into mAllBooks.
            for(MagazineInfo m : _ui._downloaded) {
                Book nb = null;
                if(mShelfPane.mAllBooks.containsKey(m.id)){
                    nb = mShelfPane.mAllBooks.get(m.id);
                }else{
                     nb = new Book(m);
                     mShelfPane.mAllBooks.put(m.id, nb);
                }
                mShelfPane.mDownloadedBooks.add(nb);
            }
            }else{
                mShelfPane.mShopBooks.clear();
                mShelfPane.mArchiveBooks.clear();
                mShelfPane.mDownloadedBooks.clear();
                mShelfPane.mSet2014Books.clear();
                mShelfPane.mSet2015Books.clear();
                mShelfPane.mSet2016Books.clear();
                mShelfPane.mSet2017Books.clear();
                mShelfPane.mSet2018Books.clear();
                mShelfPane.mSetChampionshipBooks.clear();
                
                for(MagazineInfo m :  _ui._catalog){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mShopBooks.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m :  _ui._set2014){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSet2014Books.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m :  _ui._set2015){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSet2015Books.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m :  _ui._set2016){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSet2016Books.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m :  _ui._set2017){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSet2017Books.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m :  _ui._set2018){
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSet2018Books.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m : _ui._setChampionships) {
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mSetChampionshipBooks.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m : _ui._archive) {
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mArchiveBooks.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
                
                for(MagazineInfo m : _ui._downloaded) {
                    if(mShelfPane.mAllBooks.containsKey(m.id)){
                        mShelfPane.mDownloadedBooks.add(mShelfPane.mAllBooks.get(m.id));
                    }
                }
            }
            // Points the shelf at the selected section's list, checking buttons in this fixed
            // order. The market list is the fallback, and the grid is then laid out again for the
            // new list.
            if(mButtonsPane.btnDownloaded.selected){
                mShelfPane.m_books = mShelfPane.mDownloadedBooks;
            }else
            if(mButtonsPane.btnArchive.selected){
                mShelfPane.m_books = mShelfPane.mArchiveBooks;
            }else
            if(mButtonsPane.btnSet2014.selected){
                mShelfPane.m_books = mShelfPane.mSet2014Books;
            }else
            if(mButtonsPane.btnSet2015.selected){
                mShelfPane.m_books = mShelfPane.mSet2015Books;
            }else
            if(mButtonsPane.btnSet2016.selected){
                mShelfPane.m_books = mShelfPane.mSet2016Books;
            }else
            if(mButtonsPane.btnSet2017.selected){
                mShelfPane.m_books = mShelfPane.mSet2017Books;
            }else
            if(mButtonsPane.btnSet2018.selected){
                mShelfPane.m_books = mShelfPane.mSet2018Books;
            }else
            if(mButtonsPane.btnChampionships.selected){
                mShelfPane.m_books = mShelfPane.mSetChampionshipBooks;
            } else mShelfPane.m_books = mShelfPane.mShopBooks;
            mShelfPane.surfaceChanged();
        }
        
        // Reports empty shop and archive lists once they are rebuilt; see checkDownloadedData for
        // when the dialog appears.
        checkDownloadedData(mShelfPane.mShopBooks.size(), mShelfPane.mArchiveBooks.size());
        
        if(mCoversTexture!=null){
            Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mCoversTexture);
            mCoversTexture = null;
       }
       Game.bill.setup();
        }catch(Exception e){Log.e(Game.TAG, e.getMessage(), e);}
            // Runs after every pass that got past the two early returns, including one that threw:
            // the folder sync is marked done, the manual refresh ends, and the in-process guard is
            // released.
            syncFoldersDone = true;
            manual_update = false;
            toolwaitHide();
            if(!first_run) first_run = true;
            update_in_process = false;
        return true;
    }

    /**
     * On becoming visible, it asks step for a shelf layout when the orientation differs from the
     * one used at the last layout. For example, a view laid out in portrait and shown again in
     * landscape is laid out again on its next step.
     */
    @Override
    public void setVisible(boolean vis) {
        super.setVisible(vis);
        doSurfaceChange = vis && lastOrientation != portrait && mShelfPane != null;
    }    
    
    /**
     * Bounds are set before super.added, so the children already have their sizes when they are
     * attached.
     */
    @Override
    public void added() {
        relayout();
        super.added();
    }
    
    @Override
    public void draw(GL10 gl) {
        // Probes NPOT texture support once, on the first draw, when a GL context is available. The
        // flag lives on PageScreen and is shared with it.
        if(!PageScreen._npotCall) {PageScreen._npotCall = true; G.isNPOTSupported = 
                G.isNPOTSupported(gl);}
            // Cleared before the children draw, so a child that still needs frames, such as a book
            // waiting for its texture, can set it again.
            doDraw = false;
            super.draw(gl);
    }
    
    /**
     * Handles the menu drag at screen level before passing the event on. A touch-down near the
     * left edge opens a drag. While the menu is out, release decides between snapping open,
     * snapping shut or closing on a tap outside, and a move inside the menu's width drags it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doDraw = true;
        // When closed, only a touch-down in the leftmost tenth of the screen and below the top bar
        // starts a drag; on a 1080 px wide screen that means x < 108. The 0.1 value marks the menu
        // as being grabbed without visibly moving it.
        if(_slide_menu == 0 && event.getAction() == MotionEvent.ACTION_DOWN){
            // a touch near the left edge starts pulling out the menu
            if(event.getX() < roWidth * 0.1f && event.getY() > mTopPane.getHeight()) _slide_menu = 0.1f;
        }else if(_slide_menu != 0){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                touch_x = event.getX();
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                // Base auto-slide speed; the checks below only pick its sign, or return early on a
                // tap outside.
                _auto_slide_speed = 50 * rScaleX;
                // Fling speed in pixels per millisecond since the drag started. With no move
                // events, start_x and start_t are 0, so the speed is about x divided by the
                // current time, close to 0. A plain tap at the edge therefore counts as "under
                // half open" and slides shut.
                float speed = (event.getX() - start_x) / (System.currentTimeMillis() - start_t);
                start_t = 0;
                start_x = 0;
                _slide_menu_saved = 0;
                // A fling faster than 3 px/ms decides the direction by its sign. Without one, a
                // menu less than half out closes, and a menu at least half out opens the rest of
                // the way.
                if(Math.abs(speed) > 3){
                    _auto_slide_speed = speed < 0 ? -_auto_slide_speed : _auto_slide_speed;
                }else if(_slide_menu < mButtonsPane.getWidth() / 2){
                    _auto_slide_speed = -_auto_slide_speed;
                }else if(event.getX() > mButtonsPane.getWidth() 
                        && Math.abs(touch_x - event.getX()) < 20 * rScaleInch){
                    showHideMenu();
                    return true;
                }
                // Within 5 px of fully open, the menu snaps to full width and any auto-slide
                // stops.
                if(mButtonsPane.getWidth() - _slide_menu < 5){
                    if(_slide_menu < mButtonsPane.getWidth() / 2) _slide_menu = 0;
                    else _slide_menu = mButtonsPane.getWidth();
                    _auto_slide_speed = 0;
                }
                relayout();
                mShelfPane.surfaceChanged();
            }else if(event.getAction() == MotionEvent.ACTION_MOVE && event.getX() < mButtonsPane.getWidth()){
                if(start_t == 0) start_t = System.currentTimeMillis();
                if(start_x == 0) start_x = event.getX();
                if(_slide_menu_saved == 0) _slide_menu_saved = _slide_menu;
                _slide_menu = event.getX() + _slide_menu_saved - start_x;
                if(_slide_menu > mButtonsPane.getWidth()) _slide_menu = mButtonsPane.getWidth();
                relayout();
                mShelfPane.surfaceChanged();
            }
        }
        // Always passed on to the children, so the shelf also sees touches used for the menu; the
        // shelf ignores them while the menu is part way out.
        return super.onTouchEvent(event);
    }
    
    /**
     * Moves the menu by _auto_slide_speed on each step, not scaled by delta, and snaps it to 0 or
     * full width at the ends. Example: a 900 px menu at speed 75 opens from 0 in 12 steps.
     */
    @Override
    public void step(float delta) {
        if(_auto_slide_speed != 0){
            _slide_menu += _auto_slide_speed;
            if(mButtonsPane.getWidth() - _slide_menu < 1){
                _slide_menu = mButtonsPane.getWidth();
                _auto_slide_speed = 0;
            }else if(_slide_menu < 1){
                _slide_menu = 0;
                _auto_slide_speed = 0;
            }
            relayout();
            mShelfPane.surfaceChanged();
            doDraw = true;
        }
        // Handles the layout request raised by setVisible; ShelfPane.surfaceChanged clears the
        // flag.
        if(doSurfaceChange && mShelfPane != null) mShelfPane.surfaceChanged();
        super.step(delta);
    }
    
    @Override
    public void surfaceChanged() {
        // Skips relayout while hidden or not attached; the children still get the call through
        // super.
        if(isVisible() && getParent() != null){
            relayout();
        }
            super.surfaceChanged();
    }
    
    /**
     * Also true for the 0.1 grab marker set by a touch at the left edge, before the menu has
     * visibly moved.
     */
    public boolean isMenuVisible(){
        return _slide_menu>0;
    }
    
    /**
     * Toggles the menu only by setting the auto-slide direction: open when hidden, closed when
     * out. step does the actual movement.
     */
    public void showHideMenu() {
        _auto_slide_speed = 50* rScaleX;
        if (_slide_menu>0) {
            _auto_slide_speed = -_auto_slide_speed;
        }
    }
    
    /**
     * Scrolling grid of covers for the current section, with a popup menu per book and the
     * pull-to-refresh gesture. y_offset is the vertical scroll, from 0 at the top down to
     * -max_scroll. Book positions from surfaceChanged are in shelf coordinates, and y_offset is
     * added when hit testing and drawing.
     */
    public class ShelfPane extends ScreenObject {
        
        public float _fps = 0;
        public AngleString aFps;
        public int _fps_val;
        public int _fps_tries;
        public AngleVector mStartPos = new AngleVector();
        
        /**
         * True between touch-down and touch-up; while it is set, step leaves the refresh indicator
         * where the finger put it.
         */
        private boolean mouse_down;
        /**
         * y_saved is the finger's y at touch-down; y_offset moves by the finger's travel from
         * there. y_shift is not read in the code shown.
         */
        private float y_saved;
        private float y_offset;
        private float y_shift;
        /**
         * Gap between rows; surfaceChanged replaces this starting value with border_width.
         */
        public float book_spacing_height = 0.3f;
        
        /**
         * Points at one of the section lists below; it is never a copy. isShopView relies on this
         * and compares by identity.
         */
        public ArrayList<Book>m_books;
        public ArrayList<Book>mShopBooks = new ArrayList<>();
        
        public ArrayList<Book>mSet2014Books = new ArrayList<>();
        public ArrayList<Book>mSet2015Books = new ArrayList<>();
        public ArrayList<Book>mSet2016Books = new ArrayList<>();
        public ArrayList<Book>mSet2017Books = new ArrayList<>();
        public ArrayList<Book>mSet2018Books = new ArrayList<>();
        public ArrayList<Book>mSetChampionshipBooks = new ArrayList<>();
        
        public ArrayList<Book>mArchiveBooks = new ArrayList<>();
        public ArrayList<Book>mDownloadedBooks = new ArrayList<>();
        /**
         * All books by magazine id. It is null until the first reloading updateBooks, and the
         * poller and the regroup path depend on it.
         */
        public HashMap<Integer, Book>mAllBooks;
        public int _rows=0;
        public int _cols=0;
        /**
         * Cell width and height in pixels from surfaceChanged; bw == 0 means no layout has run
         * yet.
         */
        public float bw;
        public float bh;
        public int[]_book_bg_l = new int[]{681,30,12,-12};
        public int[]_book_bg_m = new int[]{705,30,12,-12};
        public int[]_book_bg_r = new int[]{723,30,12,-12};
        private float scale;
        private float border_width;
        private int _visibleRows;
        /**
         * mStartPos and mStartTime mark where and when a gesture began, and are used for the fling
         * speed on release.
         */
        private long mStartTime;
        private float y_sub_offset;
        
        public RectF rShadow;
            
        public PopUpMenuElement mMenuBuy;
        public PopUpMenuElement mMenuOpen;
        public PopUpMenuElement mMenuArchive;
        /**
         * Fling speed in pixels per step; step applies it while no drag is in progress and decays
         * it.
         */
        private float mSpeed;
        private float mMagnetSpeed;     
        private float y_saved_offset;
        private boolean move_in_progress;
        /**
         * Book under the finger at touch-down. It is dropped once the finger has moved more than
         * 40 px.
         */
        private Book mClickBook;
        /**
         * Book the popup currently acts on; the shared listener reads it when an item is pressed,
         * not when the menu is built.
         */
        public Book mPopupBook;
        private AngleVector mClickPosition = new AngleVector();
        private long mClickTime;
        public PopUpMenuElement mMenuDelete;
        
        /**
         * Shows the Buy, Open, Archive and Delete popup beside a book. The four elements and their
         * shared listener are created on the first call and reused later.
         */
        private void displayPopupMenu(Book book){
            if(mMenuBuy==null){
                IPressButton listener = new IPressButton() {
                    @Override
                    public void itemPressed(int id, SButton button) {
                        // Item ids: 1 buys through Game.bill; 2 opens a free book through
                        // loadMagazine, or otherwise hands it to _ui with true; 3 archives the
                        // magazine, marks it for loading again and regroups the lists; 4 deletes
                        // its data folder under the app folder, regroups, and stores
                        // "<id>_deleted" = 1 in preferences. Every id hides the popup afterwards.
                        switch(id){
                            case 1:
                                Game.bill.buyMagazine(mPopupBook._mi);
                                break;
                            case 2:
                                if(mPopupBook.isFreeToOpen()) loadMagazine(mPopupBook);
                                else _ui.loadMagazine(mPopupBook._mi, true);
                                break;
                            case 3:
                                Magazine.doArchiveMagazine("" + mPopupBook._mi.id,
                                Game.Instance.getSharedPreferences("" + mPopupBook._mi.id, 0), 
                                mPopupBook._mi.cover);
                                mPopupBook._mi.should_load = true;
                                // Regroups without reloading, so existing Book objects and
                                // textures survive the archive.
                                updateBooks(false);
                                break;
                            case 4:
                                String path = DBUtil.appFolder(Game.Instance) + File.separator + 
                                    ".data/" + Game.lang +"/" + mPopupBook._mi.id;
                                DBUtil.deleteRecursive(new File(path));
                                updateBooks(false);
                                SharedPreferences.Editor edit = Game.pref.edit();
                                edit.putInt(mPopupBook._mi.id + "_deleted", 1);
                                edit.apply();
                                break;
                        }
                        hidePopup();
                    }
                };
                // The float triples are the colour of the stripe PopUpMenuElement draws at its
                // left edge.
                mMenuBuy = new PopUpMenuElement(1, Game.r.getString(R.string.purchase), this, listener, new float[]{0,0.584f,0.53f});
                mMenuOpen = new PopUpMenuElement(2, Game.r.getString(R.string.open), this, listener, new float[]{0.96f,0.76f,0.22f});
                mMenuArchive = new PopUpMenuElement(3, Game.r.getString(R.string.to_archive), this, listener, new float[]{0.96f,0.26f,0.26f});
                mMenuDelete = new PopUpMenuElement(4, Game.r.getString(R.string.delete), this, listener, new float[]{0.96f,0.0f,0.0f});
                addObject(mMenuBuy);
                addObject(mMenuOpen);
                addObject(mMenuArchive);
                addObject(mMenuDelete);
            }
            
            mPopupBook = book;
            // The Open item reads "download and open" when the magazine's data still has to be
            // loaded.
            if(mPopupBook._mi.should_load)mMenuOpen.setText(Game.r.getString(R.string.download_open));
            else
                mMenuOpen.setText(Game.r.getString(R.string.open));
            
            mMenuBuy.setVisible(true);
            mMenuOpen.setVisible(true);
            mMenuArchive.setVisible(true);
            mMenuDelete.setVisible(true);
            
            // The menu opens 90% of the way down the book and 20*rScaleX to the right of its left
            // edge. Each row is 70*rScaleInch high, and the width fits the longer of the Open and
            // Archive labels plus 50*rScaleInch.
            float px = book.y + y_offset + bh * 0.9f;
            float dx = book.x() + 20 * rScaleX;
            float dw = 70 * rScaleInch;
            float ww = Math.max(mMenuOpen.aText.getWidth(), mMenuArchive.aText.getWidth()) + 50 * rScaleInch;
            float lines = 3;
            // Keeps the menu on screen horizontally. With a screen 1080 wide, ww 400 and
            // rScaleInch 1, a menu at dx 800 moves to 1080 - 400 - 20 = 660.
            if(dx + ww > roWidth) dx = roWidth - ww - 20 * rScaleInch;
            // Books that are free to open get two rows, Open and then Archive or Delete, with no
            // Buy row. This branch checks for vertical overflow against the screen height, while
            // the paid branch checks against the shelf height.
            if(mPopupBook.isFreeToOpen()){
                 lines = 2;
                 if(px+dw*lines > AngleSurfaceView.roHeight) px = roHeight - dw * lines - 20 * rScaleInch;
                 mMenuBuy.setVisible(false);
                 mMenuOpen.setBounds(dx, px, ww, dw);
                 mMenuArchive.setBounds(dx, mMenuOpen.y() + mMenuOpen.height, ww, dw);
                 // Archive and Delete share one slot; the visibility rules at the end of this
                 // method let only one of them show.
                 mMenuDelete.setBounds(dx, mMenuOpen.y() + mMenuOpen.height, ww, dw);
            }else{            
                if(px+dw*lines > this.getHeight()) px = this.getHeight() - dw * lines - 20 * rScaleInch;           
                mMenuBuy.setBounds(dx, px, ww ,dw);
                mMenuOpen.setBounds(dx, mMenuBuy.y() + mMenuBuy.height, ww, dw);
                mMenuArchive.setBounds(dx, mMenuOpen.y() + mMenuOpen.height, ww, dw);
                mMenuDelete.setBounds(dx, mMenuOpen.y() + mMenuOpen.height, ww, dw);
                // Payment-only magazines hide Open, and Archive or Delete moves up directly under
                // Buy, again in two rows.
                if(mPopupBook._mi.isPaymentOnly()){
                    lines = 2;
                    if(px+dw*lines > this.getHeight()) px = this.getHeight() - dw * lines - 20 * rScaleInch;
                    mMenuOpen.setVisible(false);
                    mMenuArchive.setBounds(dx, mMenuBuy.y() + mMenuBuy.height, ww, dw);
                    mMenuDelete.setBounds(dx, mMenuBuy.y() + mMenuBuy.height, ww, dw);
                }
            }
            // In the archive section, Delete takes Archive's place. In every other section,
            // Archive shows and Delete stays hidden.
            if(mButtonsPane.btnArchive.selected) mMenuArchive.setVisible(false);
            mMenuDelete.setVisible(!mMenuArchive.isVisible());
            // rShadow is used as x, y, width and height rather than as edges; draw reads right and
            // bottom as the size.
            rShadow = new RectF(dx, px, ww,dw * lines);
        }
        
        /**
         * True while a popup is open, judged by rShadow together with the Archive or Open item
         * being shown.
         */
        private boolean isPopUpVisible(){
            return rShadow != null && mMenuArchive != null && (mMenuArchive.isVisible() ||
                    mMenuOpen.isVisible());
        }
        
        private void hidePopup(){
            mMenuBuy.setVisible(false);
            mMenuOpen.setVisible(false);
            mMenuArchive.setVisible(false);
            mMenuDelete.setVisible(false);
            rShadow = null;
        }

        /**
         * Identity check on the list reference; a shelf showing a copy of the shop list would not
         * count.
         */
        public boolean isShopView() {
            return m_books == mShopBooks;
        }
        
        public ShelfPane(){
            aFps = new AngleString(Game.mainFont, "", 0, 0, 1);
            aFps.color(0, 0, 0, 1);
            m_books = mShopBooks;
        }
        
        /**
         * Returns the first book whose cell, shifted by the scroll offset, strictly contains the
         * point, or null. It locks mSync because the list may be rebuilt on another thread.
         */
        private Book findBook(float x, float y){
            synchronized(mSync){
        for(Book b : m_books){
            if(x > b.x && x < b.x + bw && y > b.y() + y_offset &&
                    y < b.y() + y_offset + bh){
                return b;
            }
        }
            }
        return null;
        }
        
        
        
        
        /**
         * Children, namely the popup items, get the touch first. Any other touch closes an open
         * popup and then goes to the tap, fling and pull-to-refresh handling below. It always
         * returns true.
         */
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if(super.onTouchEvent(event)) return true;
            if(isPopUpVisible()) hidePopup();
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                mClickPosition.set(event.getX(), event.getY());
                mClickTime = System.currentTimeMillis();
                
                y_saved = event.getY();
                y_saved_offset = y_offset;
                mStartPos.set(event.getX(), event.getY());
                mStartTime = System.currentTimeMillis();
                move_in_progress = true;
                mouse_down = true;
                mClickBook = findBook(event.getX(), event.getY());
                
                if(mClickBook!=null) {
                    float dx =  (event.getX() - mClickBook.x) / bw;
                    float dy = (event.getY() - mClickBook.y - y_offset) / bh;
                    // The bottom-right corner of a cover, right of 70% of the width and below 82%
                    // of the height, is the menu hotspot, and only for books with a cover path.
                    // Example: bw 300 and bh 500, touched 250 px right and 450 px down, gives 0.83
                    // and 0.9, which opens the popup.
                    if(dx>0.7f && dy >0.82f && mClickBook.path!=null)
                        mClickBook.menu_pressed = true;
                    else
                        mClickBook.pressed = true;
                }
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                mouse_down = false;
                // Touches are ignored while the menu is part way out, so a menu drag does not also
                // tap a book.
                if(_slide_menu>0 && _slide_menu<mButtonsPane.getWidth()){
                    return true;
                }
                boolean menu_pressed = false;
                if(mClickBook!=null) {
                    menu_pressed = mClickBook.menu_pressed;
                    mClickBook.pressed = false;
                    mClickBook.menu_pressed = false;
                    // Moving more than 40 px drops the tapped book. A release between 40 and 50 px
                    // then still counts as a tap but does nothing.
                    if(mClickPosition.distance(event.getX(), event.getY())>40) mClickBook = null;
                }
                float dist = mClickPosition.distance(event.getX(), event.getY());
                long time = System.currentTimeMillis() - mClickTime;
                // Under 50 px of travel is a tap. Free books open on a tap shorter than 500 ms and
                // show BuyOpenDialog on a longer press; other books show the dialog only when
                // released within 1200 ms.
                if(dist<50){
                    if(mClickBook!=null){
                        // A tap on a book during a manual refresh makes the refresh's next
                        // updateBooks call return at once, so the shelf is not rebuilt under the
                        // book being opened.
                        if(manual_update) {
                            manual_update = false;
                            manual_update_interrupt = true;
                        }
                        if(menu_pressed){
                            displayPopupMenu(mClickBook);
                        }else{
                        if(mClickBook.isFreeToOpen()){
                            if(time<500){
                                loadMagazine(mClickBook);
                            }else{
                                 float cy = mClickBook.y() + y_offset + ry();
                                // The dialog gets the cover's rectangle in screen coordinates,
                                // with the pane's rx() and ry() and the scroll offset added to the
                                // book's position.
                                BuyOpenDialog.show(mClickBook, new int[]{(int) (mClickBook.x() + rx()), (int) cy, 
                                    (int) bw ,(int) bh});
                            }
                        }else
                            if(time<1200){
                                float cy = mClickBook.y() + y_offset + ry();
                                BuyOpenDialog.show(mClickBook, new int[]{(int) (mClickBook.x() + rx()), (int) cy, 
                                    (int) bw ,(int) bh});}
                        }
                        mClickBook = null;
                    }
                    return true;
                }else{
                    move_in_progress = false;
                    // Fling speed is the vertical travel divided by the gesture time, times 10.
                    // For example, 300 px in 150 ms gives 20 px per step. A flick in the same
                    // direction adds to the running speed and a reverse flick replaces it.
                    // Gestures of 500 ms or more stop the scroll.
                    int dir = mStartPos.mY > event.getY() ? -1 : 1;
                    dist = mStartPos.distance(mStartPos.mX, event.getY());
                    long t = System.currentTimeMillis() - mStartTime;
                    if(t<500){
                        float speed = dir * dist / t * 10;
                        if((mSpeed>0 && speed<0) || (mSpeed<0 && speed>0)) mSpeed = speed;
                        else mSpeed += speed;
                    }else mSpeed = 0;
                    // Pull-to-refresh fires when the indicator was dragged below its own height.
                    // In the 2016 set with fewer than 200 books, it refreshes that year;
                    // otherwise, it refreshes the whole shop.
                    if(!manual_update && mRefresh.isVisible()){
                        if(mRefresh.y > mRefresh.getHeight()){
                            mRefresh.start();
                            manual_update = true;
                            int year = 0;
                            if(mButtonsPane.btnSet2016.selected && mShelfPane.mSet2016Books.size() < 200) year = 2016;
                            synchFolders(year);
                        }
                    }
                }
            }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                if(mClickBook!=null) {                    
                    float dist = mClickPosition.distance(event.getX(), event.getY());
                }
                if(_slide_menu>0 && _slide_menu<mButtonsPane.getWidth()){
                    return true;
                }
                // Scroll follows the finger from the offset at touch-down. A positive result is an
                // overscroll at the top, which reveals the refresh indicator.
                y_offset = y_saved_offset + (event.getY() - y_saved);
                if(y_offset>0){
                    if(!mRefresh.isVisible()){
                        mRefresh.setVisible(true);
                        mRefresh.stop();
                    }
                    // The indicator moves slower than the finger: y = sqrt(pull * 50), so a 200 px
                    // pull places it at 100 px.
                    y_sub_offset = (float) Math.sqrt(y_offset * 50);
                    mRefresh.y = y_sub_offset;
                }
                // Clamped only after the indicator has used the overscroll, so the grid itself
                // never moves past its top or bottom.
                y_offset = y_offset > 0 ? 0 : y_offset;
                y_offset = y_offset < -max_scroll ? -max_scroll : y_offset;
            }
            doDraw = true;
            return true;
        }
        
        /**
         * Number of rows scrolled past, rounded up. Example: a row pitch of 500 and y_offset -1200
         * give ceil(2.4) = 3.
         */
        public int currentRow(){
            return (int)Math.ceil(-y_offset / (bh + book_spacing_height));
        }

        /**
         * Lays out the grid for the current list. Columns depend on orientation and screen size in
         * inches: portrait goes from 1 column under 3 inches to 4 at 9 or more, and landscape from
         * 2 to 6 at 8 or more. The width left after 1.5% borders is split evenly, and each cell
         * keeps the 338 by 565 proportion.
         */
        @Override
        public void surfaceChanged() {
            doSurfaceChange = false;
            doDraw = true;
            border_width = getWidth() * 0.015f;
            
            if(portrait){
                if(Game.diagonalInches < 3) _cols = 1;
                else if(Game.diagonalInches < 7) _cols = 2;
                 else if(Game.diagonalInches < 9) _cols = 3;
                else _cols = 4;
            }else{
                if(Game.diagonalInches < 3) _cols = 2;
                else if(Game.diagonalInches < 6) _cols = 3;
                else if(Game.diagonalInches < 8) _cols = 4;
                else _cols = 6;
            }
            
            // Recorded here, so setVisible can tell later whether the orientation changed since
            // this layout.
            lastOrientation = portrait;
            // Example: width 1080 gives a border of 16.2; with 2 columns, bw = (1080 - 48.6) / 2 =
            // 515.7, scale = 1.526 and bh = 862.
            bw = (getWidth() - border_width * (_cols + 1))/  _cols;
            scale = bw / 338;
            bh = scale * 565;
            book_spacing_height = border_width;
            // Rows round up, so a partly filled last row counts.
            _rows = (int)Math.ceil((float)m_books.size()/_cols);
            _visibleRows = (int) Math.ceil(getHeight()/(bh + book_spacing_height));
            // Allows one extra row of scroll beyond the visible rows, and never less than 0.
            // Example: 10 books in 2 columns is 5 rows; a height of 1600 with a pitch of 878 gives
            // 2 visible rows, so max_scroll = 4 * 878 = 3512.
            max_scroll = Math.max(0, (_rows - _visibleRows + 1)*(bh + book_spacing_height));
            
            for(int row = 0; row < _rows; ++row){
                for(int col = 0; col < _cols; ++col){
                    // Books are placed in row-major order; a grid cell past the end of the list
                    // stays empty.
                    if(row * _cols + col < m_books.size()){
                        Book b = m_books.get(row * _cols + col);
                        b.x = border_width + col *(bw + border_width);
                        b.y = book_spacing_height + row * (bh + book_spacing_height);
                        b.w = bw;
                        b.h = bh;
                    }
                }
            }
            super.surfaceChanged();
        }
        
        /**
         * Per-step update: applies the fling, retracts the refresh indicator once the finger is
         * up, fades covers in, and flags books for texture creation or clearing by their on-screen
         * position.
         */
        @Override
        public void step(float delta) {            
            float time_pop = bh + book_spacing_height;
            int row = (int)Math.ceil(Math.abs(y_offset % time_pop));
            
            mMagnetSpeed = 0;
            if(mSpeed!=0){
                doDraw = true;
                // The offset does not move while the finger is still down, but the speed still
                // decays.
                if(!move_in_progress)y_offset += mSpeed;
                if(y_offset>0) {
                    y_offset = 0;
                    mSpeed = 0;
                }else if(y_offset<-max_scroll ){
                    y_offset = -max_scroll;
                    mSpeed = 0;
                }
                // Each step keeps 97% of the speed, and below 0.01 it stops. A speed of 20 falls
                // to about 0.95 after 100 steps.
                mSpeed *= 0.97f;
                if(Math.abs(mSpeed)<=0.01) mSpeed=0;
            }
            
            if(!mouse_down && mRefresh.isVisible()){
                float part = mRefresh.getHeight()/10;
                // During a manual refresh, the indicator slides up a tenth of its height per step
                // and stops just below its own height. Otherwise, it slides all the way up and is
                // hidden and stopped once above 0.
                if(manual_update && mRefresh.y > mRefresh.getHeight()+part)
                    mRefresh.y -= part;
                else
                if(!manual_update){
                    mRefresh.y = mRefresh.y - mRefresh.getHeight()/10;
                    if(mRefresh.y < 0){
                        mRefresh.setVisible(false);
                        mRefresh.stop();
                    }
                }
                
            }
            
            synchronized(mSync){
            for(final Book m : m_books){
                m.step();
                float cy = m.y() + y_offset + ry() + 0;
                // Visible books without a texture ask for one. If the request is already pending,
                // they raise book_texture_changed again, which restarts the poller when it cleared
                // the flag before this book's request was seen.
                if(cy<getHeight()+y() && cy + bh>= 0){
                    if(m._crop==null || m.mTexture == null){
                        if(!m.isTextureCreateRequired()){
                            m.setTextureCreateRequired(true);
                        } else if(!book_texture_changed) book_texture_changed = true;
                    }
                } else
                if(!m.isTextureClearRequired() && m.mTexture!=null){
                    if(cy > getHeight()+y() + bh * 1.1 ||
                            cy < -bh * 1.1){
                        m.setTextureClearRequired(true);
                    }
                }
            }
            }
            super.step(delta);
        }

        /**
         * Draws the wall background, then every book cell that is on screen with its frame and
         * cover, then the menu dimming and the popup shadow, and finally the children. The first
         * draw also runs the layout when none has happened yet.
         */
        @Override
        public void draw(GL10 gl) {
            if(!isVisible() || !ShopView.this.isVisible()) return;
            if(bw==0) surfaceChanged();
            doDraw = false;
                
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_NEAREST);
            gl.glColor4f(1, 1, 1, 1);
            
            // Wall tiles start at minus the scroll offset modulo the tile height, so they move
            // with the books. With a tile height of 100 and y_offset -250, the first row starts at
            // -50.
            int rect_y = (int) -Math.abs(y_offset % -_wall[3]);
            for(float y = rect_y; y<getHeight(); y+=-_wall[3])
                for(float x = 0; x< getWidth(); x+=_wall[2])
                    G.draw(gl, _wall, rx() + x, ry() + y, _wall[2], -_wall[3]);
            
            
            // Until both sync steps report done, each draw with the wait indicator hidden shows it
            // again and starts a full catalog sync.
            if(!ToolWait.mInstance.isVisible() && isVisible() && (!syncFoldersDone || !syncIAPDone)) {
                ToolWait.show();
                synchFolders(0);
            }
            
            
            synchronized (mSync) {
            for(Book m : m_books){
                float notification_rect_y = 0;
                // A pressed book is drawn inset by 1% of the cell width on every side, for example
                // 5 px for a 500 px cell.
                if(m.pressed) notification_rect_y = (bw*0.01f);
                float cy = m.y() + y_offset + ry() + notification_rect_y;
                // Cells wholly above or below the pane are skipped.
                if(cy>=getHeight()+y() || cy + bh<0) continue;
                
                float a = 1.0f;
                // Books whose data still has to be loaded are drawn at 60% opacity.
                if(m._mi.should_load) a = 0.6f;
                gl.glColor4f(1, 1, 1, a);
                if(m.menu_pressed) gl.glColor4f(0.95f, 1, 0.95f, a);
                G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
                // Each cell draws a background block and then a 12 px strip along the bottom:
                // fixed 12 px left and right pieces with a middle piece stretched across the width
                // minus 24.
                G.draw(gl, _paint, m.x() + rx() + 0 + notification_rect_y,
                        cy, (int)(bw - notification_rect_y * 2),
                        (int)(bh - notification_rect_y * 2 - 12)
                        );
                
                G.draw(gl, _book_bg_l, m.x() + rx() + 0 + notification_rect_y, cy + (int)(bh -
                        notification_rect_y * 2 - 12), 12, 12
                        );
                
                G.draw(gl, _book_bg_r, m.x() + rx() + 0 + notification_rect_y + (int)(bw - notification_rect_y * 2) - 12,
                        cy + (int)(bh - notification_rect_y * 2 - 12), 12, 12
                        );
                
                G.draw(gl, _book_bg_m, m.x() + rx() + 0 + notification_rect_y + 12,
                        cy + (int)(bh - notification_rect_y * 2 - 12), (int)(bw - notification_rect_y * 2) - 24, 12
                        );
                
                if(m._crop!=null && m.mTexture != null){
                    // The cover fades in as alpha_cover falls from 1 to 0, over the ten steps
                    // Book.step takes. It sits 12*scale inside the cell and is 312 by 540 scaled.
                    gl.glColor4f(1, 1, 1, a * (1 - m.alpha_cover));
                    G.bindTexture(m.mTexture, gl, GL10.GL_LINEAR);
                    G.draw(gl, m._crop, m.x() + 12 * scale + rx() + 0 + notification_rect_y, cy 
                            + 12 * scale, 312 * scale - notification_rect_y * 2, 540 * scale 
                            - notification_rect_y * 2);                    
                }else{
                    // A book without a texture gets a translucent waiting circle a quarter of the
                    // cell width across, and keeps asking for frames until the cover arrives.
                    gl.glColor4f(1, 1, 1, 0.3f);
                    G.draw(gl, _wait_circle,m.x() + rx() + 
                            bw/2 - bw/8, cy + bh/2 -bw/4,
                            bw/4, bw/4);
                    doDraw = true;
                }
            }
            }
            
            if(_slide_menu>0){
                G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
                // Dims the shelf in proportion to the menu slide, up to 1/1.6 = 0.625 opacity when
                // fully out.
                gl.glColor4f(0, 0, 0, _slide_menu / mButtonsPane.getWidth() / 1.6f);
                G.draw(gl, _paint, rx()-5, ry()-5, getWidth()+10, getHeight()+10);
            }
             
            if(isPopUpVisible()){
                G.bindTexture(Game.mGameTexture, gl, GL10.GL_NEAREST);
                gl.glColor4f(0, 0, 0, 0.2f);
                // Soft shadow made of seven copies at 20% opacity, offset from -2 to +4 px, using
                // rShadow's right and bottom as width and height.
                for(int i =0; i < 7; ++i){
                    G.draw(gl, _paint, rx() + rShadow.left + i - 2, ry() + rShadow.top + i - 2, 
                            rShadow.right, rShadow.bottom);
                }
            }
            super.draw(gl);
        }
        
        /**
         * Jumps to the top at once; any fling speed still left carries on from there.
         */
        public void scrollUp(){
            y_offset = 0;
        }
        
    }
    
    /**
     * One magazine on the shelf: its cell position and size from the layout, the bounce used by
     * move, and the create and clear flags that the texture poller acts on.
     */
    public class Book{
        public String path;
        public BookTexture mTexture;
        public float x;
        public float y;
        public float w;
        public float h;
        public boolean pressed;
        public boolean menu_pressed;
        /**
         * Region of the book's own texture that draw uses for the cover; draw shows the waiting
         * circle while it is null.
         */
        public int[] _crop;
        public int[] _crop_img;
        public int resource_id;
        public int id;
        public MagazineInfo _mi;
        /**
         * Cover fade factor: 1 right after a new texture is set, falling by 0.1 per step to 0.
         */
        public float alpha_cover = 1.0f;
        private boolean should_create_texture;
        private boolean should_clear_texture;
        public boolean create_in_progress;

        /**
         * The cover path is only set when the info has a cover name, and display and the menu
         * hotspot depend on it.
         */
        public Book(MagazineInfo mi) {
            _mi = mi;
            id = _mi.id;
            if(mi.cover!=null)path = DBUtil.DataPath + id + "/" + _mi.cover;
            if(mi.cover_id > 0) resource_id = mi.cover_id;
        }
        
        /**
         * True when a subscription is active and the magazine is neither old nor an advertisement.
         * Otherwise, the first comma field of the decrypted "<id>_details" preference must be "1"
         * or "2", or the magazine must be from vendor 1 with a price equal to the localized "free"
         * string. A magazine with no stored details is never free to open, even when free-priced.
         */
        public boolean isFreeToOpen(){
            if(Game.HAS_SUBSCRIBE && !_mi.isOld() && !_mi.isAdvertise()) return true;
            String details = PreferenceManager.getDefaultSharedPreferences(Game.Instance).
                    getString(_mi.id + "_details", null);
            // An empty details string is kept as is and not decrypted, so only the free-price
            // check can pass.
            if(details != null && details.length()>0) details = DBUtil.decrypt(details).split(",")[0];
            boolean free = _mi.vendor_id == 1 && Game.r.getString(R.string.free).equalsIgnoreCase(_mi.price);
            boolean open = (details != null) && (details.equalsIgnoreCase("1") || 
                details.equalsIgnoreCase("2") || free);
            return open;
        }
        

        /**
         * Runs one step of the bounce after jump. The height by follows v*t - acc*t*t/2 + start,
         * and t grows by 0.4 per call. Each landing restarts the throw with 75% of the landing
         * speed. Once that speed drops below 2, the animation ends and the magazine opens.
         */
        public void move() {
            if(animate){
                // Airborne, or on the step right after a landing. newyspeed keeps the current
                // velocity, v - acc*t, for the next landing.
                if(by>0 || collisiony){
                    newyspeed = yspeed - acc * t;
                    by = yspeed * t - 0.5f * (acc * (t * t)) + startingypos;
                    collisiony = false;
                }else{
                    // on hitting the ground the book bounces back with reduced speed
                    // and stops once the speed is small enough
                    by = startingypos = -1;
                    t = 0.0f;
                    // The landing velocity is reversed and scaled by 0.75, so each bounce is lower
                    // than the one before.
                    yspeed = -0.75f * newyspeed;
                    by =  yspeed * t - 0.5f * (acc * (t * t)) + startingypos;
                    collisiony = true;
                    // A rebound slower than 2 ends the animation, and loadMagazine then runs with
                    // its version check.
                    if(Math.abs(yspeed)<2) {
                        animate = false;
                        loadMagazine(this);
                        by = 0;
                    }
                }
                t += 0.4f;
            }
        }
        
        private float t;
        private float yspeed = 10f;
        private float acc = 10f;
        private int startingypos = 0;
        private boolean animate = false;
        private float newyspeed;
        public float by;
        private boolean collisiony;

        

        public void jump() {
            by = 0;
            // The first call to move treats this as a landing with speed 30, which starts the
            // bounce.
            newyspeed = 30;
            collisiony = false;
            animate = true;
        }

        public float x() {
            return x;
        }

        /**
         * Screen-independent y including the bounce: the book is raised by by times the shelf
         * scale. For example, by 10 at scale 1.5 lifts it 15 px.
         */
        public float y() {
            return y - by* mShelfPane.scale;
        }

        public void setSize(float w, float h) {
            this.w = w;
            this.h = h;
        }

        /**
         * A new texture restarts the fade-in from fully transparent.
         */
        public void setTexture(BookTexture texture) {
            mTexture = texture;
            alpha_cover = 1.0f;
        }

        /**
         * Steps the fade towards 0 and asks for frames until it gets there.
         */
        public void step() {            
            if(alpha_cover>0) {
                alpha_cover -= 0.1f;
                doDraw = true;
            }else alpha_cover = 0;
        }

        public boolean isTextureClearRequired() {
            return should_clear_texture;
        }
        public boolean isTextureCreateRequired() {
            return should_create_texture;
        }

        /**
         * Both setters raise the shared book_texture_changed flag, so the poller looks at this
         * book on its next pass.
         */
        public void setTextureClearRequired(boolean b) {
            should_clear_texture = b;
            book_texture_changed=true;
        }

        public void setTextureCreateRequired(boolean b) {
            should_create_texture = b;
            book_texture_changed=true;
            // Clearing create_in_progress here allows a later request to start a new build thread.
            create_in_progress = false;
        }
    }
    
    
    /**
     * Top bar: the menu and section-title button on the left and the filter, coins and statistics
     * buttons on the right.
     */
    public class TopPane extends ScreenObject{

        public TopButton _btn;
        public SettingsButton _btnSett;
        public SettingsButton _btnFilter;
        public SettingsButton _btnCoins;
        public SettingsButton _btnStat;
        
        /**
         * _btnSett is created but not attached, so it is never drawn or touched.
         */
        public TopPane(){
            _btn = new TopButton(0, this);
            _btnSett = new SettingsButton(this, 0,"");
            _btnFilter = new SettingsButton(this, 1, Game.r.getString(R.string.info));
            _btnCoins = new SettingsButton(this, 2, Game.r.getString(R.string.info));
            _btnStat = new SettingsButton(this, 3, Game.r.getString(R.string.info));
            addObject(_btn);
            addObject(_btnFilter);
            addObject(_btnCoins);
            addObject(_btnStat);
        }
        
        /**
         * The right-hand buttons are 0.8 of the bar height wide, spaced 1.1 widths apart from the
         * right edge. With a 192 px bar, h1 = 153.6 and the buttons start at w - 153.6, w - 322.6
         * and w - 491.5.
         */
        @Override 
        public void setBounds(float x, float y, float w, float h) {
            super.setBounds(x, y, w, h);
            
            // The title button only gets its height here; its width comes from its own draw.
            _btn.height = h;
            float h1 = h * 0.8f;
            _btnFilter.setBounds(x + w - h1, 0, h1, h);
            _btnCoins.setBounds(x + w - h1 * 2.1f, 0, h1, h);
            _btnStat.setBounds(x + w - h1 * 3.2f, 0, h1, h);
        }
        
        @Override
        public void draw(GL10 gl) {
            // Fills the bar with a solid colour, draws the buttons, then draws a shadow strip
            // 12*rScaleInch tall just below the bar.
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            
            float rc = 0.88f;
            float gc = 0.5f;
            float bc = 0.25f;
            
            gl.glColor4f(rc, gc, bc, 1);
            
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            
            doDraw = false;
            super.draw(gl);
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 0.6f);
            G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 
                    12 * rScaleInch);
            
            
            
            
        }

        
    }
    
    /**
     * Left button of the top bar: three bars plus the current section's title. Tapping it toggles
     * the menu, and flash makes it pulse.
     */
    public class TopButton extends ScreenObject{

        public AngleString aText;        
        public float _w;
        public float flash_time;
        public float alpha_flash = 1;
        public float flash_direct = 0.05f;

        public TopButton(int id, ScreenObject parent) {
            aText = new AngleString(Game.mainBiggerFont, "", 0, 0, 0);
            _parent = parent;
            setId(id);
        }
        
        /**
         * Picks the icon and title for a section mode, using the same codes as setShopView. For an
         * unknown id, the previous icon and title stay. Resetting _w makes the next draw compute
         * the width again.
         */
        public void setId(int id){
            switch(id){
                    case 0: _icon = new int[]{150,314,70,-62};
                            aText.set(Game.r.getString(R.string.shop));
                        break;
                    case 1: _icon = new int[]{220,314,70,-62};
                            aText.set(Game.r.getString(R.string.archive));
                        break;
                    case 2: _icon = new int[]{290,314,70,-62};
                            aText.set(Game.r.getString(R.string.downloaded));
                        break;
                    case 2014:
                    case 2015:
                    case 2016:
                    case 2017:
                    case 2018:
                    case 10000: _icon = new int[]{220,314,70,-62};
                            aText.set(Game.r.getString(R.string.info));
                        break;
                }                
                _w = 0;
        }
        
        public ScreenObject _parent;
        public int[]_icon;

        public boolean pressed;

        @Override
        public void draw(GL10 gl) {
            float ssy = rScaleInch;
            // The width is computed once per setId, from the icon width plus 80 (scaled) plus the
            // title width.
            if(_w == 0) _w = width = (_icon[2]+ 80) * ssy + aText.getWidth();
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            if(pressed){
                gl.glColor4f(1, 1, 1, 0.5f);
                G.draw(gl, _paint, rx(), ry(), getHeight(), getHeight());
            }
            gl.glColor4f(1, 1, 1, alpha_flash);
            if(_icon!=null){
                // Draws three bars 40*rScaleInch wide and 4 thick, three bar heights apart,
                // starting 45 down. With rScaleInch 1, they are at 45, 57 and 69. The starting y
                // is a fixed value, not offset by ry().
                int k= (int)(4 * ssy+0.5f);
                int dx = (int)(40 * ssy+0.5f);
                int t = (int)(45 * ssy+0.5f);
                G.draw(gl, _paint, rx() + dx, t, dx, k);
                G.draw(gl, _paint, rx() + dx, t + k * 3, dx, k);
                G.draw(gl, _paint, rx() + dx, t + k * 6, dx, k);
                AngleVector pos = aText.mPosition;
                pos.set(rx() + getHeight() * 1.1f, ry() + (height/2)- aText.getHeight() / 1.9f);
                aText.draw(gl);
            }
            doDraw = false;
            super.draw(gl);
        }
        
        /**
         * Starts about 30 units of dt of pulsing; step uses it up.
         */
        public void flash(){
            flash_time = 30;
        }
        
        @Override
        public void step(float dt){
            if(flash_time > 0){
                flash_time -= dt;
                if(flash_time < 0) alpha_flash = 1;
                else {
                    // Alpha moves by 0.05 per step and turns around when it leaves the 0 to 1
                    // range. When the time runs out, alpha returns to 1.
                    alpha_flash += flash_direct;
                    if(alpha_flash < 0 || alpha_flash > 1) flash_direct = -flash_direct;
                }
                doDraw = true;
            }
            super.step(dt);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
           doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                pressed = true;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP){
                // Release toggles the menu and stops any pulse.
                showHideMenu();
                flash_time = 0;
                alpha_flash = 1;
                pressed = false;
            }
            return true;
        }
    }

    /**
     * Icon button in the top bar. type 0 opens settings, 1 the category filter, 2 the coins dialog
     * with a count beside the icon, and 3 the online statistics. Holding it for more than 500 ms
     * shows its tip.
     */
    public class SettingsButton extends ScreenObject{

        public int type;
        public AngleString text;
        public boolean pressed;
        public float _w;
        public float _check_step = 20;
        public long press_time;
        public float _alpha_blink = 1;
        public float _alpha_blink_dir = -0.03f;
        public boolean _blink;
        public boolean enabled = true;
        public int []_icon_ext;
        
        private boolean isEnabled() {
            return enabled;
        }

        public SettingsButton(ScreenObject parent, int type, String tip) {
            _parent = parent;
            _tip = tip;
            this.type = type;
            switch(type){
                case 0:_icon = new int[]{465,743,128,-128};
                    break;
                case 1:_icon = new int[]{593,743,128,-128};_icon_ext = new int[]{721,743,128,-128};
                    break;
                case 2:_icon = new int[]{849,615,128,-128};text = new AngleString(Game.mainFont, "", 0, 0, 1, 0.88f, 0.5f, 0.25f, 1);
                    break;
                case 3:_icon = new int[]{721,999,128,-128};
                    break;
            }
            
        }
        
        public ScreenObject _parent;
        public int []_icon;
        
        @Override
        public boolean isVisible() {
            // The coins button stays hidden until CloudSaver.LOAD_COMPLETE is true.
            if(type==2) return CloudSaver.LOAD_COMPLETE && super.isVisible();
            return super.isVisible();
        }

        @Override
        public void draw(GL10 gl) {
            if(!isVisible()) return;
            float ssy = rScaleInch;
            G.bindTexture(Game.mGameTexture, gl, 4354);
            
            if(pressed){
                gl.glColor4f(1, 1, 1, 0.5f);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());                
            }
            if(_icon!=null){
                // The icon is drawn with a blend of GL_ONE and GL_ONE_MINUS_SRC_ALPHA, and the
                // usual source-alpha blend is restored after it, so later draws blend as normal.
                gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
                // The icon is 60% of the button height, centred. A disabled button draws at 30%
                // opacity.
                float s = getHeight() * 0.6f;
            
            gl.glColor4f(1, 1, 1, _alpha_blink * (enabled ? 1 : 0.3f));
            // The filter button shows its alternate icon while any vendor, set or category filter
            // is active.
            if(type==1 && (_ui.filter_vendor != 0 || _ui.filter_set!=0 || _ui.filter_category != 0)){
                G.draw(gl, _icon_ext, rx() + getWidth()/2 - s/2, ry() + getHeight()/2 - s/2, s, s);
            }else{
            if(text==null){
                G.draw(gl, _icon, rx() + getWidth()/2 - s/2, ry() + getHeight()/2 - s/2, s, s);
            }else{
                G.draw(gl, _icon, rx() + getWidth()/2 - s/2, ry() + getHeight()/2 - s/2, s, s);
                // Only type 2 has text; it takes the blink alpha and sits just right of the button
                // centre.
                text.color(text.mRed, text.mGreen, text.mBlue, _alpha_blink);
                text.mPosition.mX = rx() + getWidth()/2  + rScaleX * 2;
                text.mPosition.mY = ry() + (getHeight()/2 - text.getHeight()/2);
                text.draw(gl);
            }
            }
            
                gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        
            }
            doDraw = false;
            super.draw(gl);
        }
        
        public String _tip;
        
        /**
         * Posted to the UI thread, since a Toast has to be created there; it appears at the
         * button's top-left corner, just below it.
         */
        public void showTip(){
            Game.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast toast = Toast.makeText(Game.Instance, _tip, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, (int)x(), (int)(y() + height));
                    toast.show();
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                // Touch-down starts the long-press timer that step checks; release clears it, so a
                // short tap never shows the tip.
                press_time = System.currentTimeMillis();
                pressed = true;
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                press_time = 0;
                switch(type){
                    case 0:
                        Intent intent = new Intent(Game.Instance, SettingsActivity.class);
                        Game.Instance.startActivity(intent);
                        pressed = false;
                        break;
                    case 1:
                        pressed = false;
                        CategoryFilterDialog.show();                        
                        break;
                    case 2:
                        pressed = false;
                        // Offline, the coins button is disabled and only a message shows. Online,
                        // it is enabled again and the dialog opens.
                        if(!DBUtil.isOnline(Game.Instance)){
                            Game.toastShort(Game.r.getString(R.string.cant_connect));
                            mTopPane._btnCoins.setEnabled(false);
                        }else{
                            mTopPane._btnCoins.setEnabled(true);
                            CoinsDialog.show();
                            // With no coins stored locally, the call with true runs on a
                            // background thread, so the touch handler does not wait for it.
                            if(Game.getCoins(Game.pref, false) <= 0){
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Game.getCoins(Game.pref, true);
                                    }
                                }).start();
                            }
                        }
                        break;
                    case 3:
                        pressed = false;
                        OnlineStatDialog.show();
                        break;
                }
            }
            return true;
        }

        @Override
        public void step(float diff) {
            if(type==2){
                // While blinking, alpha moves between 0 and 1 by 0.03 per step and turns around at
                // each end.
                if(_blink){
                    _alpha_blink += _alpha_blink_dir;
                    if(_alpha_blink_dir < 0  && _alpha_blink < 0){
                        _alpha_blink=0;
                        _alpha_blink_dir = -_alpha_blink_dir;
                    }else
                    if(_alpha_blink_dir > 0 && _alpha_blink > 1){
                        _alpha_blink=1;
                        _alpha_blink_dir = -_alpha_blink_dir;
                    }
                    doDraw = true;
                }else _alpha_blink = 1;
                // Counts down by diff. When below 0, it sets blinking on when the corrected time
                // left is 0 or less, refreshes the count and restarts from 60. The first check
                // runs after 20, and setCoinsText sets the count to 0 so another check runs on the
                // next step.
                if(_check_step >= 0){
                    _check_step -= diff;
                    if(_check_step<0){
                        _blink = Game.getCoinsCorrectedTimeLeft(Game.pref)>0 ? false : true;
                        setCoinsText();
                        if(!_blink) _alpha_blink = 1;
                        _check_step = 60;
                    }
                }
            }
            // Fires the tip once per press: press_time goes back to 0 right away.
            if(press_time != 0 && System.currentTimeMillis() - press_time > 500) {
                press_time = 0;
                showTip();
            }            
            super.step(diff);
        }

        /**
         * Shows the coin count, or a blank for 0 or less. The text shrinks for long numbers: 1500
         * is drawn at 0.75 and 12000 at 0.5. It uses the text created only for type 2.
         */
        public void setCoinsText() {
            int coins = Game.getCoins(Game.pref);
            if(coins<=0) text.set(" ");
            else{
                text.set(coins + " ");
                if (coins > 9999) {
                    text.setScale(0.5f);
                } else if (coins > 999) {
                    text.setScale(0.75f);
                } else {
                    text.setScale(1f);
                }
            }
            _check_step = 0;
            doDraw = true;
        }

        public void setEnabled(boolean b) {
            this.enabled = b;
        }
    }

    /**
     * Slide-in menu: login header, section buttons, year sets and account or settings entries
     * stacked top to bottom. setShopView switches the section shown on the shelf.
     */
    public class ButtonsPane extends ScreenObject {

        /**
         * Tapping the shop entry also resets its new-item counter, which setNewMagazines sets.
         */
        public ShopButton btnMarket = new ShopButton(Game.r.getString(R.string.shop), this, 
                new float[]{0,0.55f,1,1}, 
                new int[]{921,112,80,-80}, 
                new IPressButton(){
                     @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnMarket.selected){
                            btnMarket.counter = 0;
                            setShopView(0);
                        }
                    }
                });
        
        public ShopButton btnArchive = new ShopButton(Game.r.getString(R.string.archive), this, 
                new float[]{0,0.7f,0.35f,1},
                new int[]{681,192,80,-80}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnArchive.selected) {
                            setShopView(1);
                        }
                    }
                });
        
        public ShopButton btnDownloaded = new ShopButton(Game.r.getString(R.string.downloaded), this,
                new float[]{0.7f,0.35f,0,1},
                new int[]{761, 192,80,-80},
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnDownloaded.selected) {
                            setShopView(2);
                        }
                    }
                });
        
        /**
         * Year-set labels start with spaces, which makes ShopButton indent their icons beneath the
         * year-sets entry.
         */
        public ShopButton btnSet2014 = new ShopButton("   " + Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{148,345,33,-33}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnSet2014.selected) {
                            setShopView(2014);
                        }
                    }
                });
        
        public ShopButton btnSet2015 = new ShopButton("   " + Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{148,345,33,-33}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnSet2015.selected) {
                            setShopView(2015);
                        }
                    }
                });
        
        public ShopButton btnSet2016 = new ShopButton("   " + Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{148,345,33,-33}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnSet2016.selected) {
                            setShopView(2016);
                        }
                    }
                });
        
        public ShopButton btnSet2017 = new ShopButton("   " + Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{148,345,33,-33}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnSet2017.selected) {
                            setShopView(2017);
                        }
                    }
                });
        
        public ShopButton btnSet2018 = new ShopButton("   " + Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{148,345,33,-33}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnSet2018.selected) {
                            setShopView(2018);
                        }
                    }
                });
        
        
        /**
         * Shows or hides the five year-set buttons.
         */
        public ShopButton btnSetYears = new ShopButton(Game.r.getString(R.string.info), this,
                new float[]{0.7f,0.35f,0,1},
                new int[]{841,272,80,-80}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        expandYearSets(btnSetYears.selected);
                    }
                });
        
        public ShopButton btnChampionships = new ShopButton(Game.r.getString(R.string.info), this, 
                new float[]{0.7f,0.35f,0,1},
                new int[]{841,272,80,-80}, 
                new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        if(!btnChampionships.selected) {
                            setShopView(10000);
                        }
                    }
                });
        
        public ShopButton btnSignOout;
        public ShopButton btn_Soc_VK;
        public ShopButton btn_Soc_OK;
        public ShopButton btnGift;
        public ShopButton btnAchiv;
        public ShopButton btnLeader;
        public ShopButton btnGDPR;
        public ShopButton btnSettings;
        public ShopButton btnQuests;
        public ShopLoginButton btnLogin;

        /**
         * Switches the shelf to a section: 0 shop, 1 archive, 2 downloaded, 2014 to 2018 year
         * sets, 10000 championships. Choosing the section already selected does nothing.
         * Otherwise, it selects exactly one button, repoints m_books, scrolls to the top, lays out
         * again, updates the title, toggles the menu and saves the mode.
         */
        private void setShopView(int mode) {
            if(this.btnMarket.selected && mode == 0) return;
            if(this.btnArchive.selected && mode == 1) return;
            if(this.btnDownloaded.selected && mode == 2) return;
            if(this.btnSet2014.selected && mode == 2014) return;
            if(this.btnSet2015.selected && mode == 2015) return;
            if(this.btnSet2016.selected && mode == 2016) return;
            if(this.btnSet2017.selected && mode == 2017) return;
            if(this.btnSet2018.selected && mode == 2018) return;
            if(this.btnChampionships.selected && mode == 10000) return;
            switch(mode){                
                case 0:
                    // Books of the list being left are flagged for texture clearing when coming
                    // from one of the sections named here; the archive case always flags them.
                    if(this.btnArchive.selected || this.btnSet2014.selected || this.btnSet2015.selected ||
                            this.btnSet2016.selected || this.btnSet2017.selected || this.btnSet2018.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnMarket.selected = true;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mShopBooks;
                    break;
                case 1:
                    btnArchive.selected = true;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    for(Book b : mShelfPane.m_books){
                        b.setTextureClearRequired(true);
                    }
                    mShelfPane.m_books = mShelfPane.mArchiveBooks;
                    break;
                case 2:
                    if(this.btnSet2014.selected || this.btnSet2015.selected ||
                            this.btnSet2016.selected || this.btnSet2017.selected || this.btnSet2018.selected ||
                            this.btnArchive.selected || this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnDownloaded.selected = true;
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mDownloadedBooks;
                    break;
                    case 2014:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2015.selected ||
                            this.btnSet2016.selected || this.btnSet2017.selected || this.btnSet2018.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = true;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mSet2014Books;
                    // Offers a year-set sync dialog, with sync_year set, when that year's
                    // "setNNNN_updated" preference is still false or the set is empty. The null
                    // checks skip this while the shop view is still being built.
                    if(Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        if(!Game.pref.getBoolean("set2014_updated", false) || 
                            mShelfPane.mSet2014Books.size() == 0) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.sync_year = 2014;
                                    Game.Instance.showOldDialog(117, 
                                            Game.r.getString(R.string.info), 
                                            Game.r.getString(R.string.info));
                                }
                            });
                        }
                    break;
                case 2015:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2014.selected ||
                            this.btnSet2016.selected || this.btnSet2017.selected || this.btnSet2018.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = true;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mSet2015Books;
                    if(Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        if(!Game.pref.getBoolean("set2015_updated", false) ||
                                mShelfPane.mSet2015Books.size() == 0) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.sync_year = 2015;
                                    Game.Instance.showOldDialog(117, 
                                            Game.r.getString(R.string.info), 
                                            Game.r.getString(R.string.info));
                                }
                            });
                        }
                    break;
                case 2016:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2014.selected ||
                            this.btnSet2015.selected || this.btnSet2017.selected || this.btnSet2018.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = true;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mSet2016Books;
                    if(Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        if(!Game.pref.getBoolean("set2016_updated", false) || 
                                mShelfPane.mSet2016Books.size() == 0) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.sync_year = 2016;
                                    Game.Instance.showOldDialog(117, 
                                            Game.r.getString(R.string.info), 
                                            Game.r.getString(R.string.info));
                                }
                            });
                        }
                    break;
                case 2017:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2014.selected ||
                            this.btnSet2015.selected || this.btnSet2016.selected || this.btnSet2018.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = true;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mSet2017Books;
                    if(Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        if(!Game.pref.getBoolean("set2017_updated", false) || 
                                mShelfPane.mSet2017Books.size() == 0) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.sync_year = 2017;
                                    Game.Instance.showOldDialog(117, 
                                            Game.r.getString(R.string.info), 
                                            Game.r.getString(R.string.info));
                                }
                            });
                        }
                    break;
                case 2018:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2014.selected ||
                            this.btnSet2015.selected || this.btnSet2016.selected || this.btnSet2017.selected  ||
                            this.btnChampionships.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = true;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = false;
                    mShelfPane.m_books = mShelfPane.mSet2018Books;
                    if(Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
                        if(!Game.pref.getBoolean("set2018_updated", false) || 
                                mShelfPane.mSet2018Books.size() == 0) {
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.sync_year = 2018;
                                    Game.Instance.showOldDialog(117, 
                                            Game.r.getString(R.string.info), 
                                            Game.r.getString(R.string.info));
                                }
                            });
                        }
                    break;
                    case 10000:
                    if(this.btnMarket.selected || this.btnArchive.selected || this.btnSet2014.selected ||
                            this.btnSet2015.selected || this.btnSet2016.selected  ||
                            this.btnSet2018.selected || this.btnSet2017.selected){
                        for(Book b : mShelfPane.m_books){
                            b.setTextureClearRequired(true);
                        }
                    }
                    btnArchive.selected = false;
                    btnMarket.selected = false;
                    btnSet2014.selected = false;
                    btnSet2015.selected = false;
                    btnSet2016.selected = false;
                    btnSet2017.selected = false;
                    btnSet2018.selected = false;
                    btnDownloaded.selected = false;
                    btnChampionships.selected = true;
                    mShelfPane.m_books = mShelfPane.mSetChampionshipBooks;
                    break;
            }
            // A new list always starts at the top and is laid out at once.
            mShelfPane.y_offset = 0;
            mShelfPane.surfaceChanged();
            mTopPane._btn.setId(mode);
            // Toggles rather than closes: it closes an open menu, but opens a hidden one, as when
            // the constructor restores a saved mode.
            showHideMenu();
            // Saved under the key the ShopView constructor reads back.
            SharedPreferences.Editor edit = Game.pref.edit();
            edit.putInt("shopview_mode", mode);
            edit.apply();
        }

        @Override
        public void added() {
            super.added();
        }
        
        /**
         * Creates the account and extra entries, then attaches them in menu order. The year-sets
         * entry is added only when Game.isRu() is true, and the GDPR entry only when Game.isGDPR()
         * is true. The year buttons start detached until expandYearSets attaches them.
         */
        public ButtonsPane(){
            
            
            btnMarket.selected = true;
            
            btnSignOout = new ShopButton(Game.r.getString(R.string.sign_out), this, new float[]{0.7f,1,1,1}, 
                    new int[]{921,192,80,-80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) { 
                         // Signs out when signed in; otherwise, it starts sign-in and relabels the
                         // entry.
                         if(Game.Instance.isSignedIn()){
                            Game.Instance.doSignOut();
                        } else {
                            Game.Instance.startSignInIntent();
                            btnSignOout.setText(Game.r.getString(R.string.sign_out));
                        }
                    }
                }
            );
            
            btnAchiv = new ShopButton(Game.r.getString(R.string.achivements), this, new float[]{0.3f,1,0,1}, 
                    new int[]{681,112,80,-80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) { 
                        Game.Instance.showAchievements();
                    }
                }
            );
            
            btnLeader = new ShopButton(Game.r.getString(R.string.leaderboard), this, new float[]{0.3f,1,0,1},
                    new int[]{761, 112, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) { 
                        Game.Instance.doShowLeaderBoard();
                    }
                }
            );
            
            btnGDPR = new ShopButton(Game.r.getString(R.string.gdpr_revoke), this, new float[]{0.7f,1,1,1},
                    new int[]{921, 192, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        Game.revokeGDPR();
                        Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                                "Appodeal won`t collect your data for personalized advertising in this app.");
                    }
                }
            );
            
            btnQuests = new ShopButton(Game.r.getString(R.string.quests), this, new float[]{0.3f,1,0,1},
                    new int[]{841, 112, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        Game.showQuests();
                    }
                }
            );
            
            btnGift = new ShopButton(Game.r.getString(R.string.gifts), this, new float[]{0.3f,1,0,1},
                    new int[]{841, 112, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        // The gift entry needs sign-in and a positive counter. After that, a
                        // server request returns a number, and the gift is sent when
                        // purchases_count minus that number is 0 or more.
                        if(!Game.Instance.isSignedIn()){
                            Game.Instance.startSignInIntent();
                            return;
                        }
                        if(btnGift.counter<=0){
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                                        Game.r.getString(R.string.info));
                                }
                            });
                            return;
                        }
                        String response_cid = DBUtil.serverRequestTimout(new String[]{"e", "b", "i", "v","d"},
                                new String[]{"bs", "2","0","1",Game.getHash()},
                                5000, Game.Instance, null, 3 );
                        // Only a non-empty reply under 10 characters is parsed; any other reply
                        // does nothing.
                        if(response_cid!=null && response_cid.length()>0 && response_cid.length()<10){
                            if(Game.bill.purchases_count - Integer.parseInt(response_cid) >= 0)
                                Game.sendGift(5);
                            else{
                            Game.Instance.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Game.Instance.showOldDialog(101, Game.r.getString(R.string.info),
                                        Game.r.getString(R.string.info));
                                }
                            });
                            }
                        }
                    }
                }
            );
            
            btnSettings = new ShopButton(Game.r.getString(R.string.settings), this, new float[]{0.7f,1,1,1},
                    new int[]{841, 192, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        Intent intent = new Intent(Game.Instance, SettingsActivity.class);
                        Game.Instance.startActivity(intent);
                    }
                }
            );
            
            
            btn_Soc_OK = new ShopButton(Game.r.getString(R.string.info), this, new float[]{0.7f,1,1,1},
                    new int[]{761, 272, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        Intent intent;
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://ok.ru/group/00000000000000"));
                        Game.Instance.startActivity(intent);
                    }
                }
            );
            
            btn_Soc_VK = new ShopButton(Game.r.getString(R.string.info), this, new float[]{0.7f,1,1,1},
                    new int[]{681, 272, 80, -80},
                    new IPressButton(){
                    @Override
                    public void itemPressed(int id, SButton button) {
                        Intent intent;
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://vk.com/example_group"));
                        Game.Instance.startActivity(intent);
                    }
                }
            );
            
            
            // btnLogin is attached first, which setBounds assumes when it subtracts one row for
            // it.
            addObject(btnLogin = new ShopLoginButton("", this));
            addObject(btnMarket);
            addObject(btnArchive);
            addObject(btnDownloaded);
            if(Game.isRu()){
                addObject(btnSetYears);
            }
            addObject(btnChampionships);
            addObject(btnAchiv);
            addObject(btnLeader);
            if(Game.isGDPR())addObject(btnGDPR);
            addObject(btnSettings);
            if(!Game.lang_ru)addObject(btnSignOout);
            else {
                addObject(btnSignOout);
            }
        }

        /**
         * Attaches the five year buttons when btnSet2017 is detached, and detaches them otherwise.
         * The relayout runs 100 ms later on a separate thread, after the child list has changed.
         * The argument is not read.
         */
        private void expandYearSets(boolean selected) {
            if(btnSet2017.getParent() == null){
                addObject(btnSet2014);
                addObject(btnSet2015);
                addObject(btnSet2016);
                addObject(btnSet2017);
                addObject(btnSet2018);
            }else{
                removeObject(btnSet2014);
                removeObject(btnSet2015);
                removeObject(btnSet2016);
                removeObject(btnSet2017);
                removeObject(btnSet2018);
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                    }
                    relayout();
                }
            }).start();
                    
        }

        @Override
        public void setBounds(float x, float y, float width, float height) {
            super.setBounds(x, y, width, height);
            // The login header is 128*rScaleInch tall. The other rows share the rest, each at most
            // _menuButtonHeight*rScaleInch. Example: 1500 px high with 10 children gives (1500 -
            // 192) / 9 = 145 px rows instead of 150.
            float iconScale = rScaleInch * 128;
            float dw = _menuButtonHeight * rScaleInch;
            // shrink the buttons when they don't all fit below the login button
            float fitHeight = (height - iconScale) / (mChildsCount - 1);
            if(fitHeight < dw) dw = fitHeight;
            btnLogin.setBounds(0,0, getWidth(), iconScale);
            btnMarket.setBounds(0,btnLogin.getHeight(), getWidth(), dw);
            btnDownloaded.setBounds(0, btnMarket.getHeight() + btnLogin.getHeight(), getWidth(), dw);
            btnArchive.setBounds(0, btnDownloaded.getHeight() +
                    (btnMarket.getHeight() + btnLogin.getHeight()), getWidth(), dw);
            // Each row sits directly below the previous row's bottom, so the order of these calls
            // is the visual order.
            btnChampionships.setBounds(0, btnArchive.getHeight() + (btnArchive.y()), getWidth(), dw);
            if(Game.isRu()){
                btnSetYears.setBounds(0, btnChampionships.getHeight() + 
                        (btnChampionships.y()), getWidth(), dw);
                btnSet2014.setBounds(0, btnSetYears.getHeight() + (btnSetYears.y()), getWidth(), dw);
                btnSet2015.setBounds(0, btnSet2014.getHeight() + (btnSet2014.y()), getWidth(), dw);
                btnSet2016.setBounds(0, btnSet2015.getHeight() + (btnSet2015.y()), getWidth(), dw);
                btnSet2017.setBounds(0, btnSet2016.getHeight() + (btnSet2016.y()), getWidth(), dw);
                btnSet2018.setBounds(0, btnSet2017.getHeight() + (btnSet2017.y()), getWidth(), dw);
                // Achievements sit right under the year-sets entry while the year buttons are
                // detached, and under the 2018 button when they are attached.
                if(btnSet2014.getParent()==null)
                    btnAchiv.setBounds(0, btnSetYears.getHeight() + 
                        (btnSetYears.y()), getWidth(), dw);
                else
                    btnAchiv.setBounds(0, btnSet2018.getHeight() + 
                        (btnSet2018.y()), getWidth(), dw);
            }else
            btnAchiv.setBounds(0, btnChampionships.getHeight() + 
                        (btnChampionships.y()), getWidth(), dw);
            btnLeader.setBounds(0, btnAchiv.getHeight() + 
                    (btnAchiv.y()), getWidth(), dw);
            if(Game.isGDPR()){
            btnGDPR.setBounds(0, btnLeader.getHeight() + (btnLeader.y()), getWidth(), dw);
            btnSettings.setBounds(0, btnGDPR.getHeight() + (btnGDPR.y()), getWidth(), dw);
            }else{
                btnSettings.setBounds(0, btnLeader.getHeight() + (btnLeader.y()), getWidth(), dw);
            }
            // These rows draw a thin separator line along their top edge.
            btnSettings.line = true;
            btnSignOout.setBounds(0, btnSettings.getHeight() + (btnSettings.y()), getWidth(), dw);
            btn_Soc_VK.line = true;
            btnSignOout.line = true;
        }
        
        @Override
        public void draw(GL10 gl) {            
            // Draws the white panel, the buttons, and, while the menu is out, a shadow strip
            // 12*rScaleInch wide along its right edge.
            if(!isVisible()) return;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);            
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            doDraw = false;
            super.draw(gl);
            if(_slide_menu>0){
                G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
                gl.glColor4f(1, 1, 1, 0.5f);
                G.draw(gl, _shadow, rx() + getWidth() - (int)(12 * rScaleInch),
                        ry(), (int)(12 * rScaleInch), getHeight());
            }
        }
    }
    
    /**
     * One row of the book popup: white background, grey when pressed, a 2 px bottom line, a
     * coloured stripe in the left 2% of the width, and the label.
     */
    public class PopUpMenuElement extends ScreenObject{
        
        public AngleString aText;
        public ScreenObject _parent;
        public IPressButton _listener;
        public int _id;
        public float ra;
        public float rg;
        public float rb;
        public float s_y;
        public PopUpMenuElement(int id, String text, ScreenObject parent, IPressButton listener, float[] c) {
            aText = new AngleString(Game.mainFont, text, 0, 0, 0);
            _parent = parent;
            _listener = listener;
            _id = id;
            Random random = new Random(id*id+3424);
            ra = c[0];
            rg = c[1];
            rb = c[2];
        }
        public boolean pressed;

        public void setText(String text) {
            aText.set(text);
        }
        
        @Override
        public void draw(GL10 gl) {
            doDraw = false;
            if(!isVisible()) return;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            aText.color(0.3f, 0.3f, 0.3f, 1);
            gl.glColor4f(1, 1, 1, 1);
            G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            if(pressed){
                gl.glColor4f(0.9f,0.9f,0.9f, 1);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            gl.glColor4f(0.8f,0.8f,0.8f, 1);
            G.draw(gl, _paint, rx(), ry() + getHeight()-2, 
                    getWidth(), 2);
            gl.glColor4f(ra, rg, rb, 1);
            G.draw(gl, _paint, rx(), ry(), getWidth() * 0.02f, getHeight());
            AngleVector pos = aText.mPosition;
            pos.set(rx() + 30 * rScaleInch, ry() + (getHeight()/2 - aText.getHeight()/2));
            aText.draw(gl);            
            super.draw(gl);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A hidden item returns false, so the touch goes on to the shelf.
            if(!isVisible()) return false;
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                pressed = true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;
                // The item reports its own id to the shared listener when released.
                _listener.itemPressed(_id, null);
            }
            return true;
        }
        
    }
    
    /**
     * Menu row with an icon, a label and an optional "+n" counter. A press fires only when the
     * menu did not slide during the press.
     */
    public class ShopButton extends ScreenObject{

        public boolean selected;
        /**
         * The counter shows only when positive; the default of -1 hides it.
         */
        public int counter = -1;
        public AngleString aText;
        public AngleString aCount;
        public String text;
        public float []clr;
        public float start_slide = 0;
        public boolean shift = false;
        
        
        public ShopButton(String text, ScreenObject parent, float []rgb, int []icon, IPressButton listener) {
            aText = new AngleString(Game.mainFont, text, 0, 0, 0);
            aCount = new AngleString(Game.mainFont,"", 0, 0, 0);
            this.text = text;
            // A label starting with a space marks a sub-entry, whose icon is drawn further right.
            shift = this.text!=null && this.text.startsWith(" ");
            _parent = parent;
            clr = rgb;
            _listener = listener;
            _crop = icon;
        }
        
        public ScreenObject _parent;
        public IPressButton _listener;
        public int []_crop;
        public boolean pressed;
        public boolean line;

        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            if(selected){
                aText.color(0, 0, 0, 1);
                aCount.color(0, 0, 0, 1);
                gl.glColor4f(0.92f, 0.92f, 0.92f, 1);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }else{
                aText.color(0.1f, 0.1f, 0.1f, 1);
                aCount.color(0.1f, 0.1f, 0.1f, 1);
                gl.glColor4f(1, 1, 1, 1);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            if(pressed){
                gl.glColor4f(0.49f,0.8f,0.94f,1);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            if(line){
                gl.glColor4f(0.78f,0.78f,0.78f,1);
                G.draw(gl, _paint, rx(), ry(), 
                        getWidth(), 1);
            }
            // Layout depends on the row height: the icon is 60% of it, starts at 0.6 icon widths,
            // or 1.2 when indented, and the label starts at 2.6 icon widths.
            float s_dec = getHeight() * 0.6f;
            if(_crop!=null){
                gl.glColor4f(0.45f, 0.45f, 0.45f, 1);
                if(shift) G.draw(gl, _crop, 
                    rx() + s_dec * 1.2f, ry() + getHeight()/2 - s_dec/2, s_dec, s_dec);
                else
                G.draw(gl, _crop, 
                    rx() + s_dec * 0.6f, ry() + getHeight()/2 - s_dec/2, s_dec, s_dec);
            }
            if(counter>0){
                aCount.set("+"+counter);
                aCount.mPosition.set(rx() + getWidth() - (s_dec * 1.5f), 
                    ry() + (getHeight() / 2) - aCount.getHeight() / 2);
                aCount.draw(gl);
            }
            aText.mPosition.set(rx() + s_dec * 2.6f, 
                    ry() + (getHeight() / 2) - aText.getHeight() / 2);
            aText.draw(gl);
            doDraw = false;
            super.draw(gl);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                start_slide = _slide_menu;
                pressed = true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;                
                // Fires only when the menu moved less than 30*rScaleInch between press and
                // release, so dragging the menu with a finger on a row does not trigger it.
                if(Math.abs(start_slide - _slide_menu) < 30 * rScaleInch){
                    _listener.itemPressed(0, null);
                }
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                if(pressed && Math.abs(start_slide - _slide_menu)> 30 * rScaleInch)
                pressed = false;                
            }
            return true;
        }

        public void setText(final String string) {
           if(aText != null) aText.set(string);
        }
    }
    
    /**
     * Header of the menu. When signed in, it shows a texture with the user's picture, name and
     * rank, and a tap on it logs out.
     */
    public class ShopLoginButton extends ScreenObject{

        public ScreenObject _parent;
        public boolean selected;
        public boolean pressed;
        public ShopLoginTexture mUserPicTexture;
        public ArrayList<LoginIcon> mLogins = new ArrayList<>();
        public AngleVector mSavedPos = new AngleVector();

        /**
         * The listener is registered and the texture built only when already signed in with a
         * known user name.
         */
        public ShopLoginButton(String text, ScreenObject parent) {
            _parent = parent;
            if(Game.Instance.isSignedIn() && AuthUtil.getUserName()!=null) {
                AuthUtil.setLoginListener(loginDone);
                updateLoginTexture();
            }
        }
        
        /**
         * On login, the login icons are removed and the user texture rebuilt; on disconnect, they
         * are attached again.
         */
        public final IAuthDone loginDone = new IAuthDone() {

            @Override
            public void onLoginDone(int type) {
                
                for(LoginIcon i : mLogins) removeObject(i);
                updateLoginTexture();
            }

            @Override
            public void onDisconnect() {
                for(LoginIcon i : mLogins) addObject(i);
            }
        };

        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);            
            G.draw(gl, _bg, rx(), ry(), getWidth(), getHeight());
            if(pressed){
                gl.glColor4f(0.2f, 0.38f, 0.4f, 0.5f);
                G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
            }
            gl.glColor4f(0.78f, 0.78f, 0.78f, 1);
            G.draw(gl, _paint, rx(), ry() + getHeight()-2, getWidth(), 2);
            if(Game.Instance.isSignedIn()){
                if(mUserPicTexture!=null){
                    G.bindTexture(mUserPicTexture, gl, 4354);        
                    gl.glColor4f(1, 1, 1, 1);
                    if(mUserPicTexture != null && mUserPicTexture._crop!=null){
                        G.draw(gl, mUserPicTexture._crop, rx(), ry(), getWidth(), getHeight());
                    }
                }else{
                    // A missing texture is built lazily on draw once a user name is available.
                    if(AuthUtil.getUserName()!=null) updateLoginTexture();
                }
            }
            doDraw = false;
            super.draw(gl);
        }
        
        @Override
        public void step(float diff) {
            if(Game.Instance!=null && mLogins.size() ==0 && getWidth() > 0){
                float step = rScaleX * (_gp[2] + getWidth());
                float s_x = getWidth() / 2 - step / 2;
                if(!Game.Instance.isSignedIn()) {                    
                    float y = getHeight() - rScaleX * _gp[3] - rScaleX * 20;
                }
            }
            super.step(diff);
        }
        private final IPressButton listener = new IPressButton() {
            @Override
            public void itemPressed(int id, SButton button) {
                // Maps each icon id to the login code passed to AuthUtil.login.
                switch(id){
                    case 1:
                        AuthUtil.login(4, loginDone);
                        break;
                    case 2:
                        AuthUtil.login(2, loginDone);
                        break;
                    case 0:
                        AuthUtil.login(3, loginDone);
                        break;
                    case 3:
                        AuthUtil.login(1, loginDone);
                        break;
                }
            }
        };

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            // Signed out, touches take the default path. Signed in, a tap that moves less than 40
            // px logs out.
            if(!Game.Instance.isSignedIn()) return super.onTouchEvent(event);
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                pressed = true;
                mSavedPos.set(event.getX(), event.getY());
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;
                if(mSavedPos.distance(event.getX(), event.getY()) < 40) 
                    AuthUtil.logout();
            }            
            return true;
        }

        public void updateLoginTexture() {
            updateLoginTexture(false);
        }
        
        /**
         * Keeps the current texture when kill is false and its name still matches the user name,
         * ignoring case. Otherwise, it deletes the old texture and builds a new one from the user
         * name, title and leaderboard rank, or a no-rank line.
         */
        public void updateLoginTexture(boolean kill){
            if(updatingUserTexture) return;
            if(Game.Instance.isSignedIn()){
                updatingUserTexture = true;
                boolean created = false;
                if(mUserPicTexture != null){
                    if(!kill && (AuthUtil.getUserName() != null &&
                            AuthUtil.getUserName().equalsIgnoreCase(mUserPicTexture._name))) created = true;
                    else {
                        Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(mUserPicTexture);
                    }
                }
                if(!created) mUserPicTexture = new ShopLoginTexture(Game.mUserName, Game.mUserTitle,
                        Game.mLeaderBoardScore==null ? 
                        Game.r.getString(R.string.no_rank):
                                Game.r.getString(R.string.your_rank) + " " + Game.mLeaderBoardScore);
                updatingUserTexture = false;
            }
        }
    }
    
    public class LoginIcon extends ScreenObject{
        public int _id;
        public boolean pressed;
        public int []_crop;
        

        /**
         * Login icon with fixed bounds given at creation; the id goes to the listener on release.
         */
        public LoginIcon(int[] c, int id, float x, float y, float w, float h, IPressButton listener){
            _crop = c;
            this.x = x;
            this.y = y;
            this.width = w;
            this.height = h;
            _listener = listener;
            _id = id;
            
        }
        public IPressButton _listener;
                
        @Override
        public void draw(GL10 gl) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(1, 1, 1, 1);
            if(pressed){
                // A pressed icon shrinks by 10*rScaleX on every side.
                G.draw(gl, _crop, rx() + 10 * rScaleX,
                    ry() + 10 * rScaleX, getWidth() - 20 * rScaleX, getHeight()- 20 * rScaleX);
            }else{
                G.draw(gl, _crop, rx(), ry(), getWidth(), getHeight());
            }
            doDraw = false;
            super.draw(gl);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            doDraw = true;
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                pressed = true;
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                pressed = false;
                if(_listener != null) _listener.itemPressed(_id, null);
            }
            return true;
        }
        
    }
    
    /**
     * Set while createTexture's worker is building the cover texture.
     */
    private boolean preparing;
    /**
     * True while a pull-to-refresh runs. It is set when the pull is released and cleared at the
     * end of updateBooks or by a tap on a book.
     */
    private boolean manual_update;
    /**
     * Makes the next updateBooks call return at once; that call clears it.
     */
    private boolean manual_update_interrupt;
    
    

    /**
     * Posts an info dialog when both the shop and the archive lists are empty, unless a category
     * filter is active, which can explain the empty lists.
     */
    private void checkDownloadedData(final int size, final int archive_size) {
        if(size!=0 || archive_size!=0 || Game.mMagazineUI.filter_category != 0) return;
        Game.Instance.runOnUiThread(new Runnable(){

            @Override
            public void run() {
                Game.Instance.showOldDialog(111, 
                        Game.r.getString(R.string.info), 
                        Game.r.getString(R.string.info));
            }
        });
    }

    public void updateGiftMenu(int gift_buyed) {
        
    }

    /**
     * Outside the shop section, it sets the shop entry's "+n" badge and pulses the title button.
     * In the shop section, nothing changes. Exceptions are ignored.
     */
    public void setNewMagazines(int new_counter) {
        try{
            if(!mButtonsPane.btnMarket.selected){
                mButtonsPane.btnMarket.counter = new_counter;
                mTopPane._btn.flash();
            }
        }catch(Exception e){}
    }
}
