package com.brisato.lib.vr.engine;

/**
 * Per-frame tracking snapshot: time step, current and previous head pose, and coefficients per
 * sensor.
 */
final class TrackingState {
    public float deltaTime;
    public Pose headPose;
    public Pose lastPose;

    public DistortionCoefficients accelerometer = new DistortionCoefficients();
    public DistortionCoefficients gyroscope = new DistortionCoefficients();
    public DistortionCoefficients magnetometer = new DistortionCoefficients();
}
