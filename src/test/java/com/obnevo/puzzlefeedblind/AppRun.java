package com.obnevo.puzzlefeedblind;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnevo.puzzlefeedblind.activity.CanvasActivity;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.activity.PuzzleObject;
import com.obnevo.puzzlefeedblind.server.PuzzleServer;

import org.robolectric.Robolectric;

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
        if (PuzzleServer.getUrl() == null) PuzzleServer.start(new File("src/test/resources/puzzles"), PORT);
    }

    public static PuzzleFeedActivity startFeed() throws Exception {
        startServer();
        PuzzleObject.recreate();
        PuzzleFeedActivity feed = Robolectric.buildActivity(PuzzleFeedActivity.class).setup().get();
        idle(1500);
        return feed;
    }

    /** Opens what the last tap started (the puzzle screen) as the system would. */
    public static CanvasActivity openStarted(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        CanvasActivity canvas = Robolectric.buildActivity(CanvasActivity.class, intent).setup().get();
        idle(1500);
        return canvas;
    }

    /** Lets the main looper and the app's own threads run for about ms milliseconds. */
    public static void idle(long ms) {
        waitFor(() -> false, ms);
    }

    public static boolean waitFor(BooleanSupplier done, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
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
