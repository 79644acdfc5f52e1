/*
 * Counts rendered frames and other pipeline events; once started, a StatThread wakes each second,
 * turns the frame count into frames per second, reports it to BrisatoVRService.submitFPS, logs it
 * and resets the counters. frameCount and startTime are shared with that thread under lock; most
 * other counters are only reset by it.
 */
package com.brisato.lib.vr;

/**
 * 统计一定时间内的帧率.
 */
public final class FpsCounter {
    float maxFps = 0.0f;
    float minFps = 999.0f;
    float avgFps = 0;
    int sensorCount;
    int sensorSkipCount;
    int dtrTotal;
    int dtrLeftCount;
    int sensorRightCount;
    int warpStartCount;
    int warpEndCount;
    private long timeA = 0;
    private long timeB = 0;
    private float fpsSum = 0;
    private StatThread statThread;
    private BrisatoVRService brisatoVRService;

    public FpsCounter(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }

    /**
     * Index 0 is the left eye and 1 the right, as used by markEyeStart and markEyeEnd.
     */
    int[] eyeSlowCount = new int[2];
    int[] eyeFrameCount = new int[2];
    private boolean[] eyeStarted = {false, false};
    long startTime = 0;
    int frameCount = 0;
    long dtrLastTime = 0;
    int dtrCount = 0;
    private long sensorTimestamp = 0;
    private long lastSensorTime = 0;

    /**
     * 记录一帧，用于统计每秒的帧率。
     */
    public final void onFrameRendered() {
        // The lock pairs this increment with the stats thread's read-and-reset, so no frame is
        // lost between them.
        synchronized (lock) {
            ++frameCount;
        }
    }

    /**
     * 开始帧率统计，如果已经在统计中则没任何作用。
     */
    public final void startStats() {
        // A running thread makes this call a no-op, so at most one StatThread is started.
        if (statThread != null && statThread.running) {
            return;
        }
        synchronized (lock) {
            // Resetting here makes the first one-second interval start now.
            frameCount = 0;
            startTime = System.currentTimeMillis();
        }
        statThread = new StatThread();
        statThread.start();
        NVRLog.d("FPS: VR SDK start collection");
    }

    /**
     * 停止统计。
     */
    public final void stopStats() {
        if (statThread != null) {
            // The thread is not interrupted; it sees the flag after its current sleep and exits
            // without a final report.
            statThread.running = false;
            statThread = null;
            NVRLog.d("FPS: VR SDK stop collection");
        }
    }

    public final boolean isStatsRunning() {
        return statThread != null && statThread.running;
    }

    private final Object lock = new Object();

    /**
     * 用于调试传感器事件的统计信息。
     */
    public final void onSensorEvent(long sensorTimestamp) {
        synchronized (lock) {
            this.sensorTimestamp = sensorTimestamp;
            ++sensorCount;
            // Counts sensor events that arrive while the right eye is marked as in progress.
            if (eyeStarted[1]) {
                sensorRightCount++;
            }
        }
    }

    public final void onDtrFrame() {
        ++dtrTotal;
        if (eyeStarted[0]) {
            dtrLeftCount++;
        }
    }

    public final void markEyeStart(int eyeIdx) {
        eyeStarted[eyeIdx] = true;
    }

    public final void markEyeEnd(int eyeIdx, int ms) {
        eyeStarted[eyeIdx] = false;
        eyeFrameCount[eyeIdx]++;
        // A frame taking more than 8 ms counts as slow.
        if (ms > 8) {
            eyeSlowCount[eyeIdx]++;
        }
    }

    public final void onWarpStart() {
        synchronized (lock) {
            warpStartCount++;
        }
    }

    public final void onWarpEnd() {
        synchronized (lock) {
            warpEndCount++;
        }
    }

    final class StatThread extends Thread {
        public volatile boolean running = true;

        public StatThread() {
            super("StatThread");
        }

        @Override
        public final void run() {
            int frames;
            long startTime;
            long thisTime;
            float fps;
            while (running) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    e1.printStackTrace();
                }
                if (!running) {
                    return;
                }
                synchronized (lock) {
                    frames = frameCount;
                    startTime = FpsCounter.this.startTime;
                    frameCount = 0;
                    FpsCounter.this.startTime = thisTime = System.currentTimeMillis();
                }
                // Integer division is done before the float conversion, so 59 frames over 1003 ms
                // gives 59000 / 1003 = 58, not 58.82.
                fps = frames * 1000 / (thisTime - startTime);
                final long dtrLast = dtrLastTime;
                dtrCount = 0;
                FpsCounter.this.dtrLastTime = thisTime = System.currentTimeMillis();
                float fps2 = 0L / (thisTime - dtrLast);

                if (brisatoVRService != null) {
                    // The first argument is passed as -1.0f on every report.
                    brisatoVRService.submitFPS(-1.0f, fps);
                }
                String msg = "NVR FBO FPS: " + fps + " >> DTR FPS: " + fps2;
                NVRLog.w(msg);
                // The per-interval counters are cleared after each report, so each log line covers
                // one interval.
                maxFps = 0;
                minFps = 999.0f;
                avgFps = 0;
                sensorCount = 0;
                sensorSkipCount = 0;
                dtrTotal = 0;
                dtrLeftCount = 0;
                sensorRightCount = 0;
                warpStartCount = 0;
                warpEndCount = 0;
                eyeSlowCount[0] = 0;
                eyeSlowCount[1] = 0;
                eyeFrameCount[0] = 0;
                eyeFrameCount[1] = 0;
            }
        }
    }
}
