package com.brisato.lib.vr.engine;

/**
 * The state for one eye.
 */
final class EyeState {
    public Vector2 position;
    public Vector2 velocity;
    public float timeOffset;
    public SensorSample accelSample;
    public SensorSample gyroSample;
    public SensorSample magSample;

    /**
     * Only the three sensor samples are allocated here; position and velocity stay null until
     * assigned.
     */
    public EyeState() {
        accelSample = new SensorSample();
        gyroSample = new SensorSample();
        magSample = new SensorSample();
    }
}
