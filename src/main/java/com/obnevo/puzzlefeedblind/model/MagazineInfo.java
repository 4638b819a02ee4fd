/*
 * Holds one catalogue entry's metadata and the access rules built on it: age checks, time-segment
 * page locking and category matching. Per-entry state sits in a SharedPreferences file named by
 * the id (dstart, un_full, un_<page>). Game.pref keeps an encrypted <id>_details record of
 * comma-separated mode, timestamp and state fields, which the two change methods rewrite. Until
 * setSegments runs, every page is open.
 */
package com.obnevo.puzzlefeedblind.model;

import android.content.SharedPreferences;

import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class MagazineInfo {
	/**
	 * One lock step: while the personal day count is below days, pages after pages are gated.
	 * setSegments fills length, and the last step keeps 999999.
	 */
	public class Segment {
	    public Segment(int days_, int pages_) {
	        days = days_;
	        pages = pages_;
	    }

	    public int days, pages;
	    public int length = 999999;
	}

	private static final int CATEGORY_CROSSWORDS = 1;
	private static final int CATEGORY_KEYWORDS = 2;
	private static final int CATEGORY_NUMBERS = 3;
	private static final int CATEGORY_NONOGRAMS = 4;
	private static final int CATEGORY_LINKAPIX = 5;
	private static final int CATEGORY_WORDS = 6;
	private static final int CATEGORY_LOGIC = 7;

	public static ArrayList<MagazineInfo> mBrainstormADs = new ArrayList<MagazineInfo>();

	public int id;
	public String name;
	public String author;
	public int vendor_id;
	public String vendor;
	public int cover_id;
	public String cover;
	public int set_id;
	public String set;
	public long last_update;
	public Date date;
	public String key;
	public String folder;
	public boolean should_load;
	public boolean purchased;
	public String price;
	public int min_version;
	public String puzzlePath;
	public boolean was_downloaded;
	public AdInfo ad_info;
	public String http_link;
	private String http_link_name;
	public String custom_cover_link;
	public int difficulty_level;
	public int[] categories;

	public long last_file_modified;
	private Segment[] segments;
	/**
	 * Counts as new since this time yesterday; a null date means not new.
	 */
	public boolean isNew() {
		if(date == null)
			return false;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, -1);
		return date.after(c.getTime());
	}
	/**
	 * Unpurchased entries under id 200000 are old past 60 days, but subscribers subtract the days
	 * since SUBSCRIBE_TIME. An entry 90 days old, subscribed 40 days ago, gives 50 and is not old.
	 */
	public boolean isOldOld() {
		if(purchased)
			return false;
		final int maxOldDays = 60;
		int daysOld = daysOld();
		if(daysOld > maxOldDays && Game.HAS_SUBSCRIBE && Game.SUBSCRIBE_TIME > 0) {
			daysOld -= (int) ((System.currentTimeMillis() - Game.SUBSCRIBE_TIME) / (24*60*60*1000));
        }
		return daysOld > maxOldDays && id < 200000;
	}
	public boolean isAdvertise() {
		return id < 300;
	}
	/**
	 * True when more than 12 months old, unless Settings.OLD_PLAYER is set; date must be non-null
	 * here.
	 */
	public boolean isPaymentOnly() {
		if (Settings.OLD_PLAYER)
			return false;
		Calendar c = Calendar.getInstance();
		c.add(Calendar.MONTH, -12);
		return c.getTimeInMillis() > date.getTime();
	}
	public static int adBooksSize() {
		return mBrainstormADs.size();
	}
	public static void clearAdList() {
		mBrainstormADs.clear();
	}
	public static void attachAdMagazine(int id, String name, String author,
			String cover, String url, String urlName, String cover_url) {
		MagazineInfo m = customMagazine(id, name, author, 0, cover, url, urlName);
		m.custom_cover_link = cover_url;
		mBrainstormADs.add(m);
	}
	/**
	 * Sets field 0 to mode and field 1 to now. Field 2 becomes 1 or 2 when the entry is in the
	 * UI's downloaded or archive list, else it keeps its value. So "0,111,1,x" for an archived
	 * entry with mode 3 becomes "3,<now>,2,x". The caller's editor is never applied here.
	 */
	public static void changeMagazinePayState(int id, int mode, SharedPreferences.Editor edi) {
		String val = Game.pref.getString(id + "_details", null);
		if(val != null && val.length() > 0) {
			val = DBUtil.decrypt(val);
			String[] vals = val.split(",");
			String builder = "" + mode + "," + System.currentTimeMillis();
			int pc = 0;
			if(Game.mMagazineUI != null) {
				MagazineInfo mi = Game.mMagazineUI.getMagazineInfoById(id);
				if(mi != null) {
					if(Game.mMagazineUI._downloaded.contains(mi))
						pc = 1;
					else if(Game.mMagazineUI._archive.contains(mi))
						pc = 2;
				}
			}
			if(vals.length > 2) {
				for(int i = 2; i < vals.length; ++i) {
					if(pc > 0 && i == 2)
						builder += "," + pc;
					else
						builder += "," + vals[i];					
				}
			} else if(vals.length == 2) {
				if(pc > 0) {
					builder += "," + pc;
				}
			}
			edi.putString(id + "_details", DBUtil.encrypt(builder));		
		}
		else {
			edi.putString(id + "_details", DBUtil.encrypt("" + mode + "," + System.currentTimeMillis() + "," + 0));		
		}
	}
	/**
	 * Keeps field 0, stamps now and state into fields 1 and 2, and carries later fields, so
	 * "1,111,0,x" with state 2 becomes "1,<now>,2,x". A missing record starts with mode 0.
	 */
	public static void changeMagazineState(String id, int state) {
		String val = Game.pref.getString(id + "_details", null);
		if(val != null && val.length() > 0) {
			val = DBUtil.decrypt(val);
			String[] vals = val.split(",");
			String builder = "" + vals[0] + "," + System.currentTimeMillis() + "," + state;
			if(vals.length > 3) {
				for(int i = 3; i < vals.length; ++i) {
					builder += "," + vals[i];					
				}
			}
			SharedPreferences.Editor edi = Game.pref.edit();
			edi.putString(id + "_details", DBUtil.encrypt(builder));
			edi.apply();			
		}
		else {
			SharedPreferences.Editor edi = Game.pref.edit();
			edi.putString(id + "_details", DBUtil.encrypt("0" + "," + System.currentTimeMillis() + "," + state));
			edi.apply();			
		}
	}

	/**
	 * un_full opens every page in isPageAvailable. dstart 0 makes daysOldPersonal return 1000, and
	 * clearing dsttime forces that reread.
	 */
	public void unlockAllPages() {
		SharedPreferences.Editor editor = Game.Instance.getSharedPreferences(""+id, 0).edit();
		editor.putLong("dstart", 0);
		editor.putInt("un_full", 2);
		dsttime = -1;
		editor.apply();
		Game.sendTrackEvent("Монетки", "Разблокировка журнала: " + name, 30, "Монетки");
	}
	
	/**
	 * isPageAvailable accepts only the value 1 for a gated page.
	 */
	public void unlockPage(int i) {
		SharedPreferences.Editor editor = Game.Instance.getSharedPreferences(""+id, 0).edit();
		editor.putInt("un_" + i, 1);
		editor.apply();
		Game.sendTrackEvent("Монетки", "Разблокировка страницы: " + name, 1, "Монетки");
	}

	public static MagazineInfo customMagazine(int id, String name, String author, int cover_id, String cover, String url, String urlName) {
		MagazineInfo m = new MagazineInfo();
		m.id = id;
		m.cover_id = cover_id;
		m.name = name;
		m.author = author;
	    m.http_link = url;
	    m.http_link_name = urlName;
		m.cover = cover;
		return m;
	}

	/**
	 * Marked purchased, so isPageAvailable opens every page and isOldOld returns before touching
	 * the null date.
	 */
	public static MagazineInfo createEmpty() {
		MagazineInfo m = new MagazineInfo();

		m.id = 0;
		m.name = "";
		m.author = "";
		m.price = "";
		m.cover = "";
		m.cover_id = 0;
		m.vendor_id = 0;
		m.vendor = "";
		m.set_id = 0;
		m.set = "";
		new Date();
		m.was_downloaded = true;
		m.purchased = true;
		m.key = "";
		m.min_version = 0;
		m.last_update = System.currentTimeMillis();
		m.last_file_modified = System.currentTimeMillis();

		return m;
	}

	/**
	 * Only the first matching entry is removed. Removal happens after the loop, so the list is not
	 * changed mid-iteration.
	 */
	public static void removeAdByID(int id) {
		MagazineInfo l = null;
		for(MagazineInfo m : mBrainstormADs) {
			if(m.id == id) {
				l = m;
				break;
			}
		}
		if(l != null)
			mBrainstormADs.remove(l);
	}

	private int dsttime = -1;
	private int daysOld() {
		return (int)((System.currentTimeMillis() - date.getTime()) / (24 * 60 * 60 * 1000));
	}
	/**
	 * Any positive stored dstart, which defaults to date in seconds, yields 0; zero or less yields
	 * 1000. The result is cached in dsttime.
	 */
	private int daysOldPersonal() {
		if(dsttime != -1)
			return dsttime;
		SharedPreferences pref = Game.Instance.getSharedPreferences(""+id, 0);
		long diff = pref.getLong("dstart", date.getTime() / 1000) * 1000;
		dsttime = diff > 0 ? 0 : 1000;
		return dsttime;
	}
	public static final int FREE_PAGES_TO_ARCHIVED = 10;
	private static int UNLOCK_COINS_PRICE = 50;
	/**
	 * With segments "3,5;7,10" on personal day 0, page 8 gives 3 and page 12 gives 7. Page 4,
	 * covered by no pending step, gives 0.
	 */
	public int daysLeft(int pageNo) {
		if(isOld())
			return -1;
		if(segments == null)
			return 0;
		int days = daysOldPersonal();
		for(int i = 0; i < segments.length; ++i) {
			if(days < segments[i].days) {
				if(pageNo > segments[i].pages && pageNo <= segments[i].pages + segments[i].length)
					return segments[i].days - days;
			}
		}
		return 0;
	}

	public boolean isOld() {
		return false;
	}
	public void setSegmentsForOldMagazines() {
		setSegments("7,10");
	}
	/**
	 * Pairs are days,pages split by semicolons. Each length is the next step's pages minus its
	 * own, so "3,5;7,10" gives 5 and 999999. A malformed pair throws out of here.
	 */
	public void setSegments(String str) {
		String[] strs = str.split(";");
		segments = new Segment[strs.length];
		for(int i = 0; i < strs.length; ++i) {
			String[] ar = strs[i].split(",");
			segments[i] = new Segment(Integer.parseInt(ar[0]), Integer.parseInt(ar[1]));
			if(i > 0)
				segments[i-1].length = segments[i].pages - segments[i - 1].pages;
		}
	}
	/**
	 * Only pages holding a score-counting object element can lock, and only while the UI page view
	 * has a magazine; every other case returns true.
	 */
	public boolean isPageAvailable(int pageNo) {
		if(segments == null || Game.HAS_SUBSCRIBE || purchased)
			return true;
		int days = daysOldPersonal();
		boolean isCounter = false;
		{
			if(Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null) {
				Magazine m = Game.mMagazineUI.mPageView.Magazine;
				List<Page> pages = m.pages;
				if(pageNo > 0 && pageNo <= pages.size()) {
					for(int j = 0; j < pages.get(pageNo - 1).elements.size(); ++j) {
						PageElement pe = pages.get(pageNo - 1).elements.get(j);
						if(pe instanceof PageObjectElement) {
							if(((PageObjectElement) pe).isScoreCount) {
								isCounter = true;
								break;
							}
						}
					}
				}
			}
		}
		if(!isCounter)
			return true;
		SharedPreferences pref = Game.Instance.getSharedPreferences(""+id, 0);
		if(pref != null && pref.getInt("un_full", 0) > 0)
			return true;
		// The first step whose days are not yet reached decides: pages up to its pages are open,
		// and later ones need un_<page> equal to 1. So day 0 with "3,5;7,10" opens page 4 but
		// gates page 8.
		for(int i = 0; i < segments.length; ++i) {
			if(days < segments[i].days) {
				boolean segmentCheck = (pageNo <= segments[i].pages);
				if(!segmentCheck) {
					int val = (pref != null) ? pref.getInt("un_" + pageNo, 0) : 0;
					return val == 1;
				}
				return segmentCheck;
			}
		}
		return true;
	}
	
	public boolean isChampionat() {
		return id >= 2000 && id <= 10000;
	}
	public boolean isChallenge() {
		return id >= 10001 && id <= 11000;
	}
	/**
	 * Checks the balance against 50 coins and shows a dialog when short; it writes no unlock key
	 * itself.
	 */
	public void unlockSegmentByCoins() {
		if(segments == null)
			return;
		int available = Game.getCoins(Game.pref);
		if(available < UNLOCK_COINS_PRICE) {
			Game.Instance.showOkDialog(Game.r.getString(R.string.no_coins));
			return;
		}
		Game.consumeCoins(UNLOCK_COINS_PRICE, Game.pref, 2, "" + id);
	}
	public String getPuzzlePath() {
		return puzzlePath;
	}
	/**
	 * Removes mag_loaded when present; failures are posted via DBUtil.postError and swallowed.
	 */
	public static void updateLoadedMagazines() {
		try
		{
			String magsList = Game.pref.getString("mag_loaded", null);
			if(magsList != null) {
				SharedPreferences.Editor e = Game.pref.edit();
				e.remove("mag_loaded");
				e.apply();
			}
		}
		catch (Exception e)	{
			DBUtil.postError(e);
			return;
		}
	}

	/**
	 * The 9999 category matches ids 114001 to 199999. Otherwise a non-empty categories array
	 * decides alone, and failing that, vendor and set ids pick one category.
	 */
	public boolean hasCategory(int cid) {
		if(cid == 9999 && id > 114000 && id < 200000)
			return true;

		if(categories != null && categories.length > 0) {
			for(int c : categories) {
				if(c == cid)
					return true;
			}
			return false;
		}
		switch(vendor_id) {
			case 1:
				if(id < 200000) {
					switch(set_id) {
						case 1:
						case 7:
							return cid == CATEGORY_CROSSWORDS;
						case 8:
							return cid == CATEGORY_LINKAPIX;
						case 3:
							return cid == CATEGORY_NUMBERS;
						case 6:
							return cid == CATEGORY_NONOGRAMS;
						case 4:
							return cid == CATEGORY_NUMBERS;
						case 5:
							return cid == CATEGORY_WORDS;
						case 2:
							return cid == CATEGORY_LOGIC;
						case 99:
							return cid == CATEGORY_NONOGRAMS;
						default:
							break;
					}
					return false;
				} else {
					// At id 200000 or above, unmatched sets drop into the vendor 2 table, so
					// vendor 1 set 99 gives nonograms there.
					switch(set_id) {
						case 9:
						case 2:
						case 1:
							return cid == CATEGORY_CROSSWORDS;
						case 10:
							return cid == CATEGORY_KEYWORDS;
						case 7:
							return cid == CATEGORY_NONOGRAMS;
						case 4:
						case 5:
							return cid == CATEGORY_NUMBERS;
						case 8:
							return cid == CATEGORY_LINKAPIX;
						case 3:
							return cid == CATEGORY_LOGIC;
						case 6:
							return cid == CATEGORY_WORDS;
						default:
							break;
					}
				}
				// unmatched sets fall through to the shared table below
			case 2:
				if(set_id == 99)
					return cid == CATEGORY_NONOGRAMS;
				switch(set_id) {
					case 1:
					case 4:
					case 5:
					case 6:
						return cid == CATEGORY_CROSSWORDS;
					case 2:
						return cid == CATEGORY_KEYWORDS;
					case 3:
						return cid == CATEGORY_NUMBERS;
					case 7:
						return cid == CATEGORY_WORDS;
					default:
						break;
				}
		}
		return false;
	}
}
