package com.obnevo.puzzlefeedblind;

import com.obnevo.puzzlefeedblind.wrap.GL10;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws flat-coloured quads and lines; an instance holds one fixed rectangle.
 */
public class Draw {
    private FloatBuffer vertexBuffer;
    private float[] vertices;
    
    /**
     * Allocates a new direct buffer on every call. Vertices run left-top, left-bottom, right-top,
     * right-bottom, so the strip forms two triangles covering the rectangle.
     */
    public static void square(GL10 gl, float left, float bot, float right, float top,
                              float r, float g, float b, float a)
    {
        // Setup your vertices
        float[] vertices = {
                left, top, 0.0f,  //Vertex 0
                left, bot, 0.0f,  //V1
                right, top, 0.0f,  //V2
                right, bot, 0.0f  //V3
        };

        // a float is 4 bytes, therefore we multiply the number of vertices with 4.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertices.length * 4);
        // Native byte order is needed for GL to read the floats correctly.
        byteBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer vertexBuffer = byteBuffer.asFloatBuffer();
        vertexBuffer.put(vertices);
        // Rewinds so GL reads from the first float.
        vertexBuffer.position(0);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glColor4f(r, g, b, a);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Only resets position and limit; the buffer is not freed here.
        vertexBuffer.clear();
    }

    public static void drawLine (GL10 gl, float x1, float y1, float x2, float y2,
                          float r, float g, float b, float a)
    {
        // Defining our vertices
        float [] vertexData = {x1, y1, x2, y2};

        // Our buffer
        ByteBuffer mBBuffer = ByteBuffer.allocateDirect(4 * vertexData.length);
        mBBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer mFBuffer = mBBuffer.asFloatBuffer();
        mFBuffer.put(vertexData);
        mFBuffer.position(0);

        // Disable texture so we can draw in color
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // Texturing is turned off for flat colour; afterwards both texture states are always
        // turned back on, whatever they were before the call.
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        // Enable vertex
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Set the color
        gl.glColor4f(r, g, b, a);
        // Point to our buffers
        gl.glVertexPointer(2, GL10.GL_FLOAT, 0, mFBuffer);
        // Draw the vertices
        gl.glDrawArrays(GL10.GL_LINES, 0, 2 );
        // Disable vertex
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Enable textures
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Rectangle from corner and size: 10, 20, 30, 40 spans x 10 to 40 and y 20 to 60.
     */
    public Draw(float p_x, float p_y, float p_w, float p_h)
    {
        // Setup your vertices
        float[] p_vertices = {
                p_x, p_y + p_h, 0.0f,  //Vertex 0
                p_x, p_y, 0.0f,  //V1
                p_x + p_w, p_y + p_h, 0.0f,  //V2
                p_x + p_w, p_y, 0.0f  //V3
        };
        vertices = p_vertices;
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length * 4);

        //Set the ByteBuffer to order native byte order
        vbb.order(ByteOrder.nativeOrder());


        //Create a FloatBuffer from the ByteBuffer
        vertexBuffer = vbb.asFloatBuffer();

        vertexBuffer.put(vertices);
        //Set the vertexBuffer to read the first coordinate
        vertexBuffer.position(0);
    }

    public void draw(GL10 gl)
    {
        // Disable texture so we can draw in color
        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        // Always half-transparent green.
        gl.glColor4f(0.0f, 1.0f,0.0f, 0.5f);
        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertexBuffer);
        // 12 floats / 3 = 4 vertices.
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, vertices.length / 3);
        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        // Enable textures
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glEnable(GL10.GL_TEXTURE_2D);
    }
}
