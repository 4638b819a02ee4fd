/*
 * Defines the bit flags for puzzle, pay and queue types that the challenge screens combine into
 * masks, and maps a single puzzle flag to a display string. It also sends key/value requests to
 * the challenge server endpoint. taskDone reports a finished puzzle element on a background thread
 * and records the result in the magazine's preferences. The retry loop pauses one second between
 * failed attempts.
 */
package com.obnevo.puzzlefeedblind;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.Magazine;

public class Challenge {
    /**
     * Each game type is a single bit, so several can be OR-ed into one mask; for example
     * GAME_SUDOKU_DIFF_1 | GAME_UNEQUAL is 0x0001 | 0x0020 = 0x0021, which is how
     * ChallengeQueue.getFlagsString builds its games value.
     */
    public static final int GAME_SUDOKU_DIFF_1 = 0x0001;
    public static final int GAME_SUDOKU_DIFF_3 = 0x0002;
    public static final int GAME_SUDOKU_DIFF_5 = 0x0004;
    public static final int GAME_SUDOKU_CHAIN = 0x0008;
    public static final int GAME_SUDOKU_BIG = 0x0010;
    public static final int GAME_UNEQUAL = 0x0020;
    public static final int GAME_NOFOUR = 0x0040;
    public static final int GAME_BATTLESHIP = 0x0080;
    public static final int GAME_KAKURO = 0x0100;
    public static final int GAME_BRIDGES = 0x0200;
    public static final int GAME_JAPANESE = 0x0400;
    public static final int GAME_LINKAPIX = 0x0800;
    public static final int GAME_FILLAPIX = 0x1000;
    public static final int GAME_WORDSEARCH = 0x2000;
    public static final int GAME_FILLWORDS = 0x4000;
    public static final int GAME_FITWORDS = 0x8000;
    public static final int GAME_CROSSWORDS = 0x10000;
    public static final int GAME_PUZZLEWORD = 0x20000;
    public static final int GAME_SCANWORDS = 0x40000;
    public static final int GAME_WORDSEARCH_EN = 0x80000;

    /**
     * Pay and queue types are separate masks with their own bit numbering, so 0x0001 means
     * something different in each; ChallengeQueue tests queue_type with a bitwise and against
     * GAME_QUEUE_TYPE_TOSS.
     */
    public static final int GAME_PAY_TYPE_FREE = 0x0001;
    public static final int GAME_PAY_TYPE_10_COINS = 0x0002;
    public static final int GAME_QUEUE_TYPE_IMIDIATELY = 0x0001;
    public static final int GAME_QUEUE_TYPE_TOSS = 0x0002;

    @NonNull
    public static String getPuzzleName(int type) {
        // Only exact single-flag values match a case; a combined mask such as 0x0003 matches none
        // and yields the empty string, as do the types that only break.
        switch (type) {
            case GAME_SUDOKU_DIFF_1:
                return Game.r.getString(R.string.info);
            case GAME_SUDOKU_DIFF_3:
                return Game.r.getString(R.string.info);
            case GAME_SUDOKU_DIFF_5:
                return Game.r.getString(R.string.info);
            case GAME_SUDOKU_CHAIN:
                break;
            case GAME_SUDOKU_BIG:
                break;
            case GAME_UNEQUAL:
                return Game.r.getString(R.string.info);
            case GAME_KAKURO:
                return Game.r.getString(R.string.info);
            case GAME_BRIDGES:
                return Game.r.getString(R.string.info);
            case GAME_WORDSEARCH:
                return Game.r.getString(R.string.info);
            case GAME_JAPANESE:
                break;
            case GAME_NOFOUR:
                return Game.r.getString(R.string.info);
            case GAME_BATTLESHIP:
                return Game.r.getString(R.string.info);
        }
        return "";
    }

    public static String requestUrl(String[] keys, String[] values) {
        // The challenge endpoint is the download URL with "puzzleshop" replaced by "pchallenge";
        // keys and values are passed through to DBUtil.serverRequest together with 5000 and the
        // application instance.
        return DBUtil.serverRequest(keys, values, DBUtil.getDownloadUrl(Game.Instance).replace("puzzleshop", "pchallenge"), 5000, Game.Instance);
    }

    /**
     * Returns without a request when either argument is null, the element has no id, or no rank
     * games are mapped to screens yet.
     */
    public static void taskDone(final Magazine mi, final PageObject o) {
        if (mi == null || o == null) return;
        if (o.Element == null || o.Element.id == null) return;
        if (Championship.mRankGameToScreenMap.size() == 0) return;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Allows up to 10 attempts, but only an empty, null or HTML-looking answer uses
                // one up (after a one-second pause); every other outcome ends the loop after a
                // single pass.
                int cnt = 10;
                while (cnt>0) {
                    // The rank game is looked up again on each attempt, so if the element's
                    // mapping disappears between retries the loop stops.
                    RankGame g = Championship.mRankGameToScreenMap.get(o.Element.id);
                    if (g == null)
                        break;
                    // The payload "hash,magazineId,gameId" is encrypted and sent as "d" with "e"
                    // set to "endgame".
                    String reqStr = Game.getHash() + "," + mi.id + "," + g.gameId();
                    reqStr = DBUtil.encrypt(reqStr);
                    String z = requestUrl(new String[]{"e", "d"}, new String[]{"endgame", reqStr});
                    // "-2" ends the loop without any message, while "-1" shows an error toast
                    // first.
                    if ("-2".equals(z)) {
                        break;
                    }
                    if ("-1".equals(z)) {
                        Game.toastShort(Game.r.getString(R.string.error));
                        break;
                    }
                    // An answer containing "<" is treated like no answer, so a markup error page
                    // is retried rather than parsed.
                    if (z == null || z.length() <= 0 || z.contains("<")) {
                        Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_red.getColor());
                        try {
                            Thread.sleep(1000);
                            --cnt;
                            continue;
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    // A non-numeric answer becomes 0 and falls into the can't-connect branch,
                    // which shows the raw answer in the toast.
                    long passedTime;
                    try {
                        passedTime = Long.parseLong(z);
                    } catch (NumberFormatException e) {
                        passedTime = 0;
                    }
                    // A positive time is stored on the rank game, the element is marked with score
                    // 1 under "<id>_score" and its play time under "<id>_sz_scr", and the
                    // challenge game list is reloaded.
                    if (passedTime > 0) {
                        g.setPassedTime(passedTime);
                        SharedPreferences.Editor edit = mi.pref.edit();
                        edit.putInt(o.Element.id + "_score", 1);
                        edit.putString(o.Element.id + "_sz_scr", g.playTime());
                        edit.apply();
                        Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_gray_green.getColor());
                        ChallengeGames.reloadGame();
                    } else {
                        Game.toastShort(Game.r.getString(R.string.cant_connect) + ", z: " + z);
                    }
                    break;
                }
            }
        }, "Challenge Task Done Thread").start();
    }


}
