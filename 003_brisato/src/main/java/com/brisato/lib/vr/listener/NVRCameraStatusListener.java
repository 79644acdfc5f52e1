package com.brisato.lib.vr.listener;

/**
 * The listener indicates whether someone else is using the camera.
 */
public interface NVRCameraStatusListener {
    /**
     * Indicates someone else is using the camera.
     */
    void cameraBusy();

    /**
     *  Indicates camera is idle.
     */
    void cameraIdle();
}
