/*
 * Draws a spinner of ten orange blobs circling a center point, each one fading in and growing as
 * it goes around. The circles are built lazily on the first draw while visible and spread evenly
 * around the center. Each step() moves them by a fixed angle per call, not by the elapsed time.
 * setPosition moves the orbit center of circles that already exist.
 */
package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.angle.AngleSurfaceView;
import com.obnevo.puzzlefeedblind.angle.AngleVector;
import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.util.ArrayList;

public class WaitAnimation extends ScreenObject
{
    public int[] _paint = new int[]{ 672 + 16, 0 + 23, 16, -16 };
    private int[] _circle = new int[]{ 80 + 70, 171 + 172, 29, -29 };
    public ArrayList<Circle> mCircles = new ArrayList<Circle>();

    public WaitAnimation(float x, float y)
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
        // Built once, on the first draw while visible, around the current x and y; 10 circles give
        // a spacing of 2π/10 ≈ 0.628 rad.
        if (mCircles.size() == 0)
        {
            for (int i = 0; i < 10; i++)
            {
                // The orbit offset starts as (r/2, r/2) from this radius of 100 scaled by rScaleX.
                mCircles.add(new Circle(x,
                        y,
                        100 * AngleSurfaceView.rScaleX));
            }
            float angleStart = 0;
            float angleStep = 2 * (float) Math.PI / mCircles.size();
            for (Circle circle : mCircles)
            {
                circle.rotate(angleStart);
                angleStart += angleStep;
            }
        }
        G.bindTexture(Game.mGameTexture, gl, GL10.GL_LINEAR);

        for (Circle circle : mCircles)
        {
            gl.glColor4f(0.88f, 0.5f, 0.25f, circle.a);
            // Scale runs from 0.6 at alpha 0 to just under 1.1 near alpha 1, so brighter circles
            // are drawn larger.
            float mxk = (1.2f + circle.a) / 2;
            G.draw(gl, _circle,
                    circle.x,
                    circle.y,
                    _circle[2] * AngleSurfaceView.rScaleX * mxk,
                    -_circle[3] * AngleSurfaceView.rScaleX * mxk);
        }

        super.draw(gl);
    }

    ;

    @Override
    public void setPosition(float x, float y)
    {
        super.setPosition(x, y);
        // Only circles that already exist are moved, and their x and y follow on the next rotate;
        // circles created later take x and y at creation.
        for (Circle circle : mCircles)
        {
            circle.sx = x;
            circle.sy = y;
        }
    }


    @Override
    public void step(float time)
    {
        // A hidden spinner does not advance, so it resumes where it stopped.
        if (this.isVisible())
        {
            doDraw = true;
            for (Circle circle : mCircles)
            {
                circle.moveNext();
            }
        }
        super.step(time);
    }

    public class Circle
    {
        public float x;
        public float y;
        public float sx;
        public float sy;
        public float r;
        /**
         * Base step of π/60 rad, which is 3 degrees per step() call.
         */
        public float rot_speed = (float) Math.PI / 60;
        public float speed_amplifier = 1;
        public float speed_amplifier_dir = -1;
        public float a = 1;
        public float angle = 0;
        /**
         * Offset from the orbit center (sx, sy).
         */
        public AngleVector av = new AngleVector();

        public Circle(float centerX, float centerY, float radius)
        {
            r = radius;
            x = centerX;
            y = centerY;
            sx = centerX;
            sy = centerY;
            av.set(radius / 2, radius / 2);
        }

        public void moveNext()
        {
            // radians to degrees
            float curAngel = (float) ((angle * 57.29577951308232) % 360);

            // The speed factor grows with each quadrant of the current angle; at 200 degrees it is
            // 1.2, giving a 3.6-degree step and an alpha of 200/360 ≈ 0.56.
            float speed = 1;
            if (curAngel < 90)
            {
                speed = .8f;
            }
            else if (curAngel < 180)
            {
                speed = 1;
            }
            else if (curAngel < 270)
            {
                speed = 1.2f;
            }
            else if (curAngel < 360)
            {
                speed = 1.4f;
            }
            // Alpha climbs from 0 to just under 1 over one turn and drops back to 0 when the angle
            // wraps past 360.
            a = curAngel / 360;

            rotate(rot_speed * speed);
        }

        /**
         * Adds delta to the running angle, passes the same delta to av.rotate, and places the
         * circle at the center plus av's components.
         */
        public void rotate(float delta)
        {
            angle += delta;
            av.rotate(delta);
            x = sx + av.mX;
            y = sy + av.mY;
        }
    }

}
