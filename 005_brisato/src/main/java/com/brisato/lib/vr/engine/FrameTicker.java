/*
 * Runs a per-frame loop on the Choreographer of the constructing thread, which needs a Looper.
 * Each doFrame passes the frame time in nanoseconds to the VSyncListener and reposts itself while
 * isRun is true; quit clears the flag and drops the pending callback.
 */
package com.brisato.lib.vr.engine;

import android.view.Choreographer;

public final class FrameTicker implements Choreographer.FrameCallback {
    private final Object lock = new Object();
    private Choreographer choreographer;
    boolean isRun = false;
    private long lastCheckTime = 0L;
    private long frameCounter = 0L;
    private long time = 0L;
    private long lastFrameTime = 0L;
    private VSyncListener listener;

    public FrameTicker(VSyncListener vsyncListener) {
        this.choreographer = Choreographer.getInstance();
        this.listener = vsyncListener;
    }

    /**
     * Removing first means a repeated start doesn't queue a second callback for the same frame.
     */
    public final void start() {
        this.isRun = true;
        this.choreographer.removeFrameCallback(this);
        this.choreographer.postFrameCallback(this);
    }

    public final void doFrame(long frameTimeNanos) {
        if (listener != null) {
            listener.onVSync(frameTimeNanos);
        }

        this.lastFrameTime = frameTimeNanos;
        this.time = System.currentTimeMillis();
        if (!this.isRun) {
            return;
        }
        // A frame callback fires once per post, so each frame posts the next one.
        this.choreographer.removeFrameCallback(this);
        this.choreographer.postFrameCallback(this);
    }

    public final void quit() {
        this.isRun = false;
        this.choreographer.removeFrameCallback(this);
    }

}
