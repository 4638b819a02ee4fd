/*
 * Shows an overlay of the player's online statistics as a set of tabs that slide and fade in and
 * out. show() creates the single instance if needed and starts a background thread that fetches
 * and decrypts a comma-separated stats record. That thread builds one InfoTab per value and adds
 * them under a shared lock. step() counts down the opening and closing timers, and when the
 * closing timer runs out the dialog removes itself from its parent and clears the instance. draw()
 * dims the screen and lays the tabs out in one column in portrait or two in landscape, shifted by
 * the animation progress.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;

public class OnlineStatDialog extends ScreenObject
{
	public AngleSurfaceView mGLSurfaceView;
	public AngleObject m_parent;
	public Context mContext;
	/**
	 * Starts at ANIMATE_TIME, so the dialog slides and fades in from its first frame; step()
	 * counts it down to 0.
	 */
	private float animate_start = ANIMATE_TIME;
	/**
	 * Set while a fetch thread runs, so repeated show() calls don't start another; the thread
	 * clears it at the end of its normal path.
	 */
	private boolean request_process;
	private UserStats mInfo;
	private InfoTab mTPlace;
	private InfoTab mTElo;
	private InfoTab mTWins;
	private InfoTab mTLosses;
	private InfoTab mTDraws;
	private InfoTab mTWinRows;
	private InfoTab mTGames;
	private InfoTab mLoyality;
	/**
	 * Tab order is Elo, place, games, wins, losses, draws, wins in a row, loyalty. The fetch
	 * thread fills the list while draw() reads it, so both sides hold mSync.
	 */
	private ArrayList<InfoTab> mInfoTabs = new ArrayList<InfoTab>();

	/**
	 * Counts down from ANIMATE_TIME once hide() is called; 0 means the dialog is not closing.
	 */
	private float animate_end;
	private final static float ANIMATE_TIME = 0.3F;
	private static final NumberFormat nfFloat2 = new DecimalFormat("0.##");
	
	/**
	 * Static lock shared by show(), the fetch thread's tab insertion and draw()'s layout pass.
	 */
	private static final Object mSync = new Object();
	
	private int[] _shadow_v = new int[] {
		216, 196, +2, -8
	};
	
	/**
	 * Texture region passed to G.draw for the solid fills: the backdrop here and the frames of
	 * every InfoTab.
	 */
	public int[] _paint = new int[] {
		688,   23,  16, -16
	};
	/**
	 * Single instance, created on demand by show() or init() and cleared by doHide().
	 */
	public static OnlineStatDialog mInstance = null;
	public OnlineStatDialog(AngleSurfaceView pglSurfaceView, Context pcontext, AngleObject pparent)
	{
		mContext = pcontext;
		mGLSurfaceView = pglSurfaceView;
		m_parent = pparent;
		
		// Starts hidden but is already registered with the parent; show() makes it visible.
		setVisible(false);
		m_parent.addObject(this);
	}

	@Override
	public void draw(GL10 gl) 
	{
		// Cleared every frame; step() sets it again while an animation is running.
		doDraw = false;
		
		if (isVisible() == false) return;
		
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		float alpha = 1.0F;
		// Opening with animate_start = 0.15 gives alpha 1 - 0.15/0.3 = 0.5, and closing with
		// animate_end = 0.15 gives 0.15/0.3 = 0.5. The backdrop below is drawn at 0.6 of that
		// alpha.
		if(animate_start > 0) alpha = (1.0F - animate_start / ANIMATE_TIME);
		else if(animate_end > 0) alpha = (animate_end / ANIMATE_TIME); 
		gl.glColor4f(0, 0, 0, 0.6F * alpha);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);
			
		synchronized (mSync) 
		{
			if(AngleSurfaceView.portrait)
			{
				float xofs = 0;
				
				// Opening shrinks xofs from 600*rScaleInch to 0, and closing grows it from 0 to
				// 600*rScaleInch, pushing the right-aligned tabs off the right edge.
				if(animate_end > 0) xofs += (1.0F - animate_end / ANIMATE_TIME) * 600F * AngleSurfaceView.rScaleInch;
				if(animate_start > 0) xofs += (animate_start / ANIMATE_TIME) * 600F * AngleSurfaceView.rScaleInch;
				
				float twidth = AngleSurfaceView.rScaleX * 800.0F;
				float theight = AngleSurfaceView.rScaleX * 100.0F;
				float offset = 200.0F * AngleSurfaceView.rScaleX;
				
				for(int i = 0; i < mInfoTabs.size(); i++)
				{
					// Rows are 1.5 tab heights apart, starting 200*rScaleX down, so tab 2 sits at
					// y = 200s + 2*1.5*100s = 500*rScaleX, where s is rScaleX.
					mInfoTabs.get(i).setBounds(AngleSurfaceView.roWidth - twidth + xofs +4, offset + theight * i * 1.5F, twidth, theight);
				}
			}
			else
			{
				float xofs1 = 0;
				float xofs2 = 0;
				
				if(animate_end > 0) xofs1 += (1.0F - animate_end / ANIMATE_TIME) * 600F * AngleSurfaceView.rScaleInch;
				if(animate_start > 0) xofs2 += (animate_start / ANIMATE_TIME) * 600F * AngleSurfaceView.rScaleInch;
				
				float twidth = AngleSurfaceView.rScaleX * 800.0F;
				float theight = AngleSurfaceView.rScaleX * 100.0F;
				// In landscape the first row starts 10% of the screen height down.
				float offset = AngleSurfaceView.roHeight * 0.1F;
				
				int l = 0;
				
				boolean l2r = animate_end > 0;
				
				for(int i = 0; i < mInfoTabs.size(); i++)
				{
					// Even tabs go in the left column and slide out to the left; odd tabs go in
					// the right column and slide out to the right. Because l is increased before
					// the odd tab is placed, tab 0 lands on row 0, tabs 1 and 2 on row 1, and tab
					// 3 on row 2.
					if(i % 2 == 0)
					{
						mInfoTabs.get(i).setBounds(-xofs2 - xofs1 - 4, offset + theight * l * 1.5F, twidth, theight);
						l++;
					}
					else
					{
						// right-hand tabs share the row counter of the left column
						mInfoTabs.get(i).setBounds(AngleSurfaceView.roWidth - twidth + xofs2 + xofs1 + 4, offset + theight * l * 1.5F, twidth, theight);
					}
				}
				
				l2r = animate_end > 0;
			}
			
			
			
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
		}


		super.draw(gl);
	}
	
	@Override
	public void step(float timeSpan)
	{
		// The opening timer is clamped at 0 so the alpha and offset formulas in draw() never see a
		// negative value.
		if(animate_start > 0)
		{
			animate_start-=timeSpan;
			animate_start = animate_start < 0 ? 0 : animate_start;
			doDraw = true;
		}
		
		if(animate_end > 0)
		{
			animate_end-=timeSpan;
			// With ANIMATE_TIME 0.3 and frames of 0.1, the third step reaches 0 and removes the
			// dialog.
			if(animate_end <= 0)
			{
				animate_end = 0;
				doHide();
			}
			doDraw = true;
		}
		super.step(timeSpan);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		// A finger-up that no child handles starts the closing animation. The method always
		// returns true, so touches never reach whatever lies beneath the overlay.
		if(!super.onTouchEvent(event))
		{
			if(event.getAction() == MotionEvent.ACTION_UP)
			{
				hide();
			}
		}
		 
		return true;
	}

	public static void show()
	{
		// Falls back to the global Game objects when init() was not called or the previous
		// instance was hidden and cleared.
		if(mInstance == null) mInstance = new OnlineStatDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
		synchronized (mSync) 
		{
			mInstance.initControls();
			mInstance.setVisible(true);
		}
	}
	
	public static void hide()
	{
		// Only starts the closing countdown; the removal itself happens later, in step() through
		// doHide(). Does nothing when there is no instance.
		if(mInstance != null) mInstance.animate_end = ANIMATE_TIME;
	}

	public static void init(AngleSurfaceView pglSurfaceView, Context pcontext, AngleObject pparent)
	{
		// Always builds a new instance, replacing the current one.
		mInstance = new OnlineStatDialog(pglSurfaceView, pcontext, pparent);
	}
	
	private void initControls() 
	{
		// Fetches at most once per instance: skipped when stats are already loaded or a request is
		// in flight.
		if(mInfo == null && !request_process)
		{
			request_process = true; 
			
			(new Thread(new Runnable() {
				@Override
				public void run() {
					
	            	Log.v(Game.TAG, "Get User Stats");
					String his = DBUtil.encrypt(Game.getHash());
					String response = Championship.requestUrl(new String[]{ "e", "d"}, new String[]{"userstats", his});
					// A null or empty response, or one containing '<', counts as a failure. The
					// thread sleeps 10 seconds and then clears request_process, leaving mInfo
					// null, so no tabs are built.
					if(response == null || response.length() <= 0 || response.contains("<"))
					{
						try {
							Thread.sleep(10000);
						} catch (InterruptedException e) {
						}
					}
					else
					{
						// An undecryptable answer shows a connection toast, reports the raw
						// response and closes the dialog.
						String s = DBUtil.decrypt(response);
						
						if(s == null)
						{
							Game.toastShort(Game.r.getString(R.string.cant_connect));
							DBUtil.postError(new Throwable("Invalid server answer: " + response + ", hash: " + Game.getHash()));
							doHide();
							return;
						}
						
						// The "-1" and "-2" answers are only shown as toasts, in dark red or dark
						// blue respectively, before the dialog closes.
						if ("-1".equals(s))
						{
							Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_red.getColor());
							doHide();
							return;
						}
						
						if ("-2".equals(s))
						{
							Game.toastShortColor(Game.r.getString(R.string.info), ElementColor.dark_blue.getColor());
							doHide();
							return;
						}
						
						// Expects seven comma-separated fields: a float Elo value, then place,
						// games, wins, losses, draws and wins in a row. For example,
						// "1500.5,12,40,25,10,5,3".
						String[] parts = DBUtil.decrypt(response).split(",");
						mInfo = new UserStats(Float.parseFloat(parts[0]), 
								Integer.parseInt(parts[1]), 
								Integer.parseInt(parts[2]),
								Integer.parseInt(parts[3]),
								Integer.parseInt(parts[4]),
								Integer.parseInt(parts[5])
								,Integer.parseInt(parts[6]));
					}
					
					if(mInfo != null)
					{
						// Elo is formatted with at most two decimals, so 1500.456 becomes
						// "1500.46" and 1500.0 becomes "1500". Loyalty comes from Game.Instance,
						// not from the server answer.
						mTElo = new InfoTab(Game.r.getString(R.string.info), nfFloat2.format(mInfo.elo_rank), OnlineStatDialog.this, ElementColor.light_light_blue);
						mTPlace = new InfoTab(Game.r.getString(R.string.info), mInfo.place+"", OnlineStatDialog.this, ElementColor.light_yellow);
						mTGames = new InfoTab(Game.r.getString(R.string.info), mInfo.games+"", OnlineStatDialog.this, ElementColor.light_gray);
						mTWins = new InfoTab(Game.r.getString(R.string.info), mInfo.wins+"", OnlineStatDialog.this, ElementColor.dark_green);
						mTLosses = new InfoTab(Game.r.getString(R.string.info), mInfo.loses+"", OnlineStatDialog.this, ElementColor.dark_red);
						mTDraws = new InfoTab(Game.r.getString(R.string.info), mInfo.draws+"", OnlineStatDialog.this, ElementColor.dark_orange);
						mTWinRows = new InfoTab(Game.r.getString(R.string.info), mInfo.winsinrow+"", OnlineStatDialog.this, ElementColor.dark_gray_green);
						mLoyality = new InfoTab(Game.r.getString(R.string.loyality), Game.Instance.getLoyality() + "", OnlineStatDialog.this, ElementColor.dark_deep_blue);
						// Both the list and the child objects change under mSync, so draw() never
						// iterates mInfoTabs while it is half filled.
						synchronized (mSync)
						{
						mInfoTabs.add(mTElo);
						mInfoTabs.add(mTPlace);
						mInfoTabs.add(mTGames);
						mInfoTabs.add(mTWins);
						mInfoTabs.add(mTLosses);
						mInfoTabs.add(mTDraws);
						mInfoTabs.add(mTWinRows);
						mInfoTabs.add(mLoyality);
						
						for(InfoTab tb : mInfoTabs) OnlineStatDialog.this.addObject(tb);
						}
					}
					request_process = false;
				}
			}	
			, "Challenge Get Queue Thread")).start();
		}
	}

	private void doHide() 
	{
		setVisible(false);
		// Clearing the instance makes the next show() build a fresh dialog and fetch again. This
		// can also run on the fetch thread.
		m_parent.removeObject(mInstance);
		mInstance = null;
	}

	@Override
	public void added() 
	{
		super.added();
	}
	
	/**
	 * Holds the parsed server values; the constructor fills all but achievements.
	 */
	public class UserStats
	{
		public float elo_rank;
		public int achievements[];
		public int place;
		public int games;
		public int wins;
		public int loses;
		public int draws;
		public int winsinrow;

		public UserStats(float peloRank, int pplace, int pgames, int pwins, int ploses, int pdraws, int wrow) 
		{
			elo_rank = peloRank;
			place = pplace; 
			games = pgames; 
			wins = pwins; 
			loses = ploses;
			draws = pdraws; 
			winsinrow = wrow;
		}
	}
	
	/**
	 * One row of the dialog: a grey label on the left and a coloured value on the right, fading
	 * with the outer dialog's closing timer.
	 */
	public class InfoTab extends ScreenObject
	{
		public AngleString aTextLeft;
		public AngleString aTextRight;
		public boolean pressed;
		public ScreenObject _parent;
		public String ltext;
		
		public int _id;
		public IPressButton _listener;
		
		public InfoTab(String ptext, String rtext, ScreenObject pparent, ElementColor pcolor)
		{
			ltext = ptext;
			aTextLeft = new AngleString(Game.mainFont, ptext, 0, 0, 0);
			aTextRight = new AngleString(Game.mainFont, rtext, 0, 0, 2);
			aTextRight.color(pcolor.fr, pcolor.fg, pcolor.fb, 1);
			_parent = pparent;
		}

		public InfoTab(String ptext, String rtext, ScreenObject pparent)
		{
			this(ptext, rtext, pparent, ElementColor.light_yellow);
		}
		
		@Override
		public void draw(GL10 gl) 
		{
			if (isVisible() == false) return;
			
			float alpha = 1.0F;
			
			// Follows only the closing timer, so tabs appear at full opacity while the dialog is
			// opening.
			if(animate_end > 0) alpha = animate_end / ANIMATE_TIME;
			
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
			aTextLeft.color(0.83F, 0.83F, 0.83F, alpha);
			aTextRight.mAlpha = alpha;
			
			// Fills the tab inset by 2 on each side, then draws four 2-wide white border strips
			// and a translucent shadow strip under the bottom edge.
			gl.glColor4f(0.0F, 0.0F, 0.0F, 0.9F * alpha);
			G.draw(gl, _paint,2 + rx(), 2 + ry(), getWidth() - 4, getHeight() - 4);
			gl.glColor4f(1.0F, 1.0F, 1.0F, alpha);
			G.draw(gl, _paint,rx(), ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), ry(), getWidth(), 2);
			G.draw(gl, _paint, getWidth() + rx(), ry(), 2, getHeight());
			G.draw(gl, _paint, rx(), getHeight() + ry() - 2, getWidth(), 2);
			
			gl.glColor4f(1.0F, 1.0F, 1.0F, alpha * 0.6F);
			G.draw(gl, _shadow_v, rx(), getHeight() + ry() - 1, getWidth(), 12.0F * AngleSurfaceView.rScaleInch);
			
			// When the label would run into the value, the full text is restored first so its
			// width can be measured. The number of characters that fit is then estimated from the
			// average character width. For example, a width of 200 for 10 characters gives 20 per
			// character, so 150 of free space gives ll = 7, the first 7 characters plus "...".
			if(aTextLeft.getWidth() + 30 * AngleSurfaceView.rScaleX > getWidth() - 30 * AngleSurfaceView.rScaleX - aTextRight.getWidth())
			{
				aTextLeft.set(ltext);
				int ll = (int) ((getWidth() - 70 * AngleSurfaceView.rScaleX- aTextRight.getWidth()- 30 * AngleSurfaceView.rScaleX) / ((float)aTextLeft.getWidth() / (float)ltext.length()));
				
				// Leaves the full label when the estimate is 0 or less, or covers the whole text.
				if(ll > 0 && ll < ltext.length())
				{
					aTextLeft.set(ltext.substring(0, ll) + "...");
				}
			}
			
			aTextLeft.mPosition.set(rx() + 30.0F * AngleSurfaceView.rScaleX, ry() + getHeight()/2 - aTextLeft.getHeight() / 2);
			aTextLeft.draw(gl);
			
			// The value text is anchored 30*rScaleX in from the right edge and centred vertically
			// like the label.
			aTextRight.mPosition.set(rx() + getWidth() - 30.0F * AngleSurfaceView.rScaleX, ry() + getHeight()/2 - aTextRight.getHeight() / 2);
			aTextRight.draw(gl);

			doDraw = false;
			
			super.draw(gl);
			
		}
		
	}

}
