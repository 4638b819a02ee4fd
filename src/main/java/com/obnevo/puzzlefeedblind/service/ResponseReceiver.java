/*
 * Routes shop and magazine download result broadcasts to the magazine UI by result code, ignores
 * boot broadcasts, and reads network state on connectivity changes. postponeScoreResult resends
 * queued score requests from the sc_req preference on a background thread. Each entry is posted,
 * and the returned score is written to a per-entry preferences file. The queue is then rewritten
 * with the unsent entries plus anything appended meanwhile. A static volatile flag keeps a second
 * sender from starting while one runs.
 */
package com.obnevo.puzzlefeedblind.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.Constants;
import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;
import com.obnevo.puzzlefeedblind.R;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;

public class ResponseReceiver extends BroadcastReceiver
{
	public ResponseReceiver()
	{

	}

	private boolean isMyServiceRunning(Class<?> serviceClass, Context context)
	{
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (serviceClass.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Set under the class lock before the worker starts, and cleared when the worker finishes,
	 * fails a request or throws.
	 */
	private static volatile boolean request_process = false;

	public static void postponeScoreResult(final Context context, final SharedPreferences preferences)
	{

		// With nothing queued, the method returns before touching the flag.
		if (preferences.getString("sc_req", null) == null) return;
		// The check and the set happen under one lock, so two callers cannot both start a worker.
		synchronized (ResponseReceiver.class)
		{
			if (request_process) return;
			request_process = true;
		}
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{

					boolean point = false;
					request_process = true;
					// This local shadows the parameter, so the queue is read and rewritten in the
					// context's default shared preferences.
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					String req = preferences.getString("sc_req", "");
					String[] array = req.split("\uffff");
					int last = 0;
					for (int i = 0; i < array.length; i++)
					{
						if (array[i].trim().length() == 0) continue;
						String code = DBUtil.decrypt(array[i]);
						// An entry that fails to decrypt is set to null, which drops it from the
						// rewritten queue.
						if (code == null)
						{
							array[i] = null;
							continue;
						}

						String res = DBUtil.serverRequest(new String[] { "e", "d" }, new String[] { "scr2", array[i] }, context);
						// The worker stops at the first failed send without rewriting the queue,
						// so this entry and all later ones stay queued. This return skips the
						// reset at the end, so the flag is cleared here.
						if (res == null || "".equalsIgnoreCase(res) || "-1".equals(res))
						{
							Log.d(Game.TAG, "can`t send postopne leader result");
							request_process = false;
							return;
						}
						point = true;
						res = DBUtil.decrypt(res);
						// The decrypted reply is code|score|id. For example, "0|120|57" gives code
						// 0, score 120 and id 57.
						String[] resp = res.split("\\|");
						long code_res = Long.parseLong(resp[0]);
						int score = Integer.parseInt(resp[1]);
						int sc_id = Integer.parseInt(resp[2]);

						// The decrypted entry is comma-separated: field 1 names the preferences
						// file and field 2 the game. For example, "x,p1,g3" stores the score under
						// g3_score in file p1.
						String[] codeArray = code.split(",");
						String postfix = codeArray[1];
						String game = codeArray[2];
						SharedPreferences sharedidpref = context.getSharedPreferences(postfix, 0);
						SharedPreferences.Editor editor = sharedidpref.edit();
						editor.putInt(game + "_score", score);
						editor.apply();

						// Keeps the highest id among replies whose code is not 1. For example, id
						// 40 with code 0 and id 57 with code 2 leave last at 57.
						if (code_res != 1 && sc_id > last)
						{
							last = sc_id;
						}
						array[i] = null;
					}
					if (last > 0)
					{
						// The id goes to the game first. If there is no game or submitScore
						// returns false, the encrypted "id,timestamp" is saved under lead_load.
						if (Game.Instance == null || !Game.Instance.submitScore(last))
						{
							SharedPreferences.Editor editor = preferences.edit();
							String load = last + "," + System.currentTimeMillis();
							String coded = DBUtil.encrypt(load);
							editor.putString("lead_load", coded);
							editor.apply();
						}
					}
					if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null)
					{
						Game.mMagazineUI.mPageView.reloadTexture();
					}
					SharedPreferences.Editor editor = preferences.edit();
					String newReq = "";
					for (int i = 0; i < array.length; i++)
					{
						if (array[i] != null) newReq += array[i] + "\uffff";
					}
					String current = preferences.getString("sc_req", "");
					if (current.startsWith(req)) newReq += current.substring(req.length());
					if (newReq.length() > 0)
					{
						editor.putString("sc_req", newReq);
					} else
					{
						editor.remove("sc_req");
					}
					editor.apply();

					// A toast appears only after at least one send succeeded and only for an
					// Activity context. It uses data_synch when the queue is now empty and info
					// otherwise.
					if (point && context instanceof Activity)
					{

						if (newReq.length() == 0)
						{
							((Activity) context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{

									String message = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.data_synch);

									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
								}
							});

						} else
						{
							((Activity) context).runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{

									String message = context.getResources().getString(R.string.app_name) + ": " + context.getResources().getString(R.string.info);

									Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
								}
							});
						}

					}
				} catch (Exception e)
				{
				}
				// Reached after normal completion or after any swallowed exception, such as a
				// parse failure, so that a later call can run.
				request_process = false;
			}
		}).start();
	}

	private void testUpdate(Context context, SharedPreferences preferences)
	{
		if (lastCall == 0) lastCall = preferences.getLong("update_check", 0);
		if (lastCall != 0 && System.currentTimeMillis() - lastCall <= 6 * 3600 * 1000) return;

		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("update_check", lastCall = System.currentTimeMillis());
		editor.apply();
		Intent intent = new Intent(context, DownloadService.class);
		intent.setData(Uri.parse("shop"));
		context.startService(intent);
	}

	public static long lastOnlineChange;
	public static long lastCall = 0;

	// This method is called when the BroadcastReceiver is receiving an Intent
	// broadcast.
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Boot broadcasts are ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(intent.getAction()))
		{
			return;
		}

		if ("com.obnevo.puzzlefeedblind.UPDATE_SHOP".equalsIgnoreCase(intent.getAction()))
		{
			// If the result extra is missing, the code falls back to -1.
			int returnType = intent.getIntExtra("com.obnevo.puzzlefeedblind.RESPONSE_RETURN", -1);

			switch (returnType)
			{
			case Constants.SHOP_UPDATE_COMPLETE:
				// Each case acts only when both the game instance and the magazine UI exist.
				if (Game.Instance != null && Game.mMagazineUI != null) Game.mMagazineUI.mShopView.updateBooks();
				break;
			case Constants.SHOP_UPDATE_ERROR:
				if (Game.Instance != null && Game.mMagazineUI != null) Game.mMagazineUI.mShopView.updateBooksFailed();
				break;
			case Constants.MAGAZINE_DOWNLOAD_ERROR:
				if (Game.Instance != null && Game.mMagazineUI != null)
				{
					Game.mMagazineUI.loadMagazineFailed(intent.getIntExtra("com.obnevo.puzzlefeedblind.MAGAZINE_ID", -1));
				}
				break;
			case Constants.MAGAZINE_DOWNLOAD_COMPLETE:
				if (Game.Instance != null && Game.mMagazineUI != null)
				{
					// A finished download is finalized in the UI, the magazine's state is set to 1
					// under its id as a string, and then the loaded list is refreshed.
					int magId = intent.getIntExtra("com.obnevo.puzzlefeedblind.MAGAZINE_ID", -1);
					Game.mMagazineUI.loadMagazineFinal(magId);
					MagazineInfo.changeMagazineState("" + magId, 1);
					MagazineInfo.updateLoadedMagazines();
				}
				break;

			}

		} else if ("android.net.conn.CONNECTIVITY_CHANGE".equalsIgnoreCase(intent.getAction()))
		{
			boolean online = false;
			if (intent.getExtras() != null)
			{
				NetworkInfo ni = (NetworkInfo) intent.getExtras().get("networkInfo");
				if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED)
				{
					// The settings listener is initialized here if needed, before BACKGROUND_CHECK
					// is read.
					if (!Settings.inited) Settings.initSettingsListener(context);

					// 0: never check in background, 1: check only off mobile networks
					if (Settings.BACKGROUND_CHECK == 0 || (Settings.BACKGROUND_CHECK == 1 && ni.getType() == 0))
					{
						online = false;
					} else
					{
						online = true;
					}
				}
			}

			if (online)
			{
				System.currentTimeMillis();
			}
		}
	}
}
