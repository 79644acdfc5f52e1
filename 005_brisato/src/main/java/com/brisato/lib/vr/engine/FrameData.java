package com.brisato.lib.vr.engine;

/**
 * Plain per-frame record of id, flags, status and pose matrix, with no checks of its own.
 */
public final class FrameData {
    long frameId;
    boolean changed;
    boolean ready;
    int status;
    float[] poseMatrix;
}
