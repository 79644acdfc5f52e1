package com.brisato.lib.controller;

/**
 * Mouse (hover) events.
 */
public interface OnMouseListener {
    public void onControllerMouseEvent(int playerOrder, MouseEvent event);
}
