package com.brisato.lib.vr.sensor;

/**
 * Process-wide pause switch for the SDK's own sensor tracking; the VR activity clears it on
 * resume when the system does not drive the sensors (not Brisato OS).
 */
public class SensorController {
    private static volatile SensorController instance;

    private volatile boolean paused;

    private SensorController() {
    }

    public static SensorController getInstance() {
        if (instance == null) {
            synchronized (SensorController.class) {
                if (instance == null) {
                    instance = new SensorController();
                }
            }
        }
        return instance;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        SensorState.update();
    }

    boolean isPaused() {
        return paused;
    }
}
