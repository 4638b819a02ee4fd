/*
 * A page element drawn as a coloured, optionally rounded box with an optional icon and a text
 * caption, painted onto a Canvas when the page texture is rendered and overlaid with a translucent
 * press highlight through GL while pressed. updatePageState has to run first: it sets the screen
 * offset and scale that both the highlight and touch hit-testing use. A press starts only inside
 * the element's own rectangle. The release counts as a click only if the page scale is unchanged
 * and the finger stayed close; the button is then focused in its parent and reported through the
 * parent's buttonAction.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectButtonElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class Button extends PageObject {
	
	private AngleVector mClickPosition = new AngleVector();
	public float _dx,_dy;
	public float _dw, _dh;
	public float _scale;
	public int[] _cursor = {688,23,16,-16};
	/**
	 * Page scale at the moment of the press, compared on release so that a zoom between down and
	 * up cancels the click.
	 */
	private float _mscale;
	private Bitmap _icon;
	private boolean pressed;
	private boolean on_area_click;
	private TextObject to;
	public PageObjectButtonElement mSett;
	public int[] mTextureIV = new int[4];
	public Button(AngleSurfaceView sf,Context mContext, PageScreen parent, PageObjectElement element) {
		
		super(parent,element,false,mContext);
		
		mSett = (PageObjectButtonElement)element;
		// The element is changed in place, so its icon field, when set, holds the full path under the
		// magazine's data folder from here on.
		if (mSett.icon != null) mSett.icon = DBUtil.DataPath + parent.Magazine.id+"/"+mSett.icon;
		// "#name" refers to a string resource
		if (mSett.text.startsWith("#")) {
			mSett.text = Game.r.getString(Game.Instance.getResources().getIdentifier(mSett.text.substring(1), "string", Game.Instance.getPackageName()));
		}
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mSett.visible) return false;
		int x=0,y=0;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			on_area_click = false;
			// Screen to element units: remove the page offset, then divide by the scale; with
			// _dx=100 and _scale=2, a touch at x=160 maps to 30.
			x = (int)((event.getX() - _dx)/_scale);
			y = (int)((event.getY() - _dy)/_scale);
			if (x>0 && x<mSett.width && y>0 && y<mSett.height) {
				on_area_click = true;
				pressed = true;
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			// Move events are claimed only for gestures that began inside, so a drag started
			// elsewhere passes through.
			if (on_area_click) return true;
			return false;
		case MotionEvent.ACTION_UP:
			pressed = false;
			// Cancelled if the page was rescaled or the finger moved 20 pixels or more; down at
			// (100,100) and up at (112,116) is exactly 20, so no click.
			if (_mscale != _scale || mClickPosition.distance(event.getX(), event.getY())>=20) return false;
			x = (int)((event.getX() - _dx)/_scale);
			y = (int)((event.getY() - _dy)/_scale);
			if (x>0 && x<mSett.width && y>0 && y<mSett.height) {
				_parent.focus(this);
				this.doClick(x, y);
				return false;
			}
			// A release outside the area clears focus.
			focused = false;
			break;
		}
		return false;
	}
	
	@Override
	public void step(float t) {
		super.step(t);
	}
	private void doClick(int x, int y) {
		_parent.buttonAction(this);
	}
	
	private void renderCells(Paint paint,Canvas c, float dx,float dy, float scale) {
		Paint p2 = new Paint();
		p2.setColor(mSett.background_color.getColor());
		p2.setStyle(Paint.Style.FILL);
		p2.setAntiAlias(true);
		p2.setFilterBitmap(true);
		float h = mSett.height*scale;
		float w = mSett.width*scale;
		float r = mSett.round*scale;
		if (mSett.round<=0) c.drawRect(new RectF(dx,dy,dx+w,dy+h),p2);
		else c.drawRoundRect(new RectF(dx,dy,dx+w,dy+h),r,r,p2);
		if (mSett.icon != null) {
			// With an icon, a square of side h at the left edge is filled with the background
			// colour multiplied by 1.2.
			p2.setColor(mSett.background_color.getMultiplied(1.2f));
			if (mSett.round<=0) c.drawRect(new RectF(dx,dy,dx+h,dy+h),p2);
			else c.drawRoundRect(new RectF(dx,dy,dx+h,dy+h),r,r,p2);
			// Loaded lazily and loaded again if the bitmap was recycled.
			if (_icon==null || _icon.isRecycled()) _icon = DBUtil.readMemoryFriendlyBitmap(mSett.icon);
			// Inset by 0.2h on each side, so the icon covers the middle 60% of the square.
			c.drawBitmap(_icon, new Rect(0, 0, _icon.getWidth(), _icon.getHeight()), new RectF(dx+h*0.2f, dy+h*0.2f, dx+h*0.8f, dy+h*0.8f), p2);
		}
		Paint p = ChampionatRankTable.getRoboBold();
		p.setTextAlign(Paint.Align.LEFT);
		// Text is 73% of the box height with its baseline at dy plus that size; with an icon it
		// starts at 1.4h, past the square, otherwise it is centred.
		p.setTextSize(h*0.73f);
		p.setColor(mSett.text_color.getColor());
		if (mSett.icon != null) c.drawText(mSett.text,dx+(h*1.4f),dy+p.getTextSize(),p);
		else {
			p.setTextAlign(Paint.Align.CENTER);
			c.drawText(mSett.text,dx+(w/2),dy+p.getTextSize(),p);
		}
	}
	
	@Override
	public void draw(GL10 gl) {
		if (isDone() || !mSett.visible) {
			super.draw(gl);
			return;
		}
		G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);//GL_LINEAR
		if (pressed) {
			ElementColor ec = mSett.press_color;
			// Press colour at alpha 0.3, stretched over the button's on-screen size.
			gl.glColor4f(ec.fr,ec.fg,ec.fb,0.3f);
			G.draw(gl, _cursor, _dx, _dy, mSett.width*_scale, mSett.height*_scale);
		}
		
		super.draw(gl);
	}

	@Override
	public void renderTex(Paint paint, Canvas c, float x, float y,
			float pw, float ph, float pageScale, float cropX, float cropY) {
		// The scale comes from the given height: ph=90 with an element height of 30 gives 3, so
		// the box fills the height it is given.
		renderCells(paint, c, x, y, ph/mSett.height);
	}
	
	@Override
	public void updatePageState(float pageX,float pageY,float pageScale) {
		// Element coordinates times the page scale plus the page origin give the screen position.
		_dx = Element.x*pageScale+pageX;
		_dy = Element.y*pageScale+pageY;
		
		_scale = pageScale;
	}

}
