package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.FeedUI;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Battleships (and its minefield), Bridges, No four in a row and Hitori, from the tap on the feed
 * card to the solved card, played by touch and the puzzle's keyboard on the puzzle screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LogicPuzzlesTest {
    /** Opens the card; its page object must be of type and made from the downloaded file. */
    static PageObject open(String card, Class<?> type) throws Exception {
        AppRun.openCard(card);
        PageObject po = ((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).mPageView.getFirstObject();
        assertTrue(card, type.isInstance(po));
        assertTrue(card, new File(po._parent.Magazine._mi.getPuzzlePath(), po.Element.src).exists());
        return po;
    }

    /** The rows of the first sample of path whose lines start with key, the key cut off. */
    static List<String> rows(String path, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(new File("src/test/resources/puzzles/" + path + "/1/1/1.txt").toPath()))
            if (l.startsWith(key + " ")) out.add(l.substring(key.length() + 1));
        return out;
    }

    /** Taps cell (x, y) of a grid of cols x rows square cells drawn from the top left of the object's box. */
    static void tap(PageObject po, int x, int y, int cols, int rows) {
        float s = Math.min(po.Element.width / cols, po.Element.height / rows);
        AppRun.tap(po.toScreenX(po.Element.x + (x + .5f) * s), po.toScreenY(po.Element.y + (y + .5f) * s));
    }

    /**
     * Plays moves (each one tap or one pair of taps) with a wrong move before the last: not solved;
     * two undos take back the last and the wrong one; the last again solves it, and back on the
     * feed the card is solved and shows the next id.
     */
    static void play(String card, PageObject po, List<Runnable> moves, Runnable wrong) {
        for (int i = 0; i < moves.size() - 1; i++) moves.get(i).run();
        wrong.run();
        moves.get(moves.size() - 1).run();
        assertFalse(card, po.isDone());
        AppRun.key((char) KeyboardView.BTN_UNDO);
        AppRun.key((char) KeyboardView.BTN_UNDO);
        moves.get(moves.size() - 1).run();
        solved(card, po);
    }

    static void solved(String card, PageObject po) {
        assertTrue(card, po.isDone());
        PuzzleFeedActivity feed = AppRun.backToFeed();
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) ((RecyclerView) feed.findViewById(R.id.recycler_view)).getAdapter();
        assertTrue(card, AppRun.waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                CardPageElementItem item = adapter.getItemValue(i);
                if (item.getPuzzleObject() != null && item.getFullName().equals(card))
                    return item.getPuzzleObject().isSolved(feed, 1) && item.id() == 2;
            }
            return false;
        }, 10000));
    }

    /** Ships with the ship key; the wrong one is a ship on a free cell, taken back with undo and the erase key. */
    @Test
    public void battleships() throws Exception {
        for (String card : new String[]{"Battleships", "Battleships: minefield"}) {
            boolean sapper = card.contains(":");
            PageObject po = open(card, Battleships.class);
            assertEquals(sapper, po.Element.sub_type == PageObjectSubType.sapper);
            List<String> rows = rows(sapper ? "battleships/sapper" : "battleships", "row");
            int n = rows.size(), g = sapper ? n : n + 1, wrong = -1;
            List<Integer> ships = new ArrayList<>();
            for (int i = 0; i < n * n; i++) {
                if (rows.get(i / n).charAt(i % n) == '#') ships.add(i);
                boolean near = rows.get(i / n).charAt(i % n) != '.';
                for (int j = 0; j < n * n; j++)
                    near |= Math.abs(j % n - i % n) < 2 && Math.abs(j / n - i / n) < 2 && "#@".indexOf(rows.get(j / n).charAt(j % n)) >= 0;
                if (!near && wrong < 0) wrong = i;
            }
            int last = ships.remove(ships.size() - 1);
            for (int i : ships) tap(po, i % n, i / n, g, g);
            tap(po, wrong % n, wrong / n, g, g);
            tap(po, last % n, last / n, g, g);
            assertFalse(card, po.isDone());
            AppRun.key((char) KeyboardView.BTN_UNDO);
            AppRun.key((char) KeyboardView.BTN_BATTLESHIPS_ERASE);
            tap(po, wrong % n, wrong / n, g, g);
            AppRun.key((char) KeyboardView.BTN_BATTLESHIPS_SHIP);
            assertFalse(card, po.isDone());
            tap(po, last % n, last / n, g, g);
            solved(card, po);
        }
    }

    /** Bridges drawn by tapping their two islands; the wrong one joins two islands the answer leaves apart. */
    @Test
    public void bridges() throws Exception {
        PageObject po = open("Bridges", Bridges.class);
        List<String> rows = rows("bridges", "row");
        int w = rows.get(0).length(), h = rows.size();
        List<Runnable> moves = new ArrayList<>();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                for (int d = 0; d < 2 && Character.isDigit(rows.get(y).charAt(x)); d++) {
                    int ax = x, ay = y, bx = x + 1 - d, by = y + d;
                    char c = bx < w && by < h ? rows.get(by).charAt(bx) : '.';
                    int k = ("-|".charAt(d) == c ? 1 : 0) + ("=H".charAt(d) == c ? 2 : 0);
                    while (k > 0 && !Character.isDigit(rows.get(by).charAt(bx))) if (d == 0) bx++; else by++;
                    int fx = bx, fy = by;
                    for (; k > 0; k--) moves.add(() -> { tap(po, ax, ay, w, h); tap(po, fx, fy, w, h); });
                }
        // the sample's islands (0,0) and (0,2) have no bridge between them
        play("Bridges", po, moves, () -> { tap(po, 0, 0, w, h); tap(po, 0, 2, w, h); });
    }

    /** Taps cycle empty, X, O; the first empty cell first gets the other mark. */
    @Test
    public void noFour() throws Exception {
        PageObject po = open("No four in a row", NoFour.class);
        List<String> given = rows("nofour", "given"), answer = rows("nofour", "answer");
        int n = given.size(), first = -1;
        for (int i = 0; i < n * n; i++) {
            if (given.get(i / n).charAt(i % n) != '.') continue;
            int taps = answer.get(i / n).charAt(i % n) == 'X' ? 1 : 2;
            if (first < 0) taps = 3 - taps;
            if (first < 0) first = i;
            for (int k = 0; k < taps; k++) tap(po, i % n, i / n, n, n);
        }
        assertFalse(po.isDone());
        for (int k = answer.get(first / n).charAt(first % n) == 'X' ? 2 : 1; k > 0; k--) tap(po, first % n, first / n, n, n);
        solved("No four in a row", po);
    }

    /** Taps shade a cell; the wrong one shades the first cell the answer leaves white. */
    @Test
    public void hitori() throws Exception {
        PageObject po = open("Hitori", Hitori.class);
        List<String> rows = rows("hitori", "row");
        int n = rows.size(), white = -1;
        List<Runnable> moves = new ArrayList<>();
        for (int i = 0; i < n * n; i++) {
            int x = i % n, y = i / n;
            if (rows.get(y).split(" ")[x].endsWith("*")) moves.add(() -> tap(po, x, y, n, n));
            else if (white < 0) white = i;
        }
        int wx = white % n, wy = white / n;
        play("Hitori", po, moves, () -> tap(po, wx, wy, n, n));
    }
}
