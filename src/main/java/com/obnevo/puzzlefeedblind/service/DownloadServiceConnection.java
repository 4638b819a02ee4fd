/*
 * Keeps the DownloadService taken from the local binder in a static field, so other code can reach
 * it while bound. The field is cleared to null on disconnect, so readers must check it for null.
 */
package com.obnevo.puzzlefeedblind.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.obnevo.puzzlefeedblind.Log;

public class DownloadServiceConnection implements ServiceConnection
{
	public static DownloadService service;
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder)
	{
		Log.i("Activity", "onServiceConnected AirWavesService");
		service = ((DownloadService.LocalBinder) binder).getService();
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		Log.e("Activity", "onServiceDisconnected AirWavesService");
		service = null;
	}
}
