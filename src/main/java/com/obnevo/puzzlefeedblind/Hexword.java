/*
 * Runs a hexagonal fill-in word puzzle on a page: each Task cell holds a clue text, an arrow and
 * an ordered list of child Value cells whose letters the player types. The grid is read at
 * construction, saved letters are restored by Load, and words that are already correct are locked.
 * Taps pass from onTouchEvent to doClick, which hit-tests the hexagons and picks the word and
 * cursor cell; keyPress then writes letters into that word, and change checks for completion,
 * which marks the puzzle done, posts the score and stops live drawing. Typed letters, highlights
 * and the cursor are drawn with GL in draw, while renderTex paints the static grid, clues and
 * arrows onto a Canvas and adds the answers once the puzzle is done. Every position comes from
 * getHexPoint, scaled by _scale and offset by _dx and _dy, which updatePageState keeps in step
 * with the page.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Typeface;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.HexwordElement;
import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.TextAlign;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.VerticalAlign;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class Hexword extends PageObject
{
    /**
     * Layout height of one hexagon in unscaled units; its width follows as 64·√3/2 ≈ 55.4, and
     * every on-screen size is this value times _scale.
     */
    private final int _tileSize = 64;

    private final HexwordElement _settings;
    /**
     * Grid indexed as [column][row]; the outer length gives _colls and the first inner array gives
     * _rows, so the grid must hold at least one column.
     */
    private final HexwordItem[][] _matrix;
    private final int _rows;
    private final int _colls;
    private final Context _context;
    private final AngleSurfaceView _view;

    /**
     * _w and _h are the grid size at scale 1: each column adds one hex width, and because rows
     * interlock each row adds only 48, plus a final 16-unit tail, so six rows give 6·48+16 = 304.
     */
    private final float _w;
    private final float _h;

    //current scale
    private float _scale;
    //current scale during touch start
    private float _mscale;

    //current pageobject x,y, w,h
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;

    /**
     * Column and row of the cell that typed letters go into and that draw outlines as the cursor.
     */
    private int _cursorX;
    private int _cursorY;

    /**
     * Task cell whose children form the active word; it is null until a tap lands on a word, and
     * keyPress ignores input while it is null.
     */
    private HexwordItem _selectedWord;

    /**
     * _setFocus is true when the current tap is the one that gave this object focus, which lets
     * doClick keep the existing word selection instead of switching it.
     */
    private AngleVector mClickPosition = new AngleVector();
    private boolean _setFocus;

    /**
     * Float value of π used for all vertex angles and degree-to-radian conversion.
     */
    private final float pi = 3.1415927f;


    /**
     * Left shift in unscaled units, applied to the drawn grid both on the page (updatePageState)
     * and in renderTex, each time multiplied by the current scale.
     */
    private final float _offset = 4.0f;

    public Hexword(AngleSurfaceView view, Context context, PageScreen screen, PageObjectElement element)
    {
        super(screen, element, false, context);
        _settings = (HexwordElement)element;
        _view = view;
        _context = context;

        // read task
        _matrix = DBUtil.readHexword(_parent.Magazine.id, element.src);

        _colls = _matrix.length;
        _rows  = _matrix[0].length;

        _w = _colls * ((float)(Math.sqrt(3d)/2) * _tileSize/2 * 2);
        _h = _rows * (_tileSize*3f/4f) + _tileSize/4;


        // Load has to run before the fixing pass below, so that letters restored from the save are
        // checked and correct words come back locked.
        Load();

        // mark fixed cells
        for(int y=0; y < _rows; y++)
        {
            for(int x=0; x < _colls; x++)
            {
                // Silent check, with no vibration or sound, of every clue; a word is locked only
                // when each of its children already matches.
                if(_matrix[x][y].type == HexwordItemType.Task)
                {
                    setCheckFixed(x, y, false);
                }
            }
        }
    }

    /**
     * Locks a word when all its letters match. (x, y) must be a Task cell with a child list. The
     * first mismatch, compared after normalizeChar, returns with nothing changed; otherwise every
     * child becomes fixed. For example, a typed Е matches an answer Ё because ё folds to е.
     */
    public void setCheckFixed(int x, int y, boolean sound)
    {
        // check that all chars in word are matching
        HexwordItem item = _matrix[x][y];
        for(HexwordItem child: item.childs)
        {
            if(normalizeChar(child.c) != normalizeChar(child.taskChar))
            {
                return;
            }
        }

        // fix all chars in word
        for(HexwordItem child: item.childs)
        {
            child.isFixed = true;
        }

        // vibrate
        if(sound && Settings.SCAN_VIBRO_ON_CORRECT)
        {
            // Feedback happens only on interactive checks; the sound is nested under the vibration
            // setting, so it plays only when that setting is on as well.
            Game.mVibrator.vibrate(100);
            if(Settings.PLAY_SOUND_ON_CORRECT)
            {
                _parent._parent_feed.playPool(AngleUI.sound_correct);
            }
        }
    }

    /**
     * Runs after every edit. It re-checks the selected word for locking, then decides whether the
     * whole puzzle is solved. A Value cell blocks completion only if its letter differs from the
     * answer and it is not marked open, so open cells count as solved whatever they hold. On
     * completion the object becomes done and transparent, the keyboard is hidden, the page texture
     * is reloaded and the score is posted. In every case the cursor is then scrolled into view and
     * changed() is signalled.
     */
    private void change()
    {
        setCheckFixed(_selectedWord.x, _selectedWord.y, true);

        // if all fixed - done
        boolean done = true;
        for (float y = 0; y < _rows; y++)
        {
            for (float x = 0; x < _colls; x++)
            {
                HexwordItem num = _matrix[(int) x][(int) y];
                if (num.type != HexwordItemType.Value)
                    continue;

                if (normalizeChar(num.c) != normalizeChar(num.taskChar))
                {
                    if(!num.isOpen)
                    {
                        done = false;
                    }
                }
            }
        }
        if (done)
        {
            setDone(true);
            _settings.setTransparent();
            _parent.hideKeyboard();
            _parent.reloadTexture();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
        ensureCursorVisible();
        changed();
    }

    /**
     * Returns the words a cell belongs to. A Task cell is its own single word, while a Value cell
     * yields every Task whose child list contains it, in row-major scan order. A cell where words
     * cross therefore gives two or more entries, and a cell in no word gives an empty list.
     */
    private ArrayList<HexwordItem> findWord(int x, int y)
    {
        HexwordItem item = _matrix[ x ][ y ];
        ArrayList<HexwordItem> ret = new ArrayList<HexwordItem>();

        if(item.type == HexwordItemType.Task)
        {
            ret.add(item);
        }
        else
        {
            for (int yy = 0; yy < _rows; yy++)
            {
                for (int xx = 0; xx < _colls; xx++)
                {
                    HexwordItem trItem = _matrix[ xx ][ yy ];
                    if( trItem.type == HexwordItemType.Task &&trItem.childs.contains(item))
                    {
                        ret.add(trItem);
                    }
                }
            }
        }

        return ret;
    }

    /**
     * Hit-tests a point given relative to the grid origin in scaled pixels and returns the cell's
     * column and row, or null when the point is on no hexagon. Each cell is first screened by its
     * bounding box, whose left edge is the hexagon centre minus half its width.
     */
    private Point getCursor(float x, float y)
    {
        float size = _scale*_tileSize;

        for(int yy = 0; yy < _rows; yy++)
        {
            for(int xx = 0; xx < _colls; xx++)
            {
                HexF hex = getHexPoint(xx, yy, size);
                float hx = hex.x + hex.r - hex.w/2;
                float hy = hex.y + hex.r - hex.h/2;
                if(x > hx && y > hy && x <= hx+hex.w && y <= hy + hex.h)
                {
                    // probably correct cell
                    //check via triangle square that point is in correct location
                    // only direct hit
                    float area = (float)Math.sqrt(3)*3*(float)Math.pow(hex.r, 2)/2;

                    // The bounding box also covers corners of neighbouring cells, so the exact
                    // test sums the areas of the six triangles formed by the point and each
                    // hexagon edge, using Heron's formula. Inside the hexagon the triangles tile
                    // it and the sum equals 3√3/2·r²; outside they overlap and the sum grows. With
                    // r = 32 the area rounds to 2660, and only a sum rounding to the same value
                    // counts as a hit.
                    float sq = 0;
                    float[] sx = new float[6];
                    float[] sy = new float[6];
                    float _ox = hex.x;
                    float _oy = hex.y;

                    for (float i = 0; i < 6; i++)
                    {
                        // Vertices sit on a circle of radius r around the centre (x + r, y + r) in
                        // 60° steps. Sine drives x and cosine drives y, so angle 0 is the bottom
                        // point and the hexagons are pointy at top and bottom.
                        sx[(int)i] = _ox + hex.r + hex.r * (float)Math.sin(2 * i * pi / 6);
                        sy[(int)i] = _oy + hex.r + hex.r * (float)Math.cos(2 * i * pi / 6);
                    }

                    for (int i = 0; i < 6; i++)
                    {
                        int ip = i;
                        // Edge i joins vertex i to the next vertex, wrapping from vertex 5 back to
                        // 0.
                        int ins = i + 1;
                        if(ins == 6)
                            ins = 0;

                        float a = (float)Math.sqrt((float)Math.pow(sx[ip]-x, 2) +(float)Math.pow(sy[ip]-y, 2));
                        float b = (float)Math.sqrt((float)Math.pow(sx[ip]-sx[ins], 2) +(float)Math.pow(sy[ip]-sy[ins], 2));
                        float c = (float)Math.sqrt((float)Math.pow(sx[ins]-x, 2) +(float)Math.pow(sy[ins]-y, 2));
                        float p = (a+b+c)/2;
                        sq += (float)Math.sqrt(p*(p-a)*(p-b)*(p-c));

                    }
                    if(Math.round(sq) == Math.round(area))
                    {
                        return new Point(xx, yy);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Next cell in the selected word's child order, wrapping from the last child to the first. The
     * item is looked up in _selectedWord; an item not in that list has index -1, which gives the
     * first child.
     */
    private HexwordItem getNext(HexwordItem item)
    {
        int ip = _selectedWord.childs.indexOf(item)+1;
        if(ip == _selectedWord.childs.size())
            ip = 0;

        return _selectedWord.childs.get(ip);
    }

    /**
     * Previous cell in the selected word's child order; stepping back from the first child wraps
     * to index 5, the sixth child.
     */
    private HexwordItem getPrev(HexwordItem item)
    {
        int ip = _selectedWord.childs.indexOf(item)-1;
        if(ip == -1)
            ip = 5;

        return _selectedWord.childs.get(ip);
    }

    /**
     * Folds case and two Cyrillic letters (й to и, ё to е) so answer checks accept either
     * spelling; every letter comparison in this class goes through it.
     */
    private char normalizeChar(char c)
    {
        c = Character.toLowerCase(c);
        if(c == 'й') c = 'и';
        if(c == 'ё') c = 'е';

        return c;
    }


    /**
     * Maps a column and row to a hexagon of the given height. r is half the height, the width is
     * √3·r, and rows are spaced by three quarters of the height because neighbouring rows
     * interlock. Even rows are shifted right by half a width. The returned x, y is the corner from
     * which the drawing code places the centre at (x + r, y + r). With size 64: r = 32, w ≈ 55.4;
     * cell (1, 0) is at x ≈ 83.1, y = 0, and cell (1, 1) at x ≈ 55.4, y = 48.
     */
    private HexF getHexPoint(float x, float y, float size)
    {
        // radius
        float r = size/2;
        float w = (float)(Math.sqrt(3d)/2)*r * 2;
        float h = size;

        // horizontal offset of even rows
        float x_offset = y % 2 == 0 ? w/2 : 0;

        return new HexF(
                x * 2 * w / 2 + x_offset,
                (h - r/2) * y,
                w,
                h,
                r
        );
    }

    /**
     * Draws each Task cell's clue text, laid out at the unscaled tile size. canvas.scale around
     * (dx, dy) then scales the whole layout, and save/restore keeps that transform out of later
     * drawing. The text box is one hex width minus 4 wide and one tile high, centred both ways and
     * nudged 6 right and 2 up.
     */
    private void renderText(Paint paint, Canvas canvas,  float dx, float dy, float scale)
    {
        float _dw = (float)(Math.sqrt(3d)/2) *_tileSize/2*2;
        float size = _tileSize;
        float _ox = dx;
        float _oy = dy;

        float text_off_x = 6;
        float text_off_y = -2;
        float text_w = _dw - 4;
        float text_h = size;

        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Fixed size of about 10.7 units before the canvas scale is applied.
        paint.setTextSize(32/3f);

        TextElement element = new TextElement();
        element.width = (int)text_w;
        element.height = (int)text_h;
        element.align = TextAlign.center;
        element.color = _settings.header_text_color;
        element.line_height = 1;
        element.vertical_align = VerticalAlign.middle;


        canvas.save();
        canvas.scale(scale, scale, dx, dy);

        for(int y = 0; y< _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                HexwordItem item = _matrix[x][y];
                if(item.type == HexwordItemType.Task)
                {
                    // One text element serves every clue; only its text is replaced before each
                    // layout.
                    ArrayList<com.obnevo.puzzlefeedblind.model.TextItem> pieces = TextHelper.parse(item.task);
                    element.text = item.task;

                    ArrayList<ImposeItem> list = TextHelper.impose(element, pieces, paint);

                    HexF hex = getHexPoint(x, y, size);
                    TextHelper.render(element, list, paint, canvas, hex.x + _ox + text_off_x, hex.y + _oy + text_off_y);
                }
            }
        }

        canvas.restore();
    }

    /**
     * Paints the static grid in four passes so later layers sit on top: filled shapes, Value
     * borders, Task borders, then one arrow per Task cell. Empty cells are skipped; Task cells
     * fill with the header colour and all other cells with the cell colour.
     */
    private void renderCells(Paint paint, Canvas canvas,  float dx, float dy,  float size, float scale)
    {
        float _ox = dx;
        float _oy = dy;

        float border_l = _settings.border_width;
        float border_o = _settings.header_border_width;

        Paint cellPaint = new Paint();
        cellPaint.setStyle(Paint.Style.FILL);
        cellPaint.setColor(_settings.cell_color.getColor());
        Paint headerBgPaint = new Paint();
        headerBgPaint.setStyle(Paint.Style.FILL);
        headerBgPaint.setColor(_settings.header_color.getColor());



        // draw cell shapes
        for(float y = 0; y < _rows; y++)
        {
            for(float x = 0; x < _colls; x++)
            {
                HexwordItem item = _matrix[(int)x][(int)y];
                if(item.type == HexwordItemType.Empty) continue;

                HexF hex = getHexPoint(x, y, size);
                float hx = hex.x + _ox;
                float hy = hex.y + _oy;

                // A fill path needs only the six vertices (angles 0° to 300°), since filling
                // closes the shape.
                Path path=new Path();
                path.moveTo(hx + hex.r + hex.r * (float)Math.sin(0 * pi / 6), hy + hex.r + hex.r * (float)Math.cos(0 * pi / 6));
                for (float i = 0; i < 6; i++)
                {
                    path.lineTo(hx + hex.r + hex.r * (float)Math.sin(2 * i * pi / 6), hy + hex.r + hex.r * (float)Math.cos(2 * i * pi / 6));
                }
                if(item.type == HexwordItemType.Task)
                    canvas.drawPath(path, headerBgPaint);
                else
                    canvas.drawPath(path, cellPaint);
            }
        }

        // draw cells borders
        Paint borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setColor(_settings.border_color.getColor());
        // Stroke widths follow the scale but are floored to whole pixels and never drop below 1; a
        // border of 1.5 at scale 0.5 gives floor(0.75) = 0, which is raised to 1.
        float bl = (float)Math.floor(border_l*scale);
        if(bl < 1)
            bl = 1;
        borderPaint.setStrokeWidth(bl);
        borderPaint.setStyle(Paint.Style.STROKE);


        for(int y = 0; y < _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                if(_matrix[x][y].type != HexwordItemType.Value) continue;
                HexF hex = getHexPoint(x, y, size);
                float hx = hex.x + _ox;
                float hy = hex.y + _oy;

                Path sh= new Path();
                sh.moveTo(hx + hex.r + hex.r * (float)Math.sin(0 * pi / 6), hy + hex.r + hex.r * (float)Math.cos(0 * pi / 6));
                // Seven lineTo steps return to the starting vertex, so the stroked outline has no
                // gap on its last edge.
                for (int i = 0; i < 7; i++)
                {
                    sh.lineTo(hx + hex.r + hex.r * (float) Math.sin(2 * i * pi / 6), hy + hex.r + hex.r * (float) Math.cos(2 * i * pi / 6));
                }
                canvas.drawPath(sh, borderPaint);
            }
        }

        // draw header borders
        Paint headerBorderPaint = new Paint();
        headerBorderPaint.setAntiAlias(true);
        headerBorderPaint.setColor(_settings.header_border_color.getColor());
        float bo = (float)Math.floor(border_o*scale);
        if(bo < 1)
            bo = 1;
        headerBorderPaint.setStrokeWidth(bo);
        headerBorderPaint.setStyle(Paint.Style.STROKE);


        for(int y = 0; y < _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                if(_matrix[x][y].type != HexwordItemType.Task) continue;
                HexF hex = getHexPoint(x, y, size);
                float hx = hex.x + _ox;
                float hy = hex.y + _oy;

                Path sh=new Path();
                sh.moveTo(hx + hex.r + hex.r * (float)Math.sin(0 * pi / 6), hy + hex.r + hex.r * (float)Math.cos(0 * pi / 6));
                for (float i = 0; i < 7; i++)
                {
                    sh.lineTo(hx + hex.r + hex.r * (float) Math.sin(2 * i * pi / 6), hy + hex.r + hex.r * (float) Math.cos(2 * i * pi / 6));
                }
                canvas.drawPath(sh, headerBorderPaint);
            }
        }



        Paint arrowPaint = new Paint();
        arrowPaint.setAntiAlias(true);
        arrowPaint.setStyle(Paint.Style.FILL);
        arrowPaint.setColor(_settings.arrow_color.getColor());

        // draw arrows
        for(int y = 0; y < _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                HexwordItem item = _matrix[x][y];
                if(item.type != HexwordItemType.Task) continue;
                // Arrow geometry is centred on the hexagon centre. The arrow base lies just past
                // the edge: hs·sin 60° is the distance from centre to a side, plus the scaled
                // header border, minus 1.
                float hs = size/2; // half size
                HexF hex = getHexPoint(x, y, size);
                float hx = hex.x + _ox + hs;
                float hy = hex.y + _oy + hs;

                // arrow offset from center
                float offset = hs * (float)Math.sin(toRad(60)) + border_o*scale - 1;
                float lineW = 5 * scale;
                float to_arr = 10 * scale;

                // Each arrow step turns 60°. Points are subtracted from the centre, so the arrow
                // points opposite its angle: arrow 0 has its tip 10·scale beyond the left side,
                // and arrow 1 points up-left. The two base corners lie lineW from the base point
                // at angle+100° and angle+260°, giving a narrow triangle.
                float angle = item.arrow * 60;
                float a1 = angle + 100;
                float a2 = angle + 260;

                float baseDx = (float)Math.cos(toRad(angle)) * (offset) ;
                float baseDy = (float)Math.sin(toRad(angle)) * (offset);

                float tipDx = (float)Math.cos(toRad(angle)) * (offset + to_arr) ;
                float tipDy = (float)Math.sin(toRad(angle)) * (offset + to_arr);
                float corner1Dx = (float)Math.cos(toRad(a1)) * (lineW) ;
                float corner1Dy = (float)Math.sin(toRad(a1)) * (lineW);
                float corner2Dx = (float)Math.cos(toRad(a2)) * (lineW);
                float corner2Dy = (float)Math.sin(toRad(a2)) * (lineW);

                Path arrowPath=new Path();
                arrowPath.moveTo(hx - tipDx, hy - tipDy);
                arrowPath.lineTo(hx - baseDx - corner1Dx, hy - baseDy - corner1Dy);
                arrowPath.lineTo(hx - baseDx - corner2Dx, hy - baseDy - corner2Dy);
                arrowPath.lineTo(hx - tipDx, hy - tipDy);
                canvas.drawPath(arrowPath, arrowPaint);
            }
        }
    }

    /**
     * Draws the answer letter of each Value cell that has one, centred on the hexagon: the
     * left-edge term plus half the width reduces to x + r, minus half the measured text width. The
     * baseline sits half a cell down plus 13·scale. Only renderTex calls this, and only once the
     * puzzle is done.
     */
    private void renderLetters(Paint paint, Canvas canvas, float dx, float dy, float size, float scale)
    {
        paint.setColor(_settings.text_color.getColor());
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(1);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);

        float m = 0.6f;
        paint.setTextSize(size*m);

        for(float yp = 0; yp < _rows; yp++)
        {
            for(float xp = 0; xp < _colls; xp++)
            {
                HexwordItem item = _matrix[(int)xp][(int)yp];
                if(item.type != HexwordItemType.Value || item.taskChar == 0) continue;
                HexF hex = getHexPoint(xp, yp, size);
                float text_x = hex.x + hex.r - hex.w/2 + dx + hex.w/2 - paint.measureText(""+item.taskChar)/2;
                float text_y = hex.y + dy + hex.h/2 + 13*scale;
                canvas.drawText("" + item.taskChar, text_x, text_y, paint);
            }
        }
    }

    /**
     * Degrees to radians using the float π.
     */
    private float toRad(float a)
    {
        return pi*a/180;
    }

    /**
     * Builds the save record. While unsolved, each Value cell holding a letter contributes two
     * chars: its column and row packed as column·256 + row, then the letter, so cell (2, 3) packs
     * to 515. A packed value equal to '\r' (column 0, row 13) is written as 1013 instead. A solved
     * puzzle stores a null save, and isDone is always added as "1" or "0".
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> ret = new ArrayList<String[]>();

        if(!isDone())
        {
            StringBuilder save = new StringBuilder();

            for (int y = 0; y < _rows; y++)
            {
                for (int x = 0; x < _colls; x++)
                {
                    HexwordItem item = _matrix[x][y];

                    if(item.type != HexwordItemType.Value) continue;

                    if(item.c != 0)
                    {
                        char xy = (char)(x << 8 | y);
                        if(xy == '\r')
                            xy = 1013;
                        save.append(xy).append(item.c);
                    }
                }
            }
            ret.add(new String[]{"save", save.toString()});
        }
        else
        {
            ret.add(new String[]{"save", null});
        }

        ret.add(new String[]{"isDone", isDone() ? "1" : "0"});

        return ret;
    }

    /**
     * Restores state from CloudSaver; missing or empty data means a fresh puzzle. isDone is read
     * first, and a solved puzzle only turns transparent, with no letters restored. Otherwise the
     * save string is read in pairs: 1013 is mapped back to '\r', the value is unpacked into column
     * (high byte) and row (low byte), and the following char becomes that cell's letter.
     */
    @Override
    public void Load() {
        HashMap<String, String> data =  CloudSaver.load(_context, _parent.Magazine, this);
        if(data == null || data.size() == 0) return;//new data

        setDone(data.get("isDone").equals("1"), false);

        String save = data.get("save");

        if(save == null && !isDone()) return;

        if(isDone())
        {
            _settings.setTransparent();
        }
        else
        {
            for (int i = 0; i < save.length(); i += 2)
            {
                short xy = (short)save.charAt(i);
                if(xy == 1013)
                    xy = '\r';
                int x = xy >> 8;
                int y = xy & 0xff;
                _matrix[x][y].c = save.charAt(i + 1);
            }
        }
    }

    /**
     * True when (x, y) is parent's own Task cell or one of its children; with a null child list,
     * only the Task cell itself counts.
     */
    public boolean coursorIn(int x, int y, HexwordItem parent)
    {
        if(parent.x == x && parent.y == y) return true;

        if(parent.childs != null)
        {
            for(HexwordItem child: parent.childs)
            {
                if(child.x == x && child.y == y)
                    return true;
            }
        }

        return false;
    }

    /**
     * Handles a tap at grid-relative pixels: finds the cell, clamps the cursor, chooses the word,
     * and moves the cursor off a tapped clue cell into its word. A tap that hits no hexagon leaves
     * everything unchanged.
     */
    public void doClick(float x, float y)
    {
        Point point = getCursor(x, y);
        if(point == null) return;

        int last_x = _cursorX;
        int last_y = _cursorY;

        _cursorX = point.x;
        _cursorY = point.y;

        // The clamps keep the cursor inside the grid. Even rows are shifted right by half a cell,
        // so they allow one column fewer: with 7 columns, column 6 on row 0 becomes 5, while row 1
        // keeps 6.
        if(_cursorX < 0 ) _cursorX = 0;
        if(_cursorY < 0 ) _cursorY = 0;
        if(_cursorX >= (_cursorY % 2 == 0 ?_colls-1 : _colls) ) _cursorX = (_cursorY % 2 == 0 ?_colls-1 : _colls) - 1;
        if(_cursorY >= _rows ) _cursorY = _rows - 1;


        // Where words cross, ws has several entries and the branches below decide which is active.
        // The first tap selects the first word. The tap that gave focus, or a tap on a different
        // cell still in the current word, keeps the selection. Tapping the same cell again while
        // the first word is selected switches to the second, and any other case goes back to the
        // first. A cell in no word leaves the selection as it was.
        ArrayList<HexwordItem> ws = findWord(_cursorX, _cursorY);

        if(ws.size() == 1) _selectedWord = ws.get(0);
        else if(ws.size() > 1)
        {
            if(_selectedWord == null)
            {
                    // first touch: select first
                _selectedWord = ws.get(0);
            }
            else if(_setFocus && coursorIn(_cursorX, _cursorY, _selectedWord))
            {
                // same focus event as last
            }
            else if(!(last_x == _cursorX && last_y == _cursorY) && coursorIn(_cursorX, _cursorY, _selectedWord))
            {
                // not first touch on same cell: do nothing
            }
            else if(last_x == _cursorX && last_y == _cursorY && _selectedWord == ws.get(0))
            {
                // first touch or same dbl touch
                _selectedWord = ws.get(1);
            }
            else
            {
                // not first touch
                _selectedWord = ws.get(0);
            }
        }

        // Tapping the clue cell itself moves the cursor to the word's first letter. If that letter
        // is already fixed, the cursor moves forward to the first unfixed child within six steps;
        // when all are fixed, it stays on the cell reached after the last step.
        if(_selectedWord != null && _selectedWord.x == _cursorX && _selectedWord.y == _cursorY && _selectedWord.first != null)
        {
            HexwordItem fc = _selectedWord.first;
            if(fc.isFixed)
            {
                boolean found = false;

                for (int i = 0; i < 6; i++)
                {
                    fc = getNext(fc);

                    if (!fc.isFixed)
                    {
                        _cursorX = fc.x;
                        _cursorY = fc.y;

                        found = true;
                        break;
                    }
                }

                if(!found)
                {
                    _cursorX = fc.x;
                    _cursorY = fc.y;
                }
            }
            else
            {
                _cursorX = fc.x;
                _cursorY = fc.y;
            }
        }
    }

    /**
     * _cursor holds the four integers passed to every highlight draw; mTextureIV is a scratch
     * array refilled per glyph by charTextureInt, so no array is allocated per letter.
     */
    public int[] _cursor =  new int[]{465, 869, 111, -125};
    public int[] mTextureIV = new int[4];

    /**
     * Draws the live layer with GL: tinted highlights for fixed cells, the selected word and the
     * cursor, then the typed letters. A solved puzzle draws nothing here; renderTex paints its
     * answers instead.
     */
    @Override
    public void draw(GL10 gl) {



        if(isDone()) return;

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR); // GL_LINEAR

        float size = _scale*_tileSize;

        for(int y = 0; y < _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                if(_matrix[x][y].isFixed)
                {
                    ElementColor c = _settings.fixed_color;
                    gl.glColor4f(c.fr, c.fg, c.fb, c.fa);

                    HexF hex = getHexPoint(x, y, size);
                    G.draw(gl, _cursor, _dx + (hex.x + hex.r - hex.w / 2), _dy + hex.y, hex.w, hex.h);
                }
            }
        }


        if(_selectedWord != null && focused)
        {
            for(HexwordItem ch: _selectedWord.childs)
            {
                ElementColor c = _settings.select_color;
                gl.glColor4f(c.fr, c.fg, c.fb, c.fa);

                HexF hex = getHexPoint(ch.x, ch.y, size);
                G.draw(gl, _cursor, _dx + (hex.x + hex.r - hex.w / 2), _dy + hex.y, hex.w, hex.h);
            }
        }




        if(focused)
        {
            ElementColor c = _settings.select_color;
            // The cursor uses the selection colour with every channel, alpha included, divided by
            // 1.5, so alpha 0.6 becomes 0.4. It is drawn after the word highlight and so lands on
            // top of it.
            gl.glColor4f(c.fr/1.5f, c.fg/1.5f, c.fb/1.5f, c.fa/1.5f);

            HexF hex = getHexPoint(_cursorX, _cursorY, size);
            G.draw(gl, _cursor, _dx + (hex.x + hex.r - hex.w / 2), _dy + hex.y, hex.w, hex.h);
        }







        // The smaller font texture is used once a cell is under 64 pixels high, which means a
        // scale below 1.
        AngleFont ff = _scale * _tileSize < 64 ? Game.crossFontSmall : Game.crossFont;


        G.bindTexture(ff.mTexture, gl, GL10.GL_LINEAR); // GL_LINEAR


        // draw text (GL_ONE, GL_ONE_MINUS_SRC_ALPHA)
        gl.glColor4f(1, 1, 1, 1);
        // Glyphs are blended with GL_ONE as the source factor; the GL_SRC_ALPHA blend is restored
        // after the letters so later drawing is unaffected.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);



        ElementColor c = _settings.text_color;
        gl.glColor4f(c.fr, c.fg, c.fb, c.fa);

        for(int y = 0; y < _rows; y++)
        {
            for(int x = 0; x < _colls; x++)
            {
                char letter = _matrix[x][y].c;
                if(letter == 0)
                    continue;

                // 60% of cell size
                float m = 0.6f;
                // Glyph width is the font's width ratio times the tile size over the font height,
                // scaled by _scale and 60%. The glyph is drawn that wide and 60% of the cell high,
                // centred on x + r minus half its width and raised 20·_scale from the cell middle.
                float w = ff.charWidth(letter) * _tileSize;
                float ch = ff.mHeight;
                float scale = w / ch * _scale * m;



                HexF hex = getHexPoint(x, y, size);
                float ch_x = hex.x + hex.r - hex.w/2 + _dx + hex.w/2 - scale/2;
                float ch_y = hex.y + _dy + hex.h/2 - 20*_scale;

                ff.charTextureInt(letter, mTextureIV);
                G.draw(gl, mTextureIV, ch_x, ch_y, scale, size * m);
            }
        }




        // restore default blend (GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA)
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);









        super.draw(gl);

    }

    /**
     * Fits the grid into the element at the page scale while keeping its proportions, since _scale
     * is the smaller of the two fit ratios. An element 400 by 300 at page scale 1, with _w ≈ 388
     * and _h = 304, gives min(0.987, 1.031) = 0.987. The origin follows the element position,
     * shifted left by _offset·_scale.
     */
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale)
    {
        //scale to cell_size
        _scale = Math.min(Element.height * pageScale / _h, Element.width * pageScale / _w);

        _dx = pageX + Element.x * pageScale - _offset * _scale;
        _dy = pageY + Element.y * pageScale;

        _dw =  _w*pageScale;
        _dh =  _h*pageScale;
    }

    @Override
    public void keyboardSizeChanged(int height)
    {
        // Opening or resizing the keyboard moves the visible bottom edge, so the cursor may need
        // scrolling back into view.
        ensureCursorVisible();
    }

    @Override
    public void step(float dt)
    {
        super.step(dt);
    }

    /**
     * Scrolls the page so the cursor cell is fully on screen. For each axis it computes the object
     * origin that would bring the cell inside the screen, with the bottom limited by the top of a
     * visible keyboard, or keeps the current origin when the cell already fits. Subtracting the
     * object's offset from the page origin turns this into a page position: a cell ending at y =
     * 900 above a bottom line of 800 moves the page up by 100.
     */
    public void ensureCursorVisible()
    {
        float size = _scale*_tileSize;
        HexF hex = getHexPoint(_cursorX, _cursorY, size);
        float _x = hex.x + hex.r - hex.w / 2 + _dx;
        float _y = hex.y + _dy;
        float bottom_line = _parent.ScreenHeight - (Game.mKeyboard != null && Game.mKeyboard.isVisible() ? Game.mKeyboard.getVisibleHeight() : 0);


        float shift_x = 0;
        float shift_y = 0;

        if(_x < 0 )
        {
            shift_x =_dx - _x;
        }
        else if(_x + hex.w > _parent.ScreenWidth)
        {
            shift_x =_dx - (_x + hex.w - _parent.ScreenWidth);
        }
        else
        {
            shift_x = _dx;
        }

        if(_y < 0 )
        {
            shift_y =_dy - _y;
        }
        else if(_y + hex.h > bottom_line)
        {
            shift_y =_dy - (_y + hex.h - bottom_line);
        }
        else
        {
            shift_y = _dy;
        }

        float sdx = _dx - _parent.Dx;
        float sdy = _dy - _parent.Dy;

        _parent.moveTo(shift_x-sdx, shift_y-sdy);
    }

    /**
     * Turns keyboard input into cell edits. Input comes from a KeyEvent or from an on-screen
     * button code; only key-up or event-less input is handled, and nothing happens until a word is
     * selected.
     */
    @Override
    public boolean keyPress(KeyEvent event, ArrayList<String> options, int modeFlags, int buttonCode)
    {
        String characters = null;
        int keyCode = 0;
        int keyUnicode = 0;
        int key_action = KeyEvent.ACTION_UP;


        if(event != null)
        {
            key_action = event.getAction();
            characters = event.getCharacters();
            keyCode = event.getKeyCode();
            keyUnicode = event.getUnicodeChar();
        }

        // Button codes: 0, 3 and 4 are consumed with no effect, 1 acts as delete, 2 as space, and
        // any other value is taken as a character code. -1 means no button.
        if(buttonCode != -1)
        {
            switch (buttonCode)
            {
                case 0:
                case KeyboardView.BTN_UNDO:
                case KeyboardView.BTN_REDO:
                    return true;
                case KeyboardView.BTN_BACKSPACE:
                    keyCode = KeyEvent.KEYCODE_DEL;
                    break;
                case 2:
                    keyCode = KeyEvent.KEYCODE_SPACE;
                    keyUnicode = ' ';
                    break;
                default:
                    characters = new String(new char[]{(char)buttonCode});
            }
        }



        // Input is handled on key up. With a null event the action defaults to ACTION_UP, so
        // button input still goes through.
        if(key_action == KeyEvent.ACTION_DOWN) return false;




        boolean noCharacters = characters == null;
        char[] text = null;

        if(_selectedWord == null)
            return false;

        // Delete on a fixed cell only steps the cursor back to the previous unfixed cell in the
        // word and reports the key as unhandled. On an editable cell it clears the letter first,
        // steps back the same way and runs change().
        if(keyCode == KeyEvent.KEYCODE_DEL)
        {
            if(_matrix[_cursorX][_cursorY].isFixed)
            {
                HexwordItem fc = _matrix[_cursorX][_cursorY];

                for (int i = 0; i < 6; i++)
                {
                    fc = getPrev(fc);

                    if (!fc.isFixed)
                    {
                        _cursorX = fc.x;
                        _cursorY = fc.y;
                        break;
                    }
                }


                return false;
            }

            HexwordItem fc = _matrix[_cursorX][_cursorY];
            fc.c = 0;

            for (int i = 0; i < 6; i++)
            {
                fc = getPrev(fc);
                if (!fc.isFixed)
                {
                    _cursorX = fc.x;
                    _cursorY = fc.y;
                    break;
                }
            }


            change();
            return true;
        }

        if(keyCode == KeyEvent.KEYCODE_SPACE)
        {
            // space clears the cell
            text = new char[1];
        }

        // When no character string came in and Game.isRu() holds, the text is taken from
        // keyCodeCorrect.
        if(noCharacters && Game.isRu())
            text = keyCodeCorrect(keyCode, text);

        // Last fallback is the event's Unicode character; a key without one (0 or negative) is
        // left unhandled.
        if((characters == null || characters.length() == 0) && text == null)
        {
            if(keyUnicode <= 0)
                return false;
            text = new char[]{(char)keyUnicode};
        }

        if(text == null)
            text = characters.toCharArray();
        // Letters are stored upper-cased; the char 0 from space is unchanged by this, so space
        // still clears the cell.
        text = new String(text).toUpperCase().toCharArray();

        // Each typed char goes to the cursor cell. An editable cell takes it, and the cursor jumps
        // to the next empty cell within six steps, staying put if the word is full. A fixed cell
        // drops the char unless it matches the fixed letter, in which case the cursor just moves
        // one step on, so the player can type through a known letter.
        for (int i = 0; i < text.length; i++)
        {
            HexwordItem fc = _matrix[ _cursorX ][ _cursorY ];

            if(!fc.isFixed)
            {
                fc.c = text[i];
                for(int j=0; j < 6;j++)
                {
                    fc = getNext(fc);
                    if(fc.c == 0)
                    {
                        _cursorX = fc.x;
                        _cursorY = fc.y;
                        break;
                    }

                }
            }
            else if(normalizeChar(fc.c) == normalizeChar(text[i]))
            {
                fc = getNext(fc);
                _cursorX = fc.x;
                _cursorY = fc.y;
            }
        }
        change();
        return true;
    }

    /**
     * Treats a touch as a tap only when the scale is unchanged since the press and the finger
     * moved less than 20 pixels, so pinch zoom and drags are ignored. A tap inside the grid takes
     * focus, selects through doClick, sets the keyboard tooltip to the selected clue and shows the
     * text keyboard; a tap outside drops focus. Returning false lets the page keep handling the
     * event, and a solved puzzle ignores touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if(isDone())
            return false;

        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if(_mscale == _scale && mClickPosition.distance(event.getX() ,event.getY()) < 20)
                {
                    float cx = event.getX() - _dx;
                    float cy = event.getY() - _dy;
                    if(cx >0 && cx < _w*_scale && cy>0 && cy < (_h)*_scale)
                    {
                        if(!focused)
                        {
                            _parent.focus(this);
                            // Records that this tap is the one that gave focus; doClick reads this
                            // to keep the current selection.
                            _setFocus = true;
                        }
                        else
                            _setFocus = false;

                        doClick(cx, cy);

                        if (Game.mKeyboard != null)
                        {
                            if(_selectedWord != null)
                                _parent.showKeyboardTooltip(_selectedWord.task);
                            else
                                _parent.showKeyboardTooltip(null);
                        }

                        _parent.showKeyboard(KeyboardView.KeyboardType.text, this);
                    }
                    else
                    {
                        focused = false;
                    }
                }
                break;
        }
        return false;
    }

    /**
     * Paints the static layer into the page texture. It fits the grid to the given box the same
     * way updatePageState does, shifts it left by _offset, draws the cells and then the clue text,
     * and adds the answer letters only when the puzzle is done.
     */
    @Override
    public void renderTex(Paint paint, Canvas canvas, float x, float y, float width, float height, float pageScale, float cropX, float cropY)
    {
        float scale = Math.min(height/_h, width/_w);
        float _x = x-_offset*scale;

        float size = scale * _tileSize;

        renderCells(paint, canvas, _x, y, size, scale);
        renderText(paint, canvas, _x, y, scale);

        if(isDone())
        {
            renderLetters(paint, canvas, _x, y, size, scale);
        }

    }


}
