package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CanvasActivity;
import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.FeedUI;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

/** The word grids of every language: open the card, fill the grid by touch and keyboard, one letter wrong, then right. */
@RunWith(RobolectricTestRunner.class)
public class WordPuzzlesTest {
    static CrosswordBase page() {
        return (CrosswordBase) ((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).mPageView.getFirstObject();
    }

    static void type(int x, int y, char c) {
        CrosswordBase g = page();
        float s = g._scale * g._tileSize;
        AppRun.tap(g._dx + (x + .5f) * s, g._dy + (y + .5f) * s);
        AppRun.key(c);
    }

    /**
     * Touches each cell whose letter differs from rows (the solution, '.' no letter) and types it.
     * With a wrong letter, that goes into the first cell, which is then left as it is (in a
     * codeword with all cells of its code).
     */
    static void fill(String[] rows, char wrong) {
        CrosswordBase g = page();
        int first = rows[0].indexOf(rows[0].replace(".", "").charAt(0));
        char c0 = rows[0].charAt(first);
        if (wrong != 0) type(first, 0, wrong);
        for (int y = rows.length - 1; y >= 0; y--)
            for (int x = rows[y].length() - 1; x >= 0; x--) {
                char c = rows[y].charAt(x);
                boolean keep = wrong != 0 && c == c0 && (g instanceof Keyword || x == first && y == 0);
                if (c != '.' && g.CharMatrix[x][y] != c && !keep) type(x, y, c);
            }
    }

    /**
     * Opens the card of the device language lang, checks its grid, fills it from the bottom right
     * with the first letter wrong and sees it unsolved, mends that letter and sees it solved,
     * and back on the feed the card solved and the next puzzle fetched.
     */
    static void play(String lang, String name, String key, Class<?> type, char wrong, String... rows) throws Exception {
        RuntimeEnvironment.setQualifiers(lang);
        CanvasActivity a = AppRun.openCard(name);
        CrosswordBase g = page();
        assertTrue(type.isInstance(g));
        assertEquals(rows[0].length(), g.Colls);
        assertEquals(rows.length, g.Rows);
        // drawing the screen lays the grid out on it
        View root = a.getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        fill(rows, wrong);
        assertFalse(g.isDone());
        fill(rows, (char) 0);
        assertTrue(g.isDone());
        PuzzleFeedActivity feed = AppRun.backToFeed();
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) ((RecyclerView) feed.findViewById(R.id.recycler_view)).getAdapter();
        for (CardPageElementItem c : FeedTest.cards(adapter))
            if (c.getPuzzleObject().key().equals(key)) {
                assertTrue(c.getPuzzleObject().isSolved(feed, 1));
                assertTrue(AppRun.waitFor(() -> c.id() == 2, 10000));
                return;
            }
        fail("no card " + key);
    }

    @Test
    public void crossword() throws Exception {
        play("en", "Crossword", "crossword_en", Crossword.class, 'M', "STAR.", "U.P..", "NAP..", "..L..", "..EGG");
        play("ru", "Crossword", "crossword_ru", Crossword.class, 'Т', "ДОМ..", "У.О..", "Б.РАК", "..Е.О", "....Т");
    }

    @Test
    public void scanword() throws Exception {
        play("ru", "Arrow word", "scanword_ru", Scanword.class, 'Ш', ".КОТ", ".И.О", "ШТЫК");
        play("de", "Arrow word", "scanword_de", Scanword.class, 'G', ".OHR", ".M.O", "GAST");
    }

    @Test
    public void fitword() throws Exception {
        play("en", "Fill-in", "fitword_en", Fitword.class, 'D', "BIRD", "E..O", "E..G");
        play("ru", "Fill-in", "fitword_ru", Fitword.class, 'К', "ЛУК", "И.И", "С.Т", "А..");
        play("en", "Number fill-in", "fitword_number", Fitword.class, '9', "123", "4.4", "567");
    }

    @Test
    public void keyword() throws Exception {
        play("en", "Codeword", "keyword_en", Keyword.class, 'P', "STOP", "U..E", "NEST");
        play("ru", "Codeword", "keyword_ru", Keyword.class, 'Н', "СЛОН", "О..О", "К..С");
        play("fr", "Codeword", "keyword_fr", Keyword.class, 'H', "CHAT", "I..O", "E..I", "L..T");
    }

    /** A crossword word solved from the keyboard plays the correct sound only with "Sound on a correct answer" on. */
    @Test
    public void correctWordPlaysItsSoundOnlyWithTheSettingOn() throws Exception {
        View root = AppRun.openCard("Crossword").getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        ShadowSoundPool pool = shadowOf(((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).sp);
        type(2, 4, 'E'); // EGG, with its own cells last so that it is the word selected
        type(3, 4, 'G');
        type(4, 4, 'G');
        assertTrue(pool.wasResourcePlayed(R.raw.sound_correct));

        Settings.PLAY_SOUND_ON_CORRECT = false;
        pool.clearPlayed();
        type(0, 2, 'N'); // NAP
        type(2, 2, 'P');
        type(1, 2, 'A');
        assertEquals("NAP", page()._selectedWord.Data.word);
        assertTrue(page()._selectedWord.IsFixed);
        assertFalse(pool.wasResourcePlayed(R.raw.sound_correct));
        assertTrue(pool.wasResourcePlayed(R.raw.sound_click));
    }
}
