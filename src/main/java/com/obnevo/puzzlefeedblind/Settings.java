/*
 * Keeps the user's preferences in static fields so any code can read them without a Context.
 * initSettingsListener copies values from the package's default SharedPreferences file into those
 * fields and writes back defaults for some missing keys. setBoolean, setInt, setFloat and setTheme
 * store a value and then call it, so the static copy follows at once. setAdditionalLanguages,
 * setLockPage and setJapanKeyboard instead update and store only their own field, without
 * reloading the rest. The theme constants are the values stored under THEME.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class Settings {
	public static final int THEME_DEFAULT_LIGHT = 0;
	public static final int THEME_DEFAULT_DARK = 1;
	public static final int THEME_CONTRAST_LIGHT = 2;
	public static final int THEME_CONTRAST_DARK = 3;
	public static final int THEME_OLED_LOW_CONTRAST = 4;

	public static final boolean TALKBACK_CROSSWORDS_HIDE_SOLVED = true;
	public static final String PUZZLES_FILES_FOLDER = "puzzles";
	public static final String TEPMPLATES_FOLDER = "templates";
	public static final String PREF_PUZZLE_IN_PROGRESS = "puzzles_in_progress";

	/**
	 * Null until a non-empty comma list is stored; after that it holds the split parts, so "en,de"
	 * gives two entries.
	 */
	public static String [] ADDITIONAL_LANGUAGES;

	public static final String REMOTE_CONFIG_DOWNLOAD_URL_KEY = "puzzlefeed_download_url";
	public static final String REMOTE_CONFIG_QUIZ_URL_KEY = "quiz_request_url";

	public static boolean USE_SOUND = true;
	public static int CROSS_FONT = 1;
	public static int KEYWORDS_EXT_HINT = 2;
	public static int BACKGROUND_CHECK = 1;
	/**
	 * Replaced on load: when no THEME key is stored, initSettingsListener falls back to
	 * THEME_CONTRAST_LIGHT, not this value.
	 */
	public static int THEME = THEME_DEFAULT_LIGHT;
	public static boolean SHOW_RANK_TOAST = true;
	public static boolean WI_FI_ONLY = false;
	
	public static boolean SCAN_VIBRO_ON_CORRECT = true;
	public static boolean PLAY_SOUND_ON_CORRECT = true;
	public static boolean PLAY_SOUND_ON_KEYPRESS = true;
	public static boolean SOUND_QUIZ_QUESTION = true;
	public static boolean JUMP_NEXT_WORD = true;
	public static boolean NO_FOUR_HIGHLIGHT = true;
	public static int KEYBOARD_ORDER = 0;
	public static float KEYBOARD_SIZE = 1;
	public static float MAIN_FONT_SIZE = 1;
	
	public static boolean IS_PAGE_LOCKED = false;
	public static boolean KEEP_SCREEN_ON = false;

	/**
	 * Set only when initSettingsListener runs to its end; a parse failure on MAIN_FONT_SIZE throws
	 * before that point and leaves it false.
	 */
	public static boolean inited = false; 

	public static boolean JAPAN_KEYBOARD = true;
	public static boolean JAPAN_AUTO_HELP = true;
	public static boolean JAPAN_DOCK_TASK = true;
	public static boolean DARK_KEYBOARD = false;
	public static boolean LIGHT_IN_NOTIFY = true;
	public static boolean OLD_PLAYER = false;
	public static boolean VOLUME_ZOOM = false;
	public static boolean ALWAYS_SMALL_DIGIT = false;
	public static boolean SOCIAL_BUTTONS = false;
	public static boolean CHAMP_BUTTONS = false;
	public static boolean AD_BUTTONS = true;
	public static boolean VIDEO_AD = true;
	public static int FORCE_LANGUAGE = 0;
	public static boolean EXTERNAL_STORAGE = false;
	public static boolean TTS_ENABLED = true;
	public static boolean isAccessibilityEnabled = false;
	public static boolean isExploreByTouchEnabled = false;

	/**
	 * Returns the stored comma-joined list, or an empty string if none was saved.
	 */
	public static String getAdditionalLanguagesString (Context ctx) {
		SharedPreferences settigs =  PreferenceManager.getDefaultSharedPreferences(ctx);
		return settigs.getString( "ADDITIONAL_LANGUAGES", "");
	}

	/**
	 * True for themes 1, 3 and 4; only THEME_DEFAULT_LIGHT and THEME_CONTRAST_LIGHT count as
	 * light.
	 */
	public static boolean isThemeDark () {
		return THEME == THEME_DEFAULT_DARK || THEME == THEME_CONTRAST_DARK || THEME == THEME_OLED_LOW_CONTRAST;
	}
	public static boolean isThemeVisuallyImpired () {
		return THEME == THEME_CONTRAST_DARK || THEME == THEME_CONTRAST_LIGHT;
	}
	/**
	 * Needs both the accessibility flag and explore-by-touch to be set; either one alone gives
	 * false.
	 */
	public static boolean isAccessibilityEnabled (){
		return isAccessibilityEnabled && isExploreByTouchEnabled;
	}

	public static void setTheme(int theme, Context ctx) {
		setInt(ctx, "THEME", theme);
	}

	/**
	 * A missing key reads as true, so a false default only holds once it is written, as the load
	 * step does for VOLUME_ZOOM.
	 */
	public static boolean getBoolean(Context ctx, String key) {
		SharedPreferences settigs =  PreferenceManager.getDefaultSharedPreferences(ctx);
		return settigs.getBoolean( key, true);
	}

	public static void setBoolean(Context ctx, String key, boolean val) {
	    SharedPreferences settigs =  PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor ed = settigs.edit();
	    ed.putBoolean(key, val);
	    ed.apply();
		// apply updates the in-memory preferences at once, so this reload already sees the new
		// value before the disk write finishes.
		initSettingsListener(ctx);
	}

	public static void setInt(Context ctx, String key, int val) {
	    SharedPreferences settigs =  PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor ed = settigs.edit();
	    ed.putInt(key, val);
	    ed.apply();
		initSettingsListener(ctx);
	}

	public static void setFloat(Context ctx, String key, float val) {
	    SharedPreferences settigs =  PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor ed = settigs.edit();
	    ed.putFloat(key, val);
	    ed.apply();
		initSettingsListener(ctx);
	}
		
	public static void initSettingsListener(Context ctx) {
	    // The package name plus "_preferences" is the file that the default SharedPreferences use,
	    // so this reads what the setters wrote; mode 0 is MODE_PRIVATE.
	    SharedPreferences settigs = ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0);
		USE_SOUND = settigs.getBoolean("USE_SOUND", true);

		SCAN_VIBRO_ON_CORRECT = settigs.getBoolean("SCAN_VIBRO_ON_CORRECT", true);
		PLAY_SOUND_ON_CORRECT = settigs.getBoolean("PLAY_SOUND_ON_CORRECT", true);
		PLAY_SOUND_ON_KEYPRESS = settigs.getBoolean("PLAY_SOUND_ON_KEYPRESS", true);
		SOUND_QUIZ_QUESTION = settigs.getBoolean("SOUND_QUIZ_QUESTION", true);
		
		JUMP_NEXT_WORD = settigs.getBoolean("JUMP_NEXT_WORD", true);
		KEYBOARD_SIZE = settigs.getFloat("KEYBOARD_SIZE", 1);
		// Falls back to the current static value rather than to a fixed default.
		KEYBOARD_ORDER = settigs.getInt("KEYBOARD_ORDER", KEYBOARD_ORDER);
		SHOW_RANK_TOAST = settigs.getBoolean("SHOW_RANK_TOAST", true);
		NO_FOUR_HIGHLIGHT = settigs.getBoolean("NO_FOUR_HIGHLIGHT", true);
		// Stored as a string and parsed outside the try below, so a non-numeric value throws out
		// of this method.
		MAIN_FONT_SIZE = Float.parseFloat(settigs.getString("MAIN_FONT_SIZE", "1"));

		IS_PAGE_LOCKED = settigs.getBoolean("IS_PAGE_LOCKED", false);
		KEEP_SCREEN_ON = settigs.getBoolean("KEEP_SCREEN_ON", false);
		
		JAPAN_AUTO_HELP = settigs.getBoolean("JAPAN_AUTO_HELP", true);
		JAPAN_KEYBOARD = settigs.getBoolean("JAPAN_KEYBOARD", true);
		
		JAPAN_DOCK_TASK = settigs.getBoolean("JAPAN_DOCK_TASK", true);

		DARK_KEYBOARD = settigs.getBoolean("DARK_KEYBOARD", false);
		LIGHT_IN_NOTIFY = settigs.getBoolean("LIGHT_IN_NOTIFY", true);
		VOLUME_ZOOM = settigs.getBoolean("VOLUME_ZOOM", false);
		ALWAYS_SMALL_DIGIT = settigs.getBoolean("ALWAYS_SMALL_DIGIT", false);
		SOCIAL_BUTTONS = settigs.getBoolean("SOCIAL_BUTTONS", false);
		CHAMP_BUTTONS = settigs.getBoolean("CHAMP_BUTTONS", false);
		// Read from a key with a suffix, so any value stored under a plain AD_BUTTONS key is
		// ignored.
		AD_BUTTONS = settigs.getBoolean("AD_BUTTONS_001", true);
		VIDEO_AD = settigs.getBoolean("VIDEO_AD", true);
		EXTERNAL_STORAGE = settigs.getBoolean("EXTERNAL_STORAGE", false);
		TTS_ENABLED = settigs.getBoolean("TTS_ENABLED", true);
		THEME = settigs.getInt("THEME", THEME_CONTRAST_LIGHT);
		// An absent or empty list leaves ADDITIONAL_LANGUAGES as it was instead of clearing it.
		if (settigs.getString("ADDITIONAL_LANGUAGES", null) != null) {
			String lang = settigs.getString("ADDITIONAL_LANGUAGES", null);
			if (lang != null && lang.length() > 0) {
				ADDITIONAL_LANGUAGES = lang.split(",");
			}
		}

		WI_FI_ONLY = settigs.getBoolean("WI_FI_ONLY", false);
		// persist defaults for keys that were never stored
		SharedPreferences.Editor edit = settigs.edit();
		if (!settigs.contains("TTS_ENABLED")) {
			edit.putBoolean("TTS_ENABLED", TTS_ENABLED);
		}
		if (!settigs.contains("USE_SOUND")) {
			edit.putBoolean("USE_SOUND", USE_SOUND);
		}
		// Writing false matters here, since getBoolean treats a missing key as true.
		if (!settigs.contains("VOLUME_ZOOM")) {
			edit.putBoolean("VOLUME_ZOOM", VOLUME_ZOOM);
		}

		if (!settigs.contains("SCAN_VIBRO_ON_CORRECT")) {
			edit.putBoolean("SCAN_VIBRO_ON_CORRECT", SCAN_VIBRO_ON_CORRECT);
		}
		if (!settigs.contains("PLAY_SOUND_ON_CORRECT")) {
			edit.putBoolean("PLAY_SOUND_ON_CORRECT", PLAY_SOUND_ON_CORRECT);
		}
		if (!settigs.contains("PLAY_SOUND_ON_KEYPRESS")) {
			edit.putBoolean("PLAY_SOUND_ON_KEYPRESS", PLAY_SOUND_ON_KEYPRESS);
		}
		if (!settigs.contains("SOUND_QUIZ_QUESTION")) {
			edit.putBoolean("SOUND_QUIZ_QUESTION", SOUND_QUIZ_QUESTION);
		}
		if (!settigs.contains("JUMP_NEXT_WORD")) {
			edit.putBoolean("JUMP_NEXT_WORD", JUMP_NEXT_WORD);
		}
		edit.apply();
		try {
			// Both values are stored as strings. If CROSS_FONT fails to parse, KEYWORDS_EXT_HINT
			// is skipped too and both keep their previous values; a bad KEYWORDS_EXT_HINT alone
			// leaves only that one unchanged.
			CROSS_FONT = Integer.parseInt(settigs.getString("CROSS_FONT", "1"));

			KEYWORDS_EXT_HINT = Integer.parseInt(settigs.getString("KEYWORDS_EXT_HINT", "2"));

		} catch (NumberFormatException e) {

		}
		inited = true;
	}

	/**
	 * A null or empty array removes the key and clears the field. Otherwise the items are joined
	 * with commas, the form that initSettingsListener splits again. The other static fields are
	 * not reloaded.
	 */
	public static void setAdditionalLanguages (Context ctx, String [] languages) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
	    SharedPreferences.Editor ed = settings.edit();
	    if (languages != null && languages.length != 0) {
		    ADDITIONAL_LANGUAGES = languages;
		    ed.putString("ADDITIONAL_LANGUAGES", TextUtils.join(",", languages));

	    } else {
		    ed.remove("ADDITIONAL_LANGUAGES");
		    ADDITIONAL_LANGUAGES = null;
	    }
	    ed.apply();
	}

	/**
	 * Sets the field and saves it with commit, which writes synchronously, unlike apply in the
	 * generic setters; no full reload follows.
	 */
	public static void setLockPage (Context ctx, boolean locked) {
	    SharedPreferences settings =  ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0);
	    SharedPreferences.Editor edit = settings.edit();
	    IS_PAGE_LOCKED = locked;
	    edit.putBoolean("IS_PAGE_LOCKED", IS_PAGE_LOCKED);
	    edit.commit();
	}

	/**
	 * Follows the same pattern as setLockPage, for JAPAN_KEYBOARD.
	 */
	public static void setJapanKeyboard (Context ctx, boolean japanKeibaord) {
	    SharedPreferences settings =  ctx.getSharedPreferences(ctx.getPackageName() + "_preferences", 0);
	    SharedPreferences.Editor edit = settings.edit();
	    JAPAN_KEYBOARD = japanKeibaord;
	    edit.putBoolean("JAPAN_KEYBOARD", JAPAN_KEYBOARD);
	    edit.commit();
	}
}
