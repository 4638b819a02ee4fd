/*
 * Declares a single callback taking an integer value and a type string.
 */
package com.obnevo.puzzlefeedblind;

public interface RewardedVCallback {
    void finished(int val, String type);
}
