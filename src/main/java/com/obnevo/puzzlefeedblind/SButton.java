/*
 * Touchable screen element drawn from a sprite rectangle passed to G.draw, or from an AngleString
 * label, or both. onTouchEvent only sets a scale direction: it grows the button on press and
 * shrinks it on release. step applies that scale each frame, clamped to 1–1.1, and also runs
 * fade-in, fade-out, timed removal or blinking through alphaBlink. draw renders at the current
 * scale, centred on the unscaled bounds. The listener is told of a press only on ACTION_UP inside
 * the bounds, with no fade or removal timer running, more than 100 ms after the previous press.
 */
package com.obnevo.puzzlefeedblind;

import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class SButton extends ScreenObject {
	public int[] bbb = { 1, 1, 1, -1 };
	public boolean drawLight;
	public int[] btn;
	public float mBaseScale = 1;
	public float mTextScale = 1;
	public float scale = 0.8F;
	public float scaleStep = 0.2F;
	public int id;
	public AngleString aText;
	public static int[] EXIT = { 100, 350, 100, -100 };
	public static int[] BROWSE = { 0, 109, 358, -53 };
	public static int[] ABOUT = { 0, 164, 482, -53 };
	public static int[] SETTINGS = { 0, 350, 100, -100 };

	public IPressButton pressListener;
	private long mPressDelay;
	/**
	 * Alpha change per step: positive fades in until 1, negative fades out and then detaches the
	 * button from its parent.
	 */
	public float mSlowRemoveSpeed = 0;
	/**
	 * Seconds left before the button is detached; 0 means no timer is running.
	 */
	public float mSlowRemoveTime = 0;
	public float alphaBlink = 1;
	public float alphaBlinkStep = 0.05F;
	public float alphaMod = 1;
	private boolean mBlinking;
	public AngleTexture mTexture = null;
	public boolean noTextScale = false;
	public int vAlign = 1; // 0 - top, 1 - middle, 2 - bottom

	/**
	 * Size comes from the picture array through init.
	 */
	public SButton(int[] pictures, int setId, IPressButton pPressListener) {
		pressListener = pPressListener;
		drawLight = true;
		id = setId;
		btn = pictures;
		init();
	}

	@Override
	public void added() {
		// Resets animation state so that a re-added button shows at full size and opacity.
		scale = 1;
		scaleStep = 0;
		alphaBlink = 1;
		mSlowRemoveSpeed = 0;
		mSlowRemoveTime = 0;
		super.added();
	}

	public SButton(final int flags, final int index, final String label, IPressButton p_press_listener,
			boolean pDrawLight, int alphaRemove, float pTextScale, AngleFont font, boolean pNoTextScale) {

		pressListener = p_press_listener;
		drawLight = pDrawLight;
		id = index;
		noTextScale = pNoTextScale;
		mTextScale = pTextScale;
		if (label != null) {
			aText = new AngleString(font, label, 0, 0, 1);
		}
		// A nonzero value starts the button invisible and fades it in over that many steps, for
		// example 20 gives 0.05 per step.
		if (alphaRemove != 0) {
			alphaBlink = 0;
			mSlowRemoveSpeed = 1F / alphaRemove;
		}
		init();
	}
	
	@Override
	public void draw(GL10 gl) {
		if(!isVisible()){
			super.draw(gl);
			return;
		}
		if (mTexture != null)
			G.bindTexture(mTexture, gl, GL10.GL_LINEAR);

		// Keeps the scaled image centred: width 100 at scale 1.1 gives 110 wide, drawn from
		// offsetX -5.
		float currentWidth = getWidth() * scale;
		float currentHeight = getHeight() * scale;
		float offsetX = getWidth() / 2 - currentWidth / 2;
		float offsetY = getHeight() / 2 - currentHeight / 2;

		gl.glColor4f(1, 1, 1, alphaBlink * alphaMod);
		// This blend mode is used only while fully opaque, and the later call resets it to normal
		// alpha blending.
		if (drawLight && alphaBlink == 1) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		if (btn != null)
			G.draw(gl, btn, rx() + offsetX, ry() + offsetY, currentWidth, currentHeight);
		if (aText != null) {
			aText.mAlpha = alphaBlink * alphaMod;
			aText.mScale = mBaseScale * scale * mTextScale * (noTextScale ? 1 : AngleSurfaceView.rScaleX);
			// shrink text that is taller than the button
			if (aText.getHeight() > this.height * mBaseScale
					* (noTextScale ? 1 : AngleSurfaceView.rScaleX)
					&& scale == 1) {
				// Example: height 40, base and screen scale 1, text 50 tall gives mTextScale 0.8,
				// which is kept for later frames; it runs only at scale 1 so the press zoom does
				// not trigger it.
				mTextScale = this.height * mBaseScale * (noTextScale ? 1 : AngleSurfaceView.rScaleX)
						/ aText.getHeight();
				aText.mScale *= mTextScale;
			}

			aText.mPosition.mX = rx() + getWidth() / 2;
			switch (vAlign) {
			case 0:
				aText.mPosition.mY = ry();
				break;
			case 1:
				aText.mPosition.mY = ry() + getHeight() / 2 - aText.getHeight() / 2;
				break;
			case 2:
				aText.mPosition.mY = ry() + getHeight();
			}
			aText.draw(gl);
		}
		if (drawLight & alphaBlink == 1)
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		doDraw = false;

		super.draw(gl);
	}
	public void init() {
		if (btn != null) {
			// The absolute value is taken because the arrays store the height as a negative
			// number.
			width = Math.abs(btn[2]);
			height = Math.abs(btn[3]);
		} else if (aText != null) {
			// With noTextScale, dividing by rScaleX cancels the rScaleX that getWidth and
			// getHeight multiply back in.
			width = aText.getWidth()/(noTextScale ? AngleSurfaceView.rScaleX :1);
			height = aText.getHeight()/(noTextScale ? AngleSurfaceView.rScaleX :1);
		}
	}

	public boolean hookEvent = false;
	@Override
	public boolean onTouchEvent(MotionEvent pMotionEvent) {
		// Hidden or fully transparent buttons take no touches.
		if (!isVisible() || alphaBlink == 0)
			return false;
		if (pMotionEvent.getAction() == MotionEvent.ACTION_DOWN) {
			if (pressListener != null ) { 
				if (pMotionEvent.getX() >= rx() && pMotionEvent.getX() <= rx() + getWidth()
						&& pMotionEvent.getY() >= ry() && pMotionEvent.getY() <= ry() + getHeight()) {
					// A touch inside the bounds starts growing the button and captures the
					// following move and up events.
					scaleStep = 0.02F;
					hookEvent = true;
				} else
					return false;
			} else
				return false;

		} else if (hookEvent && pMotionEvent.getAction() == MotionEvent.ACTION_UP) {
			scaleStep = -0.02F;
			hookEvent = false;
			if (pressListener != null && in(pMotionEvent.getX(), pMotionEvent.getY())) {
				// The 100 ms gap drops repeated presses, and presses during fades or timed removal
				// are ignored.
				if (System.currentTimeMillis() - mPressDelay > 100
						&& mSlowRemoveSpeed == 0 && mSlowRemoveTime == 0) {

					if (getParent() != null) {
						DBUtil.mLastErrInfo = new StringBuilder("SButton Press: ").append(aText != null ? aText.mString : id).toString();
						pressListener.itemPressed(id, this);
					}
				}
				mPressDelay = System.currentTimeMillis();
			}
			return true;
		} else if (hookEvent && pMotionEvent.getAction() == MotionEvent.ACTION_MOVE) {
			// Regrow when the finger comes back inside, shrink when it leaves, but only once the
			// previous animation has stopped.
			if (in(pMotionEvent.getX(), pMotionEvent.getY()) && scale <= 1 && scaleStep == 0) {
				scaleStep = 0.02F;
			} else if (!in(pMotionEvent.getX(), pMotionEvent.getY()) && scale >= 1.1f
					&& scaleStep == 0) {
				scaleStep = -0.02F;
			}
		}

		// Returns true while a touch is captured, so the event counts as consumed.
		return hookEvent;
	}

	@Override
	public float getHeight() {
		return height * mBaseScale * AngleSurfaceView.rScaleY;
	}

	@Override
	public float getWidth() {
		return width * mBaseScale * AngleSurfaceView.rScaleX;
	}

	public void setText(String text) {
		if (aText != null) {
			aText.set(text);
			init();
			doDraw = true;
		}
	}

	public void setBlink(boolean pBlink) {
		mBlinking = pBlink;
	}

	/**
	 * duration counts steps; 30 removes 1/30 of alpha per step until alphaBlink reaches 0.
	 */
	public void remove(int duration) {
		if (getParent() == null)
			return;
		mSlowRemoveSpeed = -1F / duration;
		alphaBlink = 1;
	}

	public void removeAfter(float time) {
		if (getParent() == null)
			return;
		mSlowRemoveTime = time;
		alphaBlink = 1;
	}

	@Override
	public void step(float secondsElapsed) {

		if(!isVisible()){
			super.step(secondsElapsed);
			return;
		}

		// A zero width means the label could not be measured at construction, so sizing is
		// retried.
		if (width == 0) {
			init();
		}

		if (mSlowRemoveSpeed != 0) {
			alphaBlink += mSlowRemoveSpeed;

			if (alphaBlink <= 0 && mSlowRemoveSpeed < 0) {
				if (getParent() != null) {
					getParent().removeObject(SButton.this);
				}

			} else if (alphaBlink >= 1 && alphaBlink > 0) {
				mSlowRemoveSpeed = 0;
			}
			doDraw = true;
		} else if (mSlowRemoveTime > 0) {
			mSlowRemoveTime -= secondsElapsed;

			if (mSlowRemoveTime <= 0) {
				mSlowRemoveTime = 0;
				getParent().removeObject(SButton.this);
			}
		} else if (mBlinking) {
			// Alpha bounces between 0 and 1, reversing direction at each end.
			alphaBlink += alphaBlinkStep;
			if (alphaBlink > 1) {
				alphaBlink = 1;
				alphaBlinkStep = -alphaBlinkStep;
			} else if (alphaBlink < 0) {
				alphaBlink = 0;
				alphaBlinkStep = -alphaBlinkStep;
			}
			doDraw = true;
		}

		// Once the scale reaches a clamp, scaleStep returns to 0, which lets onTouchEvent start
		// the next animation.
		if (scaleStep != 0) {
			scale += scaleStep;
			if (scale > 1.1) {
				scaleStep = 0;
				scale = 1.1f;
			}
			if (scale < 1) {
				scaleStep = 0;
				scale = 1;
			}
			doDraw = true;
		} else {
			super.step(secondsElapsed);
			return;
		}

		super.step(secondsElapsed);
	}

}
