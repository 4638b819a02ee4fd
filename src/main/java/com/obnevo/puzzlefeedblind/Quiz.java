/*
 * A fill-in quiz on a puzzle page: the player types or speaks an answer into a grid of 3 rows of
 * 10 cells, and the code checks it against the accepted answers. A tap selects a cell through
 * doClick. Keyboard input in keyPress writes into the _enter_answer buffer at mCursor, rebuilds
 * _enter_answer_string and calls checkFinished. On a match, checkFinished runs the configured
 * actions, may post a score, fixes the answer, fades the colours and reloads the texture. The
 * first renderTex call runs Load, which can read the page texts aloud and restores the cells and
 * done flag from the cloud save written by GetSaveData. An ExploreByTouchHelper exposes the
 * subject, question and answer area as virtual views and hands ids of 10000 and above to the
 * on-screen keyboard.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.customview.widget.ExploreByTouchHelper;

import com.obnevo.puzzlefeedblind.activity.SpeechListener;
import com.obnevo.puzzlefeedblind.activity.VoiceRecognitionListener;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleUI;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.Page;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.PageObjectQuizElement;
import com.obnevo.puzzlefeedblind.model.TextElement;
import com.obnevo.puzzlefeedblind.util.Tools;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class Quiz extends PageObject{
    /**
     * These paints are created on the first renderCells call and then reused; their colours and
     * sizes are set again on every render.
     */
    private Paint pText;
    private Paint pCell;
    private Paint pCellFill;
    private Paint pCellKeywordText;
    /**
     * Holds the page scale seen at ACTION_DOWN; ACTION_UP counts the gesture as a tap only if the
     * scale is unchanged.
     */
    private float _mscale;

    /**
     * True when the last ACTION_DOWN landed inside the grid; returned for ACTION_MOVE so the move
     * events stay with this object.
     */
    private boolean on_area_click;
    private AngleVector mClickPosition=new AngleVector();
    private final int TEXT_LINES = 3;
    private final int TEXT_LINE_LENGTH = 10;
    /**
     * Grid size in unscaled units: 10 tiles of 64 give a width of 640, and 3 rows of tile plus
     * line_spacing give the height, e.g. (64+10)*3 = 222.
     */
    private float _w,_h;
    /**
     * Screen origin and size of the grid, plus the factor from screen pixels to grid units;
     * updatePageState sets these and onTouchEvent reads them.
     */
    public float _dx;
    public float _dy;
    public float _dw;
    public float _dh;
    public float _scale;
    /**
     * Number of cells, 3*10 = 30, which is also the length of _enter_answer.
     */
    private int _alength;
    /**
     * One char per cell in row-major order; a char value of 0 marks an empty cell.
     */
    public char[] _enter_answer;
    public int _prevCursor = 0;
    private float _tileSize = 64;
    public int[] _cursor = {688, 23, 16, (int)-_tileSize/4};
    /**
     * String form of _enter_answer, zero chars included; checkFinished trims it, which strips the
     * zeros at both ends before comparing.
     */
    public String _enter_answer_string =  "";
    private TextObject to;
    private Rect rectWordMeasure = new Rect();
    /**
     * Index of the selected cell, kept within 0.._alength-1 by doClick and keyPress.
     */
    private int mCursor;
    public PageObjectQuizElement mSett;
    /**
     * Set by Load from the first and second text elements of the first page, only when quiz
     * question sound is on; the accessibility code checks both for null.
     */
    private TextElement text_question = null;
    private TextElement text_subject = null;
    /**
     * Ids below 10000 belong to this object; onPopulateEventForVirtualView and
     * onPopulateNodeForVirtualView pass larger ids on to the keyboard.
     */
    private final int VIRUTAL_ID_SUBJECT = 100;
    private final int VIRUTAL_ID_TEXT = 101;
    private final int VIRUTAL_ID_ENTER = 1;



    /**
     * Sizes the grid from the tile size, line count and the element's line spacing, allocates an
     * empty 30-cell answer buffer, and installs the accessibility helper.
     */
    public Quiz(AngleSurfaceView p, Context c, final PageScreen pp, PageObjectElement e){
        super(pp,e,false,c);

        mSett = (PageObjectQuizElement) e;
        float _kw = TEXT_LINE_LENGTH * _tileSize;
        float _kh = (_tileSize + mSett.line_spacing) * TEXT_LINES;
        _w = _kw;
        _h = _kh;

        _alength = TEXT_LINE_LENGTH * TEXT_LINES;
        _enter_answer = new char[_alength];
        // initAccessibility replaces the surface view's touch helper and accessibility delegate,
        // so the call is posted to the UI thread.
        _parent.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initAccessibility();
            }});
    }


    /**
     * Voice answer: speaks a prompt, then starts recognition after 1000 ms. Each recognised phrase
     * is scored against every accepted answer. The best score that is at most 1 must exceed 0.65.
     * When the confirmation speech ends, the stored answer is copied into the cells and
     * checkFinished completes the quiz.
     */
    private void accesibilityItemClicked()
    {
        _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), new SpeechListener() {
            @Override
            public void done() {

            }
        });
        _parent.mGLSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
        _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
            @Override
            public void error(String error) {
                _parent.speech(_parent.mActivity.getResources().getString(R.string.error)+". "+ error,null);
            }

            @Override
            public void voiceRecognized(ArrayList<String> text) {
                ArrayList<String> text_copy = new ArrayList<String>(text);
                float max = 0;

                float amax = 0;
                for (String str : text_copy) {
                    for (String str2 : mSett._all_answers) {
                        float scmp = QuizAnswerTools.compareAnswer(_parent.mActivity, str, str2, false);
                        // Scores above 1, such as the 2 that checkFinished handles on its own, are
                        // left out of the best score here.
                        if (amax < scmp && scmp <= 1)
                            amax = scmp;
                    }
                }
                max = amax;
                if (max > 0.65) {
                    _parent.speech(_parent.mActivity.getResources().getString(R.string.its_correct),
                            new SpeechListener() {
                                @Override
                                public void done() {
                                    _enter_answer = new char[_alength];
                                    char[] answ = mSett._answer.toCharArray();
                                    // The stored answer must fit in the 30 cells; the rest of the
                                    // buffer stays 0.
                                    System.arraycopy(answ, 0, _enter_answer, 0, mSett._answer.length());
                                    _enter_answer_string = new String(_enter_answer);

                                    checkFinished();
                                }
                            });
                } else
                    _parent.speech(_parent.mActivity.getResources().getString(R.string.its_incorrect),null);
            }
        });
            }
        }, 1000);

    }
    /**
     * Judges the entered answer by quiz format and completes the quiz the first time it is right.
     * Text and both formats take the best fuzzy score over all accepted answers. Number format
     * joins the non-empty cells and compares the result as a float. Any other format counts as
     * correct.
     */
    private void checkFinished()
    {
        // A completed quiz returns here, so its actions, score and sound are not repeated.
        if(isDone())
            return;
        boolean result;
        if(mSett._format == PageObjectQuizElement.QuizFormat.text ||
                mSett._format == PageObjectQuizElement.QuizFormat.both)
        {
            float max = 0;
            for(String str: mSett._all_answers) {
                float scmp = QuizAnswerTools.compareAnswer(_parent.mActivity,_enter_answer_string.trim(), str, false);
                // a result of 2 only plays the correct sound and is not scored
                if (scmp == 2.0f) {
                    if(Settings.USE_SOUND&&Settings.PLAY_SOUND_ON_CORRECT)
                        _parent._parent_feed.playPool(AngleUI.sound_correct);
                    continue;
                }
                if (max < scmp)
                    max = scmp;
            }
            // The threshold is strict: a best score of 0.7 passes and 0.65 does not.
            result = (max > 0.65);
        }else
        if(mSett._format == PageObjectQuizElement.QuizFormat.number)
        {
            // Empty cells are skipped, so the cells '1', empty, '2' read as "12".
            String t = "";
            for(int i=0;i<_alength;i++)
                if(_enter_answer[i]!=0) {
                    t = t + _enter_answer[i];
                }
            result = false;
            try {
                // An empty entry parses as "0"; non-numeric text in either value makes parseFloat
                // throw, which leaves result false.
                float n = Float.parseFloat(t.length()!=0?t:"0");
                float ni = Float.parseFloat(mSett._answer);
                result = n == ni;
            }catch (NumberFormatException e) {
            }
        }else
            result = true;
        if(result)
        {
            // Actions run while isDone is still false, so the score check below also sees the quiz
            // as unfinished.
            doAction();

            if(!isDone()&&mSett.isScoreCount)
                DBUtil.postScoreResult(_parent.Magazine, this);


            // This overwrites any text that an "s" action set in doAction.
            mExtraTextOnDone = (_parent.mActivity.getResources().getString(R.string.answer_is) + mSett._answer);
            _enter_answer_string = mSett._answer.toUpperCase();
            _enter_answer = mSett._answer.toCharArray();
            // After the quiz is marked done, its colours are faded to 0.2 alpha and reloadTexture
            // rebuilds the texture with the finished look.
            setDone(true,true);

            setTransparent();
            changed();
            if(Settings.SCAN_VIBRO_ON_CORRECT) Game.mVibrator.vibrate(100);
            if(Settings.PLAY_SOUND_ON_CORRECT) {
                _parent._parent_feed.playPool(AngleUI.sound_correct);
            }
            _parent.reloadTexture();
        }
    }
    /**
     * Builds a one-page magazine XML from fulltext and writes it to dir as <puzzle_id>.xml.
     * fulltext holds main text, title, answer and optional extra answers, split on "<|>"; fewer
     * than three parts throws ArrayIndexOutOfBoundsException. The quiz object is placed below the
     * main text at about 36 characters per line and 80 units per line. Example: a 100-character
     * text gives 100/36 = 2, plus 2 makes 4, so y = 400 + 4*80 = 720.
     */
    public static boolean createPuzzleFilesFromString(String dir, String fulltext, int puzzle_id, String puzzle_name, String lang)
    {
        // The pipe is escaped, so the split happens on the literal three-character token.
        String[] parts = fulltext.split("<\\|>");
        String mainText = parts[0];
        String text = parts[1];
        String answer = parts[2];
        String moreAnswers = "";
        if(parts.length>=4)
            moreAnswers = parts[3];


        SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        String header = String.format("<magazine id=\"%1$s\" vendor_id=\"0\" set_id=\"0\" vendor=\"PW\" set=\"0\" date=\"%2$s\""+
                " minversion=\"0\" category=\"0\" name=\"%3$s\" author=\"Puzzle Works\" price=\"0\" cover=\"\">\r\n",puzzle_id,df.format(new GregorianCalendar().getTime()),Tools.escape(puzzle_name));
        int linescount = (int)(mainText.length()/36f) + 2;
        String body = header+
                "    <page>\r\n"+
                String.format("        <text x=\"20\" y=\"160\" width=\"1410\" height=\"170\" font=\"Arial\" size=\"100\" style=\"bold\" color=\"0,0,0,255\" align=\"center\" >\\b%1$s\\b</text>\r\n",Tools.escape(text))+
                String.format("        <text x=\"20\" y=\"390\" width=\"1410\" height=\"340\" font=\"Arial\" size=\"70\" style=\"bold\" color=\"0,0,0,255\" align=\"justify\">%1$s</text>\r\n",Tools.escape(mainText))+
                String.format("        <object id=\"%1$s\" type=\"quiz\" code=\"jeopardy\" format=\"text\" language = \"%4$s\" answer=\"%2$s\" more_answer=\"%3$s\" x=\"20\" y=\"%5$s\" width=\"1410\" height=\"120\"/>\r\n", Tools.escape(puzzle_name)+"_"+puzzle_id, Tools.escape(answer),Tools.escape(moreAnswers),lang,"" + (400 + linescount*80))+
                "    </page>\r\n"+
                "</magazine>\r\n";
        DBUtil.writeToFile(body, dir,puzzle_id+".xml",false);

        System.out.println();
        return true;
    }
    /**
     * Maps a point in grid units to a row-major cell index and keeps the previous one in
     * _prevCursor. With 64-unit tiles, x=200 and y=70 give column 3 and row 1, so cell 13. Results
     * outside the grid are clamped into 0..29.
     */
    private void doClick(int x, int y)
    {
        _prevCursor = mCursor;

        mCursor = (int)(x/_tileSize);
        mCursor = (int)(y/_tileSize)*TEXT_LINE_LENGTH + mCursor ;
        if(mCursor<0)mCursor=0;
        if(mCursor>=_alength)mCursor=_alength-1;
    }

    /**
     * An answer is fixed when the quiz is done or the buffer string equals the stored answer,
     * ignoring case; keyPress makes no edits once it is fixed.
     */
    private boolean isFixed()
    {
        return isDone()||_enter_answer_string.equalsIgnoreCase(mSett._answer);
    }

    /**
     * Draws 3 rows of 10 square cells with side scale, starting at (x2,y2), with a
     * line_spacing*realSc gap after each row. Each cell gets a fill, a border and its letter. The
     * fill uses the select colour under the cursor while focused and the fixed colour once solved.
     * A border rectangle then spans each row, and keyword characters go at tile-wide steps along
     * the first row.
     */
    private void renderCells(Paint p, Canvas c, float x2, float y2, float scale, float realSc)
    {
        float startX = x2;
        float startY = y2;
        if(pText==null) {
            pText = new Paint();
            pText.setTypeface(Typeface.DEFAULT_BOLD);
            pText.setStyle(Paint.Style.FILL);
            pText.setAntiAlias(true);
            pText.setLinearText(true);
            pText.setTextAlign(Paint.Align.CENTER);
        }
        pText.setTextSize(scale*.85f);
        pText.setColor(isFixed() ? mSett.fixed_text_color.getColor() :mSett.text_color.getColor());

        // The bounds of "0" set the vertical offset: drawing at the cell centre minus exactCenterY
        // puts the glyph's middle on that centre.
        pText.getTextBounds("0",0,1,rectWordMeasure);


        if(pCell==null)
            pCell = new Paint();
        pCell.setColor(mSett.cell_border_color.getColor());
        // Grid lines are floored and border lines ceiled to whole pixels, and both are at least 1.
        float stroke = (float)Math.floor(mSett.grid_stroke_size*realSc);
        if(stroke<1)stroke=1;
        pCell.setStrokeWidth(stroke);
        pCell.setStyle(Paint.Style.STROKE);
        if(pCellFill==null){
            pCellFill =new Paint();
            pCellFill.setStyle(Paint.Style.FILL);
        }


        Paint linPp = new Paint();
        linPp.setStyle(Paint.Style.STROKE);
        linPp.setColor(mSett.border_color.getColor());

        float borderStroke = (float)Math.ceil(mSett.border_stroke_size*realSc);
        if(borderStroke<1)borderStroke=1;
        linPp.setStrokeWidth(borderStroke);

        if(pCellKeywordText ==null)
        {
            pCellKeywordText =new Paint();
            pCellKeywordText.setStyle(Paint.Style.FILL);
            pCellKeywordText.setLinearText(true);
            pCellKeywordText.setAntiAlias(true);
            pCellKeywordText.setTextAlign(Paint.Align.RIGHT);
            pCellKeywordText.setTypeface(Typeface.DEFAULT_BOLD);

        }
        pCellKeywordText.setColor(mSett.border_color.getColor());
        pCellKeywordText.setTextSize(18*realSc);

        float vspac = mSett.line_spacing*realSc;

        int alph = 0;

        for(int y=0;y<TEXT_LINES;y++)
        {
            for(int x=0;x<TEXT_LINE_LENGTH;x++)
            {
                pCellFill.setColor((focused && mCursor == alph)?mSett.select_color.getColor():mSett.cell_color.getColor());
                if (isDone()||_enter_answer_string.equalsIgnoreCase(mSett._answer))
                    pCellFill.setColor(mSett.fixed_color.getColor());

                // The fill is inset by half the stroke, so it does not cover the border drawn
                // next.
                c.drawRect(G.rectf(x2+stroke/2,y2+stroke/2,x2+scale-stroke/2,y2+scale-stroke/2),pCellFill);
                c.drawRect(G.rectf(x2,y2,x2+scale,y2+scale),pCell);
                if(alph<_enter_answer.length)
                {
                    String letter = ""+_enter_answer[alph];
                    c.drawText(letter, x2+scale/2,y2+scale/2-rectWordMeasure.exactCenterY(),pText);

                }
                alph++;
                x2=x2+scale;
            }
            // Moves the index to the start of the next row, returns x to the left edge, and steps
            // down one tile plus spacing.
            alph = TEXT_LINE_LENGTH*(y+1);
            x2=x2-scale*TEXT_LINE_LENGTH;
            y2=y2+scale+vspac;
            // y2 has already advanced, so subtracting scale and spacing recovers the top of the
            // row just drawn.
            c.drawRect(G.rectf(x2, y2-scale-vspac, x2+ _w * realSc, y2-vspac),linPp);
        }
        // draw_keywords
        if(mSett.keyword_chars !=null) {
            x2=startX;

            for (int x = 0;x < _alength; x++)
            {
                if(x < mSett.keyword_chars.length)
                    c.drawText(mSett.keyword_chars[x], x2+scale-5*realSc,startY+scale-5*realSc , pCellKeywordText);
                x2 += scale;
            }

        }


    }

    /**
     * Sets alpha 0.2 on all six colours kept in the shared settings; resetPuzzle does not restore
     * them.
     */
    private void setTransparent()
    {
        mSett.fixed_color.setA(0.2f);
        mSett.select_color.setA(0.2f);
        mSett.text_color.setA(0.2f);
        mSett.border_color.setA(0.2f);
        mSett.cell_border_color.setA(0.2f);
        mSett.cell_color.setA(0.2f);
    }



    /**
     * Runs mSett.action, a ';'-separated list of "code:elementId" pairs. "h" hides the element;
     * "s" shows it and, for a text element, takes its text as mExtraTextOnDone. Unknown ids are
     * skipped, and a pair without ':' throws ArrayIndexOutOfBoundsException. Example: "h:q1;s:a1"
     * hides q1 and shows a1.
     */
    public void doAction()
    {
        String st = mSett.action;
        if(st != null) {
            String[] a = st.split(";");
            for (String s : a) {
                String[] aa = s.split(":");
                PageElement el = _parent.getElementById(aa[1].trim());
                if(el== null) continue;
                switch (aa[0]) {
                    case "h":
                        el.visible = false;
                        break;
                    case "s":
                        if (el instanceof TextElement)
                            mExtraTextOnDone = ((TextElement)el).text;
                        el.visible = true;
                        break;
                }

            }
        }

    }



    @Override
    public boolean hasHelp()
    {
        // Help is offered only for stored answers longer than five characters.
        return mSett._answer!=null && mSett._answer.length()>5;
    }

    @Override
    public String helpPreviewText()
    {
        return "";
    }

    /**
     * Runs once, from the first renderTex. When quiz question sound is on, it reads all text
     * elements of the first page aloud as one list and keeps the first two for accessibility. It
     * then restores up to 30 saved cells and the done flag. A finished quiz also replays its
     * actions and faded look, and the answer is checked again.
     */
    @Override
    public void Load() {
        // Cleared first, so renderTex does not call Load again.
        should_load = false;
        if(Settings.SOUND_QUIZ_QUESTION) {
            ArrayList<String> tex = new ArrayList<>();
            for(Page po : _parent.Magazine.pages)
            {
                for(PageElement pe : po.elements)
                {
                    if(pe instanceof TextElement)
                    {
                        TextElement pee = (TextElement)pe;
                        tex.add(pee.text.replace("\\b","").toLowerCase());

                        if(tex.size() == 1)
                            text_subject = pee;
                        else if (tex.size() == 2)
                            text_question = pee;
                    }
                }
                // Stops after the first page.
                break;
            }
            _parent.speech(tex,null);
        }

        HashMap<String,String> sve = CloudSaver.load(_context, _parent.Magazine,this);
        if(sve==null||sve.size()==0)
            return;
        String sve_answer = sve.get("sve");
        if(sve_answer ==null)
            return;
        for(int i=0;i<sve_answer.length();i++)
        {
            if(i<_enter_answer.length)
                _enter_answer[i] = sve_answer.charAt(i);
        }
        _enter_answer_string = new String(_enter_answer);
        setDone("1".equals(sve.get("isDone")),false);
        if(isDone()) {
            doAction();
            setTransparent();
        }
        // A restored done state makes checkFinished return at once; otherwise a restored correct
        // answer completes the quiz here.
        checkFinished();

    }

    public int[] mTextureIV = new int[4];

    public boolean should_load = true;
    @Override
    public ArrayList<String[]> GetSaveData()
    {
        ArrayList<String[]> al = new ArrayList<>();
        String sve = "";
        for(char c:_enter_answer) sve+=""+c;
        al.add(new String[]{"sve",sve});
        al.add(new String[]{"isDone",isDone()?"1":"0"});
        return al;
    }

    @Override
    public void renderTex(Paint p, Canvas c, float x2, float y2, float pw, float ph, float pageScale, float cropX, float cropY) {
        if(should_load)
            Load();

        float scale = Math.min(ph, pw / _w);
        float realSc = scale;
        scale = _tileSize*scale;
        renderCells(p, c, x2, y2, scale, realSc);

    }

    @Override
    public int getExtendedSettingsLayoutId()
    {
        return R.layout.settings_quiz;
    }

    @Override
    public void draw(GL10 gl)
    {
        if(isDone())
        {
            super.draw(gl);
        }else
            super.draw(gl);
    }
    @Override
    public void step(float dt)
    {
        super.step(dt);

    }
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale)
    {
        _dx = Element.x * pageScale +pageX;
        _dy = Element.y * pageScale +pageY;
        _dw = _w * pageScale ;
        _dh = _tileSize * pageScale ;
        _scale = Element.width*pageScale/_w;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        int ix, iy;
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                on_area_click = false;


                ix = (int)((event.getX()-_dx)/_scale);
                iy = (int)((event.getY()-_dy)/_scale);
                // The bounds are strict, so a point at grid coordinate 0 on either axis counts as
                // outside.
                if(ix>0&&ix<_w&&iy>0&&iy<_h)
                {
                    on_area_click = true;
                    _mscale =_scale;
                }else
                    return false;


                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:

                // Comparing the saved scale rejects gestures during which the page was zoomed.
                if(_mscale==_scale && mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    ix = (int) ((event.getX() - _dx) / _scale);
                    iy = (int) ((event.getY() - _dy) / _scale);
                    if (ix <= 0 || ix >= _w || iy <= 0 || iy >= _h) {
                        focused = false;
                    } else {
                        _parent.focus(this);
                        doClick(ix, iy);
                        if(Game.mKeyboard!=null) {
                            Game.mKeyboard.setTooltipText(null);
                            if(mSett._format == PageObjectQuizElement.QuizFormat.text||
                                    mSett._format == PageObjectQuizElement.QuizFormat.both)
                                _parent.showKeyboard(KeyboardView.KeyboardType.full,this);
                            else {
                                _parent.showKeyboard(KeyboardView.KeyboardType.numbers,this);
                                Game.mKeyboard.setEnabledButton('?',false);
                                Game.mKeyboard.setEnabledButton('+',false);
                                Game.mKeyboard.setEnabledButton('-',false);
                                Game.mKeyboard.setEnabledButton('*',false);
                                Game.mKeyboard.setEnabledButton('/',false);
                            }
                        }
                    }



                }
                return false;
            case MotionEvent.ACTION_MOVE:

                return on_area_click;
        }
        return false;
    }

    @Override
    public boolean keyPress(KeyEvent k, ArrayList<String> text, int modeFlags,int buttonCode)
    {
        _parent.redraw();
        changed();
        String str = null;
        if (text!=null)
        {
            for (String str_itm : text)
                if (str_itm.equalsIgnoreCase(mSett._answer))
                {
                    str = str_itm;
                    break;
                }
            if (str==null)
                for (String str_itm : text)
                    if (str_itm.length()==_alength)
                    {
                        str = str_itm;
                        break;
                    }
            if (str==null)
                str = text.get(0);

            if(str!=null && !str.matches(Game.r.getString(R.string.word_regexp)))
            {

                    return true;
            }
        }


        String res;
        int action;
        int keyCode;
        if(k!=null) {
            action = k.getAction();
            res = k.getCharacters();
            keyCode = k.getKeyCode();
        }else
        {
            // With no KeyEvent, the chosen phrase acts as a key-up that carries its first
            // character.
            action = KeyEvent.ACTION_UP;
            res = str;
            keyCode = 0;
        }
    // buttonCode: -1 keeps the key event. 0, 3 and 4 are consumed. 1 deletes and 2 maps to
    // space. 17 starts a voice answer. Any other value is typed as that character.
    switch (buttonCode) {
        case -1:
            break;
        case 0:
            return true;
        case KeyboardView.BTN_BACKSPACE:
            keyCode = KeyEvent.KEYCODE_DEL;
            break;
        case 2:
            keyCode = KeyEvent.KEYCODE_SPACE;
            res = " ";
            break;
        case KeyboardView.BTN_UNDO:
        case KeyboardView.BTN_REDO:
            return true;
        case KeyboardView.BTN_MICROPHONE:
            accesibilityItemClicked();
            return false;
        default:
            res = new String(new char[]{(char) buttonCode});
            break;
    }
        // Key-down events are dropped, so edits happen only on key-up or on input without a
        // KeyEvent.
        if (action == KeyEvent.ACTION_DOWN)
            return false;

        boolean fixedbefore;
        fixedbefore = isFixed();
        if(!fixedbefore) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                _enter_answer[this.mCursor] = 0;
                if (this.mCursor > 0)
                    this.mCursor--;
                // Deletion returns here, before the string is rebuilt and before checkFinished
                // runs.
                return true;
            } else {
                _enter_answer[mCursor] = res.charAt(0);

                if (this.mCursor < _alength - 1)
                    this.mCursor++;
            }
        }
        _enter_answer_string = new String(_enter_answer);
        // The correct sound plays only when this edit turned an unfixed answer into a fixed one.
        if(!fixedbefore&&isFixed())
        {
            _parent._parent_feed.playPool(AngleUI.sound_correct);

        }
        checkFinished();
        return true;
    }


    @Override
    public void initAccessibility()
    {
        super.initAccessibility();

        _parent.mGLSurfaceView.mExploreByTouchHelper = new ExploreByTouchHelper(_parent.mGLSurfaceView) {
            @Override
            public int getVirtualViewAt(float x, float y) {
                // Keyboard keys take priority over the page items beneath them.
                int vi =Game.mKeyboard.accessibilityGetVirtualViewAt(x,y);
                if(vi!=INVALID_ID)
                    return vi;
                    // Converts screen to page units with the page offset and scale, the inverse of
                    // the mapping in onPopulateNodeForVirtualView.
                    int ix = (int) ((x - _parent.Dx)/_parent.getScale());
                    int iy = (int) ((y - _parent.Dy)/_parent.getScale());
                if(text_subject!=null&&text_subject.inBound(ix, iy))
                    vi = VIRUTAL_ID_SUBJECT;
                else
                if(text_question!=null&&text_question.inBound(ix, iy))
                     vi = VIRUTAL_ID_TEXT;


                // Answer area height is three rows of width/10 plus spacing, cut to int before
                // tripling; width 640 and spacing 10 give 74*3 = 222.
                float _h = mSett.width / TEXT_LINE_LENGTH + mSett.line_spacing;

                _h = (int)_h*3;
                if(vi==INVALID_ID)
                    if (ix>mSett.x && ix<mSett.x+mSett.width && iy>mSett.y && iy<mSett.y +_h )
                {
                    vi =  (int)((iy+mSett.y)/_tileSize)+1;

                    doClick(ix,iy);
                    // doClick has just stored the previous cell in _prevCursor; the cursor itself
                    // is then set back to the first cell.
                    mCursor = 0;
                    focused = true;
                    _parent.redraw();


                }
                return vi;
            }

            @Override
            public void getVisibleVirtualViews(List<Integer> virtualViewIds) {
                virtualViewIds.add(VIRUTAL_ID_SUBJECT);
                virtualViewIds.add(VIRUTAL_ID_TEXT);
                virtualViewIds.add(VIRUTAL_ID_ENTER);
                if(Game.mKeyboard!=null)
                    Game.mKeyboard.accessibilityGetVisibleVirtualViews(virtualViewIds);

            }

            @Override
            public void onPopulateEventForVirtualView(int virtualViewId, AccessibilityEvent event) {
                // Sets the announced text. Ids other than subject and question read the entered
                // answer, or a prompt if it is empty. Announcing any page view also opens the
                // keyboard.
                if(virtualViewId<10000) {
                    String val = "";
                    switch (virtualViewId) {
                        case VIRUTAL_ID_TEXT:
                            if(text_question!=null)
                                val = text_question.text.replace("\\b", "");
                            break;
                        case VIRUTAL_ID_SUBJECT:
                            if(text_subject!=null)
                                val = text_subject.text.replace("\\b", "");
                            break;
                        default:
                            val = _enter_answer_string;
                            if(val.length()==0)
                                val = _parent.mActivity.getResources().getString(R.string.enter_answer_here);
                            break;
                    }
                    event.setContentDescription(val);
                    // The first text entry is replaced rather than added to, so the event carries
                    // a single value.
                    if (event.getText().size() <= 0)
                        event.getText().add(val);
                    else
                        event.getText().set(0,val);
                    showKeyboard();
                }
                else
                    Game.mKeyboard.accessibilityonPopulateEventForVirtualView(virtualViewId, event);

            }

            @Override
            public void onPopulateNodeForVirtualView(int virtualViewId, @NonNull AccessibilityNodeInfoCompat node) {
                if(virtualViewId>=10000){
                    Game.mKeyboard.accessibilityonPopulateNodeForVirtualView(virtualViewId,node);
                    return;
                }
                // position and size in page units, converted to screen bounds below

                int top=0,bottom=0,right=0,left=0;
                String contDesc = "";
                switch (virtualViewId) {
                    case VIRUTAL_ID_SUBJECT:
                        if(text_subject==null)
                            break;

                        left = text_subject.x;
                        top = text_subject.y;
                        right = text_subject.width;
                        bottom = text_subject.height;
                        contDesc = text_subject.text.replace("\\b","");
                        break;
                    case VIRUTAL_ID_TEXT:
                        if(text_question==null)
                            break;

                        left = text_question.x;
                        top = text_question.y;
                        right = text_question.width;
                        bottom = text_question.height;
                        contDesc = text_question.text.replace("\\b","");
                        break;
                    default:

                        left = mSett.x;
                        top = mSett.y;
                        right = mSett.width;
                        // Uses the same height rule as getVirtualViewAt, so the node bounds match
                        // the area that hit-testing reports.
                        bottom = (int)(mSett.width/ TEXT_LINE_LENGTH + mSett.line_spacing);
                        bottom = bottom*3;
                        contDesc = _enter_answer_string.trim();
                        if(contDesc.length()==0)
                            contDesc = _parent.mActivity.getResources().getString(R.string.enter_answer_here);
                        break;
                }
                // right and bottom hold width and height until this point, where they become edges
                // offset from the converted left and top.
                left= (int)(left*_parent.getScale() + _parent.Dx);
                right= (int)(right*_parent.getScale()) + left;
                top= (int)(top*_parent.getScale() + _parent.Dy);
                bottom= (int)(bottom*_parent.getScale()) + top;


                node.setBoundsInParent(G.rect(left,top,right,bottom));
                node.setContentDescription(contDesc);
                node.setText(contDesc);
                node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK);

            }

            @Override
            public boolean onPerformActionForVirtualView(int virtualViewId, int action, Bundle arguments) {
                Log.v(Game.TAG,"onPerformActionForVirtualView: "+virtualViewId+", "+action);
                if(action == AccessibilityNodeInfoCompat.ACTION_CLICK) {
                    if (virtualViewId > 0 && virtualViewId < 200) {

                        accesibilityItemClicked();
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.clearKeyboardFocusForVirtualView(virtualViewId);
                        return true;
                    } else {
                        _parent.mGLSurfaceView.mExploreByTouchHelper.invalidateVirtualView(virtualViewId);
                        _parent.mGLSurfaceView.mExploreByTouchHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_CLICKED);
                        Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                        return true;
                    }
                }
                else
                if(action==4) //select
                    Game.mKeyboard.accessibilityKeyboardClick(virtualViewId);
                return false;
            }

        };
        ViewCompat.setAccessibilityDelegate(_parent.mGLSurfaceView, _parent.mGLSurfaceView.mExploreByTouchHelper);

    }

    /**
     * Does nothing for a null item; otherwise it speaks the prompt and, after 1000 ms, starts
     * voice recognition and reports errors aloud.
     */
    private void accesibilityItemClicked(ScanItem si)
    {
        if(si==null) return;

        _parent.speech(_parent.mActivity.getResources().getString(R.string.please_speak), null);
        _parent.mGLSurfaceView.postDelayed(new Runnable() {
            @Override
            public void run() {
        _parent._parent_feed.voiceRecognition(new VoiceRecognitionListener() {
            @Override
            public void error(String error) {
                _parent.speech(_parent.mActivity.getResources().getString(R.string.error)+". "+ error,null);
            }

            @Override
            public void voiceRecognized(ArrayList<String> text) {
                ArrayList<String> text_with_nospaces = new ArrayList<>(text);
                for(String str: text)
                    if (str.contains(" "))
                        text_with_nospaces.add(str.replace(" ", ""));

                _parent.speech(_parent.mActivity.getResources().getString(R.string.its_incorrect),null);
            }
        });
            }
        }, 1000);

    }

    @Override
    public void showKeyboard()
    {
        if(mSett._format == PageObjectQuizElement.QuizFormat.text||
                mSett._format == PageObjectQuizElement.QuizFormat.both)
            _parent.showKeyboard(KeyboardView.KeyboardType.full,this);
        else
            _parent.showKeyboard(KeyboardView.KeyboardType.numbers,this);
    }
    @Override
    public boolean hasReset()
    {
        return true;
    }
    @Override
    public void resetPuzzle()
    {
        _enter_answer = new char[_alength];
        _enter_answer_string = new String(_enter_answer);
        _parent.redraw();
    }

    @Override
    public boolean applyHint()
    {
        resetPuzzle();
        char[] ans = mSett._answer.trim().toCharArray();

        for(int i=0; i<ans.length;i++)
            if(i!=0&&i!=ans.length-1 && ans[i-1]!=' '&&ans[i+1]!=' '&&ans[i-1]!=','&&ans[i+1]!=','&&ans[i-1]!='"'&&ans[i+1]!='"'&&ans[i-1]!='!'&&ans[i+1]!='!'&&ans[i-1]!='?'&&ans[i+1]!='?')
                if(ans[i-1]!='.'&&ans[i+1]!='.')
                    _enter_answer[i]=0;
                else
                    _enter_answer[i]=ans[i];
            else
                _enter_answer[i]=ans[i];

        _enter_answer_string = new String(_enter_answer);

        // Punctuation is shown as blank. The cell buffer is rebuilt from this string, which keeps
        // all 30 cells, the empty ones as zeros.
        _enter_answer_string=_enter_answer_string.replace(".", " ");
        _enter_answer_string=_enter_answer_string.replace(",", " ");
        _enter_answer_string=_enter_answer_string.replace("!", " ");
        _enter_answer_string=_enter_answer_string.replace("\"", " ");
        _enter_answer_string=_enter_answer_string.replace("?", " ");

        _enter_answer = _enter_answer_string.toCharArray();
        return true;
    }

}
