/*
 * Drives the feed screen under Robolectric through the AppRun helpers, then checks each outcome
 * through views, shared preferences, the shadows' records of dialogs, toasts and logs, and the
 * user's Firestore document. Each test that uses the feed begins with start(), which replaces the
 * feed field, and helpers such as list(), cards(), view() and tapNav() read that field, so they
 * always act on the screen last started or restarted. Waits run in real time: AppRun.idle and
 * waitFor move the main looper in 20 ms steps while the app's own threads run, and card() polls
 * for up to 20 s until a puzzle is downloaded. reset() clears shared static flags before and after
 * every test, so no test inherits another's sign-in, subscription, running Game or extra
 * languages.
 */
package com.obnevo.puzzlefeedblind;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.billingclient.api.SkuDetails;
import com.firebase.ui.auth.SignInActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.RemoteMessage;
import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleDataLoader;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.activity.PuzzleObject;
import com.obnevo.puzzlefeedblind.activity.Save;
import com.obnevo.puzzlefeedblind.service.DownloadService;
import com.obnevo.puzzlefeedblind.service.MessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The feed screen's jobs, used as a person does: taps on card buttons, menu items and dialog buttons. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {
    /**
     * The screen the helpers act on; start(), the languages test and the cloud-save test replace
     * it, so helpers never hold on to an activity that was restarted.
     */
    PuzzleFeedActivity feed;

    /**
     * These statics outlive any activity, so without clearing them a signed-in document, a
     * purchase flag, a running Game or extra languages would carry into the next test;
     * pushMessages relies on Game.Instance being null for its first half.
     */
    @Before
    @After
    public void reset() {
        Settings.ADDITIONAL_LANGUAGES = null;
        Game.HAS_SUBSCRIBE = false;
        Game.Instance = null;
        Save.mDocRef = null;
    }

    PuzzleFeedActivity start() throws Exception {
        return feed = AppRun.startFeed();
    }

    RecyclerView list() {
        return feed.findViewById(R.id.recycler_view);
    }

    List<CardPageElementItem> cards() {
        return FeedTest.cards((PuzzleCardAdapter) list().getAdapter());
    }

    /** The card of the puzzle key, once it holds a downloaded puzzle. */
    CardPageElementItem card(String key) {
        // A one-element array because the lambda may only capture effectively final locals; when
        // several cards match, the last one in list order is kept.
        CardPageElementItem[] c = {null};
        AppRun.waitFor(() -> {
            for (CardPageElementItem i : cards()) if (i.getPuzzleObject().key().equals(key) && i.id() > 0) c[0] = i;
            return c[0] != null;
        }, 20000);
        // A card that never became ready fails the test here, after the full 20 s wait.
        assertNotNull("no ready card " + key, c[0]);
        return c[0];
    }

    /** The view id of the card's row. */
    View view(CardPageElementItem card, int id) {
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) list().getAdapter();
        // The position is found by identity, so the card must be an item the adapter holds now; a
        // different object with equal fields would not match.
        int at = 0;
        while (adapter.getItemValue(at) != card) at++;
        list().scrollToPosition(at);
        // Scrolling only requests a layout; the idle lets it run so the row gets bound, since
        // findViewHolderForAdapterPosition gives null for a row that is not laid out.
        AppRun.idle(100);
        return list().findViewHolderForAdapterPosition(at).itemView.findViewById(id);
    }

    void tap(CardPageElementItem card, int id) {
        view(card, id).performClick();
        // 200 ms lets the click handler run and any dialog it posts appear before the caller
        // asserts.
        AppRun.idle(200);
    }

    static Dialog dialog() {
        // Whatever dialog was shown last by any screen; dialogText and tapInDialog both read
        // inside it.
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText() {
        return ((TextView) dialog().findViewById(R.id.text)).getText().toString();
    }

    static void tapInDialog(int id) {
        dialog().findViewById(id).performClick();
        AppRun.idle(300);
    }

    void tapNav(int id) {
        BottomNavigationView nav = feed.findViewById(R.id.bottom_navigation);
        // The bottom navigation gives each item view its menu item's id, so clicking that view
        // selects the item as a finger tap would.
        nav.findViewById(id).performClick();
        AppRun.idle(300);
    }

    /** Lets ms pass on the screen, drawn frame by frame at the frame's time as the display does (view animations move when drawn). */
    void frames(long ms) {
        View root = feed.getWindow().getDecorView();
        // The offscreen bitmap takes the decor view's size, so the window must already be laid
        // out; a zero width or height makes createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // One frame per 16 ms of the span: frames(1000) draws 63 times, at t = 0, 16, ..., 992.
        for (long t = 0; t < ms; t += 16) {
            // Animations read the attach info's drawing time as the current time, so it is set to
            // the clock before each draw.
            ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
            root.draw(canvas);
            // Moving the looper clock between frames lets posted callbacks run and gives the next
            // frame a later time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static String toastText() {
        // Tools.toast shows a bare TextView as the toast's view, hence the cast; a toast built any
        // other way would fail here.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    static boolean logged(String text) {
        // A substring match on any message logged under Game.TAG, used where a billing attempt
        // leaves no other trace.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Game.TAG)) if (item.msg.contains(text)) return true;
        return false;
    }

    float chance(String key) {
        // -1 means the key was never stored; the like dialog keeps the chance under key +
        // "_chance".
        return android.preference.PreferenceManager.getDefaultSharedPreferences(feed).getFloat(key + "_chance", -1);
    }

    /** Like / dislike (halves or doubles the chance within 0.5..2, kept), move up / down (kept), skip to the next id. */
    @Test
    public void cardLikeMoveAndSkip() throws Exception {
        start();
        CardPageElementItem sudoku = card("sudoku");
        float c = sudoku.getDropChance();
        tap(sudoku, R.id.thumbs_up);
        tapInDialog(R.id.imgMore);
        // More doubles and clamps: a start of 1.5 gives min(2, 3) = 2, and the later less halves
        // that to max(0.5, 1) = 1.
        float more = Math.min(2f, Math.max(0.5f, c * 2));
        assertEquals(more, chance("sudoku"), 0.001);
        tap(sudoku, R.id.thumbs_up);
        tapInDialog(R.id.imgLess);
        assertEquals(Math.max(0.5f, more / 2), chance("sudoku"), 0.001);

        List<CardPageElementItem> cards = cards();
        String last = cards.get(cards.size() - 1).getPuzzleObject().key();
        tap(cards.get(cards.size() - 1), R.id.bt_up_puzzle);
        // Up moves the last card straight to the top, not one place higher.
        assertEquals(last, cards().get(0).getPuzzleObject().key());
        // A freshly started feed must show the same order, which checks that the move outlived the
        // screen.
        start();
        assertTrue(AppRun.waitFor(() -> cards().size() > 1 && cards().get(0).getPuzzleObject().key().equals(last), 20000));
        tap(cards().get(0), R.id.bt_down_puzzle);
        assertEquals(last, cards().get(cards().size() - 1).getPuzzleObject().key());
        start();
        assertTrue(AppRun.waitFor(() -> cards().size() > 1 && cards().get(cards().size() - 1).getPuzzleObject().key().equals(last), 20000));

        sudoku = card("sudoku");
        // The skip starts from id 1, so the next id expected is 2.
        assertEquals(1, sudoku.id());
        tap(sudoku, R.id.bt_skip_puzzle);
        assertEquals(feed.getString(R.string.skip_puzzle_warning), dialogText());
        tapInDialog(R.id.bt_yes);
        // sudoku is reassigned above, so the lambda needs this effectively final copy.
        CardPageElementItem skipped = sudoku;
        assertTrue(AppRun.waitFor(() -> skipped.id() == 2, 10000));
        // The skipped id counts as solved afterwards.
        assertTrue(skipped.getPuzzleObject().isSolved(feed, 1));
    }

    /** Contrast theme: the difficulty choice reloads the card at the new level; the bonus ticker; pull to refresh. */
    @Test
    public void difficultyBonusTickerAndPullToRefresh() throws Exception {
        start();
        // The checks below assume the contrast theme, so its absence fails early here.
        assertTrue(Settings.isThemeVisuallyImpired());
        CardPageElementItem sudoku = card("sudoku");
        tap(sudoku, R.id.bt_difficulty_puzzle);
        LinearLayout levels = dialog().findViewById(R.id.lyt_content);
        // Two levels are offered; the button in the second row picks level 2.
        assertEquals(2, levels.getChildCount());
        levels.getChildAt(1).findViewById(R.id.bt_difficulty_select).performClick();
        // the progress entry is written after the puzzle's file, so both are waited for
        assertTrue(AppRun.waitFor(() -> sudoku.getPuzzleObject().getCurrentDifficulty() == 2
                && PuzzleDataLoader.isXmlFileExists(feed, sudoku, 1)
                && feed.getSharedPreferences(feed.getPackageName() + "_preferences", 0)
                .getString("puzzles_in_progress", "").contains("sudoku:2:1:1"), 10000));

        // The row lyt_difficlut opens a dialog whose listener view takes a raw down/up pair at its
        // centre, as a finger would.
        tap(sudoku, R.id.lyt_difficlut);
        View bar = dialog().findViewById(R.id.listener);
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f, y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppRun.idle(100);
        // After that tap, the card's bonus field must read 15.
        assertEquals("15", ((TextView) view(sudoku, R.id.add_bonus_value)).getText().toString());

        SwipeRefreshLayout pull = feed.findViewById(R.id.pullToRefresh);
        // A swipe refresh only starts while the list cannot scroll up, so the list is brought to
        // its top first.
        list().scrollToPosition(0);
        AppRun.idle(100);
        float px = pull.getWidth() / 2f;
        // A drag from y 50 to y 550 in ten 50 px moves over 200 ms, released at 250 ms: a 500 px
        // pull.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, 50, 0));
        for (int i = 1; i <= 10; i++)
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, px, 50 + i * 50, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, px, 550, 0));
        assertTrue(pull.isRefreshing());
        // frames() rather than idle, so the layout's animations run as they are drawn; the refresh
        // must be over within a second.
        frames(1000);
        assertFalse(pull.isRefreshing());
    }

    /** With TalkBack's flags on, only blind-playable cards, and the accessible title. */
    @Test
    public void talkBackFeedHoldsOnlyBlindPlayableCards() throws Exception {
        AccessibilityManager am = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Both flags are set before start() so the feed sees them while it is created.
        shadowOf(am).setEnabled(true);
        shadowOf(am).setTouchExplorationEnabled(true);
        start();
        List<String> blind = new ArrayList<>();
        // The expected keys come from the app's own puzzle list, not from a fixed list.
        for (PuzzleObject po : PuzzleObject.mPuzzles) if (po.isBlindSupport()) blind.add(po.key());
        // An equal count plus the membership check below means the feed holds the blind-playable
        // keys and nothing else, provided no key repeats.
        assertTrue(AppRun.waitFor(() -> cards().size() == blind.size(), 20000));
        for (CardPageElementItem card : cards()) assertTrue(blind.contains(card.getPuzzleObject().key()));
        Toolbar bar = feed.findViewById(R.id.toolbar);
        String title = feed.getString(R.string.app_name);
        assertEquals(title, bar.getTitle().toString());
        // The spoken title is the title, ". ", then the info text.
        assertEquals(title + ". " + feed.getString(R.string.blind_title_info), bar.getContentDescription());
        BottomNavigationView nav = feed.findViewById(R.id.bottom_navigation);
        assertFalse(nav.getMenu().findItem(R.id.nav_style).isVisible());
    }

    /** Languages dialog: a language switched on adds its cards after the restart, off removes them. */
    @Test
    public void languagesDialogAddsAndRemovesCards() throws Exception {
        start();
        card("sudoku");
        // The first pass switches Russian on and expects Russian cards, and the second switches it
        // off and expects none, so the switch must start off; reset() clears ADDITIONAL_LANGUAGES
        // before each test.
        for (boolean on : new boolean[]{true, false}) {
            tapNav(R.id.nav_languages);
            List<Switch> switches = new ArrayList<>();
            collect(dialog().findViewById(R.id.lyt_settings_content), Switch.class, switches);
            // Switches are found by their tag, a language code.
            for (Switch s : switches) if (s.getTag().equals("ru")) s.performClick();
            tapInDialog(R.id.bt_done);
            // Done restarts the feed, so the activity is read again from the controller and the
            // old one is not used after this.
            feed = AppRun.feed.get();
            AppRun.idle(1500);
            // Waiting for a ready card ensures the reloaded list is filled before its languages
            // are counted.
            card("sudoku");
            boolean ru = false;
            for (CardPageElementItem c : cards()) ru |= "ru".equals(c.getPuzzleObject().getLanguage());
            assertEquals(on, ru);
        }
    }

    static <T> void collect(View v, Class<T> type, List<T> out) {
        // Depth first, with the view itself included; unlike AppRun.collect it also enters views
        // that are not visible.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    /** Sign in through the sign-in screen as `name`: the feed gets the screen's result. */
    void signIn(String name) {
        tapNav(R.id.nav_menu_sign_in);
        // Robolectric records startActivityForResult instead of launching anything, so the sign-in
        // screen is built from the recorded intent by hand.
        Intent started = shadowOf(feed).getNextStartedActivityForResult().intent;
        assertEquals(SignInActivity.class.getName(), started.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(SignInActivity.class, started).setup().get();
        List<EditText> edits = new ArrayList<>();
        List<Button> buttons = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), EditText.class, edits);
        collect(screen.getWindow().getDecorView(), Button.class, buttons);
        // The first text field and the first button of that screen take the name and submit it.
        edits.get(0).setText(name);
        buttons.get(0).performClick();
        assertTrue(screen.isFinishing());
        // Results are not routed back automatically; this hands the finished screen's code and
        // data to the feed.
        shadowOf(feed).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        AppRun.idle(300);
    }

    static Map<String, Object> cloud(String uid) {
        // getResult reads the task at once and throws unless it has completed, so the read must
        // already be done when get() returns.
        return FirebaseFirestore.getInstance().document("users/" + uid).get().getResult().getData();
    }

    /** Sign in: the menu shows sign out and the device's pages go to the user's document; sign out. */
    @Test
    public void signInAndSignOut() throws Exception {
        start();
        BottomNavigationView nav = feed.findViewById(R.id.bottom_navigation);
        assertTrue(nav.getMenu().findItem(R.id.nav_menu_sign_in).isVisible());
        // Saved before signing in, so finding it in the user's document shows that the device's
        // pages are uploaded on sign-in.
        Save.save(feed, "page_1", "kept");
        signIn("ann@example.com");
        assertEquals("kept", cloud(Save.firebaseAuth().getCurrentUser().getUid()).get("page_1"));
        assertTrue(nav.getMenu().findItem(R.id.nav_menu_sign_out).isVisible());
        assertFalse(nav.getMenu().findItem(R.id.nav_menu_sign_in).isVisible());
        tapNav(R.id.nav_menu_sign_out);
        assertEquals(feed.getString(R.string.sign_out_complete), toastText());
        // Sign-out drops the document reference.
        assertNull(Save.mDocRef);
        assertTrue(nav.getMenu().findItem(R.id.nav_menu_sign_in).isVisible());
    }

    /** Cloud save: a puzzle's state reaches the user's document and comes back after the device store is cleared. */
    @Test
    public void cloudSaveComesBackOnSignIn() throws Exception {
        start();
        signIn("bob");
        String uid = Save.firebaseAuth().getCurrentUser().getUid();
        View surface = AppRun.openCard(feed.getString(R.string.puzzle_name_sudoku)).mGLSurfaceView;
        AppRun.tap(surface.getWidth() / 2f, surface.getWidth() / 2f + 56); // the centre cell of the grid below the toolbar
        AppRun.key('5');
        feed = AppRun.backToFeed();
        // The device copy must hold the digit just typed.
        String saved = Save.load(feed, "sudoku_1_1");
        assertTrue(saved, saved.contains("5"));
        assertEquals(saved, cloud(uid).get("sudoku_1_1"));
        // commit writes the clear before the sign-out step runs, so the load below sees an empty
        // store.
        feed.getSharedPreferences("save", 0).edit().clear().commit();
        tapNav(R.id.nav_menu_sign_out);
        // With the device store cleared and no user signed in, nothing is left to load.
        assertEquals("", Save.load(feed, "sudoku_1_1"));
        signIn("bob");
        // Signing in again fills the device store from the user's document.
        assertEquals(saved, Save.load(feed, "sudoku_1_1"));
    }

    /** Unpaid: subscription shows the price dialog and asks billing, which buys nothing; the contrast toggle asks to subscribe. */
    @Test
    public void subscriptionAndContrastToggleStayUnpaid() throws Exception {
        start();
        // Billing knows only this product, so the dialog can show its price.
        feed.bill.addSkuDetails(List.of(new SkuDetails("{\"productId\":\"purchase_subscribe_500\",\"type\":\"subs\",\"price\":\"$4.99\",\"title\":\"Subscription\"}")));
        tapNav(R.id.nav_menu_subscription);
        assertEquals(feed.getString(R.string.for_subscribers, "$4.99"), dialogText());
        tapInDialog(R.id.bt_yes);
        // The purchase attempt leaves only this log line; the subscription flag stays off.
        assertTrue(logged("No purchase flow for purchase_subscribe_500"));
        assertFalse(Game.HAS_SUBSCRIBE);

        int theme = Settings.THEME;
        tapNav(R.id.nav_style);
        assertEquals(feed.getString(R.string.only_for_subscribers, "$4.99"), dialogText());
        assertEquals(theme, Settings.THEME);
        // The toggle neither switches the theme nor closes the feed.
        assertFalse(feed.isFinishing());
    }

    /** Toolbar: the hint count, the buy-hints dialog with a button per offer, help; a trial card offers the subscription. */
    @Test
    public void toolbarTicketsHelpAndTrialCard() throws Exception {
        start();
        Toolbar bar = feed.findViewById(R.id.toolbar);
        TextView tickets = bar.findViewById(R.id.tickets_button);
        assertEquals("" + Game.getHintsCount(feed), tickets.getText().toString());
        ((View) tickets.getParent()).performClick();
        AppRun.idle(200);
        // With no offers loaded, the buy dialog has no rows.
        assertEquals(0, ((LinearLayout) dialog().findViewById(R.id.lyt_content)).getChildCount());
        // Dismissed so that the dialog opened next is the only one on screen.
        dialog().dismiss();

        feed.bill.addSkuDetails(List.of(
                new SkuDetails("{\"productId\":\"hints_10\",\"type\":\"inapp\",\"price\":\"$0.99\",\"title\":\"10 hints (App)\"}"),
                new SkuDetails("{\"productId\":\"hints_30\",\"type\":\"inapp\",\"price\":\"$1.99\",\"title\":\"30 hints (App)\"}")));
        ((View) tickets.getParent()).performClick();
        AppRun.idle(200);
        LinearLayout offers = dialog().findViewById(R.id.lyt_content);
        assertEquals(2, offers.getChildCount());
        TextView second = offers.getChildAt(1).findViewById(R.id.bt_difficulty_select);
        // The row text is the title without its parenthesised suffix, then " . ", then the price.
        assertEquals("30 hints . $1.99", second.getText().toString());
        second.performClick();
        AppRun.idle(200);
        assertTrue(logged("No purchase flow for hints_30"));
        // Buying nothing leaves the hint count unchanged.
        assertEquals("" + Game.getHintsCount(feed), tickets.getText().toString());

        List<ActionMenuItemView> items = new ArrayList<>();
        collect(bar, ActionMenuItemView.class, items);
        // Help is a toolbar action item, found among the ActionMenuItemViews by its id.
        for (ActionMenuItemView item : items) if (item.getItemData().getItemId() == R.id.action_help) item.performClick();
        AppRun.idle(200);
        assertEquals(feed.getString(R.string.welcome_message), dialogText());

        // remote config gives 2 puzzles a level, so no card reaches the trial's end (5 free ids) here: set it
        CardPageElementItem sudoku = card("sudoku");
        sudoku.setStatus(CardPageElementItem.CARD_STATUS_NO_MORE_PUZZLESS_TRIAL);
        // Changing the status alone does not rebind the row, so the adapter is told to redraw.
        list().getAdapter().notifyDataSetChanged();
        AppRun.idle(100);
        tap(sudoku, R.id.lyt_parent_top);
        assertEquals(feed.getString(R.string.subscribe_info), dialogText());
        tapInDialog(R.id.bt_yes);
        assertTrue(logged("No purchase flow for purchase_subscribe_500"));
        // The trial card offers the subscription instead of opening the puzzle screen.
        assertNull(shadowOf(feed).getNextStartedActivity());
    }

    static RemoteMessage message(String... kv) {
        Bundle b = new Bundle();
        // kv alternates keys and values, so it needs an even count; an odd count reads past its
        // end.
        for (int i = 0; i < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return new RemoteMessage(b);
    }

    /** Push messages: with no Game running a notification is kept in cloud_message, with one it is shown; data steer it. */
    @Test
    public void pushMessages() throws Exception {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(service);
        service.onMessageReceived(message("from", "srv", RemoteMessage.EXTRA_TITLE, "News", RemoteMessage.EXTRA_BODY, "Hello"));
        AppRun.idle(100);
        // Stored as type|url|title|body, with no written for a missing type and for a missing url.
        assertEquals("no|no|News|Hello", prefs.getString("cloud_message", null));
        service.onMessageReceived(message("type", "dialog", "url", "http://a.example/", "lang", Game.lang,
                RemoteMessage.EXTRA_TITLE, "T", RemoteMessage.EXTRA_BODY, "B"));
        AppRun.idle(100);
        assertEquals("dialog|http://a.example/|T|B", prefs.getString("cloud_message", null));
        // A language other than the app's, and a dialog with no title or body, both leave the
        // stored message unchanged.
        service.onMessageReceived(message("lang", "xx", RemoteMessage.EXTRA_TITLE, "T2", RemoteMessage.EXTRA_BODY, "B2"));
        service.onMessageReceived(message("type", "dialog"));
        AppRun.idle(100);
        assertEquals("dialog|http://a.example/|T|B", prefs.getString("cloud_message", null));

        // With a Game running, messages are shown instead of stored.
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        service.onMessageReceived(message(RemoteMessage.EXTRA_TITLE, "T3", RemoteMessage.EXTRA_BODY, "Toast"));
        AppRun.idle(100);
        assertEquals("Toast", ShadowToast.getTextOfLatestToast());
        service.onMessageReceived(message("type", "dialog", RemoteMessage.EXTRA_TITLE, "T4", RemoteMessage.EXTRA_BODY, "Shown"));
        AppRun.idle(100);
        assertEquals("Shown", dialogText());
        service.onMessageReceived(message("type", "dialog", "url", "http://b.example/", RemoteMessage.EXTRA_TITLE, "T5", RemoteMessage.EXTRA_BODY, "Link"));
        AppRun.idle(100);
        assertEquals("Link", dialogText());
        // A dialog's url becomes the running Game's info link.
        assertEquals("http://b.example/", game.m_infoLink);
        // Shown messages do not replace the one kept earlier.
        assertEquals("dialog|http://a.example/|T|B", prefs.getString("cloud_message", null));
    }

    /** The update service's shop check takes a server's error text as no update and still reports back. */
    @Test
    public void shopCheckTakesAnErrorTextAsNoUpdate() throws Exception {
        start();
        // Port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            byte[] body = "error".getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // commit so the url is written before the service reads it.
        PreferenceManager.getDefaultSharedPreferences(feed).edit().putString("current_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
        List<Intent> results = new ArrayList<>();
        LocalBroadcastManager.getInstance(feed).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(Constants.BROADCAST_ACTION));
        // The data Uri "shop" chooses the shop check.
        Robolectric.buildService(DownloadService.class, new Intent(feed, DownloadService.class).setData(Uri.parse("shop"))).startCommand(0, 1);
        assertTrue(AppRun.waitFor(() -> !results.isEmpty(), 20000));
        server.stop(0);
        // The default is true, so a broadcast without the extra also fails this check.
        assertFalse(results.get(0).getBooleanExtra("com.obnevo.puzzlefeedblind.SUCCESS_RESULT", true));
    }
}
