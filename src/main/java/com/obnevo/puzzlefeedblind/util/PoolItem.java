/*
 * Pool slot record pairing a bitmap with the time its slot was reserved.
 */
package com.obnevo.puzzlefeedblind.util;

import android.graphics.Bitmap;

import java.util.Date;

class PoolItem {
	public Bitmap bmp;
	public Date date;
}
