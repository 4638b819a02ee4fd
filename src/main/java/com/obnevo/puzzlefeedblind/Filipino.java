/*
 * Implements a path-drawing grid puzzle. FormatReader supplies a grid of FilipinoItem cells with
 * numbered task cells, and the player drags a path from one task cell to a matching one; the
 * path's length must equal the number. Touch events flow through onTouchEvent into startDrag,
 * dragStep and endDrag, which build _currenPath and store it in _paths if it passes the rules.
 * onChange then runs relayout, which rebuilds the cached rectangles and connector lines that draw
 * renders with GL, and checkWin, which decides whether the puzzle is solved. renderTex paints the
 * static grid and numbers onto a Canvas, while GetSaveData and Load convert _paths to and from
 * text through CloudSaver. updatePageState must run before drawing or touch handling because it
 * sets the offset and scale every coordinate conversion uses, and _sync guards the matrix and path
 * lists shared by touch, layout and drawing.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.FilipinoElement;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.util.Triplet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

public class Filipino extends PageObject {
    private final FilipinoElement _settings;
    private final AngleSurfaceView _view;
    /**
     * Side of one cell in element units; the grid is this times the column and row counts, and
     * screen pixels are these units times _scale.
     */
    private final float _tileSize = 20;
    /**
     * Latest touch position in screen pixels; startDrag converts it to a tile and the selection
     * counter is drawn at it.
     */
    private AngleVector _currPos = new AngleVector();
    /**
     * Screen position of the last ACTION_DOWN, used on ACTION_UP to tell a tap (moved less than
     * _tileSize pixels) from a drag.
     */
    private AngleVector mClickPosition =new AngleVector();
    private boolean _drag = false;
    private Point _firstPos = new Point();
    /**
     * Committed paths, each a stack ordered from its start cell to its end cell; endDrag removes
     * every path sharing a cell with a new one before adding it.
     */
    public List<Stack<PathItem>> _paths = Collections.synchronizedList(new ArrayList<Stack<PathItem>>());
    /**
     * Path colors indexed by a cell's color number minus one; when null, every path uses
     * mark_color.
     */
    private ElementColor _path_colors[];
    /**
     * The same colors with HSV value capped at 0.7, used for the number text on the static
     * texture.
     */
    private ElementColor _path_tuned_colors[];
    /**
     * Indexed [x][y], column first, so _matrix.length is the column count.
     */
    private FilipinoItem[][] _matrix;
    /**
     * Path being dragged, or null when no drag is active; draw shows it translucent over the
     * committed paths.
     */
    public Stack<PathItem> _currenPath;
    /**
     * _dx/_dy are the screen position of the grid's top-left corner and _dw/_dh its size in
     * pixels, all set by updatePageState.
     */
    private float _dx, _dy;
    public float _dw, _dh;
    private float _w, _h;
    private int _colls, _rows;
    /**
     * _scale is screen pixels per element unit; _mscale keeps its value from touch down, so a zoom
     * between down and up is not taken for a tap.
     */
    private float _scale;
    private float _mscale;
    private Context _context;
    /**
     * Lock shared by touch handling, relayout, Load and draw, so none of them sees _matrix, _paths
     * or _currenPath half updated.
     */
    private Object _sync = new Object();
    /**
     * Tile and time of the previous tap, for double-tap detection within 500 ms; (-1,-1) and -1
     * mean no pending tap.
     */
    private Point _lastTile = new Point(-1, -1);
    private long _lastTileTime = -1;
    private final SelectionCounter _selectionCounter;
    private boolean _capture;
    /**
     * Clamped tile under ACTION_DOWN, compared with the tile under ACTION_UP to detect a tap on
     * one cell.
     */
    private int _startCursorX;
    private int _startCursorY;

    /**
     * Expected solution paths, each sorted by the x-then-y key from the constructor; when empty,
     * checkWin checks the puzzle rules instead.
     */
    private ArrayList<ArrayList<Point>> _answers;
    /**
     * Last finger position in element units, not tiles; ensureCursorVisible scrolls the page so it
     * stays on screen.
     */
    public PointF finger = new PointF();
    private boolean _isWin;
    /**
     * True from touch down until the first move decides whether the gesture becomes a path drag.
     */
    private boolean _checkDist;

    /**
     * Reads the grid, answers and colors, derives the tuned colors, sorts each answer and sizes
     * the grid. Load comes last because its relayout needs _matrix, _rows and _colls.
     */
    public Filipino(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element) {
        super(parent, element, false, context);
        _settings = (FilipinoElement) element;
        _view = view;
        _context = context;
        Triplet<FilipinoItem[][], ArrayList<ArrayList<Point>>, ElementColor[]> res = FormatReader.readFilipino(_parent.Magazine.id, element.src);
        _matrix = res.A;
        _answers = res.B;
        _path_colors = res.C;
        // Tuned colors keep hue and saturation but darken anything brighter than 0.7 in HSV value:
        // white (255,255,255) becomes roughly (178,178,178), while a color at or below 0.7 is
        // reused as is.
        if(_path_colors != null) {
            _path_tuned_colors = new ElementColor[_path_colors.length];
            for (int i=0; i<_path_colors.length; i++) {
                ElementColor c = _path_colors[i];
                float hsv[] = new float[3];
                Color.RGBToHSV(c.r, c.g, c.b, hsv);
                if(hsv[2] > 0.7f) {
                    hsv[2] = 0.7f;
                    int color = Color.HSVToColor(hsv);
                    _path_tuned_colors[i] = new ElementColor((color>>16)&255, (color>>8)&255, color&255);
                } else _path_tuned_colors[i] = c;
            }
        }
        // The key 1000*dx + dy orders points by x, then y, as long as y values differ by less than
        // 1000; checkWin sorts player paths with the same key so lists compare item by item. For
        // (1,5) against (2,0) the key is -995, so (1,5) comes first.
        for(ArrayList<Point> path: _answers) {
            Collections.sort(path, new Comparator<Point>() {
                public int compare(Point lhs, Point rhs) {
                    return 1000*(lhs.x - rhs.x) + lhs.y - rhs.y;
                }
            });
        }
        // The matrix needs at least one column, since _matrix[0] gives the row count.
        _colls = _matrix.length;
        _rows = _matrix[0].length;
        _w = _tileSize * _colls;
        _h = _tileSize * _rows;
        _selectionCounter = new SelectionCounter(_settings.select_num_color, _settings.select_num_text_color);
        Load();
    }

    /**
     * Block of same-colored cells in tile units: x,y is the top-left cell, maxX/maxY the inclusive
     * bottom-right cell, and w,h the size in cells.
     */
    public class DrawRect {
        public int w, h, x, y, maxX, maxY;
        public ElementColor color;

        private DrawRect() {}
    }
    /**
     * Connector segment in fractional tile units; hor marks a horizontal segment so addDir can
     * stretch it with the next arm of the same orientation.
     */
    public class DrawRectF {
        public float w, h, x, y;
        public boolean hor;
        public ElementColor color;

        private DrawRectF() {}
    }

    /**
     * Caches rebuilt by relayout and read by draw; relayout replaces each list whole instead of
     * editing it.
     */
    private ArrayList<DrawRect> _rects = new ArrayList<DrawRect>();
    private ArrayList<DrawRectF> _lines = new ArrayList<DrawRectF>();

    /**
     * With stored answers, the number of paths must equal the number of answers and each answer
     * must match some path cell for cell after sorting. Without answers, every task cell must be
     * an end of a path whose length is that cell's value. A win marks the object done, fades the
     * texture colors and posts the score.
     */
    private void checkWin(){
        if(isDone()) return;
        if(_answers.size() > 0) {
            // A solution needs exactly one path per answer, so any other count is rejected at
            // once.
            if(_paths.size() != _answers.size()) return;
            // count grows once per matching (path, answer) pair, and the test below needs it to
            // equal the number of answers.
            int count = 0;
            ArrayList<Point> sorted = new ArrayList<Point>();
            for(Stack<PathItem> path: _paths){
                sorted.clear();
                for(Point point: path) sorted.add(point);
                Collections.sort(sorted, new Comparator<Point>() {
                    public int compare(Point lhs, Point rhs) {
                        return 1000*(lhs.x - rhs.x) + lhs.y - rhs.y;
                    }
                });
                for(ArrayList<Point> ans: _answers){
                    // Lengths must match first, so the item loop cannot read past either list.
                    if(ans.size() != sorted.size()) continue;
                    boolean err = false;
                    for(int i=0; i<ans.size(); i++){
                        Point p1 = sorted.get(i);
                        Point p2 = ans.get(i);
                        if(!p1.equals(p2)){ err = true; break; }
                    }
                    if(!err) count++;
                }
            }
            if(count == 0 || count != _answers.size()) return;
        } else for(int y=0; y<_rows; y++)
            for(int x=0; x<_colls; x++) {
                FilipinoItem item = _matrix[x][y];
                if(!item.isTask) continue;
                boolean isPresent = false;
                for(Stack<PathItem> path: _paths) {
                    // Any empty path ends the check as unsolved.
                    if(path.size() == 0) return;
                    Point start = path.get(0);
                    Point end = path.peek();
                    if (start.equals(new Point(item.x, item.y))
                     || end.equals(new Point(item.x, item.y))){
                        // The task counts only if the touching path has exactly its number of
                        // cells: for a task of value 3 at (0,0), the path (0,0),(1,0),(2,0)
                        // qualifies.
                        if(path.size() == item.value) {
                            isPresent = true;
                            break;
                        }
                    }
                }
                if(!isPresent) return;
            }
        _isWin = true;
        if(!isDone()) {
            // Fading the colors lets the solution cells that renderCells paints stand out once the
            // texture is reloaded.
            setDone(true);
            setTransparent();
            DBUtil.postScoreResult(_parent.Magazine, this);
        }
    }
    /**
     * Adds item to its shape, creating the shape and registering it in result on first use. The
     * item is marked used so neither the flood fill nor relayout's scan picks it again.
     */
    private ArrayList<FilipinoItem> addToShape(ArrayList<ArrayList<FilipinoItem>> result, FilipinoItem item, ArrayList<FilipinoItem> item_shape){
        if(item_shape == null) {
            item_shape = new ArrayList<FilipinoItem>();
            result.add(item_shape);
        }
        item_shape.add(item);
        item.used = true;
        return item_shape;
    }
    /**
     * Accepts a cell only if it exists, is not yet in a shape and carries exactly the given color;
     * uncolored cells never join a shape.
     */
    private boolean checkItemInt(ArrayList<ArrayList<FilipinoItem>> result, FilipinoItem item, ElementColor color)
    {
        if(item == null || item.used || item.inputColor == null || !item.inputColor.equals(color)) return false;
        return true;
    }
    /**
     * Flood fills from item over its four orthogonal neighbors with an explicit stack, gathering
     * every connected cell of the same color into one new entry of result. Nothing is added if
     * item itself does not qualify.
     */
    private void checkItem(ArrayList<ArrayList<FilipinoItem>> result, FilipinoItem item, ElementColor color)
    {
        if(!checkItemInt(result, item, color)) return;
        ArrayList<FilipinoItem> item_shape = null;
        item_shape = addToShape(result, item, item_shape);
        Stack<FilipinoItem> stack = new Stack<FilipinoItem>();
        while(item != null)
        {
            // Vertical neighbors: i runs from y-1 to y+1, skipping the cell itself and rows
            // outside the grid.
            for(int i=item.y-1; i<=item.y+1; i++)
                if(!(i<0||i>=_rows) && i != item.y && !_matrix[item.x][i].used && checkItemInt(result, _matrix[item.x][i], color)){
                    item_shape = addToShape(result, _matrix[item.x][i], item_shape);
                    stack.push(_matrix[item.x][i]);
                }
            // Horizontal neighbors, bounded by the column count; each accepted cell is queued so
            // its own neighbors are visited later.
            for(int i=item.x-1; i<=item.x+1; i++)
                if(!(i<0||i>=_colls) && i != item.x && !_matrix[i][item.y].used && checkItemInt(result, _matrix[i][item.y], color)){
                    item_shape = addToShape(result, _matrix[i][item.y], item_shape);
                    stack.push(_matrix[i][item.y]);
                }
            item = stack.size() > 0 ? stack.pop() : null;
        }
    }
    /**
     * Bounding box of the items, colored like the first item; null for an empty list. For
     * (2,3),(3,3),(3,4) it gives x=2, y=3, maxX=3, maxY=4, w=2, h=2.
     */
    private DrawRect getRect(ArrayList<FilipinoItem> items){
        if(items == null || items.size() == 0) return null;
        int minx = 9999, miny = 9999, maxx = 0, maxy = 0;
        for(FilipinoItem it: items){
            minx = Math.min(minx, it.x);
            miny = Math.min(miny, it.y);
            maxx = Math.max(maxx, it.x);
            maxy = Math.max(maxy, it.y);
        }
        DrawRect r = new DrawRect();
        r.x = minx;
        r.y = miny;
        r.maxX = maxx;
        r.maxY = maxy;
        r.w = maxx-minx+1;
        r.h = maxy-miny+1;
        r.color = items.get(0).inputColor;
        return r;
    }
    /**
     * Turns one connected shape into rectangles for draw. A shape of one or two cells, or one that
     * fills its bounding box, becomes a single rectangle; any other shape is cut into straight
     * runs.
     */
    private void addRect(ArrayList<DrawRect> result, ArrayList<FilipinoItem> item_shape){
        // One or two connected cells always form a rectangle, so the grid test is skipped.
        if(item_shape.size() <= 2) { result.add(getRect(item_shape)); return; }
        DrawRect r = getRect(item_shape);
        FilipinoItem[][] mat = new FilipinoItem[r.w][r.h];
        // Cells are placed mirrored (maxX - x, maxY - y); the fullness test and run lengths do not
        // depend on direction, and getRect recomputes the bounds from the items.
        for(FilipinoItem it: item_shape) mat[r.maxX - it.x][r.maxY - it.y] = it;
        boolean full = true;
        // break leaves only the inner loop, but full stays false once any gap is seen.
        for(int y=0; y<r.h; y++)
            for(int x=0; x<r.w; x++)
                if(mat[x][y] == null) { full = false; break; }
        if(full) { result.add(r); return; }
        // split the shape into rows or columns, whichever gives longer runs
        ArrayList<ArrayList<FilipinoItem>> hor_items = new ArrayList<ArrayList<FilipinoItem>>();
        ArrayList<FilipinoItem> temp_hor = new ArrayList<FilipinoItem>();
        float sum_hor_count = 0;
        float sum_hor_length = 0;
        // Each row is scanned along x; a run closes at a gap or at the last column, and its length
        // is added to the totals for the average.
        for(int y=0; y<r.h; y++){
            temp_hor = new ArrayList<FilipinoItem>();
            int len = 0;
            for(int x=0; x<r.w; x++) {
                if (mat[x][y] == null) {
                    if (len > 0) {
                        sum_hor_count++;
                        sum_hor_length += len;
                        hor_items.add(temp_hor);
                        temp_hor = new ArrayList<FilipinoItem>();
                    }
                    len = 0;
                } else {
                    len++;
                    temp_hor.add(mat[x][y]);
                    if (x == r.w - 1) {
                        sum_hor_count++;
                        sum_hor_length += len;
                        hor_items.add(temp_hor);
                        temp_hor = new ArrayList<FilipinoItem>();
                    }
                }
            }
        }
        // For an L of cells (0,0),(1,0),(2,0),(0,1), rows give runs of 3 and 1 (average 2) and
        // columns give 2, 1 and 1 (average about 1.33), so the shape becomes two horizontal
        // rectangles.
        float avg_hor_len = sum_hor_length / sum_hor_count;
        ArrayList<ArrayList<FilipinoItem>> vert_items = new ArrayList<ArrayList<FilipinoItem>>();
        ArrayList<FilipinoItem> temp_vert = new ArrayList<FilipinoItem>();
        float sum_vert_count = 0;
        float sum_vert_length = 0;
        for(int x=0; x<r.w; x++){
            int len = 0;
            temp_vert = new ArrayList<FilipinoItem>();
            for(int y=0; y<r.h; y++)
            {
                if(mat[x][y] == null) {
                    if(len > 0) {
                        sum_vert_count ++;
                        sum_vert_length += len;
                        vert_items.add(temp_vert);
                        temp_vert = new ArrayList<FilipinoItem>();
                    }
                    len = 0;
                }
                else{
                    len ++;
                    temp_vert.add(mat[x][y]);
                    if(y == r.h-1){
                        sum_vert_count ++;
                        sum_vert_length += len;
                        vert_items.add(temp_vert);
                        temp_vert = new ArrayList<FilipinoItem>();
                    }
                }
            }
        }
        float avg_vert_len = sum_vert_length / sum_vert_count;
        // A tie picks the vertical runs.
        if(avg_hor_len > avg_vert_len)
        for(ArrayList<FilipinoItem> h_items: hor_items) result.add(getRect(h_items));
        else for(ArrayList<FilipinoItem> h_items: vert_items) result.add(getRect(h_items));
    }
    /**
     * Rebuilds all derived drawing state from _paths. It clears each cell's color and repaints it
     * with its path's color, flood fills same-colored cells into shapes and rectangles, then
     * builds the connector segments of each path of two or more cells.
     */
    private void relayout(){
        synchronized (_sync) {
            for (int y = 0; y < _rows; y++)
                for (int x = 0; x < _colls; x++) {
                    // used must be reset, because checkItem skips used cells and would find no
                    // shapes on a later run.
                    _matrix[x][y].inputColor = null;
                    _matrix[x][y].used = false;
                }
            for (Stack<PathItem> path : _paths) {
                ElementColor color = getPathColor(path);
                // If two paths share a cell, the one later in _paths sets its color.
                for(Point p: path) _matrix[p.x][p.y].inputColor = color;
            }
            ArrayList<ArrayList<FilipinoItem>> result = new ArrayList<ArrayList<FilipinoItem>>();
            for (int y = 0; y < _rows; y++)
                for (int x = 0; x < _colls; x++) {
                    FilipinoItem item = _matrix[x][y];
                    if (!item.used) {
                        checkItem(result, item, item.inputColor);
                    }
                }
            ArrayList<DrawRect> rects = new ArrayList<DrawRect>();
            for(ArrayList<FilipinoItem> item_shape: result)
                addRect(rects, item_shape);
            _rects = rects;
            ArrayList<DrawRectF> lines = new ArrayList<DrawRectF>();
            for (Stack<PathItem> path : _paths) {
                // Single-cell paths get no segments; draw marks them with two short bars instead.
                if (path.size() < 2) continue;
                ElementColor path_color = getPathColor(path).getContrast();
                ArrayList<DrawRectF> thispath = new ArrayList<DrawRectF>();
                for (int i = 0; i < path.size(); i++) {
                    PathItem pi = path.get(i);
                    // End cells and cells with only one neighbor draw short stubs at the cell
                    // border instead of arms reaching the center.
                    boolean is_edge = pi.dir1 == 0 || pi.dir2 == 0 || i == 0 || i==path.size()-1;
                    addDir(thispath, pi.dir1, is_edge, path_color,pi);
                    addDir(thispath, pi.dir2, is_edge, path_color, pi);
                }
                // Segments are built per path in thispath, so addDir never stretches a segment
                // from another path.
                lines.addAll(thispath);
            }
            _lines = lines;
        }
    }
    /**
     * Adds the arm of cell p in direction dir, using SetDirs's codes (1 smaller y, 2 larger x, 3
     * larger y, 4 smaller x, 0 none), as a segment 0.1 tiles thick centered on the cell's middle
     * line. An interior arm runs 0.55 from the center to the border, and an edge arm is a 0.1 stub
     * at the border. If the previous segment has the same orientation, it is stretched instead of
     * adding a new one.
     */
    private void addDir(ArrayList<DrawRectF> lines, int dir, boolean is_edge, ElementColor path_color,PathItem p){
        DrawRectF r = null;
        float x=0, y=0, h=0, w=0;
        // amount a merged line grows by
        float grow_w = 0, grow_h = 0;
        boolean hor = false;
        switch (dir){
            case 0: return;
            case 1:
                x = p.x + 0.5f - 0.05f;
                y = p.y;
                w = 0.1f;
                h = is_edge ? 0.1f : 0.55f;
                // Interior arms grow a merged segment by 0.5, not 0.55, since the 0.05 overlap at
                // the cell center is already covered.
                grow_h = is_edge ? 0.1f : 0.5f;
                break;
            case 2:
                x = p.x + (is_edge ? 0.9f : 0.45f);
                y = p.y + 0.5f - 0.05f;
                w = is_edge ? 0.1f : 0.55f;
                h = 0.1f;
                grow_w = is_edge ? 0.1f : 0.5f;
                hor = true;
                break;
            case 3:
                x = p.x + 0.5f - 0.05f;
                y = p.y +(is_edge ? 0.9f : 0.45f);
                w = 0.1f;
                h = is_edge ? 0.1f : 0.55f;
                grow_h = is_edge ? 0.1f : 0.5f;
                break;
            case 4:
                x = p.x;
                y = p.y + 0.5f - 0.05f;
                w = is_edge ? 0.1f : 0.55f;
                h = 0.1f;
                grow_w = is_edge ? 0.1f : 0.5f;
                hor = true;
                break;
            default: break;
        }
        // For a path going right through cells x=1,2,3 on one row, cell 1's edge stub starts a
        // segment at x=1.9 with w=0.1. Cell 2's two arms grow it by 0.5 each to w=1.1, and cell
        // 3's stub adds 0.1, so one segment covers 1.9 to 3.1.
        if(lines.size() == 0 || lines.get(lines.size()-1).hor != hor){
            r = new DrawRectF();
            r.x = x;
            r.y = y;
            r.w = w;
            r.h = h;
            r.hor = hor;
            r.color = path_color;
            lines.add(r);
        }
        else {
            r = lines.get(lines.size()-1);
            // Each else binds to the nearest if: for horizontal segments, an arm left of the
            // current start moves the start and grows the width, otherwise only the width grows;
            // the last two branches treat vertical segments the same way.
            if(hor) if(r.x > x) { r.x = x; r.w += grow_w; }
            else r.w += grow_w;
            else if(r.y > y) { r.y = y; r.h += grow_h; }
            else r.h += grow_h;
        }
    }
    /**
     * Pixel version of addDir for the path being dragged: draws the arm in direction val for a
     * cell of side dw at (x,y). Thickness fw is 10% of the cell, at least 1, rounded up. For
     * dw=40, fw=4, and a non-end arm to the right starts at x+18 and is 22 wide, reaching the
     * right border.
     */
    private void drawDir(GL10 gl, float dw, float x, float y, int val, boolean is_end){
        if(val == 0) return;
        float fw = (float) Math.ceil(dw * 0.1f < 1 ? 1 : dw * 0.1f);
        float h = fw/2;
        float hw = dw/2;
        float cx = 0, cy=0, cw = 0, ch = 0;
        switch (val){
            case 1:
                cx = x + hw - h;
                cy = y;
                cw = fw;
                ch = is_end ? dw * 0.1f : hw + h;
                break;
            case 2:
                cx = x + (is_end ? dw * 0.9f : hw - h);
                cy = y + hw - h;
                cw = is_end ? dw * 0.1f : hw + h;
                ch = fw;
                break;
            case 3:
                cx = x + hw - h;
                cy = y +(is_end ? dw * 0.9f : hw - h);
                cw = fw;
                ch = is_end ? dw * 0.1f : hw + h;
                break;
            case 4:
                cx = x;
                cy = y + hw-h;
                cw = is_end ? dw * 0.1f : hw + h;
                ch = fw;
                break;
        }
        G.draw(gl, cx, cy, cw, ch);
    }
    /**
     * Color numbers in the matrix are 1-based; 0, or a puzzle without path colors, falls back to
     * mark_color.
     */
    private  ElementColor getItemColor(Point p){
        ElementColor color;
        if(_matrix[p.x][p.y].color == 0 || _path_colors == null)
            color = _settings.mark_color;
        else color = _path_colors[_matrix[p.x][p.y].color-1];
        return color;
    }
    /**
     * A path takes the color of its first cell, which endDrag requires to match the last cell's
     * color.
     */
    private ElementColor getPathColor(Stack<PathItem> path){
       return getItemColor(path.get(0));
    }
    /**
     * Draws the value of cell p from the digit font's glyphs in a contrasting color, 0.56 of a
     * cell high and centered horizontally. Digits become characters by adding 48, so 7 draws '7'.
     * A two-digit value such as 12 draws '1' shifted left by one glyph width and '2' shifted right
     * by about half a width.
     */
    private void drawNum(GL10 gl, float dw, AngleFont font, Point p){
        if(p.x < 0 || p.x >= _w || p.y < 0 || p.y >= _h) return;
        int c = _matrix[p.x][p.y].value;
        ElementColor color = getItemColor(p).getContrast();
        gl.glColor4f(color.fr, color.fg, color.fb, color.fa);
        float fw;
        float fx;
        float fy;
        if(c < 10) {
            c += 48;
            if (c == 0) return;
            fw = font.charWidth((char)c) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
            fx = _dx + p.x*dw + dw/2 - fw/2;
            fy = _dy + p.y*dw + _scale * 3.1f/0.7f;
            font.charTextureInt((char)c, mTextureIV);
            G.draw(gl, mTextureIV, fx, fy, fw, dw * 0.8f * 0.7f);
        }
        else if(c >= 10){
            char c1 = (char)(c/10+48);
            char c2 = (char) (c%10+48);
            if (c1 == 0) return;
            fw = font.charWidth(c1) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
            fx = _dx + p.x*dw + dw/2 - fw/2 - fw + 0.3f*_scale;
            fy = _dy + p.y*dw +_scale * 3.1f/0.7f;
            font.charTextureInt(c1, mTextureIV);
            G.draw(gl, mTextureIV, fx, fy, fw, dw * 0.8f * 0.7f);
            if(c2 == 0) return;
            fw = font.charWidth(c2) * _tileSize / font.mHeight * _scale * 0.8f * 0.7f;
            fx = _dx + p.x*dw + dw/2 - fw/2+fw/1.8f;
            fy = _dy + p.y*dw +_scale * 3.1f/0.7f;
            font.charTextureInt(c2, mTextureIV);
            G.draw(gl, mTextureIV, fx, fy, fw, dw * 0.8f * 0.7f);
         }
    }
    /**
     * Clamps a column index into 0.._colls-1, so touches outside the grid snap to the nearest edge
     * column; with 5 columns, -1 gives 0 and 7 gives 4.
     */
    private int cursorX(int tile_x){
        if(tile_x<0) tile_x = 0;
        return tile_x >= _colls ? _colls-1 : tile_x;
    }
    private int cursorY(int tile_y){
        if(tile_y<0) tile_y = 0;
        return tile_y >= _rows ? _rows-1 : tile_y;
    }
    private void SetDirs(){
        SetDirs(_currenPath);
    }
    /**
     * Recomputes each cell's arms in path order: dir1 points toward the previous cell and dir2
     * toward the next, coded 1 smaller y, 2 larger x, 3 larger y, 4 smaller x. Both are reset
     * first, so the first cell keeps dir1 0, the last keeps dir2 0 and a one-cell path keeps both
     * 0.
     */
    private void SetDirs(Stack<PathItem> path){
        int len = path.size();
        for(int i=0; i<len; i++){
            path.get(i).dir1 = path.get(i).dir2 = 0;
            if(i==0 && len == 1) continue;
            PathItem p1 = path.get(i);
            if(i!=0) {
                PathItem p0 = path.get(i - 1);
                int dx = p1.x - p0.x;
                int dy = p1.y - p0.y;
                // A previous cell to the left (dx > 0) means the arm points left, code 4; the
                // other branches mirror this.
                if (dx > 0) p1.dir1 = 4;
                else if (dx < 0) p1.dir1 = 2;
                else if (dy > 0) p1.dir1 = 1;
                else if (dy < 0) p1.dir1 = 3;
            }
            if(i != len - 1) {
                PathItem p2 = path.get(i + 1);
                int dx = p2.x - p1.x;
                int dy = p2.y - p1.y;
                if (dx > 0) p1.dir2 = 2;
                else if (dx < 0) p1.dir2 = 4;
                else if (dy > 0) p1.dir2 = 3;
                else if (dy < 0) p1.dir2 = 1;
            }
        }
    }
    /**
     * Set once the achievement for a path over 200 cells has been requested, so it is requested
     * only once per object.
     */
    public boolean maniac_assigned;

    /**
     * Starts a new path at the tile under _currPos, but only on a task cell; elsewhere nothing
     * changes. For example, _dx=100, _scale=2 and touch x=190 give 45 units, which is tile 45/20 =
     * 2.
     */
    private void startDrag(){
        float x = (_currPos.mX - _dx) / _scale;
        float y = (_currPos.mY - _dy) / _scale;
        int tile_x = (int)x/(int)_tileSize;
        int tile_y = (int)y/(int)_tileSize;
        tile_x = cursorX(tile_x);
        tile_y = cursorY(tile_y);
        if(_matrix[tile_x][tile_y].isTask){
            _firstPos.set(tile_x, tile_y);
            _drag = true;
            _currenPath = new Stack<PathItem>();
            _currenPath.push(new PathItem(tile_x, tile_y));
        }
    }
    /**
     * Last tile handled by dragStep, so repeated moves within one tile do no work.
     */
    private Point _lastCursor = new Point(-1, -1);
    /**
     * Moves the end of _currenPath to the target tile. It first truncates the path at the earliest
     * cell that appears again later or is the target, which undoes loops and lets the finger
     * retrace the path. It then extends along the current row to tile_x and along that column to
     * tile_y, one cell per step, so a diagonal jump becomes an L: an end at (1,1) with target
     * (3,2) pushes (2,1), (3,1), (3,2).
     */
    private void dragStep(int tile_x, int tile_y, boolean inrec){
        if(!_drag || _currenPath == null || _currenPath.size() == 0) return;
        if(!inrec && _lastCursor.equals(new Point(tile_x, tile_y))) return;
        _lastCursor.set(tile_x, tile_y);
        boolean changed = false;
        int size = _currenPath.size();
        // cut the path back to a repeated cell or to the cell under the cursor
        for(int i=0; i<size; i++) {
            boolean found = false;
            for (int j = 0; j < size; j++) {
                // Skip unless cell i repeats at another index or is the target tile; in either
                // case every cell after i is popped.
                if ((i == j || !_currenPath.get(i).equals(_currenPath.get(j))) && !_currenPath.get(i).equals(new Point(tile_x, tile_y))) continue;
                for (int k = size - 1; k > i; k--)
                    _currenPath.pop();
                found = true;
                break;
            }
            if (found) break;
        }
        PathItem p = _currenPath.peek();
        int x = Math.min(p.x, tile_x);
        int w = Math.max(p.x, tile_x) - x;
        if(p.x <= tile_x) {
            for (int i = x; i <= x+w; i++)
                if(!p.equals(new Point(i, p.y))){
                    p = new PathItem(i, p.y);
                    _currenPath.push(p);
                    changed = true;
                }
        } else {
            for (int i = x+w; i >= x; i--)
                if(!p.equals(new Point(i, p.y))){
                    p = new PathItem(i, p.y);
                    _currenPath.push(p);
                    changed = true;
                }
        }
        p = _currenPath.peek();
        int y = Math.min(p.y, tile_y);
        int h = Math.max(p.y, tile_y) - y;
        if(p.y <= tile_y) {
            for (int i = y; i <= y+h; i++)
                if(!p.equals(new Point(p.x, i))){
                    p = new PathItem(p.x, i);
                    _currenPath.push(p);
                    changed = true;
                }
        } else {
            for (int i = y+h; i >= y; i--)
                if(!p.equals(new Point(p.x, i))){
                    p = new PathItem(p.x, i);
                    _currenPath.push(p);
                    changed = true;
                }
        }
        // The extension may cross cells already in the path, so one more pass trims the new loops,
        // with inrec true to bypass the same-tile shortcut.
        if(changed) dragStep(tile_x, tile_y, true);
        if (!maniac_assigned && _currenPath.size() > 200) {
            Game.unlockAchivement(Game.r.getString(R.string.philippines_maniac));
            maniac_assigned = true;
        }
        // Arms are recomputed after every step so drawPath shows the current shape.
        SetDirs();
    }
    /**
     * Commits the dragged path if it obeys the rules, otherwise discards it; either way
     * _currenPath ends as null.
     */
    private void endDrag(){
        if(!_drag || _currenPath == null || _currenPath.size() == 0) {
            _currenPath = null;
            return;
        }
        _drag = false;
        Point start = _currenPath.get(0);
        Point end = _currenPath.peek();
        FilipinoItem start_item = _matrix[start.x][start.y];
        FilipinoItem end_item = _matrix[end.x][end.y];
        boolean confict_task = false;
        for(Point p: _currenPath){
            // Compared by reference with the first and last items, so only cells strictly inside
            // the path count as crossing another task.
            if(_matrix[p.x][p.y].isTask && p != start && p != end){
                confict_task = true;
                break;
            }

        }
        // Rejects a path that crosses a task cell, does not start and end on task cells of equal
        // value and color, or whose length differs from the value. It must also end on a different
        // cell than it starts, except for a value-1 task, whose path is that single cell.
        if (confict_task || (!start_item.isTask || !end_item.isTask)
                        || start_item.value != end_item.value
                        || start_item.color != end_item.color
                        || (!(_currenPath.size() == start_item.value && (start_item != end_item || start_item.value == 1)))) {
            _currenPath = null;
            return;
        }
        // Every stored path sharing a cell with the new one is removed, so the new path replaces
        // them.
        ArrayList<Stack<PathItem>> cut = new ArrayList<Stack<PathItem>>();
        for(PathItem i: _currenPath)
            for(Stack<PathItem> ps: _paths)
                for(PathItem j: ps)
                    if(i.equals(j)){
                        cut.add(ps);
                        break;
                    }
        for(Stack<PathItem> ps: cut)
            _paths.remove(ps);
        _paths.add(_currenPath);
        _currenPath = null;
        // onChange rebuilds the layout, checks for a win and redraws.
        onChange();
    }
    @Override
    public RectF realBounds(float xx, float yy, float width, float height, float _width, float _height, float _marges_ten_percents)
    {
        // The grid is scaled by the smaller of the two fitting ratios, which keeps its aspect
        // ratio.
        float scale = Math.min(height / _h, width / _w);
        return new RectF(xx, yy, xx + (_w)*scale/_width, yy + (_h)*scale/_width);
    }
    /**
     * Paints the static grid onto the texture canvas: cell fills, then per-cell borders, then the
     * four outer edges, and once solved the solution cells. Stroke widths scale with the page but
     * are floored and never below 1 pixel; a border width of 3 at scale 0.5 gives 1.
     */
    private void renderCells(Paint paint, Canvas canvas, float x, float y, float tw, float scale){
        // default cell
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(_settings.cell_color.getColor());
        for(int yy = 0; yy<_rows; yy++)
        {
            float dy = yy * tw + y;
            for(int xx = 0; xx<_colls; xx++){
                float dx = xx * tw + x;
                canvas.drawRect(new RectF(dx, dy, dx+tw, dy+tw), p);
            }
        }
        // border
        p = new Paint();
        float dll = scale*_settings.cell_border_width;
        p.setColor(_settings.cell_border_color.getColor());
        p.setStrokeWidth((float) Math.floor(dll < 1 ? 1 : dll));
        p.setStyle(Paint.Style.STROKE);
        for(int yy = 0; yy<_rows; yy++)
        {
            float dy = yy * tw + y;
            for(int xx = 0; xx<_colls; xx++){
                float dx = xx * tw + x;
                canvas.drawRect(new RectF(dx, dy, dx+tw, dy+tw), p);
            }
        }
        p = new Paint();
        float dlw = scale*_settings.outer_border_width;
        p.setColor(_settings.outer_border_color.getColor());
        p.setStrokeWidth((float) Math.floor(dlw < 1 ? 1 : dlw));
        p.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x, y, x+_w*scale, y, p);
        canvas.drawLine(x, y+_h*scale, x+_w*scale, y+_h*scale, p);
        canvas.drawLine(x, y, x, y+_h*scale, p);
        canvas.drawLine(x+_w*scale, y, x+_w*scale, y+_h*scale, p);
        // Inside this branch the inner isDone test is always true, so only the answer count
        // decides between filling the player's paths with mark_color and filling the stored
        // answers.
        if(isDone()){
            Paint pa = new Paint();
            pa.setStyle(Paint.Style.FILL);
            pa.setColor(_settings.mark_color.getColor());
            if(!isDone() || _answers.size() == 0)
            for(Stack<PathItem> path: _paths){
                for(Point p0: path){
                    float cy = p0.y * tw + y;
                    float cx = p0.x * tw + x;
                    canvas.drawRect(new RectF(cx, cy, cx+tw, cy+tw), pa);
                }
            }
            else
                for(ArrayList<Point> ans: _answers){
                    // An answer is colored by the highest color number among its cells, or
                    // mark_color if none has one.
                    int color_id = 0;
                    for(Point p0: ans){
                        FilipinoItem item = _matrix[p0.x][p0.y];
                        if(item == null || item.color <= 0) continue;
                        color_id = Math.max(color_id, item.color);
                    }
                    for(Point p0: ans){
                        float cy = p0.y * tw + y;
                        float cx = p0.x * tw + x;
                        if(color_id > 0 && _path_colors != null) pa.setColor(_path_colors[color_id-1].getColor());
                        else pa.setColor(_settings.mark_color.getColor());
                        canvas.drawRect(new RectF(cx, cy, cx+tw, cy+tw), pa);
                    }
                }
        }
    }
    /**
     * Writes task numbers centered in their cells, colored with the tuned path colors; skipped
     * once solved with stored answers, when renderCells shows the answer. Text size is tw/1.3
     * truncated to int. For tw=26, the size is 20 and the baseline lands at dy + 20 + 13.3 - 13,
     * about 20.3 pixels below the cell top.
     */
    private void renderText(Paint paint, Canvas canvas, float x, float y, float tw, float scale){
        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(false);
        Paint pa = new Paint();
        pa.setColor(_settings.mark_color.getColor());
        float dlm = (float) Math.floor(scale * 2);
        pa.setStrokeWidth(dlm < 1 ? 1 : dlm);
        pa.setStyle(Paint.Style.STROKE);
        if(!isDone() || _answers.size() == 0)
            for(int yy = 0; yy<_rows; yy++) {
                float dy = yy * tw + y;
                for (int xx = 0; xx < _colls; xx++) {
                    FilipinoItem item = _matrix[xx][yy];
                    float dx = xx * tw + x;
                    if (item.isTask && item.value != 0) {
                        if (item.color <= 0 || _path_tuned_colors == null)
                            paint.setColor(_settings.text_color.getColor());
                        else
                            paint.setColor(_path_tuned_colors[item.color - 1].getColor());
                        int ts = (int)(tw/1.3f);
                        paint.setTextSize(ts);
                        float dd = paint.getTextSize();
                        dx += tw / 2 - paint.measureText("" + item.value) / 2;
                        canvas.drawText(item.value + "", dx, dy - (tw / 2 - dd / 1.5f - dd), paint);
                    }
                }
            }
    }
    /**
     * Scrolls the page so the finger, converted to screen pixels, keeps at least one tile of
     * margin from the screen edges; the usable height is reduced by a visible keyboard. A shift on
     * an axis is dropped if it would bring the grid's near edge inside the screen or leave its far
     * edge more than a tile short of the opposite screen edge. A horizontal shift is also dropped
     * if the page would no longer reach the right screen edge.
     */
    public void ensureCursorVisible(){
        float tw = _scale * _tileSize;
        float mx = finger.x * _scale + _dx;
        float my = finger.y * _scale + _dy;
        float ww = _parent.ScreenHeight;
        if (Game.mKeyboard != null && Game.mKeyboard.isVisible()) ww -= Game.mKeyboard.getVisibleHeight();
        float drx = _dx;
        float dry = _dy;
        float r=0, l=0, t=0, b=0;
        if((l = mx - tw) < 0) drx = _dx - l;
        else if((r = mx + tw) > _parent.ScreenWidth) drx = _dx - (r - _parent.ScreenWidth);
        if((t = my - tw) < 0) dry = _dy - t;
        else if((b = my + tw) > ww) dry = _dy - (b - ww);

        if(0 < drx || _dw + drx - _parent.ScreenWidth + tw < 0)
            drx = _dx;
        if(0 < dry || _dh + dry - ww + tw < 0)
            dry = _dy;

        float dx = drx - _dx;
        float scROx = _parent.getPageX() + dx;
        if(scROx + _parent.getPageWidth() - _parent.ScreenWidth < 0) drx = _dx;
        // Removing the grid's current offset from _parent.Dx and _parent.Dy turns the desired grid
        // position into a page position for moveTo.
        _parent.moveTo(drx - (_dx - _parent.Dx), dry - (_dy - _parent.Dy));
    }
    /**
     * Scratch array passed to charTextureInt and then to G.draw for each digit glyph.
     */
    public int mTextureIV[] = new int[4];

    /**
     * Order matters: relayout refreshes the caches from _paths, checkWin then judges the paths,
     * and a win reloads the page texture because renderCells and renderText draw the solved state
     * differently.
     */
    public void onChange() {
        changed();
        relayout();
        checkWin();
        if (this._isWin) _parent.reloadTexture();
        _parent.redraw();
    }

    /**
     * Draws the live layer over the static texture: path rectangles, connector segments, bars for
     * single-cell paths, numbers at path ends, and the dragged path with its length counter.
     * Nothing is drawn once solved, since the reloaded texture shows the result. Solid shapes use
     * premultiplied blending, and standard alpha blending is restored at the end.
     */
    @Override
    public void draw(GL10 gl){
        if(isDone()) return;
        synchronized (_sync) {
            AngleFont font = Game.mainDigitFont;
            G.bindTexture(font.mTexture, gl, GL10.GL_LINEAR);
        gl.glBlendFunc(GL10.GL_ONE , GL10.GL_ONE_MINUS_SRC_ALPHA);
        float dw = _tileSize * _scale;
        G.specTexture(new int[]{font.mTexture.mWidth-6,font.mTexture.mHeight-2, 4, -4}, gl);
        for (DrawRect r : _rects) {
            gl.glColor4f(r.color.fr, r.color.fg, r.color.fb, r.color.fa);
            G.draw(gl,
                    _dx + r.x * dw,
                    _dy + r.y * dw,
                    r.w * dw,
                    r.h * dw);
        }
        // Segments are at least 1 pixel in each dimension, so they stay visible at small scales.
        for (DrawRectF r : _lines) {
            gl.glColor4f(r.color.fr, r.color.fg, r.color.fb, r.color.fa);
            G.draw(gl,
                    _dx + r.x * dw,
                    _dy + r.y * dw,
                    r.w * dw < 1 ? 1 : r.w * dw,
                    r.h * dw < 1 ? 1 : r.h * dw);
        }
        // Single-cell paths have no segments, so two bars, each 0.2 of a cell long, mark the left
        // and right edges at mid-height.
        for (Stack<PathItem> path : _paths) {
            if (path.size() != 1) continue;
            ElementColor path_color = getPathColor(path);
            path_color = path_color.getContrast();
            gl.glColor4f(path_color.fr, path_color.fg, path_color.fb, path_color.fa);
            float tr = _scale * 1;
            float r = tr < 1 ? 1 : tr;
            float d = dw / 2f;
            float x = path.get(0).x * dw + _dx;
            float y = path.get(0).y * dw + _dy;
            float h = (float) Math.ceil(_scale * 2 < 1 ? 1 : _scale * 2);
            float hw = 0.2f * dw;
            G.draw(gl,
                    x,
                    y + d - r,
                    hw, h);
            G.draw(gl,
                    x + 0.8f * dw,
                    y + d - r,
                    hw, h);
        }
        // Both ends of each path get their number; a single-cell path gets the same cell twice.
        for (Stack<PathItem> path : _paths) {
            Point p1 = path.get(0);
            Point p2 = path.peek();
            drawNum(gl, dw, font, p1);
            drawNum(gl, dw, font, p2);
        }
        // The dragged path is drawn at 0.8 opacity with standard alpha blending, then its start
        // number on top.
        if(_currenPath != null && _currenPath.size() > 0) {
                ElementColor color = getPathColor(_currenPath);
                G.specTexture(new int[]{font.mTexture.mWidth - 6, font.mTexture.mHeight - 2, 4, -4}, gl);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                drawPath(gl, _currenPath, dw, color, 0.8f);
            gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
            drawNum(gl, dw, font, _currenPath.get(0));
        }
        // The counter shows the current path length at the finger.
        if(_selectionCounter != null && _currenPath != null)
            _selectionCounter.draw(gl, _currPos, _currenPath.size());
        gl.glBlendFunc(GL10.GL_SRC_ALPHA , GL10.GL_ONE_MINUS_SRC_ALPHA);
        }
        super.draw(gl);
    }

    /**
     * Fills each cell with color at alpha times its opacity, then draws its arms with drawDir in
     * the contrasting color; end cells and cells with a missing neighbor get short stubs.
     */
    private void drawPath(GL10 gl, Stack<PathItem> path, float dw, ElementColor color, float alpha) {
        ElementColor color_contr = color.getContrast();
        for (int i = 0; i < path.size(); i++) {
            PathItem p = path.get(i);
            float x = p.x * dw + _dx;
            float y = p.y * dw + _dy;
            gl.glColor4f(color.fr, color.fg, color.fb, color.fa * alpha);
            G.draw(gl, x, y, dw, dw);
            gl.glColor4f(color_contr.fr, color_contr.fg, color_contr.fb, color_contr.fa);
            boolean is_end = (p.dir1 == 0 || p.dir2 == 0 || i == 0 || i == path.size() - 1);
            drawDir(gl, dw, x, y, p.dir1, is_end);
            drawDir(gl, dw, x, y, p.dir2, is_end);
        }
    }

    /**
     * Scales the grid uniformly to fit the given box and paints the cells, then the text, from its
     * top-left corner.
     */
    @Override
    public void renderTex(Paint paint, Canvas canvas, float xx, float yy, float width, float height, float pageScale, float cropX, float cropY)
    {
        float scale = Math.min(height / _h, width / _w);
        float tw = _tileSize * scale;

        renderCells(paint, canvas, xx, yy, tw, scale);
        renderText(paint, canvas, xx, yy, tw, scale);
    }

    /**
     * Grid cell in a path, plus its two arm directions from SetDirs. equals compares only x and y,
     * so a PathItem matches any Point at the same cell, which the path searches rely on; an
     * argument that is not a Point throws ClassCastException.
     */
    public class PathItem extends Point{
        public int dir1, dir2;
        public PathItem(int x, int y){
            super(x,y);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            Point point = (Point) o;
            if (x != point.x) return false;
            return y == point.y;
        }
    }

    /**
     * Handles one-finger touches; multi-finger gestures return false so the page can zoom or pan.
     * Down records the start and focuses the object, and the first small move captures the gesture
     * and starts a drag. Up decides between a tap, a double tap that deletes a path, and ending a
     * drag.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if(isDone()) return false;
        if(e.getPointerCount() != 1) return false;
        int action = e.getAction();
        synchronized (_sync) {
            if (action == MotionEvent.ACTION_DOWN) {
                _mscale = _scale;
                mClickPosition.mX = e.getX();
                mClickPosition.mY = e.getY();
                // Touch position in element units, where a cell is _tileSize units wide; positions
                // at or beyond the grid's edges, including exactly 0, are ignored.
                int x = (int)((e.getX()-_dx)/_scale);
                int y = (int)((e.getY()-_dy)/_scale);
                _capture = false;
                _drag = false;
                _currenPath = null;
                if(x <= 0 || x >= _w
                        || y <= 0 || y >= _h) {
                    return false;
                }
                finger.set(x, y);
                ensureCursorVisible();
                _checkDist = true;
                _parent.focus(this);
                _currPos.mX = e.getX();
                _currPos.mY = e.getY();
                _startCursorX = cursorX(x/(int)_tileSize);
                _startCursorY = cursorY(y/(int)_tileSize);
            } else if (action == MotionEvent.ACTION_UP) {
                _currPos.mX = e.getX();
                _currPos.mY = e.getY();
                int raw_x = (int) ((e.getX() - _dx) / _scale);
                int raw_y = (int) ((e.getY() - _dy) / _scale);
                if(raw_x <= 0
                        || raw_x >= _w
                        || raw_y <= 0
                        || raw_y >= _h) {
                    // A tap outside the grid (same zoom, moved less than _tileSize pixels) drops
                    // focus.
                    if(_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < _tileSize) {
                        focused = false;
                    }
                } else {
                    if(_mscale == _scale && mClickPosition.distance(e.getX(), e.getY()) < _tileSize) {
                        finger.set(raw_x, raw_y);
                        ensureCursorVisible();
                        // focus
                        _parent.focus(this);
                    }
                }
                int x = cursorX(raw_x/(int)_tileSize);
                int y = cursorY(raw_y/(int)_tileSize);
                // A second tap on the same tile within 500 ms removes the first path through that
                // tile.
                if(_lastTile.equals(new Point(x,y)) && _lastTileTime != -1
                        && (System.currentTimeMillis() - _lastTileTime) < 500) {
                    // double tap removes the path through this cell
                    boolean found = false;
                    for (Stack<PathItem> path : _paths) {
                        for (Point p : path) {
                            if (p.equals(new Point(x, y))) {
                                // The loops stop right after the removal, so neither iterator
                                // advances over the changed list.
                                _paths.remove(path);
                                found = true;
                                break;
                            }
                        }
                        if (found) {
                            onChange();
                            break;
                        }
                    }
                    _lastTile.set(-1, -1);
                    _lastTileTime = -1;
                }
                else if(x == _startCursorX && y == _startCursorY) {
                    // A tap on the start tile is recorded for double-tap detection and starts a
                    // path there. endDrag below commits it only as a valid one-cell path, that is,
                    // on a task of value 1.
                    _lastTile.set(_startCursorX, _startCursorY);
                    _lastTileTime = System.currentTimeMillis();
                    startDrag();
                } else {
                    _lastTile.set(-1, -1);
                    _lastTileTime = -1;
                }
                // Any active drag ends here, committing or discarding the path.
                if(_drag){
                    endDrag();
                    _parent.redraw();
                    return true;
                }
            }
            if (action == MotionEvent.ACTION_DOWN
                    ||action == MotionEvent.ACTION_MOVE)
            {
                // The first event after down decides capture: a displacement under distSens on
                // both axes starts a drag. distSens is min(roWidth, roHeight) / diagonalInches /
                // 4, so 1080 and 1920 with 6 give 45.
                if(_checkDist){
                    float dx = Math.abs(_currPos.mX - e.getX());
                    float dy = Math.abs(_currPos.mY - e.getY());
                    // On ACTION_DOWN itself, _currPos was just set from this event, so the zero
                    // displacement returns false here.
                    if(dx == 0 && dy == 0) return false;
                    float distSens = Math.min(AngleSurfaceView.roWidth, AngleSurfaceView.roHeight) / Game.diagonalInches / 4;
                    if( dx < distSens
                            && dy < distSens
                    ){
                        _capture = true;
                        _checkDist=false;
                        startDrag();
                    }
                }
                // Uncaptured gestures return false so the parent can handle them.
                if(!_capture) return false;
                _currPos.mX = e.getX();
                _currPos.mY = e.getY();
                float x = (int) ((_currPos.mX - _dx) / _scale);
                float y = (int) ((_currPos.mY - _dy) / _scale);
                int tile_x = (int)x/(int)_tileSize;
                int tile_y = (int) y/(int)_tileSize;
                tile_x = cursorX(tile_x);
                tile_y = cursorY(tile_y);
                if (_drag) {
                    finger.set(x, y);
                    ensureCursorVisible();
                    dragStep(tile_x, tile_y, false);
                }
                // Returns true only while a drag is active, so events are consumed only during
                // path drawing.
                return _capture ? _drag : false;
            }
        }
        _parent.redraw();
        return false;
    }
    /**
     * Places the grid on screen from the page offset and scale, fitting it uniformly into the
     * element's box. A 10 by 5 grid (200 by 100 units) in a 400 by 400 box at page scale 1 gets
     * _scale = min(4, 2) = 2, so _dw = 400 and _dh = 200.
     */
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        PageElement el = this.Element;
        _dx = pageX + el.x * pageScale;
        _dy = pageY + el.y * pageScale;
        this._scale = Math.min(
                el.height * pageScale / this._h,
                el.width * pageScale / this._w);
        _dw = _w * this._scale;
        _dh = _h * this._scale;
    }

    @Override
    public void step(float step) {
        super.step(step);
    }


    /**
     * Saves the paths under key "s" as "v1" followed by each path's cells as "x,y;" with a "|"
     * after each path: paths (0,0),(1,0) and (3,3) give "v10,0;1,0;|3,3;|". Once solved with
     * stored answers, no paths are saved because the answers are shown instead. isDone is saved as
     * "1" or "0".
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> result = new ArrayList<String[]>();
        if(isDone() && _answers.size() != 0)
            result.add(new String[] { "s", null });
        else {
            StringBuilder temp = new StringBuilder("v1");
            // toArray gives a snapshot of the synchronized list to iterate.
            for (Object str0 : _paths.toArray()) {
                Stack<PathItem> str1 = (Stack<PathItem>) str0;

                for (Point p : str1) {
                    temp.append(p.x + "," + p.y + ";");
                }
                temp.append("|");
            }
            result.add(new String[]{"s", temp.toString()});
        }
        result.add(new String[]{"isDone", isDone() ? "1" : "0"});
        return result;
    }

    /**
     * Restores what GetSaveData wrote. It sets the done flag, then, if the path string holds more
     * than the "v1" prefix, rebuilds _paths, recomputes arms and layout, and rechecks the win. A
     * missing or empty save leaves the initial state.
     */
    @Override
    public void Load() {
        synchronized (_sync) {
            HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
            if (data == null || data.size() == 0) return;
            setDone(data.get("isDone") != null && data.get("isDone").equals("1"), false);
            if(isDone()) setTransparent();
            String s = data.get("s");
            if (s == null) return;
            try {
                if (s.length() > 2) {
                    // Drops the two-character prefix and splits into paths; String.split discards
                    // the empty piece after the final "|", and later after each path's final ";".
                    String[] temp0 = s.substring(2, s.length()).split(Pattern.quote("|"));
                    _paths = new ArrayList<Stack<PathItem>>();
                    for (String str : temp0) {
                        String[] temp1 = str.split(Pattern.quote(";"));
                        Stack<PathItem> u = new Stack<PathItem>();
                        for (String tt : temp1) {
                            String[] temp2 = tt.split(Pattern.quote(","));
                            int x = Integer.parseInt(temp2[0]);
                            int y = Integer.parseInt(temp2[1]);
                            u.push(new PathItem(x, y));
                        }
                        SetDirs(u);
                        this._paths.add(u);
                    }
                    relayout();
                }
            } catch (Exception ex) {
                // Parse errors are logged rather than thrown, and loading continues with the win
                // check and redraw.
                Log.e(Game.TAG, ex.getMessage(), ex);
            }
            checkWin();
            _parent.redraw();
        }
    }

    /**
     * Fades the element colors for the solved texture: cells keep 0.4 opacity, most borders and
     * text drop to 0.03, the mark color stays at 0.8 and path colors at 0.4. The solution fill
     * stands out over a faint grid, and the alpha is set on the color objects held in _settings
     * and _path_colors.
     */
    public void setTransparent() {
        _settings.cell_color.setA(0.4f);
        _settings.cell_border_color.setA(0.03f);
        _settings.header_cell_color.setA(0.03f);
        _settings.header_border_color.setA(0.03f);
        _settings.outer_border_color.setA(0.03f);
        _settings.inner_border_color.setA(0.03f);
        _settings.delimiter_border_color.setA(0.03f);
        _settings.text_color.setA(0.03f);
        _settings.header_text_color.setA(0.03f);
        _settings.select_color.setA(0.03f);
        _settings.mark_color.setA(0.8f);
        if (_path_colors != null) {
            for (ElementColor c : _path_colors) {
                c.setA(0.4f);
            }
        }
    }
}
