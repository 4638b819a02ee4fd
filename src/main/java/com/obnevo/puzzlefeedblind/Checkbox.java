/*
 * Draws a checkbox with a text label on a magazine page and toggles it on tap. renderTex paints
 * the box and label into the page texture, loading the saved state on its first call. draw
 * overlays the focus highlight and the checked fill with GL, at the screen position
 * updatePageState computes. onTouchEvent hit-tests in tile units against the box plus the measured
 * label width and calls doClick, which flips isChecked and notifies the parent page. GetSaveData
 * and Load store and restore the checked flag under the key sve.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.PageObjectCheckboxElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;

public class Checkbox extends PageObject
{
    /**
     * Screen position and size of the box, recomputed by updatePageState; onTouchEvent divides by
     * _scale to turn screen pixels back into tile units.
     */
    public float _dh;
    public float _dw;
    public float _dx;
    public float _dy;
    public float _scale;
    /**
     * Scale at touch-down; a release under a different scale is not treated as a tap.
     */
    private float _mscale;
    private boolean on_area_click;
    private AngleVector mClickPosition = new AngleVector();

    public PageObjectCheckboxElement mSett;
    /**
     * Box side length in unscaled units; the constructor replaces it with the element height.
     */
    private float _tileSize = 64;
    /**
     * Label width in tile units, measured in renderCells; until the first render the touch area
     * covers only the box.
     */
    private float _textWidth = 0;

    private TextObject to;

    public int[] _cursor = new int[] {688,23,16,-16};
    public int[] mTextureIV = new int[4];

    /**
     * Cleared by Load, so renderTex loads the saved state only on its first call.
     */
    private boolean should_load = true;

    public Checkbox(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement element)
    {
        super(parent, element, false, context);
        mSett = (PageObjectCheckboxElement)element;
        _tileSize = mSett.height;

        // a text starting with '#' names a string resource
        if (mSett.text.startsWith("#"))
            mSett.text = _context.getResources().getString(_context.getResources().
                    getIdentifier(mSett.text.substring(1), "string", _context.getPackageName()));
    }

    /**
     * The coordinates are unused; the flag is flipped before checkboxAction so the parent sees the
     * new state.
     */
    private void doClick(int x, int y)
    {
        mSett.isChecked = !mSett.isChecked;
        _parent.checkboxAction(this);
        changed();
    }

    private void renderCells(Paint mPaint, Canvas texCanvas, float position_x, float position_y, float width, float ratio)
    {
        Paint _paint = new Paint();
        _paint.setColor(mSett.cell_border_color.getColor());

        // The stroke is floored to whole pixels with a minimum of 1, so a 0.4 stroke at ratio 2
        // gives 0.8, floors to 0 and becomes 1.
        float stroke_width = (float) Math.floor(mSett.grid_stroke_size * ratio);
        if (stroke_width < 1) stroke_width = 1;
        _paint.setStrokeWidth(stroke_width);
        _paint.setStyle(Paint.Style.STROKE);
        mPaint = new Paint();
        mPaint.setColor(mSett.cell_color.getColor());
        mPaint.setStyle(Paint.Style.FILL);
        // The fill is inset by half a stroke, so it stops where the inner half of the border drawn
        // next begins.
        texCanvas.drawRect(
            new RectF(position_x + stroke_width / 2, position_y + stroke_width / 2,
                    position_x + width - stroke_width / 2, position_y + width - stroke_width / 2),
                mPaint);
        texCanvas.drawRect(
            new RectF(position_x, position_y,
                position_x + width, position_y + width),
                _paint);

        _paint = new Paint();
        _paint.setColor(mSett.text_color.getColor());
        _paint.setStyle(Paint.Style.FILL);
        _paint.setLinearText(true);
        _paint.setAntiAlias(true);
        _paint.setTextAlign(Paint.Align.LEFT);
        _paint.setTypeface(Typeface.DEFAULT_BOLD);
        _paint.setTextSize(_tileSize*ratio*0.8f);
        // The label is sized to 80% of the scaled tile, placed 1.5 tiles right of the box with its
        // baseline one text size down; its width is divided by ratio so it is in tile units.
        _textWidth = _paint.measureText(mSett.text)/ratio;
        texCanvas.drawText(mSett.text, position_x+_tileSize*1.5f*ratio, position_y+_paint.getTextSize(), _paint);
    }

    @Override
    public ArrayList<String[]> GetSaveData()
    {
        ArrayList<String[]> res = new ArrayList<>();
        res.add(new String[] {"sve", mSett.isChecked?"1":"0"});
        return res;
    }

    @Override
    public void Load()
    {
        should_load = false;
        HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
        // Missing or empty saved data, or no sve entry, leaves isChecked unchanged.
        if (data == null || data.size() == 0)
            return;
        String extr = data.get("sve");
        if (extr == null)
            return;
        mSett.isChecked = "1".equals(extr);

    }

    @Override
    public void draw(GL10 gl)
    {
        // A hidden or done checkbox draws only the base object.
        if (isDone() || !mSett.visible)
        {
            super.draw(gl);
            return;
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        // Focus draws a white square at 20% alpha over the whole box.
        if (focused)
        {
            gl.glColor4f(1f, 1f, 1f, 0.2f);
            G.draw(gl, _cursor, _dx, _dy, _tileSize*_scale, _tileSize*_scale);
        }
        if (mSett.isChecked)
        {
            gl.glColor4f(mSett.select_color.fr, mSett.select_color.fg, mSett.select_color.fb, mSett.select_color.fa);
            // The checked fill is inset on each side by the stroke size scaled to the screen; e.g.
            // stroke 2 at scale 1.5 trims 3 px per side.
            float mx = mSett.grid_stroke_size*_scale;
            G.draw(gl, _cursor, _dx+mx, _dy+mx, _tileSize*_scale-2*mx, _tileSize*_scale-2*mx);
        }

        super.draw(gl);
    }

    public String getParameter1() { return mSett._param1; }

    public int getParameter1Int()
    {
        return mSett.getParam1Int();
    }

    public String getParameter2() { return mSett._param2; }

    @Override public boolean onTouchEvent(MotionEvent event)
    {
        if (!mSett.visible)
            return false;
        switch (event.getAction())
        {
            // Action codes follow MotionEvent: 0 is down, 1 is up, 2 is move. A down inside the
            // box or label claims the gesture and records its position and scale.
            case 0:
                on_area_click = false;
                if ((int)((event.getX()-_dx)/_scale) > 0 && (int)((event.getX()-_dx)/_scale) < _tileSize+_textWidth &&
                        (int)((event.getY()-_dy)/_scale) > 0 && (int)((event.getY()-_dy)/_scale) < _tileSize)
                {
                 on_area_click = true;
                 _mscale = _scale;
                    mClickPosition.mX = event.getX();
                    mClickPosition.mY = event.getY();
                    return true;
                }
                return false;
            case 1: //up
            // A tap is dropped if the page scale changed or the finger moved 20 px or more since
            // the down; a release inside toggles, while a release outside clears focus.
            if (_mscale != _scale || mClickPosition.distance(event.getX(), event.getY()) >= 20)
                    break;
                if ((int)((event.getX()-_dx)/_scale) > 0 && (int)((event.getX()-_dx)/_scale) < _tileSize+_textWidth &&
                        (int)((event.getY()-_dy)/_scale) > 0 && (int)((event.getY()-_dy)/_scale) < _tileSize)
                {
                    _parent.focus(this);
                    doClick((int)((event.getX()-_dx)/_scale), (int)((event.getY()-_dy)/_scale));
                    return false;
                }
                focused = false;
                break;
            case 2: //move
                // Moves are consumed only for gestures that started on the checkbox.
                return on_area_click;
        }

        return false;
    }

    @Override public void updatePageState(float pageX, float pageY, float pageScale)
    {
        _dx = Element.x * pageScale + pageX;
        _dy = Element.y * pageScale + pageY;

        _dw = _tileSize * pageScale;
        _dh = _tileSize * pageScale;

        // Tile-to-screen factor; e.g. height 64, tile 64 and pageScale 1.5 give 1.5.
        _scale = Element.height*pageScale/_tileSize;
    }

    @Override public void renderTex(Paint mPaint, Canvas texCanvas, float position_x, float position_y, float width, float height, float pageScale, float cropX, float cropY)
    {
        if (should_load)
            Load();
        float Size = _tileSize;
        // Maps tile units to the given texture height, so the box fills the height passed in.
        float scale = height/Size;

        renderCells(mPaint, texCanvas, position_x, position_y, Size*scale, scale);

    }

    public boolean isChecked()
    {
        return mSett.isChecked;
    }

    @Override public void step(float dt)
    {
        super.step(dt);
    }

}
