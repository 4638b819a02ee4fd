/*
 * Runs a code-cracker crossword in which every grid cell carries a numeric code in _keyMatrix, and
 * placing a letter in one cell binds that code to the letter in _keyLinks and writes it into every
 * cell that shares the code. postInit lays out the grid, reads each word's codes from its first
 * text line, and builds a code-to-letter map sorted by code. Touches pass through onTouchEvent to
 * doClick, which picks the selected word. Typed keys, on-screen buttons and recognised speech pass
 * through keyPress, which places letters with clearChar and updateKeyCode, and updateKeyboard
 * copies the map onto the on-screen keyboard. renderTex draws cells, images, codes, arrows, the
 * code legend, borders and then letters, in that order.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.activity.VoiceRecognitionListener;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public class Keyword extends CrosswordBase {
	
	/**
	 * Letters that appear in Grid.mInitData. The list is built once by updateKeyboard and stays
	 * null until then, which is how step knows it must still run that first build. Keys for these
	 * letters are disabled, and resetPuzzle keeps their links.
	 */
	private ArrayList<Character> fixedchars;
	/**
	 * Alphabet letters that occur in no word of the grid. updateKeyboard disables them only when
	 * the difficulty level is below 2.
	 */
	private ArrayList<Character> absentchars;
	
	public Keyword(AngleSurfaceView view, Context pContext, PageScreen pParent, PageObjectElement pElement) {
		super(view, pContext, pParent, pElement, true);
		this.postInit();
	}

	/**
	 * Speaks a prompt and, after the delay, starts voice recognition. Each result is compared
	 * case-insensitively with the selected word, and so is each result with its spaces removed,
	 * and the game speaks whether the answer is correct. This path only speaks and never writes
	 * letters into the grid; a null item returns at once.
	 */
	private void accesibilityItemClicked(ScanItem item) {
		if (item == null) return;
		_parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);
		// Gives the spoken prompt a one-second head start before recognition begins.
		_parent.mGLSurfaceView.postDelayed(new Runnable() {
			@Override
			public void run() {
		_parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
			
			@Override
			public void voiceRecognized(ArrayList<String> list) {
				// The results are copied so that space-free variants can be added while the
				// original list is iterated. For example, "key word" adds "keyword".
				ArrayList<String> matches = new ArrayList<String>(list);
				for (String item : list) {
					if (item.contains(" ")) {
						matches.add(item.replace(" ", ""));
					}
				}
				boolean correct = false;
				for (String match : matches) {
					if (item.Data.word.equalsIgnoreCase(match)) {
						_parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct), null);
						correct = true;
						break;
					}
				}
				if (!correct) {
					_parent.speech(_parent.mActivity.getResources().getString(R.string.its_incorrect), null);
				}
			}
			
			@Override
			public void error(String error) {
				_parent.speech(_parent.mActivity.getResources().getString(R.string.error)+". "+error, null);
			}
		});
			}
		}, 1000);
	}

	/**
	 * Empties every cell holding letter c and unbinds the codes of those cells. Calling this
	 * before a letter is placed moves the letter away from any other code, so one letter stays
	 * linked to at most one code.
	 */
	private void clearChar(char c) {
		for (int y=0; y<Rows; y++) {
			for (int x=0; x<Colls; x++) {
				if (CharMatrix[x][y] == c) {
					int key = _keyMatrix[x][y];
					_keyLinks.put(key, (char)0);
					CharMatrix[x][y] = 0;
				}
			}
		}
	}

	/**
	 * Converts a tap in page units into a cell index at 64 units per cell, the same size renderTex
	 * uses, and then decides which word becomes selected. Example: px=130, py=70 gives cell (2,1)
	 * before clamping.
	 */
	private void doClick(int px, int py) {
		if (TileMatrix == null || ArrowsMatrix == null) {
			return;
		}
		_prevCursorX = CursorX;
		_prevCursorY = CursorY;
		CursorX = (int) (px / 64.0f);
		CursorY = (int) (py / 64.0f);

		if (CursorX < 0)
			CursorX = 0;
		if (CursorY < 0)
			CursorY = 0;
		if (CursorX >= Colls)
			CursorX = Colls - 1;
		if (CursorY >= Rows)
			CursorY = Rows - 1;

		// hasH and hasV record whether the arrows in the tapped cell point along a row or down a
		// column. They are used only to break the tie when both a horizontal and a vertical word
		// cover the cell.
		boolean hasH = false;
		boolean hasV = false;
		for (Arrow item : ArrowsMatrix[CursorX][CursorY]) {
			// arrow ids that lead along a row
			if (item.id == 1 || item.id == 2
					|| item.id == 4
					|| item.id == 6
					|| item.id == 8
					|| item.id == 10 || item.id == 14) {
				hasH = true;
			} else {
				hasV = true;
			}
		}

		this.findWords(CursorX, CursorY);
		// Slot 0 of mFindRet is taken as the horizontal candidate and slot 1 as the vertical one.
		ScanItem itemh = mFindRet[0], itemv = mFindRet[1];

		if (_selectedWord != null) {
			_selectedWord.setSelected(false);
		}
		ScanItem itemS = (itemh != null) ? itemh : itemv;
		if (itemS != null) {
			// When the first candidate has an image area (iC > 0) and the tap falls inside it,
			// both candidates are dropped so the image fallback further down picks the word
			// instead.
			if (itemS.Data.iC > 0) {

				if (CursorX >= itemS.Data.iX
						&& CursorX < itemS.Data.iX + itemS.Data.iC
						&& CursorY >= itemS.Data.iY
						&& CursorY < itemS.Data.iY + itemS.Data.iR) {
					itemh = null;
					itemv = null;
				}
			}
		}
		// A second tap on the same cell switches direction: a horizontal selection moves to the
		// vertical candidate and a vertical one moves to the horizontal candidate. If the other
		// direction has no candidate, the selection stays where it is.
		if (_selectedWord != null && _prevCursorY == CursorY
				&& _prevCursorX == CursorX) {
			// selector
			ScanItem next;
			if (_selectedWord.Horizontal) {
				if (itemv != null)
					next = itemv;
				else
					next = _selectedWord;
			} else {
				if (itemh != null)
					next = itemh;
				else
					next = _selectedWord;
			}
			_selectedWord = next;
			_selectedWord.setSelected(true);
		} else if (_selectedWord != null
				&& (_selectedWord == itemh || _selectedWord == itemv)) {
			_selectedWord.setSelected(true);
		} else {

			// selector
			ScanItem next;
			// When both directions are possible, the direction the arrows show wins. With arrows
			// both ways or none, the horizontal candidate is taken, because mFindRet[0] equals
			// itemh in this branch.
			if (itemh != null && itemv != null) {

				if (hasH && !hasV)
					next = itemh;
				else if (!hasH && hasV)
					next = itemv;
				else
					next = (mFindRet[0] != null) ? mFindRet[0]
							: mFindRet[1];
			} else {
				next = (itemh != null) ? itemh : itemv;
			}

			_selectedWord = next;

			if (_selectedWord == null) {
				// Fallback for taps on an image area. The last matching word wins, and the cursor
				// jumps to that word's first cell.
				for (ScanItem itemU : _scanWords) {
					if (itemU.Data.iC > 0) {
						if (CursorX >= itemU.Data.iX
								&& CursorX < itemU.Data.iX + itemU.Data.iC
								&& CursorY >= itemU.Data.iY
								&& CursorY < itemU.Data.iY
								+ itemU.Data.iR) {
							_selectedWord = itemU;
							CursorX = _selectedWord.X;
							CursorY = _selectedWord.Y;
						}
					}
				}
			}

			if (_selectedWord == null){
				return;
			}
			_selectedWord.setSelected(true);
		}
		// cursor
		if (_selectedWord != null) {
			if (CursorX >= _selectedWord.HX
					&& CursorX < _selectedWord.HX + _selectedWord.HW
					&& CursorY >= _selectedWord.HY
					&& CursorY < _selectedWord.HY + _selectedWord.HH) {
				CursorX = _selectedWord.X;
				CursorY = _selectedWord.Y;
			}
		}
	}

	/**
	 * Builds a dash-joined hint with one token per cell of the word. Each token is the letter
	 * placed there; otherwise, in hint mode 2, the letter currently bound to the cell's code in
	 * lower case; otherwise the code number. Example: codes 5, 12, 3 with K placed on the first
	 * cell and nothing else bound gives "K-12-3". It returns null when hints are off (mode 0) or
	 * any input is missing.
	 */
	private String generateTooltip(ScanItem word) {
		if (Settings.KEYWORDS_EXT_HINT == 0 || word == null || word.Data == null || word.Data.word == null || _keyLinks == null)
			return null;
		
		char[] cur_word = word.Data.word.toCharArray();
		char[] links = new char[cur_word.length];
		int[] digit_links = new int[cur_word.length];
		String res = "";
		
		if (word.Horizontal){
			for (int i=word.X; i< word.X + cur_word.length; i++){
				digit_links[i-word.X] = _keyMatrix[i][word.Y];
				if (CharMatrix[i][word.Y]>0)
					links[i-word.X] = CharMatrix[i][word.Y];
			}
		} else {
			for (int i=word.Y; i< word.Y + cur_word.length; i++){
				digit_links[i-word.Y] =_keyMatrix[word.X][i];
				if (CharMatrix[word.X][i]>0)
					links[i-word.Y] = CharMatrix[word.X][i];
			}			
		}
		// Any exception while the tokens are built returns null instead of a partial hint. One
		// case is a code that has no entry in _keyLinks, whose null fails to unbox.
		try {
			for (int i=0; i<cur_word.length; i++){
				if (links[i]>0){
					res += links[i]+"-";
				} else if (Settings.KEYWORDS_EXT_HINT == 2 && _keyLinks.get(digit_links[i])>0) {
					res += (String.valueOf(_keyLinks.get(digit_links[i]))+"-").toLowerCase();
				} else {
					res += digit_links[i]+"-";
				}
			}
		} catch (Exception e){
			return null;
		}
		res = res.substring(0, res.length()-1);
		return res;
	}

	/**
	 * Draws the background layer for every cell: plain, highlighted, fixed, selected or cursor
	 * fills; header tiles with an optional header image; merged header blocks; dividers; and the
	 * framed keyword cells with their corner labels.
	 */
	private void renderCells(Paint p, Canvas c, float x, float y,
			float cell_max_size, float max_scale) {
		if (pCell == null) {
			pCell = new Paint();
			pCell.setStyle(Style.STROKE);
		}

		pCell.setColor(mSett.cell_border_color.getColor());

		// The grid stroke is rounded down and the keyword stroke rounded up, and each is kept at
		// no less than one pixel.
		float b_stroke = (float) Math.floor(mSett.grid_stroke_size * max_scale);
		if (b_stroke < 1.0f)
			b_stroke = 1.0f;

		pCell.setStrokeWidth(b_stroke);
		if (pCellFill == null) {
			pCellFill = new Paint();
			pCellFill.setStyle(Style.FILL);
		}
		pCellFill.setColor(mSett.cell_color.getColor());

		// Keywords cell drawing prefire
		if (pCellKeyword == null) {
			pCellKeyword = new Paint();
			pCellKeyword.setStyle(Style.STROKE);
		}

		pCellKeyword.setColor(mSett.spec_digit_color.getColor());

		float k_stroke = (float) Math.ceil(mSett.keyword_stroke_size
				* max_scale);
		float k_stroke_2 = k_stroke / 2f;
		if (k_stroke < 1.0f)
			k_stroke = 1.0f;

		pCellKeyword.setStrokeWidth(k_stroke);

		if (pCellKeywordText == null) {
			pCellKeywordText = new Paint();
			pCellKeywordText.setColor(mSett.spec_digit_color.getColor());
			pCellKeywordText.setStyle(Style.FILL);
			pCellKeywordText.setLinearText(true);
			pCellKeywordText.setAntiAlias(true);
			pCellKeywordText.setTextAlign(Align.RIGHT);
			pCellKeywordText.setTypeface(Typeface.DEFAULT_BOLD);
		}

		pCellKeywordText.setTextSize(18f * max_scale);

		Bitmap header_image = null;

		if(mSett.header_image!=null){
			// The header image is loaded from the magazine's data folder on every call to this
			// method.
			header_image = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath+_parent.Magazine.id+"/"+mSett.header_image,true);
		}

		if (pHeader == null) {
			pHeader = new Paint();
		}
		pHeader.setColor(mSett.header_color.getColor());

		// This is the code under the cursor. Every cell sharing it is highlighted further down, so
		// the player sees each place the next letter will land.
		int charid = (CursorY>=0&&CursorX>=0)?_keyMatrix[CursorX][CursorY]: 0;
		for (int iy = 0; iy < Rows; iy++) {
			float yy = (float) iy * cell_max_size + y;
			for (int ix = 0; ix < Colls; ix++) {
				float xx = (float) ix * cell_max_size + x;
				// tiles 1 and 3 are headers, 10 and 30 split headers, 5 and 6 are not drawn
				if (TileMatrix[ix][iy] == 1
						|| TileMatrix[ix][iy] == 3) {
					if((Grid.mSpecData[ix][iy] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER)!=0){
						pHeader.setColor(mSett.spec_header_color.getColor());
					} else {
						pHeader.setColor(mSett.header_color.getColor());
					}
					c.drawRect(G.rectf(xx + b_stroke / 2f, yy
							+ b_stroke / 2f, xx + cell_max_size - b_stroke / 2f,
							yy + cell_max_size - b_stroke / 2f), pHeader);
				} else if (TileMatrix[ix][iy] == 10 
						|| TileMatrix[ix][iy] == 30) {
					if((Grid.mSpecData[ix][iy] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER)!=0){
						pHeader.setColor(mSett.spec_header_color.getColor());
					} else {
						pHeader.setColor(mSett.header_color.getColor());
					}
					c.drawRect(G.rectf(xx + b_stroke / 2f, yy
							+ b_stroke / 2f, xx + cell_max_size - b_stroke / 2f,
							yy + cell_max_size - b_stroke / 2f), pHeader);

					// line
					c.drawLine(xx + b_stroke / 2f, yy + b_stroke / 2f + cell_max_size / 2,
							xx + cell_max_size - b_stroke / 2f,
							yy + b_stroke / 2f + cell_max_size / 2, pCell);
				} else if (TileMatrix[ix][iy] == 5
						|| TileMatrix[ix][iy] == 6) {
					continue;
				}

				if (TileMatrix[ix][iy] != 1
						&& TileMatrix[ix][iy] != 3
						&& TileMatrix[ix][iy] != 10
						&& TileMatrix[ix][iy] != 30) {
					if (Grid.mKeywordChars != null
							&& Grid.mKeywordChars[ix] != null
							&& Grid.mKeywordChars[ix][iy] != null) {
						pCellFill.setColor(mSett.spec_digit_background_color.getColor());
					} else if ((Grid.mSpecData[ix][iy] & ScanWordGrid.SPEC_HIGHLIGHT_CELL) != 0) {
						pCellFill.setColor(mSett.spec_cell_color.getColor());
					} else {
						pCellFill.setColor(mSett.cell_color.getColor());
					}
					// The fills set later in this block override earlier ones: the fixed or
					// selected colour, then the same-code highlight, then the cursor colour, which
					// wins last.
					if (focused) {
						if (TileMatrixFixed[ix][iy] > 0) {
							pCellFill.setColor(mSett.fixed_color.getColor());
						} else if (TileMatrix[ix][iy] == 2
								|| ix == CursorX && iy == CursorY) {
							pCellFill.setColor(mSett.select_color.getColor());
						}
						if (_keyMatrix[ix][iy] == charid){
							pCellFill.setColor(mSett.spec_cell_color.getColor());
						}
						if (ix==CursorX && iy==CursorY){
							pCellFill.setColor(mSett.cursor_color.getColor());
						}
					}

					c.drawRect(
							G.rectf(xx + b_stroke / 2f, yy + b_stroke / 2f,
									xx + cell_max_size - b_stroke / 2f, yy
											+ cell_max_size - b_stroke / 2f),
							pCellFill);

				}

				// Each tile that reaches this point, meaning any tile other than 5 or 6, gets its
				// outline drawn.
				c.drawRect(
						G.rectf(xx, yy, xx + cell_max_size, yy
								+ cell_max_size), pCell);
				
				if(header_image!=null && !header_image.isRecycled()
						&& (TileMatrix[ix][iy]==1
						|| TileMatrix[ix][iy]==3
						|| TileMatrix[ix][iy]==10
						|| TileMatrix[ix][iy]==30)){
					
					c.drawBitmap(header_image,  
							G.rect(0, 0, header_image.getWidth(), header_image.getHeight()),
							new RectF(xx+b_stroke/2f, yy+b_stroke/2f, xx + cell_max_size-b_stroke/2f, yy
									+ cell_max_size-b_stroke/2f), p);
				}
				
			}
		}
		// A word whose header spans more than one cell gets one merged header rectangle covering
		// HW by HH cells, drawn over the per-cell headers.
		for (ScanItem item : _scanWords) {
			if (item != null && item.Lines != null) {
				if (item.HX >= 0 && (item.HW > 1 || item.HH > 1)) {
					if((Grid.mSpecData[item.HX][item.HY] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER)!=0){
						pHeader.setColor(mSett.spec_header_color.getColor());
					} else {
						pHeader.setColor(mSett.header_color.getColor());
					}
					
					float xx = item.HX * cell_max_size + x;
					float yy = item.HY * cell_max_size + y;
					c.drawRect(G.rectf(xx + b_stroke / 2f, yy
							+ b_stroke / 2f, xx + cell_max_size * item.HW
							- b_stroke / 2f, yy + cell_max_size * item.HH
							- b_stroke / 2f), pHeader);
				}
			}
		}

		renderDividers(cell_max_size, x, y, max_scale, c, pCell);

		// drawing keywords;
		for (int i = 0; i < Rows; i++) {
			float yy = (float) i * cell_max_size + y;
			for (int j = 0; j < Colls; j++) {
				float xx = (float) j * cell_max_size + x;
				if (Grid.mKeywordChars != null
						&& Grid.mKeywordChars[j][i] != null) {
					float xx1 = xx + cell_max_size - k_stroke_2;
					float yy1 = yy + cell_max_size - k_stroke_2;
					c.drawRect(xx + k_stroke_2, yy + k_stroke_2, xx1, yy1,
							pCellKeyword);
					float char_cent_x = 5 * max_scale;
					float char_cent_y = 5 * max_scale;
					c.drawText(Grid.mKeywordChars[j][i], xx1 - char_cent_x,
							yy1 - char_cent_y, pCellKeywordText);
				}
			}
		}
	}

	/**
	 * Draws each placed letter centred in its cell at 0.6 of the cell size. Fixed-letter colour
	 * beats initial-data colour, which beats the normal text colour. The baseline sits half a text
	 * height below the cell centre, raised by 4 scaled units. Example: cell 64, scale 1, row 0, y
	 * 0 gives text size 38.4 and a baseline at 19.2 + 32 - 4 = 47.2.
	 */
	private void renderLetters(Paint p, Canvas c, float x, float y,
			float cell_max_size, float max_scale) {

		// Draw Text
		p.setColor(mSett.text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Align.CENTER);
		p.setTextScaleX(1.0f);
		p.setTypeface(Game.mDefaultCrossFontTypeFace);
		float text_size = cell_max_size * 0.6f;
		p.setTextSize(text_size);

		for (int i = 0; i < Rows; i++) {
			for (int j = 0; j < Colls; j++) {
				if (CharMatrix[j][i] == 0)
					continue;

				p.setColor(mSett.text_color.getColor());
				if (Grid.mInitData != null && Grid.mInitData[j][i] > 0) {
					p.setColor(mSett.spec_text_color.getColor());
				}
				if (TileMatrixFixed[j][i] > 0) {
					p.setColor(mSett.fixed_text_color.getColor());
				}

				float cy = text_size / 2f
						+ ((float) i * cell_max_size + 0.5f*cell_max_size) + y;
				cy -= 4f * max_scale;

				float resx = j * cell_max_size + 0.5f*cell_max_size + x;
				c.drawText("" + CharMatrix[j][i], resx, cy, p);
			}
		}
	}

	/**
	 * On the first call with a keyboard present, this builds fixedchars and absentchars. Every
	 * call then disables those keys again and labels each key with the code its letter is bound
	 * to. Without a keyboard it returns early, so step keeps retrying until one exists.
	 */
	private void updateKeyboard() {
		if (Game.mKeyboard==null) return;
		
		if (fixedchars==null){
			fixedchars = new ArrayList<Character>();
			
			for (int y=0;y<Rows;y++){
				for (int x=0;x<Colls;x++){
					if (Grid.mInitData[x][y]>0 && !fixedchars.contains(Grid.mInitData[x][y])){
						fixedchars.add(Grid.mInitData[x][y]);
					}
				}
			}
			
			//find absent chars
			ArrayList<Character> gridchars = new ArrayList<Character>();
			for (ScanItem item:_scanWords){
				if (item!=null){
					for (char c:item.Data.word.toUpperCase().toCharArray()){
						if (!gridchars.contains(c)){
							gridchars.add(c);
						}
					}
				}
			}
			ArrayList<Character> abc = Game.mKeyboard.getAlphabetChars();
			for (Character c:gridchars){
				// c is a Character, so remove takes the object overload and drops the letter
				// itself, not an item at an index.
				abc.remove(c);
			}
			absentchars = new ArrayList<Character>(abc);
		}
		
		for (char c:fixedchars){
			Game.mKeyboard.setEnabledButton(c,false);
		}
		if (_parent.Magazine._mi.difficulty_level<2){
			for (char c:absentchars){
				Game.mKeyboard.setEnabledButton(c,false);
			}
		}
		
		// Labels are cleared first so that a letter no longer bound to any code loses its old
		// number. Fixed letters are left unlabelled.
		Game.mKeyboard.resetKeyTopTexts();
		for (int i: _keyLinks.keySet()){
			char c = (char)_keyLinks.get(i);
			if (c>0 && !fixedchars.contains(c))
				Game.mKeyboard.setKeyTopText(c, ""+i);			
		}
		
	}

	/**
	 * Holds the code for each cell, indexed by [column][row], where 0 means the cell has no code.
	 * postInit fills it from each word's code line.
	 */
	public int[][] _keyMatrix;

	private Paint pBorder;
	private Paint pCellKeyword;
	private Paint pCellKeywordText;
	private Paint pFill;
	private Paint pLine;
	/**
	 * The down position and zoom are recorded so that a release counts as a tap only if the zoom
	 * has not changed and the finger moved less than 20 units.
	 */
	private AngleVector mClickPosition = new AngleVector();
	private float _mscale;
	public int _prevCursorY = 0;
	public int _prevCursorX = 0;
	/**
	 * The code of the cell under the cursor, refreshed after each handled key press.
	 */
	public int _selectedCode;
	/**
	 * Maps each code to its letter, with (char)0 meaning not yet solved. postInit rebuilds it
	 * sorted by code. Putting a value under an existing key of a LinkedHashMap keeps that key's
	 * place, so later updates keep the order.
	 */
	public LinkedHashMap<Integer,Character> _keyLinks = new LinkedHashMap<Integer,Character>();

	/**
	 * Reveals the solution letter, taken from word_initial, for the cursor cell only. The loop
	 * skips until it reaches the cursor's index, unbinds that letter from any other code, and then
	 * binds the cursor cell's code so that every cell with that code is filled. Example: a
	 * horizontal word at X=3 with the cursor at X=5 reveals letter index 2. Any exception, such as
	 * having no selected word, is logged and returns false.
	 */
	@Override
	public boolean applyHint(){
		try {
			char[] cur_word = _selectedWord.Data.word_initial.toCharArray();
			if (_selectedWord.Horizontal){
				for (int i=_selectedWord.X; i< _selectedWord.X + cur_word.length; i++){
					if (i!=CursorX) continue;
					clearChar(cur_word[i-_selectedWord.X]);
					updateKeyCode(cur_word[i-_selectedWord.X], i, _selectedWord.Y);
				}
			} else {
				for (int i=_selectedWord.Y; i< _selectedWord.Y + cur_word.length; i++){
					if (i!=CursorY) continue;
					clearChar(cur_word[i-_selectedWord.Y]);
					updateKeyCode(cur_word[i-_selectedWord.Y], _selectedWord.X, i);
				}			
			}

			_selectedWord.checkFinished();
			recalcFinishedWords();
			changed();
			return true;
		} catch (Exception e){
			Log.e(Game.TAG,e.getMessage(),e);
			return false;
		}
	}

	@Override 
	public void draw(GL10 gl) {
		super.draw(gl);
	}

	@Override
	public boolean hasHelp(){
		return _selectedWord!=null && !mSett.no_hints;
	}

	/**
	 * When the cursor cell is empty, the preview names its code, for example "12 = ?".
	 */
	@Override
	public String helpPreviewText(){
		if (_selectedWord!=null && CharMatrix[CursorX][CursorY]==0)
			return  ""+_keyMatrix[CursorX][CursorY]+" = ?";
		else 
			return null;
	}

	public void keyPanelSelectItemByCode(int item) {
		_selectedCode = item;
	}

	/**
	 * Handles three input sources: recognised speech in matches, hardware KeyEvents, and on-screen
	 * button codes. From the speech results it prefers an exact case-insensitive match of the
	 * word, then the first result of the same length, then the first result. A chosen string that
	 * fails word_regexp is swallowed by returning true. A KeyEvent, when present, replaces any
	 * speech string.
	 */
	@Override
	public boolean keyPress(KeyEvent event,
			ArrayList<String> matches, int modeFlags, int buttonCode) {

		// a starts at 1, which equals ACTION_UP. Input without a KeyEvent, such as recognised
		// speech or button codes, therefore gets past the ACTION_DOWN check below, and key events
		// act only on release.
		int a = 1, c = 0, keyCode;
		String str = null;
		char[] cs_recorded = null;//listen recognition
		
		if(matches!=null){
			if(_selectedWord!=null){
				for(String _match:matches){
					if(_match.equalsIgnoreCase(_selectedWord.Data.word)){
						str = _match;
						break;
					}
				}	
				if(str==null){
					for(String _match:matches){
						if(_match.length()==_selectedWord.Data.word.length()){
							str = _match;
							break;
						}
					}
				}
			}
			if (str==null){
				str = matches.get(0);	
			}
			if (str!=null){
				if(!str.matches(Game.r.getString(R.string.word_regexp))){
					return true;
				}
			}
		}

		if (event!=null){
			a = event.getAction();
			str = event.getCharacters(); 
			keyCode = event.getKeyCode();
			event.getScanCode();
			c = event.getUnicodeChar();
			event.getFlags();
		} else {
			keyCode = 0;
		}

		// A buttonCode of -1 means a normal key event. 0, 3 and 4 are swallowed, 1 acts as delete, 2
		// acts as space, and 17 starts the spoken answer check for the selected word. Any other
		// value is used as the character code itself.
		if (buttonCode!=-1){

			switch(buttonCode){
				case 0:
					return true;
				case KeyboardView.BTN_BACKSPACE:
					keyCode = KeyEvent.KEYCODE_DEL;
					break;
				case 2:
					keyCode = KeyEvent.KEYCODE_SPACE;
					c = 32;
					break;
				case KeyboardView.BTN_UNDO:
				case KeyboardView.BTN_REDO:
					return true;
				case KeyboardView.BTN_MICROPHONE:
					accesibilityItemClicked(_selectedWord);
					return false;
				default:
					str = new String(new char[]{(char)buttonCode});
					break;
			}

		}
		// Key-down events are left unhandled, so each key acts once, on release.
		if (a == MotionEvent.ACTION_DOWN)
			return false;

		// checkRU is set when no text came with the input. On a Russian locale, keyCodeCorrect may
		// then supply the characters from the key code.
		boolean checkRU = (str==null) ? true : false;
		// Space becomes a single '\0' character. It is then handled like a typed letter, which
		// empties every cell sharing the cursor cell's code.
		if(keyCode == KeyEvent.KEYCODE_SPACE){
			cs_recorded = new char[1];
		}
		if(checkRU && Game.isRu()){
			cs_recorded = keyCodeCorrect(keyCode, cs_recorded);
		}

		if (_selectedWord != null) {

			// Cells given by the initial data are read-only, and input on them is consumed without
			// any change.
			if (Grid.mInitData != null && Grid.mInitData[CursorX][CursorY] > 0) {
				return true;
			}
			char afterChar = CharMatrix[CursorX][CursorY];
			int dosx = CursorX - _selectedWord.X;
			int dosy = CursorY - _selectedWord.Y;

			// удаление текущего символа
			if (keyCode == KeyEvent.KEYCODE_DEL) {

				if (CharMatrix[CursorX][CursorY] > 0) {
					clearChar(CharMatrix[CursorX][CursorY]);
				}

				CharMatrix[CursorX][CursorY] = '\0';
				
				updateKeyCode('\0', CursorX, CursorY);
				if (afterChar!=0)
					recalcFinishedWords();				
				
				ensureCursorVisible();

				_selectedWord.checkFinished();
				this.changed();
				return true;
			}
			
			// When neither text nor mapped characters came in, the event's Unicode character is
			// used. With none at all, the input is left unhandled.
			if ((str == null || str.length() == 0) && cs_recorded == null){
				if (c > 0) {
					cs_recorded = new char[]{(char)c};
				} else {
					return false;
				}
			}
			
			char[] typewrited = (cs_recorded == null) ? str.toCharArray() : cs_recorded;
			
			String word = new String(typewrited);
			
			// Input is upper-cased so it compares with the stored letters; for example, typing "a"
			// is placed as "A".
			typewrited = word.toUpperCase().toCharArray();

			// The finished state is captured before editing, so the vibration and sound fire only
			// when the word becomes finished with this input.
			boolean finished = _selectedWord.checkFinished();
			// When match accepts the whole input, each letter is placed over the word's cells in
			// turn. typewrited is then emptied so that the per-cell loop below writes nothing
			// more.
			if (_selectedWord.match(typewrited)) {
				for (int ii = 0; ii < _selectedWord.WordLength; ii++) {
					if (_selectedWord.Horizontal) {
						clearChar(typewrited[ii]);
						updateKeyCode(typewrited[ii], _selectedWord.X + ii, _selectedWord.Y);
					} else {
						clearChar(typewrited[ii]);
						updateKeyCode(typewrited[ii], _selectedWord.X, _selectedWord.Y + ii);
					}
				}
				_selectedWord.pointCursor(100);

				typewrited = new char[0];
			}

			// Characters are placed from the cursor onward, and finish limits them to the cells
			// left before the word ends. Example: a word of length 5 at X=2 with the cursor at X=4
			// gives finish=3, so typing "ABCD" places at most three letters. After each placement
			// the cursor jumps to the first empty cell at or after it. If none is left it stays
			// put, and the next character lands in the same cell.
			if (_selectedWord.Horizontal && dosx < _selectedWord.WordLength) {
				int finish = _selectedWord.WordLength
						- (CursorX - _selectedWord.X);
				for (int i = 0; i < finish && i < typewrited.length; i++) {
					// With Russian enabled, a typed Е becomes Ё wherever the solution letter at
					// this position is Ё.
					if(Game.lang_ru && _selectedWord.Data.word_initial.charAt(i+dosx)=='Ё'
						&& typewrited[i]=='Е'){
							typewrited[i] = 'Ё';
						}
					clearChar(typewrited[i]);
					CharMatrix[CursorX][CursorY] = typewrited[i];
					updateKeyCode(CharMatrix[CursorX][CursorY], CursorX, CursorY);
					setCheckFixed(CursorX, CursorY);
					for (int ii = CursorX; ii < _selectedWord.X
							+ _selectedWord.WordLength; ii++) {
						if (CharMatrix[ii][CursorY] == 0) {
							CursorX = ii;
							break;
						}
					}
					if (CursorX < 0) CursorX = 0;
					if (CursorX >= Colls) CursorX = Colls - 1;
				}
			} else if (!_selectedWord.Horizontal && dosy < _selectedWord.WordLength) {
				int finish = _selectedWord.WordLength
						- (CursorY - _selectedWord.Y);
				for (int i = 0; i < finish && i < typewrited.length; i++) {
					if(Game.lang_ru && _selectedWord.Data.word_initial.charAt(i+dosy)=='Ё'
						&& typewrited[i]=='Е'){
							typewrited[i] = 'Ё';
						}
					clearChar(typewrited[i]);
					CharMatrix[CursorX][CursorY] = typewrited[i];
					updateKeyCode(CharMatrix[CursorX][CursorY], CursorX, CursorY);
					setCheckFixed(CursorX, CursorY);
					for (int ii = CursorY; ii < _selectedWord.Y
							+ _selectedWord.WordLength; ii++) {
						if (CharMatrix[CursorX][ii] == 0) {
							CursorY = ii;
							break;
						}
					}
					if (CursorY < 0) CursorY = 0;
					if (CursorY >= Rows) CursorY = Rows - 1;
				}
			}
			// если курсор ушёл за пределы передвигаем вперёд-назад
			if (CursorX < _selectedWord.X)
				CursorX = _selectedWord.X;
			else if (CursorX >= _selectedWord.X + _selectedWord.WordLength)
				CursorX = _selectedWord.X + _selectedWord.WordLength - 1;
			if (CursorY < _selectedWord.Y)
				CursorY = _selectedWord.Y;
			else if (CursorY >= _selectedWord.Y + _selectedWord.WordLength)
				CursorY = _selectedWord.Y + _selectedWord.WordLength - 1;

			if (!finished && _selectedWord.checkFinished()) {
				if(Settings.SCAN_VIBRO_ON_CORRECT) {
					Game.mVibrator.vibrate(100);
				}
				if(Settings.PLAY_SOUND_ON_CORRECT) {
					_parent._parent_feed.playPool(AngleUI.sound_correct);
				}
			}
			// перерисовать слова
			recalcFinishedWords();
			ensureCursorVisible();
			// The selected code follows whatever cell the cursor ended on.
			if (CursorX>-1 && CursorY>-1){
				keyPanelSelectItemByCode(_keyMatrix[CursorX][CursorY]);
			}
			this.changed();
		}

		return true;
	}

	/**
	 * A tap is turned into page units and passed to doClick. The keyboard then opens with the
	 * word's description as its tooltip, or with the generated code hint when the description is
	 * empty. A tap outside the puzzle's bounds only clears focus. The method always returns false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (this.isDone())
			return false; 

		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			_mscale = _scale;
			mClickPosition.mX = e.getX();
			mClickPosition.mY = e.getY();
			break;
		case MotionEvent.ACTION_UP:
			if (_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < 20f){
				int mx = (int) ((e.getX() - _dx) / _scale);
				int my = (int) ((e.getY() - _dy) / _scale);

				if (mx > 0 && mx < _w && my > 0 && my < _h) {

					_parent.focus(this);
					this.doClick(mx, my);
					if (Game.mKeyboard!=null && 
							(_selectedWord!=null) && 
							(_selectedWord.Data.description.length()>0)){
						_parent.showKeyboardTooltip(_selectedWord.Data.description);
					} else {
						_parent.showKeyboardTooltip(generateTooltip(_selectedWord));
					}
					_parent.showKeyboard(KeyboardView.KeyboardType.text, this);
				} else {
					//deselect
					focused = false;												
				}
			}
			break;
		}
		return false;
	}

	/**
	 * The order of steps matters here. The matrices must exist before Load, the scan items before
	 * readInitData, and the codes before letters are linked. Every tile starts as 6, which
	 * renderCells skips.
	 */
	public void postInit() {
		_keyMatrix = new int[Colls][Rows];
		ArrowsMatrix = new ArrayList[Colls][Rows];
		for (int i = 0; i < Colls; i++) {
			for (int j = 0; j < Rows; j++) {
				ArrowsMatrix[i][j] = new ArrayList<Arrow>();
				// placeholder tile, turned into 1 once key codes are read
				TileMatrix[i][j] = 6;
			}
		}

		this.Load();

		int ci = 0;
		// A null container stops initialisation early, leaving _keyLinks empty and focused false.
		for (ScanWordContainer sdd : Grid.mScanData) {
			if (sdd == null) {
				Log.e(Game.TAG, "Invalid container record. ");
				return;
			}

			_scanWords.add(new ScanItem(sdd, this, ci));
			ci++;
		}

		this.readInitData();

		for (ScanItem item : _scanWords) {

			// The first text line of a word is a comma-separated list of codes, optionally
			// followed by "|description". For example, "5, 12, 3|Capital" puts codes 5, 12 and 3
			// along the word from (X,Y) and sets the description to "Capital". A token that is not
			// a number makes Integer.parseInt throw NumberFormatException.
			String str = (item.Lines != null && item.Lines.length > 0) ? item.Lines[0] : null;

			if (str == null || str.equals(""))
				continue;
			
			String desc = null;
			if (str.contains("|")){
				String[] parts = str.split("\\|", -1);
				str = parts[0].trim();
				desc = parts[1];
			}
			
			String[] inums = str.split(",");
			int x = item.X, y = item.Y;
			for (String _val : inums) {
				_keyMatrix[x][y] = Integer.parseInt(_val.trim());
				if (item.Horizontal)
					x++;
				else
					y++;
			}
			
			if (desc!=null){
				item.setWordData(item.getWord(), desc, true);
				item.Data.description = desc;
			} else {
				item.Data.description = "";
			}

			// This runs inside the word loop, once for each word that has a code line. If no word
			// has one, every tile stays 6 and nothing is drawn.
			for (int i = 0; i < Colls; i++)
				for (int j = 0; j < Rows; j++)
					if (TileMatrix[i][j] == 6)
						TileMatrix[i][j] = 1;
		}

		this.recalcFinishedWords();

		// link keywords to alphabet
		for (int j = 0; j < Rows; j++) {
			for (int i = 0; i < Colls; i++) {
				if (_keyMatrix[i][j] != 0 && (CharMatrix[i][j]!=0 && !_keyLinks.containsValue(CharMatrix[i][j]) ||
						!_keyLinks.containsKey(_keyMatrix[i][j]))){
							_keyLinks.put(_keyMatrix[i][j], CharMatrix[i][j]);
						}
			}
		}
		// The map is sorted by code so the legend and the keyboard labels run in ascending order.
		// Rebuilding the LinkedHashMap fixes that order.
		ArrayList<Map.Entry<Integer,Character>> list = new ArrayList<Map.Entry<Integer,Character>>(_keyLinks.entrySet()); 
		Collections.sort(  list, new Comparator<Map.Entry<Integer,Character>>() {
			@Override
			public int compare(Map.Entry<Integer,Character> a,Map.Entry<Integer,Character> b){
				return a.getKey().compareTo(b.getKey());
			}
		} );
		_keyLinks = new LinkedHashMap<Integer,Character>();
		for (Map.Entry<Integer,Character> item:list){
			_keyLinks.put(item.getKey(), item.getValue());
		}

		this.focused = true;
	}

	/**
	 * Draws each word's image stretched over its iC by iR cell area at (iX,iY). The bitmap is
	 * loaded on every call and recycled right after drawing. A failed load is reported and the
	 * word is skipped.
	 */
	public void renderImages(Paint p, Canvas c, float x, float y,
			float cell_max_size, float max_scale){
		float w, h, yy, xx;
		for(ScanItem item:_scanWords){
			if(item.ImagePath == null) continue;

			w = (float) item.Data.iC * cell_max_size;
			h = (float) item.Data.iR * cell_max_size;

			yy = (float) item.Data.iY * cell_max_size + y;
			xx = (float) item.Data.iX * cell_max_size + x;

			try {
				Bitmap img = DBUtil.readMemoryFriendlyBitmap(item.ImagePath);
				c.drawBitmap(img,
						new Rect(0, 0, img.getWidth(), img.getHeight()),
						new RectF(xx, yy, xx + w, yy + h), p);
				img.recycle();
			} catch (Exception e) {
				DBUtil.postError(e, "Can't load image");
			}
		}
	}

	/**
	 * Draws the legend of code and letter pairs in rows of key_cols boxes, placed key_x and key_y
	 * cells from the puzzle's origin. It is hidden when either of those is -1. Auto scale fits
	 * every box along the grid's width, or its height in landscape. Example: portrait with size_rx
	 * 600, 10 entries and margin 0 gives scale_default 60 and single_scale 600 / (10 × 60) = 1.
	 */
	public void renderKeyPanel(Paint p, Canvas c, float cellsz,
			float matrix_x, float matrix_y, float matrix_sz) {
			
		if (mSett.key_x==-1 || mSett.key_y==-1) return;
		
		ArrayList<Map.Entry<Integer,Character>> alist = new ArrayList<Map.Entry<Integer,Character>>(_keyLinks.entrySet()); 
		float single_scale = mSett.key_scale;
		if (mSett.key_auto_scale){
			// fit the panel to the grid size
			float grid_scale = matrix_sz / cellsz;
			int size_rx = (int)(this.Colls * grid_scale);
			int size_ry = (int)(grid_scale * this.Rows);
			
			float scale_default = 60 + (mSett.key_landscape?(float)mSett.key_margin_bottom:mSett.key_margin_right);
		
			if (mSett.key_landscape)single_scale = (float)size_ry/((float)(alist.size())*scale_default);
			else single_scale = (float)size_rx/((float)(alist.size())*scale_default);
			
		}

		float scale_mul = cellsz * single_scale;

		p.setStyle(Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Align.LEFT);
		p.setTextScaleX(1.0f);
		p.setFakeBoldText(false);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setColor(mSett.header_text_color.getColor());

		p.setSubpixelText(true);
		p.setLinearText(true);
		p.setFlags(p.getFlags() | Paint.LINEAR_TEXT_FLAG);
		p.setTextSize(13f * scale_mul);

		if (pBorder == null) {
			pBorder = new Paint();
			pBorder.setStyle(Style.STROKE);
		}

		pBorder.setColor(mSett.border_color.getColor());

		float b_stroke = (float) Math.ceil(mSett.border_stroke_size * scale_mul);
		if (b_stroke < 1.0f)
			b_stroke = 1.0f;

		pBorder.setStrokeWidth(b_stroke);
		if (pFill == null) {
			pFill = new Paint();
			pFill.setStyle(Style.FILL);
		}
		pFill.setColor(mSett.cell_color.getColor());

		if (pLine == null) {
			pLine = new Paint();
			pLine.setStyle(Style.STROKE);
		}

		pLine.setColor(mSett.border_color.getColor());

		float b_stroke_2 = b_stroke / 2f;
		if (b_stroke_2 < 1.0f)
			b_stroke_2 = 1.0f;

		pLine.setStrokeWidth(b_stroke_2);

		// позиция по Х,Y
		float xmatrix = mSett.key_x-mSett.x;
		float ymatrix = mSett.key_y-mSett.y;

		float base_additional_w = mSett.key_margin_right * scale_mul;
		float base_additional_h = mSett.key_margin_bottom * scale_mul;
		float wpad = 60f * scale_mul;
		float hpad = 100f * scale_mul;

		if (mSett.key_landscape) {
			wpad = 100f * scale_mul;
			hpad = 60f * scale_mul;
		}

		float posx = xmatrix * cellsz + matrix_x;
		float posy = ymatrix * cellsz + matrix_y;

		float curx = 0.0f;
		float cury = 0.0f;
		for(int i=0;i<alist.size();i++){
			Map.Entry<Integer,Character> item = alist.get(i);
			float cx = curx * (wpad + base_additional_w) + posx;

			if (curx >= mSett.key_cols) {
				// next row, draw the same item again
				cury += 1;
				i--;
				curx = 0.0f;
			} else {
				float cy = cury * (hpad + base_additional_h) + posy;
				c.drawRect(G.rectf(cx, cy, cx + wpad, cy + hpad),
						pFill);
				c.drawRect(G.rectf(cx, cy, cx + wpad, cy + hpad),
						pBorder);
				String chars;
				float char_cent_x;
				float char_cent_y;
				// Landscape boxes are 100 by 60 with the code left of a vertical divider at 45 and
				// the letter to its right. Portrait boxes are 60 by 100 with the code above a line
				// at 35 and the letter near 0.8 of the height.
				if (mSett.key_landscape) {
					float border_x = 45f*scale_mul;
					c.drawLine(cx + border_x, cy, cx + border_x, cy + hpad, pLine);
					p.setTextSize(25f*scale_mul);
					chars = ""+item.getKey();
					char_cent_x = cx + border_x/2f - p
							.measureText(chars) / 2;
					char_cent_y = (cy + hpad / 2) + p.getTextSize() / 2 - 7f*scale_mul;
					c.drawText(chars, char_cent_x, char_cent_y, p);
					p.setTextSize(40f*scale_mul);
					chars = ""+item.getValue();
					char_cent_x = cx + border_x + (wpad - border_x) / 2 - p
							.measureText(chars) / 2;
					char_cent_y = (cy + hpad / 2) + p.getTextSize() / 2 - 7f*scale_mul;
					c.drawText(chars, char_cent_x, char_cent_y, p);

				} else {
					// line size
					float border_y = 35f*scale_mul;
					c.drawLine(cx, cy + border_y, cx + wpad, cy + border_y, pLine);
					p.setTextSize(25f*scale_mul);
					chars = ""+item.getKey();
					char_cent_x = cx + wpad / 2 - p.measureText(chars) / 2;
					char_cent_y = (cy + border_y) - 7f*scale_mul;
					c.drawText(chars, char_cent_x, char_cent_y, p);
					p.setTextSize(40f*scale_mul);
					char_cent_x = cx + wpad / 2
							- p.measureText(""+item.getValue())
									/ 2;
					char_cent_y = 0.8f * hpad + cy;
					c.drawText(""+item.getValue(), char_cent_x,char_cent_y, p);
				}
				curx += 1;
			}
		}
	}
	
	/**
	 * Draws the code number at the top left of each empty coded cell, skipping cells that have a
	 * keyword label or a letter. Base text is drawn afterwards. A two-digit code is drawn one
	 * digit at a time with a gap of one scaled unit.
	 */
	public void renderKeyText(Paint p, Canvas canvas, float x, float y, float cell_max_size,
			float max_scale) {
		// Draw Text
		p.setColor(mSett.header_text_color.getColor());
		p.setLinearText(true);
		p.setStyle(Style.FILL);
		p.setAntiAlias(true);
		p.setTextAlign(Align.CENTER);
		p.setTypeface(Typeface.DEFAULT_BOLD);
		p.setTextSize(16f*max_scale);

		for (int i = 0; i < Rows; i++) {
			float cy = (float) i * cell_max_size + 16f*max_scale + y + 1f*max_scale;
			for (int j = 0; j < Colls; j++) {
				if (_keyMatrix[j][i] <= 0) continue;
				if (Grid.mKeywordChars != null
						&& Grid.mKeywordChars[j] != null
						&& Grid.mKeywordChars[j][i] != null) continue;
				if (CharMatrix[j][i] > 0) continue;
				// two-digit codes are drawn one digit at a time
				String keyword = ""+_keyMatrix[j][i];
				char s = keyword.charAt(0),s1 = 0;
				if(keyword.length()==2) s1 = keyword.charAt(1);

				// The x position is cut to a whole pixel before drawing.
				float cx = (int)(max_scale * 9f + j * cell_max_size + x);
				canvas.drawText(""+s, cx, cy, p);

				if(s1>0){
					cx += p.measureText(""+s)+1f*max_scale;
					canvas.drawText(""+s1, cx, cy, p);
				}
			}
		}
		super.renderText(p, canvas, x, y, cell_max_size, max_scale);
	}

	@Override
	public void renderTex(Paint paint, Canvas canvas, float x, float y, float true_width, float true_height,
						  float pageScale, float cropX, float cropY) {

		// The scale is chosen so the page fits the target. Example: _w = _h = 640 with a 320 by
		// 480 target gives max_scale 0.5 and 32-pixel cells.
		float max_scale = Math.min(true_height / this._h, true_width / this._w);
		float cell_max_size = max_scale * 64f;
		paint.setAlpha(isDone()?IsDoneAlphaValue:255);
		this.renderCells(paint, canvas, x, y, cell_max_size, max_scale);
		this.renderImages(paint, canvas, x, y, cell_max_size, max_scale);
		this.renderKeyText(paint, canvas, x, y, cell_max_size, max_scale);

		this.renderArrows(paint, canvas, x, y, cell_max_size, max_scale);
		this.renderKeyPanel(paint, canvas,  pageScale, x, y, cell_max_size);
		this.renderBorders(cell_max_size, x, y, max_scale, canvas);
		
		// Alpha is reset first, so the dimming of a finished puzzle covers everything except the
		// letters drawn last.
		paint.setAlpha(255);
		this.renderLetters(paint, canvas, x, y, cell_max_size, max_scale);
	}
	
	/**
	 * Unbinds every code whose letter is not fixed, then refreshes the keyboard. This relies on
	 * fixedchars having been built already by updateKeyboard.
	 */
	@Override
	public void resetPuzzle(){
		super.resetPuzzle();
		Character c;
		for (int key: _keyLinks.keySet()){
			c = _keyLinks.get(key);
			if (!fixedchars.contains(c))
				_keyLinks.put(key,(char)0);
		}
		updateKeyboard();
	}
	
	@Override
	public void step (float dt){
		// The keyboard state is built lazily, on the first frame where a keyboard exists.
		if (fixedchars==null && Game.mKeyboard!=null){
			updateKeyboard();
		}
		super.step(dt);
	}

	/**
	 * Binds the code at (x,y) to c and writes c into every cell with that code. Example: code 12
	 * in cells (1,0) and (4,3) means updateKeyCode('A', 1, 0) fills both. The texture is reloaded
	 * only when the binding actually changes, while the keyboard is refreshed on every call.
	 */
	public void updateKeyCode(char c, int x, int y) {
		int id = _keyMatrix[x][y];
		boolean changed = !(_keyLinks.get(id)==c);
		_keyLinks.put(id, c);
		for (int i=0;i<Rows;i++){
			for (int j=0;j<Colls;j++){
				if (_keyMatrix[j][i]==id){
					CharMatrix[j][i] = c;
				}
			}
		}
		if (changed){
			_parent.reloadTexture();
		}
		updateKeyboard();
	}	

}
