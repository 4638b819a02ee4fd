package com.obnevo.puzzlefeedblind.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.activity.CardPageElementItem;
import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Tools {

	/**
	 * Number words 1..9 a speech recogniser may return instead of digits, one row per language.
	 */
	private static final String[][] NUMBER_WORDS = {
			{"one", "two", "three", "four", "five", "six", "seven", "eight", "nine"},
			{"один", "два", "три", "четыре", "пять", "шесть", "семь", "восемь", "девять"},
			{"eins", "zwei", "drei", "vier", "fünf", "sechs", "sieben", "acht", "neun"},
			{"un", "deux", "trois", "quatre", "cinq", "six", "sept", "huit", "neuf"},
			{"uno", "dos", "tres", "cuatro", "cinco", "seis", "siete", "ocho", "nueve"},
	};

	// ---- theme attributes

	public static int getAttributeColorValue(int attr, Context context) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(attr, tv, true);
		if (tv.resourceId != 0)
			return ContextCompat.getColor(context, tv.resourceId);
		return tv.data;
	}

	/**
	 * The theme colour with its alpha multiplied by alpha (0..1).
	 */
	public static int getAttributeColorValue(int attr, Activity activity, float alpha) {
		int c = getAttributeColorValue(attr, activity);
		return Color.argb((int) (Color.alpha(c) * alpha), Color.red(c), Color.green(c), Color.blue(c));
	}

	public static float getAttributeDimension(int attr, Activity activity) {
		TypedValue tv = new TypedValue();
		activity.getTheme().resolveAttribute(attr, tv, true);
		return tv.getDimension(activity.getResources().getDisplayMetrics());
	}

	public static float getAttributeFloat(int attr, Activity activity) {
		TypedValue tv = new TypedValue();
		activity.getTheme().resolveAttribute(attr, tv, true);
		return tv.getFloat();
	}

	// ---- default shared preferences

	public static int getIntProperty(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);
	}

	/**
	 * Stores the value and returns it.
	 */
	public static int setIntProperty(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).apply();
		return value;
	}

	public static String getStringProperty(Context context, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
	}

	public static void setStringProperty(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
	}

	public static void setFloatProperty(Context context, String key, float value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat(key, value).apply();
	}

	// ---- puzzle files

	/**
	 * Saves the body of url to fileName. False on any error or a reply other than 200.
	 */
	public static boolean downloadFile(Activity activity, String url, String fileName) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(30 * 1000);
			connection.setReadTimeout(30 * 1000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return false;
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(fileName)) {
				copy(in, out);
			}
			return true;
		} catch (Exception e) {
			Log.e(Game.TAG, "downloadFile " + url + ", " + e.getMessage(), e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return false;
	}

	/**
	 * Extracts every entry of the zip file into folder, keeping the entries' relative paths.
	 */
	public static boolean unzipFile(Activity activity, String zipFile, String folder) {
		try (ZipInputStream zis = new ZipInputStream(new java.io.FileInputStream(zipFile))) {
			String base = new File(folder).getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				File f = new File(folder, entry.getName());
				if (!(f.getCanonicalPath() + File.separator).startsWith(base))
					return false;
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					copy(zis, out);
				}
			}
			return true;
		} catch (Exception e) {
			Log.e(Game.TAG, "unzipFile " + zipFile + ", " + e.getMessage(), e);
		}
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}

	/**
	 * Fits a loaded puzzle page to the feed: texts take the theme's header colour (the page is
	 * drawn on the theme background), and puzzle objects without a language take the card's, or
	 * the app's when the card has none.
	 */
	public static void applyTemplate(AngleActivity activity, Magazine magazine, CardPageElementItem item) {
		String language = item.getPuzzleObject().getLanguage();
		if (language.length() == 0)
			language = Game.lang;
		ElementColor textColor = new ElementColor(getAttributeColorValue(R.attr.puzzleHeaderColor, activity) & 0xFFFFFFFFL);
		for (Page page : magazine.pages) {
			for (PageElement e : page.elements) {
				if (e instanceof TextElement)
					((TextElement) e).color = textColor;
				else if (e instanceof PageObjectElement && e.language == null)
					e.language = language;
			}
		}
	}

	// ---- speech

	/**
	 * The number 1..9 said in the first phrase that is one, as a digit or a number word; -1 if
	 * none is.
	 */
	public static int voiceToNumber(ArrayList<String> phrases) {
		for (String phrase : phrases) {
			String p = phrase.trim().toLowerCase();
			if (p.length() == 1 && p.charAt(0) >= '1' && p.charAt(0) <= '9')
				return p.charAt(0) - '0';
			for (String[] words : NUMBER_WORDS)
				for (int i = 0; i < words.length; i++)
					if (words[i].equals(p))
						return i + 1;
		}
		return -1;
	}

	/**
	 * The word "letters" for count n in the language of the app's resources, e.g. "буквы" for 3
	 * in Russian.
	 */
	public static String lettersString(int n, Context context) {
		String lang = context.getResources().getConfiguration().locale.getLanguage();
		boolean one = n == 1;
		switch (lang) {
			case "ru":
				if (n % 10 == 1 && n % 100 != 11) return "буква";
				if (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14)) return "буквы";
				return "букв";
			case "de":
				return one ? "Buchstabe" : "Buchstaben";
			case "fr":
				return one ? "lettre" : "lettres";
			case "es":
			case "pt":
				return one ? "letra" : "letras";
			default:
				return one ? "letter" : "letters";
		}
	}

	// ---- views

	/**
	 * Turns the view from angle from to angle to (degrees) over duration ms; it stays at to.
	 */
	public static void rotate(ImageView view, float from, int to, int duration) {
		view.animate().cancel();
		view.setRotation(from);
		view.animate().rotation(to).setDuration(duration).start();
	}

	/**
	 * A short toast on the theme colour colorAttr.
	 */
	public static void toast(String text, Context context, int colorAttr) {
		TextView tv = new TextView(context);
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		tv.setPadding(pad * 2, pad, pad * 2, pad);
		tv.setText(text);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(getAttributeColorValue(colorAttr, context));
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(tv);
		toast.show();
	}

	// ---- misc

	public static double distance(int x1, int y1, int x2, int y2) {
		return Math.hypot(x2 - x1, y2 - y1);
	}

	public static int pendindIntentImmutableFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
	}

	/**
	 * XML-escapes text for an attribute or element body.
	 */
	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
