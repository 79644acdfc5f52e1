package com.brisato.lib.vr.engine;

/**
 * Holds four pose slots, pose0 to pose3; no order between them is enforced here.
 */
public final class PoseBuffer {
    Pose pose0;
    Pose pose1;
    Pose pose2;
    Pose pose3;
}
