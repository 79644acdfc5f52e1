/*
 * Drives a two-eye renderer whose work is done in native methods, from Java threads. start sets up
 * the native environment on the surface and starts a DrawThread. That thread creates the eye
 * objects; its loop, for each frame, takes the draw lock to get a head matrix, draws both eyes,
 * finishes the frame and releases the lock. The AtwThread, started through startAtwThread, is a
 * single handleATW call at top priority. The base class's isRun, paused and pauseLock coordinate
 * the threads: onPause stops and joins the ATW thread, the draw loop waits on pauseLock and
 * restarts ATW on wake, and quit tears the threads down before the native environment.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.tracker.BaseTracker;
import com.brisato.lib.vr.tracker.HeadInfo;

public class EngineNative extends EngineBase {
    private DrawThread drawThread;
    private AtwThread atwThread;
    private SimpleDrawThread screenThread;
    HeadInfo mHeadInfo;
    
    public EngineNative(EngineConfig config) {
        super(config);
    }
    
    @Override
    public void start(Surface surface) {
        super.start(surface);
        initEnv(mSurface, mConfig.getNativeData());
        // Starts the draw thread only when mSurface is non-null.
        createRender(true);
    }

    @Override
    public void quit() {
        // The threads are joined first and destoryEnv runs last, so no thread is still calling
        // into the native environment when it is torn down.
        destoryRender();
        
        super.quit();
        
        destoryEnv();
    }

    @Override
    public void onVSync(final long vsyncTimeNanos) {
        super.onVSync(vsyncTimeNanos);
        
        // The base handling runs first, then the timestamp goes to native code; destoryRender
        // calls this with 0.
        onVSyncNative(vsyncTimeNanos);
    }
    
    @Override
    public void onHalfVSync(final long vsyncTimeNanos) {
        super.onHalfVSync(vsyncTimeNanos);
        
    }

    @Override
    public int[] getColorBufList() {
        return null;
    }

    final void initEyes() {
        // Two eyes and two framebuffers, each sized from the config's per-eye resolution narrowed
        // by the int cast; the draw thread calls this at its start, so it runs again whenever a
        // new draw thread starts.
        eyes = new NVREye[2];
        
        frameBuffers = new FrameBuffer[2];
        
        for (int eye = 0; eye < 2; eye++) {
            eyes[eye] = new NVREye(eye);
            eyes[eye].setConfig(mConfig);
            
            frameBuffers[eye] = new FrameBuffer((int) mConfig.eye_fb_res_x, (int) mConfig.eye_fb_res_y);
        }

    }

    final void startAtwThread() {
        // Requires a surface and isRun; while an ATW thread is alive it is kept, so repeated calls
        // from the draw thread's pause loop do not start a second one.
        if (mSurface == null || !isRun) return;
        if (atwThread == null || !atwThread.isAlive()) {
            NVRLog.v("start render thread");
            atwThread = new AtwThread();
            atwThread.start();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        
        NVRLog.e("start pause thread");
        // stopATW is issued before the join below, which waits until the thread's handleATW call
        // returns.
        stopATW();
        
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        NVRLog.e("render thread stopped");
        atwThread = null;
    }

    public void destoryRender() {
        // Only the first call after createRender does any work.
        if (!isRun) {
            return;
        }
        // Clearing both isRun and paused makes the draw loop's isRun-or-paused condition false, so
        // a draw thread leaving its pause wait exits.
        isRun = false;
        paused = false;
        
        stopATW();
        
        // These callbacks run after isRun is cleared and before the joins, so anything they
        // release sees the stopped state.
        onVSync(0);
        onHalfVSync(0);
        onVideoFrameReady();

        if (drawThread != null && drawThread.isAlive()) {
            // Wakes a draw thread parked on pauseLock; with paused now false its inner loop ends,
            // and the isRun check breaks out of the outer loop.
            synchronized (pauseLock) {
                pauseLock.notifyAll();
            }

            try {
                drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        drawThread = null;
        
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        atwThread = null;
        
        screenThread = null;
    }

    public void createRender(boolean isParallel) {
        if (mSurface == null) {
            return;
        }
        // isRun is set before the thread starts so that its loop condition holds on the first
        // check; a draw thread that is still alive is reused.
        isRun = true;
        
        if (drawThread == null || !drawThread.isAlive()) {
            // isParallel is stored as the thread's enabled flag.
            drawThread = new DrawThread(isParallel);
            drawThread.start();
        }
    }

    @Override
    public void setDTRMode(int degree) {}
    
    @Override
    public void setEnableTimewarp(final boolean val) {
        // Each toggle updates the base state, then mirrors it into native code.
        super.setEnableTimewarp(val);
        setEnableTimewarpNative(val);
    }
    
    @Override
    public void setEnablePoint(final boolean val) {
        super.setEnablePoint(val);
        setEnablePointNative(val);
    }

    @Override
    public void setEnableDistortion(final boolean val) {
        super.setEnableDistortion(val);
        setEnableDistortionNative(val);
    }
    
    public native void setPointOffset(float ratio);
    
    native void initEnv(Surface surface, float[] nativeData);
    
    native void destoryEnv();
    
    native void onDrawThreadEnd();

    native void onDrawThreadStart();

    native float[] requestDrawLock();

    native void releaseDrawLock();

    native void startDraw(final int eye);
    
    native void endDraw(final int eye);
    
    native void startDistortion();

    native void onSimpleThreadStart();
    
    native void onSimpleThreadEnd();
    
    native int handleATW();
    
    native void stopATW();

    native void onVSyncNative(long vsyncNow);
    
    native void requestScreenRender(int count);

    native void onScreenRenderStart();
    
    native void setEnableTimewarpNative(boolean val);
    
    native void setEnableDistortionNative(boolean val);
    
    native void setEnablePointNative(boolean val);
    
    /**
     * Unlike DrawThread, this loop draws eye 1 before eye 0, runs startDistortion after the lock
     * is released, and keeps running while paused is cleared and isRun holds.
     */
    final class SimpleDrawThread extends Thread {
        private EngineNative engine;
        @Override
        public final void run() {
            engine.initEyes();
            engine.onSimpleThreadStart();

            while (engine.isRun) {
                while (engine.paused) {
                    synchronized (engine.pauseLock) {
                        try {
                            engine.pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!engine.isRun) {
                    NVRLog.v("draw pause run false");
                    break;
                }

                engine.onFrameState(0);

                // The head matrix is taken under the native draw lock, which stays held until
                // releaseDrawLock, after both eyes and onFinishFrame.
                float[] headM = engine.requestDrawLock();
                
                NVRUtils.checkGLError("request lock");
                
                if (engine.mHeadInfo == null) {
                    engine.mHeadInfo = new HeadInfo();
                }
                engine.mHeadInfo.updateTrackerInfoM(headM);
                HeadInfo hi = new HeadInfo(engine.mHeadInfo);

                NVRUtils.checkGLError("on pre frame");
                
                for (int eye = 1; eye >= 0; eye--) {
                    if (!engine.isRun) {
                        NVRLog.e("is run false, stop thread");
                        break;
                    }
                    
                    engine.eyes[eye].setHeadTransform(hi.getHeadView());
                    
                    engine.startDraw(eye);
                    
                    NVRUtils.checkGLError("start draw");
                    
                    engine.endDraw(eye);
                    
                    NVRUtils.checkGLError("draw " + eye);
                }
                
                engine.onFinishFrame(engine.frameTag);
                
                engine.releaseDrawLock();
                
                engine.onFrameState(1);
                
                if (!engine.isRun) {
                    NVRLog.e("is run false, stop thread");
                    break;
                }
                
                engine.startDistortion();
            }

            engine.onSimpleThreadEnd();
            
            NVRLog.i("draw thread endded");
        }
    }
    
    final class AtwThread extends Thread {
        private EngineNative engine;
        public AtwThread() {
            super("thread-screen");
            engine = EngineNative.this;
            // Highest Java thread priority; the thread lives exactly as long as its one handleATW
            // call.
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public final void run() {
            NVRLog.v("thread atw start");
            engine.handleATW();
            NVRLog.v("thread atw end");
        }
        
    }
    
    final class DrawThread extends Thread {
        private EngineNative engine;
        private boolean enabled = false;
        
        public DrawThread(final boolean run) {
            super("thread-draw");
            engine = EngineNative.this;
            this.enabled = run;
        }
        
        @Override
        public final void run() {
            // Without a surface the thread exits before any native start call, so onDrawThreadEnd
            // is not called either.
            if (engine.mSurface == null) {
                return;
            }
            engine.initEyes();
            engine.onDrawThreadStart();
            ((BaseTracker) null).reset();
            engine.startAtwThread();

            // paused keeps the loop alive even when isRun is false, so a paused draw thread
            // survives until destoryRender clears both.
            while (engine.isRun || engine.paused) {
                while (engine.paused) {
                    NVRLog.v("draw thread pause");
                    synchronized (engine.pauseLock) {
                        try {
                            engine.pauseLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // On wake with isRun still set, the ATW thread stopped by onPause is
                        // restarted; the thread then sleeps 16 ms, still holding pauseLock, before
                        // rechecking paused.
                        if (engine.isRun) {
                            engine.startAtwThread();
                            try {
                                Thread.sleep(16);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (!engine.isRun) {
                    NVRLog.v("draw pause run false");
                    break;
                }
                
                engine.onFrameState(0);
                
                float[] headM;
                headM = engine.requestDrawLock();
                
                // A null matrix skips only this frame; control returns to the loop condition
                // rather than leaving the thread.
                if (headM == null) {
                    NVRLog.d("request return null, break draw thread");
                    continue;
                }

                if (engine.mHeadInfo == null) engine.mHeadInfo = new HeadInfo();
                engine.mHeadInfo.updateTrackerInfoM(headM);
                HeadInfo hi = new HeadInfo(engine.mHeadInfo);
                
                // Eyes are drawn 0 then 1, each bracketed by startDraw and endDraw with a GL error
                // check after.
                for (int eye = 0; eye < 2; eye++) {
                    engine.eyes[eye].setHeadTransform(hi.getHeadView());
                    
                    engine.startDraw(eye);
                    
                    engine.endDraw(eye);
                    
                    NVRUtils.checkGLError("draw " + eye);
                }
                
                // The frame is finished while the draw lock is still held; onFrameState brackets
                // each frame, with 0 before the lock request and 1 after the release.
                engine.onFinishFrame(engine.frameTag);
                
                engine.releaseDrawLock();
                
                engine.onFrameState(1);
            }

            // Runs once the loop ends, pairing with onDrawThreadStart.
            engine.onDrawThreadEnd();
            
            NVRLog.v("draw thread endded");
        }
        
    }
}
