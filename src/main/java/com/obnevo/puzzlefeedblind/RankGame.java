/*
 * Holds one ranked match between the user and an opponent: each side's state, rating, position and
 * finishing time, plus the result flags, puzzle type and bet. Times are whole seconds shown as
 * H:MM:SS. While the user's game is in progress, playTime adds the seconds elapsed on the device
 * since setPassedTime to the server-reported count.
 */
package com.obnevo.puzzlefeedblind;

import android.os.SystemClock;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

class RankGame {
    /**
     * Values for my_state and enemy_state; playTime only produces text for the last two.
     */
    public final static int SHOULD_PLAY = 0;
    public final static int PLAY_IN_PROGRESS = 1;
    public final static int HAS_RESULT = 2;

    public int my_state;
    public int my_rating;

    public int enemy_state;
    public int enemy_rating;

    private int my_time;
    private int en_time;

    /**
     * Result flags stored as ints; only 1 means true in isDraw and iWin.
     */
    private int isDraw = 0;
    private int iWinner = 0;

    public String enemy_id;
    public String enemy_name;
    private int gameId;

    public int my_position;
    public int enemy_position;

    public Date gameDate;

    /**
     * Seconds already played when setPassedTime ran, paired with the device clock reading taken
     * then.
     */
    private long passed_seconds;
    private long start_game_local;

    public int puzzle_type;
    public int bet;

    public RankGame(int my_position, int my_rating,
                    String enemy_id, String enemy_name, int enemy_position,
                    int enemy_rating, Date date,
                    int my_state, int enemy_state,
                    int my_time, int en_time, int i_win, int is_draw, int gameId, int pt, int puzzle_type, int bet) {
        this.my_position = my_position;
        this.my_rating = my_rating;
        this.enemy_id = enemy_id;
        this.enemy_name = enemy_name;
        this.enemy_rating = enemy_rating;
        this.gameDate = date;

        this.my_state = my_state;
        this.enemy_state = enemy_state;

        this.enemy_position = enemy_position;

        this.my_time = my_time;
        this.en_time = en_time;

        this.isDraw = is_draw;
        this.iWinner = i_win;
        this.gameId = gameId;
        this.puzzle_type = puzzle_type;
        this.bet = bet;
        setPassedTime(pt);

        loadPlayer();
    }

    private void loadPlayer() {
        if (enemy_id != null && enemy_id.length() > 0) {
            Thread loadMMC = new Thread(new Runnable() {
                @Override
                public void run() {
                }
            });
            loadMMC.start();
        }
    }

    private static final NumberFormat nf = new DecimalFormat("00");

    /**
     * Splits seconds into unpadded hours and two-digit minutes and seconds: 3725 gives "1:02:05".
     */
    private String getTimeResult(int time) {
        int hours = (time / 3600);
        int rest_sec = time - hours * 3600;
        int mins = rest_sec / 60;
        int seconds = rest_sec - mins * 60;

        return hours + ":" + nf.format(mins) + ":" + nf.format(seconds);
    }

    public void setPassedTime(long pt) {
        passed_seconds = pt;
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so later
        // differences give true elapsed time.
        start_game_local = SystemClock.elapsedRealtime();
    }

    public String enemyTime() {
        return getTimeResult(en_time);
    }

    public String myTime() {
        return getTimeResult(my_time);
    }

    public int gameId() {
        return gameId;
    }

    public boolean isDraw() {
        return isDraw == 1;
    }

    public boolean iWin() {
        return iWinner == 1;
    }

    public String playTime() {
        if (my_state == PLAY_IN_PROGRESS) {
            // Integer division drops partial seconds.
            long value = (SystemClock.elapsedRealtime() - start_game_local) / 1000;
            return getTimeResult((int) (value + passed_seconds));
        }
        if (my_state == HAS_RESULT) {
            return getTimeResult((int) passed_seconds);
        }

        // Any other state, including SHOULD_PLAY, shows no time.
        return "";
    }
}
