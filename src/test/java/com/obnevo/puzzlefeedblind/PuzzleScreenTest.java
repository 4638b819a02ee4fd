/*
 * Opens the Sudoku card, and once the Crossword, through AppRun and drives the puzzle screen by
 * taps, keyboard keys, dialog buttons and the accessibility node provider. Speech output and voice
 * input are faked through Robolectric shadows of TextToSpeech and activity results. The field a
 * holds the activity of the last opened card; described reads from it, saved reads a puzzle's save
 * data, and dialog checks the latest dialog. Game.mKeyboard and Settings are static and shared
 * across tests, which is why the @After method restores the keyboard order.
 */
package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.TextView;

import com.obnevo.puzzlefeedblind.activity.CanvasActivity;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionRankElement;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

/** The puzzle screen's own jobs on the Sudoku card: progress, settings, hint, reset, speech and voice input. */
@RunWith(RobolectricTestRunner.class)
public class PuzzleScreenTest {
    /**
     * Set on each card opening; described works only after one of the tests has set it.
     */
    CanvasActivity a;

    /**
     * JUnit runs this after every test, failed or not, so the settings test's switch to the abc
     * order never leaks into later tests.
     */
    @After
    public void keepQwertyForLaterTests() {
        Settings.KEYBOARD_ORDER = 0; // a static that outlives the test's preferences
    }

    /**
     * The Sudoku is taken as the first object on the keyboard's parent page, so this relies on
     * opening the card having attached the keyboard to that page; any other first object makes the
     * cast throw.
     */
    Sudoku open() throws Exception {
        a = AppRun.openCard(RuntimeEnvironment.getApplication().getString(R.string.puzzle_name_sudoku));
        return (Sudoku) Game.mKeyboard._parent.getFirstObject();
    }

    /** Taps the centre of cell (col, row) of the open Sudoku. */
    static void tapCell(Sudoku s, int col, int row) {
        // Centre of a cell in page units, then mapped to the screen: with width 900 and col 2, x
        // is Element.x + 900 * 2.5 / 9 = Element.x + 250.
        AppRun.tap(s.toScreenX(s.Element.x + s.Element.width * (col + .5f) / 9), s.toScreenY(s.Element.y + s.Element.height * (row + .5f) / 9));
    }

    /** What the accessibility helper of the puzzle says about virtual view id (a cell: row * 9 + column). */
    String described(int id) {
        // Id 2 is row 0, column 2, the cell the tests tap.
        return a.mGLSurfaceView.getAccessibilityNodeProvider().createAccessibilityNodeInfo(id).getContentDescription().toString();
    }

    static String saved(Sudoku s) {
        // The second field of the first save entry; the tests compare it whole, check it for
        // emptiness, and read the char code at index 4.
        return s.GetSaveData().get(0)[1];
    }

    /**
     * Asserts that the latest dialog is showing with the given text, then returns it so the caller
     * can click its buttons.
     */
    static Dialog dialog(int textId) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        assertEquals(d.getContext().getString(textId), ((TextView) d.findViewById(R.id.text)).getText().toString());
        return d;
    }

    @Test
    public void progressIsRestoredWhenTheCardIsReopened() throws Exception {
        Sudoku s = open();
        tapCell(s, 2, 0);
        AppRun.key('4');
        String entries = saved(s);
        assertFalse(entries.isEmpty());
        AppRun.backToFeed();
        Sudoku again = open();
        // A new Sudoku instance whose save data still matches shows the progress came back from
        // storage, not from the old object.
        assertNotSame(s, again);
        assertEquals(entries, saved(again));
    }

    /** In Russian, where the dialog also offers the keyboard order. */
    @Test
    @Config(qualifiers = "ru")
    public void settingsKeySizesAndOrdersTheKeyboardAndVolumeKeysZoom() throws Exception {
        open();
        // Read before the settings dialog so the size button's effect, a KEYBOARD_SIZE of 1.5, can
        // be seen as a taller keyboard.
        float height = Game.mKeyboard.getHeight();
        AppRun.key((char) KeyboardView.BTN_SETTINGS);
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.bt_keyboard_size).performClick();
        assertEquals(1.5f, Game.pref.getFloat("KEYBOARD_SIZE", 0), 0);
        assertTrue(Game.mKeyboard.getHeight() > height);
        TextView order = d.findViewById(R.id.bt_keyboard_order);
        assertTrue(order.isShown());
        // One click moves the order preference from 0 to 1 and relabels the button to the abc
        // order; this is what the @After method undoes.
        order.performClick();
        assertEquals(1, Game.pref.getInt("KEYBOARD_ORDER", 0));
        assertEquals(a.getString(R.string.keyb_order_abc), order.getText().toString());
        d.getWindow().getDecorView().findViewWithTag("VOLUME_ZOOM").performClick();
        assertTrue(Settings.VOLUME_ZOOM);
        d.findViewById(R.id.bt_done).performClick();
        float scale = Game.mKeyboard._parent.Scale;
        // The key goes through the activity's decor view; with VOLUME_ZOOM on, key-down raises the
        // page Scale, and the key-up that follows must not raise it again.
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(Game.mKeyboard._parent.Scale > scale);
        float zoomed = Game.mKeyboard._parent.Scale;
        a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals("one press zooms once", zoomed, Game.mKeyboard._parent.Scale, 0);

        // a coloured nonogram's keyboard: a key per colour, then the tools
        Game.mKeyboard.setColors(new ArrayList<>(Arrays.asList(ElementColor.COLOR_WHITE, ElementColor.COLOR_BLACK, ElementColor.COLOR_GREY)));
        // The japan keyboard is shown for the page's first object after the colour list is set, so
        // its buttons are rebuilt from those colours.
        Game.mKeyboard.show(true, KeyboardView.KeyboardType.japan, Game.mKeyboard._parent.getFirstObject());
        StringBuilder keys = new StringBuilder();
        for (KeyboardView.KButton b : Game.mKeyboard._buttons) keys.append(b.c);
        // Each button's char is appended in order, and the row must start with the two given chars
        // followed by the cross tool.
        assertTrue(keys.toString().startsWith("\u1389\u138a" + (char) KeyboardView.BTN_JAPAN_CROSS));
    }

    /** The championship rank table draws its buttons while its ranks are still being fetched. */
    @Test
    public void championatRankTableDrawsBeforeItsRanksArrive() throws Exception {
        open();
        // A bare element, sized 700 by 900 like the bitmap below, with no rank data loaded.
        PageObjectChampionRankElement e = new PageObjectChampionRankElement();
        e.id = "rank";
        e.width = 700;
        e.height = 900;
        ChampionatRankTable table = new ChampionatRankTable(null, a, Game.mKeyboard._parent, e);
        // There is no assertion: the test passes when rendering before any ranks arrive throws
        // nothing.
        table.renderTex(new Paint(), new Canvas(Bitmap.createBitmap(700, 900, Bitmap.Config.ARGB_8888)), 0, 0, 700, 900, 1, 0, 0);
    }

    @Test
    public void hintKeyUsesAHintAndOffersToBuyWhenNoneAreLeft() throws Exception {
        Sudoku s = open();
        // Read first so the spent hint shows as a drop of exactly one.
        int hints = Game.getHintsCount(a);
        tapCell(s, 2, 0);
        AppRun.key((char) KeyboardView.BTN_HELP);
        // With cell (2,0) selected and hints left, the help key opens the preview dialog; its yes
        // button spends a hint and fills the cell with 4.
        dialog(R.string.help_preview_empty).findViewById(R.id.bt_yes).performClick();
        assertEquals(hints - 1, Game.getHintsCount(a));
        assertTrue(described(2).startsWith("4"));
        assertEquals("candidates saved: the 4's own", 1 << 3, saved(s).charAt(4));

        // With no hints left, the same key must offer a purchase instead of a preview.
        Game.setHintsCount(a, 0);
        AppRun.key((char) KeyboardView.BTN_HELP);
        dialog(R.string.help_buy).findViewById(R.id.bt_yes).performClick();
        // Lets the purchase attempt's posted work run; the test expects the can't-connect toast
        // and an unchanged count of 0.
        AppRun.idle(100);
        assertEquals(a.getString(R.string.cant_connect), ShadowToast.getTextOfLatestToast());
        assertEquals(0, Game.getHintsCount(a));
    }

    @Test
    public void resetKeyWarnsAndClearsThePuzzle() throws Exception {
        Sudoku s = open();
        tapCell(s, 2, 0);
        AppRun.key('4');
        assertFalse(saved(s).isEmpty());
        AppRun.key((char) KeyboardView.BTN_RESET);
        dialog(R.string.reset_warning).findViewById(R.id.bt_yes).performClick();
        // Confirming the reset dialog must leave an empty save string, not just a cleared screen.
        assertEquals("", saved(s));
    }

    @Test
    public void accessibilityDescribesCellsSpeaksAndTakesVoiceInput() throws Exception {
        AccessibilityManager am = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
        // Accessibility and touch exploration are switched on before the card opens, so the screen
        // takes its TalkBack path.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        Sudoku s = open();
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow does not initialise on its own; calling onInit with SUCCESS lets later speech
        // be recorded.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);

        int cell = 2; // column 2 of row 0, empty in the sample
        assertTrue(described(cell).startsWith(a.getString(R.string.sudoku_cell_empty)));
        a.mGLSurfaceView.getAccessibilityNodeProvider().performAction(cell, AccessibilityNodeInfo.ACTION_CLICK, null);
        // The click must return before the recognizer intent is started; the start is expected
        // only after a delay.
        ShadowActivity.IntentForResult early = shadowOf(a).peekNextStartedActivityForResult();
        assertTrue("the click returns before voice input starts", early == null || !RecognizerIntent.ACTION_RECOGNIZE_SPEECH.equals(early.intent.getAction()));
        // Moves the main looper clock on by one second so the delayed start runs after the spoken
        // prompt.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the prompt's head start
        assertEquals(a.getString(R.string.please_speak), shadowOf(tts).getSpokenTextList().get(0));
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        // Hands back "four" as the recognizer's result, which must enter 4 in the cell.
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("four"))));
        AppRun.idle(100);
        assertTrue(described(cell).startsWith("4"));
        // The newly entered value is spoken with the same text the node provider gives for the
        // cell.
        assertEquals(described(cell), shadowOf(tts).getLastSpokenText());
        assertEquals("the voice entry is saved", 1 << 3, saved(s).charAt(4));

        // A digit typed on the keyboard is spoken as well.
        AppRun.key('7');
        assertTrue(shadowOf(tts).getSpokenTextList().contains("7"));
    }

    /**
     * TalkBack on the Crossword: a hover picks the first across word, its click starts voice input,
     * the right word is solved, the "Correct" listener runs once, for the next word, and speech ends.
     */
    @Test
    public void talkBackVoiceAnswerOnACrosswordSpeaksOnceAndFocusesTheNextWord() throws Exception {
        AccessibilityManager am = RuntimeEnvironment.getApplication().getSystemService(AccessibilityManager.class);
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        a = AppRun.openCard(RuntimeEnvironment.getApplication().getString(R.string.puzzle_name_crossword));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Crossword c = (Crossword) Game.mKeyboard._parent.getFirstObject();
        // Cleared after the card has opened, so it holds for the voice answer below.
        Settings.TTS_ENABLED = false; // no answer speech of the app's own: goToNextWord moves on at once

        long t = SystemClock.uptimeMillis(); // over the T of STAR, a cell of no down word
        // Cells are 64 units scaled by _scale and offset by _dx and _dy; 1.5 and 0.5 cells give
        // the centre of column 1, row 0.
        a.mGLSurfaceView.dispatchHoverEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_HOVER_MOVE,
                c._dx + 1.5f * 64 * c._scale, c._dy + .5f * 64 * c._scale, 0));
        ScanItem star = c._selectedWord;
        assertEquals("STAR", star.Data.word);
        a.mGLSurfaceView.getAccessibilityNodeProvider().performAction(star.ItemID, AccessibilityNodeInfo.ACTION_CLICK, null);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the prompt's head start
        Intent voice = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(voice, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("star"))));
        // a listener that fires again keeps posting speech: run a bounded number of tasks, not idle()
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most 100 tasks are run, so speech that keeps posting itself ends the loop and fails
        // the assertion instead of hanging.
        for (int i = 0; i < 100 && !looper.isIdle(); i++) looper.runOneTask();
        assertTrue("speech keeps going", looper.isIdle());
        int spoken = shadowOf(tts).getSpokenTextList().size();
        AppRun.idle(300);
        // A further 300 ms must add nothing to the spoken list.
        assertEquals(spoken, shadowOf(tts).getSpokenTextList().size());
        // indexOf gives the first occurrence, so at least one entry must follow the first
        // "Correct".
        assertTrue(spoken > shadowOf(tts).getSpokenTextList().indexOf(a.getString(R.string.its_correct)) + 1);
        assertTrue(star.IsFixed);
        assertNotSame(star, c._selectedWord);
        // The selection has moved from STAR to another word that is not yet solved.
        assertFalse(c._selectedWord.IsFixed);
    }
}
