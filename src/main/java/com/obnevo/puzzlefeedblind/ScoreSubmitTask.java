/*
 * A Runnable that builds a comma-joined record of the hash from Game.getHash, the magazine id, the
 * page element id or "_", the current time in milliseconds and Game.mLeaderBoardRawScore, then
 * encrypts it with DBUtil. It sends the record to the server only when signed is true. A non-empty
 * reply other than "-1" is decrypted into pipe-separated fields: a flag, a score and a raw score.
 * The score is saved in the magazine preferences, and unless the flag is 1 the task also submits
 * the raw score, shows a toast, counts perfect scores towards achievements and refreshes the page
 * texture. With no reply the encrypted record is queued under "sc_req" and an info dialog is
 * shown; all work on the UI is posted through runOnUiThread.
 */
package com.obnevo.puzzlefeedblind;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.model.Magazine;

class ScoreSubmitTask implements Runnable {
    public final Magazine magazine;
    public final PageObject page;
    public final boolean signed;

    public ScoreSubmitTask(Magazine m, PageObject p, boolean s) {
        magazine = m;
        page = p;
        signed = s;
    }

    @Override
    public void run() {
        SharedPreferences pref = Game.pref;
        String s = Game.getHash();
        // Without a hash or a magazine id nothing is sent, stored or shown.
        if (s != null && magazine.id != null) {
            final String req;
            if (page != null)
                req = DBUtil.encrypt(s + "," + magazine.id + "," + page.Element.id + "," + System.currentTimeMillis() + "," + Game.mLeaderBoardRawScore);
            else
                req = DBUtil.encrypt(s + "," + magazine.id + ",_," + System.currentTimeMillis() + "," + Game.mLeaderBoardRawScore);
            String res = null;
            // When signed is false, res stays null, so the request is queued below without any
            // network call.
            if (signed) {
                res = DBUtil.serverRequest(new String[]{"e", "d"}, new String[]{"scr2", req}, Game.Instance);
            }
            if (res != null && !"".equals(res)) {
                if ("-1".equals(res)) {
                    Log.d(Game.TAG, "Server can`t process request." + req);
                } else {
                    // The pipe is escaped because split takes a regex. A reply with fewer than
                    // three fields, or with fields that are not numbers, throws out of run before
                    // anything is stored.
                    String[] v = DBUtil.decrypt(res).split("\\|");
                    // This local shadows the signed field; from here on, signed means the flag
                    // returned by the server.
                    final long signed = Long.parseLong(v[0]);
                    final int score = Integer.parseInt(v[1]);
                    final int rawscore = Integer.parseInt(v[2]);

                    SharedPreferences.Editor ed = magazine.pref.edit();
                    // Element id p3 stores the score under "p3_score", and a submission for the
                    // whole magazine uses "_score".
                    if (page != null)
                        ed.putInt(page.Element.id + "_score", score);
                    else
                        ed.putInt("_score", score);
                    ed.apply();

                    if (page == null) {
                        Game.Instance.runOnUiThread(new Runnable() {
                            @SuppressLint("StringFormatMatches")
                            @Override
                            public void run() {
                            }});
                    }

                    // A flag of exactly 1 stops after the score is stored, with no leaderboard
                    // submission, toast, achievements or refresh.
                    if (signed != 1) {
                        Game.Instance.submitScore(rawscore);
                        Game.Instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String text = Game.r.getString(R.string.received_score) + ": " +score;
                                Toast.makeText(Game.Instance, text, Toast.LENGTH_SHORT).show();
                            }});

                        // Only perfect scores add to the encrypted "num_f" counter. Achievements
                        // unlock when the counter reaches exactly 1, 5 or 10, for example on the
                        // fifth perfect score.
                        if (score == 100) {
                            int n = Game.getIntCrypt("num_f", 0);
                            n ++;
                            if (n == 1)
                                Game.unlockAchivement(Game.r.getString(R.string.achievement_gold_medal));
                            if (n == 5)
                                Game.unlockAchivement(Game.r.getString(R.string.achievement_5_gold_medals));
                            if (n == 10)
                                Game.unlockAchivement(Game.r.getString(R.string.achievement_10_gold_medals));
                            Game.setIntCrypt("num_f", n);
                        }

                        if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null)
                            Game.mMagazineUI.mPageView.reloadTexture();

                        Game.Instance.handleInvites();
                    }
                }
            } else {
                // The request is queued only when decrypting it again gives a non-null result.
                if (DBUtil.decrypt(req) != null) {
                    // Queue the request so it can be sent again later
                    SharedPreferences.Editor ed = pref.edit();
                    // Each queued request is appended after the earlier ones and ends with the
                    // char 0xffff, so the stored string splits on that char into separate
                    // requests.
                    ed.putString("sc_req", pref.getString("sc_req", "") + req + (char)0xffff);
                    ed.apply();

                    Runnable r;
                    // The page case passes an extra null argument to showOldDialog, selecting its
                    // other overload.
                    if (page != null)
                        r = () -> Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.info),null);
                    else
                        r = () -> Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.info));
                    Game.Instance.runOnUiThread(r);
                } else {
                    Log.d(Game.TAG, "Invalid Request encryption");
                }
            }
        }
    }}
