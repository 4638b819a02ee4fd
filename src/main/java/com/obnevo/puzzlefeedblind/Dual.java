/*
 * Runs a crossword-style grid where each editable cell holds a small stack of candidate
 * characters, and a tap cycles that cell's letter through its stack. The constructor builds
 * per-cell arrays and loads the grid. It wraps each scan record as a ScanItem, then splits each
 * item's first line into equal slices and places them on consecutive cells along the word. On
 * touch, a release near its press point is turned into unscaled grid units and passed to doClick,
 * which updates CharMatrix and calls setCheckFixed; that handles solved words and, once every item
 * is fixed, finishes the puzzle and posts the score. draw shows the cursor, fixed tiles and
 * letters through GL, while renderTex paints cells, images, arrows and candidate characters on a
 * Canvas, adding the letters once the puzzle is done.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;

public class Dual extends CrosswordBase {
    public int _prevCursorY = 0;
    public int _prevCursorX = 0;
    /**
     * Position of each cell's current letter within its CharStackMatrix stack; -1 means not yet
     * located, so doClick first searches the stack for the letter already shown.
     */
    public int[][] CharIndexOfMatrix;

    private boolean _press;
    private int _selectedCode;
    /**
     * Press position and scale recorded on ACTION_DOWN, so ACTION_UP counts as a tap only if the
     * finger moved under 20 pixels and no zoom happened in between.
     */
    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;

    public Dual(AngleSurfaceView surface, Context ctx, PageScreen parent, PageObjectElement elem) {
        super(surface, ctx, parent, elem, true);
        ArrowsMatrix = new ArrayList[Colls][Rows];
        CharStackMatrix = new char[Colls][Rows][];
        CharIndexOfMatrix = new int[Colls][Rows];

        for (int x = 0; x < Colls; x++)
            for (int y = 0; y < Rows; y++) {
                ArrowsMatrix[x][y] = new ArrayList<>();
                // Every tile starts as type 1, a type that doClick refuses to cycle and
                // renderCells fills with the hole colour.
                TileMatrix[x][y] = 1;
                CharIndexOfMatrix[x][y] = -1;
            }

        Load();

        int num = 0;
        for (ScanWordContainer d : Grid.mScanData) {
            // A null record returns from the constructor at once, so readInitData, the candidate
            // stacks and recalcFinishedWords are not run.
            if (d == null) {
                Log.e(Game.TAG, "Invalid container record. ");
                return;
            }
            _scanWords.add(new ScanItem(d, this, num++));
        }

        readInitData();

        for (ScanItem item : _scanWords) {
            String message = null;

            if (item.Lines != null && item.Lines.length > 0) {
                message = item.Lines[0];
            }

            int wlen = item.Data.word.length();
            if (message != null && !message.equals("")) {
                message = message.toUpperCase();
                int num1 = item.X;
                int num2 = item.Y;
                // Integer division gives the characters per cell; for example a 3-letter word with
                // the line "ABCDEF" gives sz 2, and the cells receive "AB", "CD" and "EF".
                // Characters beyond wlen * sz are not placed.
                int sz = message.length() / wlen;
                for (int i = 0; i < wlen; i++) {
                    CharStackMatrix[num1][num2] = new char[sz];

                    for (int k = 0; k < sz; k++) {
                        CharStackMatrix[num1][num2][k] = message.charAt(i * sz + k);
                    }

                    // Steps from the item's start cell to the right for horizontal items,
                    // otherwise downward.
                    if (item.Horizontal)
                        num1++;
                    else
                        num2++;
                }
            }
        }

        recalcFinishedWords();
    }

    /**
     * Takes coordinates in unscaled grid units of 64 per cell, so (130, 70) selects cell (2, 1)
     * after clamping into the grid. If the cell lies inside any item's iC by iR area, the cursor
     * jumps to that item's start cell, and the last matching item wins. Returns true only when a
     * letter was cycled.
     */
    private boolean doClick(int column, int row) {
        if ((TileMatrix != null) && (ArrowsMatrix != null)) {
            _prevCursorX = CursorX;
            _prevCursorY = CursorY;
            CursorX = (int) ((float) column / 64);
            CursorY = (int) ((float) row / 64);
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

            for (ScanItem item : _scanWords) {
                ScanWordContainer data = item.Data;
                if (data.iC > 0 && CursorX >= data.iX && CursorX < data.iX + data.iC && CursorY >= data.iY && CursorY < data.iY + data.iR) {
                    _selectedWord = item;
                    CursorX = item.X;
                    CursorY = item.Y;
                }
            }

            // Only cells that are not type 1 or 3, not fixed, and have a non-empty stack can be
            // cycled; any other tap restores the previous cursor position and returns false.
            if ((TileMatrix[CursorX][CursorY] != 1) && (TileMatrix[CursorX][CursorY] != 3) && TileMatrixFixed[CursorX][CursorY] != 1
                    && CharStackMatrix[CursorX][CursorY] != null && CharStackMatrix[CursorX][CursorY].length > 0) {
                char[] stack = CharStackMatrix[CursorX][CursorY];
                char charr = CharMatrix[CursorX][CursorY];
                // On the first tap the index is set to the current letter's position; if the
                // letter is absent the search ends at stack.length, and the increment below wraps
                // it to 0. With stack "AB": an empty cell goes 2, 3, then wraps to 0 and shows
                // 'A'; a cell showing 'A' goes 0, then 1 and shows 'B'.
                if (CharIndexOfMatrix[CursorX][CursorY] == -1) {
                    CharIndexOfMatrix[CursorX][CursorY] = 0;
                    int len = stack.length;
                    for (int i = 0; i < len; i++) {
                        if (stack[i] == charr)
                            break;
                        CharIndexOfMatrix[CursorX][CursorY]++;
                    }
                }

                CharIndexOfMatrix[CursorX][CursorY]++;

                if (CharIndexOfMatrix[CursorX][CursorY] >= stack.length) {
                    CharIndexOfMatrix[CursorX][CursorY] = 0;
                }

                CharMatrix[CursorX][CursorY] = stack[CharIndexOfMatrix[CursorX][CursorY]];
                changed();
                // Re-checks the words through this cell so that solved items and a finished puzzle
                // are handled right after the change.
                setCheckFixed(CursorX, CursorY);
                return true;
            } else {
                CursorX = _prevCursorX;
                CursorY = _prevCursorY;
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Draws each non-zero CharMatrix letter centred in its cell at 0.6 of the tile size, with the
     * baseline half a text height below the cell centre, raised by 4 scaled units.
     */
    private void renderLetters(Paint paint, Canvas canvas, float x, float y, float _wTile, float scale) {
        paint.setColor(mSett.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1.0f);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        paint.setTextSize(0.6f * _wTile);
        float textSize = 0.6f * _wTile;

        for (int j = 0; j < Rows; j++)
            for (int i = 0; i < Colls; i++) {
                char c = CharMatrix[i][j];
                if (c != 0) {
                    float cY = y + ((j * _wTile) + _wTile / 2) + textSize / 2 - 4 * scale;
                    float cX = i * _wTile + _wTile / 2 + x;
                    canvas.drawText("" + c, cX, cY, paint);
                }
            }
    }

    @Override
    public void draw(GL10 gl) {
        // A finished puzzle draws nothing here, the base class's draw included, because the Canvas
        // path shows its letters instead.
        if (isDone())
            return;

        ElementColor col;
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++) {
                // Screen position is the element offset plus the cell index times 64 times the
                // scale.
                float xx = _dx + x * _scale * 64;
                float yy = _dy + y * _scale * 64;
                if (TileMatrixFixed[x][y] > 0) {
                    col = mSett.fixed_color;
                    gl.glColor4f(col.fr, col.fg, col.fb, col.fa);
                    G.draw(gl, _cursor, xx, yy, _scale * 64, _scale * 64);
                }
            }

        if (focused) {
            col = mSett.select_color;
            // The selection tint is drawn at half alpha while a finger is pressed.
            gl.glColor4f(col.fr, col.fg, col.fb, _press ? col.fa / 2 : col.fa);
            G.draw(gl, _cursor, _dx + CursorX * 64 * _scale, _dy + CursorY * 64 * _scale, 64 * _scale, 64 * _scale);
        }

        // The small font is chosen whenever a tile is rendered under 64 pixels, that is, when
        // _scale is below 1.
        AngleFont font = 64 * _scale < 64 ? Game.crossFontSmall : Game.crossFont;
        G.bindTexture(font.mTexture, gl, 4354);

        gl.glColor4f(1, 1, 1, 1);
        // GL_ONE, GL_ONE_MINUS_SRC_ALPHA
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        col = mSett.text_color;

        gl.glColor4f(col.fr, col.fg, col.fb, col.fa);

        float wTile = 64 * _scale;
        float _htxt = 0.7f * wTile;

        for (int y = 0; y < Rows; y++)
            for (int x = 0; x < Colls; x++) {
                char c = CharMatrix[x][y];
                if (c != 0) {
                    float yy = _dy + y * wTile;
                    float xx = _dx + x * wTile;
                    yy = yy + 12 * _scale;
                    // Glyph width is normalised to a 64-unit line height, then scaled by 0.7 of
                    // _scale to match the glyph height of 0.7 tiles, and centred in the tile. At
                    // _scale 1, a width of 32 with mHeight 64 gives 22.4, placed 20.8 from the
                    // cell's left edge.
                    float realTxtWidth = font.charWidth(c) * 64 / font.mHeight;
                    realTxtWidth *= _scale * 0.7f;
                    xx = xx + wTile / 2 - realTxtWidth / 2;
                    font.charTextureInt(c, mTextureIV);
                    G.draw(gl, mTextureIV, xx, yy, realTxtWidth, _htxt);
                }
            }

        // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        // Blending is set back to source-alpha mode before the base class draws.
        super.draw(gl);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone())
            return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                _press = false;
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    // Converts the screen point to unscaled grid units; doClick then divides by 64
                    // to get the cell.
                    int curX = (int) ((event.getX() - _dx) / _scale);
                    int curY = (int) ((event.getY() - _dy) / _scale);
                    // Coordinates must be strictly positive and below _w and _h; a tap outside
                    // drops focus, and the method then returns false.
                    if ((curX > 0) && (curX < _w) && (curY > 0) && (curY < _h)) {
                        _parent.focus(this);
                        return doClick(curX, curY);
                    } else
                        focused = false;
                }
                break;
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                _press = true;
        }

        return false;
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float w, float h, float pageScale, float cropX, float cropY) {
        // The smaller ratio keeps the whole grid inside w by h; for example, with _w 640 and _h
        // 320 drawn into 320 by 320, the scale is 0.5 and cells are 32 pixels.
        float scale = Math.min(h / _h, w / _w);
        float cellSize = scale * 64;
        // A finished puzzle paints cells, images, arrows and clues at alpha 75, then its letters
        // at full alpha on top.
        if (isDone())
            paint.setAlpha(75);
        else
            paint.setAlpha(255);
        renderCells(paint, canvas, x, y, cellSize, scale);
        renderImages(paint, canvas, x, y, cellSize, scale);

        renderArrows(paint, canvas, x, y, cellSize, scale);
        renderText(paint, canvas, x, y, cellSize, scale);
        paint.setAlpha(255);

        if (isDone())
            renderLetters(paint, canvas, x, y, cellSize, scale);
    }

    /**
     * Works in two passes: the first fills each tile by type and strokes its thin border, and the
     * second strokes thick walls on edges that face the grid boundary or a type 6 tile.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float _wTile, float scale) {
        Paint borderPaint = new Paint();//Properties of borders will be here
        borderPaint.setColor(mSett.cell_border_color.getColor());
        // Grid lines are floored and wall strokes ceiled to whole pixels, each at least 1.
        float borderSize = (float) Math.floor(mSett.grid_stroke_size * scale);
        if (borderSize < 1) borderSize = 1;
        borderPaint.setStrokeWidth(borderSize);
        borderPaint.setStyle(Paint.Style.STROKE);
        Paint p2 = new Paint();

        p2.setColor(mSett.cell_color.getColor());
        //Properties of fill will be here
        p2.setStyle(Paint.Style.FILL);
        Paint p1 = new Paint();
        p1.setColor(mSett.hole_color.getColor());//color of hole

        //Properties of walls will be here
        Paint bigPaint = new Paint();
        bigPaint.setStyle(Paint.Style.STROKE);
        bigPaint.setColor(mSett.border_color.getColor());//color of walls
        float bsize = (float) Math.ceil(mSett.border_stroke_size * scale);
        if (bsize < 1) bsize = 1;
        bigPaint.setStrokeWidth(bsize);//width of walls

        Bitmap img = null;

        // The header bitmap is read once per call and drawn on every tile of type 1, 3, 10 or 30.
        if (mSett.header_image != null) {//bitmap is here
            String fileName = DBUtil.DataPath + _parent.Magazine.id + "/" + mSett.header_image;
            img = DBUtil.readMemoryFriendlyBitmap(fileName, true);
        }

        for (int j = 0; j < Rows; j++) {
            float yT = y + j * _wTile;
            for (int i = 0; i < Colls; i++) {
                float xT = x + i * _wTile;

                // Types 1 and 3 fill with the hole colour and set a multiply filter in the header
                // colour, which tints the header bitmap drawn below. Types 10 and 30 fill with the
                // hole colour and add a line across the middle. Types 5 and 6 skip fill, border
                // and bitmap entirely.
                switch (TileMatrix[i][j]) {
                    case 1:
                        paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(mSett.header_color.r, mSett.header_color.g, mSett.header_color.b), PorterDuff.Mode.MULTIPLY));
                        canvas.drawRect(new RectF(xT + borderSize / 2, yT + borderSize / 2, xT + _wTile - borderSize / 2, yT + _wTile - borderSize / 2), p1);
                        break;
                    case 3:
                        paint.setColorFilter(new PorterDuffColorFilter(Color.rgb(mSett.header_color.r, mSett.header_color.g, mSett.header_color.b), PorterDuff.Mode.MULTIPLY));
                        canvas.drawRect(new RectF(xT + borderSize / 2, yT + borderSize / 2, xT + _wTile - borderSize / 2, yT + _wTile - borderSize / 2), p1);
                        break;
                    case 10:
                    case 30:
                        canvas.drawRect(new RectF(xT + borderSize / 2, yT + borderSize / 2, xT + _wTile - borderSize / 2, yT + _wTile - borderSize / 2), p1);
                        float mThick = borderSize / 2;
                        float mY = yT + mThick + _wTile / 2;
                        float mFromX = xT + mThick;
                        float mToX = xT + _wTile - mThick;
                        float mFromY = mY;
                        float mToY = mY;
                        canvas.drawLine(mFromX, mFromY, mToX, mToY, borderPaint);
                        break;
                    case 5:
                    case 6:
                        // these tiles are not drawn at all
                        continue;
                }

                if ((TileMatrix[i][j] != 1) && (TileMatrix[i][j] != 3) && (TileMatrix[i][j] != 10) && (TileMatrix[i][j] != 30)) {
                    canvas.drawRect(new RectF(xT + borderSize / 2, yT + borderSize / 2, xT + _wTile - borderSize / 2, yT + _wTile - borderSize / 2), p2);
                }

                canvas.drawRect(new RectF(xT, yT, xT + _wTile, yT + _wTile), borderPaint);
                if (img != null && !img.isRecycled() && (TileMatrix[i][j] == 1 || TileMatrix[i][j] == 3 || TileMatrix[i][j] == 10 || TileMatrix[i][j] == 30))
                    canvas.drawBitmap(img, new Rect(0, 0, img.getWidth(), img.getHeight()), new RectF(xT + borderSize / 2, yT + borderSize / 2, xT + _wTile - borderSize / 2, yT + _wTile - borderSize / 2), paint);

                // Clears the filter so the header tint doesn't carry over to other tiles or to
                // later drawing with this paint.
                paint.setColorFilter(null);
            }
        }


        for (int j = 0; j < Rows; j++) {
            float yT = y + j * _wTile;
            for (int i = 0; i < Colls; i++) {
                float xT = x + i * _wTile;

                // Zero-width or zero-height rectangles stroked with bigPaint produce the wall
                // lines.
                if (TileMatrix[i][j] != 6) {
                    if (i == 0 || TileMatrix[i - 1][j] == 6)
                        canvas.drawRect(new RectF(xT, yT, xT, yT + _wTile), bigPaint);
                    if (i == Colls - 1 || TileMatrix[i + 1][j] == 6)
                        canvas.drawRect(new RectF(xT + _wTile, yT, xT + _wTile, yT + _wTile), bigPaint);
                    if (j == 0 || TileMatrix[i][j - 1] == 6)
                        canvas.drawRect(new RectF(xT, yT, xT + _wTile, yT), bigPaint);
                    if (j == Rows - 1 || TileMatrix[i][j + 1] == 6)
                        canvas.drawRect(new RectF(xT, yT + _wTile, xT + _wTile, yT + _wTile), bigPaint);
                }
            }
        }
    }

    /**
     * Each item with an image covers its iC by iR block of tiles. On every call the bitmap is read
     * from disk, drawn and recycled; a failure is reported and that image is skipped.
     */
    private void renderImages(Paint paint, Canvas canvas, float x, float y, float _wTile, float scale) {
        for (ScanItem d : _scanWords) {
            if (d.ImagePath == null) continue;

            ScanWordContainer data = d.Data;
            float w = _wTile * data.iC;
            float h = _wTile * data.iR;
            float yy = y + data.iY * _wTile;
            float xx = x + data.iX * _wTile;
            try {
                Bitmap bm = DBUtil.readMemoryFriendlyBitmap(d.ImagePath);
                canvas.drawBitmap(bm, new Rect(0, 0, bm.getWidth(), bm.getHeight()), new RectF(xx, yy, xx + w, yy + h), paint);
                bm.recycle();
            } catch (Exception ex) {
                DBUtil.postError(ex, "Can't load image");
            }

        }
    }

    /**
     * Candidate characters for each cell, filled in the constructor; cells that no item's line
     * passes through stay null.
     */
    public char[][][] CharStackMatrix;

    @Override
    public void renderText(Paint paint, Canvas canvas, float x, float y, float _wTile, float scale) {
        paint.setColor(mSett.header_text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float tSize = 20 * scale;
        paint.setTextSize(tSize);

        for (int j = 0; j < Rows; j++) {
            float yT = y + j * _wTile + _wTile - tSize / 4;
            float yD = y + j * _wTile + tSize;
            float yy = 0;
            float xD = 0;
            float xT = 0;
            for (int i = 0; i < Colls; i++) {
                char[] stack = CharStackMatrix[i][j];
                if (stack != null) {
                    // Right column is three quarters across the tile plus 0.2 of the text size,
                    // left column is one quarter across minus 0.2 of it, both truncated to whole
                    // pixels. With a 64-pixel tile at scale 1, the text size is 20, so x offsets
                    // are 52 and 12 and y offsets are 20 and 59.
                    xT = x + i * _wTile + _wTile / 2 + _wTile / 2 / 2 + tSize * 0.2f;
                    xT = (int) xT;
                    xD = x + i * _wTile + _wTile / 2 / 2 - tSize * 0.2f;
                    xD = (int) xD;
                    float xx = 0;
                    for (int k = 0; k < stack.length; k++) {
                        if (stack.length == 2) {
                            yy = k == 0 ? yD : yT;
                            xx = k == 0 ? xD : xT;
                        } else if (stack.length == 3) {
                            yy = k > 1 ? yT : yD;
                            xx = k < 1 ? xD : xT;
                        } else if (stack.length == 4) {
                            yy = k > 1 ? yT : yD;
                            xx = k == 0 || k == 3 ? xD : xT;
                        }
                        canvas.drawText("" + stack[k], xx, yy, paint);
                    }
                }
            }
        }
    }

    @Override
    public void setCheckFixed(int x, int y) {

        findWords(x, y);

        for (ScanItem item : _scanWords) {
            if (item != null) {
                if (!item.IsFixed && item.checkFinished()) {
                    if (Settings.SCAN_VIBRO_ON_CORRECT) {
                        Game.mVibrator.vibrate(100);
                    }

                    if (Settings.PLAY_SOUND_ON_CORRECT) {
                        _parent._parent_feed.playPool(AngleUI.sound_correct);
                    }

                    _parent.reloadTexture();
                }
            }
        }

        boolean flag = true;
        for (ScanItem item : _scanWords) {
            if (!item.IsFixed) {
                flag = false;
            }
        }

        if (flag && !isDone()) {
            setDone(true);
            changed();
            focused = false;
            mSett.setTransparent();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }

    @Override
    public void step(float step) {
        // Only delegates to the base class.
        super.step(step);
    }
}
