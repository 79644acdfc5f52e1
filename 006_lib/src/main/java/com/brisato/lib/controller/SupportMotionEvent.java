package com.brisato.lib.controller;

import android.view.MotionEvent;

/**
 * Holds a synthetic touch event built from the touch points; the event may be null when there
 * was nothing to send.
 */
public final class SupportMotionEvent {
    private final MotionEvent event;

    public SupportMotionEvent(MotionEvent event) {
        this.event = event;
    }

    public MotionEvent getEvent() {
        return event;
    }
}
