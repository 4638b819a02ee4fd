/*
 * Holds the state and drawing of a crossword or scanword grid placed on a puzzle page, built from
 * a grid that FormatReader reads from the magazine's puzzle path. Per-cell matrices indexed
 * [column][row] record the word slots through each cell, its tile kind, typed letters and which
 * divider sides to stroke, and the render methods paint headers, arrows, borders and dividers from
 * them. Progress is saved as one compact string of word ids and typed words and restored by Load.
 * After input, recalcFinishedWords or setCheckFixed flag solved words, and the first time all
 * words are solved the puzzle is marked done, made transparent and scored.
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
import android.view.accessibility.AccessibilityEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectCrosswordElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Sizes come from Grid, so the constructor must call loadGrid before any matrix is allocated.
 */
public class CrosswordBase extends PageObject {
    /**
     * Per cell, the arrows drawn by renderArrows; a null entry means the cell has no arrows.
     */
    public ArrayList<Arrow>[][] ArrowsMatrix;
    /**
     * Column and row where the single outline of border type 1 starts, in tiles.
     */
    public int brd_l , brd_t;

    /*  Grid Drawing specific */
    public Paint pCell, pCellFill, pHeader;
    private Paint pBorder;
    /**
     * _tileSize is the logical side of one cell; _w and _h are the grid's width and height in
     * those units, before page zoom.
     */
    public final float _w, _h, _tileSize = 64;
    public int Colls, Rows;
    /**
     * Screen-space origin, size and fit factor of the grid, recomputed by updatePageState and read
     * by ensureCursorVisible.
     */
    public float _dx, _dy, _dw, _dh, _scale;

    public int[] _cursor = new int[]{688 /* Layout_size x + Vw_width*/, 23/*y*/, 16/*x_offset*/, 0-16/*y_offset*/};
    public boolean _isTransparent;
    public ArrayList<ScanItem> _scanWords = new ArrayList<>();
    public int CursorY = 0, CursorX = 0, ImageNum = 1;
    public ScanItem _selectedWord, _selectedWordOpposite;

    public int[] mTextureIV = new int[4];

    public ScanWordGrid Grid = null;
    /**
     * FindWordMatrixHor and FindWordMatrixVer hold an index into _scanWords for the across and
     * down slot through each cell, or -1 when there is none; DivisionMatrix holds D_* bits for the
     * sides on which a divider is stroked.
     */
    public int[][] FindWordMatrixHor, FindWordMatrixVer, DivisionMatrix, TileMatrix, TileMatrixFixed;
    public char[][] CharMatrix;
    public final boolean _isHor;
    public final AngleSurfaceView _view;
    /**
     * Bit flags for DivisionMatrix; 15 means all four sides.
     */
    public static final int D_LEFT = 0x01, D_TOP = 0x02, D_RIGHT = 0x04, D_BOTTOM = 0x08;

    /**
     * Shared result array of findWords, overwritten on every call.
     */
    public ScanItem[] mFindRet = new ScanItem[2];
    /**
     * Inner tile size for which header_text_size and font_height_size were last measured;
     * renderText reuses them while it is unchanged.
     */
    private float prev_tile_size;
    private float header_text_size;
    private float font_height_size;
    public PageObjectCrosswordElement mSett;

    /**
     * Example for a 3 by 2 grid: every cell starts at 15, and the top-left cell loses LEFT and TOP
     * and ends at 12 (RIGHT and BOTTOM).
     */
    public CrosswordBase(final AngleSurfaceView view, final Context context, PageScreen parent, PageObjectElement el, boolean loadDone) {
        super(parent , el, loadDone , context);
        mSett = (PageObjectCrosswordElement)el;
        loadGrid();

        // Dividers are drawn when the grid file asks for them or when the element settings turn on
        // estonian_dividers.
        Grid.drawDividers = Grid.drawDividers || mSett.estonian_dividers;
        _view = view;
        Colls = Grid.mCols;
        Rows = Grid.mRows;
        _w = Colls * _tileSize;
        _h = Rows * _tileSize;
        // Set when the grid is taller than it is wide.
        _isHor = _h > _w;
        FindWordMatrixHor = new int[Colls][Rows];
        FindWordMatrixVer = new int[Colls][Rows];
        DivisionMatrix = new int[Colls][Rows];
        for (int i = 0; i < Colls; i++) {
            for (int j = 0; j < Rows; j++) {
                FindWordMatrixHor[i][j] = -1;
                FindWordMatrixVer[i][j] = -1;
                DivisionMatrix[i][j] = 15;
                if (i == 0) {
                    DivisionMatrix[i][j] &= ~D_LEFT;
                }
                if (i == Colls - 1) {
                    DivisionMatrix[i][j] &= ~D_RIGHT;
                }
                if (j == 0) {
                    DivisionMatrix[i][j] &= ~D_TOP;
                }
                if (j == Rows - 1) {
                    DivisionMatrix[i][j] &= ~D_BOTTOM;
                }
            }
        }
        TileMatrix = new int[Colls][Rows];
        CharMatrix = new char[Colls][Rows];
        TileMatrixFixed = new int[Colls][Rows];
        // readInitData writes into CharMatrix, so it must run after the character and tile
        // matrices are allocated.
        readInitData();

        // The bits are trimmed to word boundaries only when dividers are drawn; otherwise every
        // inner cell keeps all four sides.
        if (Grid.drawDividers){
            createDivMatrix();
        }
    }

    /* for estonian SWG */
    private void createDivMatrix() {
        // For each word, sides between its own letters are cleared. Example, a horizontal word at
        // x = 2 of length 3: cells 2 and 3 lose RIGHT, cells 2, 3 and 4 lose LEFT, so inside the
        // word only cell 4 keeps its RIGHT bit and marks where the word ends.
        for (ScanWordContainer sd : Grid.mScanData) {
            int l = sd.word.length();
            if (sd.horizontal) {
                for (int i = sd.x; i < sd.x + l; i++){
                    if (i < sd.x + l - 1)
                        DivisionMatrix[i][sd.y] &= ~D_RIGHT;
                    if (i > 0)
                        DivisionMatrix[i][sd.y] &= ~D_LEFT;
                }
            } else {
                for (int j = sd.y; j < sd.y + l; j++){
                    if (j < sd.y + l - 1)
                        DivisionMatrix[sd.x][j] &= ~D_BOTTOM;
                    if (j > 0)
                        DivisionMatrix[sd.x][j] &= ~D_TOP;
                }
            }
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        // Builds the save record: key "s" with the progress string and key "isDone" with "1" or
        // "0".
        ArrayList<String[]> ra = new ArrayList<>();
        if (!isDone()) {
            String s = "";
            for (ScanItem sci : _scanWords) {
                if (sci != null && sci.Data != null) {
                    sci.Data.word_open = sci.getWord();
                    if (!sci.Data.word_open.trim().isEmpty()) {
                        if (DBUtil.wordNormalize(sci.Data.word_open).equalsIgnoreCase(sci.Data.word)) {
                            s += (char) (sci.Data.id + 1000) + "" + ((char)0xFFFF);
                        } else {
                            s += (char) (sci.Data.id + 1000) + sci.Data.word_open + ((char)0xFFFF);
                        }
                    }
                }
            }
            ra.add(new String[]{"s", s});
        } else {
            // A solved puzzle stores no progress string; Load rebuilds the letters from the
            // answers.
            ra.add(new String[]{"s", null});
        }
        ra.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return ra;
    }

    @Override
    public void Load() {
        try {
            // Missing or empty save data leaves the grid as loaded; any exception while parsing is
            // logged and the rest of the data is skipped.
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if (data == null || data.size() == 0) {
                return;
            }

            setDone("1".equals(data.get("isDone")), false);

            // A solved puzzle shows every answer and switches to the transparent look.
            if (isDone()) {
                for (ScanWordContainer swc : Grid.mScanData) {
                    swc.word_open = "" + swc.word;
                }
                mSett.setTransparent();
                _isTransparent = true;
                if (data.get("s") != null)
                    changed();
            } else {
                String s = data.get("s");
                if (s != null && s.length() > 0) {
                    // Reverses GetSaveData: the first character minus 1000 is the word id, and an
                    // entry of length 1 means the word was correct, so the answer in upper case is
                    // restored. Entries whose id matches no word are ignored.
                    String[] ra = s.split("\uFFFF");
                    for (int i = 0; i < ra.length; i++) {
                        String a = ra[i];
                        int c = a.charAt(0);
                        if (c >= 1000) {
                            c -= 1000;
                        }
                        boolean one = a.length() == 1;
                        for (ScanWordContainer swc : Grid.mScanData) {
                            if (c == swc.id) {
                                if (one) {
                                    swc.word_open = "" + swc.word.toUpperCase();
                                } else {
                                    swc.word_open = a.substring(1, a.length());
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    @Override
    public void keyboardSizeChanged(int size) {
        ensureCursorVisible();
    }

    /**
     * Fills the selected word with its answer, rechecks every word and redraws, and speaks the
     * word when accessibility or text-to-speech is on; returns false when no word is selected.
     */
    @Override
    public boolean applyHint() {
        if (_selectedWord != null) {
            _selectedWord.setChars(_selectedWord.Data.word.toCharArray());
            recalcFinishedWords();
            _parent.reloadTexture();
            if (Settings.isAccessibilityEnabled() || Settings.TTS_ENABLED)
                _parent.speech(_selectedWord.Data.word + ".", null);
            return true;
        }
        return false;
    }

    /**
     * Fills words with their answers in list order and stops two short of the end: with 5 words
     * lims starts at 3 and the loop breaks after the third word. A list of one or two words still
     * gets its first word filled, and an empty list gets none.
     */
    public void autoSolve() {
        int lims = _scanWords.size() - 2;
        for (ScanItem sw : _scanWords) {
            sw.setWordData(sw.Data.word, sw.Data.description);
            if (--lims <= 0) {
                break;
            }
        }
    }

    /**
     * Every cell with a nonzero tile value gets no divider at all, and its four neighbours drop
     * the side facing it, so no line is drawn along the edge of such a cell.
     */
    public void clearDivMatrixByHoles() {
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if (TileMatrix[i][j] != 0) {
                    DivisionMatrix[i][j] = 0;
                    if (i < Colls - 1) {
                        DivisionMatrix[i + 1][j] = DivisionMatrix[i + 1][j] & ~D_LEFT;
                    }
                    if (j < Rows - 1) {
                        DivisionMatrix[i][j + 1] = DivisionMatrix[i][j + 1] & ~D_TOP;
                    }
                    if (i > 0) {
                        DivisionMatrix[i - 1][j] = DivisionMatrix[i - 1][j] & ~D_RIGHT;
                    }
                    if (j > 0) {
                        DivisionMatrix[i][j - 1] = DivisionMatrix[i][j - 1] & ~D_BOTTOM;
                    }
                }
            }
        }
    }

    /**
     * Pans the page so the cursor cell lies inside the screen above the keyboard, if one is
     * visible. Example: with _scale 1.5 a cell is 96 pixels, and a cell starting at cx = -30 needs
     * dx = _dx + 30; the parent is moved by the same 30 pixels from its current Dx. A cell off
     * both edges is aligned to the left or top.
     */
    public void ensureCursorVisible() {
        float scale = _scale * _tileSize;
        float cx = CursorX * scale + _dx, cy = CursorY * scale + _dy;
        float kyh = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        float dx = _dx, dy = _dy;
        if (cx < 0) {
            dx = _dx - cx;
        } else if (cx + scale > _parent.ScreenWidth) {
            dx = _dx - (cx + scale - _parent.ScreenWidth);
        }
        if (cy < 0) {
            dy = _dy - cy;
        } else if (cy + scale > kyh) {
            dy = _dy - (cy + scale - kyh);
        }
        _parent.moveTo(dx - (_dx - _parent.Dx), dy - (_dy - _parent.Dy));
    }

    /**
     * Linear search for the word with the given accessibility item id; null when none matches.
     */
    public ScanItem findItemByID(int ItemID) {
        for (ScanItem sci : _scanWords) {
            if (sci.ItemID == ItemID) {
                return sci;
            }
        }
        return null;
    }

    /**
     * Returns the across word in slot 0 and the down word in slot 1 for cell (x, y), either of
     * them null. The array is mFindRet itself, so a caller must read it before the next call;
     * coordinates outside the grid yield two nulls.
     */
    public ScanItem[] findWords(int x, int y) {
        ScanItem[] ret = mFindRet;
        ret[0] = null;
        ret[1] = null;

        if (x > -1 && x < Colls && y > -1 && y < Rows) {
            ret[0] = FindWordMatrixHor[x][y] != -1 ? _scanWords.get(FindWordMatrixHor[x][y]) : null;
            ret[1] = FindWordMatrixVer[x][y] != -1 ? _scanWords.get(FindWordMatrixVer[x][y]) : null;
        } else {
            System.out.println();
        }
        return ret;
    }

    /**
     * Does nothing unless the JUMP_NEXT_WORD setting is on; any exception, such as having no
     * selected word, is logged.
     */
    public void goToNextEmptyWord() {
        if (!Settings.JUMP_NEXT_WORD){
            return;
        }
        try {
            ScanItem target = null;
            ScanItem[] finded;
            // First choice is an unsolved word crossing the selected one, scanning its cells from
            // the start and preferring the across slot of each cell.
            for (int i = 0; i < _selectedWord.WordLength; i++) {
                finded = findWords(_selectedWord.Horizontal ? _selectedWord.X + i : _selectedWord.X, _selectedWord.Horizontal ? _selectedWord.Y : _selectedWord.Y + i);
                if (finded[0] != _selectedWord && finded[0] != null && !finded[0].IsFixed) {
                    target = finded[0];
                    break;
                } else if (finded[1] != _selectedWord && finded[1] != null && !finded[1].IsFixed) {
                    target = finded[1];
                    break;
                }
            }
            // Otherwise the nearest unsolved word by distance between start cells; d > 0 skips the
            // selected word and any word starting on the same cell, and with <= a later word wins
            // a tie. Words 1000 or more cells away are never chosen.
            if (target == null) {
                double mi = 1000;
                for(ScanItem swf : _scanWords) {
                    double d = Tools.distance(_selectedWord.X, _selectedWord.Y, swf.X, swf.Y);
                    if (d > 0 && d <= mi && !swf.IsFixed) {
                        target = swf;
                        mi = d;
                    }
                }
            }
            if (target != null) {
                _selectedWord = target;
                _selectedWord.setSelected(true);
                // The cursor goes to the first blank letter of the new word, or to its first
                // letter when the word has no blank.
                int chci;
                for (chci = 0; chci < _selectedWord.WordLength; chci++)
                    if (_selectedWord.getWord().charAt(chci) == ' ') break;
                if (chci >= _selectedWord.WordLength) chci = 0;
                CursorX = _selectedWord.Horizontal ? _selectedWord.X + chci : _selectedWord.X;
                CursorY = _selectedWord.Horizontal ? _selectedWord.Y : _selectedWord.Y + chci;
                // Without arrows the tooltip shows the clue only when the cursor sits on a header
                // tile; otherwise the word's clue is shown and accessibility focus moves to it.
                if (mSett.no_arrows){
                    if (isHeader()) {
                        String desc = "";
                        // mFindRet is refreshed for the new cursor cell.
                        findWords(CursorX, CursorY);
                        if (mFindRet[0] != null) {
                            desc = mFindRet[0].getDescription();
                        } else if (mFindRet[1] != null) {
                            desc = mFindRet[1].getDescription();
                        }
                        _parent.showKeyboardTooltip(desc.replace("- ", ""));
                    } else {
                        _parent.showKeyboardTooltip(null);
                    }
                } else {
                    showTTSCompatibleTooltip(_selectedWord);
                    _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(_selectedWord.ItemID, AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    /**
     * True when either word through (x, y) is already solved.
     */
    public boolean isCheckFixed(int x, int y) {
        ScanItem[] swf = findWords(x, y);
        for (ScanItem sw : swf) {
            if (sw != null && sw.IsFixed) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same tile test as isHeaderCell, applied to the cursor cell; the cursor must be inside the
     * grid.
     */
    public boolean isHeader() {
        return TileMatrix[CursorX][CursorY] == 1 || TileMatrix[CursorX][CursorY] == 3
                || TileMatrix[CursorX][CursorY] == 10 || TileMatrix[CursorX][CursorY] == 30;
    }

    public boolean isHeaderCell(int i, int j) {
        return TileMatrix[i][j] == 1 || TileMatrix[i][j] == 3
                || TileMatrix[i][j] == 10 || TileMatrix[i][j] == 30;
    }

    /**
     * Reads this element's grid from the magazine's puzzle file, selected by the element id and
     * source.
     */
    public void loadGrid() {
        String path = _parent.Magazine._mi.getPuzzlePath();
        Grid = FormatReader.readTSCN(path, Element.id, Element.src);
    }

    /**
     * mInitData is indexed [column][row] like CharMatrix; only values above 0x0A are copied as
     * preset letters. Each word's open text is then refreshed from the grid.
     */
    public void readInitData() {
        if (Grid.mInitData != null) {
            for (int i = 0; i < Grid.mInitData[0].length; i++) {
                for (int j = 0; j < Grid.mInitData.length; j++) {
                    if (Grid.mInitData[j][i] > 0x0A) {
                        CharMatrix[j][i] = Grid.mInitData[j][i];
                    }
                }
            }
            for (ScanItem sci : _scanWords) {
                sci.Data.word_open = sci.getWord();
            }
        }
    }

    /**
     * IsFixed compares both texts after DBUtil.wordNormalize and ignoring case. The fix matrices
     * are updated in a second pass so that every flag is current before any of them is applied.
     */
    public void recalcFinishedWords() {
        boolean allFixed = true;
        for (ScanItem sci : _scanWords) {
            sci.IsFixed = DBUtil.wordNormalize(sci.Data.word).equalsIgnoreCase(DBUtil.wordNormalize(sci.getWord()));
            if (!sci.IsFixed) {
                allFixed = false;
            }
        }
        for (ScanItem sci : _scanWords) {
            sci.updateFixMatrix();
        }

        // Reached once per puzzle: the done flag stops a later call from scoring again.
        if (allFixed && !isDone()) {
            setDone(true);
            focused = false;
            mSett.setTransparent();
            _isTransparent = true;
            _parent.reloadTexture();
            changed();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    @Override
    public void release() {
        disposed = true;
    }

    /**
     * Each arrow is a 256 by 256 cell of the shared arrow bitmap at (arr.x, arr.y), drawn into the
     * cell inset by cell_margin on every side. The bitmap is checked before each arrow so drawing
     * stops if it is recycled mid-frame.
     */
    public void renderArrows(Paint mPaint, Canvas mCanvas, float left, float top, float columnWidth, float scale) {
        if (mSett.no_arrows || disposed) return;
        Bitmap bmp = Game.getArrowBitmap(_parent.Magazine, _context);
        if (!bmp.isRecycled()) {
            for (int j = 0; j < Rows; j++) {
                float y = top + j * columnWidth;
                for (int i = 0; i < Colls; i++) {
                    if (ArrowsMatrix[i][j] != null) {
                        float x = left + i * columnWidth;
                        for (Arrow arr : ArrowsMatrix[i][j]) {
                            if (!bmp.isRecycled()) {
                                // aligned arrows of these kinds are shifted up or down within the cell
                                if (arr.align != 0 && (arr.id == 12 || arr.id == 5 || arr.id == 4)) {
                                    // Align 1 lifts the arrow by a quarter cell and align 2 lowers
                                    // it by 0.35 cell; with a cell of 80 pixels that is 20 pixels
                                    // up or 28 down. Other align values for these ids draw
                                    // nothing.
                                    if (arr.align == 1) {
                                        mCanvas.drawBitmap(bmp, new Rect(arr.x, arr.y, arr.x + 256, arr.y + 256),
                                                new RectF(x + mSett.cell_margin,
                                                        y - columnWidth * 0.25f + mSett.cell_margin,
                                                        x + columnWidth - mSett.cell_margin,
                                                        y + columnWidth - columnWidth * 0.25f - mSett.cell_margin), mPaint);
                                    } else if (arr.align == 2) {
                                        mCanvas.drawBitmap(bmp, new Rect(arr.x, arr.y, arr.x + 256, arr.y + 256),
                                                new RectF(x + mSett.cell_margin,
                                                        y + columnWidth * 0.35f + mSett.cell_margin,
                                                        x + columnWidth - mSett.cell_margin,
                                                        y + columnWidth + columnWidth * 0.35f - mSett.cell_margin), mPaint);
                                    }
                                } else {
                                    mCanvas.drawBitmap(bmp, new Rect(arr.x, arr.y, arr.x + 256, arr.y + 256),
                                            new RectF(x + mSett.cell_margin,
                                                    y + mSett.cell_margin,
                                                    x + columnWidth - mSett.cell_margin,
                                                    y + columnWidth - mSett.cell_margin), mPaint);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Border stroke is ceil(border_stroke_size * scale) with a minimum of 1; for example 0.4 at
     * scale 2 gives ceil(0.8) = 1.
     */
    public void renderBorders(float columnWidth, float left, float top, float scale, Canvas mCanvas) {
        if (disposed) return;
        if (pBorder == null) {
            pBorder = new Paint();
            pBorder.setStyle(Paint.Style.STROKE);
        }
        pBorder.setColor(Color.argb(mSett.border_color.a, mSett.border_color.r, mSett.border_color.g, mSett.border_color.b));
        float sw = (float)Math.ceil(mSett.border_stroke_size * scale);
        if (sw < 1) {
            sw = 1;
        }
        pBorder.setStrokeWidth(sw);

        // Type 0 strokes each side of a non-6 tile that faces the grid edge or a tile of value 6,
        // outlining the region those tiles leave out; type 1 strokes a single rectangle from
        // (brd_l, brd_t) to the grid's far corner.
        if (mSett.border_type == 0) {
            float x, y;
            for (int j = 0; j < Rows; j++) {
                y = top + j * columnWidth;
                for (int i = 0; i < Colls; i++) {
                    x = left + i * columnWidth;
                    if (TileMatrix[i][j] == 6) {
                        continue;
                    }
                    if (i == 0 || TileMatrix[i - 1][j] == 6) {
                        mCanvas.drawLine(x, y, x, y + columnWidth, pBorder);
                    }
                    if (i == Colls - 1 || TileMatrix[i + 1][j] == 6) {
                        mCanvas.drawRect(x + columnWidth, y, x + columnWidth, y + columnWidth, pBorder);
                    }
                    if (j == 0 || TileMatrix[i][j - 1] == 6) {
                        mCanvas.drawRect(x, y, x + columnWidth, y, pBorder);
                    }
                    if (j == Rows - 1 || TileMatrix[i][j + 1] == 6) {
                        mCanvas.drawRect(x, y + columnWidth, x + columnWidth, y + columnWidth, pBorder);
                    }
                }
            }
        } else if (mSett.border_type == 1) {
            mCanvas.drawRect(left + brd_l * columnWidth, top + brd_t * columnWidth, left + Colls * columnWidth, top + Rows * columnWidth, pBorder);
        }
    }

    /**
     * Uses divider_color when set, else cell_border_color, and a stroke of at least 4 pixels; each
     * cell strokes the sides whose D_* bits are set.
     */
    public void renderDividers(float columnWidth, float left, float top, float scale, Canvas mCanvas, Paint mPaint) {
        if (disposed) return;
        if (mSett.divider_color != null) {
            mPaint.setColor(mSett.divider_color.getColor());
        } else {
            mPaint.setColor(mSett.cell_border_color.getColor());
        }
        float sw = (float)Math.ceil(mSett.border_stroke_size * scale);
        if (sw < 1) {
            sw = 1;
        }
        if (Grid.drawDividers) {
            mPaint.setStrokeWidth(sw < 4? 4f : sw);
            mPaint.setStyle(Paint.Style.STROKE);
            for (int j = 0; j < Rows; j++) {
                float y = top + j * columnWidth;
                for (int i = 0; i < Colls; i++) {
                    float x = left + i * columnWidth;
                    if ((DivisionMatrix[i][j] & D_LEFT) == D_LEFT) {
                        mCanvas.drawLine(x, y, x, y + columnWidth, mPaint);
                    }
                    if ((DivisionMatrix[i][j] & D_RIGHT) == D_RIGHT) {
                        mCanvas.drawLine(x + columnWidth, y, x + columnWidth, y + columnWidth, mPaint);
                    }
                    if ((DivisionMatrix[i][j] & D_TOP) == D_TOP) {
                        mCanvas.drawLine(x, y, x + columnWidth, y, mPaint);
                    }
                    if ((DivisionMatrix[i][j] & D_BOTTOM) == D_BOTTOM) {
                        mCanvas.drawLine(x, y + columnWidth, x + columnWidth, y + columnWidth, mPaint);
                    }
                }
            }
        }
    }

    /**
     * Draws a word's linked letter in a circle at (x, y). The radius is 64 * cellScale * 0.4, so
     * 25.6 pixels at cellScale 1.
     */
    public void renderLinker(ScanItem swi, Paint mPaint, Canvas mCanvas, float x, float y, float cellScale, float scale) {
        if (disposed) return;

        float cr = 64 * cellScale * .4f;
        float ks = cellScale * scale;
        float lpw = cellScale * 2;
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        mPaint.setAntiAlias(true);
        mPaint.setTextScaleX(1);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.FILL);
        // draw linker
        mPaint.setStrokeWidth(lpw);
        // With scale other than 1 and CharPos 1 or 3, a fixed 30-pixel white circle without
        // outline is drawn at (x + 30, y + 30); renderText passes 0.8, so this branch applies
        // there whenever CharPos is nonzero. Otherwise a white disc with a black outline is
        // centred on (x, y).
        if (scale != 1 && swi.CharPos != 0) {
            if (swi.CharPos == 1) {
                mCanvas.drawCircle(x + 30, y + 30, 30, mPaint);
            } else if (swi.CharPos == 3) {
                mCanvas.drawCircle(x + 30, y + 30, 30, mPaint);
            }
        } else {
            mCanvas.drawCircle(x, y, cr, mPaint);
            mPaint.setColor(Color.BLACK);
            mPaint.setStyle(Paint.Style.STROKE);
            mCanvas.drawCircle(x, y, cr, mPaint);
        }
        // draw letter
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextSize(32 * cellScale);
        String cs = Character.toString(swi.Char);
        float w = mPaint.measureText(cs);
        if (scale != 1 && swi.CharPos != 0) {
            if (swi.CharPos == 1) {
                mCanvas.drawText(cs, x - 21 * ks + w / 2, y + 50 * ks, mPaint);
            } else if (swi.CharPos == 3) {
                mCanvas.drawText(cs, x + 53 * ks + w / 2, y + 80 * ks, mPaint);
            }
        } else {
            // With centred alignment, w / 1.8 below the centre puts the baseline so the letter
            // sits roughly in the middle of the circle.
            mCanvas.drawText(cs, x, y + w / 1.8f, mPaint);
        }
    }

    /**
     * Header text is laid out in tile units: the canvas is scaled by scale around (left, top), so
     * a cell is _tileSize wide here, and it is restored before the linkers are drawn in screen
     * units.
     */
    public void renderText(Paint mPaint, Canvas mCanvas, float left, float top, float columnWidth, float scale) {
        if (disposed) return;
        mPaint.setLinearText(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextScaleX(.7f);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        int f[][] = new int[Colls][Rows];
        mCanvas.save();
        mCanvas.scale(scale, scale, left, top);
        // cell_margin is a percentage of the tile per side; with margin 5 the inner size is 64 -
        // 3.2 * 2 = 57.6.
        float ts = (_tileSize - ((mSett.cell_margin / 100) * _tileSize) * 2);
        // The base size is ts / 5 * text_scale, reduced so that the widest of the first six lines
        // of any word fits ts. It is cached against ts alone, so only a change of ts triggers a
        // new measurement.
        if (prev_tile_size != ts) {
            mPaint.setTextSize(ts / 5f * mSett.text_scale);

            float ml = 0;
            for (ScanItem sci : _scanWords) {
                for (int i = 0; i < sci.Lines.length; i++) {
                    if (i < 6) {
                        float tl = mPaint.measureText(sci.Lines[i]);
                        if (tl > ml) {
                            ml = tl;
                        }
                    } else {
                        break;
                    }
                }
            }
            if (ml > ts) {
                float k = ts / ml;
                mPaint.setTextSize(mPaint.getTextSize() * k);
            }
            header_text_size = mPaint.getTextSize();
            mPaint.getTextBounds("O", 0, 1, G.rect);
            font_height_size = G.rect.bottom - G.rect.top;
            prev_tile_size = ts;
        } else {
            mPaint.setTextSize(header_text_size);
        }
        float x, y, head_y;
        // Words without lines, without a header cell, or with an image header are skipped.
        for (ScanItem sci : _scanWords) {
            if (sci == null || sci.Lines == null || sci.HX == -1 || sci.HY == -1 || sci.ImagePath != null) {
                continue;
            }
            if (sci.Data.specType == 1) {
                mPaint.setColor(mSett.spec_text_color.getColor());
            } else {
                mPaint.setColor(mSett.header_text_color.getColor());
            }
            // Tiles 10 and 30 hold two clues: f counts clues already placed in a cell, so the
            // first gets align 1 (upper half) and the second align 2 (lower half).
            if (TileMatrix[sci.HX][sci.HY] == 10 || TileMatrix[sci.HX][sci.HY] == 30) {
                sci.setTextAlign(f[sci.HX][sci.HY] == 0 ? 1 : 2);
                f[sci.HX][sci.HY]++;
            }
            float h = font_height_size;
            // many lines or a shared cell - tighter lines
            if (sci.Lines.length >= 6 || sci.textAlign != 0) {
                h -= 3;
            }
            // Centres the block of lines on 32, the middle of the tile, plus 4. Example: h = 10
            // and 2 lines give head_y = 26, so baselines fall at 31 and 41 below the cell top.
            head_y = 32 - h * sci.Lines.length / 2 + 4;
            if (sci.textAlign == 1) {
                // first clue of a shared cell - upper half
                head_y = 17.28f - h * sci.Lines.length / 2;
            } else if (sci.textAlign == 2) {
                // second clue of a shared cell - lower half
                head_y = 49.28f - h * sci.Lines.length / 2;
            }

            if (mSett.scan_autoscale != 0) {
                int filled_lines = 0;
                for (int i = 0; i < sci.Lines.length; i++) {
                    if (i < 6) {
                        if (sci.Lines[i] != null && !"".equals(sci.Lines[i])) {
                            filled_lines++;
                        }
                    } else {
                        break;
                    }
                }
                if (filled_lines == 1 && sci.Lines[0].length() <= 3) {
                    mPaint.setTextScaleX(1f);
                } else {
                    mPaint.setTextScaleX(.7f);
                }
                float max_line_x = 0, max_line_y = 0;
                for (int i = 0; i < sci.Lines.length; i++) {
                    if (i < 6) {
                        if (sci.Lines[i] != null && !"".equals(sci.Lines[i])) {
                            max_line_y += mPaint.getTextSize();
                            float w = mPaint.measureText(sci.Lines[i]);
                            if (w > max_line_x) {
                                max_line_x = w;
                            }
                        }
                    } else {
                        break;
                    }
                }
                float old_ts = mPaint.getTextSize();
                float ts_x = _tileSize / max_line_x;
                float ts_y = _tileSize / max_line_y;
                mPaint.setTextSize(Math.min(ts_x, ts_y) * mSett.scan_autoscale * old_ts);
                // Line spacing follows the new size, while head_y stays as computed from the
                // earlier line height.
                h = mPaint.getTextSize();
            }

            mPaint.setColor(sci.Data.specType == 1 ? mSett.spec_text_color.getColor() : mSett.header_text_color.getColor());
            // Tile 3 draws its text in header_color.
            if (TileMatrix[sci.HX][sci.HY] == 3) {
                mPaint.setColor(mSett.header_color.getColor());
            }
            for (int r = 0; r < sci.Lines.length; r++) {
                if (r < 6) {
                    if (sci.Lines[r] != null && !"".equals(sci.Lines[r])) {
                        // Lines are centred horizontally across the header's HW tiles; at most six
                        // lines are drawn.
                        x = left + sci.HX * _tileSize + (sci.HW * _tileSize) / 2;
                        y = top + r * h + head_y + h / 2 + sci.HY * _tileSize;
                        mCanvas.drawText(sci.Lines[r].trim(), x, y, mPaint);
                    }
                } else {
                    break;
                }
            }
        }
        mCanvas.restore();
        // Linkers are drawn at the centre of the header cell, in screen units.
        for (ScanItem swi : _scanWords) {
            if (swi != null && swi.Char > 0 && swi.HX >= 0) {
                x = swi.HX * columnWidth + columnWidth / 2 + left;
                y = swi.HY * columnWidth + columnWidth / 2 + top;
                renderLinker(swi, mPaint, mCanvas, x, y, scale, 0.8f);
            }
        }
    }

    /**
     * A solved puzzle is left untouched. Otherwise the typed letters and fixed tiles are wiped,
     * preset letters restored and every word rechecked.
     */
    @Override
    public void resetPuzzle() {
        if (!isDone()) {
            for (int i = 0; i < Colls; i++) {
                for (int j = 0; j < Rows; j++) {
                    CharMatrix[i][j] = 0;
                    TileMatrixFixed[i][j] = 0;
                }
            }
            readInitData();
            recalcFinishedWords();
            _parent.reloadTexture();
            changed();
        }
    }

    public void setCheckFixed(int x, int y) {
        setCheckFixed(x, y, false);
    }

    /**
     * Numbers clue starts row by row, left to right. A cell where both an across and a down clue
     * start shares one number, and directions hidden by the settings are not registered, so they
     * neither get nor use a number. Each call adds another prefix to the descriptions.
     */
    public void setClueNumbers() {
        ScanWordContainer[][] clueHor = new ScanWordContainer[Colls][Rows];
        ScanWordContainer[][] clueVer = new ScanWordContainer[Colls][Rows];
        for (ScanWordContainer sci : Grid.mScanData) {
            if (sci != null) {
                if (sci.horizontal) {
                    if (!mSett.hide_horizontal_numbers) {
                        clueHor[sci.x][sci.y] = sci;
                    }
                } else {
                    if (!mSett.hide_vertical_numbers) {
                        clueVer[sci.x][sci.y] = sci;
                    }
                }
            }
        }
        int k = 1;
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                // An empty description gets no prefix but its cell still uses up a number.
                if (clueHor[i][j] != null && clueHor[i][j].description.length() > 0) {
                    clueHor[i][j].description = "\\b" + k + ".\\b\\s" + clueHor[i][j].description;
                }
                if (clueVer[i][j] != null && clueVer[i][j].description.length() > 0) {
                    clueVer[i][j].description = "\\b" + k + ".\\b\\s" + clueVer[i][j].description;
                }
                if (clueHor[i][j] != null || clueVer[i][j] != null) {
                    k++;
                }
            }
        }
    }

    public void showTTSCompatibleTooltip(ScanItem sci) {
        _parent.showKeyboardTooltip(sci.getDescription().replace("- ", ""));
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Maps the element's page position and size into screen space at zoom pageScale.
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        _dw = _w * pageScale;
        _dh = _h * pageScale;
        // _scale fits the whole grid inside the element box. Example: a 640 by 480 element at
        // pageScale 1 and a 10 by 8 grid of 640 by 512 give min(480 / 512, 640 / 640) = 0.9375.
        float s1 = Element.height * pageScale / _h;
        float s2 = Element.width * pageScale / _w;
        _scale = Math.min(s1, s2);
    }

    /**
     * Rechecks only the words through (x, y) via checkFinished, redrawing when asked and a word
     * reports true. It then reads every word's IsFixed and, the first time all are set, finishes
     * the puzzle like recalcFinishedWords and also hides the keyboard.
     */
    public void setCheckFixed(int x, int y, boolean reloadTexture) {
        ScanItem[] swf = findWords(x, y);
        for (ScanItem sw : swf) {
            if (sw != null && sw.checkFinished() && reloadTexture) {
                _parent.reloadTexture();
            }
        }
        boolean allFixed = true;
        for (ScanItem sci : _scanWords) {
            if (!sci.IsFixed) {
                allFixed = false;
            }
        }

        if (allFixed && !isDone()) {
            setDone(true);
            focused = false;
            mSett.setTransparent();
            _isTransparent = true;
            _parent.hideKeyboard();
            changed();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public int getExtendedSettingsLayoutId() {
        return R.layout.settings_crossword;
    }
}
