/*
 * Groups the left-eye and right-eye TrackingState used to build each eye's distortion mesh.
 */
package com.brisato.lib.vr.engine;

public final class StereoParams {
    TrackingState leftEye = new TrackingState();
    TrackingState rightEye = new TrackingState();
}
