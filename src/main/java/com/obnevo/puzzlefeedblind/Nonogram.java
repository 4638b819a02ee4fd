package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.NonogramElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.util.Quartet;
import com.obnevo.puzzlefeedblind.util.Triplet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

public class Nonogram extends PageObject {
    public float _dw, _dh;
    public float _dx, _dy;
    public float _scale;
    private float _mscale;
    private boolean _isWin;
    private int _dragMark;

    private final int X_MARK = 255;
    private final int FILL_MARK = 2;
    private final int EMPTY_MARK = 0;

    private final float _tileSize = 20;
    private final int[] _crossMark = {338, 622, 113, -113};
    private final int[] _strikeMark = {465, 510, 113, -113};
    private int _selectedKey = KeyboardView.BTN_JAPAN_FILL;
    private int _lastSelectedKey = KeyboardView.BTN_JAPAN_FILL;
    public int[] _cursor = {688, 23, 16, -16};
    private AngleVector mClickPosition = new AngleVector();
    private AngleVector _currPos = new AngleVector();
    private Point _firstPos = new Point();
    private long _downTime = -1;
    private boolean _drag = false, _capture;
    private DragDirection _dragDirection = DragDirection.None;
    private Object _sync = new Object();//for synch animation and draw(used in drag)
    private Point _lastCursor = new Point(-1, -1);
    private long _helpAnimStart = -1;
    private Point _helpPoint = new Point();
    private int _lstMrk = X_MARK;
    public PointF finger = new PointF();
    private Stack<HistoryItem<ArrayList<NonogramItem>>> _history = new Stack<>();
    private int _historySeek = -1;
    private ArrayList<NonogramItem> _currentLine = new ArrayList<>();
    private boolean isFixedTask = true;
    private final SelectionCounter _selectionCounter;
    private final int Colls;
    private final int Rows;
    private final float _w;
    private final float _h;
    public int[] mTextureIV = new int[4];
    private final NonogramElement _settings;
    private final NonogramItem[][] _matrix;
    private final int[][] _bufferMatrix;
    private final int _xQuest;
    private final int _yQuest;
    private final AngleSurfaceView _view;
    private final Context _context;
    private final boolean _autoHelp;
    private ArrayList<ElementColor> _colors;
    private int _lastFill = 1;

    public Nonogram(AngleSurfaceView view, Context context, PageScreen page, PageObjectElement settings) {
        super(page, settings, false, context);

        _settings = (NonogramElement) settings;
        _view = view;
        _context = context;
        _autoHelp = Settings.JAPAN_AUTO_HELP;
        isFixedTask = Settings.JAPAN_DOCK_TASK;

        if (_settings.sub_type == PageObjectSubType.colored) {
            Quartet __matrix = FormatReader.readColoredNonogram(_parent.Magazine.id, settings.src);
            _matrix = (NonogramItem[][]) __matrix.A;
            _xQuest = (Integer) __matrix.B;
            _yQuest = (Integer) __matrix.C;
            _colors = (ArrayList<ElementColor>) __matrix.D;
            _selectedKey = 5001;
        } else {
            Triplet __matrix = FormatReader.readNonogram(_parent.Magazine._mi.getPuzzlePath() + "/" + settings.src);
            _matrix = (NonogramItem[][]) __matrix.A;
            _xQuest = (Integer) __matrix.B;
            _yQuest = (Integer) __matrix.C;
        }

        Colls = _matrix.length;
        Rows = _matrix[0].length;

        _w = _tileSize * Colls;
        _h = _tileSize * Rows;

        _bufferMatrix = new int[Colls][Rows];

        for (int j = _yQuest; j < Rows; j++)
            for (int i = _xQuest; i < Colls; i++)
                _matrix[i][j].type = NonogramItemType.Input;

        _selectionCounter = new SelectionCounter(_settings.select_num_color, _settings.select_num_text_color);

        Load();
        checkWin();

        crossoutTasks();
    }

    // key codes: 9 fill, 10 cross, 11 empty, 5001..5019 colour fills
    private int GetMark() {
        switch (_selectedKey) {
            case 9:
                return FILL_MARK;
            case 10:
                return X_MARK;
            case 11:
                return EMPTY_MARK;
            default:
                if (isFillKey(_selectedKey))
                    return _selectedKey - 5000;
        }
        return EMPTY_MARK;
    }

    private void UpdateHistoryButton() {
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO,
                _historySeek >= 0 && _historySeek < _history.size());
    }

    private void addHist(ArrayList<NonogramItem> first, ArrayList<NonogramItem> last) {
        if (first == null || last == null)
            return;
        //compare
        boolean same = true;
        for (int i = 0; i < last.size(); i++) {
            NonogramItem newItem = last.get(i);
            NonogramItem oldItem = null;
            for (int j = 0; j < first.size(); j++) {
                if (first.get(j).x == newItem.x && first.get(j).y == newItem.y) {
                    oldItem = first.get(j);
                    break;
                }
            }
            if (oldItem != null && newItem.mark != oldItem.mark) {
                same = false;
                break;
            }
        }
        if (same)
            return;
        if (_historySeek != -1) {
            while (_historySeek < _history.size())
                _history.pop();
        }

        _history.push(new HistoryItem<>(first, last));

        _historySeek = _history.size();

        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
    }

    private void checkWin() {
        if (_settings.sub_type == PageObjectSubType.colored) {
            for (int j = _yQuest; j < Rows; j++) {
                ArrayList<NanogranCrossout> rn = new ArrayList<>();
                for (int i = 0; i < _xQuest; i++)
                    if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                        rn.add(new NanogranCrossout(_matrix[i][j]));

                ArrayList<NanogranCrossout> n = new ArrayList<>();
                int c = 0;
                int colorId = -1;
                for (int i = _xQuest; i < Colls; i++) {
                    int markIndex = _matrix[i][j].mark;
                    if (isFillMark(markIndex) && (colorId == -1 || colorId == markIndex)) {
                        c++;
                        colorId = markIndex;
                    } else if ((!isFillMark(markIndex) || colorId != -1 && colorId != markIndex) && c != 0) {
                        n.add(new NanogranCrossout(i - c, -1, c, colorId));
                        if (isFillMark(markIndex)) {
                            c = 1;
                            colorId = markIndex;
                        } else {
                            c = 0;
                            colorId = -1;
                        }
                    }
                    if (i == Colls - 1 && c != 0) {
                        n.add(new NanogranCrossout(i - c + 1, -1, c, colorId));
                        c = 0;
                    }
                }
                if (rn.size() != n.size())
                    return;

                for (int i = 0; i < rn.size(); i++)
                    if (rn.get(i).value != n.get(i).value || rn.get(i).colorId != n.get(i).colorId)
                        return;
            }
            for (int i = _xQuest; i < Colls; i++) {
                ArrayList<NanogranCrossout> rn = new ArrayList<>();
                for (int j = 0; j < _yQuest; j++)
                    if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                        rn.add(new NanogranCrossout(_matrix[i][j]));

                ArrayList<NanogranCrossout> n = new ArrayList<>();
                int c = 0;
                int colorId = -1;
                for (int j = _yQuest; j < Rows; j++) {
                    int markIndex = _matrix[i][j].mark;
                    if (isFillMark(markIndex) && (colorId == -1 || colorId == markIndex)) {
                        c++;
                        colorId = markIndex;
                    } else if ((!isFillMark(markIndex) || colorId != -1 && colorId != markIndex) && c != 0) {
                        n.add(new NanogranCrossout(-1, j - c, c, colorId));
                        if (isFillMark(markIndex)) {
                            c = 1;
                            colorId = markIndex;
                        } else {
                            c = 0;
                            colorId = -1;
                        }
                    }
                    if (j == Rows - 1 && c != 0) {
                        n.add(new NanogranCrossout(-1, j - c + 1, c, colorId));
                        c = 0;
                    }
                }
                if (rn.size() != n.size())
                    return;

                for (int j = 0; j < rn.size(); j++)
                    if (rn.get(j).value != n.get(j).value || rn.get(j).colorId != n.get(j).colorId)
                        return;
            }
        } else {
            for (int j = _yQuest; j < Rows; j++) {
                ArrayList<Integer> rn = new ArrayList<>();
                for (int i = 0; i < _xQuest; i++)
                    if ((_matrix[i][j].type == NonogramItemType.Task) && _matrix[i][j].value > 0)
                        rn.add(_matrix[i][j].value);

                ArrayList<Integer> n = new ArrayList<>();
                int c = 0;
                for (int i = _xQuest; i < Colls; i++) {
                    if (_matrix[i][j].mark == FILL_MARK)
                        c++;
                    if (_matrix[i][j].mark != FILL_MARK && c != 0) {
                        n.add(c);
                        c = 0;
                    } else if (i == Colls - 1 && c != 0) {
                        n.add(c);
                        c = 0;
                    }
                }
                if (rn.size() != n.size())
                    return;

                for (int i = 0; i < rn.size(); i++)
                    if (!rn.get(i).equals(n.get(i)))
                        return;
            }
            for (int i = _xQuest; i < Colls; i++) {
                ArrayList<Integer> rn = new ArrayList<>();
                for (int j = 0; j < _yQuest; j++) {
                    if ((_matrix[i][j].type == NonogramItemType.Task) && _matrix[i][j].value > 0)
                        rn.add(_matrix[i][j].value);
                }
                ArrayList<Integer> n = new ArrayList<>();
                int c = 0;
                for (int j = _yQuest; j < Rows; j++) {
                    if (_matrix[i][j].mark == FILL_MARK)
                        c++;
                    if (_matrix[i][j].mark != FILL_MARK && c != 0) {
                        n.add(c);
                        c = 0;
                    } else if (j == Rows - 1 && c != 0) {
                        n.add(c);
                        c = 0;
                    }
                }
                if (rn.size() != n.size())
                    return;

                for (int j = 0; j < rn.size(); j++)
                    if (!rn.get(j).equals(n.get(j)))
                        return;
            }
        }

        _isWin = true;
        if (!isDone()) {
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    private int cursorX(int i) {
        if (i < _xQuest)
            i = -1;
        if (i < Colls)
            return i;
        else
            return -1;
    }

    private int cursorY(int j) {
        if (j < _yQuest)
            j = -1;
        if (j < Rows)
            return j;
        else
            return -1;
    }

    private void drawChar(GL10 gl, NonogramItem cell, char c, float charScaledWidth, float charScaledHeight, float x, float y) {
        Game.mainDigitFont.charTextureInt(c, mTextureIV);
        if (_settings.sub_type == PageObjectSubType.colored) {
            ElementColor color = _colors.get(cell.colorId).getContrast();
            gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
        }
        G.draw(gl, mTextureIV, x, y, charScaledWidth, charScaledHeight);
        if (_settings.sub_type == PageObjectSubType.colored)
            gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
    }

    // numbers every fifth column along the bottom edge and every fifth row along the right edge
    private void drawDelimNum(GL10 gl, float tsize) {
        if (!focused)
            return;
        AngleFont font = Game.mainDigitFont;
        G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
        gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
        double digitSize = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale * 0.8f * _tileSize;
        double widthBase = digitSize * 0.4;
        float digWidth = (float) Math.round(widthBase);
        float digHeight = digWidth * 1.5f;
        double rowOffset = digHeight * 0.9;

        float jy = (float) Math.round(_dy + _dh - rowOffset - _settings.outer_border_width * _scale);
        if (_dy + _dh > _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0)) {
            jy = (float) Math.round(_parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0)
                    - rowOffset - _settings.outer_border_width * _scale);
        }
        if (jy < _settings.inner_border_width * _scale + _yQuest * tsize + _dy)
            jy = (float) Math.round(_settings.inner_border_width * _scale + (_yQuest * tsize + _dy));

        for (int i = _xQuest + 1; i < Colls + 1; i++) {
            int number = i - _xQuest;
            if (number % 5 == 0) {
                String dig = "" + number;
                if (dig.length() == 1) {
                    char let = dig.charAt(0);
                    if (let != 0) {
                        float jx = (float) Math.round(i * tsize - digWidth * 0.9
                                - _settings.delimiter_border_width * _scale + _dx);
                        if (let == '1')
                            digWidth = (float) Math.round(0.3 * digitSize);
                        font.charTextureInt(let, mTextureIV);
                        G.draw(gl, mTextureIV, jx, jy, digWidth, digHeight);
                    }
                } else if (dig.length() == 2) {
                    char x1 = dig.charAt(0);
                    char x2 = dig.charAt(1);
                    if (x1 != 0) {
                        float jx = (float) Math.round(i * tsize - digWidth * 0.9
                                - _settings.delimiter_border_width * _scale + _dx - digWidth);
                        if (x1 == '1')
                            digWidth = (float) Math.round(digitSize * 0.3);
                        font.charTextureInt(x1, mTextureIV);
                        G.draw(gl, mTextureIV, jx, jy, digWidth, digHeight);
                    }
                    if (x2 != 0) {
                        digWidth = (float) Math.round(widthBase);
                        float jx = (float) Math.round(i * tsize - digWidth * 0.9
                                - _settings.delimiter_border_width * _scale + _dx);
                        if (x2 == '1')
                            digWidth = (float) Math.round(0.3 * digitSize);
                        font.charTextureInt(x2, mTextureIV);
                        G.draw(gl, mTextureIV, jx, jy, digWidth, digHeight);
                    }
                }
            }
        }

        float ix = (float) Math.round(_dx + _dw - digWidth * 0.9 - _settings.outer_border_width * _scale);
        if (_dx + _dw > _parent.ScreenWidth)
            ix = (float) Math.round(_parent.ScreenWidth - digWidth * 0.9 - _settings.outer_border_width * _scale);
        if (ix < _settings.inner_border_width * _scale + _xQuest * tsize + _dx)
            ix = (float) Math.round(_settings.inner_border_width * _scale + (_xQuest * tsize + _dx));

        for (int j = _yQuest + 1; j < Rows + 1; j++) {
            int number = j - _yQuest;
            if (number % 5 == 0) {
                String dig = "" + number;
                if (dig.length() == 1) {
                    char let = dig.charAt(0);
                    if (let != 0) {
                        float ky = (float) Math.round(j * tsize - rowOffset
                                - _settings.delimiter_border_width * _scale + _dy);
                        if (let == '1')
                            digWidth = (float) Math.round(digitSize * 0.3);
                        font.charTextureInt(let, mTextureIV);
                        G.draw(gl, mTextureIV, ix, ky, digWidth, digHeight);
                    }
                } else if (dig.length() == 2) {
                    char x1 = dig.charAt(0);
                    char x2 = dig.charAt(1);
                    if (x1 != 0) {
                        float ky = (float) Math.round(j * tsize - rowOffset
                                - _settings.delimiter_border_width * _scale + _dy);
                        float kx = ix - digWidth;
                        if (x1 == '1')
                            digWidth = (float) Math.round(digitSize * 0.3);
                        font.charTextureInt(x1, mTextureIV);
                        G.draw(gl, mTextureIV, kx, ky, digWidth, digHeight);
                    }
                    if (x2 != 0) {
                        digWidth = (float) Math.round(widthBase);
                        float ky = (float) Math.round(j * tsize - rowOffset
                                - _settings.delimiter_border_width * _scale + _dy);
                        if (x2 == '1')
                            digWidth = (float) Math.round(digitSize * 0.3);
                        font.charTextureInt(x2, mTextureIV);
                        G.draw(gl, mTextureIV, ix, ky, digWidth, digHeight);
                    }
                }
            }
        }
    }

    // keeps the task headers visible at the screen edge while the grid is scrolled past them
    private void drawFixedTask(GL10 gl, float tsize) {
        if (!focused)
            return;
        int leftPinned = 0, topPinned = 0;
        if (_dy < 0) {
            topPinned = 1;
        }
        if (_dx < 0) {
            leftPinned = 1;
        }

        float tileScaledSize = Math.min(_settings.height / _h, _settings.width / _w);
        tileScaledSize *= _parent.BScale;
        float csize = tileScaledSize * _tileSize;

        if (leftPinned == 1) {
            float headerWidth = _xQuest * tsize;
            float left = 0.0f;
            float top = _yQuest * tsize + _dy;
            float width = _xQuest * csize;
            float height = (Rows - _yQuest) * tsize;
            if (left + width < _dx + headerWidth)
                width = _dx + headerWidth;
            if (left + width > _dx + _dw)
                left = _dx + _dw - width;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg, _settings.header_cell_color.fb, _settings.header_cell_color.fa);
            G.draw(gl, _cursor, left, top, width, height);
            if (_settings.sub_type == PageObjectSubType.colored)
                for (int j = _yQuest; j < Rows; j++)
                    for (int i = 0; i < _xQuest; i++) {
                        NonogramItem cell = _matrix[i][j];
                        if (cell.type != NonogramItemType.Task || cell.value == 0)
                            continue;
                        left = i * csize;
                        top = j * tsize + _dy;
                        width = csize;
                        if (_xQuest * csize < _dx + headerWidth) {
                            width = (_dx + headerWidth) / _xQuest;
                            left = i * width;
                        }
                        if (_xQuest * csize > _dx + _dw)
                            left = _dx + _dw - _xQuest * csize + left;

                        ElementColor color = _colors.get(cell.colorId);
                        gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
                        G.draw(gl, _cursor, left, top, width, tsize);
                        gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg, _settings.header_cell_color.fb, _settings.header_cell_color.fa);
                    }
            for (int j = _yQuest; j < Rows + 1; j++) {
                if ((j - _yQuest) % 5 == 0) {
                    height = (float) Math.round(_settings.delimiter_border_width * _scale);
                    gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg,
                            _settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
                } else {
                    height = (float) Math.round(_settings.cell_border_width * _scale);
                    gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg,
                            _settings.cell_border_color.fb, _settings.cell_border_color.fa);
                }
                if (j == Rows) {
                    height = (float) Math.round(_settings.outer_border_width * _scale);
                    gl.glColor4f(_settings.outer_border_color.fr, _settings.outer_border_color.fg,
                            _settings.outer_border_color.fb, _settings.outer_border_color.fa);
                }
                width = _xQuest * csize;
                if (width < _dx + headerWidth)
                    width = _dx + headerWidth;
                left = width > _dx + _dw ? _dx + _dw - width : 0.0f;
                top = j * tsize + _dy - height / 2;
                G.draw(gl, _cursor, left, top, width, height);
            }
            for (int i = 1; i < _xQuest + 1; i++) {
                if (i == _xQuest) {
                    width = (float) Math.round(_settings.delimiter_border_width * tileScaledSize);
                    gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg, _settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
                } else {
                    width = (float) Math.round(_settings.cell_border_width * tileScaledSize);
                    gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg, _settings.cell_border_color.fb, _settings.cell_border_color.fa);
                }
                height = (Rows - _yQuest) * tsize;
                left = i * csize;
                if (_xQuest * csize < _dx + headerWidth)
                    left = (_dx + headerWidth) / _xQuest * i;
                if (_xQuest * csize > _dx + _dw)
                    left = _dx + _dw - _xQuest * csize + left;
                top = _yQuest * tsize + _dy - width / 2;
                G.draw(gl, _cursor, left, top, width, height);
            }
            AngleFont font = Game.mainDigitFont;
            G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
            for (int j = _yQuest; j < Rows; j++)
                for (int i = 0; i < _xQuest; i++) {
                    NonogramItem cell = _matrix[i][j];
                    if (cell.type == NonogramItemType.Task && cell.value != 0) {
                        String dig = "" + cell.value;
                        if (dig.length() == 1) {
                            char let = dig.charAt(0);
                            if (let != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cx = (float) Math.round(csize / 2 + i * csize - charWidth / 2);
                                float rowCenter = tsize / 2 + j * tsize;
                                float cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                float drawWidth = let == '1' ? (float) Math.round(csize * 0.3) : charWidth;
                                if (_xQuest * csize < _dx + headerWidth) {
                                    float charSize = (_dx + headerWidth) / _xQuest;
                                    drawWidth = (float) Math.round(charSize * 0.4);
                                    cx = (float) Math.round(charSize / 2 + i * charSize - drawWidth / 2);
                                    charHeight = drawWidth * 1.5f;
                                    cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                    if (let == '1')
                                        drawWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_xQuest * csize > _dx + _dw)
                                    cx = _dx + _dw - _xQuest * csize + cx;
                                drawChar(gl, cell, let, drawWidth, charHeight, cx, cy);
                            }
                        } else if (dig.length() == 2) {
                            char x1 = dig.charAt(0);
                            char x2 = dig.charAt(1);
                            if (x1 != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cx = (float) Math.round(csize / 2 + i * csize - charWidth / 2 - charWidth * 0.5f);
                                float rowCenter = tsize / 2 + j * tsize;
                                float cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                float drawWidth = x1 == '1' ? (float) Math.round(csize * 0.3) : charWidth;
                                if (_xQuest * csize < _dx + headerWidth) {
                                    float charSize = (_dx + headerWidth) / _xQuest;
                                    drawWidth = (float) Math.round(charSize * 0.4);
                                    cx = (float) Math.round(charSize / 2 + i * charSize - drawWidth / 2 - drawWidth * 0.5f);
                                    charHeight = drawWidth * 1.5f;
                                    cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                    if (x1 == '1')
                                        drawWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_xQuest * csize > _dx + _dw)
                                    cx = _dx + _dw - _xQuest * csize + cx;
                                drawChar(gl, cell, x1, drawWidth, charHeight, cx, cy);
                            }
                            if (x2 != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cx = charWidth * 0.5f + Math.round(csize / 2 + i * csize - charWidth / 2);
                                float rowCenter = tsize / 2 + j * tsize;
                                float cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                if (x2 == '1')
                                    charWidth = (float) Math.round(csize * 0.3);
                                if (_xQuest * csize < _dx + headerWidth) {
                                    float charSize = (_dx + headerWidth) / _xQuest;
                                    charWidth = (float) Math.round(charSize * 0.4);
                                    cx = charWidth * 0.5f + Math.round(charSize / 2 + i * charSize - charWidth / 2);
                                    charHeight = charWidth * 1.5f;
                                    cy = (float) Math.round(rowCenter - charHeight / 2 + _dy);
                                    if (x2 == '1')
                                        charWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_xQuest * csize > _dx + _dw)
                                    cx = _dx + _dw - _xQuest * csize + cx;
                                drawChar(gl, cell, x2, charWidth, charHeight, cx, cy);
                            }
                        }
                    }
                }

            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
            for (int j = _yQuest; j < Rows; j++)
                for (int i = 0; i < _xQuest; i++) {
                    NonogramItem cell = _matrix[i][j];
                    if (cell.type != NonogramItemType.Task || cell.mark != FILL_MARK)
                        continue;
                    float markSize = csize;
                    left = (float) Math.round(i * csize);
                    float rowCenter = tsize / 2 + j * tsize;
                    top = (float) Math.round(rowCenter - csize / 2 + _dy);
                    if (_xQuest * csize < _dx + headerWidth) {
                        markSize = (_dx + headerWidth) / _xQuest;
                        left = (float) Math.round(i * markSize);
                        top = (float) Math.round(rowCenter - markSize / 2 + _dy);
                    }
                    if (_xQuest * csize > _dx + _dw)
                        left = _dx + _dw - _xQuest * csize + left;
                    drawStrike(gl, cell, left, top, markSize, markSize);
                }
        }

        if (topPinned == 1) {
            float headerHeight = _yQuest * tsize;
            float left = _xQuest * tsize + _dx;
            float top = 0.0f;
            float width = (Colls - _xQuest) * tsize;
            float height = _yQuest * csize;
            if (top + height < _dy + headerHeight)
                height = _dy + headerHeight;
            if (top + height > _dy + _dh)
                top = _dy + _dh - height;
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg, _settings.header_cell_color.fb, _settings.header_cell_color.fa);
            G.draw(gl, _cursor, left, top, width, height);
            if (_settings.sub_type == PageObjectSubType.colored)
                for (int i = _xQuest; i < Colls; i++)
                    for (int j = 0; j < _yQuest; j++) {
                        NonogramItem cell = _matrix[i][j];
                        if (cell.type != NonogramItemType.Task || cell.value == 0)
                            continue;
                        left = i * tsize + _dx;
                        top = j * csize;
                        height = csize;
                        if (_yQuest * csize < _dy + headerHeight) {
                            height = (_dy + headerHeight) / _yQuest;
                            top = j * height;
                        }
                        if (_yQuest * csize > _dy + _dh)
                            top = _dy + _dh - _yQuest * csize + top;

                        ElementColor color = _colors.get(cell.colorId);
                        gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
                        G.draw(gl, _cursor, left, top, tsize, height);
                        gl.glColor4f(_settings.header_cell_color.fr, _settings.header_cell_color.fg, _settings.header_cell_color.fb, _settings.header_cell_color.fa);
                    }
            for (int i = _xQuest; i < Colls + 1; i++) {
                if ((i - _xQuest) % 5 == 0) {
                    width = (float) Math.round(_settings.delimiter_border_width * _scale);
                    gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg, _settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
                } else {
                    width = (float) Math.round(_settings.cell_border_width * _scale);
                    gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg, _settings.cell_border_color.fb, _settings.cell_border_color.fa);
                }
                if (i == Colls) {
                    width = (float) Math.round(_settings.outer_border_width * _scale);
                    gl.glColor4f(_settings.outer_border_color.fr, _settings.outer_border_color.fg, _settings.outer_border_color.fb, _settings.outer_border_color.fa);
                }
                height = _yQuest * csize;
                if (height < _dy + headerHeight)
                    height = _dy + headerHeight;
                top = height > _dy + _dh ? _dy + _dh - height : 0.0f;
                left = i * tsize + _dx - width / 2;
                G.draw(gl, _cursor, left, top, width, height);
            }
            for (int j = 1; j < _yQuest + 1; j++) {
                if (j == _yQuest) {
                    height = (float) Math.round(_settings.delimiter_border_width * tileScaledSize);
                    gl.glColor4f(_settings.delimiter_border_color.fr, _settings.delimiter_border_color.fg, _settings.delimiter_border_color.fb, _settings.delimiter_border_color.fa);
                } else {
                    height = (float) Math.round(_settings.cell_border_width * tileScaledSize);
                    gl.glColor4f(_settings.cell_border_color.fr, _settings.cell_border_color.fg, _settings.cell_border_color.fb, _settings.cell_border_color.fa);
                }
                width = (Colls - _xQuest) * tsize;
                top = j * csize;
                if (_yQuest * csize < _dy + headerHeight)
                    top = (_dy + headerHeight) / _yQuest * j;
                if (_yQuest * csize > _dy + _dh)
                    top = _dy + _dh - _yQuest * csize + top;
                left = _xQuest * tsize + _dx - height / 2;
                G.draw(gl, _cursor, left, top, width, height);
            }

            AngleFont font = Game.mainDigitFont;
            G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa);
            for (int i = _xQuest; i < Colls; i++)
                for (int j = 0; j < _yQuest; j++) {
                    NonogramItem cell = _matrix[i][j];
                    if (cell.type == NonogramItemType.Task && cell.value != 0) {
                        String dig = "" + cell.value;
                        if (dig.length() == 1) {
                            char let = dig.charAt(0);
                            if (let != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cy = (float) Math.round(csize / 2 + j * csize - charHeight / 2);
                                float colCenter = tsize / 2 + i * tsize;
                                float cx = (float) Math.round(colCenter - charWidth / 2 + _dx);
                                float drawWidth = let == '1' ? (float) Math.round(csize * 0.3) : charWidth;
                                if (_yQuest * csize < _dy + headerHeight) {
                                    float charSize = (_dy + headerHeight) / _yQuest;
                                    drawWidth = (float) Math.round(charSize * 0.4);
                                    charHeight = drawWidth * 1.5f;
                                    cy = (float) Math.round(charSize / 2 + j * charSize - charHeight / 2);
                                    cx = (float) Math.round(colCenter - drawWidth / 2 + _dx);
                                    if (let == '1')
                                        drawWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_yQuest * csize > _dy + _dh)
                                    cy = _dy + _dh - _yQuest * csize + cy;
                                drawChar(gl, cell, let, drawWidth, charHeight, cx, cy);
                            }
                        } else if (dig.length() == 2) {
                            char x1 = dig.charAt(0);
                            char x2 = dig.charAt(1);
                            if (x1 != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cy = (float) Math.round(csize / 2 + j * csize - charHeight / 2);
                                float colCenter = tsize / 2 + i * tsize;
                                float cx = (float) Math.round(colCenter - charWidth / 2 + _dx - charWidth * 0.5f);
                                if (x1 == '1')
                                    charWidth = (float) Math.round(csize * 0.3);
                                if (_yQuest * csize < _dy + headerHeight) {
                                    float charSize = (_dy + headerHeight) / _yQuest;
                                    charWidth = (float) Math.round(charSize * 0.4);
                                    charHeight = charWidth * 1.5f;
                                    cy = (float) Math.round(charSize / 2 + j * charSize - charHeight / 2);
                                    cx = (float) Math.round(colCenter - charWidth / 2 + _dx - charWidth * 0.5f);
                                    if (x1 == '1')
                                        charWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_yQuest * csize > _dy + _dh)
                                    cy = _dy + _dh - _yQuest * csize + cy;
                                drawChar(gl, cell, x1, charWidth, charHeight, cx, cy);
                            }
                            if (x2 != 0) {
                                float charWidth = (float) Math.round(csize * 0.4);
                                float charHeight = charWidth * 1.5f;
                                float cy = (float) Math.round(csize / 2 + j * csize - charHeight / 2);
                                float colCenter = tsize / 2 + i * tsize;
                                float cx = (float) Math.round(charWidth * 0.5f + (colCenter - charWidth / 2 + _dx));
                                if (x2 == '1')
                                    charWidth = (float) Math.round(csize * 0.3);
                                if (_yQuest * csize < _dy + headerHeight) {
                                    float charSize = (_dy + headerHeight) / _yQuest;
                                    charWidth = (float) Math.round(charSize * 0.4);
                                    charHeight = charWidth * 1.5f;
                                    cy = (float) Math.round(charSize / 2 + j * charSize - charHeight / 2);
                                    cx = (float) Math.round(charWidth * 0.5f + (colCenter - charWidth / 2 + _dx));
                                    if (x2 == '1')
                                        charWidth = (float) Math.round(charSize * 0.3);
                                }
                                if (_yQuest * csize > _dy + _dh)
                                    cy = _dy + _dh - _yQuest * csize + cy;
                                drawChar(gl, cell, x2, charWidth, charHeight, cx, cy);
                            }
                        }
                    }
                }
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
            for (int i = _xQuest; i < Colls; i++)
                for (int j = 0; j < _yQuest; j++) {
                    NonogramItem cell = _matrix[i][j];
                    if (cell.type != NonogramItemType.Task || cell.mark != FILL_MARK)
                        continue;
                    float markSize = csize;
                    top = (float) Math.round(j * csize);
                    float colCenter = tsize / 2 + i * tsize;
                    left = (float) Math.round(colCenter - csize / 2 + _dx);
                    if (_yQuest * csize < _dy + headerHeight) {
                        markSize = (_dy + headerHeight) / _yQuest;
                        top = (float) Math.round(j * markSize);
                        left = (float) Math.round(colCenter - markSize / 2 + _dx);
                    }
                    if (_yQuest * csize > _dy + _dh)
                        top = _dy + _dh - _yQuest * csize + top;
                    drawStrike(gl, cell, left, top, markSize, markSize);
                }
        }

    }

    private void drawInput(GL10 gl, float tsize, NonogramItem item) {
        if (isFillMark(item.mark)) {
            float left = item.x * tsize + _dx;
            float top = item.y * tsize + _dy;
            if (_settings.sub_type == PageObjectSubType.colored) {
                ElementColor color = _colors.get(item.mark);
                gl.glColor4f(color.fr, color.fg, color.fb, color.fa * 0.8f);
                G.draw(gl, _cursor, left, top, tsize, tsize);
                gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
            } else
                G.draw(gl, _cursor, left, top, tsize, tsize);
        } else if (item.mark == X_MARK) {
            float left = item.x * tsize + _dx;
            float top = item.y * tsize + _dy;
            G.draw(gl, _crossMark, left, top, tsize, tsize);
        }
    }

    private void drawSelectCount(GL10 gl) {
        if (_currentLine.size() < 2)
            return;
        _selectionCounter.draw(gl, _currPos, _currentLine.size());
    }

    private void drawStrike(GL10 gl, NonogramItem item, float left, float top, float width, float height) {
        if (_settings.sub_type == PageObjectSubType.colored) {
            ElementColor color = _colors.get(item.colorId).getContrast();
            gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
        } else
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
        G.draw(gl, _strikeMark, left, top, height, width);
    }

    private int getOppositeKeyCode(int mark) {
        if (mark == EMPTY_MARK)
            if (_settings.sub_type == PageObjectSubType.colored)
                return _lastFill;
            else
                return 9;
        else if (isFillMark(mark))
            if (_settings.sub_type == PageObjectSubType.colored)
                return _selectedKey == mark + 5000 ? 10 : _selectedKey;
            else
                return 10;
        else
            return 11;
    }

    private void markBatch(int i, int j) {
        _currentLine.clear();
        NonogramItem item = new NonogramItem();
        item.x = _firstPos.x;
        item.y = _firstPos.y;
        item.mark = _dragMark;
        _currentLine.add(item);
        if (_dragDirection == DragDirection.Horizontal) {
            int rightBorder = Math.max(_firstPos.x, i);
            int leftBorder = Math.min(_firstPos.x, i);
            for (int x = _xQuest; x < Colls; x++)
                if (x < leftBorder || x > rightBorder || x == _firstPos.x)
                    continue;
                else {
                    item = new NonogramItem();
                    item.x = x;
                    item.y = _firstPos.y;
                    item.mark = _dragMark;
                    _currentLine.add(item);
                }
        } else if (_dragDirection == DragDirection.Vertical) {
            int bottomBorder = Math.max(_firstPos.y, j);
            int topBorder = Math.min(_firstPos.y, j);
            for (int y = _yQuest; y < Rows; y++)
                if (y < topBorder || y > bottomBorder || y == _firstPos.y)
                    continue;
                else {
                    item = new NonogramItem();
                    item.x = _firstPos.x;
                    item.y = y;
                    item.mark = _dragMark;
                    _currentLine.add(item);
                }

        }
        _parent.redraw();
    }

    private boolean isFillKey(int code) {
        return code > 5000 && code < 5020;
    }

    private boolean isFillMark(int mark) {
        return mark > EMPTY_MARK && mark < 20;
    }

    private void renderCells(Paint paint, Canvas canvas, float dx, float dy, float tsize, float scale) {
        Paint tilePaint = new Paint();
        tilePaint.setStyle(Paint.Style.FILL);
        tilePaint.setColor(_settings.header_cell_color.getColor());
        Paint inputPaint = new Paint();
        inputPaint.setStyle(Paint.Style.FILL);
        inputPaint.setColor(_settings.cell_color.getColor());
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(_settings.mark_color.getColor());
        for (int j = 0; j < Rows; j++) {
            float py = j * tsize + dy;
            for (int i = 0; i < Colls; i++) {
                float px;
                NonogramItem item = _matrix[i][j];
                px = i * tsize + dx;
                if (_settings.sub_type == PageObjectSubType.colored) {
                    if (item.type == NonogramItemType.Task) {
                        tilePaint.setColor(_colors.get(item.colorId).getColor());
                        if (isDone())
                            tilePaint.setAlpha(5);
                        canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), tilePaint);
                    } else if (item.type == NonogramItemType.Input)
                        canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), inputPaint);
                } else {
                    if (item.type == NonogramItemType.Task)
                        canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), tilePaint);
                    else if (item.type == NonogramItemType.Input)
                        canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), inputPaint);
                }

            }
        }
        Paint cellPaint = new Paint();
        cellPaint.setColor(_settings.cell_border_color.getColor());
        float stroke = (float) Math.floor(_settings.cell_border_width * scale);
        if (stroke < 1)
            stroke = 1;
        cellPaint.setStrokeWidth(stroke);
        cellPaint.setStyle(Paint.Style.STROKE);
        for (int j = 0; j < Rows; j++) {
            float py = j * tsize + dy;
            for (int i = 0; i < Colls; i++) {
                NonogramItem item = _matrix[i][j];
                float px = i * tsize + dx;
                if (item.type == NonogramItemType.Input)
                    canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), cellPaint);
            }
        }
        Paint taskPaint = new Paint();
        taskPaint.setColor(_settings.header_border_color.getColor());
        stroke = (float) Math.floor(_settings.header_border_width * scale);
        if (stroke < 1)
            stroke = 1;
        taskPaint.setStrokeWidth(stroke);
        taskPaint.setStyle(Paint.Style.STROKE);
        for (int j = 0; j < Rows; j++) {
            float py = j * tsize + dy;
            for (int i = 0; i < Colls; i++) {
                NonogramItem item = _matrix[i][j];
                float px = i * tsize + dx;
                if (item.type == NonogramItemType.Task)
                    canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), taskPaint);
            }
        }
        Paint delimPaint = new Paint();
        delimPaint.setColor(_settings.delimiter_border_color.getColor());
        stroke = (float) Math.floor(_settings.delimiter_border_width * scale);
        if (stroke < 2)
            stroke = 2;
        delimPaint.setStrokeWidth(stroke);
        delimPaint.setStyle(Paint.Style.STROKE);
        for (int j = _yQuest; j < Rows; j += 5) {
            float py = j * tsize + dy;
            canvas.drawLine(dx, py, _w * scale + dx, py, delimPaint);
        }
        for (int i = _xQuest; i < Colls; i += 5) {
            float px = i * tsize + dx;
            canvas.drawLine(px, dy, px, _h * scale + dy, delimPaint);
        }
        Paint crossPaint = new Paint();
        crossPaint.setColor(_settings.inner_border_color.getColor());
        stroke = (float) Math.floor(_settings.inner_border_width * scale);
        if (stroke < 1)
            stroke = 1;
        crossPaint.setStrokeWidth(stroke);
        crossPaint.setStyle(Paint.Style.STROKE);
        float py = _yQuest * tsize + dy;
        canvas.drawLine(dx, py, _w * scale + dx, py, crossPaint);
        float px = _xQuest * tsize + dx;
        canvas.drawLine(px, dy, px, _h * scale + dy, crossPaint);
        Paint outerPaint = new Paint();
        outerPaint.setColor(_settings.outer_border_color.getColor());
        stroke = (float) Math.floor(_settings.outer_border_width * scale);
        if (stroke < 1)
            stroke = 1;
        outerPaint.setStrokeWidth(stroke);
        outerPaint.setStyle(Paint.Style.STROKE);
        py = dy;
        canvas.drawLine(dx, py, _w * scale + dx, py, outerPaint);
        py = _h * scale + dy;
        canvas.drawLine(dx, py, _w * scale + dx, py, outerPaint);
        canvas.drawLine(dx, dy, dx, _h * scale + dy, outerPaint);
        px = _w * scale + dx;
        canvas.drawLine(px, dy, px, _h * scale + dy, outerPaint);
        if (isDone()) {
            for (int j = 0; j < Rows; j++) {
                py = j * tsize + dy;
                for (int i = 0; i < Colls; i++) {
                    NonogramItem item = _matrix[i][j];
                    px = i * tsize + dx;
                    if (_settings.sub_type == PageObjectSubType.colored) {
                        if (item.type == NonogramItemType.Input && item.answer > 0) {
                            fillPaint.setColor(_colors.get(item.answer).getColor());
                            canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), fillPaint);
                        }
                    } else if (item.type == NonogramItemType.Input && item.answer == FILL_MARK)
                        canvas.drawRect(new RectF(px, py, px + tsize, py + tsize), fillPaint);
                }
            }
        }
    }

    private void renderText(Paint paint, Canvas canvas, float dx, float dy, float tsize, float scale) {
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);

        Paint strikePaint = new Paint();
        strikePaint.setColor(_settings.mark_color.getColor());
        float stroke = (float) Math.floor(2 * scale);
        if (stroke < 1)
            stroke = 1;
        strikePaint.setStrokeWidth(stroke);
        strikePaint.setStyle(Paint.Style.STROKE);

        for (int j = 0; j < Rows; j++) {
            float py = j * tsize + dy;
            for (int i = 0; i < Colls; i++) {
                NonogramItem item = _matrix[i][j];
                float px = i * tsize + dx;
                if (item.type == NonogramItemType.Task && item.value != 0) {
                    if (_settings.sub_type == PageObjectSubType.colored) {
                        paint.setColor(_colors.get(item.colorId).getContrast().getColor());
                        if (isDone())
                            paint.setAlpha(5);
                    } else
                        paint.setColor(_settings.text_color.getColor());
                    paint.setTextSize((int) (tsize / 1.3f));
                    float textHeight = paint.getTextSize();
                    float halfTile = tsize / 2.0f;
                    float xOffset = halfTile - paint.measureText("" + item.value) / 2.0f;
                    canvas.drawText("" + item.value, px + xOffset, py - (halfTile - textHeight / 1.5f - textHeight), paint);
                }
            }
        }
    }

    private void saveHist() {
        if (_dragDirection == DragDirection.Horizontal) {
            ArrayList<NonogramItem> first = new ArrayList<>();
            ArrayList<NonogramItem> last = new ArrayList<>();
            for (int x = _xQuest; x < Colls; x++) {
                NonogramItem fItem = new NonogramItem();
                fItem.x = x;
                fItem.y = _firstPos.y;
                fItem.mark = _matrix[x][fItem.y].mark;
                first.add(fItem);
            }
            for (NonogramItem item : _currentLine) {
                NonogramItem lItem = new NonogramItem();
                lItem.x = item.x;
                lItem.y = item.y;
                lItem.mark = item.mark;
                last.add(lItem);
            }
            addHist(first, last);
        } else if (_dragDirection == DragDirection.Vertical) {
            ArrayList<NonogramItem> first = new ArrayList<>();
            ArrayList<NonogramItem> last = new ArrayList<>();
            for (int y = _yQuest; y < Rows; y++) {
                NonogramItem fItem = new NonogramItem();
                fItem.x = _firstPos.x;
                fItem.y = y;
                fItem.mark = _matrix[fItem.x][y].mark;
                first.add(fItem);
            }
            for (NonogramItem item : _currentLine) {
                NonogramItem lItem = new NonogramItem();
                lItem.x = item.x;
                lItem.y = item.y;
                lItem.mark = item.mark;
                last.add(lItem);
            }
            addHist(first, last);
        } else if (_currentLine.size() == 1) {
            ArrayList<NonogramItem> first = new ArrayList<>();
            ArrayList<NonogramItem> last = new ArrayList<>();
            NonogramItem item = _currentLine.get(0);
            NonogramItem fItem = new NonogramItem();
            fItem.x = item.x;
            fItem.y = item.y;
            fItem.mark = _matrix[item.x][item.y].mark;
            first.add(fItem);
            NonogramItem lItem = new NonogramItem();
            lItem.x = item.x;
            lItem.y = item.y;
            lItem.mark = item.mark;
            last.add(lItem);
            addHist(first, last);
        }
    }

    private void selectKey(int keyCode) {
        if (keyCode == -1)
            keyCode = _selectedKey;
        if (_selectedKey != keyCode)
            _lastSelectedKey = _selectedKey;
        if (isFillKey(keyCode))
            _lastFill = keyCode;
        _selectedKey = keyCode;
        // key 12 toggles keyboard mode and stays highlighted while that mode is off
        char[] selected = useKeyboard() ? new char[] { (char) keyCode } : new char[] { (char) keyCode, (char) KeyboardView.BTN_JAPAN_SWITCH };
        Game.mKeyboard.setCharsSelected(selected);
    }

    private boolean setUseKeyboard(boolean useKeyboard) {
        Settings.setJapanKeyboard(_parent.mActivity, useKeyboard);
        return Settings.JAPAN_KEYBOARD;
    }

    private boolean showGameKeyboard() {
        if (Game.mKeyboard != null &&
                (!Game.mKeyboard.isVisible() || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.japan)) {
            Game.mKeyboard.setColors(_colors);
            _parent.showKeyboard(KeyboardView.KeyboardType.japan, this);
            UpdateHistoryButton();
            selectKey(-1);
            return true;
        }
        return false;
    }

    private void startDrag() {
        int i = cursorX((int) (((_currPos.mX - _dx) / _scale)) / (int) _tileSize);
        int j = cursorY((int) (((_currPos.mY - _dy) / _scale)) / (int) _tileSize);
        _firstPos.set(i, j);
        if (i == -1 || j == -1)
            return;
        // key 7 is the hint mode
        if (_selectedKey == KeyboardView.BTN_HELP)
            return;

        if (!useKeyboard())
            selectKey(getOppositeKeyCode(_matrix[i][j].mark));

        _dragMark = GetMark();

        _drag = true;
    }

    private boolean useKeyboard() {
        return Settings.JAPAN_KEYBOARD;
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> saveData = new ArrayList<>();
        if (!isDone()) {
            StringBuilder data = new StringBuilder("v2");
            for (int x = 0; x < Colls; x++)
                for (int y = 0; y < Rows; y++)
                    if (_matrix[x][y].mark != EMPTY_MARK && _matrix[x][y].type == NonogramItemType.Input) {
                        data.append(x + "," + y + "," + _matrix[x][y].mark);
                        data.append(";");
                    }
            if (!_autoHelp)
                for (int x = 0; x < Colls; x++)
                    for (int y = 0; y < Rows; y++)
                        if (_matrix[x][y].mark != EMPTY_MARK && _matrix[x][y].type == NonogramItemType.Task) {
                            data.append(x + "," + y + "," + FILL_MARK);
                            data.append(";");
                        }
            saveData.add(new String[]{"s", data.toString()});
        } else
            saveData.add(new String[]{"s", null});
        saveData.add(new String[]{"isDone", isDone() ? "1" : "0"});

        return saveData;
    }

    @Override
    public void Load() {
        HashMap<String, String> map = CloudSaver.load(_context, _parent.Magazine, this);
        if (map == null || map.size() == 0)
            return;

        setDone(map.get("isDone") != null && map.get("isDone").equals("1"), false);
        if (isDone())
            setTransparent();
        String data = map.get("s");
        if (data == null)
            return;
        try {
            if (data.length() > 2 && data.charAt(0) == 'v') {
                if (data.charAt(1) == '1') {
                    data = data.substring(2, data.length());
                    String[] items = data.split(";");
                    for (String item : items) {
                        String[] params = item.split(",");
                        int x = Integer.parseInt(params[0]);
                        int y = Integer.parseInt(params[1]);
                        boolean mark = params[2].charAt(0) == 'x';
                        _matrix[x][y].mark = mark ? X_MARK : FILL_MARK;
                    }
                } else if (data.charAt(1) == '2') {
                    data = data.substring(2, data.length());
                    String[] items = data.split(";");
                    for (String item : items) {
                        String[] params = item.split(",");
                        int x = Integer.parseInt(params[0]);
                        int y = Integer.parseInt(params[1]);
                        _matrix[x][y].mark = Integer.parseInt(params[2]);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(Game.TAG, ex.getMessage(), ex);
        }
    }

    public void crossoutTasks() {
        if (!_autoHelp)
            return;

        if (_settings.sub_type == PageObjectSubType.colored)
            crossoutTasksColored();
        else
            crossoutTasksBW();
    }

    public void crossoutTasksBW() {

        for (int j = _yQuest; j < Rows; j++) {
            ArrayList<NanogranCrossout> rn = new ArrayList<>();
            for (int i = 0; i < _xQuest; i++)
                if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                    rn.add(new NanogranCrossout(i, j, _matrix[i][j].value));

            ArrayList<NanogranCrossout> n = new ArrayList<>();
            int c = 0;
            for (int i = _xQuest; i < Colls; i++) {
                int mark = _matrix[i][j].mark;
                for (NonogramItem item : _currentLine)
                    if (item.x == i && item.y == j)
                        mark = item.mark;
                if (mark == FILL_MARK)
                    c++;
                if (mark != FILL_MARK && c != 0) {
                    n.add(new NanogranCrossout(i - c + 1, -1, c));
                    c = 0;
                } else if (i == Colls - 1 && c != 0) {
                    n.add(new NanogranCrossout(i - c + 1, -1, c));
                    c = 0;
                }
            }
            for (int i = 0; i < rn.size(); i++)
                _bufferMatrix[rn.get(i).x][rn.get(i).y] = EMPTY_MARK;

            if (rn.size() > 0 && n.size() > 0 && (rn.size() == n.size() || rn.size() > n.size())) {
                ArrayList<NanogranCrossout> compareRowListDone = new ArrayList<>();
                ArrayList<NanogranCrossout> rnDone = new ArrayList<>();
                int counter = 0;
                for (int i = 0; i < rn.size(); i++) {
                    for (int l = 0; l < n.size(); l++) {
                        NanogranCrossout c1 = rn.get(i);
                        NanogranCrossout c2 = n.get(l);
                        if (!compareRowListDone.contains(c2) && !rnDone.contains(c1) && c1.value == c2.value) {
                            //проверка длина линии + задание не вылезло бы за границы?
                            int sizeRight = 0;
                            for (int kR = i + 1; kR < rn.size(); kR++) {
                                sizeRight += rn.get(kR).value;
                                if (kR != rn.size() - 1)
                                    sizeRight++;
                            }
                            if (c2.x + c2.value + sizeRight <= Colls) {
                                //проверка длина линии - отступ слева? не вылезет ли за границы влево?
                                int sizeLeft = 0;
                                for (int kL = i - 1; kL >= 0; kL--) {
                                    sizeLeft += rn.get(kL).value;
                                    if (kL != 0)
                                        sizeLeft++;
                                }
                                if (c2.x - _xQuest - sizeLeft >= 0) {
                                    if (counter == compareRowListDone.size()) {
                                        counter++;
                                        _bufferMatrix[c1.x][c1.y] = FILL_MARK;
                                        compareRowListDone.add(c2);
                                        rnDone.add(c1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int k = 0; k < rn.size(); k++) {
                NanogranCrossout cr = rn.get(k);
                NonogramItem cell = _matrix[cr.x][cr.y];
                cell.mark = _bufferMatrix[cr.x][cr.y];
            }
        }

        for (int i = _xQuest; i < Colls; i++) {
            ArrayList<NanogranCrossout> rn = new ArrayList<>();
            for (int j = 0; j < _yQuest; j++)
                if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                    rn.add(new NanogranCrossout(i, j, _matrix[i][j].value));

            ArrayList<NanogranCrossout> n = new ArrayList<>();
            int c = 0;
            for (int j = _yQuest; j < Rows; j++) {
                int mark = _matrix[i][j].mark;
                for (NonogramItem item : _currentLine)
                    if (item.x == i && item.y == j)
                        mark = item.mark;
                if (mark == FILL_MARK)
                    c++;
                if (mark != FILL_MARK && c != 0) {
                    n.add(new NanogranCrossout(-1, j - c + 1, c));
                    c = 0;
                } else if (j == Rows - 1 && c != 0) {
                    n.add(new NanogranCrossout(-1, j - c + 1, c));
                    c = 0;
                }
            }
            for (int i1 = 0; i1 < rn.size(); i1++)
                _bufferMatrix[rn.get(i1).x][rn.get(i1).y] = EMPTY_MARK;
            if (rn.size() > 0 && n.size() > 0 && (rn.size() == n.size() || rn.size() > n.size())) {
                ArrayList<NanogranCrossout> compareRowListDone = new ArrayList<>();
                ArrayList<NanogranCrossout> rnDone = new ArrayList<>();
                int counter = 0;
                for (int i1 = 0; i1 < rn.size(); i1++) {
                    for (int l = 0; l < n.size(); l++) {
                        NanogranCrossout c1 = rn.get(i1);
                        NanogranCrossout c2 = n.get(l);
                        if (!compareRowListDone.contains(c2) && !rnDone.contains(c1) && c1.value == c2.value) {
                            //проверка длина линии + задание не вылезло бы за границы?
                            int sizeRight = 0;
                            for (int kR = i1 + 1; kR < rn.size(); kR++) {
                                sizeRight += rn.get(kR).value;
                                if (kR != rn.size() - 1)
                                    sizeRight++;
                            }
                            if (c2.y + c2.value + sizeRight <= Rows) {
                                //проверка длина линии - отступ слева? не вылезет ли за границы влево?
                                int sizeLeft = 0;
                                for (int kL = i1 - 1; kL >= 0; kL--) {
                                    sizeLeft += rn.get(kL).value;
                                    if (kL != 0)
                                        sizeLeft++;
                                }
                                if (c2.y - _yQuest - sizeLeft >= 0) {
                                    if (counter == compareRowListDone.size()) {
                                        counter++;
                                        _bufferMatrix[c1.x][c1.y] = FILL_MARK;
                                        compareRowListDone.add(c2);
                                        rnDone.add(c1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int i1 = 0; i1 < rn.size(); i1++)
                _matrix[rn.get(i1).x][rn.get(i1).y].mark = _bufferMatrix[rn.get(i1).x][rn.get(i1).y];
        }
        _parent.redraw();
    }

    public void crossoutTasksColored() {

        for (int j = _yQuest; j < Rows; j++) {
            ArrayList<NanogranCrossout> rn = new ArrayList<>();
            for (int i = 0; i < _xQuest; i++)
                if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                    rn.add(new NanogranCrossout(_matrix[i][j]));

            ArrayList<NanogranCrossout> n = new ArrayList<>();
            int c = 0;
            int colorId = -1;
            for (int i = _xQuest; i < Colls; i++) {
                int mark = _matrix[i][j].mark;
                for (NonogramItem item : _currentLine)
                    if (item.x == i && item.y == j)
                        mark = item.mark;
                if (isFillMark(mark) && (colorId == -1 || colorId == mark)) {
                    c++;
                    colorId = mark;
                } else if ((!isFillMark(mark) || colorId != -1 && colorId != mark) && c != 0) {
                    n.add(new NanogranCrossout(i - c, -1, c, colorId));
                    if (isFillMark(mark)) {
                        c = 1;
                        colorId = mark;
                    } else {
                        c = 0;
                        colorId = -1;
                    }
                }
                if (i == Colls - 1 && c != 0) {
                    n.add(new NanogranCrossout(i - c + 1, -1, c, colorId));
                    c = 0;
                }
            }
            for (int i = 0; i < rn.size(); i++)
                _bufferMatrix[rn.get(i).x][rn.get(i).y] = EMPTY_MARK;

            if (rn.size() > 0 && n.size() > 0 && (rn.size() == n.size() || rn.size() > n.size())) {
                ArrayList<NanogranCrossout> compareRowListDone = new ArrayList<>();
                ArrayList<NanogranCrossout> rnDone = new ArrayList<>();
                int counter = 0;
                for (int i = 0; i < rn.size(); i++) {
                    for (int l = 0; l < n.size(); l++) {
                        NanogranCrossout c1 = rn.get(i);
                        NanogranCrossout c2 = n.get(l);
                        if (!compareRowListDone.contains(c2) && !rnDone.contains(c1) && c1.value == c2.value && c1.colorId == c2.colorId) {
                            //проверка длина линии + задание не вылезло бы за границы?
                            int sizeRight = 0;
                            for (int kR = i + 1; kR < rn.size(); kR++) {
                                sizeRight += rn.get(kR).value;
                                if (kR + 1 < rn.size() && rn.get(kR + 1).colorId == rn.get(kR).colorId) {
                                    sizeRight++;
                                }
                            }
                            if (c2.x + c2.value + sizeRight <= Colls) {
                                //проверка длина линии - отступ слева? не вылезет ли за границы влево?
                                int sizeLeft = 0;
                                for (int kL = i - 1; kL >= 0; kL--) {
                                    sizeLeft += rn.get(kL).value;
                                    if (kL - 1 >= 0 && rn.get(kL - 1).colorId == rn.get(kL).colorId) {
                                        sizeLeft++;
                                    }
                                }
                                if (c2.x - _xQuest - sizeLeft >= 0) {
                                    if (counter == compareRowListDone.size()) {
                                        counter++;
                                        _bufferMatrix[c1.x][c1.y] = FILL_MARK;
                                        compareRowListDone.add(c2);
                                        rnDone.add(c1);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            for (int k = 0; k < rn.size(); k++) {
                NanogranCrossout cr = rn.get(k);
                NonogramItem cell = _matrix[cr.x][cr.y];
                cell.mark = _bufferMatrix[cr.x][cr.y];
            }
        }

        for (int i = _xQuest; i < Colls; i++) {
            ArrayList<NanogranCrossout> rn = new ArrayList<>();
            for (int j = 0; j < _yQuest; j++)
                if (_matrix[i][j].type == NonogramItemType.Task && _matrix[i][j].value > 0)
                    rn.add(new NanogranCrossout(_matrix[i][j]));

            ArrayList<NanogranCrossout> n = new ArrayList<>();
            int c = 0;
            int colorId = -1;
            for (int j = _yQuest; j < Rows; j++) {
                int mark = _matrix[i][j].mark;

                for (NonogramItem item : _currentLine)
                    if (item.x == i && item.y == j)
                        mark = item.mark;

                if (isFillMark(mark) && (colorId == -1 || colorId == mark)) {
                    c++;
                    colorId = mark;
                } else if ((!isFillMark(mark) || colorId != -1 && colorId != mark) && c != 0) {
                    n.add(new NanogranCrossout(-1, j - c, c, colorId));
                    if (isFillMark(mark)) {
                        c = 1;
                        colorId = mark;
                    } else {
                        c = 0;
                        colorId = -1;
                    }
                }
                if (j == Rows - 1 && c != 0) {
                    n.add(new NanogranCrossout(-1, j - c + 1, c, colorId));
                    c = 0;
                }
            }
            for (int i1 = 0; i1 < rn.size(); i1++)
                _bufferMatrix[rn.get(i1).x][rn.get(i1).y] = EMPTY_MARK;

            if (rn.size() > 0 && n.size() > 0 && (rn.size() == n.size() || rn.size() > n.size())) {
                ArrayList<NanogranCrossout> compareRowListDone = new ArrayList<>();
                ArrayList<NanogranCrossout> rnDone = new ArrayList<>();
                int counter = 0;
                for (int i1 = 0; i1 < rn.size(); i1++) {
                    for (int l = 0; l < n.size(); l++) {
                        NanogranCrossout c1 = rn.get(i1);
                        NanogranCrossout c2 = n.get(l);
                        if (!compareRowListDone.contains(c2) && !rnDone.contains(c1) && c1.value == c2.value && c1.colorId == c2.colorId) {
                            //проверка длина линии + задание не вылезло бы за границы?
                            int sizeRight = 0;
                            for (int kR = i1 + 1; kR < rn.size(); kR++) {
                                sizeRight += rn.get(kR).value;
                                if (kR + 1 < rn.size() && rn.get(kR + 1).colorId == rn.get(kR).colorId) {
                                    sizeRight++;
                                }
                            }
                            if (c2.y + c2.value + sizeRight <= Rows) {
                                //проверка длина линии - отступ слева? не вылезет ли за границы влево?
                                int sizeLeft = 0;
                                for (int kL = i1 - 1; kL >= 0; kL--) {
                                    sizeLeft += rn.get(kL).value;
                                    if (kL - 1 >= 0 && rn.get(kL - 1).colorId == rn.get(kL).colorId) {
                                        sizeLeft++;
                                    }
                                }
                                if (c2.y - _yQuest - sizeLeft >= 0) {
                                    if (counter == compareRowListDone.size()) {
                                        counter++;
                                        _bufferMatrix[c1.x][c1.y] = FILL_MARK;
                                        compareRowListDone.add(c2);
                                        rnDone.add(c1);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            for (int k = 0; k < rn.size(); k++) {
                NanogranCrossout cr = rn.get(k);
                NonogramItem cell = _matrix[cr.x][cr.y];
                cell.mark = _bufferMatrix[cr.x][cr.y];
            }
        }

        _parent.redraw();
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone())
            return;
        synchronized (_sync) {
            G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
            float tsize = _scale * _tileSize;
            for (int j = 0; j < Rows; j++)
                for (int i = 0; i < Colls; i++) {
                    boolean shouldSkip = false;
                    for (NonogramItem item : _currentLine)
                        if (item.x == i && item.y == j) {
                            shouldSkip = true;
                            break;
                        }
                    if (shouldSkip)
                        continue;
                    NonogramItem item = _matrix[i][j];
                    if (item.type == NonogramItemType.Input)
                        drawInput(gl, tsize, item);

                    if (item.type == NonogramItemType.Task && item.mark == FILL_MARK) {
                        float tx = _dx + i * tsize;
                        float ty = _dy + j * tsize;
                        if (_settings.sub_type == PageObjectSubType.colored) {
                            ElementColor color = _colors.get(item.colorId).getContrast();
                            gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
                            G.draw(gl, _strikeMark, tx, ty, tsize, tsize);
                            gl.glColor4f(_settings.mark_color.fr, _settings.mark_color.fg, _settings.mark_color.fb, _settings.mark_color.fa);
                        } else
                            G.draw(gl, _strikeMark, tx, ty, tsize, tsize);
                    }
                }
            for (NonogramItem item : _currentLine)
                drawInput(gl, tsize, item);

            drawDelimNum(gl, tsize);

            if (isFixedTask)
                drawFixedTask(gl, tsize);

            drawSelectCount(gl);
        }
        super.draw(gl);
    }

    public void ensureCursorVisible() {
        float tsize = _tileSize * _scale;
        float x = finger.x * _scale + _dx;
        float y = finger.y * _scale + _dy;
        float screenHeight = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);
        float width = _parent.ScreenWidth;
        float nx = _dx;
        float ny = _dy;
        if (x - tsize < 0)
            nx = _dx - x + tsize;
        else if (x + tsize > width)
            nx = _dx - (x + tsize - width);
        if (y - tsize < 0)
            ny = _dy - y + tsize;
        else if (y + tsize > screenHeight)
            ny = _dy - (y + tsize - screenHeight);

        if (0 < nx || _dw + nx - _parent.ScreenWidth + tsize < 0)
            nx = _dx;
        if (0 < ny || _dh + ny - screenHeight + tsize < 0)
            ny = _dy;
        float pageRight = _parent.getPageX() + (nx - _dx) + _parent.getPageWidth();
        if (pageRight - _parent.ScreenWidth < 0)
            nx = _dx;
        _parent.moveTo(nx - (_dx - _parent.Dx), ny - (_dy - _parent.Dy));

    }

    @Override
    public boolean hasHelp() {
        return true;
    }

    @Override
    public boolean applyHint() {
        return true;
    }

    @Override
    public String helpPreviewText() {
        selectKey(KeyboardView.BTN_HELP);
        return null;
    }

    @Override
    public boolean hasReset() {
        return true;
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> a, int modeFlags, int keyCode) {
        if (isDone())
            return false;
        switch (keyCode) {
            case KeyboardView.BTN_UNDO: // history back
                if (_historySeek <= 0)
                    return true;
                _historySeek--;
                HistoryItem<ArrayList<NonogramItem>> item = _history.get(_historySeek);
                if (item != null && item.last != null) {
                    for (NonogramItem nonogramItem : item.last)
                        _matrix[nonogramItem.x][nonogramItem.y].mark = nonogramItem.mark;
                }
                onChange();
                if (_historySeek <= 0) {
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                }
                Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                break;
            case KeyboardView.BTN_REDO: // history forward
                if (_historySeek >= 0 && _historySeek < _history.size()) {
                    item = _history.get(_historySeek);
                    if (item != null && item.current != null) {
                        for (NonogramItem nonogramItem : item.current)
                            _matrix[nonogramItem.x][nonogramItem.y].mark = nonogramItem.mark;
                    }

                    ensureCursorVisible();
                    onChange();
                    _historySeek++;
                    if (_historySeek < 0 || _historySeek >= _history.size()) {
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                    }
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                }

                break;
            case KeyboardView.BTN_JAPAN_SWITCH: // toggle keyboard mode
                setUseKeyboard(!useKeyboard());
                selectKey(-1);
                break;
            case KeyboardView.BTN_JAPAN_FILL:
            case KeyboardView.BTN_JAPAN_CROSS:
            case KeyboardView.BTN_JAPAN_ERASE:
                selectKey(keyCode);
                break;
        }
        if (isFillKey(keyCode)) {
            selectKey(keyCode);
        }
        return true;
    }

    @Override
    public void keyboardSizeChanged(int keyboardVisibleHeight) {
        ensureCursorVisible();
    }

    @Override
    public void lostFocus() {
        if (_selectedKey == KeyboardView.BTN_HELP)
            selectKey(_lastSelectedKey);
    }

    public void onChange() {
        changed();
        crossoutTasks();
        checkWin();
        if (_isWin)
            _parent.reloadTexture();
        _parent.redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone())
            return false;
        synchronized (_sync) {
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    boolean keyboardHidden = Game.mKeyboard == null || !Game.mKeyboard.isVisible()
                            || Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.japan;
                    if (event.getPointerCount() > 1 || keyboardHidden) {
                        _capture = keyboardHidden;
                        return false;
                    }
                    _capture = true;
                    _drag = false;
                    _currentLine.clear();

                    _lastCursor.set(-1, -1);

                    int gx = (int) ((event.getX() - _dx) / _scale);
                    int gy = (int) ((event.getY() - _dy) / _scale);
                    if (gx <= 0 || gx >= _w || gy <= 0 || gy >= _h)
                        return false;
                    int i = cursorX(gx / (int) _tileSize);
                    int j = cursorY(gy / (int) _tileSize);
                    if (i == -1 || j == -1)
                        return false;
                    _downTime = System.currentTimeMillis();
                    _currPos.mX = event.getX();
                    _currPos.mY = event.getY();
                    _parent.focus(Nonogram.this);
                    showGameKeyboard();
                    finger.set(gx, gy);
                    float tsize = _scale * _tileSize;
                    float csize = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale * _tileSize;

                    // touches on the docked task columns are ignored
                    float leftWidth = _xQuest * csize;
                    if (leftWidth < _dx + _xQuest * tsize)
                        leftWidth = _dx + _xQuest * tsize;
                    float leftStart = leftWidth > _dx + _dw ? _dx + _dw - leftWidth : 0.0f;
                    if (isFixedTask && _dx < 0 && event.getX() > leftStart && event.getX() < leftWidth
                            && event.getY() > _yQuest * tsize + _dy && event.getY() < Rows * tsize + _dy)
                        return false;

                    // touches on the docked task rows are ignored
                    float topHeight = _yQuest * csize;
                    if (topHeight < _dy + _yQuest * tsize)
                        topHeight = _dy + _yQuest * tsize;
                    float topStart = topHeight > _dy + _dh ? _dy + _dh - topHeight : 0.0f;
                    if (isFixedTask && _dy < 0 && event.getX() > _xQuest * tsize + _dx && event.getX() < Colls * tsize + _dx
                            && event.getY() > topStart && event.getY() < topHeight)
                        return false;

                    startDrag();
                    if (_drag) {
                        markBatch(i, j);
                        crossoutTasks();
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    if (!_capture)
                        return false;
                    _currPos.mX = event.getX();
                    _currPos.mY = event.getY();

                    int gx = (int) ((_currPos.mX - _dx) / _scale);
                    int gy = (int) ((_currPos.mY - _dy) / _scale);
                    int i = cursorX(gx / (int) _tileSize);
                    int j = cursorY(gy / (int) _tileSize);
                    if (i == -1 || j == -1) {
                        i = _lastCursor.x;
                        j = _lastCursor.y;
                    }
                    if (_drag) {
                        if (j != _firstPos.y || i != _firstPos.x)
                            _dragDirection = Math.abs(_firstPos.x - i) > Math.abs(_firstPos.y - j) ?
                                    DragDirection.Horizontal : DragDirection.Vertical;
                        if (!_lastCursor.equals(i, j)) {
                            _lastCursor.set(i, j);
                            markBatch(i, j);
                            crossoutTasks();
                        }
                        finger.set(gx, gy);
                        ensureCursorVisible();
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    if (!_capture)
                        return false;
                    _currPos.mX = event.getX();
                    _currPos.mY = event.getY();
                    _downTime = -1;
                    int ix = (int) ((event.getX() - _dx) / _scale);
                    int jy = (int) ((event.getY() - _dy) / _scale);
                    if (ix > 0 && ix < _w && jy > 0 && jy < _h) {

                        if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < _tileSize) {
                            _parent.focus(Nonogram.this);
                            if (!showGameKeyboard()) {
                                int gx = ix / (int) _tileSize;
                                int gy = jy / (int) _tileSize;
                                finger.set(ix, jy);
                                showGameKeyboard();
                                float tsize = _scale * _tileSize;
                                float csize = Math.min(_settings.height / _h, _settings.width / _w) * _parent.BScale * _tileSize;

                                float leftWidth = _xQuest * csize;
                                if (leftWidth < _dx + _xQuest * tsize)
                                    leftWidth = _dx + _xQuest * tsize;
                                float leftStart = leftWidth > _dx + _dw ? _dx + _dw - leftWidth : 0.0f;

                                float topHeight = _yQuest * csize;
                                if (topHeight < _dy + _yQuest * tsize)
                                    topHeight = _dy + _yQuest * tsize;
                                float topStart = topHeight > _dy + _dh ? _dy + _dh - topHeight : 0.0f;

                                if (isFixedTask && _dy < 0 && event.getX() > _xQuest * tsize + _dx && event.getX() < Colls * tsize + _dx
                                        && event.getY() > topStart && event.getY() < topHeight) {
                                    // tap on a docked column task
                                    int taskRow = (int) (event.getY() / csize);
                                    if (!_autoHelp && _matrix[gx][taskRow].type == NonogramItemType.Task
                                            && _matrix[gx][taskRow].value != 0) {
                                        _matrix[gx][taskRow].mark = _matrix[gx][taskRow].mark == FILL_MARK ? EMPTY_MARK
                                                : FILL_MARK;
                                        changed();
                                    }
                                } else if (isFixedTask && _dx < 0 && event.getX() > leftStart && event.getX() < leftWidth
                                        && event.getY() > _yQuest * tsize + _dy && event.getY() < Rows * tsize + _dy) {
                                    // tap on a docked row task
                                    int taskCol = (int) (event.getX() / csize);
                                    if (!_autoHelp && _matrix[taskCol][gy].type == NonogramItemType.Task
                                            && _matrix[taskCol][gy].value != 0) {
                                        _matrix[taskCol][gy].mark = _matrix[taskCol][gy].mark == FILL_MARK ? EMPTY_MARK
                                                : FILL_MARK;
                                        changed();
                                    }
                                } else if (!_autoHelp
                                        && _matrix[gx][gy].type == NonogramItemType.Task && _matrix[gx][gy].value != 0) {
                                    _matrix[gx][gy].mark = _matrix[gx][gy].mark == FILL_MARK ? EMPTY_MARK
                                            : FILL_MARK;
                                    changed();
                                } else if (_selectedKey == KeyboardView.BTN_HELP
                                        && _firstPos.equals(gx, gy)) {
                                    if (_matrix[gx][gy].type == NonogramItemType.Input) {
                                        _helpAnimStart = System.currentTimeMillis();
                                        _helpPoint.set(gx, gy);
                                        _parent.applyHint();
                                    }
                                    selectKey(_lastSelectedKey);
                                    finger.set(ix, jy);
                                    ensureCursorVisible();
                                    _drag = false;
                                    _dragDirection = DragDirection.None;
                                    return true;
                                }
                            }
                        }
                    } else {
                        if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < _tileSize) {
                            if (_selectedKey == KeyboardView.BTN_HELP)
                                selectKey(_lastSelectedKey);
                            focused = false;
                        }
                    }
                    if (_drag) {
                        saveHist();
                        for (NonogramItem item : _currentLine)
                            _matrix[item.x][item.y].mark = item.mark;
                        _currentLine.clear();
                        _drag = false;
                        _dragDirection = DragDirection.None;
                        onChange();
                        return true;
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN:
                case 0x105:
                    if (event.getPointerCount() > 1) {
                        _drag = false;
                        _downTime = -1;
                        _capture = false;
                        _currentLine.clear();
                        crossoutTasks();
                        _parent.redraw();
                    }
                    break;
            }
            _parent.redraw();
            return false;
        }
    }

    @Override
    public RectF realBounds(float left, float top, float width, float height, float viewScale,
                            float fieldWidth, float fieldHeight) {
        float scale = Math.min(height / _h, width / _w);
        return new RectF(left, top, left + (_w * scale / viewScale), top + (_h * scale / viewScale));
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float pageLeft, float pageTop, float width,
                          float height, float pageScale, float cropX, float cropY) {
        float scale = Math.min(height / _h, width / _w);
        float tscaledsize = scale * _tileSize;
        renderCells(paint, canvas, pageLeft, pageTop, tscaledsize, scale);
        renderText(paint, canvas, pageLeft, pageTop, tscaledsize, scale);
    }

    @Override
    public void resetPuzzle() {
        for (int j = 0; j < Rows; j++)
            for (int i = 0; i < Colls; i++)
                _matrix[i][j].mark = EMPTY_MARK;
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        changed();
        _parent.redraw();
    }

    public void setTransparent() {
        _settings.cell_color.setA(0.02f);
        _settings.cell_border_color.setA(0.02f);
        _settings.header_cell_color.setA(0.02f);
        _settings.header_border_color.setA(0.02f);
        _settings.outer_border_color.setA(0.02f);
        _settings.inner_border_color.setA(0.02f);
        _settings.delimiter_border_color.setA(0.02f);
        _settings.text_color.setA(0.02f);
        _settings.header_text_color.setA(0.02f);
        _settings.select_color.setA(0.02f);
        _settings.mark_color.setA(0.8f);
    }

    @Override
    public void showKeyboard() {
        Game.mKeyboard.setColors(_colors);
        _parent.showKeyboard(KeyboardView.KeyboardType.japan, this);
        UpdateHistoryButton();
        selectKey(-1);
    }

    @Override
    public void step(float dt) {
        synchronized (_sync) {
            if (_parent.IsScrolling)
                _downTime = -1;
            if (_helpAnimStart != -1) {
                float clicks = System.currentTimeMillis() - _helpAnimStart;
                int markIndex;
                if (_settings.sub_type == PageObjectSubType.colored)
                    markIndex = clicks % 400f > 200 ? EMPTY_MARK : 1;
                else
                    markIndex = clicks % 400f > 200 ? EMPTY_MARK : FILL_MARK;

                if (_lstMrk != markIndex) {
                    _lstMrk = markIndex;
                    for (int ty = _helpPoint.y - 1; ty < _helpPoint.y + 2; ty++)
                        for (int tx = _helpPoint.x - 1; tx < _helpPoint.x + 2; tx++)
                            if (ty > _yQuest - 1 && ty < Rows && tx > _xQuest - 1 && tx < Colls)
                                _matrix[tx][ty].mark = markIndex;
                }
                _parent.redraw();
                if (clicks > 400f) {
                    _helpAnimStart = -1;
                    _lstMrk = X_MARK;
                    for (int ty = _helpPoint.y - 1; ty < _helpPoint.y + 2; ty++)
                        for (int tx = _helpPoint.x - 1; tx < _helpPoint.x + 2; tx++)
                            if (ty > _yQuest - 1 && ty < Rows && tx > _xQuest - 1 && tx < Colls)
                                _matrix[tx][ty].mark = _matrix[tx][ty].answer == EMPTY_MARK ?
                                        X_MARK : _matrix[tx][ty].answer;
                    onChange();
                }
            }
            super.step(dt);
        }
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        float offset = Math.min(Element.height * pageScale / _h, Element.width * pageScale / _w);
        _scale = offset;
        _dw = _w * _scale;
        _dh = _h * _scale;
    }

    public enum DragDirection {None, Horizontal, Vertical}
}
