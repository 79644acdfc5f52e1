package com.brisato.lib.controller;

/**
 * Gyroscope events.
 */
public interface OnGyroListener {
    public void onControllerGyroEvent(int playerOrder, GyroEvent event);
}
