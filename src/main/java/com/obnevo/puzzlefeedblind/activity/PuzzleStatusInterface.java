/*
 * Callback that reports a solved puzzle with its page object and key.
 */
package com.obnevo.puzzlefeedblind.activity;

import com.obnevo.puzzlefeedblind.PageObject;

public interface PuzzleStatusInterface {
    public void puzzleSolved(PageObject po, String puzzleObjectKey);
}
