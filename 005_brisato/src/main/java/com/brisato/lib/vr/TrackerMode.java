package com.brisato.lib.vr;

/**
 * Head tracking mode; getValue() is what setTrackingMode passes to native key 48
 * (NVR_SUPPORT_6DOF).
 */
public enum TrackerMode {
    ROTATION(0), // 3DoF
    POSITION(1); // 6DoF

    private final int value;

    TrackerMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
