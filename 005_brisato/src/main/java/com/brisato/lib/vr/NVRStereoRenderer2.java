package com.brisato.lib.vr;

/**
 * A renderer that draws both eyes in one pass while multiview is enabled.
 */
public interface NVRStereoRenderer2 extends NVRStereoRenderer {
    void onDrawMultiView(NVREye[] eyes);
}
