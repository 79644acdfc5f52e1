package com.brisato.lib.vr.engine;

/**
 * V_Sync clock from system..
 */
public interface VSyncListener {
    /**
     * OnVSync is a callback function of V_Sync clock from system.
     * @param timestamp the System time stamp of the currentVSync clock.
     */
    void onVSync(long timestamp);
}
