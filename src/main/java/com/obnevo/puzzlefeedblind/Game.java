package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.obnevo.puzzlefeedblind.activity.DialogHelper;
import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;
import com.obnevo.puzzlefeedblind.activity.Save;
import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleTextureEngine;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;

import java.io.File;
import java.util.UUID;

/**
 * App-wide state the puzzles read statically, and the activity base of the puzzle screen
 * (activity.CanvasActivity). onCreate builds the surface and sets the statics through initGame,
 * so they hold the values of the activity opened last.
 */
public class Game extends AngleActivity {
	public static final String TAG = "PUZZLE";

	// Stored encrypted in the default preferences as "count,random". PageScreen.applyHint
	// decrements the same key, but only once it exists, so getHintsCount writes the start value.
	private static final String KEY_HINTS = "zhint";
	private static final String KEY_COINS = "zcoins";
	private static final int START_HINTS_COUNT = 10;
	private static final int MAX_HINTS_COUNT = 999;

	// AES material of DBUtil.encrypt/decrypt: a 16-byte key as text and a 16-byte IV.
	public static String s_NoAvailableScans = "aTqvZUcKk8LqTzKu";
	public static byte[] IV = {-11, 29, -11, 5, 36, -111, 105, 36, 86, -74, 32, -15, 23, 90, 11, -105};

	public static Game Instance;
	public static Resources r;
	public static SharedPreferences pref;
	public static String lang = "en";
	public static boolean lang_ru, lang_es, lang_pt;
	public static int mVersion;
	public static boolean isDebug;
	public static boolean ALPHA_RELEASE = false;
	public static boolean prefferenceChanged;
	public static final Object mSync = new Object();

	public static AngleFont mainFont, mainDigitFont, mainBiggerFont, crossFont, crossFontSmall;
	public static Typeface mDefaultCrossFontTypeFace;
	public static AngleTexture mGameTexture, keyboardTexture;
	public static KeyboardView mKeyboard;
	public static Vibrator mVibrator;
	public static float inchScale = 1;
	public static float diagonalInches;

	public static Billing bill;
	public static boolean HAS_SUBSCRIBE;
	public static long SUBSCRIBE_TIME;
	public static FirebaseRemoteConfig mFirebaseRemoteConfig;
	public static String firebaseToken;

	// Members of the old magazine shop (MagazineUI and its dialogs); nothing in the feed opens it.
	public static MagazineUI mMagazineUI;
	public static String mUserName, mUserTitle, mCurrentPlayerID, mLeaderBoardScore;
	public static long mLeaderBoardRawScore;
	public static boolean hasKnowInfo, hasKnowEmail;
	public static long NO_AD_COOLDOWN = 24 * 60 * 60 * 1000L;
	public String m_infoLink;
	public FirebaseUser googleAccount;
	public int sync_year;

	private static Bitmap mArrowBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGLSurfaceView = new AngleSurfaceView(this);
		initGame();
		setContentView(createContentView());
	}

	/**
	 * The bare surface; CanvasActivity puts it into its own layout.
	 */
	protected View createContentView() {
		return mGLSurfaceView;
	}

	@Override
	public Resources.Theme getTheme() {
		Resources.Theme theme = super.getTheme();
		// Same choice as PuzzleFeedActivity.getTheme.
		switch (Settings.THEME) {
			case Settings.THEME_DEFAULT_LIGHT:
				theme.applyStyle(R.style.AppThemeDefaultLight, true);
				break;
			case Settings.THEME_DEFAULT_DARK:
				theme.applyStyle(R.style.AppThemeDefaultDark, true);
				break;
			case Settings.THEME_CONTRAST_LIGHT:
				theme.applyStyle(R.style.AppThemeDefaultLightContrast, true);
				break;
			case Settings.THEME_CONTRAST_DARK:
				theme.applyStyle(R.style.AppThemeDefaultDarkContrast, true);
				break;
		}
		return theme;
	}

	/**
	 * Sets the statics the puzzles read. mGLSurfaceView must exist: fonts and textures are made
	 * with its texture engine.
	 */
	protected void initGame() {
		Instance = this;
		r = getResources();
		pref = PreferenceManager.getDefaultSharedPreferences(this);
		Settings.initSettingsListener(this);
		lang = getLang(this);
		lang_ru = "ru".equals(lang);
		lang_es = "es".equals(lang);
		lang_pt = "pt".equals(lang);
		mVersion = BuildConfig.VERSION_CODE;
		isDebug = BuildConfig.DEBUG;
		mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

		DisplayMetrics dm = r.getDisplayMetrics();
		inchScale = dm.density;
		diagonalInches = (float) Math.hypot(dm.widthPixels / dm.xdpi, dm.heightPixels / dm.ydpi);

		AngleTextureEngine engine = mGLSurfaceView.getTextureEngine();
		mDefaultCrossFontTypeFace = Typeface.DEFAULT_BOLD;
		mainFont = new AngleFont(engine, Typeface.DEFAULT, 28);
		mainBiggerFont = new AngleFont(engine, Typeface.DEFAULT, 40);
		mainDigitFont = new AngleFont(engine, Typeface.DEFAULT_BOLD, 40);
		crossFont = new AngleFont(engine, mDefaultCrossFontTypeFace, 64);
		crossFontSmall = new AngleFont(engine, mDefaultCrossFontTypeFace, 32);
		mGameTexture = new SolidTexture(engine, new String[0]);
		keyboardTexture = new SolidTexture(engine, KEYBOARD_ICONS);

		bill = new Billing(this);
	}

	/**
	 * Words of KeyboardView's icons, in the order of its icon fields: one placeholder cell each. The
	 * hint key's cell has none: KeyboardView draws the hint count there, sized by the cell's width.
	 */
	static final String[] KEYBOARD_ICONS = {"CUR", "DEL", "TIP", "CLOSE", "INV", "X", "ERASE", "FILL",
			"SWAP", "REDO", "UNDO", "RESET", "PEN", "NOTE", "AUTO", "SHIP", "WATER", "MIC", "SET", ""};

	/** The crop {x, bottom, w, -h} (as G.draw reads it) of icon cell i of keyboardTexture. */
	public static int[] keyboardIcon(int i) {
		return new int[]{(i % 8) * 128, (i / 8) * 64 + 64, KEYBOARD_ICONS[i].isEmpty() ? 64 : 128, -64};
	}

	/**
	 * Placeholder art: one plain white sheet covering every crop rectangle the code uses (up to
	 * 1024 x 1024, the icon sheet as tall as its cells); G.draw tints it with the current colour.
	 * Icon cells carry their word cut out; a cell with no word is a bar, below what is drawn over it.
	 */
	private static class SolidTexture extends AngleTexture {
		private final String[] mWords;

		SolidTexture(AngleTextureEngine engine, String[] words) {
			super(engine);
			mWords = words;
		}

		@Override
		public Bitmap create() {
			int height = mWords.length == 0 ? 1024 : keyboardIcon(mWords.length - 1)[1];
			Bitmap bmp = Bitmap.createBitmap(1024, height, Bitmap.Config.ARGB_8888);
			if (mWords.length == 0) bmp.eraseColor(Color.WHITE);
			Canvas c = new Canvas(bmp);
			Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			p.setTypeface(Typeface.DEFAULT_BOLD);
			p.setTextSize(34);
			p.setTextAlign(Paint.Align.CENTER);
			for (int i = 0; i < mWords.length; i++) {
				int[] crop = keyboardIcon(i);
				p.setXfermode(null);
				p.setColor(Color.WHITE);
				if (mWords[i].isEmpty()) c.drawRoundRect(crop[0] + 2, crop[1] - 26, crop[0] + crop[2] - 2, crop[1] - 10, 8, 8, p);
				else c.drawRoundRect(crop[0] + 2, crop[1] + crop[3] + 2, crop[0] + crop[2] - 2, crop[1] - 2, 14, 14, p);
				p.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR));
				c.drawText(mWords[i], crop[0] + crop[2] / 2f, crop[1] - 20, p);
			}
			return bmp;
		}
	}

	public static String getLang(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	public static String getCountry(Context context) {
		return context.getResources().getConfiguration().locale.getCountry();
	}

	public static boolean isRu() {
		return "ru".equals(lang);
	}

	public static boolean isNullOrWhitespace(String s) {
		return s == null || s.trim().length() == 0;
	}

	// ---- values kept encrypted in preferences ("value,random", see KEY_HINTS)

	private static int getIntCrypt(SharedPreferences p, String key, int def) {
		String s = p.getString(key, null);
		if (s == null) return def;
		String v = DBUtil.decrypt(s);
		return v == null ? def : Integer.parseInt(v.split(",")[0]);
	}

	private static void setIntCrypt(SharedPreferences p, String key, int value) {
		p.edit().putString(key, DBUtil.encrypt(value + "," + ((int) (Math.random() * 100)))).apply();
	}

	public static int getIntCrypt(String key, int def) {
		return getIntCrypt(pref, key, def);
	}

	public static void setIntCrypt(String key, int value) {
		setIntCrypt(pref, key, value);
	}

	public static int getHintsCount(Context context) {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		if (!p.contains(KEY_HINTS)) setIntCrypt(p, KEY_HINTS, START_HINTS_COUNT);
		return getIntCrypt(p, KEY_HINTS, 0);
	}

	static void setHintsCount(Context context, int count) {
		setIntCrypt(PreferenceManager.getDefaultSharedPreferences(context), KEY_HINTS, count);
	}

	public static int getMaxHintsCount() {
		return MAX_HINTS_COUNT;
	}

	public static int getCoins(SharedPreferences p) {
		return getIntCrypt(p, KEY_COINS, 0);
	}

	/**
	 * There is no coin server to reload from: the stored count.
	 */
	public static int getCoins(SharedPreferences p, boolean reload) {
		return getCoins(p);
	}

	public static void addCoin(SharedPreferences p, int count, boolean notify, int type, String info) {
		setIntCrypt(p, KEY_COINS, getCoins(p) + count);
	}

	public static void updateCoins(int count, SharedPreferences p) {
		addCoin(p, count, false, 0, "");
	}

	public static boolean consumeCoins(int price, SharedPreferences p, int type, String info) {
		int coins = getCoins(p);
		if (coins < price) return false;
		setIntCrypt(p, KEY_COINS, coins - price);
		return true;
	}

	/**
	 * The free-coin countdown DownloadService keeps in "cnt_time".
	 */
	public static int getCoinsTimeLeft(SharedPreferences p) {
		return (int) DBUtil.getCodedLong(p, "cnt_time", 0);
	}

	/**
	 * The countdown less the time passed since DownloadService stored it in "zc1".
	 */
	public static int getCoinsCorrectedTimeLeft(SharedPreferences p) {
		long now = SystemClock.elapsedRealtime();
		return (int) (getCoinsTimeLeft(p) - Math.max(0, now - DBUtil.getCodedLong(p, "zc1", now)));
	}

	public int getLoyality() {
		return pref.getInt("loyality", 0);
	}

	public void addLoyality(int count, boolean notify) {
		pref.edit().putInt("loyality", getLoyality() + count).apply();
	}

	/**
	 * A random id made once per install.
	 */
	public static String getHash() {
		String hash = pref.getString("user_hash", null);
		if (hash == null) {
			hash = UUID.randomUUID().toString().replace("-", "");
			pref.edit().putString("user_hash", hash).apply();
		}
		return hash;
	}

	public static String getAccountName() {
		return mUserName == null ? "" : mUserName;
	}

	// ---- modes of the old magazine shop

	public static boolean isChampionatMode() {
		MagazineInfo mi = currentMagazineInfo();
		return mi != null && mi.isChampionat();
	}

	public static boolean isChallengeMode() {
		MagazineInfo mi = currentMagazineInfo();
		return mi != null && mi.isChallenge();
	}

	public static boolean isOnlineMode() {
		return isChampionatMode() || isChallengeMode();
	}

	private static MagazineInfo currentMagazineInfo() {
		if (mMagazineUI == null || mMagazineUI.mPageView == null || mMagazineUI.mPageView.Magazine == null)
			return null;
		return mMagazineUI.mPageView.Magazine._mi;
	}

	// ---- arrows of scanwords: 256 x 256 tiles at the positions of the Arrow constants

	public static Bitmap getArrowBitmap(Magazine magazine, Context context) {
		if (mArrowBitmap == null) {
			File custom = new File(DBUtil.appFolder(context) + File.separator + magazine.id + "/arrows.png");
			mArrowBitmap = magazine.customArrows ? BitmapFactory.decodeFile(custom.getAbsolutePath()) : drawArrows();
		}
		return mArrowBitmap;
	}

	public static void cleanArrowBitmap() {
		mArrowBitmap = null;
	}

	/**
	 * A triangle per arrow: placed at the side or corner its name starts with (T, R, B, L) and
	 * pointing right (_R) or down (_B).
	 */
	private static Bitmap drawArrows() {
		Bitmap bmp = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		Arrow[] arrows = {Arrow.T_R, Arrow.RT_R, Arrow.RT_B, Arrow.R_R, Arrow.R_B, Arrow.RB_R, Arrow.RB_B,
				Arrow.B_R, Arrow.B_B, Arrow.LB_R, Arrow.LB_B, Arrow.L_B, Arrow.LT_R, Arrow.LT_B};
		for (Arrow a : arrows) {
			String at = a.name.substring(0, a.name.indexOf('_'));
			float cx = a.x + (at.contains("L") ? 40 : at.contains("R") ? 216 : 128);
			float cy = a.y + (at.contains("T") ? 40 : at.contains("B") ? 216 : 128);
			Path path = new Path();
			if (a.name.endsWith("_R")) {
				path.moveTo(cx - 30, cy - 30);
				path.lineTo(cx + 30, cy);
				path.lineTo(cx - 30, cy + 30);
			} else {
				path.moveTo(cx - 30, cy - 30);
				path.lineTo(cx + 30, cy - 30);
				path.lineTo(cx, cy + 30);
			}
			path.close();
			canvas.drawPath(path, paint);
		}
		return bmp;
	}

	// ---- messages

	public static void toastShort(final String text) {
		toast(text, Toast.LENGTH_SHORT);
	}

	public static void toastLong(final String text) {
		toast(text, Toast.LENGTH_LONG);
	}

	public static void toastShortColor(String text, int color) {
		SpannableString s = new SpannableString(text);
		s.setSpan(new ForegroundColorSpan(color), 0, s.length(), 0);
		toast(s, Toast.LENGTH_SHORT);
	}

	/**
	 * Shown over the running Game; with none (e.g. a push message while only the feed or nothing
	 * runs) there is no screen to show it on.
	 */
	private static void toast(final CharSequence text, final int duration) {
		if (Instance == null) return;
		Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Instance, text, duration).show();
			}
		});
	}

	public void showOkDialog(String message) {
		showOldDialog(101, r.getString(R.string.info), message);
	}

	public void showOldDialog(int dialogId, String title, String message) {
		showOldDialog(dialogId, title, message, null, null);
	}

	public void showOldDialog(int dialogId, String title, String message, String extra) {
		showOldDialog(dialogId, title, message, extra, null);
	}

	/**
	 * An OK dialog; the id and extra of the old dialogs change nothing.
	 */
	public void showOldDialog(int dialogId, String title, String message, String extra, DialogInterface.OnClickListener onClick) {
		DialogHelper.showAlertOKDialog(this, title, message, onClick);
	}

	/**
	 * Shows the text once per install; true if it was shown now.
	 */
	public boolean showHowToDialog(int textId) {
		String key = "howto_" + textId;
		if (pref.getBoolean(key, false)) return false;
		pref.edit().putBoolean(key, true).apply();
		showOldDialog(0, r.getString(R.string.info), r.getString(textId));
		return true;
	}

	public static void setWakeLock(final boolean on) {
		Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (on) Instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else Instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	public static void askReview() {
		PuzzleFeedActivity.LaunchReviewFlow();
	}

	// ---- analytics: logged only

	public static void sendTrackEvent(String category, String action, int value, String description) {
		Log.v(TAG, "TrackEvent: " + category + ", " + action);
	}

	public static void sendTrackAdEvent(String category, String action, String label, int value) {
		Log.v(TAG, "TrackAdEvent: " + category + ", " + action);
	}

	/**
	 * Called by Log.w/e, so it must not log with a Throwable itself.
	 */
	public static void sendErrorTrackEvent(String category, Throwable error) {
	}

	public void measureTime(String category, long time, String name) {
		Log.v(TAG, category + ": " + name + " " + time + " ms");
	}

	// ---- the old games service: sign-in is the app's own (Save), the rest has no service here

	public boolean isSignedIn() {
		return Save.firebaseAuth().getCurrentUser() != null;
	}

	public void startSignInIntent() {
		toastShort(r.getString(R.string.not_signed_yet));
	}

	public void doSignOut() {
		Save.firebaseAuth().signOut();
	}

	public void showAchievements() {
		Log.v(TAG, "No achievements service");
	}

	public void doShowLeaderBoard() {
		Log.v(TAG, "No leaderboard service");
	}

	/**
	 * Nothing to submit to: false, so ResponseReceiver keeps the score.
	 */
	public boolean submitScore(int score) {
		return false;
	}

	public static void unlockAchivement(String achievement) {
		Log.v(TAG, "Achievement: " + achievement);
	}

	public void handleInvites() {
	}

	public static void showQuests() {
	}

	public static void sendGift(int count) {
	}

	public static boolean isGDPR() {
		return false;
	}

	public static void revokeGDPR() {
	}
}
