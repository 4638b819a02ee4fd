/*
 * Hosts the puzzle page view inside an AngleUI screen. loadMagazine or loadMagazineSinglePage
 * builds a Magazine, wraps it in a PageScreen held in mPageView and adds it as a child, and most
 * handlers act on the page only once mPageView is set. Key events are first checked for volume
 * zoom and paging, then passed to the first ScreenObject child; touches go to the modal object,
 * then to children from topmost down. The hosting CanvasActivity's app bar slides between fully
 * hidden (y = -height) and shown (y = 0), either by animation or by drag offsets.
 */
package com.obnevo.puzzlefeedblind.activity;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.OvershootInterpolator;

import com.obnevo.puzzlefeedblind.DBUtil;
import com.obnevo.puzzlefeedblind.Game;
import com.obnevo.puzzlefeedblind.PageObject;
import com.obnevo.puzzlefeedblind.PageScreen;
import com.obnevo.puzzlefeedblind.ScreenObject;
import com.obnevo.puzzlefeedblind.Settings;
import com.obnevo.puzzlefeedblind.angle.AngleActivity;
import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.model.Magazine;
import com.obnevo.puzzlefeedblind.model.MagazineInfo;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.io.File;

public class FeedUI extends AngleUI {
	public CanvasActivity mCanvasActivity;
	
	public final PuzzleStatusInterface mPuzzleListener;

	/**
	 * The cast requires the activity stored by the superclass to be a CanvasActivity; any other
	 * type throws ClassCastException here.
	 */
	public FeedUI(AngleActivity context, PuzzleStatusInterface listener) {
		super(context);
		this.mCanvasActivity = (CanvasActivity)mActivity;
		this.mPuzzleListener = listener;
	}
	
	@Override
	public void onActivate() {
	}
	
	@Override
	public AngleObject addObject(AngleObject object) {
		// Marks the object for redrawing before it is registered with the superclass.
		object.redraw();
		return super.addObject(object);
	}

	@Override
	public void changeBackground(int color) {
		super.changeBackground(color);
		// The surface view's background is a view property, so it is set on the UI thread rather
		// than on the calling thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity.mGLSurfaceView.setBackgroundColor(color);
			}
		});
		
	}
	
	@Override
	public boolean dispatchKeyEvent(android.view.KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
			// Only the press acts, but the release is still reported as handled.
			if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
			if (Settings.VOLUME_ZOOM && mPageView != null) { 
				// With volume zoom on, each press multiplies the scale by 0.95, so 1.0 becomes
				// 0.95; volume down multiplies by 1.05 instead.
				mPageView.scaleManual(mPageView.Scale * 0.95f);
			} else {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);			
			}
			return true;
		} else if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
			if (event.getAction() != KeyEvent.ACTION_DOWN) return true;
			if (Settings.VOLUME_ZOOM && mPageView != null) { 
				mPageView.scaleManual(mPageView.Scale * 1.05f);
			} else {
				audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);	        		
			}
			return true;
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
			// handled by the child screen objects below
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// While a page view exists, back is reported unhandled and the child objects never see
			// it.
			if (mPageView != null) {
				// its magazine screen
				return false;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
			// Right and left move one page on release; left stops at index 0, and no upper bound
			// is checked here.
			if (mPageView != null) {
				// its magazine screen
				mPageView.setPageIndex((int)(mPageView._index + 1));
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
			if (mPageView != null) {
				// its magazine screen
				if (mPageView._index > 0)
					mPageView.setPageIndex((int)(mPageView._index - 1));
			}
		}
		// Only the first ScreenObject child gets the key, and its answer is returned; with no such
		// child the event is unhandled.
		for (AngleObject object : mChilds) {
			if (object instanceof ScreenObject) {
				return ((ScreenObject)object).keyPressed(event);
			}
		}
		return false;
	}

	public void voiceRecognition(VoiceRecognitionListener listener) {
		mCanvasActivity.startVoiceRecognitionActivity(listener);
	}
	
	public void accessibilityTextEvent(String text) {
		mCanvasActivity.accessibilityTextEvent(text);
	}

	// Dispatch touches to the modal object first, then to children from topmost down
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// A second down within 200 ms of the last one resets the stamp to 0, so a third quick tap
		// starts a new pair instead of chaining. Each down also records the swipe start Y.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// check for double tap
			if (SystemClock.elapsedRealtime() - mLastDownTime < 200) {
				mLastDownTime = 0;
			} else {
				mLastDownTime = SystemClock.elapsedRealtime();
			}
			
			mActivity.mGLSurfaceView.requestFocus();
			mStartSwipeY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// mHideOffset is start Y minus current Y, positive when the finger moves up: a start
			// of 500 and a current Y of 440 give 60. A start of 0 counts as no start.
			if (event.getPointerCount() == 1 && mStartSwipeY != 0.0f)
				mHideOffset = (int) (mStartSwipeY - event.getY());
		}

		if (modal != null) {
			if (((ScreenObject)modal).onTouchEvent(event)) return true;
		}
		
		
		// Children are walked from last to first. The event is shifted into each child's
		// coordinates and shifted back afterwards, and the first child that handles it is redrawn.
		for (int i = mChilds.length - 1; i >= 0; i--)
		{
			if (mChilds[i] instanceof ScreenObject) {
				ScreenObject object = (ScreenObject)mChilds[i];
				event.offsetLocation(-object.x(), -object.y());
				boolean ret = object.onTouchEvent(event);
				event.offsetLocation(object.x(), object.y());
				if (ret) {
					object.redraw();
					return ret;
				}
			}
		}
		// No handler took the touch, so the whole screen is redrawn.
		redraw();
		return false;
	}

	
	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		
		return false;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}

	private boolean animate;
	private int mHideOffset;
	@Override
	public void step(float dt) {
		super.step(dt);
		
		// Fitting is retried every frame until bestFitPageObject reports success; the flag then
		// stops further attempts.
		if (mPageView != null && isInitialFitDone == false) {
			isInitialFitDone = mPageView.bestFitPageObject();
		}
    }
	
	public void onResume() {
		super.onResume();
		 if (mPageView != null)
			 mPageView.resume();
		
	}

	public void onPause() {
		super.onPause();
		if (mPageView != null)
			mPageView.pause();
	}
	
	private boolean isInitialFitDone;
	public CanvasActivity mainActivity() {
		return mCanvasActivity;
	}

	private long mLastDownTime;
	private float mStartSwipeY;
	private int mStartMoveBarY;
	
	private void toggleBar() {
		if (mCanvasActivity == null) return;
		// A negative Y means the bar is at least partly hidden. Either direction animates over 300
		// ms between -height and 0, starting from an end point rather than from the current
		// partial position.
		if (mCanvasActivity.lyt_appbar.getY() < 0) {
	    	ValueAnimator anim = ValueAnimator.ofFloat(-mCanvasActivity.lyt_appbar.getHeight(), 0f);
	    	anim.setDuration(300).setInterpolator(new OvershootInterpolator());
	    	anim.addUpdateListener(new AnimatorUpdateListener() {
				
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (Float)(animation.getAnimatedValue());
					if (mCanvasActivity.lyt_appbar.getY() != val)
						mCanvasActivity.lyt_appbar.setY(val);
				}
			});
	    	anim.start();
		    	
		} else {
			ValueAnimator anim = ValueAnimator.ofFloat(0f, -mCanvasActivity.lyt_appbar.getHeight());
	    	anim.setDuration(300).setInterpolator(new OvershootInterpolator());
	    	anim.addUpdateListener(new AnimatorUpdateListener() {
				
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (Float)(animation.getAnimatedValue());
					if (mCanvasActivity.lyt_appbar.getY() != val)
						mCanvasActivity.lyt_appbar.setY(val);
				}
			});
	    	anim.start();
		}
		
	}
	
	private void showBar() {
		// Does nothing unless the bar is currently above 0.
		if (mActivity instanceof CanvasActivity && 
				((CanvasActivity)mActivity).lyt_appbar.getY() < 0) {
			ValueAnimator anim = ValueAnimator.ofFloat(-mCanvasActivity.lyt_appbar.getHeight(), 0f);
	    	anim.setDuration(300).setInterpolator(new AccelerateDecelerateInterpolator());
	    	anim.addUpdateListener(new AnimatorUpdateListener() {
				
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (Float)(animation.getAnimatedValue());
					mCanvasActivity.lyt_appbar.setY(val);
				}
			});
	    	anim.start();
		}
		
	}
	
	public void hideBar() {
		if (mActivity instanceof CanvasActivity &&
				mCanvasActivity.lyt_appbar.getY() >= 0) {
			ValueAnimator anim = ValueAnimator.ofFloat(0f, -mCanvasActivity.lyt_appbar.getHeight());
	    	anim.setDuration(300).setInterpolator(new OvershootInterpolator());
	    	anim.addUpdateListener(new AnimatorUpdateListener() {
				
				public void onAnimationUpdate(ValueAnimator animation) {
					float val = (Float)(animation.getAnimatedValue());
					mCanvasActivity.lyt_appbar.setY(val);
				}
			});
	    	anim.start();
		}
	}
	
	public void startMoveBar() {
		// Stores the bar's Y at the start of a drag; setBarPosition offsets from this value.
		mStartMoveBarY = (int) mCanvasActivity.lyt_appbar.getY();
	}
	
	public void setBarPosition(int offset) {
		// The result is clamped to [-height, 0]. With height 100 and a start of -20, offset 50
		// gives 0 and offset -100 gives -100.
		int y = offset + mStartMoveBarY;
		if (y < -mCanvasActivity.lyt_appbar.getHeight()) {
			y = -mCanvasActivity.lyt_appbar.getHeight();
		} else if (y > 0) {
			y = 0;
		}
		if (mCanvasActivity.lyt_appbar.getY() != y)
			mCanvasActivity.lyt_appbar.setY(y);
	}
	
	public int getToolbarHeight() {
		
		// Visible bar height is Y plus height, so Y -40 with height 100 gives 60; the result is 0
		// when there is no activity.
		return mCanvasActivity == null ? 0 : (int)(mCanvasActivity.lyt_appbar.getY() + mCanvasActivity.lyt_appbar.getHeight());
	}
	
	@Override
	public void draw(GL10 gl) {
		super.draw(gl);
		// Clears the redraw request after each frame is drawn.
		doDraw = false;
	}
	
	@Override
	public void onDeactivate() {
		
	}

	public int getExtendedSettingsLayoutId() {
		// Returns the first page object's layout id, or 0 when there is no page view or no object.
		if (mPageView != null) {
			PageObject po = mPageView.getFirstObject();
			if (po != null) {
				return po.getExtendedSettingsLayoutId();
			}
		}
		return 0;
	}

	public MagazineInfo loadMagazine(CardPageElementItem item) {
		String path = item.getPuzzlePath(mActivity);
		// The feed file path is the puzzle directory, a separator, the item id and ".xml".
		String magazineFileName = new StringBuilder()
				.append(path)
				.append(File.separator)
				.append(item.id())
				.append(".xml").toString();
		
		
		File puzzle = new File(path);
		boolean check_md5_solution = true;
		boolean auto_solve_missing_path_number = true;
		

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mActivity);
		// MD5 solution checking and auto-solving of missing path numbers are both always enabled
		// for feed items.
		MagazineInfo mi = DBUtil.loadMagazineInfo(magazineFileName, item.getPuzzleObjectKey(),
				check_md5_solution,
				auto_solve_missing_path_number,
				pref);
		// The info gets the puzzle path and current difficulty, and is attached to the magazine
		// after the template has been applied.
		mi.puzzlePath = item.getPuzzlePath(mActivity);
		mi.difficulty_level = item.getPuzzleObject().getCurrentDifficulty();
		
		Magazine magazine = DBUtil.loadMagazineFeed(magazineFileName, mActivity);
		Tools.applyTemplate(mActivity, magazine, item);
		magazine._mi = mi;
		
		// Custom arrows in the magazine make Game clear its arrow bitmap before the page is built.
		if (magazine.customArrows)
			Game.cleanArrowBitmap();
		
		// The new PageScreen replaces mPageView, is resumed, and is then added as a child, which
		// also redraws it.
		mPageView = new PageScreen(mActivity.mGLSurfaceView, mActivity, this, magazine,mActivity.mGLSurfaceView);
		mPageView.resume();
		addObject(mPageView);
		
		return mi;
	}

	public MagazineInfo loadMagazineSinglePage(Page page) {
		// A single page has no feed file, so it gets an empty MagazineInfo and no template.
		MagazineInfo mi = MagazineInfo.createEmpty();
		Magazine magazine = DBUtil.loadMagazineSinglePage(page, mActivity);
		magazine._mi = mi;
		
		if (magazine.customArrows)
			Game.cleanArrowBitmap();
		
		mPageView = new PageScreen(mActivity.mGLSurfaceView, mActivity, this, magazine,mActivity.mGLSurfaceView);
		mPageView.resume();
		addObject(mPageView);
		
		return mi;
	}
	
}
