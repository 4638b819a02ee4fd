/*
 * Starts the puzzle feed through AppRun and checks its list end to end. It waits for the adapter
 * to fill with puzzle cards, then checks the card names and the first row's views. It waits for
 * the Sudoku card to fetch puzzle 1, then checks that a row bound again after a status change
 * drops its spoken number. Last, it removes the top card and inserts it back, checking that the
 * row below is bound again each time. The helpers cards and title read the adapter and the bound
 * row holders of the recycler view.
 */
package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    /**
     * Builds a new list on each call, keeping only items that have a puzzle object, so counts and
     * lookups see puzzle cards alone and reflect the adapter at that moment.
     */
    static List<CardPageElementItem> cards(PuzzleCardAdapter adapter) {
        List<CardPageElementItem> out = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++)
            if (adapter.getItemValue(i).getPuzzleObject() != null) out.add(adapter.getItemValue(i));
        return out;
    }

    /** Start: a card per registered puzzle of the device language (en), each with its parts; a new card fetches its first puzzle. */
    @Test
    public void startShowsACardPerPuzzleOfTheDeviceLanguage() throws Exception {
        PuzzleFeedActivity feed = AppRun.startFeed();
        RecyclerView list = feed.findViewById(R.id.recycler_view);
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) list.getAdapter();
        // cards(adapter) is called inside the lambda, so each poll re-reads the adapter until it
        // holds exactly 27 puzzle cards or 20 seconds pass.
        assertTrue(AppRun.waitFor(() -> cards(adapter).size() == 27, 20000));
        List<String> names = new ArrayList<>();
        for (CardPageElementItem card : cards(adapter)) names.add(card.getFullName());
        assertTrue(names.toString(), names.contains(feed.getString(R.string.puzzle_name_sudoku)));
        assertFalse(names.toString(), names.contains(feed.getString(R.string.puzzle_name_scanword)));

        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        assertFalse(((TextView) first.itemView.findViewById(R.id.card_title)).getText().toString().isEmpty());
        assertFalse(((TextView) first.itemView.findViewById(R.id.card_description)).getText().toString().isEmpty());
        assertNotNull(((ImageView) first.itemView.findViewById(R.id.card_icon)).getDrawable());

        CardPageElementItem sudoku = null;
        for (CardPageElementItem card : cards(adapter))
            if (card.getPuzzleObject().key().equals("sudoku")) sudoku = card;
        // The lambda below needs an effectively final variable, and sudoku is reassigned in the
        // loop, so its final value is copied here.
        CardPageElementItem fetched = sudoku;
        assertTrue(AppRun.waitFor(() -> fetched.id() == 1, 10000));
        assertEquals(feed.getString(R.string.card_status_in_progress), fetched.getStatusString(feed));

        // a row bound again to a card without a number no longer speaks the old one
        int at = adapter.getItemCount() - 1;
        while (adapter.getItemValue(at) != fetched) at--;
        // The holder is created and bound by hand instead of taken from the list, so the same
        // holder can be bound twice; at is found by scanning back from the last position to the
        // fetched card.
        PuzzleCardAdapter.ViewHolder row = adapter.onCreateViewHolder(list, CardPageElementItem.TYPE_PUZZLE);
        adapter.onBindViewHolder(row, at);
        View number = row.itemView.findViewById(R.id.puzzle_id);
        assertTrue(number.getContentDescription().toString().endsWith("1"));
        fetched.setStatus(CardPageElementItem.CARD_STATUS_SOLVED);
        adapter.onBindViewHolder(row, at);
        // The first bind set a description ending in the id 1; once the card is solved, the second
        // bind must clear it rather than leave it in place.
        assertNull(number.getContentDescription());

        // a card removed from or inserted at the top moves the rows below it
        CardPageElementItem top = adapter.getItemValue(0);
        adapter.removeItemData(top);
        // Lets the recycler view lay out the change before position 1's holder is read.
        AppRun.idle(200);
        assertEquals(adapter.getItemValue(1).getFullName(), title(list, 1));
        adapter.insertItemData(top, 0);
        AppRun.idle(200);
        assertEquals(adapter.getItemValue(1).getFullName(), title(list, 1));
    }

    /**
     * findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
     * works only for rows currently on screen.
     */
    static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card_title)).getText().toString();
    }
}
