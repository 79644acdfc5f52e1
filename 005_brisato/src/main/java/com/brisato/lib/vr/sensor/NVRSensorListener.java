package com.brisato.lib.vr.sensor;

import android.hardware.SensorEventListener;

/**
 * What a sensor source (NVRSensor) reports: raw phone sensor events, plus a head rotation matrix
 * or head position computed by an external source.
 */
public interface NVRSensorListener extends SensorEventListener {
    void onHeadRotation(float[] headView);

    void onHeadPosition(float[] position);
}
