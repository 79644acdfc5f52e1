package com.brisato.lib.vr.engine;

/**
 * The distortion for one eye.
 */
final class EyeDistortion {
    public Vector2 center;
    public Vector2 lensOffset;
    public float scale;
    public DistortionCoeffs redCoeffs;
    public DistortionCoeffs greenCoeffs;
    public DistortionCoeffs blueCoeffs;

    /**
     * Only the three coefficient sets are allocated here; center and lensOffset stay null until
     * assigned.
     */
    public EyeDistortion() {
        redCoeffs = new DistortionCoeffs();
        greenCoeffs = new DistortionCoeffs();
        blueCoeffs = new DistortionCoeffs();
    }
}
