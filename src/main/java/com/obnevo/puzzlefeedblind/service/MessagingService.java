/*
 * Handles incoming Firebase Cloud Messaging messages. Keys in the data payload can reload coins,
 * challenge games and championship games, and they also set the dialog mode, link and language for
 * the notification part. If a notification payload is present and its language matches the game's,
 * it is shown as a dialog or as a long toast. When no game instance exists, it is also saved in
 * default shared preferences under cloud_message.
 */
package com.obnevo.puzzlefeedblind.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.obnevo.puzzlefeedblind.ChallengeGames;
import com.obnevo.puzzlefeedblind.ChampionatGames;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.Log;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService
{

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage)
	{
		Log.d(Game.TAG, "From: " + remoteMessage.getFrom());

		Log.v("PUZZLE", "Remote message: "+Game.Instance);

		// These defaults apply when the data payload is empty or lacks a key, which gives a toast
		// with no link and no language filter.
		boolean dialog = false;
		String url = null;
		String lang = null;
		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0)
		{
			Log.d(Game.TAG, "Message data payload: " + remoteMessage.getData());

			Map<String, String> val = remoteMessage.getData();
			if (val.containsKey("type")) dialog = "dialog".equals(val.get("type"));
			if (val.containsKey("url")) url = val.get("url");
			if (val.containsKey("lang")) lang = val.get("lang");
			// Coins are reloaded only when the magazine UI and its shop view both exist, because
			// the coin button text on that view is refreshed right after.
			if (val.containsKey("reloadcoins") && "1".equals(val.get("reloadcoins")) && Game.mMagazineUI != null && Game.mMagazineUI.mShopView != null)
			{
				Game.getCoins(Game.pref, true);
				Game.mMagazineUI.mShopView.mTopPane._btnCoins.setCoinsText();
			}

			if (val.containsKey("reloadchallenge") && "1".equals(val.get("reloadchallenge")))
			{
				ChallengeGames.reloadGame();
			}

			if (val.containsKey("reloadchamp") && "1".equals(val.get("reloadchamp")))
			{
				ChampionatGames.reloadGame();
			}
		}

		// A differing language drops only the notification part; any reloads above have already
		// run.
		if (lang != null && !Game.lang.equals(lang))
		{
			// notification for other language
			return;
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null)
		{
			Log.d(Game.TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());

			final String msg = remoteMessage.getNotification().getBody();
			final String title = remoteMessage.getNotification().getTitle();
			final String murl = url;

			if (dialog)
			{
				// A plain OK dialog is used only for a dialog without a link. With a link, the
				// else branch runs, and it does nothing when there is no game instance.
				if (murl == null && Game.Instance != null)
				{
					Game.Instance.showOkDialog(remoteMessage.getNotification().getBody());
				} else
				{
					if (Game.Instance != null) Game.Instance.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// The link is stored on the game before dialog 109 opens, and both
							// steps run on the UI thread.
							Game.Instance.m_infoLink = murl;
							Game.Instance.showOldDialog(109, title, msg);
						}
					});
				}

			} else
			{
				// Non-dialog messages always become a long toast, even when a link was sent.
				Game.toastLong(remoteMessage.getNotification().getBody());
			}

			if (Game.Instance == null)
			{
				try
				{
					Log.v("PUZZLE", "Game not started, store cloud message");
					SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(MessagingService.this).edit();
					// Fields are joined with pipes. For example, a dialog with no link, title Hi
					// and body Win is stored as "dialog|no|Hi|Win".
					edit.putString("cloud_message", (dialog ? "dialog" : "no") + "|" + (murl == null ? "no" : murl) + "|" + title + "|" + msg);
					edit.apply();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

	}
}
