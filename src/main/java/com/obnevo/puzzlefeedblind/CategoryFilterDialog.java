/*
 * A full-screen overlay menu of category filter rows, kept as one static instance that show()
 * creates when needed. initMenu builds the rows: an entry with id 0, an extra one with id 9999
 * when Game.lang_ru is set, then one per category name from index 1. step() runs three countdown
 * timers: animate_start slides rows in, animate_end slides them out and then detaches the dialog
 * and clears the instance, and animate_change slides out the previous set of rows; each tick calls
 * relayout. A tapped row reports its id to itemPressed, which logs a tracking event, applies the
 * filter on Game.mMagazineUI and starts hiding.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Random;

public class CategoryFilterDialog extends ScreenObject implements IPressButton {

	public static CategoryFilterDialog mInstance;
	/**
	 * The same region serves for the dimming backdrop and for every flat fill in the rows.
	 */
	public int[] _paint = new int[]{688,23,16,-16};
	private static final float ANIMATE_TIME = 0.3f;
	/**
	 * Countdowns in seconds, each active while above zero.
	 */
	private float animate_start = 0.3f,animate_end,animate_change;
	/**
	 * shift is the vertical scroll offset, kept between roHeight minus max_height and 0;
	 * max_height is the list height without shift.
	 */
	private float shift,max_height;
	
	/**
	 * saved_y of 0 means no drag anchor has been recorded yet.
	 */
	private float saved_y,saved_shift;
	public Context mContext;
	public AngleSurfaceView mGLSurfaceView;
	public AngleObject m_parent;
	public int[] _shadow_v = new int[] {216,196,2,-8};
	public String[] category_names;
	private int filter_category;

	public CategoryFilterDialog(AngleSurfaceView sf,Context mContext, AngleObject parent) {
		this.mContext = mContext;
		this.mGLSurfaceView = sf;
		this.m_parent = parent;
		
		setVisible(false);
		if (category_names==null) {
			// Index 0 is empty and never becomes a row, because the loop in initMenu starts at 1.
			category_names = new String[] {
					"",
					Game.r.getString(R.string.cat_crosswords),
					Game.r.getString(R.string.cat_keywords),
					Game.r.getString(R.string.cat_numbers),
					Game.r.getString(R.string.cat_nonograms),
					Game.r.getString(R.string.cat_linkapix),
					Game.r.getString(R.string.cat_words),
					Game.r.getString(R.string.cat_logic)
			};
		}
		// The dialog attaches itself to its parent at once and stays invisible until shown.
		m_parent.addObject(this);
	}
	
	/**
	 * Only starts the exit timer; the dialog is removed in step when that timer runs out.
	 */
	public static void hide() {
		if (mInstance!=null) {
			mInstance.animate_end = ANIMATE_TIME;
		}
	}
	public static void init(AngleSurfaceView sf,Context mContext, AngleObject parent) {
		mInstance = new CategoryFilterDialog(sf, mContext, parent);
	}
	public ArrayList<DialogButton> mButtons = new ArrayList<DialogButton>();
	public ArrayList<DialogButton> mButtonsRemove = new ArrayList<DialogButton>();
	private void initMenu() {
		// On a rebuild, old rows are flagged and moved to mButtonsRemove, so they slide out over
		// animate_change instead of vanishing.
		if (mButtons.size()>0) {
			for (DialogButton db : mButtons) {
				db.removing = true;
				mButtonsRemove.add(db);
			}
			mButtons.clear();
			animate_change = ANIMATE_TIME;
		}
		filter_category=0;
		DialogButton db = new DialogButton(0,Game.r.getString(R.string.info), this, this);
		mButtons.add(db);
		if (Game.lang_ru) {
			db = new DialogButton(9999,Game.r.getString(R.string.info), this, this);
			mButtons.add(db);
		}
		for (int i=1;i<category_names.length;i++) {
			db = new DialogButton(i,category_names[i], this, this);
			mButtons.add(db);
		}
		for (int i=mButtons.size()-1; i>=0; i--) {
			this.addObject(mButtons.get(i));
		}
		animate_start = ANIMATE_TIME;
		// added() runs relayout before the first frame.
		this.added();
	}
	@Override
	public void added() {
		relayout();
		super.added();
	}
	private void relayout() {
		// Rows are 70% of the screen width and 135 scaled units tall, spaced 1.2 row heights
		// apart.
		float bw = AngleSurfaceView.roWidth*0.7f;
		float bh = AngleSurfaceView.rScaleX*135.0f;
		float curY = bh*0.5f+shift;
		float curX = AngleSurfaceView.roWidth/2 - bw/2;
		if (animate_start>0.0f) {
			float k = animate_start/ANIMATE_TIME;
			// At the start of the intro (k=1) the first row is raised by two row heights, to
			// 0.5bh-2bh = -1.5bh.
			curY -= 2.0f*bh*k;
		}
		for (int i=0;i<mButtons.size();i++) {
			if (animate_end>0.0f) {
				// Earlier rows get a larger factor (count-i+1), so they slide farther left and the
				// exit is staggered; with 3 rows, row 0 uses 4*0.3 = 1.2 times (half the screen
				// width plus half a row).
				float kd = ((mButtons.size()-i+1)*ANIMATE_TIME)*(AngleSurfaceView.roWidth/2+bw*0.5f);
				curX = (AngleSurfaceView.roWidth/2-bw*0.5f) - kd*(1-(animate_end/ANIMATE_TIME));
			}
			
			if (animate_start>0.0f) {
				// Each row is pulled toward the first row's resting y by the fraction k: at k=1
				// all rows sit stacked at the top, at k=0 they have normal spacing.
				curY = curY-(curY-(bh*0.5f+shift))*(animate_start/ANIMATE_TIME);
			}
			DialogButton do2 = mButtons.get(i);
			do2.setBounds(curX, curY, bw, bh);
			curY+=bh*1.2f;
		}
		// Rows being removed keep resting positions from the top; when animate_change is zero they
		// reuse the last curX from the loop above.
		float removeY = bh*0.5f+shift;
		for (int i=0;i<mButtonsRemove.size();i++) {
			if (animate_change>0.0f) {
				float kd = ((mButtonsRemove.size()-i+1)*ANIMATE_TIME)*(AngleSurfaceView.roWidth/2+bw*0.5f);
				curX = (AngleSurfaceView.roWidth/2-bw*0.5f) - kd*(1-(animate_change/ANIMATE_TIME));
			}
			mButtonsRemove.get(i).setBounds(curX, removeY, bw, bh);
			removeY+=bh*1.2f;
		}
		max_height = curY-shift;
	}
	
	private void relayout2() {
		float bw = AngleSurfaceView.roWidth*0.7f;
		// A static variant: taller rows, centred, with no animation.
		float bh = AngleSurfaceView.rScaleX*150.0f;
		float curY = bh*0.5f+shift;
		for (DialogButton do2 : mButtons) {
			do2.setBounds(AngleSurfaceView.roWidth/2 - bw/2, curY, bw, bh);
			curY+=bh*1.2f;
		}
		max_height = curY-shift;
	}
	
	public static void show() {
		// Created on demand from Game's surface, context and magazine UI.
		if (mInstance==null) mInstance = new CategoryFilterDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		mInstance.setVisible(true);
		mInstance.initMenu();
	}
	@Override
	public void draw(GL10 gl) {
		this.doDraw =false;
		if (!isVisible()) return ;
		
		float w = AngleSurfaceView.roWidth,h = AngleSurfaceView.roHeight;
		float shadow_k = 0.6f;
		G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);//GL_LINEAR
		float kk = 1.0f;
		if (animate_start>0.0f || animate_end>0.0f) {
			// The backdrop fades in with the intro and out with the exit; halfway through the
			// intro kk is 0.5, so alpha is 0.3.
			if (animate_start>0.0f) kk = 1-(animate_start/ANIMATE_TIME);
			else kk = animate_end/ANIMATE_TIME;
		}
		gl.glColor4f(0, 0, 0, shadow_k*kk);
		G.draw(gl, _paint,0,0,w,h);
		super.draw(gl);
	}
	@Override
	public void step(float t) {
		if (animate_start>0 ) {
			animate_start-=t;
			// Clamped so the last layout lands exactly on the resting positions.
			if (animate_start<0) animate_start = 0;
			relayout();
		}
		if (animate_end>0) {
			animate_end-=t;
			relayout();
			// When the exit finishes, the dialog is detached and mInstance is cleared, so the next
			// show() builds a new dialog.
			if (animate_end<=0) {
				animate_end = 0;
				setVisible(false);
				this.m_parent.removeObject(mInstance);
				mInstance = null;
			}
		}
		if (animate_change>0) {
			animate_change-=t;
			relayout();
			// Old rows are detached only once their slide-out ends.
			if (animate_change<=0) {
				for (DialogButton db : mButtonsRemove) {
					removeObject(db);
				}
				mButtonsRemove.clear();
			}
		}
		super.step(t);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Rows get the event first; every path returns true, so touches never reach views
		// underneath.
		if (!super.onTouchEvent(event)) {
			// Input is ignored while rows are animating.
			if (animate_end>0.0f || animate_start>0.0f) return true;
			// If the list fits on screen there is nothing to scroll, and a release outside the
			// rows closes the dialog.
			if (max_height<AngleSurfaceView.roHeight) {
				if (event.getAction()==MotionEvent.ACTION_UP) {
					hide();
				}
				return true;
			}
			if (event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_DOWN) {
				// Down or up resets the anchor; the next move records a new one.
				saved_y = 0;
				return true;
			}
			if (event.getAction()==MotionEvent.ACTION_MOVE) {
				if (saved_y==0) {
					saved_y = event.getY();
					saved_shift = shift;
				}
				shift = saved_shift + (event.getY()-saved_y);
				if (shift>0) shift = 0;
				// Clamped: with max_height 2000 and roHeight 1200, shift stays within [-800, 0].
				if (shift<-max_height+AngleSurfaceView.roHeight) shift = -max_height+AngleSurfaceView.roHeight;
				relayout();
			}
			return true;
		}
		return true;
	}

	@Override
	public void itemPressed(int button_id, SButton but) {
		filter_category = button_id;
		// The tracking label depends on the id: 9999, 0, or a category name.
		if (filter_category==9999) Game.sendTrackAdEvent("Фильтр", Game.r.getString(R.string.info), "Фильтр: "+filter_category, filter_category);
		else if (filter_category==0) Game.sendTrackAdEvent("Фильтр", "Все Издания", "Фильтр: "+filter_category, filter_category);
		else Game.sendTrackAdEvent("Фильтр", category_names[filter_category], "Фильтр: "+filter_category, filter_category);
		Game.mMagazineUI.setCategoryFilter(filter_category,true);
		hide();
	}
	/**
	 * One menu row: flat fill, pressed tint, bottom shadow and divider, a coloured stripe 2% wide
	 * on the left, and an inset caption.
	 */
	public class DialogButton extends ScreenObject {
		public AngleString aText;
		public boolean pressed;
		public ScreenObject _parent;
		public IPressButton _listener;
		public int _id;
		public float ra,rg,rb;
		public boolean removing;
		public DialogButton(int id, String caption,ScreenObject parent,IPressButton l) {
			aText = new AngleString(Game.mainFont, caption, 0, 0, 0);
			_parent = parent;
			_listener = l;
			_id = id;
			// colour of the side stripe, stable per button id
			Random r = new Random(id);
			ra = r.nextFloat();
			rg = r.nextFloat();
			rb = r.nextFloat();
		}
		@Override
		public void draw(GL10 gl) {
			float kk = 1.0f;
			if (animate_end>0.0f) kk = animate_end/ANIMATE_TIME;
			// Rows being removed fade with animate_change, which overrides the exit fade.
			if (removing) kk = animate_change/ANIMATE_TIME;
			G.bindTexture(Game.mGameTexture, gl,GL10.GL_LINEAR);//GL_LINEAR
			aText.color(0.3f, 0.3f, 0.3f, kk);
			gl.glColor4f(0.97f, 0.97f, 0.97f, kk);
			G.draw(gl, CategoryFilterDialog.this._paint, this.rx(), this.ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, kk);
				G.draw(gl, CategoryFilterDialog.this._paint, this.rx(), this.ry(), getWidth(), getHeight());
			}
			gl.glColor4f(1, 1, 1, 0.6f*kk);
			G.draw(gl, CategoryFilterDialog.this._shadow_v, this.rx(), this.ry()+getHeight()-1, getWidth(), 12*AngleSurfaceView.rScaleInch);
			gl.glColor4f(0.78f, 0.78f, 0.78f, kk);
			G.draw(gl, CategoryFilterDialog.this._paint, this.rx(), this.ry()+getHeight()-2, getWidth(), 2);
			gl.glColor4f(ra, rg, rb, kk);
			G.draw(gl, CategoryFilterDialog.this._paint, this.rx(), this.ry(), getWidth()*0.02f, getHeight());
			aText.mPosition.set(this.rx()+AngleSurfaceView.rScaleX*35.0f,this.ry()+getHeight()/2-aText.getHeight()/2);
			aText.draw(gl);
			doDraw=false;
			super.draw(gl);
		}
		public float s_y;
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			this.doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				s_y = event.getY();
			}
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// A release counts as a tap only if the finger moved less than 20 scaled units
				// vertically; move events return false so the dialog can scroll.
				if (Math.abs(event.getY()-s_y)<AngleSurfaceView.rScaleX*20.0f) {
					_listener.itemPressed(_id, null);
					return true;
				}
				return false;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) return false;
			return true;
		}
	}
}
