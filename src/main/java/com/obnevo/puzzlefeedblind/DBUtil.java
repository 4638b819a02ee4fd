/*
 * Central static toolkit for the puzzle magazine app. It parses magazine XML into Magazine, Page
 * and element models, scans the data folder to sort magazines into catalog lists, reads hexword
 * and kakuro grid files, decodes bitmaps scaled to free memory, encrypts stored values and sends
 * HTTP requests to the shop server. Parsing flows from the loadMagazine variants through
 * readPageElement into readTextElem, readImg, readFill and readObject; readElementArrts adds the
 * shared geometry and skip discards unknown tags. Shared static state includes the info cache
 * mMagazines, the bitmap cache mBitmapCache guarded by mSync, the running counter totalDownloaded,
 * and the flags and result slots of serverRequestTimout. Many methods reach through Game.Instance,
 * Game.pref, Game.lang and DataPath, so those must be set before the methods are called.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ParseException;
import android.net.Uri;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.Xml;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.common.util.Hex;
import com.obnevo.puzzlefeedblind.angle.AngleResourceTexture;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.BattleshipsElement;
import com.obnevo.puzzlefeedblind.model.BridgesElement;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.ElementMargin;
import com.obnevo.puzzlefeedblind.model.FilipinoElement;
import com.obnevo.puzzlefeedblind.model.FillAPixElement;
import com.obnevo.puzzlefeedblind.model.FillElement;
import com.obnevo.puzzlefeedblind.model.HexwordElement;
import com.obnevo.puzzlefeedblind.model.HitoriElement;
import com.obnevo.puzzlefeedblind.model.ImageElement;
import com.obnevo.puzzlefeedblind.model.KakuroElement;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;
import com.obnevo.puzzlefeedblind.model.NoFourElement;
import com.obnevo.puzzlefeedblind.model.NonogramElement;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAdvertiseElement;
import com.obnevo.puzzlefeedblind.model.PageObjectAnswerElement;
import com.obnevo.puzzlefeedblind.model.PageObjectButtonElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChallengeQueueElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionRankElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionRegisterElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionStatsElement;
import com.obnevo.puzzlefeedblind.model.PageObjectCheckboxElement;
import com.obnevo.puzzlefeedblind.model.PageObjectCrosswordElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectFillwordElement;
import com.obnevo.puzzlefeedblind.model.PageObjectPuzzleWrapperElement;
import com.obnevo.puzzlefeedblind.model.PageObjectQuizElement;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.model.PageObjectType;
import com.obnevo.puzzlefeedblind.model.PuzzlewordElement;
import com.obnevo.puzzlefeedblind.model.SpotDifferencesElement;
import com.obnevo.puzzlefeedblind.model.SudokuBlocksElement;
import com.obnevo.puzzlefeedblind.model.SudokuElement;
import com.obnevo.puzzlefeedblind.model.TextAlign;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.UnequalElement;
import com.obnevo.puzzlefeedblind.service.DownloadService;
import com.obnevo.puzzlefeedblind.service.ResponseReceiver;
import com.obnevo.puzzlefeedblind.util.Base64;
import com.obnevo.puzzlefeedblind.util.Hyphenator;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Almost everything here is static. Constructing an instance only stores a Context and, the first
 * time, registers the shop-update receiver. The one instance method, isPackageExisted, uses no
 * instance state.
 */
public class DBUtil 
{
	public static Hyphenator Hyphen = new Hyphenator();
	static public DBUtil Instance = null;
	/**
	 * Root folder holding the magazine subfolders. loadCatalog lists it, while readHexword and
	 * magazineFilePath glue folder names straight onto it with no separator in between, so it is
	 * expected to end with one.
	 */
	public static String DataPath;
	/**
	 * Magazine and object of a score still waiting to be sent. resendNotSigned and
	 * resendScoreResult consume the pair and always clear both fields afterwards, whether or not
	 * anything was sent.
	 */
	public static Magazine toResendMag;
	public static PageObject toResendPo;
	/**
	 * Parses the magazine 'date' attribute in loadMagazineInfo, in day.month.two-digit-year form
	 * with dots. A value in any other form throws and sends that folder down the re-download path.
	 */
	public static DateFormat dateFormat = new SimpleDateFormat("dd.MM.yy");
	/**
	 * Request codes 1 to 4. They are distinct so that a result handler can tell the four request
	 * kinds apart.
	 */
	public final static int REQUEST_DOWNLOAD = 1;
	public final static int REQUEST_URL = 2;
	public final static int REQUEST_GIFT = 3;
	public final static int REQUEST_BONUS = 4;
	private Context mContext;
	/**
	 * Lock for mBitmapCache. clearBitmapCache and both readMemoryFriendly loaders hold it while
	 * they read, fill or recycle the cache, so a decode and a clear never interleave.
	 */
	public static final Object mSync = new Object();
	/**
	 * Running total of downloaded data. downloadBitmap adds the bytes it writes, while
	 * postLocation, serverRequest and serverRequestTimout add the character length of the response
	 * text.
	 */
	public static long totalDownloaded = 0;
	
	/**
	 * Shared by all instances. The constructor registers it with LocalBroadcastManager only while
	 * it is still null, so creating DBUtil again does not add a second registration.
	 */
	public static ResponseReceiver mDownloadStateReceiver;
	/**
	 * Default server base. It ends in '?', so callers append query pairs such as e=cvr&c=...
	 * directly. getDownloadUrl returns the 'current_url' preference instead when one is stored.
	 */
	public static String mDownloadURL = "http://main.example/puzzleshop.aspx?";
	public static String mDownloadBackupURL_1 = "http://203.0.113.10/puzzleshop.aspx?";
	public static String mDownloadBackupURL_2 = "http://backup.example/puzzleshop.aspx?";
	public static String mLastErrInfo = "";
	/**
	 * When true, serverRequest and serverRequestTimout return an empty string before sending
	 * anything, and a waiting serverRequestTimout stops polling early. serverRequestTimout itself
	 * sets the flag back to false once its worker thread has started.
	 */
	public static boolean interrupt_request = false;
	/**
	 * True while a serverRequestTimout call is in flight. Later calls sleep in 500 ms steps until
	 * it drops, so these requests run one at a time.
	 */
	public static boolean request_process = false;
	/**
	 * One result slot per request_id, so serverRequestTimout accepts ids 0 to 9. A slot is cleared
	 * to null at the start of each request and holds the body only after a 200 reply.
	 */
	public static String[] request_result = new String[10];
	private static final ArrayList<ImageManager.OnImageLoadedListener> mImageManagerListeners = new ArrayList<ImageManager.OnImageLoadedListener>();
	/**
	 * Magazine metadata keyed by folder name. getMagazineInfo builds that key from the numeric id,
	 * so folder names are the decimal ids. loadMagazineInfo reuses an existing entry and updates
	 * it in place.
	 */
	public static ConcurrentHashMap<String, MagazineInfo> mMagazines = new ConcurrentHashMap<String, MagazineInfo>();
	
	/**
	 * Keeps the Context. On first construction only, it also subscribes the shared
	 * ResponseReceiver to the local UPDATE_SHOP broadcast action.
	 */
	public DBUtil(Context context)
	{
		mContext = context;
		if(mDownloadStateReceiver == null)
		{
			IntentFilter statusIntentFilter = new IntentFilter("com.obnevo.puzzlefeedblind.UPDATE_SHOP");
			mDownloadStateReceiver = new ResponseReceiver();
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mDownloadStateReceiver, statusIntentFilter);
		}
	}  

	/**
	 * Reads a whole asset into a String, sizing the buffer from available() and decoding with the
	 * platform default charset. Returns null when the asset cannot be opened or read.
	 */
	public static String readFromAssets(Context context, String filename) 
	{
		String result = null;
	     try
	     { 
	         InputStream is = context.getAssets().open(filename);
	         int size = is.available();

	         // Read the entire asset into a local byte buffer.
	         byte[] buffer = new byte[size];
	         is.read(buffer);
	         is.close();

	         // Convert the buffer into a string.
	         result = new String(buffer);
	     }
	     catch (IOException e)
	     {
	     }
	     return result;
	}
	
	/**
	 * Shortcut that loads the magazine folder named by id, using Game.Instance as the context.
	 */
	public static Magazine loadMagazine(int id)
	{
		return loadMagazine(id, Game.Instance);
	}
	
	/**
	 * Loads a magazine from an arbitrary XML path. A missing file gives an empty Magazine. A parse
	 * error is reported through postError, and the partly filled Magazine is still returned with
	 * whatever pages were read before the failure. Unlike loadMagazine, it does not record the
	 * 'dstart' time.
	 */
	public static Magazine loadMagazineFeed(String path, Context context)
	{
		Magazine magazine = new Magazine();
		try
		{
	    	File file = new File(path);
			    
	    	if(!file.exists())
	    		return magazine;
	    	
			FileReader sourceRdr = new FileReader(file);
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setInput(sourceRdr);
			parser.nextTag();
			
			// The root must be <magazine>. Anything else throws and ends in the catch below with
			// an empty result.
			parser.require(XmlPullParser.START_TAG, null, "magazine");
			magazine.id = parser.getAttributeValue(null, "id");
			
			// Walks only the direct children of the root. Each <page> is parsed whole by
			// readPageElement, and any other tag is passed over with its subtree by skip. The loop
			// ends at the root's closing tag.
			while (parser.next() != XmlPullParser.END_TAG) 
			{
	        	if (parser.getEventType() != XmlPullParser.START_TAG) 
	        	{
	        		continue;
	        	}
	            
	        	String name = parser.getName();
	            if (name.equals("page")) 
	            {
	            	magazine.pages.add(readPageElement(magazine.id, parser, context));
	            }
	            else 
	            {
	                skip(parser);
	            }
	        }
			
			// Per-magazine settings live in a SharedPreferences file named after the magazine id.
			// With no id read, the pref field keeps its default.
			if(magazine.id != null)
				magazine.pref = context.getSharedPreferences(magazine.id, 0);
			// customArrows is set only when an arrows.png exists in that magazine's folder under
			// appFolder.
			magazine.customArrows = new File(appFolder(context).getAbsolutePath() + File.separator + magazine.id + "/arrows.png").exists();
			
		} 
		catch (Exception e) 
		{
			postError(e, "Can't load magazine xml, " + path + ", ");
		}
		
		
		return magazine;
	}

	/**
	 * Same parse as loadMagazine, but from an in-memory XML string. It also stores the first-load
	 * 'dstart' timestamp. Errors are posted and the partial Magazine is returned.
	 */
	public static Magazine loadMagazineFromString(String source, Context context)
	{
		Magazine magazine = new Magazine();
		try
		{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput( new StringReader(source) );
			parser.nextTag();
			
			parser.require(XmlPullParser.START_TAG, null, "magazine");
			magazine.id = parser.getAttributeValue(null, "id");
			
			while (parser.next() != XmlPullParser.END_TAG) 
			{
	        	if (parser.getEventType() != XmlPullParser.START_TAG) 
	        	{
	        		continue;
	        	}
	            
	        	String name = parser.getName();
	            if (name.equals("page")) 
	            {
	            	magazine.pages.add(readPageElement(magazine.id, parser, context));
	            }
	            else 
	            {
	                skip(parser);
	            }
	        }
			
			if(magazine.id != null)
				magazine.pref = context.getSharedPreferences(magazine.id, 0);
			// Stores the first time this magazine was opened, in seconds since the epoch. Once
			// written, the value is never overwritten by later loads.
			if(!magazine.pref.contains("dstart"))
			{
				SharedPreferences.Editor editor = magazine.pref.edit();
				editor.putLong("dstart",  System.currentTimeMillis() / 1000);
				editor.apply();
			}
			magazine.customArrows = new File(appFolder(context).getAbsolutePath() + File.separator + magazine.id + "/arrows.png").exists();
			
		} 
		catch (Exception e) 
		{
			postError(e, "Can't load magazine xml from string");
		}
		
		
		return magazine;
	}
	
	/**
	 * Wraps one already parsed Page in a fresh Magazine without reading any file. pref is set only
	 * if the new Magazine already carries an id.
	 */
	public static Magazine loadMagazineSinglePage(Page src, Context context)
	{
		Magazine magazine = new Magazine();
		try
		{
			magazine.pages.add(src);
			
			if(magazine.id != null)
				magazine.pref = context.getSharedPreferences(magazine.id, 0);
		} 
		catch (Exception e) 
		{
			postError(e, "Can't load magazine xml from string");
		}
		
		
		return magazine;
	}
	
	/**
	 * Time of the last error that postError let through, used for its 20-second throttle.
	 */
	private static long timeFilter = 0;
	/**
	 * Reports an exception with no extra context text.
	 */
	public static void postError(Throwable t)
	{
		postError(t, null);
	}
	
	/**
	 * Logs an error together with context about where the app was: current magazine id and page,
	 * thread name, app and device language, country, and any extra text. Nothing happens before
	 * Game.Instance exists.
	 */
	public static void postError(Throwable t, String additional)
	{
		if(Game.Instance == null)
			return;
		
	    // Throttle: after one report, every call for the next 20,000 ms is dropped. A report at 0
	    // s passes, one at 5 s is ignored, and one at 21 s passes and restarts the window.
	    if(System.currentTimeMillis() - timeFilter < 20000)
	    	return;
	    
	    timeFilter = System.currentTimeMillis();
	    
	    String errMbrs = "";
		// _index is zero-based, so page index 0 is shown as 'Page: 1'.
		if(Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null)
			errMbrs += "Mag: " + Game.mMagazineUI.mPageView.Magazine.id + ", Page: " + ((int)(Game.mMagazineUI.mPageView._index + 1)) + ", ";
			
		errMbrs += " {" + Thread.currentThread().getName() + "}, " + "\r\n";
		errMbrs += " " + Game.getLang(Game.Instance) + ", " + Game.Instance.getResources().getConfiguration().locale.getLanguage() + ", " + Game.getCountry(Game.Instance) + ", " + "\r\n";
		if(additional != null)
			errMbrs += additional + ", " + "\r\n";
			
	    if(t != null)
	    {
	    	String mbrs = errMbrs + "       " + t.toString() + "\r\n";
	    	for(StackTraceElement ste : t.getStackTrace())
	    	{
	    		String line = ste.toString() + "\r\n";
	    		// Only stack frames from the app's own packages are kept, and the package prefix
	    		// is removed to shorten each line.
	    		if(!line.contains("com.obnevo") && !line.contains("com.angle"))
	    			continue;
	    		
	    		mbrs += line.replace("com.obnevo.puzzlebook", "").replace("com.angle", "");
	    	}
	    	
	    	Log.e(Game.TAG,  t.toString(), t);
	    }
        else
        	Log.e(Game.TAG, errMbrs);
	}
	
	/**
	 * Loads magazine.xml from the folder appFolder/<id>. A missing file returns an empty Magazine.
	 * On success, the pref file is attached, the first-open 'dstart' is recorded if absent and
	 * customArrows is checked. Any exception is posted with the id, and the partial Magazine is
	 * returned.
	 */
	public static Magazine loadMagazine(int id, Context context)
	{
		Magazine magazine = new Magazine();
		try
		{
	    	File file = new File(appFolder(context).getAbsolutePath() + File.separator + id + "/magazine.xml");
			    
	    	if(!file.exists())
	    		return magazine;
	    	
			FileReader sourceRdr = new FileReader(file);
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setInput(sourceRdr);
			parser.nextTag();
			
			parser.require(XmlPullParser.START_TAG, null, "magazine");
			magazine.id = parser.getAttributeValue(null, "id");
			
			while (parser.next() != XmlPullParser.END_TAG) 
			{
	        	if (parser.getEventType() != XmlPullParser.START_TAG) 
	        	{
	        		continue;
	        	}
	            
	        	String name = parser.getName();
	            if (name.equals("page")) 
	            {
	            	magazine.pages.add(readPageElement(magazine.id, parser, context));
	            }
	            else 
	            {
	                skip(parser);
	            }
	        }
			
			if(magazine.id != null)
				magazine.pref = context.getSharedPreferences(magazine.id, 0);
			if(!magazine.pref.contains("dstart"))
			{
				SharedPreferences.Editor editor = magazine.pref.edit();
				editor.putLong("dstart",  System.currentTimeMillis() / 1000);
				editor.apply();
			}
			magazine.customArrows = new File(appFolder(context).getAbsolutePath() + File.separator + magazine.id + "/arrows.png").exists();
			
		} 
		catch (Exception e) 
		{
			postError(e, "Can't load magazine xml, " + id + ", ");
		}
		
		
		return magazine;
	}
	
	/**
	 * Looks up metadata that loadMagazineInfo cached under the folder name. Returns null for an id
	 * that has not been loaded yet.
	 */
	public static MagazineInfo getMagazineInfo(int id)
	{
		return mMagazines.get("" + id);
	}
	
	/**
	 * Uses the app-wide Game.pref for the title, author, price and purchase overrides.
	 */
	public static MagazineInfo loadMagazineInfo(String path, String folder, boolean should_load, boolean was_downloaded)
	{
		return loadMagazineInfo(path, folder, should_load, was_downloaded, Game.pref);
	}
	
	/**
	 * Reads the header attributes of a magazine.info or magazine.xml file into the MagazineInfo
	 * cached for folder, creating and caching that object first if needed. Returns null when the
	 * file is missing or parsing fails. On a parse failure, a background thread also fetches a
	 * fresh magazine.info for the folder.
	 */
	public static MagazineInfo loadMagazineInfo(String path, final String folder, boolean should_load, boolean was_downloaded, SharedPreferences pref)
	{
		MagazineInfo magInf = null;
		
		// Reusing the cached object means code that already holds this MagazineInfo sees the
		// refreshed fields.
		if(mMagazines.containsKey(folder))
			magInf = mMagazines.get(folder);
		else
		{
			magInf = new MagazineInfo();
			mMagazines.put(folder, magInf);
		}
		
		try
		{
	    	File file = new File(path);
			    
	    	// A missing file returns null, but the entry put into mMagazines above stays there
	    	// with its earlier field values.
	    	if(!file.exists())
	    		return null;
	    	
	    	// should_load and was_downloaded come from the caller, which knows which of the two
	    	// files exist; see loadCatalog.
	    	magInf.should_load = should_load;
	    	magInf.was_downloaded = was_downloaded;
	    	magInf.last_file_modified = file.lastModified();
	    	
			FileReader sourceRdr = new FileReader(file);
			
			XmlPullParser parser = Xml.newPullParser(); 
			parser.setInput(sourceRdr);
			parser.nextTag();
			
			parser.require(XmlPullParser.START_TAG, null, "magazine");
			// id, vendor_id and set_id must be integers. A missing or non-numeric value throws and
			// takes the re-download path below.
			magInf.id = Integer.parseInt(parser.getAttributeValue(null, "id"));
			// A value stored in pref under '<id>_title', '<id>_author' or '<id>_price' wins over
			// the XML attribute, which is only the fallback.
			magInf.name = pref.getString(magInf.id  + "_title", parser.getAttributeValue(null, "name"));
			magInf.author = pref.getString(magInf.id  + "_author", parser.getAttributeValue(null, "author"));
			magInf.cover = parser.getAttributeValue(null, "cover");
			// Price fallback: an XML price of "0" (any case) shows "Free", and any other value
			// shows "...". A stored '<id>_price' replaces both.
			magInf.price = pref.getString(magInf.id  + "_price", "0".equalsIgnoreCase(parser.getAttributeValue(null, "price")) ? "Free" : "...");
			magInf.vendor_id = Integer.parseInt(parser.getAttributeValue(null, "vendor_id"));
			magInf.vendor = parser.getAttributeValue(null, "vendor");
			magInf.set_id = Integer.parseInt(parser.getAttributeValue(null, "set_id"));
			magInf.set = parser.getAttributeValue(null, "set");
			// category is a comma list of integers; for example, "3,12" becomes {3, 12}. Without
			// the attribute, categories keeps its default.
			String cat = parser.getAttributeValue(null, "category");
			if(cat != null && cat.length() > 0)
			{
				String[] catArr = cat.split(",");
				magInf.categories = new int[catArr.length];
				for(int i = 0; i < catArr.length; i++)
				{
					magInf.categories[i] = Integer.parseInt(catArr[i]);
				}
			}
			
			String minv = parser.getAttributeValue(null, "minversion");
			// A missing or empty minversion counts as 0.
			magInf.min_version = (minv != null && minv.length() > 0) ? Integer.parseInt(minv) : 0;
			
			magInf.date = dateFormat.parse(parser.getAttributeValue(null, "date"));
			
			// '<id>_details' holds an encrypted comma list, and only its first field is used here.
			// If it decrypts to "2,..." the magazine counts as purchased and its price text
			// becomes the 'bought' string. A missing value or a failed decrypt leaves it
			// unpurchased.
			String det = pref.getString(magInf.id + "_details", null);
			if(det != null && det.length() > 0)
			{
				det = decrypt(det);
				if(det != null)
				{
					String[] vals = det.split(",");
					det = vals[0];
				}
			}
			magInf.purchased = "2".equals(det);
			
			if(magInf.purchased == true)
				magInf.price = Game.r.getString(R.string.bought);
		} 
		catch (Exception e) 
		{
			// Any parse failure, including a bad date or number, starts a download of the server
			// copy of this folder's magazine.info on a separate thread and reports null to the
			// caller right away.
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + folder + "/magazine.xml", folder + "/magazine.info", Game.Instance);
				}

			}, "Load Magazine Exception Thread").start();
			return null;
		}		
		
		return magInf;
	}
	
	/**
	 * Fetches <folder>/magazine.info from the server on its own thread, so the caller never waits
	 * on the network.
	 */
	private static void downloadInfoFile(final String folder)
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				final String path = folder + "/magazine.info";
				downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + path, path, Game.Instance);
			}
		
		}, "Download Info File Thread").start();
	}
	
	/**
	 * Scans every subfolder of DataPath and sorts each loadable magazine into the given lists. all
	 * gets every magazine not flagged deleted. free_list gets those whose own pref says isDone.
	 * The rest, when category is 0 or matches, go to paid_list if downloaded at least once.
	 * Championships and challenges also go to chmp_list, and to cmn_list when
	 * Settings.CHAMP_BUTTONS is set. Everything else goes to a year list or cmn_list.
	 */
	public static void loadCatalog(ArrayList<MagazineInfo>cmn_list, ArrayList<MagazineInfo>free_list, ArrayList<MagazineInfo>paid_list, ArrayList<MagazineInfo>year2014_list, ArrayList<MagazineInfo>year2015_list, ArrayList<MagazineInfo>year2016_list, ArrayList<MagazineInfo>year2017_list, ArrayList<MagazineInfo>year2018_list, ArrayList<MagazineInfo>chmp_list, List<MagazineInfo>all, int vendor_id, int set_id, int category)
	{
		// DataPath is created if absent. An unreadable folder makes listFiles return null, and
		// nothing is loaded.
		File file = new File(DataPath);
	    
		if(!file.exists())
    		file.mkdirs();
		
		File[] list = file.listFiles();
    	if(list == null)
    		return;
    	
    	int chmp_count = 0;
    	for(int i = 0; i < list.length; i++)
    	{
    		if(!list[i].isDirectory())
    			continue;
    		
    		File fileMagInfo = new File(list[i].getAbsolutePath() + "/magazine.info");
    		File fileMag = new File(list[i].getAbsolutePath() + "/magazine.xml");
    		// A folder with neither magazine.info nor magazine.xml is reported through postError
    		// along with its file names, then skipped.
    		if(!fileMagInfo.exists() && !fileMag.exists())
    		{
    			File[] clear_list = list[i].listFiles();
    			String all_part = ",";
    			for(int j = 0; j < clear_list.length; j++)
    			{
    				all_part += clear_list[j].getName() + ", ";
    			}
    			postError(new Throwable("Error in loading magazine, empty folder"), "Folder id: " + list[i].getName() + ", " + all_part);
    			continue;
    		}
    		
    		MagazineInfo inf = null;
        	// magazine.info wins when present: should_load is true, and was_downloaded tells
        	// whether magazine.xml is there too. With only magazine.xml, should_load is false and
        	// was_downloaded is true.
        	if(fileMagInfo.exists())
            	inf = loadMagazineInfo(list[i].getAbsolutePath() + "/magazine.info", list[i].getName(), true, fileMag.exists());
        	else
        		inf = loadMagazineInfo(list[i].getAbsolutePath() + "/magazine.xml", list[i].getName(), false, true);
    	
        	// Unreadable info: ask for a fresh copy in the background and leave this magazine out
        	// of every list for now.
        	if(inf == null)
        	{
        		downloadInfoFile(list[i].getName());
        		continue;
        	}
        	
    		// A magazine whose '<id>_deleted' preference is 1 is logged and excluded from every
    		// list, including all.
    		boolean is_deleted = Game.pref.getInt(inf.id + "_deleted", 0) == 1;
    		if(is_deleted)
    		{
    			Log.v(Game.TAG, "Deleted magazine: " + inf.id + ", " + inf.name);
    			continue;
    		}
    			
    		int pages_count = 0;
    		// The third field of the decrypted '<id>_details' value is the page count; with fewer
    		// than three fields it stays 0. For example, "2,abc,1" gives pages_count 1.
    		String details = Game.pref.getString(inf.id  + "_details", null);
			if(details != null && details.length() > 0)
			{
				String[] vals = decrypt(details).split(",");
				if(vals.length >= 3)
				{
					pages_count = Integer.parseInt(vals[2]);
				}
			}
    		
    		SharedPreferences pref = Game.Instance.getSharedPreferences("" + inf.id, 0);
    		// chmp_count includes championship and challenge magazines before the done and
    		// category filters apply; it drives the cleanup at the end.
    		if(inf.isChampionat() || inf.isChallenge())
    			chmp_count++;
    		
    		all.add(inf);
    		// A magazine whose own preference file has isDone "1" goes only to free_list, and only
    		// if it matches the category filter.
    		if("1".equals(pref.getString("isDone", "0")))
    		{
    			if(category == 0 || inf.hasCategory(category))
    				free_list.add(inf);
    		}
    		else if(category == 0 || inf.hasCategory(category))
    		{
    			// Counts as downloaded once when there was no magazine.info, when the details give
    			// exactly one page, or when magazine.xml exists. Example: info present, no xml and
    			// pages_count 3 gives false, so it skips paid_list but can still reach chmp_list
    			// or cmn_list.
    			boolean isDownloadedOnce = inf.should_load == false || pages_count == 1 || inf.was_downloaded;
    			if(isDownloadedOnce)
    	    		paid_list.add(inf);
    			
    			if(inf.isChampionat() || inf.isChallenge())
    			{
            		chmp_list.add(inf);
            		// Settings.CHAMP_BUTTONS additionally shows championship entries in the common
            		// list.
            		if(Settings.CHAMP_BUTTONS)
            			cmn_list.add(inf);
    			}
            	else if(Game.isRu())
       			{
    	    		// Date.getYear counts from 1900, hence the +1900. Years up to 2014 share one
    	    		// list, 2015 to 2018 each have their own, and later years go to cmn_list. When
    	    		// Game.isRu() is false, every non-championship entry goes to cmn_list instead.
    	    		if(inf.date.getYear() + 1900 <= 2014)
   						year2014_list.add(inf);
   					else if(inf.date.getYear() + 1900 == 2015)
    	    			year2015_list.add(inf);
   					else if(inf.date.getYear() + 1900 == 2016)
   						year2016_list.add(inf);
   					else if(inf.date.getYear() + 1900 == 2017)
   						year2017_list.add(inf);
   					else if(inf.date.getYear() + 1900 == 2018)
   						year2018_list.add(inf);
   					else
   						cmn_list.add(inf);
   				}
       			else
       				cmn_list.add(inf);
    		}
    	}
    	
    	// Every list uses the same order: newer date first, and for equal dates the lower id
    	// first. With ids 5 and 3 on one date and id 9 on a later date, the order is 9, 3, 5.
    	Collections.sort(year2014_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(year2015_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(year2016_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(year2017_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(year2018_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(chmp_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(cmn_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(free_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	Collections.sort(paid_list, new Comparator<MagazineInfo>() {
            @Override
            public int compare(MagazineInfo p1, MagazineInfo p2)
            {
            	if(p1.date.equals(p2.date))
            		return p1.id - p2.id;
            		
            	return p1.date.after(p2.date) ? -1 : 1;
            }
        });
    	
    	// With no championship or challenge magazine found on disk, the stored championship sync
    	// version for the current language is removed.
    	if(chmp_count == 0 && Game.pref != null)
    	{
	    	SharedPreferences.Editor e = Game.pref.edit();
			e.remove("chmp_synch_version_" + Game.lang);
			e.apply();
    	}
	}
	
	/**
	 * Returns the charset parameter of the entity's Content-Type, e.g. "UTF-8" for "text/html;
	 * charset=UTF-8". Returns null when the header or parameter is absent. A null entity throws
	 * IllegalArgumentException.
	 */
	public static String getContentCharSet(final HttpEntity entity) throws ParseException {
        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        String charset = null;
        if (entity.getContentType() != null) {
            HeaderElement values[] = entity.getContentType().getElements();
            if (values.length > 0) {
                NameValuePair param = values[0].getParameterByName("charset");
                if (param != null) {
                    charset = param.getValue();
                }
            }
        }
        return charset;
    }
	
	// 4-byte little-endian source length followed by the gzip data
	public static byte[] compressZip(String src) throws IOException
	{
		// The prefix stores src.length(), a count of chars, not of encoded bytes: "abc" yields 03
		// 00 00 00 followed by the gzip stream. The text itself is encoded with the platform
		// default charset.
		byte[] lenArr = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(src.length()).array();
		ByteArrayOutputStream os = new ByteArrayOutputStream(src.length());
		GZIPOutputStream gos = new GZIPOutputStream(os);
		gos.write(src.getBytes());
		gos.close();
		os.close();
		
		// The gzip stream is closed before the copy, so its trailer is included in the bytes taken
		// from os.
		byte[] ret = new byte[os.toByteArray().length + 4];
		System.arraycopy(lenArr, 0, ret, 0, 4);
		System.arraycopy(os.toByteArray(), 0, ret, 4, os.toByteArray().length);
		
		return ret;
	}
	
	/**
	 * Reverses compressZip: it ignores the 4-byte length prefix, inflates the rest, decodes it as
	 * UTF-8 and trims surrounding whitespace. Input of 4 bytes or fewer returns null, and corrupt
	 * gzip data throws to the caller.
	 */
	public static String decompressZip(byte[] src) throws Exception
	{
		String result = null;
		if(src.length <= 4)
			return null;
		
		GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(src, 4, src.length - 4));
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		int bytesRead = 0;
		// Copies in 2048-byte chunks until read returns -1.
		while (bytesRead != -1) {
			byte[] buffer = new byte[2048];
			bytesRead = gis.read(buffer);
			if (bytesRead != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
		}
		gis.close();
		outputStream.close();
		
		result = new String(outputStream.toByteArray(), "UTF-8");
		
		return result.trim();
	}

	/**
	 * Decrypts with the app-wide default password Game.s_NoAvailableScans.
	 */
	public static String decrypt(String src)
	{
		return decrypt(src, Game.s_NoAvailableScans);
	}
	
	/**
	 * Takes Base64 text and returns trimmed plain text, using AES in CBC mode with the fixed IV
	 * Game.IV and the BC provider. Returns null for null input, and for any failure after logging
	 * it; failures include bad Base64, a wrong key and bad padding.
	 */
	public static String decrypt(String src, String password)
	{
		if(src == null)
			return null;

		try 
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

		    // The key is the password's bytes in windows-1251, so the password must encode to 16,
		    // 24 or 32 bytes for AES to accept it.
		    SecretKeySpec newKey = new SecretKeySpec(password.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
		   
		    cipher.init(Cipher.DECRYPT_MODE, newKey, new IvParameterSpec(Game.IV));
		    
		    // The initialised cipher is stored in htDecryptKeys under the password, replacing any
		    // earlier entry.
		    DBUtil.htDecryptKeys.put(password, cipher);
		    
		    byte[] decrypted = cipher.doFinal(Base64.decode(src));
		    
		    // The result is built with the platform default charset and trimmed, so leading and
		    // trailing whitespace in the plain text is lost.
		    return new String(decrypted).trim();
		    
		  } 
		catch (Exception e) 
		{
			Log.e(Game.TAG, e.toString());
		}

		return null;
	}
	
	/**
	 * Ciphers keyed by password. decrypt writes into htDecryptKeys on every call.
	 */
	public static HashMap<String, Cipher> htEncryptKeys = new HashMap<String, Cipher>();
	public static HashMap<String, Cipher> htDecryptKeys = new HashMap<String, Cipher>();

	public static String encrypt(String str)
	{
		return encrypt(str, Game.s_NoAvailableScans);
	}
	
	/**
	 * Mirror of decrypt: it encodes str with the platform default charset, encrypts with the same
	 * key derivation, IV and provider, and returns the Base64 helper's encoding of the ciphertext.
	 * On failure it logs and returns null.
	 */
	public static String encrypt(String str, String password)
	{
		try 
		{
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "BC");

		    SecretKeySpec newKey = new SecretKeySpec(password.getBytes("windows-1251"), "AES/CBC/PKCS5Padding");
		   
		    cipher.init(Cipher.ENCRYPT_MODE, newKey, new IvParameterSpec(Game.IV));
		    
		    byte[] encrypted = cipher.doFinal(str.getBytes());
		    return Base64.encode(encrypted);
		    
		  } 
		catch (Exception e) 
		{
			Log.e(Game.TAG, e.toString());
		}

		return null;
	}
	
	/**
	 * Returns the Base64 helper's encoding of the 16-byte MD5 digest of the fixed bytes "complete"
	 * followed by src. Any failure gives an empty string.
	 */
	public static String getHash(String src)
	{
		try
		{
			String key = Game.s_NoAvailableScans;
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			digest.update("complete".getBytes());
			return Base64.encode(digest.digest(src.getBytes()));
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Returns the uppercase hex MD5 of src in the platform default charset, always 32 characters.
	 * For example, "abc" gives 900150983CD24FB0D6963F7D28E17F72. Returns an empty string on
	 * failure.
	 */
	public static String getHashHex(String src, String key)
	{
		try
		{
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.reset();
			return Hex.bytesToStringUppercase(digest.digest(src.getBytes()));
		}
		catch(Exception ex)
		{
			return "";
		}
	}
	
	/**
	 * Folds letters the current language treats as equal. When Game.lang_ru is set, Ё becomes Е
	 * and Й becomes И; for lang_es and lang_pt, the listed accented capitals become plain ones.
	 * Only uppercase forms are replaced, so input is expected in upper case. Other languages pass
	 * through unchanged.
	 */
	public static String wordNormalize(String src)
	{
		String ret = src;
		if(Game.lang_ru)
		{
			ret = ret.replace("Ё", "Е");
			ret = ret.replace("Й", "И");
		}
		else if(Game.lang_es)
		{
			 ret = ret.replace("Á", "A");
			 ret = ret.replace("É", "E");
			 ret = ret.replace("Í", "I");
			 ret = ret.replace("Ó", "O");
			 ret = ret.replace("Ö", "O");
			 ret = ret.replace("Ü", "U");
			 ret = ret.replace("Ú", "U");
	    }
	    else if(Game.lang_pt)
		{
			 ret = ret.replace("Á", "A");
			 ret = ret.replace("É", "E");
			 ret = ret.replace("Í", "I");
			 ret = ret.replace("Ó", "O");
			 ret = ret.replace("Ö", "O");
			 ret = ret.replace("Ü", "U");
			 ret = ret.replace("Ú", "U");
	    }
	    
		return ret;
	}
	
	/**
	 * Picks a plural form of 'day' from the last digit of count: 1 gives day1, 2 to 4 give day2,
	 * anything else day3. Only the exact counts 11 to 14 are exempt, so 21 gives day1 and 11 gives
	 * day3, while 111 and 112 give day1 and day2.
	 */
	public static String getDayString(int count)
	{
		String str = "" + count;
		if(count != 11 && str.endsWith("1"))
			return Game.r.getString(R.string.day1);
		if(count != 12 && str.endsWith("2"))
			return Game.r.getString(R.string.day2);
		if(count != 13 && str.endsWith("3"))
			return Game.r.getString(R.string.day2);
		if(count != 14 && str.endsWith("4"))
			return Game.r.getString(R.string.day2);
		return Game.r.getString(R.string.day3);
	}
	
	/**
	 * Splits milliseconds into days, hours, minutes and seconds, each zero-padded to two digits;
	 * days appear only when at least one. 3,723,000 ms gives "01:02:03", and 90,061,000 ms gives
	 * "01:01:01:01".
	 */
	public static String getTimeString(long time)
	{
		int days = (int) (time / 86400000L);
		int hours = (int) (time % 86400000L / 3600000L);
		long rest = time % 3600000L;
		int minutes = (int) (rest / 60000L);
		int seconds = (int) (rest % 60000L / 1000L);
		if(days > 0)
			return String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
		return String.format("%02d:%02d:%02d", hours, minutes, seconds);
	}
	
	/**
	 * Creates dir if needed and writes bm to dir/fileName, compressed with cf at the given
	 * quality. Returns true once the stream is closed, or false after logging an IOException.
	 */
	public static boolean saveBitmapToFile(File dir, String fileName, Bitmap bm, Bitmap.CompressFormat cf, int quality) {
		if(!dir.exists()) {
			dir.mkdirs();
		}

		File file = new File(dir, fileName);

		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(file);
			bm.compress(cf, quality, fOut);
			fOut.close();
			
			return true;
		} catch (IOException e) {
			Log.e(Game.TAG, e.getMessage());
			if(fOut != null) {
				try {
					fOut.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}

		return false;
	}
	
	
	/**
	 * Writes src in the platform default charset to path/name, creating the folder and file first.
	 * isAppend adds to the end instead of replacing the content. Any failure is posted and returns
	 * false.
	 */
	public static boolean writeToFile(String src, String path, String name, boolean isAppend)
	{
            try
            {
               File dir = new File(path);
               if(!dir.exists())
            	   dir.mkdirs();
                
               File file = new File(dir, name);
               
               if(!file.exists())
            	   file.createNewFile();
               
               FileOutputStream fOut = new FileOutputStream(file, isAppend);
               
               byte[] bytes = src.getBytes();
               
               fOut.write(bytes);
               fOut.flush();
               fOut.close();
            }
            catch(Exception ex)
            {
            	postError(ex);
            	return false;
            }
            return true;
	}
	
	/**
	 * Deletes children before their folder, since a non-empty folder cannot be deleted. Failures,
	 * including a child that cannot be removed, are swallowed silently.
	 */
	public static void deleteRecursive(File file)
	{
		try
		{
			if(file.isDirectory())
			{
				File[] files = file.listFiles();
				if(files != null)
				{
					for(File child : files)
						deleteRecursive(child);
				}
			}
			file.delete();
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Downloads source into appFolder/.data/<Game.lang>/<relativePathDest>, overwriting any
	 * existing file. The target folder must already exist, because only the file is created.
	 * Returns false when offline, when source is null or empty, or on any logged error. The
	 * connection waits up to 30 s to connect.
	 */
	public static boolean downloadMagazineSource(String source, String relativePathDest, Context context) 
	{
	    try
	    {
	    	if(!isOnline(Game.Instance) || source == null || source.length() == 0)
	    		return false;
	    	
	        URL url = new URL(source);
	        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	        urlConnection.setConnectTimeout(30 * 1000);
	        urlConnection.connect();

	        String destination = appFolder(context) + File.separator + ".data/" + Game.lang + "/" + relativePathDest;

	        // try-with-resources closes both the file and the response stream even if copying
	        // fails halfway; in that case a partial file is left behind.
	        try (FileOutputStream fileOutput = new FileOutputStream(destination);
	             InputStream inputStream = urlConnection.getInputStream())
	        {
	            byte[] buffer = new byte[1024];
	            int bufferLength = 0;
	            while ( (bufferLength = inputStream.read(buffer)) > 0 ) 
	            {
	            	fileOutput.write(buffer, 0, bufferLength);
	            }
	        }
	        return true;       
	    } 
	    catch ( Exception e ) 
	    {
	    	Log.e(Game.TAG, source + ", " + relativePathDest + ", " + e.getMessage(), e);
	    }
	    
	    return false;
	}
	
	/**
	 * Background fetch of one server file, stored at the same relative path under the language
	 * data folder by downloadMagazineSource.
	 */
	static public void downloadResourceFile(final String relativePath) 
	{
		new Thread(new Runnable() 
		{
			@Override
			public void run() 
			{
				final String path = relativePath;
				downloadMagazineSource(getDownloadUrl(Game.Instance) + "e=cvr&c=" + path, path, Game.Instance);
			}
		
		}, "Get Resource Thread").start();
	}
	
	/**
	 * Returns the server base URL: the 'current_url' default-preference value when set, otherwise
	 * mDownloadURL. A null context always gives mDownloadURL.
	 */
	public static String getDownloadUrl(Context context){
		if(context!=null) {
			return PreferenceManager.getDefaultSharedPreferences(context).getString("current_url", mDownloadURL);
		}
		return mDownloadURL;
	}
	
	/**
	 * Absolute path of name inside appFolder, or null before Game.Instance exists.
	 */
	public static String getAppPath(String name)
	{
		return Game.Instance != null ? appFolder(Game.Instance) + File.separator + name : null;
	}
	
	/**
	 * Asks DownloadService to update one shop set, passing the id as the intent data "shop_<id>".
	 */
	public static void shopSetUpdate (int id )
	{
		Intent mServiceIntent = new Intent(Game.Instance, DownloadService.class);
		mServiceIntent.setData(Uri.parse("shop_" + id));
        Game.Instance.startService(mServiceIntent);
	}
	
	/**
	 * Asks DownloadService for a full shop update, marked by the intent data "shop".
	 */
	public static void shopUpdate ()
	{
		Intent mServiceIntent = new Intent(Game.Instance, DownloadService.class);
		mServiceIntent.setData(Uri.parse("shop"));
        Game.Instance.startService(mServiceIntent);
	}

	/**
	 * Fetches source with an HTTP GET and writes it to appFolder/relativePathDest, creating parent
	 * folders first. Returns true only when at least one byte was written. Being offline, an empty
	 * source, an empty body or any error gives false.
	 */
	public static boolean downloadBitmap(String source, String relativePathDest, Context context) 
	{
		boolean result = false;
	    FileOutputStream fileOutput = null;
	    try
	    {
	    	if(!isOnline(context))
	    		return false;
	    	
	    	if(source == null || source.length() == 0 )
	    		return false;
	    	
	    	String destination = appFolder(context) + File.separator + relativePathDest;
	    	
	    	File file = new File(destination);
	        if(!file.getParentFile().exists()) 
	        	file.getParentFile().mkdirs();
	        
	        destination = appFolder(context) + File.separator + relativePathDest;

	        URL url = new URL(source);
	       
	        HttpGet request = new HttpGet(url.toURI());

	        HttpClient httpclient = new DefaultHttpClient();

	        HttpResponse response = httpclient.execute(request);

	        HttpEntity entity = response.getEntity();

	        // BufferedHttpEntity reads the whole body into memory before it is copied to the file.
	        BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
	        
	        InputStream iStream = bufHttpEntity.getContent();

	        fileOutput = new FileOutputStream(destination);

	        byte[] buffer = new byte[1024];
	        int bufferLength = 0;
	        int readed = 0;
	        while ( (bufferLength = iStream.read(buffer)) > 0 ) 
	        {
	        	fileOutput.write(buffer, 0, bufferLength);
	        	readed += bufferLength;
	        }
	        
    		// Only completed copies add to totalDownloaded, counting the body size in bytes.
    		totalDownloaded += readed;
	        
	        fileOutput.close();
	        
	        return readed > 0 ? true : result;       
	    } 
	    catch ( Exception e )
	    {
	    	Log.e(Game.TAG, e.toString());
	    	if(fileOutput != null)
	    		try { fileOutput.close(); } catch (IOException e1) {Log.e(Game.TAG, e.toString());}
	    	return false;
	    }
	}
	
	/**
	 * Builds a path under the app's internal files folder, one segment per argument:
	 * appFolder(ctx, "a", "b") gives <filesDir>/a/b. The File is not created on disk.
	 */
	public static File appFolder(Context context, String... appFolder) 
	{
		String path = context.getFilesDir().getAbsolutePath();
		for (String folder : appFolder)
		{
			path += File.separator + folder;
		}
		
		return new File(path);
	}
	
	/**
	 * Storage root for magazines: the second external files folder when Settings.EXTERNAL_STORAGE
	 * is on and that volume is present, otherwise the first, and getExternalFilesDir as a last
	 * resort.
	 */
	public static File appFolder(Context context)
	{
		File[] externalFilesDirs = ContextCompat.getExternalFilesDirs(context, null);
		if(Settings.EXTERNAL_STORAGE && externalFilesDirs.length > 1 && externalFilesDirs[1] != null)
			return externalFilesDirs[1];
		if(externalFilesDirs != null && externalFilesDirs[0] != null)
			return externalFilesDirs[0];
		return context.getExternalFilesDir(null);
	}

	
	/**
	 * Sends a GET request to destUrl with each names[i]=params[i] added as a query parameter; the
	 * two arrays must be the same length. Returns "" when offline, null on a non-2xx reply or any
	 * error, and otherwise the body text. Only the connect timeout is set, and OkHttp retries on
	 * connection failure.
	 */
	public static String postLocation(Context context, String[] names, String[] params, String destUrl, int timeoutMsec) 
	{
		if(!isOnline(context))
    		return "";
		
		HttpUrl parsedUrl = HttpUrl.parse(destUrl);
        HttpUrl.Builder urlBuilder = parsedUrl.newBuilder();

        String log = "";
        for (int i = 0; i < names.length; i++) 
        {
            urlBuilder.addQueryParameter(names[i], params[i]);
            log += names[i] + "=" + params[i] + ", ";
        }
        
        String url = urlBuilder.build().toString();
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder();
        builder.url(url);
        okhttp3.Request request = builder.build();
		 
		try 
		{
			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            clientBuilder.connectTimeout(timeoutMsec, TimeUnit.MILLISECONDS);
            clientBuilder .retryOnConnectionFailure(true);

            OkHttpClient client = clientBuilder.build();
			    
			// execute blocks the calling thread, and Android rejects network calls made on the
			// main thread.
			Response response = client.newCall(request).execute();
			if(!response.isSuccessful())
			{
				Log.d(Game.TAG, "Error url: " + destUrl);
				return null;
			}
			
			// body().string() reads the whole body into memory and closes it; its length is added
			// to totalDownloaded.
			String result = response.body().string();
		    totalDownloaded += result.length();
		    
		    return result;       
		} 
		catch ( Exception e ) 
		{
		    postError(e, url);
		    return null;
		}
	}
	/**
	 * Decoded bitmaps keyed by file path, or by resource id as a decimal string. Entries are
	 * shared, so recycling one affects every holder.
	 */
	public static HashMap<String, Bitmap> mBitmapCache = new HashMap<String, Bitmap>();
	
	/**
	 * Recycles every cached bitmap and empties the cache under mSync. A caller still holding one
	 * of these bitmaps must not draw it afterwards.
	 */
	public static void clearBitmapCache()
	{
		synchronized (mSync)
		{
			for(Bitmap bmp : mBitmapCache.values())
			{
				bmp.recycle();
			}
			
			mBitmapCache.clear();
		}
	}
	
	/**
	 * Decodes a raw resource at full size as ARGB_8888 through the shared
	 * AngleResourceTexture.sBitmapOptions; this call changes that object's config for all later
	 * users. The stream is always closed.
	 */
	public static Bitmap initResourceBitmap(int idRes)
	{
		BitmapFactory.Options options = AngleResourceTexture.sBitmapOptions;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		InputStream is = AngleSurfaceView.mContext.getResources().openRawResource(idRes);
		try
		{
			return BitmapFactory.decodeStream(is, null, options);
		}
		finally
		{
			try {is.close();} catch (IOException e) {}
		}
	}
	
	/**
	 * Uses Game.Instance as the context.
	 */
	public static Bitmap readMemoryFriendlyBitmapFromAssets(int idRes)
	{
		return readMemoryFriendlyBitmapFromAssets(Game.Instance, idRes);
	}
	
	/**
	 * Decodes a drawable resource, downsampled until its estimated size fits free memory, and
	 * caches it by id. A cached bitmap that is still usable is returned directly; a recycled one
	 * is dropped and decoded again.
	 */
	public static Bitmap readMemoryFriendlyBitmapFromAssets(Context context, int idRes)
	{
		synchronized (mSync)
		{
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            options.inPurgeable = true;
            options.inInputShareable = true;
            
            if(mBitmapCache.containsKey("" + idRes))
            {
            	Bitmap b1 = mBitmapCache.get("" + idRes);
            	if(b1 != null && !b1.isRecycled())
            		return b1;
            	else
            		mBitmapCache.remove("" + idRes);
            }
            
            // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels
            // are loaded.
            BitmapFactory.decodeResource(context.getResources(), idRes, options);
            final int originalPixelCount = options.outWidth * options.outHeight;
            // Memory estimate of 12 bytes per pixel; for example, 1000 x 1000 pixels needs
            // 12,000,000 bytes.
            final int originalNeededBytes = originalPixelCount * 12;
           
            // Halve the sample dimensions until the estimated size fits the available memory
            int denominator = 1;
            int neededBytes = originalNeededBytes;
            double availableBytes = getAvailableMemory();
            // Each pass doubles the sample size, which quarters the pixel count. With 12,000,000
            // needed and 4,000,000 available, one pass gives 3,000,000 and a denominator of 2,
            // which fits. The image then decodes at half width and half height.
            while (availableBytes < neededBytes) {
                neededBytes /= 4;
                denominator *= 2;
            }
           
            options.inSampleSize = denominator;
            // inScaled false stops density scaling, so the result size depends only on
            // inSampleSize.
            options.inScaled = false;
            options.inJustDecodeBounds = false;
            
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), idRes, options);
            
            // Only a successful decode is cached, and an existing entry is kept.
            if(b != null && !mBitmapCache.containsKey("" + idRes))
            	mBitmapCache.put("" + idRes, b);
	            
    		return b;
		}
	}
	
	/**
	 * Uncached, with no size bounds.
	 */
	public static Bitmap readMemoryFriendlyBitmap(String filename)
	{
		return readMemoryFriendlyBitmap(filename, false, 0, 0);
	}

	public static Bitmap readMemoryFriendlyBitmap(String filename, boolean use_cache)
	{
		return readMemoryFriendlyBitmap(filename, use_cache, 0, 0);
	}

	/**
	 * No result codes are reported.
	 */
	public static Bitmap readMemoryFriendlyBitmap(String filename, boolean use_cache, int maxWidth, int maxHeight)
	{
		return readMemoryFriendlyBitmap(filename, use_cache, maxWidth, maxHeight, null);
	}
	
	/**
	 * Decodes an image file, downsampled to fit free memory and, when maxWidth and maxHeight are
	 * both positive, toward those bounds. With use_cache it reuses and fills mBitmapCache keyed by
	 * filename. A missing file returns null at once. If res is given, res[0] becomes 1 when the
	 * decode returns null and 2 when it runs out of memory twice.
	 */
	public static Bitmap readMemoryFriendlyBitmap(String filename, boolean use_cache, int maxWidth, int maxHeight, int[] res)
	{
		if(!new File(filename).exists())
			return null;
		
		synchronized (mSync)
		{
			if(use_cache && mBitmapCache.containsKey(filename))
            {
            	Bitmap b1 = mBitmapCache.get(filename);
            	if(b1 != null && !b1.isRecycled())
            		return b1;
            	else
            		mBitmapCache.remove(filename);
            }
            
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Bounds-only pass, as in the resource loader; b stays null here.
            options.inTargetDensity = 0;
            
            Bitmap b = BitmapFactory.decodeFile(filename, options);
            final int originalPixelCount = options.outWidth * options.outHeight;
            final int originalNeededBytes = originalPixelCount * 12;
        
            // Halve the sample dimensions (at most 10 times) until the estimated size fits the available memory
            int denominator = 1;
            int neededBytes = originalNeededBytes;
            double availableBytes = getAvailableMemory();
            
            // At most 10 halvings, so the sample size stops at 1024 even if the estimate never
            // fits.
            int cnt = 10;
            while (availableBytes < neededBytes) {
         	   if(cnt-- <= 0)
         		   break;

         	   neededBytes = (int) (neededBytes / 4f);
                denominator *= 2;
            }
            
            // Halves further while both dimensions are still more than twice the bounds, for at
            // most 10 steps. A 4000 x 3000 image with bounds 500 x 400 becomes 2000 x 1500 at
            // denominator 2, then 1000 x 750 at 4. Since 1000 is not above 1000, it stops at 4.
            if(maxWidth > 0 && maxHeight > 0)
            {
            	int reduced_width = options.outWidth / denominator;
            	int reduced_height = options.outHeight / denominator;
            	
            	cnt = 10;
            	while(true)
            	{
                	if(cnt-- <= 0)
             		   break;
                
            		if(reduced_width > maxWidth * 2 && reduced_height > maxHeight * 2)
            		{
	            		denominator *= 2;
	            		reduced_width = options.outWidth / denominator;
	            		reduced_height = options.outHeight / denominator;
            		}
            		else
            			break;
            	}
            }
            
            options.inSampleSize = denominator;
            options.inJustDecodeBounds = false;
            
            try
            {
	            b = BitmapFactory.decodeFile(filename, options);
	            if(b == null && res != null)
	            {
	            	res[0] = 1;
	            }
            }
            catch( OutOfMemoryError e1)
            {
            	// On OutOfMemoryError it asks for garbage collection, waits 3 s while still
            	// holding mSync, and tries the same decode once more.
            	System.gc();
            	try 
                {
                    Thread.sleep(3000);
                } 
                catch (InterruptedException e) 
                {
                    e.printStackTrace();
                }
            	try
            	{
            		b = BitmapFactory.decodeFile(filename, options);
				}
            	catch(OutOfMemoryError e2)
                {
            		// On a second failure it reports code 2 and shows the out-of-memory dialog on
            		// the UI thread; b stays null.
            		if(res != null)
	            		res[0] = 2;
            		
            		Game.Instance.runOnUiThread(new Runnable()
					{
            			@Override
            			public void run()
            			{
                            Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.have_no_memory), null);
            			}
            		});
                }
            	catch(Exception e2)
            	{
            		System.out.println();
            	}
            }
            catch(Exception e)
            {
            	
            }
            
            // Only non-null results are cached, and an existing entry is never replaced.
            if(use_cache && b != null && !mBitmapCache.containsKey(filename))
            	mBitmapCache.put(filename, b);
            
            return b;
		}
		
	}

	/**
	 * Parses an <object> element into a new model.
	 */
	public static PageObjectElement readObject(XmlPullParser xpp) throws IOException, XmlPullParserException
	{
		return readObject(xpp, null);
	}
	
	/**
	 * Builds or refills the model for one <object> tag. The type attribute picks the model class.
	 * When oldObject is given, it is cast to that class and reused, so attributes absent from the
	 * tag keep their earlier values. After the type-specific part it sets the type and sub type
	 * enums, score flag, src, code, language and shared geometry, and leaves the parser on the
	 * matching end tag.
	 */
	public static PageObjectElement readObject(XmlPullParser xpp, PageElement oldObject) throws IOException, XmlPullParserException
	{
		PageObjectElement po;
		
		xpp.require(XmlPullParser.START_TAG, null, "object");
		String strType = xpp.getAttributeValue(null, "type");
		String strSubType =  xpp.getAttributeValue(null, "subtype");
		
		// All word-grid types share one model. The type attribute must be present, since it is
		// compared directly here; the type enum itself is set later from the same string.
		if(strType.equals("scanword") ||
			strType.equals("keywordscanword") ||
			strType.equals("scancross") ||
			strType.equals("crossword") ||
			strType.equals("frenchcross") ||
			strType.equals("fitword") ||
			strType.equals("fillword") ||
			strType.equals("wordsearch") ||
			strType.equals("american") ||
			strType.equals("antiscanword") ||
			strType.equals("letremove") ||
			strType.equals("dual") ||
			strType.equals("keyword")
				)
		{
			PageObjectCrosswordElement pocel;
			
			// fillword, wordsearch and letremove need the fillword subclass for the extra fields
			// read further down. A reused oldObject must already be that class, or the later cast
			// fails.
			if(strType.equals("fillword") || strType.equals("wordsearch") || strType.equals("letremove"))
			{
				if(oldObject != null)
					pocel = (PageObjectCrosswordElement)oldObject;
				else
					pocel = new PageObjectFillwordElement();
			}
			else
			{
				if(oldObject != null)
					pocel = (PageObjectCrosswordElement)oldObject;
				else
					pocel = new PageObjectCrosswordElement();
			}
			
			// From here on, each attribute overrides the default only when present. Colours go
			// through ElementColor, and sizes go through parseFloatAttribute, which accepts a
			// comma decimal.
			if(xpp.getAttributeValue(null, "cell_color") != null)
			{
				pocel.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
			}
			if(xpp.getAttributeValue(null, "cell_border_color") != null)
			{
				pocel.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
			}
			if(xpp.getAttributeValue(null, "border_color") != null)
			{
				pocel.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
			}
			if(xpp.getAttributeValue(null, "header_color") != null)
			{
				pocel.header_color = new ElementColor(xpp.getAttributeValue(null, "header_color"));
			}
			if(xpp.getAttributeValue(null, "header_text_color") != null)
			{
				pocel.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
			}
			if(xpp.getAttributeValue(null, "select_color") != null)
			{
				pocel.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
			}
			if(xpp.getAttributeValue(null, "text_color") != null)
			{
				pocel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
			}
			if(xpp.getAttributeValue(null, "fixed_color") != null)
			{
				pocel.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
			}
			if(xpp.getAttributeValue(null, "fixed_text_color") != null)
			{
				pocel.fixed_text_color = new ElementColor(xpp.getAttributeValue(null, "fixed_text_color"));
			}
			if(xpp.getAttributeValue(null, "cursor_color") != null)
			{
				pocel.cursor_color = new ElementColor(xpp.getAttributeValue(null, "cursor_color"));
			}
			if(xpp.getAttributeValue(null, "hole_color") != null)
			{
				pocel.hole_color = new ElementColor(xpp.getAttributeValue(null, "hole_color"));
			}
			if(xpp.getAttributeValue(null, "divider_color") != null)
			{
				pocel.divider_color = new ElementColor(xpp.getAttributeValue(null, "divider_color"));
			}
			if(xpp.getAttributeValue(null, "spec_header_color") != null)
			{
				pocel.spec_header_color = new ElementColor(xpp.getAttributeValue(null, "spec_header_color"));
			}
			if(xpp.getAttributeValue(null, "spec_text_color") != null)
			{
				pocel.spec_text_color = new ElementColor(xpp.getAttributeValue(null, "spec_text_color"));
			}
			if(xpp.getAttributeValue(null, "spec_cell_color") != null)
			{
				pocel.spec_cell_color = new ElementColor(xpp.getAttributeValue(null, "spec_cell_color"));
			}
			if(xpp.getAttributeValue(null, "spec_digit_color") != null)
			{
				pocel.spec_digit_color = new ElementColor(xpp.getAttributeValue(null, "spec_digit_color"));
			}
			if(xpp.getAttributeValue(null, "spec_digit_background_color") != null)
			{
				pocel.spec_digit_background_color = new ElementColor(xpp.getAttributeValue(null, "spec_digit_background_color"));
			}
			if(xpp.getAttributeValue(null, "keyword_stroke_size") != null)
			{
				pocel.keyword_stroke_size = parseFloatAttribute(xpp, "keyword_stroke_size");
			}
			if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
			{
				pocel.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
			}
			if(xpp.getAttributeValue(null, "border_stroke_size") != null)
			{
				pocel.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
			}
			if(xpp.getAttributeValue(null, "cell_margin") != null)
			{
				pocel.cell_margin_percent = parseFloatAttribute(xpp, "cell_margin");
			}
			if(xpp.getAttributeValue(null, "cell_radius") != null)
			{
				pocel.cell_radius_percent = parseFloatAttribute(xpp, "cell_radius");
			}
			if(xpp.getAttributeValue(null, "fill_holes_type") != null)
			{
				pocel.fill_holes_type = Integer.parseInt(xpp.getAttributeValue(null, "fill_holes_type"));
			}
			if(xpp.getAttributeValue(null, "border_type") != null)
			{
				pocel.border_type = Integer.parseInt(xpp.getAttributeValue(null, "border_type"));
			}
			if(xpp.getAttributeValue(null, "header_image") != null)
			{
				pocel.header_image = xpp.getAttributeValue(null, "header_image");
			}
			if(xpp.getAttributeValue(null, "estonian_dividers") != null)
			{
				pocel.estonian_dividers = Boolean.parseBoolean(xpp.getAttributeValue(null, "estonian_dividers"));
			}
			if(xpp.getAttributeValue(null, "one_clue_per_row") != null)
			{
				// Only the integer 1 turns one_clue_per_row on; any other integer turns it off.
				pocel.one_clue_per_row = Integer.parseInt(xpp.getAttributeValue(null, "one_clue_per_row")) == 1;
			}
			if(xpp.getAttributeValue(null, "quest_x") != null)
			{
				pocel.quest.x = Integer.parseInt(xpp.getAttributeValue(null, "quest_x"));
			}
			if(xpp.getAttributeValue(null, "quest_y") != null)
			{
				pocel.quest.y = Integer.parseInt(xpp.getAttributeValue(null, "quest_y"));
			}
			if(xpp.getAttributeValue(null, "quest_width") != null)
			{
				pocel.quest.width = Integer.parseInt(xpp.getAttributeValue(null, "quest_width"));
			}
			if(xpp.getAttributeValue(null, "quest_height") != null)
			{
				pocel.quest.height = Integer.parseInt(xpp.getAttributeValue(null, "quest_height"));
			}
			if(xpp.getAttributeValue(null, "quest_cols_count") != null)
			{
				pocel.quest.cols_count = Integer.parseInt(xpp.getAttributeValue(null, "quest_cols_count"));
			}
			if(xpp.getAttributeValue(null, "quest_cols_margin") != null)
			{
				pocel.quest.cols_margin = Integer.parseInt(xpp.getAttributeValue(null, "quest_cols_margin"));
			}
			if(xpp.getAttributeValue(null, "quest_hor_header") != null)
			{
				pocel.quest_hor_header = xpp.getAttributeValue(null, "quest_hor_header");
			}
			if(xpp.getAttributeValue(null, "quest_ver_header") != null)
			{
				pocel.quest_ver_header = xpp.getAttributeValue(null, "quest_ver_header");
			}
			if(xpp.getAttributeValue(null, "quest_wordlength_header") != null)
			{
				pocel.quest_wordlength_header = xpp.getAttributeValue(null, "quest_wordlength_header");
				// "{lang=text,lang=text}" form: pick the text for the current language
				if(pocel.quest_wordlength_header.startsWith("{"))
				{
					// If no pair's language matches Game.lang (ignoring case), the raw brace text
					// is kept as the header.
					String quest = pocel.quest_wordlength_header;
					String[] langs = quest.substring(1, quest.length() - 2).split(",");
					for(String l : langs)
					{
						String[] pair = l.split("=");
						if(Game.lang.equalsIgnoreCase(pair[0]))
						{
							pocel.quest_wordlength_header = pair[1];
							break;
						}
					}
				}
			}
			if(xpp.getAttributeValue(null, "quest_font") != null)
			{
				pocel.quest.font = xpp.getAttributeValue(null, "quest_font");
			}
			if(xpp.getAttributeValue(null, "quest_size") != null)
			{
				pocel.quest.size = parseFloatAttribute(xpp, "quest_size");
			}
			if(xpp.getAttributeValue(null, "quest_color") != null)
			{
				pocel.quest.color = new ElementColor(xpp.getAttributeValue(null, "quest_color"));
			}
			if(xpp.getAttributeValue(null, "quest_color_complete") != null)
			{
				pocel.quest_color_complete = new ElementColor(xpp.getAttributeValue(null, "quest_color_complete"));
			}
			if(xpp.getAttributeValue(null, "quest_align") != null)
			{
				// Only "justify" selects justified text; any other value means left.
				pocel.quest.align = (xpp.getAttributeValue(null, "quest_align").equals("justify") ? TextAlign.justify : TextAlign.left);
			}
			if(xpp.getAttributeValue(null, "quest_text_type") != null)
			{
				pocel.quest_text_type = Integer.parseInt(xpp.getAttributeValue(null, "quest_text_type").replace(",", "."));
			}
			if(xpp.getAttributeValue(null, "char_delim") != null)
			{
				pocel.char_delim = xpp.getAttributeValue(null, "char_delim");
			}
			if(xpp.getAttributeValue(null, "delimiter_color") != null)
			{
				pocel.delimiter_color = new ElementColor(xpp.getAttributeValue(null, "delimiter_color"));
			}
			if(xpp.getAttributeValue(null, "text_line_space") != null)
			{
				pocel.text_line_space = parseFloatAttribute(xpp, "text_line_space");
			}
			if(xpp.getAttributeValue(null, "hide_vertical_numbers") != null)
			{
				pocel.hide_vertical_numbers = Boolean.parseBoolean(xpp.getAttributeValue(null, "hide_vertical_numbers"));
			}
			if(xpp.getAttributeValue(null, "hide_horizontal_numbers") != null)
			{
				pocel.hide_horizontal_numbers = Boolean.parseBoolean(xpp.getAttributeValue(null, "hide_horizontal_numbers"));
			}
			if(xpp.getAttributeValue(null, "no_arrows") != null)
			{
				pocel.no_arrows = Boolean.parseBoolean(xpp.getAttributeValue(null, "no_arrows"));
			}
			
			// Extra attributes for the fillword family. On this path pocel is always a
			// PageObjectFillwordElement, because of the class choice made above.
			if(strType.equals("fillword") || strType.equals("wordsearch") || strType.equals("letremove"))
			{
				PageObjectFillwordElement fillword = (PageObjectFillwordElement)pocel;
				if(xpp.getAttributeValue(null, "valid_text_color") != null)
				{
					fillword.valid_text_color = new ElementColor(xpp.getAttributeValue(null, "valid_text_color"));
				}
				if(xpp.getAttributeValue(null, "invalid_text_color") != null)
				{
					fillword.invalid_text_color = new ElementColor(xpp.getAttributeValue(null, "invalid_text_color"));
				}
				if(xpp.getAttributeValue(null, "select_line_color") != null)
				{
					fillword.select_line_color = new ElementColor(xpp.getAttributeValue(null, "select_line_color"));
				}
				if(xpp.getAttributeValue(null, "help_text_color") != null)
				{
					fillword.help_text_color = new ElementColor(xpp.getAttributeValue(null, "help_text_color"));
				}
				if(xpp.getAttributeValue(null, "select_stroke_size") != null)
				{
					fillword.select_stroke_size = parseFloatAttribute(xpp, "select_stroke_size");
				}	
				if(xpp.getAttributeValue(null, "render_type") != null)
				{
					fillword.render_type = Integer.parseInt(xpp.getAttributeValue(null, "render_type").replace(",", "."));
				}
			}
			
			if(xpp.getAttributeValue(null, "key_x") != null)
			{
				pocel.key_x = Integer.parseInt(xpp.getAttributeValue(null, "key_x"));
			}
			if(xpp.getAttributeValue(null, "key_y") != null)
			{
				pocel.key_y = Integer.parseInt(xpp.getAttributeValue(null, "key_y"));
			}
			if(xpp.getAttributeValue(null, "key_cols") != null)
			{
				pocel.key_cols = Integer.parseInt(xpp.getAttributeValue(null, "key_cols"));
			}
			if(xpp.getAttributeValue(null, "key_margin_bottom") != null)
			{
				pocel.key_margin_bottom = Integer.parseInt(xpp.getAttributeValue(null, "key_margin_bottom"));
			}
			if(xpp.getAttributeValue(null, "key_margin_right") != null)
			{
				// key_margin_right, key_scale, text_scale and scan_autoscale use Float.parseFloat
				// directly, so unlike the parseFloatAttribute fields they need a dot as the
				// decimal separator.
				pocel.key_margin_right = Float.parseFloat(xpp.getAttributeValue(null, "key_margin_right"));
			}
			if(xpp.getAttributeValue(null, "key_scale") != null)
			{
				pocel.key_scale = Float.parseFloat(xpp.getAttributeValue(null, "key_scale"));
			}
			if(xpp.getAttributeValue(null, "key_landscape") != null)
			{
				pocel.key_landscape = Boolean.parseBoolean(xpp.getAttributeValue(null, "key_landscape"));
			}
			if(xpp.getAttributeValue(null, "key_auto_scale") != null)
			{
				pocel.key_auto_scale = Boolean.parseBoolean(xpp.getAttributeValue(null, "key_auto_scale"));
			}
			
			if(xpp.getAttributeValue(null, "text_scale") != null)
			{
				pocel.text_scale = Float.parseFloat(xpp.getAttributeValue(null, "text_scale"));
			}
			
			if(xpp.getAttributeValue(null, "scan_autoscale") != null)
			{
				pocel.scan_autoscale = Float.parseFloat(xpp.getAttributeValue(null, "scan_autoscale"));
			}
			
			if(xpp.getAttributeValue(null, "open_letters") != null)
			{
				pocel.open_letters = Integer.parseInt(xpp.getAttributeValue(null, "open_letters"));
			}	
			if(xpp.getAttributeValue(null, "no_hints") != null)
			{
				pocel.no_hints = Boolean.parseBoolean(xpp.getAttributeValue(null, "no_hints"));
			}
			
			po = pocel;
		}
		else
		{
			if(strType.equals("advertise"))
			{
				// Advertise objects reuse oldObject when given, and each text field is copied only
				// when its attribute is present.
				PageObjectAdvertiseElement poadve = oldObject != null ? (PageObjectAdvertiseElement)oldObject : new PageObjectAdvertiseElement();
				po = poadve;
				if(xpp.getAttributeValue(null, "url") != null)
				{
					poadve._url = xpp.getAttributeValue(null, "url");
				}
				if(xpp.getAttributeValue(null, "sms_text") != null)
				{
					poadve._sms_code = xpp.getAttributeValue(null, "sms_text");
				}
				if(xpp.getAttributeValue(null, "sms_number") != null)
				{
					poadve._sms_number = xpp.getAttributeValue(null, "sms_number");
				}
				if(xpp.getAttributeValue(null, "tel_number") != null)
				{
					poadve._tel_number = xpp.getAttributeValue(null, "tel_number");
				}
				if(xpp.getAttributeValue(null, "placeholder") != null)
				{
					poadve._placeholder = Boolean.parseBoolean(xpp.getAttributeValue(null, "placeholder"));
				}
				if(xpp.getAttributeValue(null, "_place_format") != null)
				{
					poadve._place_format = Integer.parseInt(xpp.getAttributeValue(null, "_place_format"));
				}				
			}
			else if(strType.equals("answer") || strType.equals("smsanswer"))
			{
				PageObjectAnswerElement poael = oldObject != null ? (PageObjectAnswerElement)oldObject : new PageObjectAnswerElement();
				po = poael;
				
				// answer counts toward the score and smsanswer does not, unless a get_score
				// attribute below overrides it.
				poael.isScoreCount = strType.equals("answer");
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					poael.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					poael.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					poael.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					poael.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					poael.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					poael.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_text_color") != null)
				{
					poael.fixed_text_color = new ElementColor(xpp.getAttributeValue(null, "fixed_text_color"));
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					poael.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					poael.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
				if(xpp.getAttributeValue(null, "keyword_chars") != null)
				{
					// keyword_chars is a comma list; for example, "1,4,7" becomes three strings.
					poael.keyword_chars = xpp.getAttributeValue(null, "keyword_chars").split(",");
				}
				if(xpp.getAttributeValue(null, "answer") != null)
				{
					poael._answer = xpp.getAttributeValue(null, "answer");
				}
				if(xpp.getAttributeValue(null, "action") != null)
				{
					poael.action = xpp.getAttributeValue(null, "action");
				}
				if(xpp.getAttributeValue(null, "group") != null)
				{
					poael.group_id = xpp.getAttributeValue(null, "group");
				}
				
				if(xpp.getAttributeValue(null, "format") != null)
				{
					// format "number" (any case) selects numeric input; any other value selects
					// text.
					poael._format = "number".equalsIgnoreCase(xpp.getAttributeValue(null, "format")) ? PageObjectAnswerElement.AnswerFormat.number : PageObjectAnswerElement.AnswerFormat.text;
				}
			}
			else if(strType.equals("quiz"))
			{
				PageObjectQuizElement poqel = oldObject != null ? (PageObjectQuizElement)oldObject : new PageObjectQuizElement();
				po = poqel;
				
				poqel.isScoreCount = true;
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					poqel.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					poqel.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					poqel.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					poqel.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					poqel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					poqel.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_text_color") != null)
				{
					poqel.fixed_text_color = new ElementColor(xpp.getAttributeValue(null, "fixed_text_color"));
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					poqel.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					poqel.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
				if(xpp.getAttributeValue(null, "keyword_chars") != null)
				{
					poqel.keyword_chars = xpp.getAttributeValue(null, "keyword_chars").split(",");
				}
				if(xpp.getAttributeValue(null, "answer") != null)
				{
					// The main answer is stored upper-cased and added once to _all_answers.
					poqel._answer = xpp.getAttributeValue(null, "answer").toUpperCase();
					if(!poqel._all_answers.contains(poqel._answer))
						poqel._all_answers.add(poqel._answer);
				}
				if(xpp.getAttributeValue(null, "more_answer") != null)
				{
					String ans = xpp.getAttributeValue(null, "more_answer");
					if(ans.trim().length() > 0)
					{
						// more_answer holds extra answers separated by the literal ~|~; the pipe
						// is escaped for the regex split. Without a separator, the whole trimmed
						// value is one answer. Blank entries and ones already listed (compared
						// trimmed) are not added, so "A~|~B~|~A" adds A and B once each.
						if(ans.contains("~|~"))
							poqel._more_answers = ans.split("~\\|~");
						else
						{
							poqel._more_answers = new String[1];
							poqel._more_answers[0] = ans.trim();
						}
						
						for(String sa : poqel._more_answers)
						{
							if(sa.trim().length() > 0 && !poqel._all_answers.contains(sa.trim()))
								poqel._all_answers.add(sa);
						}
					}
				}
				if(xpp.getAttributeValue(null, "action") != null)
				{
					poqel.action = xpp.getAttributeValue(null, "action");
				}
				if(xpp.getAttributeValue(null, "group") != null)
				{
					poqel.group_id = xpp.getAttributeValue(null, "group");
				}	
				if(xpp.getAttributeValue(null, "format") != null)
				{
					String format_value = xpp.getAttributeValue(null, "format");
					// Three-way format: "number", "text", and any other value meaning both.
					poqel._format = "number".equalsIgnoreCase(format_value) ? PageObjectQuizElement.QuizFormat.number : ("text".equalsIgnoreCase(format_value) ? PageObjectQuizElement.QuizFormat.text : PageObjectQuizElement.QuizFormat.both);
				}
			}
			else if(strType.equals("button"))
			{
				// Buttons are always a new object, so oldObject is ignored for this type. They
				// never count toward the score unless get_score says so.
				PageObjectButtonElement pobel = new PageObjectButtonElement();
				po = pobel;
				
				pobel.isScoreCount = false;
				if(xpp.getAttributeValue(null, "press_color") != null)
				{
					pobel.press_color = new ElementColor(xpp.getAttributeValue(null, "press_color"));
				}
				if(xpp.getAttributeValue(null, "background_color") != null)
				{
					pobel.background_color = new ElementColor(xpp.getAttributeValue(null, "background_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					pobel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "text") != null)
				{
					pobel.text = xpp.getAttributeValue(null, "text");
				}
				if(xpp.getAttributeValue(null, "icon") != null)
				{
					pobel.icon = xpp.getAttributeValue(null, "icon");
				}
				if(xpp.getAttributeValue(null, "round") != null)
				{
					pobel.round = parseFloatAttribute(xpp, "round");
				}				
			}
			else if(strType.equals("checkbox"))
			{
				PageObjectCheckboxElement pocbe = oldObject != null ? (PageObjectCheckboxElement)oldObject : new PageObjectCheckboxElement();
				po = pocbe;
				
				pocbe.isScoreCount = false;
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					pocbe.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					pocbe.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					pocbe.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					pocbe.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					pocbe.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "param1") != null)
				{
					pocbe._param1 = xpp.getAttributeValue(null, "param1");
				}
				if(xpp.getAttributeValue(null, "param2") != null)
				{
					pocbe._param2 = xpp.getAttributeValue(null, "param2");
				}
				if(xpp.getAttributeValue(null, "text") != null)
				{
					pocbe.text = xpp.getAttributeValue(null, "text");
				}
				if(xpp.getAttributeValue(null, "checked") != null)
				{
					// checked accepts "1" or "true" in exactly that case. Any other value unchecks
					// the box, even on a reused object.
					pocbe.isChecked = "1".equals(xpp.getAttributeValue(null, "checked")) || "true".equals(xpp.getAttributeValue(null, "checked"));
				}
			}
			else if(strType.equals("ranktable"))
			{
				// Rank tables are always created fresh and take only colour attributes.
				PageObjectChampionRankElement pocrel = new PageObjectChampionRankElement();
				po = pocrel;
				
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					pocrel.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					pocrel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					pocrel.owner_color = new ElementColor(xpp.getAttributeValue(null, "owner_color"));
				}
				
			}
			else if(strType.equals("champregister"))
			{
				// Championship and challenge objects carry no type-specific attributes and always
				// start fresh.
				po = new PageObjectChampionRegisterElement();
			}
			else if(strType.equals("champstats"))
			{
				po = new PageObjectChampionStatsElement();
			}
			else if(strType.equals("champgames"))
			{
				po = new PageObjectChampionGamesElement();
			}
			else if(strType.equals("puzzlewrapper"))
			{
				po = new PageObjectPuzzleWrapperElement();
			}
			else if(strType.equals("challengequeue"))
			{
				po = new PageObjectChallengeQueueElement();
			}
			else if(strType.equals("challengegames"))
			{
				// challengegames shares the ChampionGames model; only the type enum set below
				// tells the two apart.
				po = new PageObjectChampionGamesElement();
			}
			else if(strType.equals("sudoku") || strType.equals("sudokuchain")) 
			{
				// sudoku and sudokuchain share SudokuElement; only the type enum set later tells
				// them apart.
				SudokuElement sudokuel = oldObject != null ? (SudokuElement)oldObject : new SudokuElement();

				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					sudokuel.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					sudokuel.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					sudokuel.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					sudokuel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					sudokuel.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_color") != null)
				{
					sudokuel.highlight_color = new ElementColor(xpp.getAttributeValue(null, "highlight_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_many_numbers_color") != null)
				{
					sudokuel.highlight_many_numbers_color = new ElementColor(xpp.getAttributeValue(null, "highlight_many_numbers_color"));
				}				
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					sudokuel.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				// The sub_task_* attributes set colours, line width and a true/false dashed flag
				// for the sudoku sub-task marks.
				if(xpp.getAttributeValue(null, "sub_task_color") != null)
				{
					sudokuel.sub_task_color = new ElementColor(xpp.getAttributeValue(null, "sub_task_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_line_color") != null)
				{
					sudokuel.sub_task_line_color = new ElementColor(xpp.getAttributeValue(null, "sub_task_line_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_background_color") != null)
				{
					sudokuel.sub_task_background_color  = new ElementColor(xpp.getAttributeValue(null, "sub_task_background_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_lines_stroke_size") != null)
				{
					sudokuel.sub_task_lines_stroke_size  = parseFloatAttribute(xpp, "sub_task_lines_stroke_size");
				}
				if(xpp.getAttributeValue(null, "sub_task_lines_dashed") != null)
				{
					sudokuel.sub_task_lines_dashed = Boolean.parseBoolean(xpp.getAttributeValue(null, "sub_task_lines_dashed"));
				}
				
				
				if(xpp.getAttributeValue(null, "cell_margin") != null)
				{
					sudokuel.cell_margin_percent = parseFloatAttribute(xpp, "cell_margin");
				}
				if(xpp.getAttributeValue(null, "cell_radius") != null)
				{
					sudokuel.cell_radius_percent = parseFloatAttribute(xpp, "cell_radius");
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					sudokuel.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					sudokuel.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
				if(xpp.getAttributeValue(null, "septa_stroke_size") != null)
				{
					sudokuel.septa_stroke_size = parseFloatAttribute(xpp, "septa_stroke_size");
				}
				if(xpp.getAttributeValue(null, "septa_stroke_color") != null)
				{
					sudokuel.septa_stroke_color = new ElementColor(xpp.getAttributeValue(null, "septa_stroke_color"));
				}
				// mosaic_colors is a semicolon-separated list of colour strings, turned into one
				// ElementColor each, in order.
				if(xpp.getAttributeValue(null, "mosaic_colors") != null)
				{
					String[] arr = xpp.getAttributeValue(null, "mosaic_colors").split(";");
					sudokuel.mosaic_colors = new ElementColor[arr.length];
					for(int c = 0; c < sudokuel.mosaic_colors.length; c++)
					{
						sudokuel.mosaic_colors[c] = new ElementColor(arr[c]);
					}
				}

				po = sudokuel;
			}
			else if(strType.equals("kakuro"))
			{
				// Kakuro reads separate colour sets for header cells and normal cells.
				KakuroElement kakuroel = oldObject != null ? (KakuroElement)oldObject : new KakuroElement();
				po = kakuroel;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					kakuroel.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "header_cell_color") != null)
				{
					kakuroel.header_cell_color = new ElementColor(xpp.getAttributeValue(null, "header_cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					kakuroel.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					kakuroel.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_color") != null)
				{
					kakuroel.header_border_color = new ElementColor(xpp.getAttributeValue(null, "header_border_color"));
				}
				if(xpp.getAttributeValue(null, "header_text_color") != null)
				{
					kakuroel.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					kakuroel.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					kakuroel.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_color") != null)
				{
					kakuroel.highlight_color = new ElementColor(xpp.getAttributeValue(null, "highlight_color"));
				}
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					kakuroel.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					kakuroel.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					kakuroel.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
			}
			else if(strType.equals("nonogram") || strType.equals("nanogram"))
			{
				// nonogram and nanogram are two spellings of the same type, and both map to
				// Nonogram below.
				NonogramElement el = oldObject != null ? (NonogramElement)oldObject : new NonogramElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "header_cell_color") != null)
				{
					el.header_cell_color = new ElementColor(xpp.getAttributeValue(null, "header_cell_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_color") != null)
				{
					el.header_border_color = new ElementColor(xpp.getAttributeValue(null, "header_border_color"));
				}	
				if(xpp.getAttributeValue(null, "header_border_width") != null)
				{
					el.header_border_width = parseFloatAttribute(xpp, "header_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "inner_border_color") != null)
				{
					el.inner_border_color = new ElementColor(xpp.getAttributeValue(null, "inner_border_color"));
				}
				if(xpp.getAttributeValue(null, "inner_border_width") != null)
				{
					el.inner_border_width = parseFloatAttribute(xpp, "inner_border_width");
				}
				if(xpp.getAttributeValue(null, "delimiter_border_color") != null)
				{
					el.delimiter_border_color = new ElementColor(xpp.getAttributeValue(null, "delimiter_border_color"));
				}
				if(xpp.getAttributeValue(null, "delimiter_border_width") != null)
				{
					el.delimiter_border_width = parseFloatAttribute(xpp, "delimiter_border_width");
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "header_text_color") != null)
				{
					el.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "mark_color") != null)
				{
					el.mark_color = new ElementColor(xpp.getAttributeValue(null, "mark_color"));
				}
				if(xpp.getAttributeValue(null, "select_num_text_color") != null)
				{
					el.select_num_text_color = new ElementColor(xpp.getAttributeValue(null, "select_num_text_color"));
				}
				if(xpp.getAttributeValue(null, "select_num_color") != null)
				{
					el.select_num_color = new ElementColor(xpp.getAttributeValue(null, "select_num_color"));
				}
			}
			else if(strType.equals("puzzleword"))
			{
				PuzzlewordElement el = oldObject != null ? (PuzzlewordElement)oldObject : new PuzzlewordElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "hole_color") != null)
				{
					el.hole_color = new ElementColor(xpp.getAttributeValue(null, "hole_color"));
				}
				if(xpp.getAttributeValue(null, "hole_color") != null)
				{
					el.hole_color = new ElementColor(xpp.getAttributeValue(null, "hole_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "delimiter_border_color") != null)
				{
					el.delimiter_border_color = new ElementColor(xpp.getAttributeValue(null, "delimiter_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "delimiter_border_width") != null)
				{
					el.delimiter_border_width = parseFloatAttribute(xpp, "delimiter_border_width");
				}
				if(xpp.getAttributeValue(null, "task_x") != null)
				{
					el.task_x = parseFloatAttribute(xpp, "task_x");
				}
				if(xpp.getAttributeValue(null, "task_y") != null)
				{
					el.task_y = parseFloatAttribute(xpp, "task_y");
				}
				if(xpp.getAttributeValue(null, "task_margin") != null)
				{
					el.task_margin = parseFloatAttribute(xpp, "task_margin");
				}
				// task_coords is a list of x,y pairs separated by semicolons: "1,2;5,0" gives
				// points (1,2) and (5,0). Each pair needs two integers, or parsing throws.
				if(xpp.getAttributeValue(null, "task_coords") != null)
				{
					String coords = xpp.getAttributeValue(null, "task_coords");
					String[] arr = coords.split(";");
					el.task_coords = new Point[arr.length];
					for(int j = 0; j < el.task_coords.length; j++)
					{
						String[] subarr = arr[j].split(",");
						Point p = new Point(Integer.parseInt(subarr[0]), Integer.parseInt(subarr[1]));
						el.task_coords[j] = p;
					}
				}
			}
			else if(strType.equals("hexword")) 
			{
				HexwordElement el = oldObject != null ? (HexwordElement)oldObject : new HexwordElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					el.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "header_color") != null)
				{
					el.header_color = new ElementColor(xpp.getAttributeValue(null, "header_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_color") != null)
				{
					el.header_border_color = new ElementColor(xpp.getAttributeValue(null, "header_border_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_width") != null)
				{
					el.header_border_width = parseFloatAttribute(xpp, "header_border_width");
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "border_width") != null)
				{
					el.border_width = parseFloatAttribute(xpp, "border_width");
				}
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					el.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				if(xpp.getAttributeValue(null, "header_text_color") != null)
				{
					el.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
				}
				if(xpp.getAttributeValue(null, "arrow_color") != null)
				{
					el.arrow_color = new ElementColor(xpp.getAttributeValue(null, "arrow_color"));
				}
			}
			else if(strType.equals("spotdifferences")) 
			{
				SpotDifferencesElement el = oldObject != null ? (SpotDifferencesElement)oldObject : new SpotDifferencesElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "ellipse_color") != null)
				{
					el.ellipse_color = new ElementColor(xpp.getAttributeValue(null, "ellipse_color"));
				}
				if(xpp.getAttributeValue(null, "ellipse2_color") != null)
				{
					el.ellipse2_color = new ElementColor(xpp.getAttributeValue(null, "ellipse2_color"));
				}
				if(xpp.getAttributeValue(null, "ellipse2_draw") != null)
				{
					el.ellipse2_draw = Boolean.parseBoolean(xpp.getAttributeValue(null, "ellipse2_draw"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					el.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "border_width") != null)
				{
					el.border_width = parseFloatAttribute(xpp, "border_width");
				}
				// x2, y2, width2 and height2 describe a second rectangle in whole numbers,
				// alongside the shared x, y, width and height.
				if(xpp.getAttributeValue(null, "x2") != null)
				{
					el.x2 = Integer.parseInt(xpp.getAttributeValue(null, "x2"));
				}
				if(xpp.getAttributeValue(null, "y2") != null)
				{
					el.y2 = Integer.parseInt(xpp.getAttributeValue(null, "y2"));
				}
				if(xpp.getAttributeValue(null, "width2") != null)
				{
					el.width2 = Integer.parseInt(xpp.getAttributeValue(null, "width2"));
				}
				if(xpp.getAttributeValue(null, "height2") != null)
				{
					el.height2 = Integer.parseInt(xpp.getAttributeValue(null, "height2"));
				}
				if(xpp.getAttributeValue(null, "cursor_size") != null)
				{
					el.cursor_size = Integer.parseInt(xpp.getAttributeValue(null, "cursor_size"));
				}
			}
			else if(strType.equals("sudokublocks")) 
			{
				SudokuBlocksElement el = oldObject != null ? (SudokuBlocksElement)oldObject : new SudokuBlocksElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					el.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "shape_answer_line_color") != null)
				{
					el.shape_answer_line_color = new ElementColor(xpp.getAttributeValue(null, "shape_answer_line_color"));
				}
				if(xpp.getAttributeValue(null, "shape_task_line_color") != null)
				{
					el.shape_task_line_color = new ElementColor(xpp.getAttributeValue(null, "shape_task_line_color"));
				}
				if(xpp.getAttributeValue(null, "shape_task_color") != null)
				{
					el.shape_task_color = new ElementColor(xpp.getAttributeValue(null, "shape_task_color"));
				}
				if(xpp.getAttributeValue(null, "blink_color") != null)
				{
					el.blink_color = new ElementColor(xpp.getAttributeValue(null, "blink_color"));
				}
				if(xpp.getAttributeValue(null, "shape_answer_stroke_size") != null)
				{
					el.shape_answer_stroke_size = parseFloatAttribute(xpp, "shape_answer_stroke_size");
				}
				if(xpp.getAttributeValue(null, "shape_task_stroke_size") != null)
				{
					el.shape_task_stroke_size = parseFloatAttribute(xpp, "shape_task_stroke_size");
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					el.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					el.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
				if(xpp.getAttributeValue(null, "task_x") != null)
				{
					el.task_x = parseFloatAttribute(xpp, "task_x");
				}
				if(xpp.getAttributeValue(null, "task_y") != null)
				{
					el.task_y = parseFloatAttribute(xpp, "task_y");
				}
			}
			else if(strType.equals("filipino")) 
			{
				// Same colour and width set as the nonogram branch, plus mark_line_color,
				// path_num_color and select_num_size.
				FilipinoElement el = oldObject != null ? (FilipinoElement)oldObject : new FilipinoElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "header_cell_color") != null)
				{
					el.header_cell_color = new ElementColor(xpp.getAttributeValue(null, "header_cell_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_color") != null)
				{
					el.header_border_color = new ElementColor(xpp.getAttributeValue(null, "header_border_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_width") != null)
				{
					el.header_border_width = parseFloatAttribute(xpp, "header_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "inner_border_color") != null)
				{
					el.inner_border_color = new ElementColor(xpp.getAttributeValue(null, "inner_border_color"));
				}
				if(xpp.getAttributeValue(null, "inner_border_width") != null)
				{
					el.inner_border_width = parseFloatAttribute(xpp, "inner_border_width");
				}
				if(xpp.getAttributeValue(null, "delimiter_border_color") != null)
				{
					el.delimiter_border_color = new ElementColor(xpp.getAttributeValue(null, "delimiter_border_color"));
				}
				if(xpp.getAttributeValue(null, "delimiter_border_width") != null)
				{
					el.delimiter_border_width = parseFloatAttribute(xpp, "delimiter_border_width");
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "header_text_color") != null)
				{
					el.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "mark_color") != null)
				{
					el.mark_color = new ElementColor(xpp.getAttributeValue(null, "mark_color"));
				}
				if(xpp.getAttributeValue(null, "mark_line_color") != null)
				{
					el.mark_line_color = new ElementColor(xpp.getAttributeValue(null, "mark_line_color"));
				}
				if(xpp.getAttributeValue(null, "select_num_color") != null)
				{
					el.select_num_color = new ElementColor(xpp.getAttributeValue(null, "select_num_color"));
				}
				if(xpp.getAttributeValue(null, "select_num_text_color") != null)
				{
					el.select_num_text_color = new ElementColor(xpp.getAttributeValue(null, "select_num_text_color"));
				}
				if(xpp.getAttributeValue(null, "path_num_color") != null)
				{
					el.path_num_color = new ElementColor(xpp.getAttributeValue(null, "path_num_color"));
				}
				if(xpp.getAttributeValue(null, "select_num_size") != null)
				{
					el.select_num_size = parseFloatAttribute(xpp, "select_num_size");
				}
			}
			else if(strType.equals("battleships")) 
			{
				BattleshipsElement el = oldObject != null ? (BattleshipsElement)oldObject : new BattleshipsElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "header_cell_color") != null)
				{
					el.header_cell_color = new ElementColor(xpp.getAttributeValue(null, "header_cell_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_color") != null)
				{
					el.header_border_color = new ElementColor(xpp.getAttributeValue(null, "header_border_color"));
				}
				if(xpp.getAttributeValue(null, "header_border_width") != null)
				{
					el.header_border_width = parseFloatAttribute(xpp, "header_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "task_ship_scale") != null)
				{
					el.task_ship_scale = parseFloatAttribute(xpp, "task_ship_scale");
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "header_text_color") != null)
				{
					el.header_text_color = new ElementColor(xpp.getAttributeValue(null, "header_text_color"));
				}
				if(xpp.getAttributeValue(null, "ship_color") != null)
				{
					el.ship_color = new ElementColor(xpp.getAttributeValue(null, "ship_color"));
				}
				if(xpp.getAttributeValue(null, "water_color") != null)
				{
					el.water_color = new ElementColor(xpp.getAttributeValue(null, "water_color"));
				}
				if(xpp.getAttributeValue(null, "ship_marked_color") != null)
				{
					el.ship_marked_color = new ElementColor(xpp.getAttributeValue(null, "ship_marked_color"));
				}
				if(xpp.getAttributeValue(null, "task_ship_color") != null)
				{
					el.task_ship_color = new ElementColor(xpp.getAttributeValue(null, "task_ship_color"));
				}
				if(xpp.getAttributeValue(null, "error_color") != null)
				{
					el.error_color = new ElementColor(xpp.getAttributeValue(null, "error_color"));
				}
				
				if(xpp.getAttributeValue(null, "ship_tex") != null)
				{
					el.ship_tex = xpp.getAttributeValue(null, "ship_tex");
				}
				// ships_x, ships_y, ships_w and ships_h are floats that may use a comma decimal;
				// ship_tex is kept as plain text.
				if(xpp.getAttributeValue(null, "ships_x") != null)
				{
					el.ships_x = parseFloatAttribute(xpp, "ships_x");
				}
				if(xpp.getAttributeValue(null, "ships_y") != null)
				{
					el.ships_y = parseFloatAttribute(xpp, "ships_y");
				}
				if(xpp.getAttributeValue(null, "ships_w") != null)
				{
					el.ships_w = parseFloatAttribute(xpp, "ships_w");
				}
				if(xpp.getAttributeValue(null, "ships_h") != null)
				{
					el.ships_h = parseFloatAttribute(xpp, "ships_h");
				}
				if(xpp.getAttributeValue(null, "task_ship_inline") != null)
				{
					el.task_ship_inline = Boolean.parseBoolean(xpp.getAttributeValue(null, "task_ship_inline"));
				}
			}
			else if(strType.equals("unequal")) 
			{
				// Reads the same sudoku-style attributes, including cell margin and radius
				// percentages, plus highlight_text_color.
				UnequalElement el = oldObject != null ? (UnequalElement)oldObject : new UnequalElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					el.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_color") != null)
				{
					el.highlight_color = new ElementColor(xpp.getAttributeValue(null, "highlight_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_text_color") != null)
				{
					el.highlight_text_color = new ElementColor(xpp.getAttributeValue(null, "highlight_text_color"));
				}
				if(xpp.getAttributeValue(null, "highlight_many_numbers_color") != null)
				{
					el.highlight_many_numbers_color = new ElementColor(xpp.getAttributeValue(null, "highlight_many_numbers_color"));
				}				
				if(xpp.getAttributeValue(null, "fixed_color") != null)
				{
					el.fixed_color = new ElementColor(xpp.getAttributeValue(null, "fixed_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_color") != null)
				{
					el.sub_task_color = new ElementColor(xpp.getAttributeValue(null, "sub_task_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_line_color") != null)
				{
					el.sub_task_line_color = new ElementColor(xpp.getAttributeValue(null, "sub_task_line_color"));
				}
				if(xpp.getAttributeValue(null, "sub_task_lines_stroke_size") != null)
				{
					el.sub_task_lines_stroke_size  = parseFloatAttribute(xpp, "sub_task_lines_stroke_size");
				}
				if(xpp.getAttributeValue(null, "sub_task_lines_dashed") != null)
				{
					el.sub_task_lines_dashed = Boolean.parseBoolean(xpp.getAttributeValue(null, "sub_task_lines_dashed"));
				}
				
				
				if(xpp.getAttributeValue(null, "cell_margin") != null)
				{
					el.cell_margin_percent = parseFloatAttribute(xpp, "cell_margin");
				}
				if(xpp.getAttributeValue(null, "cell_radius") != null)
				{
					el.cell_radius_percent = parseFloatAttribute(xpp, "cell_radius");
				}
				if(xpp.getAttributeValue(null, "grid_stroke_size") != null)
				{
					el.grid_stroke_size = parseFloatAttribute(xpp, "grid_stroke_size");
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					el.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
			}
			else if(strType.equals("nofour")) 
			{
				NoFourElement el = oldObject != null ? (NoFourElement)oldObject : new NoFourElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "border_color") != null)
				{
					el.border_color = new ElementColor(xpp.getAttributeValue(null, "border_color"));
				}
				if(xpp.getAttributeValue(null, "border_stroke_size") != null)
				{
					el.border_stroke_size = parseFloatAttribute(xpp, "border_stroke_size");
				}
				if(xpp.getAttributeValue(null, "mark_color") != null)
				{
					el.mark_color = new ElementColor(xpp.getAttributeValue(null, "mark_color"));
				}
				if(xpp.getAttributeValue(null, "task_mark_color") != null)
				{
					el.task_mark_color = new ElementColor(xpp.getAttributeValue(null, "task_mark_color"));
				}
				if(xpp.getAttributeValue(null, "error_color") != null)
				{
					el.error_color = new ElementColor(xpp.getAttributeValue(null, "error_color"));
				}
				if(xpp.getAttributeValue(null, "tex") != null)
				{
					el.tex = xpp.getAttributeValue(null, "tex");
				}
			}
			else if(strType.equals("bridges")) 
			{
				BridgesElement el = oldObject != null ? (BridgesElement)oldObject : new BridgesElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "island_color") != null)
				{
					el.island_color = new ElementColor(xpp.getAttributeValue(null, "island_color"));
				}
				if(xpp.getAttributeValue(null, "island_color_eq") != null)
				{
					el.island_color_eq = new ElementColor(xpp.getAttributeValue(null, "island_color_eq"));
				}
				if(xpp.getAttributeValue(null, "island_color_more") != null)
				{
					el.island_color_more = new ElementColor(xpp.getAttributeValue(null, "island_color_more"));
				}
				if(xpp.getAttributeValue(null, "island_border_width") != null)
				{
					el.island_border_width  = parseFloatAttribute(xpp, "island_border_width");
				}
				if(xpp.getAttributeValue(null, "island_border_color") != null)
				{
					el.island_border_color = new ElementColor(xpp.getAttributeValue(null, "island_border_color"));
				}
				if(xpp.getAttributeValue(null, "bridge_width") != null)
				{
					el.bridge_width = parseFloatAttribute(xpp, "bridge_width");
				}
				if(xpp.getAttributeValue(null, "bridge_color") != null)
				{
					el.bridge_color = new ElementColor(xpp.getAttributeValue(null, "bridge_color"));
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}
				
			}
			else if(strType.equals("hitori"))
			{
				HitoriElement el = oldObject != null ? (HitoriElement)oldObject : new HitoriElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width  = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "select_color") != null)
				{
					el.select_color  = new ElementColor(xpp.getAttributeValue(null, "select_color"));
				}

			}
			else if(strType.equals("fillapix"))
			{
				FillAPixElement el = oldObject != null ? (FillAPixElement)oldObject : new FillAPixElement();
				po = el;
				
				if(xpp.getAttributeValue(null, "text_color") != null)
				{
					el.text_color = new ElementColor(xpp.getAttributeValue(null, "text_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_color") != null)
				{
					el.cell_border_color = new ElementColor(xpp.getAttributeValue(null, "cell_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_color") != null)
				{
					el.cell_color = new ElementColor(xpp.getAttributeValue(null, "cell_color"));
				}
				if(xpp.getAttributeValue(null, "outer_border_color") != null)
				{
					el.outer_border_color = new ElementColor(xpp.getAttributeValue(null, "outer_border_color"));
				}
				if(xpp.getAttributeValue(null, "cell_border_width") != null)
				{
					el.cell_border_width = parseFloatAttribute(xpp, "cell_border_width");
				}
				if(xpp.getAttributeValue(null, "outer_border_width") != null)
				{
					el.outer_border_width  = parseFloatAttribute(xpp, "outer_border_width");
				}
				if(xpp.getAttributeValue(null, "mark_color") != null)
				{
					el.mark_color  = new ElementColor(xpp.getAttributeValue(null, "mark_color"));
				}
			}
			else
			{
				// Any other type gets a plain PageObjectElement, or the reused oldObject, and its
				// type enum becomes null below.
				po = oldObject != null ? (PageObjectElement)oldObject : new PageObjectElement();
			}
		}
		
		// Maps the type string to its enum, ignoring case; unknown strings give null. nonogram and
		// nanogram both map to Nonogram.
		po.type = strType.equalsIgnoreCase("scanword") ? PageObjectType.Scanword :
			strType.equalsIgnoreCase("keywordscanword") ? PageObjectType.KeywordScanword :
			strType.equalsIgnoreCase("scancross") ? PageObjectType.Scancross :
			strType.equalsIgnoreCase("crossword") ? PageObjectType.Crossword :
			strType.equalsIgnoreCase("frenchcross") ? PageObjectType.FrenchCrossword :
			strType.equalsIgnoreCase("fitword") ? PageObjectType.Fitword :
			strType.equalsIgnoreCase("fillword") ? PageObjectType.Fillword :
			strType.equalsIgnoreCase("letremove") ? PageObjectType.Letremove :
			strType.equalsIgnoreCase("wordsearch") ? PageObjectType.Wordsearch :
			strType.equalsIgnoreCase("advertise") ? PageObjectType.Advertise :
			strType.equalsIgnoreCase("american") ? PageObjectType.AmericanScanword :
			strType.equalsIgnoreCase("antiscanword") ? PageObjectType.AntiScanword :
			strType.equalsIgnoreCase("sudoku") ? PageObjectType.Sudoku :
			strType.equalsIgnoreCase("answer") ? PageObjectType.Answer :
			strType.equalsIgnoreCase("quiz") ? PageObjectType.Quiz :
			strType.equalsIgnoreCase("smsanswer") ? PageObjectType.SmsAnswer :
			strType.equalsIgnoreCase("checkbox") ? PageObjectType.Checkbox :
			strType.equalsIgnoreCase("button") ? PageObjectType.Button :
			strType.equalsIgnoreCase("ranktable") ? PageObjectType.RankTable :
			strType.equalsIgnoreCase("champregister") ? PageObjectType.ChampRegister :
			strType.equalsIgnoreCase("champstats") ? PageObjectType.ChampStatistic :
			strType.equalsIgnoreCase("champgames") ? PageObjectType.ChampGames :
			strType.equalsIgnoreCase("puzzlewrapper") ? PageObjectType.PuzzleWrapper :
			strType.equalsIgnoreCase("challengequeue") ? PageObjectType.ChallengeQueue :
			strType.equalsIgnoreCase("challengegames") ? PageObjectType.ChallengeGames :
			strType.equalsIgnoreCase("keyword") ? PageObjectType.Keyword :
			strType.equalsIgnoreCase("dual") ? PageObjectType.Dual :
			strType.equalsIgnoreCase("kakuro") ? PageObjectType.Kakuro :
			strType.equalsIgnoreCase("nanogram") ? PageObjectType.Nonogram :
			strType.equalsIgnoreCase("nonogram") ? PageObjectType.Nonogram :
			strType.equalsIgnoreCase("puzzleword") ? PageObjectType.Puzzleword :
			strType.equalsIgnoreCase("hexword") ? PageObjectType.Hexword :
			strType.equalsIgnoreCase("spotdifferences") ? PageObjectType.SpotDifferences :
			strType.equalsIgnoreCase("sudokuchain") ? PageObjectType.SudokuChain :
			strType.equalsIgnoreCase("sudokublocks") ? PageObjectType.SudokuBlocks :
			strType.equalsIgnoreCase("filipino") ? PageObjectType.Filipino :
			strType.equalsIgnoreCase("battleships") ? PageObjectType.Battleships :
			strType.equalsIgnoreCase("unequal") ? PageObjectType.Unequal :
			strType.equalsIgnoreCase("nofour") ? PageObjectType.NoFour :
			strType.equalsIgnoreCase("bridges") ? PageObjectType.Bridges :
			strType.equalsIgnoreCase("hitori") ? PageObjectType.Hitori :
			strType.equalsIgnoreCase("fillapix") ? PageObjectType.FillAPix :
			null;
		
		// A sub type is set only once, so a reused object keeps the one it already has. Unknown or
		// missing values leave it null.
		if(po.sub_type == null)
		{
			po.sub_type = "anti_base".equalsIgnoreCase(strSubType) ? PageObjectSubType.antiScanwordBase :
				"sapper".equalsIgnoreCase(strSubType) ? PageObjectSubType.sapper :
					"colored".equalsIgnoreCase(strSubType) ? PageObjectSubType.colored :
						"anti_classic".equalsIgnoreCase(strSubType) ? PageObjectSubType.antiScanwordClassicGrid :
							null;
		}

		// get_score overrides the per-type default: only "1" enables score counting, and any other
		// value disables it.
		if(xpp.getAttributeValue(null, "get_score") != null)
		{
			po.isScoreCount = "1".equals(xpp.getAttributeValue(null, "get_score"));
		}
		if(xpp.getAttributeValue(null, "src") != null)
		{
			po.src = xpp.getAttributeValue(null, "src");
		}
		if(xpp.getAttributeValue(null, "code") != null)
			po.code = xpp.getAttributeValue(null, "code");
		
		// If both lang and language are present, language is stored here, but readElementArrts
		// below writes lang again, so lang ends up winning.
		if(xpp.getAttributeValue(null, "lang") != null)
			po.language = xpp.getAttributeValue(null, "lang");
		if(xpp.getAttributeValue(null, "language") != null)
			po.language = xpp.getAttributeValue(null, "language");
		
		readElementArrts(po, xpp);
		
		// The object tag must be empty: nextTag requires the very next tag to be </object>, and
		// any child element throws.
		xpp.nextTag();
		xpp.require(XmlPullParser.END_TAG, null, "object");
		
		return po;
	}
	
	/**
	 * Opens an email chooser prefilled with a subject and the app log text from Log.toStringData.
	 */
	public static void sendLogData()
	{
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@mail.example"));
 		
 		emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Все Сканворды Log: от user");
 		emailIntent.putExtra(Intent.EXTRA_TEXT, Log.toStringData());
		
 		Game.Instance.startActivity(Intent.createChooser(emailIntent, "Все Сканворды: от user"));
		
	}
	
	/**
	 * Task line format: five integers and a run of Cyrillic letters, joined by hyphens, followed
	 * by the rest of the line. In readHexword the fields are start x, start y, arrow direction,
	 * task cell x, task cell y, the letters, and the clue name.
	 */
	private static Pattern _hexwordPattern = Pattern.compile("(\\d+)-(\\d+)-(\\d+)-(\\d+)-(\\d+)-([А-яёЁ]+)-(.+)", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

	/**
	 * Reads a hexword grid file from DataPath<filename>/<source>. The file has an ignored first
	 * line, the column count, the row count, then task lines matching _hexwordPattern and grid
	 * lines exactly cols characters long. Returns items indexed [column][row] with task cells
	 * linked to their neighbours, or null on an IO error.
	 */
	public static HexwordItem[][] readHexword(String filename, String source)
	{
        try
        {
            FileInputStream inputStream = new FileInputStream(DataPath + filename + "/" + source);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            ArrayList<String[]> list = new ArrayList<String[]>();
            ArrayList<char[]> charList = new ArrayList<char[]>();
            
            // The first line is read and discarded.
            String line = reader.readLine();
            int cols = Integer.parseInt(reader.readLine());
            int rows = Integer.parseInt(reader.readLine());
            
            while(true)
            {
            	line = reader.readLine();
            	if(line == null)
            		break;
            	
            	Matcher m = _hexwordPattern.matcher(line);
            	if(m.matches())
            	{
            		list.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6), m.group(7)});
            	}
            	else
            	{
    				// Lines that are neither task lines nor exactly cols long are ignored. There
    				// must be at least rows grid lines for the fixed-letter pass at the end.
    				if(line.length() == cols)
    				{
    					charList.add(line.toCharArray());
    				}
            	}
            }
            
            HexwordItem[][] result = new HexwordItem[cols][rows];
            for(int i = 0; i < cols; i++)
            {
            	for(int j = 0; j < rows; j++)
            	{
            		result[i][j] = new HexwordItem();
            		result[i][j].x = i;
            		result[i][j].y = j;
            	}
            }
            
            for(String[] s : list)
            {
            	int x0 = Integer.parseInt(s[0]);
            	int y0 = Integer.parseInt(s[1]);
            	int arrow = Integer.parseInt(s[2]);
            	int nx = Integer.parseInt(s[3]);
            	int ny = Integer.parseInt(s[4]);
            	String task = s[5];
            	String name = s[6];
            	
            	// Task coordinates index the grid directly and must lie inside it.
            	HexwordItem hi = result[nx][ny];
            	hi.type = HexwordItemType.Task;
            	hi.task = name;
            	hi.arrow = arrow;
            	hi.starX = x0;
            	hi.startY = y0;
            	
            	// the six neighbours of the task cell, starting at its arrow direction
            	hi.childs = new ArrayList<HexwordItem>();
            	// Letter i of the task run goes to the neighbour in direction (arrow + i) mod 6,
            	// so the letters go round the task cell starting at its arrow. With arrow 4,
            	// letter 0 goes to direction 4 (nx, ny+1), letter 1 to direction 5, and letter 2
            	// to direction 0 (nx-1, ny). A neighbour off the grid is skipped but still uses up
            	// its letter. first is the neighbour in the arrow direction.
            	for(int i = 0; i < 6; i++)
            	{
                	int arrowi = arrow;
            		arrowi += i;
            		if(arrowi > 5)
            			arrowi -= 6;
              		if(arrowi == 0 && (nx - 1 >= 0))
               			// 0
               			{
               				HexwordItem child = result[nx - 1][ny];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               		}
               		else if(arrowi == 1 && (nx - 1 >= 0) && (ny - 1 >= 0))
               			// 1
               			{
               				HexwordItem child = result[nx - 1][ny - 1];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               			}
               			else if(arrowi == 2 && (ny - 1 >= 0))
               			// 2
               			{
               				HexwordItem child = result[nx][ny - 1];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               			}
               			else if(arrowi == 3 && (nx + 1 < cols))
               			// 3
               			{
               				HexwordItem child = result[nx + 1][ny];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               			}
               			else if(arrowi == 4 && (ny + 1 < rows))
               			// 4
               			{
               				HexwordItem child = result[nx][ny + 1];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               			}
               			else if(arrowi == 5 && (nx - 1 >= 0) && (ny + 1 < rows))
               			// 5
               			{
               				HexwordItem child = result[nx - 1][ny + 1];
               				child.taskChar = Character.toUpperCase(task.charAt(i));
               				child.type = HexwordItemType.Value;
               				hi.childs.add(child);
               				if(arrow == arrowi)
               					hi.first = child;
               			}
            	}
            }
            
            // A grid character other than '.' marks a cell shown from the start; its value is
            // copied from the letter a task gave it.
            for(int i = 0 ; i < cols; i++)
            {
            	for(int j = 0; j < rows; j++)
            	{
            		char c = charList.get(j)[i];
            		if(c != '.')
            		{
            			result[i][j].c = result[i][j].taskChar;
            			result[i][j].isFixed = true;
            		}
            	}
            }
            
            return result;
        }
        catch(IOException ex)
        {
        	DBUtil.postError(ex);
            return null;
        }
	}
	
	/**
	 * Reads a kakuro grid: one text line per row, with cells separated by single spaces. A cell
	 * containing a backslash is a clue, "." is an empty cell, and a digit is a given value. When a
	 * .answer file of comma-separated rows sits next to it, that file fills the answers. Returns
	 * items indexed [column][row], or null for an empty file or an IO error.
	 */
	public static KakuroItem[][] readKakuro(String appPath, String filePath, String filename)
	{
        try
        {
            InputStream inputStream = null;
            
            // A path starting with "dynamic:" is read through PuzzleWrapper.readStreamFile instead
            // of from disk, and the text is re-encoded in the default charset.
            if(appPath.startsWith("dynamic:"))
            {
            	String mbrs = PuzzleWrapper.readStreamFile(appPath);
            	inputStream = new ByteArrayInputStream(mbrs.getBytes(Charset.defaultCharset()));
            }
            else
            	inputStream = new FileInputStream(appPath + "/" + filename);
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            
            ArrayList<String[]> src = new ArrayList<String[]>();
            while(true)
            {
            	String line = reader.readLine();
            	if(line == null)
            		break;

            	src.add(line.split(" "));
            }
            reader.close();
            
            int rows = src.size();
            if(rows == 0)
            	return null;
            
            // The column count comes from the first line. Each later line fills as many columns as
            // it has cells, so no row may be longer than the first.
            int cols = src.get(0).length;
            
            KakuroItem[][] result = new KakuroItem[cols][rows];

            for(int j = 0; j < rows; j++)
            {
            	String[] line = src.get(j);
            	for(int i = 0; i < line.length; i++)
            	{
            		result[i][j] = new KakuroItem();
            		result[i][j].y = j;
            		result[i][j].x = i;
            		result[i][j].isTask = line[i].contains("\\");
            		if(!result[i][j].isTask &&
            			!line[i].equals("."))
            		{
            			result[i][j].c = line[i].charAt(0);
            			// A given digit sets c to its first character, and also stores it in chars
            			// at index digit-1 and in ic. For example, "7" puts '7' at chars[6].
            			result[i][j].ic = result[i][j].chars[Integer.parseInt(line[i]) - 1] = result[i][j].c;
            		}
            		
            		if(result[i][j].isTask)
            		{
            			if(line[i].equals("\\"))
            				continue;
            			
            			// "column\row" sums
            			String[] lines = line[i].split("\\\\");
            			if(lines.length >= 1)
            			{
            				if(!lines[0].equals(""))
	            				result[i][j].colSum = Integer.parseInt(lines[0]);
            			
	            			if(lines.length > 1 && !lines[1].equals(""))
	            				result[i][j].rowSum = Integer.parseInt(lines[1]);
            			}
            		}
            	}
            }
            
            // A labeled block, so that a missing answer file can leave with break and still return
            // the grid.
            May_Read_Answers:
            {
	            File lookForAnswer = new File(appPath + "/" + filename + ".answer");
	            if(!lookForAnswer.exists())
	            	break May_Read_Answers;
	
	            inputStream = new FileInputStream(appPath + "/" + filename + ".answer");
	            
	            reader = new BufferedReader(new InputStreamReader(inputStream));
	            
	            src.clear();
	            while(true)
	            {
	            	String line = reader.readLine();
	            	if(line == null)
	            		break;
	            		
	            	src.add(line.split(","));
	            }
	            reader.close();
	            
	            // Answer line i is grid row i, and its j-th comma field is column j; each field's
	            // first character becomes the answer. The file needs at least as many lines and
	            // fields as the grid has rows and columns.
	            for(int i = 0; i < result[0].length; i++)
	            {
	            	for(int j = 0; j < result.length; j++)
	            	{
	            		String answer = src.get(i)[j];
	            		result[j][i].answer = answer.charAt(0);
	            	}
	            }
            }
            
           return result;
        }
        catch(IOException ex)
        {
        	DBUtil.postError(ex);
            return null;
        }
	}
	
	/**
	 * Reads the attributes every element shares. Coordinates are parsed as floats and truncated,
	 * so "12.9" becomes 12. platform is an integer and visible a boolean; absent attributes keep
	 * their defaults.
	 */
	private static void readElementArrts(PageElement el, XmlPullParser in) throws IOException, XmlPullParserException
	{
		if(in.getAttributeValue(null, "x") != null)
			el.x = (int) Float.parseFloat(in.getAttributeValue(null, "x"));
		if(in.getAttributeValue(null, "y") != null)
			el.y = (int)Float.parseFloat(in.getAttributeValue(null, "y"));
		if(in.getAttributeValue(null, "width") != null)
			el.width = (int)Float.parseFloat(in.getAttributeValue(null, "width"));
		if(in.getAttributeValue(null, "height") != null)
			el.height = (int)Float.parseFloat(in.getAttributeValue(null, "height"));
		if(in.getAttributeValue(null, "id") != null)
			el.id = in.getAttributeValue(null, "id");
		if(in.getAttributeValue(null, "platform") != null)
			el.platform = Integer.parseInt(in.getAttributeValue(null, "platform"));
		if(in.getAttributeValue(null, "visible") != null)
			el.visible = Boolean.parseBoolean(in.getAttributeValue(null, "visible"));
		
		if(in.getAttributeValue(null, "lang") != null)
			el.language = in.getAttributeValue(null, "lang");
	}
	
	/**
	 * Reads an empty <fill> tag: its required colour plus the shared geometry.
	 */
	private static FillElement readFill(XmlPullParser parser) throws IOException, XmlPullParserException
	{
		FillElement fill = new FillElement();
	    parser.require(XmlPullParser.START_TAG, null, "fill");
		fill.color = new ElementColor(parser.getAttributeValue(null, "color"));
		readElementArrts(fill, parser);
		parser.nextTag();
	    parser.require(XmlPullParser.END_TAG, null, "fill");
		return fill;
	}
	
	/**
	 * Reads an empty <img> tag, turning src into a path under the magazine folder that
	 * magazineFilePath has checked.
	 */
	private static ImageElement readImg(String magazinePath, XmlPullParser parser) throws IOException, XmlPullParserException
	{
		ImageElement img = new ImageElement();
		parser.require(XmlPullParser.START_TAG, null, "img");
		img.src = magazineFilePath(magazinePath, parser.getAttributeValue(null, "src"));
		readElementArrts(img, parser);
		parser.nextTag();
	    parser.require(XmlPullParser.END_TAG, null, "img");
		return img;
	}
	
	// Builds the path of a magazine file and requires it to lie inside the data folder
	private static String magazineFilePath(String magazinePath, String name) throws IOException
	{
		// With DataPath "/d/" and folder "12", the name "a.png" gives "/d/12/a.png". A name such
		// as "../../x" resolves outside /d and throws IOException, which ends the whole magazine
		// parse in the loader's catch.
		String path = DataPath + magazinePath + "/" + name;
		if(DataPath != null)
		{
			String base = new File(DataPath).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if(!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator))
				throw new IOException("Magazine file path outside data folder: " + name);
		}
		return path;
	}
	
	/**
	 * If the next event is text, it is returned and the parser moves on to the closing tag.
	 * Otherwise the parser is already on the closing tag and "" is returned.
	 */
	private static String readText(XmlPullParser parser) throws IOException, XmlPullParserException 
	{
		String text = "";
		if (parser.next() == XmlPullParser.TEXT) 
		{
	        text = parser.getText();
	        parser.nextTag();
	    }
	    return text;
	}
	
	// Parses a float attribute that may use a comma as the decimal separator
	private static float parseFloatAttribute(XmlPullParser in, String name) {
		String value = in.getAttributeValue(null, name);
		String newValue = value.replace(",", ".");
		return Float.parseFloat(newValue);
	}
	
	/**
	 * Reads a <text> element. size and color are required; align, style and the other attributes
	 * are optional. The body text is then read by readText, and the parser ends on </text>.
	 */
	private static TextElement readTextElem(String magazinePath, XmlPullParser parser, Context context) throws IOException, XmlPullParserException 
	{
		TextElement text = new TextElement();
	    parser.require(XmlPullParser.START_TAG, null, "text");
		text.font = parser.getAttributeValue(null, "font");
		text.size = parseFloatAttribute(parser, "size");
		text.color = new ElementColor(parser.getAttributeValue(null, "color"));
		text.font = parser.getAttributeValue(null, "font");
		
		
		// align stays at the TextElement default unless it is center, right or justify (any case);
		// style works the same way for the typeface.
		if("center".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
			text.align = TextAlign.center;
		else if("right".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
			text.align = TextAlign.right;
		else if("justify".equalsIgnoreCase(parser.getAttributeValue(null, "align")))
			text.align = TextAlign.justify;
		
		if("bold".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
			text.typeface = Typeface.BOLD;
		else if("italic".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
			text.typeface = Typeface.ITALIC;
		else if("bold_italic".equalsIgnoreCase(parser.getAttributeValue(null, "style")))
			text.typeface = Typeface.BOLD_ITALIC;
		
		// typeface names a font file in the app assets, loaded here for this element.
		if(parser.getAttributeValue(null, "typeface") != null)
		{
			AssetManager amgr = context.getAssets();
			text.mTypefaceAsset = Typeface.createFromAsset(amgr, parser.getAttributeValue(null, "typeface"));
		}
		
		if(parser.getAttributeValue(null, "cols_count") != null)
			text.cols_count = Integer.parseInt(parser.getAttributeValue(null, "cols_count"));
		
		if(parser.getAttributeValue(null, "cols_margin") != null)
			text.cols_margin = Integer.parseInt(parser.getAttributeValue(null, "cols_margin"));
		
		// A blank hr_img is treated as absent; otherwise it is resolved inside the magazine folder
		// like img sources.
		if(parser.getAttributeValue(null, "hr_img") != null && parser.getAttributeValue(null, "hr_img").trim().length() > 0)
			text.hr_img = magazineFilePath(magazinePath, parser.getAttributeValue(null, "hr_img"));
		
		if(parser.getAttributeValue(null, "hr_margin") != null)
			text.hr_margin = new ElementMargin(parser.getAttributeValue(null, "hr_margin"));
		
		if(parser.getAttributeValue(null, "hr_width") != null)
			text.hr_width = Integer.parseInt(parser.getAttributeValue(null, "hr_width"));
		
		if(parser.getAttributeValue(null, "hr_height") != null)
			text.hr_height = Integer.parseInt(parser.getAttributeValue(null, "hr_height"));
		
		readElementArrts(text, parser);
		text.text = readText(parser);
		parser.require(XmlPullParser.END_TAG, null, "text");
		return text;
	}
	
	/**
	 * Reads one <page> into a Page, turning each known child tag into an element and skipping the
	 * rest. The parser finishes on </page>.
	 */
	private static Page readPageElement(String magazinePath, XmlPullParser parser, Context context) throws XmlPullParserException, IOException 
	{
		Page newPage = new Page();
	    parser.require(XmlPullParser.START_TAG, null, "page");
	    
	    while (parser.next() != XmlPullParser.END_TAG) 
	    {
        	if (parser.getEventType() != XmlPullParser.START_TAG) 
        	{
        		continue;
        	}
        	
        	PageElement el = null;
        	
        	String name = parser.getName();
            if (name.equals("text")) 
            {
            	el = readTextElem(magazinePath, parser, context);
            } 
            else if (name.equals("img")) 
            {
            	el = readImg(magazinePath, parser);
            }
            else if (name.equals("fill")) 
            {
            	el = readFill(parser);
            }
            else if (name.equals("object")) 
            {
            	el = readObject(parser);
            }
            else
            {
            	skip(parser);
            }

            // Elements with platform 0 or 1 are kept; any other platform value is dropped here.
            if(el != null && (el.platform == 0 || el.platform == 1))
            	newPage.elements.add(el);
        }  
	    
	    return newPage;
	}

	/**
	 * Skips the current start tag and everything inside it by counting nesting. For <a><b/></a>
	 * the depth goes 1, 2, 1, 0, and it stops on </a>. Calling it when not on a start tag throws
	 * IllegalStateException.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException 
	{
		if (parser.getEventType() != XmlPullParser.START_TAG) 
		{
			throw new IllegalStateException();
		}
	    int depth = 1;
	    while (depth != 0) 
	    {
	        switch (parser.next()) 
	        {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}
	
	/**
	 * Sends the score of one object on a new thread, so the caller does not block.
	 */
	public static void doSendScoreResult(final Magazine magazine, final PageObject object, final boolean showResult)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				postScoreResult(magazine, object);
			}
		}, "Do Send Score Thread").start();
	}
	
	/**
	 * Sends the pending score on a background thread, only if the player is signed in. The pending
	 * pair is cleared either way.
	 */
	public static void resendNotSigned()
	{
		if(toResendMag != null && toResendPo != null && Game.Instance.isSignedIn())
			doSendScoreResult(toResendMag, toResendPo, false);
		toResendMag = null;
		toResendPo = null;
	}
	
	/**
	 * Same as resendNotSigned, but sends on the calling thread.
	 */
	public static void resendScoreResult()
	{
		if(toResendMag != null && toResendPo != null && Game.Instance.isSignedIn())
			postScoreResult(toResendMag, toResendPo);
		toResendMag = null;
		toResendPo = null;
	}
	
	public static void postScoreResult(Magazine magazine, PageObject object)
	{
	}
	
	/**
	 * Asks the server for info with e=i plus version, language and a device token. The token
	 * encrypts Game.getHash() with a random number appended, so it differs on every call. Returns
	 * the trimmed reply, or "" when there is none.
	 */
	public static String getInfoString()
	{
		String deviceId = encrypt(Game.getHash() + "," + Math.random());
		
		String req = serverRequest(new String[]{"e", "v", "l", "d"}, new String[]{"i", Game.mVersion + "", Game.lang, deviceId }, Game.Instance);
		
		if(req != null)
		{
			try
			{
				if(req.length() > 0)
				{
					return req.trim();
				}
			}
			catch(Exception ex)
			{
			}
		}
		
		return "";
	};

	/**
	 * Uses the current server URL, a 5000 ms timeout and three attempts.
	 */
	public static String serverRequest(String[] params, String[] values, Context context)
	{
		return serverRequest(params, values, getDownloadUrl(context), 5000, context);
	};
	
	/**
	 * Three attempts.
	 */
	public static String serverRequest(String[] params, String[] values, String url, int timeoutConnection, Context context)
	{
		return serverRequest(params, values, url, timeoutConnection, context, 3);
	};
	
	/**
	 * POSTs the non-empty values as form fields to url and returns the body of a 200 reply.
	 * Returns "" without sending when offline, when interrupt_request is set, or when no attempts
	 * remain. Returns null when the server answers with another status. An exception waits 500 ms
	 * and retries with one attempt fewer, so retry_count 3 allows three tries in all.
	 */
	public static String serverRequest(String[] params, String[] values, final String url, int timeoutConnection, Context context, int retry_count)
	{
		try
		{
			if(!isOnline(context) || interrupt_request || retry_count <= 0)
			{ 
				return "";
			}
	
		    HttpClient client = new DefaultHttpClient();
		    HttpParams httpParams = client.getParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
		    HttpConnectionParams.setSoTimeout(httpParams, timeoutConnection);
		 
		    HttpPost request = new HttpPost(url);
		    
		    List<NameValuePair> nameValue = new ArrayList<NameValuePair>(2); 
		    
		    // v and l are always sent: Game.mVersion and Game.lang are added when the caller gave
		    // no non-empty value for them.
		    boolean hasV = false;
		    boolean hasL = false;
		    
		    
		    for(int i = 0; i < params.length; i++)
		    {
		    	// Null or empty values are dropped together with their names; params and values
		    	// must be the same length.
		    	if(values[i] != null && values[i].length() > 0)
		    	{
		    		if("v".equals(params[i]))
		    			hasV = true;
		    		if("l".equals(params[i]))
		    			hasL = true;
		    		
		    		nameValue.add(new BasicNameValuePair(params[i], values[i]));
		    	}
		    }
		    
		    if(!hasV)
		    	nameValue.add(new BasicNameValuePair("v", "" + Game.mVersion));
		    if(!hasL)
		    	nameValue.add(new BasicNameValuePair("l", "" + Game.lang));

		    
		    // Fields are sent URL-encoded in the request body in the order given, with any added v
		    // and l last.
		    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValue); 
		
		    request.setEntity(entity);
		    // The request is logged only while a debugger is attached.
		    if(Debug.isDebuggerConnected())
			    Log.i(Game.TAG, "request url " + request.getURI().toString() + ", " + (values.length > 0 ? values[0] : ""));
		    HttpResponse response = client.execute(request);
		
		    HttpEntity result = response.getEntity();
		    // The body is read before the status is checked, so it can be logged when the reply is
		    // not 200.
		    String string_result = getResponseBody(result);
		    
		    if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
		    {
				totalDownloaded += string_result.length();
				return string_result;
		    } 
		    else 
		    {
		        Log.e(Game.TAG, string_result);
		    }
		}
		catch(Exception ex)
		{
			// Only the final attempt logs at error level with the stack trace; earlier attempts
			// log at verbose level.
			if(retry_count == 1)
				Log.e(Game.TAG, ex.getMessage() + (values != null && values.length > 0 ? values[0] : ""), ex);
			else
				Log.v(Game.TAG, ex.getMessage() + (values != null && values.length > 0 ? values[0] : ""));
			
			try
			{
				Thread.sleep(500);
				return serverRequest(params, values, url, timeoutConnection, context, retry_count - 1);
			}
			catch(InterruptedException ex2)
			{
				
			}
		}
		return null;
	};
	
	// Runs the request on a worker thread and waits up to timeoutMsec for its result
	public static String serverRequestTimout(final String[] keys, final String[] vals, int timeoutMsec, final Context context, final String url, final int request_id)
	{
		try
		{
			if(!isOnline(context) || interrupt_request)
				return "";
			
			while(request_process)
				Thread.sleep(500);
			
			// Clears this id's slot, so the poll below cannot pick up an old result.
			request_result[request_id] = null;
			request_process = true;
			
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						HttpClient client = new DefaultHttpClient();
						HttpParams httpParams = client.getParams();
						HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
						HttpConnectionParams.setSoTimeout(httpParams, 10000);
						
						// A null url means the current server URL. The worker uses fixed 10 s
						// connect and read timeouts, regardless of timeoutMsec.
						HttpPost request = new HttpPost(url == null ? getDownloadUrl(context) : url);
						
						List<NameValuePair> nameValue = new ArrayList<NameValuePair>(2);
						for(int i = 0; i < keys.length; i++)
						{
							if(vals[i] != null && vals[i].length() > 0)
								nameValue.add(new BasicNameValuePair(keys[i], vals[i]));
						}
						
						request.setEntity(new UrlEncodedFormEntity(nameValue));
						HttpResponse response = client.execute(request);
						String string_result = getResponseBody(response.getEntity());
						
						if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
						{
							Log.e(Game.TAG, string_result);
							return;
						}
						
						totalDownloaded += string_result.length();
						request_result[request_id] = string_result;
					}
					catch(Exception ex)
					{
						Log.e(Game.TAG, ex.getMessage(), ex);
					}
					// The worker clears request_process when it finishes, whether it succeeded or
					// not.
					request_process = false;
				}
			}, "Server Request Thread").start();
			
			interrupt_request = false;
			// Polls every 50 ms for timeoutMsec/50 rounds (3000 ms gives 60 polls), stopping early
			// once the slot is filled or interrupt_request is set. A result arriving after the
			// timeout stays in its slot until the next call with the same id clears it.
			for(int i = 0; i < timeoutMsec / 50 && !interrupt_request && request_result[request_id] == null; i++)
				Thread.sleep(50);
			
			// request_process is cleared on return even if the worker is still running, so a
			// waiting call can start right away.
			request_process = false;
			return request_result[request_id];
		}
		catch(Exception ex)
		{
			Log.e(Game.TAG, ex.getMessage(), ex);
			return null;
		}
	}
	
	/**
	 * Reads the whole entity body as text, in the charset from its Content-Type or ISO-8859-1 when
	 * none is given. A null entity throws, a body with no content stream gives "", and the reader
	 * is closed even if reading fails.
	 */
	public static String getResponseBody(final HttpEntity entity) throws IOException, ParseException {

        if (entity == null) {
            throw new IllegalArgumentException("HTTP entity may not be null");
        }

        InputStream instream = entity.getContent();
        if (instream == null) {
            return "";
        }

        if (entity.getContentLength() > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(
                    "HTTP entity too large to be buffered in memory");
        }

        String charset = getContentCharSet(entity);
        if (charset == null) {
            charset = "ISO-8859-1";
        }

        Reader reader = new InputStreamReader(instream, charset);
        StringBuilder buffer = new StringBuilder();
        try {
            char[] tmp = new char[1024];
            int l;
            while((l = reader.read(tmp)) != -1) {
                buffer.append(tmp, 0, l);
            }
        } finally {
            reader.close();
        }

        return buffer.toString();
    }
	
	/**
	 * A null context falls back to Game.Instance; with neither, or with no connectivity service,
	 * it reports offline. Otherwise it returns true only when an active network exists and is
	 * connected.
	 */
	public static boolean isOnline(Context context)
	{
		if(context == null)
			context = Game.Instance;
		
		if(context == null)
			return false;
		
	    final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null) {
            return false;
        } else {
            final NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();

            return (netInfo != null && netInfo.isConnected());
        }
	};
	
	/**
	 * True when the Wi-Fi network reports itself connected.
	 */
	public static boolean isWiFiOnline(Context context)
	{
		boolean flag = false;    
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected())  
		{      
			flag = true;              
		}
		
		return flag;    
	};

	/**
	 * Checks by asking for the package's info; a NameNotFoundException means the package is not
	 * installed.
	 */
	public static boolean isPackageInstalled(String packagename, Context context)
	{
	    PackageManager pm = context.getPackageManager();
	    try 
	    {
	        pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
	        return true;
	    } 
	    catch (PackageManager.NameNotFoundException e)
	    {
	        return false;
	    }
	}
	
	/**
	 * Opens the store page for pname through a market: URI and remembers pname under 'lpack' in
	 * Game.pref.
	 */
	public static void showMarketPackage(String pname)
	{
		 Intent i = new Intent(Intent.ACTION_VIEW);
		 i.setData(Uri.parse("market://details?id=" + pname));
		 Game.Instance.startActivity(i);	 
		 
		 SharedPreferences.Editor editor = Game.pref.edit();
		 editor.putString("lpack", pname);
		 editor.apply();
	}
	
	/**
	 * Scans every installed application for an exact package name match.
	 */
	public boolean isPackageExisted(String targetPackage, Context context)
	{
	    List<ApplicationInfo> packages;
	    PackageManager pm;

	    pm = context.getPackageManager();
	    packages = pm.getInstalledApplications(0);
	    for (ApplicationInfo packageInfo : packages)
	    {
	        if(packageInfo.packageName.equals(targetPackage))
	            return true;
	    }
	    return false;
	}

	/**
	 * Reads a long stored encrypted under key. A missing key or a null pref gives def_value. A
	 * stored value that fails to decrypt or is not a number throws.
	 */
	public static long getCodedLong(SharedPreferences pref, String key, long def_value)
	{
		if(pref != null && pref.contains(key))
			return Long.parseLong(DBUtil.decrypt(pref.getString(key, null)));
		else
			return def_value;
	}

	/**
	 * Estimates free memory as the Java heap limit minus the heap in use minus the native heap
	 * allocated. With a 256 MB limit, 100 MB total, 20 MB free and 30 MB native, that is 256 - 80
	 * - 30 = 146 MB. Logs the value in megabytes when Game.isDebug is set.
	 */
	public static double getAvailableMemory() {
		double m_TotalMemory = Runtime.getRuntime().totalMemory();
		double m_FreeMemory = Runtime.getRuntime().freeMemory();
		double m_HeapMemory = Debug.getNativeHeapAllocatedSize();
		
		double ret = Runtime.getRuntime().maxMemory() - (m_TotalMemory - m_FreeMemory) - m_HeapMemory;

		if(Game.isDebug)
			Log.v(Game.TAG, "Available Memory: " + (ret / 1E6));
		
		return ret;
	}
	
}
