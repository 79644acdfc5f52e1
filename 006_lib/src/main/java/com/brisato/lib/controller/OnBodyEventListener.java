package com.brisato.lib.controller;

/**
 * Body (motion-sensing) events.
 */
public interface OnBodyEventListener {
    public void onBodyEvent(BodyEvent event);
}
