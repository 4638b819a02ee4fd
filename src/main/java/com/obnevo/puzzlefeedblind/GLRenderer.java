package com.obnevo.puzzlefeedblind;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Clears the screen and sets the transforms each frame but draws nothing.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    private Context context;

    public GLRenderer(Context context){
        this.context = context;
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Clears the screen and depth buffer.
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glLoadIdentity();

        gl.glTranslatef(0.0f, 0.0f, -5.0f);
        // The translations add up to a net offset of (1, 1, -6), which lies within the 0.1 to 100
        // depth range set in onSurfaceChanged.
        gl.glTranslatef(1.0f, 1.0f, -1.0f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.v("Tutorial", "onSurfaceChanged Triggered");

        // Sets the current view port to the new size.
        if(height == 0) { //Prevent A Divide By Zero If The Window Is Too Small
            height = 1;  //Making Height Equal One
        }
        gl.glViewport(0, 0, width, height); //Reset The Current Viewport And Perspective Transformation
        gl.glMatrixMode(GL10.GL_PROJECTION); //Select The Projection Matrix
        gl.glLoadIdentity(); //Reset The Projection Matrix

// Calculate The Aspect Ratio Of The Window
        GLU.gluPerspective(gl, 45.0f, (float)width / (float)height, 0.1f, 100.0f);

        // Modelview must be selected last, so that glLoadIdentity in onDrawFrame resets modelview
        // and not the projection.
        gl.glMatrixMode(GL10.GL_MODELVIEW); //Select The Modelview Matrix
        gl.glLoadIdentity(); //Reset The ModelView Matrix
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log.v("Tutorial", "onSurfaceCreated Triggered");

        gl.glEnable(GL10.GL_TEXTURE_2D);  //Enable Texture Mapping
        gl.glShadeModel(GL10.GL_SMOOTH); //Enable Smooth Shading
        gl.glClearColor(1.0f, 1.0f, 1.0f, 0.0f); //White Background
        gl.glClearDepthf(1.0f); //Depth Buffer Setup
        // Combined with a clear depth of 1.0 and LEQUAL, fragments at equal depth drawn later
        // still pass.
        gl.glEnable(GL10.GL_DEPTH_TEST); //Enables Depth Testing
        gl.glDepthFunc(GL10.GL_LEQUAL); //The Type Of Depth Testing To Do

// Really Nice Perspective Calculations
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    }
}
