package com.brisato.lib.controller;

import android.view.MotionEvent;

/**
 * What the touch simulation needs from its host: a way to send the synthetic touches, and the
 * cursor state.
 */
public interface MotionEventProvider {
    public void dispatchInputEvent(MotionEvent event);

    public CursorService getCursorService();

    public boolean isCursorShow();

    public void updateStickLocation(StickEvent event);
}
