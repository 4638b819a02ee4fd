package com.obnevo.puzzlefeedblind.wrap;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.nio.FloatBuffer;

/**
 * The drawing state handed to draw(gl): not OpenGL but a Canvas (c()) with the current tint that
 * glColor4f / setColor set. The GL_* names keep the javax GL10 values; the gl* calls draw on the
 * Canvas where a Canvas can do what they mean and change nothing otherwise.
 */
public class GL10 {
    public static final int GL_ONE = 1;
    public static final int GL_LINES = 0x0001;
    public static final int GL_TRIANGLE_STRIP = 0x0005;
    public static final int GL_SRC_ALPHA = 0x0302;
    public static final int GL_ONE_MINUS_SRC_ALPHA = 0x0303;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_EXTENSIONS = 0x1F03;
    public static final int GL_FLOAT = 0x1406;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_LINEAR = 0x2601;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_VERTEX_ARRAY = 0x8074;
    public static final int GL_TEXTURE_COORD_ARRAY = 0x8078;

    private final Canvas mCanvas;
    private float mR = 1, mG = 1, mB = 1, mA = 1;
    private FloatBuffer mVertices;
    private int mVertexSize;
    private Paint mPaint;

    public GL10(Canvas canvas) {
        mCanvas = canvas;
    }

    public Canvas c() {
        return mCanvas;
    }

    /**
     * Components are clamped to 0..1, as GL does.
     */
    public void glColor4f(float r, float g, float b, float a) {
        mR = clamp(r);
        mG = clamp(g);
        mB = clamp(b);
        mA = clamp(a);
    }

    public void setColor(int argb) {
        glColor4f(Color.red(argb) / 255f, Color.green(argb) / 255f, Color.blue(argb) / 255f, Color.alpha(argb) / 255f);
    }

    public float r() { return mR; }
    public float g() { return mG; }
    public float b() { return mB; }
    public int A() { return Math.round(mA * 255); }
    public int R() { return Math.round(mR * 255); }
    public int G() { return Math.round(mG * 255); }
    public int B() { return Math.round(mB * 255); }

    public int color() {
        return Color.argb(A(), R(), G(), B());
    }

    /**
     * A Canvas has no power-of-two limit on bitmap sizes.
     */
    public String glGetString(int name) {
        return name == GL_EXTENSIONS ? "GL_OES_texture_npot" : null;
    }

    public void glVertexPointer(int size, int type, int stride, FloatBuffer pointer) {
        mVertexSize = size;
        mVertices = pointer;
    }

    /**
     * Draws the vertices set by glVertexPointer in the current colour: GL_LINES as lines and
     * GL_TRIANGLE_STRIP as filled triangles.
     */
    public void glDrawArrays(int mode, int first, int count) {
        if (mVertices == null) {
            return;
        }
        if (mPaint == null) {
            mPaint = new Paint();
            mPaint.setAntiAlias(true);
        }
        mPaint.setColor(color());
        if (mode == GL_LINES) {
            mPaint.setStyle(Paint.Style.STROKE);
            for (int i = first; i + 1 < first + count; i += 2) {
                mCanvas.drawLine(x(i), y(i), x(i + 1), y(i + 1), mPaint);
            }
        } else if (mode == GL_TRIANGLE_STRIP) {
            mPaint.setStyle(Paint.Style.FILL);
            Path path = new Path();
            for (int i = first; i + 2 < first + count; i++) {
                path.moveTo(x(i), y(i));
                path.lineTo(x(i + 1), y(i + 1));
                path.lineTo(x(i + 2), y(i + 2));
                path.close();
            }
            mCanvas.drawPath(path, mPaint);
        }
    }

    private float x(int i) { return mVertices.get(i * mVertexSize); }
    private float y(int i) { return mVertices.get(i * mVertexSize + 1); }

    // Blending, filtering, texture binding and client states have no Canvas counterpart: the
    // Canvas always blends source-over and G's paints filter bitmaps.
    public void glBlendFunc(int sfactor, int dfactor) {}
    public void glTexParameterf(int target, int pname, float param) {}
    public void glBindTexture(int target, int texture) {}
    public void glEnable(int cap) {}
    public void glDisable(int cap) {}
    public void glEnableClientState(int array) {}
    public void glDisableClientState(int array) {}

    private static float clamp(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }
}
