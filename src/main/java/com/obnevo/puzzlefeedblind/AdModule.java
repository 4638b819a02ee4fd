/*
 * Holds ad state for a PuzzleFeedActivity: a shown flag, views keyed by string, and a display
 * index.
 */
package com.obnevo.puzzlefeedblind;

import android.view.View;

import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import java.util.HashMap;

public class AdModule {

    static final String mAppodealKey = "YOUR_APPODEAL_APP_KEY";
    boolean shown;
    HashMap<String, View> mShownAds = new HashMap<>();
    private int displayIndex = 5;

    public AdModule(final PuzzleFeedActivity activity) {
        mActivity = activity;
    }

    /**
     * Set once in the constructor from the caller's activity.
     */
    private final PuzzleFeedActivity mActivity;

    public void destroy() {
    }
}
