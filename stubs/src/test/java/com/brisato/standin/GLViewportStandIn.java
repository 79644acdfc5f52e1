// Stand-in for the GL driver's viewport state (GLES20.glViewport / glGetIntegerv), which Robolectric
// leaves out: the viewport set last is what GL_VIEWPORT reads back. Other GLES20 calls keep
// Robolectric's ShadowGLES20.
package com.brisato.standin;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

@Implements(GLES20.class)
public class GLViewportStandIn extends ShadowGLES20 {
    private static final int[] viewport = new int[4];

    @Implementation
    protected static void glViewport(int x, int y, int width, int height) {
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        System.arraycopy(viewport, 0, params, offset, 4);
    }
}
