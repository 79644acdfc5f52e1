package com.brisato.lib.vr.engine;

/**
 * One color texture of an eye framebuffer: GL texture id, frame id, in-use and drawn flags and the
 * head pose it was drawn with, with no checks of its own.
 */
public final class RenderTexture {
    long frameId;
    boolean inUse;
    boolean drawn;
    int textureId;
    float[] poseMatrix;
}
