/*
 * Builds one bitmap atlas with a cover tile for each book in the list, sized as a power-of-two
 * texture. The constructor picks the largest texture side exponent that fits in available memory.
 * create() shrinks the tiles until their total area fits, and simulates a row-by-row layout to
 * choose the width and height. It halves everything if memory is still short, then draws each
 * cover. Each drawn book gets _crop and _crop_img rectangles that locate its tile and image in the
 * bitmap, and create() also rewrites the cover size fields and scale.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleTextureEngine;

import java.util.ArrayList;

public class CoverTexture extends AngleTexture {
	/**
	 * Pixel gap trimmed from the right edge of each drawn image.
	 */
	final private int space = 2;
	public int blue = Color.argb(255, 0, 168, 255);
	public int green = Color.argb(255, 0, 255, 168);
	private final Paint paint;
	public ArrayList<ShopView.Book> _books;
	private float coverWidth;
	private float coverHeight;
	private float coverImageHeight;
	public float scale;
	/**
	 * Power-of-two exponent of the largest allowed texture side, from 10 to 13.
	 */
	public int max_text_size;
	
	public CoverTexture(AngleTextureEngine view, ArrayList<ShopView.Book> books, float _w_scale) {
		super(view);
		isAsync = true;
		_books = books;
		scale = _w_scale;
		// Tile sizes in bitmap pixels; with _w_scale 1 these give 314 by 542, with a 451-pixel
		// image area.
		coverWidth = (int) (312 * _w_scale + 2);
		coverHeight = (int) (540 * _w_scale + 2);
		coverImageHeight = (int) (451 * _w_scale);
		double mem = DBUtil.getAvailableMemory();
		int dm = AngleSurfaceView.MAX_TEXTURE_SIZE;
		while (mem < dm * dm * 4) dm = dm / 2;
		max_text_size = 10;
		if (dm == 8192) max_text_size = 13;
		else if (dm == 4096) max_text_size = 12;
		else if (dm == 2048) max_text_size = 11;
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
		paint.setTypeface(Typeface.DEFAULT);
		paint.setStyle(Paint.Style.FILL);
		paint.setTextScaleX(0.8f);
		paint.setColor(Color.BLACK);
		preLoad();
	}
	
	@Override
	public Bitmap create() {
		int cur_x = 0;
		int cur_y = 0;
		short temp_cur_y = 0;

		int books_count = _books.size();
		int max_pixels;
		int min_size = 0;
		// cover width before any shrinking, used to rescale the text
		float base_width = coverWidth;
		
		// Area of the largest allowed texture; exponent 11 gives 2048 squared, 4,194,304.
		max_pixels = 1;
		for (int i = 0; i < max_text_size; i++)
		    max_pixels = max_pixels * 2;
		max_pixels = max_pixels * max_pixels;
		
		int free_size = (int) (books_count * coverWidth * coverHeight);
		// Shrinks all tile sizes by 5% per step until the tiles use at most 80% of that area; 20
		// tiles of 314 by 542 need 3,403,760, above 3,355,443, and one step to about 298 by 515
		// needs about 3,071,894.
		while (max_pixels * 0.8f < free_size){
			coverWidth = coverWidth * 0.95f;
			coverHeight = coverHeight * 0.95f;
			coverImageHeight = coverImageHeight * 0.95f;
			free_size = (int) (coverWidth * books_count * coverHeight);
		}

		// Scale follows the shrink so text and dots stay in proportion to the tile.
		scale = coverWidth / base_width * scale;

		// Smallest exponent whose square holds the total area, capped at max_text_size; the layout
		// starts from this width.
		while (free_size > (1 << min_size) * (1 << min_size) && min_size < max_text_size) {
			min_size++;
		}
		
		int col = min_size;
		
		cur_x = 0;
		cur_y = 0;
		temp_cur_y = 0;
		
		// Places tiles left to right in rows 2^col wide. When a tile would pass the bottom, it
		// widens to the next exponent and restarts from the first book (i = -1), or stops at the
		// cap. temp_cur_y keeps the top of the last row that got a tile. Four 314 by 542 tiles
		// need 680,752, so col starts at 10. 1024 holds three per row, and the second row's
		// bottom, 1084, passes 1024, so col becomes 11 and all four fit in row 0.
		for (int i = 0; i < books_count; i++) {
			// move to the next row when the current one is full
			if (cur_x + coverWidth > (1 << col)) {
				cur_y += coverHeight;
				cur_x = 0;
			}
			if (cur_y + coverHeight > (1 << col)) {
				if (col >= max_text_size) {
					System.out.println();
					break;
				}
				col++;
				i = -1;
				cur_x = 0;
				cur_y = 0;
			} else {
				cur_x += coverWidth;
				temp_cur_y = (short) cur_y;
			}
		}
		
		int last_row = temp_cur_y;
		
		int row = 0;
		while(last_row + coverHeight > (1 << row)) row++;
		int size_w = 1 << col;
		int size_h = 1 << row;
		// END SIZE CHECKER

		int colls = (int) (size_w / coverWidth), rows = (int) (size_h / coverHeight);

		double mem = DBUtil.getAvailableMemory();
		
		// A negative memory reading requests a garbage collection.
		if (mem < 0){
			System.gc();
		}

		// cover width after the area loop, before the memory halving
		float area_width = coverWidth;
		// Budgets 12 bytes per pixel and halves the texture and tile sizes together so the grid
		// keeps its shape; 2048 by 1024 needs 25,165,824 bytes.
		while (mem < size_w * size_h * 12) {
			size_w = size_w / 2;
			size_h = size_h / 2;
			
			coverWidth = coverWidth / 2;
			coverHeight = coverHeight / 2;
			coverImageHeight = coverImageHeight / 2;
		}

		scale = coverWidth / area_width * scale;

		Bitmap bitmap = Bitmap.createBitmap(size_w, size_h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		int done = 0;
		try {
			// Crops are cleared first so a book left undrawn, through an unreadable bitmap or a
			// full grid, keeps null.
			for (ShopView.Book book : _books) {
				book._crop = null;
				book._crop_img = null;
			}
			for (int j = 0; j < rows; j++) {
				for (int i = 0; i < colls; i++) {
					// Books fill the grid row by row.
					int id = j * colls + i;
					if (id >= 0 && id < _books.size()) {
						if (++done > books_count) break;
						ShopView.Book book = _books.get(id);
						Bitmap bm = DBUtil.readMemoryFriendlyBitmap(book.path);
						if (bm != null) {
							// draw...
							int x = (int) (i * coverWidth);
							int y = (int) (j * coverHeight);
							// New books show only their image, inset by a fiftieth of the width on
							// the left and a fortieth at the top, with no text.
							if (book._mi.isNew()){
								Bitmap new_img;
								new_img= bm;
										
								int src_x = new_img.getWidth();
								int src_y = new_img.getHeight();
								Rect src = new Rect(0, 0, src_x, src_y);
								RectF dst = new RectF(x + coverWidth / 50, y + coverWidth / 40, x + coverWidth - space, y + coverImageHeight);
								
								canvas.drawBitmap(new_img, src, dst, paint);

								
								// x, the tile's lower edge and the width, with a negative height,
								// so the region is given from its bottom edge upward; _crop_img
								// does the same for the image area.
								book._crop = new int[] {x, (int) (y + coverHeight - 2), (int) coverWidth - 2, -(int) (coverHeight - 2)};
								book._crop_img = new int[] {x, (int) (y + coverImageHeight), (int) coverWidth - 2, -(int) (coverImageHeight)};
								new_img.recycle();
							} else {
								int src_x = bm.getWidth();
								int src_y = bm.getHeight();
								Rect src = new Rect(0, 0, src_x, src_y);
								RectF dst = new RectF(x, y, x + coverWidth - space, y + coverImageHeight);
								canvas.drawBitmap(bm, src, dst, paint);
								// Text offsets and sizes are multiplied by scale so they shrink
								// with the tile.
								paint.setTextSize(22 * scale);
								paint.setColor(Color.BLACK);
								paint.setFakeBoldText(true);
								canvas.drawText(book._mi.name, x, y + coverImageHeight + 34 * scale, paint);
								
								paint.setFakeBoldText(false);
								paint.setTextSize(18 * scale);
								paint.setColor(Color.GRAY);
								canvas.drawText(book._mi.author, x, y + coverImageHeight + 60 * scale, paint);
								paint.setTextSize(24 * scale);
								
								paint.setColor(book._mi.purchased ? green : blue);
								String string = book._mi.price;
								// Price text is drawn, right-aligned to the image edge, only for
								// purchased books.
								if (book._mi.purchased) {
									canvas.drawText(string, x + coverWidth - space - paint.measureText(string), y + coverImageHeight + 84 * scale, paint);
								}
	
								paint.setColor(Color.GRAY);
								// Three gray dots, 8 * scale apart, near the tile's right edge.
								canvas.drawCircle((x + coverWidth) - space - 5 * scale, 20 * scale + (y + coverImageHeight), 3 * scale, paint);
								canvas.drawCircle((x + coverWidth) - space - 5 * scale, 28 * scale + (y + coverImageHeight), 3 * scale, paint);
								canvas.drawCircle((x + coverWidth) - space - 5 * scale, 36 * scale + (y + coverImageHeight), 3 * scale, paint);
								
								book._crop = new int[] {x, (int) (y + coverHeight - 2), (int) coverWidth - 2, -(int) (coverHeight - 2)};
								book._crop_img = new int[] {x, (int) (y + coverImageHeight), (int) coverWidth - 2, -(int) (coverImageHeight)};
								
								bm.recycle();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			// On failure the error is posted and the partly drawn bitmap is still returned.
			DBUtil.postError(e, "Can't load cover texture");
		}
		return bitmap;
	}
}
