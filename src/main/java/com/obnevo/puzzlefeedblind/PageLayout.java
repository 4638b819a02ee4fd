/*
 * A pannable, pinch-zoomable screen layer. onTouchEvent turns one-finger drags into position
 * changes and two-finger gestures into a scale around a pivot point. step runs once per frame and
 * applies inertial scrolling, animated scale targets, easing back into the preferred scale range,
 * and the stepped moves queued by move or setGoToPosition. The doDraw and isEvent flags set along
 * these paths feed hasDraw, which asks for a redraw. tX and tY map screen coordinates into layout
 * coordinates using x, y and scale.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class PageLayout extends ScreenObject implements IPressButton
{
	public final Object sync = new Object();
	public int normIdx;
	public float dx = 0, dy = 0;
	public float scale = 1.13333f;
	public AngleVector pivot = new AngleVector();
	//goTo's
	private float goToScale = -1;
	private float scaleSpeed = 0;
	private float goToX = -1;
	private float goToY = -1;
	private float speedX = 0;
	private float speedY = 0;
	/**
	 * Remaining frame counts for a stepped move; each step call adds speedX or speedY and
	 * decrements the matching count until it reaches zero.
	 */
	private float m_step_x = 0;
	private float m_step_y = 0;
	private boolean isEvent = false;
	private boolean isScrolling;
	private boolean isInertScroll;
	private long mLastClick = 0;
	private long mLastLongClick = 0;
	private AngleVector mClickPosition = new AngleVector();
	private AngleVector mStartPosition = new AngleVector();
	private int mClickCounts = 0;
	private float mDiffX;
	private float mDiffY;
	public int mPrevAction = -1;
	public AngleTexture bgTexture;
	public int[] bg = new int[]{680,256,256,-256};
	private float minScale = 1, maxScale = 4;
	private float minPreferedScale = 1, maxPreferedScale = 3;
	/**
	 * Per-frame amount step uses to pull scale back into the preferred range. A pinch that hits a
	 * limit resets it; with maxScale 4 and maxPreferedScale 3 it becomes 0.1.
	 */
	private float scaleToPref = 0.1f;
	private ScaleMode mScaleMode = ScaleMode.Default;
	private float mscale = 1;
	private float mBaseScale;
	private double mStartDistance;
	/**
	 * Ring buffer of the last five first-pointer positions, with normIdx as the next slot; entries
	 * equal to zero count as empty and are skipped when averaging.
	 */
	public float mNormBufferX[] = new float[5];
	public float mNormBufferY[] = new float[5];
	private float mScrollSpeedX;
	private float mScrollSpeedY;
	private long mSavedTime;
	public boolean eventProcess = false;
	private boolean isScaling;

	public PageLayout (AngleSurfaceView view, AngleActivity activity)
	{
	}
	
	@Override
	public void added ()
	{
		doDraw = true;
		super.added();
	}
	
	@Override
	public void draw (GL10 gl)
	{
		doDraw = false;
		if (mDie)
		{
			return;
		}
		
		gl.glColor4f(1, 1, 1, 1);
		super.draw(gl);

	}
	public float getScale()
	{
		return scale;
	}
	public float getScreenX()
	{
		return x;
	}
	public float getScreenY()
	{
		return y;
	}

	@Override
	public boolean hasDraw ()
	{
		return doDraw || isEvent || super.hasDraw();
	}

	@Override
	public boolean keyPressed (KeyEvent event)
	{
		
		return super.keyPressed(event);
	}

	public void load()
	{
		Game.Instance.getPreferences(Context.MODE_PRIVATE);
		doDraw = true;
	}
	public void destroy(){}
	/**
	 * Splits each offset over steps frames; for example x=30 with steps=10 moves 3 px per frame
	 * for 10 frames. An axis with a zero offset gets no steps.
	 */
	public void move (float x, float y, float steps)
	{
		goToX = dx + x;
		goToY = dy + y;
		speedX = x != 0 ? x / steps : 0;
		speedY = y != 0 ? y / steps : 0;
		m_step_x = x != 0 ? steps : 0;
		m_step_y = y != 0 ? steps : 0;
		doDraw = true;
	}
	
	@Override
	public void itemPressed (int id, SButton button)
	{
	}

	public boolean doClick (MotionEvent me)
	{
		return true;
	}
	
	@Override
	public boolean onTouchEvent (MotionEvent event)
	{
		// Children or the base class get the event first; if they consume it, the layout does not
		// pan or zoom.
		if (super.onTouchEvent(event))
		{
			return true;
		}
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		// A fresh press and a second finger lifting both restart a one-finger drag. mDiffX/mDiffY
		// keep the offset between the finger and the layout origin, so the grab point stays under
		// the finger.
		case MotionEvent.ACTION_POINTER_2_UP:
			m_step_x = 0;
			m_step_y = 0;
			isScrolling = true;
			mScrollSpeedX = 0;
			mScrollSpeedY = 0;
			mLastLongClick = System.currentTimeMillis();
			for (int i = 0; i < mNormBufferX.length; i++)
			{
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			// Only a new press resets the scaling flag, the inertia timer and the scale snapshot
			// used for tap detection.
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				isScaling = false;
				mSavedTime = SystemClock.uptimeMillis();
				mscale = scale;
				mClickPosition.set(event.getX(), event.getY());
			}
			mDiffX = event.getX() - getScreenX();
			mDiffY = event.getY() - getScreenY();
			// More than 1000 ms since the last click starts a new click sequence.
			if (System.currentTimeMillis() - mLastClick > 1000)
			{
				mLastClick = System.currentTimeMillis();
				mClickCounts = 0;
			}
			break;
		case MotionEvent.ACTION_UP:
		{
			for (int i = 0; i < mNormBufferX.length; i++)
			{
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			int sinceLastClick = (int) (System.currentTimeMillis() - mLastClick);
			// A release counts as a tap only if the scale did not change since the press and the
			// finger moved less than 20 px.
			if (mscale == scale && mClickPosition.distance(event.getX(), event.getY()) < 20)
			{
				if (sinceLastClick < 1000)
				{
					if (++mClickCounts == 2)
					{
						mClickCounts = 0;
					}
				}
				else
				{
					mClickCounts = 0;
				}
			}
			mLastClick = System.currentTimeMillis();
			mLastLongClick = 0;
			isScrolling = false;
			if (!isScaling)
			{
				// short gestures keep scrolling by inertia
				int duration = (int) (SystemClock.uptimeMillis() - mSavedTime);
				if (duration < 500)
				{
					float moveX = event.getX() - mClickPosition.mX;
					float moveY = event.getY() - mClickPosition.mY;
					// For example, 100 px covered in 250 ms gives 100/250*20 = 8 px per frame,
					// which step then decays.
					mScrollSpeedX = moveX / duration * 20;
					mScrollSpeedY = moveY / duration * 20;
				}
			}
			isEvent = false;
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_2_DOWN:
		{
			isScaling = true;
			// The pinch records its starting finger distance and base scale. The pivot is the
			// finger midpoint in layout coordinates, and mStartPosition is that point on screen,
			// so the pivot can be kept fixed while zooming.
			mStartDistance = Math.sqrt(Math.pow(event.getX(0) - event.getX(1), 2) + Math.pow(event.getY(0) - event.getY(1), 2));
			mBaseScale = getScale();
			float px = (int) ((event.getX(0) + event.getX(1)) / 2);
			float py = (int) ((event.getY(0) + event.getY(1)) / 2);
			pivot.set((px - x) / scale, (py - y) / scale);
			mStartPosition.set(x + pivot.mX * scale, y + pivot.mY * scale);
			mLastLongClick = 0;
			break;
		}
		case MotionEvent.ACTION_POINTER_UP:
			for (int i = 0; i < mNormBufferX.length; i++)
			{
				mNormBufferX[i] = 0;
				mNormBufferY[i] = 0;
			}
			// After a pointer goes up, the drag continues from the pointer at index 1 with a fresh
			// grab offset.
			mDiffX = event.getX(1) - getScreenX();
			mDiffY = event.getY(1) - getScreenY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isScrolling)
			{
				break;
			}
		// Position and scale are changed while holding Game.mSync, so these updates do not
		// interleave with other code that holds the same lock.
		synchronized (Game.mSync)
		{
			
			mNormBufferX[normIdx] = event.getX(0);
			mNormBufferY[normIdx] = event.getY(0);
			if (++normIdx == mNormBufferY.length)
			{
				normIdx = 0;
			}
			// average of the recent positions of the first pointer
			float x = 0;
			float y = 0;
			int cn = 0;
			for (int i = 0; i < mNormBufferX.length; i++)
			{
				if (mNormBufferX[i] == 0)
				{
					continue;
				}
				x += mNormBufferX[i];
				y += mNormBufferY[i];
				cn++;
			}
			x /= cn;
			y /= cn;
			try
			{
				// Moving more than 50 px from the press point cancels the long-click timing.
				if (Math.sqrt(Math.pow(mClickPosition.mX - x, 2) + Math.pow(mClickPosition.mY - y, 2)) > 50)
				{
					mLastLongClick = 0;
				}
			}
			catch (Exception e)
			{
				mLastLongClick = 0;
			}
			if (event.getPointerCount() == 2)
			{
				isScaling = true;
				isEvent = true;
				double distance = Math.sqrt(Math.pow(x - event.getX(1), 2) + Math.pow(y - event.getY(1), 2));
				// Scale follows the ratio of finger distances; base 1.5 with fingers going from
				// 200 to 300 px gives 2.25, which is then clamped to [minScale, maxScale].
				scale = (float) (mBaseScale * (distance / mStartDistance));
				setScale(scale);
				if (scale > maxScale)
				{
					scale = maxScale;
					scaleToPref = (maxScale - maxPreferedScale) / 10.0f;
				}
				else if (scale < minScale)
				{
					scale = minScale;
					scaleToPref = (maxPreferedScale - minScale) / 40.0f;
				}
					// The layout is placed so the pivot stays at the same screen point while the
					// scale changes.
					x = mStartPosition.mX - pivot.mX * scale;
					y = mStartPosition.mY - pivot.mY * scale;
							this.x = x;
							this.y = y;
			}
			else
			{
				// Three or more pointers leave the switch without moving anything.
				if (event.getPointerCount() != 1)
				{
					break;
				}
				isEvent = true;
				x = event.getX(0) - mDiffX;
				y = event.getY(0) - mDiffY;
						setPosition(x, y);
			}
		}
			
			break;
		default:
			break;
		}
		mPrevAction = event.getAction();
		return true;
	}
	public void save()
	{
		Game.Instance.getPreferences(Context.MODE_PRIVATE).edit().apply();
	}

	public void setGoToPosition(float goToX, float goToY, float time)
	{
		mScrollSpeedX = 0;
		mScrollSpeedY = 0;
		// Speed is chosen so x reaches goToX after time frames; for example x=100, goToX=40 and
		// time=20 gives -3 px per frame. Pending inertia is cancelled first.
		this.speedX = -(this.x - goToX) / time;
		this.speedY = -(this.y - goToY) / time;
		this.m_step_x = time;
		this.m_step_y = time;
		doDraw = true;
	}
	public void setGoToScale(float goToScale, float time)
	{
		this.goToScale = goToScale;
		// time counts step calls, so scaleSpeed is the change in scale per frame.
		this.scaleSpeed = (this.goToScale - scale) / time;
		doDraw = true;
	}
	public void setPivot(float x, float y)
	{
		// The pivot is stored in layout coordinates, converted from screen coordinates.
		pivot.mX = tX(x);
		pivot.mY = tY(y);
		doDraw = true;
	}
	@Override
	public void setPosition (float x, float y)
	{
		this.x = x;
		this.y = y;
		doDraw = true;
	}
	public void setScale (float difference)
	{
		this.scale = difference;
		doDraw = true;
	}

	@Override
	public void step (float elapsedTimeInSeconds)
	{
		// Inertia runs only after release, and speed shrinks by 0.94 each frame until both axes
		// fall to 0.2 or below. An axis whose position did not change is stopped.
		if (!isScrolling && (Math.abs(mScrollSpeedX) > 0.2f || Math.abs(mScrollSpeedY) > 0.2f))
		{
			isInertScroll = true;
			float kScroll = 0.94f;
			mScrollSpeedX *= kScroll;
			mScrollSpeedY *= kScroll;
			float x = this.x;
			float y = this.y;
			this.x += mScrollSpeedX;
			this.y += mScrollSpeedY;
			if (x == this.x)
			{
				mScrollSpeedX = 0;
			}
			if (y == this.y)
			{
				mScrollSpeedY = 0;
			}
			if (!(Math.abs(mScrollSpeedX) > 0.2f) && !(Math.abs(mScrollSpeedY) > 0.2f))
			{
				isInertScroll = false;
			}
			doDraw = true;
		}
		else
		{
			isInertScroll = false;
		}
		if (goToScale != -1 && !isEvent)
		{
			// If the scale passed the target, the speed flips sign so the scale swings back into
			// the 0.01 window.
			if (goToScale < scale && scaleSpeed > 0 || goToScale > scale && scaleSpeed < 0)
			{
				scaleSpeed = -scaleSpeed;
			}
			scale += scaleSpeed;
			if (Math.abs(scale - goToScale) <= 0.01f)
			{
				goToScale = -1;
			}
			doDraw = true;
		}
		else if (!isScrolling && scale > maxPreferedScale)
		{
			scale -= scaleToPref;
			x = mStartPosition.mX - pivot.mX * scale;
			y = mStartPosition.mY - pivot.mY * scale;
			doDraw = true;
		}
		else if (!isScrolling && scale < minPreferedScale)
		{
			scale += scaleToPref;
			x = mStartPosition.mX - pivot.mX * scale;
			y = mStartPosition.mY - pivot.mY * scale;
			doDraw = true;
		}
		else if ((m_step_x > 0 || m_step_y > 0) && !isEvent)
		{
			if (m_step_x > 0)
			{
				this.x += speedX;
				m_step_x--;
			}
			if (m_step_y > 0)
			{
				this.y += speedY;
				m_step_y--;
			}
			doDraw = true;
		}
		super.step(elapsedTimeInSeconds);
	}
	
	public void stop()
	{
		System.gc();
	}

	public float tX (float x)
	{
		// Inverse of the placement rule screenX = x + layoutX * scale.
		return (x - getScreenX()) / scale;
	}
	
	public float tY (float y)
	{
		return (y - getScreenY()) / scale;
	}
	
	@Override
	public void surfaceChanged ()
	{
		super.surfaceChanged();

	}

	public void start ()
	{
		
	}

}
