/*
 * Keeps a per-language local store of puzzle magazines under .data/<lang>/ in line with a download
 * server, and runs as a background service. onHandleIntent takes requests by their data string
 * ("shop", "shop_<n>", "magazine") on a new thread and runs checkUpdate2, checkChampionshipUpdate
 * or downloadMagazine, then reports the outcome by local broadcast. onCreate starts a timer thread
 * that wakes every minute to run background checks while Game.Instance is null, count down the
 * coin timer and post notifications. Archives are fetched by downloadFile into the language folder
 * as .zip files, then unzipFiles and processZip unpack them, and preference keys such as
 * synch_version_<lang> record which server version the local copy has reached. The static fields
 * lang, interrupt, downloadDone, content_length and bytes_done are shared by the download loops,
 * their helper threads and ToolWait progress, so lang must be set before any path or request is
 * built.
 */
package com.obnevo.puzzlefeedblind.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnevo.puzzlefeedblind.Championship;
import com.obnevo.puzzlefeedblind.Constants;
import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.ToolWait;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("deprecation")
public class DownloadService extends IntentService {

	/**
	 * Ends the timer thread's loop when set by onDestroy, and makes tryDownloadFile stop retrying;
	 * onCreate clears it.
	 */
	private static boolean interrupted = false;
	/**
	 * Checked on every chunk by downloadFile and downloadFileSilent, which abort and delete the
	 * partial file when it is true; downloadFile clears it before each transfer.
	 */
	public static boolean interrupt = false;
	private NotificationCompat.Builder mNotifyBuilder;
	/**
	 * Timer thread started in onCreate and interrupted in onDestroy to wake it from its sleep.
	 */
	public Thread tTimeChecker;
	/**
	 * Static, so shared by every download: the disconnect watcher and the progress notification
	 * thread in downloadFile both loop until it becomes true.
	 */
	private static boolean downloadDone;
	/**
	 * Holds the size reported by the current response; HttpURLConnection gives -1 when the server
	 * sends no length, and the notification thread then shows no progress.
	 */
	private static int content_length;
	private static int bytes_done; 
	
	/**
	 * Counts timer ticks that found coin time left; every fifth such tick may trigger a cloud
	 * save.
	 */
	private int time_mod = 0;
	
	/**
	 * Language code used in every data path and in preference keys such as synch_version_<lang>;
	 * the timer thread and onHandleIntent set it from Game.getLang before they start work.
	 */
	public static String lang;
	
	/**
	 * Sleep period of the timer thread in milliseconds, so its checks run about once a minute.
	 */
	public static final int WAIT_TIME = 60000;
	/**
	 * Formats a size in megabytes with two decimals, e.g. 2,500,000 bytes → 2.5 → "2.50".
	 */
	public static DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * A deadline on the elapsedRealtime clock, not the time of the last check: the timer runs a
	 * background check once the clock passes it, then moves it two hours ahead.
	 */
	public long lastUpdateCheck = SystemClock.elapsedRealtime()+(30*60*1000+30*60*1000); // first background check after 1 hour
	public long lastUpdateChampNotify = SystemClock.elapsedRealtime()+(30*60*1000); // 30 minutes from start
	/**
	 * Id used only by notifyUser; the other notifications here post under id 0, so the two kinds
	 * don't replace each other.
	 */
	private int NOTIFY_ID = 1999;
	
	/**
	 * Returned from onBind; a bound client calls getService to reach this instance and call its
	 * public methods directly.
	 */
	private final LocalBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public DownloadService getService() {
            return DownloadService.this;
        }
	}
 
	/**
	 * The name handed to IntentService becomes the name of its worker thread.
	 */
	public DownloadService() {
		super("Default BG Service");
		Log.v(Game.TAG, "Download Service Started");
	}
	
	public DownloadService(String name) {
		super(name);
	}

	/**
	 * Resolves both paths to canonical form (so ".." segments and links are resolved) and accepts
	 * the target only if it equals the folder or lies beneath it. The separator is appended before
	 * the prefix test so that a folder "/d/en" does not accept "/d/en2/x".
	 */
	private static boolean isWithinFolder(String folder, File target) throws IOException {
		String base = new File(folder).getCanonicalPath();
		String path = target.getCanonicalPath();
		return path.equals(base) || path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Joins parent and dir with no separator, so parent must already end with one; mkdirs also
	 * creates missing ancestors, and its result is ignored.
	 */
	public static void _dirChecker(String parent, String dir) { 
	    
	    File f = new File(parent+dir);
	    
	    if(!f.isDirectory()) {
	        f.mkdirs();
	    }        
	}
	/**
	 * Sends a "cnote" request with the encrypted local hash and a 5-second timeout to the
	 * championship download address, and turns a known reply code into a notification under id 0
	 * that opens Game and cancels itself on tap.
	 */
	private void checkChampionshipNotify(Context context) {
		// check server
		String result = null;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		String lhash = pref.getString("lhash", "");
		
		String temp = lhash+","+Math.random();
		
		result = DBUtil.serverRequestTimout(new String[] { "e", "l", "d", "v" }, 
				new String[] { "cnote", lang, DBUtil.encrypt(temp), ""+Game.mVersion }, 
				5000,
				context, Championship.getDownloadUrl(context),
				1);
		
		String message = null;
		
		// Only the replies "1" to "4" set a message; null or any other reply leaves it null and
		// nothing is posted.
		if("1".equals(result)) 
			message = context.getResources().getString(R.string.info);
		else if("2".equals(result)) 
			message = context.getResources().getString(R.string.info);
		else if("3".equals(result)) 
			message = context.getResources().getString(R.string.info);
		else if("4".equals(result)) 
			message = context.getResources().getString(R.string.info);
		
		if(message != null) {
			NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
			mBuilder.setContentText(message).setSmallIcon(R.mipmap.ic_launcher)
			.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
			
			if(Settings.LIGHT_IN_NOTIFY)
				mBuilder.setLights(Color.BLUE, 1000, 1000);
			
			// FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
			// intent's extras instead of a new one being created.
			Intent intent = new Intent(this, Game.class);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
					PendingIntent.FLAG_UPDATE_CURRENT | Tools.pendindIntentImmutableFlag());
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setAutoCancel(true);
			mBuilder.setVibrate(new long[] { 100, 200, 300 });
			
			mNotifyMgr.notify(0, mBuilder.build());
		}
	}

	/**
	 * Retries cover downloads listed in *.patch files in folderName. Each line names a path whose
	 * first segment is a magazine folder; lines for magazines already holding magazine.info are
	 * dropped, the others are fetched with the "cvr" request. Lines whose download fails are
	 * written to "<patch>_p", which then takes the patch file's name so a later call retries only
	 * them; a patch with no failures is deleted.
	 */
	private void checkForPatches(String folderName) {
		File[] patches = (new File(folderName)).listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().endsWith(".patch");
			}
		});
		
		// Orders by the number before the first dot, so "2.patch" runs before "10.patch"; a name
		// without a numeric prefix makes the comparison return 0.
		if(patches != null && patches.length > 1)
			Arrays.sort(patches, new Comparator<File>() {
	
				@Override
				public int compare(File arg0, File arg1) {
					try {
						int i0 = Integer.parseInt(arg0.getName().split("\\.")[0]);
						int i1 = Integer.parseInt(arg1.getName().split("\\.")[0]);
						return i0 - i1;
					} catch (Exception e) {
						
					}
					return 0;
				}
				
			});
		
		String temp;
		
		if(patches != null) {
			for(File patch: patches) {
				try {
					// Patch files last modified more than 86,400,000 ms (24 hours) ago are deleted
					// without being processed.
					if(System.currentTimeMillis() - patch.lastModified() > 24*60*60*1000) {
						patch.delete();
						continue;
					}
					
					FileInputStream fis = new FileInputStream(patch);
					BufferedReader br = new BufferedReader(new InputStreamReader(fis));
					
					temp = patch.getAbsoluteFile()+"_p";
					
					BufferedWriter newList = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp)));
					String magName, line;
					boolean needRepeat = false;
					
					ArrayList<String> acceptedMagazines = new ArrayList<String>();
					ArrayList<String> rejectedMagazines = new ArrayList<String>();
					
					// A magazine goes on the accepted list the first time its folder is found with
					// magazine.info, and all its lines are then skipped; otherwise it goes on the
					// rejected list and each of its lines is downloaded. Example: lines "12/a",
					// "12/b", "15/c" with only 12 present → both 12 lines skipped, "15/c"
					// downloaded.
					while((line = br.readLine()) != null) {
						if(line.length() > 0) {
							magName = line.split("/")[0]; 
							if(acceptedMagazines.contains(magName)) {
								continue;
							} else if(rejectedMagazines.contains(magName)) {
								// do nothing
							} else if(new File(folderName+"/"+magName+"/magazine.info").exists()) {
								acceptedMagazines.add(magName);
								continue;
							} else
								rejectedMagazines.add(magName);
							
							if(DBUtil.downloadMagazineSource(DBUtil.getDownloadUrl(getApplicationContext())+"e=cvr&c="+line.trim(),
									line.trim(), getApplicationContext()) == false) {
								newList.write(line.trim()+"\r\n");
								needRepeat = true;
							} 
						}
					}
					
					rejectedMagazines.clear();
					acceptedMagazines.clear();
					
					br.close();
					newList.close();
					fis.close();
					
					// The original is removed before the rename so that renameTo finds its target
					// name free.
					patch.delete();
					
					File newFile = new File(temp);
					
					// needRepeat is true only if at least one download failed, so only failed
					// lines survive into the new patch file.
					if(needRepeat) {
						newFile.renameTo(patch.getAbsoluteFile());
					} else {
						newFile.delete();
					}
					
				} catch (Exception e) {
					Log.e(Game.TAG, e.getMessage(), e);
				}
			}
		}
		
	}

	/**
	 * Picks the server base address and stores it under "current_url". The answer comes from the
	 * remote config value "server_ip" if non-empty, else from a small text file fetched over HTTP,
	 * else from a "v" request sent to the primary and then each backup address in turn. Any
	 * exception leaves the stored value unchanged.
	 */
	private void checkServerUrl(Context context) {
		/* check url
		 * 		return 0 / none - use primary url
		 * 		return 1 - use backup url 1
		 * 		return 2 - use backup url 2
		 * 		else - new url
		 */
		try {
			String result = null;
			String newUrl = DBUtil.mDownloadURL;
			
			String rmtConf = null;
			
			if(Game.mFirebaseRemoteConfig != null) {
				rmtConf= Game.mFirebaseRemoteConfig.getString("server_ip");
			} 
			
			String[] urls = new String[]{DBUtil.mDownloadURL, DBUtil.mDownloadBackupURL_1, DBUtil.mDownloadBackupURL_2};
			// Each pass re-reads the remote config or text file before asking urls[i]; the
			// labelled break ends the search at the first non-empty answer, and if all three stay
			// empty newUrl keeps the primary address.
			foo:
			for(int i=0; i < urls.length; i++) {
				if(rmtConf != null && rmtConf.length() > 0) {
					result = rmtConf;
				} else
					result = downloadTxtFile("http://storage.googleapis.com/pshop/srv.txt", context);
				if(result == null || result.length() == 0) {
					result = DBUtil.serverRequestTimout(new String[] { "e", "l", "p", "v" }, 
							new String[] { "v", Game.lang, "a", ""+Game.mVersion }, 
							3000, 
							context, 
							urls[i],
							2);
				}
				if(result != null && result.length() > 0) {
					if("0".equals(result)) {
						newUrl = DBUtil.mDownloadURL;
					} else if("1".equals(result)) {
						newUrl = DBUtil.mDownloadBackupURL_1;
					} else if("2".equals(result)) {
						newUrl = DBUtil.mDownloadBackupURL_2;
					} else if(result.startsWith("http")) {
						newUrl = result;
					} else
						newUrl = DBUtil.mDownloadURL;
					break foo;
				}
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			// Written only when it differs, ignoring case, from the stored value, whose default is
			// the primary address.
			if(pref.getString("current_url", DBUtil.mDownloadURL).equalsIgnoreCase(newUrl) == false) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("current_url", newUrl);
				editor.apply();
			}
		} catch (Exception e) {
			
		}
	}
	/**
	 * Reads the whole response into memory with a 3-second connect timeout. Returns null when
	 * offline, when interrupt_request is set, or on any exception, which includes HTTP error
	 * statuses because getInputStream throws for them.
	 */
	public static byte[] downloadBinFile(String fileAddress, Context context) {
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;

		try {
			if (isOnline(context) == false || DBUtil.interrupt_request == true)
				return null;

			URL url = new URL(fileAddress);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(3000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			inputStream = urlConnection.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				baos.write(buffer, 0, bufferLength);
			}
			
			return baos.toByteArray();
		} catch (Exception e) {
			System.out.println();
		}
		return null;
	}
	
	/**
	 * Decodes a downloaded blob into a map from entry name to text. The output buffer is the
	 * header bytes followed by the payload reversed and bit-inverted: data {0x01, 0xF0} becomes
	 * {…header, 0x0F, 0xFE}. A first pass walks every entry, a second reads each non-directory
	 * entry; any failure outside a single entry returns null, and a repeated entry name keeps the
	 * last content.
	 */
	public static HashMap<String, String> openBinMemoryStream(Context context, byte[] data) {
		try {
			// restore the zip header and undo the reversed, inverted payload
			byte[] mem = new byte[data.length + header.length]; 
			// The new array is zero-filled, so adding each header byte copies it.
			for(int i=0; i < header.length; i++) 
				mem[i] += header[i];
			for(int i=0; i < data.length; i++) 
				mem[i+header.length] = (byte) (~data[data.length - i - 1]); 
			
			final ByteArrayInputStream bais = new ByteArrayInputStream(mem);
			final BufferedInputStream bstream = new BufferedInputStream(bais);

			final ZipInputStream zipstream = new ZipInputStream(bstream);
			// The empty loop only reads entry headers; a corrupt stream throws here and the method
			// returns null before anything is collected.
			for(ZipEntry entry = null; (entry = zipstream.getNextEntry()) != null;); // check
			zipstream.close();
			
			// for real reading
			HashMap<String, String> resMap = new HashMap<String, String>();
			final ByteArrayInputStream bais1 = new ByteArrayInputStream(mem);
			final ZipInputStream ris = new ZipInputStream(bais1);
			ZipEntry entry;

			byte buffer[] = new byte[1024];
			while ((entry = ris.getNextEntry()) != null) {
				if (!entry.isDirectory()) {
					String file = entry.getName();
					try {
						final ByteArrayOutputStream baos = new ByteArrayOutputStream();
						final BufferedOutputStream dest = new BufferedOutputStream(baos);
						int count;
						while ((count = ris.read(buffer, 0, buffer.length)) != -1) {
							dest.write(buffer, 0, count);
						}
						ris.closeEntry();
						dest.close();
						// The bytes are turned into text with the platform default charset.
						resMap.put(file, new String(baos.toByteArray()));
					} catch (final IOException e) {
						Log.e(Game.TAG, e.getMessage(), e);
					}
				}
			}

			ris.close();
			return resMap;
			
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Static download without notifications, helper threads or retries, writing to
	 * .data/<lang>/<fileName>. It resets the shared byte counters and, when weight > 0, drives
	 * ToolWait's percent. Returns true only when the stream ended and at least one byte arrived;
	 * on interrupt or exception a partly written file is deleted, and a failure before the file is
	 * opened leaves nothing behind.
	 */
	public static boolean downloadFileSilent(String fileAddress,
			String fileName, Context context, int weight) {
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		FileOutputStream fos = null;
		String localName = null;

		try {
			if (isOnline(context) == false || DBUtil.interrupt_request == true)
				return false;

			URL url = new URL(fileAddress);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			localName = DBUtil.appFolder(context) + File.separator
					+ ".data/"+lang+"/" + fileName;

			fos = new FileOutputStream(localName);

			inputStream = urlConnection.getInputStream();
			content_length = 0;
			bytes_done = 0;

			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			content_length = urlConnection.getContentLength();

			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, bufferLength);

				bytes_done += bufferLength;
				if(weight > 0) {
					// weight divides the share of the bar: with weight 2, 500,000 of 1,000,000
					// bytes gives 500000·100/1000000/2 + 0.5 = 25.5 → 25, so the download fills
					// 0–50%.
					ToolWait.setPercent((int)(bytes_done*100f/content_length/weight+0.50f));
				}
				if (interrupt || DBUtil.interrupt_request) {
					fos.close();
					new File(localName).delete();
					return false;
				}
			}

			fos.close();
			return bytes_done > 0;
		} catch (Exception e) {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ex) {
				}
				new File(localName).delete();
			}
		}
		return false;
	}
	
	/**
	 * Makes up to two download attempts 500 ms apart: a failed download continues the loop, while
	 * success or an exception reaches the break. On success the archive is unpacked with progress
	 * from 50 to 100 and true is returned.
	 */
	public static boolean downloadMagazineBackground(Context context, int id) {
		if(isOnline(context) == false)
			return false;
		boolean result = false;
		
		for(int i=0;i<2; i++) {
			try {
				if(downloadFileSilent(DBUtil.getDownloadUrl(context)+"e=dm&l="+lang+"&f="+id+"&h="+Game.getHash(), 
						id+".zip", context, 2) == false) {
						Thread.sleep(500);
					continue;
				}

				// unzipFiles extracts every .zip in the language folder, not only <id>.zip, into
				// the folder named after the id, and deletes them all afterwards.
				unzipFiles(context, false, ""+id, 50, 50);
				String dataDir = DBUtil.appFolder(context) + File.separator;
				// With setnew false no magazine.xml was renamed, so this only removes a
				// magazine.info shipped in the archive; checkForPatches and processZipSynchronize
				// test for this file.
				File tmp = new File(dataDir + ".data/"+lang+"/"+id+"/magazine.info");
				if(tmp.exists()) tmp.delete();
				
				ToolWait.setText(null);
				result = true;
			} catch (Exception e) {

			}
			break;
		}
		
		return result;
	}	
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Prefix bytes that openBinMemoryStream writes ahead of the decoded payload.
	 */
	private static byte[] header = new byte[] { 0x50, 0x4b, 0x03, 0x04, 0x14, 0x00, 0x02, 0x00 };

	
	/**
	 * Posts a notification that opens Game, under NOTIFY_ID with auto-cancel; the timer thread
	 * calls it when the coin countdown has gone negative and no Game instance exists.
	 */
	private void notifyUser(Context context) {
		final NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		String NOTIFICATION_CHANNEL_ID = "com.crosswordshop2.channel_alert_manager_01";
		
		// From API 26 a notification needs a channel, and creating one again with the same id does
		// not duplicate it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel;
			CharSequence name = "Background Service Notification Channel 01";
			int importance = NotificationManager.IMPORTANCE_DEFAULT;
			mChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
			    mChannel.setLightColor(Color.YELLOW);
			    mChannel.setShowBadge(true);
			    mChannel.setVibrationPattern(new long[]{ 100, 200, 300});
			    mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			// Create a channel
			if(mNotifyMgr != null)
				mNotifyMgr.createNotificationChannel(mChannel);
		}
		// FLAG_ACTIVITY_NEW_TASK is required to start an activity from a non-activity context such
		// as this service.
		Intent notificationIntent = new Intent(context, Game.class);
		// started from a service, so a new task is required
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, Tools.pendindIntentImmutableFlag());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mNotifyBuilder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			mNotifyBuilder = new NotificationCompat.Builder(context);
		}

		mNotifyBuilder.setContentTitle(context.getString(R.string.app_name))
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
				.setSmallIcon(R.drawable.icn_coin)
				.setContentIntent(intent)
				.setContentText(context.getString(R.string.info))
				.setTicker(context.getString(R.string.app_name));

		mNotifyBuilder.setStyle(new NotificationCompat.BigTextStyle()
				.bigText(context.getString(R.string.info)));
		mNotifyBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
		
		// Below API 26 the older getNotification call builds it; from 26 on, build() uses the
		// channel id set above.
		Notification note = Build.VERSION.SDK_INT < Build.VERSION_CODES.O? mNotifyBuilder.getNotification():mNotifyBuilder.build();
		note.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotifyMgr.notify(NOTIFY_ID, note);
	}
	
	/**
	 * Compares the server's championship version ("champsync") with chmp_synch_version_<lang> and
	 * needs Game.Instance. A gap of 1–9 versions is fetched increment by increment, while a local
	 * version of 0 or a gap of 10 or more fetches the full archive "f=0". On success everything is
	 * unpacked, the new version is stored and a thread later merges the full archive; on failure
	 * every .zip in the folder is deleted and false is returned.
	 */
	public boolean checkChampionshipUpdate(final Context context) {
		boolean result = true;
			if (!isOnline(getApplicationContext()))
			return false;

		if(Game.Instance == null)
			return false;
		
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		DBUtil.interrupt_request = false;

		String res;

		// find max local synch version
		int lastSynchVersion = Integer.parseInt(pref.getString("chmp_synch_version_"+lang, "0"));

		String dataDir = DBUtil.appFolder(context)+File.separator+".data/" + lang;
		String hash = DBUtil.encrypt(","+pref.getString("lhash", "") + "," + Game.mCurrentPlayerID);
		res = DBUtil.serverRequestTimout(new String[] { "e", "l", "d", "v" }, 
				new String[] { "champsync", lang, hash, ""+Game.mVersion }, 
				15000, 
				context, null,
				1);
		
		int curServerVersion = -1;
		
		// Only replies of 1 to 9 characters are parsed, so at most "999999999"; anything else
		// leaves the version at -1.
		if (res != null && res.length() < 10 && res.length() > 0)
			try {
				curServerVersion = Integer.parseInt(res.trim());
			} catch (NumberFormatException e) {
				// an error text is no version: it stays -1, no update
			}
		Log.v(Game.TAG, "Check champ update: "+ curServerVersion+","+lastSynchVersion);
		// A server version below the local one lowers the local value first, e.g. local 12, server
		// 9 → local becomes 9, and the equal case below then applies.
		if (curServerVersion >= 0 && curServerVersion < lastSynchVersion) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("chmp_synch_version_"+lang, "" + curServerVersion);
			editor.apply();
			lastSynchVersion = curServerVersion;
		}
		// A version of 0 or -1 means no usable answer and ends with false.
		if (curServerVersion <= 0) {
			result = false;
		} else if (curServerVersion == lastSynchVersion) {
			// no update required
			resetToolWait();
		} else if (curServerVersion > lastSynchVersion) {
			// update due
			
			Log.v(Game.TAG, "Download champs update: "+ res);
			
			boolean success = false;
			
			int synch = 0;
			int updatesCount = curServerVersion - lastSynchVersion;
			
			// Example: local 5, server 8 → updatesCount 3, so 6.zip, 7.zip and 8.zip are fetched
			// with weight 3, each filling a third of the bar; every one must succeed.
			if(lastSynchVersion == 0)  {
				success = downloadFile(DBUtil.getDownloadUrl(context)
						+ "e=dlchamp&l="+lang+"&f=0&v="+ Game.mVersion, "0.zip", context, 1);
			} else if (updatesCount < 10) {
				int currentSynchVersion;
				for (int i = 0; i < updatesCount; i++) {
					currentSynchVersion = lastSynchVersion + i + 1;

					if (tryDownloadFile(
							DBUtil.getDownloadUrl(context)+"e=dlchamp&l="+lang+"&f="+currentSynchVersion+"&v="+Game.mVersion,
							currentSynchVersion + ".zip", context, updatesCount) == false) { 
						success = false;
						break;
					}
					synch++; 
				}
				if(synch == updatesCount) success = true;
			} else
				success = downloadFile(DBUtil.getDownloadUrl(context)
						+ "e=dlchamp&l="+lang+"&f=0&v="+ Game.mVersion, "0.zip", context, 1);

			if(success) {
				Log.v(Game.TAG, "Download champs update done, "+
						"start unzip");
				// An empty dir unpacks paths relative to the language folder; weight 0 means no
				// progress updates.
				unzipFiles(context, true, "", 0, 0);
				Log.v(Game.TAG, "Unzip champs  update done");
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("chmp_synch_version_"+lang, "" + curServerVersion);
				editor.apply();
			}
			else { 
				// if error - clear all archieves
				File[] fl = (new File(dataDir)).listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".zip");
					}
				});
				if(fl != null)
					for(File f: fl) {
						f.delete();
					}
				result =  false;
			}
			
			// try to download all archive
			if(success && updatesCount != 0) {
				// Runs after this method has returned: it fetches the full archive as 0.zip and
				// hands it to processZipSynchronize, which adds missing magazines and deletes the
				// file.
				final int synch_version = curServerVersion;
				new Thread(new Runnable() {
	
					@Override
					public void run() {
						try {
 
							boolean res = downloadFile(
									DBUtil.getDownloadUrl(context)+"e=dlchamp&l="+lang+"&f=0&v="+Game.mVersion, 
									"0.zip", context,1);
							
							boolean update = false;
							if(res) {
								update = processZipSynchronize(context, "0.zip");
								if(update) Thread.sleep(2000);
							} else {
								SharedPreferences.Editor editor = Game.pref.edit();
								// If the full archive can't be fetched, the stored version drops
								// to one below the server's, so the next check finds an update due
								// again.
								editor.putString("chmp_synch_version_"+lang, "" + (synch_version - 1));
								editor.apply();
							}
							
							// refresh data
							if(update && Game.Instance != null && Game.mMagazineUI != null) {
								Game.mMagazineUI.mShopView.updateBooks();
							}
							
						} catch (Exception e) {
							Log.e(Game.TAG, e.getMessage(), e);
						}
					}
				}, "Full champ synch thread").start();
				
			}
		} else {
			if(lastSynchVersion > curServerVersion) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("chmp_synch_version_"+lang, "" + curServerVersion);
				editor.apply();
			}
			
			result = false;
		}
		return result;
	}
	/**
	 * Older protocol: a "sync" request with the local version, language and encrypted account name
	 * plus lhash. "0" means up to date. Any other non-empty reply reads "version,id,id,…": each id
	 * is fetched as <id>.zip, all archives are unpacked, flagged magazines are removed, and the
	 * version is stored only if every download worked. No reply shows a toast and returns false.
	 */
	public boolean checkUpdate(final Context context) {
		if (!isOnline(getApplicationContext()))
			return false;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		DBUtil.interrupt_request = false;

		String res;

		// find max local synch version
		String str_synch_version = pref.getString("synch_version_"+lang, "0");

		if (Game.Instance != null) {
			ToolWait.setText(Game.r.getString(R.string.check_updates));
			ToolWait.showSkipButton();
			checkServerUrl(getApplicationContext());
		}

		String dataDir = DBUtil.appFolder(context)+File.separator+".data/" + lang;
		File dataFolder = new File(dataDir);
		File[] subDir = dataFolder.listFiles();
		// A missing or empty data folder, or a stored version that is empty or longer than 9
		// characters, forces version "0" and so a full sync; load_err is cleared at the same time.
		if(subDir == null || subDir.length == 0 || str_synch_version == null || str_synch_version.length() == 0 || str_synch_version.length() > 9) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("load_err");
			editor.apply();
			
			str_synch_version = "0";
		}
		
		long time = System.currentTimeMillis();

		String albName = pref.getString("aname", "");
		// The account e-mail is stored once under "aname", prefixed "al_" for alpha builds; this
		// first request sends the bare e-mail, later ones the stored value.
		if (Game.Instance != null && Game.Instance.googleAccount != null
				&& albName.length() == 0) {
			try {
				albName = Game.Instance.googleAccount.getEmail();
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("aname", (Game.ALPHA_RELEASE?"al_":"")+albName);
				editor.apply();
				
				pref.edit();
			} catch (Exception e) {
				
			}
		}
		String hash = DBUtil.encrypt(albName+","+pref.getString("lhash", ""));
		res = DBUtil.serverRequestTimout(new String[] { "e", "v", "l", "d" }, 
				new String[] { "sync", str_synch_version, lang, hash }, 
				15000, context, null,
				1);
		time = System.currentTimeMillis() - time;
		if(Game.Instance != null) Game.Instance.measureTime("Timing", time, "Request Update Time");
		
		if(res != null && res.length() > 0) {
			// Any reply passes pending score work on to ResponseReceiver.postponeScoreResult.
			ResponseReceiver.postponeScoreResult(context, pref);
		}
		
		if("0".equalsIgnoreCase(res)) {
			resetToolWait();
			return true;
		}
		
		if (res != null && res.length() > 0) {
			// update due
			Log.v(Game.TAG, "Download update: "+ res);
			// Example: "57,101,102" → 101.zip and 102.zip are fetched and, if both arrive, "57" is
			// stored.
			String[] arr = res.split(",");
			
			boolean allDownloaded = true;
			for (int i = 1; i < arr.length; i++) {
				if(!downloadFile(DBUtil.getDownloadUrl(context)+"e=dl&l="+lang+"&f="+arr[i], arr[i] + ".zip", context,1))
					allDownloaded = false;
			}
			
			Log.v(Game.TAG, "Download update done, "+
					"start unzip");
			
			unzipFiles(context, true, "", 0, 0);
			
			Log.v(Game.TAG, "Unzip update done");
			
			// check removal of magazines;
			if(subDir != null) {
				// subDir was listed before the download, so only folders that existed then are
				// checked for a del.info marker.
				for(File magDir: subDir) {
					if((new File(magDir.getAbsolutePath()+File.separator+"del"+".info")).exists()) {
						DBUtil.deleteRecursive(magDir);
						Log.v(Game.TAG, "Remove magazine:  "+ magDir+" remotely");
					}
				}
			}
						
			if(allDownloaded && arr[0] != null && arr[0].length() > 0) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("synch_version_"+lang, arr[0]);
				editor.apply();
			}
			
			resetToolWait();
			
			return true;
		} else {
			// no update required
			if(Game.Instance != null) {
				Game.Instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String toast =  
								context.getResources().getString(R.string.app_name)+": "+
								context.getResources().getString(R.string.cant_connect);
						Toast.makeText(context, toast,
								Toast.LENGTH_LONG).show();
					}
				});
			}
			
			resetToolWait();
			return false;
		}

	}
	
	/**
	 * Main sync. checkAll is sent as k=1 or 0. With download false it only reports an update
	 * through a notification. A config above 0 fetches the archive "-<config>" even when versions
	 * match. It returns true when up to date or updated, false offline, on a bad reply or on a
	 * failed download; one that can't reach the server also shows a toast.
	 */
	public boolean checkUpdate2(final Context context, boolean checkAll, boolean download, final int config) {
		boolean result = true;

		if (!isOnline(getApplicationContext())) {
			resetToolWait();
			return false;
		}

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());

		DBUtil.interrupt_request = false;

		// find max local synch version
		String str_synch_version = pref.getString("synch_version_"+lang, "0");
		
		int lastSynchVersion = 0;
		
		try {
			lastSynchVersion = Integer.parseInt(str_synch_version);
		} catch (Exception e) {
			// nothing to do 
		} 
		
		boolean closeThread = false;
		
		// processZip sets load_err when extracting 0.zip fails; here it forces version 0 so the
		// full archive is fetched again.
		if(pref.getBoolean("load_err", false))
			closeThread = true;
				
		if (Game.Instance != null && Game.r != null) {
			ToolWait.setText(Game.r.getString(R.string.check_updates));
			ToolWait.showSkipButton();
			checkServerUrl(getApplicationContext());
		}

		String dataDir = DBUtil.appFolder(context)+File.separator+".data/" + lang;
		File dataFolder = new File(dataDir);
		File[] subDir = dataFolder.listFiles();
		if(subDir == null || subDir.length == 0 || closeThread) {
			
			SharedPreferences.Editor editor = pref.edit();
			editor.remove("load_err");
			editor.apply();
			
			str_synch_version = "0";
			lastSynchVersion = 0;
		}

		String hash = DBUtil.encrypt(","+pref.getString("lhash", "")+ "," + Game.mCurrentPlayerID);
		String res = DBUtil.serverRequestTimout(new String[] { "e", "l", "d", "k", "v" }, 
				new String[] { "sync2", lang, hash, checkAll?"1":"0", ""+Game.mVersion }, 
				15000, 
				context, null,
				1);
		
		int curServerVersion = -1;
		
		// A reply over 20 characters is taken as an error text: it shows the cant_connect toast
		// and is then treated as no reply.
		if(res != null && res.length() > 20) {
			if(Game.Instance != null) {
				Game.Instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String toast = context.getResources().getString(R.string.app_name)+": "+
								context.getResources().getString(R.string.cant_connect);
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
					}
				});
			}
			res = null;
		}
		
		if(res != null && res.length() > 0) {
			ResponseReceiver.postponeScoreResult(context, pref);
			try {
				curServerVersion = Integer.parseInt(res.trim());
			} catch (NumberFormatException e) {
				// an error text is no version: it stays -1, no update
			}
		}
				
		Log.v(Game.TAG, "Check update: "+ curServerVersion+","+lastSynchVersion);

		// Order of cases: no version → false; equal with config 0 → up to date, pending patches
		// retried; newer or config > 0 → update; otherwise the server is behind, its version is
		// stored and a toast is shown.
		if(curServerVersion <= 0)
			result = false;
		else if (curServerVersion == lastSynchVersion && config == 0) {
			// no update required
			resetToolWait();
			checkForPatches(dataDir);
		} else if (curServerVersion > lastSynchVersion || config > 0) {
			// update due
			
			if(download == false) {
				if(Game.Instance == null) {
					String lastMagName = DBUtil.serverRequestTimout(
						new String[] {"e", "l"}, new String[] { "nmagname", lang }, 
						15000, 
						context, null,
						1);
					if(lastMagName == null) lastMagName = "";
					
					if(Settings.BACKGROUND_CHECK != 0) {
					
						NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
						NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
						mBuilder.setContentTitle(context.getString(R.string.info))
								.setContentText(lastMagName.length() > 0?(context.getString(R.string.info)+" "+lastMagName):context.getString(R.string.info))
								.setSmallIcon(R.drawable.ic_download);
							
						if(Settings.LIGHT_IN_NOTIFY)
							mBuilder.setLights(Color.GREEN, 1000, 500);
						
						Intent intent = new Intent(this, Game.class);
						PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
								PendingIntent.FLAG_UPDATE_CURRENT | Tools.pendindIntentImmutableFlag());
						mBuilder.setContentIntent(contentIntent);
						mBuilder.setVibrate(new long[] { 100, 200, 300 });
						mBuilder.setAutoCancel(true);
						
						mNotifyMgr.notify(0, mBuilder.build());
					}
				}
				return true;
			}
			
			Log.v(Game.TAG, "Download update: "+ res);
			
			boolean success = false;
			
			int synch = 0;
			int updatesCount = curServerVersion - lastSynchVersion;
			
			// Example: config 3 → request f=-3 and file "-3.zip"; version gaps are ignored on this
			// path.
			if(config > 0) {
				success = downloadFile(DBUtil.getDownloadUrl(context)
						+ "e=dl3&l="+lang+"&f=-"+config+"&v="+ Game.mVersion+"&h="+Game.getHash(), "-"+config+".zip", context,1);
				
			} else {
				if(lastSynchVersion == 0)  {
					success = downloadFile(DBUtil.getDownloadUrl(context)
							+ "e=dl3&l="+lang+"&f=0&v="+ Game.mVersion+"&h="+Game.getHash(), "0.zip", context,1);
					
				} else if (updatesCount < 10) {
					int currentSynchVersion;
					for (int i = 0; i < updatesCount; i++) {
						currentSynchVersion = lastSynchVersion + i + 1;
		
						if (tryDownloadFile(
								DBUtil.getDownloadUrl(context)+"e=dl3&l="+lang+"&f="+currentSynchVersion+"&v="+Game.mVersion+"&h="+Game.getHash(),
								currentSynchVersion + ".zip", context,updatesCount) == false) { 
							success = false;
							break;
						}
						synch++; 
					}
					if(synch == updatesCount) success = true;
				} else
					success = downloadFile(DBUtil.getDownloadUrl(context)
							+ "e=dl3&l="+lang+"&f=0&v="+ Game.mVersion+"&h="+Game.getHash(), "0.zip", context,1);
			}
			if(success) {
				Log.v(Game.TAG, "Download update done, "+
						"start unzip");
				
				if(Game.r != null) {
					ToolWait.setText(Game.r.getString(R.string.unpack_process));
				}
				
				// The count is the number of magazine.info files written, which with setnew true
				// means magazine.xml entries received.
				int count = unzipFiles(context, true, "", 100, 0);
				Log.v(Game.TAG, "Unzip update done");
				
				// Config archives never count as new magazines for the shop view.
				if(config != 0) count = 0;
				
				if(config > 0 && Game.pref != null) {
					SharedPreferences.Editor editor = Game.pref.edit(); 
					editor.putBoolean("set"+config+"_updated", true);
					editor.apply();
				}
				
				// check removal of magazines;
				File[] newSubDir = (new File(dataDir)).listFiles();
				if(newSubDir != null) {
					for(File magDir: newSubDir) {
						if((new File(magDir.getAbsolutePath()+File.separator+"del"+".info")).exists()) {
							DBUtil.deleteRecursive(magDir);
							Log.v(Game.TAG, "Remove magazine:  "+ magDir+" remotely");
						}
					}
				}
				checkForPatches(dataDir);
				
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("synch_version_"+lang, "" + curServerVersion);
				editor.apply();

				resetToolWait();
				
				if(Game.Instance != null && Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
					Game.mMagazineUI.mShopView.setNewMagazines(count);
				
				// updatesCount is 0 only when versions match, which can happen with config > 0;
				// any other value, negative included, starts the full merge.
				if(updatesCount != 0) {
					final int srv_vers = curServerVersion;
					new Thread(new Runnable() {
						
		
						@Override
						public void run() {
							try {
				
								boolean res = false;
								// The ".zipsync" ending keeps this file out of unzipFiles, which
								// takes only names ending in ".zip", so that method neither
								// unpacks nor deletes it.
								if(config > 0)
									res = downloadFile(
										DBUtil.getDownloadUrl(context)
										+ "e=dl3&l="+lang+"&f=0&v="+ Game.mVersion+"&h="+Game.getHash(), "0.zipsync", context, 1); 
								else
									res = downloadFile(DBUtil.getDownloadUrl(context)
										+ "e=dl3&l="+lang+"&f=0&v="+ Game.mVersion+"&h="+Game.getHash(), "0.zipsync", context,1);
								
								boolean update = false;
								if(res) {
									update = processZipSynchronize(context, "0.zipsync");
									if(update) Thread.sleep(2000);
								} else {
									SharedPreferences.Editor editor = Game.pref.edit();
									// A failed full download stores one below the server version,
									// so the next check finds an update due.
									editor.putString("synch_version_"+lang, "" + (srv_vers - 1));
									editor.apply();
								}
								
								// refresh data
								if(update && Game.Instance != null && Game.mMagazineUI != null) {
									Game.mMagazineUI.mShopView.updateBooks();
								}
								
							} catch (Exception e) {
								Log.e(Game.TAG, e.getMessage(), e);
							}
						}
					}, "Full synch thread").start();
					
				}
				
				result = true;
			}
			else { 
				// if error - clear all archieves
				File[] fl = (new File(dataDir)).listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.toLowerCase().endsWith(".zip");
					}
				});
				if(fl != null)
					for(File f: fl) {
						f.delete();
					}
				result = false;
				resetToolWait();
			}
			
		} else {
			if(lastSynchVersion > curServerVersion) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putString("synch_version_"+lang, "" + curServerVersion);
				editor.apply();
			}
			result = false;
			if(Game.Instance != null) {
				Game.Instance.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						String toast = context.getResources().getString(R.string.app_name)+": "+
								context.getResources().getString(R.string.cant_connect);
						Toast.makeText(context, toast, Toast.LENGTH_LONG).show();
					}
				});
			}
			resetToolWait();
		}
		return result;
	}

	/**
	 * Downloads into .data/<lang>/<fileName>; being synchronized, calls on one instance run one at
	 * a time. A watcher thread polls once a second and disconnects when interrupt_request is set.
	 * Without a Game instance a second thread shows progress in a notification. A SocketException
	 * deletes the partial file and retries with one attempt fewer, so the default 3 means at most
	 * three tries; other failures mark the request interrupted and return false.
	 */
	public synchronized boolean downloadFile(String fileAddress, String fileName, final Context context, int weight, final int attempts) {
		FileOutputStream fos = null;
		String localName = null;
		HttpURLConnection urlConnection = null;
		
		boolean result = true;
		
		try {
			// A previous failure leaves interrupt_request set, so later calls return false here
			// until a caller clears it, as the check methods do before their downloads.
			if (isOnline(getApplicationContext()) == false ||
					DBUtil.interrupt_request == true || attempts <= 0)
				return false;
			
			interrupt = false; DBUtil.interrupt_request = false; 
			
			URL url = new URL(fileAddress);
			urlConnection = (HttpURLConnection) url.openConnection();

			// Every exit after this point sets downloadDone to true, directly or through
			// forceBreak, which ends both helper threads.
			downloadDone = false;
			final HttpURLConnection conn = urlConnection;
			new Thread(new Runnable() {	
				@Override
				public void run() {
					while(downloadDone == false) {
						try {
							Thread.sleep(1000);
							if(DBUtil.interrupt_request) {
								conn.disconnect();
								break;
							}
						} catch (Exception e) {}
					}
				}
			}).start();
			urlConnection.setConnectTimeout(10000);
			urlConnection.setRequestMethod("GET");
			ToolWait.setPercent(0);
			urlConnection.connect();
			
			localName = DBUtil.appFolder(context)+File.separator+".data/"+lang+"/"+fileName;
			
			fos = new FileOutputStream(localName);			

			InputStream inputStream = urlConnection.getInputStream();
			downloadDone = false;
			bytes_done = 0;
			content_length = 0;			
			
			byte[] buffer = new byte[1024];
			int bufferLength = 0;
			content_length = urlConnection.getContentLength();
			
			// Replaces any earlier size suffix instead of adding another: "Checking (1.20…"
			// becomes "Checking (2.50…" for a 2,500,000-byte file, the unit text coming from
			// R.string.mb.
			String keep = ToolWait.getText();
			if(keep != null) {
				String mb = df.format(content_length/1000f/1000f);
				if(keep.contains("(")) keep = keep.split("\\(")[0];
				ToolWait.setText(keep + " ("+mb+Game.r.getString(R.string.mb)+")");
			}
			// The notification is shown only when Game.Instance is null; otherwise progress goes
			// only through ToolWait.
			final NotificationManager mNotifyMgr = Game.Instance == null?(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE):null;
			NotificationCompat.Builder mBuilder = null;
			if(Game.Instance == null) {
				mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setContentTitle(context.getString(R.string.info))
						.setContentText(context.getString(R.string.info))
						.setSmallIcon(R.drawable.ic_download);
					
				if(Settings.LIGHT_IN_NOTIFY)
					mBuilder.setLights(Color.GREEN, 1000, 500);
				
				Intent intent = new Intent(this, Game.class);
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 
						PendingIntent.FLAG_UPDATE_CURRENT | Tools.pendindIntentImmutableFlag());
				mBuilder.setContentIntent(contentIntent);
				mBuilder.setVibrate(new long[] { 100, 200, 300 });
				mBuilder.setAutoCancel(true);
			
				final NotificationCompat.Builder mNotifyBuilder = mBuilder; 
				new Thread(new Runnable() {
					final NotificationManager mNotifyManager = mNotifyMgr;
					@Override
					public void run() {
						// Refreshes the percent once a second while the size is known and the
						// transfer runs, then swaps the bar for plain text; with an unknown size
						// it goes straight to the final text.
						while(downloadDone == false && content_length > 0) {
							int percent = (int) (bytes_done * 100f / content_length ); 
							
							mNotifyBuilder.setProgress(100, percent, false);
							mNotifyManager.notify(0, mNotifyBuilder.build());
							
							try {Thread.sleep(1000);
							} catch (InterruptedException e) {
								Log.d(Game.TAG, "sleep failure");
							}
						}
						
						mNotifyBuilder.setContentText(context.getString(R.string.info))
									.setProgress(0, 0, false);
						mNotifyManager.notify(0, mNotifyBuilder.build());
					}
				}).start();
			}
			
			while ((bufferLength = inputStream.read(buffer)) > 0) {
				fos.write(buffer, 0, bufferLength);
				
				bytes_done += bufferLength;
				
				if(weight > 0) {
					// Same rounding as downloadFileSilent: with weight 3, half of one file gives
					// 50/3 + 0.5 ≈ 17.2 → 17.
					ToolWait.setPercent((int)(bytes_done*100f/content_length/weight+0.50f));
				}
				
				if (interrupt || DBUtil.interrupt_request) {
					forceBreak(fos, localName);
					return false;
				}
			}
										
			downloadDone = true;
			fos.close();

			result = bytes_done > 0;
		} catch (SocketException ex) {
			downloadDone = true;
			forceBreak(fos, localName);
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			return downloadFile(fileAddress, fileName, context, weight, attempts-1);
		} catch (Exception e) {
			// Setting the flag makes tryDownloadFile stop retrying and later downloads refuse
			// until a caller clears it.
			DBUtil.interrupt_request = true;
			downloadDone = true;

			forceBreak(fos, localName);

			if(urlConnection != null)
				Log.d(Game.TAG, ""+urlConnection.getURL());
				
			Log.e(Game.TAG, e.getMessage(), e);
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = pref.edit();
			// Resets the stored "update_check" value to 0 after a failed download.
			editor.putLong("update_check", 0);
			editor.apply();
			
			result = false;

		}
		return result;
	}

	/**
	 * Up to two downloadFile calls 500 ms apart (i goes 2→1, then 1→0), each with its own three
	 * socket retries; it stops early when interrupt_request or interrupted is set.
	 */
	public boolean tryDownloadFile(String fileAddress, String fileName, Context context, int weight) {
		try {
			int i = 2;
			while (i-- > 0) {
				if(downloadFile(fileAddress, fileName, context,weight))
					return true;
				if(DBUtil.interrupt_request || interrupted)
					return false;
				Thread.sleep(500);
			}

		} catch (InterruptedException e) {
		}
		return false;
	}

	/**
	 * Fetches a short text answer with a 3-second connect timeout and returns it trimmed, or null
	 * when offline, interrupted or on failure.
	 */
	public String downloadTxtFile(String fileAddress, Context context) {
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;

		try {
			if (isOnline(getApplicationContext()) == false || DBUtil.interrupt_request == true)
				return null;

			URL url = new URL(fileAddress);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setConnectTimeout(3000);
			urlConnection.setRequestMethod("GET");
			urlConnection.connect();

			inputStream = urlConnection.getInputStream();
			byte[] buffer = new byte[128];
			int bufferLength = 0;
			
			// Only the first read of at most 128 bytes is used; an empty body makes read return
			// -1, the String constructor throws, and null is returned.
			bufferLength = inputStream.read(buffer);
			return new String(buffer, 0, bufferLength).trim();
			
		} catch (Exception e) {
			System.out.println();
		}
		return null;
	}


	/**
	 * Acts only when a file stream was opened: it closes it, deletes the partial file and sets
	 * downloadDone; callers set downloadDone themselves when no stream exists.
	 */
	private void forceBreak(FileOutputStream fos, String localName) {
		if(fos != null) {
			try {
				downloadDone = true;
				fos.close();
				File tmp = new File(localName);
				if(tmp != null && tmp.exists())
					tmp.delete();
			} catch (IOException e) {
	
			}	
		}
	}

	/**
	 * Default of three attempts for socket failures.
	 */
	public boolean downloadFile(String fileAddress, String fileName, Context context, int weight) {
		return downloadFile(fileAddress, fileName, context, weight, 3);
	}

	/**
	 * Clears the archives left in the language folder first, so unzipFiles unpacks only this
	 * magazine. The archive is fetched with progress 0–50% and unpacked with 50–100%, the
	 * magazine's name being shown in ToolWait. Any exception returns false.
	 */
	public boolean downloadMagazine(Context context, int magazine) {
		boolean result = true;
		
		if (!isOnline(getApplicationContext()))
			return false;

		try {
			Log.v(Game.TAG, "Donwload magazine "+magazine);
			DBUtil.interrupt_request = false;
			String dataDir = DBUtil.appFolder(context)+File.separator+".data/" + lang;
			File[] fl = (new File(dataDir)).listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					return name.toLowerCase().endsWith(".zip");
				}
			});
			// If the data folder doesn't exist, listFiles returns null, this loop throws and the
			// catch returns false.
			for(File f: fl) f.delete();
			String name="";
			if(Game.mMagazineUI != null)
				for(MagazineInfo info: Game.mMagazineUI._allMagazines)
					if(info.id == magazine) {
						name = info.name;
						break;
					}
			ToolWait.setText(Game.r.getString(R.string.info)+"\n"+name);
			if (!tryDownloadFile(
					DBUtil.getDownloadUrl(context)+"e=dm&l="+lang+"&f="+magazine+"&h="+Game.getHash(), magazine
							+ ".zip",context,2))
				return false;
			ToolWait.setText(Game.r.getString(R.string.info)+"\n"+name);
			unzipFiles(context, false, magazine+"", 50, 50);
			String dataDir2 = DBUtil.appFolder(context) + File.separator;
			File tmp = new File(dataDir2 + ".data/"+lang+"/"+magazine+"/magazine.info");
			if(tmp.exists()) tmp.delete();
			
			ToolWait.setText(null);

		} catch (Exception e) {
			Log.e(Game.TAG, e.getMessage(), e);
			result = false;
		}
		return result;
	}

	/**
	 * Unpacks every .zip in the language folder, oldest first so later archives overwrite earlier
	 * ones. weight is split evenly across files from start, and the sum of processZip counts is
	 * returned. All listed archives are deleted afterwards, whether or not they unpacked, unless
	 * an exception ends the loop first.
	 */
	public static int unzipFiles(Context context, boolean setnew, String dir, int weight, int start) {
		
		Log.v(Game.TAG, "Unzipe files "+dir+" synchronize");
		String dataDir = DBUtil.appFolder(context)+File.separator+".data/" + lang;
		
		File dataFolder = new File(dataDir);
		if(dataFolder.exists() == false)
			dataFolder.mkdirs();
		
		File[] files = (new File(dataDir)).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.toLowerCase().endsWith(".zip");
			}
		});
		

		int count = 0;
		
		// A single file needs no sort; zero or null skips it too.
		if(files != null && files.length > 1) {
			Arrays.sort(files, 
				new Comparator<File>() {
				
				@Override
				public int compare(File lhs, File rhs) {
					if(lhs == null || rhs == null)
						return 0;
					return (int) (lhs.lastModified() - rhs.lastModified());
				}
			});
		}
		
		try {
			if(files != null) {
				float percent = (float) weight / files.length;
				for(File file: files) {
					count += processZip(context, dir, file.getName(), setnew ,percent, start); 
					// start is an int, so the compound addition truncates: weight 100 over 3 files
					// gives 33.33 each and starts of 0, 33, 66.
					start += percent;
				}
				
				for(File file: files) {
					file.delete();
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}	
	
	/**
	 * Unpacks one archive into the language folder, or into <dir>/ under it. The first pass only
	 * counts entries so each advances the bar by weight/count. With setnew, magazine.xml is
	 * written as magazine.info, and each magazine.info written is counted and returned. Entries
	 * resolving outside the folder are skipped. A failure of the whole archive returns 0 and, for
	 * 0.zip, sets load_err.
	 */
	public static int processZip(Context context, String dir, String fileName, boolean setnew, float weight, float start) {
		ZipInputStream zipstream = null;
		try {
			String localName = DBUtil.appFolder(context) + File.separator
					+ ".data/"+lang+"/"+fileName;
			String folderName = null;
			
			if(dir.length() > 0)
				folderName = DBUtil.appFolder(context) + File.separator
					+ ".data/"+lang+"/"+dir+"/";
			else {
				folderName = DBUtil.appFolder(context) + File.separator
						+ ".data/" + lang + "/";
			}
			Log.v(Game.TAG, "Process unzip file: "+fileName+" to "+dir);
			
			int count = 0;
			int infoCount = 0;
			float step = 0f;
			
			FileInputStream fis = new FileInputStream(localName);
			BufferedInputStream bstream = new BufferedInputStream(fis);
			zipstream = new ZipInputStream(bstream);
			// Counting pass only; the stream is reopened below because a ZipInputStream can't be
			// rewound.
			for(ZipEntry e = null; (e = zipstream.getNextEntry()) != null; count++);
			zipstream.close();
			
			// Example: weight 25 over 50 entries → 0.5 per entry. With no entries the loop below
			// never runs, so the step is never used.
			if(weight > 0) step = weight / count;
			
			fis = new FileInputStream(localName);
			zipstream = new ZipInputStream(fis);
			ZipEntry e;

			byte data[] = new byte[8192];
			while ((e = zipstream.getNextEntry()) != null) {
				Log.v("Decompress", "Unzipping " + e.getName());
				
				if(weight > 0) {
					ToolWait.setPercent((int) start);
					start += step;
				}
				
				if (e.isDirectory()) {
					if (isWithinFolder(folderName, new File(folderName + e.getName())))
						_dirChecker(folderName, e.getName());
				} else {

					String nameFilter =  e.getName();
					// Only with setnew; downloadMagazine and downloadMagazineBackground pass false
					// and keep magazine.xml under its own name.
					if(setnew && nameFilter.contains("magazine.xml"))
						nameFilter = e.getName().replace("magazine.xml", "magazine.info");
					// The check uses the renamed path, since that is the file actually written.
					if (!isWithinFolder(folderName, new File(folderName + nameFilter))) {
						Log.e(Game.TAG, "Skip zip entry outside of target folder: " + e.getName());
						continue;
					}
					// Creates the entry's parent folders, e.g. "12/puzzles/a.xml" → "12/puzzles/".
					if (nameFilter.contains("/")) {
						String[] split = nameFilter.split("/");
						String test = "";

						for (int i = 0; i < split.length - 1; i++) {
							test += split[i] + "/";
						}

						File someFolder = new File(folderName + test);
						if(someFolder.exists() == false) {
							someFolder.mkdirs();
						}
					}
					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(folderName
								+ nameFilter);
						final BufferedOutputStream dest = new BufferedOutputStream(fos);
						int count1;
						while ((count1 = zipstream.read(data, 0, data.length)) != -1) {
							dest.write(data, 0, count1);
						}
						zipstream.closeEntry();
						dest.close();
						
						if(nameFilter.contains("magazine.info")) {
							infoCount++;
							SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
							String magId = e.getName().split("/")[0];
							SharedPreferences.Editor editor = pref.edit();
							editor.apply();
						}
					} catch (IOException ex) {
						Log.e(Game.TAG, ex.getMessage(), ex);
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException ignored) {
							}
						}
					}
				}
			}

			zipstream.close();
			
			return infoCount;
		} catch (Exception e) {
			Log.e("Decompress", "unzip", e);
			if (zipstream != null) {
				try {
					zipstream.close();
				} catch (IOException ex) {
				}
			}
			// Only a failed full archive sets load_err, which makes checkUpdate2 restart from
			// version 0.
			if("0.zip".equals(fileName)) {
				SharedPreferences.Editor editor = Game.pref.edit();
				editor.putBoolean("load_err", true);
				editor.apply();
			}
			return 0;
		}
	}
	
	/**
	 * Merges a full archive without touching magazines already complete locally, then deletes the
	 * archive in every case. Returns true if any entry was written, false if none was, if there
	 * are no magazine folders, or on an error.
	 */
	public boolean processZipSynchronize(Context context, String fileName) {
		Log.v(Game.TAG, "Process "+fileName+" synchronize");
		String localName = DBUtil.appFolder(context)+File.separator+".data/" + lang + "/" + fileName;
		String folderName = DBUtil.appFolder(context)+File.separator+".data/" + lang + "/";
		
		File f = new File(folderName);
		if(f.exists() == false) f.mkdirs();
		
		boolean result = false;
		ZipInputStream zipstream = null;
		BufferedOutputStream dest = null;
		try {
			try {
				File dataFolder = new File(DBUtil.appFolder(context)+File.separator+".data/" + lang + "/");
				File[] subDir = dataFolder.listFiles();
				
				 ArrayList<Integer> magInBaseId = new ArrayList<Integer>();
				 int mag;
				 // Every subfolder name must be a number; any other name throws, the inner catch
				 // logs it, and false is returned.
				 for(File f1: subDir) if(f1.isDirectory()) {
					 mag = Integer.parseInt(f1.getName());
					 magInBaseId.add(mag);
				 }
			 
				if(magInBaseId.size() <= 0) return false;
			
				FileInputStream fis4 = new FileInputStream(localName);
				zipstream = new ZipInputStream(fis4);
				ZipEntry e;
				
				byte data[] = new byte[8192];
				while ((e = zipstream.getNextEntry()) != null) {
					if(e.isDirectory()) continue;
					
					Log.v("Decompress", "Unzipping Sync: " + e.getName());
					
					String name = e.getName();
					
					String[] split = name.split("/");
					mag = Integer.parseInt(split[0]);
					
					boolean infoTry = false;
					
					// infoTry is true when the magazine's folder has neither magazine.info nor
					// magazine.xml, i.e. it isn't installed yet.
					if(new File(folderName+"/"+mag+"/magazine.info").exists() == false &&
							new File(folderName+"/"+mag+"/magazine.xml").exists() == false)
						infoTry = true;
					
					// Example: folder 12 has magazine.xml, 20 doesn't exist. "12/…" entries are
					// skipped; "20/magazine.xml" gets through because infoTry is true. Later
					// "20/…" entries also pass, since 20 was not in the list built at the start.
					if(infoTry == false && (magInBaseId.contains(mag) || Game.pref.getInt(mag+"_deleted", 0) == 1)) continue; 
					
					final File t = new File(folderName+name);
					if (!isWithinFolder(folderName, t) ||
							!isWithinFolder(folderName, new File(t.getPath().replace("magazine.xml", "magazine.info")))) {
						Log.e(Game.TAG, "Skip zip entry outside of target folder: " + name);
						continue;
					}
					// A folder that already has magazine.xml is never written into, even when an
					// entry passed the check above.
					if(t.getParentFile().exists() == false || 
						new File(folderName+"/"+mag+"/magazine.xml").exists() == false) {
						t.getParentFile().mkdirs();
						final FileOutputStream fos = new FileOutputStream(t.getPath().replace("magazine.xml", "magazine.info"));
						dest = new BufferedOutputStream(fos);
						int count;
						while ((count = zipstream.read(data, 0, data.length)) != -1) {
							dest.write(data, 0, count);
						}
						zipstream.closeEntry();
						dest.close();
						result = true;
					}
				}

				zipstream.close();
			} catch (Exception e) {
				Log.e("Decompress", "unzip sync err: ", e);
			}		
		} finally {
			try {
				if (dest != null) dest.close();
				if (zipstream != null) zipstream.close();
			} catch (IOException ex) {
			}
			// The archive is removed on every path, so a failed merge must fetch it again.
			File zip = new File(localName);
			if(zip.exists()) zip.delete();
		}
		
		return result;
	}
	
	/**
	 * Does nothing without a Game instance, since ToolWait belongs to its UI.
	 */
	private void resetToolWait() {
		if(Game.Instance != null) {
			ToolWait.setText(null);
			ToolWait.hideSkipButton();
		}
	}

	/**
	 * Returns the LocalBinder so bound clients can call this service's methods.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		Log.v(Game.TAG, "Download Service OnBind");

		return mBinder;
	}
	
	/**
	 * Starts the timer thread. Each minute it runs a notify-only background check when
	 * Game.Instance is null and lastUpdateCheck has passed, then moves that deadline two hours
	 * (7,200,000 ms) ahead. It also counts down the coin timer in preferences and notifies when
	 * the timer has run out with no Game instance. Pending score work is passed on when "sc_req"
	 * exists and the device is online.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	    Log.i(Game.TAG, "DownloadService: onCreate");
	    interrupted = false;
	    
	    tTimeChecker = new Thread(new Runnable() {
			@Override
			public void run() {
				
				while(interrupted == false) {
					try {
						Thread.sleep(WAIT_TIME);
						if(Game.Instance == null) {
							long timer = SystemClock.elapsedRealtime();
							
							// BACKGROUND_CHECK set to 0 turns these background checks off.
							if(timer - lastUpdateCheck > 0 && Settings.BACKGROUND_CHECK != 0) {
								lang = Game.getLang(DownloadService.this);
								checkUpdate2(getApplicationContext(), false, false, 0);
								checkChampionshipUpdate(getApplicationContext());
								lastUpdateCheck = SystemClock.elapsedRealtime() + 2*60*60*1000;
							}
						}
						
						final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
						
					 	// Example: timeLeft 600,000, stored zc1 100,000, now 160,000 → diff 60,000
					 	// → newTime 540,000, and zc1 becomes the current time.
					 	final int timeLeft = Game.getCoinsTimeLeft(pref);									
						if(timeLeft > 0) {
							SharedPreferences.Editor editor = pref.edit();
							final long curTime = SystemClock.elapsedRealtime();
							final long storedTime = DBUtil.getCodedLong(pref, "zc1", curTime);
							// time checking
							long diff = curTime - storedTime;
							// elapsedRealtime restarts at boot, so a stored time ahead of the
							// clock counts as no time passed instead of adding time.
							if(diff < 0) diff = 0;
							
							int newTime = (int) (timeLeft - diff);
							editor.putString("zc1", DBUtil.encrypt(""+SystemClock.elapsedRealtime()));
							editor.putString("cnt_time", DBUtil.encrypt(""+newTime));
							editor.apply();
							
							// Only ticks with time left count, and a save happens on every fifth
							// one when Game.prefferenceChanged is set.
							time_mod++;
							if(time_mod % 5 == 0 && Game.prefferenceChanged) {
								CloudSaver.saveMagazine(null);
							}
							
							if(newTime < 0 && Game.Instance == null) {
								notifyUser(getApplicationContext());
							}
						} 

						if(pref.getString("sc_req", null) != null && DBUtil.isOnline(getApplicationContext())) {
							ResponseReceiver.postponeScoreResult(getApplicationContext(), pref);
						}
					} catch (InterruptedException e) {
						Log.d(Game.TAG, "Download Service interrupt"+e.getMessage());
					}
					
				}
			
			}
		}, "Crossword Shop: Download Service: Time Thread");
	    tTimeChecker.start();
	    
	}
	
	@Override
	public void onDestroy() {
	    Log.e(Game.TAG, "DownloadService: onDestroy");
	    
	    // The flag ends the loop; the interrupt wakes the thread from its sleep, and the caught
	    // InterruptedException lets it see the flag.
	    interrupted = true;
	    if (tTimeChecker != null && tTimeChecker.isAlive()) {
	    	tTimeChecker.interrupt();
	    }
	    super.onDestroy();
	    
		// Below API 26 the service restarts itself as soon as it is destroyed.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			    startService(new Intent(this,
					DownloadService.class));
		}
	  }

	/**
	 * onStartCommand runs on the main thread and calls onHandleIntent directly, which moves the
	 * work to its own thread; START_STICKY has the system recreate the service after a kill,
	 * passing a null intent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(Game.TAG, "DownloadService: onStartCommand");
		onHandleIntent(intent);
		return START_STICKY;
	}

	/**
	 * A null intent or data string does nothing. The data string is matched ignoring case. "shop"
	 * runs a full sync with download plus the championship check; each "shop_<n>" runs
	 * checkUpdate2 with config n. "magazine" downloads the MAGAZINE_ID extra. Each known string
	 * broadcasts UPDATE_SHOP with a result code and SUCCESS_RESULT; an unknown string broadcasts
	 * nothing.
	 */
	@Override
	public void onHandleIntent(final Intent workIntent) {
		if(workIntent == null || workIntent.getDataString() == null)
			return; //DO NOTHING
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				lang = Game.getLang(DownloadService.this);
				
				String dataString = workIntent.getDataString();
				Log.d(Game.TAG, "data: "+dataString);
				// checkAll and download are both true for every shop request, so updates are
				// actually fetched, not just reported.
				if ("shop".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 0);
					checkChampionshipUpdate(getApplicationContext());
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("shop_2014".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 2014);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("shop_2015".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 2015);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("shop_2016".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 2016);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("shop_2017".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 2017);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("shop_2018".equalsIgnoreCase(dataString)) {
					boolean updated = checkUpdate2(getApplicationContext(), true, true, 2018);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											updated ? Constants.SHOP_UPDATE_COMPLETE : Constants.SHOP_UPDATE_ERROR).putExtra(
											"com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
											updated));
				} else if ("magazine".equalsIgnoreCase(dataString)) {
					// A missing extra gives -1, which is passed on to downloadMagazine as it is;
					// the id goes back in the broadcast so the receiver knows which download
					// ended.
					int magazine = workIntent.getIntExtra("com.obnevo.puzzlefeedblind.MAGAZINE_ID", -1);
					boolean success = downloadMagazine(getApplicationContext(), magazine);
					LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(
							new Intent("com.obnevo.puzzlefeedblind.UPDATE_SHOP")
									.putExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN",
											success? Constants.MAGAZINE_DOWNLOAD_COMPLETE: Constants.MAGAZINE_DOWNLOAD_ERROR)
											.putExtra("com.obnevo.puzzlefeedblind.MAGAZINE_ID", magazine)
											.putExtra("com.obnevo.puzzlefeedblind.SUCCESS_RESULT",
													success)										
									);	
				}
			}
		}).start();
	
	}
}
