/*
 * Runs a drag-and-drop word puzzle on a magazine page. A letter grid is split into shapes, and
 * each shape is both a piece the reader drags and the slot on the grid where a piece can rest.
 * renderTex paints the grid, borders and visible letters onto the page canvas and builds one GL
 * atlas holding an image of every piece; draw() then blits the pieces from that atlas at the
 * screen positions updatePageState computes. Touch handling drags a piece, hands quick early
 * horizontal swipes to the page, and on release drops the piece into the free slot it overlaps
 * most. The shared state is each slot's captured piece: it is saved as one character per slot,
 * restored in the constructor, and the puzzle is won once every slot holds its own piece.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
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
import com.obnevo.puzzlefeedblind.model.PuzzlewordElement;
import com.obnevo.puzzlefeedblind.util.Triplet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

public class Puzzleword extends PageObject {
    /**
     * Base edge of one grid cell in puzzle units; _w, _h and all scales derive from it, so a
     * 10-column grid is 640 units wide.
     */
    private final float _tileSize = 64;
    private final PuzzlewordElement _settings;
    private final PuzzlewordShape[] _shapes;
    /**
     * Grid cells whose letters, or hole color, are shown before the puzzle is solved; x is the
     * column and y the row.
     */
    private final Point[] _openWords;
    /**
     * Set once a fast swipe has been forwarded to the page as a touch down, so it is forwarded
     * only once per gesture; cleared on down, up and multi-touch.
     */
    private boolean _hasDown;
    /**
     * Solution letters indexed [row][column]; '.' marks a hole cell.
     */
    private final Character[][] _answerMatrix;
    private final float _w;
    private final float _h;
    private final Context _context;
    /**
     * Screen pixels per puzzle unit, fitted in updatePageState; setMove also uses it to size the
     * dragged piece.
     */
    private float _scale;
    private float _dx;
    private float _dy;
    private float _taskDx;
    private float _taskDy;
    private final int _colls;
    private final int _rows;
    /**
     * Atlas of piece images; null until renderTex builds it and again after cleanTextures.
     */
    private PuzzlewordShapeTexture _tex;
    private final AngleSurfaceView _view;
    /**
     * Piece under the finger during a drag; updatePageState leaves its position alone so the
     * finger alone moves it.
     */
    private PuzzlewordShape _movedShape;
    /**
     * Offset from the piece's top-left corner to the finger at touch down, kept so the piece
     * doesn't jump under the finger.
     */
    private PointF _taskOffset = new PointF();
    /**
     * Widest and tallest piece, in cells; every atlas slot and every drawn quad is sized to these.
     */
    private int _maxW;
    private int _maxH;
    private float _dw;
    private float _dh;
    private long _startTouchTime;
    private AngleVector mClickPosition = new AngleVector();
    /**
     * Count of drag moves handled in the current gesture; the page can take over a swipe only
     * during the first three.
     */
    private int my_handle_tries;

    /**
     * Writes one character per slot in _shapes order: the shapeId of the piece it holds, or char 0
     * when empty, so slots holding pieces 5, none and 7 give the character codes 5, 0, 7. A solved
     * puzzle stores null for the layout and relies on the isDone entry.
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> items = new ArrayList<>();

        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            for (PuzzlewordShape shape : _shapes) {
                sb.append(shape.captured != null ? (char)shape.captured.shapeId : (char)0);
            }
            items.add(new String[]{"s", sb.toString()});
        } else{
            items.add(new String[]{"s", null});
        }

        items.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return items;
    }

    /**
     * Restores the done flag and slot contents written by GetSaveData. Character i belongs to slot
     * _shapes[i], so this must run after the constructor's sort, which gives the same order
     * GetSaveData writes in. A nonzero character is matched to the piece with that shapeId; that
     * piece becomes slot i's captured piece and takes slot i's id as gridId, so updatePageState
     * draws it there.
     */
    @Override
    public void Load() {
        HashMap<String, String> items = CloudSaver.load(_context, _parent.Magazine, this);

        if (items == null || items.size() == 0) {
            return;
        }

        setDone(items.get("isDone").equals("1"), false);

        // Mirrors what checkWin does on a live win.
        if (isDone()) {
            _settings.setTransparent();
        }

        String states = items.get("s");
        if (states == null) {
            return;
        }

        // A string shorter than _shapes makes charAt throw; the exception is logged and the slots
        // restored so far are kept.
        try {
            for (int i = 0; i < _shapes.length; i++) {
                char shapeId = states.charAt(i);
                if (shapeId != 0) {
                    for(PuzzlewordShape shape: _shapes){
                        if (shape.shapeId == shapeId) {
                            _shapes[i].captured = shape;
                            shape.gridId= _shapes[i].shapeId;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(Game.TAG, e.getMessage(), e);
        }
    }

    public Puzzleword(AngleSurfaceView view, Context context, PageScreen page, PageObjectElement element) {
        super(page, element, true, context);
        _settings = (PuzzlewordElement) element;
        _view = view;
        _context = context;
        Triplet x = FormatReader.readPuzzleword(_parent.Magazine.id, element.src);
        _shapes = (PuzzlewordShape[]) x.A;
        _openWords = (Point[]) x.B;
        _answerMatrix = (Character[][]) x.C;
        // Column count is read from row 0, so the answer grid needs at least one row.
        _colls = _answerMatrix[0].length;
        _rows = _answerMatrix.length;
        _w = _colls * _tileSize;
        _h = _rows * _tileSize;
        _maxW = 0;
        _maxH = 0;
        // The largest piece extents size the atlas slots and the drawn quads.
        for(PuzzlewordShape shape:_shapes){
            _maxW = Math.max(shape.w, _maxW);
            _maxH = Math.max(shape.h, _maxH);
        }


        // Orders pieces row by row in the task area with the key taskX + taskY * _rows, so with 5
        // rows a piece at (1,0) gets 1 and one at (0,1) gets 5. This order is also the slot order
        // for saving, loading and task_coords, so it must not change between runs.
        Arrays.sort(_shapes, new Comparator<PuzzlewordShape>() {
            @Override
            public int compare(PuzzlewordShape shape1, PuzzlewordShape shape2) {
                return shape1.taskX + shape1.taskY * _rows- (shape2.taskX + shape2.taskY * _rows);
            }
        });

        // Load must follow the sort; checkWin then marks a restored, fully solved layout as done.
        Load();
        checkWin();
    }

    /**
     * Returns at the first slot that is empty or holds another piece, so a win needs every slot
     * filled correctly. The isDone guard keeps a puzzle already loaded as done from posting its
     * score again.
     */
    private void checkWin(){
        for (PuzzlewordShape shape: _shapes) {
           PuzzlewordShape captured = shape.captured;
            if (captured == null || shape.shapeId != captured.shapeId) {
                return;
            }
        }
        if (!isDone()) {
            setDone(true);
            _settings.setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this );
            _parent.reloadTexture();
        }
    }

    /**
     * Once _tex is null, the next renderTex rebuilds the atlas.
     */
    private void cleanTextures(){
        if (_tex != null) {
            _view.getTextureEngine().deleteTexture(_tex);
            _tex = null;
        }
    }

    private void drawShapes(GL10 gl, boolean onlyMovedShape){
        for(PuzzlewordShape _shape: _shapes) {
            // With onlyMovedShape false this draws every piece except the dragged one; with true,
            // only the dragged one. draw() calls false first so the dragged piece lands on top.
            if(_tex != null && (_movedShape == _shape || !onlyMovedShape) && (_movedShape != _shape || onlyMovedShape)) {
                G.draw(gl, _shape.glCrop, _shape.drawX , _shape.drawY, _shape.drawW, _shape.drawH);
            }
        }
    }

    /**
     * Paints the grid onto the page canvas in four passes, each over the last: cell fills, thin
     * cell borders, one outline per piece, then the outer frame. Each stroke width is the
     * setting's width times scale, floored, but never below 1 pixel, so 0.4 at scale 2 still draws
     * 1 pixel.
     */
    private void renderCells(Paint p, Canvas c, float dx, float dy, float tileSize, float scale){
        Paint mainColor = new Paint();
        mainColor.setStyle(Paint.Style.FILL);
        mainColor.setColor(_settings.cell_color.getColor());
        Paint altColor = new Paint();
        altColor.setStyle(Paint.Style.FILL);
        altColor.setColor(_settings.hole_color.getColor());
        boolean alt;
        for(int i = 0; i < _rows; i++ ){
            float y = tileSize * i + dy;
            for(int j = 0; j < _colls; j++ ){
                float x = tileSize * j + dx;
                alt = false;
                // Before the win a hole cell gets the hole color only when it is an open cell, so
                // unopened holes look like ordinary cells; after the win every hole shows.
                if (!isDone()) {
                    for(int k = 0; k < _openWords.length; k ++){
                        if (_openWords[k].x == j && _openWords[k].y == i) {
                            alt = _answerMatrix[i][j].equals('.');
                            break;
                        }
                    }
                } else {
                    alt = _answerMatrix[i][j].equals('.');
                }


                c.drawRect(new RectF(x, y, x + tileSize, y + tileSize), alt ? altColor : mainColor);
            }
        }

        Paint cellSep = new Paint();
        cellSep.setColor(_settings.cell_border_color.getColor());
        int sep = (int)Math.floor(_settings.cell_border_width * scale);
        cellSep.setStrokeWidth(sep < 1 ? 1 : sep);
        cellSep.setStyle(Paint.Style.STROKE);
        for(int i = 0; i < _rows; i++ ){
            float y = tileSize * i + dy;
            for(int j = 0; j < _colls; j++ ){
                float x = tileSize * j + dx;
                c.drawRect(new RectF(x, y, x + tileSize, y + tileSize), cellSep);
            }
        }

        Paint sepPaint = new Paint();
        sepPaint.setColor(_settings.delimiter_border_color.getColor());
        sep = (int)Math.floor(_settings.delimiter_border_width * scale);
        sepPaint.setStrokeWidth(sep < 1 ? 1 : sep);
        sepPaint.setStyle(Paint.Style.STROKE);
        // Rect right and bottom are inclusive cell indices, hence the +1: a piece over columns 2
        // to 3 is outlined from tile edge 2 to tile edge 4.
        for(PuzzlewordShape shape : _shapes){
            c.drawRect(new RectF(shape.rect.left * tileSize + dx, shape.rect.top * tileSize + dy, (shape.rect.right + 1) * tileSize + dx, (shape.rect.bottom + 1) * tileSize + dy), sepPaint);
        }

        Paint borderColor = new Paint();
        borderColor.setColor(_settings.outer_border_color.getColor());
        sep = (int)Math.floor(_settings.outer_border_width * scale);
        borderColor.setStrokeWidth(sep < 1 ? 1 : sep);
        borderColor.setStyle(Paint.Style.STROKE);
        // _w * scale equals _colls * tileSize, so the frame lines up with the cell edges.
        c.drawLine(dx,dy, dx + _w * scale, dy, borderColor);
        c.drawLine(dx, dy + _h * scale, dx + _w * scale, dy + _h * scale, borderColor);
        c.drawLine(dx, dy, dx, dy + _h * scale, borderColor);
        c.drawLine(dx + _w * scale, dy, dx + _w * scale, dy + _h * scale, borderColor);
    }

    /**
     * Draws letters for open cells, or for every cell once solved, skipping holes.
     */
    private void renderText(Paint p, Canvas c, float dx, float dy, float tileSize, float scale){
        p.setLinearText(true);
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.LEFT);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(false);
        p.setColor(_settings.text_color.getColor());;
        // For a 64-pixel tile, (int)(64 / 1.3) gives a text size of 49.
        p.setTextSize((int)(tileSize/1.3f));
        boolean testOpenWord;
        for(int i = 0; i < _rows; i++ ){
            float y = tileSize * i + dy;
            for(int j = 0; j < _colls; j++ ){
                testOpenWord = false;
                for(int k = 0; k < _openWords.length; k ++){
                    if (_openWords[k].x == j && _openWords[k].y == i) {
                        testOpenWord = true;
                        break;
                    }
                }

                if (!(isDone() || testOpenWord) || _answerMatrix[i][j].equals('.')) {
                    continue;
                }

                float ts = p.getTextSize();
                // Centers the glyph horizontally by its measured width.
                float x = tileSize / 2 - p.measureText("" + _answerMatrix[i][j]) / 2;
                // The baseline works out to y - tileSize/2 + ts/1.5 + ts; for tileSize 64 and ts
                // 49 that is about y + 49.7, inside the cell near its bottom.
                c.drawText("" + _answerMatrix[i][j], tileSize * j + dx + x, y - (tileSize / 2 - ts / 1.5f - ts), p);
            }
        }
    }


    /**
     * Fits the puzzle into width by height while keeping its aspect, e.g. a 640 x 320 puzzle in
     * 320 x 320 gives min(1, 0.5) = 0.5 and 32-pixel tiles. The atlas is built once, at the scale
     * of this first render, and kept until cleanTextures.
     */
    @Override
    public void renderTex(Paint p, Canvas c, float dx, float dy, float width, float height, float pageScale, float cropX, float cropY) {
        float scaleY = height / _h;
        float scaleX = width / _w;
        float scale = Math.min(scaleY, scaleX);
        float tileSize = _tileSize * scale;
        renderCells(p, c, dx, dy, tileSize, scale);
        renderText(p, c, dx, dy, tileSize, scale);

        if (_tex == null) {
            _tex = new PuzzlewordShapeTexture(_parent.mGLSurfaceView.getTextureEngine(), scale, this, _shapes );
        }
    }

    /**
     * Draws nothing once solved, because renderTex then paints every letter on the page. A white
     * color leaves the atlas untinted, and the two passes put the dragged piece over all others.
     */
    @Override
    public void draw(GL10 gl) {

        if (isDone()) {
            return;
        }

        gl.glColor4f(1f, 1f, 1f, 1f);

        G.bindTexture(_tex, gl, GL10.GL_LINEAR);
        drawShapes(gl, false);
        drawShapes(gl, true);
        super.draw(gl);
    }


    @Override
    public void step(float dt) {
        super.step(dt);
    }

    /**
     * Builds one bitmap holding an image of every piece at twice the page render scale, laid out
     * in a square grid of equal slots with 10 pixels between them.
     */
    public class PuzzlewordShapeTexture extends AngleTexture{
        private final float _w;
        private final float _h;
        private float _ts;
        private float _scale;
        private PuzzlewordShape[] _shapes;
        private Puzzleword _parent;
        private final int _countInRow;
        /**
         * Assigns each piece its slot: countInRow = ceil(sqrt(n)), so 7 pieces use a 3 x 3 grid
         * with two slots empty, filled row by row in _shapes order. crop is {x, y, width, height}
         * in bitmap pixels; glCrop is the same rectangle starting at its bottom edge with a
         * negative height, i.e. flipped vertically.
         */
        public PuzzlewordShapeTexture(AngleTextureEngine engine, float scale, Puzzleword parent, PuzzlewordShape[] shapes){
            super(engine);

            _shapes = shapes;
            _scale = 2 * scale;
            _ts = _scale * _tileSize;
            isAsync = false;
            _parent = parent;
            // Slot size is the largest piece plus one delimiter width, twice the drawW and drawH
            // set in updatePageState.
            float vw = Puzzleword.this._maxW * _ts + _settings.delimiter_border_width * _scale;
            float vh = Puzzleword.this._maxH * _ts + _settings.delimiter_border_width * _scale;
            _countInRow = (int)Math.ceil(Math.sqrt(shapes.length));
            _w = _countInRow * vw + _countInRow * 10;
            _h = _countInRow * vh + _countInRow * 10;

            for(int i = 0; i < _countInRow; i ++){
                for(int j = 0; j < _countInRow; j ++){
                    if (shapes.length > i * _countInRow + j) {
                        PuzzlewordShape shape = shapes[i * _countInRow + j];
                        shape.crop = new int[]{(int) Math.ceil(j * vw) + j * 10, (int) Math.ceil(i * vh) + i * 10 ,(int) Math.ceil(vw), (int) Math.ceil(vh)};
                        shape.glCrop = new int[]{shape.crop[0], shape.crop[1] + shape.crop[3], shape.crop[2], -shape.crop[3]};
                    }
                }
            }
        }

        /**
         * chars is indexed [column][row], the reverse of the answer grid. Unlike the page grid,
         * holes in a piece always get the hole color.
         */
        private void renderBg(Paint p, Canvas c, PuzzlewordShape shape){
            Paint mainColor = new Paint();
            mainColor.setStyle(Paint.Style.FILL);
            mainColor.setColor(_settings.cell_color.getColor());
            Paint altColor = new Paint();
            altColor.setStyle(Paint.Style.FILL);
            altColor.setColor(_settings.hole_color.getColor());

            for(int i = 0; i < shape.h; i++ ){
                float y = _ts * i;
                for(int j = 0; j < shape.w; j++ ){
                    float x = _ts * j;

                    c.drawRect(new RectF(shape.crop[0] + x, shape.crop[1] + y, shape.crop[0] + x + _ts, shape.crop[1] + y + _ts), shape.chars[j][i] == '.' ? altColor : mainColor);
                }
            }

            Paint cellSep = new Paint();
            cellSep.setColor(_settings.cell_border_color.getColor());
            int sep = (int)Math.floor(_settings.cell_border_width * _scale);
            cellSep.setStrokeWidth(sep < 1 ? 1 : sep);
            cellSep.setStyle(Paint.Style.STROKE);

            for(int i = 0; i < shape.h; i++ ){
                float y = _ts * i;
                for(int j = 0; j < shape.w; j++ ){
                    float x = _ts * j;

                    c.drawRect(new RectF(shape.crop[0] + x, shape.crop[1] + y, shape.crop[0] + x + _ts, shape.crop[1] + y + _ts), cellSep);
                }
            }
        }

        /**
         * Skips holes and zero characters; size and placement follow the same formula as the page
         * renderText, using the atlas tile _ts.
         */
        private void renderText(Paint p, Canvas c, PuzzlewordShape shape){
            p.setLinearText(true);
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setFakeBoldText(false);
            p.setColor(_settings.text_color.getColor());
            p.setTextSize((int)(_ts/1.3f));

            for(int i = 0; i < shape.h; i++ ){
                float y = _ts * i;
                for(int j = 0; j < shape.w; j++ ){
                    if (shape.chars[j][i] == 0 || shape.chars[j][i] == '.') {
                        continue;
                    }

                    float x = _ts * j;

                    float ts = p.getTextSize();
                    float tx = _ts / 2 - p.measureText("" + shape.chars[j][i]) / 2;
                    c.drawText("" + shape.chars[j][i], x + tx + shape.crop[0], y - (_ts / 2 - ts / 1.5f - ts) + shape.crop[1], p);
                }
            }
        }

        /**
         * Returns null, leaving no bitmap, when the size comes out zero, no bitmap is available,
         * or drawing throws (the error is posted). Pieces are drawn in the same row-by-row order
         * the constructor used to assign crops, so each lands in its own slot.
         */
        @Override
        public Bitmap create(){
            int w = G.cpl2((int)_w);
            int h = G.cpl2((int)_h);
            if (w == 0 || h == 0) {
                return null;
            }
            Bitmap b = BitmapManager.get(w, h);
            if (b == null) {
                return null;
            }
            try {
                Canvas c = new Canvas(b);
                Paint p = new Paint();
                p.setAntiAlias(true);
                p.setFilterBitmap(true);
                p.setDither(true);
                p.setFakeBoldText(false);
                for(int i = 0; i < _countInRow; i ++){
                    for(int j = 0; j < _countInRow; j ++){
                        if (_shapes.length > i * _countInRow + j) {
                            PuzzlewordShape shape = _shapes[i * _countInRow + j];
                            renderBg(p, c, shape);
                            renderText(p, c, shape);
                        }
                    }
                }
                return BitmapManager.flush(b);
            } catch (Exception ex) {
                DBUtil.postError(ex);
                return null;
            }
        }
    }

    /**
     * Moves the dragged piece so the grab point stays under the finger; its size is recomputed
     * from the current _scale, as for free pieces in updatePageState.
     */
    private void setMove(MotionEvent event){
        if (_movedShape == null) {
            return;
        }

        float ts = _scale * _tileSize;
        float w = ts * _movedShape.w + _settings.cell_border_width * _scale ;
        float h = ts * _movedShape.h + _settings.cell_border_width * _scale;

        float x = event.getX() - _taskOffset.x;
        float y = event.getY() - _taskOffset.y;

        _movedShape.pos.set(x, y, x + w, y + h);
    }

    /**
     * Returns true only while it owns the gesture: a down on a piece, or a move that drags it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) {
            return super.onTouchEvent(event);
        }

        // A second finger drops the drag without placing the piece; since _movedShape is now null,
        // the next updatePageState puts it back where its gridId says.
        if (event.getPointerCount() != 1) {
            _movedShape = null;
            _hasDown = false;
            return false;
        }

        switch (event.getAction()) {
            case (MotionEvent.ACTION_DOWN):
                _hasDown = false;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                _startTouchTime = System.currentTimeMillis();
                // The first piece in _shapes order that contains the point is grabbed, which for
                // overlapping pieces may not be the one drawn on top.
                for (PuzzlewordShape _shape : _shapes) {
                    if (_shape.pos.contains(event.getX(), event.getY())) {
                        my_handle_tries = 0;
                        _taskOffset.set(
                                event.getX() - _shape.pos.left,
                                event.getY() - _shape.pos.top
                        );
                        _movedShape = _shape;
                        return true;
                    }
                }
                return false;
            case (MotionEvent.ACTION_MOVE):
                float dx = Math.abs(mClickPosition.mX - event.getX());

                // vx is horizontal pixels per millisecond since the down: 150 px in 50 ms gives 3,
                // over the limit of 2. If dt is 0 and the finger moved, float division gives
                // infinity, which also counts as a swipe.
                long dt = (System.currentTimeMillis() - _startTouchTime);
                float vx = dx / dt;

                // A fast horizontal move within the first three handled moves counts as a page
                // swipe: the original down point is replayed to the page once, then the event
                // location is restored and the drag is dropped.
                if(my_handle_tries < 3 && vx > 2) {
                    if(!_hasDown) {
                        float ex = event.getX();
                        float ey = event.getY();

                        _hasDown = true;
                        event.setLocation(mClickPosition.mX, mClickPosition.mY);
                        _parent.touchDown(event);
                        event.setLocation(ex, ey);
                    }
                    _movedShape = null;
                    return false;
                }
                if (_movedShape != null) {
                    my_handle_tries += 1;
                    setMove(event);
                    return true;
                }
                break;
            case (MotionEvent.ACTION_UP):

                _hasDown = false;

                // The piece leaves whatever slot held it before a new one is sought, so dropping
                // it back into its own slot still works.
                if (_movedShape != null) {
                    for (PuzzlewordShape _shape : _shapes) {
                        if (_shape.captured == _movedShape) {
                            _shape.captured = null;
                        }
                    }

                    // Among the empty slots the piece overlaps, the one with the largest overlap
                    // wins.
                    float max = 0;
                    PuzzlewordShape target = null;

                    for (PuzzlewordShape shape : _shapes) {
                        if (shape.captured == null) {
                            if (shape.resPos.intersect(_movedShape.pos)){
                                float v1 = Math.max(
                                        Math.min(shape.resPos.left, _movedShape.pos.left),
                                        Math.min(shape.resPos.right, _movedShape.pos.right)

                                );
                                float v2 = Math.min(
                                        Math.max(shape.resPos.left, _movedShape.pos.left),
                                        Math.max(shape.resPos.right, _movedShape.pos.right)

                                );
                                float h1 = Math.max(
                                        Math.min(shape.resPos.top, _movedShape.pos.top),
                                        Math.min(shape.resPos.bottom, _movedShape.pos.bottom)

                                );
                                float h2 = Math.min(
                                        Math.max(shape.resPos.top, _movedShape.pos.top),
                                        Math.max(shape.resPos.bottom, _movedShape.pos.bottom)

                                );
                                // v2 - v1 and h2 - h1 are the overlap width and height negated, so
                                // their product is the overlap area: a 40 x 80 pixel overlap gives
                                // (-40) * (-80) = 3200.
                                float rate = (v2 - v1) * (h2 - h1);
                                if (rate > max) {
                                    max = rate;
                                    target = shape;
                                }
                            }
                        }
                    }

                    // Any free slot is accepted, right or wrong; only checkWin judges correctness.
                    // Without a target, gridId -1 sends the piece back to the task area on the
                    // next updatePageState.
                    if (target != null) {
                        _movedShape.gridId = target.shapeId;
                        target.captured = _movedShape;
                    } else {
                        _movedShape.gridId = -1;
                    }
                    onChange();
                }
                _movedShape = null;
                break;
        }

        return false;
    }

    /**
     * Runs after a drop: records the change and tests for a win. On a win it frees the atlas and
     * rebuilds the page texture so the solved grid shows.
     */
    public void onChange(){
        changed();
        checkWin();
        if (isDone()) {
            cleanTextures();
            _parent.reloadTexture();
        }
        _parent.redraw();

    }

    /**
     * Converts the layout to screen pixels for the current page offset and zoom. Slots are placed
     * first, because a placed piece copies its slot's resPos; the dragged piece keeps its
     * finger-driven pos.
     */
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {

        this._dx = pageX + Element.x * pageScale;
        this._dy = pageY + Element.y * pageScale;
        this._taskDx = pageX + _settings.task_x * pageScale;
        this._taskDy = pageY + _settings.task_y * pageScale;
        this._dw = _w * pageScale;
        this._dh = _h * pageScale;
        float scaleY = Element.height * pageScale / _h;
        float scaleX = Element.width * pageScale / _w;
        this._scale = Math.min(scaleY, scaleX);
        float ts = this._scale * _tileSize;
        // Gap between pieces laid out in the task area.
        float m = _settings.task_margin * this._scale;
        for (PuzzlewordShape _shape: _shapes) {
            _shape.resPos.set(

                    this._dx + _shape.rect.left * ts,
                    this._dy + _shape.rect.top * ts,
                    this._dx + (_shape.rect.right + 1) * ts ,
                    this._dy + (_shape.rect.bottom + 1) * ts
            );
        }
        for (int i = 0; i < _shapes.length; i ++) {
            PuzzlewordShape _shape = _shapes[i];

            Point pos = null;
            // When task_coords has an entry for index i, it overrides the computed task-area
            // position; its units are scaled by pageScale like the element position.
            if (_settings.task_coords != null && _settings.task_coords.length > i) {
                pos = _settings.task_coords[i];
            }

            if (_shape != _movedShape) {
                float w = ts * _shape.w + _settings.cell_border_width * _scale;
                float h = ts * _shape.h + _settings.cell_border_width * _scale;

                // The computed position steps by this piece's own size plus the margin: with w 64
                // and m 8, taskX 2 puts it 144 pixels right of the task origin.
                float imagex = this._taskDx + (w + m) * _shape.taskX;
                float imagey = this._taskDy + (h + m) * _shape.taskY;
                imagex = pos != null ? this._taskDx + pos.x * pageScale : imagex;
                imagey = pos != null ? this._taskDy + pos.y * pageScale : imagey;

                // A placed piece snaps to the slot whose shapeId equals its gridId.
                if(_shape.gridId != -1) {
                    for (PuzzlewordShape inner : _shapes) {
                        if (inner.shapeId == _shape.gridId) {
                            _shape.pos.set(inner.resPos);
                            break;
                        }
                    }
                } else{
                    _shape.pos.set(imagex , imagey, w + imagex , h + imagey );
                }
            }

            _shape.drawX = _shape.pos.left;
            _shape.drawY = _shape.pos.top;
            // Every quad is the atlas slot size, not the piece size, so the whole glCrop region is
            // drawn from the piece's top-left corner.
            _shape.drawW = _maxW * ts + _settings.delimiter_border_width * _scale;
            _shape.drawH = _maxH * ts + _settings.delimiter_border_width * _scale;
        }
    }

    /**
     * Frees the atlas; the next renderTex rebuilds it.
     */
    @Override
    public void pause() {
        cleanTextures();
    }

    @Override
    public void release() {
        disposed = true;
        cleanTextures();
    }

}
