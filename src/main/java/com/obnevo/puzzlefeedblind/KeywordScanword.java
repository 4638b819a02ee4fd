package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class KeywordScanword extends Keyword {

    public KeywordScanword(AngleSurfaceView angleSurfaceView,
                           Context context, PageScreen parent, PageObjectElement element) {
        super(angleSurfaceView, context, parent, element);
    }

    @Override
    public void loadGrid() {
        Grid = FormatReader.readTSCN_KEYMIX(_parent.Magazine.id, Element.id, Element.src);
    }

    @Override
    public void postInit() {
        ArrowsMatrix = new ArrayList[Colls][Rows];
        _keyMatrix = new int[Colls][Rows];

        for(int x = 0; x < Colls; ++x)
            for(int y = 0; y < Rows; ++y) {
                ArrowsMatrix[x][y] = new ArrayList<>();
                TileMatrix[x][y] = 6;
            }

        Load();

        int index = 0;
        for (ScanWordContainer e : Grid.mScanData) {
            if (e == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            ScanItem item = new ScanItem(e, this, index++);
            _scanWords.add(item);
        }

        readInitData();

        for(ScanItem s : _scanWords) {

            String desc = null;
            String klinks = null;
            if(s.Lines != null && s.Lines.length > 0)
                klinks = s.Lines[0];

            if (klinks == null || klinks.equals(""))
                continue;

            // "keys|description"
            if(klinks.contains("|")) {
                String temp[] = klinks.split("\\|", -1);
                klinks = temp[0].trim();
                desc = temp[1];
            }

            String[] ks = klinks.split(",");
            int x = s.X;
            int y = s.Y;

            for(String k_id : ks) {
                int k_id_int = Integer.parseInt(k_id.trim());
                _keyMatrix[x][y] = k_id_int;
                if (s.Horizontal)
                    ++x;
                else
                    ++y;
            }

            if(s.HX != -1 && s.HY != -1 && Grid.mExtendedData[s.HX][s.HY] == '\u0001') {
                desc = "";
            }
            if(desc != null) {
                s.setWordData(s.getWord(), desc, true);
                s.Data.description = desc;
            } else
                s.Data.description = "";

            for(x = 0; x < Colls; ++x)
                for(y = 0; y < Rows; ++y)
                    if(TileMatrix[x][y] == 6)
                        TileMatrix[x][y] = 1;
        }

        for(int x = 0; x < Colls; ++x)
            for(int y = 0; y < Rows; ++y)
                if(Grid.mExtendedData[x][y] == '\u0001')
                    if(TileMatrix[x][y] == 6 || TileMatrix[x][y] == 1 || TileMatrix[x][y] == 3)
                        TileMatrix[x][y] = 7;

        recalcFinishedWords();

        for(int y = 0; y < Rows; ++y)
            for(int x = 0; x < Colls; ++x) {
                if(Grid.mExtendedData[x][y] == '\u0001' && _keyMatrix[x][y] != 0) {
                    if ((CharMatrix[x][y] == 0 || _keyLinks.containsValue(CharMatrix[x][y]))
                            && _keyLinks.containsKey(_keyMatrix[x][y]))
                        continue;
                    _keyLinks.put(_keyMatrix[x][y], CharMatrix[x][y]);
                }
            }

        // keep the key links ordered by key number
        List<Map.Entry<Integer, Character>> mapEntries = new ArrayList<>(_keyLinks.entrySet());
        Collections.sort(mapEntries, new Comparator<Map.Entry<Integer, Character>>()
        {
            @Override
            public int compare(
                    Map.Entry<Integer, Character> a,
                    Map.Entry<Integer, Character> b
            ) {
                return a.getKey().compareTo(b.getKey());
            }
        });

        LinkedHashMap<Integer, Character> sortedMap = new LinkedHashMap<>();

        for (Map.Entry<Integer, Character> entry : mapEntries) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        _keyLinks = sortedMap;
    }

    private void renderCells(Paint mPaint, Canvas canvas,
                             float OX, float OY, float sqrWith, float wrapperScale) {
        Paint border_paint = new Paint();
        border_paint.setColor(mSett.cell_border_color.getColor());
        float bs = (float) Math.floor(mSett.grid_stroke_size * wrapperScale);
        if (bs < 1f) {
            bs = 1f;
        }
        border_paint.setStrokeWidth(bs);
        border_paint.setStyle(Paint.Style.STROKE);

        Paint cell_paint = new Paint();
        cell_paint.setColor(mSett.cell_color.getColor());
        cell_paint.setStyle(Paint.Style.FILL);
        Paint keyword_paint = new Paint();
        keyword_paint.setColor(mSett.spec_digit_color.getColor());
        float kbs = (float) Math.ceil(mSett.keyword_stroke_size * wrapperScale);
        // the keyword frame inset uses the unclamped stroke width
        float kbsHalf = kbs / 2.0f;
        keyword_paint.setStrokeWidth(kbs < 1f ? 1f : kbs);
        keyword_paint.setStyle(Paint.Style.STROKE);
        Paint font_paint = new Paint();
        font_paint.setColor(mSett.spec_digit_color.getColor());
        font_paint.setStyle(Paint.Style.FILL);
        font_paint.setLinearText(true);
        font_paint.setAntiAlias(true);
        font_paint.setTextAlign(Paint.Align.RIGHT);
        font_paint.setTypeface(Typeface.DEFAULT_BOLD);
        font_paint.setTextSize(18 * wrapperScale);

        Bitmap bmp = null;
        if (mSett.header_image != null) {
            bmp = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath
                    + _parent.Magazine.id
                    + '/'
                    + mSett.header_image, true);
        }
        Paint header_paint = new Paint();
        header_paint.setColor(mSett.header_color.getColor());

        for (int y = 0; y < Rows; ++y) {
            float Y = OY + y * sqrWith;
            for (int x = 0; x < Colls; ++x) {
                float X = OX + x * sqrWith;
                int tm = TileMatrix[x][y];
                if (tm == 1 || tm == 3) {
                    if((Grid.mSpecData[x][y] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0)
                        header_paint.setColor(mSett.spec_header_color.getColor());
                    else
                        header_paint.setColor(mSett.header_color.getColor());
                    canvas.drawRect(new RectF(X + bs / 2, Y + bs / 2, X + sqrWith - bs / 2, Y + sqrWith - bs / 2), header_paint);
                } else if (tm == 10 || tm == 30) {
                    if((Grid.mSpecData[x][y] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0)
                        header_paint.setColor(mSett.spec_header_color.getColor());
                    else
                        header_paint.setColor(mSett.header_color.getColor());
                    canvas.drawRect(new RectF(X + bs / 2, Y + bs / 2, X + sqrWith - bs / 2, Y + sqrWith - bs / 2), header_paint);
                    canvas.drawLine(X + bs / 2, Y + bs / 2 + sqrWith / 2, X +sqrWith - bs / 2, Y + bs / 2 + sqrWith / 2, border_paint);
                } else if (tm == 5 || tm == 6) {
                    continue;
                }
                if(!this.isHeaderCell(x, y)) {
                    if(Grid.mKeywordChars != null && Grid.mKeywordChars[x] != null && Grid.mKeywordChars[x][y] != null)
                        cell_paint.setColor(mSett.spec_digit_background_color.getColor());
                    else if((Grid.mSpecData[x][y] & ScanWordGrid.SPEC_HIGHLIGHT_CELL) != 0
                            || Grid.mExtendedData[x][y] == '\u0001')
                        cell_paint.setColor(mSett.spec_cell_color.getColor());
                    else
                        cell_paint.setColor(mSett.cell_color.getColor());
                    canvas.drawRect(new RectF(X + bs / 2, Y + bs / 2, X + sqrWith - bs / 2, Y + sqrWith - bs / 2), cell_paint);
                }
                canvas.drawRect(new RectF(X, Y, X + sqrWith, Y + sqrWith), border_paint);
                if (bmp != null && !bmp.isRecycled()) {
                    if (Grid.mExtendedData[x][y] == '\u0001' &&
                            (TileMatrix[x][y] == 7 || isHeaderCell(x, y))) {
                        if (!bmp.isRecycled()) {
                            canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()),
                                    new RectF(X + bs / 2, Y + bs / 2, X + sqrWith - bs / 2, Y + sqrWith - bs / 2),
                                    mPaint);
                        }
                    }
                }
            }
        }

        for (int i = 0; i < _scanWords.size(); ++i)
            if (_scanWords.get(i) != null && _scanWords.get(i).Lines != null &&
                    _scanWords.get(i).HX >= 0 && (_scanWords.get(i).HW > 1 || _scanWords.get(i).HH > 1)) {
                float X = OX + _scanWords.get(i).HX * sqrWith;
                float Y = OY + _scanWords.get(i).HY * sqrWith;
                if((Grid.mSpecData[_scanWords.get(i).HX][_scanWords.get(i).HY] & ScanWordGrid.SPEC_HIGHLIGHT_HEADER) != 0)
                    header_paint.setColor(mSett.spec_header_color.getColor());
                else
                    header_paint.setColor(mSett.header_color.getColor());
                canvas.drawRect(new RectF(X + bs / 2, Y + bs / 2, X + _scanWords.get(i).HW * sqrWith - bs / 2, Y + _scanWords.get(i).HH * sqrWith - bs / 2), header_paint);
            }
        renderDividers(sqrWith, OX, OY, wrapperScale, canvas, border_paint);

        for (int y = 0; y < Rows; ++y) {
            float Y = OY + y * sqrWith;
            for (int x = 0; x < Colls; ++x) {
                float X = OX + x * sqrWith;
                if (Grid.mKeywordChars != null && Grid.mKeywordChars[x] != null && Grid.mKeywordChars[x][y] != null) {
                    canvas.drawRect(new RectF(X + kbsHalf, Y + kbsHalf,
                            X + sqrWith - kbsHalf, Y + sqrWith - kbsHalf), keyword_paint);
                    canvas.drawText("" + Grid.mKeywordChars[x][y],
                            X + sqrWith - kbsHalf - 5 * wrapperScale,
                            Y + sqrWith - kbsHalf - 5 * wrapperScale, font_paint);
                }
            }
        }
    }

    @Override
    public String helpPreviewText() {
        if(_selectedWord == null)
            return null;
        char word[] = _selectedWord.getWord().toCharArray();

        int keys[] = new int[_selectedWord.Data.word.length()];

        String result = "";

        if(_selectedWord.Horizontal)
            for(int i = _selectedWord.X; i < _selectedWord.X + keys.length; ++i)
                keys[i - _selectedWord.X] = Grid.mExtendedData[i][_selectedWord.Y] == '\u0001' ? _keyMatrix[i][_selectedWord.Y] : 0;
        else
            for(int i = _selectedWord.Y; i < _selectedWord.Y + keys.length; ++i)
                keys[i - _selectedWord.Y] = Grid.mExtendedData[_selectedWord.X][i] == '\u0001' ? _keyMatrix[_selectedWord.X][i] : 0;

        for(int i = 0; i < word.length; ++i)
            result += (' ' == word[i] ? keys[i] == 0 ? "*" : keys[i] : word[i] + "") + (i < word.length - 1 ? "," : "");

        return result;
    }

    private void renderLetters(Paint mPaint, Canvas canvas, float OX, float OY, float sqrWith, float scale) {
        mPaint.setColor(mSett.text_color.getColor());
        mPaint.setLinearText(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextScaleX(1f);
        mPaint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float tSize = sqrWith * 0.6f;
        mPaint.setTextSize(tSize);

        for (int y = 0; y < Rows; ++y) {
            for (int x = 0; x < Colls; ++x) {
                char ch = CharMatrix[x][y];
                if (ch != 0) {
                    float Y = OY + y * sqrWith + sqrWith / 2.0f + tSize / 2.0f - 4 * scale;
                    float X = OX + x * sqrWith + sqrWith / 2.0f;
                    canvas.drawText("" + ch, X, Y, mPaint);
                }
            }
        }
    }

    @Override
    public void renderKeyText(Paint mPaint, Canvas canvas, float OX, float OY, float sqrWith, float scale) {
        mPaint.setColor(mSett.header_text_color.getColor());
        mPaint.setLinearText(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float tSize = 16 * scale;
        mPaint.setTextSize(tSize);
        char dig[] = new char[2];

        for (int y = 0; y < Rows; ++y) {
            float Y = OY + y * sqrWith + tSize + scale;
            for (int x = 0; x < Colls; ++x) {
                if (_keyMatrix[x][y] > 0 && (Grid.mKeywordChars == null ||
                        Grid.mKeywordChars[x] == null || Grid.mKeywordChars[x][y] == null)) {
                    if (Grid.mExtendedData[x][y] == '\u0001') {
                        dig[0] = (_keyMatrix[x][y] + "").charAt(0);
                        dig[1] = (_keyMatrix[x][y] + "").length() == 2 ? (_keyMatrix[x][y] + "").charAt(1) : 0;
                        float ww = (int) (OX + x * sqrWith + 9 * scale);

                        canvas.drawText("" + dig[0], ww, Y, mPaint);
                        if(dig[1] > 0)
                            canvas.drawText("" + dig[1], ww + mPaint.measureText("" + dig[0]) +  scale, Y, mPaint);
                    }
                }
            }
        }

        super.renderText(mPaint, canvas, OX, OY, sqrWith, scale);
    }

    @Override
    public void renderArrows(Paint mPaint, Canvas canvas, float OX, float OY, float sqrWith, float scale) {
        if(mSett.no_arrows)
            return;
        Bitmap arrow_bmp = Game.getArrowBitmap(_parent.Magazine, _context);

        for (int y = 0; y < Rows; ++y) {
            float Y = OY + y * sqrWith;
            for (int x = 0; x < Colls; ++x) {
                if (ArrowsMatrix[x][y] != null && Grid.mExtendedData[x][y] != '\u0001') {
                    float X = OX + x * sqrWith;
                    for (Object o : ArrowsMatrix[x][y]) {
                        Arrow arrow = (Arrow) o;
                        if (arrow.align != 0 && (arrow.id == 12 || arrow.id == 5 || arrow.id == 4)) {
                            if (arrow.align == 1) {
                                float offset = sqrWith * 0.25f;
                                canvas.drawBitmap(arrow_bmp,
                                        new Rect(arrow.x, arrow.y, arrow.x + 256, arrow.y + 256),
                                        new RectF(X, Y - offset, X + sqrWith, Y + sqrWith - offset), mPaint);
                            } else if (arrow.align == 2) {
                                float offset_up = sqrWith * 0.25f;
                                float offset_bottom = sqrWith * 0.35f;
                                canvas.drawBitmap(arrow_bmp,
                                        new Rect(arrow.x, arrow.y, arrow.x + 256, arrow.y + 256),
                                        new RectF(X, Y + offset_bottom, X + sqrWith, Y + sqrWith + offset_up), mPaint);
                            }
                        } else
                            canvas.drawBitmap(arrow_bmp,
                                    new Rect(arrow.x, arrow.y, arrow.x + 256, arrow.y + 256),
                                    new RectF(X, Y, X + sqrWith, Y + sqrWith), mPaint);
                    }
                }
            }
        }
    }

    @Override
    public void renderTex(Paint mPaint, Canvas canvas, float OX, float OY, float W, float H, float pageScale, float cropX, float cropY) {
        float inner_scale = Math.min(H / _h, W / _w);
        float sqrWith = 64 * inner_scale;

        mPaint.setAlpha(isDone() ? 75 : 255);
        renderCells(mPaint, canvas, OX, OY, sqrWith, inner_scale);
        renderImages(mPaint, canvas, OX, OY, sqrWith, inner_scale);
        renderKeyText(mPaint, canvas, OX, OY, sqrWith, inner_scale);
        renderArrows(mPaint, canvas, OX, OY, sqrWith, inner_scale);
        renderKeyPanel(mPaint, canvas, pageScale, cropX, cropY, sqrWith);
        renderBorders(sqrWith, OX, OY, inner_scale, canvas);

        mPaint.setAlpha(255);

        if (isDone()) {
            renderLetters(mPaint, canvas, OX, OY, sqrWith, inner_scale);
        }
    }

    @Override
    public void updateKeyCode(char chu, int x, int y) {
        if (Grid.mExtendedData[x][y] != '\u0001')
            return;
        int id = _keyMatrix[x][y];
        boolean changed = _keyLinks.get(id) != chu;
        _keyLinks.put(id, chu);

        for(int ix = 0; ix < Colls; ++ix)
            for(int iy = 0; iy < Rows; ++iy)
                if(_keyMatrix[ix][iy] == id && CharMatrix[ix][iy] != 0
                        && Grid.mExtendedData[ix][iy] == '\u0001')
                    CharMatrix[ix][iy] = chu;

        if(changed)
            _parent.reloadTexture();
    }
}
