package com.brisato.lib.vr.sensor;

import android.os.SystemClock;

import com.brisato.lib.vr.NVRLog;

/**
 * Records when the sensor sources last started or stopped and whether tracking was paused then.
 */
public final class SensorState {
    private static boolean paused;
    private static long updateTime;

    private SensorState() {
    }

    public static synchronized void update() {
        paused = SensorController.getInstance().isPaused();
        updateTime = SystemClock.elapsedRealtime();
        NVRLog.d("SensorState.update paused=" + paused + " at " + updateTime);
    }
}
