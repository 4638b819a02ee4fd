/*
 * Runs one Fill-a-Pix puzzle on a page. The grid of FillAPixItem cells comes from FormatReader,
 * and saved marks are restored from CloudSaver. Clue numbers and cell backgrounds are painted once
 * into a canvas texture by renderTex. The player's marks and the fading hint cursor are drawn over
 * it with GL by draw. Taps (doClick) and keyboard keys (keyPress) change marks, record each change
 * in an undo/redo stack, and call onChange, which checks every clue against its filled neighbours.
 * updatePageState must run before draw or touch handling, because both use the _dx, _dy and _scale
 * it computes.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.FillAPixElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class FillAPix extends PageObject {
    /**
     * Mark values are stored in FillAPixItem.mark and in the save string; only FILL_MARK counts
     * toward a clue in checkWin.
     */
    private static final int X_MARK = 2;
    private static final int FILL_MARK = 1;
    private static final int EMPTY_MARK = 0;
    private final AngleSurfaceView _view;
    private final Context _context;
    private final int _colls;
    private final int _rows;
    private final FillAPixItem[][] _matrix;
    private final FillAPixElement _settings;
    private final float _w;
    private final float _h;
    private float _scale;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;
    private float _pageX;
    private float _pageY;
    private float _pageScale;

    /**
     * Unscaled cell size; _w, _h, finger and the coordinates passed to doClick are all in these
     * units, multiplied by _scale to reach screen pixels.
     */
    private float _tileSize = 64.0f;
    /**
     * Press position and the scale at press time; on release these decide whether the gesture
     * counts as a tap rather than a drag or pinch.
     */
    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;
    private boolean _skipClick;
    /**
     * Holds -1 when idle; 1e8 is a sentinel from applyHint that step turns into _hintShowTime on
     * the next frame.
     */
    private float _hintTime;
    /**
     * Counted down by 1000 × dt per step, so the cursor alpha fades linearly to zero.
     */
    private final float _hintShowTime = 300.0f;
    /**
     * Passed to G.draw as the sprite for cross marks; _cursor is the sprite for filled cells and
     * the hint cursor.
     */
    private final int[] _xMark = new int[]{338, 622, 113, -113};
    public int[] _cursor = new int[]{688, 23, 16, -16};

    private Object _sync = new Object();
    // keyboard keys: 7 hint, 9 fill, 10 cross, 11 clear, 12 keyboard mode toggle
    private int _selectedKey = KeyboardView.BTN_JAPAN_FILL;
    /**
     * Key selected before the current one, so leaving help mode can restore it.
     */
    private int _lastSelectedKey = KeyboardView.BTN_JAPAN_FILL;
    private int _helpCursorX;
    private int _helpCursorY;
    private boolean _isWin = false;
    /**
     * Original alphas of the settings colours, kept because setTransparent overwrites them on the
     * shared settings and resetPuzzle must put them back.
     */
    private float _cellA, _cellBorderA, _outerBorderA, _textA;

    /**
     * Top-left of the last touched or undone cell, in unscaled units; ensureCursorVisible scrolls
     * to it.
     */
    public PointF finger = new PointF();
    /**
     * _historySeek is -1 until the first edit; after that it is one past the last applied entry,
     * so it equals _history.size() right after addHist.
     */
    private Stack<HistoryItem<FillAPixItem>> _history = new Stack<>();
    private int _historySeek = -1;

    /**
     * Undo needs at least one applied entry (seek > 0); redo needs an entry at the seek position.
     */
    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek >= 0 && _historySeek < _history.size());
    }

    /**
     * Drops the redo branch before pushing. Example: with 5 entries and seek 3 after two undos, 2
     * entries are popped, the new one makes size 4, and seek becomes 4.
     */
    private void addHist(FillAPixItem was, FillAPixItem now) {
        if(_historySeek != -1) {
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<>(was, now));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    public FillAPix(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element, true, context);
        _settings = (FillAPixElement) element;
        _cellA = _settings.cell_color.fa;
        _cellBorderA = _settings.cell_border_color.fa;
        _outerBorderA = _settings.outer_border_color.fa;
        _textA = _settings.text_color.fa;
        _view = view;
        this._context = context;
        // The matrix is indexed [column][row]; _rows reads column 0, so the grid must have at
        // least one column.
        _matrix = FormatReader.readFillAPix(_parent.Magazine.id, element.src);
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        // Example: a 10×15 grid gives _w 640 and _h 960.
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        Load();
    }

    @Override
    public void Load() {
        // Locked so a restore cannot interleave with another call to Load.
        synchronized (_sync){
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if (data == null || data.size() == 0)
                return;
            setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
            if(isDone()){
                setTransparent();
            }
            String s = data.get("s");
            if (s == null)
                return;
            try{
                // The saved string starts with the two-character version "v1", which is stripped.
                // Example: "v13,4,1;" leaves "3,4,1;", and split drops the trailing empty piece,
                // so cell [3][4] gets mark 1.
                if(s.length() > 2) {
                    s = s.substring(2, s.length());
                    for (String xy : s.split(";")) {
                        String[] string = xy.split(",");
                        int x = Integer.parseInt(string[0]);
                        int y = Integer.parseInt(string[1]);
                        _matrix[x][y].mark = Integer.parseInt(string[2]);
                    }
                }
            }
            catch (Exception ex){
                Log.e(Game.TAG, ex.getMessage(), ex);
            }
            // If the saved state was already done, checkWin returns at once.
            checkWin();
            _parent.redraw();
        }
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> data = new ArrayList<>();
        // A finished puzzle saves no marks, only the isDone flag.
        if (!isDone()) {
            StringBuilder save = new StringBuilder("v1");
            for (int ix = 0; ix < _colls; ix++) {
                for (int iy = 0; iy < _rows; iy++) {
                    FillAPixItem matrixItem = _matrix[ix][iy];
                    if (matrixItem.mark != EMPTY_MARK) {
                        save.append(matrixItem.x + "," + matrixItem.y + "," + matrixItem.mark + ";");
                    }
                }
            }
            data.add(new String[]{"s", save.toString()});
        } else {
            data.add(new String[]{"s", null});
        }
        data.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return data;
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _pageX = pageX;
        _pageY = pageY;
        _pageScale = pageScale;
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        // Fits the grid inside the element while keeping its aspect. Example: a 320×480 element at
        // pageScale 1 over a 640×960 grid gives min(0.5, 0.5) = 0.5.
        _scale = Math.min(Element.height * pageScale / _h, Element.width * pageScale / _w);
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    @Override
    public void step(float dt) {
        // While a countdown runs, the page is redrawn every frame so the fade shows.
        if (_hintTime != -1 && _hintTime != 1e8) {
            if (_hintTime > 0) {
                _hintTime -= 1000 * dt;
            } else {
                _hintTime = -1;
            }
            _parent.redraw();
        }
        if(_hintTime == 1e8){
            _hintTime = _hintShowTime;
        }
        super.step(dt);
    }

    @Override
    public void draw(GL10 gl) {
        float size = _tileSize * _scale;
        // Nothing is drawn here once done, because renderCells then paints the solution into the
        // texture.
        if (isDone()) {
            return;
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for (int iy = 0; iy < _rows; iy++) {
            float y = iy * size + _dy;
            for (int ix = 0; ix < _colls; ix++) {
                float x = ix * size + _dx;
                if (_matrix[ix][iy].mark == FILL_MARK) {
                    ElementColor mc = _settings.mark_color;
                    gl.glColor4f(mc.fr, mc.fg, mc.fb, mc.fa);
                    G.draw(gl, _cursor, x, y, size, size);
                } else if (_matrix[ix][iy].mark == X_MARK) {
                    ElementColor mc = _settings.mark_color;
                    gl.glColor4f(mc.fr, mc.fg, mc.fb, mc.fa);
                    G.draw(gl, _xMark, x, y, size, size);
                }
            }
        }
        if (_hintTime > 0) {
            float x = _helpCursorX * size + _dx;
            float y = _helpCursorY * size + _dy;
            // Example: at _hintTime 150, kk is half the mark colour's alpha.
            float kk = _hintTime / _hintShowTime * _settings.mark_color.fa;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            ElementColor mc = _settings.mark_color;
            gl.glColor4f(mc.fr, mc.fg, mc.fb, kk);
            G.draw(gl, _cursor, x, y, size, size);
        }
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x0, float y0, float w, float h, float pageScale, float cropX, float cropY) {
        // The incoming pageScale is replaced by a fit of the grid into w×h, so the texture does
        // not depend on the page zoom.
        pageScale = Math.min(h / _h, w / _w);
        float cs = pageScale * _tileSize;
        renderCells(paint, canvas, x0, y0, cs, pageScale);
        renderText(paint, canvas, x0, y0, cs, pageScale);
    }

    private void renderText(Paint paint, Canvas canvas, float x0, float y0, float cs, float scale) {
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);
        paint.setTextSize((int) (cs / 1.5f));
        float ts = paint.getTextSize();
        paint.setColor(_settings.text_color.getColor());
        for (int iy = 0; iy < _rows; iy++) {
            float y = iy * cs + y0;
            for (int ix = 0; ix < _colls; ix++) {
                float x = ix * cs + x0;
                FillAPixItem item = _matrix[ix][iy];
                if (item.task != -1) {
                    // h centres the number horizontally. v comes out negative, which pushes the
                    // baseline down into the cell. Example: cs 64 gives text size 42 and v = 32 -
                    // 35 - 42 = -45, so the baseline sits 45 px below the cell top.
                    float h = cs / 2f - paint.measureText(item.task + "") / 2f;
                    float v = cs / 2f - ts / 1.2f - ts;
                    canvas.drawText(item.task + "",
                            x + h,
                            y - v,
                            paint);
                }
            }
        }
    }

    private void renderCells(Paint paint, Canvas canvas, float x0, float y0, float cs, float scale) {
        Paint cell_paint = new Paint();
        cell_paint.setStyle(Paint.Style.FILL);
        cell_paint.setColor(_settings.cell_color.getColor());
        for (int iy = 0; iy < _rows; iy++) {
            float y = cs * iy + y0;
            for (int ix = 0; ix < _colls; ix++) {
                float x = cs * ix + x0;
                canvas.drawRect(new RectF(x, y, cs + x, cs + y), cell_paint);
            }
        }
        Paint border_paint = new Paint();
        border_paint.setColor(_settings.cell_border_color.getColor());
        // Stroke widths scale with the texture but are floored and kept at least 1 px so thin
        // borders never vanish.
        float width = (float) Math.floor(_settings.cell_border_width * scale);
        border_paint.setStrokeWidth(width < 1 ? 1 : width);
        border_paint.setStyle(Paint.Style.STROKE);
        for (int iy = 0; iy < _rows; iy++) {
            float y = cs * iy + y0;
            for (int ix = 0; ix < _colls; ix++) {
                float x = cs * ix + x0;
                canvas.drawRect(new RectF(x, y, cs + x, cs + y), border_paint);
            }
        }
        if (_settings.outer_border_width != 0.0f) {
            Paint blackPaint = new Paint();
            blackPaint.setColor(_settings.outer_border_color.getColor());
            width = (float) Math.floor(_settings.outer_border_width * scale);
            blackPaint.setStrokeWidth(width < 1 ? 1 : width);
            blackPaint.setStyle(Paint.Style.STROKE);

            canvas.drawLine(x0, y0, _w * scale + x0, y0, blackPaint);
            canvas.drawLine(x0, _h * scale + y0, _w * scale + x0, _h * scale + y0, blackPaint);
            canvas.drawLine(x0, y0, x0, _h * scale + y0, blackPaint);
            canvas.drawLine(_w * scale + x0, y0, _w * scale + x0, _h * scale + y0, blackPaint);
        }
        // A finished puzzle shows its answer here, in mark colour, over the faded cells.
        if(isDone()){
            Paint mark_paint = new Paint();
            mark_paint.setStyle(Paint.Style.FILL);
            mark_paint.setColor(_settings.mark_color.getColor());
            for (int iy = 0; iy < _rows; iy++) {
                float y = cs * iy + y0;
                for (int ix = 0; ix < _colls; ix++) {
                    FillAPixItem item = _matrix[ix][iy];
                    float x = cs * ix + x0;
                    if(item.answer)
                        canvas.drawRect(new RectF(x, y, cs + x, cs + y), mark_paint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
            }
            break;
            case MotionEvent.ACTION_UP:
                // A release counts as a tap only if the zoom did not change since the press and
                // the finger moved less than 20 px.
                if(!_skipClick && _mscale == _scale) {
                    float d = mClickPosition.distance(event.getX(), event.getY());
                    if (d < 20) {
                        // Converts screen pixels to unscaled grid units relative to the element.
                        int x = (int)((event.getX() - _dx) / _scale);
                        int y = (int)((event.getY() - _dy) / _scale);

                        if (x > 0 && x < _w && y > 0 && y < _h) {
                            _parent.focus(this);
                            doClick(x, y);
                        }
                        else{
                            if(_selectedKey == KeyboardView.BTN_HELP){
                                selectKey(_lastSelectedKey);
                            }
                            focused = false;
                        }
                    }
                }
                _skipClick = false;
                break;
        }
        _parent.redraw();
        // Always returns false, leaving the event to other handlers.
        return false;
    }

    private void doClick(int x, int y) {
        // Example: x 200 with tile 64 gives column 3.
        int col = (int)(x / _tileSize);
        int row = (int)(y / _tileSize);
        if (col < 0 || row < 0 || col >= _colls || row >= _rows) {
            return;
        }
        finger.set(col * _tileSize, row * _tileSize);
        showGameKeyboard();
        ensureCursorVisible();
        FillAPixItem item = _matrix[col][row];
        // In help mode the tap picks the hinted cell; the parent applies the hint, and the
        // previous key is restored.
        if(_selectedKey == KeyboardView.BTN_HELP) {
            _helpCursorX = col;
            _helpCursorY = row;
            _parent.applyHint();
            selectKey(_lastSelectedKey);
            return;
        }
        if(!useKeyboard()){
            // without the keyboard a tap cycles empty -> filled -> cross -> empty
            selectKey(_matrix[col][row].mark == FILL_MARK ? 10 : _matrix[col][row].mark == X_MARK ? 11 : 9);
        }
        // Keys 11 erase, 10 cross and 9 fill. Each writes a history entry and calls onChange only
        // when the mark actually changes, so repeat taps add nothing to the stack.
        switch (_selectedKey) {
            case 11: {
                if (item.mark != EMPTY_MARK) {
                    FillAPixItem was = item.clone();
                    item.mark = EMPTY_MARK;
                    addHist(was, item.clone());
                    onChange();
                }
            }
            break;
            case 10: {
                if (item.mark != X_MARK) {
                    FillAPixItem was = item.clone();
                    item.mark = X_MARK;
                    addHist(was, item.clone());
                    onChange();
                }
            }
            break;
            case 9: {
                if (item.mark != FILL_MARK) {
                    FillAPixItem was = item.clone();
                    item.mark = FILL_MARK;
                    addHist(was, item.clone());
                    onChange();
                }
            }
            break;
            case 7: {
                _helpCursorX = col;
                _helpCursorY = row;
                _parent.applyHint();
                // Passing -1 keeps the current key and only refreshes the highlight.
                selectKey(-1);
            }
        }
    }

    public void ensureCursorVisible() {
        // Screen rectangle of the finger cell. Its bottom limit is the screen height minus the
        // visible keyboard.
        float lx = finger.x * _scale + _dx;
        float ly = finger.y * _scale + _dy;
        float ex = _scale * _tileSize + lx;
        float ey = _scale * _tileSize + ly;
        float h = _parent.ScreenHeight;
        h -= Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0;
        if (lx < 0) {
            lx = _dx - lx;
        } else if (ex > _parent.ScreenWidth) {
            lx = _dx - (ex - _parent.ScreenWidth);
        } else {
            lx = _dx;
        }

        if (ly < 0) {
            ly = _dy - ly;
        } else if (ey > h) {
            // Example: a cell bottom at 900 with 800 px visible moves the element up by 100.
            ly = _dy - (ey - h);
        } else {
            ly = _dy;
        }
        float px = _parent.getPageX() + (lx - _dx);
        // Cancels the horizontal shift when it would pull the page's right edge inside the screen.
        if (px + _parent.getPageWidth() - _parent.ScreenWidth < 0) {
            lx = _dx;
        }

        // Turns the element offset into the parent's own offset before moving the page.
        _parent.moveTo(lx - (_dx - _parent.Dx), ly - (_dy - _parent.Dy));
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public boolean hasReset() {
        return true;
    }


    /**
     * Each clue must equal the number of filled cells in its 3×3 block, itself included and
     * clipped at the grid edges. Crosses count as unfilled, and cells without a clue are skipped.
     * The first mismatch ends the check, so a win depends on the clues, not on the stored answers.
     */
    private void checkWin(){
        if(isDone())
            return ;
        for (int ix = 0; ix < _colls; ix++) {
            for (int iy = 0; iy < _rows; iy++) {
                FillAPixItem mItem = _matrix[ix][iy];
                if(mItem.task == -1)
                    continue;
                int mark = 0;
                int test = mItem.task;
                for(int mix = mItem.x - 1; mix < mItem.x + 2; mix++) {
                    for (int miy = mItem.y - 1; miy < mItem.y + 2; miy++) {
                        if (mix < 0 || mix >= _colls || miy < 0 || miy >= _rows)
                            continue;
                        if (_matrix[mix][miy].mark == FILL_MARK) {
                            mark++;
                        }
                    }
                }
                if (mark != test) {
                    return;
                }
            }
        }
        _isWin = true;
        if(!isDone()){
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(this._parent.Magazine, this);
        }
    }

    private void setTransparent(){
        // Fades every settings colour used by renderCells and renderText to alpha 0.1; resetPuzzle
        // restores the saved alphas.
        _settings.cell_color.setA(0.1f);
        _settings.cell_border_color.setA(0.1f);
        _settings.outer_border_color.setA(0.1f);
        _settings.text_color.setA(0.1f);
    }

    public void onChange() {
        changed();
        checkWin();
        // After a win the texture is rebuilt so the faded grid and the solution replace the
        // editable view.
        if(this._isWin){
            this._parent.hideKeyboard();
            this._parent.reloadTexture();
        }
        _parent.redraw();
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> customData, int modeFlags, int keyCode) {
        // Returning false once done leaves the key unhandled; otherwise every key is consumed.
        if (isDone())
            return false;
        switch (keyCode) {
            case KeyboardView.BTN_JAPAN_FILL:
            case KeyboardView.BTN_JAPAN_CROSS:
            case KeyboardView.BTN_JAPAN_ERASE:
                selectKey(keyCode);
                break;
            case KeyboardView.BTN_JAPAN_SWITCH:
                // Toggles the stored keyboard mode setting, which also changes how a tap behaves
                // in doClick.
                setUseKeyboard(!useKeyboard());
                selectKey(-1);
                break;
            case KeyboardView.BTN_UNDO:{
                if(_historySeek <= 0 )
                    return true;
                // Undo steps the seek back and restores that entry's last state. Example: with 3
                // entries and seek 3, undo reverts entry 2 and leaves seek at 2.
                _historySeek --;
                HistoryItem<FillAPixItem> i = _history.get(_historySeek);
                if(i != null && i.last != null){
                    _matrix[i.last.x][i.last.y].mark = i.last.mark;
                    finger.set(i.last.x * _tileSize, i.last.y * _tileSize);
                    ensureCursorVisible();
                }
                onChange();
                if(_historySeek <= 0 ){
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                }
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
            }break;
            case KeyboardView.BTN_REDO:{
                // Redo reapplies the entry at the seek and then advances. Once the seek reaches
                // the stack size, redo is disabled.
                if(_historySeek >= 0 && _historySeek < _history.size() ) {
                    HistoryItem<FillAPixItem> i = _history.get(_historySeek);
                    if (i != null && i.current != null) {
                        _matrix[i.current.x][i.current.y].mark = i.current.mark;
                        finger.set(i.current.x * _tileSize, i.current.y * _tileSize);
                        ensureCursorVisible();
                    }
                    onChange();
                    _historySeek ++;
                    if(_historySeek < 0 || _historySeek >= _history.size() ){
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                    }
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                }
            }break;
        }
        return true;
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.fillapix, this);
        UpdateHistoryButton();
        selectKey(-1);
    }

    @Override
    public void keyboardSizeChanged(int size){
        ensureCursorVisible();
    }

    private void selectKey(int selectedKey) {
        // -1 means keep the current key. _lastSelectedKey changes only on a real switch.
        if(selectedKey == -1){
            selectedKey = _selectedKey;
        }
        if(_selectedKey != selectedKey) {
            _lastSelectedKey = _selectedKey;
        }
        this._selectedKey = selectedKey;
        // Outside keyboard mode the switch key stays highlighted too.
        Game.mKeyboard.setCharsSelected(useKeyboard() ? new char[]{(char)_selectedKey} : new char[]{(char)_selectedKey, (char) KeyboardView.BTN_JAPAN_SWITCH});
    }

    @Override
    public void resetPuzzle() {
        setDone(false);
        for (int iy = 0; iy < _rows; iy++) {
            for (int ix = 0; ix < _colls; ix++) {
                FillAPixItem item = _matrix[ix][iy];
                item.mark = EMPTY_MARK;
            }
        }
        _history.clear();
        _historySeek = -1;
        _isWin = false;
        _settings.cell_color.setA(_cellA);
        _settings.cell_border_color.setA(_cellBorderA);
        _settings.outer_border_color.setA(_outerBorderA);
        _settings.text_color.setA(_textA);
        UpdateHistoryButton();
        onChange();
        _parent.reloadTexture();
        _parent.redraw();
    }

    @Override
    public boolean applyHint() {
        FillAPixItem i = _matrix[_helpCursorX][_helpCursorY];
        FillAPixItem was = i.clone();
        int aa = i.mark;
        // Writes the correct mark for the cell chosen in doClick.
        i.mark = i.answer ? FILL_MARK : X_MARK;
        onChange();
        // If the cell was already correct, no history is added and the cursor flash starts on the
        // next step; otherwise the change is recorded.
        if(aa == i.mark){
            _hintTime = 1e8f;
        }
        else {
            addHist(was, i.clone());
        }
        return true;
    }

    @Override
    public void lostFocus() {
        if(this._selectedKey == KeyboardView.BTN_HELP){
            selectKey(_lastSelectedKey);
        }
    }

    @Override
    public String helpPreviewText() {
        // Entering help makes the next grid tap pick the cell to hint.
        selectKey(KeyboardView.BTN_HELP);
        return null;
    }


    private boolean setUseKeyboard(boolean b) {
        Settings.setJapanKeyboard(_parent.mActivity, b);
        return Settings.JAPAN_KEYBOARD;
    }

    private boolean showGameKeyboard() {
        // Reopens the keyboard only when it is hidden or showing another layout, and reports
        // whether it did.
        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.fillapix)) {
            this._parent.showKeyboard(KeyboardView.KeyboardType.fillapix, this);
            UpdateHistoryButton();
            selectKey(-1);
            return true;
        }
        return false;
    }

    private boolean useKeyboard(){
        return Settings.JAPAN_KEYBOARD;
    }
}
