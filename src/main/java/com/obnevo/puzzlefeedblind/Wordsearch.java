/*
 * Runs a word-search puzzle as a page object. The constructor reads the grid, restores saved
 * progress through Load and derives a colour for each word. Touch events then move a start cursor
 * and an end cursor over the grid. On release, the straight run of cells between them becomes a
 * candidate line, which the grid checks forwards and then backwards. Accepted lines are added to
 * the grid, written out by GetSaveData, and followed by checkSolved, which marks the puzzle done
 * and fades its colours once every word is found. renderTex paints cells, solved words, letters
 * and the word list into the page texture, using the offsets that updatePageState stores.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectFillwordElement;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public class Wordsearch extends PageObject {
    /**
     * Shared generator that RColor field initialisers draw from, so it must be assigned before any
     * RColor is created; the constructor seeds it from grid letters, so the same puzzle always
     * gets the same colours.
     */
    public static Random rnd;

    private Paint pBorder;
    private Paint pCell;
    private boolean drawLastWord;
    private float _mscale;
    /**
     * Per-cell flags for the live selection, indexed [column][row]; renderText clears it and
     * renderLines sets it, and set cells get the fixed text colour.
     */
    private byte[][] mSelectArray;
    public int mTextureIV[] = new int[4];
    public int CursorY=0;
    public int CursorX=0;
    public int prevCursorY=0;
    public int prevCursorX=0;
    /**
     * A start cursor of -1 means no selection is in progress; renderLines skips drawing the
     * selection in that state.
     */
    public int startCursorX=-1;
    public int startCursorY=-1;
    /**
     * True while the current gesture belongs to the grid rather than to the page; onTouchEvent
     * also returns it.
     */
    private boolean my_handle;
    /**
     * Counts move events since the gesture started, limiting the fast-swipe hand-off to the first
     * ten moves.
     */
    private int my_handle_tries;
    public long _startTouchTime;

    public int _cursor[] = new int[]{0x2b0,0x17,0x10,-0x10};


    public int _chor_l[] = new int[]{0xcd,0x316,0x32,-0x64};
    public int _chor_r[] = new int[]{0xff, 0x316, -0x32, -0x64};
    public int _horline[] = new int[]{0xcd, 0x37a, 0xa, -0x64};
    public int _verline[] = new int[]{0xe6, 0x32a, 0x64, -0xa};

    public int _chor_t[] = new int[]{0x109,0x2e4,0x64,-0x32};
    public int _chor_b[] = new int[]{0x109,0x2b2,0x64,0x32};

    public int _chor_d1t[] = new int[]{0x16d, 0x316, 0x64, -0x64};
    public int _chor_d1b[] = new int[]{0x1d1, 0x2b2, -0x64, 0x64};

    public int _chor_d2t[] = new int[]{0x1d1, 0x316, -0x64, -0x64};
    public int _chor_d2b[] = new int[]{0x16d, 0x2b2, 0x64, 0x64};

    public int _chor_d1[] = new int[]{0x000, 0x37a, 0xc8, -0xc8};

    public int _chor_d2[] = new int[]{0x000, 0x2b2, 0xc8, 0xc8};


    /**
     * Screen offset, scaled size and grid-to-screen scale set by updatePageState and used by
     * onTouchEvent and renderLines.
     */
    public float _dx,_dy,_dw,_dh,_scale;
    /**
     * Cell edge in grid-space pixels; the code also uses the literal 64 for the same value.
     */
    public final float _tileSize = 64;
    public float _width=0;
    public float _height=0;
    private AngleVector mClickPosition = new AngleVector();

    public RColor[] mColors;
    /**
     * A word highlight colour with each channel between 0.3 and 0.8 of full, e.g. r = 0.5 gives R
     * = (int)(127.5) = 127, drawn at alpha 200.
     */
    public class RColor{
        public int A = 200;
        public int R;
        public int G;
        public int B;
        public float a = 0.8f;
        public float r = 0.3f + rnd.nextFloat() * 0.5f;
        public float g = 0.3f + rnd.nextFloat() * 0.5f;
        public float b = 0.3f + rnd.nextFloat() * 0.5f;

        public RColor(){
            R = (int)(r * 255);
            G = (int)(g * 255);
            B = (int)(b * 255);
        }
        public int color(){
            return Color.argb(A, R, G, B);
        }
    }

    public FillWordGrid Grid;
    /**
     * Lock held while a touch event updates the cursors and gesture state.
     */
    private Object mSync = new Object();
    public byte[][] CorrectMatrix;
    /**
     * Per-cell kind, indexed [column][row]: 6 for a '.' cell, 1 otherwise; only kind 1 cells get a
     * letter drawn.
     */
    public byte[][] TileMatrix;
    public final Context _context;
    public final AngleSurfaceView _view;
    public final float _w;
    public final float _h;
    public int Rows;
    public int Colls;
    public PageObjectFillwordElement mSett;
    public Wordsearch(final AngleSurfaceView view, final Context context, PageScreen page, PageObjectElement ps) {
        super(page, ps, true, context);
        mSett=(PageObjectFillwordElement)ps;
        this._view = view;
        this._context = context;
        // Load runs before the matrices and colours below exist, so restoring saved state must
        // rely only on Grid.
        Grid = FormatReader.readTFIL(_parent.Magazine._mi.getPuzzlePath(), mSett.id, ps.src);
        Load();
        TileMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
        CorrectMatrix = new byte[Grid.mGrid.length][Grid.mGrid[0].length];
        Colls = Grid.mCols;
        Rows = Grid.mRows;
        // Grid-space size at 64 pixels per cell, e.g. 10 columns give a width of 640.
        _w = Colls * 64;
        _h = Rows * 64;
        _width = _w;
        _height = _h;

        for (int y = 0; y < Rows; y++) {
            for (int x = 0; x < Colls; x++) {
                TileMatrix[x][y] = (byte) (('.' == Grid.mGrid[x][y]) ? 6 : 1);
            }
        }
        // The seed sums three cells, so the grid needs at least two columns and two rows.
        rnd = new Random(Grid.mGrid[0][0] + Grid.mGrid[1][0] + Grid.mGrid[0][1]);
        mColors = new RColor[Grid.mWords.size()];
        for(int i = 0; i < Grid.mWords.size(); ++i){
            mColors[i] = new RColor();
        }
        // Runs once at construction so a restored game whose words are all found is marked done.
        checkSolved();
    }

    /**
     * Moves the end cursor to the closest cell that lies on a row, column or diagonal through the
     * start cell, comparing by AngleVector.distance. Because the comparison is strict, ties keep
     * the first cell found in row-major order. The start cell itself always qualifies, so a
     * candidate is always found while a selection is active.
     */
    private void findNearestCursor() {
        // Starting threshold; any distance at or above Rows * Colls is never chosen.
        float last = Rows * Colls;
        int lastX = -1;
        int lastY = -1;
        for (int j = 0; j < Rows; j++) {
            for (int i = 0; i < Colls; i++) {
                if(matchRule(startCursorX, startCursorY,  i, j)) {
                    float dist = AngleVector.distance(CursorX, CursorY, i, j);
                    if(dist < last) {
                        last = dist;
                        lastX = i;
                        lastY = j;
                    }
                }
            }
        }
        if(lastX != -1 && lastY != -1){
            CursorX = lastX;
            CursorY = lastY;
        }
    }

    /**
     * True when the end cell shares the start cell's column, row or diagonal. For example, from
     * (2,2) the cells (5,5), (2,7) and (0,2) match, while (5,4) does not.
     */
    private boolean matchRule(int startCursorX, int startCursorY,  int eposX, int eposY) {
        return Math.abs(eposX - startCursorX) == Math.abs(eposY - startCursorY)
                || startCursorX == eposX
                || startCursorY == eposY;
    }

    /**
     * Fills and outlines the whole grid rectangle in one pass, not cell by cell.
     */
    private void renderCells(Paint p, Canvas c, float _dx, float _dy, float size, float scale) {
        if(pBorder ==null) {
            pBorder = new Paint();
            pBorder.setStyle(Paint.Style.STROKE);
            pCell = new Paint();
            pCell.setStyle(Paint.Style.FILL);
        }
        pCell.setColor(mSett.cell_color.getColor());
        pBorder.setColor(mSett.border_color.getColor());
        // Stroke width is rounded up and kept at least one pixel, e.g. a stroke of 0.4 at scale
        // 1.5 gives 0.6, which becomes 1.
        float bs = (float)Math.ceil(mSett.border_stroke_size * scale);
        if(bs<1f) bs = 1f;
        pBorder.setStrokeWidth(bs);
        c.drawRect(new RectF(_dx, _dy, _dx + Colls * size, _dy + Rows * size), pCell);
        c.drawRect(new RectF(_dx, _dy, _dx + Colls * size, _dy + Rows * size), pBorder);
    }

    // Draws the last solved word and the current selection in screen space, using the page offsets
    private void renderLines(Paint p, Canvas c, float _dx, float _dy, float size, float scale) {
        // Uses the screen scale and offsets from updatePageState, not the size and offsets passed
        // in.
        float size2 = 64 * _scale;
        int _i = Grid.mSolved.size() - 1;
        if(_i < 0) _i = 0;
        // Visits only the newest solved word, index size - 1, plus one extra pass at index size
        // for the live selection. With three solved words, it handles i = 2 and then i = 3; with
        // none, it handles only the selection.
        for (int i = _i; i < Grid.mSolved.size() + 1; i++) {
            int color = mSett.select_line_color.getColor();
            int _startCursorX = startCursorX;
            int _startCursorY = startCursorY;
            int _CursorX =  CursorX;
            int _CursorY =  CursorY;
            if(i < Grid.mSolved.size()) {
                // The newest word is drawn here only until step sees the rebuilt texture and
                // clears drawLastWord.
                if(drawLastWord){
                    if(mSett.render_type == 0 && mSett.color_type == 0) {
                        if (i < mColors.length)
                            color = mColors[i].color();
                        else
                            color = mSett.fixed_color.getColor();
                    }else{
                        color = mSett.fixed_color.getColor();
                    }

                    _startCursorX = Grid.mSolved.get(i).solved.get(0).x;
                    _startCursorY = Grid.mSolved.get(i).solved.get(0).y;
                    _CursorX = Grid.mSolved.get(i).solved.get(Grid.mSolved.get(i).solved.size() - 1).x;
                    _CursorY = Grid.mSolved.get(i).solved.get(Grid.mSolved.get(i).solved.size() - 1).y;
                }else{
                    continue;
                }
            }

            if(_startCursorX != -1) {
                if(!matchRule(_startCursorX, _startCursorY,  _CursorX, _CursorY))
                    continue;
                // Type 0 draws one thick line between the centres of the end cells; type 1 shades
                // each cell.
                if(mSett.render_type == 0) {
                    G.drawLine(c, (int) (_startCursorX * size2 + this._dx + size2 / 2),
                            (int) (_startCursorY * size2 + this._dy + size2 / 2),
                            (int) (_CursorX * size2 + this._dx + size2 / 2),
                            (int) (_CursorY * size2 + this._dy + size2 / 2),
                            size2 * 0.73f, color);
                }else if( mSett.render_type == 1){

                    if(i < Grid.mSolved.size()){
                        for(Point pt : Grid.mSolved.get(i).solved){
                            G.fillRect(c, this._dx + (pt.x * size2), this._dy + (pt.y* size2), size2, size2, 0, color);
                        }
                    }else{
                        int minX = Math.min(_CursorX, _startCursorX);
                        int maxX = Math.max(_CursorX, _startCursorX);
                        int minY = Math.min(_CursorY, _startCursorY);
                        int maxY = Math.max(_CursorY, _startCursorY);
                        // Orientation codes: 0 horizontal, 1 vertical, 2 diagonal with x and y
                        // rising together, 3 diagonal with x rising as y falls.
                        int orientation = 0;
                        int w = maxX - minX;
                        if(minY == maxY) {
                            orientation = 0;
                        }else if(minX == maxX){
                            orientation = 1;
                        }else if(_CursorY > _startCursorY && _CursorX > _startCursorX
                                || _CursorY < _startCursorY && _CursorX < _startCursorX){
                            orientation = 2;
                        }else{
                            orientation = 3;
                        }
                        for(int j = minY; j <= maxY; ++j){
                            for(int k = minX; k <= maxX; ++k){
                                // Keeps only the cells on the chosen diagonal of the bounding box.
                                // For orientation 3, with start (4,1) and cursor (1,4), w is 3, so
                                // row 1 keeps x = 4 and row 4 keeps x = 1.
                                if((orientation != 2 || (k - minX) == (j - minY))
                                        && (orientation != 3 || (k - minX) == w -(j - minY))){
                                    // Marking the cell here makes renderText draw its letter in
                                    // the selected colour.
                                    mSelectArray[k][j] = 1;
                                    G.fillRect(c, this._dx + (k * size2), this._dy + (j* size2), size2, size2, 0, color);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the list of words to find, striking through completed ones. Its position comes from
     * the quest box relative to the element, scaled by the page scale.
     */
    private void renderQuest(Paint p, Canvas c, float scale, float _dx, float _dy) {
        TextElement tel = mSett.quest;
        // A quest box with any coordinate or size of -1 means no word list is drawn.
        if(tel.x == -1 || tel.y == -1 || tel.width==-1 || tel.height==-1) return;
        if(tel.cols_count>=1) {
            p.setStyle(Paint.Style.FILL);
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.LEFT);
            p.setTextScaleX(1);
            p.setFakeBoldText(true);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setLinearText(true);
            float x = (mSett.quest.x - mSett.x) * scale + _dx;
            float y = (mSett.quest.y - mSett.y) * scale + _dy;
            float h = (mSett.quest.height) * scale;
            float w = ((float) mSett.quest.width) * scale;
            float cell_w = w / tel.cols_count;

            // Rows per column, rounded up: 10 words in 3 columns give 4 rows, so columns hold 4, 4
            // and 2 words.
            int cols_size = (int)Math.ceil(((float)Grid.mWords.size())/(float)mSett.quest.cols_count);
            float cell_h = h/cols_size;
            float off =mSett.text_line_space * scale;
            p.setTextSize(cell_h - off);
            Rect bnds = new Rect();

            p.getTextBounds("1", 0, 1, bnds);
            int col=0;
            // Row starts at 1 because text is drawn on a baseline one cell height below the top of
            // its slot.
            int row=1;

            if(mSett.quest_text_type ==0) {
                ArrayList<String> tmparr = new ArrayList<String>();
                tmparr.addAll(Grid.mWordsPrepared);
                Collections.sort(tmparr);

                for(int i=0;i<tmparr.size();++i) {
                    String txt = tmparr.get(i);
                    if (Grid.isWordComplete(txt))
                    {
                        p.setColor(mSett.quest_color_complete.getColor());
                        p.setFlags(p.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
                    }
                    else
                    {
                        p.setFlags(p.getFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG );
                        p.setColor(mSett.quest.color.getColor());
                    }

                    c.drawText(txt,  col*cell_w + x , row*cell_h + y - off, p);
                    row++;
                    // Fills each column top to bottom before moving right; with 4 rows, the fifth
                    // word goes to column 1, row 1.
                    if(row>cols_size){col++;row=1;}
                }

            } else if (mSett.quest_text_type == 1) {
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setTextSize(mSett.quest.size*scale);
                float dw = p.measureText(mSett.char_delim);
                float dx = 0;
                ArrayList<String> tmparr = new ArrayList<String>();
                tmparr.addAll(Grid.mWords);
                Collections.sort(tmparr);
                for (String qe : tmparr) {
                    if (Grid.isWordComplete(qe))
                    {
                        p.setColor(mSett.quest_color_complete.getColor());
                        p.setFlags(p.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG );
                    }
                    else
                    {
                        p.setFlags(p.getFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG );
                        p.setColor(mSett.quest.color.getColor());
                    }
                    float tw = p.measureText(qe);
                    float tw_sum = tw + dx;
                    tw_sum += dw;
                    // On wrap, the word starts at the left margin, and the running width restarts
                    // from that word plus its delimiter.
                    if (tw_sum >= mSett.quest.width*scale) {
                        row++;
                        dx = 0;
                        tw_sum = tw + dx;
                        tw_sum += dw;
                    }
                    c.drawText(qe, dx + x, row * (mSett.text_line_space*scale + mSett.quest.size*scale) + y, p);
                    p.setColor(mSett.delimiter_color.getColor());
                    c.drawText(mSett.char_delim, dx + x + tw, row * (mSett.text_line_space*scale + mSett.quest.size*scale) + y, p);
                    dx = tw_sum;
                }
            }

            // Clears strike-through so later drawing with the shared Paint is not struck.
            p.setFlags(p.getFlags()& ~Paint.STRIKE_THRU_TEXT_FLAG );
        }
    }

    /**
     * Paints solved words, then the selection, then every letter; the letters come last so they
     * stay on top of the highlights. The loop variable named x walks rows and y walks columns,
     * matching the [column][row] grid order.
     */
    private void renderText(Paint p, Canvas c, float _dx, float _dy, float size, float scale) {
        p.setStyle(Paint.Style.FILL);
        p.setAntiAlias(true);
        p.setTextAlign(Paint.Align.CENTER);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setFakeBoldText(true);
        p.setTextSize(size * 0.7f);
        Rect bnds = new Rect();
        p.setColor(mSett.fixed_color.getColor());
        p.setStrokeCap(Paint.Cap.ROUND);
        // The line is 0.73 of a cell thick with round caps, so it covers the end cells of a solved
        // word.
        p.setStrokeWidth(0.73f * size);
        if(mSett.render_type == 0) {
            for (int i = 0; i < Grid.mSolved.size(); ++i) {
                FillWordGrid.SolvedLine sl = Grid.mSolved.get(i);
                // With colour type 0, each word gets its seeded colour; otherwise, the fixed
                // colour set above is used.
                if (mSett.color_type == 0) {
                    if (i < mColors.length) {
                        RColor rc = mColors[i];
                        p.setColor(Color.argb(rc.A, rc.R, rc.G, rc.B));
                    }

                }
                float x1 = sl.solved.get(0).x * size + (size / 2);
                float y1 = sl.solved.get(0).y * size + (size / 2);
                float x2 = sl.solved.get(sl.solved.size() - 1).x * size + (size / 2);
                float y2 = sl.solved.get(sl.solved.size() - 1).y * size + (size / 2);
                c.drawLine(x1 + _dx, y1 + _dy,x2 + _dx,y2 + _dy ,p);
            }
        }else{
            p.setStrokeCap(Paint.Cap.SQUARE);
            p.setStrokeWidth(0);
            p.setStyle(Paint.Style.FILL);
            for (int i = 0; i < Grid.mSolved.size(); ++i) {
                for(Point pt : Grid.mSolved.get(i).solved) {
                    float x1 = pt.x * size + _dx;
                    float y1 = pt.y * size + _dy;
                    c.drawRect(x1, y1, x1 + size, y1 + size, p);
                }
            }
        }

            // Allocated lazily and cleared every frame, so stale selection flags never persist
            // between frames.
            if(mSelectArray == null){
                mSelectArray = new byte[Colls][Rows];
            }

            for(int i = 0; i < mSelectArray.length; ++i){
                Arrays.fill(mSelectArray[i], (byte)0);
            }

            renderLines(p, c, _dx, _dy, size, scale);

        for (int x = 0; x < Rows; x++) {
            for (int y = 0; y < Colls; y++) {
                if (TileMatrix[y][x] == 1) {
                    // Letters that are neither in a solved word nor in the current selection use
                    // the plain text colour.
                    if (Grid.findSolver(y, x) == null &&
                        mSelectArray[y][x] != 1)
                    {
                        p.setColor(mSett.text_color.getColor());
                    }else{
                        p.setColor(mSett.fixed_text_color.getColor());
                    }
                    float x_t = y * size + (size / 2) + _dx;
                    // Shifting the baseline down by a third of the text size centres the letters
                    // vertically in the cell.
                    float y_t = ((size / 2) + (x) * size) + (p.getTextSize() / 3) + _dy;
                    c.drawText("" + Grid.mGrid[y][x], x_t, y_t, p);
                }
            }
        }
    }

    /**
     * Converts grid-space pixels to a cell index and clamps it to the grid, e.g. x = 130 gives
     * column 2, and x = 900 on a 10-column grid gives column 9.
     */
    private void setCursor(int x,int y)
    {
        CursorX = (int)(x / 64f);
        CursorY = (int)(y/ 64f);
        if (CursorX < 0) CursorX = 0;
        if (CursorY < 0) CursorY = 0;

        if (CursorX >= Colls)  CursorX = Colls - 1;
        if (CursorY >= Rows)  CursorY = Rows - 1;
    }

    /**
     * Fades the puzzle by setting alpha 0.3 on every configured colour; it is applied once the
     * puzzle is done, whether restored or freshly solved.
     */
    private void setTransparent() {
        mSett.fixed_color.setA(0.3f);
        mSett.hole_color.setA(0.3f);
        mSett.select_color.setA(0.3f);
        mSett.text_color.setA(0.3f);
        mSett.border_color.setA(0.3f);
        mSett.cell_border_color.setA(0.3f);
        mSett.header_color.setA(0.3f);
        mSett.header_text_color.setA(0.3f);
        mSett.cell_color.setA(0.3f);

        mSett.quest_color_complete.setA(0.3f);
        if(mSett.quest != null) mSett.quest.color.setA(0.3f);
        mSett.delimiter_color.setA(0.3f);
    }

    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList ar= new ArrayList<String[]>();
         String s1="";
         for (FillWordGrid.SolvedLine solver_l:Grid.mSolved)
         {
             if (solver_l.isCorrect())
             {
                 s1 += solver_l.toStringWSearch() +(char) 65535;
             }
         }

       if (isDone()) ar.add(new String[]{"s",null}); else ar.add(new String[]{"s",s1});
       ar.add(new String[]{"isDone",isDone()?"1":"0"});

        return ar;

    }

    @Override
    public void Load() {
        HashMap hm = CloudSaver.load(_context, _parent.Magazine, this);
        if(hm==null || hm.size()==0) {
        }
        else{
            String s=(String)hm.get("s");
            if(s!=null) Grid.readSolvedWordChar(s);
            setDone("1".equals(hm.get("isDone")),false);
            if (isDone())
            {
                // Marks the page changed only when saved words were actually restored.
                if(s!=null && s.length()>0) changed();
                setTransparent();
            }
        }
    }


    @Override
    public void showKeyboard() {
        return;
    }

    @Override
    public void draw(GL10 gl){
        if(isDone())
        {
            super.draw(gl);
            return;
        }
        super.draw(gl);
    }

    /**
     * Maps screen touches into grid-space pixels and drives the selection gesture. Gestures that
     * turn out to be page scrolls or pinches are handed to the parent page.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if(isDone())
        {
            return super.onTouchEvent(event);
        }
        // Example: with _dx = 100 and _scale = 0.5, a touch at screen x 164 maps to grid x 128,
        // which is column 2.
        int x = (int) ((event.getX() - _dx) / _scale);
        int y = (int) ((event.getY() - _dy) / _scale);
        float fx = x;
        float fy = y;

        synchronized (mSync) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    _startTouchTime = System.currentTimeMillis();
                    setCursor(x,y);
                    // The gesture is claimed only when it starts inside the grid rectangle.
                    my_handle = ((x > 0 && fx < _w) && (y > 0 && fy < _h));
                    if(my_handle) {
                        my_handle_tries = 0;
                        startCursorX = CursorX;
                        startCursorY = CursorY;
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // A second finger turns the gesture into a page pinch, so the selection is
                    // cancelled and both pointers are passed to the parent.
                    if (my_handle && event.getPointerCount() > 1) {
                        my_handle = false;
                        _parent.touchDown(event);
                        _parent.touchPointer2Down(event);
                        startCursorX = -1;
                        startCursorY = -1;
                        _parent.redraw();
                    }

                    if (my_handle) {
                        // a fast horizontal swipe at the start of the gesture is passed on to the page
                        float dlt = Math.abs(mClickPosition.mX - event.getX());
                        float tim = (float) (System.currentTimeMillis() - _startTouchTime);
                        // Speed in pixels per millisecond; moving 300 pixels in 100 ms gives 3,
                        // which is above 2 and hands the gesture to the page.
                        float rel = dlt / tim;
                        if (my_handle_tries < 10 && rel > 2f) {
                            my_handle = false;
                            // Shifts the event back to the original x so the page receives its
                            // touch-down at the point where the finger started.
                            event.offsetLocation(mClickPosition.mX - event.getX(),0);
                            _parent.touchDown(event);
                            startCursorX = -1;
                            startCursorY = -1;
                            return false;
                        }
                        my_handle_tries++;
                        setCursor(x, y);
                        // Snaps the end cursor onto a straight line from the start so release
                        // always sees a row, column or diagonal.
                        if(!matchRule(startCursorX, startCursorY,  CursorX, CursorY)){
                            findNearestCursor();
                        }
                        prevCursorX = CursorX;
                        prevCursorY = CursorY;
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (my_handle) {
                        _parent.focus(this);
                        my_handle = false;
                        // A release on the start cell counts as a tap and clears the selection
                        // without checking a word.
                        if(startCursorX == CursorX && startCursorY == CursorY) {
                            startCursorX = -1;
                            startCursorY = -1;
                            return true;
                        }
                        int dx_c = Math.max(startCursorX, CursorX) - Math.min(startCursorX, CursorX);
                        int dy_c = Math.max(startCursorY, CursorY) - Math.min(startCursorY, CursorY);
                        // Cells in the line minus one; the cursor lies on a straight line, so the
                        // two deltas are equal or one of them is zero.
                        int dc = Math.max(dx_c, dy_c);
                        FillWordGrid.SolvedLine sl = Grid.createEmptySolver();
                        int dX[] = new int[dc+1];
                        int dY[] = new int[dc+1];

                        // Builds the x of each cell from start to cursor. For example, start (1,1)
                        // to cursor (4,4) gives dX and dY of 1, 2, 3, 4, and start (5,2) to (2,2)
                        // gives dX 5, 4, 3, 2 with dY all 2.
                        if(startCursorX < CursorX) {
                            for (int i = startCursorX, j = 0; i <= CursorX; ++i, j++) {
                                dX[j] = i;
                            }
                        }else if(startCursorX > CursorX){
                            for (int i = startCursorX, j = 0; i >= CursorX; --i, ++j) {
                                dX[j] = i;
                            }
                        }else{
                            for (int i = 0, j = 0; i <= dc; ++j, i++) {
                                dX[j] = startCursorX;
                            }
                        }

                        if(startCursorY < CursorY) {
                            for (int i = startCursorY, j = 0; i <= CursorY; ++i, j++) {
                                dY[j] = i;
                            }
                        }else if(startCursorY > CursorY){
                            for (int i = startCursorY, j = 0; i >= CursorY; --i, j++) {
                                dY[j] = i;
                            }
                        }else{
                            for (int i = 0, j = 0; i <= dc; ++j, i++) {
                                dY[j] = startCursorY;
                            }
                        }


                        for (int i = 0; i <= dc; ++i) {
                            sl.solved.add(new Point(dX[i], dY[i]));
                        }

                        sl.update();

                        // the word may have been selected backwards
                        if(!sl.isCorrect()){
                            sl.solved.clear();
                            for (int i = dc; i >= 0; --i) {
                                sl.solved.add(new Point(dX[i], dY[i]));
                            }
                            sl.update();
                        }

                        // On success, the word is stored, saved, checked for completion and
                        // redrawn. drawLastWord keeps it visible on screen until the new texture
                        // is ready.
                        if(sl.isCorrect()) {
                            Grid.addSolver(sl);
                            changed();
                            checkSolved();
                            _parent.reloadTexture();
                            drawLastWord=true;
                        }

                        startCursorX = -1;
                        startCursorY = -1;

                        Grid.updateSolvedWords();
                        return true;
                    }else{
                        // A release from a gesture that did not start in the grid drops focus and
                        // any selection.
                        focused = false;
                        startCursorX = -1;
                        startCursorY = -1;
                        _parent.hideKeyboard();
                    }

                    break;
            }
        }

        return my_handle;
    }

    /**
     * Marks the puzzle done when every prepared word is complete, then fades it, saves, reloads
     * the texture and posts the score. An empty word list counts as complete. Returns early if
     * already done, so these steps run once.
     */
    public void checkSolved() {
        if(isDone()) return;
        Grid.updateSolvedWords();
        boolean solved_all = true;
        for(String word : Grid.mWordsPrepared){
             if(!Grid.isWordComplete(word)){
                 solved_all = false;
                 break;
             }
        }
        if(solved_all){
            setDone(true);
            setTransparent();

            changed();
            _parent.reloadTexture();

            DBUtil.postScoreResult(_parent.Magazine,this);

        }
    }

    @Override
    public void renderTex(Paint p, Canvas canvas,
                   float _dx,
                   float _dy,
                   float _w,
                   float _h,
                   float pageScale,
                   float cropX,
                   float cropY) {
        // Fits the grid into the target area while keeping cells square. For example, a 480-wide
        // area and an 8-column grid 512 wide give a scale of 0.9375 and 60-pixel cells.
        float scale = Math.min(_w / this._w, _h / this._h);
        float size = 64 * scale;
        renderCells(p, canvas, _dx, _dy, size, scale);
        renderText(p, canvas, _dx, _dy, size, scale);
        // The word list uses the page scale rather than the grid fit scale, because its box is
        // given in page units.
        renderQuest(p, canvas, pageScale, _dx, _dy);
    }


    @Override
    public void step(float timeDelta)
    {
        // While the newest word is shown in screen space, the page is redrawn each step until the
        // texture rebuild finishes.
        if(drawLastWord)
        {
            if(_parent.textureDone()){
                drawLastWord = false;
            }
            _parent.redraw();
        }

        super.step( timeDelta);
    }

    @Override
    public void updatePageState(float pageX, float pageY, float pageScale)
    {

        // Example: pageX 0, element x 200 and pageScale 0.5 give a screen offset of 100.
        this._dx = pageX+ Element.x*pageScale;
        this._dy = pageY+ Element.y*pageScale;
        this._dw = _w*pageScale;
        this._dh = _h*pageScale;
        // Uses the smaller of the two axis ratios, so the grid fits inside the element box.
        this._scale = Math.min(Element.height*pageScale/_h, Element.width*pageScale/_w);

    }

}
