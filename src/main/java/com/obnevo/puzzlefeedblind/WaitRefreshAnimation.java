/*
 * Draws a refresh spinner made of a dim, enlarged shadow, a base ring, and eight segments that
 * fill in one by one and then empty out. start() and stop() switch the timer on and off. While the
 * object is visible, step() advances _step every _speed milliseconds of wall-clock time, and
 * draw() reads _step to choose which segments to show.
 */
package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class WaitRefreshAnimation extends ScreenObject
{
    /**
     * Milliseconds between segment changes.
     */
    public int _speed = 100;
    public boolean animate = false;
    public int[] _paint = new int[]{ 688, 23, 16, -16 };
    /**
     * Position in a 16-value cycle: 0 to 7 draw segments 0 up to _step, 9 to 15 draw segments
     * _step-8 through 7, and 8 is skipped.
     */
    public int _step;
    /**
     * Starts at 0, so the first tick after start() advances at once.
     */
    public long _lastTick;
    private int[][] _parts = new int[][]{
            { 220, 80, 80, -80 },
            { 300, 80, 80, -80 },
            { 380, 80, 80, -80 },
            { 460, 80, 80, -80 },
            { 220, 160, 80, -80 },
            { 300, 160, 80, -80 },
            { 380, 160, 80, -80 },
            { 460, 160, 80, -80 },
    };
    public int[] _circle = new int[]{ 140, 80, 80, -80 };
    public int[] _cursor = new int[]{ 724, 867, 118, -118 };

    public WaitRefreshAnimation(float x, float y)
    {
        super();
        this.x = x;
        this.y = y;
        setVisible(false);
    }

    @Override
    public void draw(GL10 gl)
    {
        doDraw = false;
        if (!isVisible())
            return;

        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        float myWidth = width * AngleSurfaceView.rScaleX;
        float myHeight = height * AngleSurfaceView.rScaleX;
        // The shadow extends by a fifth of the width on every side; for example, a spinner 100
        // wide gets a shadow 140 wide at 30% black.
        float my = myWidth / 5;
        gl.glColor4f(0, 0, 0, 0.3f);
        G.draw(gl, _cursor, x - my, y - my, myWidth + my * 2, myHeight + my * 2);

        gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);

        gl.glColor4f(1, 1, 1, 1);
        G.draw(gl, _circle, x, y, myWidth, myHeight);
        // Example: _step 11 draws segments 3 to 7, so the ring empties from its first segment
        // onward.
        if (_step >= _parts.length)
            for (int i = _step - _parts.length; i < _parts.length; i++)
            {
                G.draw(gl, _parts[i], x, y, myWidth, myHeight);
            }
        else
            for (int i = 0; i <= _step; i++)
            {
                G.draw(gl, _parts[i], x, y, myWidth, myHeight);
            }
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
        super.draw(gl);
    }

    ;
    public boolean isPlay()
    {
        return animate;
    }

    @Override
    public void setPosition(float x, float y)
    {
        super.setPosition(x, y);
    }

    /**
     * Resets only _step; _lastTick is kept, so the first advance waits out whatever remains of the
     * interval.
     */
    public void start()
    {
        _step = 0;
        animate = true;
    }

    @Override
    public void step(float time)
    {
        if (this.isVisible())
        {
            doDraw = true;
            if (animate)
            {
                // Timed by System.currentTimeMillis, not by the time argument.
                if (System.currentTimeMillis() - _lastTick > _speed)
                {
                    _step++;
                    if (_step >= _parts.length * 2)
                    {
                        _step = 0;
                    }
                    else if (_step == _parts.length)
                    {
                        // Skips 8, which would draw all segments again, exactly as 7 does.
                        _step++;
                    }
                    _lastTick = System.currentTimeMillis();
                }
            }
        }
        super.step(time);
    }

    /**
     * A spinner that is stopped but still visible draws the ring and segment 0, because _step is
     * 0.
     */
    public void stop()
    {
        _step = 0;
        animate = false;
    }


}
