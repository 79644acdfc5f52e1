/*
 * Draws one round point at the origin of the current BrisatoMatrixState transform, in a color that
 * setColor can change. The constructor compiles the shaders and looks up their handles, then fills
 * direct buffers with the single vertex and its RGBA color. draw binds these and renders one
 * GL_POINTS primitive with depth testing off. It then leaves depth testing on with LEQUAL and
 * depth writes enabled. A current GL context is required.
 */
package com.brisato.lib.vr.model;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A simple point with coord and rgb.
 */
public class BrisatoPoint {

    public static final String vertexData=
            "uniform mat4 uMVPMatrix;attribute vec3 aPosition;uniform float aPointSize;attribute vec4 aColor;varying vec4 vColor;void main()     {                  vColor = aColor; gl_PointSize = aPointSize; gl_Position = uMVPMatrix * vec4(aPosition,1); }    ";

    /**
     * Fragments farther than 0.5 from the sprite center are discarded, which turns the square
     * point sprite into a disc.
     */
    public static final String fragData=
            "precision mediump float; varying vec4 vColor;void main()             { if (length(gl_PointCoord-vec2(0.5,0.5)) > 0.5){ discard;      }   else { gl_FragColor = vColor; } }";

    /**
     * These stay at -1 until initShader fills them. createProgram returns 0 when compiling or
     * linking fails.
     */
    private int mProgram = -1;
    private int maPositionHandle = -1;
    private int maPointSizeHandle = -1;
    private int muMVPMatrixHandle = -1;
    private int maColorHandle = -1;

    FloatBuffer mVertexBuffer;
    FloatBuffer mColorBuffer;

    /**
     * RGBA, starting as opaque white. setColor changes only the first three entries, so alpha
     * stays 1.0.
     */
    float colors[] = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

    /**
     * Construct a point instance.
     */
    public BrisatoPoint() {
        // The shaders are built before the buffers. Neither step depends on the other, but both
        // need the GL context.
        initShader();
        float vertices[] = new float[]{
                0, 0, 0
        };
        ByteBuffer vbb = ByteBuffer.allocateDirect(vertices.length*4);
        vbb.order(ByteOrder.nativeOrder());
        mVertexBuffer = vbb.asFloatBuffer();
        mVertexBuffer.put(vertices);
        mVertexBuffer.position(0);

        initColors();
    }

    private void initColors() {
        ByteBuffer cbb = ByteBuffer.allocateDirect(colors.length<<2);
        cbb.order(ByteOrder.nativeOrder());
        mColorBuffer = cbb.asFloatBuffer();
        mColorBuffer.put(colors);
        mColorBuffer.position(0);
    }

    /**
     * Init point shader with vertex and fragment shader source.
     */
    public void initShader(){
        mProgram = BrisatoShaderUtil.createProgram(vertexData,fragData);
        GLES20.glUseProgram(mProgram);
        maPositionHandle = GLES20.glGetAttribLocation(mProgram, "aPosition");
        maColorHandle= GLES20.glGetAttribLocation(mProgram, "aColor");
        muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, "uMVPMatrix");
        maPointSizeHandle = GLES20.glGetUniformLocation(mProgram, "aPointSize");
        GLES20.glUseProgram(0);
    }

    /**
     * Draw a point with specific size.
     * Turn off depth-test before drawing and turn on when finished.
     * @param pointSize point size, scaled by 200
     */
    public void draw(float pointSize){
        // Depth testing is off, the depth function is ALWAYS and depth writes are off, so the
        // point draws over the scene and leaves the depth buffer untouched.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_ALWAYS);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(mProgram);


        // The size in pixels is pointSize times 200, so 0.05 gives a 10-pixel point.
        GLES20.glUniform1f(maPointSizeHandle, pointSize * 200);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, BrisatoMatrixState.getFinalMatrixOrigin() , 0);
        GLES20.glVertexAttribPointer(maPositionHandle, 3, GLES20.GL_FLOAT, false, 3, mVertexBuffer);
        GLES20.glVertexAttribPointer(maColorHandle, 4, GLES20.GL_FLOAT, false, 4, mColorBuffer);
        GLES20.glEnableVertexAttribArray(maPositionHandle);
        GLES20.glEnableVertexAttribArray(maColorHandle);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, 1);

        // Afterwards the depth state is set to testing on, LEQUAL and writes on, whatever it was
        // before draw.
        GLES20.glUseProgram(0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GLES20.glDepthMask(true);
    }

    /**
     * Set point's color.
     * @param r red
     * @param g green
     * @param b blue
     */
    public void setColor(float r, float g, float b){
        colors[0] = r;
        colors[1] = g;
        colors[2] = b;
        // The color buffer is rebuilt because put copied the old array values into the previous
        // buffer, and later changes to colors do not reach it.
        initColors();
    }

}
