/*
 * Plain holder pairing a Bitmap with a Date; no behaviour.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;

import java.util.Date;

class PoolItem {
	public Bitmap bmp;
	public Date date;
	
	public PoolItem() { }
}
