package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.angle.AngleTexture;

/**
 * The signed-in user's label on the shop's login button: name, title and rank text on three
 * lines. _crop covers the whole bitmap, _name is the name it was drawn for.
 */
public class ShopLoginTexture extends AngleTexture {
	private static final int W = 512;
	private static final int H = 128;
	public String _name;
	private final String _title;
	private final String _rank;
	public int[] _crop;

	public ShopLoginTexture(String name, String title, String rank) {
		super(Game.Instance.mGLSurfaceView.getTextureEngine());
		_name = name;
		_title = title;
		_rank = rank;
		_crop = new int[]{0, H, W, -H};
	}

	@Override
	public Bitmap create() {
		Bitmap bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.DKGRAY);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(H * 0.36f);
		if (_name != null) canvas.drawText(_name, 8, H * 0.38f, paint);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setTextSize(H * 0.24f);
		if (_title != null) canvas.drawText(_title, 8, H * 0.66f, paint);
		if (_rank != null) canvas.drawText(_rank, 8, H * 0.92f, paint);
		return bmp;
	}
}
