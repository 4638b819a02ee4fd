/*
 * Builds the app's catalog of puzzle kinds and tracks progress for each. Each kind is described by
 * a type, an optional subtype, a code and a language. initPuzzleTypes fills the static list and a
 * lookup map keyed by key(). initDefaultStats must run after it: it applies per-level totals and
 * level counts from Firebase Remote Config, loads solved ids and order weights from the default
 * SharedPreferences, then sets the flag that initDone reports. On each instance,
 * current_difficulty picks the solved list and total used by the unsolved-id lookup, isSolved and
 * setSolved, and is folded into keys and remote file names; dropChance weights set the list order.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import androidx.core.graphics.ColorUtils;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.model.PageObjectType;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Random;

public class PuzzleObject {
    public PageObjectType type;
    public PageObjectSubType subtype;
    private String name, language,description;
    public String code;
    private int iconResourceIdLight,iconResourceIdDark;
    private boolean isBlindSupport;
    /**
     * Solved puzzle ids per difficulty level, with an empty list created for levels 0 to 5. Any
     * other level has no list.
     */
    private HashMap<Integer,ArrayList<Integer>> mSolvedMap = new HashMap<>();
    /**
     * Catalog shared by all callers, in creation order. A non-empty list makes initPuzzleTypes
     * return at once, and recreate empties it.
     */
    public static ArrayList<PuzzleObject> mPuzzles = new ArrayList<>();
    /**
     * Index of the catalog by key(), filled at the end of initPuzzleTypes and used by findObject
     * and initDefaultStats.
     */
    public static HashMap<String, PuzzleObject> mPuzzleMap = new HashMap<>();
    /**
     * Zero-pads a puzzle number to six digits for remoteName, so 42 becomes "000042".
     */
    private static DecimalFormat dformat = new DecimalFormat("000000");
    /**
     * Total number of puzzles available per difficulty level, indexed by level and filled from
     * remote config. It stays 0 until set, which makes getNextUnsolvedID return -2 for that level.
     */
    private int total_puzzles[] = new int[MAX_DIFFICULTY_LEVELS];
    private static final int MAX_DIFFICULTY_LEVELS = 6;
    private int number_of_diff_levels = 1;
    private int current_difficulty = 1;
    /**
     * True only between the end of initDefaultStats and the next recreate or initDefaultStats
     * call.
     */
    private static boolean loadDefaults = false;
    /**
     * Sort weight for list order, where smaller values come first. It starts from the creation
     * counter and can be replaced by the stored value or by moveInList.
     */
    private float dropChance = 1;
    /**
     * Creation counter shared by all instances, so the first puzzle built gets weight 1, the next
     * 2, and so on. recreate does not reset it.
     */
    private static int _initChance = 1;

    public PuzzleObject(Context context,
                        PageObjectType type,
                        PageObjectSubType subtype,
                        String code,
                        String language,
                        int iconResourceIdLight,
                        int iconResourceIdDark,
                        int nameResourceId,
                        int descResourceId,
                        boolean isBlindSupport) {
        this.type = type;
        this.subtype = subtype;
        // Name and description are resolved once, in the locale active at construction.
        this.name = context.getResources().getString(nameResourceId);
        this.description = context.getResources().getString(descResourceId);
        this.code = code;
        this.language = language;
        this.iconResourceIdLight = iconResourceIdLight;
        this.iconResourceIdDark = iconResourceIdDark;
        this.isBlindSupport = isBlindSupport;
        // Post-increment: this object takes the current counter value and the next object gets one
        // more.
        dropChance = _initChance++;
        for(int i = 0; i < MAX_DIFFICULTY_LEVELS; i++)
            mSolvedMap.put(i, new ArrayList<Integer>());
    }

    public boolean isBlindSupport() {
        return isBlindSupport;
    }

    public int getIcon(Context context) {
        // Picks the icon by the theme's surface colour: a luminance above 0.5 means a light
        // surface and gives the light icon, otherwise the dark one.
        return ColorUtils.calculateLuminance(Tools.getAttributeColorValue(R.attr.surfaceColor, context)) > 0.5 ? getLightIcon() : getDarkIcon();
    }
    public int getLightIcon() {
        return iconResourceIdLight;
    }
    public int getDarkIcon() {
        return iconResourceIdDark;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getLanguage() {
        // Callers get "" for a language-neutral puzzle, while path() and key() test the raw field
        // for null.
        return language == null ? "" : language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String path(){
        // Joins only the parts that are present with "/". With type value T, code "samurai" and no
        // language the result is "T/samurai"; with language "en" and no code it is "T/en".
        return type.getStringValue() + (subtype != null ? "/" +  subtype.getStringValue() : "") + (this.code != null ? "/" +  this.code : "") + (this.language != null ? "/" +  this.language : "");
    }

    public String pathWithDifficulty() {
        // Same layout as path() with the current level appended, for example "T/samurai/2".
        return type.getStringValue() + (subtype != null ? "/" +  subtype.getStringValue() : "")
                + (this.code != null ? "/" +  this.code : "")
                + (this.language != null ? "/" +  this.language : "")
                + "/" + current_difficulty;
    }

    public String key(){
        // Replaces each slash, giving "T_samurai" or "T_en". This string keys the map, the
        // preference entries and the remote config entries.
        return path().replace("/","_");
    }

    public String keyWithDifficulty() {
        // Difficulty-qualified key such as "T_samurai_2", which remoteName mixes into the hashed
        // file name.
        String s = path().replace("/","_");
        s += "_" + current_difficulty;
        return s;
    }

    /**
     * True when any argument matches, ignoring case, either the app language or any entry of the
     * additional-languages setting.
     */
    private static boolean inLang(String ... r) {

        for(String s: r) {
            if (Game.lang.equalsIgnoreCase(s))
                    return true;
            // The extra language list is optional, and a null list is skipped.
            if(Settings.ADDITIONAL_LANGUAGES != null) {
                for(String al: Settings.ADDITIONAL_LANGUAGES) {
                    if (al.equalsIgnoreCase(s))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills the catalog once. Kinds that have text content are added only for enabled languages,
     * then language-neutral kinds are always added. Creation order decides the starting
     * dropChance.
     */
    public static void initPuzzleTypes(Context context) {

        // Guard so that repeated calls keep the existing objects and their loaded progress. Call
        // recreate first to rebuild.
        if(mPuzzles.size()>0) {
            return;
        }

        // The same kind can appear once per enabled language, each with its own language field, so
        // each gets a distinct key and separate progress.
        if (inLang("ru"))
         mPuzzles.add(new PuzzleObject(context, PageObjectType.Scanword, null, null, "ru", R.drawable.puz_icon_scanword, R.drawable.puz_icon_scanword_n, R.string.puzzle_name_scanword, R.string.puzzle_desc_scanword, true));

        if (inLang("de"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Scanword, null, null, "de", R.drawable.puz_icon_scanword, R.drawable.puz_icon_scanword_n, R.string.puzzle_name_scanword, R.string.puzzle_desc_scanword, true));

        if (inLang("ru"))
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Crossword, null, null, "ru", R.drawable.puz_icon_crosswordi, R.drawable.puz_icon_crossword_n, R.string.puzzle_name_crossword, R.string.puzzle_desc_crossword, true));

        if (inLang("en"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Crossword, null, null, "en", R.drawable.puz_icon_crosswordi, R.drawable.puz_icon_crossword_n, R.string.puzzle_name_crossword, R.string.puzzle_desc_crossword, true));

        if (inLang("ru"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Quiz, null, "jeopardy", "ru", R.drawable.puz_icon_quiz_jeopardy, R.drawable.puz_icon_quiz_jeopardy_n, R.string.puzzle_name_quiz_jeopardy, R.string.puzzle_desc_quiz_jeopardy,true));

        if (inLang("en"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Quiz, null, "jeopardy", "en", R.drawable.puz_icon_quiz_jeopardy, R.drawable.puz_icon_quiz_jeopardy_n, R.string.puzzle_name_quiz_jeopardy, R.string.puzzle_desc_quiz_jeopardy,true));

        if (inLang("en") )
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Keyword, null, null, "en", R.drawable.puz_icon_keyword, R.drawable.puz_icon_keyword_n, R.string.puzzle_name_keyword, R.string.puzzle_desc_keyword, false));

        if (inLang("ru"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Keyword, null, null, "ru", R.drawable.puz_icon_keyword, R.drawable.puz_icon_keyword_n, R.string.puzzle_name_keyword, R.string.puzzle_desc_keyword, false));

        if (inLang("fr"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Keyword, null, null, "fr", R.drawable.puz_icon_keyword, R.drawable.puz_icon_keyword_n, R.string.puzzle_name_keyword, R.string.puzzle_desc_keyword, false));

        if (inLang("en"))
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Wordsearch, null, null, "en", R.drawable.puz_icon_wordsearch, R.drawable.puz_icon_wordsearch_n, R.string.puzzle_name_wordsearch, R.string.puzzle_desc_wordsearch, false));

        if (inLang("ru"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Wordsearch, null, null, "ru", R.drawable.puz_icon_wordsearch, R.drawable.puz_icon_wordsearch_n, R.string.puzzle_name_wordsearch, R.string.puzzle_desc_wordsearch, false));

        if(inLang("de"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Wordsearch, null, null, "de", R.drawable.puz_icon_wordsearch, R.drawable.puz_icon_wordsearch_n, R.string.puzzle_name_wordsearch, R.string.puzzle_desc_wordsearch, false));

        if(inLang("en"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Answer, null, "dudeney", "en", R.drawable.puz_icon_dudeney, R.drawable.puz_icon_dudeney_n, R.string.puzzle_name_dudeney, R.string.puzzle_desc_dudeney, false));

        if(inLang("ru"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Answer, null, "dudeney", "ru", R.drawable.puz_icon_dudeney, R.drawable.puz_icon_dudeney_n, R.string.puzzle_name_dudeney, R.string.puzzle_desc_dudeney, false));

        if(inLang("en"))
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Fitword, null, null, "en", R.drawable.puz_icon_fitword, R.drawable.puz_icon_fitword_n, R.string.puzzle_name_fitword, R.string.puzzle_desc_fitword, false));

        if(inLang("ru"))
            mPuzzles.add(new PuzzleObject(context, PageObjectType.Fitword, null, null, "ru", R.drawable.puz_icon_fitword, R.drawable.puz_icon_fitword_n, R.string.puzzle_name_fitword, R.string.puzzle_desc_fitword, false));

        // Kinds from here on have a null language, so their keys have no language part.
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Unequal, null, null, null, R.drawable.puz_icon_unequal, R.drawable.puz_icon_unequal_n, R.string.puzzle_name_unequal, R.string.puzzle_desc_unequal,true));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Fitword, null, "number", null, R.drawable.puz_icon_fitword_number, R.drawable.puz_icon_fitword_number_n, R.string.puzzle_name_fitword_number, R.string.puzzle_desc_fitword_number,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, null, null, R.drawable.puz_icon_sudoku, R.drawable.puz_icon_sudoku_n, R.string.puzzle_name_sudoku, R.string.puzzle_desc_sudoku,true));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Kakuro, null, null, null, R.drawable.puz_icon_kakuro, R.drawable.puz_icon_kakuro_n, R.string.puzzle_name_kakuro, R.string.puzzle_desc_kakuro, false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Battleships, null, null, null, R.drawable.puz_icon_battleship, R.drawable.puz_icon_battleship_n, R.string.puzzle_name_battleships, R.string.puzzle_desc_battleships,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Bridges, null, null, null, R.drawable.puz_icon_bridges, R.drawable.puz_icon_bridges_n, R.string.puzzle_name_bridges, R.string.puzzle_desc_bridges,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Battleships, PageObjectSubType.sapper, null, null, R.drawable.puz_icon_battleship_mine, R.drawable.puz_icon_battleship_mine_n, R.string.puzzle_name_battleships_mine, R.string.puzzle_desc_battleships_mine,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.NoFour, null, null, null, R.drawable.puz_icon_nofour, R.drawable.puz_icon_nofour_n, R.string.puzzle_name_nofour, R.string.puzzle_desc_nofour,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Hitori, null, null, null, R.drawable.puz_icon_hitori, R.drawable.puz_icon_hitori_n, R.string.puzzle_name_hitori, R.string.puzzle_desc_hitori,false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.SudokuChain, null, null, null, R.drawable.puz_icon_sudoku_chain, R.drawable.puz_icon_sudoku_chain_n, R.string.puzzle_name_sudoku_chain, R.string.puzzle_desc_sudoku_chain, false));

        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "samurai", null, R.drawable.puz_icon_sudoku_samurai, R.drawable.puz_icon_sudoku_samurai_n, R.string.puzzle_name_sudoku_samurai, R.string.puzzle_desc_sudoku_samurai, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "windmill", null, R.drawable.puz_icon_sudoku_windmill, R.drawable.puz_icon_sudoku_windmill_n, R.string.puzzle_name_sudoku_windmill, R.string.puzzle_desc_sudoku_windmill, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "antidiagonal", null, R.drawable.puz_icon_sudoku_antidiagonals, R.drawable.puz_icon_sudoku_antidiagonals_n, R.string.puzzle_name_sudoku_antidiagonals, R.string.puzzle_desc_sudoku_antidiagonals, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "argyle", null, R.drawable.puz_icon_sudoku_argyle, R.drawable.puz_icon_sudoku_argyle_n, R.string.puzzle_name_sudoku_argyle, R.string.puzzle_desc_sudoku_argyle, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "asterisk", null, R.drawable.puz_icon_sudoku_asterisk, R.drawable.puz_icon_sudoku_asterisk_n, R.string.puzzle_name_sudoku_asterisk, R.string.puzzle_desc_sudoku_asterisk, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "centerdot", null, R.drawable.puz_icon_sudoku_centerdot, R.drawable.puz_icon_sudoku_centerdot_n, R.string.puzzle_name_sudoku_centerdot, R.string.puzzle_desc_sudoku_centerdot, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "diagonals", null, R.drawable.puz_icon_sudoku_diagonal, R.drawable.puz_icon_sudoku_diagonal_n, R.string.puzzle_name_sudoku_diagonals, R.string.puzzle_desc_sudoku_diagonals, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "disjoint", null, R.drawable.puz_icon_sudoku_disjoint, R.drawable.puz_icon_sudoku_disjoint_n, R.string.puzzle_name_sudoku_disjoint, R.string.puzzle_desc_sudoku_disjoint, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "girandola", null, R.drawable.puz_icon_sudoku_girandol, R.drawable.puz_icon_sudoku_girandol_n, R.string.puzzle_name_sudoku_girandola, R.string.puzzle_desc_sudoku_girandola, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "windoku", null, R.drawable.puz_icon_sudoku_windoku, R.drawable.puz_icon_sudoku_windoku_n, R.string.puzzle_name_sudoku_windoku, R.string.puzzle_desc_sudoku_windoku, false));
        mPuzzles.add(new PuzzleObject(context, PageObjectType.Sudoku, null, "jigsaw", null, R.drawable.puz_icon_sudoku_jigsaw, R.drawable.puz_icon_sudoku_jigsaw_n, R.string.puzzle_name_sudoku_jigsaw, R.string.puzzle_desc_sudoku_jigsaw, false));

        // Built after the list is complete. An object whose key matched an earlier one would
        // replace it in the map but stay in the list.
        for(PuzzleObject o: mPuzzles) {
            mPuzzleMap.put(o.key(), o);
        }
    }

    /**
     * Drops the catalog and clears the ready flag, so initPuzzleTypes and initDefaultStats must
     * run again. The counter that sets starting weights keeps its value.
     */
    public static void recreate() {
        loadDefaults = false;
        mPuzzles.clear();
        mPuzzleMap.clear();
    }

    /**
     * Requires initPuzzleTypes first, because every entry is looked up in mPuzzleMap. Entries for
     * unknown keys are skipped in the first loop and logged in the second.
     */
    public static void initDefaultStats(Context context) {
        // Cleared first, so initDone reports false while parsing is under way.
        loadDefaults = false;

        String totals_config = FirebaseRemoteConfig.getInstance().getString("puzzle_totals_config");
        String puzzle_number_of_dif_levels = FirebaseRemoteConfig.getInstance().getString("puzzle_number_of_dif_levels");

        // Entries have the form "key_level=total", separated by commas. For example "
        // T_samurai_2=150" is trimmed and split, giving level 2 from the last "_" part.
        for (String tt : totals_config.split(",")) {
            try {
                String kv[] = tt.trim().split("=");
                String db_key = kv[0];
                String db_sub_keys[] = db_key.split("_");
                int d = Integer.parseInt(db_sub_keys[db_sub_keys.length - 1]);
                // Cuts two characters, the underscore and the level, so "T_samurai_2" becomes the
                // map key "T_samurai". This fits a one-digit level.
                db_key = db_key.substring(0, (db_key.length()-2));
                String db_val = kv[1];
                PuzzleObject po = mPuzzleMap.get(db_key);
                if (po != null) {
                    int v = Integer.parseInt(db_val);
                    // Level is the array index, so the total for level 2 lands in
                    // total_puzzles[2].
                    po.total_puzzles[d] = v;
                }
            } catch(NumberFormatException e) {
                    Log.e(Game.TAG, "Parse totals error " + tt + ", " + e.getMessage(), e);
            }
        }

        // Entries have the form "key=count" and set how many difficulty levels loadSolved,
        // saveSolved and callers use for that puzzle.
        for (String tt : puzzle_number_of_dif_levels.split(",")) {
            try {
                String kv[] = tt.trim().split("=");
                String db_key = kv[0];
                String db_val = kv[1];
                PuzzleObject po = mPuzzleMap.get(db_key);
                if (po == null) {
                    Log.e(Game.TAG,"No puzzle: " + db_key);
                    System.out.println();
                } else {
                    int v = Integer.parseInt(db_val);
                    po.number_of_diff_levels = v;
                }
            } catch(NumberFormatException | ArrayIndexOutOfBoundsException e) {
                Log.e(Game.TAG, "Parse num_levels error " + tt + ", " + e.getMessage(), e);
            }
        }
        // Run after the level counts are set, because loadSolved reads one entry per level up to
        // number_of_diff_levels.
        PuzzleObject.loadSolved(context);
        loadDefaults = true;
    }

    public static boolean initDone() {
        return loadDefaults;
    }

    /**
     * Merges stored solved ids into the in-memory lists. Ids already present are not added again,
     * so repeated calls, as from isSolved, do not grow the lists.
     */
    private static void loadSolved(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        for(PuzzleObject po: mPuzzles) {
            // Levels start at 1. A level with no map entry, above 5, is skipped by the null check
            // below.
            for (int i = 1; i <= po.number_of_diff_levels; i++) {
                // Stored value is a comma-separated id list under "<key>_solved_<level>", as
                // written by saveSolved. Missing or empty values leave the list unchanged.
                String v = preferences.getString(po.key() + "_solved_" + i, null);
                if (v != null && v.length() > 0) {
                    String vv[] = v.split(",");
                    ArrayList<Integer> solved = po.mSolvedMap.get(i);
                    if (solved != null) {
                        for (int j = 0; j < vv.length; j++) {
                            // Blank parts, for example from a trailing comma, are ignored.
                            if (vv[j].trim().length() > 0) {
                                int p = Integer.parseInt(vv[j]);
                                if (!solved.contains(p)) solved.add(p);
                            }
                        }
                    }
                }
            }
            // A stored weight from setDropChance replaces the creation-order default. When none is
            // stored, the current value stays.
            po.dropChance = preferences.getFloat(po.key() + "_chance", po.dropChance);
        }
        System.out.println();
    }

    /**
     * Rewrites the solved list of every level of every puzzle, not only the one that changed. An
     * empty list is stored as "".
     */
    private static void saveSolved(Context context) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        for(PuzzleObject po: mPuzzles) {
            for (int i = 1; i <= po.number_of_diff_levels; i++) {
                ArrayList<Integer> solved = po.mSolvedMap.get(i);
                if (solved == null) continue;
                String v = TextUtils.join(",",solved.toArray(new Integer[0]));
                editor.putString(po.key() + "_solved_" + i, v);
            }
        }
        // Asynchronous write, while the in-memory lists are already up to date.
        editor.apply();
    }

    /**
     * Passing -1 excludes no id, since ids are counted from 1.
     */
    public int getNextUnsolvedID( Context context) {
        return getNextUnsolvedID(context, -1);
    }

    /**
     * Returns the lowest id from 1 upward that is neither solved at the current level nor equal to
     * exclude_category. It returns -2 once the solved count reaches the level's total.
     */
    public int getNextUnsolvedID( Context context, int exclude_category) {
        // For subscribers the search has no upper bound. With ids 1 and 2 solved and 3 excluded,
        // it returns 4.
        if (Game.HAS_SUBSCRIBE) {
            Random rd = new Random(SystemClock.elapsedRealtime());
            if (mSolvedMap.get(current_difficulty).size() < total_puzzles[current_difficulty]) {
                int i = 0;
                for (; ; ) {
                    i++;
                    if (i != exclude_category && !mSolvedMap.get(current_difficulty).contains(i)) return i;
                }
            } else {
                return -2;
            }
        } else {
            if (mSolvedMap.get(current_difficulty).size() < total_puzzles[current_difficulty]) {
                // Without a subscription only ids 1 to 5 are offered. When these are all solved or
                // excluded the result is -1, even if the total is not reached.
                for (int i = 1; i <= 5; i++) {
                    if (i != exclude_category && !mSolvedMap.get(current_difficulty).contains(i)) return i;
                }
                return -1;
            } else {
                return -2;
            }
        }
    }

    public boolean isSolved(Context context,int puzzleId) {
        // Reloads from preferences before checking, so ids saved by another instance of the same
        // key are seen. The call also reloads every puzzle's dropChance.
        loadSolved(context);
        return mSolvedMap.get(current_difficulty).contains(puzzleId);
    }

    /**
     * Marks the id at the current level and persists it only when it is new, so duplicates cause
     * no write. A level with no list, outside 0 to 5, is ignored.
     */
    public void setSolved( Context context,int puzzleId) {
        ArrayList<Integer> solved = mSolvedMap.get(current_difficulty);
        if (solved != null) {
            if (!solved.contains(puzzleId)) {
                solved.add(puzzleId);
                saveSolved(context);
            }
        }
    }

    public int getNumberOfDifficultyLevels (){
        return number_of_diff_levels;
    }

    public int getCurrentDifficulty (){
        return current_difficulty;
    }

    public float getDropChance() {
        return dropChance;
    }

    /**
     * Remote location: the path, the level, then the hashed file name, for example
     * "T/samurai/2/<hash>.zip".
     */
    public String remotePath(int fp) {
        return path()+"/"+current_difficulty+"/" + remoteName(fp);
    }

    public String remoteName(int fp) {
        // The padded number is put in front of the key, so for puzzle 42 at level 2 the hash input
        // is "000042T_samurai_2_42". The hex digest plus ".zip" is the name.
        String kd = keyWithDifficulty()+"_"+fp;
        String rfp = dformat.format(fp);
        return DBUtil.getHashHex(rfp+kd,"")+".zip";
    }

    /**
     * Stores the weight under "<key>_chance", the entry that loadSolved reads back.
     */
    public void setDropChance(Context context, float c) {
        dropChance = c;
        Tools.setFloatProperty(context,key()+"_chance", dropChance);
    }

    /**
     * No range check. The level picks the solved list and total that later calls use.
     */
    public int setCurrentDifficulty (int d) {
        current_difficulty = d;
        return current_difficulty;
    }
    public static PuzzleObject findObject(String new_type, String new_subtype, String new_code) {
        // Builds "type_subtype_code" without a language part, so it can only match entries whose
        // language is null.
        return findObject(new_type + (new_subtype != null ? "_" + new_subtype : "") + (new_code != null ? "_" + new_code : ""));
    }
    /**
     * Same key layout as key(), but without a language part, so language-specific entries are not
     * found here.
     */
    public static PuzzleObject findObject(PageObjectType type, PageObjectSubType subtype, String code) {
        return findObject(type.getStringValue() + (subtype != null ? "_" + subtype.getStringValue(): "") + (code!= null ? "_" + code : ""));
    }
    public static PuzzleObject findObject(String key) {
        // Returns null when no puzzle has this key, including before initPuzzleTypes has run.
        if(mPuzzleMap.containsKey(key)) {
            return mPuzzleMap.get(key);
        }

        return null;
    }

    public static void moveDownInList(PuzzleObject object, Context context) {
        // Weight equal to the list size puts the object after the others, which are renumbered 0
        // to size-2.
        int positionToMove = mPuzzles.size();
        moveInList(object, context, positionToMove);
    }

    public static void moveUpInList(PuzzleObject object, Context context) {
        // Weight 0 puts the object first, and the others are renumbered from 1.
        int positionToMove = 0;
        moveInList(object, context, positionToMove);
    }

    /**
     * Gives the object the target weight, sorts a copy of the list by weight, then stores
     * consecutive weights for the others in that order. The static list itself is not reordered,
     * so readers must sort by dropChance. Example: weights 1, 2, 3 with the third moved up gives 0
     * to it, and 1 and 2 to the first and second.
     */
    private static void moveInList(PuzzleObject object, Context context, int positionToMove) {
        object.setDropChance(context, positionToMove);

        ArrayList<PuzzleObject> sortedList = new ArrayList<>(mPuzzles);
        Collections.sort(sortedList, new Comparator<PuzzleObject>() {
            @Override
            // ascending drop chance, compared to a precision of thousandths
            public int compare(PuzzleObject o1, PuzzleObject o2) {
                // Scaled and truncated before subtracting, so weights that differ by less than a
                // thousandth compare equal and keep their relative order.
                return (int) (o1.getDropChance() * 1000) - (int) (o2.getDropChance() * 1000);
            }
        });

        // the other puzzles are renumbered in order, leaving slot 0 free when moving to the top
        int offset = positionToMove == 0 ? 1 : 0;
        for (PuzzleObject puzzleObject : sortedList) {
            // The moved object is skipped so that it keeps its target weight. Each other object
            // gets a persisted weight through setDropChance.
            if (puzzleObject != object) {
                puzzleObject.setDropChance(context, offset);
                offset += 1;
            }
        }
    }

}
