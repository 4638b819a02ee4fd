/*
 * Hands out ARGB_8888 bitmaps and tracks each one in a fixed pool of 999 slots, along with the
 * time its slot was reserved. When slots or memory run short, the oldest entry is recycled. get
 * reserves a slot under the shared lock, allocates outside it, and frees the slot again if
 * allocation fails. release recycles a bitmap and clears its slot.
 */
package com.obnevo.puzzlefeedblind.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnevo.puzzlefeedblind.activity.PuzzleFeedActivity;

import java.util.ArrayList;
import java.util.Date;

public class BitmapManager {
	public static ArrayList<String> mBitmaps = new ArrayList<String>();
	private static final PoolItem[] _pool = new PoolItem[999];
	private static final int _len = _pool.length;
	private static final Object _sync = new Object();

	public static Bitmap get(int w, int h) {
		PoolItem pi = null;
		synchronized (_sync) {
			int count = 0;
			for (PoolItem i : _pool)
				if (i != null)
					count++;
			// The pool counts as full only when all 999 slots are taken. The memory test asks for
			// three times the bitmap's size at 4 bytes per pixel, so a 100 by 100 bitmap needs
			// 120000.
			if (count > _len - 1
					|| Util.getAvailableMemory() < w * h * 4 * 3) {
				Date oldest = null;
				int index = -1;
				for (int i = 0; i < _len; i++) {
					if (_pool[i] != null
							&& (oldest == null || _pool[i].date
									.before(oldest)))
					{
						oldest = _pool[i].date;
						index = i;
					}
				}
				// Reaching here with index -1 means the pool is empty yet memory is short, so
				// there is nothing to evict.
				if (index == -1) {
					Log.d("pool", "not rec");
					return null;
				}
				Bitmap bmp = _pool[index].bmp;
				_pool[index].bmp = null;
				_pool[index] = null;
				if (bmp != null)
					bmp.recycle();
				Log.d("pool", "rec");
			}

			int index = -1;
			for (int i = 0; i < _len; i++) {
				if (_pool[i] == null) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				Log.d("pool", "null");
				return null;
			}
			pi = new PoolItem();
			_pool[index] = pi;
			pi.date = new Date();
		}
		// Allocation runs outside the lock, and the slot is already reserved, so no other caller
		// can take it meanwhile.
		try {
			pi.bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			PuzzleFeedActivity.Instance.runOnUiThread(new Runnable() {
				public void run() {
					System.gc();
				}
			});
			try {
				Thread.sleep(3000);
				pi.bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError | InterruptedException e1) {
			}
		}
		if (pi.bmp == null)
			synchronized (_sync) {
				for (int i = 0; i < _len; i++)
					if (_pool[i] == pi)
						_pool[i] = null;
			}
		return pi.bmp;
	}

	public static void release(Bitmap bmp) {
		if (bmp == null)
			return;
		synchronized (_sync) {
			boolean def = false;
			for (int i = 0; i < _pool.length; i++)
				if (_pool[i] != null && _pool[i].bmp == bmp) {
					bmp.recycle();
					_pool[i].bmp = null;
					_pool[i] = null;
					Log.d("pool", i + " release");
					def = true;
				}
			// A bitmap that is not found in the pool is still recycled, so callers must not use it
			// after release.
			if (def == false)
				bmp.recycle();
		}
	}

	public static Bitmap flush(Bitmap bmp) {
		return bmp;
	}

}
