package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.SystemClock;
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
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.SudokuElement;
import com.obnevo.puzzlefeedblind.util.Pair;
import com.obnevo.puzzlefeedblind.util.SudokuSolver;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

public class Sudoku extends PageObject {
    private final float _tileSize = 64f;
    private final int Colls;
    private final int Rows;
    private final float _w;
    private final float _h;


    private float _mscale;
    public float _scale;

    public float _dx;
    public float _dy;
    public float _dw;
    public float _dh;

    private int _free_spaces;
    private long start_mess;
    private long last_mess;
    private String mPlayLog;

    private final SudokuItem[][] _matrix;

    private SudokuItem _selected = null;
    private int CursorX;
    private int CursorY;

    private char[] _chars = new char[] {'1', '2', '3', '4', '5', '6', '7', '8', '9'};
    public int[] _cursor = new int[] { 688, 23, 16, -16 };
    public int[] mTextureIV = new int[4];
    private boolean _isWin = false;
    private char _highlightedChar = '\0';
    private final int[][] _asterisk = new int[][] {
            new int[] { 2, 2 },
            new int[] { 4, 1 },
            new int[] { 6, 2 },
            new int[] { 7, 4 },
            new int[] { 6, 6 },
            new int[] { 4, 7 },
            new int[] { 2, 6 },
            new int[] { 1, 4 },
            new int[] { 4, 4 },
    };
    private final int[][] _girandola = new int[][] {
            new int[] { 0, 0 },
            new int[] { 4, 1 },
            new int[] { 8, 0 },
            new int[] { 1, 4 },
            new int[] { 4, 4 },
            new int[] { 7, 4 },
            new int[] { 0, 8 },
            new int[] { 4, 7 },
            new int[] { 8, 8 },
    };
    private final int[][] _centerDot = new int[][] {
            new int[] { 1, 1 },
            new int[] { 4, 1 },
            new int[] { 7, 1 },
            new int[] { 1, 4 },
            new int[] { 4, 4 },
            new int[] { 7, 4 },
            new int[] { 1, 7 },
            new int[] { 4, 7 },
            new int[] { 7, 7 },
    };
    private final int[][] _antiKnight = new int[][] {
            new int[] { -2, -1 },
            new int[] { -2, 1 },
            new int[] { -1, 2 },
            new int[] { 1, 2 },
            new int[] { 2, 1 },
            new int[] { 2, -1 },
            new int[] { 1, -2 },
            new int[] { -1, -2 },
    };
    private Stack<HistoryItem<SudokuItem>> _history = new Stack<HistoryItem<SudokuItem>>();

    private int _historySeek = -1;

    private void UpdateHistoryButton(){
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, _historySeek > 0);
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, _historySeek >= 0 && _historySeek < _history.size());
    }

    private final Object mSelectedSync = new Object();

    private void addHist(SudokuItem last, SudokuItem current){
        if(_historySeek != -1) {
            while (_historySeek < _history.size()) {
                _history.pop();
            }
        }
        _history.push(new HistoryItem<SudokuItem>(last, current.clone()));
        _historySeek = _history.size();
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true );
        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false );
    }
    private final SudokuElement _settings;
    private final Context _context;
    private final AngleSurfaceView _view;
    private final boolean _alwaysSmall;
    
    public Sudoku(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element,false, context);
        mPlayLog = String.format("%1$s;", SystemClock.elapsedRealtime());
        start_mess = SystemClock.elapsedRealtime();
        last_mess = start_mess;
        _settings = (SudokuElement)element;
        _view = view;
        _context = context;
        _alwaysSmall = Settings.ALWAYS_SMALL_DIGIT;
        _matrix = FormatReader.readSudoku(_parent.Magazine._mi.getPuzzlePath(), element.src, _settings);
        Colls = _matrix[0].length;
        Rows = _matrix.length;
        _w = (_tileSize * Colls);
        _h = (_tileSize * Rows);

        if (_settings.Diagonals)
        {
            for (int y = 0; y < Rows; ++y)
                for (int x = 0; x < Colls; ++x)
                    if (x == y || x + y == Colls - 1)
                        _matrix[x][y].isSubTask = true;
        }

        if (_settings.Asterisk)
        {
            for (int i = 0; i < (_asterisk).length; ++i)
            {
                _matrix[_asterisk[i][0]][_asterisk[i][1]].isSubTask = true;
            }
        }

        if (_settings.Girandola)
        {
            for (int i = 0; i < (_girandola).length; ++i)
            {
                _matrix[_girandola[i][0]][_girandola[i][1]].isSubTask = true;
            }
        }

        if (_settings.CenterDot)
        {
            for (int i = 0; i < (_centerDot).length; ++i)
            {
                _matrix[_centerDot[i][0]][_centerDot[i][1]].isSubTask = true;
            }
        }

        if (_settings.Disjoint)
        {
            for (int x = 0; x < 3; ++x)
                for (int y = 0; y < 3; ++y)
                    for (int z = 0; z < 9; ++z)
                        _matrix[z % 3 + x * 3][z / 3 + y * 3].subRegion = z;
        }

        if (Game.isOnlineMode()){
            _free_spaces = 0;
            for (int y = 0; y < this.Rows; ++y){
                for (int x = 0; x < this.Colls; ++x) {
                    if (_matrix[x][y].c == '\0') {
                        ++_free_spaces;
                    }
                }
            }
        }

        Load();

        for (int i = 0; i < Rows; ++i)
            for (int j = 0; j < Colls; ++j)
            {
                if (!(_matrix[j][i].isHole))
                {
                    _matrix[j][i].id = j + i * Colls;
                }
            }


        checkWin();
        _parent.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAccessibility();
            }
        });
    }

    private boolean contains(char[] array, char element){
        if(array == null) return false;
        if(element == 0) return false;
        for(char c:array)
            if(c == element) return true;
        return false;
    }

    @Override
    public boolean applyHint(){
        if (_settings.hasAnswers){
            for(int k = 0; k < _matrix[CursorX][CursorY].chars.length; k++){
                _matrix[CursorX][CursorY].chars[k] = _chars[k] == _matrix[CursorX][CursorY].answer ? _chars[k] : '\0';
            }
            _matrix[CursorX][CursorY].c = _matrix[CursorX][CursorY].answer;
            onChange();
            return true;
        }
        int[][] field = new int[Colls][Rows];
        for(int i = 0; i < Rows; i++){
            for(int j = 0; j < Colls; j++){
                field[j][i] = _matrix[j][i].isTask ? (_matrix[j][i].c - '0') : 0;
            }
        }

        if(SudokuSolver.solve(field)){
            _matrix[CursorX][CursorY].c = (char)(field[CursorX][CursorY] + '0');
            for(int k = 0; k < _matrix[CursorX][CursorY].chars.length; k++){
                _matrix[CursorX][CursorY].chars[k] = _chars[k] == _matrix[CursorX][CursorY].c ? _chars[k] : '\0';
            }
            onChange();
            return true;
        }

        return false;
    }

    @Override
    public String helpPreviewText(){ return "";}

    @Override
    public void resetPuzzle() {
        for(int i = 0; i < Rows; i++){
            for(int j = 0; j < Colls; j++){
                if(!_matrix[j][i].isTask){
                    _matrix[j][i].c = '\0';
                    for(int k = 0; k < _matrix[j][i].chars.length; k++) {
                        _matrix[j][i].chars[k] = '\0';
                    }
                }
            }
        }
        _history.clear();
        _historySeek = -1;
        UpdateHistoryButton();
        onChange();
    }

    public void onChange(){
        changed();
        ensureCursorVisible();
        checkWin();
        SudokuItem _selected = this._selected;
        if(_selected != null) {
            _highlightedChar = _selected.c;
            KeyboardView kv = Game.mKeyboard;
            if(kv != null){
                kv.setCharsSelected(_selected.chars);
            }
        }
        _parent.redraw();
    }

    @Override
    public void renderTex(Paint pe, Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY){
        float scale = Math.min(h / _h, w / _w);
        float f = _tileSize * scale;
        _settings.cell_margin = f * (_settings.cell_margin_percent / 100.0f);
        _settings.cell_radius = f * (_settings.cell_radius_percent / 100.0f);
        renderCells(pe, canvas, x, y, f, scale);
        if (_settings.Windoku)
        {
            renderWindoku(pe, canvas, x, y, f, scale);
        }

        if (_settings.AntiDiagonal)
        {
            renderAntiDiagonal(pe, canvas, x, y, f, scale);
        }
        renderText(pe, canvas, x, y, f, scale);
    }

    private void renderCells(Paint pe, Canvas canvas, float x, float y, float f, float scale) {
        if(pCell == null){
            pCell        = new Paint();
            pCell.setStyle(Paint.Style.STROKE);
            pCellFill    = new Paint(pCell);
            pCellFill.setStyle(Paint.Style.FILL);
        }

        pCell.setColor(_settings.cell_border_color.getColor());
        float lsize = (float)Math.floor(_settings.grid_stroke_size * scale);
        if (lsize > 0 && lsize < 1) lsize = 1;
        pCell.setStrokeWidth(lsize);
        pCell.setAntiAlias(true);

        Paint pb = new Paint();
        pb.setStyle(Paint.Style.STROKE);
        pb.setColor(_settings.border_color.getColor());
        float bsize = (float)Math.ceil(_settings.border_stroke_size * scale);
        if (bsize < 1) bsize = 1;
        float bhsize = bsize/2.0f;
        pb.setStrokeWidth(bsize);
        for (int i = 0; i < Rows; i++) {
            float l = i * f + y;
            for (int j = 0; j < Colls; j++) {
                if (!_matrix[j][i].isHole)
                {
                    float k = j * f + x;
                    pCellFill.setColor(_settings.cell_color.getColor());
                    if(_matrix[j][i].isSubTask){
                        pCellFill.setColor(_settings.sub_task_color.getColor());
                    }
                    if(_settings.Disjoint){
                        ElementColor[] cc = _settings.mosaic_colors;
                        if(cc.length > _matrix[j][i].subRegion){
                            pCellFill.setColor(cc[_matrix[j][i].subRegion].getColor());
                        }
                    }else {
                        ElementColor[] cc = _settings.mosaic_colors;
                        if (cc != null && cc.length > 0) {
                            if(cc.length > _matrix[j][i].region){
                                pCellFill.setColor(cc[_matrix[j][i].region].getColor());
                            }
                        }
                    }
                    char hc = _highlightedChar;
                    if (hc != '\0' && _matrix[j][i].c == hc)
                        pCellFill.setColor(_settings.highlight_color.getColor());
                    else if (hc != '\0' && contains(_matrix[j][i].chars, hc))
                        pCellFill.setColor(_settings.highlight_many_numbers_color.getColor());

                    SudokuItem selected = _selected;
                    if (selected != null && selected.x == j && selected.y == i)
                        pCellFill.setColor(_settings.select_color.getColor());
                    RectF rect = G.rectf(
                            k + lsize/2.0f + _settings.cell_margin,
                            l + lsize/2.0f + _settings.cell_margin,
                            k + f - lsize/2.0f - _settings.cell_margin,
                            l + f - lsize/2.0f - _settings.cell_margin
                    );
                    if(_settings.cell_radius > 0){
                        float r = _settings.cell_radius_percent / 100.0f * (f - lsize / 2.0f - 2f * _settings.cell_margin);
                        canvas.drawRoundRect(rect, r, r, pCellFill);
                    }else {
                        canvas.drawRect(rect, pCellFill);
                    }
                }
            }
        }

        if (_settings.Groups)
        {
            for (int i = 0; i < Rows; i++)
            {
                float l = i * f + y;
                for (int j = 0; j < Colls; j++)
                {
                    float k = j * f + x;
                    Pair groupDef = _settings.GroupDefines.get(_matrix[j][i].group);
                    if(groupDef != null && !((String)groupDef.B).equals("")) {
                        String src = (String)groupDef.B;
                        Bitmap bmp = DBUtil.readMemoryFriendlyBitmap(src, true, (int)f, (int)f);
                        Rect rectd = G.rect(0,0,bmp.getWidth(),bmp.getHeight());
                        RectF rectr = G.rectf(
                                k + lsize/2.0f,
                                l + lsize/2.0f,
                                k + f - lsize/2.0f,
                                l + f - lsize/2.0f
                        );
                        canvas.drawBitmap(bmp, rectd, rectr, pe);
                    }
                }
            }
            DBUtil.clearBitmapCache();
        }
        if(_settings.hasSpecial){
            for (int i = 0; i < Rows; i++)
            {
                float l = i * f + y;
                for (int j = 0; j < Colls; j++)
                {
                    float k = j * f + x;
                    Pair groupDef = _settings.GroupDefines.get(_matrix[j][i].special);
                    if(groupDef != null && !((String)groupDef.B).equals("")) {
                        String src = (String)groupDef.B;
                        Bitmap bmp = DBUtil.readMemoryFriendlyBitmap(src, true, (int)f, (int)f);
                        if(bmp == null) continue;
                        Rect rectd = G.rect(0,0,bmp.getWidth(),bmp.getHeight());
                        RectF rectr = G.rectf(
                                k + lsize/2.0f,
                                l + lsize/2.0f,
                                k + f - lsize/2.0f,
                                l + f - lsize/2.0f
                        );
                        canvas.drawBitmap(bmp, rectd, rectr, pe);
                    }
                }
            }
            DBUtil.clearBitmapCache();
        }

        if (_settings.Argyle) {
            this.renderArgyle(pe, canvas, x, y, f, scale);
        }
        for(int i = 0; i < Rows; i++){
            float l = i * f + y;
            for(int j = 0; j < Colls; j++){
                if(!_matrix[j][i].isHole) {
                    float k = j * f + x;
                    RectF tcell = G.rectf(k + _settings.cell_margin, l + _settings.cell_margin,
                            k + f - _settings.cell_margin, l + f - _settings.cell_margin);
                    if (_settings.cell_radius > 0) {
                        float r = _settings.cell_radius_percent / 100.0f * (f - lsize / 2.0f - 2f * _settings.cell_margin);
                        canvas.drawRoundRect(tcell, r, r, pCell);
                    } else {
                        canvas.drawRect(tcell, pCell);
                    }
                }
            }
        }

        // border
        for (int i = 0; i < Rows; i++)
        {
            float l = i * f + y;
            for (int j = 0; j < Colls; j++)
            {
                float k = j * f + x;
                RectF rect = G.rectf(k, l, k + f, l + f);
                // horizontal
                if ((i + 1) < Rows && _matrix[j][i].region != _matrix[j][i + 1].region)
                    canvas.drawLine(rect.left - bhsize, rect.bottom, rect.right + bhsize, rect.bottom, pb);

                // vertical
                if ((j + 1) < Colls && _matrix[j][i].region != _matrix[j + 1][i].region)
                    canvas.drawLine(rect.right, rect.top - bhsize, rect.right, rect.bottom + bhsize, pb);

                if(_matrix[j][i].isHole) continue;

                if (i == 0)
                    canvas.drawLine(rect.left - bhsize, rect.top, rect.right + bhsize, rect.top, pb);

                if (i == Rows - 1)
                    canvas.drawLine(rect.left - bhsize, rect.bottom, rect.right + bhsize, rect.bottom, pb);

                if (j == 0)
                    canvas.drawLine(rect.left, rect.top - bhsize, rect.left, rect.bottom + bhsize, pb);

                if (j == Colls - 1)
                    canvas.drawLine(rect.right, rect.top - bhsize, rect.right, rect.bottom + bhsize, pb);
            }
        }
        if(_settings.Septa.size() > 0){
            Paint septaPaint = new Paint();
            septaPaint.setStyle(Paint.Style.STROKE);
            septaPaint.setColor(_settings.septa_stroke_color.getColor());
            lsize = (float)Math.ceil(_settings.septa_stroke_size * scale);
            if (lsize < 1) lsize = 1;
            septaPaint.setStrokeWidth(lsize);

            for(int[] septum: _settings.Septa){
                int dxs = septum[0];
                int dxe = septum[0] - septum[2] + dxs;
                int dys = septum[1];
                int dye = septum[1] - septum[3] + dys;
                float dx = dxe * f;
                float dy = dye * f;
                RectF rect = G.rectf(x + dx, y + dy, x + dx + f, y + dy + f);
                if(septum[0] != dxe)
                    canvas.drawLine(rect.right,         rect.top - f,       rect.right,         rect.bottom - f,    septaPaint);
                if(septum[1] != dye)
                    canvas.drawLine(rect.left - f,      rect.bottom,        rect.right - f,     rect.bottom,        septaPaint);
            }
        }
    }

    private void renderText(Paint pe, Canvas canvas, float x, float y, float f, float scale){
        pe.setLinearText(true);
        pe.setStyle(Paint.Style.FILL);
        pe.setAntiAlias(true);
        pe.setTextAlign(Paint.Align.LEFT);
        pe.setTypeface(Game.mDefaultCrossFontTypeFace);
        pe.setFakeBoldText(false);
        float tsize = (int)(f / 1.3f);
        float hf = f/2.0f;
        float bl = hf - tsize / 1.5f - tsize;
        float c;
        for (int i = 0; i < Rows; i++)
        {
            float l = i * f + y;
            for (int j = 0; j < Colls; j++)
            {
                pe.setTextSize(tsize);

                if (_matrix[j][i].isTask || isDone())
                    pe.setColor(_settings.fixed_color.getColor());
                else
                    pe.setColor(_settings.text_color.getColor());


                if (_matrix[j][i].c == '\0')
                {
                    float ff = f/3;
                    float lf = ff / 1.3f;

                    pe.setTextSize(lf);
                    float w = pe.measureText("0");

                    for (int k = 0; k < _matrix[j][i].chars.length; k++)
                        if (_matrix[j][i].chars[k] != '\0')
                        {
                            int dx = k % 3;
                            int dy = k / 3;
                            canvas.drawText(""+_matrix[j][i].chars[k], x + dx * ff + j * f + w / 2.0f, dy * ff + l + pe.getTextSize(), pe);
                        }
                }
                else
                {
                    c = hf - pe.measureText(""+_matrix[j][i].c) / 2;
                    canvas.drawText("" + _matrix[j][i].c, x + j * f + c, l - bl, pe);
                }
            }
        }
    }

    public void checkWin(){
        SudokuItem[][] _matrix = this._matrix;
        boolean win = true;
        if(_settings.hasAnswers){
            for(int i = 0; win && i < Rows; i++) {
                for(int j = 0; win && j < Colls; j++) {
                    if (_matrix[j][i].c != _matrix[j][i].answer && !_matrix[j][i].isHole) win = false;
                }
            }
        } else {
            for (int i = 0; win && i < Rows; i++) {
                for (int j = 0; win && j < Colls; j++) {
                    if (_matrix[j][i].c == '\0') {
                        win = false;
                        break;
                    }

                    for (int o = 0; win && o < Colls; o++)
                        win = _matrix[o][i].c != _matrix[j][i].c || o == j;

                    for (int o = 0; win && o < Rows; o++)
                        win = _matrix[j][o].c != _matrix[j][i].c || o == i;

                    for (int y = 0; win && y < Rows; y++)
                        for (int x = 0; win && x < Colls; x++)
                            win = _matrix[x][y].region != _matrix[j][i].region || _matrix[x][y].c != _matrix[j][i].c || (x == j && y == i);

                    if (_settings.Disjoint)
                        for (int y = 0; win && y < Rows; y++)
                            for (int x = 0; win && x < Colls; x++)
                                win = _matrix[x][y].subRegion != _matrix[j][i].subRegion || _matrix[x][y].c != _matrix[j][i].c || (x == j && y == i);

                    if (_settings.AntiKnight)
                        for (int o = 0; win && o < (_antiKnight).length; ++o)
                        {
                            int y = j + _antiKnight[o][0];
                            int x = i + _antiKnight[o][1];
                            if (y >= 0 && x >= 0 && y < Colls && x < Rows)
                                win = _matrix[y][x].c != _matrix[j][i].c || (y == j && x == i);
                        }

                    if (_settings.AntiKing)
                        for (int y = i - 1; win && y <= i + 1; y++)
                            for (int x = j - 1; win && x <= j + 1; x++)
                                if (y >= 0 && x >= 0 && x < Colls && y < Rows)
                                    win = _matrix[x][y].c != _matrix[j][i].c || (x == j && y == i);

                }
            }

            if (win && _settings.Diagonals)
            {
                for (int i = 0; win && i < Colls; i++)
                    for (int o = 0; win && o < Rows; o++)
                        win = (i == o) || (_matrix[o][o].c != _matrix[i][i].c);

                for (int i = 0; win && i < Colls; i++)
                    for (int j = 0; win && j < Rows; j++)
                        win = (8 - i == 8 - j && j == i) || (_matrix[8 - j][j].c != _matrix[8 - i][i].c);
            }

            if (win && _settings.Argyle)
            {
                for (int i = 0; win && i < 5; i++)
                    for (int j = 0; win && j < 5; j++)
                        win = (i == j && j + 4 == i + 4) || (_matrix[j][j + 4].c != _matrix[i][i + 4].c);

                for (int i = 0; win && i < 8; i++)
                    for (int j = 0; win && j < 8; j++)
                        win = (i == j && j + 1 == i + 1) || (_matrix[j][j + 1].c != _matrix[i][i + 1].c);

                for (int i = 0; win && i < 8; i++)
                    for (int j = 0; win && j < 8; j++)
                        win = (i + 1 == j + 1 && j == i) || (_matrix[j + 1][j].c != _matrix[i + 1][i].c);

                for (int i = 0; win && i < 5; i++)
                    for (int j = 0; win && j < 5; j++)
                        win = (i + 4 == j + 4 && j == i) || (_matrix[j + 4][j].c != _matrix[i + 4][i].c);

                for (int i = 0; win && i < 5; i++)
                    for (int j = 0; win && j < 5; j++)
                        win = (4 - i == 4 - j && j == i) || (_matrix[4 - j][j].c != _matrix[4 - i][i].c);

                for (int i = 0; win && i < 8; i++)
                    for (int j = 0; win && j < 8; j++)
                        win = (7 - i == 7 - j && j == i) || (_matrix[7 - j][j].c != _matrix[7 - i][i].c);

                for (int i = 0; win && i < 8; i++)
                    for (int j = 0; win && j < 8; j++)
                        win = (8 - i == 8 - j && j + 1 == i + 1) || (_matrix[8 - j][j + 1].c != _matrix[8 - i][i + 1].c);

                for (int i = 0; win && i < 5; i++)
                    for (int j = 0; win && j < 5; j++)
                        win = (8 - i == 8 - j && j + 4 == i + 4) || (_matrix[8 - j][j + 4].c != _matrix[8 - i][i + 4].c);
            }

            if (win && _settings.Asterisk)
            {
                for (int i = 0; win && i < (_asterisk).length; i++)
                    for (int j = 0; win && j < (_asterisk).length; j++)
                        win = (_asterisk[i][0] == _asterisk[j][0] && _asterisk[i][1] == _asterisk[j][1]) || _matrix[_asterisk[i][0]][_asterisk[i][1]].c != _matrix[_asterisk[j][0]][_asterisk[j][1]].c;
            }

            if (win && _settings.Girandola)
            {
                for (int i = 0; win && i < (_girandola).length; i++)
                    for (int j = 0; win && j < (_girandola).length; j++)
                        win = (_girandola[i][0] == _girandola[j][0] && _girandola[i][1] == _girandola[j][1]) || _matrix[_girandola[i][0]][_girandola[i][1]].c != _matrix[_girandola[j][0]][_girandola[j][1]].c;
            }

            if (win && _settings.CenterDot)
            {
                for (int i = 0; win && i < (_centerDot).length; i++)
                    for (int j = 0; win && j < (_centerDot).length; j++)
                        win = (_centerDot[i][0] == _centerDot[j][0] && _centerDot[i][1] == _centerDot[j][1]) || _matrix[_centerDot[i][0]][_centerDot[i][1]].c != _matrix[_centerDot[j][0]][_centerDot[j][1]].c;
            }

            if (win && _settings.Windoku)
            {
                for (int i = 1; win && i < 4; i++)
                    for (int j = 1; win && j < 4; j++)
                        for (int s = 1; win && s < 4; s++)
                            for (int l = 1; win && l < 4; l++)
                                win = (l == j && s == i) || (_matrix[l][s].c != _matrix[j][i].c);

                for (int i = 1; win && i < 4; i++)
                    for (int j = 5; win && j < 8; j++)
                        for (int s = 1; win && s < 4; s++)
                            for (int l = 5; win && l < 8; l++)
                                win = (l == j && s == i) || (_matrix[l][s].c != _matrix[j][i].c);

                for (int i = 5; win && i < 8; i++)
                    for (int j = 1; win && j < 4; j++)
                        for (int s = 5; win && s < 8; s++)
                            for (int l = 1; win && l < 4; l++)
                                win = (l == j && s == i) || (_matrix[l][s].c != _matrix[j][i].c);

                for (int i = 5; win && i < 8; i++)
                    for (int j = 5; win && j < 8; j++)
                        for (int s = 5; win && s < 8; s++)
                            for (int l = 5; win && l < 8; l++)
                                win = (l == j && s == i) || (_matrix[l][s].c != _matrix[j][i].c);

            }

            // each diagonal may hold at most three different digits
            if (win && _settings.AntiDiagonal)
            {
                String l = "";
                for (int i = 0; win && i < Colls; i++)
                {
                    for (int j = 0; win && j < Rows; j++)
                    {
                        if ((i != j || j != i) && _matrix[j][j].c != _matrix[i][i].c)
                        {
                            if (l.indexOf(_matrix[i][i].c) == -1) { l += _matrix[i][i].c; }
                            if (l.indexOf(_matrix[j][j].c) == -1) { l += _matrix[j][j].c; }
                            win = l.length() <= 3;
                        }
                    }
                }

                l = "";
                for (int i = 0; win && i < Colls; i++)
                    for (int j = 0; win && j < Rows; j++)
                    {
                        if ((8 - i != 8 - j || j != i) && _matrix[8 - j][j].c != _matrix[8 - i][i].c)
                        {
                            if (l.indexOf(_matrix[8 - i][i].c) == -1) { l += _matrix[8 - i][i].c; }
                            if (l.indexOf(_matrix[8 - j][j].c) == -1) { l += _matrix[8 - j][j].c; }
                            win = l.length() <= 3;
                        }
                    }
            }

            if (win && _settings.Groups)
            {
                for (int y = 0; win && y < Rows; y++)
                {
                    for (int x = 0; win && x < Colls; x++)
                    {
                        Pair groupDef = _settings.GroupDefines.get(_matrix[x][y].group);
                        if(groupDef != null && !((String)groupDef.B).equals("")) {
                            if(_matrix[x][y].c != 0) {
                                boolean equal = false;
                                for(int number:(int[])groupDef.A){
                                    if (number == Integer.parseInt("" + _matrix[x][y].c)) {
                                        equal = true;
                                        break;
                                    }
                                }
                                win = equal;
                            }
                        }
                    }
                }
            }
        }
        if ( win && !isDone() )
        {
            setDone(true);
            _parent.reloadTexture();
            focused = false;
            _parent.hideKeyboard();
            DBUtil.postScoreResult(_parent.Magazine, this);
            setTransparent();
            int c = Game.getIntCrypt("n_sud", 0);
            ++c;
            if (c == 5)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_novice));
            if (c == 25)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_amateur));
            if (c == 100)
                Game.unlockAchivement(Game.r.getString(R.string.achievement_sudoku_master));
            Game.setIntCrypt("n_sud", c);
            if( _free_spaces > 0 && mPlayLog.split(";").length - 1 < this._free_spaces * 2 ) {
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        long __time = SystemClock.elapsedRealtime() - Sudoku.this.start_mess;
                        String log = DBUtil.encrypt(String.format("%1$s~%2$s~%3$s~%4$s;%5$s", Game.getHash(), Sudoku.this.Element.id, Sudoku.this.Element.src, Sudoku.this.mPlayLog,__time));
                        Championship.requestUrl(
                                new String[]{"e", "d"},
                                new String[]{"plog", log}
                        );
                    }
                }, "Post sudoku online log");
                t.start();
            }
        }
    }

    @Override
    public void Load(){
        try {
            HashMap<String, String> lines = CloudSaver.load(_context, _parent.Magazine, this);
            if(lines == null || lines.size() == 0) return;

            if(_free_spaces > 0) {
                mPlayLog = lines.get("hst");
                mPlayLog = mPlayLog == null ? String.format("%1$s;", SystemClock.elapsedRealtime()) : mPlayLog;
            }

            String record = lines.get("save");
            if(record == null) return;
            short d = 0;
            // 13 is stored as 1013 in the record
            for (int i = 0; i < record.length(); i += 5){
                int j = record.charAt(i);
                if(j == 1013) j = 13;
                int k = record.charAt(i + 1);
                if(k == 1013) k = 13;
                _matrix[j][k].c = record.charAt(i+2);
                _matrix[j][k].c = _matrix[j][k].c == 1013 ? 13 : _matrix[j][k].c;
                short s = (short)record.charAt(i+4);
                d = s == 1013 ? 13 : s;
                for (int w = 0; w < _matrix[j][k].chars.length; w++)
                    if ((1 << w & d) != 0)
                        _matrix[j][k].chars[w] = ("" + (w + 1)).charAt(0);
            }
            setDone("1".equals(lines.get("isDone")), false);
            if (isDone())
                setTransparent();
        } catch (Exception e)
        {
            DBUtil.postError(e);
        }
    }
    private void setTransparent(){
        float alpha = .3f;
        _settings.fixed_color.setA(alpha);
        _settings.cell_border_color.setA(alpha);
        _settings.cell_color.setA(alpha);
        _settings.border_color.setA(alpha);
        _settings.highlight_color.setA(alpha);
        _settings.select_color.setA(alpha);
        _settings.sub_task_color.setA(alpha);
        _settings.sub_task_line_color.setA(alpha);
        _settings.text_color.setA(alpha);
        _settings.septa_stroke_color.setA(alpha);
        ElementColor[] cc = _settings.mosaic_colors;
        if(cc != null){
            for(ElementColor c: cc){
                c.setA(alpha);
            }
        }
    }
    @Override
    public ArrayList<String[]> GetSaveData(){
        StringBuilder s = new StringBuilder();
        for (int j = 0; j < Colls; j++)
        {
            for (int k = 0; k < Rows; k++)
            {
                if (_matrix[j][k].isTask || _matrix[j][k].isEmpty()) continue;
                int l = j == 13 ? 1013 : j;
                int i = k == 13 ? 1013 : k;
                int c = _matrix[j][k].c == 13 ? 1013 : _matrix[j][k].c;
                s.append((char)l);
                s.append((char)i);
                s.append((char)c);
                int d = 0;
                for (int w = 0; w < _matrix[j][k].chars.length; w++)
                    if (_matrix[j][k].chars[w] != 0) d |= 1 << w;
                s.append((char)0);
                s.append((char)(d == 13 ? 1013 : d));
            }
        }
        ArrayList<String[]> list = new ArrayList<String[]>();
        list.add(new String[]{"save", s.toString()});
        list.add(new String[]{"isDone", isDone() ? "1" : "0"});
        if(_free_spaces > 0) {
            list.add(new String[]{"hst", mPlayLog});
        }
        return list;
    }

    @Override
    public void keyboardSizeChanged(int height){
        ensureCursorVisible();
    }
    public void ensureCursorVisible(){
        float cell = _tileSize * _scale;
        float kx = cell * CursorX + _dx;
        float ky = cell * CursorY + _dy;
        float kh = _parent.ScreenHeight;
        float kw = _parent.ScreenWidth;
        if(Game.mKeyboard != null && Game.mKeyboard.isVisible()) kh -= Game.mKeyboard.getVisibleHeight();
        float nx = _dx;
        float ny = _dy;
        if(kx < 0)
            nx = _dx - kx;
        else if(kx + cell > kw)
            nx = _dx - (kx + cell - kw);

        if(ky < 0)
            ny = _dy - ky;
        else if(ky + cell > kh)
            ny = _dy - (ky + cell - kh);
        _parent.moveTo(nx - (_dx - _parent.Dx), ny - (_dy - _parent.Dy));
    }

    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> charCodes, int modeFlags, int keyCode) {
        if (isDone()) return false;
        int t = 0;
        // codes 0..6 come from the on-screen keyboard buttons
        switch (keyCode)
        {
            case 0:
                return true;
            case KeyboardView.BTN_BACKSPACE:
                t = KeyEvent.KEYCODE_DEL;
                break;
            case 2:
                t = 62;
                break;
            case KeyboardView.BTN_UNDO: // undo
                if (_historySeek > 0) {
                    --_historySeek;
                    HistoryItem<SudokuItem> item = _history.get(_historySeek);
                    _matrix[item.last.x][item.last.y].c = item.last.c;
                    _matrix[item.last.x][item.last.y].chars = item.last.clone().chars;
                    _selected = _matrix[item.last.x][item.last.y];
                    this.ensureCursorVisible();
                    onChange();
                    if(_historySeek <= 0){
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, false);
                    }
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, true);
                }
                return true;
            case KeyboardView.BTN_REDO: // redo
                if (_historySeek >= 0 && _historySeek < _history.size()) {
                    HistoryItem<SudokuItem> item = _history.get(_historySeek);
                    _matrix[item.current.x][item.current.y].c = item.current.c;
                    _matrix[item.current.x][item.current.y].chars = item.current.clone().chars;
                    _selected = _matrix[item.current.x][item.current.y];
                    this.ensureCursorVisible();
                    onChange();
                    ++_historySeek;
                    if (_historySeek < 0 || _historySeek >= _history.size()) {
                        Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_REDO, false);
                    }
                    Game.mKeyboard.setEnabledButton((char) KeyboardView.BTN_UNDO, true);
                }
                return true;
            case KeyboardView.BTN_SUDOKU_INVERT:
            {
                if (_selected == null) return false;
                if (_selected.c != '\0') // erase
                {
                    SudokuItem _prev = _selected.clone();
                    for (int i = 0; i < _selected.chars.length; i++) {
                        _selected.chars[i] = _chars[i] == _selected.c ? 0 : _chars[i];
                    }
                    _selected.c = 0;
                    this.addHist(_prev, _selected);
                    onChange();
                }
                else
                {
                    SudokuItem _prev = _selected.clone();
                    char t1 = 0;
                    int t2 = 0;
                    for (int i = 0; i < _selected.chars.length; i++) {
                        if (_selected.chars[i] == '\0') {
                            t2++;
                            t1 = _chars[i];
                            _selected.chars[i] = t1;
                        } else {
                            _selected.chars[i] = '\0';
                        }
                    }
                    _selected.c = t2 == 1 ? t1 : 0;
                    this.addHist(_prev, _selected);
                    onChange();
                }
                return true;
            }
            case KeyboardView.BTN_SUDOKU_MODE:
                return true;
        }

        if(_selected == null) return false;

        if(_free_spaces > 0) {
            if (keyCode >= 48 && keyCode <= 58) {
                long lt = SystemClock.elapsedRealtime() - last_mess;
                mPlayLog += String.format("%1$s,%2$s,%3$s,%4$s;", _selected.x, _selected.y, keyCode - '0', lt);
                last_mess = SystemClock.elapsedRealtime();
            }
        }

        if (t == KeyEvent.KEYCODE_DEL)
        {
            SudokuItem item1 = _selected.clone();
            _selected.c = 0;
            for (int j = 0; j < _selected.chars.length; j++)
                _selected.chars[j] = 0;
            addHist(item1, _selected);
            onChange();
            return true;
        }

        String s = String.valueOf((char)keyCode);
        s = s.toUpperCase();
        char key = s.toCharArray()[0];
        int i = -1;
        for (int j = 0; j < _chars.length; j++)
            if (_chars[j] == key) {
                i = j;
                break;
            }
        if (i == -1) return true;
        SudokuItem item1 = _selected.clone();
        boolean asterisk = (modeFlags & 1) == 1;

        if (asterisk)
            for (int j = 0; j < _selected.chars.length; j++)
                _selected.chars[j] = 0;

        if (_alwaysSmall && !asterisk && _selected.c == key)
            _selected.chars[i] = key;
        else
            _selected.chars[i] = _selected.chars[i] == key ? 0 : key;
        i = 0;
        char t1 = 0;
        for (int j = 0; j < _selected.chars.length; j++)
            if (_selected.chars[j] != 0) {
                ++i;
                t1 = _selected.chars[j];
            }
        if (_alwaysSmall && !asterisk)
            _selected.c = 0;
        else
            _selected.c = i == 1 ? t1 : 0;
        _highlightedChar = key;
        addHist(item1, _selected);
        onChange();
        return true;
    }

    @Override
    public void afterKeyPress(KeyEvent event, ArrayList<String> charCodes, int modeFlags, int keyCode) {
        if (Settings.isAccessibilityEnabled() && _selected != null) {
            SudokuItem selected = _selected;
            _parent.speech(getCellName(selected.x, selected.y), null);
        }
    }

    @Override
    public void draw(GL10 gl10) {
        if(isDone()) return;
        super.draw(gl10);
    }
    private Paint pCell;
    private Paint pCellFill;

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;
        _dw = _w * pageScale;
        _dh = _h * pageScale;
        float scaleX = (Element.width * pageScale) / _w;
        float scaleY = (Element.height * pageScale) / _h;
        _scale = Math.min(scaleY, scaleX);
    }

    private void doClick(int x, int y) {

        CursorX = (int)(x / _tileSize);
        CursorY = (int)(y / _tileSize);
        CursorX = CursorX < 0 ? 0 : CursorX;
        CursorY = CursorY < 0 ? 0 : CursorY;
        CursorX = CursorX >= Colls ? Colls - 1 : CursorX;
        CursorY = CursorY >= Rows ? Rows - 1 : CursorY;

        synchronized (mSelectedSync) {
            _selected = null;
        }
        if (_matrix[CursorX][CursorY].isTask || _matrix[CursorX][CursorY].isHole)
        {
            if (Game.mKeyboard != null)
                Game.mKeyboard.setCharsSelected(null);
        }
        else
        {
            _selected = _matrix[CursorX][CursorY];
            if (_selected != null && Game.mKeyboard != null) {
                Game.mKeyboard.setCharsSelected(_selected.chars);
            }
        }
        _highlightedChar = _matrix[CursorX][CursorY].c;
    }

    private AngleVector mClickPosition = new AngleVector();
    private boolean isVirtualActionWork = false;

    private long mClickTime;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = doTouch(event);
        if(Settings.isAccessibilityEnabled() && !isVirtualActionWork){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                mClickTime = System.currentTimeMillis();
            } else if(event.getAction() == MotionEvent.ACTION_UP
                    && System.currentTimeMillis() - mClickTime < 300
                    && !_matrix[CursorX][CursorY].isTask) {
                accesibilityItemClicked(new Point(CursorX, CursorY));
            }
        }
        return handled;
    }

    private String getCellName(int x, int y){
        Resources r = _parent.mActivity.getResources();
        int boardX = (x / 3) + 1;
        int boardY = (y / 3) + 1;
        int boardIndex = _matrix[x][y].region;

        String text = String.format("%s %s", boardX, boardY);
        String text2 = String.format("%s%s%s%s%s %s",
        _matrix[x][y].c > 0 ? String.format("%s,,,%s", _matrix[x][y].c, _matrix[x][y].isTask ? r.getString(R.string.f) : ".") : r.getString(R.string.sudoku_cell_empty),
                r.getString(R.string.sudoku_cell_block), text,
                r.getString(R.string.sudoku_cell_cell), x - ((boardX - 1) * 3) + 1, y - ((boardY - 1) * 3) + 1);
        String s = "";
        if(!_matrix[x][y].isTask) {
            if(_matrix[x][y].c > '0') {
                for (int j = 0; j < Colls; j++) {
                    if (j != x && _matrix[j][y].c == _matrix[x][y].c) {
                        String format = r.getString(R.string.unequal_error_has_horrizontally);
                        s = s + String.format(format, _matrix[x][y].c);
                        break;
                    }
                }
                for (int i = 0; i < Rows; i++) {
                    if (i != y && _matrix[x][i].c == _matrix[x][y].c) {
                        String format = r.getString(R.string.unequal_error_has_vertically);
                        s = s + String.format(format, _matrix[x][y].c);
                        break;
                    }
                }

                int mesRegion = _matrix[x][y].region;
                for (int i = 0; i < Rows; i++)
                    for (int j = 0; j < Colls; j++)
                        if (j != x && i != y && _matrix[j][i].region == mesRegion && _matrix[j][i].c == _matrix[x][y].c) {
                            String format = r.getString(R.string.unequal_error_has_block);
                            s = s + String.format(format, _matrix[x][y].c);
                            break;
                        }
            }
        }

        return s.length() > 0 ? (text2 + ". " + r.getString(R.string.error) + ". " + s + ".") : text2;
    }

    private void accesibilityItemClicked (final Point p){
        if(p.x >= 0 && p.x < Colls && p.y >= 0 && p.y < Rows) {
            final Resources r = _parent.mActivity.getResources();
            _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);
            _parent.mGLSurfaceView.postDelayed(new Runnable() {
                @Override
                public void run() {
            _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
                @Override
                public void error(String message) {
                    _parent.speech(r.getString(R.string.error) + ". " + message, null);
                }

                @Override
                public void voiceRecognized(ArrayList<String> phrases) {
                    int n = Tools.voiceToNumber(phrases);

                    if (n != -1) {
                        SudokuItem prev = _matrix[p.x][p.y].clone();
                        _matrix[p.x][p.y].c = (char) ('0' + n);
                        for (int k = 0; k < _matrix[p.x][p.y].chars.length; k++)
                            _matrix[p.x][p.y].chars[k] = _chars[k] == _matrix[p.x][p.y].c ? _matrix[p.x][p.y].c : '\0';
                        addHist(prev, _matrix[p.x][p.y]);
                        onChange();
                        _parent.redraw();
                        _parent.speech(getCellName(p.x, p.y), null);

                    } else {
                        boolean mBeenErased = false;
                        for (String phrase : phrases) {
                            if (phrase.equalsIgnoreCase(r.getString(R.string.voice_command_erase1))
                                    || phrase.equalsIgnoreCase(r.getString(R.string.voice_command_erase2))
                                    || phrase.equalsIgnoreCase(r.getString(R.string.voice_command_erase3))) {
                                SudokuItem prev = _matrix[p.x][p.y].clone();
                                _matrix[p.x][p.y].c = '\0';
                                for (int k = 0; k < _matrix[p.x][p.y].chars.length; k++)
                                    _matrix[p.x][p.y].chars[k] = '\0';
                                addHist(prev, _matrix[p.x][p.y]);
                                onChange();
                                _parent.redraw();
                                _parent.speech(getCellName(p.x, p.y), null);
                                mBeenErased = true;
                                break;
                            }
                        }
                        if(!mBeenErased) {
                            _parent.speech(r.getString(R.string.its_incorrect), null);
                        }
                    }
                }
            });
                }
            }, 1000);
        }
    }

    public boolean doTouch(MotionEvent e) {
        if(isDone()) return false;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (_mscale != _scale || mClickPosition.distance(e.getX(), e.getY()) >= 20) break;
                int kx = (int) ((e.getX() - _dx) / _scale);
                int ky = (int) ((e.getY() - _dy) / _scale);
                if ( kx > 0 && kx < _w && ky > 0 && ky < _h)
                {
                    _parent.focus(this);
                    if (Game.mKeyboard != null &&
                            ( !Game.mKeyboard.isVisible()
                               ||  Game.mKeyboard.mCurrentType != KeyboardView.KeyboardType.sudoku ) ) {
                        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
                        UpdateHistoryButton();
                    }
                    doClick(kx, ky);
                }
                else
                {
                    focused = false;
                }
            default:

        }
        return false;
    }

    private void renderArgyle(Paint pe, Canvas canvas, float x, float y, float f, float scale){
        Paint p         = new Paint();
        p.setColor(_settings.sub_task_line_color.getColor());
        float size = (float)Math.floor(_settings.sub_task_lines_stroke_size * scale);
        if (size < 1) size = 1;
        p.setStrokeWidth(size);
        p.setStyle(Paint.Style.STROKE);
        float[][] lines = new float[][] {
                new float[] { x, y + f * 4, x + f * 4 + f, y + f * 8 + f },
                new float[] { x, y + f * 1, x + f * 7 + f, y + f * 8 + f },
                new float[] { x + f * 1, y, x + f * 8 + f, y + f * 7 + f },
                new float[] { x + f * 4, y, x + f * 8 + f, y + f * 4 + f },
                new float[] { x + f * 4 + f, y, x, y + f * 4 + f },
                new float[] { x + f * 7 + f, y, x, y + f * 7 + f },
                new float[] { x + f * 8 + f, y + f * 1, x + f * 1, y + f * 8 + f },
                new float[] { x + f * 8 + f, y + f * 4, x + f * 4, y + f * 8 + f },
        };
        for(float[] l:lines){
            canvas.drawLine(l[0], l[1], l[2], l[3], p);
        }
    }

    private void renderAntiDiagonal(Paint pe, Canvas canvas, float x, float y, float f, float scale){
        Paint p         = new Paint();
        p.setColor(_settings.sub_task_line_color.getColor());
        float size = (float)Math.floor(_settings.sub_task_lines_stroke_size * scale);
        if (size < 1) size = 1;
        p.setStrokeWidth(size);
        p.setStyle(Paint.Style.STROKE);
        p.setPathEffect(new DashPathEffect(new float[] { 85*scale, 5*scale }, 40*scale));
        canvas.drawLine(
                x, y,
                x + f * 8 + f, y + f * 8 + f,
                p
        );
        canvas.drawLine(
                x + f * 8 + f, y,
                x, y + f * 8 + f,
                p
        );
    }

    private void renderWindokuBackground(Paint pe, Canvas canvas, float x, float y, float f, float scale){
        pCellFill.setColor(_settings.sub_task_background_color.getColor());
        float[][] coords = new float[][] {
                new float[] { x + f, y + f },
                new float[] { x + f * 5, y + f },
                new float[] { x + f, y + f * 5 },
                new float[] { x + f * 5, y + f * 5 },
        };
        for (float[] coord : coords)
        {
            canvas.drawRect(coord[0], coord[1], coord[0] + f * 3, coord[1] + f * 3, pCellFill);
        }
    }
    private void renderWindoku(Paint pe, Canvas canvas, float x, float y, float f, float scale){
        renderWindokuBackground(pe,canvas, x,y, f, scale);
        pCell.setColor(_settings.sub_task_line_color.getColor());
        float lineSize = (float)Math.floor(_settings.sub_task_lines_stroke_size * scale);
        if (lineSize < 1) lineSize = 1;
        pCell.setStrokeWidth(lineSize);
        float[][] coords = new float[][] {
                new float[] { x + f, y + f },
                new float[] { x + f * 5, y + f },
                new float[] { x + f, y + f * 5 },
                new float[] { x + f * 5, y + f * 5 },
        };
        for (float[] coord : coords)
        {
            canvas.drawRect(coord[0], coord[1], coord[0] + f * 3, coord[1] + f * 3, pCell);
        }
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
    public void showKeyboard() {
        _parent.showKeyboard(KeyboardView.KeyboardType.sudoku, this);
    }
    @Override
    public void step(float time) {
        super.step(time);
    }

    @Override
    public void initAccessibility() {
        super.initAccessibility();
        final Sudoku sudoku = this;
        _parent.mGLSurfaceView.mExploreByTouchHelper =
                new ExploreByTouchHelper(_parent.mGLSurfaceView) {

                    @Override
                    public int getVirtualViewAt(float x, float y) {
                        float maxWidth  = _parent.getScale() * Element.width;
                        float maxHeight = _parent.getScale() * Element.height;
                        final float cellSize = Math.min(maxHeight / _h, maxWidth / _w) * 64.0f;
                        for(int i = 0; i < Rows; i++){
                            float ty = _parent.getScale() * Element.y + i * cellSize + _parent.Dy;
                            for(int j = 0; j < Colls; j++){
                                if(!_matrix[j][i].isHole) {
                                    float tx = _parent.getScale() * Element.x + j * cellSize + _parent.Dx;
                                    if(x >= tx && x <= tx + cellSize && y >= ty && y <= ty + cellSize) {

                                        MotionEvent umDown = MotionEvent.obtain(100,100, MotionEvent.ACTION_DOWN, x, y, 0);
                                        MotionEvent umUp = MotionEvent.obtain(100,200, MotionEvent.ACTION_UP, x, y, 0);

                                        doTouch(umDown);
                                        doTouch(umUp);
                                        umDown.recycle();
                                        umUp.recycle();
                                        _parent.focus(sudoku);
                                        _parent.redraw();
                                        return _matrix[j][i].id;
                                    }
                                }
                            }
                        }
                        return Game.mKeyboard.accessibilityGetVirtualViewAt(x,y);
                    }

                    @Override
                    public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
                        for(int i = 0; i < Rows; i++){
                            for(int j = 0; j < Colls; j++){
                                if( !_matrix[j][i].isHole) {
                                    virtualViewIds.add(_matrix[j][i].id);
                                }
                            }
                        }
                        Game.mKeyboard.accessibilityGetVisibleVirtualViews(virtualViewIds);
                    }

                    @Override
                    public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
                        int i = virtualViewId / Colls;
                        int j = virtualViewId % Colls;
                        if (action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                            isVirtualActionWork = true;
                            // ids from 10000 up belong to the keyboard
                            if(virtualViewId < 10000) {
                                if (!_matrix[j][i].isTask) {
                                    accesibilityItemClicked(new Point(j, i));
                                    _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                                    _parent.mGLSurfaceView.mExploreByTouchHelper.clearKeyboardFocusForVirtualView(virtualViewId);
                                    return true;
                                }
                            }
                            _parent.mGLSurfaceView.mExploreByTouchHelper.invalidateVirtualView(virtualViewId);
                            _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                            Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                            return true;
                        } else if (action == AccessibilityNodeInfoCompat.ACTION_SELECT){
                            Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                        }

                        return false;
                    }

                    @Override
                    public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
                        if(virtualViewId < 10000) {
                            int i = virtualViewId / Colls;
                            int j = virtualViewId % Colls;
                            final String text = getCellName(j, i);
                            event.setContentDescription(text);
                            event.getText().add(text);
                        } else {
                            Game.mKeyboard.accessibilityonPopulateEventForVirtualView(virtualViewId, event);
                        }
                    }

                    @Override
                    public void onPopulateNodeForVirtualView(int virtualViewId, @NonNull AccessibilityNodeInfoCompat node) {
                        if(virtualViewId >= 10000) {
                            Game.mKeyboard.accessibilityonPopulateNodeForVirtualView(virtualViewId, node);
                            return;
                        }
                        int i = virtualViewId / Colls;
                        int j = virtualViewId % Colls;
                        final String text = getCellName(j, i);

                        float maxWidth  = _parent.getScale() * Element.width;
                        float maxHeight = _parent.getScale() * Element.height;
                        final float cellSize = Math.min(maxHeight / _h, maxWidth / _w) * 64.0f;
                        float tx = j * cellSize +  _parent.getScale() * Element.x;
                        float ty = i * cellSize +  _parent.getScale() * Element.y;
                        tx = tx + _parent.Dx;
                        ty = ty + _parent.Dy;
                        Rect rect = G.rect((int)tx,(int)ty,(int)cellSize + (int)tx,(int)cellSize + (int)ty);
                        node.setBoundsInParent(rect);
                        node.setContentDescription(text);
                        node.setText(text);
                        node.addAction(
                                AccessibilityNodeInfoCompat.ACTION_CLICK);
                    }
                };
        AngleSurfaceView view = _parent.mGLSurfaceView;
        ViewCompat.setAccessibilityDelegate(view, view.mExploreByTouchHelper);
    }
}
