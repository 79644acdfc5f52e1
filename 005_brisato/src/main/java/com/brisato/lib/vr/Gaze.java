package com.brisato.lib.vr;

/**
 * The gaze point (reticle) of a BrisatoVRView. The drawing code reads the public fields on the GL
 * thread; a setter also hands the new value to the service the gaze is attached to.
 */
public class Gaze {
    /** Set when the colour changes; the drawing code rebuilds the reticle and clears it. */
    public boolean colorChanged = false;
    public float colorR = 1f;
    public float colorG = 1f;
    public float colorB = 1f;
    /** Size level, an index into the renderer's size table (levels above 4 draw as 0). */
    public int size = 0;
    public float scale = 1f;

    /** Depth of the gaze point in metres along -z, so it is negative (in front of the eye). */
    private float distance = -2f;
    private BrisatoVRService service;

    public void setBrisatoVRService(BrisatoVRService service) {
        this.service = service;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
        if (service != null) {
            service.setGazeDistance(distance);
        }
    }

    public float[] getColor() {
        return new float[]{colorR, colorG, colorB};
    }

    public void onDestroy() {
        service = null;
    }
}
