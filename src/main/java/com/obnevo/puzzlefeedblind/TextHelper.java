/*
 * Turns marked-up text into positioned draw items and paints them. parse splits a string into
 * words, spaces and escape codes: \n new line, \b bold toggle, \l new column, \s non-breaking
 * joint, \c with 8 hex digits as an ARGB color, and \hr rule. impose lays those tokens out in the
 * fixed-width columns of a TextElement box, with wrapping, hyphenation and alignment, and returns
 * ImposeItem positions relative to the box. render draws those items onto a Canvas at an offset,
 * so calls go parse, impose, render, with the same Paint text size for impose and render so the
 * measured widths match.
 */
package com.obnevo.puzzlefeedblind;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnevo.puzzlefeedblind.model.ImposeItem;
import com.obnevo.puzzlefeedblind.model.TextAlign;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.model.TextItem;
import com.obnevo.puzzlefeedblind.model.TextItemType;
import com.obnevo.puzzlefeedblind.model.VerticalAlign;

import java.util.ArrayList;
import java.util.Vector;

public class TextHelper {
    /**
     * Removes color codes together with their 8 hex digits first, so the later plain \c removal
     * only hits codes without a valid value; \l and \hr are left in place.
     */
    public static String clear(String text){
        return text.replaceAll("\\\\c[0-9a-f]{8}","").replace("\\b","").replace("\\n","").replace("\\s","").replace("\\c","");
    }
    /**
     * Flushes a pending word into ti and returns an empty buffer; a null or empty word adds
     * nothing and is returned as is.
     */
    private static String endWord(String word, ArrayList<TextItem> ti){
        if(word != null && !word.equals("")) {
            ti.add(new TextItem(word, TextItemType.word));
            return "";
        }
        return word;
    }
    /**
     * Tokenizes in one left-to-right pass, building a word buffer that is flushed by spaces, by
     * escape codes and at the final character. Null or empty input gives an empty list.
     */
    public static ArrayList<TextItem> parse(String sorce_text){
        ArrayList<TextItem> res =  new ArrayList<>();
        if(sorce_text != null && !sorce_text.equals(""))
        {
            // Tabs and line breaks count as plain spaces; only the \n code makes a new line.
            String text = sorce_text.replace('\t',' ').replace('\n', ' ').replace('\r', ' ');
            String word="";
            char ch;
            char last_ch;
            int l = text.length();
            for(int i = 0 ; i < l ; i++) {
                ch = text.charAt(i);
                // Uses the raw previous character, so a run of spaces or no-break spaces yields a
                // single space item, e.g. "a   b" gives word, space, word.
                last_ch = (i == 0)?0:text.charAt(i - 1);
                if((ch == ' ')  || ch == '\u00A0'){
                    if(last_ch != ' ' && last_ch != '\u00A0') {
                        word = endWord(word, res);
                        res.add(new TextItem(" ", TextItemType.space));
                    }
                }
                else if((ch == '\\') && (l > i+1)){
                    word = endWord(word, res);
                    ch = text.charAt(i+1);
                    if(ch == 'n') {
                        res.add(new TextItem(TextItemType.newLine));
                        // i now points at the code letter, and the loop increment moves past it.
                        i+=1;
                    }else if(ch == 'b'){
                        res.add(new TextItem(TextItemType.bold));
                        i+=1;
                    }else if(ch == 'l'){
                        res.add(new TextItem(TextItemType.newColumn));
                        i+=1;
                    }else if(ch == 's'){
                        res.add(new TextItem(" " ,TextItemType.noBr));
                        i+=1;
                    }
                    else if(ch == 'c'){
                        // Needs 10 characters from i: the backslash, the c and 8 hex digits. With
                        // fewer left, the code is taken as having no value.
                        String next = l >= i+10 ? text.substring(i, i + 10) : "";
                        if(next.matches("\\\\c[0-9a-f]{8}")){
                            // Lands on the last hex digit so the loop increment continues after
                            // the code; next keeps just the 8 digits.
                            i+=9;
                            next = next.substring(2);
                        }
                        else{
                            // An invalid or short value still consumes the c and yields an empty
                            // color item, which impose reads as a reset to the default color.
                            i++;
                            next = "";
                        }
                        res.add(new TextItem(next ,TextItemType.color));
                    }
                    else if(ch == 'h' && l > i+2 && text.charAt(i+2) == 'r'){
                        res.add(new TextItem(TextItemType.hr));
                        res.add(new TextItem(TextItemType.newLine));
                        i+=2;
                    }
                    else{
                        // Unknown code: the backslash starts a new word, and the following
                        // character is read normally on the next pass, so "\x" becomes the word
                        // "\x".
                        word += "\\";
                    }
                }
                else{
                    word = word + ch;
                }

                // Flushes the last word; it sits after the branches so it also runs when an escape
                // has advanced i to the end.
                if(i == l-1){
                    word = endWord(word,res);
                }
            }
        }
        return  res;
    }
    /**
     * Lays out tokens in column order, tracking the current column, the line index, the x offset
     * within the line and hr_line_depth, the extra depth added by rules in the current column.
     * Each ImposeItem gets x and y relative to the box, its line and column, its measured width
     * and its color. The alignment passes afterwards only move x, and vertical centering only
     * moves y. Invalid settings or no tokens give an empty list.
     */
    public static ArrayList<ImposeItem> impose(TextElement te, ArrayList<TextItem> text, Paint paint){
        ArrayList<ImposeItem> ii = new ArrayList<>();
        if(te == null || text == null || text.size() == 0 || paint == null || te.width <= 0 || te.height <= 0 || te.cols_count < 1){
            return ii;
        }

        // Each column's width: width 300 with 2 columns and margin 10 gives 300/2 - 1*10 = 140.
        // Columns start every column_width + cols_margin.
        float column_width = (te.width)/((float)te.cols_count) - (te.cols_count-1)*te.cols_margin,line=0 ,column=0;
        float line_height = paint.getTextSize()*te.line_height,hyphen_width = paint.measureText("-");
        float x=0,hr_line_depth=0;
        boolean is_bold = false;
        // color starts as Color.WHITE, whose int value is -1, the value render treats as the
        // element's own color.
        int width,color=Color.WHITE;
        // words joined by \s are buffered here and placed together
        ArrayList<ImposeItem> non_break = new ArrayList<>();
        int non_break_start = -1, non_break_end = -1, size = text.size();
        TextItem textItem;
        for(int i = 0; i<size; i++)
        {
            textItem = text.get(i);

            // These breaks end any pending non-break run.
            if(textItem.type == TextItemType.space || textItem.type == TextItemType.newLine || textItem.type == TextItemType.newColumn){
                non_break_start = -1;
                non_break_end = -1;
            }
            if(textItem.type == TextItemType.hr){
                // Vertical space the rule adds beyond half a text line; it is accumulated into
                // hr_line_depth, so later lines in the column move down.
                float delta = te.hr_height+te.hr_margin.top+te.hr_margin.buttom - line_height/2;
                // A rule that would pass the box bottom moves to the top of the next column;
                // layout stops when no column is left.
                if(line*line_height + hr_line_depth+delta > te.height){
                    line = 0;
                    hr_line_depth = 0;
                    column++;
                    if(te.cols_count <= column) break;
                }
                float ly = line*line_height + hr_line_depth+te.hr_margin.top;
                // Centers the rule horizontally in its column. Its line and width are -1, and isHr
                // marks it so the alignment passes skip it.
                ImposeItem hrItem = new ImposeItem(null,column*(column_width+te.cols_margin) +(column_width/2 - te.hr_width/2),ly,false,-1,(int)column, -1, -1);
                hrItem.isHr = true;
                ii.add(hrItem);
                hr_line_depth+=delta;
                x = 0;
                continue;
            }
            else if(textItem.type == TextItemType.newLine)
            {
                line +=1;
                x = 0;
                // Checks that the new line's bottom, (line + 1) * line_height plus the rule depth,
                // still fits the box height.
                if((line + 1)*line_height + hr_line_depth > te.height)
                {
                    line = 0;
                    hr_line_depth = 0;
                    column++;
                    if(te.cols_count <= column) break;
                }
                continue;
            }
            else if(textItem.type == TextItemType.newColumn){
                x = 0;
                // Starts the next column, or a new line when already in the last column.
                if(te.cols_count <= column + 1) {
                    line += 1;
                } else {
                    line = 0;
                    hr_line_depth = 0;
                    column++;
                }
                continue;
            }
            else if(textItem.type == TextItemType.bold){
                is_bold = !is_bold;
                continue;
            }
            else if(textItem.type == TextItemType.color){
                // An empty value from an invalid \c code resets to white (-1). Otherwise the hex
                // digits are read as a 32-bit ARGB value, parsed as a long because values such as
                // ff000000 exceed int range.
                if(textItem.content.isEmpty())
                    color = Color.WHITE;
                else
                    color = (int)Long.parseLong(textItem.content,16);
                continue;
            }
            // Only tokens with text go on; formatting tokens without content are ignored.
            if(textItem.content == null)
                continue;

            // A word starts a non-break run when a noBr token follows it before any other word.
            if(textItem.type == TextItemType.word && non_break_start == -1){
                for(int j = i+1;j<size;j++)
                {
                    TextItem ti = text.get(j);
                    if(ti.type == TextItemType.word){
                        break;
                    }
                    if(ti.type == TextItemType.noBr) {
                        non_break_start = i;
                        break;
                    }
                }
            }

            float ulineW =  paint.measureText(textItem.content);
            // Finds the run's last word: the first word after the start, with the scan ending at
            // the next content token after it. For a, \s, b this sets non_break_end to b's index.
            if(non_break_start != -1 && non_break_end == -1){
                boolean set_true = false;
                for(int j = i+1;j<size;j++)
                {
                    TextItem ti = text.get(j);
                    if(ti.content != null) {
                        if(set_true) break;
                        if(ti.type == TextItemType.word){
                            non_break_end = j;
                            set_true = true;
                        }
                    }
                    if(ti.type == TextItemType.noBr) {
                        set_true = false;
                    }
                }
            }

            Vector<String> to_draw;
            // Only a word that overflows the remaining width is split by
            // DBUtil.Hyphen.hyphenateWord, and inside a non-break run only the run's last word;
            // all others are drawn whole.
            if(ulineW + x > column_width && textItem.type == TextItemType.word && (non_break_end == -1 || non_break_end == i)){
                to_draw = DBUtil.Hyphen.hyphenateWord(textItem.content);
            }
            else{
                to_draw = new Vector<>();
                to_draw.add(textItem.content);
            }

            width = to_draw.size();
            boolean add_hyphen = false;
            for(int w = 0; w<width;w++)
            {
                String draw_item = to_draw.get(w);
                ulineW =  paint.measureText(draw_item);

                // add hyphen
                if(!draw_item.endsWith("-") && w+1 < width && ulineW + x + paint.measureText(to_draw.get(w+1)) + hyphen_width > column_width){
                    // Reserves hyphen width when this piece and the next would not both fit, so
                    // the hyphen counts in the overflow test below.
                    ulineW += hyphen_width;
                    add_hyphen = true;
                }

                // Wrapping moves to the next line, or to the top of the next column when the
                // following line would pass the box bottom. Past the last column, the piece loop
                // ends and the check after it stops the layout.
                if(ulineW + x > column_width){
                    line +=1;
                    if((line + 1)*line_height + hr_line_depth > te.height)
                    {
                        column++;
                        if(te.cols_count <= column) {
                            hr_line_depth = 0;
                            break;
                        }
                        hr_line_depth = 0;
                        line = 0;
                    }
                    x = 0;
                }
                if(add_hyphen){
                    // If the piece stayed on the current line, it gets a visible hyphen and the
                    // next piece wraps. If it just wrapped to a line start, the hyphen is dropped
                    // and its width removed.
                    if(x != 0) {
                        draw_item += "-";
                    }
                    else{
                        ulineW -= hyphen_width;
                    }
                    add_hyphen = false;
                }

                float cx = column*(column_width+te.cols_margin),cy = line*line_height + hr_line_depth;
                // Run members before the last word are buffered, with their width kept in the x
                // field, since their line is unknown until the last word is placed.
                if(non_break_start != -1 && non_break_end != -1 && non_break_start <= i && non_break_end > i){
                    non_break.add(new ImposeItem(draw_item,ulineW,0,is_bold,0,0, 0, color));
                    x+= ulineW;
                } else {
                    // At the run's last word, x is rewound by the buffered widths and the buffer
                    // is placed on the line where that word landed. With x = 100 and a (30) plus
                    // the noBr space (5) buffered: if b fits, x rewinds to 100 and a, space, b go
                    // at 100, 130, 135. If b wrapped, x = 0 - 35 is clamped to 0 and they start
                    // the new line.
                    if(non_break_end == i){
                        for (ImposeItem nb_ii: non_break) {
                            x -= nb_ii.x;
                        }
                        if(x < 0) x = 0;
                        for (ImposeItem ii_nb: non_break) {
                            ii.add(new ImposeItem(ii_nb.content,cx+x,cy,ii_nb.isBold,(int)line,(int)column,ii_nb.x,ii_nb.color));
                            x+= ii_nb.x;
                        }
                        non_break.clear();
                    }
                    // Spaces are not drawn at a line start.
                    if(x == 0 && textItem.type == TextItemType.space)
                        continue;
                    ii.add(new ImposeItem(draw_item,cx + x,cy,is_bold,(int)line,(int)column,ulineW, color));
                    x+= ulineW;
                }

            }
            // Stops once the text has run past the last column; the remaining tokens are dropped.
            if(te.cols_count <= column) break;
        }
        // The alignment passes group items by line and column in list order. The extra pass with i
        // == size re-reads the last item only to flush the final group. Trailing single-space
        // items are dropped from each group before measuring.
        if(te.align == TextAlign.justify){
            float max_indent = paint.measureText(" "),current_space;
            ArrayList<ImposeItem> imposeItems = new ArrayList<>();
            size = ii.size();
            float lw = -1,lc= -1;
            if(size > 0)
                for(int i = 0; i < size + 1; i++){
                    ImposeItem itm;
                    if(i == size)
                        itm = ii.get(i-1);
                    else
                        itm = ii.get(i);

                    if(itm.isHr && i != size){
                        continue;
                    }
                    if(lw != itm.line || lc != itm.column || i == size) {
                        float jx =  lc*(column_width+te.cols_margin);
                        for (int l = imposeItems.size()-1; l >= 0 ; l--) {
                            ImposeItem nim = imposeItems.get(l);
                            if(nim.content.equals(" "))
                                imposeItems.remove(l);
                            else
                                break;
                        }
                        float w = 0,ns = 0;
                        for (ImposeItem imi: imposeItems) {
                            w+=imi.width;
                            if(imi.content.equals(" ")) ns+=1;
                        }
                        // Only lines already filled to 90 to 100 percent of column_width are
                        // stretched. Each space then advances a space's width plus an equal share
                        // of the leftover, so w = 130 of 140 with 2 spaces adds 5 per space. With
                        // no spaces, the share is never used.
                        if (0.9f * column_width < w && column_width > w) {
                            current_space = max_indent + (column_width - w) / ns;
                            float current_x = 0;
                            for (ImposeItem ji : imposeItems) {
                                ji.x = jx + current_x;
                                if (ji.content.equals(" "))
                                    current_x += current_space;
                                else
                                    current_x += ji.width;
                            }
                        }
                        imposeItems.clear();
                        lw = itm.line;
                        lc = itm.column;
                    }
                    imposeItems.add(itm);
                }
        }else if(te.align == TextAlign.center){
            ArrayList<ImposeItem> imposeItems = new ArrayList<>();
            size = ii.size();
            float lw = -1,lc= -1;
            if(size > 0)
                for(int i = 0; i < size + 1; i++){
                    ImposeItem itm;
                    if(i == size)
                        itm = ii.get(i-1);
                    else
                        itm = ii.get(i);

                    if(itm.isHr && i != size){
                        continue;
                    }
                    if(lw != itm.line || lc != itm.column || i == size) {
                        float jx =  lc*(column_width+te.cols_margin);
                        for (int l = imposeItems.size()-1; l >= 0 ; l--) {
                            ImposeItem nim = imposeItems.get(l);
                            if(nim.content.equals(" "))
                                imposeItems.remove(l);
                            else
                                break;
                        }
                        float w = 0;
                        for (ImposeItem imi: imposeItems) {
                            w+=imi.width;
                        }
                        // Centers the group: the starting offset is half the unused column width.
                        float current_x = (column_width-w)/2;
                        for (ImposeItem ji : imposeItems) {
                            ji.x = jx + current_x;
                            current_x += ji.width;
                        }
                        imposeItems.clear();
                        lw = itm.line;
                        lc = itm.column;
                    }
                    imposeItems.add(itm);
                }
        }else if(te.align == TextAlign.right){
            ArrayList<ImposeItem> imposeItems = new ArrayList<>();
            size = ii.size();
            float lw = -1,lc= -1;
            if(size > 0)
                for(int i = 0; i < size + 1; i++){
                    ImposeItem itm;
                    if(i == size)
                        itm = ii.get(i-1);
                    else
                        itm = ii.get(i);

                    if(itm.isHr && i != size){
                        continue;
                    }
                    if(lw != itm.line || lc != itm.column || i == size) {
                        float jx =  lc*(column_width+te.cols_margin);
                        for (int l = imposeItems.size()-1; l >= 0 ; l--) {
                            ImposeItem nim = imposeItems.get(l);
                            if(nim.content.equals(" "))
                                imposeItems.remove(l);
                            else
                                break;
                        }
                        float w = 0;
                        for (ImposeItem imi: imposeItems) {
                            w+=imi.width;
                        }
                        // Right-aligns: the group starts at the unused width, so it ends at the
                        // column edge.
                        float current_x = (column_width-w);
                        for (ImposeItem ji : imposeItems) {
                            ji.x = jx + current_x;
                            current_x += ji.width;
                        }
                        imposeItems.clear();
                        lw = itm.line;
                        lc = itm.column;
                    }
                    imposeItems.add(itm);
                }
        }
        size = ii.size();
        if(te.vertical_align == VerticalAlign.middle && size > 0) {
            // The depth of the text block is taken from the last item's y plus one line. If the
            // block is shorter than the box, every item shifts down by half the gap, so height 200
            // and depth 120 gives an offset of 40.
            float mDepth = ii.get(size-1).y+line_height;
            float free_area = te.height - mDepth;
            if(free_area > 0){
                float offset = free_area/2;
                for (ImposeItem jii : ii) {
                    jii.y+=offset;
                }
            }
        }


        return ii;
    }
    public static int lineCount(ArrayList<ImposeItem> ii){
        int res = 0;
        int cl = -1;
        for (ImposeItem ii_item : ii) {
            if (ii_item.line != cl) {
                res +=1;
                cl = ii_item.line;
            }
        }
        return res;
    }

    /**
     * Draws each item at (sx + x, sy + y). A rule item draws hr_img scaled into hr_width by
     * hr_height. Rules are skipped when there is no image or it fails to load, and a thrown
     * failure goes to DBUtil.postError.
     */
    public static void render(TextElement textElement, ArrayList<ImposeItem> ii, Paint mPaint, Canvas canvas, float sx, float sy){
        Bitmap hr_img = null;
        if(textElement.hr_img != null) {
            try {
                hr_img = BitmapFactory.decodeFile(textElement.hr_img);
            } catch (Exception e) {
                DBUtil.postError(e, "Can't load image");
            }
        }
        // Item y marks the top of a line while drawText takes a baseline, so the baseline is moved
        // down by the text size.
        sy +=textElement.size;
        int size = ii.size();
        ImposeItem cii;
        int color = Color.BLACK;
        if(textElement.color != null) {
            color = textElement.color.getColor();
        }
        mPaint.setColor(color);
        int default_color =  textElement.color != null ?  textElement.color.getColor() : Color.BLACK;
        for (int i = 0 ;i < size;i++) {
            cii = ii.get(i);
            if(cii.isHr){
                if(hr_img != null) {
                    canvas.drawBitmap(hr_img
                            ,new Rect(0,0,hr_img.getWidth(),hr_img.getHeight())
                            ,new RectF(sx+cii.x,sy+cii.y,sx+cii.x +textElement.hr_width,sy+cii.y +textElement.hr_height)
                            ,mPaint);
                }
                continue;
            }
            // Fake bold is set per item and cleared after drawing, so it does not carry over to
            // the next item or to the caller's paint.
            if(cii.isBold)mPaint.setFakeBoldText(true);
            // Tracks the last applied color, so the paint changes only when it differs. -1, which
            // is also Color.WHITE's value and what \cffffffff parses to, selects the element's own
            // color.
            if(color != cii.color){
                mPaint.setColor((color = cii.color) != -1 ? color : default_color);
            }
            canvas.drawText(cii.content, sx + cii.x , sy + cii.y, mPaint);

            if(cii.isBold)mPaint.setFakeBoldText(false);
        }
        if(hr_img != null){
            // The bitmap is decoded on every call and freed here.
            hr_img.recycle();
        }
    }

}
