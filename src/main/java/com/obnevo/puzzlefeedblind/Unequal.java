package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.obnevo.puzzlefeedblind.activity.VoiceRecognitionListener;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.UnequalElement;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class Unequal extends PageObject {
    private final float CELL_INTERVAL = 0.15f;
    private char _highlightedChar;
    public int[] mTextureIV = new int[4];
    private boolean isVirtualActionWork;
    private int CursorX;
    private int CursorY;
    private AngleVector mClickPosition = new AngleVector();
    private long mClickTime;

    public float _dx, _dy, _dw, _dh, _scale = 0;
    private char[] _chars = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9'};

    private final Context _context;
    private final UnequalElement _settings;
    private final float[] _baseAlpha;

    /*
     * This is the matrix that represents the state of tasks.
     */
    private final UnequalItem[][] _matrix;

    private final int Colls;
    private final int Rows;

    private final float _w;
    private final float _h;

    private final AngleSurfaceView _view;

    private final Object mSelectedSync = new Object();
    private UnequalItem _selected = null;

    public int[] _cursor = new int[]{
            688, 23, 16, -16
    };

    private final float _tileSize = 64;

    private float _mscale;

    private boolean _isWin = false;

    private Stack<HistoryItem<UnequalItem>> _history = new Stack<HistoryItem<UnequalItem>>();

    private int _historySeek = -1;

    public Unequal(AngleSurfaceView vi, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element, false, context);
        _settings = (UnequalElement) element;
        _baseAlpha = new float[]{_settings.fixed_color.fa, _settings.cell_border_color.fa, _settings.cell_color.fa, _settings.border_color.fa, _settings.highlight_color.fa,
                _settings.select_color.fa, _settings.sub_task_color.fa, _settings.sub_task_line_color.fa, _settings.text_color.fa};

        _view = vi;
        _context = context;

        _matrix = FormatReader.readUnequal(_parent.Magazine._mi.getPuzzlePath(), element.src, _settings);

        Colls = _matrix[0].length;
        Rows = _matrix.length;

        _w = Colls * _tileSize;
        _h = Rows * _tileSize;

        if (_settings.Diagonals)
            for (int i = 0; i < Rows; i++)
                for (int j = 0; j < Colls; j++) {
                    if (j == i || (j + i) == (Colls - 1))
                        _matrix[j][i].isSubTask = true;
                }

        Load();

        checkWin();

        /*
         * Assign accessibility ids row by row: id = row * Colls + column.
         */
        for (int i = 0; i < Rows; i++) {
            for (int j = 0; j < Colls; j++) {
                _matrix[j][i].id = i * Colls + j;
            }
        }

        parent.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAccessibility();
            }
        });
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO,
                _historySeek < _history.size() && _historySeek >= 0
        );
    }

    private boolean contains(char[] arr, char ch) {
        if (arr == null || ch == '\0')
            return false;
        for (char c : arr) {
            if (c == ch)
                return true;
        }
        return false;
    }

    public void checkWin() {
        for (int i = 0; i < Rows; i++) {
            for (int j = 0; j < Colls; j++) {
                if (_matrix[j][i].c != _matrix[j][i].answer)
                    return;
            }
        }

        if (!isDone()) {
            setDone(true);
            _parent.reloadTexture();
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(_parent.Magazine, this);
            setTransparent();
        }
    }

    /*
     * Serializes the user-entered values and candidate notes of all non-task cells.
     */
    @Override
    public ArrayList<String[]> GetSaveData() {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Colls; i++) {
            for (int j = 0; j < Rows; j++) {
                if (!_matrix[i][j].isTask) {
                    if (!_matrix[i][j].isEmpty()) {
                        char x = (char) i;

                        if (x == '\r')
                            x = 1013;   // '\r' is stored escaped

                        char y = (char) j;
                        if (y == '\r')
                            y = 1013;

                        char z = _matrix[i][j].c; // user value
                        if (z == '\r')
                            z = 1013;

                        sb.append(x);
                        sb.append(y);
                        sb.append(z);

                        short result = 0;
                        for (int c = 0; c < _matrix[i][j].chars.length; c++) {
                            char c2 = _matrix[i][j].chars[c];
                            if (c2 != '\0') {
                                result |= (1 << c);
                            }
                        }
                        sb.append('\0');
                        char notes = (char) result;
                        if (notes == '\r')
                            notes = 1013;
                        sb.append(notes);
                    } else {
                        continue;
                    }
                } else {
                    continue;
                }
            }
        }

        ArrayList<String[]> result = new ArrayList<String[]>();
        result.add(new String[]{"save", sb.toString()});
        result.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return result;
    }

    @Override
    public void Load() {
        try {
            HashMap<String, String> result = CloudSaver.load(_context, _parent.Magazine, this);
            if (result != null && result.size() != 0) {
                String save = result.get("save");
                if (save == null)
                    return;

                setDone("1".equals(result.get("isDone")), false);
                if (isDone())
                    setTransparent();

                for (int i = 0; i < save.length(); i += 5) {
                    char x = save.charAt(i);
                    char y = save.charAt(i + 1);
                    if (x == 1013)
                        x = '\r';
                    try {
                        if (y == 1013)
                            y = '\r';

                        _matrix[x][y].c = save.charAt(i + 2);
                        _matrix[x][y].c = _matrix[x][y].c == 1013 ? '\r' : _matrix[x][y].c;

                        short allNotes = (short) save.charAt(i + 4);
                        if (allNotes == 1013) {
                            allNotes = 0xD;
                        }
                        for (int a = 0; a < _matrix[x][y].chars.length; a++) {
                            if ((allNotes & (1 << a)) != 0) {
                                _matrix[x][y].chars[a] = (a + 1 + "").charAt(0);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception ex) {
            DBUtil.postError(ex);
        }
    }

    private void setTransparent() {
        _settings.fixed_color.setA(0.3f);
        _settings.cell_border_color.setA(0.3f);
        _settings.cell_color.setA(0.3f);
        _settings.border_color.setA(0.3f);
        _settings.highlight_color.setA(0.3f);
        _settings.select_color.setA(0.3f);
        _settings.sub_task_color.setA(0.3f);
        _settings.sub_task_line_color.setA(0.3f);
        _settings.text_color.setA(0.3f);
    }

    public RectF r = new RectF(); // reused to avoid allocating on each draw

    private void renderCells(Paint paint, Canvas canvas, float deltaX, float deltaY, float cellSize, float globalScale) {
        Paint mGridPaint = new Paint();
        mGridPaint.setColor(_settings.cell_border_color.getColor());
        float gridStroke = (float) Math.floor(_settings.grid_stroke_size * globalScale);
        if (gridStroke < 1)
            gridStroke = 1;
        mGridPaint.setStrokeWidth(gridStroke);
        mGridPaint.setAntiAlias(true);
        mGridPaint.setStyle(Paint.Style.STROKE);
        Paint mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        mGridBackgroundPaint.setAntiAlias(true);

        if (isDone()) {
            mGridBackgroundPaint.setAlpha(IsDoneAlphaValue);
            mGridPaint.setAlpha(IsDoneAlphaValue);
        }

        // draw cell backgrounds
        for (int y = 0; y < Rows; y++) {
            float y0 = cellSize * y + deltaY;
            for (int x = 0; x < Colls; x++) {
                float x0 = cellSize * x + deltaX;

                // draw background
                mGridBackgroundPaint.setColor(_settings.cell_color.getColor());
                if (_matrix[x][y].isSubTask) {
                    mGridBackgroundPaint.setColor(_settings.sub_task_color.getColor());
                }
                /*Highlight all cells containing the 'selected' number in any of the cells*/
                if (_highlightedChar != '\0') {
                    if (_matrix[x][y].c == _highlightedChar)
                        mGridBackgroundPaint.setColor(_settings.highlight_color.getColor());
                    else if (_highlightedChar != '\0' && contains(_matrix[x][y].chars, _highlightedChar))
                        mGridBackgroundPaint.setColor(
                                _settings.highlight_many_numbers_color.getColor()
                        );
                }

                if (_selected != null && _selected.x == x && _selected.y == y)
                    mGridBackgroundPaint.setColor(_settings.select_color.getColor());

                // cell rectangle, inset by the interval, half stroke and margin
                r.set(
                        x0 + cellSize * CELL_INTERVAL + gridStroke / 2f + _settings.cell_margin,
                        y0 + cellSize * CELL_INTERVAL + gridStroke / 2f + _settings.cell_margin,
                        x0 + cellSize * (1f - CELL_INTERVAL) - gridStroke / 2f - _settings.cell_margin,
                        y0 + cellSize * (1f - CELL_INTERVAL) - gridStroke / 2f - _settings.cell_margin
                );

                if (_settings.cell_radius > 0) {
                    // paint, expand to 1/2 stroke size
                    r.left -= gridStroke / 2f;
                    r.top -= gridStroke / 2f;
                    r.right += gridStroke / 2f;
                    r.bottom += gridStroke / 2f;
                    float radius = (cellSize - gridStroke / 2f - _settings.cell_margin * 2) * _settings.cell_radius_percent / 100f;
                    canvas.drawRoundRect(r, radius, radius, mGridBackgroundPaint);
                } else {
                    canvas.drawRect(r, mGridBackgroundPaint);
                }
            }
        }

        // draw cell borders
        Paint linePaint = new Paint();
        linePaint.setColor(_settings.border_color.getColor());
        linePaint.setStrokeWidth((float) Math.floor(_settings.border_stroke_size * globalScale));
        if (linePaint.getStrokeWidth() < 1) linePaint.setStrokeWidth(1);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setAntiAlias(true);
        if (isDone()) {
            linePaint.setAlpha(IsDoneAlphaValue);
        }

        for (int y = 0; y < Rows; y++) {
            float y0 = cellSize * y + deltaY;
            for (int x = 0; x < Colls; x++) {
                float x0 = cellSize * x + deltaX;

                r.set(x0 + cellSize * CELL_INTERVAL + _settings.cell_margin,
                        y0 + cellSize * CELL_INTERVAL + _settings.cell_margin,
                        x0 + cellSize * (1 - CELL_INTERVAL) - _settings.cell_margin,
                        y0 + cellSize * (1 - CELL_INTERVAL) - _settings.cell_margin);

                if (_settings.cell_radius > 0) {
                    float radius = (cellSize - gridStroke / 2f - _settings.cell_margin * 2) * _settings.cell_radius_percent / 100f;

                    canvas.drawRoundRect(r, radius * 1.1f, radius * 1.1f, mGridPaint);
                } else {
                    canvas.drawRect(r, mGridPaint);
                }

                UnequalConditionType condition = _matrix[x][y].rightCondition;
                if (condition == UnequalConditionType.Greater) {
                    Path p = new Path();
                    p.moveTo(x0 + cellSize * 0.92f, y0 + cellSize * 0.2f);
                    p.lineTo(x0 + cellSize * 1.1f, y0 + cellSize * 0.5f);
                    p.lineTo(x0 + cellSize * 0.92f, y0 + cellSize * 0.8f);
                    canvas.drawPath(p, linePaint);
                } else if (condition == UnequalConditionType.Less) {
                    Path p = new Path();
                    p.moveTo(x0 + cellSize * 1.1f, y0 + cellSize * 0.2f);
                    p.lineTo(x0 + cellSize * 0.92f, y0 + cellSize * 0.5f);
                    p.lineTo(x0 + cellSize * 1.1f, y0 + cellSize * 0.8f);
                    canvas.drawPath(p, linePaint);
                }

                condition = _matrix[x][y].bottomCondition;
                if (condition == UnequalConditionType.Greater) {
                    Path p = new Path();
                    p.moveTo(x0 + cellSize * .2f, y0 + 0.92f * cellSize);
                    p.lineTo(x0 + cellSize * .5f, y0 + 1.1f * cellSize);
                    p.lineTo(x0 + cellSize * .8f, y0 + 0.92f * cellSize);
                    canvas.drawPath(p, linePaint);
                } else if (condition == UnequalConditionType.Less) {
                    Path p = new Path();
                    p.moveTo(x0 + cellSize * .2f, y0 + 1.1f * cellSize);
                    p.lineTo(x0 + cellSize * .5f, y0 + 0.92f * cellSize);
                    p.lineTo(x0 + cellSize * .8f, y0 + 1.1f * cellSize);
                    canvas.drawPath(p, linePaint);
                }
            }
        }
    }

    private void renderText(Paint paint, Canvas canvas, float deltaX, float deltaY, float cellSize, float scaleA) {
        paint.setColor(_settings.fixed_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        paint.setFakeBoldText(false);

        float mLatterSize = (int) (cellSize / 1.7f *
                ((cellSize - _settings.cell_margin * 2) / cellSize));

        float mCandidateSize = mLatterSize / 3f;
        paint.setTextSize(mLatterSize);

        Rect boundsLatter = new Rect();
        paint.getTextBounds("0", 0, 1, boundsLatter);
        Rect mCandidateBounds = new Rect();

        paint.setTextSize(mCandidateSize);
        paint.getTextBounds("0", 0, 1, mCandidateBounds);

        for (int i = 0; i < Rows; i++) {
            float y0 = cellSize * i + deltaY;
            for (int j = 0; j < Colls; j++) {
                float x0 = cellSize * j + deltaX;
                if (_matrix[j][i].isTask == false) {
                    if (_highlightedChar != '\0' &&
                            (_matrix[j][i].c == _highlightedChar || contains(_matrix[j][i].chars, _highlightedChar))) {
                        paint.setColor(_settings.highlight_text_color.getColor());
                    } else {
                        paint.setColor(_settings.text_color.getColor());
                    }
                } else {
                    paint.setColor(_settings.fixed_color.getColor());
                }

                if (isDone()) {
                    paint.setAlpha(IsDoneAlphaValue);
                }

                if (_matrix[j][i].c <= '\0') {
                    paint.setTextSize(mCandidateSize);

                    for (int k = 0; k < _matrix[j][i].chars.length; k++) {
                        char ch = _matrix[j][i].chars[k];
                        if (ch != '\0') {
                            /* Candidates are laid out in a 3x3 grid around the cell centre:
                             * k / 3 is the row and k - (k / 3) * 3 the column,
                             * both shifted by -1 so the middle one sits in the centre.
                             */
                            int k0 = k / 3;
                            canvas.drawText("" + ch,
                                    (cellSize / 2f) + x0 +
                                            (k - k0 * 3 - 1) * mCandidateBounds.width() * 2,
                                    (cellSize / 2f) + y0 -
                                            mCandidateBounds.exactCenterY() + (k0 - 1) * mCandidateBounds.height() * 1.4f,
                                    paint);
                        }
                    }

                } else {
                    paint.setTextSize(mLatterSize);
                    canvas.drawText("" + _matrix[j][i].c, (cellSize / 2f) + x0, (cellSize / 2f) + y0 -
                            boundsLatter.exactCenterY(), paint);
                }
            }
        }
    }

    @Override
    public void draw(GL10 gl10) {
        if (this.isDone()) return;

        super.draw(gl10);
    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public String helpPreviewText() {
        return "";
    }

    public void ensureCursorVisible() {
        float x0 = _dx + _scale * CursorX * _tileSize;
        float y0 = _dy + _scale * CursorY * _tileSize;
        float w = _scale * _tileSize, h = _scale * _tileSize;
        float nWidth = _parent.ScreenWidth;
        float nHeight = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ?
                Game.mKeyboard.getVisibleHeight() : 0);

        float dx = _dx, dy = _dy;
        //check left/right border
        if (x0 < 0)
            dx = _dx - x0;
        else if (x0 + w > nWidth)
            dx = _dx - (x0 + w - nWidth);

        //check top/bottom border
        if (y0 < 0)
            dy = _dy - y0;
        else if (y0 + h > nHeight)
            dy = _dy - (y0 + h - nHeight);

        _parent.moveTo(dx - (_dx - _parent.Dx), dy - (_dy - _parent.Dy));
    }

    @Override
    public boolean keyPress(KeyEvent e, ArrayList<String> keys, int modeFlags, int keyCode) {
        if (this.isDone()) return false;
        int ch = 0;
        switch (keyCode) {
            case 2:
                ch = 62;
                break;
            case KeyboardView.BTN_BACKSPACE:
                ch = 67;
                break;
            case KeyboardView.BTN_UNDO:

                if (_historySeek <= 0) {
                    return true;
                }

                _historySeek--;
                HistoryItem<UnequalItem> items;
                items = _history.get(_historySeek);
                _matrix[items.last.x][items.last.y].c = items.last.c;
                _matrix[items.last.x][items.last.y].chars = items.last.clone().chars;
                _selected = _matrix[items.last.x][items.last.y];
                ensureCursorVisible();
                onChange();

                if (_historySeek <= 0)
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                return true;
            case KeyboardView.BTN_REDO:
                if (_historySeek >= 0 && _historySeek < _history.size()) {
                    items = _history.get(_historySeek);
                    _matrix[items.current.x][items.current.y].c = items.current.c;
                    _matrix[items.current.x][items.current.y].chars = items.current.clone().chars;
                    _selected = _matrix[items.current.x][items.current.y];
                    ensureCursorVisible();
                    onChange();

                    _historySeek++;
                    if (_historySeek < 0 || _historySeek >= _history.size())
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);

                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                }
                return true;
            case -1:
                break;

            case KeyboardView.BTN_SUDOKU_INVERT:
                if (_selected == null)
                    return false;

                if (_selected.c != 0) {
                    UnequalItem last = _selected.clone();

                    for (int i = 0; i < _selected.chars.length; i++) {
                        _selected.chars[i] = _chars[i] != _selected.c ? _chars[i] : 0;
                    }
                    _selected.c = 0;

                    addHist(last, _selected);
                    onChange();
                    return true;
                }

                {
                    UnequalItem last = _selected.clone();
                    int count = 0;
                    char onlyChar = 0;
                    for (int i = 0; i < _selected.chars.length; i++) {
                        if (_selected.chars[i] == '\0') {
                            onlyChar = _chars[i];
                            count++;
                            _selected.chars[i] = onlyChar;
                        } else {
                            _selected.chars[i] = '\0';
                        }
                    }

                    /*
                     * Invert the candidate set; if exactly one candidate remains it becomes the cell value.
                     */
                    _selected.c = count == 1 ? onlyChar
                            : '\0';
                    addHist(last, _selected);
                    onChange();
                    return true;
                }
            case 0:
            case KeyboardView.BTN_SUDOKU_MODE:
                return true;
            default:
                ch = 0;
        }

        if (_selected == null) {
            return false;
        }

        if (ch == 67) {
            UnequalItem last = _selected.clone();
            _selected.c = '\0';
            for (int i = 0; i < _selected.chars.length; i++) {
                _selected.chars[i] = '\0';
            }

            addHist(last, _selected);
            onChange();
            return true;
        }

        UnequalItem last = _selected.clone();
        char in = new String(new char[]{(char) keyCode})
                .toUpperCase().toCharArray()[0];

        int number = -1;
        for (int i = 0; i < _chars.length; i++) {
            if (_chars[i] == in) {
                number = i;
                break;
            }
        }

        if (number == -1) {
            return true;
        }

        if ((modeFlags & 1) == 1) {
            for (int i = 0; i < _selected.chars.length; i++) {
                _selected.chars[i] = '\0';
            }
        }

        _selected.chars[number] = in == _selected.chars[number] ? '\0' : in;

        int count = 0;
        char onlyChar = 0;
        for (int i = 0; i < _selected.chars.length; i++) {
            if (_selected.chars[i] != '\0') {
                count++;
                onlyChar = _selected.chars[i];
            }
        }

        _selected.c = count == 1 ? onlyChar : '\0';
        _highlightedChar = in;

        addHist(last, _selected);
        onChange();
        return true;
    }

    private void addHist(UnequalItem last, UnequalItem current) {
        if (_historySeek != -1) {
            //Clearing unused history.
            while (_historySeek < _history.size())
                _history.pop();
        }

        _history.push(new HistoryItem<>(last, current.clone()));
        _historySeek = _history.size();

        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    public void onChange() {
        changed();
        ensureCursorVisible();
        checkWin();

        if (_selected != null) {
            _highlightedChar = _selected.c;

            if (Game.mKeyboard != null)
                Game.mKeyboard.setCharsSelected(_selected.chars);
        }
        _parent.redraw();
    }

    @Override
    public void keyboardSizeChanged(int keyboardHeight) {
        ensureCursorVisible();
    }

    @Override
    public boolean onTouchEvent(MotionEvent me) {
        if (this.isDone()) return false;

        Log.v(Game.TAG, "action " + me.getAction());
        boolean handled = doTouch(me);
        if (Settings.isAccessibilityEnabled()) {
            if (!isVirtualActionWork) {
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    mClickTime = System.currentTimeMillis();
                } else {
                    if (me.getAction() == MotionEvent.ACTION_UP) {
                        if (System.currentTimeMillis() - mClickTime < 300
                                && !_matrix[CursorX][CursorY].isTask)
                            accesibilityItemClicked(new Point(CursorX, CursorY));
                    }
                }
            }
        }
        return handled;
    }

    private boolean doTouch(MotionEvent me) {
        switch (me.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = me.getX();
                mClickPosition.mY = me.getY();
                break;

            case MotionEvent.ACTION_UP:
                if (_mscale != _scale) return false;
                if (mClickPosition.distance(me.getX(), me.getY()) < 20) {
                    int x = (int) ((me.getX() - _dx) / _scale);
                    int y = (int) ((me.getY() - _dy) / _scale);

                    if (x > 0 && x < _w && y > 0 && y < _h) {
                        _parent.focus(this);
                        if (Game.mKeyboard != null && (!Game.mKeyboard.isVisible() ||
                                Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku)) {
                            _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                            UpdateHistoryButton();
                        }
                        doClick(x, y);
                    } else {
                        focused = false;
                    }
                }
                break;
        }
        return false;
    }

    private void doClick(int x, int y) {
        int _cx = CursorX;
        int _cy = CursorY;
        CursorX = (int) (x / _tileSize);
        CursorY = (int) (y / _tileSize);

        if (CursorX < 0) {
            CursorX = 0;
        }

        if (CursorY < 0) {
            CursorY = 0;
        }

        if (CursorX >= Colls) {
            CursorX = Colls - 1;
        }

        if (CursorY >= Rows) {
            CursorY = Rows - 1;
        }

        synchronized (mSelectedSync) {
            _selected = null;
        }
        if (!_matrix[CursorX][CursorY].isTask) {
            _selected = _matrix[CursorX][CursorY];

            if (_selected != null && Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }

        } else {
            if (Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(null);
            }
        }

        _highlightedChar = _matrix[CursorX][CursorY].c;

        if (Settings.TTS_ENABLED) {
            if (!Settings.isAccessibilityEnabled()) {
                if (_cx != CursorX || _cy != CursorY) {
                    _parent.speech(new StringBuilder().append(getCellName(CursorX, CursorY)).toString(), null);
                }
            }
        }
    }

    private String getCellName(int x, int y) {
        Resources resources = _parent.mActivity.getResources();
        StringBuilder sb = new StringBuilder();
        sb.append(_matrix[x][y].c > '\0' ?
                new StringBuilder().append(_matrix[x][y].c).append
                        (",,,").append(_matrix[x][y].isTask ? resources.getString(R.string.talkback_value_fixed) : "").toString()
                : resources.getString(R.string.talkback_value_empty));
        sb.append(resources.getString(R.string.talkback_value_cell));
        sb.append(". ");
        sb.append(x + 1);
        sb.append(" ");
        sb.append(y + 1);
        sb.append(".");
        String description = sb.toString();

        UnequalItem left = x <= 0 ? null : _matrix[x - 1][y];
        UnequalItem top = y <= 0 ? null : _matrix[x][y - 1];

        // condition on left border
        if (left == null ? false
                : left.rightCondition == UnequalConditionType.Greater)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_left_less)).toString();
        else
            description = left == null ? description : left.rightCondition == UnequalConditionType.Less ?
                    new StringBuilder(description).append(resources.getString(R.string.unequal_left_more)).toString() : description;

        // condition on top border
        if (top == null ? false
                : top.bottomCondition == UnequalConditionType.Greater)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_top_less)).toString();
        else
            description = top == null ? description : top.bottomCondition == UnequalConditionType.Less ?
                    new StringBuilder(description).append(resources.getString(R.string.unequal_top_more)).toString() : description;

        // condition on right border
        if (_matrix[x][y].rightCondition == UnequalConditionType.Greater)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_right_more)).toString();
        else if (_matrix[x][y].rightCondition == UnequalConditionType.Less)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_right_less)).toString();

        // condition on bottom border
        if (_matrix[x][y].bottomCondition == UnequalConditionType.Greater)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_bottom_more)).toString();
        else if (_matrix[x][y].bottomCondition == UnequalConditionType.Less)
            description = new StringBuilder(description).append(
                    resources.getString(R.string.unequal_bottom_less)).toString();

        String error = "";

        if (!_matrix[x][y].isTask && _matrix[x][y].c > '0') {
            for (int i = 0; i < Colls; i++) {
                if (i == x)
                    continue;

                if (_matrix[i][y].c == _matrix[x][y].c) {
                    error = new StringBuilder("").append(String.format(resources.getString(R.string.unequal_error_has_horrizontally),
                            _matrix[x][y].c)).toString();
                    break;
                }
            }

            for (int i = 0; i < Rows; i++) {
                if (i == y)
                    continue;

                if (_matrix[x][i].c == _matrix[x][y].c) {
                    error = new StringBuilder(error).append
                            (String.format(resources.getString(R.string.unequal_error_has_vertically),
                                    _matrix[x][y].c)).toString();
                    break;
                }
            }

            if (_matrix[x][y].rightCondition == UnequalConditionType.Less && _matrix[x + 1][y].c > '0' &&
                    _matrix[x][y].c > _matrix[x + 1][y].c)
                error = new StringBuilder(error).append(resources.getString(R.string.unequal_error_condition_right_less)).toString();

            if (_matrix[x][y].rightCondition == UnequalConditionType.Greater && _matrix[x + 1][y].c > '0' &&
                    _matrix[x][y].c < _matrix[x + 1][y].c)
                error = new StringBuilder(error).append
                        (resources.getString(R.string.unequal_error_condition_right_great)).toString();

            if (_matrix[x][y].bottomCondition == UnequalConditionType.Less && _matrix[x][y + 1].c > '0' &&
                    _matrix[x][y].c > _matrix[x][y + 1].c)
                error = new StringBuilder(error).append
                        (resources.getString(R.string.unequal_error_condition_bottom_less)).toString();

            if (_matrix[x][y].bottomCondition == UnequalConditionType.Greater && _matrix[x][y + 1].c > '0' &&
                    _matrix[x][y].c < _matrix[x][y + 1].c)
                error = new StringBuilder(error).append
                        (resources.getString(R.string.unequal_error_condition_bottom_great)).toString();
        }

        description = error.length() > 0 ? description
                + new StringBuilder(". ").append(resources.getString(R.string.error))
                        .append(". ").append(error)
                        .append(".").toString() : description;

        return description.replace("..", ".").replace("..", ".");
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        PageElement el = this.Element;

        _dx = el.x * pageScale + pageX;
        _dy = el.y * pageScale + pageY;

        _dw = _w * pageScale;
        _dh = _h * pageScale;

        _scale = Math.min(el.height * pageScale / _h, el.width * pageScale / _w);
    }

    @Override
    public void step(float dt) {
        super.step(dt);
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float dx, float dy,
                          float width, float height, float pageScale, float cropX, float cropY) {
        float scale = Math.min(height / _h, width / _w);
        float cellSize = _tileSize * scale;
        _settings.cell_margin = cellSize * _settings.cell_margin_percent / 100f;
        _settings.cell_radius = cellSize * _settings.cell_radius_percent / 100f;
        renderCells(paint, canvas, dx, dy, cellSize, scale);
        renderText(paint, canvas, dx, dy, cellSize, scale);
    }

    @Override
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
    }

    @Override
    public void afterKeyPress(KeyEvent e, ArrayList<String> lastChars, int modeFlags, int keyCode) {

        if (Settings.isAccessibilityEnabled()
                && _selected != null) {
            _parent.speech(new StringBuilder().append("").append(getCellName(_selected.x, _selected.y)).toString(), null);
        }
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public void resetPuzzle() {
        setDone(false);
        _settings.fixed_color.setA(_baseAlpha[0]);
        _settings.cell_border_color.setA(_baseAlpha[1]);
        _settings.cell_color.setA(_baseAlpha[2]);
        _settings.border_color.setA(_baseAlpha[3]);
        _settings.highlight_color.setA(_baseAlpha[4]);
        _settings.select_color.setA(_baseAlpha[5]);
        _settings.sub_task_color.setA(_baseAlpha[6]);
        _settings.sub_task_line_color.setA(_baseAlpha[7]);
        _settings.text_color.setA(_baseAlpha[8]);

        for (int i = 0; i < Rows; i++)
            for (int j = 0; j < Colls; j++) {
                if (!_matrix[j][i].isTask) {
                    _matrix[j][i].c = 0;
                    for (int a = 0; a < _matrix[j][i].chars.length; a++)
                        _matrix[j][i].chars[a] = 0;
                }
            }

        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();

        onChange();
    }

    @Override
    public boolean applyHint() {
        for (int a = 0; a < _matrix[CursorX][CursorY].chars.length; a++)
            _matrix[CursorX][CursorY].chars[a] = _chars[a] == _matrix[CursorX][CursorY].answer ? _chars[a] : '\0';

        _matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
        onChange();
        return true;
    }

    @Override
    public void initAccessibility() {
        super.initAccessibility();

        _parent.mGLSurfaceView.mExploreByTouchHelper = new ExploreByTouchHelper(_parent.mGLSurfaceView) {

            @Override
            public int getVirtualViewAt(float x, float y) {
                float puzzleViewWidth = Element.width * _parent.getScale();
                float puzzleViewHeight = Element.height * _parent.getScale();

                float cellWidth = puzzleViewWidth / _w;
                float cellHeight = puzzleViewHeight / _h;
                float cellSize = Math.min(cellWidth, cellHeight);
                cellSize *= _tileSize;
                float cellPadding = cellSize * CELL_INTERVAL;

                for (int i = 0; i < Rows; i++) {
                    float cellY0 = Element.y * _parent.getScale() + cellSize
                            * i + _parent.Dy;

                    for (int j = 0; j < Colls; j++) {
                        float cellX0 = Element.x * _parent.getScale() + cellSize
                                * j + _parent.Dx;

                        if ((x < cellX0 + cellPadding)
                                || (x > cellX0 + cellPadding + cellSize * 0.85f)
                                || (y < cellY0 + cellPadding)
                                || (y > cellY0 + cellPadding + cellSize * 0.85f)) {
                            continue;
                        }
                        MotionEvent eventDown = MotionEvent.obtain(100, 100, MotionEvent.ACTION_DOWN, x, y, 0);
                        MotionEvent eventUp = MotionEvent.obtain(100, 200, MotionEvent.ACTION_UP, x, y, 0);
                        doTouch(eventDown);
                        doTouch(eventUp);
                        eventDown.recycle();
                        eventUp.recycle();

                        _parent.focus(Unequal.this);
                        _parent.redraw();

                        return _matrix[j][i].id;
                    }
                }
                return Game.mKeyboard.accessibilityGetVirtualViewAt(x, y);
            }

            @Override
            public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
                for (int i = 0; i < Rows; i++)
                    for (int j = 0; j < Colls; j++) {
                        virtualViewIds.add(_matrix[j][i].id);
                    }
                Game.mKeyboard.accessibilityGetVisibleVirtualViews(virtualViewIds);
            }

            @Override
            protected void onPopulateEventForVirtualView(int virtualViewId,
                                                         AccessibilityEvent event) {
                {
                    if (virtualViewId < 10000) {
                        int i = virtualViewId / Colls;
                        int j = virtualViewId % Colls;
                        String description = getCellName(j, i);

                        event.setContentDescription(description);
                        List<CharSequence> listItems = event.getText();
                        listItems.add(description);
                    } else {
                        Game.mKeyboard.accessibilityonPopulateEventForVirtualView(virtualViewId, event);
                    }
                }
            }

            @Override
            protected void onPopulateNodeForVirtualView(int virtualViewId, @NonNull AccessibilityNodeInfoCompat node) {
                if (virtualViewId >= 10000) {
                    Game.mKeyboard.accessibilityonPopulateNodeForVirtualView(virtualViewId, node);
                    return;
                }
                int i = virtualViewId / Colls;
                int j = virtualViewId % Colls;

                String description = getCellName(j, i);

                float puzzleViewWidth = Element.width * _parent.getScale();
                float puzzleViewHeight = Element.height * _parent.getScale();

                float cellWidth = puzzleViewWidth / _w;
                float cellHeight = puzzleViewHeight / _h;
                float cellSize = Math.min(cellWidth, cellHeight);
                cellSize *= _tileSize;

                float cellX0 = Element.x * _parent.getScale() + cellSize * j
                        + _parent.Dx;
                float cellY0 = Element.y * _parent.getScale() + cellSize * i
                        + _parent.Dy;


                // cell bounds
                int size = (int) cellSize;
                Rect bounds = G.rect((int) (cellX0), (int) (cellY0),
                        (int) (cellX0) + size, (int) (cellY0) + size);

                node.setBoundsInParent(bounds);

                node.setContentDescription(description);
                node.setText(description);

                // add actions
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);
            }

            @Override
            protected boolean onPerformActionForVirtualView(int virtualViewId,
                                                            int action, Bundle arguments) {
                int i = virtualViewId / Colls;
                int j = virtualViewId % Colls;
                switch (action) {
                    case AccessibilityNodeInfoCompat.ACTION_CLICK:
                        isVirtualActionWork = true;
                        if (virtualViewId < 10000
                                && !_matrix[j][i].isTask) {
                            accesibilityItemClicked(new Point(j, i));
                            _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(
                                    virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED
                            );
                            _parent.mGLSurfaceView.mExploreByTouchHelper.clearKeyboardFocusForVirtualView
                                    (virtualViewId);
                            return true;
                        } else {
                            _parent.mGLSurfaceView.mExploreByTouchHelper.invalidateVirtualView(virtualViewId);
                            _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(
                                    virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED
                            );
                            Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                            return true;
                        }

                    case AccessibilityNodeInfoCompat.ACTION_SELECT:
                        Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                        break;
                }

                return false;
            }

        };

        ViewCompat.setAccessibilityDelegate(_parent.mGLSurfaceView,
                _parent.mGLSurfaceView.mExploreByTouchHelper);
    }

    private void accesibilityItemClicked(Point position) {
        if (position.x < 0 || position.x >= Colls || position.y < 0 ||
                position.y >= Rows)
            return;

        final Resources resources = _parent.mActivity.getResources();
        _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);
        _parent.mGLSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
        _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {

            @Override
            public void voiceRecognized(ArrayList<String> words) {
                int number = Tools.voiceToNumber(words);
                if (number == -1) {
                    boolean result = false;
                    for (String w : words)
                        if (w.equalsIgnoreCase(resources.getString(R.string.voice_command_erase1)) ||
                                w.equalsIgnoreCase(resources.getString(R.string.voice_command_erase2)) ||
                                w.equalsIgnoreCase(resources.getString(R.string.voice_command_erase3))
                                ) {
                            result = true;
                            break;
                        }

                    if (result) {
                        UnequalItem last = _matrix[position.x][position.y].clone();
                        _matrix[position.x][position.y].c = 0;
                        for (int a = 0; a < _matrix[position.x][position.y].chars.length; a++)
                            _matrix[position.x][position.y].chars[a] = '\0';
                        addHist(last, _matrix[position.x][position.y]);
                        onChange();
                        _parent.redraw();
                        _parent.speech("" + getCellName(position.x, position.y),
                                null);
                    } else {
                        _parent.speech(
                                resources.getString(R.string.its_incorrect),
                                null);
                    }
                } else {
                    UnequalItem last = _matrix[position.x][position.y].clone();
                    _matrix[position.x][position.y].c = (char) (number + 48);
                    for (int a = 0; a < _matrix[position.x][position.y].chars.length; a++)
                        _matrix[position.x][position.y].chars[a] =
                                _chars[a] == _matrix[position.x][position.y].c ? _matrix[position.x][position.y].c : '\0';
                    addHist(last, _matrix[position.x][position.y]);
                    onChange();
                    _parent.redraw();
                    _parent.speech("" + getCellName(position.x, position.y),
                            null);
                }
            }

            @Override
            public void error(String errMessage) {
                _parent.speech(resources.getString(R.string.error) + ". " +
                        errMessage, null);
            }
        });
            }
        }, 1000);
    }
}
