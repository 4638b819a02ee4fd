/*
 * Delayed hold-progress bar: show() records the finger position and a callback, step() reveals the
 * bar once Lag has passed, and after a further Duration it hides and runs the callback once.
 * hide() cancels without running it.
 */
package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.wrap.GL10;

public class ProgressBarObject extends ScreenObject {
    public int[] _cursor = {688,23,16,-16};
    private float _fingerX;
    private float _fingerY;
    public float Scale;

    public ProgressBarObject() {
        Scale = 1;
        setVisible(false);
    }

    @Override
    public void draw(GL10 gl) {
        doDraw = false;
        if(!isVisible()) { return; }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        // Box is 110 by 10 scaled units, centred on the finger's x, 130 units from its y, with a
        // 1-unit inset for the inner fill.
        float scale = Scale * AngleSurfaceView.rScaleX;
        float bw = 110 * scale;
        float bh = 10 * scale;
        float x = _fingerX - bw/2;
        float y = _fingerY - 130 * scale;
        float dw = bw - 2 * scale;
        float dh = bh - 2 * scale;
        gl.glColor4f(0, 0, 0, 1f);
        G.draw(gl, _cursor, x, y, bw, bh);
        gl.glColor4f(1f,1f,1f,1f);
        G.draw(gl, _cursor, x + 1 * scale, y + 1 * scale, dw, dh);
        // With Lag 0.3 and Duration 1, an _elapsed of 0.8 fills half the inner width.
        dw = ((_elapsed - Lag)/Duration) * dw;
        gl.glColor4f(0, 0, 0, 1f);
        G.draw(gl, _cursor, x + 1 * scale, y + 1 * scale, dw, dh);

        super.draw(gl);
    }

    public void hide() {
        setVisible(false);
        _elapsed = -1;
        _listener = null;
    }

    /**
     * -1 marks the idle state in which step() only delegates.
     */
    private float _elapsed = -1;
    private Runnable _listener;
    public float Duration = 1;
    public float Lag = 0.3f;

    public void show(float x, float y, Runnable runnable) {
        _fingerX = x;
        _fingerY = y;
        _listener = runnable;
        _elapsed = 0;
    }

    @Override
    public void step(float dt) {
        if(_elapsed == -1) {
            super.step(dt);
            return;
        }
        _elapsed += dt;
        if(_elapsed > Lag) { setVisible(true);}
        if(_elapsed - Lag > Duration) {
            setVisible(false);
            _elapsed = -1;
            if(_listener != null) {
                _listener.run();
                _listener = null;
            }
        }
        super.step(dt);
    }
}
