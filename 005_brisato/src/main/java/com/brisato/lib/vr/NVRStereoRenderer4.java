package com.brisato.lib.vr;

import javax.microedition.khronos.opengles.GL10;

/**
 * A renderer that also receives the GL10 handle and can draw straight to the screen.
 */
public interface NVRStereoRenderer4 extends NVRStereoRenderer {
    /** Called before onSurfaceCreated. */
    void onGL10(GL10 gl);

    /** Draws a whole frame when rendering directly to the screen. */
    void onDrawFrame(GL10 gl);
}
