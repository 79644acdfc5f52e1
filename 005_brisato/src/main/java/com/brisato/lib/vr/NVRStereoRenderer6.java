package com.brisato.lib.vr;

/**
 * A renderer that hands back the head pose (a 4x4 matrix) its frame was drawn with.
 */
public interface NVRStereoRenderer6 extends NVRStereoRenderer {
    float[] onSubmitFramePose();
}
