package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;

/**
 * Fill-in puzzle: a crossword grid (read by readTCRS) without clues, whose words are listed and
 * must be fitted into it. It plays as a Crossword whose clue is its own word: the clue lists show
 * the words without numbers, sorted and separated by char_delim, and neither the grid nor the
 * tooltip shows a clue. The "number" card fills in digits from the numbers keyboard.
 */
public class Fitword extends Crossword {

    public Fitword(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(view, context, parent, element);
    }

    @Override
    public void loadGrid() {
        super.loadGrid();
        // the clue of a word is the word itself, listed without a number
        mSett.hide_horizontal_numbers = true;
        mSett.hide_vertical_numbers = true;
        for (ScanWordContainer word : Grid.mScanData)
            word.description = word.word.toUpperCase();
    }

    /**
     * A fitword has no clue numbers to draw in its cells.
     */
    @Override
    public void renderText(Paint p, Canvas c, float x, float y, float w, float scale) {
    }

    /**
     * The clue would name the answer, so the tooltip stays empty.
     */
    @Override
    public void showTTSCompatibleTooltip(ScanItem item) {
        _parent.showKeyboardTooltip(null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean ret = super.onTouchEvent(e);
        if (focused && isNumber())
            showKeyboard();
        return ret;
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(isNumber() ? KeyboardView.KeyboardType.numbers : KeyboardView.KeyboardType.text, this);
    }

    private boolean isNumber() {
        return "number".equals(Element.code);
    }
}
