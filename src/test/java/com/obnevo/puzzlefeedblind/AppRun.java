package com.obnevo.puzzlefeedblind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnevo.puzzlefeedblind.activity.CanvasActivity;
import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.activity.PuzzleCardAdapter;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.activity.PuzzleObject;
import com.obnevo.puzzlefeedblind.server.PuzzleServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app in Robolectric as the launcher does: the puzzle server on this machine, the feed, the looper. */
public class AppRun {
    /** The port that res/xml/remote_config_defaults.xml points the app at. */
    public static final int PORT = 8089;

    public static void startServer() throws Exception {
        if (PuzzleServer.getUrl() != null) return;
        try {
            PuzzleServer.start(new File("src/test/resources/puzzles"), PORT);
        } catch (java.net.BindException e) {
            // a test class of another Robolectric sandbox (class loader) in this run serves it already
            new java.net.Socket("127.0.0.1", PORT).close();
        }
    }

    public static ActivityController<PuzzleFeedActivity> feed;
    public static ActivityController<CanvasActivity> canvas;

    public static PuzzleFeedActivity startFeed() throws Exception {
        startServer();
        PuzzleObject.recreate();
        feed = Robolectric.buildActivity(PuzzleFeedActivity.class).setup();
        idle(1500);
        return feed.get();
    }

    /** Opens what the last tap started (the puzzle screen) as the system would. */
    public static CanvasActivity openStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        feed.pause().stop();
        canvas = Robolectric.buildActivity(CanvasActivity.class, intent).setup();
        idle(1500);
        return canvas.get();
    }

    /** Starts the feed, waits for the card titled name to be ready and taps it; returns the puzzle screen. */
    public static CanvasActivity openCard(String name) throws Exception {
        PuzzleFeedActivity a = startFeed();
        if (!tapCard(a, name)) throw new AssertionError("no ready card " + name);
        return openStarted(a);
    }

    /** Taps the feed's card titled name, once it is ready (or after 20 s); false if it never was. */
    public static boolean tapCard(PuzzleFeedActivity a, String name) {
        RecyclerView list = a.findViewById(R.id.recycler_view);
        PuzzleCardAdapter adapter = (PuzzleCardAdapter) list.getAdapter();
        int[] at = {-1, -1};
        waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) {
                CardPageElementItem c = adapter.getItemValue(i);
                if (c.getPuzzleObject() != null && c.getFullName().equalsIgnoreCase(name)) at[c.id() > 0 ? 0 : 1] = i;
            }
            return at[0] >= 0;
        }, 20000);
        int i = at[0] >= 0 ? at[0] : at[1];
        if (i < 0) throw new AssertionError("no card " + name);
        list.scrollToPosition(i);
        idle(100);
        list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.lyt_parent_top).performClick();
        idle(100);
        return at[0] >= 0;
    }

    /** Leaves the puzzle screen (back) and returns to the feed, which then refreshes its card. */
    public static PuzzleFeedActivity backToFeed() {
        canvas.pause().stop().destroy();
        // restart() runs onRestart and onStart, as the system does
        feed.restart().resume();
        idle(1500);
        return feed.get();
    }

    /** A tap at (x, y) of the puzzle screen's drawing surface. */
    public static void tap(float x, float y) {
        View v = canvas.get().mGLSurfaceView;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(50);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle(100);
    }

    /** Presses the on-screen keyboard's key c (a letter, digit or KeyboardView.BTN_* code). */
    public static void key(char c) {
        for (KeyboardView.KButton b : Game.mKeyboard._buttons)
            if (b.c == c) {
                tap(b.x + b.w / 2, b.y + b.h / 2);
                return;
            }
        throw new AssertionError("no key " + c);
    }

    /** Lets the main looper and the app's own threads run for about ms milliseconds. */
    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // the looper's clock moves with the real one, so the surface's frame loop runs
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    public static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static void screenshot(Activity a, File file) throws Exception {
        View root = a.getWindow().getDecorView();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
