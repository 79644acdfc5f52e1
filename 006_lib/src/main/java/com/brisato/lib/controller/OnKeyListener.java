package com.brisato.lib.controller;

/**
 * Controller key presses and releases, with the player order and key code.
 */
public interface OnKeyListener {
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event);

    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event);
}
