package com.brisato.lib.vr.listener;

/**
 * Listen for device's statu, a static or moving.
 */
public interface NVRDeviceStatusListener {
    /**
     * Moving.
     */
    void deviceMoving();

    /**
     * Static.
     */
    void deviceStatic();
}
