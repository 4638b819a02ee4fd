package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.SudokuElement;
import com.obnevo.puzzlefeedblind.util.Pair;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class SudokuChain extends PageObject {
    private ArrayList<Chain> _chains;
    private final SudokuItem[][] _matrix;
    private final int Colls;
    private final int Rows;
    private final float _w;
    private final float _h;
    private final SudokuElement _settings;
    private final Context _context;
    private final float _tileSize = 64f;
    private SudokuItem _selected = null;
    private final AngleSurfaceView _view;
    public float _dw;
    public float _dh;
    public float _scale;
    private float _mscale;
    public float _dx;
    public float _dy;
    private AngleVector mClickPosition = new AngleVector();
    private int CursorX, CursorY;
    private char[] _chars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public int[] _cursor = new int[]{593, 999, 128, -128};
    public int[] mTextureIV = new int[4];
    private boolean _isWin = false;
    private char _highlightedChar = '\0';
    private Stack<HistoryItem<SudokuItem>> _history = new Stack<>();
    private int _historySeek = -1;

    public SudokuChain(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement e) {
        super(parent, e, false, context);
        _settings = (SudokuElement) e;
        _view = view;
        _context = context;
        Pair p = FormatReader.readSudokuChain(_parent.Magazine._mi.getPuzzlePath(), e.src, _settings);
        _matrix = (SudokuItem[][]) p.A;
        _chains = new ArrayList<Chain>();
        for (int i = 0; i < ((ArrayList) p.B).size(); i++) {
            Chain ch = new Chain();
            ch.items = (ArrayList<Point>) ((ArrayList) p.B).get(i);
            if (_settings.mosaic_colors.length != 0)
                ch.color = _settings.mosaic_colors[i % _settings.mosaic_colors.length];
            else
                ch.color = _settings.border_color;
            _chains.add(ch);
        }
        Colls = _matrix.length;
        Rows = _matrix[0].length;
        _w = Colls * (_tileSize);
        _h = Rows * (_tileSize);
        Load();
        checkWin();
    }

    private void addHist(final SudokuItem l, SudokuItem val) {
        if (_historySeek != -1) {
            while (_historySeek < _history.size())
                _history.pop();
        }
        _history.push(new HistoryItem<SudokuItem>(l, val.clone()));
        _historySeek = _history.size();
        // undo button on, redo button off
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    private boolean contains(char[] row, char c) {
        if (row == null || c == '\0')
            return false;
        for (char cc : row) {
            if (cc == c)
                return true;
        }
        return false;
    }

    private void doClick(final int x, final int y) {
        CursorX = (int) (x / _tileSize);
        CursorY = (int) (y / _tileSize);
        if (CursorX < 0) CursorX = 0;
        if (CursorY < 0) CursorY = 0;
        if (CursorX >= Colls) CursorX = Colls - 1;
        if (CursorY >= Rows) CursorY = Rows - 1;
        _selected = null;
        if (!_matrix[CursorX][CursorY].isTask) {
            _selected = _matrix[CursorX][CursorY];
            if (_selected != null && Game.mKeyboard != null)
                Game.mKeyboard.setCharsSelected(_selected.chars);
        } else {
            if (Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(null);
            }
        }
        _highlightedChar = _matrix[CursorX][CursorY].c;
    }

    private Paint pCell, pCellFill;

    private void renderCells(final Paint p, final Canvas c, final float dx, final float dy, final float size, final float scale) {
        if (pCellFill == null) {
            pCellFill = new Paint();
            pCellFill.setStyle(Style.FILL);
            pCell = new Paint();
            pCell.setStyle(Style.STROKE);
            pCell.setAntiAlias(true);
        }
        pCell.setColor(_settings.cell_border_color.getColor());
        float stroke = (float) Math.floor(_settings.grid_stroke_size * scale);
        if (stroke < 1)
            stroke = 1;
        pCell.setStrokeWidth(stroke);

        Paint border = new Paint();
        border.setStyle(Style.STROKE);
        border.setColor(_settings.border_color.getColor());
        stroke = (float) Math.ceil(_settings.border_stroke_size * scale);
        if (stroke < 1)
            stroke = 1;
        border.setStrokeWidth(stroke);
        pCellFill.setColor(_settings.cell_color.getColor());

        Paint bb = new Paint();
        bb.setStyle(Style.STROKE);
        bb.setColor(_settings.septa_stroke_color.getColor());
        stroke = (float) Math.ceil(_settings.septa_stroke_size * scale);
        if (stroke < 1)
            stroke = 1;
        bb.setStrokeWidth(stroke);
        try {
            for (Chain ch : _chains) {
                for (int i = 0; i < ch.items.size() - 1; i++) {
                    Point p1 = ch.items.get(i);
                    Point p2 = ch.items.get(i + 1);
                    float y1 = (p1.y) * size + dy, x1 = (p1.x) * size + dx;
                    float y2 = (p2.y) * size + dy, x2 = (p2.x) * size + dx;
                    bb.setColor(ch.color.getColor());
                    c.drawLine(x1 + size / 2f, y1 + size / 2f, x2 + size / 2f, y2 + size / 2f, bb);
                }
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage() + ",  " + _settings.src, e);
        }

        for (int j = 0; j < Rows; j++) {
            float y = j * size + dy;
            for (int i = 0; i < Colls; i++) {
                float x = i * size + dx;
                if (_selected != null && _selected.x == i && _selected.y == j) {
                    pCellFill.setColor(_settings.select_color.getColor());
                } else if (_highlightedChar != '\0' && _matrix[i][j].c == _highlightedChar) {
                    pCellFill.setColor(_settings.highlight_color.getColor());
                } else if (_highlightedChar != '\0' && contains(_matrix[i][j].chars, _highlightedChar)) {
                    pCellFill.setColor(_settings.highlight_many_numbers_color.getColor());
                } else
                    pCellFill.setColor(_settings.cell_color.getColor());
                c.drawCircle(x + size / 2f, y + size / 2f, size/2.5F, pCellFill);
            }
        }
        for (Chain ch : _chains) {
            for (Point p1 : ch.items) {
                float y1 = (p1.y) * size + dy, x1 = (p1.x) * size + dx;
                pCell.setColor(ch.color.getColor());
                c.drawCircle(x1 + size / 2f, y1 + size / 2f, size/2.5F, pCell);
            }
        }
    }

    private void renderText(final Paint p, final Canvas c, final float dx, final float dy, final float size, final float scale) {
        p.setLinearText(true);
        p.setStyle(Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Game.mDefaultCrossFontTypeFace);
        float tsize = (int) ((size) / 1.5f);
        for (int j = 0; j < Rows; j++) {
            float y = j * size + dy;
            for (int i = 0; i < Colls; i++) {
                p.setTextSize(tsize);
                if (_matrix[i][j].isTask || isDone()) {
                    p.setColor(_settings.fixed_color.getColor());
                } else {
                    p.setColor(_settings.text_color.getColor());
                }
                if (_matrix[i][j].c == '\0') {
                    p.setFakeBoldText(true);
                    float dd = (float) (size/1.2732395447351628/3.8f);
                    p.setTextSize(dd/1.1f);
                    float width = p.measureText("0");
                    // candidates are laid out in a 3x3 grid inside the cell
                    for (int U = 0; U < _matrix[i][j].chars.length; U++)
                        if (_matrix[i][j].chars[U] != '\0') {
                            int u = U % 3;
                            int v = U / 3;
                            c.drawText("" + _matrix[i][j].chars[U], i * size + dx + dd * (u) +dd*1.4f, j * size + dy + dd * (v)+dd*1.76f, p);
                        }
                } else {
                    p.setFakeBoldText(false);
                    p.getTextBounds("0",0, 1, G.rect);
                    String tx = _matrix[i][j].c + "";
                    c.drawText(tx, i * size + dx + size / 2.0f, y - G.rect.exactCenterY() + size / 2.0f, p);
                }
            }
        }
    }

    private void setTransparent() {
        _settings.fixed_color.setA(0.3f);
        _settings.cell_border_color.setA(0.3f);
        _settings.border_color.setA(0.3f);
        _settings.highlight_color.setA(0.3f);
        _settings.select_color.setA(0.3f);
        _settings.sub_task_color.setA(0.3f);
        _settings.sub_task_line_color.setA(0.3f);
        _settings.text_color.setA(0.3f);
        _settings.septa_stroke_color.setA(0.3f);
        if(_settings.mosaic_colors!=null) {
            for (ElementColor color : _settings.mosaic_colors) {
                color.setA(0.3f);
            }
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < Colls; i++) {
            for (int o = 0; o < Rows; o++) {
                if (_matrix[i][o].isTask || _matrix[i][o].isEmpty())
                    continue;
                sb.append((char) i).append((char) o).append(_matrix[i][o].c);
                short value = 0;
                for (int u = 0; u < _matrix[i][o].chars.length; u++)
                    if (_matrix[i][o].chars[u] != 0)
                        value |= (1 << u);
                sb.append((char) 0).append((char) value);
            }
        }

        ArrayList<String[]> result = new ArrayList<String[]>();
        result.add(new String[]{"save", sb.toString()});
        result.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return result;
    }

    @Override
    public void Load() {
        HashMap<String, String> savedata = CloudSaver.load(_context, _parent.Magazine, this);
        if (savedata == null || savedata.size() == 0)
            return;
        String b = savedata.get("save");
        if (b == null)
            return;
        for (int q = 0; q < b.length(); q += 5) {
            int i = (int) b.charAt(q + 0);
            int o = (int) b.charAt(q + 1);
            _matrix[i][o].c = b.charAt(q + 2);
            int marker = b.charAt(q + 3); // zero
            short value = (short) b.charAt(q + 4);
            for (int u = 0; u < _matrix[i][o].chars.length; u++)
                if ((value & (1 << u)) != 0) {
                    _matrix[i][o].chars[u] = ("" + (u + 1)).charAt(0);
                }
        }
        setDone("1".equals(savedata.get("isDone")), false);
        if (isDone()) {
            setTransparent();
        }
    }

    @Override
    public boolean applyHint() {
        if (!_settings.hasAnswers)
            return false;
        for (int i = 0; i < _matrix[CursorX][CursorY].chars.length; i++) {
            _matrix[CursorX][CursorY].chars[i] = (_chars[i] == _matrix[CursorX][CursorY].answer) ? _chars[i] : '\0';
        }
        _matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
        onChange();
        return true;
    }

    public void checkWin() {
        boolean w = true;
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if (!w)
                    break;
                if (_matrix[i][j].c == '\0') {
                    w = false;
                    continue;
                }
                for (int u = 0; u < Colls; u++) {
                    if (_matrix[u][j].c == _matrix[i][j].c && u != i) {
                        w = false;
                        break;
                    }
                }
                if (!w)
                    break;
                for (int v = 0; v < Rows; v++) {
                    if (_matrix[i][v].c == _matrix[i][j].c && v != j) {
                        w = false;
                        break;
                    }
                }
            }
        }
        for (Chain ch : _chains) {
            for (int i = 0; i < ch.items.size() - 1; i++) {
                for (int j = 0; j < ch.items.size() - 1; j++) {
                    Point p1 = ch.items.get(i);
                    Point p2 = ch.items.get(j);
                    char c1 = _matrix[p1.x][p1.y].c;
                    char c2 = _matrix[p2.x][p2.y].c;
                }
            }
        }

        if (!w || isDone())
            return;
        setDone(true);
        _parent.reloadTexture();
        focused = false;
        _parent.hideKeyboard();
        DBUtil.postScoreResult(_parent.Magazine, this);
        setTransparent();
        int nsudoku = Game.getIntCrypt("n_sud", 0) + 1;
        if (nsudoku == 5)
            Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_novice));
        if (nsudoku == 25)
            Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_amateur));
        if (nsudoku == 100)
            Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_master));
        Game.setIntCrypt("n_sud", nsudoku);
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone()) {
            return;
        }
        super.draw(gl);
    }

    public void ensureCursorVisible() {
        float x0 = CursorX * _scale * _tileSize + _dx;
        float y0 = CursorY * _scale * _tileSize + _dy;
        float dpx = _dx;
        float dpy = _dy;
        float keyboardheight = _parent.ScreenHeight;
        keyboardheight -= ((Game.mKeyboard != null && Game.mKeyboard.isVisible()) ? Game.mKeyboard.getVisibleHeight() : 0);
        if (x0 < 0) {
            dpx = _dx - x0;
        } else {
            if (x0 + _tileSize * _scale > _parent.ScreenWidth)
                dpx = -(x0 + _tileSize * _scale - _parent.ScreenWidth) + _dx;
        }
        if (y0 < 0) {
            dpy = _dy - y0;
        } else {
            if (y0 + _tileSize * _scale > keyboardheight)
                dpy = -(y0 + _tileSize * _scale - keyboardheight) + _dy;
        }
        _parent.moveTo(dpx - (_dx - _parent.Dx), dpy - (_dy - _parent.Dy));
    }

    @Override
    public void step(float dt) {
        super.step(dt);
    }

    @Override
    public boolean hasHelp() {
        return _settings.hasAnswers;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public void resetPuzzle() {
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if (!_matrix[i][j].isTask) {
                    _matrix[i][j].c = '\0';
                    for (int k = 0; k < _matrix[i][j].chars.length; k++)
                        _matrix[i][j].chars[k] = '\0';
                }
            }
        }
        onChange();
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> chars, int modeFlags, int keyCode) {
        if (isDone())
            return false;
        int vk = 0;
        switch (keyCode) {
            case 0:
                return true;
            case KeyboardView.BTN_BACKSPACE: // delete
                vk = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                vk = KeyEvent.KEYCODE_SPACE;
                break;
            case KeyboardView.BTN_UNDO: // undo
                if (_historySeek <= 0)
                    return true;
                _historySeek--;
                HistoryItem<SudokuItem> last = _history.get(_historySeek);
                _matrix[last.last.x][last.last.y].c = last.last.c;
                _matrix[last.last.x][last.last.y].chars = last.last.clone().chars;
                _selected = _matrix[last.last.x][last.last.y];
                ensureCursorVisible();
                onChange();
                if (_historySeek <= 0)
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                return true;
            case KeyboardView.BTN_REDO: // redo
                if (_historySeek < 0 || _historySeek >= _history.size())
                    return true;
                HistoryItem<SudokuItem> n = _history.get(_historySeek);
                _matrix[n.current.x][n.current.y].c = n.current.c;
                _matrix[n.current.x][n.current.y].chars = n.current.clone().chars;
                _selected = _matrix[n.current.x][n.current.y];
                ensureCursorVisible();
                onChange();
                _historySeek++;
                if (_historySeek < 0 || _historySeek >= _history.size())
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                return true;
            case KeyboardView.BTN_SUDOKU_INVERT: // invert candidates
                if (_selected == null)
                    return false;
                if (_selected.c != '\0') {
                    final SudokuItem l = _selected.clone();
                    for (int i = 0; i < _selected.chars.length; i++) {
                        _selected.chars[i] = (_chars[i] == _selected.c) ? '\0' : _chars[i];
                    }
                    _selected.c = '\0';
                    addHist(l, _selected);
                    onChange();
                    return true;
                } else {
                    final SudokuItem l = _selected.clone();
                    int count = 0;
                    char q = '\0';
                    for (int i = 0; i < _selected.chars.length; i++) {
                        if (_selected.chars[i] == '\0') {
                            count++;
                            q = _chars[i];
                            _selected.chars[i] = q;
                        } else
                            _selected.chars[i] = '\0';
                    }
                    _selected.c = (count == 1) ? q : '\0';
                    addHist(l, _selected);
                    onChange();
                    return true;
                }
            case KeyboardView.BTN_SUDOKU_MODE:
                return true;
            case -1:
                break;
            default:
                vk = 0;
        }
        if (_selected == null)
            return false;
        if (vk == KeyEvent.KEYCODE_DEL) {
            final SudokuItem l = _selected.clone();
            _selected.c = '\0';
            for (int i = 0; i < _selected.chars.length; i++)
                _selected.chars[i] = '\0';
            addHist(l, _selected);
            onChange();
            return true;
        }
        final SudokuItem l = _selected.clone();
        char k = new String(new char[]{(char) keyCode}).toUpperCase().toCharArray()[0];
        int v = -1;
        for (int i = 0; i < _chars.length; i++) {
            if (_chars[i] == k) {
                v = i;
                break;
            }
        }
        if (v == -1)
            return true;
        if ((modeFlags & 1) == 1)
            for (int i = 0; i < _selected.chars.length; i++)
                _selected.chars[i] = '\0';
        _selected.chars[v] = (k == _selected.chars[v]) ? '\0' : k;
        int q = 0;
        char w = '\0';
        for (int i = 0; i < _selected.chars.length; i++) {
            if (_selected.chars[i] != '\0') {
                q++;
                w = _selected.chars[i];
            }
        }
        if (q == 1)
            _selected.c = w;
        else
            _selected.c = '\0';
        _highlightedChar = k;
        addHist(l, _selected);
        onChange();
        return true;
    }

    public void onChange() {
        changed();
        ensureCursorVisible();
        checkWin();
        final SudokuItem c = _selected;
        if (c != null) {
            _highlightedChar = c.c;
            if (Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(c.chars);
            }
        }
        _parent.redraw();
    }

    @Override
    public void keyboardSizeChanged(int newHeight) {
        ensureCursorVisible();
    }

    @Override
    public String helpPreviewText() {
        return "";
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isDone())
            return false;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = ev.getX();
                mClickPosition.mY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
            case MotionEvent.ACTION_UP:
                if (_mscale != _scale || mClickPosition.distance(ev.getX(), ev.getY()) >= 20f)
                    break;
                int xx = (int) ((ev.getX() - _dx) / _scale);
                int yy = (int) ((ev.getY() - _dy) / _scale);
                if (xx > 0 && xx < _w && yy > 0 && yy < _h) {
                    _parent.focus(this);
                    if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku)) {
                        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek >= 0 && _historySeek < _history.size());
                    }
                    doClick(xx, yy);
                } else {
                    focused = false;
                }
                break;
            default:
                break;
        }

        return false;
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        PageElement e = Element;
        _dx = pageX + e.x * pageScale;
        _dy = pageY + e.y * pageScale;
        _dw = _w * pageScale;
        _dh = _h * pageScale;
        _scale = Math.min((float) e.height * pageScale / _h, (float) e.width * pageScale / _w);
    }

    @Override
    public void renderTex(Paint p, Canvas c, float tx, float ty, float tw, float th, float pageScale, float cropX, float cropY) {
        float scale = Math.min(th / _h, tw / _w);
        renderCells(p, c, tx, ty, (_tileSize) * scale, scale);
        renderText(p, c, tx, ty, (_tileSize) * scale, scale);
    }
}
