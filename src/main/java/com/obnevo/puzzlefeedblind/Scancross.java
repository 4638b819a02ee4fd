/*
 * Runs a scanword puzzle element on a grid of 64-unit cells, with the typed letters held in
 * CharMatrix and the cell states in TileMatrix. The constructor prepares those grids, calls
 * Load(), wraps each Grid.mScanData record in a ScanItem and then pairs items that share a hint
 * cell. A tap goes from onTouchEvent to doClick, which turns the point into CursorX/CursorY and
 * picks _selectedWord. keyPress then writes letters for that word, moves the cursor and signals
 * when the word is finished. draw paints the live OpenGL view, while renderTex paints a Canvas
 * image from the same shared state.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextItem;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class Scancross extends CrosswordBase {
	/**
	 * ArrowsMatrix is allocated here, so every cell holds an empty list before Load() runs;
	 * doClick can then loop over any cell's arrows without a null check.
	 */
	public Scancross(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
		super(view, context, parent, element, true);

        ArrowsMatrix = new ArrayList[Colls][Rows];

        // every cell starts as 6; cells that Load() leaves untouched become 7
        for(int x = 0; x < Colls; x++)
            for(int y = 0; y < Rows; y++)
            {
                ArrowsMatrix[x][y] = new ArrayList<>();
                TileMatrix[x][y] = 6;
            }

		Load();

        // This pass runs after Load(), so no cell keeps the value 6 out of the constructor.
        // renderCells draws the header bitmap on cells with tile 7.
        for(int x = 0; x < Colls; x++)
            for(int y = 0; y < Rows; y++)
                if(TileMatrix[x][y] == 6)
                    TileMatrix[x][y] = 7;

        // Sequential index handed to each ScanItem, matching the record's position in
        // Grid.mScanData.
        int i = 0;

        for(ScanWordContainer data : Grid.mScanData) {
            // A null record ends the constructor at once, so later records are not wrapped and the
            // CharPos pairing and recalcFinishedWords are skipped.
            if(data == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }

            _scanWords.add(new ScanItem(data, this, i++));
        }

        // Maps a hint cell key "HX,HY" to the first item seen with that hint cell; later items
        // with the same key are compared against that first item.
        HashMap<String, ScanItem> horByX = new HashMap<String, ScanItem>();

        for(ScanItem item : _scanWords) {
            // Only items with a positive Char take part in the pairing.
            if(item.Char <= 0)
                continue;

            ScanItem check;

            String key = item.HX + "," + item.HY;

            // Two items sharing a hint cell get CharPos 1 and 3, first by comparing rows. For
            // example, item.Y=4 and check.Y=2 give item 1 and check 3.
            if((check = horByX.get(key)) != null) {
                if (item.Y > check.Y) {
                    item.CharPos = 1;
                    check.CharPos = 3;
                } else if (item.Y < check.Y) {
                    item.CharPos = 3;
                    check.CharPos = 1;
                } else {
                    // On the same row, an item at or right of its hint column paired with one at
                    // or left of its own gets 3 while the other gets 1; any other layout reverses
                    // the pair.
                    if (((item.X == item.HX) || (item.X > item.HX)) &&
                            ((check.X == check.HX) || (check.X < check.HX))) {
                        item.CharPos = 3;
                        check.CharPos = 1;
                    } else {
                        item.CharPos = 1;
                        check.CharPos = 3;
                    }
                }
            } else
                horByX.put(key, item);
        }

        // Runs only after every ScanItem exists and has its CharPos.
        recalcFinishedWords();
	}

	/**
	 * Takes a point in unscaled element units and chooses the cell and word. It relies on
	 * findWords filling mFindRet with the horizontal candidate at index 0 and the vertical one at
	 * index 1.
	 */
	private void doClick(int sx, int sy)
    {
    	if (TileMatrix == null || ArrowsMatrix == null)
    		return;

        // The previous cursor is kept so that a second tap on the same cell can switch the word's
        // orientation below.
        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        boolean onArrow = false;
        boolean otherObjects = false;

        // Each cell is 64 units wide, so sx=200 gives column 3 (200/64 = 3.125).
        CursorX = (int)(((float)sx) / 64.0F);
        CursorY = (int)(((float)sy) / 64.0F);

        if (CursorX < 0) CursorX = 0;
        if (CursorY < 0) CursorY = 0;
        if (CursorX >= Colls) CursorX = Colls - 1;
        if (CursorY >= Rows) CursorY = Rows - 1;

        // Arrows with the listed ids set onArrow and any other id sets otherObjects; both can be
        // true. The flags matter only when both orientations are proposed.
        for (Arrow a : ArrowsMatrix[CursorX][CursorY])
            switch (a.id) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 8:
                case 10:
                case 14:
                    onArrow = true;
                    break;
                default:
                    otherObjects = true;
            }

        findWords(CursorX, CursorY);
        
        ScanItem horProposed = mFindRet[0];
        ScanItem verProposed = mFindRet[1];

        // w keeps the old selection so the branches below can compare against it after it has been
        // deselected.
        ScanItem w = _selectedWord;

        if (_selectedWord != null)
            _selectedWord.setSelected(false);

        // If the cell lies inside the candidate's image rectangle (columns iX to iX+iC-1, rows iY
        // to iY+iR-1), both candidates are dropped so the image fallback below applies. The
        // vertical candidate's rectangle is checked only when there is no horizontal candidate.
        if(horProposed != null || verProposed != null) {
            if (horProposed != null) {
                if (horProposed.Data.iC > 0
                        && CursorX >= horProposed.Data.iX && CursorX < horProposed.Data.iX + horProposed.Data.iC
                        && CursorY >= horProposed.Data.iY && CursorY < horProposed.Data.iY + horProposed.Data.iR) {
                    horProposed = verProposed = null;
                }
            } else if (verProposed.Data.iC > 0
                        && CursorX >= verProposed.Data.iX && CursorX < verProposed.Data.iX + verProposed.Data.iC
                        && CursorY >= verProposed.Data.iY && CursorY < verProposed.Data.iY + verProposed.Data.iR) {
                    horProposed = verProposed = null;
                }
        }

        // Tapping the same cell again flips to the other orientation when one exists; otherwise
        // the old word stays selected.
        if (w != null && _prevCursorY == CursorY && _prevCursorX == CursorX) {
            if (w.Horizontal && verProposed != null) _selectedWord = verProposed;
            else if (!w.Horizontal && horProposed != null)
                _selectedWord = horProposed;
            else
                _selectedWord = w;
            _selectedWord.setSelected(true);
        } else if(w != null && (w == horProposed || w == verProposed)) {
            _selectedWord = w;
            _selectedWord.setSelected(true);
        } else {
            // With both candidates, arrows alone pick horizontal and other objects alone pick
            // vertical. In the mixed or empty case both entries are non-null, so mFindRet[0] (the
            // horizontal one) is taken.
            if (horProposed != null && verProposed != null) {
                if (onArrow && !otherObjects)
                    _selectedWord = horProposed;//horizontal
                else if (!onArrow && otherObjects)
                    _selectedWord = verProposed;//vertical
                else
                    _selectedWord = (mFindRet[0] != null) ? mFindRet[0] : mFindRet[1];
            } else
                _selectedWord = (horProposed != null) ? horProposed : verProposed;
            
            // Fallback when there is no candidate: an item whose image rectangle holds the cell is
            // selected and the cursor jumps to its first cell. If several match, the last one in
            // _scanWords wins.
            if(_selectedWord == null)
            	for(ScanItem scan:_scanWords)
            		if(scan.Data.iC > 0 && CursorX >= scan.Data.iX && CursorX < scan.Data.iX + scan.Data.iC && CursorY >= scan.Data.iY && CursorY < scan.Data.iY + scan.Data.iR) {
            			CursorX = (_selectedWord = scan).X;
            			CursorY = scan.Y;
            		}
            
            
            // Here _selectedWord is null and the old word was already deselected, so the selection
            // is cleared.
            if(_selectedWord == null)
                return;

            _selectedWord.setSelected(true);
        }

        if(_selectedWord != null) {
        	// Switching words empties the typed stream, so a whole-word match in keyPress counts
        	// only letters typed for the current word.
        	if(w != _selectedWord)
        		mCharStream = "";
        	
        	// A tap inside the word's hint rectangle (HX, HY, HW, HH) moves the cursor to the
        	// word's first cell.
        	if(CursorX >= _selectedWord.HX && CursorX < _selectedWord.HX + _selectedWord.HW && CursorY >= _selectedWord.HY && CursorY < _selectedWord.HY + _selectedWord.HH) {
                CursorX = _selectedWord.X;
                CursorY = _selectedWord.Y;
            }
        }
    }

    /**
     * Upper-cased single characters typed so far; keyPress compares its tail with the selected
     * word's answer.
     */
    public String mCharStream;

    public int _prevCursorY = 0;
    public int _prevCursorX = 0;

    @Override
    public boolean hasHelp() {
        // Help is offered only when a word is selected and the settings do not turn hints off.
        return _selectedWord != null && !mSett.no_hints;
    }

    @Override
    public String helpPreviewText() {
        if (_selectedWord == null) return null;

        // An item with no hint cell previews its current letters, with each space shown as '*'.
        if (_selectedWord.HX == -1 || _selectedWord.HY == -1) {
            char[] chars = _selectedWord.getWord().toCharArray();
            String ret = "";

            for (int i = 0; i < chars.length; i++) {
                ret += ' ' == chars[i] ? "*" : chars[i];

            }

            return ret;
        }

        // Otherwise the preview is the trimmed clue text, or null when there is none.
        return _selectedWord.Data.description != null ? _selectedWord.Data.description.trim() : null;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> lsSuggestedWords, int modeFlags, int buttonCode) {
    	// When suggestions are given, the first one equal to the answer (ignoring case) is taken,
    	// then the first one of the same length, and otherwise the first entry.
    	String val = null;
    	if(lsSuggestedWords != null) {
    		if(_selectedWord != null) {
	    		for(Object w : lsSuggestedWords)
	    			if (((String) w).equalsIgnoreCase(_selectedWord.Data.word)) {
	    				val = (String) w;
	    				break;
	    			}

		        if(val == null) {
	                for(Object w : lsSuggestedWords)
	                    if(((String)w).length() == _selectedWord.Data.word.length()) {
	                    	val = (String)w;
	                        break;
	                    }
		        }
    		}

			if (val == null)
            	val = lsSuggestedWords.get(0);

            // A chosen suggestion that fails the word_regexp resource pattern consumes the key
            // without changing anything.
            if(val != null && !val.matches(Game.r.getString(R.string.word_regexp)))
            	return true;
    	}

        String l = val;
        int action = KeyEvent.ACTION_UP;
        int keyCode = 0;
        int scanCode = 0;
        int unicodeChar = 0;
        int flags = 0;

        if(event != null) {
            action = event.getAction();
            // For a real event, getCharacters() replaces the suggestion; Android returns text only
            // for multi-character events, so ordinary keys reach the unicodeChar fallback below.
            l = event.getCharacters();
            keyCode = event.getKeyCode();
            scanCode = event.getScanCode();
            unicodeChar = event.getUnicodeChar();
            flags = event.getFlags();
        }

        // codes below 5 are control keys, anything else is the character itself
        if(buttonCode != -1) {
            // Buttons 0, undo and redo are consumed with no effect. Backspace becomes KEYCODE_DEL
            // and 2 becomes a space; any other code is taken as the character itself.
            switch(buttonCode) {
                case 0:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    keyCode = KeyEvent.KEYCODE_SPACE;
                    unicodeChar = ' ';
                    break;
                case KeyboardView.BTN_UNDO:
                case KeyboardView.BTN_REDO:
                    return true;
                default:
                    l = new String(new char[]{(char) buttonCode});
            }
        }

        // Key-down events are not handled, so each key acts once, on release or on a synthetic
        // call.
        if(action == KeyEvent.ACTION_DOWN)
            return false;

        // delete is true when no text arrived; it only decides whether keyCodeCorrect is tried.
        boolean delete = l == null;

        char chars[] = null;

        if(_selectedWord == null)
            return false;

        // Offsets of the cursor from the word's first cell along each axis.
        int direction = CursorX - _selectedWord.X;
        int direction2 = CursorY - _selectedWord.Y;

        if(keyCode == KeyEvent.KEYCODE_DEL) {
            // On a cell that isCheckFixed reports, nothing is cleared. The cursor moves back to
            // the nearest cell in the word that is not reported, or stays if there is none, and
            // false is returned.
            if(isCheckFixed(CursorX, CursorY)) {
                // move back to the nearest letter that is not fixed
                if(_selectedWord.Horizontal) {
                    for(int X = CursorX; X >= _selectedWord.X; X--)
                        if(!isCheckFixed(X, CursorY)) {
                            CursorX = X;
                            break;
                        }
                } else {
                    for(int Y = CursorY; Y >= _selectedWord.Y; Y--)
                        if(!isCheckFixed(CursorX, Y)) {
                            CursorY = Y;
                            break;
                        }
                }
                return false;
            } else {
                // Clears the cell and steps back one cell, except at the word's first cell where
                // the offset is 0.
                CharMatrix[CursorX][CursorY] = 0;

                if (_selectedWord.Horizontal)
                    CursorX -= direction > 0 ? 1 : 0;
                else
                    CursorY -= direction2 > 0 ? 1 : 0;

                ensureCursorVisible();

                _selectedWord.checkFinished();
                changed();
                return true;
            }
        }

        // A space yields a single zero char, which upper-casing keeps and which is later written
        // as an empty cell.
        if(keyCode == KeyEvent.KEYCODE_SPACE)
            chars = new char[1];

        // In the Russian locale with no text, keyCodeCorrect gets a chance to map the key code to
        // characters.
        if(delete && Game.isRu())
            chars = keyCodeCorrect(keyCode, chars);

        // With neither text nor chars, the event's unicode character is used; a zero value means
        // the key is not handled.
        if ((l == null || l.length() == 0) && chars == null) {
            if (unicodeChar > 0)
                chars = new char[]{(char) unicodeChar};
            else
                return false;
        }

        if(chars == null)
            chars = l.toCharArray();

        chars = new String(chars).toUpperCase().toCharArray();

        // Only single characters feed the stream; a multi-letter suggestion does not.
        if(chars.length == 1)
        	mCharStream += chars[0];

        // The last N stream characters are compared, where N is the answer length. For the answer
        // "CAT", the stream "XXCAT" gives substring(2,5)="CAT", a match, so the whole word is
        // filled and the method returns without moving the cursor.
        if(_selectedWord != null && mCharStream.length() >= _selectedWord.Data.word.length()) {
        	String crossword = mCharStream.substring(mCharStream.length() - _selectedWord.Data.word.length(), mCharStream.length());
        	
        	if(crossword.equalsIgnoreCase(_selectedWord.Data.word)) {
                _selectedWord.setChars(crossword.toCharArray());
                _selectedWord.checkFinished();

        		if(Settings.SCAN_VIBRO_ON_CORRECT)
            		Game.mVibrator.vibrate(100);

	            if(Settings.PLAY_SOUND_ON_CORRECT)
    	        	_parent._parent_feed.playPool(AngleUI.sound_correct);
            	
            	recalcFinishedWords();
                
                _parent.redraw();
                
        		return true;
        	}
        }
        
        // Records whether the word was finished before this input, so the feedback at the end
        // fires only on the change from unfinished to finished.
        boolean checkFin;
        checkFin = _selectedWord.checkFinished();

        // When the input matches the whole word, every letter is written and chars is emptied, so
        // the per-letter loop below writes nothing.
        if (_selectedWord.match(chars)) {
            for (int i = 0; i < _selectedWord.WordLength; i++) {
                if (_selectedWord.Horizontal)
                    CharMatrix[_selectedWord.X + i][_selectedWord.Y] = chars[i];
                else
                    CharMatrix[_selectedWord.X][_selectedWord.Y + i] = chars[i];
            }

            _selectedWord.pointCursor(100);

            chars = new char[]{};
        }

        if (_selectedWord.Horizontal && direction < _selectedWord.WordLength || (!_selectedWord.Horizontal && direction2 < _selectedWord.WordLength)) {
            // Cells left from the cursor to the word's end; for WordLength 5 with the cursor at
            // offset 2, count is 3.
            int count = _selectedWord.Horizontal ? _selectedWord.WordLength - (CursorX - _selectedWord.X) : _selectedWord.WordLength - (CursorY - _selectedWord.Y);

            for (int i = 0; i < count; i++) {

            	// Only the first chars.length iterations act; for one typed letter only i=0 does.
            	if (i >= chars.length)
            		continue;

                // On a cell that isCheckFixed reports, a different letter is dropped; an equal
                // letter just moves the cursor one cell, unless it is already on the last cell.
                if(isCheckFixed(CursorX, CursorY))
                    if (CharMatrix[CursorX][CursorY] != chars[i])
                        continue;
                    else {
                        CursorX += (_selectedWord.Horizontal && CursorX != _selectedWord.X + _selectedWord.WordLength - 1 ? 1 : 0);
                        CursorY += (!_selectedWord.Horizontal && CursorY != _selectedWord.Y + _selectedWord.WordLength - 1 ? 1 : 0);
                        continue;
                    }

                // The letter is written and setCheckFixed marks the cell before the cursor
                // advances.
                CharMatrix[CursorX][CursorY] = chars[i];
                setCheckFixed(CursorX, CursorY, true);

                // The cursor goes to the first empty cell from itself to the word's end. After a
                // space the current cell holds 0, so the cursor stays put.
                if (_selectedWord.Horizontal) {
                    boolean found = false;

                    for (int j = CursorX; j < _selectedWord.X + _selectedWord.WordLength; j++)
                        if (CharMatrix[j][CursorY] == 0) {
                            CursorX = j;
                            found = true;
                            break;
                        }

                    // If no cell is empty and the next cell is reported fixed, the cursor goes to
                    // the first later cell that is empty or not reported fixed; if every one is
                    // filled and reported fixed, it stays.
                    if (!found && isCheckFixed(CursorX + 1, CursorY))
                        for (int j = CursorX + 1; j < _selectedWord.X + _selectedWord.WordLength; j++) {
                            if (CharMatrix[j][CursorY] != 0 && isCheckFixed(j, CursorY))
                                continue;

                            CursorX = j;
                            break;
                        }
                } else {
                    boolean found = false;

                    for (int j = CursorY; j < _selectedWord.Y + _selectedWord.WordLength; j++)
                        if (CharMatrix[CursorX][j] == 0) {
                            CursorY = j;
                            found = true;
                            break;
                        }

                    if (!found && isCheckFixed(CursorX, CursorY + 1))
                        for (int j = CursorY + 1; j < _selectedWord.Y + _selectedWord.WordLength; j++) {
                            if (CharMatrix[CursorX][j] != 0 && isCheckFixed(CursorX, j))
                                continue;

                            CursorY = j;
                            break;
                        }
                }

                // Keeps the cursor inside the grid after advancing.
                if (CursorX < 0) CursorX = 0;
                if (CursorY < 0) CursorY = 0;

                if (CursorX >= Colls) CursorX = Colls - 1;
                if (CursorY >= Rows) CursorY = Rows - 1;
            }
        }

        // Confines the cursor to the word's span from X or Y to WordLength-1 cells further.
        if (CursorX < _selectedWord.X) CursorX = _selectedWord.X;
        else if (CursorX >= _selectedWord.X + _selectedWord.WordLength) CursorX = _selectedWord.X + _selectedWord.WordLength - 1;
        if (CursorY < _selectedWord.Y) CursorY = _selectedWord.Y;
        else if (CursorY >= _selectedWord.Y + _selectedWord.WordLength) CursorY = _selectedWord.Y + _selectedWord.WordLength - 1;

        // Vibration, sound and the finished-word recount happen only when this key completed the
        // word.
        if(!checkFin && _selectedWord.checkFinished()) {
            if(Settings.SCAN_VIBRO_ON_CORRECT)
                Game.mVibrator.vibrate(100);

            if(Settings.PLAY_SOUND_ON_CORRECT)
                _parent._parent_feed.playPool(AngleUI.sound_correct);

            recalcFinishedWords();
        }

        ensureCursorVisible();

        changed();

        return true;
    }
    
    /**
     * Scale at touch-down; a different scale at touch-up means a zoom happened, so the touch is
     * not a tap.
     */
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
		// A finished puzzle ignores touches.
		if(isDone()) {
			return false;
		}
		
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				_mscale = _scale;
				mClickPosition.mX = event.getX();
				mClickPosition.mY = event.getY();
				break;
			}
			case MotionEvent.ACTION_UP: {
                    // Rejected as a tap when the scale changed or the finger moved 20 px or more.
                    if((_mscale != _scale) || mClickPosition.distance(event.getX(), event.getY()) >= 20.0F)
                        return false;

                    int sx;
                    int sy;

                    // Screen to element units: remove the pan offset, then divide by the scale.
                    // For x=330, _dx=10 and _scale=2, sx is 160, which doClick maps to column 2.
                    sx = (int) ((event.getX() - _dx) / _scale);
                    sy = (int) ((event.getY() - _dy) / _scale);

                    // The bounds are strict, so a tap exactly on the left or top edge counts as
                    // outside; outside taps drop focus.
                    if(sx > 0 && sx < _w && sy > 0 && sy < _h) {
                        _parent.focus(this);
                        doClick(sx, sy);

                        if(Game.mKeyboard != null && _selectedWord != null) {
                            // Words without a hint cell show no tooltip; others show their
                            // description with every "- " removed.
                            if(_selectedWord.HX == -1)
                                _parent.showKeyboardTooltip(null);
                            else
                                _parent.showKeyboardTooltip(_selectedWord.getDescription().replace("- ", ""));
                        }

                        // The keyboard is shown after any tap inside the element, even when no
                        // word got selected.
                        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                    } else {
                        focused = false;
                    }
			}
				break;
			}
        return false;
    }

    @Override
	public void step(float tpf) {
		super.step(tpf);
	}

	@Override
    public void draw(GL10 gl)
    {
		if(isDone()) {
			return;
		}
		
    	// The first pass uses the game texture. Cells whose TileMatrixFixed value is positive get
    	// the fixed colour, tile 2 cells get the select colour only while focused, and all others
    	// are skipped; each cell is 64*_scale px.
    	G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
    	
        for (int y = 0; y < Rows; y++)
        {
            float vy = _dy + 64.0F * _scale * y;
            for (int x = 0; x < Colls; x++) {
                float vx = _dx + 64.0F * _scale * x;

            	if(TileMatrixFixed[x][y] > 0)
            		gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
            	else if(TileMatrix[x][y] == 2 && focused)
            		gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                else
                    continue;

            	G.draw(gl, _cursor, vx, vy, 64.0F * _scale, 64.0F * _scale);
            }
        }

        if(focused) {
            // Dividing every component by 1.5, alpha included, makes the cursor a dimmer, more
            // transparent form of the select colour.
            gl.glColor4f(mSett.select_color.fr / 1.5f, mSett.select_color.fg / 1.5f, mSett.select_color.fb / 1.5f, mSett.select_color.fa / 1.5f);

            float vx = _dx + 64.0F * _scale * CursorX;
            float vy = _dy + 64.0F * _scale * CursorY;

            G.draw(gl, _cursor, vx, vy, 64.0F * _scale, 64.0F * _scale);
        }

        // The small font is used when a cell is under 64 px on screen, that is when _scale < 1.
        AngleFont af = 64.0F*_scale < 64 ? Game.crossFontSmall : Game.crossFont;
        
        G.bindTexture(af.mTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
        // Glyphs are drawn with premultiplied-alpha blending; the usual SRC_ALPHA blending is
        // restored before super.draw.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);

        final float size = 64.0F * _scale;

        for (int y = 0; y < Rows; y++) {
            float vy = _dy + y * size;
            // Glyph tops sit 9*_scale below the cell top, and glyph height is 0.8 of the cell.
            float py = vy + 9*_scale;

            for (int x = 0; x < Colls; x++) {
				if (CharMatrix[x][y] != 0) {

					float w = 64.0f * af.charWidth(CharMatrix[x][y]) / af.mHeight * _scale * 0.8F; //подстраиваемся под фиксированный квадрат

					// Centres the glyph horizontally: half the cell minus half the glyph width.
					float vx = _dx + x * size + (size / 2.0f) - (w / 2.0f);

					af.charTextureInt(CharMatrix[x][y], mTextureIV);

					G.draw(gl, mTextureIV, vx, py, w, size*0.8F);
				}
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        super.draw(gl);
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float tx, float ty, float cw, float ch, float pageScale, float cropX, float cropY) {

		// Fits the element's _w by _h into the target box while keeping its aspect. With _w=640,
		// _h=960, cw=320 and ch=600, scale is min(0.5, 0.625)=0.625 and a cell is 40 px.
		float scale = Math.min(ch / _h, cw / _w);
    	float cellSize = scale * 64.0f;
    	float textCellSize = cellSize;
		
		// Order matters: images go underneath, cells over them, then text, arrows and the clue
		// block; the answer letters appear only once the puzzle is done.
		renderImages(paint, canvas, tx, ty, cellSize, scale);
    	renderCells(paint, canvas, tx, ty, cellSize, scale);
    	renderText(paint, canvas, tx, ty, cellSize, scale);
		renderArrows(paint, canvas, tx, ty, cellSize, scale);

        // The clue block uses page scale and crop instead of the element scale, since its position
        // is given in page space.
        renderQuest3(paint, canvas, pageScale, cropX, cropY);

    	if(isDone())
    		renderLetters(paint, canvas, tx, ty, textCellSize, scale);
	}

    private void renderImages(Paint paint, Canvas canvas, float tx, float ty, float cellSize, float scale) {
        for(ScanItem item : _scanWords) {
            if(item.ImagePath == null) continue;

            float w = item.Data.iC * cellSize;
            float h = item.Data.iR * cellSize;
            float vy = ty + item.Data.iY * cellSize;
            float vx = tx + item.Data.iX * cellSize;

            // Images are faded to alpha 75 once the puzzle is done.
            paint.setAlpha(isDone() ? 75 : 255);

            try {
                // The bitmap is decoded on every render and recycled right after drawing; a
                // failure is reported and the loop goes on to the linker.
                Bitmap bitmap = DBUtil.readMemoryFriendlyBitmap(item.ImagePath);
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(vx, vy, vx + w, vy + h), paint);
                bitmap.recycle();
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }

            // The linker starts at the centre of the image's first cell and is drawn only for
            // items with a positive Char and a hint cell.
            if(item.Char > 0 && item.HX >= 0)
                renderLinker(item, paint, canvas, vx + cellSize / 2, vy + cellSize / 2, scale, 1.0F);

            // The paint is shared with later passes, so its alpha is put back to opaque.
            paint.setAlpha(255);
        }
    }

    private void renderCells(Paint paint, Canvas canvas, float tx, float ty, float cellSize, float scale) {
        Paint borderPaint = new Paint();
        borderPaint.setColor(mSett.cell_border_color.getColor());
        // The border width is rounded down and kept at least 1, whereas the keyword frame is
        // rounded up; for a stroke of 1.5 at scale 0.5 both come to 1.
        float borderWidth = (float) Math.floor(mSett.grid_stroke_size * scale);
        if(borderWidth < 1.0F)
            borderWidth = 1.0F;
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setStyle(Paint.Style.STROKE);

        Paint keywordPaint = new Paint();
        keywordPaint.setColor(mSett.spec_digit_color.getColor());
        float keywordWidth = (float) Math.ceil(mSett.keyword_stroke_size * scale);
        float keywordHalf = keywordWidth / 2.0F;
        keywordPaint.setStrokeWidth(keywordWidth < 1.0F ? 1.0F : keywordWidth);
        keywordPaint.setStyle(Paint.Style.STROKE);

        Paint digitPaint = new Paint();
        digitPaint.setColor(mSett.spec_digit_color.getColor());
        digitPaint.setStyle(Paint.Style.FILL);
        digitPaint.setLinearText(true);
        digitPaint.setAntiAlias(true);
        digitPaint.setTextAlign(Paint.Align.RIGHT);
        digitPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // The keyword digit is bold at 18*scale, with its right edge at the anchor point.
        digitPaint.setTextSize(18.0F * scale);

        // The header image is loaded once per render from the magazine's data directory and used
        // only on tile 7 cells.
        Bitmap header = mSett.header_image != null
                ? DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image, true)
                : null;

        Paint cellPaint = new Paint();
        cellPaint.setColor(mSett.cell_color.getColor());
        cellPaint.setStyle(Paint.Style.FILL);

        Paint headerPaint = new Paint();
        headerPaint.setColor(Color.argb(mSett.header_color.a, mSett.header_color.r, mSett.header_color.g, mSett.header_color.b));

        for (int y = 0; y < Rows; y++) {
            float vy = ty + y * cellSize;
            for (int x = 0; x < Colls; x++) {
                float vx = tx + x * cellSize;
                float half = borderWidth / 2.0F;
                // Tiles 1 and 3 get a header-coloured fill, and 10 and 30 also get a line across
                // the middle. Tiles 5 and 6 are skipped entirely, border included.
                int tile = TileMatrix[x][y];

                if(tile == 1 || tile == 3) {
                    canvas.drawRect(new RectF(vx + half, vy + half, vx + cellSize - half, vy + cellSize - half), headerPaint);
                } else if(tile == 10 || tile == 30) {
                    // header cell split in two by a line
                    canvas.drawRect(new RectF(vx + half, vy + half, vx + cellSize - half, vy + cellSize - half), headerPaint);
                    // The split line sits half a cell plus half a border below the cell top.
                    float middle = cellSize / 2.0F + vy + half;
                    canvas.drawLine(vx + half, middle, vx + cellSize - half, middle, borderPaint);
                } else if(tile == 5 || tile == 6) {
                    continue;
                }

                if(TileMatrix[x][y] != 1 && TileMatrix[x][y] != 3 && TileMatrix[x][y] != 10 && TileMatrix[x][y] != 30) {
                    // A highlighted cell takes priority over the keyword background colour.
                    if((Grid.mSpecData[x][y] & ScanWordGrid.SPEC_HIGHLIGHT_CELL) != 0)
                        cellPaint.setColor(mSett.spec_cell_color.getColor());
                    else if(Grid.mKeywordChars != null && Grid.mKeywordChars[x] != null && Grid.mKeywordChars[x][y] != null)
                        cellPaint.setColor(mSett.spec_digit_background_color.getColor());
                    else
                        cellPaint.setColor(mSett.cell_color.getColor());

                    canvas.drawRect(vx + half, vy + half, vx + cellSize - half, vy + cellSize - half, cellPaint);
                }

                // The full-cell border is drawn over header cells as well as plain ones.
                canvas.drawRect(vx, vy, vx + cellSize, vy + cellSize, borderPaint);

                if(header != null && !header.isRecycled() && TileMatrix[x][y] == 7)
                    canvas.drawBitmap(header, new Rect(0, 0, header.getWidth(), header.getHeight()),
                            new RectF(vx + half, vy + half, vx + cellSize - half, vy + cellSize - half), paint);
            }
        }

        // Borders and dividers come after all the fills, so no cell background covers them.
        renderBorders(cellSize, tx, ty, scale, canvas);
        renderDividers(cellSize, tx, ty, scale, canvas, borderPaint);

        // Keyword frames and digits are drawn last so the grid lines do not cover them.
        for (int y = 0; y < Rows; y++) {
            float vy = ty + y * cellSize;
            for (int x = 0; x < Colls; x++) {
                float vx = tx + x * cellSize;
                String[][] keywordChars = Grid.mKeywordChars;

                if(keywordChars != null && keywordChars[x][y] != null) {
                    float right = vx + cellSize - keywordHalf;
                    float bottom = vy + cellSize - keywordHalf;
                    canvas.drawRect(vx + keywordHalf, vy + keywordHalf, right, bottom, keywordPaint);

                    float margin = 5.0F * scale;
                    // The digit's baseline sits in the bottom-right corner, 5*scale inside the
                    // keyword frame.
                    canvas.drawText(Grid.mKeywordChars[x][y], right - margin, bottom - margin, digitPaint);
                }
            }
        }
    }

    private void renderLetters(Paint paint, Canvas canvas, float tx, float ty, float cellSize, float scale) {
		paint.setColor(mSett.text_color.getColor());

		paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1.0F);

		paint.setTypeface(Game.mDefaultCrossFontTypeFace);
		// Letters take 0.6 of the cell height. The baseline is the cell centre plus half the text
		// size minus 4*scale; at cellSize 40 and scale 0.625 that is 20+12-2.5 = 29.5 below the
		// cell top.
		paint.setTextSize(cellSize * 0.6F);

		for (int y = 0; y < Rows; ++y)
			for (int x = 0; x < Colls; ++x)
				if(CharMatrix[x][y] != 0) {
					float vx = tx + x*cellSize + cellSize/2;
					float vy = ty + y*cellSize + cellSize/2 + paint.getTextSize()/2 - 4*scale;

					canvas.drawText("" + CharMatrix[x][y], vx, vy, paint);
				}
    }

    private void renderQuest3(Paint paint, Canvas canvas, float scale, float dx, float dy) {
		float x = 0;
		float y = 0;

		// The clue block is turned off when its position is unset (-1), its size is not positive
		// or it has no columns.
		if(mSett.quest.x == -1 || mSett.quest.y == -1 || mSett.quest.width <= 0 || mSett.quest.height <= 0 || mSett.quest.cols_count < 1)
			return;

		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.LEFT);
		paint.setTextScaleX(1.0F);
		paint.setFakeBoldText(false);
		paint.setTypeface(Typeface.create(mSett.quest.font, Typeface.NORMAL));
		paint.setColor(mSett.quest.color.getColor());
		paint.setSubpixelText(true);
		paint.setLinearText(true);
		paint.setFlags(paint.getFlags() | Paint.LINEAR_TEXT_FLAG);
		paint.setTextSize(mSett.quest.size);

		// Converts the configured page position into canvas space through the page scale and crop
		// offset.
		x = mSett.quest.x * scale - dx;
		y = mSett.quest.y * scale - dy;

		String hor_quest = "";
		String ver_quest = "";

		// Colours become hex strings for the inline "\c<hex>...\c" markup that TextHelper.parse
		// reads; an opaque black ARGB gives "ff000000".
		String delim = Integer.toHexString(mSett.delimiter_color.getColor());
		String colorRegular = Integer.toHexString(mSett.quest.color.getColor());
		String colorFinished = Integer.toHexString(mSett.quest_color_complete.getColor());

		for(ScanItem item : _scanWords) {
			if(item == null || item.Lines == null || item.Lines[0] == null) continue;
			if(item.HX >= 0) continue;//позиционированные по фотографиям вопросы не обрабатываем
			// Each clue becomes its description and answer length in regular or finished colour,
			// such as "Cat (3)", then the delimiter in its own colour, with an optional line
			// break; clues are joined by spaces.
			if(item.Horizontal)
				hor_quest += (hor_quest.equals("")? "" : " ")+
						"\\c" + (!item.IsFixed? colorRegular : colorFinished) + item.Data.description + " (" + (item.Data.word.length()) + ")\\c" +
						"\\c" + delim + mSett.char_delim + "\\c" +
						(mSett.one_clue_per_row? "\\n" : "");
			else
				ver_quest += (ver_quest.equals("")? "" : " ")+
						"\\c" + (!item.IsFixed? colorRegular : colorFinished) + item.Data.description + " (" + (item.Data.word.length()) + ")\\c" +
						"\\c" + delim + mSett.char_delim + "\\c" +
						(mSett.one_clue_per_row? "\\n" : "");
		}

		// Order of the block: horizontal header, horizontal clues, vertical header, vertical
		// clues.
		ArrayList<TextItem> items = new ArrayList();
		items.addAll(TextHelper.parse(mSett.quest_hor_header));
		items.addAll(TextHelper.parse(hor_quest));
		items.addAll(TextHelper.parse(mSett.quest_ver_header));
		items.addAll(TextHelper.parse(ver_quest));

		canvas.save();

		// Scaling around (x, y) lets impose and render work in unscaled page units; restore undoes
		// the scale for later drawing.
		canvas.scale(scale, scale, x, y);

		ArrayList<ImposeItem> imposed = TextHelper.impose(mSett.quest, items, paint);

		TextHelper.render(mSett.quest, imposed, paint, canvas, x, y);

		canvas.restore();
	}
}
