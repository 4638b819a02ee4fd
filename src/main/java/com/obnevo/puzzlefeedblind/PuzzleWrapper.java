/*
 * A page object that holds a place on a magazine page for a championship puzzle and shows a status
 * line above itself. The static helpers find the first puzzle-wrapper element in the loaded
 * magazine and pass a RankGame to it. loadPuzzle runs on a background thread and downloads a
 * bundle for the game. It keeps the bundle's non-XML entries in Championship.mPuzzleMemoryMap,
 * tells the server that the game starts, then parses the bundle's XML and inserts a new object
 * just below the wrapper on its page. readStreamFile later resolves that object's "dynamic:"
 * source from the same map. draw and step show a label and play time while the next game's
 * my_state is not 2.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Xml;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectPuzzleWrapperElement;
import com.obnevo.puzzlefeedblind.service.DownloadService;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.io.StringReader;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public class PuzzleWrapper extends PageObject {


    /**
     * Set to the game whose download or start request failed, so it can be retried. It is reset to
     * null once the server accepts a start.
     */
    public static RankGame retry_game;
    /**
     * Time of the last status refresh in step, which keeps refreshes to at most one per second.
     */
    private long last_check_time;
    /**
     * Stops a second load while one is running. loadPuzzle sets it before starting its thread, and
     * the thread's finally block always clears it.
     */
    public boolean loadingScreen = false;
    /**
     * Game being loaded or played. loadPuzzle sends the start request only while my_state is 0 and
     * sets it to 1 on success. stopGame sets it to 2, which hides the label and stops the timer.
     */
    private RankGame mNextGame;
    /**
     * _dx, _dy, _dw, _dh and _scale are the wrapper's on-screen rectangle and scale, refreshed by
     * updatePageState and read by draw.
     */
    public float _dx;
    public float _dy;
    public float _dw;
    public float _dh;
    public float _scale;

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // For example, with pageX 10, Element.x 50 and pageScale 2, _dx is 10 + 50*2 = 110.
        _dx = pageX + Element.x*pageScale;
        _dy = pageY + Element.y*pageScale;
        _dw = Element.width*pageScale;
        _dh = Element.height*pageScale;
        _scale = pageScale;
    }

    public PuzzleWrapper(AngleSurfaceView glSurfaceView, Context context, PageScreen pageView, PageObjectElement pobject) {
        super(pageView, pobject, false, context);

        // Starts empty; loadPuzzle and step fill it in later.
        mText = new AngleString(Game.mainBiggerFont, "", 0, 0, 0);
        mText.color(ElementColor.dark_deep_blue.fr, ElementColor.dark_deep_blue.fg, ElementColor.dark_deep_blue.fb, 1);
    }
    /**
     * Walks the pages in order and returns the page object of the first
     * PageObjectPuzzleWrapperElement found, so any later wrappers are never reached. Returns null
     * when the UI, page view or magazine is absent, or when no such element exists.
     */
    private static PuzzleWrapper findWrapper()
    {
        if(Game.mMagazineUI == null || Game.mMagazineUI.mPageView == null || Game.mMagazineUI.mPageView.Magazine == null)
            return null;
        for (int pi = 0; pi < Game.mMagazineUI.mPageView.Magazine.pages.size(); pi++)
        {
            for (int bi = 0; bi < Game.mMagazineUI.mPageView.Magazine.pages.get(pi).elements.size(); bi++)
            {
                PageElement be = Game.mMagazineUI.mPageView.Magazine.pages.get(pi).elements.get(bi);
                if (be instanceof PageObjectPuzzleWrapperElement)
                    return (PuzzleWrapper)Game.mMagazineUI.mPageView.getPageObject((PageObjectPuzzleWrapperElement) be);
            }
        }
        return null;
    }
    /**
     * Does nothing when no wrapper is found.
     */
    public static void loadGameScreen(RankGame game){
        PuzzleWrapper wrapper = findWrapper();
        if(wrapper != null) wrapper.loadPuzzle(game);
    }
    /**
     * Id of the last dynamic object inserted by any wrapper, shared because it is static. If an
     * element with this id is still on a page, loadPuzzle stops before downloading.
     */
    private static String src_id;
    public static String readStreamFile(String src){
        // Takes the part between the first and second colon. For example, "dynamic:a_b_c.dat"
        // gives "a_b_c.dat". A source with no colon throws ArrayIndexOutOfBoundsException, and a
        // key absent from the map gives null.
        String key = src.split(":")[1];
        return Championship.mPuzzleMemoryMap.get(key);
    }
    public static void stopGame(){
        PuzzleWrapper wrapper = findWrapper();
        if(wrapper == null) return;
        // Marks both sides finished, which makes draw skip the label and step stop refreshing the
        // timer.
        if(wrapper.mNextGame != null){
            wrapper.mNextGame.my_state = 2;
            wrapper.mNextGame.enemy_state = 2;
        }
    }
    public static void updateNextGame(RankGame game){
        PuzzleWrapper wrapper = findWrapper();
        if(wrapper == null) return;
        // Only stores the game; nothing is downloaded until loadPuzzle runs.
        wrapper.mNextGame = game;
    }
    @Override
    public void draw(GL10 gl) {
            if (isDone()) {
                super.draw(gl);
            } else {
                // The label is drawn at twice the page scale, 15 scaled units above the wrapper's
                // top edge.
                if (mNextGame != null && mNextGame.my_state != 2) {

                    mText.setScale(_scale * 2);
                    mText.mPosition.set(_dx, _dy - _scale * 15);
                    mText.draw(gl);
                }
                super.draw(gl);
            }
        }
    public void loadPuzzle(final RankGame next_game)
    {
        // A load already in progress makes this call a no-op.
        if(loadingScreen) return;
        mText.set(Game.r.getString(R.string.loading));
        loadingScreen = true;
        Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            mNextGame = next_game;
                            mText.set("");
                            int page_index = 0;
                            int element_index = 0;
                            boolean found_puzzle_object = false;
                            boolean found_src_object = false;
                            // Records the page and element index of this wrapper (the last match
                            // wins) and whether the previously inserted dynamic object is still
                            // present.
                            for (int i = 0; i < _parent.Magazine.pages.size(); i++) {
                                for (int j = 0; j < _parent.Magazine.pages.get(i).elements.size(); j++) {
                                    PageElement pe = _parent.Magazine.pages.get(i).elements.get(j);
                                    if (pe != null && Element.id.equals(pe.id)) {

                                        page_index = i;
                                        element_index = j;
                                        found_puzzle_object = true;
                                    }
                                    if (src_id != null && pe != null && src_id.equals(pe.id))
                                        found_src_object = true;
                                }
                            }
                            // The dynamic object already exists, so the load ends here; finally
                            // also clears the flag.
                            if(found_src_object) {
                                loadingScreen = false;
                                return;
                            }
                            // The hash, magazine id and game id are joined with commas and
                            // encrypted to form the request's d parameter.
                            String puzzle = DBUtil.encrypt(Game.getHash() + "," + _parent.Magazine.id + "," + next_game.gameId());

                            // The championship URL is built from the shop download URL by
                            // replacing "puzzleshop" with "pchamp".
                            byte[] buffer = DownloadService.downloadBinFile(DBUtil.getDownloadUrl(Game.Instance).replace("puzzleshop", "pchamp") + "e=gpuzchmp&d=" + puzzle, Game.Instance);

                            String start_str = "";
                            if (buffer != null && buffer.length > 0) {
                                HashMap<String, String> wz = DownloadService.openBinMemoryStream(Game.Instance, buffer);


                                if (wz != null && wz.size() > 0) {
                                    // An entry whose name ends in "xml" becomes the XML to parse;
                                    // if there are several, the last one iterated wins. Other
                                    // entries are stored under magazineId_elementId_name. A name
                                    // with exactly one dot, such as "grid.bin", becomes the start
                                    // source "dynamic:<key>" that readStreamFile resolves.
                                    for (String key : wz.keySet()) {
                                        if (key.endsWith("xml")) {
                                            xml = wz.get(key);
                                        } else {
                                            String mem_file_key = _parent.Magazine.id + "_" + Element.id + "_" + key;
                                            Championship.mPuzzleMemoryMap.put(mem_file_key, wz.get(key));
                                            String[] split = key.split("\\.");
                                            if (split.length == 2)
                                                start_str = "dynamic:" + mem_file_key;
                                        }
                                    }

                                }
                                // The start request is sent only for a game still in state 0. An
                                // empty or missing reply, or any reply containing '<', stores
                                // retry_game, shows dialog 118 on the UI thread and aborts before
                                // the XML is parsed.
                                if (_parent.Magazine != null && mNextGame != null && mNextGame.my_state == 0) {
                                    String send_puzzle_request = Game.getHash() + "," + _parent.Magazine.id + "," + mNextGame.gameId() + "," + (Game.lang_ru ? "ru" : "en");
                                    send_puzzle_request = DBUtil.encrypt(send_puzzle_request);
                                    String[] names_str = new String[]{"e", "d"};
                                    String[] values_str = new String[]{"startgame", send_puzzle_request};
                                    String server_result = Championship.requestUrl(names_str, values_str);
                                    if (server_result == null || server_result.length() <= 0 || server_result.contains("<")) {
                                        retry_game = next_game;
                                        Game.Instance.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Game.Instance.showOldDialog(118, Game.r.getString(R.string.info), Game.r.getString(R.string.info));
                                            }
                                        });
                                        loadingScreen = false;
                                        return;
                                    }
                                    // The reply must be a plain number; anything else throws
                                    // NumberFormatException, which is caught below and posted.
                                    mNextGame.setPassedTime(Long.parseLong(server_result));
                                    mNextGame.my_state = 1;
                                    loadGameScreen(mNextGame);
                                }
                                retry_game = null;

                                XmlPullParser parser = Xml.newPullParser();
                                // Parses whatever xml holds, which is the previous load's XML if
                                // this bundle had no XML entry.
                                parser.setInput(new StringReader(xml));
                                PageObjectElement po;
                                int eventType;
                                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
                                {
                                    if (eventType == XmlPullParser.START_TAG)
                                    {
                                        if ("object".equals(parser.getName()))
                                        {
                                            // Objects are inserted only when this wrapper was
                                            // found on a page, since page_index and element_index
                                            // are otherwise just 0.
                                            if(found_puzzle_object){
                                                po = DBUtil.readObject(parser);
                                                // Placed directly below the wrapper; for example, y
                                                // 100 and height 40 give po.y = 140.
                                                po.y = Element.y + Element.height;
                                                po.isScoreCount = false;
                                                // The "dynamic_" plus wrapper-id prefix is also
                                                // stored in src_id, so a later loadPuzzle sees the
                                                // object present and stops.
                                                src_id = po.id = "dynamic_" + Element.id + "_" + po.id;
                                                po.src = start_str;
                                                if(Championship.mRankGameToScreenMap.containsKey(po.id))
                                                    Championship.mRankGameToScreenMap.remove(po.id);
                                                // Links the new object's id to its RankGame in the
                                                // shared championship map.
                                                Championship.mRankGameToScreenMap.put(po.id, next_game);
                                                Page page = _parent.Magazine.pages.get(page_index);
                                                synchronized (_parent.mElementsSync) {
                                                    // Inserting at the wrapper's index pushes the
                                                    // wrapper one place down in the element list. The
                                                    // insert holds the page view's mElementsSync lock.
                                                    page.elements.add(element_index, po);
                                                }
                                                Thread.sleep(100);
                                                // Rebuilds this page's index and reloads the
                                                // texture, so the new element is shown.
                                                _parent.rebuildPageIndex(page_index);
                                                _parent.reloadTexture();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The download failed or returned nothing, so the game is kept for
                                // a retry and dialog 118 is shown on the UI thread.
                                retry_game = next_game;
                                Game.Instance.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Game.Instance.showOldDialog(118, Game.r.getString(R.string.info), Game.r.getString(R.string.info));
                                    }
                                });
                            }

                            loadingScreen = false;
                        } catch (Exception ex) {
                            // Network, parse and number errors are reported through postError and
                            // not rethrown; finally still clears loadingScreen.
                            DBUtil.postError(ex);
                        } finally {
                            loadingScreen = false;
                        }
                    }
                });
                t.start();
    }

        public String info = null;

        public AngleString mText;
        /**
         * XML from the most recent bundle. It persists across loads.
         */
        public String xml = "";


        @Override
        public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY){

            float scale = Math.min(h, w / Element.width);

            if(info == null){
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        info = "";
                    }
                });
                t.start();
            }
        }

        @Override
        public void step(float timeDelta){
            super.step(timeDelta);

            // At most once per second, and only while the next game is unfinished, this requests a
            // page redraw and sets the label to the info string plus the game's play time.
            if(System.currentTimeMillis() - last_check_time > 1000 && mNextGame!= null && mNextGame.my_state != 2) {
                _parent.redraw();
                last_check_time = System.currentTimeMillis();
                if(mNextGame != null && mNextGame.my_state != 2)
                    mText.set(Game.r.getString(R.string.info) + ": "+ mNextGame.playTime());
                else mText.set(Game.r.getString(R.string.info));
            }
        }
    }
