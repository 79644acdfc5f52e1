package com.brisato.lib.controller;

import com.brisato.lib.spec.SpecEvent;

/**
 * Events of special devices (brain, gesture, shoe, blink).
 */
public interface OnSpecEventListener {
    public void onSpecEvent(SpecEvent event);
}
