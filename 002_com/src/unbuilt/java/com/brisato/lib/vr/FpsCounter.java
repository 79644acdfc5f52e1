/*
 * Collects render-loop frame statistics and reports them once a second. Callers bump counters
 * through countFrame, onFboTimestamp, onDtrFrame, the beginEye/endEye pair and the overflow and
 * drop counters. A StatThread started by startCollection wakes every 1000 ms, takes and resets
 * frameCount and startTime under lock, derives the FBO and DTR rates, submits the FBO rate to the
 * service, logs both and zeroes the per-interval counters. stopCollection only clears a flag, so
 * the thread ends after its current sleep.
 */
package com.brisato.lib.vr;

public final class FpsCounter {
    private BrisatoVRService brisatoVRService;
    private StatThread statThread;
        
    private long lastFboTimestamp = 0;
    private long lastDtrTimestamp = 0;
    
    private boolean[] eyeDrawing = new boolean[] { false, false };
    
    int fboFrameCount = 0;
    int dtrDropCount = 0;
    int dtrFrameCount = 0;
    
    int leftEyeFrames = 0;
    int rightEyeFrames = 0;
    int overflowCount = 0;
    int dropCount = 0;
    
    int[] slowEyeCount = new int[2];
    int[] eyeFrameCount = new int[2];
    
    int frameCount = 0;
    long startTime = 0;
    
    int dtrSkipCount = 0;
    long dtrStartTime = 0;
    
    private long lastSampleTime = 0;
    private long lastDtrSampleTime = 0;
    
    float maxGap = 0;
    float maxLatency = 0;
    float minGap = 999;
    private float jitterSum = 0;
    
    /**
     * Held when countFrame, onFboTimestamp, countOverflow and countDrop update their counters, and
     * when StatThread swaps frameCount and startTime.
     */
    private Object lock = new Object();
   
    public FpsCounter(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }
    
    public final void countFrame() {
        synchronized (lock) {
            frameCount ++;
        }
    }
    final class StatThread extends Thread {
        
    	public boolean running = true;
    	private FpsCounter owner;
    	
        public StatThread() {
            super("StatThread");
            this.owner = FpsCounter.this;
        }
        
        @Override
        public final void run() {
            while (running) {
                // An interrupt is only printed and the loop keeps going, so only the running flag
                // ends this thread.
                try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
                // Rechecked after the sleep so that a stopCollection issued during the sleep
                // produces no final report.
                if (!running) return;
                final int frameCount;
                final long startTime;
                // Read and reset in one locked step so countFrame cannot slip a frame in between.
                // Example: 45 frames over 1000 ms gives 45.0 fps; with zero elapsed ms the float
                // division gives Infinity, or NaN with zero frames, instead of throwing.
                synchronized (owner.lock) {
                    frameCount = owner.frameCount;
                    startTime = owner.startTime;
                    owner.frameCount = 0;
                    owner.startTime = System.currentTimeMillis();
                }
                // Float maths over the time elapsed since the previous sample, or since
                // startCollection on the first pass.
                final float fps = 1000f * frameCount / (owner.startTime - startTime);
                
                // The DTR counters are copied without the lock and are zeroed further down, after
                // the report; only dtrStartTime restarts here. Example: 60 DTR frames with 3 drops
                // over 1000 ms gives 57.0.
                final int dtrDropCount = owner.dtrDropCount;
                final int dtrFrameCount = owner.dtrFrameCount;
				final long dtrStartTime = owner.dtrStartTime;
				owner.dtrSkipCount = 0;
				owner.dtrStartTime = System.currentTimeMillis();
				// The numerator is the DTR frames counted in this interval less the drops.
				final float dtrFps = 1000f * (dtrFrameCount - dtrDropCount) / (owner.dtrStartTime - dtrStartTime);
                
                // Skipped when the constructor received a null service; the log line below still
                // runs.
                if (owner.brisatoVRService != null) owner.brisatoVRService.submitFPS(-1, fps);
			    	
			    	NVRLog.w("NVR FBO FPS: " + fps +" >> DTR FPS: " + dtrFps);

                // The per-interval extremes return to their starting values, with minGap back at
                // 999, and the remaining counters restart at zero for the next one-second window.
                owner.maxLatency = 0;
                owner.minGap = 999;
                owner.maxGap = 0;
                owner.fboFrameCount = 0;
                owner.dtrDropCount = 0;
                owner.dtrFrameCount = 0;
                owner.leftEyeFrames = 0;
                owner.rightEyeFrames = 0;
                owner.overflowCount = 0;
                owner.dropCount = 0;
                owner.slowEyeCount[0] = 0;
                owner.slowEyeCount[1] = 0;
                owner.eyeFrameCount[0] = 0;
                owner.eyeFrameCount[1] = 0;
            }
        }
       
    }
    
    public final void startCollection() {
    	// A second start while the thread runs is ignored; after stopCollection a new StatThread
    	// is created, because a finished Thread cannot be restarted.
    	if (statThread != null && statThread.running) return;
        statThread = new StatThread();
        // Resetting before the thread starts, with the DTR window sharing the same start time,
        // makes the first sample cover the time since this call.
        synchronized (lock) {
            frameCount = 0;
            startTime = System.currentTimeMillis();
            dtrStartTime = startTime;
        }
        statThread.start();
        NVRLog.d("FPS: VR SDK start collection");
    }
    
    public final void stopCollection() {
        if (statThread != null) {
        	// The thread is not interrupted; it sees the cleared flag only when its current sleep
        	// of up to a second ends.
        	statThread.running = false;
        	statThread = null;
        	NVRLog.d("FPS: VR SDK stop collection");
        }
    }
    
    public final boolean isCollecting() {
    	// Returns false after stopCollection because stopCollection drops the reference.
    	if (statThread != null && statThread.running) return true;
    	return false;
    }
    
    public final void onFboTimestamp(long timestampNanos) {
        synchronized (lock) {
            this.lastFboTimestamp = timestampNanos;
            fboFrameCount++;
            // rightEyeFrames counts FBO timestamps that arrive while eye 1 is between beginEye and
            // endEye.
            if (eyeDrawing[1]) rightEyeFrames++;
        }
    }
    
    public final void onDtrFrame() {
        dtrFrameCount++;
        // Likewise, leftEyeFrames counts DTR frames that arrive while eye 0 is being drawn; this
        // method takes no lock.
        if (eyeDrawing[0]) leftEyeFrames++;
    }
    
    public final void beginEye(int i) {
        // i must be 0 or 1, the size of eyeDrawing; any other value throws
        // ArrayIndexOutOfBoundsException.
        eyeDrawing[i] = true;
    }
    
    public final void endEye(int i, int cost) {
        eyeDrawing[i] = false;
        eyeFrameCount[i]++;
        // A cost above 8, such as 9, marks this eye's frame as slow; a cost of exactly 8 does not.
        if (cost > 8) slowEyeCount[i]++;
    }
    
    public final void countOverflow() {
        synchronized (lock) {
            overflowCount++;
        }
    }
    
    public final void countDrop() {
        synchronized (lock) {
            dropCount++;
        }
    }
}
