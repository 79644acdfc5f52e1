/*
 * Holds five public float distortion coefficients, each starting at zero.
 */
package com.brisato.lib.vr.engine;

public final class DistortionCoeffs {
    public float k1 = 0.0f;
    public float k2 = 0.0f;
    public float k3 = 0.0f;
    public float p1 = 0.0f;
    public float p2 = 0.0f;
}
