/*
 * Groups sampling fields; the private timestamp changes only in updateTimestamp, which stores
 * current wall-clock milliseconds, and is read through getTimestamp.
 */
package com.brisato.lib.controller;

final class TimestampedState {

    long lastTime = 0;
    float[] sampleBuffer = null;
    private long timestamp = 0;
    long sampleTime = 0;
    public boolean isRun = true;
    long delay;

    public final void updateTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public final long getTimestamp() {
        return timestamp;
    }

}
