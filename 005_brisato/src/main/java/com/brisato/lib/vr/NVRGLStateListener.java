package com.brisato.lib.vr;

/**
 * Told when the GL context and the window surface are created and destroyed.
 */
public interface NVRGLStateListener {
    void onContextCreate();

    void onContextDestory();

    void onSurfaceCreate();

    void onSurfaceDestory();
}
