package com.brisato.lib.vr;

/**
 * A renderer that draws the overlay UI into the overlay frame buffer.
 */
public interface NVRStereoRenderer5 extends NVRStereoRenderer {
    void onDrawOverlayUI();
}
