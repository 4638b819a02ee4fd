/*
 * Renders a championship games panel on a magazine page and lets the player start the next match
 * from it. renderTex paints the upcoming match onto a Canvas: two balloons with names, ratings,
 * positions and avatars, a play button or state icons, and final times. Below that it paints a
 * table of up to 20 past games. While either dataset is missing and no_games is unset, it starts a
 * thread that requests "champgames" and "nextgame", fills _games (under syncObj) and mNextGame,
 * then asks the parent to reload the texture so the next render shows them. draw adds a blinking
 * GL highlight over the play button, and onTouchEvent turns a tap inside it into doClick, which
 * advances the page and loads the game screen.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionElement;
import com.obnevo.puzzlefeedblind.model.PageObjectChampionGamesElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ChampionatGames extends PageObject {

	/**
	 * Set by updatePageState: the element's screen origin and its scaled width and height; _dw is
	 * the width every balloon, button and table column is laid out against.
	 */
	public  float _dx, _dy, _dw, _dh ; //screen positions
	/**
	 * Play-button rectangle relative to the element origin, stored by renderCells and tested in
	 * onTouchEvent after _dx and _dy are subtracted from the touch point; draw adds _dx and _dy
	 * back.
	 */
	private float btn_x, btn_y, btn_width, btn_height;

	/**
	 * Highlight alpha, moved by _blink_speed on each step and bounced between about 0 and 0.2.
	 */
	private float _alpha_blink;
	private float _blink_speed = 0.02f;

	/**
	 * Copy of _scale taken at ACTION_DOWN; a tap fires only if the scale is unchanged at
	 * ACTION_UP, so a zoom between press and release does not start a game.
	 */
	private float _mscale;
	/**
	 * Past games from the "champgames" response, replaced as a whole under syncObj; stays null
	 * until a response arrives, and a row that failed to parse is left null.
	 */
	private GamesTable[] _games;
	/**
	 * Upcoming match from the "nextgame" response; null until loaded and reset to null by
	 * reloadGame.
	 */
	private RankGame mNextGame;

	/**
	 * Set when the server answers "-1"; it stops renderTex from starting more requests and hides
	 * the loading text.
	 */
	private boolean no_games;
	private boolean btn_active = false;
	/**
	 * True from a press inside the button until the next ACTION_UP; it shows the highlight at 0.5
	 * alpha, and MOVE events return it.
	 */
	private boolean on_area_click;
	/**
	 * Set by any MOVE and cleared on UP; while set, draw skips the highlight.
	 */
	private boolean in_move = false;
	private AngleVector mClickPosition = new AngleVector();
	/**
	 * df gives day.month for the table's date column; dparseFormat reads and writes the server's
	 * day/month/year dates and is only used through the two synchronized helpers below.
	 */
	private final static DateFormat df = new SimpleDateFormat("dd.MM");
	private final static DateFormat dparseFormat = new SimpleDateFormat("dd/MM/yy");

	/**
	 * SimpleDateFormat keeps mutable state, so the shared static instance is locked; request
	 * threads parse while the renderer formats. A ParseException reaches the caller, which handles
	 * it per row.
	 */
	private static Date parseDate(String s) throws ParseException {
		synchronized (dparseFormat) {
			return dparseFormat.parse(s);
		}
	}

	/**
	 * Takes the same lock as parseDate, so formatting the next-game date during rendering cannot
	 * interleave with parsing on a request thread.
	 */
	private static String formatDate(Date d) {
		synchronized (dparseFormat) {
			return dparseFormat.format(d);
		}
	}

	/**
	 * Keeps at most one decimal: 12.34 becomes "12.3" and 5.0 becomes "5".
	 */
	private final static NumberFormat nfFloat = new DecimalFormat("0.#");

	/**
	 * Shared by every instance; each is drawn only when non-null and is recycled and cleared in
	 * release.
	 */
	private static Bitmap bmpPlay;
	private static Bitmap bmpWait;
	private static Bitmap bmpThinking;
	private static Bitmap bmpFinish;

	/**
	 * Unscaled element height; updatePageState multiplies it by pageScale for _dh, and renderTex
	 * passes it scaled as heightMax.
	 */
	private float _tileSize = 64;

	/**
	 * Ratio of the element's screen width to its design width _w, recomputed in updatePageState
	 * and compared across a touch gesture.
	 */
	public float _scale;

	/**
	 * Passed to G.draw with the bound game texture to paint the play-button highlight.
	 */
	public int[] _cursor = new int[] { 688, 23, 16, -16 };

	public int[] mTextureIV = new int[4];

	/**
	 * One row of the past-games table; the constructor receives values already arranged so the
	 * my_* fields belong to the player and the enemy_* fields to the opponent.
	 */
	public class GamesTable
	{
		public GamesTable(Date date, int rank, int my_result, int enemy_result, float my_elo_change, float enemy_elo_change, String enemy_name, String enemy_google_name, boolean iwinner, boolean draw )
		{
			this.enemy_google_name = enemy_google_name;
			this.date = date;
			this.daily_rank = rank;
			this.my_result = my_result;
			this.enemy_result = enemy_result;
			this.my_elo_change = my_elo_change;
			this.enemy_elo_change = enemy_elo_change;
			this.enemy_name = enemy_name;
			this.isWinner = iwinner;
			this.isDraw = draw;
		}

		/**
		 * Day and month only; the year is dropped.
		 */
		public String getDate()
		{
			return df.format(date);
		}

		public String getMyTimeResult()
		{
			return Championship.getTimeResult(my_result);
		}

		public String getEnemyTimeResult()
		{
			return Championship.getTimeResult(enemy_result);
		}

		/**
		 * Positive values get an explicit "+", negatives get "-" from the formatter, and zero has
		 * no sign: 7.26 gives "+7.3", -3.0 gives "-3", 0 gives "0".
		 */
		public String getMyEloChange()
		{
			return (my_elo_change > 0 ? "+" : "") +nfFloat.format(my_elo_change);
		}

		public String getEnemyEloChange()
		{
			return (enemy_elo_change > 0 ? "+" : "") +nfFloat.format(enemy_elo_change);
		}

		/**
		 * The Google display name wins when it is non-null and non-empty; otherwise the plain name
		 * is shown.
		 */
		public String getEnemyName()
		{
			return enemy_google_name != null && enemy_google_name.length() > 0 ? enemy_google_name : enemy_name;
		}

		public boolean iwinner()
		{
			return isWinner;
		}

		public boolean draw()
		{
			return isDraw;
		}

		public Date date;
		public int daily_rank;
		public int my_result, enemy_result;
		public float my_elo_change, enemy_elo_change;
		public String enemy_google_name;
		public String enemy_name;
		public boolean isWinner;
		public boolean isDraw;
	}


	/**
	 * The template must be a PageObjectChampionGamesElement, or the cast throws; its width becomes
	 * _w, the design width all layout scales against.
	 */
	public  ChampionatGames(AngleSurfaceView surface, Context ctx, PageScreen parent, PageObjectElement template) {
		super(parent, template, false, ctx);
		mSett = (PageObjectChampionGamesElement)template;
		_w = mSett.width;
	}

	public PageObjectChampionGamesElement mSett;

	private float _w;

	/**
	 * Work runs on a new thread so the touch handler returns at once. It moves the parent one page
	 * forward, then loads the game screen only when a magazine is open and a next game is known.
	 */
	private void doClick(int x, int y)
	{
		new Thread(new Runnable() {
			@Override
			public void run() {
				_parent.setPageIndex((int) (_parent._index + 1));
				if (_parent.Magazine != null && mNextGame !=null) {
					PuzzleWrapper.loadGameScreen(mNextGame);
				}

			}}, "Start Champ Game  Request Thread").start();
	}


	/**
	 * Guards _games between the request thread that replaces it and renderCells, which iterates
	 * it.
	 */
	private final Object syncObj = new Object();

	// Finds the championship games object among the pages of the open magazine; the last match wins.
	private static ChampionatGames findGameObject()
	{
		MagazineUI ui = Game.mMagazineUI;
		ChampionatGames result = null;
		if (ui != null && ui.mPageView != null && ui.mPageView.Magazine != null) {
			for (int i = 0; i < Game.mMagazineUI.mPageView.Magazine.pages.size(); i++) {
				for (int j = 0; j < Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.size(); j++) {
					PageElement pe = Game.mMagazineUI.mPageView.Magazine.pages.get(i).elements.get(j);
					if (pe instanceof PageObjectChampionGamesElement) {
						// getPageObject maps the template element to its live object; a result of
						// another type leaves the previous result in place.
						PageObject po = Game.mMagazineUI.mPageView.getPageObject((PageObjectChampionGamesElement) pe);
						if (po instanceof ChampionatGames)
							result = (ChampionatGames) po;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Refreshes only when playerId is the opponent of the upcoming game, by marking the object
	 * changed and reloading the parent's texture. playerId must be non-null, since equals is
	 * called on it.
	 */
	public static void reloadAvatar(String playerId)
	{
		ChampionatGames games = findGameObject();
		if (games != null) {
			RankGame next = games.mNextGame;
			if (next != null && playerId.equals(next.enemy_id)) {
				games.setChanged(true);
				games._parent.reloadTexture();
			}
		}
	}

	/**
	 * Clears the next game and both flags, so the next renderTex finds mNextGame null and no_games
	 * false and starts a fresh request; _games is kept until that response replaces it.
	 */
	public static void reloadGame()
	{
		ChampionatGames games = findGameObject();
		if (games != null) {
			games.mNextGame = null;
			games.btn_active = false;
			games.no_games = false;
			games.setChanged(true);
			games._parent.reload();
		}
	}


	/**
	 * Paints a two-tone panel: a half-brightness fill at full size, then the main colour shrunk by
	 * strokeWidth on the right and bottom, leaving a shadow edge. Each pass adds a plain rectangle
	 * over the bottom-right quarter, so that corner stays square. With scale 1, width 200 and
	 * height 120, the face spans 197 by 117 and the name baseline sits at y+97.5, 22.5 plus offset
	 * from the left. offset pushes both text lines right. The text paint is left white at size
	 * 35*scale.
	 */
	public static void drawBaloon(Canvas canvas, float scale, String text, int rating, int rank_index, float x, float y, float width,
								  float height, ElementColor color, Paint paint, Paint fillPaint, float offset) {
		float strokeWidth = 3 * scale;
		float rounCorner = 25 * scale;
		fillPaint.setColor(color.getMultiplied(0.5f));

		RectF rect = new RectF(x, y, x + width, y + height);
		canvas.drawRoundRect(rect, rounCorner, rounCorner, fillPaint);
		canvas.drawRect(new RectF(x + width / 2, y + height / 2, x + width, y + height), fillPaint);

		fillPaint.setColor(color.getColor());
		rect = new RectF(x, y, x + width - strokeWidth, y + height - strokeWidth);
		canvas.drawRoundRect(rect, rounCorner, rounCorner, fillPaint);
		canvas.drawRect(new RectF(x + width / 2, y + height / 2, x + width - strokeWidth, y + height - strokeWidth), fillPaint);

		paint.setTextSize(45 * scale);
		paint.setColor(Color.WHITE);
		if (text != null) {
			canvas.drawText(text, x +  paint.getTextSize()/2 + offset, y + height - paint.getTextSize() / 2 , paint);
		}
		paint.setTextSize(35 * scale);
		canvas.drawText("#: " + rank_index +"      R:  " + rating, x +  paint.getTextSize()/2 + offset, y + paint.getTextSize() * 1.3f, paint);

	}

	/**
	 * Uses a LEFT alignment, size and colour on paint_text and leaves them set, so a shared paint
	 * passed in keeps them for later drawing. The label baseline is 150*scale right and 78*scale
	 * down; the icon fills a 128*scale square at (x, y).
	 */
	private void drawBitmap(String label, Canvas canvas, Paint paint, Paint paint_text, float x, float y, float width, float height, float scale, Bitmap icon)
	{
		paint_text.setTextSize(40*scale);
		paint_text.setColor(ElementColor.dark_deep_gray.getColor());
		paint_text.setTextAlign(Paint.Align.LEFT);
		if (label != null && label.length() > 0)
			canvas.drawText(label, x + scale * 150, y + scale *78, paint_text);

		if (icon != null)
			canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(x, y, x + scale * 128, y + scale *128), paint);

	}

	/**
	 * A light bar spans the full width, with a darker height-by-height square at its left for the
	 * icon. The icon is inset 20*scale inside a 128*scale square, and the label starts at
	 * 160*scale. paint is left set to the dark colour.
	 */
	private void drawButton(String label, Canvas canvas, Paint paint, Paint paint_text, float x, float y, float width, float height, float scale, Bitmap icon)
	{
		paint.setColor(PageObjectChampionElement.light_magenta.getColor());
		canvas.drawRect(new RectF(x, y, x + width, y + height), paint);
		paint.setColor(PageObjectChampionElement.dark_magenta.getColor());
		canvas.drawRect(new RectF(x, y, x + height, y + height), paint);

		paint_text.setTextSize(60*scale);
		paint_text.setColor(Color.WHITE);
		canvas.drawText(label, x + scale * 160, y + scale * 88, paint_text);
		float margin = scale*20;
		if (icon != null)
			canvas.drawBitmap(icon, new Rect(0, 0, icon.getWidth(), icon.getHeight()), new RectF(x + margin, y + margin, x +scale *128 - margin, y + scale *128 - margin), paint);


	}

	/**
	 * Column i is _dw*factor[i] wide, and each is followed by a borderWidth gap. mColor needs at
	 * least as many entries as factor. With _dw 1000, the first cell is 100 wide and the second
	 * starts at 100 plus borderWidth.
	 */
	private void drawTableCells(Canvas canvas, float startX, float startY, float height, float borderWidth, float[] factor, int[] mColor, Paint mTextPaint )
	{
		for(int i = 0; i < factor.length; i++)
		{
			float width = _dw * factor[i];
			mTextPaint.setColor(mColor[i]);
			canvas.drawRect(new RectF(startX, startY, startX + width, startY + height), mTextPaint);
			startX += width + borderWidth;
		}
	}

	/**
	 * A column's left edge is startX plus _dw times the sum of the earlier factors, plus 4*_scale
	 * per earlier column for the gaps. CENTER centres the text in the column, LEFT insets it by
	 * align, RIGHT ends it align short of the right edge. Example: columnIndex 2, _dw 1000, _scale
	 * 1 gives an edge at startX+253 and a half width of 40, so CENTER draws at +293.
	 */
	private void drawCellText(Canvas canvas, String text, float startX, float startY, Paint mTextPaint, float[] factor, float align, int columnIndex )
	{
		float textX = _scale * 4 * columnIndex;
		float size = 0;
		for(int i = 0; i < columnIndex; i++)
		{
			size += factor[i];
		}
		textX = startX + _dw  * size + textX;
		float width = _dw * factor[columnIndex]/2;
		if( mTextPaint.getTextAlign() == Align.CENTER )
			canvas.drawText(text, textX + width , startY, mTextPaint);
		else if( mTextPaint.getTextAlign() == Align.LEFT )
			canvas.drawText(text, textX + align , startY, mTextPaint);
		else if( mTextPaint.getTextAlign() == Align.RIGHT )
			canvas.drawText(text, textX + width*2 - align , startY, mTextPaint);
	}

	/**
	 * Draws the match section first, then the table. The next game is read once into a local, so a
	 * request thread replacing it mid-draw cannot mix two games in one frame.
	 */
	private void renderCells(Paint paint, Canvas canvas, float x, float y, float heightMax, float scale) {
		RankGame mNextGame = this.mNextGame;
		if (canvas == null)
			return;

		Paint mTextPaint = new Paint();
		mTextPaint.setStyle(Style.FILL);
		mTextPaint.setLinearText(true);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTypeface(Typeface.DEFAULT);
		// These shared paints have their size, alignment and colour changed repeatedly here, so
		// each block sets them before it draws.
		Paint mRoboLight = ChampionatRankTable.getRoboLight();
		Paint mTextBaloonCircle = ChampionatRankTable.getBaloonPaint();
		Paint mTextDashLine = ChampionatRankTable.getDashLinePaint();
		String text;

		float startY = y;
		if( mNextGame != null )
		{
			mRoboLight.setTextSize(scale*40);
			mRoboLight.setTextAlign(Align.CENTER);
			mRoboLight.setColor(PageObjectChampionElement.dark_deep_blue.getColor());

			// The dated heading appears only when my_state is 0.
			if( mNextGame.my_state == 0 )
				canvas.drawText( Game.r.getString(R.string.info) + " " + formatDate(mNextGame.gameDate) , x + scale*_w/2, startY, mRoboLight);
			// Moves past the 50*scale heading row even when nothing was drawn in it.
			startY += scale * 50;

			// The balloons keep this alignment because drawBaloon sets only size and colour. Each
			// balloon is _dw/2 - 180*scale wide and starts 90*scale past its half's left edge; the
			// player's text is shifted a further 90*scale.
			mTextPaint.setTextAlign(Align.LEFT);

			//left baloon (me)
			drawBaloon(canvas, scale, Game.mUserName, mNextGame.my_rating, mNextGame.my_position, x + 90 * scale, startY, _dw / 2 - 180 * scale, 120 * scale,
					PageObjectChampionElement.dark_gray_green, mTextPaint, mTextBaloonCircle, 90 *scale);

			//right baloon (enemy)
			drawBaloon(canvas, scale, mNextGame.enemy_name, mNextGame.enemy_rating, mNextGame.enemy_position, x + _dw / 2 + 90 * scale, startY, _dw / 2 - 180 * scale, 120 * scale,
					PageObjectChampionElement.dark_gray_green, mTextPaint, mTextBaloonCircle, 0);

			//avatars
			Avatar.drawCircleAvatar(Game.mCurrentPlayerID, canvas, x + 90 * scale, startY + 60 * scale, 90 * scale, 10 * scale, PageObjectChampionElement.dark_gray_green.getColor());
			Avatar.drawCircleAvatar(mNextGame.enemy_id, canvas, x + _dw - 90 * scale, startY + 60 * scale, 90 * scale, 10 * scale, PageObjectChampionElement.dark_gray_green.getColor());

			//btn play
			btn_active = false;

			// btn_active was just reset, so only my_state 0 makes the button live for touches and
			// the highlight; states 1 and 2 show the thinking icon or the player's time instead.
			if( mNextGame.my_state == 0 )
			{
				btn_active = true;
				// btn_y is stored relative to the render origin y, like btn_x. With scale 1 and
				// _dw 1000, the button spans 230 by 128 from (180, startY+180-y).
				btn_x = 180  * scale;
				btn_y = startY + 180 * scale - y;
				btn_width = _dw/2 - btn_x - 90*scale;
				btn_height = 128*scale;
				drawButton(Game.r.getString(R.string.play_game), canvas, mTextBaloonCircle, mTextPaint, x + btn_x, startY + 180 * scale, btn_width, btn_height, scale, bmpPlay);
			}
			else if( mNextGame.my_state == 1 )
			{
				drawBitmap("", canvas, mTextBaloonCircle, mTextPaint, x+ _dw/2 - 90 * scale - 128 * scale, startY + 180 * scale, _dw/2 - 180  * scale - 90 * scale, 128 * scale, scale, bmpThinking);
			}
			else if( mNextGame.my_state == 2 )
			{
				// The time is deep blue until the opponent also reaches state 2; then it turns
				// orange for a draw, green for a win and red otherwise.
				mTextPaint.setTextSize(120*scale);
				mTextPaint.setColor(ElementColor.dark_deep_blue.getColor());
				
				if( mNextGame.enemy_state == 2 )
				{
					if( mNextGame.isDraw() )
						mTextPaint.setColor(ElementColor.dark_orange.getColor());
					else if( mNextGame.iWin() )
						mTextPaint.setColor(ElementColor.dark_green.getColor());
					else
						mTextPaint.setColor(ElementColor.dark_red.getColor());
				}

				// Right-aligned, so the player's time ends 90*scale left of the centre line.
				mTextPaint.setTextAlign(Align.RIGHT);
				canvas.drawText( mNextGame.myTime(), x + _dw/2 - 90  * scale, startY + 180 * scale + 95 *scale, mTextPaint);
			}

			// The right half shows the opponent's state as an icon, or the opponent's time once
			// both sides reach state 2.
			if( mNextGame.enemy_state == 0 )
			{
				drawBitmap(Game.r.getString(R.string.info), canvas, mTextBaloonCircle, mRoboLight, x+ _dw/2 + 90  * scale, startY + 180 * scale, _dw/2 - 180  * scale - 90 * scale, 128*scale, scale, bmpWait);
			}
			else if(mNextGame.enemy_state == 1 )
			{
				drawBitmap(Game.r.getString(R.string.info), canvas, mTextBaloonCircle, mRoboLight, x+ _dw/2 + 90  * scale, startY + 180 * scale, _dw/2 - 180  * scale - 90 * scale, 128*scale, scale, bmpThinking);
			}
			else if(mNextGame.enemy_state == 2 && mNextGame.my_state != 2 )
			{
				drawBitmap(Game.r.getString(R.string.info), canvas, mTextBaloonCircle, mRoboLight, x+ _dw/2 + 90  * scale, startY + 180 * scale, _dw/2 - 180  * scale - 90 * scale, 128*scale, scale, bmpFinish);
			}
			else if(mNextGame.enemy_state == 2 && mNextGame.my_state == 2 )
			{
				mTextPaint.setTextSize(120*scale);
				if( mNextGame.isDraw() )
					mTextPaint.setColor(ElementColor.dark_orange.getColor());
				else if( mNextGame.iWin() == false )
					mTextPaint.setColor(ElementColor.dark_green.getColor());
				else
					mTextPaint.setColor(ElementColor.dark_red.getColor());
				
				// Left-aligned from 90*scale right of the centre, mirroring the player's time.
				mTextPaint.setTextAlign(Align.LEFT);
				canvas.drawText( mNextGame.enemyTime(), x + _dw/2 +  90  * scale, startY + 180 * scale + 95 *scale, mTextPaint);
			}

			// A centred result line under the times appears only when both sides have finished.
			if( mNextGame.enemy_state == 2 && mNextGame.my_state == 2 )
			{
				text = mNextGame.isDraw() ? Game.r.getString(R.string.has_draw) : mNextGame.iWin() ? Game.r.getString(R.string.info) : Game.r.getString(R.string.info);
				mRoboLight.setTextSize(scale*40);
				mRoboLight.setTextAlign(Align.CENTER);
				mRoboLight.setColor(ElementColor.dark_deep_blue.getColor());
				canvas.drawText( text, x + _dw/2, startY + 180 * scale + 160*scale, mRoboLight);
			}

			// Moves below the 180*scale balloon row and the 220*scale button and result area.
			startY += 180 * scale + 220 * scale;
		}
		else {
			// Without a next game, only a single heading line is drawn before the table.
			mRoboLight.setTextSize(scale*40);
			mRoboLight.setTextAlign(Align.CENTER);
			mRoboLight.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
			canvas.drawText( Game.r.getString(R.string.info) , x + scale*_w/2, startY, mRoboLight);
			startY += scale * 50;
		}

		// The lock is held for the whole table, so the request thread cannot swap _games while
		// rows are drawn.
		synchronized (syncObj) {

			if( _games != null )
			{
				float spaceBet = scale*4;
				float textHeight = scale*40;
				mRoboLight.setTextSize(textHeight);
				mRoboLight.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
				mRoboLight.setTextAlign(Align.CENTER);

				float offset = scale*10;
				mTextDashLine.setPathEffect(new DashPathEffect(new float[] { offset,offset }, 0));
				mTextDashLine.setStrokeWidth(spaceBet);
				mTextDashLine.setColor(PageObjectChampionElement.dark_deep_blue.getColor());

				// The factors sum to 0.97, leaving 0.03*_dw for the six spaceBet gaps: with _dw
				// 1000 and scale 1, that is 30 pixels against 24 used.
				float[] columnFactor = new float[] {0.10f, 0.145f, 0.08f, 0.05f, 0.37f, 0.08f, 0.145f };//date, my result, my rating change, versus, enemy name, enemy rating change, enemy result

				canvas.drawLine(x, startY,  x+_dw, startY, mTextDashLine);
				startY += textHeight;

				// Headers are drawn for columns 0, 1, 2, 4 and 5; the versus and enemy-result
				// columns have none.
				text = Game.r.getString(R.string.date); 
				drawCellText(canvas, text, x, startY, mRoboLight, columnFactor, 0, 0);
				text = Game.r.getString(R.string.you); 
				drawCellText(canvas, text, x, startY, mRoboLight, columnFactor, 0, 1);
				text = "#R"; 
				drawCellText(canvas, text, x, startY, mRoboLight, columnFactor, 0, 2);

				text = Game.r.getString(R.string.info); 
				drawCellText(canvas, text, x, startY, mRoboLight, columnFactor, 0, 4);
				text = "#R"; 
				drawCellText(canvas, text, x, startY, mRoboLight, columnFactor, 0, 5);

				startY += 20 * scale;
				canvas.drawLine(x, startY,  x+_dw, startY, mTextDashLine);
				startY += 30 * scale;

				mTextPaint.setTextSize(textHeight);
				mRoboLight.setTextSize(scale*50);
				mRoboLight.setColor(Color.WHITE);
				// At most 20 rows are drawn; later entries are ignored.
				int size = _games.length > 20 ? 20 : _games.length;
				for( int i=0; i < size; i++)
				{
					// Each row takes 60*scale, including its spaceBet gap, so row i starts at
					// startY + 60*scale*i.
					float tableHeight = startY + scale*60 * i;
					// A row that failed to parse leaves an empty slot rather than closing the gap.
					if (_games[i] == null)
						continue;

					try {
						
					// The player's result cell is yellow for a draw, green for a win and red for a
					// loss, and the opponent's cell uses the matching dark colours. The versus
					// cell is transparent, so "vs" sits on the page.
					drawTableCells(canvas, x, tableHeight, scale*60 - spaceBet, spaceBet, columnFactor,
					new int[]{ PageObjectChampionElement.light_gray.getColor(), (_games[i].draw() ? PageObjectChampionElement.dark_yellow : _games[i].iwinner() ? PageObjectChampionElement.light_green : PageObjectChampionElement.light_red).getColor(), PageObjectChampionElement.light_blue.getColor(), 
												Color.TRANSPARENT, PageObjectChampionElement.dark_gray.getColor(), PageObjectChampionElement.dark_blue.getColor(), (_games[i].draw() ? PageObjectChampionElement.dark_yellow : !_games[i].iwinner() ? PageObjectChampionElement.dark_green : PageObjectChampionElement.dark_red).getColor()} 
					, mTextBaloonCircle);
					
					} catch (Exception e) {
						System.out.println();
					}
					// Moves the baseline from the row top to 40*scale below it (60 minus twice the
					// 10*scale offset).
					tableHeight += (scale*60 - offset*2);
					mTextPaint.setColor(Color.WHITE);

					mTextPaint.setTextAlign(Align.RIGHT);
					// Date and rating columns are right-aligned, with an inset of offset from the
					// cell edge.
					drawCellText(canvas, _games[i].getDate(), x, tableHeight, mTextPaint, columnFactor, offset, 0);
					drawCellText(canvas, _games[i].getMyEloChange(), x, tableHeight, mTextPaint, columnFactor, offset, 2);
					drawCellText(canvas, _games[i].getEnemyEloChange(), x, tableHeight, mTextPaint, columnFactor, offset, 5);

					drawCellText(canvas, ""+_games[i].getMyTimeResult(), x, tableHeight, mTextPaint, columnFactor, offset, 1);
					drawCellText(canvas, ""+_games[i].getEnemyTimeResult(), x, tableHeight, mTextPaint, columnFactor, offset, 6);

					mTextPaint.setTextAlign(Align.LEFT);
					drawCellText(canvas, ""+_games[i].getEnemyName(), x, tableHeight, mTextPaint, columnFactor, offset *3, 4);

					mTextPaint.setTextAlign(Align.CENTER);
					mTextPaint.setColor(PageObjectChampionElement.dark_deep_blue.getColor());
					drawCellText(canvas, "vs", x, tableHeight, mTextPaint, columnFactor, offset *3, 3);
				}

			}
			else
			{
				// With no table yet, "loading" is shown, unless the server reported no games.
				mRoboLight.setTextSize(64*scale);
				mRoboLight.setTextAlign(Align.CENTER);
				if( !no_games )
				canvas.drawText(Game.r.getString(R.string.loading), x + scale*_w/2, startY + 300 * scale, mRoboLight);
			}
		}
	}



	@Override
	public void draw(GL10 gl) {
		if (!isDone() ) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR); // GL_LINEAR

			if (btn_active && !in_move) {
				gl.glColor4f(1, 1, 1, on_area_click ? 0.5f : _alpha_blink);
				G.draw(gl, _cursor, _dx + btn_x, _dy + btn_y, btn_width, btn_height);
				_parent.redraw();
			}
		}
		super.draw(gl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN: {
				on_area_click = false;
				int x = (int) (event.getX() - _dx);
				int y = (int) (event.getY() - _dy);

				if (btn_active && x > btn_x && x < btn_x + btn_width &&
						y > btn_y && y < btn_y + btn_height)
				{
					on_area_click = true;
					_mscale = _scale;
					mClickPosition.mX = event.getX();
					mClickPosition.mY = event.getY();
					return true;
				}
			}
			break;

			case MotionEvent.ACTION_UP:
				on_area_click = false;
				in_move = false;
				// A tap needs the scale unchanged since the press and a release under 20 pixels
				// from the press point.
				if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
					int x = (int) (event.getX() - _dx);
					int y = (int) (event.getY() - _dy);
					if (btn_active && x > btn_x && x < btn_x + btn_width &&
							y > btn_y && y < btn_y + btn_height) {
						// A tap inside the button focuses this object and starts doClick; a tap
						// outside it clears focus instead.
						_parent.focus(this);
						doClick(x, y);

						return false;
					} else {
						this.focused = false;
					}
				}
				break;

			case MotionEvent.ACTION_MOVE:
				in_move = true;
				return on_area_click;
		}

		return false;
	}

	@Override
	public void release() {

		super.release();

		if( bmpPlay != null )
		bmpPlay.recycle();
		if( bmpThinking != null )
		bmpThinking.recycle();
		if( bmpWait != null )
		bmpWait.recycle();
		if( bmpFinish != null )
		bmpFinish.recycle();
		
		bmpWait = null;
		bmpThinking = null;
		bmpPlay = null;
		bmpFinish = null;

	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float x,
						  float y, float width, float height, float pageScale, float cropX,
						  float cropY) {

		// The width ratio is capped by height: with width 1080 and _w 720 the scale is 1.5, unless
		// height is smaller.
		float scale = Math.min(height, width/_w);

		renderCells(paint, canvas, x, y, scale * _tileSize, scale);

		// A background request starts when the table or the next game is missing and the server
		// has not reported "no games".
		if( _games == null || mNextGame == null )
			if( !no_games )
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean reload_txt = false;


				// Both requests send Game.getHash() and the magazine id, comma-joined and
				// encrypted; a reply that is empty or contains "<" is skipped without setting any
				// state.
				String s = DBUtil.encrypt((Game.getHash() + "," + _parent.Magazine.id));
				String query = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"champgames", s});

				if (query != null && query.length() > 0 && !query.contains("<")) {
					query = DBUtil.decrypt(query);
					// "-1" means there are no games; no_games is set and no more requests are
					// made.
					if (("-1").equals(query)) {
						no_games = true;
					} else if (query != null) {
						synchronized (syncObj) {
							// Rows are separated by "~" and fields by ",". The -1 limit keeps
							// trailing empty fields, so an empty Google name still leaves
							// fields[8] present.
							String[] array = query.split("~");
							_games = new GamesTable[array.length];

							for (int i = 0; i < array.length; i++) {
								/*  0: enemy name
									1: score 1
									2: score 2
									3: is win
									4: is draw
									5: date
									6: rating change 1
									7: rating change 2
									8: enemy google name */
								String[] fields = array[i].split(",", -1);

								try {
									int g1IsIwin = Integer.parseInt(fields[3]);
									int g1IsDraw = Integer.parseInt(fields[4]);
									// Scores are parsed as floats and truncated to int.
									int g1Score = (int) Float.parseFloat(fields[1]);
									int g2Score = (int) Float.parseFloat(fields[2]);
									float g1EloChange = Float.parseFloat(fields[6]);
									float g2EloChange = Float.parseFloat(fields[7]);

									// When the win flag is 1, the player gets the smaller score
									// and the larger rating change. Scores 95 and 120 with changes
									// -8 and +8 give the player 95 and +8 and the opponent 120 and
									// -8; with flag 0 the sides swap.
									int g1Res = g1IsIwin == 1 ? Math.min(g1Score, g2Score) : Math.max(g1Score, g2Score);
									int g2Res = g1IsIwin == 0 ? Math.min(g1Score, g2Score) : Math.max(g1Score, g2Score);

									float g1Ch = g1IsIwin == 1 ? Math.max(g1EloChange, g2EloChange) : Math.min(g1EloChange, g2EloChange);
									float g2Ch = g1IsIwin == 0 ? Math.max(g1EloChange, g2EloChange) : Math.min(g1EloChange, g2EloChange);

									// Rank is set to 0. A row that fails to parse is reported and
									// left null, and the remaining rows are still read.
									_games[i] = new GamesTable(parseDate(fields[5]), 0, g1Res, g2Res, g1Ch, g2Ch, fields[0], fields[8], g1IsIwin == 1, g1IsDraw == 1);
								} catch (Exception e) {
									DBUtil.postError(e);
								}
							}
						}
					}
					// Any well-formed reply, even "-1", triggers a texture reload at the end.
					reload_txt = true;
				}

				// query_nextgame
				s = DBUtil.encrypt((Game.getHash() + "," + _parent.Magazine.id));
				query = Championship.requestUrl(new String[]{"e", "d"}, new String[]{"nextgame", s});

				if (query != null && query.length() > 0 && !query.contains("<"))
				{
					query = DBUtil.decrypt(query);
					if (("-1").equals(query)) {
						no_games = true;


						System.out.println();
					} else {

						try {
							// Expects at least 15 comma-separated cells; a shorter or malformed
							// reply is reported and leaves mNextGame unchanged.
							String cells[] = query.split(",");
							int sessionID = Integer.parseInt(cells[0]);
							int champId = Integer.parseInt(cells[1]);

							String hisGoogleID = cells[2];
							String hisGoogleName = cells[3];

							int myRank = Integer.parseInt(cells[4]);
							int hisRank = Integer.parseInt(cells[5]);
							Date gameDate = parseDate(cells[6]);
							int myStat = Integer.parseInt(cells[7]);
							int hisStat = Integer.parseInt(cells[8]);
							int myPosition = Integer.parseInt(cells[9]);
							int hisPosition = Integer.parseInt(cells[10]);
							int mUserComleteStatus = Integer.parseInt(cells[11]);
							int mEnemyComleteStatus = Integer.parseInt(cells[12]);
							int myTimeResult = Integer.parseInt(cells[13]);
							int enemyTimeResult = Integer.parseInt(cells[14]);
							mNextGame = new RankGame(sessionID, champId, hisGoogleID,
									hisGoogleName, myRank, hisRank, gameDate, myStat, hisStat,
									myPosition, hisPosition,
									mUserComleteStatus, mEnemyComleteStatus, myTimeResult, enemyTimeResult,0,0);

							// When myStat is non-zero, the game screen is opened straight from
							// this thread.
							if( myStat != 0 )
							PuzzleWrapper.loadGameScreen(mNextGame);
							} catch (Exception e) {
						 DBUtil.postError(e);
						}
					}

					reload_txt = true;
				}

				
				// The reload makes renderTex run again, this time drawing the fetched data.
				if( reload_txt )
					_parent.reloadTexture();

			}
		}, "Champgames Request Thread").start();

	}

	@Override
	public void step(float t) {
		_alpha_blink += _blink_speed;
		if (_alpha_blink >= 0.2 || _alpha_blink <=0)
		{
			_blink_speed  = - _blink_speed;
		}

		super.step(t);
	}

	@Override
	public void updatePageState(float pageX, float pageY, float pageScale) {
		PageElement pe = Element;
		// The element position is scaled by pageScale and offset by the page origin to get screen
		// coordinates.
		_dx = pageX + pe.x * pageScale;
		_dy = pageY + pe.y * pageScale;
		_dw = _w * pageScale;
		_dh = _tileSize * pageScale;
		// When the element's width equals _w, this reduces to pageScale.
		_scale = pe.width * pageScale / _w;
	}

}
