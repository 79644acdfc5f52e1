package com.brisato.lib.vr.listener;

/**
 * Told when a tracker reset is requested (broadcast com.brisato.vr.sdk.action.reset).
 */
public interface NVRTrackerListener {
    /**
     * @param intercepted true when the app intercepts the reset
     */
    void onResetTrigger(boolean intercepted);
}
