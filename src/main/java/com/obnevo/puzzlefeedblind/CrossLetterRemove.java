/*
 * Runs a grid puzzle in which the player taps letter tiles to mark them. It is solved when the
 * marked set matches the grid mask exactly. TileMatrix, indexed [column][row], holds 6 for holes
 * ('.' in the grid), 1 for unmarked letters and 2 for marked ones. onTouchEvent toggles entries,
 * checkSolved compares them with Grid.mGridMask, and GetSaveData and Load keep the marks through
 * CloudSaver. renderTex paints cells and letters into the page texture, draw overlays marked tiles
 * until the puzzle is done, and touches and draw rely on offsets and scale set by updatePageState.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectFillwordElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class CrossLetterRemove extends PageObject {

	
	//<editor-fold desc="Variables">
	final public float _tileSize = 64;
	public int CursorY = 0X0;
	public int CursorX = 0X0;
	public int prevCursorY = 0X0;
	public int prevCursorX = 0X0;
	public int Colls;
	public int Rows;
	public float _width = 0, _height = 0;
	final public float _w, _h;
	public float _dy, _dx;
	public float _dh, _dw;

	public float _scale;
	
	public  FillWordGrid Grid;
	
	public PageObjectFillwordElement mSett;
	
	private float _mscale;
	private boolean my_handle;
	public byte[][] TileMatrix;
	public byte[][] CorrectMatrix;
	/**
	 * Region of the game texture used to paint the overlay on marked tiles.
	 */
	public int[] _cursor = new int[] { 0x02B0, 0x0017, 0x0010, -0x0010 };

	
	private AngleVector mClickPosition = new AngleVector();		
	/**
	 * Lock shared by draw and onTouchEvent around TileMatrix and the cursor fields.
	 */
	private Object mSync = new Object();
	public final AngleSurfaceView _view;
	public final Context _context;
	public FillWordGrid.SolvedLine mCurrentLine;
	
	//</editor-fold>

	public CrossLetterRemove(AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement element) {
		super(screen, element, true, context);
		mSett = (PageObjectFillwordElement) element;
		_view = view;
		_context = context;
		
		Grid = FormatReader.readTRLET(_parent.Magazine.id, mSett.id, element.src);
		int d1 = Grid.mGrid.length;
		int d2 = Grid.mGrid[0].length;
		TileMatrix = new byte[d1][d2];
		
		Colls = Grid.mCols;
		Rows = Grid.mRows;
		
		_w = Colls * _tileSize;
		_h = Rows * _tileSize;

		_width = _w;
		_height = _h;

		// Letters start unmarked (1) and '.' cells become holes (6); Load then applies saved
		// marks.
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				TileMatrix[i][j] = (byte) (Grid.mGrid[i][j] == '.' ? 6 : 1);
			}
		}
		Load();
		
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> result = new ArrayList<String[]>();

		// Each marked cell becomes one char (i << 8) | j, so column 3, row 5 gives 773, and the
		// round trip needs a row below 256. The value 13 is stored as 1013 and Load maps it back.
		// A done puzzle saves no matrix, because Load rebuilds its marks from the mask.
		if (!isDone()) {
			String data = "";
			for (int j = 0; j < Rows; j++) {
				for (int i = 0; i < Colls; i++) {
					if (TileMatrix[i][j] == 2) {
						char r = (char) ((i << 8) | j);
						if (r == 13) r = 1013;
						data = data + r;
					}
				}
			}

			result.add(new String[] { "matrix", data });

		} else {
			result.add(new String[] { "matrix", null });
		}

		result.add(new String[] { "isDone", isDone() ? "1" : "0" });
		
		return result;
	}

	@Override
	public void Load() {
		HashMap<String, String> parameters = CloudSaver.load(_context, _parent.Magazine, this);
		// With nothing saved, the constructor's initial state stays.
		if (parameters == null || parameters.size() == 0) return;
		
		String data = parameters.get("matrix");
		if (data != null) {
			for (int i = 0; i < data.length(); i++) {
				short r = (short) data.charAt(i);
				if (r == 1013) r = 13;
				// High byte is the column, low byte the row.
				int x = r >> 8;
				int y = r & 0xFF;
				TileMatrix[x][y] = 2;
			}
		}
		boolean done = "1".equals(parameters.get("isDone"));
		setDone(done, false);

		// For a done puzzle, every mask-zero cell becomes 2 and every other cell, holes included,
		// becomes 1, so the answer is shown whatever was saved.
		if (isDone()) {
			mSett.setTransparent();
			
			if (data != null) {
				changed();
			}
			
			for (int j = 0; j < Rows; j++) {
				for (int i = 0; i < Colls; i++) {
					TileMatrix[i][j] = (byte) ((int)Grid.mGridMask[i][j]==0 ? 2 : 1);
				}
			}
		}
	}
	
	public void checkSolved() {
		if (isDone()) return;
		boolean solved = true;
		// Solved only when each mask-zero cell is marked and no other cell is; the break leaves
		// only the inner loop, but solved stays false.
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				if (((int) Grid.mGridMask[i][j] == 0 && TileMatrix[i][j] != 2) || ((int) Grid.mGridMask[i][j] != 0 && TileMatrix[i][j] == 2)) {
					solved = false;
					break;
				}
			}
		}
		
		// On success it marks the puzzle done, posts the score, makes the element transparent and
		// reloads the page texture so renderTex redraws the finished state.
		if (solved) {
			setDone(true);
			changed();
			DBUtil.postScoreResult(this._parent.Magazine, this);
			mSett.setTransparent();
			_parent.reloadTexture();
		}
	}
	
	@Override
    public void draw(com.obnevo.puzzlefeedblind.wrap.GL10 gl) {
		// No overlay once done; renderCells then colours marked cells itself.
		if (isDone()) {
			super.draw(gl);
			return;
		}
		synchronized (mSync) {
			G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
			
			// The overlay is inset by the grid stroke so the cell border stays visible; adding
			// 0.5f rounds its size.
			float stroke_w = (float) Math.floor(mSett.grid_stroke_size * _scale);
			for (int j = 0; j < Rows; j++) {
				float py = _dy + j * _tileSize * _scale;
				for (int i = 0; i < Colls; i++) {
					float px = _dx + i * _tileSize * _scale;
					if (TileMatrix[i][j] == (byte) 2) {
						gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
						// SELECTED TILE
	                	G.draw(gl,_cursor, px + stroke_w, py + stroke_w, (int) (_tileSize * _scale - 2 * stroke_w + 0.5f), (int) (_tileSize * _scale - 2 * stroke_w + 0.5f));
					}					
				}
			}
		}
		
		// Base drawing comes after the overlays.
		super.draw(gl);
	}
	
	private void setCursor(int x, int y) {
		// Floor division by the tile size, clamped to the grid; x = 700 with 10 columns gives 10,
		// clamped to 9.
		CursorX = (int) (x / _tileSize);
		CursorY = (int) (y / _tileSize);
		
		CursorX = CursorX < 0 ? 0 : CursorX;
		CursorY = CursorY < 0 ? 0 : CursorY;
		
		CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
		CursorY = CursorY >= Rows ? Rows - 1 : CursorY;

	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (isDone()) return super.onTouchEvent(event);
		// Converts screen pixels to unscaled element units.
		final int x = (int) ((event.getX() - _dx) / _scale);
		final int y = (int) ((event.getY() - _dy) / _scale);

		int cx = (int) (x / _tileSize);
		int cy = (int) (y / _tileSize);

		synchronized (mSync) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				setCursor(x, y);
				// Handled only if the raw tile is within one step of the clamped cursor and is not
				// a hole; x = -100 gives cx -1 and cursor 0 and is handled, while x = -130 gives
				// -2 and is not.
				my_handle = !(Math.abs(cx - CursorX) + Math.abs(cy - CursorY) > 1 || TileMatrix[CursorX][CursorY] == 6);
				break;
			case MotionEvent.ACTION_UP:
				// Counts as a tap only if released within 20 pixels of the press; it toggles
				// between 1 and 2, then saves state and checks the solution.
				if (my_handle && mClickPosition.distance(event.getX(), event.getY()) < 20) {
					_parent.focus(this);
					my_handle = false;
					TileMatrix[CursorX][CursorY] = (byte) (TileMatrix[CursorX][CursorY] == 1 ? 2 : 1);
					changed();
					checkSolved();
					return true;
				}
				// Any other release drops focus and leaves the event unhandled.
				focused = false;
				break;
			default:
				break;
			}
		}

		return false;
	}

	@Override
	public void updatePageState(float pageX, float pageY, float pageScale) {
		_dx = Element.x * pageScale + pageX;
		_dy = Element.y * pageScale + pageY;

		_dw = _w * pageScale;
		_dh = _h * pageScale;
		
		// Fits the whole grid in the element box, keeping its aspect; a 640 by 384 grid in a 320
		// by 320 box gives min(320/384, 320/640) = 0.5.
		_scale = Math.min(Element.height * pageScale / _h, Element.width * pageScale / _w);
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {
		// Same fit for the texture rectangle.
		float scale = Math.min(h / _h, w / _w);
		float cell_size = scale * _tileSize;
		renderCells(paint, canvas, x,y, cell_size, scale);
		renderLetters(paint, canvas, x,y, cell_size, scale);
	} 
	
	private void renderCells(Paint paint, Canvas canvas, float x, float y, float cell_size, float scale) {
		Paint borderPaint = new Paint();
		borderPaint.setColor(Color.argb(mSett.cell_border_color.a, mSett.cell_border_color.r, mSett.cell_border_color.g, mSett.cell_border_color.b));
		// Strokes are floored with a minimum of 1, and the border stroke is ceil(size * scale -
		// stroke_w), also at least 1; grid 2, border 3 and scale 0.5 give 1 and 1.
		float stroke_w = (float) Math.floor(mSett.grid_stroke_size * scale);
		stroke_w = stroke_w < 1 ? 1 : stroke_w;
		borderPaint.setStyle(Paint.Style.FILL);
		
		Paint holePaint = new Paint();
		holePaint.setStyle(Paint.Style.FILL);
		holePaint.setColor(Color.argb(mSett.hole_color.a, mSett.hole_color.r, mSett.hole_color.g, mSett.hole_color.b));

		Paint cellPaint = new Paint();
		cellPaint.setColor(Color.argb(mSett.cell_color.a, mSett.cell_color.r, mSett.cell_color.g, mSett.cell_color.b));
		cellPaint.setStyle(Paint.Style.FILL);
		Paint textColor = new Paint();
		textColor.setStyle(Paint.Style.FILL);
		textColor.setColor(Color.argb(mSett.border_color.a, mSett.border_color.r, mSett.border_color.g, mSett.border_color.b));
		float border_stroke_w = (float) Math.ceil(mSett.border_stroke_size * scale - stroke_w);
		border_stroke_w = border_stroke_w < 1 ? 1 : border_stroke_w;

		// First pass paints backgrounds grown by the border stroke. Letter cells get border_color,
		// and holes get hole_color only when at least fill_holes_type of their orthogonal
		// neighbours are not holes. With fill_holes_type 2, a hole between two letters is painted,
		// while a corner hole next to one letter is not.
		for (int j = 0; j < Rows; j++) {
			float py = y + j * cell_size;
			for (int i = 0; i < Colls; i++) {
				float px = x + i * cell_size;
				if(TileMatrix[i][j] == 6) {
					int counter = 0;
					if (i != 0 && TileMatrix[i-1][j] != 6) counter++;
					if (i != Colls-1 && TileMatrix[i+1][j] != 6) counter++;
					if (j != 0 && TileMatrix[i][j-1] != 6) counter++;
					if (j != Rows-1 && TileMatrix[i][j+1] != 6) counter++;
					if (counter >= mSett.fill_holes_type) {
						canvas.drawRect(new RectF(px - border_stroke_w, py - border_stroke_w, (px + cell_size) + border_stroke_w, (py + cell_size) + border_stroke_w), holePaint);
					}
				} else {
					canvas.drawRect(new RectF(px - border_stroke_w, py - border_stroke_w, (px + cell_size) + border_stroke_w, (py + cell_size) + border_stroke_w), textColor);
				}
			}
		}

		// Second pass draws a border square and an inset fill for each letter cell. Before done,
		// all fills use cell_color and marks come from the overlay in draw. Once done, marked
		// cells use select_color and others cell_color, set per cell because the paint is shared.
		for (int j = 0; j < Rows; j++) {
			float py = y + j * cell_size;
			for (int i = 0; i < Colls; i++) {
				float px = x + i * cell_size;
				switch (TileMatrix[i][j]) {
				case 2:
				case 1:
					if(TileMatrix[i][j] == 2) {
						if(isDone()) cellPaint.setColor(Color.argb(mSett.select_color.a, mSett.select_color.r, mSett.select_color.g, mSett.select_color.b));
					}else {
						if(isDone()) cellPaint.setColor(Color.argb(mSett.cell_color.a, mSett.cell_color.r, mSett.cell_color.g, mSett.cell_color.b));
					}
					canvas.drawRect(new RectF(px, py, px + cell_size, py + cell_size), borderPaint);
					RectF r = new RectF(px + stroke_w, py + stroke_w, (px + cell_size) - stroke_w, (py + cell_size) - stroke_w);
					canvas.drawRect(r, cellPaint);
					break;
					
				case 0:
					break;
				default:
					break;
				}
				
			}
		}
	}
	
	private void renderLetters(Paint paint, Canvas canvas, float x, float y, float cell_size, float scale) {

		paint.setColor(mSett.text_color.getColor());
		paint.setLinearText(true);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextScaleX(1);
		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
	    
		// Text is 60% of the cell, centred, with its baseline half a text size below the cell
		// middle, less 4 * scale.
		float text_size = cell_size * 0.6f;
		paint.setTextSize(text_size);

		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				char ch = Grid.mGrid[i][j];
				if (ch != 0) {
					// Once done, marked letters are left out, so only kept letters show.
					if(!isDone() || TileMatrix[i][j] != 2) {
						canvas.drawText("" + ch, x + i * cell_size + cell_size / 2, y + j * cell_size + cell_size / 2 + text_size / 2 - 4 * scale, paint);
					}
				}
			}
		}
	}
	
	private void renderText(Paint paint, Canvas canvas, float x, float y, float cell_size, float scale) {
		int color = isDone() ? mSett.valid_text_color.getColor() : mSett.text_color.getColor();
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setTextSize(cell_size * 0.8f);
		Rect r = new Rect();

		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				if(TileMatrix[i][j] == 1) {
					float yy = y + j * cell_size + cell_size / 2 + paint.getTextSize() / 3;
					float xx = x + i * cell_size + cell_size / 2;
					String str = "" + Grid.mGrid[i][j];
					canvas.drawText(str, xx, yy, paint);
				}
			}
		}
	}
	

}
