package com.brisato.lib.vr.model;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import com.brisato.lib.vr.BrisatoVRView;

import java.nio.FloatBuffer;

/**
 * Draws a texture as a quad over the current viewport: an external (OES) texture such as a
 * SurfaceTexture's, or the overlay UI's 2D texture. The programs are built on the first draw, so
 * the object may be made off the GL thread; all drawing runs on the GL thread.
 */
public class BrisatoTexture2DUI {

    public static final String vertexData =
            "uniform mat4 uMVPMatrix;uniform mat4 uTexMatrix;attribute vec4 aPosition;attribute vec4 aTexCoord;varying vec2 vTexCoord;void main() { gl_Position = uMVPMatrix * aPosition; vTexCoord = (uTexMatrix * aTexCoord).xy; }";

    public static final String fragDataOES =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float; varying vec2 vTexCoord; uniform samplerExternalOES sTexture; void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }";

    public static final String fragData2D =
            "precision mediump float; varying vec2 vTexCoord; uniform sampler2D sTexture; void main() { gl_FragColor = texture2D(sTexture, vTexCoord); }";

    /**
     * A triangle strip over the whole viewport, with texture coordinates 0..1.
     */
    private static final float[] QUAD = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] QUAD_TEX = {0, 0, 1, 0, 0, 1, 1, 1};

    /** Used to place the overlay in front of the lenses; may be null. */
    private BrisatoVRView view;
    private FloatBuffer mVertexBuffer;
    private FloatBuffer mTexBuffer;
    private int mProgramOES = 0;
    private int mProgram2D = 0;
    private float[] mvpMatrix = new float[16];
    private float[] identity = new float[16];

    public BrisatoTexture2DUI(BrisatoVRView view) {
        this.view = view;
        mVertexBuffer = BrisatoShaderUtil.createFloatBuffer(QUAD);
        mTexBuffer = BrisatoShaderUtil.createFloatBuffer(QUAD_TEX);
        Matrix.setIdentityM(identity, 0);
    }

    public void drawExtTexture(int eye, int oesTextureId, float[] texMatrix) {
        drawExtTexture(eye, oesTextureId, texMatrix, false);
    }

    /**
     * Fills the current viewport with an external texture. The eye (-1 outside the eye loop) and
     * the distortion mode do not change the copy: the texture fills the viewport either way.
     * @param texMatrix the SurfaceTexture's transform matrix
     */
    public void drawExtTexture(int eye, int oesTextureId, float[] texMatrix, boolean distortionOnChip) {
        if (mProgramOES == 0) {
            mProgramOES = BrisatoShaderUtil.createProgram(vertexData, fragDataOES);
        }
        Matrix.setIdentityM(mvpMatrix, 0);
        draw(mProgramOES, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, oesTextureId, texMatrix);
    }

    /**
     * Draws the overlay UI's 2D texture for one eye into the current (half screen) viewport, at
     * half the viewport's size, centred under the lens.
     * @param eye 0 left, 1 right
     * @param interLensDistance distance between the lens centres in metres
     */
    public void drawOverlayUI(int eye, float interLensDistance, int textureId) {
        if (mProgram2D == 0) {
            mProgram2D = BrisatoShaderUtil.createProgram(vertexData, fragData2D);
        }
        // A half viewport spans 2 in x; its centre lies a quarter of the screen width from the
        // screen's centre, the lens centre half the inter-lens distance from it.
        float shift = 0;
        if (view != null && view.getWidth() > 0) {
            DisplayMetrics dm = view.getResources().getDisplayMetrics();
            float screenWidth = view.getWidth() / dm.xdpi * 0.0254f;
            shift = 1 - 2 * interLensDistance / screenWidth;
        }
        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.translateM(mvpMatrix, 0, eye == 0 ? shift : -shift, 0, 0);
        Matrix.scaleM(mvpMatrix, 0, 0.5f, 0.5f, 1);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        draw(mProgram2D, GLES20.GL_TEXTURE_2D, textureId, identity);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void draw(int program, int target, int textureId, float[] texMatrix) {
        GLES20.glUseProgram(program);
        int positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVPMatrix"), 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
        GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 8, mVertexBuffer);
        GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 8, mTexBuffer);
        GLES20.glEnableVertexAttribArray(positionHandle);
        GLES20.glEnableVertexAttribArray(texCoordHandle);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(positionHandle);
        GLES20.glDisableVertexAttribArray(texCoordHandle);
        GLES20.glBindTexture(target, 0);
        GLES20.glUseProgram(0);
    }

    /**
     * Deletes the programs, on the GL thread. A later draw builds them again.
     */
    public void unBind() {
        if (mProgramOES > 0) {
            GLES20.glDeleteProgram(mProgramOES);
        }
        if (mProgram2D > 0) {
            GLES20.glDeleteProgram(mProgram2D);
        }
        mProgramOES = 0;
        mProgram2D = 0;
    }
}
