package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.BridgesElement;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Bridges extends PageObject {
    public int[] _cursor = new int[]{593,999,128,-128};
    public int[] _line = new int[]{688,23,16,-16};

    private Object _sync = new Object();

    private final float _hintShowTime = 300.0f;
    private float _hintTime;

    private final int _colls;
    private final int _rows;
    private final float _w, _h;

    private final Context _context;
    private float _tileSize = 64;

    private final BridgesElement _settings;
    private final float[] _baseAlpha;

    private float _scale;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;

    private float _selectedDuration = 400;
    private float _selectedTime = -1;
    private float _selectedTimeDir = 1;
    private BridgesItem _selected;

    private int _helpCursorX, _helpCursorY;
    private final AngleSurfaceView _view;
    private int _lastX = -1;
    private int _lastY = -1;
    private final BridgesItem[][] _matrix;
    private boolean _isWin;

    private AngleVector mClickPosition = new AngleVector();
    private boolean _skipClick;
    private Stack<HistoryItem<ArrayList<BridgesItem>>> _history = new Stack<>();
    private float _mscale;

    private int _historySeek = -1;
    private long _clickTime;
    private PointF finger = new PointF();

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    public Bridges(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element, false, context);
        _settings = (BridgesElement)element;
        _baseAlpha = new float[]{_settings.island_color.fa, _settings.island_border_color.fa,
                _settings.bridge_color.fa, _settings.text_color.fa};
        _view = view;
        _context = context;
        _matrix = FormatReader.readBridges(_parent.Magazine._mi.getPuzzlePath(), element.src);
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        for (int row = 0; row < _rows; row++)
            for (int col = 0, i = col; col < _colls; col++, i = col) {
                BridgesItem item = _matrix[col][row];
                for (i = col - 1; i >= 0; i--)
                    if (_matrix[i][row].task != 0) {
                        item.toLeft = _matrix[i][row];
                        break;
                    }
                for (i = col + 1; i < _colls; i++)
                    if (_matrix[i][row].task != 0) {
                        item.toRight = _matrix[i][row];
                        break;
                    }
                for (i = row - 1; i >= 0; i--)
                    if (_matrix[col][i].task != 0) {
                        item.toTop = _matrix[col][i];
                        break;
                    }
                for (i = row + 1; i < _rows; i++)
                    if (_matrix[col][i].task != 0) {
                        item.toBottom = _matrix[col][i];
                        break;
                    }
            }
        Load();
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO,  _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek >= 0 && _historySeek < _history.size());
    }

    private void addBindedBrige(ArrayList<BridgesItem> binded, BridgesItem bridgesItem) {
        if (bridgesItem == null) return;
        if (bridgesItem.toTop != null &&
                bridgesItem.bridgesTop > 0 &&
                !binded.contains(bridgesItem.toTop)) {
            binded.add(bridgesItem.toTop);
            addBindedBrige(binded, bridgesItem.toTop);
        }
        if (bridgesItem.toLeft != null &&
                bridgesItem.bridgesLeft > 0 &&
                !binded.contains(bridgesItem.toLeft)) {
            binded.add(bridgesItem.toLeft);
            addBindedBrige(binded, bridgesItem.toLeft);
        }
        if (bridgesItem.toBottom != null &&
                bridgesItem.toBottom.bridgesTop > 0 &&
                !binded.contains(bridgesItem.toBottom)) {
            binded.add(bridgesItem.toBottom);
            addBindedBrige(binded, bridgesItem.toBottom);
        }
        if (bridgesItem.toRight != null &&
                bridgesItem.toRight.bridgesLeft > 0 &&
                !binded.contains(bridgesItem.toRight)) {
            binded.add(bridgesItem.toRight);
            addBindedBrige(binded, bridgesItem.toRight);
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        //return all island states
        ArrayList<String[]> data = new ArrayList<String[]>();
        if(!isDone()) {
            StringBuilder sb = new StringBuilder("v1");
            for (int col = 0; col < _colls; col++)
                for (int row = 0; row < _rows; row++) {
                    BridgesItem item = _matrix[col][row];
                    if (item.task != 0)
                        sb.append(item.x + "," + item.y + "," + item.bridgesLeft + "," + item.bridgesTop + ";");
                }
            data.add(new String[]{"s", sb.toString()});
        } else {
            data.add(new String[]{"s", null});
        }
        data.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return data;
    }

    @Override
    public void Load() {
        //parse save data
        synchronized (_sync) {
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if (data == null || data.size() == 0) return;
            boolean isdone = data.get("isDone") != null && data.get("isDone").equals("1");
            setDone(isdone, false);
            if(isDone())
                setTransparent();
            String svalue = data.get("s");
            if (svalue == null) return; // simple skip
            try {
                if (svalue.length() > 2) {

                    String[] items = svalue.substring(2, svalue.length()).split(";");
                    for (String it : items) {
                        String[] sitem = it.split(",");
                        int i = Integer.parseInt(sitem[0]);
                        int j = Integer.parseInt(sitem[1]);
                        _matrix[i][j].bridgesLeft = Integer.parseInt(sitem[2]);
                        _matrix[i][j].bridgesTop = Integer.parseInt(sitem[3]);
                    }
                }
            } catch (Exception ex) {
                Log.e(Game.TAG, ex.getMessage(), ex);
            }
            checkWin();
            _parent.redraw();
        }
    }


    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        _scale = Math.min(pageScale * Element.height / _h, pageScale * Element.width / _w);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    @Override
    public void lostFocus() {
        if (_selectedKey == KeyboardView.BTN_HELP)
            selectKey(-1);
    }

    @Override
    public void step(float deltaTime) {
        //cursor anim
        if (_hintTime != -1 && _hintTime != 1e8f) {
            //changing
            if (_hintTime > 0)
                _hintTime -= deltaTime * 1000;
            else
                _hintTime = -1;
            _parent.redraw();
        }
        if (_hintTime == 1e8f) {
            _hintTime = _hintShowTime;
        }
        //selected anim
        if (_selectedTime != -1) {
            _selectedTime += _selectedTimeDir * deltaTime * 1000;
            if (_selectedTime > _selectedDuration) {
                _selectedTime = _selectedDuration;
                _selectedTimeDir = -1;
            } else if (_selectedTime <= 0) {
                _selectedTime = 0;
                _selectedTimeDir = 1;
            }
            _parent.redraw();
        }

        if (_selected != null && _selectedTime == -1) {
            _selectedTime = 0;
            _selectedTimeDir = 1;
        } else if (_selected == null) {
            _selectedTime = -1;
        }
        super.step(deltaTime);
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone()) return;
        float tileSize = _tileSize * _scale;
        float bSize = tileSize / 2.5f * 2;
        float offset = (tileSize - bSize) / 2;
        if (_hintTime > 0) {
            //draw help
            float x = _helpCursorX * tileSize + _dx;
            float y = _helpCursorY * tileSize + _dy;

            ElementColor c = _settings.select_color;
            //blinking
            float alfa = (_hintTime / _hintShowTime) * c.fa;
            gl.glColor4f(c.fr, c.fg, c.fb, alfa);

            //x, y, w, h
            G.draw(gl, _cursor, x + offset, y + offset, bSize, bSize);
        }
        super.draw(gl);
    }

    /**
     * Output page canvas
     *
     * @param paint        paint brush to decorate elements
     * @param canvas       canvas to draw
     * @param x            page x
     * @param y            page y
     * @param width        page width
     * @param height       page height
     * @param pageScale    page scale
     * @param cropX        left edge of the texture's crop
     * @param cropY        top edge of the texture's crop
     */
    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float width, float height,
                          float pageScale, float cropX, float cropY) {

        float ws = height / _h;
        float hs = width / _w;
        float scale = Math.min(ws, hs);
        float tileSize = scale * _tileSize;
        renderCells(paint, canvas, x, y, tileSize, scale);
        renderText(paint, canvas, x, y, tileSize, scale);
    }

    private void renderCells(Paint paint, Canvas canvas, float x, float y, float tileSize, float scale) {
        //island paint
        Paint islandPaint = new Paint();
        islandPaint.setStyle(Paint.Style.FILL);
        islandPaint.setAntiAlias(true);

        Paint islandOutline = new Paint();
        islandOutline.setStyle(Paint.Style.STROKE);
        islandOutline.setColor(_settings.island_border_color.getColor());
        float val = (float) Math.ceil(_settings.island_border_width * scale);
        val = val < 1 ? 1 : val;
        islandOutline.setStrokeWidth(val);
        islandOutline.setAntiAlias(true);
        if (isDone())
            islandOutline.setAlpha(IsDoneAlphaValue);

        islandPaint.setColor(_settings.island_color.getColor());

        for (int row = 0; row < _rows; row++) {
            float yTile = y + row * tileSize;
            for (int col = 0; col < _colls; col++) {
                float xTile = x + col * tileSize;
                BridgesItem item = _matrix[col][row];
                if (item.task != 0) {
                    int inBridgesCount = item.bridgesLeft + item.bridgesTop;
                    if (item.toRight != null)
                        inBridgesCount += item.toRight.bridgesLeft;
                    if (item.toBottom != null)
                        inBridgesCount += item.toBottom.bridgesTop;
                    if (_selected == item) {
                        ElementColor clr = _settings.select_color;
                        float a = clr.fa * (_selectedTime / _selectedDuration);
                        islandPaint.setColor(clr.getColor());
                        islandPaint.setAlpha((int)(255 * a));
                    } else if (inBridgesCount == item.task) {
                        //done
                        islandPaint.setColor(_settings.island_color_eq.getColor());
                    } else if (inBridgesCount > item.task) {
                        //more than done
                        islandPaint.setColor(_settings.island_color_more.getColor());
                    } else {
                        //not completed yet
                        islandPaint.setColor(_settings.island_color.getColor());
                    }
                    if (isDone())
                        islandPaint.setAlpha(IsDoneAlphaValue);
                    canvas.drawCircle(xTile + tileSize / 2,
                            yTile + tileSize / 2, tileSize / 2.5f, islandPaint);
                }
            }
        }

        for (int row = 0; row < _rows; row++) {
            float yTile = y + row * tileSize;
            for (int col = 0; col < _colls; col++) {
                float xTile = x + col * tileSize;
                BridgesItem item = _matrix[col][row];
                if (item.task != 0) {
                    canvas.drawCircle(xTile + tileSize / 2,
                            yTile + tileSize / 2, tileSize / 2.5f, islandOutline);
                }
            }
        }

        Paint combridge = new Paint();
        combridge.setColor(_settings.bridge_color.getColor());
        if (isDone())
            combridge.setAlpha(IsDoneAlphaValue);
        val = (float) Math.floor(_settings.bridge_width * scale);
        val = val < 1 ? 1 : val;
        combridge.setAntiAlias(true);
        combridge.setStrokeWidth(val);
        combridge.setStyle(Paint.Style.STROKE);

        float space = (tileSize - tileSize / 2.5f * 2) / 2;
        if (isDone())
            for (int row = 0; row < _rows; row++) {
                float yTile = y + row * tileSize;
                for (int col = 0; col < _colls; col++) {
                    float xTile = x + col * tileSize;
                    BridgesItem bridgesItem = _matrix[col][row];
                    if (bridgesItem.task != 0 &&
                            bridgesItem.answerLeft != 0 &&
                            bridgesItem.toLeft != null) {
                        float leftTileX = x + bridgesItem.toLeft.x * tileSize + tileSize;
                        float xc = xTile;
                        float x1 = leftTileX - space;
                        if (bridgesItem.answerLeft == 1)
                            canvas.drawLine(x1, yTile + tileSize / 2, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2, combridge);
                        else if (bridgesItem.answerLeft == 2) {
                            canvas.drawLine(x1, yTile + tileSize / 2 - val, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2 - val, combridge);
                            canvas.drawLine(x1, yTile + tileSize / 2 + val, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2 + val, combridge);
                        }
                    }
                    //draw top bridge
                    if (bridgesItem.task != 0 &&
                            bridgesItem.answerTop != 0 &&
                            bridgesItem.toTop != null) {
                        float topTileY = y + bridgesItem.toTop.y * tileSize + tileSize;
                        float yc = yTile;
                        float y1 = topTileY - space;
                        if (bridgesItem.answerTop == 1)
                            canvas.drawLine(xTile + tileSize / 2, y1, xTile + tileSize / 2,
                                    yc - topTileY + y1 + 2 * space, combridge);
                        else if (bridgesItem.answerTop == 2) {
                            canvas.drawLine(xTile + tileSize / 2 - val / 2 - val, y1, xTile + tileSize / 2 - val / 2 - val,
                                    yc - topTileY + y1 + 2 * space, combridge);
                            canvas.drawLine(xTile + tileSize / 2 - val / 2 + val, y1, xTile + tileSize / 2 - val / 2 + val,
                                    yc - topTileY + y1 + 2 * space, combridge);
                        }
                    }
                }
            }
        else
            for (int row = 0; row < _rows; row++) {
                float yTile = y + row * tileSize;
                for (int col = 0; col < _colls; col++) {
                    float xTile = x + col * tileSize;
                    BridgesItem bridgesItem = _matrix[col][row];
                    if (bridgesItem.task != 0 &&
                            bridgesItem.bridgesLeft != 0 &&
                            bridgesItem.toLeft != null) {
                        float leftTileX = x + bridgesItem.toLeft.x * tileSize + tileSize;
                        float xc = xTile;
                        float x1 = leftTileX - space;
                        if (bridgesItem.bridgesLeft == 1)
                            canvas.drawLine(x1, yTile + tileSize / 2, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2, combridge);
                        else if (bridgesItem.bridgesLeft == 2) {
                            canvas.drawLine(x1, yTile + tileSize / 2 - val, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2 - val, combridge);
                            canvas.drawLine(x1, yTile + tileSize / 2 + val, xc - leftTileX + x1 + 2 * space, yTile + tileSize / 2 + val, combridge);
                        }
                    }
                    //draw top bridge
                    if (bridgesItem.task != 0 &&
                            bridgesItem.bridgesTop != 0 &&
                            bridgesItem.toTop != null) {
                        float topTileY = y + bridgesItem.toTop.y * tileSize + tileSize;
                        float yc = yTile;
                        float y1 = topTileY - space;
                        if (bridgesItem.bridgesTop == 1)
                            canvas.drawLine(xTile + tileSize / 2, y1, xTile + tileSize / 2,
                                    yc - topTileY + y1 + 2 * space, combridge);
                        else if (bridgesItem.bridgesTop == 2) {
                            canvas.drawLine(xTile + tileSize / 2 - val / 2 - val, y1, xTile + tileSize / 2 - val / 2 - val,
                                    yc - topTileY + y1 + 2 * space, combridge);
                            canvas.drawLine(xTile + tileSize / 2 - val / 2 + val, y1, xTile + tileSize / 2 - val / 2 + val,
                                    yc - topTileY + y1 + 2 * space, combridge);
                        }
                    }
                }
            }
    }

    private void renderText(Paint paint, Canvas canvas, float x, float y, float tileSize, float scale) {
        paint.setColor(_settings.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        paint.setFakeBoldText(true);

        paint.setTextSize((int)(tileSize/1.7f));
        if(isDone())
            paint.setAlpha(IsDoneAlphaValue);
        float tsw = paint.getTextSize() * 2.05f;
        float sw = tileSize/2 - tsw;
        for (int row = 0; row < _rows; row++) {
            float yTile = y + row * tileSize;
            for (int col = 0; col < _colls; col++) {
                BridgesItem item = _matrix[col][row];
                if (item.task != 0) {
                    float textWidth = paint.measureText("" + item.task);
                    float xTile = x + col * tileSize;
                    canvas.drawText(
                            "" + item.task + "",
                            xTile + tileSize/2 - textWidth / 2,
                            yTile - sw,
                            paint
                    );
                }
            }
        }

    }

    @Override
    public boolean applyHint() {
        BridgesItem item = _matrix[_helpCursorX][_helpCursorY];
        int left = item.bridgesLeft;
        int top = item.bridgesTop;
        ArrayList<BridgesItem> last = new ArrayList<BridgesItem>();
        ArrayList<BridgesItem> current = new ArrayList<BridgesItem>();
        if(item.bridgesLeft != item.answerLeft || item.bridgesTop != item.answerTop) {
            last.add(item.clone());
            item.bridgesLeft = item.answerLeft;
            item.bridgesTop = item.answerTop;
            current.add(item.clone());
        }
        int leftLeft = -1, rightLeft = -1;
        for(int x = _helpCursorX + 1; x < _colls; x++) {
            BridgesItem itemR = _matrix[x][_helpCursorY];
            if(itemR.task == 0) continue;
            leftLeft = itemR.bridgesLeft;
            if(leftLeft != itemR.answerLeft) {
                last.add(itemR.clone());
                itemR.bridgesLeft = itemR.answerLeft;
                current.add(itemR.clone());
            }
            rightLeft = itemR.bridgesLeft;
            break;
        }
        int leftTop = -1,rightTop = -1;
        for(int y = _helpCursorY + 1; y < _rows; y++) {
            BridgesItem itemB = _matrix[_helpCursorX][y];
            if(itemB.task == 0) continue;
            leftTop = itemB.bridgesTop;
            if(leftTop != itemB.answerTop) {
                last.add(itemB.clone());
                itemB.bridgesTop = itemB.answerTop;
                current.add(itemB.clone());
            }
            rightTop = itemB.bridgesTop;
            break;
        }
        addHist(last, current);
        onChange();
        if(left == item.bridgesLeft &&
                top == item.bridgesTop &&
                leftLeft == rightLeft &&
                leftTop == rightTop) _hintTime = 1e8f;//nothing changed: blink the hint cursor
        return true;
    }

    @Override
    public void resetPuzzle() {
        setDone(false);
        _isWin = false;
        _settings.island_color.setA(_baseAlpha[0]);
        _settings.island_border_color.setA(_baseAlpha[1]);
        _settings.bridge_color.setA(_baseAlpha[2]);
        _settings.text_color.setA(_baseAlpha[3]);
        for(int y = 0; y < _rows; y++)
            for(int x = 0; x < _colls; x++)
                if(_matrix[x][y].task != 0) {
                    _matrix[x][y].bridgesLeft = 0;
                    _matrix[x][y].bridgesTop = 0;
                }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        changed();
        _parent.redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) return false; //completed
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                //click
                if(!_skipClick && _mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    int x = (int) ((event.getX() - _dx ) / _scale);
                    int y = (int) ((event.getY() - _dy ) / _scale);
                    if(x > 0 && x < _w && y > 0 && y < _h) {
                        _parent.focus(this);
                        doClick(x, y);
                    } else {
                        if (_selectedKey == KeyboardView.BTN_HELP)
                            selectKey(-1);
                        focused = false;
                    }
                }
                _skipClick = false;
        }
        _parent.redraw();
        return false;
    }

    @Override
    public String helpPreviewText() {
        selectKey(_selectedKey == KeyboardView.BTN_HELP ? -1 : KeyboardView.BTN_HELP);
        return null;
    }
    private int _selectedKey = -1;
    @Override
    public boolean keyPress(KeyEvent keyEvent, ArrayList<String> acts, int modeFlags, int keyCode) {
        if (isDone()) return false; //completed
        if(keyCode == -1) return true; //no key pressed and no undo or refresh is action
        BridgesItem last;
        switch (keyCode) {
            case KeyboardView.BTN_REDO:
                //if history has backs
                if (_historySeek >= 0 && _historySeek < _history.size()) {
                    last = null;
                    HistoryItem<ArrayList<BridgesItem>> item = _history.get(_historySeek);
                    if (item != null && item.last != null) {
                        for (BridgesItem bs : item.current) {
                            _matrix[bs.x][bs.y].bridgesLeft = bs.bridgesLeft;
                            _matrix[bs.x][bs.y].bridgesTop = bs.bridgesTop;
                            last = bs;
                        }
                    }
                    if (last != null)
                        finger.set(last.x * _tileSize, last.y * _tileSize);
                    ensureCursorVisible();
                    onChange();
                    if (++_historySeek < 0 || _historySeek >= _history.size())
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                }
                break;
            case KeyboardView.BTN_UNDO:
                if(_historySeek <= 0) break;
                _historySeek--;
                last = null;
                HistoryItem<ArrayList<BridgesItem>> item = _history.get(_historySeek);
                if(item != null && item.last != null) {
                    for (BridgesItem bs : item.last) {
                        _matrix[bs.x][bs.y].bridgesLeft = bs.bridgesLeft;
                        _matrix[bs.x][bs.y].bridgesTop = bs.bridgesTop;
                        last = bs;
                    }
                }
                if(last != null)
                    finger.set(last.x * _tileSize, last.y * _tileSize);
                ensureCursorVisible();
                onChange();
                if(_historySeek <= 0)
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                break;
        }
        return true;
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
        UpdateHistoryButton();
        selectKey(-1);
    }

    private void doClick(int x, int y) {
        // pixels to cell indices
        x /= _tileSize;
        y /= _tileSize;
        if(x < 0 || y < 0 || x >= _colls || y >= _rows) return;
        finger.set(x * _tileSize, y * _tileSize);
        showGameKeyboard();
        ensureCursorVisible();
        if(_selectedKey == KeyboardView.BTN_HELP) {
            //help
            if(_matrix[x][y].task != 0) {
                _helpCursorX = x;
                _helpCursorY = y;
                _parent.applyHint();
            }
            selectKey(-1);
            return;
        }
        BridgesItem item = _matrix[x][y];
        float time = System.currentTimeMillis() - _clickTime;
        if(item.task == 0 && time < 500 && _lastX == x && _lastY == y) {
            _clickTime = 0;
            _lastX = -1;
            _lastY = -1;
            ArrayList<BridgesItem> last = new ArrayList<BridgesItem>();
            ArrayList<BridgesItem> current = new ArrayList<BridgesItem>();
            for(int i = item.x + 1; i < _colls; i++) {
                BridgesItem itemR = _matrix[i][item.y];
                if(itemR.task == 0) continue;
                if(itemR.bridgesLeft != 0) {
                    last.add(itemR.clone());
                    itemR.bridgesLeft = 0;
                    current.add(itemR.clone());
                }
                break;
            }
            for(int i = item.y + 1; i < _rows; i++) {
                BridgesItem itemR = _matrix[item.x][i];
                if(itemR.task == 0) continue;
                if(itemR.bridgesTop != 0) {
                    last.add(itemR.clone());
                    itemR.bridgesTop = 0;
                    current.add(itemR.clone());
                }
                break;
            }
            addHist(last, current);
            onChange();
        }
        _clickTime = System.currentTimeMillis();
        _lastX = x;
        _lastY = y;
        if(_selected == null && item.task != 0)
            _selected = item;
        else if(item.task != 0 && _selected != item) {
            //build bridge
            if(buildBridge(_selected, item)) {
                _selected = null;
                onChange();
            } else _selected = item;
        } else _selected = null;
    }

    private Boolean buildBridge(BridgesItem selected, BridgesItem item) {
        if(selected.x != item.x && selected.y != item.y)
            return false;
        if(selected.x == item.x) {
            //same column: vertical bridge
            int i0, i1, i2;
            i0 = Math.max(selected.y, item.y);
            i1 = Math.min(selected.y, item.y) + 1;
            ArrayList<BridgesItem> last = new ArrayList<BridgesItem>();
            ArrayList<BridgesItem> current = new ArrayList<BridgesItem>();
            Boolean yes = false;
            if(selected.y < item.y) {
                if(item.bridgesTop < 2 && item == selected.toBottom) {
                    last.add(item.clone());
                    item.bridgesTop ++;
                    current.add(item.clone());
                    yes = true;
                }
            } else {
                if(selected.bridgesTop < 2 && selected == item.toBottom) {
                    last.add(selected.clone());
                    selected.bridgesTop ++;
                    current.add(selected.clone());
                    yes = true;
                }
            }
            if(yes)
                for (i2 = i1; i2 < i0; i2++)
                    for (int i = selected.x + 1; i < _colls; i++) {
                        BridgesItem item_i2 = _matrix[i][i2];
                        if (item_i2.task == 0) continue;
                        if(item_i2.bridgesLeft != 0) {
                            last.add(item_i2.clone());
                            item_i2.bridgesLeft = 0;
                            current.add(item_i2.clone());
                        }
                        break;
                    }
            addHist(last, current);
            return yes;
        } else {
            //same row: horizontal bridge
            int i0, i1, i2;
            i0 = Math.max(selected.x, item.x);
            i1 = Math.min(selected.x, item.x) + 1;
            ArrayList<BridgesItem> last = new ArrayList<BridgesItem>();
            ArrayList<BridgesItem> current = new ArrayList<BridgesItem>();
            Boolean yes = false;
            if(selected.x < item.x) {
                if(item.bridgesLeft < 2 && item == selected.toRight) {
                    last.add(item.clone());
                    item.bridgesLeft ++;
                    current.add(item.clone());
                    yes = true;
                }
            } else {
                if(selected.bridgesLeft < 2 && selected == item.toRight) {
                    last.add(selected.clone());
                    selected.bridgesLeft ++;
                    current.add(selected.clone());
                    yes = true;
                }
            }
            if(yes)
                for (i2 = i1; i2 < i0; i2++)
                    for (int i = selected.y + 1; i < _rows; i++) {
                        BridgesItem item_i2 = _matrix[i2][i];
                        if (item_i2.task == 0) continue;
                        if(item_i2.bridgesTop != 0) {
                            last.add(item_i2.clone());
                            item_i2.bridgesTop = 0;
                            current.add(item_i2.clone());
                        }
                        break;
                    }
            addHist(last, current);
            return yes;
        }
    }

    private void addHist(ArrayList<BridgesItem> last, ArrayList<BridgesItem> current) {
        if(last.size() == 0 || last.size() != current.size()) return;
        if(_historySeek != -1) {
            while(_historySeek < _history.size())
                _history.pop();
        }
        _history.push(new HistoryItem<ArrayList<BridgesItem>>(last, current));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    public void onChange() {
        changed();
        checkWin();
        if(_isWin) {
            _parent.hideKeyboard();
            _parent.reloadTexture();
        }
        _parent.redraw();
    }

    private void checkWin() {
        if(isDone()) return;
        ArrayList<BridgesItem> islands = new ArrayList<BridgesItem>();
        for(int x = 0; x < _colls; x++) {
            for(int y = 0; y < _rows; y++) {
                BridgesItem item = _matrix[x][y];
                if(item.task == 0) continue;
                int binded = item.bridgesLeft + item.bridgesTop;
                if(item.toRight != null) binded += item.toRight.bridgesLeft;
                if(item.toBottom != null) binded += item.toBottom.bridgesTop;
                if(binded != item.task) return;
                islands.add(item);
            }
        }
        if(islands.size() == 0) return; // Task without islands? Wow so strange... So lets skip...
        ArrayList<BridgesItem> binded_islands = new ArrayList<BridgesItem>();
        binded_islands.add(islands.get(0));
        addBindedBrige(binded_islands, islands.get(0));
        for(BridgesItem brg : islands)
            if(!binded_islands.contains(brg)) return; //no win
        _isWin = true;
        if(!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    private void setTransparent() {
        _settings.island_color.setA(0.3f);
        _settings.island_border_color.setA(0.3f);
        _settings.bridge_color.setA(0.3f);
        _settings.text_color.setA(0.3f);
    }

    private void selectKey(int key) {
        _selectedKey = key;
        char[] chars = key == -1 ? new char[0] : new  char[] {(char)key};
        Game.mKeyboard.setCharsSelected(chars);
    }

    private boolean showGameKeyboard() {
        if(Game.mKeyboard != null &&
                (!Game.mKeyboard.isVisible() ||
                        Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.briges)) {
            _parent.showKeyboard(KeyboardView.KeyboardType.briges, this);
            UpdateHistoryButton();
            selectKey(-1);
            return true;
        }
        return false;
    }

    public void ensureCursorVisible() {
        //make sure this cell is visible
        float x = _tileSize * _scale;
        float y = _tileSize * _scale;
        float ddx = _dx, ddy = _dy;
        float xx = finger.x * _scale + _dx;
        float yy = finger.y * _scale + _dy;

        float scrH = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);

        if(xx < 0)
            ddx = _dx - xx;
        else if(xx + x > _parent.ScreenWidth)
            ddx = _dx - (xx + x - _parent.ScreenWidth);

        if(yy < 0)
            ddy = _dy - yy;
        else if(yy + y > scrH)
            ddy = _dy - (yy + y - scrH);
        xx = _parent.getPageX() + (ddx - _dx);
        if(xx + _parent.getPageWidth() - _parent.ScreenWidth < 0)
            ddx = _dx;
        ddx -= _dx - _parent.Dx;
        ddy -= _dy - _parent.Dy;

        _parent.moveTo(ddx, ddy);
    }

    @Override
    public void keyboardSizeChanged(int newKeyboardSize) {
        ensureCursorVisible();
    }
}
