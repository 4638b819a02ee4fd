/*
 * Static helpers for OpenGL ES 1.x texture drawing: binding a texture with a given filter and edge
 * clamping, setting the OES crop rectangle, and drawing with glDrawTexfOES in screen coordinates
 * whose origin is the top left. The isNPOTSupported field, which cpl2 reads, is separate from the
 * method of the same name and is not set anywhere in this class.
 */
package com.obnevo.puzzlefeedblind.util;

import static javax.microedition.khronos.opengles.GL10.GL_CLAMP_TO_EDGE;
import static javax.microedition.khronos.opengles.GL10.GL_EXTENSIONS;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_2D;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MAG_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_MIN_FILTER;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_S;
import static javax.microedition.khronos.opengles.GL10.GL_TEXTURE_WRAP_T;
import static javax.microedition.khronos.opengles.GL11Ext.GL_TEXTURE_CROP_RECT_OES;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class G {

	private static int[] mTextureIV = new int[4];
	public static boolean isNPOTSupported = false;

	public static void bindTexture(AngleTexture texture, GL10 gl, int filter) {
		if (texture == null)
			return;

		// Repeats linkToGL until the texture has a positive hardware ID, and does not return until
		// that happens.
		while (texture.mHWTextureID <= 0)
			texture.linkToGL(gl);

		gl.glBindTexture(GL_TEXTURE_2D, texture.mHWTextureID);
		gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
	}

	public static boolean isNPOTSupported(GL10 gl) {
		return gl.glGetString(GL_EXTENSIONS).indexOf("npot") != -1;
	}

	// Rounds up to the next power of two unless NPOT textures are supported
	public static int cpl2(int value) {
		if (isNPOTSupported)
			return value;
		// Smears the highest set bit down so every lower bit is set, then adds one. For example,
		// 100 becomes 99, then 127, then 128; 64 stays 64 and 0 stays 0. Inputs above 2^30
		// overflow to a negative result.
		value--;
		value |= value >> 1;
		value |= value >> 2;
		value |= value >> 4;
		value |= value >> 8;
		value |= value >> 16;
		value++;
		return value;
	}

	public static void specTexture(int uplx, int uply, int width, int height,
			GL10 gl) {
		// The crop rectangle is written into one shared static array, which the GL call then
		// reads.
		mTextureIV[0] = uplx;
		mTextureIV[1] = uply;
		mTextureIV[2] = width;
		mTextureIV[3] = height;
		((GL11) gl).glTexParameteriv(GL_TEXTURE_2D, GL_TEXTURE_CROP_RECT_OES,
				mTextureIV, 0);
	}

	public static void specTexture(int[] mTextureIV, GL10 gl) {
		if (mTextureIV != null)
			((GL11) gl).glTexParameteriv(GL_TEXTURE_2D,
					GL_TEXTURE_CROP_RECT_OES, mTextureIV, 0);
	}

	/**
	 * Flips y from the top-left origin to GL's bottom-left origin: with roHeight 800, y 100 and h
	 * 50, the texture is drawn at 650. Nothing is drawn when the rectangle lies wholly outside the
	 * surface.
	 */
	public static void draw(GL10 gl, float x, float y, float w, float h) {
		if (x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth
				|| y > AngleSurfaceView.roHeight)
			return;
		((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0,
				w, h);
	}

	public static void draw(GL10 gl, int[] s, float x, float y, float w,
			float h) {
		if (x + w < 0 || y + h < 0 || x > AngleSurfaceView.roWidth
				|| y > AngleSurfaceView.roHeight)
			return;
		specTexture(s, gl);
		((GL11Ext) gl).glDrawTexfOES(x, AngleSurfaceView.roHeight - y - h, 0,
				w, h);
	}

	public static void drawString(GL10 gl, AngleString str, float x, float y) {
		str.mPosition.set(x, y);
		str.draw(gl);
	}
}
