package com.brisato.lib.controller;

/**
 * Stick and trigger events.
 */
public interface OnStickListener {
    public void onControllerStickEvent(int playerOrder, StickEvent event);
}
