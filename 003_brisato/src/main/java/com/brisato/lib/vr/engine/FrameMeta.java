/*
 * Plain holder of one frame's index, id, validity, flag and matrix.
 */
package com.brisato.lib.vr.engine;

public final class FrameMeta {
    int index;
    long frameId;
    boolean valid;
    boolean flag;
    float[] matrix;
}
