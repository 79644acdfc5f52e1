package com.brisato.lib.vr.listener;

/**
 * Listens for the result call back of screen video capture.
 */
public interface NVRVideoCaptureListener {
    /**
     * This method will call once capture video success.
     */
    void onSuccess();

    /**
     * This method will call once capture video failed.
     */
    void onFailed();
}
