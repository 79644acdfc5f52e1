package com.brisato.lib.controller;

/**
 * Accelerometer events.
 */
public interface OnAccListener {
    public void onControllerAccEvent(int playerOrder, AccEvent event);
}
