package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleBitmapTexture;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.BattleshipsElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.util.Triplet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Battleships extends PageObject {
    private final BattleshipsElement _settings;
    private final float[] _baseAlpha;
    private final AngleSurfaceView _view;
    private final BattleshipsItem[][] _matrix;
    private final ArrayList<int[]> _ships;
    private final int _colls;
    private final int _rows;
    private final Context _context;
    private final float _w;
    private final float _h;
    private final PorterDuffColorFilter ship_color_filter;
    private final PorterDuffColorFilter task_ship_color_filter;
    private final PorterDuffColorFilter water_color_filter;
    private final PorterDuffColorFilter ship_marked_color_filter;
    private final ArrayList<int[]> _shipsMarked = new ArrayList<>();
    private final HashMap<Integer, Integer> _shipsMarkedCount = new HashMap<>();
    private final float _hintShowTime = 300.0f;
    private final float _errorShowTime = 300.0f;
    public int[] _cursor = new int[]{688, 23, 16, -16};
    private float _pageX;
    private float _pageY;
    private float _pageScale;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;
    private float _scale;
    private float _tileSize = 64;
    private int[] _xQuest;
    private int[] _yQuest;

    private float _hintTime;
    private AngleBitmapTexture _tex;
    private Bitmap _bmp = null;

    private boolean _isWin;

    private boolean _skipClick;
    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();

    private float _errorTime = -1f;
    private Point _errorPoint = new Point(); // Cell that is highlighted while an error is shown
    private Object _sync = new Object();

    private int _selectedKey = KeyboardView.BTN_BATTLESHIPS_SHIP;
    private int _lastSelectedKey = KeyboardView.BTN_BATTLESHIPS_SHIP;

    public PointF finger = new PointF(); //Movable cursor in pixels

    private Stack<HistoryItem<BattleshipsItem>> _history = new Stack<>(); // Our history for undo
    private int _historySeek = -1; // Seek position in history, -1 = last element

    private float SHIP_SPACE = 15.0f;

    public Battleships(
            AngleSurfaceView view,
            Context context,
            PageScreen parent,
            PageObjectElement pe) {
        super(parent, pe, true, context);
        _settings = (BattleshipsElement) pe;
        _baseAlpha = new float[]{_settings.cell_color.fa, _settings.cell_border_color.fa, _settings.header_cell_color.fa, _settings.header_border_color.fa,
                _settings.outer_border_color.fa, _settings.text_color.fa, _settings.header_text_color.fa, _settings.ship_color.fa};
        _view = view;
        _context = context;

        Triplet<BattleshipsItem[][], ArrayList<int[]>, ArrayList<int[]>> res = FormatReader.readBattleships(_parent.Magazine._mi.getPuzzlePath(), pe.src, _settings.sub_type);
        _matrix = res.A; // Our writable matrix

        if (res.B.size() > 0) {
            _xQuest = res.B.get(0);
            _yQuest = res.B.get(1);
        }

        _ships = res.C; // Ships to place

        _colls = _matrix.length;
        _rows = _matrix[0].length;

        if (_settings.sub_type == PageObjectSubType.sapper) {
            _w = _colls * _tileSize;
            _h = _rows * _tileSize;

        } else {
            _w = _colls * _tileSize + _tileSize;
            _h = _rows * _tileSize + _tileSize;
        }

        ship_color_filter = new PorterDuffColorFilter(_settings.ship_color.getColor(), PorterDuff.Mode.MULTIPLY);
        task_ship_color_filter = new PorterDuffColorFilter(_settings.task_ship_color.getColor(), PorterDuff.Mode.MULTIPLY);
        water_color_filter = new PorterDuffColorFilter(_settings.water_color.getColor(), PorterDuff.Mode.MULTIPLY);
        ship_marked_color_filter = new PorterDuffColorFilter(_settings.ship_marked_color.getColor(), PorterDuff.Mode.MULTIPLY);

        this.Load();
        this.fixShips();
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek >= 0 && _historySeek < _history.size());
    }

    private void addHist(BattleshipsItem last, BattleshipsItem current) {
        if (_historySeek != -1) {
            while (_historySeek < _history.size())
                _history.pop(); //Remove unused future
        }
        _history.push(new HistoryItem<>(last, current));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    private void addShip(int size, int fromX, int fromY, int toX, int toY) {
        int ship_hash = getShipHash(size, fromX, fromY, toX, toY);
        for (int[] s : _shipsMarked) { //skip ships that are already marked
            if (s[1] == ship_hash)
                return;
        }
        _shipsMarked.add(new int[]{size, ship_hash});
    }

    private void checkWin() {
        if (this.isDone()) return;
        for (int i = 0; i < _colls; i++) {
            for (int j = 0; j < _rows; j++) {
                BattleshipsItem item = _matrix[i][j];
                if (item.answer.isShip() && !item.input.isShip() && !item.task.isShip() || !item.answer.isShip() && item.input.isShip()) {
                    return;
                }
            }
        }
        _isWin = true;
        if (!isDone()) {
            this.setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    private void cleanTextures() {
        if (_tex != null) {
            _view.getTextureEngine().deleteTexture(_tex);
            _tex = null;
        }
        if (_bmp != null) {
            _bmp.recycle();
            _bmp = null;
        }
    }

    private void doClick(int x, int y) {
        float SIZE = _tileSize; // Cell size

        //Convertion from px to battleship matrix
        int ci = (int) (x / SIZE);
        int cj = (int) (y / SIZE);

        //Check for click outside of bounds
        if (ci < 0 || cj < 0 || ci >= _colls || cj >= _rows) return;


        finger.set(ci * SIZE, cj * SIZE);
        showGameKeyboard();
        ensureCursorVisible();

        BattleshipsItem item = _matrix[ci][cj];
        if (item.task != BattleshipsItemType.Empty || item.taskInt != -1) return; // User can not modify task cell

        if (_selectedKey == KeyboardView.BTN_HELP) {
            _helpCursorX = ci;
            _helpCursorY = cj;
            _parent.applyHint();
            selectKey(_lastSelectedKey);
            return;
        }

        // Without the game keyboard each click cycles the cell state
        if (!useKeyboard())
            selectKey((_matrix[ci][cj].input.isShip() ? 14 : (_matrix[ci][cj].input == BattleshipsItemType.Water ? 15 : 13)));

        // Key 15 clears the cell
        if (_selectedKey == 15) {
            if (item.input != BattleshipsItemType.Empty) {
                BattleshipsItem last = item.clone();
                item.input = BattleshipsItemType.Empty;
                addHist(last, item.clone());
                this.onChange();
            }
            return;
        }
        // Key 14 marks the cell as water
        if (_selectedKey == 14) {
            if (item.input != BattleshipsItemType.Water) {
                BattleshipsItem last = item.clone();
                item.input = BattleshipsItemType.Water;
                addHist(last, item.clone());
                this.onChange();
            }
            return;
        }

        // Ships can not touch each other, so look at the
        // neighbouring cells: place Water where no ship can
        // continue, otherwise place a Square

        boolean m = false;
        boolean left = false, right = false, top = false, bottom = false;
        for (int i = item.x - 1; i <= item.x + 1; i++)
            for (int j = item.y - 1; j <= item.y + 1; j++) {
                if (i < 0 || i >= _colls || j < 0 || j >= _rows) continue;
                BattleshipsItem bi = _matrix[i][j];
                if (bi.task == BattleshipsItemType.Dot || bi.task == BattleshipsItemType.Island) {
                    m = true;
                    break;
                }
                if (bi.task == BattleshipsItemType.Bottom && (i - item.x != 0 || j - item.y != 1)) {
                    m = true;
                    break;
                }
                if (bi.task == BattleshipsItemType.Top && (i - item.x != 0 || j - item.y != -1)) {
                    m = true;
                    break;
                }
                if (bi.task == BattleshipsItemType.Left && (i - item.x != -1 || j - item.y != 0)) {
                    m = true;
                    break;
                }
                if (bi.task == BattleshipsItemType.Right && (i - item.x != 1 || j - item.y != 0)) {
                    m = true;
                    break;
                }
                if (bi.task != BattleshipsItemType.Bottom && bi.task != BattleshipsItemType.Top && bi.task != BattleshipsItemType.Left && bi.task != BattleshipsItemType.Right && bi.task != BattleshipsItemType.Square && (bi.input == BattleshipsItemType.Empty || bi.input == BattleshipsItemType.Water))
                    continue;
                if (Math.abs(i - item.x) == 1 && Math.abs(j - item.y) == 1) {
                    m = true;
                    break;
                }
                if (i < item.x) //left
                    left = true;
                if (i > item.x) //right
                    right = true;
                if (j < item.y) //top
                    top = true;
                if (j > item.y) //bottom
                    bottom = true;
            }

        if ((right || left) && (top || bottom))
            m = true;

        BattleshipsItem last = item.clone();
        if (m) {
            if (item.input != BattleshipsItemType.Water) {
                item.input = BattleshipsItemType.Water;
                addHist(last, item.clone());
                this.onChange();
            }
            return;
        }
        if (!item.input.isShip()) { //put square on input place
            item.input = BattleshipsItemType.Square;
            addHist(last, item.clone());
            this.onChange();
        }
    }

    private void drawItemCanvas(Canvas c, float cellSize, float x, float y, BattleshipsItemType input, Paint p) {
        if (input == BattleshipsItemType.Empty) return;

        int imageType = 0;

        c.save();
        if (input == BattleshipsItemType.Left)
            imageType = 0;
        else if (input == BattleshipsItemType.Top)
            imageType = 1;
        else if (input == BattleshipsItemType.Right) {
            imageType = 0;
            c.rotate(180, x + cellSize / 2, y + cellSize / 2);
        } else if (input == BattleshipsItemType.Bottom) {
            imageType = 1;
            c.rotate(180, x + cellSize / 2, y + cellSize / 2);
        } else if (input == BattleshipsItemType.Square)
            imageType = 2;
        else if (input == BattleshipsItemType.Dot)
            imageType = 3;
        else if (input == BattleshipsItemType.Water) {
            imageType = 4;
            p.setColorFilter(water_color_filter);
        } else if (input == BattleshipsItemType.Island)
            imageType = 5;
        c.drawBitmap(_bmp,
                G.rect(256 * imageType, 0, 256 + 256 * imageType, 256),
                G.rectf(x, y, x + cellSize, y + cellSize), p);
        c.restore();
    }

    private int getShipHash(int size, int fromX, int fromY, int toX, int toY) {
        return (size * 100000 + toY * 10000 + toX * 1000 + fromY * 100 + fromX);
    }

    private void finShipX(ArrayList<Integer> res, int y) { //Completes a horizontal ship
        if (res.size() == 1) {
            if (_matrix[res.get(0)][y].task == BattleshipsItemType.Empty)
                _matrix[res.get(0)][y].input = BattleshipsItemType.Dot;
        } else if (res.size() > 1) {
            for (int i = 0; i < res.size(); i++) {
                if (i == 0) {
                    if (_matrix[res.get(i)][y].task == BattleshipsItemType.Empty)
                        _matrix[res.get(i)][y].input = BattleshipsItemType.Left;
                } else if (i == res.size() - 1) {
                    if (_matrix[res.get(i)][y].task == BattleshipsItemType.Empty)
                        _matrix[res.get(i)][y].input = BattleshipsItemType.Right;
                } else if (_matrix[res.get(i)][y].task == BattleshipsItemType.Empty)
                    _matrix[res.get(i)][y].input = BattleshipsItemType.Square;
            }
        }
        if (res.size() > 0) {
            if (res.size() == 1) {
                if (!(_matrix[res.get(0)][y].input == BattleshipsItemType.Dot || _matrix[res.get(0)][y].task == BattleshipsItemType.Dot))
                    res.clear();
                else {
                    addShip(res.size(), res.get(0), y, res.get(0), y);
                }
            } else if (res.size() > 1) {
                boolean modifer1 = (_matrix[res.get(0)][y].input == BattleshipsItemType.Left || _matrix[res.get(0)][y].task == BattleshipsItemType.Left);
                boolean modifer2 = (_matrix[res.get(res.size() - 1)][y].input == BattleshipsItemType.Right || _matrix[res.get(res.size() - 1)][y].task == BattleshipsItemType.Right);
                if (modifer1 && modifer2) {
                    addShip(res.size(), res.get(0), y, res.get(res.size() - 1), y);
                }
            }
        }
        res.clear();
    }

    private void finShipY(ArrayList<Integer> res, int x) { //Completes a vertical ship
        if (res.size() == 1) {
            if (_matrix[x][res.get(0)].task == BattleshipsItemType.Empty)
                _matrix[x][res.get(0)].input = BattleshipsItemType.Dot;
        } else if (res.size() > 1) {
            for (int i = 0; i < res.size(); i++) {
                if (i == 0) {
                    if (_matrix[x][res.get(i)].task == BattleshipsItemType.Empty)
                        _matrix[x][res.get(i)].input = BattleshipsItemType.Top;
                } else if (i == res.size() - 1) {
                    if (_matrix[x][res.get(i)].task == BattleshipsItemType.Empty)
                        _matrix[x][res.get(i)].input = BattleshipsItemType.Bottom;
                } else if (_matrix[x][res.get(i)].task == BattleshipsItemType.Empty)
                    _matrix[x][res.get(i)].input = BattleshipsItemType.Square;
            }
        }
        if (res.size() > 0) {
            if (res.size() == 1) {
                if (!(_matrix[x][res.get(0)].input == BattleshipsItemType.Dot || _matrix[x][res.get(0)].task == BattleshipsItemType.Dot))
                    res.clear();
                else {
                    addShip(res.size(), x, res.get(0), x, res.get(0));
                }
            } else if (res.size() > 1) {
                boolean modifer1 = (_matrix[x][res.get(0)].input == BattleshipsItemType.Top || _matrix[x][res.get(0)].task == BattleshipsItemType.Top);
                boolean modifer2 = (_matrix[x][res.get(res.size() - 1)].input == BattleshipsItemType.Bottom || _matrix[x][res.get(res.size() - 1)].task == BattleshipsItemType.Bottom);
                if (modifer1 && modifer2) {
                    addShip(res.size(), x, res.get(0), x, res.get(res.size() - 1));
                }
            }
        }
        res.clear();
    }

    private void fixShips() { //Rebuilds ship shapes and counts marked ships
        _shipsMarked.clear();
        ArrayList<Integer> res = new ArrayList<>();
        for (int j = 0; j < _rows; j++) {

            finShipX(res, j - 1);
            for (int i = 0; i < _colls; i++) {

                if (_matrix[i][j].task == BattleshipsItemType.Empty && (_matrix[i][j].input == BattleshipsItemType.Empty || _matrix[i][j].input == BattleshipsItemType.Water)) {
                    finShipX(res, j);
                    continue;
                }
                if (j - 1 >= 0 && j - 1 < _rows)
                    if (_matrix[i][j - 1].task != BattleshipsItemType.Empty || _matrix[i][j - 1].input != BattleshipsItemType.Empty && _matrix[i][j - 1].input != BattleshipsItemType.Water) {
                        continue;
                    }
                if (j + 1 >= 0 && j + 1 < _rows)
                    if (_matrix[i][j + 1].task != BattleshipsItemType.Empty || _matrix[i][j + 1].input != BattleshipsItemType.Empty && _matrix[i][j + 1].input != BattleshipsItemType.Water) {
                        continue;
                    }
                res.add(i);
            }
        }
        finShipX(res, _rows - 1);

        for (int i = 0; i < _colls; i++) {
            finShipY(res, i - 1);
            for (int j = 0; j < _rows; j++) {

                if (_matrix[i][j].task == BattleshipsItemType.Empty && (_matrix[i][j].input == BattleshipsItemType.Empty || _matrix[i][j].input == BattleshipsItemType.Water)) {
                    finShipY(res, i);
                    continue;
                }
                if (i - 1 >= 0 && i - 1 < _colls)
                    if (_matrix[i - 1][j].task != BattleshipsItemType.Empty || _matrix[i - 1][j].input != BattleshipsItemType.Empty && _matrix[i - 1][j].input != BattleshipsItemType.Water) {
                        continue;
                    }
                if (i + 1 >= 0 && i + 1 < _colls)
                    if (_matrix[i + 1][j].task != BattleshipsItemType.Empty || _matrix[i + 1][j].input != BattleshipsItemType.Empty && _matrix[i + 1][j].input != BattleshipsItemType.Water) {
                        continue;
                    }
                res.add(j);
            }
        }
        finShipY(res, _colls - 1);
        _shipsMarkedCount.clear();
        for (int[] ship : _shipsMarked) {
            if (_shipsMarkedCount.containsKey(ship[0]))
                _shipsMarkedCount.put(ship[0], _shipsMarkedCount.get(ship[0]) + 1);
            else
                _shipsMarkedCount.put(ship[0], 1);
        }
    }


    private void renderCells(Paint p, Canvas c, float x, float y, float SIZE, float scale) {

        // Draw canvas lays
        Paint p1 = new Paint();
        p1.setStyle(Paint.Style.FILL);
        p1.setColor(_settings.cell_color.getColor());

        for (int j = 0; j < _rows; j++) {
            float yy = y + SIZE * j;
            for (int i = 0; i < _colls; i++) {
                float xx = x + SIZE * i;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), p1);
            }
        }
        if (_settings.sub_type != PageObjectSubType.sapper) {
            // Draw header cells
            Paint pp = new Paint();
            pp.setStyle(Paint.Style.FILL);
            pp.setColor(_settings.header_cell_color.getColor());
            if (isDone())
                pp.setAlpha(IsDoneAlphaValue);
            for (int k = 0; k < _yQuest.length; k++) {
                float yy = y + SIZE * k;
                float xx = x + SIZE * _colls;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), pp);
            }
            for (int k = 0; k < _xQuest.length; k++) {
                float yy = y + SIZE * _rows;
                float xx = x + SIZE * k;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), pp);
            }
        }

        // Draw cell borders
        p1 = new Paint();
        p1.setColor(_settings.cell_border_color.getColor());
        if (isDone())
            p1.setAlpha(IsDoneAlphaValue);
        float scw = (float) Math.floor(_settings.cell_border_width * scale);
        if (scw < 1) scw = 1;
        p1.setStrokeWidth(scw);
        p1.setStyle(Paint.Style.STROKE);
        for (int j = 0; j < _rows; j++) {
            float yy = y + SIZE * j;
            for (int i = 0; i < _colls; i++) {
                float xx = x + SIZE * i;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), p1);
            }
        }

        // Draw header borders
        if (_settings.header_border_width != 0) {
            p1 = new Paint();
            p1.setColor(_settings.header_border_color.getColor());
            if (isDone())
                p1.setAlpha(IsDoneAlphaValue);
            float sh = (float) Math.floor(_settings.header_border_width * scale);
            if (sh < 1) sh = 1;
            p1.setStrokeWidth(sh);
            p1.setStyle(Paint.Style.STROKE);
            for (int k = 0; k < _yQuest.length; k++) {
                float yy = y + SIZE * k;
                float xx = x + SIZE * _colls;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), p1);
            }
            for (int k = 0; k < _xQuest.length; k++) {
                float yy = y + SIZE * _rows;
                float xx = x + SIZE * k;
                c.drawRect(new RectF(xx, yy, xx + SIZE, yy + SIZE), p1);
            }
        }

        // Draw outer_border
        if (_settings.outer_border_width != 0) {
            p1 = new Paint();
            p1.setColor(_settings.outer_border_color.getColor());
            if (isDone())
                p1.setAlpha(IsDoneAlphaValue);
            float sow = (float) Math.floor(_settings.outer_border_width * scale);
            if (sow < 1) sow = 1;
            p1.setStrokeWidth(sow);
            p1.setStyle(Paint.Style.STROKE);
            c.drawLine(x, y, x + (_w) * scale, y, p1);
            c.drawLine(x, y + (_h) * scale, x + (_w) * scale, y + (_h) * scale, p1);
            c.drawLine(x, y, x, y + (_h) * scale, p1);
            c.drawLine(x + (_w) * scale, y, x + (_w) * scale, y + (_h) * scale, p1);
        }
    }

    private void renderImg(Paint p, Canvas c, float x, float y, float SIZE, float scale) {

        // Lazy initialization for bitmap
        if (_bmp == null || _bmp.isRecycled()) {
            try {
                _bmp = _settings.ship_tex != null ? DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath + _parent.Magazine.id + "/" + _settings.ship_tex, false) : null;
                if (_bmp == null)
                    _bmp = DBUtil.readMemoryFriendlyBitmapFromAssets(_context, R.drawable.battle_texture);
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }
        }
        if (_bmp == null) return;

        // Lazy initialization for texture
        if (_tex == null)
            _tex = new AngleBitmapTexture(_parent.mGLSurfaceView.getTextureEngine(), _bmp);

        // Draw all objects
        Paint p1 = new Paint();
        p1.setAntiAlias(true);
        p1.setDither(true);
        p1.setFilterBitmap(true);

        if (isDone()) {
            p1.setAlpha(IsDoneAlphaValue);
        }
        // Draw the grid cells
        for (int j = 0; j < _rows; j++) {
            float yy = y + SIZE * j;
            for (int i = 0; i < _colls; i++) {
                float xx = x + SIZE * i;

                BattleshipsItem item = _matrix[i][j];
                BattleshipsItemType input = item.task;
                if (isDone() && input == BattleshipsItemType.Empty)
                    input = item.answer;

                if (input == BattleshipsItemType.Empty) {
                    p1.setColorFilter(ship_color_filter);
                    drawItemCanvas(c, SIZE, xx, yy, item.input, p1);
                } else {
                    p1.setColorFilter(task_ship_color_filter);
                    drawItemCanvas(c, SIZE, xx, yy, input, p1);
                }
            }
        }
        float q1 = _settings.ships_y * _parent.getScale();
        float q2 = _settings.ships_h * _parent.getScale() + q1;
        float q3 = q2 + _parent.Dy;

        float w1 = _settings.ships_x * _parent.getScale();
        float w2 = _settings.ships_w * _parent.getScale() + w1;
        float w3 = w2 + _parent.Dx;

        // Then draw the ships to place
        if (_settings.ships_y >= 0 && _settings.ships_x >= 0 && _ships != null) {

            float sh = scale * _settings.task_ship_scale; // Scale of drawing tasks
            float ssize = (sh) * _tileSize; // Cell size

            float last_x = 0; // Position counter

            int q = 0;
            for (int i = _ships.size() - 1; i >= 0; i--) {
                int[] ship = _ships.get(i);
                int size = ship[0];
                int count = ship[1];
                if (count > 0) {
                    if (!_settings.task_ship_inline)
                        last_x = 0;
                    for (int j = 0; j < count; j++) {
                        float qx = _settings.ships_x * _parent.getScale() + last_x + _parent.Dx;
                        last_x += size * ssize + SHIP_SPACE * sh;
                        if (qx + size * ssize + SHIP_SPACE * sh > w3) {
                            q++;
                            last_x = 0;
                            qx = _settings.ships_x * _parent.getScale() + _parent.Dx;
                            last_x += size * ssize + SHIP_SPACE * sh;
                        }

                        float qy = q * ssize + q * SHIP_SPACE * sh + _settings.ships_y * _parent.getScale() + _parent.Dy;
                        if (qy > q3)
                            break;

                        Integer key = _shipsMarkedCount.get(size);
                        p1.setColorFilter(isDone() || key != null && j < key ? ship_marked_color_filter : ship_color_filter);
                        for (int k = 0; k < size; k++) {
                            drawItemCanvas(c, ssize, qx + ssize * k, qy, size == 1 ? BattleshipsItemType.Dot : (k == 0 ? BattleshipsItemType.Left : (k == size - 1 ? BattleshipsItemType.Right : BattleshipsItemType.Square)), p1);
                        }
                    }
                    if (!_settings.task_ship_inline) {
                        q++;
                        last_x = 0;
                    }
                }
            }
        }
    }

    private void renderText(Paint p, Canvas c, float x, float y, float SIZE, float scale) {
        // Draw cell text
        p.setLinearText(true);

        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);

        p.setTextSize((int) (SIZE / 1.3f));
        float ty = p.getTextSize();

        if (_settings.sub_type == PageObjectSubType.sapper) {
            p.setColor(_settings.text_color.getColor());
            if (this.isDone())
                p.setAlpha(IsDoneAlphaValue);
            for (int j = 0; j < _rows; j++) {
                float yy = y + SIZE * j;
                for (int i = 0; i < _colls; i++) {
                    float xx = x + SIZE * i;
                    BattleshipsItem item = _matrix[i][j];
                    if (item.taskInt == -1) continue;
                    float off = SIZE / 2 - p.measureText((item.taskInt + ""), 0, (item.taskInt + "").length()) / 2;
                    c.drawText((item.taskInt + ""), xx + off, yy - SIZE / 2 + ty / 1.5f + ty, p);
                }
            }
        } else {
            p.setColor(_settings.header_text_color.getColor());
            if (this.isDone())
                p.setAlpha(IsDoneAlphaValue);
            for (int k = 0; k < _yQuest.length; k++) {
                float yy = y + SIZE * k;
                float xx = x + SIZE * _colls;
                float offx = SIZE / 2 - p.measureText((_yQuest[k] + ""), 0, (_yQuest[k] + "").length()) / 2;
                c.drawText((_yQuest[k] + ""), xx + offx, yy - SIZE / 2 + ty / 1.5f + ty, p);
            }
            for (int k = 0; k < _xQuest.length; k++) {
                float xx = x + SIZE * k;
                float yy = y + SIZE * _rows;

                float offx = SIZE / 2 - p.measureText((_xQuest[k] + ""), 0, (_xQuest[k] + "").length()) / 2;
                c.drawText((_xQuest[k] + ""), xx + offx, yy - SIZE / 2 + ty / 1.5f + ty, p);
            }
        }
    }

    private void selectKey(int ind) {
        // Select new input key
        if (ind == -1) ind = _selectedKey;
        if (_selectedKey != ind)
            _lastSelectedKey = _selectedKey;
        _selectedKey = ind;

        char[] ca;
        if (useKeyboard())
            ca = new char[]{(char) ind};
        else
            ca = new char[]{(char) ind, (char) KeyboardView.BTN_BATTLESHIPS_SWITCH};
        Game.mKeyboard.setCharsSelected(ca);
    }

    private void setTransparent() {
        _settings.cell_color.setA(0.1f);
        _settings.cell_border_color.setA(0.1f);
        _settings.header_cell_color.setA(0.1f);
        _settings.header_border_color.setA(0.1f);
        _settings.outer_border_color.setA(0.1f);
        _settings.text_color.setA(0.1f);
        _settings.header_text_color.setA(0.1f);
        _settings.ship_color.setA(0.1f);
    }

    private boolean setUseKeyboard(boolean b) { // Set new control mode
        Settings.setJapanKeyboard(_parent.mActivity, b);
        return Settings.JAPAN_KEYBOARD;
    }

    private boolean showGameKeyboard() {
        boolean needDraw = false;

        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.battleship)) {
            _parent.showKeyboard(KeyboardView.KeyboardType.battleship, this);
            needDraw = true;
            UpdateHistoryButton();
            selectKey(-1);
        }
        return needDraw;
    }

    private boolean useKeyboard() {
        return Settings.JAPAN_KEYBOARD;
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> res = new ArrayList<>();
        if (!isDone()) {
            StringBuilder sb = new StringBuilder("v1"); // save format version
            for (int i = 0; i < _colls; i++)
                for (int j = 0; j < _rows; j++) {
                    BattleshipsItem ele = _matrix[i][j];
                    if (ele.input != BattleshipsItemType.Empty) {
                        sb.append(ele.x + "," + ele.y + "," + ele.input.getValue() + ";");
                    }
                }
            res.add(new String[]{"s", sb.toString()});
        } else
            res.add(new String[]{"s", null});
        res.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return res;
    }

    @Override
    public void Load() {
        synchronized (_sync) { // Guards against concurrent loads
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if (data == null || data.size() == 0) return;

            this.setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
            if (this.isDone()) {
                setTransparent();
            }

            String s = data.get("s");
            if (s == null) return;
            try {

                if (s.length() > 2) {

                    String[] colls = s.substring(2, s.length()).split(";");
                    for (String coll : colls) {
                        String[] parts = coll.split(",");
                        int x = Integer.parseInt(parts[0]);
                        int y = Integer.parseInt(parts[1]);
                        _matrix[x][y].input = BattleshipsItemType.fromInt(Integer.parseInt(parts[2]));
                    }
                }
            } catch (Exception e) {
                Log.e(Game.TAG, e.getMessage(), e);
            }

            this.fixShips();
            this.checkWin();
            _parent.redraw();
        }
    }

    private int _helpCursorX;
    private int _helpCursorY;

    @Override
    public boolean applyHint() {
        BattleshipsItem item = _matrix[_helpCursorX][_helpCursorY];
        BattleshipsItem last = item.clone();
        BattleshipsItemType lastType = item.input;
        item.input = item.answer.isShip() ? BattleshipsItemType.Square : BattleshipsItemType.Water;
        this.onChange();
        if (lastType == item.input)
            _hintTime = 100000000;
        else {
            addHist(last, item.clone());
        }
        return true;
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public void draw(GL10 g) {
        if (this.isDone() || _tex == null) return; // Nothing to draw once solved

        float SIZE = _tileSize * _scale;

        G.bindTexture(_tex, g, GL10.GL_LINEAR);

        if (_errorTime > 0) { // Draw error cell
            float x = _errorPoint.x * SIZE + _dx;
            float y = _errorPoint.y * SIZE + _dy;
            float alpha = _errorTime / _errorShowTime * _settings.error_color.fa;
            G.bindTexture(Game.mGameTexture, g, GL10.GL_LINEAR);
            g.glColor4f(_settings.error_color.fr, _settings.error_color.fg, _settings.error_color.fb, alpha);
            G.draw(g, _cursor, x, y, SIZE, SIZE);
        }

        if (_hintTime > 0) { // Show hint cell
            float x = _helpCursorX * SIZE + _dx;
            float y = _helpCursorY * SIZE + _dy;
            float alpha = _hintTime / _hintShowTime * _settings.ship_color.fa;
            G.bindTexture(Game.mGameTexture, g, GL10.GL_LINEAR);
            g.glColor4f(_settings.ship_color.fr, _settings.ship_color.fg, _settings.ship_color.fb, alpha);
            G.draw(g, _cursor, x, y, SIZE, SIZE);
        }

    }

    public void ensureCursorVisible() {
        float SIZE = _tileSize * _scale; // Cell size
        float x = finger.x * _scale + _dx;
        float y = finger.y * _scale + _dy;

        float keyboardHeight = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);

        float dx = _dx;
        if (x < 0) {
            dx = _dx - x;
        } else if (x + SIZE > _parent.ScreenWidth) {
            dx = _dx - (x + SIZE - _parent.ScreenWidth);
        }

        float dy = _dy;
        if (y < 0) {
            dy = _dy - y;
        } else if (y + SIZE > keyboardHeight) {
            dy = _dy - (y + SIZE - (keyboardHeight));
        }

        float sdx = dx - _dx;
        if ((sdx + _parent.getPageX() + _parent.getPageWidth()) - _parent.ScreenWidth < 0)
            dx = _dx;

        _parent.moveTo(dx - (_dx - _parent.Dx),
                dy - (_dy - _parent.Dy));
    }

    @Override
    public String helpPreviewText() {
        selectKey(KeyboardView.BTN_HELP);
        return null;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> chars, int modeFlags, int keyCode) {
        if (isDone()) return false;
        if (keyCode == -1) return true;

        if (keyCode == KeyboardView.BTN_UNDO) {
            if (_historySeek <= 0) return true;
            _historySeek--;
            HistoryItem<BattleshipsItem> hi = _history.get(_historySeek);
            if (hi != null && hi.last != null) {
                BattleshipsItem last = hi.last;
                _matrix[last.x][last.y].input = last.input;
                finger.set(last.x * _tileSize, last.y * _tileSize);
                ensureCursorVisible();
            }
            this.onChange();
            if (_historySeek <= 0)
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
            Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
        } else if (keyCode == KeyboardView.BTN_REDO) {
            if (_historySeek >= 0 && _historySeek < _history.size()) {
                HistoryItem<BattleshipsItem> hi = _history.get(_historySeek);
                if (hi != null && hi.current != null) {
                    BattleshipsItem current = hi.current;
                    _matrix[current.x][current.y].input = current.input;
                    finger.set(current.x * _tileSize, current.y * _tileSize);
                    ensureCursorVisible();
                }
                this.onChange();
                _historySeek++;
                if (_historySeek < 0 || _historySeek >= _history.size())
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
            }
            return true;
        } else {
            switch (keyCode) {
                case KeyboardView.BTN_BATTLESHIPS_SHIP:
                case KeyboardView.BTN_BATTLESHIPS_WATER:
                case KeyboardView.BTN_BATTLESHIPS_ERASE:
                    selectKey(keyCode);
                    break;
                case KeyboardView.BTN_BATTLESHIPS_SWITCH: // Toggle control mode
                    setUseKeyboard(!useKeyboard());
                    selectKey(-1);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    @Override
    public void keyboardSizeChanged(int height) {
        ensureCursorVisible();
    }

    @Override
    public void lostFocus() {
        if (_selectedKey == KeyboardView.BTN_HELP)
            selectKey(_lastSelectedKey);
    }

    public void onChange() {
        changed();
        fixShips();
        checkWin();
        if (_isWin) {
            _parent.hideKeyboard();
            _parent.reloadTexture();
        }
        _parent.redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) return false;

        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            _mscale = _scale;
            mClickPosition.mX = event.getX();
            mClickPosition.mY = event.getY();
        } else if (action == MotionEvent.ACTION_UP) {
            // Treat as a click only if the finger barely moved and no zoom happened
            if (!_skipClick && _mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20.0f) {
                int x = (int) ((event.getX() - _dx) / _scale);
                int y = (int) ((event.getY() - _dy) / _scale);
                if (x > 0 && x < _w && y > 0 && y < _h) {
                    _parent.focus(this);
                    doClick(x, y);
                } else {
                    if (_selectedKey == KeyboardView.BTN_HELP)
                        selectKey(_lastSelectedKey);
                    focused = false;
                }
            }
            _skipClick = false;
        }
        _parent.redraw();
        return false;
    }

    @Override
    public void pause() {
        cleanTextures();
    }

    @Override
    public void release() {
        disposed = true;

        cleanTextures();
    }

    @Override
    public void renderTex(Paint p, Canvas c, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {
        float scale = Math.min(h / _h, w / _w);
        float SIZE = _tileSize * scale; // Cell size

        renderCells(p, c, x, y, SIZE, scale);
        renderText(p, c, x, y, SIZE, scale);
        renderImg(p, c, x, y, SIZE, scale);
    }

    @Override
    public void resetPuzzle() {
        this.setDone(false);
        _isWin = false;
        _settings.cell_color.setA(_baseAlpha[0]);
        _settings.cell_border_color.setA(_baseAlpha[1]);
        _settings.header_cell_color.setA(_baseAlpha[2]);
        _settings.header_border_color.setA(_baseAlpha[3]);
        _settings.outer_border_color.setA(_baseAlpha[4]);
        _settings.text_color.setA(_baseAlpha[5]);
        _settings.header_text_color.setA(_baseAlpha[6]);
        _settings.ship_color.setA(_baseAlpha[7]);
        for (int j = 0; j < _rows; j++)
            for (int i = 0; i < _colls; i++) {
                _matrix[i][j].input = BattleshipsItemType.Empty;
            }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();

        onChange();
        _parent.redraw();
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.battleship, this);
        UpdateHistoryButton();
        selectKey(-1);
    }

    @Override
    public void step(float dt) {
        if (_errorTime != -1) { //Animation for error
            if (_errorTime > 0) {
                _errorTime -= 1000 * dt;
            } else {
                _errorTime = -1;
            }
            _parent.redraw();
        }
        if (_hintTime != -1 && _hintTime != 100000000) { //Animation for hint
            if (_hintTime > 0) {
                _hintTime -= 1000 * dt;
            } else {
                _hintTime = -1;
            }
            _parent.redraw();
        }
        if (_hintTime == 100000000) {
            _hintTime = _hintShowTime;
        }
        super.step(dt);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _pageX = pageX;
        _pageY = pageY;
        _pageScale = pageScale;
        _dx = pageX + Element.x * pageScale;
        _dy = pageY + Element.y * pageScale;

        float scale = Math.min(Element.width * pageScale / _w, Element.height * pageScale / _h);

        _scale = scale;
        _dw = _w * scale;
        _dh = _h * scale;
    }

}
