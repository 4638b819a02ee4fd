/*
 * Runs a crossword whose row 0 and column 0 are a numbered border, with the clues grouped under
 * those row and column numbers. A tap is turned into a grid cell and a selected word in doClick.
 * Typed input, from key events, on-screen keyboard buttons or a list of candidate words, is
 * written into CharMatrix along the selected word by keyPress. The grid is drawn twice: once
 * through GL in draw (tinted cells, the cursor and letter glyphs) and once onto a Canvas in
 * renderTex (cells, numbers, clues, and the solution when done). TileMatrix, CharMatrix,
 * CursorX/CursorY and _selectedWord are shared by all these paths. The constructor reads
 * Grid.mScanData, so Grid must already hold records when it runs.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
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
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.TextItem;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;

/**
 * Cells are addressed as TileMatrix[column][row] and CharMatrix[column][row] throughout; only
 * tiles with value 0 or 2 are treated as playable by taps and Canvas cell drawing.
 */
public class FrenchCrossword extends CrosswordBase {

    public FrenchCrossword(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(view, context, parent, element, true);

        for (int i = 0; i < Colls; i++) {
            for (int j = 0; j < Rows; j++) {
                // Cells in column 0 or row 0 become 7 and all others 6; with Colls = 3 and Rows =
                // 3 that gives five 7s and four 6s.
                TileMatrix[i][j] = (i == 0 || j == 0) ? 7 : 6;
            }
        }
        brd_l = 1;
        brd_t = 1;
        int index = 0;
        // One ScanItem is built per record, and index keeps the record's position in mScanData; a
        // null record stops the loop early, so later records get no ScanItem and
        // recalcFinishedWords is not reached.
        for (ScanWordContainer rec : Grid.mScanData) {
            if (rec == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            // The hx/hy pair of every record is reset to -1 before it is wrapped.
            rec.hx = -1;
            rec.hy = -1;
            _scanWords.add(new ScanItem(rec, this, index));
            index++;
        }
        recalcFinishedWords();
    }

    /**
     * x and y are in unscaled grid units of 64 per cell, as produced by onTouchEvent; for example
     * x = 130 gives column 2. Out-of-range values are clamped to the first or last cell rather
     * than rejected.
     */
    private void doClick(int x, int y) {
        int click_cell_x;
        int click_cell_y;
        click_cell_x = (int) (x / 64.0f);
        click_cell_y = (int) (y / 64.0f);
        if (click_cell_x < 0) click_cell_x = 0;
        if (click_cell_y < 0) click_cell_y = 0;
        if (click_cell_x >= Colls) click_cell_x = Colls - 1;
        if (click_cell_y >= Rows) click_cell_y = Rows - 1;
        if (TileMatrix == null) return;
        // Taps on any tile other than 0 or 2 leave the cursor and selection untouched.
        if (TileMatrix[click_cell_x][click_cell_y] != 0 && TileMatrix[click_cell_x][click_cell_y] != 2)
            return;

        // The previous cursor is kept so that a second tap on the same cell can be told apart from
        // a tap on a new cell.
        _prevCursorX = CursorX;
        _prevCursorY = CursorY;

        CursorX = click_cell_x;
        CursorY = click_cell_y;

        // findWords fills mFindRet; index 0 is read as the horizontal word and index 1 as the
        // vertical word through this cell, either of which may be null.
        findWords(CursorX, CursorY);
        ScanItem hWord = mFindRet[0];
        ScanItem vWord = mFindRet[1];

        // The old selection is always cleared first; each branch below sets the highlight again on
        // whichever word ends up selected.
        if (_selectedWord != null) {
            _selectedWord.setSelected(false);
        }

        // A repeat tap on the same cell toggles to the other direction when a word exists there,
        // otherwise the current word stays selected.
        if (_selectedWord != null && (_prevCursorY == CursorY) && (_prevCursorX == CursorX)) {
            // Switching _horizontal and _vertical word
            if (_selectedWord.Horizontal && (vWord != null))
                _selectedWord = vWord;
            else if (!_selectedWord.Horizontal && (hWord != null))
                _selectedWord = hWord;
            else
                _selectedWord = _selectedWord;
            _selectedWord.setSelected(true);
        } else if ((_selectedWord != null) && ((_selectedWord == hWord) || (_selectedWord == vWord)))
            _selectedWord.setSelected(true);
        else {
            // previous selection discarded

            if ((hWord != null) && (vWord != null))
                _selectedWord = mFindRet[0] != null ? mFindRet[0] : mFindRet[1];
            else
                _selectedWord = hWord != null ? hWord : vWord;

            // No word starts at this cell: each word's area is checked, and the last word
            // containing the cursor wins, with the cursor moved to that word's start. Words with iC of 0 or less are ignored.
            if (_selectedWord == null)
                // The cursor might be just inside a word's area
                for (ScanItem word : _scanWords) {
                    // Records with iC of 0 or less have no area and are skipped; the area spans iC
                    // columns from iX and iR rows from iY.
                    if (word.Data.iC > 0)
                        if ((CursorX >= word.Data.iX) && (CursorX < word.Data.iX + word.Data.iC))
                            if ((CursorY >= word.Data.iY) && (CursorY < word.Data.iY + word.Data.iR)) {
                                _selectedWord = word;
                                CursorX = _selectedWord.X;
                                CursorY = _selectedWord.Y;
                            }
                }

            // When no word covers the cell, the cursor has still moved to the tapped cell, but
            // nothing is selected.
            if (_selectedWord == null) return;
            _selectedWord.setSelected(true);
        }
        // fix hidden positions
        if (_selectedWord != null) {
            // Example: a word with X = 3, Y = 1 and HX = 2, HY = 1; a tap resolving to (2,1)
            // leaves the cursor at (3,1).
            if ((CursorX == _selectedWord.HX) && (CursorY == _selectedWord.HY)) {
                // return to real position
                CursorX = _selectedWord.X;
                CursorY = _selectedWord.Y;
            }
        }
    }

    /**
     * Draws in three layers so later ones sit on top: hole fills for 6-tiles, then fill and stroke
     * for playable tiles, then the base class borders and dividers.
     */
    private void renderCells(Paint myPaint, Canvas canvas, float dx, float dy, float scale, float mscale) {
        Paint gridPaint = new Paint();
        gridPaint.setColor(Color.argb(mSett.cell_border_color.a, mSett.cell_border_color.r, mSett.cell_border_color.g, mSett.cell_border_color.b));
        // Stroke width is floored and kept at least 1 pixel; grid_stroke_size 1.5 at mscale 0.5
        // gives 0.75, floored to 0, drawn as 1.
        float stroke = (float) Math.floor(mSett.grid_stroke_size * mscale);
        gridPaint.setStrokeWidth(stroke < 1 ? 1 : stroke);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setAntiAlias(false);
        gridPaint.setStrokeJoin(Paint.Join.MITER);
        Paint holePaint = new Paint();
        holePaint.setStyle(Paint.Style.FILL);
        holePaint.setColor(Color.argb(mSett.hole_color.a, mSett.hole_color.r, mSett.hole_color.g, mSett.hole_color.b));
        Paint boxPaint = new Paint();
        boxPaint.setColor(Color.argb(mSett.cell_color.a, mSett.cell_color.r, mSett.cell_color.g, mSett.cell_color.b));
        boxPaint.setStyle(Paint.Style.FILL);
        int edges;
        for (int j = 0; j < Rows; j++) {
            float linY = dy + j * scale;
            for (int i = 0; i < Colls; i++) {
                float colX = dx + i * scale;
                if (TileMatrix[i][j] == 6) {
                    edges = 0;
                    // Neighbours beyond the grid edge are not counted. A 6-tile with a 0 on its
                    // left, a 6 on its right, a 7 above and the grid edge below scores 2, so it is
                    // filled only when fill_holes_type is 2 or less.
                    if ((i != 0) && (TileMatrix[i - 1][j] != 6))
                        edges++;
                    if ((i != Colls - 1) && (TileMatrix[i + 1][j] != 6))
                        edges++;
                    if ((j != 0) && (TileMatrix[i][j - 1] != 6))
                        edges++;
                    if ((j != Rows - 1) && (TileMatrix[i][j + 1] != 6))
                        edges++;
                    if (edges >= mSett.fill_holes_type)
                        canvas.drawRect(new RectF(colX, linY, colX + scale, linY + scale), holePaint);
                }
            }
        }

        // Render cell background and borders
        for (int j = 0; j < Rows; j++) {
            float linY = dy + j * scale;
            for (int i = 0; i < Colls; i++) {
                float colX = dx + i * scale;
                if ((TileMatrix[i][j] == 0) || (TileMatrix[i][j] == 2))
                    canvas.drawRect(new RectF(colX, linY, colX + scale, linY + scale), boxPaint);
                if ((TileMatrix[i][j] == 0) || (TileMatrix[i][j] == 2))
                    canvas.drawRect(new RectF(colX, linY, colX + scale, linY + scale), gridPaint);
            }

        }
        renderBorders(scale, dx, dy, mscale, canvas);
        renderDividers(scale, dx, dy, mscale, canvas, gridPaint);

    }

    /**
     * Draws each non-empty CharMatrix cell centred in its square at 0.6 of the cell size.
     */
    private void renderLetters(Paint myPaint, Canvas canvas, float dx, float dy, float scale, float mscale) {

        myPaint.setColor(mSett.text_color.getColor());
        myPaint.setLinearText(true);
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setAntiAlias(true);
        myPaint.setTextAlign(Paint.Align.CENTER);
        myPaint.setTextScaleX(1);
        myPaint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float textSize = 0.6f * scale;
        myPaint.setTextSize(textSize);
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                char c = CharMatrix[i][j];
                if (c == 0) continue;
                // The baseline sits half a text height below the cell centre, raised by 4 *
                // mscale; with scale 64, mscale 1, j = 0 and dy = 0: 19.2 + 32 - 4 = 47.2.
                float y = textSize / 2 + (j * scale + scale / 2) + dy - (4f * mscale);
                float x = i * scale + scale / 2 + dx;
                canvas.drawText("" + c, x, y, myPaint);
            }
        }
    }

    /**
     * Builds two markup strings, one for clues grouped by row and one for clues grouped by column,
     * then hands them to TextHelper for layout and drawing inside the quest element's box.
     */
    private void renderQuest(Paint myPaint, Canvas canvas, float mscale, float dx, float dy) {
        TextElement element = mSett.quest;
        // Any unset coordinate or size (-1), or fewer than one column, means no clue block is
        // drawn at all.
        if ((element.x == -1) || (element.y == -1) || (element.width == -1) || (element.height == -1) || (element.cols_count < 1))
            return; // nothing or incorrect definition for quest
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setAntiAlias(true);
        myPaint.setTextAlign(Paint.Align.LEFT);
        myPaint.setTextScaleX(1);
        myPaint.setFakeBoldText(false);
        myPaint.setTypeface(Typeface.create(mSett.quest.font, Typeface.NORMAL));
        myPaint.setColor(mSett.quest.color.getColor());
        myPaint.setSubpixelText(true);
        myPaint.setLinearText(true);
        myPaint.setFlags(myPaint.getFlags() | Paint.LINEAR_TEXT_FLAG);
        myPaint.setTextSize(mSett.quest.size);
        // The quest box is placed relative to the crossword element's own origin (mSett.x,
        // mSett.y), scaled by the page scale passed in as mscale.
        float x = dx + (mSett.quest.x - mSett.x) * mscale;
        float y = dy + (mSett.quest.y - mSett.y) * mscale;
        String fixedColor = Integer.toHexString(mSett.quest.color.getColor());
        String completeColor = Integer.toHexString(mSett.quest_color_complete.getColor());
        String horQuest = "";
        String verQuest = "";
        for (int j = 0; j < Rows; j++) {
            String line = "";
            for (ScanItem item : _scanWords) {
                // Words without a first clue line are left out of the list rather than shown
                // empty.
                if (item == null || item.Lines == null || item.Lines[0] == null) continue;
                if (item.Horizontal && (item.Y == j)) {
                    // Each clue is wrapped in TextHelper colour markup: words whose IsFixed is set
                    // use quest_color_complete, the rest use the quest colour. Each clue ends with
                    // ". ".
                    line = line + "\\c" + (item.IsFixed ? completeColor : fixedColor) + item.Lines[0] + "\\c. ";
                }
            }
            // A row number heading, wrapped in \b markup and followed by \s, is added only for
            // rows that have at least one horizontal clue; the column loop below does the same for
            // vertical clues.
            if (line.length() > 0)
                horQuest += "\\b" + j + ".\\b\\s" + line;
        }
        for (int i = 0; i < Colls; i++) {
            String line = "";
            for (ScanItem item : _scanWords) {
                if (item == null || item.Lines == null || item.Lines[0] == null) continue;
                if (!item.Horizontal && (item.X == i)) {
                    line = line + "\\c" + (item.IsFixed ? completeColor : fixedColor) + item.Lines[0] + "\\c. ";
                }
            }
            if (line.length() > 0)
                verQuest += "\\b" + i + ".\\b\\s" + line;

        }
        // Order of the clue block: horizontal header, horizontal clues, vertical header, vertical
        // clues.
        ArrayList<TextItem> items = new ArrayList<TextItem>();
        items.addAll(TextHelper.parse(mSett.quest_hor_header));
        items.addAll(TextHelper.parse(horQuest));
        items.addAll(TextHelper.parse(mSett.quest_ver_header));
        items.addAll(TextHelper.parse(verQuest));
        // The canvas is scaled around the block's origin so TextHelper lays out in unscaled units;
        // restore keeps that scale from reaching later drawing.
        canvas.save();
        canvas.scale(mscale, mscale, x, y);
        ArrayList<ImposeItem> impose = TextHelper.impose(mSett.quest, items, myPaint);
        TextHelper.render(mSett.quest, impose, myPaint, canvas, x, y);
        canvas.restore();


    }

    @Override
    public void draw(GL10 gl) {

        // Nothing is drawn by GL once the puzzle is done; the finished grid is shown through the
        // Canvas path instead.
        if (isDone()) return;
        float selectedSize = _scale * 64.0f;
        // Cell quads are inset by the stroke width on each side so grid lines stay visible; with
        // _scale 0.5 and grid_stroke_size 1, width is 1, so each 32-pixel cell gets a 30-pixel
        // quad offset by 1.
        float width = mSett.grid_stroke_size * _scale;
        if (width < 1) width = 1;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR); // GL_LINEAR
        for (int j = 0; j < Rows; j++) {
            float linY = j * 64.0f * _scale + _dy;
            for (int i = 0; i < Colls; i++) {
                float colX = i * 64.0f * _scale + _dx;
                // Playable tiles with a positive TileMatrixFixed entry get fixed_color; tile 2
                // gets select_color, but only while focused; every other tile gets no quad.
                if (TileMatrix[i][j] == 0 && TileMatrixFixed[i][j] > 0) {
                    gl.glColor4f(mSett.fixed_color.fr, mSett.fixed_color.fg, mSett.fixed_color.fb, mSett.fixed_color.fa);
                } else if (TileMatrix[i][j] == 2) {
                    if (focused)
                        gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
                    else
                        continue;
                } else
                    continue;
                G.draw(gl, _cursor, colX + width, linY + width, (int) (_scale * 64.0f - width * 2 + 0.5f), (int) (_scale * 64.0f - width * 2 + 0.5f));
            }
        }
        if (focused) {
            // The cursor cell uses select_color with RGB halved and alpha unchanged, drawn after
            // the cell tints so it sits on top of them.
            gl.glColor4f(mSett.select_color.fr / 2, mSett.select_color.fg / 2, mSett.select_color.fb / 2, mSett.select_color.fa);
            float dstx = CursorX * 64.0f * _scale + _dx;
            float dsty = CursorY * 64.0f * _scale + _dy;
            G.draw(gl, _cursor, dstx + width, dsty + width,
                    (float) Math.ceil(_scale * 64.0f - width * 2), (float) Math.ceil(_scale * 64.0f - width * 2));
        }
        AngleFont font;
        // The small font is used whenever cells are narrower than 64 pixels, that is when _scale <
        // 1.
        if (_scale * 64.0f < 64.0f)
            font = Game.crossFontSmall;
        else
            font = Game.crossFont;
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR); // GL_LINEAR
        gl.glColor4f(mSett.text_color.fr, mSett.text_color.fg, mSett.text_color.fb, mSett.text_color.fa);

        // Glyphs are drawn with ONE / ONE_MINUS_SRC_ALPHA blending; the standard SRC_ALPHA mode is
        // set back before super.draw so the base class draws with it.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA); // GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        for (int j = 0; j < Rows; j++) {
            // Glyph tops sit 9 * _scale below the cell top and glyphs are 0.8 of a cell tall.
            float linY = (9 * _scale) + (j * selectedSize + _dy);
            for (int i = 0; i < Colls; i++) {
                char c = CharMatrix[i][j];
                if (c == 0) continue;
                // Glyph width is scaled from font units to cell units, then shrunk by 0.8 and
                // centred; charWidth 32, mHeight 64 and _scale 1 give 25.6, so colX = 32 + i * 64
                // + _dx - 12.8.
                float sizeX = font.charWidth(c) * 64.0f / font.mHeight * _scale * 0.8f;
                float colX = selectedSize / 2 + (i * selectedSize + _dx) - sizeX / 2;
                font.charTextureInt(c, mTextureIV);
                G.draw(gl, mTextureIV, colX, linY, sizeX, selectedSize * 0.8f);
            }
        }

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA); // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        super.draw(gl);
    }

    /**
     * Input comes from up to three sources, applied in order: a candidate word list, then the
     * KeyEvent (whose characters replace any chosen word), then keyCode from the on-screen
     * keyboard. Returns true when the input is consumed.
     */
    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> words, int modeFlags, int keyCode) { // process events concerning keys
        String word = null;
        char[] kc = null;
        if (words != null) {
            if (_selectedWord != null) {
                for (String wrd : words) {
                    // Preference among candidates: a case-insensitive match of the selected word's
                    // answer, then the first candidate of the same length, then the first in the
                    // list.
                    if ((wrd.equalsIgnoreCase(_selectedWord.Data.word))) {
                        word = wrd;
                        break;
                    }
                }
                if (word == null) {
                    for (String wrd : words) {
                        if (wrd.length() != _selectedWord.Data.word.length()) continue;
                        word = wrd;
                        break;
                    }
                }
            }
            if (word == null)
                word = words.get(0);
            // A chosen candidate that fails the word_regexp resource pattern is swallowed by
            // returning true, and nothing is written.
            if (word != null && !word.matches(Game.r.getString(R.string.word_regexp))) return true;
        }

        // Without an event, action stays 1, which equals KeyEvent.ACTION_UP, so button input goes
        // straight to processing.
        int action = 1;
        int key_code = 0;
        int unicode = 0;
        if (event != null) {
            action = event.getAction();
            word = event.getCharacters();
            key_code = event.getKeyCode();
            event.getScanCode();
            unicode = event.getUnicodeChar();
            event.getFlags();
        }
        // buttonCode is -1 for none, 0 to swallow the key, 1 for delete, 2 for space; any other value
        // is taken as the typed char code.
        if (keyCode != -1) {
            switch (keyCode) {
                case 0:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    key_code = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    unicode = 32;
                    key_code = KeyEvent.KEYCODE_SPACE;
                    break;
                default:
                    word = new String(new char[]{(char) keyCode});
            }
        }
        // Key-down events are ignored; input is acted on at key-up.
        if (action == KeyEvent.ACTION_DOWN) return false;
        boolean noWord = word == null;
        if (_selectedWord == null)
            return false;
        // Offsets of the cursor from the word start are taken before any edit and are used both by
        // delete and by the typing loops.
        final int right = CursorX - _selectedWord.X;
        final int down = CursorY - _selectedWord.Y;
        if (key_code == KeyEvent.KEYCODE_DEL) {
            // Delete on a cell that isCheckFixed reports erases nothing; the cursor steps back
            // along the word to the nearest cell that is not check-fixed, or stays put if there is
            // none.
            if (isCheckFixed(CursorX, CursorY)) {
                int i = CursorX, j = CursorY;
                if (_selectedWord.Horizontal)
                    for (; i >= _selectedWord.X; i--)
                        if (!isCheckFixed(i, CursorY)) {
                            CursorX = i;
                            break;
                        }
                if (!_selectedWord.Horizontal)
                    for (; j >= _selectedWord.Y; j--) {
                        if (!isCheckFixed(CursorX, j)) {
                            CursorY = j;
                            break;
                        }
                    }

                return false;
            }
            // Otherwise the cell is emptied and the cursor steps back one cell, unless it is
            // already on the word's first cell.
            CharMatrix[CursorX][CursorY] = 0;
            if (_selectedWord.Horizontal && right > 0) --CursorX;
            if (!_selectedWord.Horizontal && down > 0) --CursorY;
            ensureCursorVisible();
            _selectedWord.checkFinished();
            changed();
            return true;
        }
        // Space becomes a single NUL char, which the typing loop writes as an empty cell; the
        // cursor then stays on that cell because the next-empty search starts there.
        if (key_code == KeyEvent.KEYCODE_SPACE) kc = new char[1];
        if (noWord && Game.isRu())
            kc = keyCodeCorrect(key_code, kc);
        // With no text and no key-derived chars, the event's Unicode char is used; if that is also
        // 0, the key is not handled.
        if (((word == null) || (word.length() == 0)) && (kc == null))
            if (unicode > 0)
                kc = new char[]{(char) unicode};
            else
                return false;
        if (kc == null)
            kc = word.toCharArray();
        char[] crsr = new String(kc).toUpperCase().toCharArray();
        // The finished state before this edit is kept so that vibration, sound and recalculation
        // below happen only when this keypress completes the word.
        int word_complete = _selectedWord.checkFinished() ? 1 : 0;
        // When the whole input fits the word according to match, it is written over the full word
        // at once and crsr is emptied, so the per-letter loops below write nothing.
        if (_selectedWord.match(crsr)) {
            for (int i = 0; i < _selectedWord.WordLength; i++)
                if (_selectedWord.Horizontal)
                    CharMatrix[_selectedWord.X + i][_selectedWord.Y] = crsr[i];
                else
                    CharMatrix[_selectedWord.X][_selectedWord.Y + i] = crsr[i];
            _selectedWord.pointCursor(100);
            crsr = new char[0];
        }
        // Per-letter typing, at most one char per remaining cell from the cursor. Example: a word
        // at X = 2 with length 4, cursor at 2, input "AB" and empty cells: A goes to 2 and the
        // cursor moves to 3, then B goes to 3 and the cursor moves to 4.
        if (_selectedWord.Horizontal && (right < _selectedWord.WordLength))
            for (int i = 0, left = _selectedWord.WordLength - (CursorX - _selectedWord.X); i < left; i++) {
                if (i >= crsr.length) break;
                // On a check-fixed cell nothing is written; the cursor advances only if the typed
                // char equals the letter already there, and never past the word's last cell.
                if (isCheckFixed(CursorX, CursorY)) {
                    if (CharMatrix[CursorX][CursorY] == crsr[i])
                        CursorX += (CursorX == _selectedWord.X + _selectedWord.WordLength - 1) ? 0 : 1;
                    continue;
                }
                CharMatrix[CursorX][CursorY] = crsr[i];
                // setCheckFixed re-checks the words through this cell and may mark the whole
                // puzzle done.
                setCheckFixed(CursorX, CursorY);
                boolean next_x_found = false;
                // The cursor jumps to the first empty cell from its current position to the word's
                // end; if none is found and the next cell is check-fixed, it skips over filled
                // check-fixed cells instead.
                for (int next = CursorX; next < _selectedWord.X + _selectedWord.WordLength; next++)
                    if (CharMatrix[next][CursorY] == 0) {
                        CursorX = next;
                        next_x_found = true;
                        break;
                    }
                if (!next_x_found && isCheckFixed(CursorX + 1, CursorY))
                    for (int next = CursorX + 1; next < _selectedWord.X + _selectedWord.WordLength; next++)
                        if ((CharMatrix[next][CursorY] != '\0') && (isCheckFixed(next, CursorY))) continue;
                        else {
                            CursorX = next;
                            break;
                        }
                if (CursorX < 0) CursorX = 0;
                if (CursorX >= Colls) CursorX = Colls - 1;
            }
        // Vertical counterpart of the loop above, moving CursorY down the word.
        if (!_selectedWord.Horizontal && (down < _selectedWord.WordLength))
            for (int i = 0, left = _selectedWord.WordLength - (CursorY - _selectedWord.Y); i < left; i++) {
                if (i >= crsr.length) break;
                if (isCheckFixed(CursorX, CursorY)) {
                    if (CharMatrix[CursorX][CursorY] == crsr[i])
                        CursorY += (CursorY == _selectedWord.Y + _selectedWord.WordLength - 1) ? 0 : 1;
                    continue;
                }
                CharMatrix[CursorX][CursorY] = crsr[i];
                setCheckFixed(CursorX, CursorY);
                boolean next_y_found = false;
                for (int next = CursorY; next < _selectedWord.Y + _selectedWord.WordLength; next++)
                    if ((CharMatrix[CursorX][next] == 0)) {
                        CursorY = next;
                        next_y_found = true;
                        break;
                    }
                if (!next_y_found && isCheckFixed(CursorX, CursorY + 1))
                    for (int next = CursorY + 1; next < _selectedWord.Y + _selectedWord.WordLength; next++)
                        if ((CharMatrix[CursorX][next] != '\0') && (isCheckFixed(CursorX, next))) continue;
                        else {
                            CursorY = next;
                            break;
                        }
                if (CursorY < 0) CursorY = 0;
                if (CursorY >= Rows) CursorY = Rows - 1;
            }

        // Whatever the loops did, the cursor ends inside the selected word's span on both axes.
        if (CursorX < _selectedWord.X)
            CursorX = _selectedWord.X;
        else if (CursorX >= _selectedWord.X + _selectedWord.WordLength)
            CursorX = _selectedWord.X + _selectedWord.WordLength - 1;
        if (CursorY < _selectedWord.Y)
            CursorY = _selectedWord.Y;
        else if (CursorY >= _selectedWord.Y + _selectedWord.WordLength)
            CursorY = _selectedWord.Y + _selectedWord.WordLength - 1;

        // Success feedback fires only on the transition from unfinished to finished, and only when
        // the matching Settings flags are on.
        if (word_complete == 0) if (_selectedWord.checkFinished()) {
            if (Settings.SCAN_VIBRO_ON_CORRECT) {
                Game.mVibrator.vibrate(100);
            }
            if (Settings.PLAY_SOUND_ON_CORRECT) {
                _parent._parent_feed.playPool(AngleUI.sound_correct);
            }
            recalcFinishedWords();
        }

        ensureCursorVisible();
        changed();
        return true;
    }
    @Override
    public void loadGrid(){
        // Grid must be filled before Load runs; it is read from the magazine id and the element's
        // id and src.
        Grid = FormatReader.readTCRSFrench(_parent.Magazine.id, Element.id, Element.src);
        Load();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored after the puzzle is done; the method returns false in every case.
        if (isDone()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Scale and position at touch-down are kept so that ACTION_UP counts as a tap only
                // if no zoom happened and the finger moved less than 20 pixels.
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (_mscale != _scale) break;
                if (mClickPosition.distance(event.getX(), event.getY()) >= 20) break;
                // Screen coordinates become unscaled grid units; with _dx = 10, _scale = 0.5 and a
                // tap at X = 80, x = 140, which doClick maps to column 2.
                int x = (int) ((event.getX() - _dx) / _scale);
                int y = (int) ((event.getY() - _dy) / _scale);
                // Taps on or beyond the grid's edge drop the highlight and the focus, but
                // _selectedWord itself stays set.
                if ((x <= 0) || (x >= _w) || (y <= 0) || (y >= _h)) {
                    if (_selectedWord != null) {
                        _selectedWord.setSelected(false);
                    }

                    focused = false;
                } else {
                    // Focus is taken before doClick so the selection drawn in draw is visible
                    // right away.
                    _parent.focus(this);
                    doClick(x, y);
                    if ((Game.mKeyboard != null) && (_selectedWord != null))
                        _parent.showKeyboardTooltip(null);
                    _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                    ensureCursorVisible();
                }
                break;
        }
        return false;
    }

    @Override
    public void renderTex(Paint myPaint, Canvas canvas, float dx, float dy, float sx, float sy, float pageScale, float cropX, float cropY) {
        // The smaller of the two axis ratios is used so the whole grid fits the target; sx = 600,
        // sy = 400 and _w = _h = 640 give 0.625, so cells of 40 pixels.
        float wscale = sy / _h;
        if (sx / _w < wscale) wscale = sx / _w;
        final float scale = wscale * 64.0f;
        renderCells(myPaint, canvas, dx, dy, scale, wscale);
        renderText(myPaint, canvas, dx, dy, scale, wscale);

        // quest
        renderQuest(myPaint, canvas, pageScale, dx, dy);

        // Letters are drawn onto the texture only once the puzzle is done, as the solution.
        if (isDone()) // render solution
            renderLetters(myPaint, canvas, dx, dy, scale, wscale);

    }

    @Override
    public void renderText(Paint myPaint, Canvas canvas, float dx, float dy, float scale, float mscale) {
        // Once done, numbers are drawn faded (alpha 70) so the solution letters stand out.
        myPaint.setColor(isDone() ? Color.argb(70, 0, 0, 0) : Color.BLACK);
        myPaint.setLinearText(true);
        myPaint.setStyle(Paint.Style.FILL);
        myPaint.setAntiAlias(true);
        myPaint.setTextAlign(Paint.Align.LEFT);
        myPaint.setTextScaleX(0.75f);
        myPaint.setTypeface(Typeface.DEFAULT_BOLD);
        myPaint.setFakeBoldText(true);
        float half = scale / 2;
        myPaint.setTextSize((int) half);
        myPaint.setTextAlign(Paint.Align.CENTER);
        // column numbers along the top border
        for (int i = 1; i < Colls; i++) {
            float x = i * scale + half + dx;
            canvas.drawText("" + i, x, dy + scale - scale / 4, myPaint);
        }
        // row numbers along the left border
        myPaint.setTextAlign(Paint.Align.RIGHT);
        for (int j = 1; j < Rows; j++) {
            float bottom = j * scale + dy + scale;
            float quarter = scale / 4;
            // Row numbers are right-aligned at three quarters of the first column's width and sit
            // a quarter cell above each row's bottom.
            canvas.drawText("" + j, scale - quarter + dx, bottom - quarter, myPaint);
        }
    }

    /**
     * The cell's content is not examined here; both words through (i, j) are re-checked, and the
     * texture is reloaded when either reports finished.
     */
    @Override
    public void setCheckFixed(int i, int j) {
        findWords(i, j);
        if (mFindRet[0] != null) if (mFindRet[0].checkFinished()) _parent.reloadTexture();
        if (mFindRet[1] != null) if (mFindRet[1].checkFinished()) _parent.reloadTexture();
        boolean done = true;
        for (ScanItem item : _scanWords)
            if (!item.IsFixed) done = false;
        // The done state, score posting and reload happen once, on the first call where every word
        // has IsFixed set.
        if (done && !isDone()) {
            setDone(true);
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    /**
     * Touch-down position used for the 20-pixel tap tolerance in onTouchEvent.
     */
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Scale at touch-down; a different scale at ACTION_UP means a zoom took place, so no tap is
     * handled.
     */
    private float _mscale;

    @Override
    public void step(float delta) {
        super.step(delta);

    }

    /**
     * Cursor before the latest tap; doClick compares it with the new cursor to toggle between the
     * horizontal and vertical word.
     */
    public int _prevCursorY = 0, _prevCursorX = 0;
}
