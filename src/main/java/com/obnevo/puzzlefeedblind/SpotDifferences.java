/*
 * Runs a spot-the-differences puzzle on a page: the constructor reads two image paths, a miss
 * limit and a list of difference rectangles, then restores saved progress. renderTex paints both
 * images into a canvas and records their fitted size, updatePageState turns page units into screen
 * offsets and sizes, and onTouchEvent turns a short single-finger tap inside either image into
 * doClick. doClick opens the rectangle that was hit or counts a miss, step animates the click
 * marker and the miss counter, and draw overlays them in GL with outlines of the differences found
 * so far. Progress is the miss count plus the ids of opened rectangles, written by GetSaveData and
 * read back by Load.
 */
package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleFont;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.googleplay.CloudSaver;
import com.obnevo.puzzlefeedblind.model.ElementColor;
import com.obnevo.puzzlefeedblind.model.PageElement;
import com.obnevo.puzzlefeedblind.model.PageObjectElement;
import com.obnevo.puzzlefeedblind.model.SpotDifferencesElement;
import com.obnevo.puzzlefeedblind.util.Quartet;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class SpotDifferences extends PageObject {
    /**
     * _w and _h are the first image's fitted size in page units, set by renderTex; the _d fields
     * are the screen-space offset and size that updatePageState derives from them.
     */
    private float _w;
    private float _h;
    private float _dx;
    private float _dy;
    private float _dw;
    private float _dh;

    /**
     * The same values for the second image, whose position comes from the settings' x2 and y2.
     */
    private float _w2;
    private float _h2;
    private float _dx2;
    private float _dy2;
    private float _dw2;
    private float _dh2;

    /**
     * Page-to-screen factor from the last updatePageState; item rectangles are in page units, so
     * they are multiplied by it for drawing and divided by it for hit tests.
     */
    private float _scale;
    private final ArrayList<SDItem> _items = new ArrayList<SDItem>();

    private final String _img1;
    private final String _img2;
    private final SpotDifferencesElement _settings;
    /**
     * Misses since the last reset; when it reaches _wrongCount every found difference is closed
     * again.
     */
    private int _misCount;
    private final int _wrongCount;

    /**
     * Countdown for the click marker; step sets it to 30 and subtracts the elapsed amount on each
     * call.
     */
    private long _clickTime;

    private final AngleSurfaceView _view;
    private final Context _context;

    /**
     * Click position relative to the clicked image's screen origin, with _clickTargetOne telling
     * which image; _showClick and _showMiss are one-shot flags that step turns into countdowns.
     */
    private float _clickX;
    private float _clickY;
    private float _clickA;
    private boolean _showClick;
    private boolean _clickTargetOne;
    private boolean _showMiss;
    private int _showMissTime;

    /**
     * Scratch array that the font fills with a glyph's texture region before the miss digit is
     * drawn.
     */
    public int[] mTextureIV = new int[4];

    public SpotDifferences(AngleSurfaceView view, Context context, PageScreen parent, PageObjectElement e) {
        super(parent, e, true, context);
        _settings = (SpotDifferencesElement)e;
        _view = view;
        _context = context;

        // A and B are the two image paths, C is the miss limit and D is a list of int[4] rows read
        // as x, y, width and height in page units.
        Quartet data = FormatReader.readSpotDifferences(_parent.Magazine._mi.getPuzzlePath(), e.src);
        _img1 = (String)data.A;
        _img2 = (String)data.B;
        _wrongCount = (Integer)data.C;

        ArrayList<int[]> items = (ArrayList<int[]>)data.D;
        for(int d = 0;d < items.size();++d){
            int[]i = items.get(d);
            SDItem item = new SDItem();
            // The id is the item's list index narrowed to a byte; save data stores it as one
            // character.
            item.id = (byte) d;
            item.x = i[0];
            item.y = i[1];
            item.w = i[2];
            item.h = i[3];
            _items.add(item);
        }

        // Load runs last because it marks items open by id, so the list must already be filled.
        Load();
    }

    /**
     * Treats the puzzle as won once every item is open (an empty list also counts as won), then
     * marks it done, makes its settings transparent, reloads the page texture and posts the score;
     * changed() is called whether or not the puzzle was won.
     */
    private void change() {
        boolean win = true;
        for (SDItem d : _items) {
            if (!d.isOpen) {
                win = false;
                break;
            }
        }
        if (win) {
            setDone(true);
            _settings.setTransparent();
            _parent.reloadTexture();

            DBUtil.postScoreResult(_parent.Magazine, this);
        }
        changed();
    }

    private int[] _contur = new int[]{593, 871, 128, -128};
    private int[] _cursor = new int[]{721, 871, 128, -128};

    /**
     * Save layout: the first character holds the miss count and each following character the id of
     * an open item, so 2 misses with items 0 and 3 open give three characters with codes 2, 0 and
     * 3. A done puzzle saves null and relies on the isDone flag instead.
     */
    @Override
    public ArrayList<String[]> GetSaveData() {
        ArrayList<String[]> ans = new ArrayList<String[]>();
        if (!isDone()) {
            StringBuilder sb = new StringBuilder();
            sb.append((char) _misCount);
            for (SDItem d : _items) {
                if (d.isOpen) {
                    sb.append((char) d.id);
                }
            }
            ans.add(new String[]{"save", sb.toString()});
        }else {
            ans.add(new String[]{"save", null});
        }
        ans.add(new String[]{"isDone", (isDone() ? "1" : "0")});
        return ans;
    }

    /**
     * Restores the state written by GetSaveData and returns early when nothing is stored. A done
     * puzzle only becomes transparent, while an unfinished one takes the miss count from the first
     * character and reopens each item whose id matches a following character.
     */
    @Override
    public void Load() {
        HashMap<String, String> data = CloudSaver.load(_context, _parent.Magazine, this);
        if (data == null || data.size() == 0) {
            return;
        }
        setDone(data.get("isDone").equals("1"), false);

        String d = data.get("save");
        // A missing save string is accepted only for a done puzzle; an unfinished one without a
        // string keeps its fresh state.
        if (d == null) {
            if (!isDone()) return;
        }

        if (isDone()) {
            _settings.setTransparent();
        } else {
            _misCount = (byte) d.charAt(0);
            for (int i = 1; i < d.length(); ++i) {
                byte id = (byte) d.charAt(i);
                for (SDItem di : _items) {
                    if (di.id == id) {
                        di.isOpen = true;
                    }
                }
            }
        }
    }

    /**
     * x and y arrive in screen pixels relative to the clicked image's origin and are divided by
     * the scale into page units, so both images are tested against the same item rectangles. The
     * first rectangle that contains the point opens, even if it is already open; otherwise a miss
     * is counted.
     */
    public void doClick(float x, float y, boolean first) {
        _clickX = x;
        _clickY = y;
        _showClick = true;
        _clickTargetOne = first;
        float sc = _scale;
        x /= sc;
        y /= sc;

        boolean hit = false;
        RectF itemR = new RectF();
        for (SDItem d : _items) {
            float itemx = d.x;
            float itemy = d.y;
            itemR.set(itemx, itemy, itemx + d.w, itemy + d.h);
            if (itemR.contains(x, y)) {
                d.isOpen = true;
                hit = true;
                change();
                break;
            }
        }
        if (!hit) {
            _showMiss = true;
            _misCount++;
            change();
        }
        // Reaching the limit resets the round: with a limit of 3, the third miss closes every
        // found item and sets the count back to 0.
        if (_misCount == _wrongCount) {
            for (SDItem d : _items) {
                d.isOpen = false;
            }
            _misCount = 0;
            change();
        }
    }

    /**
     * Skipped once done, because renderTex then paints every outline into the page bitmap.
     * Otherwise it draws the fading click marker centred on the last click, outlines of each open
     * item on both images, and the number of misses left after a miss.
     */
    @Override
    public void draw(GL10 gl) {
        if (isDone()) return;

        // The second image exists only when both its width and height are positive; renderTex uses
        // the same test before drawing it.
        boolean showSecondImg = _settings.width2 > 0 && _settings.height2 > 0;

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);
        float radius = _settings.cursor_size;
        if (_clickTime > 0) {
            gl.glColor4f(_settings.select_color.fr, _settings.select_color.fg, _settings.select_color.fb, _settings.select_color.fa * _clickA);
            G.draw(gl, _cursor, _clickX + (_clickTargetOne ? _dx : _dx2) - radius / 2f * _scale, _clickY + (_clickTargetOne ? _dy : _dy2) - radius / 2f * _scale, radius * _scale, radius * _scale);
        }

        // Outlines are drawn with premultiplied-alpha blending, and the usual source-alpha
        // blending is restored after the loop.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        gl.glColor4f(_settings.ellipse_color.fr, _settings.ellipse_color.fg, _settings.ellipse_color.fb, _settings.ellipse_color.fa);
        for (SDItem item : _items) {
            if (item.isOpen) {
                G.draw(gl, _contur, _dx + item.x * _scale, _dy + item.y * _scale, item.w * _scale, item.h * _scale);
                if (showSecondImg) {
                    G.draw(gl, _contur, _dx2 + item.x * _scale, _dy2 + item.y * _scale, item.w * _scale, item.h * _scale);
                }
                if (_settings.ellipse2_draw) {
                    gl.glColor4f(_settings.ellipse2_color.fr, _settings.ellipse2_color.fg, _settings.ellipse2_color.fb, _settings.ellipse2_color.fa);
                    // The second outline is 5 scaled units larger and shifted back by half of that
                    // (2.5) on each side, so it stays centred on the first.
                    G.draw(gl, _contur, _dx + (item.x * _scale - _scale * 2.5f), _dy + (item.y * _scale - _scale * 2.5f), 5 * _scale + item.w * _scale, 5 * _scale + item.h * _scale);
                    if (showSecondImg) {
                        G.draw(gl, _contur, _dx2 + (item.x * _scale - _scale * 2.5f), _dy2 + (item.y * _scale - _scale * 2.5f), 5 * _scale + item.w * _scale, 5 * _scale + item.h * _scale);
                    }
                    // Restores the main outline colour for the next item.
                    gl.glColor4f(_settings.ellipse_color.fr, _settings.ellipse_color.fg, _settings.ellipse_color.fb, _settings.ellipse_color.fa);
                }
            }
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        if (_showMissTime > 0) {
            AngleFont font = Game.mainFont;
            G.bindTexture(font.mTexture, gl,GL10.GL_LINEAR);
            gl.glColor4f(_settings.text_color.fr, _settings.text_color.fg, _settings.text_color.fb, _settings.text_color.fa * _clickA);

            // Shows the first character of the decimal number of misses left, so a limit of 5 with
            // 2 misses draws '3'.
            char c = ("" + (_wrongCount - _misCount)).charAt(0);
            // The glyph is 0.6 of the cursor size in height, and its width is scaled by the
            // glyph's width-to-height ratio in the font.
            float ww = font.charWidth(c) * radius / font.mHeight * _scale * 0.6f;
            float hh = radius * _scale * 0.6f;

            float x = _clickX + (_clickTargetOne ? _dx : _dx2) - ww / 2f;
            float y = _clickY + (_clickTargetOne ? _dy : _dy2) - hh / 2;
            font.charTextureInt(c, mTextureIV);
            G.draw(gl, mTextureIV, x, y, ww, hh);
        }
        super.draw(gl);
    }

    private float _mscale;
    private AngleVector mClickPosition = new AngleVector();

    /**
     * Handles single-pointer events only. DOWN stores the position and the current scale; UP
     * counts as a tap only when the scale has not changed since DOWN and the finger moved less
     * than 20 pixels.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isDone()) return false;
        if (event.getPointerCount() != 1) return false;

        float x = event.getX() - _dx;
        float y = event.getY() - _dy;
        float x2 = event.getX() - _dx2;
        float y2 = event.getY() - _dy2;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                _mscale = _scale;
                mClickPosition.mX = event.getX();
                mClickPosition.mY = event.getY();
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (_mscale != _scale) {
                    return false;
                }
                if (mClickPosition.distance(event.getX(), event.getY()) < 20) {
                    // The first image is tested before the second, so a point inside both goes to
                    // the first.
                    if (x > 0 && x < _dw && y > 0 && y < _dh) {
                        _parent.hideKeyboard();
                        if (!focused) {
                            _parent.focus(this);
                        }
                        doClick(x, y, true);
                        return true;
                    }
                    if (x2 > 0 && x2 < _dw2 && y2 > 0 && y2 < _dh2) {
                        _parent.hideKeyboard();
                        if (!focused) {
                            _parent.focus(this);
                        }
                        doClick(x2, y2, false);
                        return true;
                    }

                    // A tap outside both images drops focus.
                    focused = false;
                }
                break;
            }
        }
        return false;
    }

    @Override
    public void renderTex(Paint p, Canvas c, float X, float Y, float w, float h, float pageScale, float cropX, float cropY) {
        p.setAlpha(isDone() ? 75 : 255);
        try {
            Bitmap img = DBUtil.readMemoryFriendlyBitmap(_img1, false, (int) w, (int) h);
            float cw = img.getWidth();
            float ch = img.getHeight();
            float sc = Math.min(h / ch, w / cw);
            cw *= sc;
            ch *= sc;

            float border_w = _settings.border_width * sc;
            Paint pp = new Paint();
            pp.setAntiAlias(true);
            pp.setColor(_settings.border_color.getColor());
            pp.setStrokeWidth((float) Math.floor(border_w) < 1 ? 1 : (float) Math.floor(border_w));
            pp.setStyle(Paint.Style.STROKE);

            c.drawRect(X - border_w / 2, Y - border_w / 2, cw + X + border_w / 2, ch + Y + border_w / 2, pp);
            // the hit area uses the drawn (scaled) bitmap size
            _h = ch / pageScale;
            _w = cw / pageScale;
            c.drawBitmap(img, new Rect(0, 0, img.getWidth(), img.getHeight()), new RectF(X, Y, cw + X, ch + Y), p);
            // The bitmap is recycled right after drawing, so every call reads it again.
            img.recycle();
        }catch (Exception exc){
            DBUtil.postError(exc, "Can't load image");
        }


        // The second image keeps its page offset from the first, scaled by pageScale.
        float X2 = X + (_settings.x2 - _settings.x) * pageScale;
        float Y2 = Y + (_settings.y2 - _settings.y) * pageScale;
        float w2 = _settings.width2 * pageScale;
        float h2 = _settings.height2 * pageScale;
        boolean showSecondImg = _settings.width2 > 0 && _settings.height2 > 0;

        if (showSecondImg) {
            try {
                Bitmap bmp = DBUtil.readMemoryFriendlyBitmap(_img2, false, (int) w2, (int) h2);

                float cw = bmp.getWidth();
                float ch = bmp.getHeight();
                float sc = Math.min(h2 / ch, w2 / cw);
                cw *= sc;
                ch *= sc;
                _h2 = ch / pageScale;
                _w2 = cw / pageScale;

                float border_w = _settings.border_width * sc;
                Paint pp = new Paint();
                pp.setAntiAlias(true);
                pp.setColor(_settings.border_color.getColor());
                pp.setStrokeWidth((float) Math.floor(border_w) < 1 ? 1 : (float) Math.floor(border_w));
                pp.setStyle(Paint.Style.STROKE);

                c.drawRect(X2 - border_w / 2, Y2 - border_w / 2, cw + X2 + border_w / 2, ch + Y2 + border_w / 2, pp);
                c.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), new RectF(X2, Y2, cw + X2, ch + Y2), p);
                bmp.recycle();
            } catch (Exception exc) {
                DBUtil.postError(exc, "Can't load image");
            }
        }

        // When done, every difference is outlined in the bitmap, plus a second oval 2.5 scaled
        // units larger on each side when ellipse2_draw is set.
        if (isDone()) {
            Paint ppp = new Paint();
            ppp.setAntiAlias(true);

            ppp.setColor(_settings.ellipse_color.getColor());
            // The oval stroke is 3 units scaled by pageScale, floored, and at least 1 pixel.
            float size = (float) Math.floor(3.0f * pageScale);
            ppp.setStrokeWidth(size < 1 ? 1 : size);
            ppp.setStyle(Paint.Style.STROKE);
            for (SDItem d : _items) {
                float x = d.x * pageScale;
                float y = d.y * pageScale;
                c.drawOval(new RectF(x + X, y + Y, d.w * pageScale + x + X, d.h * pageScale + y + Y), ppp);
                if (showSecondImg) {
                    c.drawOval(new RectF(x + X2, y + Y2, d.w * pageScale + x + X2, d.h * pageScale + y + Y2), ppp);
                }
                if (_settings.ellipse2_draw) {
                    ppp.setColor(_settings.ellipse2_color.getColor());
                    float addsize = 2.5f * pageScale;
                    c.drawOval(new RectF(x + X - addsize, y + Y - addsize, d.w * pageScale + (x + X) + addsize, d.h * pageScale + (y + Y) + addsize), ppp);
                    if (showSecondImg) {
                        c.drawOval(new RectF(x + X2 - addsize, y + Y2 - addsize, d.w * pageScale + (x + X2) + addsize, d.h * pageScale + (y + Y2) + addsize), ppp);
                    }
                    ppp.setColor(_settings.ellipse_color.getColor());
                }
            }
        }
        p.setAlpha(255);
    }

    /**
     * Turns the one-shot flags into countdowns of 30. While the countdown is above 25, the
     * marker's alpha climbs from 0.5 by 20 per unit of milis, capped at 1, so with milis 1 it
     * reaches 1 on the first step; after that it drops by 2 per unit, floored at 0. Each running
     * countdown asks the page to redraw.
     */
    @Override
    public void step(float milis) {
        super.step(milis);
        if (isDone()) return;
        if (_showClick) {
            _clickTime = 30;
            _clickA = 0.5f;
            _showClick = false;
        }
        if (_showMiss) {
            _showMiss = false;
            _showMissTime = 30;
        }
        if (_clickTime > 0) {
            if (_clickTime > 25) {
                _clickA += 20 * milis;
                _clickA = _clickA > 1 ? 1 : _clickA;
            } else {
                _clickA -= 2 * milis;
                _clickA = _clickA < 0 ? 0 : _clickA;
            }
            _clickTime -= milis;
            _parent.redraw();
        }
        if (_showMissTime > 0) {
            _showMissTime -= milis;
            _parent.redraw();
        }
    }

    /**
     * Converts page units to screen units: offset = element position * scale + page origin, so x
     * 100 at scale 2 with origin 10 gives 210. The sizes come from _w, _h, _w2 and _h2, so the hit
     * areas stay empty until renderTex has recorded them.
     */
    @Override
    public void updatePageState(float pageX, float pageY, float pageScale) {
        _scale = pageScale;
        PageElement pe = Element;
        _dx = pe.x * pageScale + pageX;
        _dy = pe.y * pageScale + pageY;
        _dw = _w * pageScale;
        _dh = _h * pageScale;

        SpotDifferencesElement sde = _settings;
        _dx2 = sde.x2 * pageScale + pageX;
        _dy2 = sde.y2 * pageScale + pageY;
        _dw2 = _w2 * pageScale;
        _dh2 = _h2 * pageScale;
    }
}
