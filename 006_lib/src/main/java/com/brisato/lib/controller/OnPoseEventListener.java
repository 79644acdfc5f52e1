package com.brisato.lib.controller;

/**
 * Position and orientation events.
 */
public interface OnPoseEventListener {
    public void onPoseEvent(PoseEvent event);
}
