/*
 * Shows the preference screen built from R.xml.preferences, whose keys are the ones Settings
 * reads, and reloads Settings once setup ends. It keeps itself in the static Instance so that the
 * send-log handler can finish it. It can also show an info dialog with a message passed in from
 * elsewhere through showOkDialog.
 */
package com.obnevo.puzzlefeedblind;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import androidx.core.content.ContextCompat;

public class SettingsActivity extends PreferenceActivity {
	
	public String dialogMessage = null;
	public static SettingsActivity Instance;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Instance = this;
		addPreferencesFromResource(R.xml.preferences);

		try {
			CheckBoxPreference externalStorage = (CheckBoxPreference) findPreference("EXTERNAL_STORAGE");
			if (externalStorage != null) {
				// external storage can only be chosen when a second location exists
				int numLocations = ContextCompat.getExternalFilesDirs(this, null).length;
				externalStorage.setEnabled(numLocations >= 2);
			}

			// If SEND_LOG is missing, the null dereference below is caught and reported through
			// DBUtil.postError like any other setup failure.
			Preference sendLog = findPreference("SEND_LOG");
			sendLog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

				@Override
				public boolean onPreferenceClick(Preference preference) {
					DBUtil.sendLogData();
					Instance.finish();
					return true;
				}
			});
		} catch (Exception e) {
			DBUtil.postError(e);
		}
		// Runs even when setup failed, so the static settings still match what is stored.
		Settings.initSettingsListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(int id) {
		getResources();
		Dialog dialog = null;
		// Only id 101 builds a dialog; any other id returns null.
		switch (id) {
		case 101:
			dialog = new AlertDialog.Builder(this).setTitle(Game.r.getString(R.string.info))
					.setMessage(dialogMessage)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		default:
			break;
		}

		return dialog;
	}

	/**
	 * Posts to the UI thread of Game.Instance and stores the message before showDialog(101), so
	 * onCreateDialog can read it.
	 */
	public void showOkDialog(String message) {
		final String msg = message;
		Game.Instance.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dialogMessage = msg;
				showDialog(101);
			}
		});
	}
}
