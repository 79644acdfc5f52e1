package com.brisato.lib.vr;

import com.brisato.vrconfig.NVRConfig;

/**
 * Client of BrisatoVRManager: receives what the VR config service sends.
 */
public interface BrisatoVRClient {
    void onVRConfigLoaded(NVRConfig config);

    void onResetHeadTracker();

    void onFPSEnable(boolean enable);

    String getClientPackageName();

    /**
     * Clients written before low-power mode (the 007 Unity service) leave this out.
     */
    default void onLowPowerMode(boolean enable) {
    }
}
