package com.brisato.lib.controller;

/**
 * Stick positions of a player as plain values from -1 to 1.
 */
public interface OnSimpleStickListener {
    public void onLeftStickChanged(int playerOrder, float x, float y);

    public void onRightStickChanged(int playerOrder, float x, float y);
}
