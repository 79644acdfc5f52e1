package com.brisato.lib.controller;

import android.view.MotionEvent;

/**
 * A mouse (hover) motion of one player.
 */
public final class MouseEvent {
    private final MotionEvent motionEvent;
    private int playerOrder;

    /**
     * Keeps a copy, so the caller may recycle the event.
     */
    public MouseEvent(MotionEvent event) {
        motionEvent = event == null ? null : MotionEvent.obtain(event);
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }
}
