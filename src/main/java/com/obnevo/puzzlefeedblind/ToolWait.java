/*
 * A full-screen wait overlay kept as one static instance. init creates it hidden, and show and
 * hide toggle it, resetting the percentage each time. Static setters change the message and
 * percentage and mark the overlay for redraw; the syncText lock guards mText between setText,
 * getText, hide and draw. While visible, step advances ten orbiting circles every frame, and draw
 * dims the screen and paints the circles, the percentage, the message and then any children. The
 * skip button is a child only between showSkipButton and hideSkipButton, and its press is handled
 * in itemPressed.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;

public class ToolWait extends ScreenObject implements IPressButton {
	private int[] _circle = { 150, 343, 29, -29 };
	public AngleObject m_parent;
	public int[] _paint = { 688, 23, 16, -16 };
	public static final Object syncText = new Object();
	/**
	 * A value of -1 means no percentage; draw shows the number only when it is above -1, and show
	 * and hide both reset it to -1.
	 */
	public static int _percent = -1;
	public static ToolWait mInstance;
	public static AngleString mText;
	public AngleSurfaceView mGLSurfaceView;
	public Context mContext;
	public DialogButton btnSkip;

	public ArrayList<Circle> mCircles = new ArrayList<Circle>();


	public AngleString mPercentString;

	/**
	 * Returns the unformatted message, or null when none is set, read under the same lock that
	 * setText and draw use.
	 */
	public static String getText() {
		synchronized (syncText) {
			if (mText != null)
				return mText.mOrigString;
			return null;
		}
	}
	
	
	public static int getPercent() {
		return _percent;
	}
	
	/**
	 * Does nothing before init. The button is 450 by 150 scaled units, centered horizontally, with
	 * its top 240 scaled units below screen center; with scale 1 and a width of 1080, x is 540 -
	 * 225 = 315.
	 */
	public static void showSkipButton(){
		if (mInstance == null) return;
		mInstance.addObject(mInstance.btnSkip);		
		float _w = 450 * AngleSurfaceView.rScaleX;
		float _h = 150 * AngleSurfaceView.rScaleY;
		float _y = AngleSurfaceView.roHeight / 2 + 240 * AngleSurfaceView.rScaleY;
		mInstance.btnSkip.setBounds(AngleSurfaceView.roWidth / 2 - _w / 2, _y, _w, _h);
		
	}
	public static void hideSkipButton() {
		if (mInstance == null) return;
		mInstance.removeObject(mInstance.btnSkip);
	}
	
	/**
	 * The redraw flag is set before taking the lock; null clears the message, and any other text
	 * builds a new AngleString each call.
	 */
	public static void setText(String text) {
		if (mInstance != null){
			mInstance.doDraw = true;
		}
		synchronized (syncText) {
			if (text == null) {
				mText = null;	
				return;
			}
			mText = new AngleString(Game.mainFont, text, 0, 0, 1, 1, 1, 1, 0.5f);
		}
	}
	
	/**
	 * The value is always stored, but the label text is rebuilt only once an instance exists.
	 */
	public static void setPercent(int percent) {
		_percent = percent;
		if (mInstance != null){
			mInstance.doDraw = true;
			mInstance.mPercentString.set(_percent + "%");			
		}
	}

	public static void init(AngleSurfaceView surface, Context mContext,
			AngleObject parent) {
		mInstance = new ToolWait(surface, mContext, parent);
	}

	/**
	 * init must have run first, because mInstance is used without a null check.
	 */
	public static void show() {
		_percent = -1;	
		mInstance.setVisible(true);
	}
	
	public static void hide() {
		_percent = -1;	
		// Clearing the text and hiding inside the lock keeps draw from painting a message that
		// hide has just removed.
		synchronized (syncText) {
			mText = null;	
			if (mInstance != null)
				mInstance.setVisible(false);
		}
	}

	public ToolWait(AngleSurfaceView surface, Context context,
			AngleObject parent) {
		super();
		mContext = context;
		mGLSurfaceView = surface;
		m_parent = parent;
		mPercentString = new AngleString(Game.mainFont, "", 0, 0, 1, 1, 1, 1, 0.5f);
		this.setVisible(false);
		// The skip button has id 0, matched in itemPressed; it is created here but added only by
		// showSkipButton.
		btnSkip = new DialogButton(0, Game.r.getString(R.string.skip), this, this);
	}

	@Override
	public void draw(GL10 gl) {
		// Cleared first, step sets it again every frame while the overlay is visible.
		this.doDraw = false;
		if (!this.isVisible())
			return;
		
		// The circles are built once, on the first visible draw, using the scale at that moment;
		// ten circles are spaced 2π/10 apart, so each starts 36 degrees further round its orbit.
		if (mCircles.size() == 0){
			int n = 10;			
			for (int i = 0; i < n; i++)
				mCircles.add(new Circle(0, 0,  100 * AngleSurfaceView.rScaleX));
			float angle = 2*(float)Math.PI / mCircles.size();
			float angle_fi = 0;
			for (Circle ci: mCircles){
				ci.rotate(angle_fi);
				angle_fi += angle;
			}
		}
		
		G.bindTexture(Game.mGameTexture,gl, GL10.GL_LINEAR);
		gl.glColor4f(0, 0, 0, 0.8f);
		G.draw(gl,_paint,0,0,AngleSurfaceView.roWidth,AngleSurfaceView.roHeight);
		
		for (Circle ci: mCircles){
			gl.glColor4f(1, 1, 1, ci.a);
			// The alpha a in [0,1) maps to a size factor in [0.5,1); for example, a = 0.5 gives k
			// = 0.75, so faint circles are also smaller.
			float k = (ci.a + 1)/ 2;
			G.draw(gl,_circle, ci.x + AngleSurfaceView.roWidth / 2, ci.y + AngleSurfaceView.roHeight / 2, k * _circle[2] * AngleSurfaceView.rScaleX, k * -_circle[3] * AngleSurfaceView.rScaleX);			
		}
		if (_percent > -1){
			mPercentString.mPosition.mX = AngleSurfaceView.roWidth / 2 + 10 * AngleSurfaceView.rScaleX;
			mPercentString.mPosition.mY = AngleSurfaceView.roHeight / 2 - mPercentString.getHeight() / 4;
			mPercentString.draw(gl);
		}
		synchronized (syncText) {
			if (mText != null){
				mText.mPosition.mX = AngleSurfaceView.roWidth / 2 + 10 * AngleSurfaceView.rScaleX;
				mText.mPosition.mY = AngleSurfaceView.roHeight / 2 + 120 * AngleSurfaceView.rScaleX;
				mText.draw(gl);			
			}
		}
		// Children such as the skip button are drawn last, on top of the dim layer.
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
		// Touches are consumed whenever the overlay is visible, so nothing underneath receives
		// them.
		return isVisible();
	}

	@Override
	public void step(float dt) {
		if (isVisible()) {
			this.doDraw = true;
			for (Circle ci : mCircles) {
				ci.moveNext();
			}		
		}
		super.step(dt);
	}

	/**
	 * Orbits its start point (sx, sy) by an offset vector that begins at (r/2, r/2), while angle
	 * keeps the total rotation in radians.
	 */
	public class Circle {
		public float x;
		public float y;
		public float sx;
		public float sy;
		public float r;
		public float rot_speed = (float) (3 * Math.PI / 180);
		public AngleVector av = new AngleVector();
		private double angle;
		public float a = 1;

		public Circle(float x, float y, float r) {
			super();
			this.r = r;
			this.x = x;
			this.y = y;
			this.sx = x;
			this.sy = y;
			av.set(r / 2, r / 2);
		}
		
		public void moveNext(){
			float _speed = 1;
			// The angle is converted to degrees within one turn, and the quadrant picks a speed
			// factor of 0.8, 1, 1.2 or 1.4 on the base step of 3 degrees; at 200 degrees the step
			// is 3.6 degrees and a is about 0.56, so each circle brightens as it goes round and
			// drops to faint after wrapping.
			float _angle = (float) (180 / Math.PI * angle % 360);
			if (_angle < 90)
				_speed =  0.8f;
			else 
				if (_angle < 180)
					_speed =  1f;
			else
				if (_angle < 270)
					_speed =  1.2f;
				else 
					if (_angle < 360)
						_speed =  1.4f;
			a = _angle / 360;
			rotate(rot_speed * _speed);
		}
		
		/**
		 * Rotating the vector by the same amount added to angle keeps x and y on the orbit and in
		 * step with the phase that moveNext reads.
		 */
		public void rotate(float angle){
			this.angle += angle;
			av.rotate(angle);
			this.x = this.sx + av.mX; 
			this.y = this.sy + av.mY;
		}

	}
	@Override
	public void added() {

	}

	@Override
	public void itemPressed(int id, SButton item) {
		// Id 0 is the skip button: it sets DBUtil.interrupt_request and marks the shop's purchase
		// sync as done before hiding through ShopView.
		if (id == 0){
			DBUtil.interrupt_request = true;
			Game.mMagazineUI.mShopView.syncIAPDone = true;
			ShopView.toolwaitHide();
		}		
	}

	/**
	 * A flat button drawn with the outer _paint region: a light fill, a tint while pressed, a
	 * two-pixel bottom line and the text placed at its center.
	 */
	public class DialogButton extends ScreenObject {
		public IPressButton _listener;
		public ScreenObject _parent;
		public AngleString aText;
		public boolean pressed;
		public int _id;
		public DialogButton(int id, String text, ScreenObject parent, IPressButton listener) {
			aText = new AngleString(Game.mainFont, text, 0, 0, 1);
			_parent = parent;
			_listener = listener;
			_id = id;
		}
		
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture,gl, GL10.GL_LINEAR);
			aText.color(0.3f,0.3f,0.3f, 1);
			gl.glColor4f(0.97f,0.97f,0.97f, 1);
			G.draw(gl,_paint, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(0.7f,0.9f,0.7f, 1);
				G.draw(gl,_paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(0.78f,0.78f,0.78f,1);
			G.draw(gl,_paint, rx(), ry() + getHeight() - 2, getWidth(), 2);
			aText.mPosition.set(rx() + getWidth() / 2, ry() + getHeight() / 2 - aText.getHeight() / 2);
			aText.draw(gl);
			this.doDraw = false;
			super.draw(gl);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			this.doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
			} // конец если клавиша нажата
			// The listener fires on every ACTION_UP with a null item, wherever the finger is
			// lifted, and the touch is always reported as consumed.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				_listener.itemPressed(_id, null);
			}

			return true;
		}

	}

}
