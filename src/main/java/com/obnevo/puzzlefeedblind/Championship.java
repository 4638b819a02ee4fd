/*
 * Talks to the championship server: it builds the championship URL from the shop download URL,
 * formats times and reports a finished ranked puzzle. taskDone looks up the RankGame registered
 * for a page element in mRankGameToScreenMap and sends an encrypted end-game request through
 * requestUrl on a background thread. On a numeric reply it stores the result in the magazine's
 * preferences and reloads the championship screens. avatarLoaded forwards a loaded avatar id to
 * both game lists.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.Magazine;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;

public class Championship
{
    public static final DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");
    /**
     * Maps a page element id to its ranked game; taskDone does nothing while the map is empty and
     * stops if the element's id is absent.
     */
    public static HashMap<String, RankGame> mRankGameToScreenMap;
    public static HashMap<String, String> mPuzzleMemoryMap;

    static
    {
        mRankGameToScreenMap = new HashMap<String, RankGame>();
        mPuzzleMemoryMap = new HashMap<String, String>();
    }

    public static String getDownloadUrl(Context context)
    {
        String durl = DBUtil.getDownloadUrl(context);
        // Every occurrence of the first substring is replaced by the second; requestUrl applies
        // the same rewrite.
        return durl.replace("puzzleshop", "pchamp");
    }

    /**
     * Pads to at least two digits, so 5 prints as 05; used for minutes and seconds.
     */
    public static final NumberFormat nf = new DecimalFormat("00");
    public static void avatarLoaded(String plid)
    {
        ChampionatGames.reloadAvatar(plid);
        ChallengeGames.reloadAvatar(plid);
    }

    /**
     * Splits a second count into h:mm:ss with unpadded hours; e.g. 3725 gives 1 hour with 125
     * left, then 2 minutes and 5 seconds, so "1:02:05".
     */
    public static String getTimeResult(int seconds)
    {
        int hours = seconds / 3600;
        seconds -= hours*3600;
        int mins = seconds/60;
        seconds -= mins*60;
        return hours+":"+
                nf.format(mins)+":"+nf.format(seconds);
    }

    public static String requestUrl(String[] names, String[] params)
    {
        // Takes its context from the global Game.Instance rather than a parameter, which lets
        // taskDone's thread call it.
        String url = DBUtil.getDownloadUrl(Game.Instance);
        url = url.replace("puzzleshop", "pchamp");
        return DBUtil.serverRequest(names, params, url, 5000, Game.Instance);
    }

    /**
     * Returns at once on null input, a missing element id or an empty game map; otherwise the
     * request runs on a new thread, off the caller's thread.
     */
    public static void taskDone(final Magazine magazine, final PageObject pageObject)
    {
        if (magazine == null || pageObject == null || pageObject.Element == null ||
                pageObject.Element.id == null || mRankGameToScreenMap.size() == 0)
                return;

        // Upper bound on attempts; only failed requests are retried, never a reply that fails to
        // parse.
        final int times = 10;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i=0; i < times; i++)
                {
                    PageScreen pageView = Game.mMagazineUI.mPageView;
                    final RankGame rankGame = mRankGameToScreenMap.get(pageObject.Element.id);
                    if (rankGame == null)
                        break;
                    // The payload is the hash, magazine id and game id joined by commas; it is
                    // encrypted and sent as parameter d, with e set to endgame.
                    String data = Game.getHash() +
                            "," + magazine.id +
                            "," + rankGame.gameId();
                    String url = DBUtil.encrypt(data);
                    String[] names = {"e", "d"};
                    String[] params = {"endgame", url};
                    String resultStr = requestUrl(names, params);
                    // A null, empty or markup-containing reply counts as a failed request: a red
                    // toast is shown and, after a one-second pause, the loop retries; an
                    // interrupted sleep ends all attempts.
                    if (resultStr==null || resultStr.length()==0 || resultStr.contains("<"))
                    {
                        Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_red.getColor());
                        try
                        {
                            Thread.sleep(1000);
                            continue;
                        }
                        catch (InterruptedException e2) {}
                        break;
                    }
                    long passedTime;
                    try {
                        // The reply must be the passed time as a long; anything unparsable ends
                        // the loop with nothing saved.
                        passedTime = Long.parseLong(resultStr);
                    } catch (NumberFormatException e) {
                        break;
                    }
                    rankGame.setPassedTime(passedTime);
                    // Marks the element as scored and keeps its play time under element-id keys;
                    // apply writes asynchronously.
                    SharedPreferences.Editor editor = magazine.pref.edit();
                    editor.putInt(pageObject.Element.id + "_score", 1);
                    editor.putString(pageObject.Element.id + "_sz_scr", rankGame.playTime());
                    editor.apply();
                    Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_gray_green.getColor());
                    // Refreshes both championship views after saving, then stops retrying.
                    ChampionatGames.reloadGame();
                    ChampionatRankTable.reload();
                    break;
                }
            }
        }, "Championship Task Done Thread").start();
    }

}
