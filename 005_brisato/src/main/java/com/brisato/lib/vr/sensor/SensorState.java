package com.brisato.lib.vr.sensor;

import android.os.SystemClock;

import com.brisato.lib.vr.NVRLog;

/**
 * Logs when the sensor sources start or stop and whether tracking is paused then.
 */
public final class SensorState {

    private SensorState() {
    }

    public static synchronized void update() {
        NVRLog.d("SensorState.update paused=" + SensorController.getInstance().isPaused()
                + " at " + SystemClock.elapsedRealtime());
    }
}
