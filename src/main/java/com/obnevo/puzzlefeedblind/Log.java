/*
 * Wraps android.util.Log so each message is prefixed with two elapsed times, one since class load
 * and one since the previous message, and is also kept in an in-memory buffer with a wall-clock
 * date in front. The w variant and the e variant that takes a Throwable also pass the message to
 * Game.sendErrorTrackEvent. toStringData joins the buffer into one string.
 */
package com.obnevo.puzzlefeedblind;

import android.os.SystemClock;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

public class Log {

	public static final int VERBOSE = 2;
	public static final int DEBUG = 3;
	public static final int INFO = 4;
	public static final int WARN = 5;
	public static final int ERROR = 6;
	public static final int ASSERT = 7;

	private static long startMillis = SystemClock.elapsedRealtime();
	private static long lastMillis = SystemClock.elapsedRealtime();
	public static Vector<String> mLogData = new Vector<>();
	/**
	 * SimpleDateFormat is not thread-safe, so all formatting goes through the synchronized
	 * dateTag.
	 */
	public static SimpleDateFormat sdf = new SimpleDateFormat(
			"'['dd-MM-yy HH:mm:ss.SSS']: '", Locale.getDefault());

	private static void addLogData(String data) {
		// Once the buffer holds more than 200 entries, the oldest is dropped before adding, so it
		// settles at 201 entries.
		if(mLogData.size() > 200)
			mLogData.remove(0);
		mLogData.add(data);
	}

	private static synchronized String dateTag() {
		return sdf.format(Calendar.getInstance().getTime());
	}

	@NonNull
	private static synchronized String addTimeTag(String desc) {
		// Example: 65432 ms since start gives seconds 65 and ms 432, printed as [0065s:432ms].
		long diff = SystemClock.elapsedRealtime() - startMillis;
		int seconds = (int) (diff / 1000);
		int ms = (int) (diff - 1000 * seconds);
		long lastDiff = SystemClock.elapsedRealtime() - lastMillis;
		int lastSeconds = (int) (lastDiff / 1000);
		int lastMs = (int) (lastDiff - 1000 * lastSeconds);
		// Resetting lastMillis here makes the next call's second stamp measure from this message.
		lastMillis = SystemClock.elapsedRealtime();

		desc = String.format(Locale.getDefault(), "[%04ds:%03dms], [%02ds:%03dms]:  ",
				seconds, ms, lastSeconds, lastMs) + desc;
		return desc;
	}

	public static void v(String tag, String desc) {
		desc = addTimeTag(desc);
		android.util.Log.v(tag, desc);
		addLogData(dateTag() + desc);
	}

	public static void d(String tag, String desc) {
		desc = addTimeTag(desc);
		android.util.Log.d(tag, desc);
		addLogData(dateTag() + desc);
	}

	public static void i(String tag, String desc) {
		desc = addTimeTag(desc);
		android.util.Log.i(tag, desc);
		addLogData(dateTag() + desc);
	}

	public static void w(String tag, String desc, Throwable e) {
		desc = addTimeTag(desc);
		android.util.Log.w(tag, desc, e);
		Game.sendErrorTrackEvent(desc, e);
		addLogData(dateTag() + desc);
	}

	public static void e(String tag, String desc, Throwable e) {
		desc = addTimeTag(desc);
		android.util.Log.e(tag, desc, e);
		Game.sendErrorTrackEvent(desc, e);
		addLogData(dateTag() + desc);
	}

	public static void e(String tag, String desc) {
		desc = addTimeTag(desc);
		android.util.Log.e(tag, desc);
		addLogData(dateTag() + desc);
	}

	public static String toStringData() {
		String ans = "";
		// Each entry is followed by the separator ~/~, including the last one.
		for(int i = 0; i < mLogData.size(); ++i)
			ans += mLogData.get(i) + "~/~";
		return ans;
	}

	public static int millisecondsFromStart() {
		return (int) (SystemClock.elapsedRealtime() - startMillis);
	}
}
