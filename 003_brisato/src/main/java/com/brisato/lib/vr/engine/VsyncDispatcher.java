package com.brisato.lib.vr.engine;

import android.view.Choreographer;

/**
 * The Vsync dispatcher.
 */
public final class VsyncDispatcher implements Choreographer.FrameCallback {
    /**
     * The choreographer.
     */
    private Choreographer choreographer;
    /**
     * Vsync listener,listens for v_sync event callbacks.
     */
    private VSyncListener listener;

    /**
     * Lock.
     */
    private final Object lock = new Object();
    /**
     * Tell the world if this dispatcher is still running.
     */
    boolean isRun = false;
    private long baseTime = 0;
    private long lastTime = 0, time = 0;
    private long frameTime = 0;

    /**
     * Construct an vsync dispatcher by specific vsync listener.
     *
     * @param listener vsync listener
     */
    public VsyncDispatcher(VSyncListener listener) {
        super();
        choreographer = Choreographer.getInstance();
        this.listener = listener;
    }

    /**
     * Start it.
     */
    public final void start() {
        isRun = true;
        // Removing first leaves a single pending callback, so calling start twice does not double
        // the rate.
        choreographer.removeFrameCallback(this);
        choreographer.postFrameCallback(this);
    }

    /**
     * Frame callback, called by the Choreographer.
     *
     * @param timestamp timestamp
     */
    public final void doFrame(long timestamp) {
        // The listener is notified before the isRun check, so a frame already running still
        // reaches it after quit.
        if (listener != null) {
            listener.onVSync(timestamp);
        }
        frameTime = timestamp;
        time = System.currentTimeMillis();
        // Re-posting stops once quit has cleared isRun, and no further frames arrive.
        if (!isRun) {
            return;
        }
        choreographer.removeFrameCallback(this);
        choreographer.postFrameCallback(this);
    }

    /**
     * Quit it.
     */
    public final void quit() {
        // This is cleared first so that a doFrame running now does not post itself again.
        isRun = false;
        choreographer.removeFrameCallback(this);
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
