package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.FeedUI;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleObject;
import com.obnevo.puzzlefeedblind.model.PageObjectType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Sudoku and its kin, from the tap on the feed card to the solved card: touch selects a cell, the keyboard enters digits. */
@RunWith(RobolectricTestRunner.class)
public class SudokuPuzzlesTest {
    static List<String> lines(String file, String key) throws Exception {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(new File("src/test/resources/puzzles/" + file).toPath()))
            if (l.startsWith(key)) out.add(l.substring(key.length()));
        return out;
    }

    /**
     * Opens the card, checks its page object came from the downloaded sample, enters the answer in
     * every empty ('.') cell of the grid, a wrong digit in the last one, sees it unsolved, then
     * mends it and sees the puzzle, and back on the feed the card, solved: the next id is fetched.
     */
    static void play(String card, Class<?> type, String code, String file) throws Exception {
        List<String> given = lines(file, "given "), answer = lines(file, "answer ");
        if (given.isEmpty()) // kakuro: its grid, the answers in <file>.answer
            for (int i = 0; i < lines(file, "").size(); i++) {
                given.add(lines(file, "").get(i).replaceAll("[^ .]+", "x").replace(" ", ""));
                answer.add(lines(file + ".answer", "").get(i).replace(",", ""));
            }
        AppRun.openCard(card);
        PageObject po = ((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).mPageView.getFirstObject();
        assertTrue(card, type.isInstance(po));
        assertEquals(code, po.Element.code);
        assertTrue(new File(po._parent.Magazine._mi.getPuzzlePath(), po.Element.src).exists());
        int n = answer.size(), last = String.join("", given).lastIndexOf('.');
        char c = answer.get(last / n).charAt(last % n);
        for (int i = 0; i <= last; i++)
            if (given.get(i / n).charAt(i % n) == '.') {
                AppRun.tap(po.toScreenX(po.Element.x + po.Element.width * (i % n + .5f) / n),
                        po.toScreenY(po.Element.y + po.Element.height * (i / n + .5f) / n));
                AppRun.key(i == last ? (char) (c % 5 + '1') : answer.get(i / n).charAt(i % n));
            }
        assertFalse(card, po.isDone());
        AppRun.key(c);
        assertTrue(card, po.isDone());
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) ((RecyclerView) AppRun.backToFeed().findViewById(R.id.recycler_view)).getAdapter();
        assertTrue(card, AppRun.waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                CardPageElementItem item = adapter.getItemValue(i);
                if (item.getPuzzleObject() != null && item.getFullName().equals(card)) return item.id() == 2;
            }
            return false;
        }, 10000));
    }

    @Test
    public void sudoku() throws Exception {
        play("Sudoku", Sudoku.class, null, "sudoku/1/1/1.txt");
    }

    @Test
    public void sudokuVariants() throws Exception {
        AppRun.startFeed();
        List<PuzzleObject> variants = new ArrayList<>();
        for (PuzzleObject p : PuzzleObject.mPuzzles) if (p.type == PageObjectType.Sudoku && p.code != null) variants.add(p);
        assertEquals(11, variants.size());
        for (PuzzleObject p : variants) play(p.getName(), Sudoku.class, p.code, "sudoku/" + p.code + "/1/1/1.txt");
    }

    @Test
    public void sudokuChain() throws Exception {
        play("Sudoku chain", SudokuChain.class, null, "sudokuchain/1/1/1.txt");
    }

    @Test
    public void unequal() throws Exception {
        play("Unequal", Unequal.class, null, "unequal/1/1/1.txt");
    }

    @Test
    public void kakuro() throws Exception {
        play("Kakuro", Kakuro.class, null, "kakuro/1/1/1.txt");
    }

    /** Undo still works while the selected cell holds a given digit. */
    @Test
    public void kakuroUndoesWithAGivenCellSelected() throws Exception {
        AppRun.openCard("Kakuro");
        PageObject po = ((FeedUI) AppRun.canvas.get().mGLSurfaceView.getUI()).mPageView.getFirstObject();
        int[][] cells = {{1, 2}, {2, 2}}; // an empty cell, then the given 9 of kakuro/1/1/1.txt
        String untouched = po.GetSaveData().get(0)[1];
        AppRun.tap(po.toScreenX(po.Element.x + po.Element.width * (cells[0][0] + .5f) / 5), po.toScreenY(po.Element.y + po.Element.height * (cells[0][1] + .5f) / 5));
        AppRun.key('7');
        assertNotEquals(untouched, po.GetSaveData().get(0)[1]);
        AppRun.tap(po.toScreenX(po.Element.x + po.Element.width * (cells[1][0] + .5f) / 5), po.toScreenY(po.Element.y + po.Element.height * (cells[1][1] + .5f) / 5));
        AppRun.key((char) KeyboardView.BTN_UNDO);
        assertEquals(untouched, po.GetSaveData().get(0)[1]);
    }
}
