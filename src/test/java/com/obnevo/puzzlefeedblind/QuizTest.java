/*
 * Each card is opened through AppRun with open, which sets the static
 * Settings.ADDITIONAL_LANGUAGES first and returns the first page object of the FeedUI page view.
 * The test answers wrong by typing or tapping and checks isDone is false, then answers right and
 * checks it is true. assertNextFetched then goes back to the feed and polls its adapter. Only one
 * card is opened at a time, so each test loops over its language rows in sequence.
 */
package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.FeedUI;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Quiz, Word search and Brain teasers (answer): each language card opened, played and solved through the screen. */
@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    @After
    public void resetLanguages() {
        // ADDITIONAL_LANGUAGES is a static that open sets, so clearing it after each test keeps
        // one test's languages from reaching the next.
        Settings.ADDITIONAL_LANGUAGES = null;
    }

    /** Opens the card "name [lang]" (its languages added as the languages dialog does) and returns its page object. */
    static PageObject open(String name, String... langs) throws Exception {
        Settings.ADDITIONAL_LANGUAGES = langs;
        AppRun.openCard(name);
        // The page object is read from the GL surface view of the canvas activity AppRun currently
        // holds, so it must be called after openCard.
        return ((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).mPageView.getFirstObject();
    }

    /** Taps the point (x, y) of the page. */
    static void tapPage(PageObject po, float x, float y) {
        // Page coordinates go through the page object's toScreenX/toScreenY because AppRun.tap
        // takes screen coordinates.
        AppRun.tap(po.toScreenX(x), po.toScreenY(y));
    }

    static void type(String s) {
        // Each character is sent as its own key press.
        for (char c : s.toCharArray()) AppRun.key(c);
    }

    /** Back on the feed the card of puzzle 1 is solved and puzzle 2 is fetched. */
    static void assertNextFetched(String name) {
        PuzzleFeedActivity feed = AppRun.backToFeed();
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) ((RecyclerView) feed.findViewById(R.id.recycler_view)).getAdapter();
        // The check returns at the first matching card: true only if puzzle 1 is solved and the
        // card's id is already 2; false while no card matches, so waitFor keeps polling up to its
        // 10000 limit.
        assertTrue(name, AppRun.waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                CardPageElementItem c = adapter.getItemValue(i);
                if (c.getPuzzleObject() != null && c.getFullName().equals(name))
                    return c.getPuzzleObject().isSolved(feed, 1) && c.id() == 2;
            }
            return false;
        }, 10000));
    }

    @Test
    public void quiz() throws Exception {
        // Each row holds the language, the expected answer, then a wrong word of the same length
        // that is typed first.
        String[][] cards = {{"en", "MARS", "ZEUS"}, {"ru", "ВОЛГА", "ДНЕПР"}};
        for (String[] c : cards) {
            String name = "Quiz [" + c[0] + "]";
            PageObject po = open(name, "ru");
            assertTrue(po instanceof Quiz);
            assertEquals(c[1], ((Quiz) po).mSett._answer);
            // Taps the centre of the first of ten cells across the element, e.g. a width of 500
            // gives cells of 50 and a tap at x+25, y+25; the same tap is repeated before the
            // correct word.
            float cell = po.Element.width / 10f;
            tapPage(po, po.Element.x + cell / 2, po.Element.y + cell / 2);
            type(c[2]);
            assertFalse(name, po.isDone());
            tapPage(po, po.Element.x + cell / 2, po.Element.y + cell / 2);
            type(c[1]);
            assertTrue(name, po.isDone());
            assertNextFetched(name);
        }
    }

    /** The answer rules: text is no number, and a title is the same written short or long. */
    @Test
    public void answerComparison() {
        assertEquals(0f, QuizAnswerTools.compareAnswer(null, "abc", "0", false), 0);
        assertEquals(1f, QuizAnswerTools.compareAnswer(null, "Mr. Smith", "Mister Smith", false), 0);
        assertEquals(1f, QuizAnswerTools.compareAnswer(null, "Mr. Bean", "Mr Bean", false), 0);
    }

    @Test
    public void brainTeasers() throws Exception {
        String[][] cards = {{"en", "301"}, {"ru", "22"}};
        for (String[] c : cards) {
            String name = "Brain teasers [" + c[0] + "]";
            PageObject po = open(name, "ru");
            assertTrue(po instanceof Answer);
            String answer = ((Answer) po).mSett._answer;
            assertEquals(c[1], answer);
            // One cell per answer character, so for "301" and a width of 300 each cell is 100 and
            // the first tap lands at x+50.
            float cell = po.Element.width / answer.length();
            tapPage(po, po.Element.x + cell / 2, po.Element.y + cell / 2);
            char last = answer.charAt(answer.length() - 1);
            // Only the last digit is wrong, raised by one modulo 10: "301" becomes "302", "22"
            // becomes "23", and a 9 would become 0.
            type(answer.substring(0, answer.length() - 1) + (char) ('0' + (last - '0' + 1) % 10));
            assertFalse(name, po.isDone());
            // Taps the centre of the last cell and retypes just the correct last digit, so only
            // that digit changes.
            tapPage(po, po.Element.x + po.Element.width - cell / 2, po.Element.y + cell / 2);
            type("" + last);
            assertTrue(name, po.isDone());
            assertNextFetched(name);
        }
    }

    /** A finger drawn from cell (x1, y1) to cell (x2, y2) of the word search grid. */
    static void drag(Wordsearch ws, int x1, int y1, int x2, int y2) {
        // Square cells sized to fit both ways, e.g. 600 by 400 with 6 columns and 5 rows gives
        // min(100, 80) = 80.
        float cell = Math.min((float) ws.Element.width / ws.Colls, (float) ws.Element.height / ws.Rows);
        View v = AppRun.canvas.get().mGLSurfaceView;
        long t = SystemClock.uptimeMillis();
        // slowly, or Wordsearch takes it for a page swipe
        for (int i = 0; i <= 5; i++) {
            // Six points, i from 0 to 5, run in a straight line between the cells, and the +.5
            // puts them on cell centres; from column 0 to 4, i = 2 gives 1.6 + .5.
            float x = ws.toScreenX(ws.Element.x + (x1 + (x2 - x1) * i / 5f + .5f) * cell);
            float y = ws.toScreenY(ws.Element.y + (y1 + (y2 - y1) * i / 5f + .5f) * cell);
            // All events share the down time t and are stamped 50 apart, the first a down and the
            // rest moves.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
            AppRun.idle(40);
        }
        // The up lands on the end cell's centre at t+300, 50 after the last move.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, ws.toScreenX(ws.Element.x + (x2 + .5f) * cell), ws.toScreenY(ws.Element.y + (y2 + .5f) * cell), 0));
        AppRun.idle(100);
    }

    @Test
    public void wordsearch() throws Exception {
        // language, first word, then each word's cells "x1 y1 x2 y2" (some drawn backwards)
        String[][] cards = {
                {"en", "CAT", "0 0 2 0", "2 1 0 1", "0 2 3 2", "4 3 4 0", "0 4 4 4"},
                {"ru", "КОТ", "0 0 2 0", "0 1 5 1", "3 2 0 2", "0 3 3 3", "0 4 3 4"},
                {"de", "HUND", "0 0 3 0", "0 1 4 1", "0 2 3 2", "4 3 0 3", "0 4 4 4", "0 5 2 5"}};
        for (String[] c : cards) {
            String name = "Word search [" + c[0] + "]";
            PageObject po = open(name, "ru", "de");
            assertTrue(po instanceof Wordsearch);
            Wordsearch ws = (Wordsearch) po;
            assertEquals(c[1], ws.Grid.mWords.get(0));
            // This column drag is expected to match no word, so mSolved must stay empty.
            drag(ws, 0, 0, 0, 2);
            assertEquals(0, ws.Grid.mSolved.size());
            for (int i = 2; i < c.length; i++) {
                assertFalse(name, po.isDone());
                String[] p = c[i].split(" ");
                drag(ws, Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
                // Word entries start at index 2, so after entry i exactly i-1 words are solved,
                // e.g. 1 after the first.
                assertEquals(name + " " + c[i], i - 1, ws.Grid.mSolved.size());
            }
            assertTrue(name, po.isDone());
            assertNextFetched(name);
        }
    }
}
