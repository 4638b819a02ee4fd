/*
 * A coins screen drawn with OpenGL over a parent object, kept as one shared instance in mInstance
 * that is created by show() or init() and added to the parent hidden. show() makes it visible and
 * builds DialogButton children, which report releases back through itemPressed, where each id
 * leads to a coin grant, a coin-for-hints exchange, a server request or a sign-in step. The timers
 * animate_start and animate_end are counted down in step and read by draw, setButtonBounds and
 * every button's draw; when animate_end runs out, the dialog removes itself and clears mInstance.
 * time_left is set in initMenu and itemPressed and counted down by the id 0 button, which shows
 * it.
 */
package com.obnevo.puzzlefeedblind;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.opengl.GLES11;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Toast;

import com.obnevo.puzzlefeedblind.angle.AngleObject;
import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class CoinsDialog extends ScreenObject implements IPressButton {

	/**
	 * Length in seconds of both the opening and closing animation; step subtracts frame time in
	 * seconds from the timers set to it.
	 */
	private static final float ANIMATE_TIME = 0.3f;
	public static final int REQUEST_INVITE = 7171;

	/**
	 * Texture regions passed to G.draw with Game.mGameTexture: _paint fills the dimmer and every
	 * button layer, _shadow_v the strip under each button.
	 */
	public int[]
			_paint={16*43, 23, 16, -16},
			_shadow_v={216, 196, 2, -8};
	/**
	 * Milliseconds until the free coin can be taken; zero or less means it is available now.
	 */
	private int time_left;
	/**
	 * animate_start starts at ANIMATE_TIME so a new dialog plays the opening animation;
	 * animate_end stays 0 until hide starts the closing one; sec_step is the seconds left before
	 * the countdown label is next rewritten.
	 */
	private float
			animate_start=0.3f, 
			animate_end,
			sec_step;
	public static long last_coins_ad;
	/**
	 * The live dialog, or null when none is open; closing it clears this, so the next show()
	 * builds a new one.
	 */
	public static CoinsDialog mInstance;
	public AngleObject m_parent;
	public ArrayList<DialogButton> mButtons=new ArrayList<CoinsDialog.DialogButton>();
	public AngleSurfaceView mGLSurfaceView;
	public Context mContext;
	public DialogButton mInfoButton;
	private boolean isPortrait;
	/**
	 * Both prefs hold encrypted "value,timestamp" strings, and loyal_last's value is the day of
	 * the year of the last call. A call on the next day raises the streak and pays min(streak, 3)
	 * coins, so streak 2 becomes 3 and pays 3. A gap over one day resets it to 0 with no bonus,
	 * while the same day or a negative difference keeps it unpaid. Both prefs are rewritten on
	 * each successful call, which also creates them on first run; any parse failure is reported
	 * and nothing is saved.
	 */
	private static void checkLoyality() {
		try {
			SharedPreferences.Editor editor=Game.pref.edit();
			String count=DBUtil.decrypt(Game.pref.getString("loyal_cont", null));
			String last=DBUtil.decrypt(Game.pref.getString("loyal_last", null));
			int today=Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
			int c=0;
			if(count!=null && count.contains(",")) {
				c=Integer.parseInt(count.split(",")[0]);
				int days=today-Integer.parseInt(last.split(",")[0]);
				int bonus;
				if(days==1) {
					c++;
					bonus=c>3?3:c;
				}
				else {
					if(days>1) {
						c=0;
					}
					bonus=0;
				}
				if(bonus>0) {
					Game.addCoin(Game.pref, bonus, false, 2, (c)+"");
					// Copied to a final local so the UI-thread Runnable can capture it.
					final int _c=bonus;
					Game.Instance.runOnUiThread(new Runnable() {
						
						@SuppressLint("StringFormatMatches")
						@Override
						public void run() {
							Toast.makeText(Game.Instance, String.format(Game.r.getString(R.string.loyal_bonus), _c), Toast.LENGTH_LONG).show();
							Game.Instance.addLoyality(5, true);
						}
					});
				}
			}
			editor.putString("loyal_cont", DBUtil.encrypt(c+","+System.currentTimeMillis()));
			editor.putString("loyal_last", DBUtil.encrypt(today+","+System.currentTimeMillis()));
			editor.apply();
			
		}
		catch(Exception ex) {
			DBUtil.postError(ex);
		}
	}

	/**
	 * Removes the dialog at once, skipping the closing animation.
	 */
	public static void forceHide() {
		if(mInstance!=null){
			mInstance.setVisible(false);
			mInstance.m_parent.removeObject(mInstance);
			mInstance=null;
		}
	}
	
	/**
	 * Starts the closing animation only if none is running; step does the removal when it ends.
	 */
	public static void hide(boolean animate) {
		if(mInstance!=null && mInstance.animate_end==0){
			mInstance.animate_end=ANIMATE_TIME;
		}
	}
	public static void init(AngleSurfaceView view, Context context, AngleObject parent) {
		mInstance=new CoinsDialog(view, context, parent);
	}
	
	/**
	 * Rebuilds the buttons from scratch, removing old children first so it can run again after
	 * rotation. The wait is the stored time left minus the real time elapsed since the "zc1" mark,
	 * with negative elapsed time counted as 0; e.g. 60000 ms stored and a mark 20000 ms old leaves
	 * 40000 ms.
	 */
	@SuppressLint("StringFormatMatches")
	private void initMenu() {
		isPortrait=AngleSurfaceView.portrait;
		if(mButtons.size()>0) {
			for(DialogButton button : mButtons) {
				this.removeObject(button);
			}
			mButtons.clear();
		}
		time_left=Game.getCoinsTimeLeft(Game.pref);
		long time=SystemClock.elapsedRealtime(), ztime=DBUtil.getCodedLong(Game.pref, "zc1", time);
		time=time-ztime;
		if(time<0) {
			time=0;
		}
		time_left-=time;

		// The label stays empty while waiting because the id 0 button's step writes the countdown
		// into it.
		String str=time_left>0?"":Game.r.getString(R.string.take_coin);
		DialogButton button=new DialogButton(0,  str, this, this, true);
		mButtons.add(button);

		int coins=Game.getCoins(Game.pref);

		str=Game.r.getString(R.string.info);
		button=new DialogButton(9,  str, this, this, true);
		mButtons.add(button);
		if(!Game.hasKnowInfo){
			str=Game.r.getString(R.string.coin_to_info);
			button=mInfoButton=new DialogButton(7,  str, this, this, true);
			mButtons.add(button);
		}
		Game.getHintsCount(Game.Instance);

		// Each exchange button is enabled only if the balance covers its cost, e.g. 10 coins
		// enables this one but not the 30-coin one.
		str=String.format(Game.r.getString(R.string.coin_to_hints), 10, 10);
		button=new DialogButton(1,  str, this, this, coins>=10);
		mButtons.add(button);

		str=String.format(Game.r.getString(R.string.coin_to_hints), 50, 30);
		button=new DialogButton(3,  str, this, this, coins>=30);
		mButtons.add(button);

		if(!Game.HAS_SUBSCRIBE){
			str=Game.r.getString(R.string.info);
			button=new DialogButton(12,  str, this, this, true);
			mButtons.add(button);
		}

		// added in reverse so that the first buttons end up on top
		for (int i = mButtons.size()-1; i >=0 ; i--) {
			this.addObject(mButtons.get(i));
		}
		// Calls setButtonBounds through added() so the new buttons are laid out before the first
		// frame.
		added();
	}

	private void onInviteClicked() {
	}

	/**
	 * Registers with the parent at once but hidden; show() makes it visible.
	 */
	public CoinsDialog(AngleSurfaceView glsv, Context context, AngleObject parent) {
		mContext=context;
		mGLSurfaceView=glsv;
		m_parent=parent;
		setVisible(false);
		m_parent.addObject(this);
	}
	public static void show() {

		// Nothing is shown without a hash; the loyalty check runs only when a new instance is
		// built.
		if(Game.getHash()==null) return;
		if(mInstance==null) {
			mInstance=new CoinsDialog(Game.Instance.mGLSurfaceView, Game.Instance, Game.mMagazineUI);
			checkLoyality();
		}
		Game.Instance.showHowToDialog(R.string.info);
		mInstance.setVisible(true);
		Game.sendTrackEvent("Монетки", "Открыт Экран Монеток", 1, "Монетки");
		mInstance.initMenu();
	}

	@Override
	public void added() {
		setButtonBounds();
		super.added();
	}

	@Override
	public void draw(GL10 gl) {
		doDraw=false;
		if(!isVisible()) {
			return;
		}
		
		G.bindTexture(Game.mGameTexture, gl, GLES11.GL_LINEAR);
		// Alpha rises from 0 to 1 while opening and falls back while closing, e.g. animate_start
		// 0.15 of 0.3 gives 0.5; the full-screen dimmer uses 60% of it.
		float alpha=animate_start>0?1-animate_start/ANIMATE_TIME:(animate_end>0?animate_end/ANIMATE_TIME:1);
		gl.glColor4f(0, 0, 0, alpha*0.6f);
		G.draw(gl, _paint, 0, 0, AngleSurfaceView.roWidth, AngleSurfaceView.roHeight);

		
		super.draw(gl);
	}


	/**
	 * The id 0 grant checks the corrected time left, not the button's local countdown. Exchanges
	 * need enough hint room, e.g. max 100 with 60 held leaves 40 and blocks a 50-hint swap with a
	 * toast; otherwise the dialog closes whether or not the coins could be spent.
	 */
	@Override
	public void itemPressed(int pi, SButton sb) {
		int id=pi;
		
		if(id==0) {
			if(Game.getCoinsCorrectedTimeLeft(Game.pref)<=0){
				Game.addCoin(Game.pref, 1, true, 1, "");
				Game.mMagazineUI.mShopView.mTopPane._btnCoins.setCoinsText();
				time_left=Game.getCoinsTimeLeft(Game.pref);
				Game.sendTrackEvent("Монетки", "Взял Монетку", 1, "Монетки");
				hide(true);
			}
		}
		else if(id==1 || id ==2 || id==3) {
			int cost, hcost;
			if(id==1) {
				cost=10;
				hcost=10;
			}
			else if(id==2) {
				cost=20;
				hcost=30;
			}
			else {
				cost=30;
				hcost=50;
			}
			int max_h=Game.getMaxHintsCount();

			int left=max_h-Game.getHintsCount(Game.Instance);
			if(left<hcost){
				Game.toastShort(Game.r.getString(R.string.info));
				return;
			}
			if(Game.consumeCoins(cost, Game.pref, 3, "")){
				Game.bill.purchaseHintsProcess(hcost, true);
				Game.sendTrackEvent("Монетки", "Обмен на подсказки", cost, "Монетки");
			}
			hide(true);
		}
		else if(id==4) {
			// Runs on a worker thread because of the network call; the ad-free end, server time
			// plus NO_AD_COOLDOWN, is stored only after 50 coins are spent, and the dialog closes
			// either way.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String res=DBUtil.serverRequest(new String[]{"e"}, new String[]{"tm"}, Game.Instance);
					if(res!=null && res.length()>0){
						long serverTime=Long.parseLong(DBUtil.decrypt(res));
						if(Game.consumeCoins(50, Game.pref, 5, "")){
							SharedPreferences.Editor editor=Game.pref.edit();
							editor.putString("atime", DBUtil.encrypt(""+(serverTime+Game.NO_AD_COOLDOWN)));
							editor.apply();
							Game.sendTrackEvent("Монетки", "Отключение Рекламы", 1, "Монетки");
						}
					}
					else {
						Game.Instance.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Game.Instance.showOldDialog(101, Game.r.getString(R.string.info), Game.r.getString(R.string.cant_connect), null);
							}
						});
					}
					CoinsDialog.hide(false);
				}
			}, "Disable Ad By Coins Thread").start();
		}
		else if(id==5) {
			// Signed-in users get a dialog on the UI thread, the rest start sign-in.
			if(Game.Instance.isSignedIn()){
				Game.Instance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						Game.Instance.showOldDialog(113, Game.r.getString(R.string.info), Game.r.getString(R.string.info), null);
					}
				});
			}
			else {
				Game.Instance.startSignInIntent();
			}
		}
		else if(id==6) {
			last_coins_ad=System.currentTimeMillis();
		}
		else if(id==10) {
			Game.mFirebaseRemoteConfig.getLong("video_ad");
		}
		else if(id==7) {
			if(Game.Instance.isSignedIn()){
				Game.Instance.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						AgeSelectDialog.show();
					}
				});
			}
			else {
				Game.Instance.startSignInIntent();
			}
		}
		else if(id==8) {
			onInviteClicked();
		}
		else if(id==12) {
			Game.Instance.runOnUiThread(new Runnable(){
				@Override
				public void run() {

					Game.Instance.showOldDialog(100, Game.r.getString(R.string.info), Game.r.getString(R.string.info), null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
				}
			});
		}
		else if(id==9) {
		}

	}


	/**
	 * A release that no child handled closes the dialog; the event is always reported as handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean bb=super.onTouchEvent(event);
		if(!bb && event.getAction()==MotionEvent.ACTION_UP) {
			hide(true);
		}
		return true;
	}

	/**
	 * Buttons are laid out again on every frame while either timer runs; the end of the closing
	 * timer detaches the dialog and clears mInstance.
	 */
	@Override
	public void step(float time) {
		if(animate_start>0) {
			animate_start-=time;
			animate_start=animate_start<0?0:animate_start;
			setButtonBounds();
		}
		if(animate_end>0) {
			animate_end-=time;
			setButtonBounds();
			if(animate_end<=0) {
				animate_end=0;
				setVisible(false);
				m_parent.removeObject(CoinsDialog.mInstance);
				CoinsDialog.mInstance=null;
			}
		}
		super.step(time);
	}

	/**
	 * Buttons are 70% of the screen width and centred. The first is h tall and the rest share the
	 * height left after 3h, capped at h; e.g. a height of 1000 with h 150 and 6 buttons gives
	 * (1000-450)/5 = 110. initMenu always adds at least four buttons, so the divisor is never
	 * zero. Gaps are 1.5h after the first and 1.2 times the shared height after the others.
	 * Opening starts them up to 2h higher; closing slides them left, earlier buttons faster.
	 */
	private void setButtonBounds() {
		float
			w=AngleSurfaceView.roWidth*0.7f,
			h=AngleSurfaceView.rScaleX*(10f*15f),
			l=h*0.5f,
			top=l,
			x=AngleSurfaceView.roWidth/2-w/2,
			html=(AngleSurfaceView.roHeight-3*h)/(mButtons.size()-1);
		html=html>h?h:html;
		float
			abs_y=animate_start>0?top-animate_start/ANIMATE_TIME*h*2:top,
			left=x;
		for(int i=0; i<mButtons.size(); i++) {
			if(animate_end>0) {
				left=x-(1-animate_end/ANIMATE_TIME)*((w+x)*(this.mButtons.size()-i+1)*ANIMATE_TIME);
			}
			abs_y=animate_start>0?abs_y-(abs_y-top)*(animate_start/ANIMATE_TIME):abs_y;
			mButtons.get(i).setBounds(left, abs_y, w, i==0?h:html);
			abs_y+=i==0?h*1.5f:html*1.2f;
		}
	}

	/**
	 * Rebuilds only when the orientation differs from the one recorded by initMenu.
	 */
	@Override
	public void surfaceChanged() {
		if(isPortrait!=AngleSurfaceView.portrait){
			initMenu();
		}
	}

	/**
	 * A button that reads the outer dialog's animate_end, time_left and _paint. Its side stripe
	 * colour comes from a Random seeded with id+10, so a given id always gets the same colour.
	 */
	public class DialogButton extends ScreenObject {
		public int[] _icon={849, 743, 8*16, -8*16};
		public float
			ra, rg, rb;
		public int _id;
		public IPressButton _listener;
		public ScreenObject _parent;
		public AngleString aText;
		public boolean pressed;
		public boolean enabled=true;
		public DialogButton(int id, String title, ScreenObject parent, IPressButton listener, boolean enabled) {
			super();
			aText=new AngleString(Game.mainFont, title, 0, 0, 0);
			_parent=parent;
			_listener=listener;
			_id=id;
			Random r=new Random(id+10);
			ra=r.nextFloat();
			rg=r.nextFloat();
			rb=r.nextFloat();
			this.enabled=enabled;
		}
		
		/**
		 * Layers are fill, pressed tint, 2-unit bottom line, colour stripe at 2% width, the coin
		 * icon for id 0 at 30% while waiting, shadow and label; disabled labels are drawn at half
		 * alpha.
		 */
		@Override
		public void draw(GL10 gl) {
			G.bindTexture(Game.mGameTexture, gl, GLES11.GL_LINEAR);
			float alpha=animate_end>0?animate_end/ANIMATE_TIME:1;
			aText.color(0.3f, 0.3f, 0.3f, enabled?alpha:alpha*0.5f);
			gl.glColor4f(0.97f, 0.97f, 0.97f, alpha);
			G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			if(pressed) {
				gl.glColor4f(0.9f, 0.9f, 0.9f, alpha);
				G.draw(gl, _paint, rx(), ry(), getWidth(), getHeight());
			}
			float l=2f;
			gl.glColor4f(0.78f, 0.78f, 0.78f, alpha);
			G.draw(gl, _paint, rx(), ry()+getHeight()-l, getWidth(), l);
			gl.glColor4f(ra, rg, rb, alpha);
			G.draw(gl, _paint, rx(), ry(), getWidth()*0.02f, getHeight());

			if(_id==0) {
				float s=0.8f*getHeight();
				gl.glColor4f(1, 1, 1, time_left<=0?alpha:alpha*0.3f);
				G.draw(gl, _icon, rx()+getWidth()-s*1.1f, ry()+getHeight()/2f-s/2f, s, s);
			}
			
			gl.glColor4f(1, 1, 1, alpha*0.6f);
			
			G.draw(gl, _shadow_v, rx(), ry()+getHeight()-1, getWidth(), 12*AngleSurfaceView.rScaleInch);

			aText.mPosition.set(this.rx()+35*AngleSurfaceView.rScaleX, ry()+getHeight()/2f-aText.getHeight()/2f);
			aText.draw(gl);
			doDraw=false;
			super.draw(gl);
		}
		/**
		 * Only the id 0 button counts down, by the frame time in milliseconds. sec_step starts at
		 * 0, so the label updates on the first frame and then once a second, switching to the
		 * take-coin text when time runs out.
		 */
		@Override
		public void step(float time) {
			if(_id==0 && time_left>0){
				sec_step-=time;
				time_left-=(int)(time*1000);
				if(sec_step<=0){
					sec_step=1;
					aText.set(Game.r.getString(R.string.time_left)+"  "+DBUtil.getTimeString(time_left));
					doDraw=true;
				}
				if(time_left<=0){
					aText.set(Game.r.getString(R.string.take_coin));
					doDraw=true;
				}
			}
			super.step(time);
		}
		
		/**
		 * Disabled buttons swallow touches; a release clears the pressed tint and reports this id
		 * to the listener.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			doDraw=true;
			if(!enabled){
				return true;
			}
			if(ev.getAction()==MotionEvent.ACTION_DOWN) {
				pressed=true;
			}
			if(ev.getAction()==MotionEvent.ACTION_UP) {
				pressed=false;
				_listener.itemPressed(_id, null);
			}
			return true;
		}
	}
	/**
	 * On a worker thread, sends an encrypted comma-joined record. A reply under 20 characters
	 * whose first field is "1" adds 30 coins, removes the button at list index 1 and saves
	 * "hasmail" with a blocking commit; the dialog closes either way.
	 */
	public void addCoinsForEmail(){
		if(Game.Instance.isSignedIn()){
			Thread thr=new Thread(new Runnable() {
				@Override
				public void run() {
					String hash=Game.getHash(),
							name=Game.getAccountName();
					name=hash+","+name+","+"test"+","+","+"";
					String res=DBUtil.serverRequest(new String[]{"e", "d"}, new String[]{"uin2", DBUtil.encrypt(name)}, Game.Instance);
					if(res!=null && res.length()<20 && "1".equals(res.split(",")[0])){
						Game.addCoin(Game.pref, 30, false, 5, "");
						Game.hasKnowEmail=true;
						CoinsDialog.this.removeObject(mButtons.get(1));
						mButtons.remove(1);
						SharedPreferences.Editor editor=Game.pref.edit();
						editor.putBoolean("hasmail", true);
						editor.commit();
						Game.sendTrackEvent("Монетки", "Взял монетку за e-mail", 1, "Монетки");
					}
					CoinsDialog.hide(true);
				}
			}, "Add Coins For Email Thread");
			thr.start();
		}
	}
	/**
	 * Sends hash, account, nickname, age and sex. Success needs a short reply whose second field
	 * is "1"; it then adds 10 coins, drops mInfoButton and saves age, sex and "hasinfo".
	 */
	public void addCoinsForInfo(){
		if(Game.Instance.isSignedIn()){
			Thread thr=new Thread(new Runnable() {
				@Override
				public void run() {
					String hash=Game.getHash(),
							name=Game.getAccountName(), nickname=AuthUtil.mUserName,
							age=AgeSelectDialog.age()+"", sex=AgeSelectDialog.sex()+"";
					name=hash+","+name+","+nickname+","+age+","+sex;
					String res=DBUtil.serverRequest(new String[]{"e", "d"}, new String[]{"uin2", DBUtil.encrypt(name)}, Game.Instance);
					if(res!=null && res.length()<20){
						String[] r=res.split(",");
						if(r.length>1 && "1".equals(r[1])){
							Game.addCoin(Game.pref, 10, false, 3, "");
							Game.hasKnowInfo=true;
							CoinsDialog.this.removeObject(mInfoButton);
							mButtons.remove(mInfoButton);
							SharedPreferences.Editor editor=Game.pref.edit();
							editor.putInt("age", Integer.parseInt(age));
							editor.putInt("sex", Integer.parseInt(sex));
							editor.putBoolean("hasinfo", true);
							editor.apply();
							Game.sendTrackEvent("Монетки", "Взял монетку за возраст и пол", 1, "Монетки");
						}
					}
					CoinsDialog.hide(true);
				}
			}, "Add Coins For Info Thread");
			thr.start();
		}
	}
}
