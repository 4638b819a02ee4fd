/*
 * Wraps a PuzzleObject as one card in a list, while the type field also lets a card stand for a
 * native ad or a progress placeholder with no object behind it. A card can be rebuilt from the
 * colon-separated key that getPuzzleObjectKey writes: object key, difficulty, puzzle number,
 * status. fromPuzzleObjectKey reads that key back and returns null for bad keys and for unknown or
 * unsuitable objects. Drop chance, solved state and current difficulty are read from and written
 * to the wrapped object, so changing them through a card changes that object. Status codes and
 * difficulty numbers are turned into localized strings through the app's resources.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.content.Context;
import android.content.res.Resources;

import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.model.PageObjectType;

public class CardPageElementItem {
    public static final int TYPE_PUZZLE = 1;
    public static final int TYPE_NATIVE_AD = 2;
    public static final int TYPE_PROGRESS = 3;

    public static final int CARD_STATUS_INPROGRESS = 1;
    public static final int CARD_STATUS_SOLVED = 2;
    public static final int CARD_STATUS_NO_MORE_PUZZLESS_TRIAL = 4;
    public static final int CARD_STATUS_NO_MORE_PUZZLESS = 3;

    public int icon;

    /**
     * -1 means no puzzle number is assigned yet, and an in-progress card with -1 reports the
     * loading string.
     */
    public int puzzleNumberId = -1;
    private String name;
    private int status;
    private String description;
    public int type = TYPE_PUZZLE;
    public int difficult;
    private PuzzleObject _po;

    /**
     * Each decrease halves the drop chance and each increase doubles it. setDropChance clamps the
     * result to between 0.5 and 2.0, so two decreases from 1.0 stop at 0.5 rather than 0.25.
     */
    private static final float DECREASE_CHANCE_STEP = 0.5f;
    private int bonusValue = 5;

    public CardPageElementItem(int type) {
        this.type = type;
    }

    public String getAddBonusTextValue() {
        return bonusValue + "";
    }

    public void setAddBonusValue(int bv) {
        bonusValue = bv;
    }

    public void decreaseDropChance(Context context) {
        setDropChance(context, getDropChance() * DECREASE_CHANCE_STEP);
    }

    public void increaseDropChance(Context context) {
        setDropChance(context, getDropChance() / DECREASE_CHANCE_STEP);
    }

    /**
     * Expects "objectKey:difficulty:number:status", for example "abc:2:7:1" gives difficulty 2,
     * number 7 and status 1. A null key, a missing part or a non-numeric part throws inside the
     * try, which logs the error and returns null.
     */
    public static CardPageElementItem fromPuzzleObjectKey(Context context, String po_key) {
        try {
            String[] po_key_split = po_key.split(":");
            int puzzleNumberId = Integer.parseInt(po_key_split[2]);
            int difficulty = Integer.parseInt(po_key_split[1]);
            int status = Integer.parseInt(po_key_split[3]);
            PuzzleObject objectByKey = PuzzleObject.findObject(po_key_split[0]);
            if(objectByKey == null) {
                Log.d(Game.TAG, "fromPuzzleObjectKey not found, key = " + po_key + ", " + po_key_split[0] + ", ");
                return null;
            } else if(Settings.isAccessibilityEnabled() && !objectByKey.isBlindSupport()) {
                Log.d(Game.TAG, "fromPuzzleObjectKey blind not supported, key = " + po_key + ", " + po_key_split[0] + ", ");
                return null;
            }
            return new CardPageElementItem(context, objectByKey, puzzleNumberId, difficulty, status);
        } catch (Exception e) {
            Log.e(Game.TAG, "fromPuzzleObjectKey failed, key = " + po_key + ", " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Also sets the object's current difficulty, so building a card changes the wrapped
     * PuzzleObject.
     */
    public CardPageElementItem(Context context, PuzzleObject po, int id, int difficulty, int status ) {
        name = po.getName();
        description = po.getDescription();
        icon = po.getIcon(context);
        this.status = status;
        _po = po;
        _po.setCurrentDifficulty(difficulty);
        puzzleNumberId = id;
    }

    public float getDropChance() {
        if (_po != null) {
            return _po.getDropChance();
        } else {
            // Cards without an object, such as ad or progress cards, read a chance of 0, and
            // setDropChance leaves them unchanged.
            return 0;
        }
    }

    public int getDropChancePercent() {
        // Adds 0.5 before truncating to round to the nearest percent, for example 0.125 gives 12.5
        // + 0.5 = 13.
        return (int)(getDropChance() * 100 + 0.5f);
    }

    public void setDropChance(Context context, float dropChance) {
        if (dropChance < DECREASE_CHANCE_STEP) dropChance = DECREASE_CHANCE_STEP;
        if (dropChance > 1.0f / DECREASE_CHANCE_STEP) dropChance = 1.0f / DECREASE_CHANCE_STEP;
        if (_po != null) {
            _po.setDropChance(context, dropChance);
        }
    }

    public String getFullName() {
        // Needs a wrapped object. The language tag is appended only when it is non-empty and
        // ADDITIONAL_LANGUAGES is set.
        return (_po.getLanguage().length() > 0 && Settings.ADDITIONAL_LANGUAGES != null?
                _po.getName() + " [" + _po.getLanguage() + "]" :
                _po.getName());
    }

    public String getLikeKey() {
        // Keyed by the object's type value plus its subtype value, so objects with the same type
        // and subtype share one like key.
        return "like_" + (_po != null? _po.type.getValue() + (_po.subtype != null ? _po.subtype.getValue() + "" : "") : name);
    }

    public PuzzleObject getPuzzleObject() {
        return _po;
    }

    public String getPuzzlePath(Context context) {
        return DBUtil.appFolder(context, "puzzles", _po.pathWithDifficulty()).getAbsolutePath();
    }
    public void solved(Context context) {
        // Solved state is recorded per puzzle number on the wrapped object.
        _po.setSolved(context, puzzleNumberId);
    }

    public boolean isSolved(Context context) {
        return _po.isSolved(context, puzzleNumberId);
    }

    public String getPuzzleObjectKey() {
        // Writes the fields in the same order that fromPuzzleObjectKey reads them, so the two
        // calls round-trip a card.
        return _po.key() + ":" + _po.getCurrentDifficulty() + ":" + puzzleNumberId+":"+status;
    }

    public int id() {
        return puzzleNumberId;
    }

    public PageObjectSubType subtype() {
        return _po != null ? _po.subtype : PageObjectSubType.None;
    }
    public PageObjectType type() {
        return _po != null ? _po.type : PageObjectType.None;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatusString(Context context) {
        Resources resources = context.getResources();
        switch (status) {
            case CARD_STATUS_INPROGRESS: {
                if (puzzleNumberId == -1)
                    return resources.getString(R.string.loading);
                else
                    return resources.getString(R.string.card_status_in_progress);
            }
            case CARD_STATUS_SOLVED:
                return resources.getString(R.string.card_status_solved);
            case CARD_STATUS_NO_MORE_PUZZLESS:
                return resources.getString(R.string.card_status_no_more_puzzles);
            case CARD_STATUS_NO_MORE_PUZZLESS_TRIAL:
                return resources.getString(R.string.card_status_trial_end);
            // Unknown status codes show no text.
            default:
                return "";
        }
    }

    public String getDescription() {
        return description;
    }
    public void setItemID(int id) {
        puzzleNumberId = id;
    }

    public void setDifficulty(int difficulty) {
        _po.setCurrentDifficulty(difficulty);
    }

    public String getDifficultyString(Context context) {
        return getDifficultyString(getPuzzleObject().getCurrentDifficulty(), context);
    }

    public int getType() {
        return type;
    }

    public String getDifficultyString(int difficulty, Context context) {
        Resources resources = context.getResources();
        // With two levels, 1 is the easiest label and every other value gets the middle label.
        if (getPuzzleObject().getNumberOfDifficultyLevels() == 2) {
            switch (difficulty) {
                case 1:
                    return resources.getString(R.string.difficult_state_1);
                default:
                    return resources.getString(R.string.difficult_state_3);
            }
        }
        if (getPuzzleObject().getNumberOfDifficultyLevels() == 3) {
            switch (difficulty) {
                case 1:
                    return resources.getString(R.string.difficult_state_1);
                case 2:
                    return resources.getString(R.string.difficult_state_3);
                default:
                    return resources.getString(R.string.difficult_state_5);
            }
        }
        // Scales the difficulty onto five labels and truncates. For example, with 10 levels,
        // difficulty 7 gives 3.5 and then 3 (difficult_state_3), and difficulty 1 gives 0.5 and
        // then 0, which falls to the easiest label.
        switch ((int) (((float) difficulty) / getPuzzleObject().getNumberOfDifficultyLevels() * 5.0f)) {
            case 1:
            default:
                return resources.getString(R.string.difficult_state_1);
            case 2:
                return resources.getString(R.string.difficult_state_2);
            case 3:
                return resources.getString(R.string.difficult_state_3);
            case 4:
                return resources.getString(R.string.difficult_state_4);
            case 5:
                return resources.getString(R.string.difficult_state_5);
        }
    }
}
