package com.brisato.lib.vr;

/**
 * A renderer that draws the scene once per eye.
 */
public interface NVRStereoRenderer extends NVRRenderer {
    /** Draws one eye; its viewport is already set. */
    void onDrawEye(NVREye eye);
}
