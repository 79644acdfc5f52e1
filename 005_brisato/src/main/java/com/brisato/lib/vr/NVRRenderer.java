package com.brisato.lib.vr;

import com.brisato.lib.vr.tracker.HeadInfo;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The app's renderer, called on the GL thread by BrisatoVRView or the Cardboard service.
 */
public interface NVRRenderer {
    void onSurfaceCreated(EGLConfig config);

    void onSurfaceChanged(int width, int height);

    /** Called once per frame with the head pose, before any eye is drawn. */
    void onPreFrame(HeadInfo headInfo);

    /** Called once per frame after both eyes are drawn. */
    void onFinFrame();

    void onRendererShutdown();
}
