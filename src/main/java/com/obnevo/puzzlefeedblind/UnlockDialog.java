/*
 * A dialog, kept as one static instance, that lets the player spend coins to unlock the current
 * page or all locked pages. show creates it on first use, adds it to the magazine UI and starts a
 * fade-in timer; hide starts a fade-out timer, and step removes the dialog from its parent when
 * that timer reaches zero. relayout stacks the buttons from the bottom of the screen and sets the
 * all-pages price to the locked count capped at MAX_UNLOCK_PRICE. A successful purchase unlocks
 * pages, reloads the page texture, saves to the cloud and closes the dialog.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.Random;

public class UnlockDialog extends ScreenObject implements IPressButton {
	public int[] _paint = { 688, 23, 16, -16 };
	public int[] _shadow_v = {216, 196, 2, -8};
	public AngleSurfaceView mGLSurfaceView;
	public Context mContext;
	public static UnlockDialog mInstance;
	public DialogButton mUnlockButton;
	public DialogButton mUnlockVideo;
	public DialogButton mUnlockBanner;
	public DialogButton mUnlockAll;
	
	private float shift;
	private float max_height;
	/**
	 * Seconds left in the fade-in, counted down in step; draw and the buttons derive their alpha
	 * from it.
	 */
	private float animate_start = 0.2f;
	/**
	 * Seconds left in the fade-out; while above zero the dialog is closing, and at zero step
	 * detaches it.
	 */
	private float animate_end;
	private float animate_change;
	private static final float ANIMATE_TIME = 0.2f;
	private float saved_y;
	private float saved_shift;
	private final static int MAX_UNLOCK_PRICE = 30;
	
	/**
	 * Setting animate_end to 0 cancels a pending close; if the dialog is already attached it only
	 * lays out again, otherwise it is attached and the fade-in restarts.
	 */
	public static void show(){
		if (mInstance == null){
			mInstance = new UnlockDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
			mInstance.init();
		}
		mInstance.animate_end = 0;
		if (mInstance.isVisible() && mInstance.getParent() != null){
			mInstance.relayout();
		}else {
			mInstance.setVisible(true);
			Game.mMagazineUI.addObject(mInstance);
			mInstance.animate_start = ANIMATE_TIME;
		}
	}
	
	public static void doRelayout(){
		if (mInstance != null && mInstance.getParent() != null )
			mInstance.relayout();
	}
	
	public UnlockDialog(AngleSurfaceView surface, Context context,
			AngleObject parent) {
		super();
		mContext = context;
		mGLSurfaceView = surface;
		this.setVisible(false);
	}	
	
	private void init(){
		// Button ids: 0 unlocks one page for 1 coin and 1 unlocks all pages, starting at the cap
		// until relayout sets the real price; 2 and 3 start hidden with prices 0 and -1, which the
		// button draws with a different icon and an "R" label.
		addObject(mUnlockButton = new DialogButton(0, Game.r.getString(R.string.unlock), this, this, 1));
		addObject(mUnlockAll = new DialogButton(1, Game.r.getString(R.string.info), this, this, MAX_UNLOCK_PRICE));
		mUnlockVideo = new DialogButton(2, Game.r.getString(R.string.info), this, this, 0);
		mUnlockVideo.setVisible(false);
		addObject(mUnlockVideo);
		mUnlockBanner = new DialogButton(3, Game.r.getString(R.string.info), this, this, -1);
		mUnlockBanner.setVisible(false);
		addObject(mUnlockBanner);
		animate_start = ANIMATE_TIME;
		// Calling added here runs the first relayout before the dialog is attached to any parent.
		added();
	}
	
	private void relayout(){
		if (mUnlockAll == null || mUnlockButton == null)
			return;
		// Rows are 150 scaled units tall, and the single-unlock row starts four rows above the
		// bottom; with a height of 1920 and scale 1, it sits at 1320 and the all-pages row at
		// 1500, leaving a 20% gap between them.
		float _w = 0.7f * AngleSurfaceView.roWidth;
		float _h = 150 * AngleSurfaceView.rScaleX;
		float _y = AngleSurfaceView.roHeight - 4 * _h + shift;
		float _x = AngleSurfaceView.roWidth / 2 - _w / 2;
		mUnlockVideo.setBounds(_x, _y - _h - _h * 0.2f, _w, _h);
		mUnlockVideo.setVisible(false && true);
		if (mUnlockVideo.isVisible()){
			mUnlockBanner.setBounds(_x, _y - _h * 2 - _h * 0.4f, _w, _h);
		}else {
			mUnlockBanner.setBounds(_x, _y - _h - _h * 0.2f, _w, _h);
		}
		mUnlockBanner.setVisible(false && true);
		mUnlockBanner.setVisible(false);
		mUnlockButton.setBounds(_x, _y, _w, _h);
		mUnlockAll.setBounds(_x, _y + _h + _h * 0.2f, _w, _h);
		if (Game.mMagazineUI != null && Game.mMagazineUI.mPageView != null && Game.mMagazineUI.mPageView.Magazine != null){
			// The all-pages price is the locked count capped at the maximum, so 45 locked pages
			// cost 30 coins.
			int price = Game.mMagazineUI.mPageView.Magazine.getLockedCount();
			if (price > MAX_UNLOCK_PRICE){
				price = MAX_UNLOCK_PRICE;
			}
			mUnlockAll.updatePrice(price);
		}
			
	}

	@Override
	public void added() {
		relayout();
		super.added();
	}

	@Override
	public void draw(GL10 gl) {
		this.doDraw = false;
		if (!this.isVisible())
			return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float k = 1;		
		// During fade-in, k rises from 0 to 1 as animate_start counts down, and during fade-out it
		// falls with animate_end; with 0.05 s of fade-in left, k = 0.75 and the dim layer's alpha
		// is 0.45.
		if (animate_start > 0 || animate_end > 0){
			if (animate_start > 0){
				k = 1 - (animate_start / ANIMATE_TIME);
			}else{
				k = animate_end / ANIMATE_TIME;
			}
		}
		gl.glColor4f(0, 0, 0, 0.6f * k);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth,
				AngleSurfaceView.roHeight);

		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public void step(float dt) {
		if (animate_start > 0) {
			animate_start -= dt;
			// Clamping at zero stops the timer for good; each frame of either animation lays out
			// again.
			animate_start = animate_start < 0 ? 0 : animate_start;
			relayout();
		}
		if (animate_end > 0) {
			animate_end -= dt;
			if (animate_end <= 0) {
				animate_end = 0;
				if (mInstance != null){
					// Once the fade-out ends, the dialog is detached and hidden, so the next show
					// takes the attach branch.
					mInstance.getParent().removeObject(mInstance);	
					mInstance.setVisible(false);	
				}
			}
			relayout();
		}
		super.step(dt);
	}

	@Override
	public void itemPressed(int id, SButton item) {
		// Only ids 0 and 1 act. The price comes from the pressed button, so the all-pages option
		// charges the capped amount.
		if (id == 0 || id == 1){			
			if (Game.mMagazineUI == null || Game.mMagazineUI.mPageView == null)
				return;
			final DialogButton src = (id == 0 ? mUnlockButton : mUnlockAll);
			int price = src.price;
			
			if (Game.consumeCoins(price, 
					Game.pref, (price > 1 ? 2 : 1),  
					Game.mMagazineUI.mPageView.Magazine.id )){
				PageScreen ps = Game.mMagazineUI.mPageView;
				if (id == 0){
					// One page unlocks the page after the current index and lowers the locked
					// count by one; all pages sets the count to zero.
					ps.Magazine._mi.unlockPage((int)(ps._index + 1));
					ps.Magazine.setLockedCount(ps.Magazine.getLockedCount() -  1);
				}else{
					ps.Magazine._mi.unlockAllPages();
					ps.Magazine.setLockedCount(0);
				}
					
				// Reloading the texture shows the unlocked page at once; hide then only starts the
				// fade-out.
				ps.reloadTexture();
				CloudSaver.saveMagazine(ps.Magazine);
				hide();
			}else{
				// Without enough coins, a toast appears and the dialog stays open.
				Game.toastShort(Game.r.getString(R.string.no_coins));
			}						
		}
	}

	/**
	 * Each button has a side stripe whose colour comes from a Random seeded with its id, so the
	 * same id always gets the same colour.
	 */
	public class DialogButton extends ScreenObject {
		public IPressButton _listener;
		public ScreenObject _parent;
		public AngleString aText;
		public AngleString aTextPrice;
		public boolean pressed;
		public int _id;
		public int[] _icon = {849, 615, 128, -128};
		public int[] _icon_1 = {360, 314, 70, -62};
		public float s_y;
		public float ra;
		public float rg;
		public float rb;
		public int price = 1;
		public boolean removing;

		public DialogButton(int id, String text, ScreenObject parent,
				IPressButton listener, int _price) {
			this.price = _price;
			aText = new AngleString(Game.mainFont, text, 0, 0,
					0);
			if (price >= 0){
				aTextPrice = new AngleString(Game.mainFont, "" + price, 0, 0,
						0);	
			}else{
				aTextPrice = new AngleString(Game.mainFont, "R", 0, 0,
						0);	
			}
			
			_parent = parent;
			_listener = listener;
			_id = id;
			Random rnd = new Random(_id);
			ra = rnd.nextFloat();
			rg = rnd.nextFloat();
			rb = rnd.nextFloat();
		}

		@Override
		public void draw(GL10 gl) {
			this.doDraw = false;
			if (!this.isVisible())
				return;
			float k= 1;
			// The button fades with the dialog's fade-out, or follows animate_change when marked
			// as removing.
			if (animate_end > 0){
				k = animate_end / ANIMATE_TIME;
			}
			float _stripe_w = getWidth()*0.02f;
			if (removing){
				k = animate_change / ANIMATE_TIME;
			}
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aText.color(0.3f, 0.3f, 0.3f, k);
			aTextPrice.color(1, 1, 1, 1);
			gl.glColor4f(0.97f, 0.97f, 0.97f, k);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, k);
				G.draw(gl, _paint, rx(), ry(),
						getWidth(), getHeight());
			}
			gl.glColor4f(1,1,1, 0.6f*k);
			G.draw(gl, _shadow_v, rx(), ry() + getHeight() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);
			gl.glColor4f(0.78f, 0.78f, 0.78f, k);
			G.draw(gl, _paint, rx(), ry()
					+ getHeight() - 2, getWidth(), 2);

						
			gl.glColor4f(ra, rg, rb, k);
			G.draw(gl, _paint, rx(), ry(), _stripe_w, getHeight());
			
			gl.glColor4f(0.6f, 0.6f, 0.6f, k);
			// The icon is square, with a side equal to the height minus three stripe widths: _icon
			// is used for a positive price or -1, _icon_1 for a price of 0, and nothing for any
			// other value.
			float _ih = getHeight() - _stripe_w * 3;
			if (price > 0 || price == -1)
				G.draw(gl, _icon, rx() + _stripe_w * 2, ry() + getHeight() / 2 - _ih / 2, _ih, _ih);
			else
				if (price == 0)
					G.draw(gl, _icon_1, rx() + _stripe_w * 2, ry() + getHeight() / 2 - _ih / 2, _ih, _ih);
					
			gl.glColor4f(1,1,1, k);
			if (price > 0 || price == -1){
				aTextPrice.mPosition.set(rx() + 2*_stripe_w + _ih/2.5f - aTextPrice.getWidth()/2, ry() + getHeight() / 2 - aText.getHeight() / 2);
				aTextPrice.draw(gl);
			}				
			aText.mPosition.set(rx() + 2 * _stripe_w + _ih + AngleSurfaceView.rScaleInch * 45, ry() + getHeight() / 2 - aText.getHeight() / 2);
			
			aText.draw(gl);
			super.draw(gl);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			this.doDraw = true;
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
				s_y = event.getY();
			} // конец если клавиша нажата
			if (event.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				// A release counts as a tap only when the finger moved less than 20 scaled units
				// vertically since ACTION_DOWN; otherwise it is treated as a drag and reported as
				// unhandled.
				if (Math.abs(event.getY() - s_y) < 20 * AngleSurfaceView.rScaleX){
					_listener.itemPressed(_id, null);
				}else return false;
			}
			if (event.getAction() == MotionEvent.ACTION_MOVE) {				
			}

			return true;
		}

		/**
		 * Changes the price together with its label and requests a redraw; relayout calls it with
		 * the capped locked count.
		 */
		public void updatePrice(int i) {
			price = i;
			aTextPrice.set(""+price);
			doDraw = true;
		}

	}

	public static void hide() {
		// Only starts the fade-out when the dialog is visible; step removes it once the timer
		// expires.
		if (mInstance != null && mInstance.isVisible()){
			mInstance.animate_end = ANIMATE_TIME;		
		}
	}

}
