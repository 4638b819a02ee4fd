/*
 * Draws an anti-scanword grid and handles taps on it, on top of the AmericanScanword base. The
 * constructor rebuilds TileMatrix from Grid.mInitData, and for the classic-grid sub-type it also
 * sets clue numbers. renderTex draws the layers in a fixed order: cells and merged headers, row
 * and column numbers (base sub-type only), keyword hints, the clue block, and the solved letters
 * once isDone() is true. doClick turns a touch into a clamped cell, picks a word and direction,
 * and moves the cursor onto a letter cell. All of these share TileMatrix, CharMatrix, _scanWords,
 * mSett and the cursor fields.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.PageObjectCrosswordElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectSubType;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.TextItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class AntiScanword extends AmericanScanword {

    private AngleVector mClickPosition = new AngleVector();
    private float _mscale;

    /**
     * Expects the superclass constructor to have sized TileMatrix as [Colls][Rows] and loaded Grid
     * before the loop below reads them.
     */
    public AntiScanword(AngleSurfaceView surfaceView, Context context, PageScreen parent, PageObjectElement objectElement) {
        super(surfaceView, context,parent,objectElement);
        // tile 6 marks a hole, tile 0 an open letter cell
        for (int y = 0; y< Rows; y++)
            for (int x = 0; x< Colls; x++) {
                // Any mInitData value other than 1 becomes 0, so all earlier contents of
                // TileMatrix are overwritten.
                TileMatrix[x][y] = (Grid.mInitData[x][y] == 1)? 6: 0;
            }
        // A null sub_type is defaulted before the classic-grid check, so renderTex and renderQuest
        // later compare against a non-null value.
        if(objectElement.sub_type==null)
            objectElement.sub_type = PageObjectSubType.antiScanwordBase;
        if(objectElement.sub_type == PageObjectSubType.antiScanwordClassicGrid){
            setClueNumbers();
        }
    }



    /**
     * Fills each cell by tile type and strokes every cell except holes. Holes get the optional
     * header image instead. Then each multi-cell scan word's span is painted as one header block,
     * and borders and dividers are drawn last so they stay on top.
     */
    private void renderCells(Paint paint, Canvas canvas,float x0,float y0,float cell_size,float scale_factor){
        Paint paintRectS = new Paint();
        paintRectS.setColor(mSett.cell_border_color.getColor());
        // The stroke is floored with a minimum of 1 pixel. For example, a stroke size of 1.5 at
        // scale 0.6 gives 0.9, which floors to 0 and is raised to 1. Half the stroke (rect_pad)
        // insets fills and images so the stroke stays visible.
        float strokeWidth = (float)Math.floor(mSett.grid_stroke_size * scale_factor);
        if(strokeWidth<1){
            strokeWidth = 1;
        }
        float rect_pad = strokeWidth / 2.0f;
        paintRectS.setStrokeWidth(strokeWidth);
        paintRectS.setStyle(Paint.Style.STROKE);
        Paint paintRectF = new Paint();
        paintRectF.setStyle(Paint.Style.FILL);
        Bitmap hole_img = null;
        if(mSett.header_image != null){
            // The bitmap is read again on every call to renderCells.
            hole_img = DBUtil.readMemoryFriendlyBitmap(DBUtil.DataPath+ _parent.Magazine.id+"/"+mSett.header_image,true);
        }
        Paint paintBack = new Paint();
        paintBack.setColor(Color.argb(mSett.header_color.a,mSett.header_color.r,mSett.header_color.g,mSett.header_color.b));

        for(int i=0;i<Rows;i++) {
            float top = i * cell_size + y0;
            for(int j=0;j< Colls;j++) {
                float left = j * cell_size + x0;
                float right = left + cell_size;
                float bottom = top + cell_size;
                paintRectF.setColor(mSett.cell_color.getColor());
                // tiles 1 and 3 are header cells
                if(TileMatrix[j][i]==1|| TileMatrix[j][i]==3){
                    paintRectF.setColor(mSett.header_color.getColor());
                }
                else if(TileMatrix[j][i]==6){
                    paintRectF.setColor(mSett.hole_color.getColor());
                }

                canvas.drawRect(left, top, right, bottom, paintRectF);

                if(TileMatrix[j][i]!=6) {
                    canvas.drawRect(left, top, right, bottom, paintRectS);
                }
                else if (hole_img != null) {

                    _rect.set(0, 0, hole_img.getWidth(), hole_img.getHeight());
                    _rectf.set(left + rect_pad, top + rect_pad, right - rect_pad, bottom - rect_pad);
                    canvas.drawBitmap(hole_img, _rect, _rectf, paint);
                }
            }
        }
        // HX, HY, HW and HH are in cell units. A block for HX=2, HY=0, HW=3 covers cells 2 to 4 of
        // row 0, inset by rect_pad on every side.
        for (ScanItem itemHor : _scanWords) {
            float top = itemHor.HY* cell_size + y0;
            float left = itemHor.HX * cell_size + x0;
            // Spans of one cell or less keep the per-cell colour painted in the loop above.
            if(itemHor.HW<=1 && itemHor.HH<=1)
                continue;
            float w = itemHor.HW * cell_size;
            float h = itemHor.HH* cell_size;
            paintRectF.setColor(mSett.cell_color.getColor());
            canvas.drawRect(left + rect_pad, top + rect_pad, left + w - rect_pad, top + h - rect_pad, paintRectF);
            paintRectF.setColor(mSett.header_color.getColor());
            canvas.drawRect(left + rect_pad, top + rect_pad, left + w - rect_pad, top + h - rect_pad, paintRectF);
        }

        renderBorders(cell_size, x0, y0, scale_factor,canvas);
        renderDividers(cell_size,x0,y0,scale_factor,canvas,paintRectS);

    }
    /**
     * Draws only non-zero CharMatrix entries, centred in their cells at 60% of the cell size. With
     * cell 64, scale 1, y0 0 and row 0: textSize is 38.4 and the baseline is 19.2 + 32 - 4 = 47.2.
     */
    private void renderLetters(Paint paint, Canvas canvas,float x0,float y0,float cell_size,float scale_factor){
        paint.setColor(mSett.text_color.getColor());

        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextScaleX(1);
        paint.setTypeface(Game.mDefaultCrossFontTypeFace);
        float textSize = cell_size * 0.6f;
        paint.setTextSize(textSize);

        for (int i = 0;i< Rows;i++){
            for(int j=0; j< Colls;j++) {
                if(CharMatrix[j][i]!=0) {
                    float w2 = cell_size / 2;
                    float y = textSize / 2 + (w2+ (cell_size*i)) + y0 ;
                    y-= 4*scale_factor;
                    float x = j * cell_size + w2 + x0;
                    canvas.drawText("" + CharMatrix[j][i], x, y, paint);

                }
            }

        }
    }
    private void renderQuest(Paint paint, Canvas canvas, float scale_factor,float x0, float y0){
                TextElement element = mSett.quest;
        // A -1 in any geometry field means there is no clue area, so nothing is drawn.
        if(element.x==-1||element.y==-1||element.width==-1||element.height==-1)
            return;
        int columns = element.cols_count;
        if(columns<1)
            return;
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(1);
        paint.setFakeBoldText(false);
        paint.setTypeface(Typeface.create(mSett.quest.font,Typeface.NORMAL));
        paint.setColor(mSett.quest.color.getColor());
        paint.setSubpixelText(true);
        paint.setLinearText(true);
        paint.setFlags(paint.getFlags()| Paint.LINEAR_TEXT_FLAG);

        paint.setTextSize(mSett.quest.size);
        // Position is taken relative to the object's own origin, then scaled and shifted. The
        // scale here is the pageScale that renderTex passes in, not the grid's scale factor.
        float x = mSett.quest.x-mSett.x;
        x *= scale_factor;
        x+=x0;
        float y = mSett.quest.y-mSett.y;
        y *= scale_factor;
        y+=y0;
        String hor_text;
        String ver_text;
        // ARGB ints become lowercase hex for the markup, e.g. 0xFF000000 gives "ff000000".
        String colorStr= Integer.toHexString(mSett.quest.color.getColor());
        String colorFinished= Integer.toHexString(mSett.quest_color_complete.getColor());

        // Groups clues by line index: every horizontal word with Y == i is added after a bold
        // "i+1." label. Indices with no described word produce no entry, and columns are handled
        // the same way using X.
        if(mSett.sub_type==PageObjectSubType.antiScanwordBase){
            hor_text="";
            for (int i = 0; i< Rows; i++){
                String row = "";
                for(ScanItem word :_scanWords)
                    if(word!=null)
                        if(word.Data!=null && word.Data.description!=null){
                            if(word.Horizontal && word.Y==i){
                                row = new StringBuilder(row).append("\\c").append(word.IsFixed?colorFinished:colorStr)
                                        .append(word.Data.description).append("\\c. ").append(mSett.one_clue_per_row?"\\n":"").toString();
                            }
                        }
                if(row.length()>0)
                    hor_text= new StringBuilder(hor_text).append("\\b").append(i+1).append(".\\b\\s").append(row).toString();
            }
            ver_text="";
            for (int i = 0; i< Colls; i++) {
                String col ="";
                for(ScanItem word :_scanWords)
                    if(word!=null)
                        if(word.Data!=null && word.Data.description!=null){
                            if(!word.Horizontal && word.X==i){
                                col = new StringBuilder(col).append("\\c").append(word.IsFixed?colorFinished:colorStr).
                              append(word.Data.description).append("\\c. ").append(mSett.one_clue_per_row?"\\n":"").toString();
                            }
                        }
                if(col.length()>0)
                    ver_text= new StringBuilder(ver_text).append("\\b").append(i+1).append(".\\b\\s").append(col).toString();
            }

        }
        else if(mSett.sub_type==PageObjectSubType.antiScanwordClassicGrid){
            String delimStr= Integer.toHexString(mSett.delimiter_color.getColor());
            hor_text = "";
            ver_text="";
            ArrayList<ScanItem> hor_words = new ArrayList<ScanItem>();
            ArrayList<ScanItem> ver_words = new ArrayList<ScanItem>();
            for(ScanItem word :_scanWords)
                if(word!=null)
                    if(word.Data!=null && word.Data.description!=null){
                        if(word.Horizontal){
                            hor_words.add(word);
                        }else {
                            ver_words.add(word);
                        }
                    }
            if(mSett.hide_horizontal_numbers){
                Collections.sort(hor_words,new Comparator<ScanItem>() {
                    @Override
                    public int compare(ScanItem lhs, ScanItem rhs) {
                        if(lhs==null||rhs==null) return 0;
                        // Nulls and missing descriptions were already filtered out when the lists
                        // were filled, so description is safe to dereference here.
                        return lhs.Data.description.compareTo(rhs.Data.description);

                    }
                });
            }
            for(ScanItem word : hor_words){
                hor_text= new StringBuilder(hor_text).append(hor_text.equals("")?"":" ").append("\\c").append(word.IsFixed?colorFinished:colorStr)
                        .append(word.Data.description)
                        .append("\\c").append(mSett.hide_horizontal_numbers?
                        "\\c" + delimStr + mSett.char_delim + "\\c":
                        "").append(mSett.one_clue_per_row?"\\n":"").toString();
            }
                if(mSett.hide_vertical_numbers){
                    Collections.sort(ver_words,new Comparator<ScanItem>() {
                        @Override
                        public int compare(ScanItem lhs, ScanItem rhs) {
                            if(lhs==null||rhs==null) return 0;
                            return lhs.Data.description.compareTo(rhs.Data.description);
                        }
                    });
                }
            for(ScanItem word :ver_words){
                ver_text= new StringBuilder(ver_text).append(ver_text.equals("")?"":" ").append("\\c").append(word.IsFixed?colorFinished:colorStr)
                        .append(word.Data.description)
                        .append("\\c").append(mSett.hide_vertical_numbers?
                        "\\c" + delimStr + mSett.char_delim + "\\c":
                        "").append(mSett.one_clue_per_row?"\\n":"").toString();
            }
        }
        else{
            hor_text = "";
            ver_text = "";
        }


        // The order fixes the layout: horizontal header, horizontal clues, vertical header,
        // vertical clues.
        ArrayList<TextItem> list = new ArrayList<TextItem>();
        list.addAll(TextHelper.parse(mSett.quest_hor_header));
        list.addAll(TextHelper.parse(hor_text));
        list.addAll(TextHelper.parse(mSett.quest_ver_header));
        list.addAll(TextHelper.parse(ver_text));

        // Scaling around (x, y) lets impose and render work in unscaled quest units. The
        // save/restore pair keeps the transform from affecting later drawing.
        canvas.save();
        canvas.scale(scale_factor,scale_factor,x,y);
        ArrayList<ImposeItem> pack = TextHelper.impose(mSett.quest,list,paint);

        TextHelper.render(mSett.quest,pack,paint,canvas,x,y);
        canvas.restore();

    }
    @Override
    public void doClick(int touchX, int touchY){
        if(TileMatrix==null) return;
        _prevCursorX = CursorX;
        _prevCursorY = CursorY;
        CursorX =(int)( touchX / 64f );
        CursorY =(int)( touchY / 64f );
        if(CursorX<0) CursorX = 0;
        if(CursorY<0) CursorY = 0;
        if(CursorX>= Colls) CursorX = Colls -1;
        if(CursorY>= Rows) CursorY = Rows -1;
        ScanItem[] selectedWords = findWordsAmerican(CursorX, CursorY);
        _selectedWord = null;
        if(selectedWords!=null){
            // The first entry from findWordsAmerican is preferred, with the second as fallback.
            if(selectedWords[0]!=null){
                _selectedWord = selectedWords[0];
            }else
                _selectedWord = selectedWords[1];
        }
        // Tapping the same cell again passes the opposite direction. If doSelect returns false, it
        // is retried with the negation of selectHorizontal.
        boolean result = doSelect(_prevCursorY == CursorY && _prevCursorX == CursorX ? !selectHorizontal : selectHorizontal);
        if (!result)
            doSelect(!selectHorizontal);

        // a click on a header cell in the same row or column keeps the previous cursor
        if ((TileMatrix[CursorX][CursorY] == 1 || TileMatrix[CursorX][CursorY] == 3)
                && (_prevCursorX == CursorX ||_prevCursorY == CursorY)) {
            CursorX = _prevCursorX;
            CursorY = _prevCursorY;
        }
        // move the cursor onto the nearest cell of type 0 or 2 along the selected direction
        if (TileMatrix[CursorX][CursorY] != 0) {
            // Searches forward along the selected direction first, then backward from the same
            // cell. If neither finds a 0 or 2 tile, the cursor stays where it is.
            if (selectHorizontal) {
                boolean nexLetterSet = false;
                for (int i = CursorX; i < Colls; i++) {
                    if (TileMatrix[i][CursorY] == 0||TileMatrix[i][CursorY] == 2) {
                        CursorX = i;
                        nexLetterSet = true;
                        break;
                    }
                }

                if (!nexLetterSet) {
                    for (int i = CursorX; i >= 0; i--) {
                        if (TileMatrix[i][CursorY] == 0||TileMatrix[i][CursorY] == 2)  {
                            CursorX = i;
                            break;
                        }
                    }
                }

            } else {
                boolean nexLetterSet = false;
                for (int i = CursorY; i < Rows; i++) {
                    if (TileMatrix[CursorX][i] == 0 ||TileMatrix[CursorX][i] == 2) {

                        CursorY = i;
                        nexLetterSet = true;
                        break;
                    }
                }

                if (!nexLetterSet) {
                    for (int i = CursorY; i >= 0; i--) {
                        if (TileMatrix[CursorX][i] == 0  ||TileMatrix[CursorX][i] == 2)  {
                            CursorY = i;
                            break;
                        }
                    }
                }
            }
        }

        // SelectWord runs only when no word was found at the tapped cell.
        if(_selectedWord==null)
            SelectWord();

    }
    /**
     * Read by doClick to choose and toggle the selection direction.
     */
    public boolean selectHorizontal = true;

    /**
     * The _prevCursor pair holds the cell before the last tap; doClick uses it to detect repeated
     * taps and to restore the cursor.
     */
    public int _prevCursorY = 0;

    public int _prevCursorX = 0;
    /**
     * Draws non-null Grid.mKeywordChars in the top-left of their cells, faded to alpha 70 once the
     * puzzle is done. At cell 64 the size is 21, so the baseline sits 19 below the cell top and
     * 4*scale_factor in from the left.
     */
    public  void renderKeywordText(Paint paint, Canvas canvas,float x0,float y0,float cell_size,float scale_factor){

        int color;
        if(isDone()){
            color = Color.argb(70,0,0,0);
        }
        else{
            color = Color.BLACK ;
        }
        paint.setColor(color);

        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextScaleX(0.75f);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setFakeBoldText(true);
        int textSize = (int)(cell_size/3);
        paint.setTextSize(textSize);
        float h2 = paint.getTextSize()-2;
        float x;
        float y;
        for(int j=0;j< Rows;j++){
            for(int k=0;k<Colls;k++){
                y= j*cell_size + h2 + y0;
                x = 4*scale_factor + (k*cell_size + x0);
                if(Grid.mKeywordChars[k][j]!=null)
                    canvas.drawText((""+Grid.mKeywordChars[k][j]),x,y,paint);
            }
        }


    }

    @Override
    public void renderTex(Paint paint, Canvas canvas,float x0,float y0,float w,float h,
                                   float pageScale, float cropX, float cropY){
            // Fits the grid inside w x h while keeping its aspect ratio. For example, w 640, h
            // 480, _w 1280 and _h 640 give min(0.5, 0.75) = 0.5, so each cell is 32.
            float  scale_factor = Math.min(h / _h, w / _w);

            float cell_size = scale_factor * 64.0f;

            renderCells(paint, canvas,x0,y0,cell_size,scale_factor);

            if (mSett.sub_type == PageObjectSubType.antiScanwordBase) {

                renderText(paint, canvas,x0,y0,cell_size,scale_factor);

            }
        if(Grid.mKeywordChars!=null)
            renderKeywordText(paint, canvas,x0,y0,cell_size,scale_factor);
        renderQuest(paint, canvas,pageScale,x0,y0);
        // Letters are drawn last, on top of everything else, and only for a completed puzzle.
        if(isDone()) renderLetters(paint,canvas,x0,y0,cell_size,scale_factor);
    }
    /**
     * Column numbers go in the virtual row -1 above the grid and row numbers in column -1 to its
     * left, each centred horizontally using measureText. The text size is text_scale times half a
     * cell.
     */
    @Override
    public void renderText(Paint paint, Canvas canvas,float x0,float y0,float cell_size,float scale_factor){

        paint.setColor(mSett.header_text_color.getColor());

        paint.setLinearText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        float cell_size2f = cell_size / 2.0f;
        paint.setTextSize(mSett.text_scale * cell_size2f);
        for ( int i = 0; i< Colls; i++) {
            float y = paint.getTextSize() / 2.0f + ((-1 * cell_size) + cell_size2f) + y0;
            y-=4*scale_factor;
            float x = i * cell_size + cell_size2f - paint.measureText(""+(i+1))/2 + x0;
            canvas.drawText(""+(i+1),x,y,paint);
        }
        for ( int i = 0; i< Rows; i++) {
            float y = paint.getTextSize() / 2.0f + ((i*cell_size) + cell_size2f) + y0;
            y-=4*scale_factor;
            float x = (cell_size*-1 + cell_size2f) - paint.measureText(""+(i+1))/2 +x0;
            canvas.drawText(""+(i+1),x,y,paint);
        }
    }

}
