package com.obnevo.puzzlefeedblind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The start command (see README): launches the launcher activity with the puzzle server running,
 * saves a screenshot under target/ and prints the visible texts; -Dcard=NAME then taps the card
 * whose title is NAME and does the same for the puzzle screen. Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Activity shown = AppRun.startFeed();
        String card = System.getProperty("card", "");
        if (!card.isEmpty()) {
            AppRun.tapCard((PuzzleFeedActivity) shown, card);
            // a card that is not ready opens nothing: the feed says why
            if (shadowOf(shown).peekNextStartedActivity() != null) shown = AppRun.openStarted(shown);
        }
        File file = new File("target/screen" + (card.isEmpty() ? "" : "-" + card.replaceAll("\\W+", "_")) + ".png");
        AppRun.screenshot(shown, file);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
        for (String text : AppRun.visibleTexts(shown.getWindow().getDecorView())) System.out.println("  " + text);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            for (String text : AppRun.visibleTexts(dialog.getWindow().getDecorView())) System.out.println("  dialog: " + text);
    }
}
