/*
 * Static drawing helpers that paint onto the Canvas returned by the wrapped GL10's c(), using the
 * GL10 color and alpha as tint. They share mutable static objects (src, dst, bpaint, ptext,
 * textBounds, rect, rectf), so each call overwrites what the previous one left, and a returned
 * Rect stays valid only until the next call. bindTexture must run before the bitmap draw, since it
 * records the current texture and creates bpaint. Every shape draw first skips rectangles that lie
 * fully outside the 0..roWidth by 0..roHeight area.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.SparseArray;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class G {
	public static AngleTexture texture;
	public static Paint bpaint;
	private static Paint linePaint;
	public static int next_text_id = 1;

	/**
	 * Last region given to specTexture, stored as x, y, width, height in that order.
	 */
	private static int[] mTextureIV = new int[4];

	public static Rect src = new Rect(0, 0, 0, 0);
	public static RectF dst = new RectF(0, 0, 0, 0);
	public static boolean isNPOTSupported;

	/**
	 * Tinted paints cached by ARGB key, so each distinct tint color builds its color filter only
	 * once.
	 */
	public static SparseArray<Paint> mColorFilterPaints = new SparseArray<>();
	private static Rect textBounds = new Rect();
	public static RectF rectf = new RectF();
	public static Rect rect = new Rect();

	public static void bindTexture(AngleTexture texture, GL10 gl, int texID) {
		if (texture == null) {
			return;
		}
		// Repeats linking until the texture holds a positive hardware ID; a null texture leaves
		// the current one unchanged.
		while (texture.mHWTextureID <= 0) {
			texture.linkToGL(gl);
		}
		G.texture = texture;
		if (bpaint == null) {
			bpaint = getPaint();
		}
	}

	public static int cpl2(int value) {
		if (isNPOTSupported) {
			return value;
		}
		// Without NPOT support, rounds up to the next power of two by copying the highest set bit
		// into every lower bit, then adding one. For example, 100 becomes 99, then 127, then 128;
		// 64 stays 64; 0 wraps to -1 and returns 0.
		value--;
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		value |= value >> 16;
		value++;
		return value;
	}

	public static void specTexture(int tx, int ty, int tw, int th, GL10 gl) {
		mTextureIV[0] = tx;
		mTextureIV[1] = ty;
		mTextureIV[2] = tw;
		mTextureIV[3] = th;
	}

	public static void draw(GL10 gl, float dx, float dy, float w, float h) {
		// Only the visibility check is done here; nothing is drawn
		if (dx + w < 0 || dy + h < 0 || dx > AngleSurfaceView.roWidth || dy > AngleSurfaceView.roHeight) {
			return;
		}
	}

	public static void draw(GL10 gl, int[] view, float dx, float dy, float w, float h) {
		// Rejects a rectangle only when it is wholly off screen. For example, dx = -50 with w = 40
		// gives -10 < 0, so it is skipped.
		if (dx + w < 0 || dy + h < 0 || dx  > AngleSurfaceView.roWidth || dy  > AngleSurfaceView.roHeight) {
			return;
		}
		specTexture(view, gl);
		if (texture != null && texture.b != null) {
			// view holds x, y, width, height; top is passed as y + height and bottom as y.
			src.set(view[0], view[1] + view[3], view[0] + view[2], view[1]);
			dst.set(dx, dy, dx + w, dy + h);
			Paint paint = bpaint;
			// A non-white GL color switches to a cached paint whose SRC_IN filter replaces the
			// bitmap's colors with that color, keeping only its alpha shape.
			if (gl.r() != 1f || gl.g() != 1f || gl.b() != 1f) {
				int argb = Color.argb(gl.A(), gl.R(), gl.G(), gl.B());
				paint = mColorFilterPaints.get(argb);
				if (paint == null) {
					paint = getPaint();
					mColorFilterPaints.put(argb, paint);
					paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
				}
			}
			// The alpha persists on the shared paint until the next call sets it again.
			paint.setAlpha(gl.A());
			gl.c().drawBitmap(texture.b, src, dst, paint);
		}
	}

	public static void specTexture(int[] view, GL10 gl) {
	}

	public static void drawString(GL10 gl, AngleString text, float x, float y) {
		text.mPosition.set(x, y);
		text.draw(gl);
	}

	public static void fillRect(GL10 gl, float x, float y, float w, float h, float radius, int color) {
		fillRect(gl.c(), x, y, w, h, radius, color);
	}

	public static void fillRect(Canvas canvas, float x, float y, float w, float h, float radius, int color) {
		// Optimization
		if (x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth || y > AngleSurfaceView.roHeight) {
			return;
		}

		dst.set(x, y, x + w, y + h);
		if (bpaint == null) {
			bpaint = getPaint();
		}
		bpaint.setColor(color);
		// A radius of 0 draws a plain rectangle; otherwise both corner radii use the same value.
		if (radius == 0) {
			canvas.drawRect(dst, bpaint);
		} else {
			canvas.drawRoundRect(dst, radius, radius, bpaint);
		}
	}

	public static void fillRect(GL10 gl, float x, float y, float w, float h, float radius) {
		// Optimization
		if (x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth || y > AngleSurfaceView.roHeight) {
			return;
		}

		dst.set(x, y, x + w, y + h);
		// Assumes bpaint already exists from bindTexture or the color-taking fillRect. The alpha
		// from gl.A() replaces whatever alpha gl.color() carried.
		Paint bpaint = G.bpaint;
		bpaint.setColor(gl.color());
		bpaint.setAlpha(gl.A());
		if (radius == 0) {
			gl.c().drawRect(dst, bpaint);
		} else {
			gl.c().drawRoundRect(dst, radius, radius, bpaint);
		}
	}

	private static Paint getPaint() {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStyle(Paint.Style.FILL);
		return paint;
	}

	private static TextPaint ptext;
	public static void drawText(GL10 gl, String text, float x, float y, float size, Paint.Align align, int color) {
		TextPaint paint = getTextPaint(size);
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		paint.setColor(color);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Bounds are measured from the baseline, so exactCenterY is negative for text above it.
		// Subtracting it centers the text on y; for example, bounds from -20 to 0 give a center of
		// -10 and a baseline at y + 10.
		gl.c().drawText(text, x, y - textBounds.exactCenterY(), paint);
	}

	public static void drawText(GL10 gl, String text, float x, float y, float size, Paint.Align align, int color, boolean centerY) {
		TextPaint paint = getTextPaint(size);
		paint.setColor(color);
		paint.setTextSize(size);
		paint.setTextAlign(align);
		if (centerY) {
			paint.getTextBounds(text, 0, text.length(), textBounds);
			gl.c().drawText(text, x, y - textBounds.exactCenterY(), paint);
		} else {
			gl.c().drawText(text, x, y, paint);
		}
	}

	public static void drawText(GL10 gl, String text, float x, float y, float size, Paint.Align align) {
		// getTextPaint does not reset the color, so this reuses whatever color the last text call
		// set.
		drawText(gl, text, x, y, size, align, getTextPaint(size).getColor());
	}

	public static void drawLine(Canvas c, float startX, float startY, float stopX, float stopY, float width, int color) {
		if (linePaint == null) {
			linePaint = getPaint();
		}
		linePaint.setColor(color);
		linePaint.setStrokeWidth(width);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		c.drawLine(startX, startY, stopX, stopY, linePaint);
	}

	public static TextPaint getTextPaint(float size) {
		if (ptext == null) {
			ptext = new TextPaint();
			ptext.setAntiAlias(true);
			ptext.setFilterBitmap(true);
			ptext.setStyle(Paint.Style.FILL);
			ptext.setTypeface(Game.mDefaultCrossFontTypeFace);
		}
		// Size and left alignment are reset on every call, but the color carries over between
		// callers.
		ptext.setTextSize(size);
		ptext.setTextAlign(Paint.Align.LEFT);
		return ptext;
	}

	public static Rect textBounds(String text, float size) {
		TextPaint paint = getTextPaint(size);
		paint.getTextBounds(text, 0, text.length(), textBounds);
		// Returns the shared Rect, which the next text measurement overwrites.
		return textBounds;
	}

	public static boolean isNPOTSupported(GL10 gl) {
		String extensions = gl.glGetString(GL10.GL_EXTENSIONS);
		// Tests only whether the extension string contains "npot"; a null string counts as
		// unsupported. The result is not stored in the isNPOTSupported field.
		return extensions != null && extensions.contains("npot");
	}

	public static Rect rect(int l, int t, int r, int b) {
		rect.set(l, t, r, b);
		return rect;
	}

	public static RectF rectf(float l, float t, float r, float b) {
		rectf.set(l, t, r, b);
		return rectf;
	}
}
