package com.brisato.lib.vr.listener;

/**
 * Inform the application screenshot status.
 */
public interface NVRScreenShotListener {
    /**
     * Neither callback carries data; only success or failure is reported.
     */
    void onSuccess();

    void onFailed();
}
