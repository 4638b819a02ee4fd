/*
 * Shows a modal dialog for one magazine chosen on the shop shelf. It dims the screen, flies the
 * cover from its shelf position into a large view, and slides in info tabs with saved progress and
 * the action buttons that fit the magazine (buy, subscribe, ad-supported open, open, archive, or
 * link and back). A single shared instance is created by init or lazily by show, and show fills
 * its controls from the book. step runs down the open and close timers, and draw recomputes every
 * position from those timers each frame. Any button press, or the end of the close timer, calls
 * doHide, which detaches the dialog, clears the shared instance and frees the large cover texture;
 * book is read and written under mSync.
 */
package com.obnevo.puzzlefeedblind;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleBitmapTexture;
import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class BuyOpenDialog extends ScreenObject
	implements IPressButton
{
	public AngleSurfaceView mGLSurfaceView;

	/**
	 * Shared dialog; doHide sets it back to null, so the next show builds a fresh one with its
	 * open timer reset.
	 */
	public static BuyOpenDialog mInstance = null;
	/**
	 * Day.month.year format for the magazine date shown in the name tab.
	 */
	private static DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Length of the open and close animations, counted down in the same units as the delta_time
	 * given to step.
	 */
	private final static float ANIMATE_TIME = 0.3f;
	/**
	 * Open timer: starts at ANIMATE_TIME when the instance is built and is only ever counted down,
	 * so each instance animates open once.
	 */
	private float animate_start = ANIMATE_TIME;
	/**
	 * Close timer: zero until hide sets it to ANIMATE_TIME; when step runs it down to zero the
	 * dialog is removed.
	 */
	private float animate_end;

	public ShopView.Book book;
	public AngleObject m_parent;

	public Context mContext;

	private static final Object mSync = new Object();

	public InfoTab mTabName;
	public InfoTab mTabScore;
	public InfoTab mTabSolved;

	public DialogButton mBtnSubscribe;
	public DialogButton mBtnBuy;
	public DialogButton mBtnFree;
	public DialogButton mBtnOpen;
	public DialogButton mBtnArchive;
	public DialogButton mBtnOpenLink;
	public DialogButton mBtnCancel;
	/**
	 * Shelf rectangle of the book; draw reads x from [0], y from [1] and width from [2] as the
	 * start and end point of the cover flight.
	 */
	private int[] book_pos;

	/**
	 * The constructor attaches the new dialog to parrent, so this also puts it in the scene,
	 * hidden.
	 */
	static public void init(AngleSurfaceView glSurfaceView, Context context, AngleObject parrent)
	{
		mInstance = new BuyOpenDialog(glSurfaceView, context, parrent);
	}

	/**
	 * Does nothing unless the book has its model and its crop rectangle, since both are read below
	 * and in draw.
	 */
	static public void show(ShopView.Book book, int[] bookpos)
	{
		if(book == null || book._mi == null || book._crop_img == null) {
			return;
		}
		if(mInstance == null) {
			mInstance = new BuyOpenDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		}
		mInstance.book_pos = bookpos;
		// Book and tabs are set together under the lock, so draw never lays out a book before
		// initControls has built its tabs.
		synchronized (mSync) {
			mInstance.book = book;
			mInstance.initControls();
		}
		// Subscribe is offered only without an active subscription and only when initControls did
		// not switch to the link layout.
		mInstance.mBtnSubscribe.setVisible(Game.HAS_SUBSCRIBE == false && !mInstance.mBtnOpenLink.isVisible());
		if( Game.HAS_SUBSCRIBE )
			mInstance.mBtnFree.aText.set(Game.r.getString(R.string.open));
		else {
			mInstance.mBtnFree.aText.set(Game.r.getString(R.string.free_ad));
			// Payment-only magazines lose the ad-supported option.
			if (book._mi.isPaymentOnly()) {
				if(Game.isRu() == false) {
					Game.Instance.showHowToDialog(R.string.info);
				}
				mInstance.mBtnFree.setVisible(false);
			}
		}
		// Area of one button in pixels; with rScaleX 1 that is 650 * 150 = 97,500, and 24 times
		// that gives 2,340,000 as the threshold for loading the full cover.
		float moneybtn = 650 * AngleSurfaceView.rScaleX * (150*AngleSurfaceView.rScaleX);
		float greate_mem_need  = moneybtn*12*2f;
		// The else pairs with the inner if: a bundled resource is used when there is no path,
		// otherwise the file at path; below the threshold draw falls back to the shelf texture.
		if( DBUtil.getAvailableMemory() > greate_mem_need)
			if(book.path == null && book.resource_id > 0)
				aBitmapTexture = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(),
						DBUtil.initResourceBitmap(book.resource_id));
			else
				aBitmapTexture = new AngleBitmapTexture(Game.Instance.mGLSurfaceView.getTextureEngine(), book.path);
		// The crop rectangle is copied into a new array before the dialog is made visible.
		if (mInstance != null && book._crop_img != null) {
			mInstance._crop = new int[]{
				book._crop_img[0],
				book._crop_img[1],
				book._crop_img[2],
				book._crop_img[3]
			};
			mInstance.setVisible(true);
		}
	}

	/**
	 * Lays out the three purchase buttons before the base class handles the addition.
	 */
	@Override
	public void added()
	{
		relayout();
		super.added();
	}
	
	/**
	 * Starts the close timer only; removal happens later in step.
	 */
	public static void hide()
	{
		if( mInstance != null )
			mInstance.animate_end = ANIMATE_TIME;
	}
	
	public static void pause()
	{
		if( mInstance != null ) {
			hide();
		}
	}
	public static void resume()
	{

	}
	/**
	 * Clears book under the lock first so a draw in progress skips the cover, then detaches and
	 * forgets the instance, then frees the large texture.
	 */
	private void doHide()
	{
		setVisible(false);
		synchronized (mSync) {
			book = null;
		}
		m_parent.removeObject(mInstance);
		mInstance = null;
		if(aBitmapTexture != null) {
			Game.Instance.mGLSurfaceView.getTextureEngine().deleteTexture(aBitmapTexture);
			aBitmapTexture = null;
		}
	}
	
	/**
	 * Timers advance only while a book is set; after doHide they stop.
	 */
	public void step(float delta_time)
	{
		if( book != null ) {
			if (animate_start > 0) {
				animate_start -= delta_time;
				// Once the open timer reaches zero the info dialog is requested; for a book marked
				// old it is requested inside the condition and again if that call returns false.
				if (animate_start <= 0 && (book._mi.isOld() == false|| Game.Instance.showHowToDialog(R.string.info) == false))
					Game.Instance.showHowToDialog(R.string.info);
				// Clamped so draw never computes a negative progress.
				animate_start = animate_start < 0 ? 0 : animate_start;
				doDraw = true;
			}
			if (animate_end > 0) {
				animate_end -= delta_time;
				relayout();
				if (animate_end <= 0) {
					animate_end = 0;
					doHide();
				}
				doDraw = true;
			}
		}
		super.step(delta_time);
	}
	/**
	 * Full-size cover for the open dialog; shared and static, null when memory was short or after
	 * doHide.
	 */
	public static AngleBitmapTexture aBitmapTexture;
	/**
	 * Only subscribe, buy and free start visible; the id given to each button selects its branch
	 * in itemPressed and its stripe colour.
	 */
	public BuyOpenDialog(AngleSurfaceView glSurfaceView, Context context, AngleObject parrent)
	{
		mContext = context;
		mGLSurfaceView = glSurfaceView;
		m_parent = parrent;
		setVisible(false);
		mBtnSubscribe = new DialogButton(3, Game.r.getString(R.string.subscribe), this, this);
		mBtnBuy = new DialogButton(1, Game.r.getString(R.string.purchase), this, this);
		mBtnFree = new DialogButton(2, Game.r.getString(R.string.free_ad), this, this);
		mBtnOpenLink = new DialogButton(8, Game.r.getString(R.string.join), this, this);
		mBtnCancel = new DialogButton(7, Game.r.getString(R.string.join_back), this, this);
		mBtnOpen = new DialogButton(4, Game.r.getString(R.string.open), this, this);
		mBtnArchive = new DialogButton(5, Game.r.getString(R.string.to_archive), this, this);

		addObject(mBtnSubscribe);
		addObject(mBtnBuy);
		addObject(mBtnFree);
		addObject(mBtnOpen);
		addObject(mBtnArchive);
		addObject(mBtnOpenLink);
		addObject(mBtnCancel);

		mBtnOpenLink.setVisible(false);
		mBtnCancel.setVisible(false);
		mBtnOpen.setVisible(false);
		mBtnArchive.setVisible(false);

		m_parent.addObject(this);
	}

	/**
	 * Adds three new tabs on every call and then picks one of three button layouts: link,
	 * free-to-open, or the purchase buttons left by the constructor.
	 */
	private void initControls()
	{
		if( book == null )
			return;
		// Progress is kept in a preferences file named after the magazine id; missing keys read as
		// 0.
		SharedPreferences prefs = Game.Instance.getSharedPreferences("" + book._mi.id, Activity.MODE_PRIVATE);
		int puzzles = prefs.getInt("puzzles", 0);
		int puzzle_solved = prefs.getInt("puzzle_solved", 0);
		int score_earned = prefs.getInt("score_earn", 0);

		if( book._mi.date != null ) {
			mTabName = new InfoTab(book._mi.name, df.format(book._mi.date), this);
			mTabScore = new InfoTab(Game.r.getString(R.string.score_earned), "" + score_earned, this);
			mTabSolved = new InfoTab(Game.r.getString(R.string.puzzle_solved), puzzle_solved + "/" + puzzles, this);
			// Score and solved counts show only after the magazine has puzzles, for example "3/10"
			// for 3 solved of 10.
			mTabScore.setVisible(puzzles > 0);
			mTabSolved.setVisible(puzzles > 0);
		}
		else {
			mTabName = new InfoTab(book._mi.name, "", this);
			// Tabs with no text still exist, hidden, so draw can position all three without null
			// checks.
			mTabScore = new InfoTab(null, null, this);
			mTabSolved = new InfoTab(null, null, this);
			mTabName = new InfoTab(book._mi.name, "", this);
			mTabScore.setVisible(false);
			mTabSolved.setVisible(false);
		}

		addObject(mTabName);
		addObject(mTabScore);
		addObject(mTabSolved);

		// A magazine with a link gets only the follow-link and back buttons.
		if( book._mi.http_link != null ) {
			mBtnOpenLink.setVisible(true);
			mBtnCancel.setVisible(true);

			mBtnOpen.setVisible(false);
			mBtnArchive.setVisible(false);

			mBtnSubscribe.setVisible(false);
			mBtnBuy.setVisible(false);
			mBtnFree.setVisible(false);
		}
		else if( book.isFreeToOpen() ) {
			mBtnOpen.setVisible(true);
			mBtnArchive.setVisible(true);

			mBtnSubscribe.setVisible(false);
			mBtnBuy.setVisible(false);
			mBtnFree.setVisible(false);

			mBtnOpenLink.setVisible(false);
			mBtnCancel.setVisible(false);
		}
	}
	
	/**
	 * Stacks the three purchase buttons, centred horizontally; with rScaleX 1 their tops sit 555,
	 * 405 and 225 pixels above the bottom.
	 */
	private void relayout()
	{
		float bw = 650 * AngleSurfaceView.rScaleX;
		float bh = 150 * AngleSurfaceView.rScaleX;
		mBtnSubscribe.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2, AngleSurfaceView.roHeight - bh * 3 - bh * 0.7f, bw, bh);
		mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2, AngleSurfaceView.roHeight - bh * 2 - bh * 0.7f, bw, bh);
		mBtnFree.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2, AngleSurfaceView.roHeight - bh -  bh * 0.5f, bw, bh);
	}

	/**
	 * Dim backdrop and cover are drawn here, and the child buttons and tabs are drawn afterwards
	 * by super.draw, on top.
	 */
	@Override
	public void draw(GL10 gl)
	{
		doDraw = false;
		if (!isVisible()) return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		// progress falls from 1 to 0 while opening; at animate_start 0.15 it is 0.5, so shade is
		// 0.5 and the backdrop alpha 0.3.
		float progress = animate_start / ANIMATE_TIME;
		float shade = 1;
		if (animate_start > 0)
			shade = 1 - progress;
		else if (animate_end > 0)
			shade = animate_end / ANIMATE_TIME;
		gl.glColor4f(0, 0, 0, shade * 0.6f);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
		// The cover and the layout are done only while a book is set, under the same lock doHide
		// uses.
		synchronized (mSync) {
			if (book != null && book.mTexture != null) {
				gl.glColor4f(1, 1, 1, 1);
				if (aBitmapTexture != null)
					G.bindTexture(aBitmapTexture, gl, GL10.GL_LINEAR);
				else
					G.bindTexture(book.mTexture, gl, GL10.GL_LINEAR);

				// offsets of the buttons and info tabs while the dialog slides in or out
				float slide_in = animate_start > 0 ? AngleSurfaceView.rScaleInch * 300 * progress : 0;
				float slide_out = animate_end > 0 ? (1 - animate_end / ANIMATE_TIME) * (600 * AngleSurfaceView.rScaleInch) : 0;
				// The offsets are multiplied by 1, 2 and 3 for successive controls, so lower ones
				// travel further and the group moves in a staggered way.
				float tab_shift = animate_start > 0 ? animate_start / ANIMATE_TIME * (600 * AngleSurfaceView.rScaleInch) : 0;

				if (AngleSurfaceView.portrait) {
					float bw = 650 * AngleSurfaceView.rScaleX;
					float bh = 120 * AngleSurfaceView.rScaleX;
					float gap = 0.4f * bh;
					mBtnSubscribe.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2 - slide_out, AngleSurfaceView.roHeight - 4 * bh + slide_in, bw, bh);
					mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2 - slide_out * 2, AngleSurfaceView.roHeight - 3 * bh + gap + slide_in * 2, bw, bh);
					mBtnFree.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2 - slide_out * 3, AngleSurfaceView.roHeight - 2 * bh + gap * 2 + slide_in * 3, bw, bh);
					// Without subscribe, buy and free move up into the freed space.
					if (!mBtnSubscribe.isVisible()) {
						mBtnBuy.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2 - slide_out, AngleSurfaceView.roHeight - bh * 4 + gap + slide_in, bw, bh);
						mBtnFree.setBounds(AngleSurfaceView.roWidth / 2f - bw / 2 - slide_out * 2, AngleSurfaceView.roHeight - 2.5f * bh + gap * 2 + slide_in * 2, bw, bh);
					}

					float tw = 800 * AngleSurfaceView.rScaleX;
					float th = 100 * AngleSurfaceView.rScaleX;
					// Cover keeps a 0.7 width-to-height ratio, centred horizontally and vertically
					// in the space above four button heights.
					float cover_h = 1200 * AngleSurfaceView.rScaleY;
					float cover_w = 0.7f * cover_h;
					float cover_x = (AngleSurfaceView.roWidth - cover_w) / 2;
					float cover_y = (AngleSurfaceView.roHeight - bh * 4) / 2 - cover_h / 2;
					// Ratio of the shelf width to the dialog cover width; zoom moves between this
					// and 1.
					float book_scale = book_pos[2] / cover_w;
					// While closing, progress is taken from the close timer, so it falls from 1 to
					// 0.
					if (animate_end > 0)
						progress = animate_end / ANIMATE_TIME;

					float cover_bottom = cover_y + cover_h;
					mTabName.setBounds(AngleSurfaceView.roWidth - tw + tab_shift + slide_out + 4, cover_bottom - 4.2f * th, tw, th);
					mTabScore.setBounds(AngleSurfaceView.roWidth - tw + tab_shift * 2 + slide_out * 2 + 4, cover_bottom - th * 3, tw, th);
					mTabSolved.setBounds(AngleSurfaceView.roWidth - tw + tab_shift * 3 + slide_out * 3 + 4, cover_bottom - 1.8f * th, tw, th);

					// the cover flies between the shelf position of the book and the dialog
					if (animate_end > 0) {
						float back = 1 - progress;
						// Closing moves the cover back toward the shelf; at animate_end 0.075
						// progress is 0.25, so the cover is 75% of the way there.
						cover_x += (book_pos[0] - cover_x) * back;
						cover_y += (book_pos[1] - cover_y) * back;
						float zoom = (1 - book_scale) * progress + book_scale;
						cover_w *= zoom;
						cover_h *= zoom;
					} else if (animate_start > 0) {
						// Opening starts at the shelf position with shelf size (progress 1) and
						// ends at the dialog position with full size (progress 0).
						cover_x += (book_pos[0] - cover_x) * progress;
						cover_y += (book_pos[1] - cover_y) * progress;
						float zoom = (1 - progress) * (1 - book_scale) + book_scale;
						cover_w *= zoom;
						cover_h *= zoom;
					}

					// The cover fades only while closing.
					float alpha = animate_end > 0 ? animate_end / ANIMATE_TIME : 1;
					gl.glColor4f(1, 1, 1, alpha);
					// Uses the full-size cover when it loaded, otherwise the crop of the shelf
					// texture bound above.
					if (aBitmapTexture != null)
						G.draw(gl, aBitmapTexture.crop, cover_x, cover_y, cover_w, cover_h);
					else
						G.draw(gl, _crop, cover_x, cover_y, cover_w, cover_h);
					// Shadow under the cover comes from the shared game texture.
					G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
					gl.glColor4f(1, 1, 1, alpha * 0.6f);
					G.draw(gl, _shadow_v, cover_x, cover_y + cover_h, cover_w, 12 * AngleSurfaceView.rScaleInch);
				}
				else {
					float tw = 800 * AngleSurfaceView.rScaleX;
					float th = 100 * AngleSurfaceView.rScaleX;
					float cover_h = AngleSurfaceView.roHeight * 0.85f;
					float cover_w = cover_h / 1.45f;
					float margin = (AngleSurfaceView.roHeight - cover_h) / 2;
					float bw = 650 * AngleSurfaceView.rScaleX;
					float bh = 150 * AngleSurfaceView.rScaleX;
					float book_scale = book_pos[2] / cover_w;
					if (animate_end > 0)
						progress = animate_end / ANIMATE_TIME;

					float cover_x = margin;
					float cover_y = margin;
					if (animate_end > 0) {
						float back = 1 - progress;
						cover_x += (book_pos[0] - margin) * back;
						cover_y += (book_pos[1] - margin) * back;
						float zoom = (1 - book_scale) * progress + book_scale;
						cover_w *= zoom;
						cover_h *= zoom;
					} else if (animate_start > 0) {
						cover_x += (book_pos[0] - margin) * progress;
						cover_y += (book_pos[1] - margin) * progress;
						float zoom = (1 - progress) * (1 - book_scale) + book_scale;
						cover_w *= zoom;
						cover_h *= zoom;
					}

					float gap = 0.4f * bh;
					float block_w = margin * 2 + cover_w;
					// Centres the buttons in the width right of the cover block; with roHeight
					// 1000 the cover is about 586 wide with a margin of 75, so the block is about
					// 736. The block uses the zoomed width, so the buttons move with the cover
					// while it animates.
					float btn_x = (AngleSurfaceView.roWidth - block_w) / 2 - bw / 2 + block_w;
					mBtnSubscribe.setBounds(btn_x + slide_out, AngleSurfaceView.roHeight / 2f - gap - 1.5f * bh + slide_in, bw, bh);
					mBtnBuy.setBounds(btn_x + slide_out * 2, AngleSurfaceView.roHeight / 2f - bh / 2 + slide_in * 2, bw, bh);
					mBtnFree.setBounds(btn_x + slide_out * 3, AngleSurfaceView.roHeight / 2f + gap + bh / 2 + slide_in * 3, bw, bh);

					float cover_bottom = cover_y + cover_h;
					mTabName.setBounds(-tab_shift - slide_out - 4, cover_bottom - 4.2f * th, tw, th);
					mTabScore.setBounds(-tab_shift * 2 - slide_out * 2 - 4, cover_bottom - th * 3, tw, th);
					mTabSolved.setBounds(-tab_shift * 3 - slide_out * 3 - 4, cover_bottom - 1.8f * th, tw, th);

					float alpha = animate_end > 0 ? animate_end / ANIMATE_TIME : 1;
					gl.glColor4f(1, 1, 1, alpha);
					if (aBitmapTexture != null)
						G.draw(gl, aBitmapTexture.crop, cover_x, cover_y, cover_w, cover_h);
					else
						G.draw(gl, _crop, cover_x, cover_y, cover_w, cover_h);
					G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
					gl.glColor4f(1, 1, 1, alpha * 0.6f);
					G.draw(gl, _shadow_v, cover_x, cover_bottom, cover_w, 12 * AngleSurfaceView.rScaleInch);
				}

				// Open, archive, link and back share the slots of buy and free; initControls keeps
				// only one pair visible.
				mBtnOpen.setBounds(mBtnBuy.x, mBtnBuy.y, mBtnBuy.width, mBtnBuy.height);
				mBtnArchive.setBounds(mBtnFree.x, mBtnFree.y, mBtnFree.width, mBtnFree.height);
				mBtnOpenLink.setBounds(mBtnBuy.x, mBtnBuy.y, mBtnBuy.width, mBtnBuy.height);
				mBtnCancel.setBounds(mBtnFree.x, mBtnFree.y, mBtnFree.width, mBtnFree.height);
				G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			}
		}
		super.draw(gl);
	}

	/**
	 * Ids with no case here, such as 7 for back, only close the dialog.
	 */
	public void itemPressed(int id, SButton btn)
	{
		switch (id)
		{
			case 1: // buy
				if( book != null )
					Game.bill.buyMagazine(book._mi);
				break;
			case 2: // ad-supported free open
				if( book != null )
					Game.mMagazineUI.loadMagazine(book._mi, true);
				break;
			case 3: // subscribe
				if( book != null ) {
					// runOnUiThread posts the subscription info dialog to the activity's UI
					// thread.
					Game.Instance.runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							Game.Instance.showOldDialog(112, Game.r.getString(R.string.info), Game.r.getString(R.string.subscribe_info), null);
						}
					});
				}
				break;
			case 5: // archive
				if (book != null) {
					SharedPreferences prefs = Game.Instance.getSharedPreferences("" + book._mi.id, Activity.MODE_PRIVATE);
					// After archiving, the magazine is marked for loading again and the shelf is
					// refreshed.
					Magazine.doArchiveMagazine("" + book._mi.id, prefs, book._mi.cover);
					book._mi.should_load = true;
					Game.mMagazineUI.mShopView.updateBooks(false);
				}
				break;
			case 4: // open
				if( book != null ) {
					Game.mMagazineUI.mShopView.loadMagazine(book);
				}
				break;
			case 8: // open link
				if( book != null )
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(book._mi.http_link));
					Game.Instance.startActivity(intent);
				}
				break;
		}

		// Any press removes the dialog at once, skipping the close animation.
		doHide();
	}

	/**
	 * Touches never pass through the dialog; a lift that super.onTouchEvent does not handle starts
	 * closing.
	 */
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		if( !super.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
			hide();
		}
		return true;
	}

	/**
	 * Regions of Game.mGameTexture given to G.draw: one for drop shadows and one for flat filled
	 * rectangles.
	 */
	public int[] _shadow_v = {216, 196, 2, -8};
	public int[] _paint = {688, 23, 16, -16};
	/**
	 * Cover region of the shelf texture, copied in show.
	 */
	public int[] _crop;
	/**
	 * White button with a coloured stripe on the left; its colour depends on the id, and ids 2 and
	 * 7 fall through to the last branch.
	 */
	public class DialogButton extends ScreenObject
	{
		public IPressButton _listener;
		public int _id;
		public ScreenObject _parent;
		public boolean pressed;

		public AngleString aText;
		public DialogButton(int id, String name, ScreenObject parent, IPressButton listener)
		{
			aText = new AngleString(Game.mainFont, name, 0, 0, 0);
			_parent = parent;
			_listener = listener;
			_id = id;
		}

		public void draw(GL10 gl)
		{
			if (!isVisible()) return;
			float alpha = 1;
			// Buttons fade together with the dialog while its close timer runs.
			if (animate_end > 0) {
				alpha = animate_end / ANIMATE_TIME;
			}

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aText.color(0.3f, 0.3f, 0.3f, alpha);
			gl.glColor4f(0.97f, 0.97f, 0.97f, alpha);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			if (pressed) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, alpha);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			gl.glColor4f(0.78f, 0.78f, 0.78f, alpha);
			G.draw(gl, _paint, rx(), getHeight() + ry() - 2, getWidth(), 2);
			if (_id == 1) {
				gl.glColor4f(0f, .584f, .53f, alpha);
			} else if (_id == 3)
			{
				gl.glColor4f(.2f, .44f, .78f, alpha);
			} else if (_id == 4)
			{
				gl.glColor4f(.36f, .96f, 0f, alpha);
			} else if (_id == 5)
			{
				gl.glColor4f(.96f, .2f, .2f, alpha);
			} else if (_id == 6)
			{
				gl.glColor4f(.56f, .96f, .2f, alpha);
			} else if (_id == 8)
			{
				gl.glColor4f(.56f, .96f, .2f, alpha);
			} else
			{
				gl.glColor4f(.96f, .76f, .22f, alpha);
			}
			// Stripe is 20 pixels wide at scale 1.
			float m = 20;
			G.draw(gl, _paint, rx(), ry(), AngleSurfaceView.rScaleX * m, getHeight());

			gl.glColor4f(1, 1, 1, .6F * alpha);
			G.draw(gl, _shadow_v, rx(), getHeight() + ry() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);

			aText.mPosition.set(rx() + 40 * AngleSurfaceView.rScaleX, ry() + getHeight() / 2f - aText.getHeight() / 2f);
			aText.draw(gl);
			doDraw = false;
			super.draw(gl);
		}

		/**
		 * Takes every event while visible: a press shows the darker fill, and a lift reports the
		 * id to the listener.
		 */
		public boolean onTouchEvent(MotionEvent ev)
		{
			if (!isVisible()) return false;
			doDraw = true;
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = true;
			}
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				pressed = false;
				_listener.itemPressed(_id, null);
			}
			return true;
		}
	}

	/**
	 * Framed dark tab with a label on the left and a value near the right edge; only the label is
	 * shortened when the two would overlap.
	 */
	public class InfoTab extends ScreenObject
	{
		public IPressButton _listener;
		public int _id;
		public ScreenObject _parent;
		public boolean pressed;
		public String ltext;

		public AngleString aTextLeft;
		public AngleString aTextRight;
		public InfoTab(String left, String right, ScreenObject parent)
		{
			ltext = left;
			aTextLeft = new AngleString(Game.mainFont, left, 0, 0, 0);
			aTextRight = new AngleString(Game.mainFont, right, 0, 0, 2);
			_parent = parent;
		}

		public void draw(GL10 gl)
		{
			if (!isVisible()) return;
			float alpha = 1;
			if (animate_end > 0) {
				alpha = animate_end / ANIMATE_TIME;
			}

			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			aTextLeft.color(0.83f, 0.83f, 0.83f, alpha);
			aTextRight.color(1, 0.73f, 0, alpha);
			gl.glColor4f(0, 0, 0, 0.9F * alpha);
			G.draw(gl, _paint, rx() + 2, ry() + 2, getWidth() - 4, getHeight() - 4);

			gl.glColor4f(1, 1, 1, alpha);
			G.draw(gl, _paint, rx(), ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), ry(), getWidth(), 2);
			G.draw(gl, _paint, getWidth() + rx(), ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), getHeight() + ry() - 2, getWidth(), 2);

			gl.glColor4f(1, 1, 1, .6F * alpha);
			G.draw(gl, _shadow_v, rx(), getHeight() + ry() - 1, getWidth(), 12 * AngleSurfaceView.rScaleInch);

			// The label is reset to its full text before measuring, so each frame truncates from
			// the original; with 40 characters 800 wide (20 each) and w at 300, it becomes the
			// first 15 characters plus "...".
			if(aTextLeft.getWidth() +  30*AngleSurfaceView.rScaleX  > getWidth() - 30 * AngleSurfaceView.rScaleX - aTextRight.getWidth())
			{
				float w = getWidth() - 70 * AngleSurfaceView.rScaleX - aTextRight.getWidth() - 30 * AngleSurfaceView.rScaleX;
				aTextLeft.set(ltext);
				float litter_width = (float) aTextLeft.getWidth() / ltext.length();
				int max = (int)(w/litter_width);
				// Only shortens when at least one character fits and the text is longer than that;
				// otherwise the full label is kept.
				if(max > 0 && max < ltext.length())
				{
					String text = ltext.substring(0, max) + "...";
					aTextLeft.set(text);
				}
			}

			aTextLeft.mPosition.set(rx() + 30 * AngleSurfaceView.rScaleX, ry() + getHeight() / 2f - aTextLeft.getHeight() / 2f);
			aTextLeft.draw(gl);
			aTextRight.mPosition.set(rx() + getWidth() - 30 * AngleSurfaceView.rScaleX, ry() + getHeight() / 2f - aTextRight.getHeight() / 2f);
			aTextRight.draw(gl);
			doDraw = false;
			super.draw(gl);
		}

	}
}
