/*
 * Holds one tracking step's time delta, two Vector2 poses, and three DistortionCoeffs objects
 * created with each instance.
 */
package com.brisato.lib.vr.engine;

final class TrackingState {
    public float deltaTime;
    public Vector2 headPose;
    public Vector2 lastPose;

    public DistortionCoeffs accelerometer = new DistortionCoeffs();
    public DistortionCoeffs gyroscope = new DistortionCoeffs();
    public DistortionCoeffs magnetometer = new DistortionCoeffs();
}
