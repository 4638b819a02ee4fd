/*
 * Draws a count badge: a square tinted with the background colour, with the number placed at its
 * centre in the foreground colour and the bigger game font.
 */
package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class SelectionCounter {

	/**
	 * Passed unchanged to G.draw along with the badge rectangle.
	 */
	private int [] _round = {593, 999, 128, -128};
	private final AngleString _cntString;
	private final ElementColor _bgColor;

	public SelectionCounter (ElementColor bgColor, ElementColor fgColor) {
		_bgColor = bgColor;
		_cntString = new AngleString(Game.mainBiggerFont, "", 0, 0, 1);
		_cntString.color(fgColor.fr, fgColor.fg, fgColor.fb, fgColor.fa);
	}

	public void draw (GL10 gl, AngleVector posOnScreen, int eCount) {
		// The badge sits 200 scaled units up and to the left of the given point, clamped at zero;
		// at (100, 50) with a scale of 1 it lands at (0, 0).
		float x = posOnScreen.mX - 200 * AngleSurfaceView.rScaleInch;
		float y = posOnScreen.mY - 200 * AngleSurfaceView.rScaleInch;
		
		if (y < 0) {
			y = 0;
		}
		if (x < 0) {
			x = 0;
		}
		
		// The badge is a square whose side is 1.4 times the text height, so a 20-pixel font gives
		// a 28 by 28 badge.
		float w =  _cntString.getHeight() * 1.4f;
		float h =  _cntString.getHeight() * 1.4f;

		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(_bgColor.fr, _bgColor.fg, _bgColor.fb, _bgColor.fa);
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		G.draw(gl, _round, x, y, w, h);

		// Restore the usual alpha blending before drawing the text.
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

		if (_cntString.mFont.mTexture.mHWTextureID < 0) {
			_cntString.mFont.mTexture.linkToGL(gl);
		}

		_cntString.mDisplayWidth = (int)w;
		_cntString.set(String.valueOf(eCount));

		_cntString.mPosition.mX = x + w/2;
		_cntString.mPosition.mY = y + h/2 - _cntString.getHeight()/2;
		
		_cntString.draw(gl);
	}
}
