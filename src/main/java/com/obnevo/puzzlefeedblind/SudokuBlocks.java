/*
 * Runs a drag-and-drop block puzzle on a page. Pieces wait in a tray and are dropped onto outlined
 * answer slots on a grid. The puzzle is solved once every slot holds a piece and no character
 * repeats in a row, column or board region. The constructor loads pieces, slots and board cells
 * through FormatReader, locks pre-placed pieces, restores saved progress and checks for a win.
 * renderTex paints the static board into the page bitmap and builds a texture atlas with one cell
 * per piece. updatePageState turns grid units into screen rectangles, draw blits each piece from
 * the atlas, and onTouchEvent moves pieces by dragging or by tap-select-then-tap, calling onChange
 * after each placement. Which piece sits in which slot is kept twice, in each slot's captured
 * field and in each piece's gridId, and the touch code updates both together.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleTexture;
import com.obnevo.puzzlefeedblind.angle.AngleTextureEngine;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.SudokuBlocksElement;
import com.obnevo.puzzlefeedblind.util.Quartet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class SudokuBlocks extends PageObject {
    private final SudokuBlocksShape[] _shapes;
    /**
     * Each entry holds a shape id followed by a grid x and y. The constructor matches that x and y
     * against slot positions to pre-place and lock the piece.
     */
    private final int[][] _openShapes;
    /**
     * Board cells indexed as [x][y]. Each cell carries a region number and a character, used by
     * the win check, the region borders and the board text.
     */
    private final SudokuBlocksItem[][] _matrix;
    private final int _colls;
    private final int _rows;
    private final SudokuBlocksElement _settings;
    private final float _w;
    private final float _h;
    /**
     * Target slots on the board. A slot's captured field names the piece currently placed in it,
     * or null when the slot is empty.
     */
    private final SudokuBlocksShape[] _answerShapes;
    private final AngleSurfaceView _view;
    private final Context _context;
    /**
     * Base edge of one grid cell in unscaled units. Every on-screen and bitmap size is this value
     * multiplied by a scale factor.
     */
    private final float _tileSize = 64;

    /**
     * Piece chosen by a short tap. It blinks until the next tap either places it in a slot or
     * sends it back to the tray.
     */
    private SudokuBlocksShape _selectedShape;
    /**
     * Piece under the finger during the current gesture. The layout pass skips it, so its position
     * follows the finger instead of its slot or tray spot.
     */
    private SudokuBlocksShape _movedShape;

    /**
     * Time of the last ACTION_DOWN, used to measure drag speed in milliseconds.
     */
    private long _startTouchTime;

    /**
     * Set once a fast horizontal drag has been handed to the page as a touch-down, so that
     * hand-over happens only once per gesture.
     */
    private boolean _hasDown;

    /**
     * Largest piece width and height in cells. Every piece gets an atlas cell and a draw rectangle
     * of this size, so one frame size fits any piece.
     */
    private int _maxW;
    private int _maxH;
    private SudokuBlocksTexture _tex;
    /**
     * Finger position minus the dragged piece's top-left at touch-down, so the piece keeps its
     * grab point while it moves.
     */
    private PointF _taskOffset = new PointF();
    /**
     * True during the first half of each second after selection; the selected piece is then tinted
     * with the blink colour.
     */
    private boolean _selectedShapeIsBlack;
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Start of the blink cycle, set when a piece becomes selected.
     */
    private long _selectedShapeStart = -1;

    /**
     * Screen pixels per unscaled unit, chosen so the board fits inside the element box.
     * updatePageState refreshes it.
     */
    private float _scale;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;
    /**
     * Screen origin of the tray where unplaced pieces sit, derived from the settings' task_x and
     * task_y.
     */
    private float _taskDx;
    private float _taskDy;
    /**
     * Scale captured at touch-down. If the scale differs at touch-up the gesture was a zoom, so it
     * is not treated as a tap.
     */
    private float _mscale;
    /**
     * Number of move events handled as a drag since touch-down. Only during the first three can
     * the gesture still turn into a page swipe.
     */
    private int my_handle_tries;

    public SudokuBlocks(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement settings) {
        super(parent, settings, true, context);
        _settings = (SudokuBlocksElement)settings;
        _view = view;
        _context = context;

        // The reader returns pieces, pre-placed entries, board cells and slots in fields A to D,
        // and the casts below depend on that order.
        Quartet data = FormatReader.readSudokuBlocks(_parent.Magazine.id, settings.src);
        _shapes = (SudokuBlocksShape[]) data.A;
        _openShapes = (int[][]) data.B;
        _matrix = (SudokuBlocksItem[][]) data.C;
        _answerShapes = (SudokuBlocksShape[]) data.D;

        // Board size in cells gives _w and _h, the unscaled size used to fit the board into its
        // area. An empty matrix throws here at _matrix[0].
        _colls = _matrix[0].length;
        _rows = _matrix.length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;

        // Both maxima start at zero and grow over all pieces, so the atlas cell is as large as the
        // widest and the tallest piece.
        _maxW = 0;
        _maxH = 0;
        for (SudokuBlocksShape shape : _shapes) {
            _maxW = Math.max(_maxW, shape.w);
            _maxH = Math.max(_maxH, shape.h);

            // For each pre-placed entry naming this piece, the slot at the entry's x and y takes
            // the piece. The piece is then locked so a touch can no longer pick it up.
            for (int[] os : _openShapes) {
                if (os[0] == shape.shapeId) {
                    for (SudokuBlocksShape as : _answerShapes) {
                        if (as.x == os[1] && as.y == os[2]) {
                            shape.gridId = as.shapeId;
                            shape.isLocked = true;
                            as.captured = shape;
                        }
                    }
                }
            }
        }

        // Load runs after pre-placing, so saved slot contents are applied on top of it. checkWin
        // then marks an already complete board as done without waiting for a touch.
        Load();
        checkWin();
    }

    /**
     * Returns the total overlap area, in screen pixels, between the tiles of two shapes. Each
     * shape's tiles are laid out relative to its smallest item x and y, starting at its pos
     * top-left, with the scaled tile size.
     */
    private float GetIntesectSq(SudokuBlocksShape shape1, SudokuBlocksShape shape2) {
        int minx1 = 9999;
        int miny1 = 9999;
        for (SudokuBlocksShapeItem item : shape1.items) {
            minx1 = Math.min(minx1, item.x);
            miny1 = Math.min(miny1, item.y);
        }

        int minx2 = 9999;
        int miny2 = 9999;
        for (SudokuBlocksShapeItem item : shape2.items) {
            minx2 = Math.min(minx2, item.x);
            miny2 = Math.min(miny2, item.y);
        }

        float tileSize = _tileSize * _scale;

        RectF[] re1 = new RectF[shape1.items.size()];
        for (int i = 0; i < shape1.items.size(); i++) {
            SudokuBlocksShapeItem item = shape1.items.get(i);
            float ex = (item.x - minx1) * tileSize + shape1.pos.left;
            float ey = (item.y - miny1) * tileSize + shape1.pos.top;

            re1[i] = new RectF(ex, ey,
                    ex + tileSize,
                    ey + tileSize
            );
        }

        RectF[] re2 = new RectF[shape2.items.size()];
        for (int i = 0; i < shape2.items.size(); i++) {
            SudokuBlocksShapeItem item = shape2.items.get(i);
            float ex = (item.x - minx2) * tileSize + shape2.pos.left;
            float ey = (item.y - miny2) * tileSize + shape2.pos.top;

            re2[i] = new RectF(ex, ey,
                    ex + tileSize,
                    ey + tileSize
            );
        }

        // For a tile pair, x1 ends up as the smaller right edge and x2 as the larger left edge,
        // and y1, y2 likewise. When both differences are negative the tiles overlap, and the
        // product of the two negatives is the positive overlap area. Example: tiles spanning 0..32
        // and 16..48 on both axes give x1 32 and x2 16, so (-16)*(-16) adds 256. Separate tiles at
        // 0..32 and 40..72 give x2 40 above x1 32 and add nothing.
        float sq = 0;
        for (int i1 = 0; i1 < re1.length; i1++) {
            for (int i2 = 0; i2 < re2.length; i2++) {

                float x1 = Math.max(Math.min(re1[i1].left, re2[i2].left), Math.min(re1[i1].right, re2[i2].right));
                float x2 = Math.min(Math.max(re1[i1].left, re2[i2].left), Math.max(re1[i1].right, re2[i2].right));
                float y1 = Math.max(Math.min(re1[i1].top, re2[i2].top), Math.min(re1[i1].bottom, re2[i2].bottom));
                float y2 = Math.min(Math.max(re1[i1].top, re2[i2].top), Math.max(re1[i1].bottom, re2[i2].bottom));

                float s = (x2 - x1) * (y2 - y1);
                if (x2 < x1 && y2 < y1) {
                    sq += s;
                }
            }
        }


        return sq;
    }

    private void checkWin() {
        // Cells that no piece covers keep the char default '\0', which the scan below treats as an
        // unfinished board.
        char[][] taskResult = new char[_rows][_colls];
        // Any empty slot ends the check at once, without a win.
        for (SudokuBlocksShape shape : _answerShapes)
            if (shape.captured == null)
                return;

            else {
                // Each item lands at the slot's x and y plus its offset from the piece's smallest
                // item. Example: items at (4,1) and (5,1) in a slot at (0,2) fill (0,2) and (1,2).
                int minx = 9999;
                int miny = 9999;
                for (SudokuBlocksShapeItem item : shape.captured.items) {
                    minx = Math.min(minx, item.x);
                    miny = Math.min(miny, item.y);
                }

                for (int i = 0; i < shape.captured.items.size(); i++) {
                    SudokuBlocksShapeItem item  = shape.captured.items.get(i);
                    int ex = item.x - minx;
                    int ey = item.y - miny;

                    taskResult[shape.x + ex][shape.y + ey] = item.c;
                }

            }

        // Every cell must be filled, and its character must differ from every other cell in its
        // row, its column and its board region. The first conflict returns without marking a win.
        for (int y = 0; y < _rows; y++) {
            for (int x = 0; x < _colls; x++) {
                if (taskResult[x][y] == '\0')
                    return;

                for (int x1 = 0; x1 < _colls; x1++) {
                    if (taskResult[x1][y] == taskResult[x][y] && x1 != x)
                        return;
                }

                for (int y1 = 0; y1 < _rows; y1++) {
                    if (taskResult[x][y1] == taskResult[x][y] && y1 != y)
                        return;
                }

                for (int y1 = 0; y1 < _rows; y1++) {
                    for (int x1 = 0; x1 < _colls; x1++) {
                        if (_matrix[x1][y1].region == _matrix[x][y].region) {
                            if (taskResult[x1][y1] == taskResult[x][y] && (x != x1 || y != y1)) {
                                return;
                            }
                        }
                    }
                }
            }
        }


        // isDone guards this block, so the score is posted and the page texture reloaded only on
        // the first solve.
        if (!isDone()) {
            setDone(true);
            _settings.setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
            _parent.reloadTexture();
        }
    }

    /**
     * Frees the atlas through the view's texture engine and clears the field, so the next
     * renderTex builds a new atlas.
     */
    private void cleanTextures() {
        if (_tex != null) {
            _view.getTextureEngine().deleteTexture(_tex);
            _tex = null;
        }
    }

    /**
     * With onlyMovedShapes false it draws every piece except the one being dragged. With true it
     * draws only the dragged piece, so calling both in that order keeps the dragged piece on top.
     * Nothing is drawn while the atlas does not exist.
     */
    private void drawShapes(GL10 gl, boolean onlyMovedShapes) {
        for (SudokuBlocksShape shape : _shapes) {
            if (_tex != null && (_movedShape == shape || !onlyMovedShapes))
            {
                if (_movedShape == shape && !onlyMovedShapes)
                    continue;

                // Each piece is drawn as a full atlas cell from its glCrop, at the rectangle set
                // by updatePageState.
                G.draw(gl, shape.glCrop, shape.drawX, shape.drawY, shape.drawW, shape.drawH);
            }
        }
    }

    /**
     * Hit test against the shape's own tiles rather than its bounding box, so a press in the empty
     * corner of an L-shaped piece misses it. Slots use the same test, since they carry pos and
     * items too.
     */
    private boolean inShape(SudokuBlocksShape shape, float x, float y) {
        int minx = 9999;
        int miny = 9999;
        for (SudokuBlocksShapeItem item : shape.items) {
            minx = Math.min(minx, item.x);
            miny = Math.min(miny, item.y);
        }

        float tileSize = _tileSize * _scale;
        for (SudokuBlocksShapeItem item : shape.items) {

            float ex = (item.x - minx) * tileSize + shape.pos.left;
            float ey = (item.y - miny) * tileSize + shape.pos.top;

            RectF re = new RectF(ex, ey,
                    ex + tileSize,
                    ey + tileSize
            );

            if (re.contains(x, y))
                return true;
        }

        return false;
    }

    /**
     * Paints the static board into the page canvas at startX, startY with cell size ts: cell
     * fills, thin grid lines, thick region borders, and the inset outlines of the answer slots.
     */
    private void renderCells(Paint paint, Canvas canvas, float startX, float startY, float ts, float windowResizeIndex) {
        Paint linePaint = new Paint();
        int gridColor = _settings.cell_border_color.getColor();
        linePaint.setColor(gridColor);
        // Line widths scale with windowResizeIndex and never drop below one pixel. The grid width
        // rounds down, while the border and outline widths round up.
        float strokeSize = (float)Math.floor(_settings.grid_stroke_size * windowResizeIndex);
        if (strokeSize < 1)
            strokeSize = 1;
        linePaint.setStrokeWidth(strokeSize);
        linePaint.setStyle(Paint.Style.STROKE);

        Paint cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        Paint broderPaint = new Paint();
        broderPaint.setStyle(Paint.Style.STROKE);

        int broderColor = _settings.border_color.getColor();
        broderPaint.setColor(broderColor);

        float borderStrokeSize = (float)Math.ceil(_settings.border_stroke_size * windowResizeIndex);
        if (borderStrokeSize < 1)
            borderStrokeSize = 1;
        float halfBS = borderStrokeSize / 2;
        broderPaint.setStrokeWidth(borderStrokeSize);

        // Each fill is inset by half the grid stroke on every side, so it stops where the inner
        // half of the grid line drawn next begins.
        for (int y = 0; y < _rows; y++) {
            float drawY = y * ts;
            drawY += startY;
            for (int x = 0; x < _colls; x++) {
                float drawX = x * ts;
                drawX += startX;
                cellPaint.setColor(_settings.cell_color.getColor());
                canvas.drawRect(new RectF(drawX + strokeSize / 2, drawY + strokeSize / 2, drawX + ts - strokeSize / 2, drawY + ts - strokeSize / 2), cellPaint);
            }
        }

        for (int y = 0; y < _rows; y++) {
            float drawY = y * ts;
            drawY += startY;
            for (int x = 0; x < _colls; x++) {
                float drawX = x * ts;
                drawX += startX;
                RectF cellSquare = new RectF(drawX, drawY, drawX + ts, drawY + ts);
                canvas.drawRect(cellSquare, linePaint);
            }
        }

        // A thick border is drawn under a cell when the cell below lies in another region, and to
        // its right when the right neighbour does. The outside of the board is bordered too. Each
        // border is stretched by half its width at both ends, so crossing borders meet in solid
        // corners.
        for (int y = 0; y < _rows; y++) {
            float drawY = y * ts;
            drawY += startY;
            for (int x = 0; x < _colls; x++) {
                float drawX = x * ts;
                drawX += startX;

                RectF cellSquare = new RectF(drawX, drawY, drawX + ts, drawY + ts);

                if (y + 1 < _rows && _matrix[x][y].region != _matrix[x][y + 1].region)
                    canvas.drawLine(
                            cellSquare.left - halfBS, cellSquare.bottom,
                            cellSquare.right + halfBS, cellSquare.bottom ,
                            broderPaint);

                if (x + 1 < _colls && _matrix[x][y].region != _matrix[x + 1][y].region)
                    canvas.drawLine(
                            cellSquare.right, cellSquare.top - halfBS,
                            cellSquare.right, cellSquare.bottom + halfBS,
                            broderPaint);

                if (y == 0) {
                    canvas.drawLine(
                            cellSquare.left - halfBS, cellSquare.top,
                            cellSquare.right + halfBS, cellSquare.top,
                            broderPaint);
                }

                if (y == _rows - 1) {
                    canvas.drawLine(
                            cellSquare.left - halfBS, cellSquare.bottom,
                            cellSquare.right + halfBS, cellSquare.bottom,
                            broderPaint);
                }

                if (x == 0) {
                    canvas.drawLine(
                            cellSquare.left, cellSquare.top - halfBS,
                            cellSquare.left, cellSquare.bottom + halfBS,
                            broderPaint);
                }

                if (x == _colls - 1) {
                    canvas.drawLine(
                            cellSquare.right, cellSquare.top - halfBS,
                            cellSquare.right, cellSquare.bottom + halfBS,
                            broderPaint);
                }
            }
        }

        Paint linePaint2 = new Paint();
        linePaint2.setStyle(Paint.Style.STROKE);
        int gridColor2 = _settings.shape_answer_line_color.getColor();
        linePaint2.setColor(gridColor2);
        float strokeSize2 = (float)Math.ceil(_settings.shape_answer_stroke_size * windowResizeIndex);
        if (strokeSize2 < 1)
            strokeSize2 = 1;
        linePaint2.setStrokeWidth(strokeSize2);

        for (SudokuBlocksShape shape : _answerShapes) {
            for (SudokuBlocksShapeItem item : shape.items) {
                Boolean isLeftEdge = true;
                Boolean isRightEdge = true;
                Boolean isTopEdge = true;
                Boolean isBottomEdge = true;
                for (SudokuBlocksShapeItem item2 : shape.items) {
                    if (item == item2)
                        continue;
                    // Only direct neighbours count: a difference of exactly one cell along one
                    // axis and zero along the other. The sign decides which side is joined.
                    int dx = Math.abs(item.x - item2.x);
                    int dy = Math.abs(item.y - item2.y);
                    if (dx == 0 && dy == 1 && item.y > item2.y)
                        isTopEdge = false;
                    if (dx == 0 && dy == 1 && item.y < item2.y)
                        isBottomEdge = false;
                    if (item.x < item2.x && dx == 1 && dy == 0)
                        isRightEdge = false;
                    if (item.x > item2.x && dx == 1 && dy == 0)
                        isLeftEdge = false;
                }

                float cellY = item.y * ts;
                cellY += startY;
                float cellX = item.x * ts;
                cellX += startX;

                if (isTopEdge) {
                    float y = cellY + 0.1f * ts;
                    float x1 = cellX + 0.1f * ts;
                    float x2 = cellX + 0.9f * ts;

                    if (!isLeftEdge) {
                        x1 -= 0.2f * ts;
                    }

                    if (!isRightEdge) {
                        x2 += 0.2f * ts;
                    }

                    canvas.drawLine(
                            x1, y,
                            x2, y,
                            linePaint2);
                }

                if (isBottomEdge) {
                    float y = cellY + 0.9f * ts;
                    float x1 = cellX + 0.1f * ts;
                    float x2 = cellX + 0.9f * ts;

                    if (!isLeftEdge) {
                        x1 -= 0.2f * ts;
                    }

                    if (!isRightEdge) {
                        x2 += 0.2f * ts;
                    }

                    canvas.drawLine(
                            x1, y,
                            x2, y,
                            linePaint2);
                }

                if (isRightEdge) {
                    float x = cellX + 0.9f * ts;
                    float y1 = cellY + 0.1f * ts;
                    float y2 = cellY + 0.9f * ts;

                    if (!isTopEdge) {
                        y1 -= 0.2f * ts;
                    }

                    if (!isBottomEdge) {
                        y2 += 0.2f * ts;
                    }

                    canvas.drawLine(
                            x, y1,
                            x, y2,
                            linePaint2);
                }

                if (isLeftEdge) {
                    float x = cellX + 0.1f * ts;
                    float y1 = cellY + 0.1f * ts;
                    float y2 = cellY + 0.9f * ts;

                    if (!isTopEdge) {
                        y1 -= 0.2f * ts;
                    }

                    if (!isBottomEdge) {
                        y2 += 0.2f * ts;
                    }

                    canvas.drawLine(
                            x, y1,
                            x, y2,
                            linePaint2);
                }
            }
        }
    }

    /**
     * Board characters are drawn only once the puzzle is done. Before that every cell is skipped,
     * and cells holding '.' are always skipped.
     */
    private void renderText(Paint paint, Canvas canvas, float startX, float startY, float ts, float windowResizeIndex) {
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);
        paint.setColor(_settings.text_color.getColor());
        // Text size is about 77 % of the cell; for example, ts 64 gives 49.
        int textSize = (int)(ts / 1.3f);
        paint.setTextSize(textSize);

        for (int y = 0; y < _rows; y++) {
            float drawY = y * ts;
            drawY += startY;
            for (int x = 0; x < _colls; x++) {
                if (!isDone() || _matrix[x][y].c == '.')
                    continue;

                // Half the space left beside the glyph centres it horizontally in the cell.
                float twOffs = ts - paint.measureText("" + _matrix[x][y].c);
                twOffs /= 2;

                float drawX = x * ts;
                drawX += startX;
                // The baseline lands at drawY - ts/2 + textSize*5/3. For ts 64 and text size 49
                // that is about 49.7 pixels below the cell top.
                canvas.drawText("" + _matrix[x][y].c, twOffs + drawX, drawY - (ts / 2 - textSize / 1.5f - textSize), paint);
            }
        }
    }

    /**
     * Empties every slot that holds the given piece. The piece's own gridId is left for the caller
     * to set.
     */
    private void resetCapt(SudokuBlocksShape shape) {
        for (SudokuBlocksShape answerShape : _answerShapes)
            if (answerShape.captured == shape)
                answerShape.captured = null;
    }

    /**
     * Places the dragged piece's top-left at the finger minus the grab offset. Its width and
     * height are its cell span at the current scale, plus the scaled task stroke width.
     */
    private void setMove(MotionEvent event) {
        if (_movedShape == null)
            return;

        float tileSize = _tileSize * _scale;
        float taskStrokeSize = _settings.shape_task_stroke_size * _scale;
        float w = _movedShape.w * tileSize;
        w += taskStrokeSize;
        float h = _movedShape.h * tileSize;
        h += taskStrokeSize;

        float dx = event.getX() - _taskOffset.x;
        float dy = event.getY() - _taskOffset.y;

        _movedShape.pos.set(dx, dy, w + dx, h + dy);
    }

    /**
     * True as soon as any tile of the first shape overlaps any tile of the second, using per-tile
     * rectangles built as in inShape. RectF.intersect also shrinks re1 to the overlap when it
     * returns true, but the method returns at that point.
     */
    private boolean spIntersect(SudokuBlocksShape shape1, SudokuBlocksShape shape2) {
        int minx1 = 9999;
        int miny1 = 9999;
        for (SudokuBlocksShapeItem item : shape1.items) {
            minx1 = Math.min(minx1, item.x);
            miny1 = Math.min(miny1, item.y);
        }

        int minx2 = 9999;
        int miny2 = 9999;
        for (SudokuBlocksShapeItem item : shape2.items) {
            minx2 = Math.min(minx2, item.x);
            miny2 = Math.min(miny2, item.y);
        }

        float tileSize = _tileSize * _scale;
        for (SudokuBlocksShapeItem item1 : shape1.items) {

            float ex = (item1.x - minx1) * tileSize + shape1.pos.left;
            float ey = (item1.y - miny1) * tileSize + shape1.pos.top;

            RectF re1 = new RectF(ex, ey,
                    ex + tileSize,
                    ey + tileSize
            );

            for (SudokuBlocksShapeItem item2 : shape2.items) {
                float ex2 = (item2.x - minx2) * tileSize + shape2.pos.left;
                float ey2 = (item2.y - miny2) * tileSize + shape2.pos.top;

                RectF re2 = new RectF(ex2, ey2,
                        ex2 + tileSize,
                        ey2 + tileSize
                );

                if (re1.intersect(re2)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Saves, under "s", one id per slot joined by underscores, with 0 for an empty slot. Example:
     * slots holding piece 3, nothing and piece 5 give "3_0_5_". A finished puzzle saves a null "s"
     * and relies on the "isDone" entry.
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> data = new ArrayList<String[]>();

        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            for (SudokuBlocksShape answerShape : _answerShapes) {
                sb.append(answerShape.captured != null ? answerShape.captured.shapeId : 0);
                sb.append("_");
            }
            data.add(new String[]{
                "s",
                sb.toString()
            });
        }
        else
            data.add(new String[]{"s", null});

        data.add(new String[] { "isDone", isDone() ?  "1" : "0"});

        return data;
    }

    @Override
    public void Load() {
        // With nothing saved, the pre-placed state built by the constructor stays as it is.
        HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);

        if (data == null || data.size() == 0)
            return;

        // A puzzle saved as solved switches its settings to transparent at once, as checkWin does
        // when it detects a solve.
        setDone(data.get("isDone").equals("1"), false);
        if (isDone())
            _settings.setTransparent();

        String pstring = data.get("s");
        if (pstring == null)
            return;
        try {
            // Entry i of the saved string is applied to slot i. String.split drops the trailing
            // empty entry left by the last underscore. The loop counts up to the number of pieces
            // while indexing saved entries and slots. A parse or index error ends in the catch and
            // is logged, and slots set before the error keep their pieces.
            String[] pieces = pstring.split("_");
            for (int i = 0; i < _shapes.length; i++) {

                int shapeId = Integer.parseInt(pieces[i]);
                // 0 marks a slot that was empty when saved.
                if (shapeId == 0)
                    continue;
                for (SudokuBlocksShape shape : _shapes) {
                    if (shape.shapeId == shapeId) {
                        _answerShapes[i].captured = shape;
                        shape.gridId = _answerShapes[i].shapeId;
                    }
                }

            }
        } catch (Exception ex)
        {
            Log.e(Game.TAG, ex.getMessage(), ex);
        }
    }

    @Override
    public void draw(GL10 gl) {
        if (isDone() || _tex == null)
            return;

        gl.glColor4f(1, 1, 1, 1);

        G.bindTexture(_tex, gl, GL10.GL_LINEAR);

        if (_settings.task_y != -1 || _settings.task_x != -1) {
            drawShapes(gl, false);
            drawShapes(gl, true);
        }

        if (_selectedShape != null) {
            if (_selectedShapeIsBlack) {
                gl.glColor4f(
                        _settings.blink_color.fr,
                        _settings.blink_color.fg,
                        _settings.blink_color.fb,
                        _settings.blink_color.fa
                );
            }

            SudokuBlocksShape shape = _selectedShape;
            G.draw(gl, shape.glCrop, shape.drawX, shape.drawY, shape.drawW, shape.drawH);
        }

        super.draw(gl);
    }

    /**
     * Called after every placement change. It reruns the win check, and on a win frees the atlas
     * and reloads the page texture, so renderTex repaints the board with its characters, which
     * renderText shows only once done.
     */
    public void onChange() {
        changed();
        checkWin();

        if (isDone()) {
            cleanTextures();
            _parent.reloadTexture();
        }

        _parent.redraw();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // After the puzzle is solved, touches go straight to the base page object.
        if (isDone()) {
            return super.onTouchEvent(event);
        }

        // A second finger cancels any drag and leaves the event unconsumed.
        int count = event.getPointerCount();
        if (count != 1) {
            _movedShape = null;
            _hasDown = false;
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Speed is horizontal pixels per millisecond since touch-down. For example, 300
                // pixels in 100 ms gives 3, which is above the limit of 2.
                long timeDiff = (System.currentTimeMillis() - _startTouchTime);
                float speed = Math.abs(mClickPosition.mX - event.getX()) / timeDiff;

                // During the first three handled moves, a fast horizontal swipe hands the gesture
                // to the page. The page gets one touch-down at the original press point (the event
                // is moved there and back), and the drag is dropped.
                if (my_handle_tries < 3 && speed > 2) {
                    if (!_hasDown) {
                        float x = event.getX();
                        float y = event.getY();
                        _hasDown = true;
                        event.setLocation(mClickPosition.mX, mClickPosition.mY);
                        _parent.touchDown(event);
                        event.setLocation(x, y);
                    }


                    _movedShape = null;
                    return false;
                }

                // Each move that actually drags a piece counts toward the three-move swipe window.
                if (_movedShape != null) {
                    my_handle_tries++;
                    setMove(event);
                    return true;
                }

                break;

            // Records the scale, position and time of the press. The first unlocked piece under
            // the finger, in _shapes order, is picked up, and any selection is cleared. A press
            // that hits no piece is not consumed.
            case MotionEvent.ACTION_DOWN:
                _hasDown = false;
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                _startTouchTime = System.currentTimeMillis();

                for (SudokuBlocksShape shape : _shapes) {
                    if (!shape.isLocked && inShape(shape, event.getX(), event.getY())) {
                        my_handle_tries = 0;
                        _taskOffset.set(event.getX() - shape.pos.left, event.getY() - shape.pos.top);
                        _movedShape = shape;
                        _selectedShape = null;
                        return true;
                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                _hasDown = false;

                // A release within 20 pixels of the press, with no zoom in between, counts as a
                // tap.
                if (_mscale == _scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {

                    // Because a press on an unlocked piece clears the selection, this branch runs
                    // only for taps that started elsewhere. The selected piece goes into the
                    // tapped slot with a matching hash unless that slot holds a locked piece. An
                    // unlocked occupant is displaced with gridId -1.
                    if (_selectedShape != null) {
                        for (SudokuBlocksShape answerShape : _answerShapes) {
                            if (inShape(answerShape, event.getX(), event.getY())
                                    && answerShape.hash == _selectedShape.hash
                                    && (answerShape.captured == null || !answerShape.captured.isLocked)) {
                                resetCapt(_selectedShape);
                                if (answerShape.captured != null)
                                    answerShape.captured.gridId = -1;
                                _selectedShape.gridId = answerShape.shapeId;
                                answerShape.captured = _selectedShape;
                                _selectedShape = null;
                                onChange();
                                return true;
                            }
                        }
                        // A tap that hits no matching slot sends the selected piece back to the
                        // tray.
                        resetCapt(_selectedShape);
                        _selectedShape.gridId = -1;
                        _selectedShape = null;
                        onChange();
                        return true;
                    } else if (_movedShape != null) {
                        _selectedShape = _movedShape;

                        _selectedShapeStart = System.currentTimeMillis();
                        _movedShape = null;
                        return true;
                    }
                }

                // On the release of a drag the piece first leaves its old slot. Among the empty
                // slots with a matching hash that it touches, the one with the largest overlap
                // takes it. Example: overlaps of 256 and 1024 pick the second. Zero overlap never
                // wins, and with no winner the piece returns to the tray.
                if (_movedShape != null) {
                    resetCapt(_movedShape);
                    float best = 0;
                    SudokuBlocksShape bestTarget = null;
                    for (SudokuBlocksShape answerShape : _answerShapes) {
                        if (answerShape.captured == null && spIntersect(answerShape, _movedShape)) {
                            if (answerShape.hash == _movedShape.hash) {
                                float c = GetIntesectSq(answerShape, _movedShape);
                                if (c > best) {
                                    best = c;
                                    bestTarget = answerShape;
                                }
                            }
                        }
                    }

                    if (bestTarget != null) {
                        _movedShape.gridId = bestTarget.shapeId;
                        bestTarget.captured = _movedShape;
                    } else {
                        _movedShape.gridId = -1;
                    }

                    onChange();
                    _movedShape = null;
                    return true;
                }
                break;
        }

        return false;
    }

    @Override
    public void pause() {
        cleanTextures();
    }

    @Override
    public void release() {
        this.disposed = true;
        cleanTextures();
    }

    @Override
    public void renderTex(Paint paint, Canvas canvas, float dx, float dy, float areaW, float areaH, float pageScale, float cropX, float cropY) {
        // The fit factor keeps the board's aspect ratio. Example: a 640x480 area and a board 576
        // units square give min(0.833, 1.11) = 0.833, so ts is about 53.3.
        float windowResizeIndex = Math.min(areaH / _h, areaW / _w);
        float ts = windowResizeIndex * _tileSize;
        renderCells(paint, canvas, dx, dy, ts, windowResizeIndex);
        renderText(paint, canvas, dx, dy, ts, windowResizeIndex);

        // The atlas is built once, with the same factor, so piece tiles match board tiles in pixel
        // size at the time of painting.
        if (_tex == null) {
            _tex = new SudokuBlocksTexture(_parent.mGLSurfaceView.getTextureEngine(),
                    windowResizeIndex, this, _shapes);
        }
    }

    @Override
    public void step(float dt) {
        // Example: 1250 ms after selection the remainder is 250, under 500, so the piece is
        // tinted. A redraw is requested every step while a piece stays selected.
        if (_selectedShape != null) {
            _selectedShapeIsBlack = (System.currentTimeMillis() - _selectedShapeStart) % 1000f < 500f;
            _parent.redraw();
        }

        super.step(dt);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        // Element origin on screen. Tray and board positions below are all offsets from pageX and
        // pageY, scaled by pageScale.
        _dx = pageX + Element.x * pageScale;
        _dy = pageY + Element.y * pageScale;

        _taskDx = pageX + _settings.task_x * pageScale;
        _taskDy = pageY + _settings.task_y * pageScale;

        _dw = _w * pageScale;
        _dh = _h * pageScale;

        float dW = Element.width * pageScale;
        float dH = Element.height * pageScale;

        // The same min-fit rule as renderTex, applied here to the element box at the current page
        // scale.
        _scale = Math.min(dH / _h, dW / _w);
        float ts = _scale * _tileSize;

        // resPos of each piece is the screen rectangle of its own x and y cells on the board.
        for (SudokuBlocksShape shape : _shapes) {
            float x = shape.x * ts + _dx;
            float y = shape.y * ts + _dy;

            shape.resPos.set(x, y,
                    shape.w * ts + x, shape.h * ts + y);
        }

        // Slots never move, so their pos equals their board rectangle. Hit tests and overlap
        // measures against slots therefore use board positions.
        for (SudokuBlocksShape shape : _answerShapes) {
            float x = shape.x * ts + _dx;
            float y = shape.y * ts + _dy;

            shape.resPos.set(x, y,
                    shape.w * ts + x, shape.h * ts + y);

            shape.pos.set(shape.resPos);
        }

        // Pieces not being dragged snap to their slot's rectangle when gridId names a slot.
        // Otherwise they sit in the tray at their x and y cells from the tray origin; for example,
        // ts 32 and x 2 put a piece 64 pixels right of it.
        for (SudokuBlocksShape shape : _shapes) {
            if (shape != _movedShape) {

                float w = shape.w * ts;
                float h = shape.h * ts;

                float dx = shape.x * ts + _taskDx;
                float dy = shape.y * ts + _taskDy;

                if (shape.gridId != -1) {
                    for (SudokuBlocksShape answerShape : _answerShapes) {
                        if (answerShape.shapeId == shape.gridId) {
                            shape.pos.set(answerShape.resPos);
                            break;
                        }
                    }
                } else {
                    shape.pos.set(dx, dy, w + dx, h + dy);
                }
            }

            // The draw rectangle uses the maximum piece size, matching the atlas cell, because the
            // whole cell is blitted including its blank part.
            shape.drawX = shape.pos.left;
            shape.drawY = shape.pos.top;
            shape.drawW = _maxW * ts;
            shape.drawH = _maxH * ts;
        }
    }


    /**
     * Builds one bitmap holding every piece's picture in a square grid of equal cells. It records
     * each piece's cell as crop, in top-down bitmap pixels, and as glCrop, the same cell starting
     * at its bottom edge with a negative height, which flips it vertically.
     */
    public class SudokuBlocksTexture extends AngleTexture {
        private final float _w;
        private final float _h;
        public SudokuBlocksShape[] _shapes;
        private float _ts;
        private SudokuBlocks _parent;
        private float _scale;
        private final int _countInRow;

        public SudokuBlocksTexture(AngleTextureEngine angleTextureEngine, float scale, SudokuBlocks parent, SudokuBlocksShape[] shapes) {
            super(angleTextureEngine);
            _shapes = shapes;
            _scale = scale;
            _ts = _scale * _tileSize;
            isAsync = false;
            _parent = parent;

            float shapeTileSize = _maxW * _ts;
            float shapeTileSizeH = _maxH * _ts;

            // Example: 5 pieces give ceil(sqrt 5) = 3 per row, a 3x3 grid with 4 unused cells, and
            // piece 4 sits at column 1, row 1.
            _countInRow = (int)Math.ceil(Math.sqrt(shapes.length));

            _w = _countInRow * shapeTileSize;
            _h = _countInRow * shapeTileSizeH;

            for (int y = 0; y < _countInRow; y++)
                for (int x = 0; x < _countInRow; x++)
                {
                    int shapeIndex = x + y * _countInRow;
                    if (shapes.length > shapeIndex) {
                        SudokuBlocksShape shape = shapes[shapeIndex];

                        shape.crop = new int[] {
                                (int) (x * shapeTileSize),
                                (int) (y * shapeTileSizeH),
                                (int) shapeTileSize,
                                (int) shapeTileSizeH
                        };

                        shape.glCrop = new int[] {
                                shape.crop[0],
                                shape.crop[1] + shape.crop[3],
                                shape.crop[2],
                                -shape.crop[3]
                        };
                    }
                }
        }

        @Override
        public Bitmap create()
        {
            // The bitmap size comes from G.cpl2 of the atlas width and height; a zero result
            // yields no bitmap.
            int powW = G.cpl2((int) _w);
            int powH = G.cpl2((int) _h);

            if (powW == 0  || powH == 0)
                return null;

            // No bitmap from BitmapManager means no texture for now.
            Bitmap picBuf = BitmapManager.get(powW, powH);

            if (picBuf == null)
                return null;

            try {
                final Canvas canvas = new Canvas(picBuf);

                final Paint paint = new Paint();
                paint.setAntiAlias(true);
                paint.setFilterBitmap(true);
                paint.setDither(true);
                paint.setFakeBoldText(false);

                // Cells are visited in the same row-major order as in the constructor, so each
                // piece is painted into the cell its crop describes.
                for (int y = 0; y < _countInRow; y++)
                    for (int x = 0; x < _countInRow; x++) {
                        int shapeIndex = x + y * _countInRow;
                        if (_shapes.length > shapeIndex) {
                            SudokuBlocksShape shape = _shapes[shapeIndex];
                            renderBg(paint, canvas, shape);
                            renderText(paint, canvas, shape);
                        }
                    }

                return BitmapManager.flush(picBuf);
            } catch (Exception ex) {
                // Any painting error is reported and produces no bitmap.
                DBUtil.postError(ex);

                return null;
            }
        }

        /**
         * Uses the same outline rule as the board's slot outlines, in piece-local coordinates from
         * its smallest item. Each tile's fill starts at the outline on open sides and reaches the
         * cell edge on joined sides, so neighbouring fills merge. edgeCounter counts the joined
         * sides.
         */
        private void renderBg(Paint paint, Canvas canvas, SudokuBlocksShape shape) {
            Paint cellPaint = new Paint();
            cellPaint.setStyle(Paint.Style.FILL);
            cellPaint.setColor(_settings.shape_task_color.getColor());
            Paint linePaint = new Paint();
            linePaint.setStyle(Paint.Style.STROKE);
            int gridColor2 = _settings.shape_answer_line_color.getColor();
            linePaint.setColor(gridColor2);
            float strokeSize2 = (float)Math.ceil(_settings.shape_task_stroke_size * _scale);
            if (strokeSize2 < 1)
                strokeSize2 = 1;
            linePaint.setStrokeWidth(strokeSize2);
            int minx1 = 9999;
            int miny1 = 9999;
            for (SudokuBlocksShapeItem item : shape.items) {
                minx1 = Math.min(minx1, item.x);
                miny1 = Math.min(miny1, item.y);
            }
            ArrayList<RectF> rectFList = new ArrayList<RectF>();
            ArrayList<float[][]> lineList = new ArrayList<float[][]>();
            for (SudokuBlocksShapeItem item : shape.items) {
                Boolean isLeftEdge = true;
                Boolean isRightEdge = true;
                Boolean isTopEdge = true;
                Boolean isBottomEdge = true;
                int x1 = item.x - minx1;
                int y1 = item.y - miny1;

                for (SudokuBlocksShapeItem item2 : shape.items) {
                    if (item == item2)
                        continue;

                    int x2 = item2.x - minx1;
                    int y2 = item2.y - miny1;

                    int dx = Math.abs(x1 - x2);
                    int dy = Math.abs(y1 - y2);
                    if (dx == 0 && dy == 1 && y1 > y2)
                        isTopEdge = false;
                    if (dx == 0 && dy == 1 && y1 < y2)
                        isBottomEdge = false;
                    if (x1 < x2 && dx == 1 && dy == 0)
                        isRightEdge = false;
                    if (x1 > x2 && dx == 1 && dy == 0)
                        isLeftEdge = false;
                }

                float cellY = y1 * _ts;
                float cellX = x1 * _ts;

                float[][] lines = new float[4][4];

                RectF cellSquare = new RectF();

                int edgeCounter = 0;
                if (isTopEdge) {
                    float y = cellY + 0.1f * _ts;
                    float x1_ = cellX + 0.1f * _ts;
                    float x2_ = cellX + 0.9f * _ts;

                    if (!isLeftEdge) {
                        x1_ -= 0.2f * _ts;
                    }

                    if (!isRightEdge) {
                        x2_ += 0.2f * _ts;
                    }

                    lines[0] = new float[]{x1_, y, x2_, y};
                    cellSquare.top = y;
                } else {
                    cellSquare.top = cellY;
                    edgeCounter++;
                }

                if (isBottomEdge) {
                    float y = cellY + 0.9f * _ts;
                    float x1_ = cellX + 0.1f * _ts;
                    float x2_ = cellX + 0.9f * _ts;

                    if (!isLeftEdge) {
                        x1_ -= 0.2f * _ts;
                    }

                    if (!isRightEdge) {
                        x2_ += 0.2f * _ts;
                    }

                    lines[1] = new float[]{x1_, y, x2_, y};
                    cellSquare.bottom = y;
                } else {
                    cellSquare.bottom = cellY + _ts;
                    edgeCounter++;
                }

                if (isRightEdge) {
                    float x = cellX + 0.9f * _ts;
                    float y1_ = cellY + 0.1f * _ts;
                    float y2_ = cellY + 0.9f * _ts;

                    if (!isTopEdge) {
                        y1_ -= 0.2f * _ts;
                    }

                    if (!isBottomEdge) {
                        y2_ += 0.2f * _ts;
                    }

                    lines[2] = new float[]{x, y1_, x, y2_};
                    cellSquare.right = x;
                } else {
                    cellSquare.right = cellX + _ts;
                    edgeCounter++;
                }

                if (isLeftEdge) {
                    float x = cellX + 0.1f * _ts;
                    float y1_ = cellY + 0.1f * _ts;
                    float y2_ = cellY + 0.9f * _ts;

                    if (!isTopEdge) {
                        y1_ -= 0.2f * _ts;
                    }

                    if (!isBottomEdge) {
                        y2_ += 0.2f * _ts;
                    }

                    lines[3] = new float[]{x, y1_, x, y2_};
                    cellSquare.left = x;
                } else {
                    cellSquare.left = cellX;
                    edgeCounter++;
                }

                if (edgeCounter == 2) { // joined on two sides: cover the cell with two overlapping rects
                    RectF cellSquare2 = new RectF(cellSquare);
                    // On a corner tile joined on two adjacent sides, one rect is cut back 0.1 cell
                    // on one joined side and its copy on the other. Their union therefore leaves
                    // out the small square in the joined corner. A tile joined on opposite sides
                    // matches none of these cases and keeps two identical rects.
                    if (!isBottomEdge && !isRightEdge) {
                        cellSquare.right -= 0.1f * _ts;
                        cellSquare2.bottom -= 0.1f * _ts;
                    }
                    if (!isLeftEdge && !isTopEdge) {
                        cellSquare.left += 0.1f * _ts;
                        cellSquare2.top += 0.1f * _ts;
                    }
                    if (!isRightEdge && !isTopEdge) {
                        cellSquare.right -= 0.1f * _ts;
                        cellSquare2.top += 0.1f * _ts;
                    }
                    if (!isLeftEdge && !isBottomEdge) {
                        cellSquare.left += 0.1f * _ts;
                        cellSquare2.bottom -= 0.1f * _ts;
                    }

                    rectFList.add(cellSquare2);
                }

                rectFList.add(cellSquare);
                lineList.add(lines);
            }

            // Fills and lines are shifted into the piece's atlas cell. All fills are drawn before
            // any line, so outlines stay on top.
            for (RectF rect : rectFList) {
                rect.set(rect.left + shape.crop[0], rect.top + shape.crop[1],
                        rect.right + shape.crop[0], rect.bottom + shape.crop[1]);
                canvas.drawRect(rect, cellPaint);
            }

            for (float[][] lines : lineList)
                for (float[] line : lines)
                    if (line != null) {
                        canvas.drawLine(line[0] + shape.crop[0], line[1] + shape.crop[1],
                                line[2] + shape.crop[0], line[3] + shape.crop[1], linePaint);
                    }
        }

        /**
         * Draws, for each item, the board character at the item's absolute x and y, inside the
         * piece-local cell shifted into its atlas cell. Cells holding '\0' are skipped. Centring
         * and baseline follow the board text.
         */
        private void renderText(Paint paint, Canvas canvas, SudokuBlocksShape shape) {
            paint.setLinearText(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setFakeBoldText(false);
            paint.setColor(_settings.text_color.getColor());
            int textSize = (int)(_ts / 1.3f);
            paint.setTextSize(textSize);

            int minx1 = 9999;
            int miny1 = 9999;
            for (SudokuBlocksShapeItem item : shape.items) {
                minx1 = Math.min(minx1, item.x);
                miny1 = Math.min(miny1, item.y);
            }

            for (SudokuBlocksShapeItem item : shape.items) {

                int ex = item.x - minx1;
                int ey = item.y - miny1;

                float drawX = ex * _ts;
                float drawY = ey * _ts;

                if (_matrix[item.x][item.y].c == '\0')
                    continue;

                float twOffs = _ts - paint.measureText(""  + _matrix[item.x][item.y].c);
                twOffs /= 2;
                canvas.drawText(""  + _matrix[item.x][item.y].c, twOffs + drawX + shape.crop[0],
                        drawY - (_ts / 2 - textSize / 1.5f - textSize) + shape.crop[1], paint);
            }
        }
    }
}
