/*
 * Maps a puzzle page element to its display name, description and icon resource. Each lookup first
 * asks PuzzleObject.findObject with the element's type, sub type and code and returns what that
 * object supplies. Only when it returns null does the method fall back to a switch on the type,
 * where Battleships splits further on the sapper sub type. Names and descriptions come from string
 * resources, and the icon choice also depends on how light the theme's surface colour is.
 */
package com.obnevo.puzzlefeedblind.model;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.graphics.ColorUtils;

import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.activity.PuzzleObject;
import com.obnevo.puzzlefeedblind.util.Tools;

public class ElementHelper {

    /**
     * A type not listed in the switch yields the literal "No Name" rather than a string resource.
     */
    public static String puzzleDescription(PageObjectElement object, Context context) {
        Resources mRes = context.getResources();
        PuzzleObject puzzleObject = PuzzleObject.findObject(object.type, object.sub_type, object.code);
        if (puzzleObject != null) {
            return puzzleObject.getDescription();
        }
        switch (object.type) {
            case Scanword:
                return mRes.getString(R.string.puzzle_desc_scanword);
            case Crossword:
                return mRes.getString(R.string.puzzle_desc_crossword);
            case Bridges:
                return mRes.getString(R.string.puzzle_desc_bridges);
            case Battleships:
                // Sapper gets its own text; every other Battleships sub type shares the plain
                // Battleships string.
                if (object.sub_type == PageObjectSubType.sapper)
                    return mRes.getString(R.string.puzzle_desc_battleships_mine);
                return mRes.getString(R.string.puzzle_desc_battleships);
            case Sudoku:
                return mRes.getString(R.string.puzzle_desc_sudoku);
            case Wordsearch:
                return mRes.getString(R.string.puzzle_desc_wordsearch);
            case Unequal:
                return mRes.getString(R.string.puzzle_desc_unequal);
            case NoFour:
                return mRes.getString(R.string.puzzle_desc_nofour);
            case Kakuro:
                return mRes.getString(R.string.puzzle_desc_kakuro);
            case Hitori:
                return mRes.getString(R.string.puzzle_desc_hitori);
            default:
                return "No Name";
        }
    }

    /**
     * Mirrors puzzleDescription case for case, so a new type needs an entry in both switches to
     * avoid "No Name".
     */
    public static String puzzleName(PageObjectElement object, Context context) {
        Resources mRes = context.getResources();
        PuzzleObject puzzleObject = PuzzleObject.findObject(object.type, object.sub_type, object.code);
        if (puzzleObject != null) {
            return puzzleObject.getName();
        }
        switch (object.type) {
            case Scanword:
                return mRes.getString(R.string.puzzle_name_scanword);
            case Crossword:
                return mRes.getString(R.string.puzzle_name_crossword);
            case Bridges:
                return mRes.getString(R.string.puzzle_name_bridges);
            case Battleships:
                if (object.sub_type == PageObjectSubType.sapper)
                    return mRes.getString(R.string.puzzle_name_battleships_mine);
                return mRes.getString(R.string.puzzle_name_battleships);
            case Sudoku:
                return mRes.getString(R.string.puzzle_name_sudoku);
            case Wordsearch:
                return mRes.getString(R.string.puzzle_name_wordsearch);
            case Unequal:
                return mRes.getString(R.string.puzzle_name_unequal);
            case NoFour:
                return mRes.getString(R.string.puzzle_name_nofour);
            case Kakuro:
                return mRes.getString(R.string.puzzle_name_kakuro);
            case Hitori:
                return mRes.getString(R.string.puzzle_name_hitori);
            default:
                return "No Name";
        }
    }

    public static int puzzleIDByType(PageObjectType type, PageObjectSubType sub_type) {
        return 0;
    }


    /**
     * L is the relative luminance, 0 to 1, of the surfaceColor theme attribute. A found
     * PuzzleObject gives its light icon when L is above 0.5 and its dark icon otherwise. The
     * fallback picks the _n drawables when L is below 0.5 and the plain ones otherwise. At exactly
     * 0.5 a found object therefore gives its dark icon, while the fallback gives the plain
     * drawable.
     */
    public static int puzzleIcon(PageObjectElement object, Context context) {
        Resources res = context.getResources();
        double L = ColorUtils.calculateLuminance(Tools.getAttributeColorValue(R.attr.surfaceColor, context));
        PuzzleObject puzzleObject = PuzzleObject.findObject(object.type, object.sub_type, object.code);
        if (puzzleObject != null) {
            return L > 0.5 ? puzzleObject.getLightIcon() : puzzleObject.getDarkIcon();
        }
        // Wordsearch and Kakuro have names and descriptions but no case in either switch here, so
        // they reach the default ic_menu_send icon.
        if (L < 0.5) {
            switch (object.type) {
                case Scanword:
                    return R.drawable.puz_icon_scanword_n;
                case Crossword:
                    return R.drawable.puz_icon_crossword_n;
                case Bridges:
                    return R.drawable.puz_icon_bridges_n;
                case Battleships:
                    if (object.sub_type == PageObjectSubType.sapper)
                        return R.drawable.puz_icon_battleship_mine_n;
                    return R.drawable.puz_icon_battleship_n;
                case Sudoku:
                    return R.drawable.puz_icon_sudoku_n;
                case Unequal:
                    return R.drawable.puz_icon_unequal_n;
                case NoFour:
                    return R.drawable.puz_icon_nofour_n;
                case Hitori:
                    return R.drawable.puz_icon_hitori_n;
                default:
                    return R.drawable.ic_menu_send;
            }
        } else {
            switch (object.type) {
                case Scanword:
                    return R.drawable.puz_icon_scanword;
                case Crossword:
                    return R.drawable.puz_icon_crosswordi;
                case Bridges:
                    return R.drawable.puz_icon_bridges;
                case Battleships:
                    if (object.sub_type == PageObjectSubType.sapper)
                        return R.drawable.puz_icon_battleship_mine;
                    return R.drawable.puz_icon_battleship;
                case Sudoku:
                    return R.drawable.puz_icon_sudoku;
                case Unequal:
                    return R.drawable.puz_icon_unequal;
                case NoFour:
                    return R.drawable.puz_icon_nofour;
                case Hitori:
                    return R.drawable.puz_icon_hitori;
                default:
                    return R.drawable.ic_menu_send;
            }
        }

    }
}
