/*
 * Holds four Vector2 poses in package-visible fields and has no behavior of its own.
 */
package com.brisato.lib.vr.engine;

public final class PoseBuffer {
    Vector2 pose0;
    Vector2 pose1;
    Vector2 pose2;
    Vector2 pose3;
}
