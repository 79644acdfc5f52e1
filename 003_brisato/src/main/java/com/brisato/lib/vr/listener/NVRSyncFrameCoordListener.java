package com.brisato.lib.vr.listener;

/**
 * Touch point/coordinate listener.
 */
public interface NVRSyncFrameCoordListener {
    /**
     * Triggered when a touch event happened.
     * @param x coordinate.x
     * @param y coordinate.y
     * @param touchStatus action status code, touched or released.
     */
    void onMotionEvent(float x, float y, int touchStatus);
}
