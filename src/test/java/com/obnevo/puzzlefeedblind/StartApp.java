package com.obnevo.puzzlefeedblind;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
            RecyclerView list = shown.findViewById(R.id.recycler_view);
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                list.scrollToPosition(i);
                AppRun.idle(50);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                TextView title = holder == null ? null : holder.itemView.findViewById(R.id.card_title);
                if (title != null && title.getText().toString().equalsIgnoreCase(card)) {
                    holder.itemView.findViewById(R.id.lyt_parent_top).performClick();
                    shown = AppRun.openStarted(shown);
                    break;
                }
            }
        }
        File file = new File("target/screen" + (card.isEmpty() ? "" : "-" + card.replaceAll("\\W+", "_")) + ".png");
        AppRun.screenshot(shown, file);
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", screenshot " + file.getAbsolutePath());
        for (String text : AppRun.visibleTexts(shown.getWindow().getDecorView())) System.out.println("  " + text);
    }
}
