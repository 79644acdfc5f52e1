package com.brisato.lib.vr.engine;

/**
 * Native tracker control that TrackerNativeApi hands its reset, lock and unlock to.
 */
public interface NVRNativeApi {
    void resetTracker();

    void lockTracker();

    void unlockTracker();
}
