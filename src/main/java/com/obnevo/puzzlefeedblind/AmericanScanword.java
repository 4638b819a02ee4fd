/*
 * Runs an interactive scanword grid on a page. The constructor derives tile states from the
 * scan-word containers, restores saved letters, then places the cursor and selects a word.
 * TileMatrix holds each cell's state (0 letter cell, 1 header, 2 letter cell on the highlighted
 * line, 3 header of the selected word, 6 hole); selection, cursor movement and drawing all read
 * and write it, while CharMatrix holds the typed letters. Taps flow onTouchEvent → doClick →
 * doSelect → correctCursor, and keys flow through keyPress. draw paints the live GL view,
 * renderTex paints a canvas version with clue text, and GetSaveData/Load round-trip letters
 * through CloudSaver.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextAlign;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.TextItem;
import com.obnevo.puzzlefeedblind.model.VerticalAlign;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class AmericanScanword extends CrosswordBase {
	
	/**
	 * View scale captured on touch-down; a different scale on touch-up means the gesture was a
	 * zoom, not a tap.
	 */
	private float _mscale;
	private AngleVector mClickPosition = new AngleVector();
	/**
	 * Set by the constructor to one past the largest header column of horizontal items and one
	 * past the largest header row of vertical items; correctCursor never lets the cursor go above
	 * or left of them.
	 */
	public int minHeadX, minHeadY;
	public SubType mSubType = SubType.american;
	/**
	 * Typing, deleting and highlighting act along the row when true and along the column when
	 * false.
	 */
	public boolean selectHorizontal = true;

	public AmericanScanword(AngleSurfaceView view, Context context,
			PageScreen parent, PageObjectElement element) {
		super(view, context, parent, element, false);
		// The subtype comes from the grid name, case-insensitively; any other name keeps american.
		if ("estonian".equalsIgnoreCase(Grid.mName)) mSubType = SubType.estonian;
		else if ("italian".equalsIgnoreCase(Grid.mName)) mSubType = SubType.italian;
		// ww is the furthest right edge of the horizontal containers' header boxes and hh the
		// furthest bottom edge of the vertical ones; each is 0 when no container of that
		// orientation exists.
		int ww = 0, hh = 0;
		for (ScanWordContainer i : Grid.mScanData) {
			if (i == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				// A null container aborts construction early, so nothing is loaded and no cursor
				// or selection is set.
				return;
			}
			if (i.horizontal) {
				if (ww < i.hx + i.hw)
					ww = i.hx + i.hw;
			} else
				if (hh < i.hy + i.hh)
					hh = i.hy + i.hh;
		}
		// Every cell with x < ww and y < hh becomes a header tile.
		for (int x = 0; x < ww; x++)
			for (int y = 0; y < hh; y++)
				TileMatrix[x][y] = 1;
		if (mSubType == SubType.american) {
			// For the american subtype, every cell with x ≥ ww and y ≥ hh becomes tile 6, which
			// renderCells paints in the hole colour with no border.
			for (int x = ww; x < Colls; x++)
				for (int y = hh; y < Rows; y++)
					TileMatrix[x][y] = 6;
		}
		int i = 0;
		for (ScanWordContainer c : Grid.mScanData) {
			// Each ScanItem receives its index in Grid.mScanData.
			_scanWords.add(new ScanItem(c, this, i));
			i++;
		}
		
		// Load must run after the items exist (its done branch fills them) and before word_open is
		// read back from them, so restored letters reach word_open.
		Load();
		
		for (ScanItem it : _scanWords) {
			it.Data.word_open = it.getWord();
		}
		recalcFinishedWords();
		// The row scan places the cursor on a letter cell (tile 0 or 2); the position stays -1,-1
		// when the grid has none.
		CursorX = -1; CursorY = -1;
		for (int y = 0; y < Rows; y++) {
			int x = 0;
			for (; x < Colls; x++) {
				if (TileMatrix[x][y] == 0
					|| TileMatrix[x][y] == 2) {
					CursorX = x; CursorY = y;
					break;
				}
				if (CursorX != -1 && CursorY != -1) break;
			}
		}
		if (Grid.drawDividers) clearDivMatrixByHoles();
		SelectWord();
		
		// minHead values are computed after SelectWord, so the first selection runs with them
		// still at 0.
		for (ScanItem it : _scanWords) {
			if (it.Horizontal && it.HX > minHeadX) minHeadX = it.HX;
			if (!it.Horizontal && it.HY > minHeadY) minHeadY = it.HY;
		}
		minHeadX++;
		minHeadY++;
	}
	
	/**
	 * Clamps the cursor into [minHead, size-1], then, unless it already sits on tile 0, looks
	 * along the current orientation for a letter cell (0 or 2): first forward to the edge, then
	 * backward. For example, a cursor at a header (1,3) with horizontal selection and letter cells
	 * starting at x=2 moves to (2,3). If nothing is found, the clamped position is kept.
	 */
	private void correctCursor() {
		if (CursorX < minHeadX) CursorX = minHeadX;
		if (CursorY < minHeadY) CursorY = minHeadY;
		if (CursorX >= Colls) CursorX = Colls - 1;
		if (CursorY >= Rows) CursorY = Rows - 1;
		if (TileMatrix[CursorX][CursorY] == 0) return;
		boolean found = false;
		if (selectHorizontal) {
			for (int x = CursorX; x < Colls; x++) {
				if (TileMatrix[x][CursorY] == 0
					|| TileMatrix[x][CursorY] == 2) {
					CursorX = x;
					found = true;
					break;
				}
			}
			if (!found) {
				for (int x = CursorX; x >= 0; x--) {
					if (TileMatrix[x][CursorY] == 0
						|| TileMatrix[x][CursorY] == 2) {
						CursorX = x;
						break;
					}
				}
			}
		}
		else {
			for (int y = CursorY; y < Rows; y++) {
				if (TileMatrix[CursorX][y] == 0
					|| TileMatrix[CursorX][y] == 2) {
					CursorY = y;
					found = true;
					break;
				}
			}
			if (!found) {
				for (int y = CursorY; y >= 0; y--) {
					if (TileMatrix[CursorX][y] == 0
						|| TileMatrix[CursorX][y] == 2) {
						CursorY = y;
						break;
					}
				}
			}
		}
	}

	private void renderCells(Paint p, Canvas c, float x, float y, float rs, float _scale) {
		Paint black = new Paint();
		black.setColor(mSett.cell_border_color.getColor());
		// The stroke is floored to whole pixels and kept at least 1, so stroke size 1.5 at scale
		// 0.5 gives floor(0.75)=0, which becomes 1.
		float grid_fat = (float) Math.floor(mSett.grid_stroke_size * _scale);
		if (grid_fat < 1) grid_fat = 1;
		float _h_grid_fat = grid_fat/2;
		black.setStrokeWidth(grid_fat);
		black.setStyle(Paint.Style.STROKE);
		p = new Paint();
		p.setStyle(Paint.Style.FILL);
		Paint header = new Paint();
		header.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));
		for (int j = 0; j < Rows; j++) {
			float jy = y + j * rs;
			for (int i = 0; i < Colls; i++) {
				float ix = x + i * rs;
				p.setColor(mSett.cell_color.getColor());
				switch (TileMatrix[i][j]) {
				case 1:
				case 3:
					p.setColor(mSett.header_color.getColor());
					break;
				case 6:
					p.setColor(mSett.hole_color.getColor());
					break;
				}
				c.drawRect(ix, jy, ix + rs, jy + rs, p);
				// Holes get no grid border.
				if (TileMatrix[i][j] != 6) c.drawRect(ix, jy, ix + rs, jy + rs, black);
			}
		}
		for (ScanItem it : _scanWords) {
			float jy = y + it.HY * rs;
			float ix = x + it.HX * rs;
			// Headers spanning several cells are filled again inside the half-stroke inset, which
			// covers the inner grid lines and leaves the outer border. The second fill, in header
			// colour, covers the same rectangle as the first.
			if (it.HW > 1 || it.HH > 1) {
				float w = it.HW * rs;
				float h = it.HH * rs;
				p.setColor(mSett.cell_color.getColor());
				c.drawRect(ix + _h_grid_fat, jy + _h_grid_fat, ix + w - _h_grid_fat, jy + h - _h_grid_fat, p);

				p.setColor(mSett.header_color.getColor());
				c.drawRect(ix + _h_grid_fat, jy + _h_grid_fat, ix + w - _h_grid_fat, jy + h - _h_grid_fat, p);
			}
		}
		// Borders and dividers are drawn last so they sit on top of the cell fills.
		renderBorders(rs, x, y, _scale, c);
		renderDividers(rs, x, y, _scale, c, black);
	}

	private void renderLetters(Paint p, Canvas c, float x, float y, float rs, float _scale) {
		// render letters
		p.setColor(mSett.text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.CENTER);
		p.setTextScaleX((float) 1);
		p.setTypeface(Game.mDefaultCrossFontTypeFace);
		// Letters are 0.6 of a cell high. The baseline is the cell centre plus half the text size
		// minus 4*scale; at rs=64 and scale 1 that is 32+19.2-4 = 47.2 below the cell top.
		p.setTextSize(rs * 0.6f);
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				if (CharMatrix[i][j] != 0) {
					float fi_poz_y = y + rs / 2 + j * rs + p.getTextSize() / 2 - 4 * _scale;
					float fi_poz_x = x + rs / 2 + i * rs;
					c.drawText(CharMatrix[i][j] + "", fi_poz_x, fi_poz_y, p);
				}
			}
		}
	}

	@Override
	public ArrayList<String[]> GetSaveData() {
		ArrayList<String[]> data = new ArrayList<String[]>();
		if (!isDone()) {
			StringBuilder save = new StringBuilder();
			for (int x = 0; x < Colls; x++) {
				for (int y = 0; y < Rows; y++) {
					if (CharMatrix[x][y] > 0) {
						// cell position packed into one char; '\r' is stored as 1013
						char num = (char) ((x << 8) | y);
						if (num == 13) num = 1013;
						save.append(num);
						save.append(CharMatrix[x][y]);
					}
				}
			}
			data.add(new String[] {"save", save.toString()});
		}
		else data.add(new String[] {"save", null});
		data.add(new String[] {"isDone", isDone() ? "1" : "0"});
		return data;
	}

	@Override
	public void Load() {
		HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
		if (data == null || data.size() == 0) return;
		setDone(data.get("isDone").equals("1"), false);
		String save = data.get("save");
		if (save == null && !isDone()) return;
		// A finished puzzle shows every full word, so word_open and each item's chars are set from
		// the answer rather than from the saved letters.
		if (isDone()) {
			mSett.setTransparent();
			for (ScanWordContainer sc : Grid.mScanData)
				sc.word_open = sc.word + "";
			
			for (ScanItem it : _scanWords)
				it.setChars(it.Data.word.toCharArray());
			
			return;
		}
		// Reads the pairs back: the position char is split into x (high byte) and y (low byte),
		// with 1013 mapped back to 13; for example 517 gives (2,5).
		for (int i = 0; i < save.length(); i = i + 2) {
			
			short ii = (short) save.charAt(i);
			if (ii == 1013) ii = 13;
			int x = ii >> 8;
			int y = ii & 255;

			CharMatrix[x][y] = save.charAt(i + 1);
		}
	}

	public void SelectWord() {
		ScanItem[] ret = findWords(CursorX, CursorY);
		// findWords' pair is indexed 0 for the horizontal entry and 1 for the vertical one, chosen
		// by the current orientation.
		_selectedWord = ret != null ? ret[selectHorizontal ? 0 : 1] : null; 
	}
	
	/**
	 * Cursor before the latest doClick, used to detect a repeated tap and to undo a move onto a
	 * header.
	 */
	public int _prevCursorY = 0, _prevCursorX = 0;
	
	/**
	 * i and j are unscaled grid coordinates at 64 units per cell, so a tap at (150,70) selects
	 * cell (2,1). A tap on a header box selects its word, preferring the horizontal one.
	 */
	public void doClick(int i, int j) {
		if (TileMatrix == null) return;
		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		CursorX = (int) (i / 64.0f);
		CursorY = (int) (j / 64.0f);
		if (CursorX < 0) CursorX = 0;
		if (CursorY < 0) CursorY = 0;
		if (CursorX >= Colls) CursorX = Colls - 1;
		if (CursorY >= Rows) CursorY = Rows - 1;
		ScanItem[] ret = findWordsAmerican(CursorX, CursorY);
		_selectedWord = ret != null ? ret[0] != null ? ret[0] : ret[1] : null;
		// Tapping the same cell again flips orientation. Because doSelect stores its argument, the
		// second call in each pair flips back when the first line had no letter cells.
		if (_prevCursorY == CursorY && _prevCursorX == CursorX) {
			if (!doSelect(!selectHorizontal)) doSelect(!selectHorizontal);
		}
		else if (!doSelect(selectHorizontal)) doSelect(!selectHorizontal);
		// A tap on a header in the previous cursor's row or column restores the previous cursor
		// before correctCursor runs.
		if ((TileMatrix[CursorX][CursorY] == 1
			|| TileMatrix[CursorX][CursorY] == 3)
			&& (_prevCursorX == CursorX || _prevCursorY == CursorY)) {
			CursorX = _prevCursorX;
			CursorY = _prevCursorY;
		}
		correctCursor();
		// When no header was tapped, the word comes from the cursor's cell instead.
		if (_selectedWord == null)
			SelectWord();
	}
	
	/**
	 * Clears the old highlight (2→0, 3→1) first so earlier selections don't linger, marks the
	 * selected word's header box as 3, then marks every letter cell of the cursor's whole row or
	 * column as 2. It returns whether any cell was marked.
	 */
	public boolean doSelect(boolean select) {
		selectHorizontal = select;
		for (int x = 0; x < Colls; x++) 
			for (int y = 0; y < Rows; y++) {
				if (TileMatrix[x][y] == 2)
					TileMatrix[x][y] = 0;
				if (TileMatrix[x][y] == 3)
					TileMatrix[x][y] = 1;
			}
		if (_selectedWord != null) {
			for (int x = _selectedWord.HX; x < _selectedWord.HX + _selectedWord.HW; x++)
				for (int y = _selectedWord.HY; y < _selectedWord.HY + _selectedWord.HH; y++)
					TileMatrix[x][y] = 3;
		}
		boolean res = false;
		if (selectHorizontal) {
			for (int x = 0; x < Colls; x++)
				if (TileMatrix[x][CursorY] == 0) {
					TileMatrix[x][CursorY] = 2;
					res = true;
				}
		}
		else {
			for (int y = 0; y < Rows; y++)
				if (TileMatrix[CursorX][y] == 0) {
					TileMatrix[CursorX][y] = 2;
					res = true;
				}
		}
		return res;
	}
	
	@Override public void draw(GL10 gl) {
		// A finished puzzle draws nothing here.
		if (isDone()) return;
		G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
		for (int y = 0; y < Rows; y++)
			for (int x = 0; x < Colls; x++) {
				if (TileMatrixFixed[x][y] > 0) {
					gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg,
							mSett.fixed_color.fb, mSett.fixed_color.fa);
				} else if (TileMatrix[x][y] == 2) {
					// The highlighted line is shown only while focused, but fixed cells always
					// are.
					if (!focused) continue;
					gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg,
							mSett.select_color.fb, mSett.select_color.fa);
				}
				else continue;
				G.draw(gl,
					_cursor,
					_dx + x * 64 * _scale,
					_dy + y * 64 * _scale,
					64 * _scale, 64 * _scale);
			}
		if (focused) {
			// The cursor cell uses the selection colour with every component, alpha included,
			// divided by 1.5.
			gl.glColor4f(mSett.select_color.fr / 1.5f,
				mSett.select_color.fg / 1.5f,
				mSett.select_color.fb / 1.5f,
				mSett.select_color.fa / 1.5f);
			G.draw(gl,
					_cursor,
					_dx + CursorX * 64 * _scale,
					_dy + CursorY * 64 * _scale,
					64 * _scale, 64 * _scale);
		}
		// The small font is used whenever a cell is under 64 px, meaning _scale < 1.
		AngleFont fnt = 64 * _scale < 64 ? Game.crossFontSmall : Game.crossFont;
		G.bindTexture(fnt.mTexture, gl, GL10.GL_LINEAR);
		gl.glColor4f(1, 1, 1, 1);
		// Glyphs are drawn with premultiplied-alpha blending, and the usual blend is restored
		// afterwards before super.draw.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg,
				mSett.text_color.fb, mSett.text_color.fa);
		float sz = 64 * _scale;
		for (int y = 0; y < Rows; y++) {
			float dy = _dy + y * sz;
			float dh = dy + 14 * _scale;
			for (int x = 0; x < Colls; x++) {
				if (CharMatrix[x][y] != 0) {
					// Scales the glyph to 0.6 of the cell height and centres it horizontally; at
					// scale 1 a glyph spans 14 to 52.4 px below the cell top.
					float w = fnt.charWidth(CharMatrix[x][y]) * (64f / fnt.mHeight) * (_scale * 0.6f);
					float dx = _dx + x * sz + (sz / 2) - (w/2);
					fnt.charTextureInt(CharMatrix[x][y], mTextureIV);
					G.draw(gl, mTextureIV, dx, dh, w, sz * 0.6f);
				}
			}
		}
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		super.draw(gl);
	}
	
	/**
	 * Finds the items whose header box contains (x,y). Slot 0 is horizontal and slot 1 vertical,
	 * and a later match replaces an earlier one of the same orientation. The returned array is the
	 * shared mFindRet, so the next call overwrites it.
	 */
	public ScanItem[] findWordsAmerican(int x, int y) {
		mFindRet[0] = null;
		mFindRet[1] = null;
		for (ScanItem it : _scanWords) {
			if (x >= it.HX && x < it.HX + it.HW
				&& y >= it.HY && y < it.HY + it.HH) {
				mFindRet[it.Horizontal ? 0 : 1] = it;
			}
		}
		return (mFindRet[0] != null || mFindRet[1] != null) ? mFindRet : null;
	}
	
	@Override public boolean keyPress(KeyEvent event, ArrayList<String> comands, int modeFlags, int buttonCode) {
		String symbols = null;
		if (comands != null) {
			String word = comands.get(0);
			// A spoken or command word that fails the word regexp is swallowed by returning true.
			if (word != null && !word.matches(Game.r.getString(R.string.word_regexp))) return true;
			symbols = word;
		}
		int action = KeyEvent.ACTION_UP;
		int keyCode = 0, unicodeChar = 0;
		boolean is_key = false;
		if (event != null) {
			action = event.getAction();
			symbols = event.getCharacters();
			keyCode = event.getKeyCode();
			unicodeChar = event.getUnicodeChar();
		}
		// buttonCode -1 keeps the KeyEvent's data. Backspace and space are turned into their key
		// codes, undo and redo are swallowed, and any other code is typed as that char.
		switch (buttonCode) {
		case -1:
			break;
		case 0: // commands
			return true;
		case KeyboardView.BTN_BACKSPACE: // del
			keyCode = KeyEvent.KEYCODE_DEL;
			break;
		case 2: // space
			keyCode = KeyEvent.KEYCODE_SPACE;
			unicodeChar = ' ';
			break;
		case KeyboardView.BTN_UNDO: // virtual keyboard
		case KeyboardView.BTN_REDO: // virtual keyboard hide
			return true;
		default:
			char ch = (char) buttonCode;
			symbols = new String(new char[] {ch});
			break;
		}
		// Only key-up acts; key-down returns false unhandled.
		if (action == KeyEvent.ACTION_DOWN) return false;
		is_key = symbols == null;
		char[] ch = null;
		if (keyCode == KeyEvent.KEYCODE_DEL) {
			// On a cell for which isCheckFixed holds, delete erases nothing; it only walks the
			// cursor back within the selected word to the first cell where isCheckFixed is false.
			if (_selectedWord != null && isCheckFixed(CursorX, CursorY)) {
				int x = CursorX, y = CursorY;
				if (_selectedWord.Horizontal) {
					while (x >= _selectedWord.X) {
						if (isCheckFixed(x, CursorY)) x--;
						else {
							CursorX = x;
							break;
						}
					}
					return false;
				}
				else {
					while (y >= _selectedWord.Y) {
						if (isCheckFixed(CursorX, y)) y--;
						else {
							CursorY = y;
							break;
						}
					}
					return false;
				}
			}
			// Otherwise the cell is cleared and the cursor moves to the previous letter cell on
			// the line, staying put at the line start.
			CharMatrix[CursorX][CursorY] = 0;
			if (selectHorizontal) {
				for (int x = CursorX - 1; x >= 0; x--) {
					if (TileMatrix[x][CursorY] == 0
						|| TileMatrix[x][CursorY] == 2) {
						CursorX = x;
						break;
					}
				}
			}
			else {
				for (int y = CursorY - 1; y >= 0; y--) {
					if (TileMatrix[CursorX][y] == 0
						|| TileMatrix[CursorX][y] == 2) {
						CursorY = y;
						break;
					}
				}
			}
			SelectWord();
			ensureCursorVisible();
			changed();
			return true;
		}
		// Space becomes a single '\0' char, so writing it empties the cell and the cursor
		// advances.
		if (keyCode == KeyEvent.KEYCODE_SPACE) ch = new char[1];
		if (is_key && Game.isRu()) ch = keyCodeCorrect(keyCode, ch);
		if ((symbols == null || symbols.length() == 0) && ch == null) {
			if (unicodeChar > 0) {
				ch = new char[] {(char) unicodeChar};
			}
			else {
				return false;
			}
		}
		if (ch == null)
			ch = symbols.toCharArray();
		// All input is upper-cased before being written.
		ch = new String(ch).toUpperCase().toCharArray();
		int px = CursorX, py = CursorY;
		boolean b = false;
		if (selectHorizontal) {
			for (int i = 0; i < ch.length; i++) {
				// Each char is written only when there is no selected word or isCheckFixed is
				// false for the cell. The cursor then jumps to the next empty letter cell from
				// here; if that leaves it in place, it steps to the next letter cell whatever it
				// holds.
				if (_selectedWord == null || !isCheckFixed(CursorX, CursorY)) {
					int sx = CursorX;
					CharMatrix[CursorX][CursorY] = ch[i];
					b = false;
					for (int x = CursorX; x < Colls; x++) {
						if (CharMatrix[x][CursorY] == 0
							&& (TileMatrix[x][CursorY] == 0
							|| TileMatrix[x][CursorY] == 2)) {
							CursorX = x;
							b = true;
							break;
						}
					}
					if (sx == CursorX) {
						for (int x = sx + 1; x < Colls; x++) {
							if (TileMatrix[x][CursorY] == 0
								|| TileMatrix[x][CursorY] == 2) {
								CursorX = x;
								b = true;
								break;
							}
						}
					}
					SelectWord();
					// b stays false only when no letter cell lies to the right; the cursor is then
					// moved within the word past cells for which isCheckFixed holds.
					if (!b && _selectedWord != null && isCheckFixed(CursorX + 1, CursorY)) {
						for (int x = CursorX + 1; x < _selectedWord.X + _selectedWord.WordLength; x++) {
							if (CharMatrix[x][CursorY] == 0 || !isCheckFixed(x, CursorY)) {
								CursorX = x;
								SelectWord();
								break;
							}
						}
					}
				}
				else // Fixed sector
				{
					// On such a cell, typing its own letter steps past it, except at the word's
					// last cell (X + WordLength - 1, e.g. 7 for X=3, length 5).
					if (CharMatrix[CursorX][CursorY] == ch[i])
					{
						int n = CursorX == _selectedWord.WordLength + _selectedWord.X - 1 ? 0 : 1;
						CursorX += n;
						SelectWord();
					}
				}
			}
		}
		else {
			for (int i = 0; i < ch.length; i++) {
				if (_selectedWord == null || !isCheckFixed(CursorX, CursorY)) {
					int sy = CursorY;
					CharMatrix[CursorX][CursorY] = ch[i];
					b = false;
					for (int y = CursorY; y < Rows; y++) {
						if (CharMatrix[CursorX][y] == 0
							&& (TileMatrix[CursorX][y] == 0
							|| TileMatrix[CursorX][y] == 2)) {
							CursorY = y;
							b = true;
							break;
						}
					}
					if (sy == CursorY) {
						for (int y = sy + 1; y < Rows; y++) {
							if (TileMatrix[CursorX][y] == 0
								|| TileMatrix[CursorX][y] == 2) {
								CursorY = y;
								b = true;
								break;
							}
						}
					}
					SelectWord();
					if (!b && _selectedWord != null && isCheckFixed(CursorX, CursorY + 1)) {
						for (int y = CursorY + 1; y < _selectedWord.Y + _selectedWord.WordLength; y++) {
							if (CharMatrix[CursorX][y] == 0 || !isCheckFixed(CursorX, y)) {
								CursorY = y;
								SelectWord();
								break;
							}
						}
					}
				}
				else // Fixed sector
				{
					if (CharMatrix[CursorX][CursorY] == ch[i])
					{
						int n = CursorY == _selectedWord.WordLength + _selectedWord.Y - 1 ? 0 : 1;
						CursorY += n;
						SelectWord();
					}
				}
			}
		}
		SelectWord();
		// setCheckFixed runs on the cell where typing started.
		setCheckFixed(px, py);
		ensureCursorVisible();
		changed();
		return true;
	}
	
	/**
	 * A tap counts only if the scale didn't change and the finger moved under 20 px. Its position
	 * is converted to unscaled grid units before doClick; a tap outside the grid drops focus. The
	 * event is never reported as consumed.
	 */
	@Override public boolean onTouchEvent(MotionEvent e) {
		if (isDone()) return false;
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_mscale = _scale;
			mClickPosition.mX = e.getX();
			mClickPosition.mY = e.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (_mscale != _scale) break;
			if (mClickPosition.distance(e.getX(), e.getY()) < 20) {
				int x = (int) ((e.getX() - _dx) / _scale);
				int y = (int) ((e.getY() - _dy) / _scale);
				if (x > 0 && x < _w && y > 0 && y < _h) {
					_parent.focus(this);
					doClick(x, y);
					if (Game.mKeyboard != null) _parent.showKeyboardTooltip(null);
					_parent.showKeyboard(KeyboardView.KeyboardType.text, this);
				}
				else focused = false;
			}
			break;
		}
		return false;
	}

	/**
	 * Only american changes setup in this class, by marking holes in the constructor.
	 */
	public enum SubType {
		american, estonian, italian
	}
	
	@Override public void renderTex(Paint p, Canvas c, float x, float y,
			float w, float h, float pageScale, float cropX, float cropY) {
		// r fits the 64-unit grid into w×h, keeping its aspect ratio; letters are drawn only once
		// the puzzle is done.
		float r = Math.min(h / _h, w / _w);
		float rs = 64 * r, rs_ = 64 * r;
		renderCells(p, c, x, y, rs_, r);
		renderText(p, c, x, y, r);
		if (isDone())
			renderLetters(p, c, x, y, rs, r);
	}
	
	public void renderText(Paint p, Canvas c, float x, float y, float _scale) {
		p.setColor(mSett.header_text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Paint.Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Paint.Align.LEFT);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		c.save();
		// Scaling the canvas lets clue text be laid out in 64-units-per-cell grid coordinates.
		c.scale(_scale, _scale, x, y);
		for (ScanItem si : _scanWords) {
			if (si == null || si.Data == null || si.Data.description == null) continue;
			// The base text size is 64*4/18 ≈ 14.2, within a box one unit narrower than the
			// header.
			p.setTextSize(64 * 4 / 18.0f);
			TextElement tel = new TextElement();
			tel.width = si.Data.hw * 64 - 1;
			tel.height = si.Data.hh * 64 - 1;
			tel.align = TextAlign.center;
			tel.text = si.Data.description;
			tel.color = mSett.header_text_color;
			tel.line_height = 1;
			tel.vertical_align = VerticalAlign.middle;
			ArrayList<TextItem> tlist = TextHelper.parse(tel.text);
			ArrayList<ImposeItem> ilist = TextHelper.impose(tel, tlist, p);
			float lh = TextHelper.lineCount(ilist);
			// If the layout needs more than four lines per header cell, the size shrinks to
			// 64*hh/lines with line height 0.9; for example, a one-cell header needing 6 lines
			// gets size ≈ 10.7.
			if (lh > si.Data.hh * 4) {
				p.setTextSize(64 * si.Data.hh / lh);
				tel.line_height = 0.9f;
				ilist = TextHelper.impose(tel, tlist, p);
			}
			// Text is drawn 1 unit right of and 2 units above the header's top-left corner.
			TextHelper.render(tel, ilist, p, c, x + si.HX * 64 + 1, y + si.HY * 64 - 2);
		}
		c.restore();
	}
	
	@Override
	public void step(float dt) {
		super.step(dt);
	}
}
