/*
 * Shows an interactive Kakuro grid: it loads cell data and any saved progress, draws the grid onto
 * a canvas, and turns touches and keyboard keys into edits of the selected cell. Every edit is
 * recorded in an undo/redo stack and then goes through onChange, which re-runs checkWin. checkWin
 * highlights wrong runs and, once every clue is met, marks the puzzle done and posts the score.
 * The cell matrix is indexed [column][row]. It is read by rendering, saving, hints and validation
 * alike. The selected cell and the last clicked cursor position are shared between touch handling,
 * key handling and scrolling.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.KakuroElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;
import java.util.concurrent.CopyOnWriteArrayList;

public class Kakuro extends PageObject {
    /**
     * Side of one cell in the grid's own logical units; _w and _h, touch coordinates and page
     * scaling are all measured against it.
     */
    private final float _tileSize = 64;
    private final Context _context;
    /**
     * The three paints are created lazily on the first renderCells call and reused after that;
     * only their colours and stroke widths change per frame.
     */
    private Paint pCell;
    private Paint pCellFill;
    private Paint pBorder;
    private final KakuroElement _settings;
    public float _scale;
    public int[] _cursor = new int[]{688, 23, 16, -16};
    public int[] mTextureIV = new int[4];


    /**
     * The editable cell that key input acts on; it stays null when the last click hit a clue cell
     * or before any click.
     */
    private KakuroItem _selected = null;


    public Kakuro(final AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement e) {
        super(screen, e, false, context);
        _settings = (KakuroElement) e;
        _view = view;
        _context = context;
        _alwaysSmall = Settings.ALWAYS_SMALL_DIGIT;
        try {
            // The matrix is column-major, so its outer length is the column count and the length
            // of its first column is the row count.
            _matrix = DBUtil.readKakuro(_parent.Magazine._mi.getPuzzlePath(), e.id, e.src);
            Colls = _matrix.length;
            Rows = _matrix[0].length;
            _w = Colls * _tileSize;
            _h = Rows * _tileSize;
            // Saved progress is applied before checkWin, so the restored grid is validated and
            // highlighted straight away.
            Load();
            checkWin();
        } catch (Exception ex) {
            DBUtil.postError(ex,_parent.Magazine.id + ", " + e.src);
        }
    }

    /**
     * Undo history with a seek pointer: entries below _historySeek can be undone, and the entry at
     * _historySeek, if any, can be redone; -1 means nothing has been recorded yet.
     */
    private Stack<HistoryItem<KakuroItem>> _history = new Stack<HistoryItem<KakuroItem>>();
    private int _historySeek = -1;
    /**
     * Receives the cell's state before the edit and the live cell after it. The live cell is
     * cloned here so later edits cannot change the stored "after" state.
     */
    private void addHist(KakuroItem o, KakuroItem n) {
        if(_historySeek != -1) {
            // A new edit after some undos discards every redoable entry above the seek point, so
            // redo can never replay an abandoned branch.
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<KakuroItem>(o, n.clone()));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }


    /**
     * Cells painted with the highlight colour; checkWin rebuilds it on each run. addAllAbsent and
     * addIfAbsent keep each point at most once, since Point compares by x and y.
     */
    private final CopyOnWriteArrayList<Point> _highlightedCells = new CopyOnWriteArrayList<Point>();

    private void addHlt(ArrayList<Point> l) {
        _highlightedCells.addAllAbsent(l);
    }

    private int CursorX;
    private int CursorY;
    /**
     * Takes coordinates in the grid's logical units, not screen pixels. For example, with 64-unit
     * tiles the point (130, 70) selects column 2, row 1.
     */
    private void doClick(int x, int y) {
        CursorX = (int)(x / _tileSize);
        CursorY = (int)(y / _tileSize);
        //Perform checking of cursor on table
        CursorX = CursorX < 0 ? 0 : CursorX;
        CursorY = CursorY < 0 ? 0 : CursorY;
        CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
        CursorY = CursorY >= Rows ? Rows - 1 : CursorY;
        _selected = null;
        // Only non-clue cells can be selected; the keyboard's candidate display mirrors the new
        // selection or is cleared for a clue cell.
        if(!_matrix[CursorX][CursorY].isTask){
            _selected = _matrix[CursorX][CursorY];
            if(_selected != null && Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        } else if(Game.mKeyboard != null) {
            Game.mKeyboard.setCharsSelected(null);
        }
    }


    //Model
    private char[] _chars = new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9'};

    //Dimensions
    public float _dw;
    public float _dh;
    public float _dx;
    public float _dy;
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();
    private int Colls;
    private int Rows;
    private float _w;
    private float _h;

    /**
     * Grid cells indexed [column][row]; clue cells have isTask set and carry rowSum and colSum.
     */
    private KakuroItem[][] _matrix;
    private boolean _isWin = false;
    private final AngleSurfaceView _view;
    private final boolean _alwaysSmall;

    /**
     * Draws in three passes so later strokes sit on top: cell fills, then each cell's outline plus
     * the diagonal of a clue cell, then the thick outer frame.
     */
    private void renderCells(Paint p, Canvas c, float x, float y, float tile_size, float viewScale) {
        // The grid stroke is rounded down and the frame rounded up, and both are kept at least one
        // pixel wide so thin lines never vanish at small scales.
        float strokeW = (float) Math.floor(_settings.grid_stroke_size * viewScale);
        strokeW = strokeW < 1 ? 1 : strokeW;
        float borderW = (float) Math.ceil(_settings.border_stroke_size * viewScale);
        borderW = borderW < 1 ? 1 : borderW;
        float borderRad = borderW / 2.f;
        if(pCellFill == null) {
            pCell = new Paint();
            pCell.setColor(_settings.cell_border_color.getColor());
            pCell.setStrokeWidth(strokeW);
            pCell.setStyle(Paint.Style.STROKE);
            pCell.setAntiAlias(true);
            pCellFill = new Paint();
            pCellFill.setStyle(Paint.Style.FILL);
            pBorder = new Paint(pCellFill);
            pBorder.setStyle(Paint.Style.STROKE);
            pBorder.setColor(_settings.border_color.getColor());
            pBorder.setStrokeWidth(borderW);
        }
        pCell.setStrokeWidth(strokeW);
        pBorder.setStrokeWidth(borderW);
        float wx, wy;
        for(int j = 0; j < Rows; j++) {
            wy = y + j * tile_size;
            for(int i = 0; i < Colls; i++) {
                KakuroItem item = _matrix[i][j];
                wx = x + i * tile_size;
                // Fill precedence, last wins: normal cell colour, then clue colour (border colour
                // for a clue cell with no sums), then highlight, then selection. A finished puzzle
                // overrides all of these back to the normal cell colour.
                pCellFill.setColor(_settings.cell_color.getColor());
                if(item.isTask) {
                    if(item.rowSum == 0 && item.colSum == 0) {
                        pCellFill.setColor(_settings.border_color.getColor());
                    } else {
                        pCellFill.setColor(_settings.header_cell_color.getColor());
                    }
                }
                for (Point pt : _highlightedCells) {
                    if(pt.x == i && pt.y == j) {
                        pCellFill.setColor(_settings.highlight_color.getColor());
                    }
                }
                if(_selected != null && _selected.x == i && _selected.y == j) {
                    pCellFill.setColor(_settings.select_color.getColor());
                }
                if(isDone()) {
                    pCellFill.setColor(_settings.cell_color.getColor());
                }
                // The fill is inset by half a stroke on every side so it does not paint over the
                // outlines drawn in the next pass.
                c.drawRect(G.rectf(wx + strokeW / 2.f, wy + strokeW / 2.f, wx + tile_size - strokeW / 2.f, wy + tile_size - strokeW / 2.f), pCellFill);
            }
        }
        RectF cell;
        for(int j = 0; j < Rows; j++) {
            wy = y + j * tile_size;
            for(int i = 0; i < Colls; i++) {
                KakuroItem item = _matrix[i][j];
                wx = x + i * tile_size;
                cell = new RectF(wx, wy, wx + tile_size, wy + tile_size);
                if(item.isTask) {
                    pCell.setColor(_settings.header_border_color.getColor());
                    // Only clue cells that carry at least one sum get the double-width diagonal
                    // that splits the row and column numbers; pure blocking cells keep a plain
                    // outline.
                    if(item.rowSum != 0 || item.colSum != 0) {
                        pCell.setStrokeWidth(2 * strokeW);
                        c.drawLine(cell.left + 2 * strokeW, cell.top + 2 * strokeW, cell.right, cell.bottom, pCell);
                        pCell.setStrokeWidth(strokeW);
                    }
                } else pCell.setColor(_settings.cell_border_color.getColor());
                c.drawRect(cell, pCell);
            }
        }
        for(int j = 0; j < Rows; j++) {
            wy = y + j * tile_size;
            for(int i = 0; i < Colls; i++) {
                wx = x + i * tile_size;
                cell = new RectF(wx, wy, wx + tile_size, wy + tile_size);
                // The frame segments run half a border width past the cell corners so neighbouring
                // segments meet without gaps at the outer corners.
                if(j == 0)  c.drawLine(cell.left - borderRad, cell.top, cell.right + borderRad, cell.top, pBorder);
                if(j == (Rows-1)) c.drawLine(cell.left - borderRad, cell.bottom, cell.right + borderRad, cell.bottom, pBorder);
                if(i == 0) c.drawLine(cell.left, cell.top - borderRad, cell.left,   cell.bottom + borderRad, pBorder);
                if(i == (Colls-1)) c.drawLine(cell.right, cell.top - borderRad, cell.right,  cell.bottom + borderRad, pBorder);
            }
        }
    }

    /**
     * Clue numbers use a third of the tile height: the row sum sits right-aligned near the top
     * edge and the column sum near the bottom-left corner. Cell digits are centred and larger, and
     * fixed starting digits use their own colour.
     */
    private void renderText(Paint p, Canvas c, float x, float y, float tile_size, float viewScale) {
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);
        float sc_offset = 5f * viewScale;
        float wx, wy;
        //render digits
        for(int j = 0; j < Rows; j++) {
            wy = y + j * tile_size;
            for(int i = 0; i < Colls; i++) {
                KakuroItem item = _matrix[i][j];
                wx = x + i * tile_size;
                if(item.isTask) {
                    p.setColor(_settings.header_text_color.getColor());
                    float th = tile_size / 3.f;
                    p.setTextSize(th);
                    if(item.rowSum != 0) {
                        float w = p.measureText(_matrix[i][j].rowSum + "");
                        c.drawText(_matrix[i][j].rowSum + "", wx + tile_size - w - sc_offset, wy + sc_offset / 2.f + th, p);
                    }
                    if(item.colSum != 0) {
                        c.drawText(_matrix[i][j].colSum + "", wx + sc_offset, wy + tile_size - sc_offset * 1.5f, p);
                    }
                }
                if(item.c != '\0') {
                    p.setColor(item.ic != '\0'? _settings.fixed_color.getColor():_settings.text_color.getColor());
                    p.setTextSize((int)(tile_size / 1.3f));
                    float h = p.getTextSize();
                    // Horizontal centring: half the tile minus half the digit's measured width.
                    float w = tile_size / 2.0f - p.measureText(item.c + "") / 2.f;
                    c.drawText(item.c + "", wx + w, wy - (tile_size / 2.0f - h / 1.5f - h), p);
                }
            }
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        StringBuilder str = new StringBuilder();
        char c;
        for(int i = 0; i < Colls; i++) {
            for(int j = 0; j < Rows; j++) {
                if(_matrix[i][j].isTask || _matrix[i][j].isEmpty()) continue;
                c = (char)i;
                // Any '\r' in the output is replaced by char 0x03f5, so the saved text never
                // contains a carriage return; Load maps it back.
                c = c == '\r' ? 0x03f5 : c;
                str.append(c);	//append i
                c = (char)j;
                c = c == '\r' ? 0x03f5 : c;
                str.append(c);	//append j
                c = _matrix[i][j].c;
                c = c == '\r' ? 0x03f5 : c;
                str.append(c);	//append c
                short bits = 0;
                for(int n = 0; n < _matrix[i][j].chars.length; n++) {
                    bits = (short)(_matrix[i][j].chars[n] != '\0' ? bits | (1 << n) : bits);
                }
                c = (char)bits;
                c = c == '\r' ? 0x03f5 : c;
                str.append(c);
            }
        }

        ArrayList<String[]> list = new ArrayList<String[]>();
        list.add(new String[] {"save", str.toString()});
        // The done flag is stored separately so Load can restore finished state without running
        // validation again.
        list.add(new String[] {"isDone", isDone() ? "1" : "0"});
        return list;
    }

    @Override
    public void Load() {
        try {
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if(data == null || data.size() == 0) return;
            String text = data.get("save");
            if(text == null) return;
            char i, j;
            short sBits;
            for(int n = 0; n < text.length(); n += 4) {
                i = text.charAt(n);
                j = text.charAt(n + 1);
                i = i == 0x03f5 ? '\r' : i;
                j = j == 0x03f5 ? '\r' : j;
                _matrix[i][j].c = text.charAt(n + 2);
                _matrix[i][j].c = _matrix[i][j].c == 0x03f5 ? '\r' : _matrix[i][j].c;
                sBits = text.charAt(n + 3) == 0x03f5 ? (short) '\r' : (short)text.charAt(n + 3);
                for(int d = 0; d < _matrix[i][j].chars.length; d++) {
                    if((sBits & (1 << d)) != 0) {
                        // Bit d restores candidate digit d+1, matching the positions in _chars.
                        _matrix[i][j].chars[d] = ("" + (d + 1)).charAt(0);
                    }
                }
            }
            setDone("1".equals(data.get("isDone")), false);
        } catch (Exception e) {
            DBUtil.postError(e);
        }
    }

    //Interface
    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public boolean hasHelp() {
        // Help is offered only when the grid data includes solutions, judged by whether the
        // top-left cell has an answer.
        return _matrix[0][0].answer != '\0';
    }

    @Override
    public boolean applyHint() {
        // This acts on the cell last clicked, and only when its answer is a digit. The candidates
        // are cleared but for the answer's own, and the answer is set as the digit.
        if(_matrix[CursorX][CursorY].answer > '0') {
            for(int n = 0; n < _matrix[CursorX][CursorY].chars.length; n++) {
                _matrix[CursorX][CursorY].chars[n] = _chars[n] == _matrix[CursorX][CursorY].answer ? _chars[n] : '\0';
            }
            _matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
            onChange();
            return true;
        }
        return false;
    }

    @Override
    public String helpPreviewText() {
        return "";
    }

    /**
     * Rebuilds the highlight set from scratch on every call, so cells fixed since the last check
     * lose their highlight.
     */
    public void checkWin() {
        _highlightedCells.clear();
        boolean isDone = true;
        //check all
        for(int j = 0; j < Rows; j++) {
            for(int i = 0; i < Colls; i++) {
                KakuroItem item = _matrix[i][j];
                if(!item.isTask) continue;
                //check row
                if(item.rowSum != 0) {
                    ArrayList<Point> fc = new ArrayList<Point>();
                    ArrayList<KakuroItem> l = new ArrayList<KakuroItem>();
                    int sum = 0;
                    boolean check = true;
                    // Scans the run to the right of the clue until the next clue cell or the grid
                    // edge, collecting the cells for the duplicate check and summing the filled
                    // digits.
                    for(int n = i + 1; n < Colls; n++) {
                        if(_matrix[n][j].isTask) break;
                        l.add(_matrix[n][j]);
                        if(_matrix[n][j].c == '\0') {
                            check = false;
                            continue;
                        }
                        fc.add(new Point(n, j));
                        sum += Integer.parseInt(_matrix[n][j].c + "");
                    }
                    // A wrong sum is highlighted only when every cell of the run is filled; a
                    // partly filled run just blocks the win. For example, clue 10 with run 3, 4, 2
                    // sums to 9, so all three cells are highlighted.
                    if(item.rowSum != sum) {
                        if(check) {
                            addHlt(fc);
                        }
                        isDone = false;
                    }
                    //duplicate digits check
                    for(int n = 0; n < l.size(); n++) {
                        for(int k = 0; k < l.size(); k++) {
                            if(n != k && l.get(n).c != '\0' && l.get(k).c != '\0' && l.get(n).c == l.get(k).c) {
                                _highlightedCells.addIfAbsent(new Point(l.get(n).x, l.get(n).y));
                                _highlightedCells.addIfAbsent(new Point(l.get(k).x, l.get(k).y));
                                isDone = false;
                            }
                        }
                    }

                }
                //check column
                if(item.colSum != 0) {
                    ArrayList<Point> fc = new ArrayList<Point>();
                    ArrayList<KakuroItem> l = new ArrayList<KakuroItem>();
                    int sum = 0;
                    boolean check = true;
                    // Same checks as for the row, scanning downward from the clue cell.
                    for(int n = j + 1; n < Rows; n++) {
                        if(_matrix[i][n].isTask) break;
                        l.add(_matrix[i][n]);
                        if(_matrix[i][n].c == '\0') {
                            check = false;
                            continue;
                        }
                        fc.add(new Point(i, n));
                        sum += Integer.parseInt(_matrix[i][n].c + "");
                    }
                    if(item.colSum != sum) {
                        if(check) {
                            addHlt(fc);
                        }
                        isDone = false;
                    }
                    //duplicate digits check
                    for(int n = 0; n < l.size(); n++) {
                        for(int k = 0; k < l.size(); k++) {
                            if(n != k && l.get(n).c != '\0' && l.get(k).c != '\0' && l.get(n).c == l.get(k).c) {
                                _highlightedCells.addIfAbsent(new Point(l.get(n).x, l.get(n).y));
                                _highlightedCells.addIfAbsent(new Point(l.get(k).x, l.get(k).y));
                                isDone = false;
                            }
                        }
                    }

                }
            }
        }
        _isWin = isDone;
        // The win actions run only on the transition into done, so repeated checks on a solved
        // grid do not post the score again.
        if(_isWin && !isDone()) {
            setDone(true);
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
        // The error sound plays on every check that leaves at least one cell highlighted, not only
        // when new errors appear.
        if(_highlightedCells.size() > 0 ) _parent._parent_feed.playPool(AngleUI.sound_error);
    }

    /**
     * Common tail of every edit: record the change, scroll the cursor cell into view, revalidate,
     * refresh the keyboard's candidate state, and redraw.
     */
    public void onChange() {
        changed();
        ensureCursorVisible();
        checkWin();
        if(_selected != null && Game.mKeyboard != null) {
            Game.mKeyboard.setCharsSelected(_selected.chars);
        }
        _parent.redraw();
    }

    @Override
    public void resetPuzzle() {
        for(int j = 0; j < Rows; j++) {
            for(int i = 0; i < Colls; i++) {
                KakuroItem item = _matrix[i][j];
                if(!item.isTask) {
                    item.c = item.ic;
                    for(int n = 0; n < item.chars.length; n++) {
                        item.chars[n] = '\0';
                    }
                }
            }
        }
        onChange();
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Maps the element's page position and size to screen space. _scale fits the whole grid
        // inside the element box while keeping its aspect ratio.
        _dx = Element.x*pageScale + pageX;
        _dy = Element.y*pageScale + pageY;
        _dw = _w * pageScale;
        _dh = _h * pageScale;
        _scale = Math.min(Element.height*pageScale / _h, Element.width*pageScale / _w);
    }

    /**
     * Computes the cursor cell's screen rectangle and, when it sticks out, shifts the page by the
     * overshoot. Available height excludes a visible keyboard. For example, a cell 30 px above the
     * screen top gives targetX unchanged and targetY = _dy + 30, so the page moves down 30 px.
     */
    public void ensureCursorVisible() {
        float tile = _scale * _tileSize;
        float coX = CursorX*tile + _dx;
        float coY = CursorY*tile + _dy;
        float h = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        float targetX = _dx;
        float targetY = _dy;
        if(coX < 0) targetX = _dx - coX;
        else if(coX + tile > _parent.ScreenWidth) targetX = _dx - (coX + tile - _parent.ScreenWidth);
        if(coY < 0) targetY = _dy - coY;
        else if(coY + tile > h) targetY = _dy - (coY + tile - h);
        // moveTo takes the parent's offset, so the grid's wanted shift is added to the parent's
        // current Dx and Dy.
        _parent.moveTo(targetX - (_dx - _parent.Dx), targetY - (_dy - _parent.Dy));
    }

    //Events
    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
    }

    @Override
    public void keyboardSizeChanged(int h) {
        ensureCursorVisible();
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> key_sequence, int modeFlags, int keyCode) {
        // A finished puzzle ignores keys. A fixed starting cell accepts only undo and redo, which
        // may act on other cells.
        if(isDone()) return false;
        if(_selected != null && _selected.ic > '\0' && keyCode != KeyboardView.BTN_UNDO && keyCode != KeyboardView.BTN_REDO) return false;
        char keyChar = 0;
        //Process main buttons
        switch (keyCode) {
            case 0:
                return true;
            case KeyboardView.BTN_BACKSPACE: // backspace
                keyChar = (char)KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                keyChar = (char)KeyEvent.KEYCODE_SPACE;
                break;
            case KeyboardView.BTN_UNDO: // undo
                // Undo steps the seek pointer back first and then restores the "before" state of
                // that entry. A clone is used so the history entry's candidate array is never
                // shared with the live cell.
                if(_historySeek <= 0) return true;
                _historySeek--;
                HistoryItem<KakuroItem> undo = _history.get(_historySeek);
                _matrix[undo.last.x][undo.last.y].c = undo.last.c;
                _matrix[undo.last.x][undo.last.y].chars = undo.last.clone().chars;
                _selected = _matrix[undo.last.x][undo.last.y];
                ensureCursorVisible();
                onChange();
                if(_historySeek <= 0) Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                return true;
            case KeyboardView.BTN_REDO: // redo
                // Redo applies the "after" state at the seek pointer and then advances it; the
                // redo button turns off once the pointer reaches the top of the stack.
                if(_historySeek < 0 || _historySeek >= _history.size()) return true;
                HistoryItem<KakuroItem> redo = _history.get(_historySeek);
                _matrix[redo.current.x][redo.current.y].c = redo.current.c;
                _matrix[redo.current.x][redo.current.y].chars = redo.current.clone().chars;
                _selected = _matrix[redo.current.x][redo.current.y];
                ensureCursorVisible();
                onChange();
                _historySeek++;
                if(_historySeek < 0 || _historySeek >= _history.size()) Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                return true;
            case KeyboardView.BTN_SUDOKU_INVERT: // invert candidate digits
                if(_selected == null) return false;
                // With a digit set, the candidates become every other digit and the digit is
                // cleared.
                if(_selected.c != '\0') {
                    KakuroItem itm = _selected.clone();
                    for(int n = 0; n < _selected.chars.length; n++)
                        _selected.chars[n] = _chars[n] != _selected.c? _chars[n]: '\0';
                    _selected.c = '\0';
                    addHist(itm, _selected);
                    onChange();
                    return true;
                } else {
                    // With no digit set, every candidate is toggled; if exactly one remains it
                    // becomes the digit. For example, candidates 1 to 8 invert to just 9, so the
                    // cell shows 9.
                    KakuroItem itm = _selected.clone();
                    char c = '\0';
                    int count = 0;
                    for(int n = 0; n < _selected.chars.length; n++) {
                        if(_selected.chars[n] == '\0') {
                            c = _chars[n];
                            _selected.chars[n] = c;
                            count++;
                        } else {
                            _selected.chars[n] = '\0';
                        }
                    }
                    _selected.c = count == 1? c: '\0';
                    addHist(itm, _selected);
                    onChange();
                }
                return true;
            case KeyboardView.BTN_SUDOKU_MODE:
                return true;
        }
        // Keys below this point edit the selection, so a missing or fixed selection rejects them.
        if (_selected == null || _selected.ic > '\0') return false;
        //Process with TextInput
        if (keyChar == KeyEvent.KEYCODE_DEL) {
            //delete selected
            KakuroItem itm = _selected.clone();
            _selected.c = '\0';
            for(int n = 0; n < _selected.chars.length; n++)
                _selected.chars[n] = '\0';

            addHist(itm, _selected);
            onChange();
            return true;
        } else {
            KakuroItem itm = _selected.clone();
            // The key code is treated as a character and matched against _chars; keys that are not
            // digits are consumed without any change.
            String str = new String(new char[] {(char)keyCode});
            str = str.toUpperCase();
            char c = str.toCharArray()[0];
            int index = -1;
            for(int n = 0; n < _chars.length; n++) {
                if(_chars[n] == c) {
                    index = n;
                    break;
                }
            }
            if(index == -1) return true;
            // With shift held, the candidates are cleared first, so the key leaves exactly that
            // digit and it becomes the cell's value.
            boolean addChar = (modeFlags & KeyEvent.META_SHIFT_ON) == KeyEvent.META_SHIFT_ON;
            if(addChar) for(int n = 0; n < _selected.chars.length; n++) _selected.chars[n] = '\0';
            // In always-small mode, pressing the digit already shown keeps it as a candidate
            // instead of toggling it off, and the big digit is always cleared.
            if(_alwaysSmall && !addChar && _selected.c == c) {
                _selected.chars[index] = c;
            } else _selected.chars[index] = c == _selected.chars[index]? '\0': c;
            char ch = '\0';
            int count = 0;
            for(int n = 0; n < _selected.chars.length; n++) {
                if(_selected.chars[n] != '\0') {
                    ch = _selected.chars[n];
                    count++;
                }
            }
            if(_alwaysSmall && !addChar) {
                _selected.c = '\0';
            } else _selected.c = count == 1? ch: '\0';
            addHist(itm, _selected);
            onChange();
        }
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isDone()) return false;
        switch(event.getAction()) {
            // The scale at touch-down is stored so a pinch zoom between down and up is not taken
            // as a tap.
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                // A tap is a release within 20 px of the press with no change of scale; the
                // position is then converted from screen pixels to grid units.
                if(_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    int coX, coY;
                    coX = (int)((event.getX() - _dx) / _scale);
                    coY = (int)((event.getY() - _dy) / _scale);
                    if(coX > 0 && coX < _w && coY > 0 && coY < _h) {
                        _parent.focus(this);
                        // The keyboard is shown only when it is hidden or of another type, and its
                        // undo/redo buttons are synced to this grid's history at that point.
                        if(Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku)) {
                            _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                            Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
                            Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO,_historySeek >= 0 && _historySeek < _history.size());
                            Game.mKeyboard.setFlags(1);
                        }
                        doClick(coX, coY);
                    } else focused = false;
                }
                break;
        }
        return false;
    }

    @Override
    public void step(float timeDelta) {
        super.step(timeDelta);
    }

    //Overrides
    @Override
    public void draw(GL10 gl) {
        // A finished puzzle skips drawing entirely.
        if(isDone()) return;
        super.draw(gl);
    }

    @Override
    public void renderTex(Paint p, Canvas c, float x, float y, float dw, float dh, float pageScale, float cropX, float cropY) {
        // The render scale is recomputed from the target size so the grid fits in dw by dh.
        float _viewScale = Math.min(dh / _h, dw / _w);
        float tw = _tileSize*_viewScale;
        renderCells(p, c, x, y, tw, _viewScale);
        renderText(p, c, x, y, tw, _viewScale);
    }
}
