/*
 * Bottom-of-screen page slider for a PageScreen: a track with one snap position per page, a
 * draggable cursor, a page-number bubble that rises while dragging, and a lock toggle at the right
 * end. relayout() derives every coordinate from the parent's screen size and the page count, and
 * it runs from setPage and surfaceChanged. Touches move _index and _curX through setCoord, and
 * only releasing the drag reports the page to the parent. step() runs the slide started by moveTo
 * and the bubble's rise and fall, setting doDraw whenever another frame is needed.
 */
package com.obnevo.puzzlefeedblind;

import android.view.MotionEvent;

import com.obnevo.puzzlefeedblind.angle.AngleString;
import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class PageScroller extends ScreenObject {
    private final PageScreen _parent;
    private int _index;


    private float _goToY;
    private boolean _doMove;
    private long _moveStart;

    private float _mScale;
    private int _count;

    /**
     * Four-number regions handed to G.draw for each sprite; relayout takes _mark's third entry
     * times _mScale as the bubble width and its negated fourth as the height.
     */
    private int[] _cursor = {0, 614, 105, -105},
            _line = {53, 567, 1, -1},
            _cursorPressed = {105, 614, 105, -105},
            _paint = {688, 23, 16, -16},
            _mark = {220, 642, 109, -133},
            _lockOpened = {535, 614, 80, -105},
            _lockClosed = {455, 614, 80, -105};
    private float _minX;
    private float _maxX;
    private float _curW;
    private float _halfCur;
    private float _minCurX;
    private float _maxCurX;
    private float _lockX;
    private float _curX;
    /**
     * Left edge of the cursor for each page, rebuilt by relayout; stays empty until a layout with
     * a nonzero count.
     */
    private float[] _pageCoords = new float[0];
    private float _markH;
    private float _markW;
    private float _maxY;
    private boolean _pressed;
    /**
     * Bubble rise from 0 (down) to 1 (fully up), changed by 0.2 per step, so it takes five steps
     * each way.
     */
    private float _showUp;
    public AngleString _pagesLabel;

    public PageScroller(PageScreen parent, int index, int count) {
        super();

        _parent = parent;
        _mScale = AngleSurfaceView.rScaleInch;

        _pagesLabel = new AngleString(Game.mainBiggerFont, "", 0, 0, 1);
        _pagesLabel.color(0, 0, 0, 1f);
        setVisible(false);
        setPage(index, count);
    }

    @Override
    public void draw(GL10 gl) {
        // Cleared on every frame; step(), moveTo and touches set it again when something changes.
        doDraw = false;
        if(!isVisible()) { return; }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(1f,1f,1f,1f);
        float x;
        // The bubble is drawn while dragging and while it is still sinking after release.
        if(_pressed || _showUp > 0) {
            // Centres the bubble on the cursor, then clamps it inside the screen width.
            x = _curX + _halfCur - _markW/2;
            if (x < 0) {
                x = 0;
            }
            if (x + _markW > _parent.ScreenWidth) {
                x = _parent.ScreenWidth - _markW;
            }
            // Offset t is _markH at _showUp 0 and 0 at _showUp 1, so the bubble slides its full
            // height; at 0.4 it is still 60% of the height from its final place.
            float t = (1 - _showUp) * _markH;
            G.draw(gl, _mark, x, ry() - _markH + t, _markW, _markH);
            _pagesLabel.set((_index+1)+"");
            _pagesLabel.mPosition.mX = x + _markW/2;
            _pagesLabel.mPosition.mY = ry() - _markH + t + _pagesLabel.getHeight()/2;
            _pagesLabel.draw(gl);
        }

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        gl.glColor4f(0.95f, 0.95f, 0.95f, 1f);
        G.draw(gl,_paint, rx(), ry(), getWidth(), getHeight());
        gl.glColor4f(0.6f, 0.6f, 0.6f, 1f);
        G.draw(gl,_paint, rx(), ry(), getWidth(), getHeight()/40f);

        gl.glColor4f(1f,1f,1f,1f);

        // Cursor and lock icons use GL_ONE source blending, and the usual alpha blend is restored
        // right after each.
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        {
            G.draw(gl,
                    _pressed ? _cursorPressed : _cursor,
                    _curX,
                    ry() + getHeight() / 2 - _halfCur + getHeight() / 20 / 2,
                    _curW,
                    _curW);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        G.draw(gl, _line, _minX, ry() + getHeight() / 2, _maxX - _minX, getHeight() / 20);
        if (_pagesLabel.mFont.mTexture.mHWTextureID < 0) {
            _pagesLabel.mFont.mTexture.linkToGL(gl);
        }

        gl.glColor4f(0.2f,0.2f,0.2f,1f);
        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
        {
            G.draw(gl,
                    Settings.IS_PAGE_LOCKED ? _lockClosed : _lockOpened,
                    _lockX,
                    ry() + getHeight() / 2 - _halfCur + getHeight() / 20 / 2,
                    _curW,
                    _curW);
        }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    public void hide() {
        // Slides fully below the screen; step() turns visibility off once that target is reached.
        moveTo(_parent.ScreenHeight);
    }

    public void moveTo(float y) {
        this._goToY = y;
        // step() moves by the total milliseconds elapsed since this moment.
        this._moveStart = System.currentTimeMillis();
        this._doMove = true;
        doDraw = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        doDraw = true;
        // Only a press left of the lock icon starts a drag; a press on the lock leaves _pressed
        // false, so its release toggles the lock.
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if (event.getX() < _lockX) {
                _pressed = true;
                _showUp = 0;
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_UP) {
            if (_pressed) {
                _pressed = false;
                _parent.setPageIndex(_index);
            } else {
                if (event.getX() >= _lockX) {
                    // The flag is read before it is toggled, so the info dialog appears only when
                    // locking is being switched on.
                    if (!Settings.IS_PAGE_LOCKED) {
                        Game.Instance.showHowToDialog(R.string.info);
                    }
                    Settings.setLockPage(_parent.mActivity, !Settings.IS_PAGE_LOCKED);
                }
            }
        }
        else if(event.getAction() == MotionEvent.ACTION_MOVE) {
            if (_pressed) {
                setCoord(event.getX());
            }
        }

        return true;
    }

    public void relayout() {
        // With no pages there is nothing to place, and _pageCoords keeps its old contents.
        if(_count == 0) {return;}
        float y = _parent.ScreenHeight;
        float h = 100 * _mScale;
        float w = _parent.ScreenWidth;
        // The bar is 100 * _mScale tall at the bottom: _maxY is its resting y and the screen
        // height its hidden y.
        _maxY = y - h;
        setBounds(0, y, w, y - _maxY);
        _markW = (float)_mark[2] * _mScale;
        _markH = -(float)_mark[3] * _mScale;
        // If getHeight() is 100 on a 1000-wide screen at scale 1, _curW is 62.5, _minX 31.25,
        // _maxX 868.75 and _lockX 908.75.
        _curW = getHeight() / 1.6f;
        _halfCur = _curW / 2;
        _minX = _halfCur;
        _maxX = _parent.ScreenWidth - _halfCur - 100 * _mScale;
        _minCurX = _minX - _halfCur;
        _maxCurX = _maxX + _halfCur;
        _lockX = _maxX + 40 * _mScale;
        if(_curX <= 0) { _curX = _minCurX; }
        _pageCoords = new float[_count];
        // Positions run from 0 to about _maxX - _halfCur; with the numbers above and 5 pages the
        // step is 209.375 and ceil gives 0, 210, 419, 629, 838. A single page sits at 0.
        float step = _count > 1 ? (_maxX - _halfCur) / (_count - 1) : 0;
        for(int i=0;i<_count;i++) {
            _pageCoords[i] = _minX + (float)Math.ceil(step * i) - _halfCur;
        }
        // An index that no longer fits the page count falls back to the first page.
        if(_index >= _pageCoords.length) { _index = 0; }
        _curX = _pageCoords[_index];
    }

    public void setCoord(float x) {
        // Converts the finger x to a cursor left edge so it compares with _pageCoords; with the
        // layout above, a touch at 450 becomes 418.75 and snaps to index 2 at 419.
        x = x - _halfCur;
        int index = 0;
        float diff = 999999;
        float d;
        for(int i = 0; i < _count; i ++) {
            d = Math.abs(_pageCoords[i] - x);
            if(d < diff){
                diff = d;
                index = i;
            }
        }
        _index = index;
        _curX = _pageCoords[_index];
    }

    public void setPage(int page, int count) {
        _index = page;
        _count = count;
        if(_count == 0) { return; }
        relayout();
    }


    public void show() {
        // Shows only after a layout for the current screen height, checked by recomputing
        // relayout's _maxY formula.
        if(_count != 0 && _maxY == _parent.ScreenHeight - _mScale * 100) {
            setVisible(true);
            moveTo(_maxY);
        }
    }

    @Override
    public void step(float dt) {
        if(_doMove) {
            // elapsed keeps growing for the whole move, so each step moves farther than the last
            // and the slide speeds up.
            float elapsed = System.currentTimeMillis() - _moveStart;

            // Moves toward the target from either side and snaps to it instead of passing it.
            if((_goToY - y) >= 0) {
                if((y + elapsed) > _goToY) {
                    y = _goToY;
                } else {
                    y += elapsed;
                }
            }
            if((_goToY - y) < 0) {
                if((y - elapsed) < _goToY) {
                    y = _goToY;
                } else {
                    y -= elapsed;
                }
            }

            if(y == _goToY) {
                _doMove = false;
                // Ending at or below the screen height means the scroller was sent away, so it
                // stops being visible.
                if(y >= _parent.ScreenHeight) {
                    setVisible(false);
                }
            }
            doDraw = true;
        }

        if (_pressed && _showUp < 1) {
            _showUp += 0.2f;
            doDraw = true;
        } else {
            if (!_pressed && _showUp > 0) {
                _showUp -= 0.2f;
                doDraw = true;
            }
        }
        super.step(dt);
    }

    @Override
    public void surfaceChanged() {
        // A hidden scroller is not laid out here, and show() stays inert until a later layout
        // matches the new height.
        if(isVisible() && getParent() != null) {
            relayout();
        }
        super.surfaceChanged();
    }
}
