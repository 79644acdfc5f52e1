/*
 * Runs two-eye rendering where native methods do the GL work and Java only schedules threads.
 * start sets up the native environment for the surface and starts a draw thread. That thread
 * builds the eyes and framebuffers and starts a max-priority screen thread that runs handleATW. It
 * then loops: it takes the native draw lock, which yields a head view, draws eye 0 then eye 1, and
 * releases the lock. The base-class fields isRun, paused and vsyncLock are shared by the caller
 * and these threads. quit tears down in a fixed order: destoryRender joins the threads, then the
 * base class quits, then the native environment is destroyed.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerBase;

public class EngineNative extends BaseRenderer {
    /**
     * Created by ensureDrawThread and set back to null by onPause and destoryRender, so a later
     * ensureDrawThread starts a fresh thread.
     */
    private AtwThread atwThread;
    private DrawThread drawThread;
    private SimpleDrawThread simpleDrawThread;
    /**
     * Created lazily by whichever draw loop runs first and then reused across frames; each frame
     * updates it and reads the head view from a copy.
     */
    HeadInfo mHeadInfo;

    public EngineNative(RendererHost host) {
        super(host);
    }

    /**
     * @param surface surface to render
     */
    @Override
    public void start(Surface surface) {
        super.start(surface);
        // Runs after super.start, and both initEnv and createRender read renderSurface;
        // createRender does nothing when it is null.
        initEnv(renderSurface, mConfig.getNativeData());
        createRender(true);
    }

    /**
     * exit render, pause and exit
     */
    @Override
    public void quit() {
        // The threads are joined before destoryEnv runs, so no draw or screen thread is still
        // inside a native call when the environment is destroyed.
        destoryRender();
        super.quit();
        destoryEnv();
    }

    @Override
    public void onVSync(long vsyncTimestampNs) {
        super.onVSync(vsyncTimestampNs);
        // The base class sees the timestamp first, and then the native side gets the same value.
        onVSyncNative(vsyncTimestampNs);
    }

    @Override
    public void onHalfVSync(long halfVsyncTimestampNs) {
        super.onHalfVSync(halfVsyncTimestampNs);
    }

    /*****************************************************
     *<BR>
     *<BR>                          render framework
     *<BR>
     *<BR>
     *****************************************************/
    /**
     * init eye
     */
    final void initEyes() {
        // There are always two eyes, indices 0 and 1; each framebuffer is sized from eye_fb_res_x
        // by eye_fb_res_y cast to int, so for example 1024.7 becomes 1024.
        this.eyes = new NVREye[2];
        this.framebuffers = new EyeFramebuffer[2];
        for (int i = 0; i < 2; i++) {
            this.eyes[i] = new NVREye(i);
            NVREye nVREye = this.eyes[i];
            nVREye.setConfig(this.mConfig);
            this.framebuffers[i] = new EyeFramebuffer((int) this.mConfig.eye_fb_res_x, (int) this.mConfig.eye_fb_res_y);
        }
    }

    /**
     * start the ATW screen thread if rendering is running and it is not alive yet
     */
    final void ensureDrawThread() {
        // Does nothing without a surface or while stopped. Otherwise it starts a thread if there
        // is none or the last one has died, which is what restarts ATW after onPause nulls it.
        if (renderSurface == null || !isRun) {
            return;
        } else if (atwThread == null || !this.atwThread.isAlive()) {
            NVRLog.v("start render thread");
            this.atwThread = new AtwThread();
            this.atwThread.start();
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * pause the render, when quit activity, call by activity pause
     */
    @Override
    public void onPause() {
        super.onPause();
        NVRLog.d("start pause thread");
        // stopATW is called before every join of the screen thread. If the join is interrupted,
        // the stack trace is printed and the reference is still cleared.
        stopATW();
        if (atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        NVRLog.d("render thread stopped");
        atwThread = null;
    }


    /**
     *pause drawthread  releas view when exiting or pause
     */
    public void destoryRender() {
        // Makes repeated calls harmless: only the first call after createRender does the teardown.
        if (!this.isRun) {
            return;
        }
        // Both flags must be false for the draw loop condition isRun || paused to fail and let the
        // thread end.
        this.isRun = false;
        this.paused = false;
        stopATW();
        // These zero-timestamp vsync callbacks and the frame-ready call run after the flags are
        // cleared and before any thread is joined.
        onVSync(0L);
        onHalfVSync(0L);
        onVideoFrameReady();
        if (this.drawThread != null && this.drawThread.isAlive()) {
            // A draw thread parked in the pause loop waits on vsyncLock with no timeout; without
            // this notifyAll the join below would never return.
            synchronized (this.vsyncLock) {
                this.vsyncLock.notifyAll();
            }
            try {
                this.drawThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // References are cleared even when a join was interrupted, so createRender always starts
        // new threads.
        this.drawThread = null;
        if (this.atwThread != null && atwThread.isAlive()) {
            try {
                atwThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.atwThread = null;
        this.simpleDrawThread = null;
    }

    /**
     * The flag is stored in DrawThread. isRun is set before start, so the new loop sees it as
     * true.
     */
    public void createRender(boolean createAtw) {
        if (renderSurface == null) {
            return;
        }
        this.isRun = true;
        // At most one draw thread is started; a thread that is still alive is kept.
        if (drawThread == null || !drawThread.isAlive()) {
            this.drawThread = new DrawThread(createAtw);
            drawThread.start();
        }
    }

    @Override
    public int[] getColorBufList() {
        return null;
    }

    @Override
    public void setDTRMode(int mode) {

    }

    /**
     * Each enable toggle first updates the base renderer and then passes the same value to native
     * code.
     */
    @Override
    public void setEnableTimewarp(boolean enable) {
        super.setEnableTimewarp(enable);
        setEnableTimewarpNative(enable);
    }

    @Override
    public void setEnablePoint(boolean enable) {
        super.setEnablePoint(enable);
        setEnablePointNative(enable);
    }

    @Override
    public void setEnableDistortion(boolean enable) {
        super.setEnableDistortion(enable);
        setEnableDistortionNative(enable);
    }

    native void setEnableTimewarpNative(boolean enable);

    native void setEnablePointNative(boolean enable);

    native void setEnableDistortionNative(boolean enable);

    public native void setPointOffset(float distance);

    final class DrawThread extends Thread {
        private boolean drawEnabled = false;
        private EngineNative owner;

        public DrawThread(boolean drawEnabled) {
            super("thread-draw");
            this.owner = EngineNative.this;
            this.drawEnabled = drawEnabled;
        }

        @Override
        public final void run() {
            // Without a surface the thread returns before initEyes, so neither onDrawThreadStart
            // nor onDrawThreadEnd is called.
            EngineNative engineNative = owner;
            if (engineNative.renderSurface == null) {
                return;
            }
            // The eyes and framebuffers are created on this thread before the native start hook
            // and before the screen thread is started.
            engineNative.initEyes();
            engineNative.onDrawThreadStart();
            TrackerBase fakeTracker;
            float[] mView;
            RendererHost rendererHost = owner.host;
            fakeTracker = null;
            if (fakeTracker != null) {
                fakeTracker.reset();
            }
            rendererHost = owner.host;
            engineNative.ensureDrawThread();
            float[] headView;
            // The loop keeps running while paused even if isRun is false; destoryRender clears
            // both flags.
            while (EngineNative.this.isRun || EngineNative.this.paused) {
                while (EngineNative.this.paused) {
                    NVRLog.v("draw thread pause");

                    synchronized (owner.vsyncLock) {
                        try {
                            // paused is checked again under the lock, so a resume that notified
                            // between the outer check and taking the lock does not leave the
                            // thread waiting forever.
                            if (owner.paused) {
                                owner.vsyncLock.wait();//暂停线程
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // After a wake-up while still running, the screen thread that onPause
                        // stopped is restarted, and the loop then sleeps while holding vsyncLock
                        // before it checks paused again.
                        if (owner.isRun) {
                            engineNative.ensureDrawThread();

                            try {
                                Thread.sleep(16L);//休眠 1/60 s
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // Each frame is bracketed by state 0 here and state 1 after the lock is released.
                owner.onFrameState(0);

                // A null head view skips drawing and releaseDrawLock for this pass, and the outer
                // loop then tries again.
                if ((headView = owner.requestDrawLock()) == null) {
                    NVRLog.w("request return null, break draw thread");
                } else {
                    if (engineNative.mHeadInfo == null) {
                        engineNative.mHeadInfo = new HeadInfo();
                    }
                    // The shared HeadInfo is updated from the matrix, and a copy supplies the view
                    // used to rotate both eyes, so both eyes get the same pose.
                    engineNative.mHeadInfo.updateTrackerInfoM(headView);
                    mView = new HeadInfo(engineNative.mHeadInfo).getHeadView();

                    rendererHost = engineNative.host;
                    // Eyes are drawn in order 0 then 1. Each one is bracketed by startDraw and
                    // endDraw, followed by a GL error check labelled with its index.
                    for (int i = 0; i < 2; ++i) {
                        engineNative.eyes[i].updateRotation(mView);
                        engineNative.startDraw(i);
                        rendererHost = engineNative.host;
                        engineNative.endDraw(i);
                        NVRUtils.checkGLError("draw " + i);
                    }
                    // The frame is finished with the viewport before the native draw lock is
                    // released.
                    owner.onFinishFrame(owner.viewport);

                    engineNative.releaseDrawLock();
                    owner.onFrameState(1);
                }
            }
            owner.onDrawThreadEnd();
            NVRLog.v("draw thread endded");
        }
    }

    /**
     * Runs handleATW once at max priority; run returns only when that native call returns, which
     * onPause and destoryRender wait for after calling stopATW.
     */
    final class AtwThread extends Thread {
        private EngineNative owner;

        public AtwThread() {
            super("thread-screen");
            this.owner = EngineNative.this;
            setPriority(Thread.MAX_PRIORITY);
        }

        @Override
        public final void run() {
            NVRLog.v("thread atw start");
            owner.handleATW();
            NVRLog.v("thread atw end");
        }
    }

    /**
     * An alternative loop that draws eye 1 before eye 0, checks isRun before each eye, and runs
     * startDistortion after each finished frame while still running.
     */
    final class SimpleDrawThread extends Thread {
        private EngineNative owner;

        @Override
        public final void run() {
            EngineNative engineNative = owner;
            engineNative.initEyes();
            engineNative.onSimpleThreadStart();
            RendererHost rendererHost = owner.host;
            rendererHost = owner.host;
            while (owner.isRun) {
                float[] mView;
                // While paused, the thread waits on vsyncLock until notified and then rechecks
                // paused.
                while (owner.paused) {
                    synchronized (owner.vsyncLock) {
                        try {
                            owner.vsyncLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // When isRun is false here, the loop breaks instead of drawing, so
                // onSimpleThreadEnd runs next.
                if (owner.isRun) {
                    owner.onFrameState(0);
                    float[] fs = owner.requestDrawLock();
                    NVRUtils.checkGLError("request lock");
                    if (engineNative.mHeadInfo == null) {
                        engineNative.mHeadInfo = new HeadInfo();
                    }
                    engineNative.mHeadInfo.updateTrackerInfoM(fs);
                    HeadInfo info = new HeadInfo(engineNative.mHeadInfo);

                    mView = info.getHeadView();

                    rendererHost = owner.host;
                    NVRUtils.checkGLError("on pre frame");
                    // The reverse order means the right-index eye is drawn first; if isRun drops
                    // between the two eyes, the second one is skipped but the frame is still
                    // finished and the lock released.
                    for (int i = 1; i >= 0; --i) {
                        if (owner.isRun) {
                            engineNative.eyes[i].updateRotation(mView);
                            engineNative.startDraw(i);
                            NVRUtils.checkGLError("start draw");
                            rendererHost = owner.host;
                            engineNative.endDraw(i);
                            NVRUtils.checkGLError("draw " + i);
                        } else {
                            NVRLog.d("is run false, stop thread");
                            break;
                        }
                    }
                    owner.onFinishFrame(owner.viewport);

                    engineNative.releaseDrawLock();
                    owner.onFrameState(1);
                } else {
                    NVRLog.v("draw pause run false");
                    break;
                }
                if (owner.isRun) {
                    engineNative.startDistortion();
                } else {
                    NVRLog.d("is run false, stop thread");
                    break;
                }
            }
            owner.onSimpleThreadEnd();
            NVRLog.i("draw thread endded");
        }
    }

    /**
     * Called before every join of the screen thread in this class.
     */
    native void stopATW();

    native void destoryEnv();

    native void requestScreenRender(int i);

    native void initEnv(Surface surface, float[] values);

    native int handleATW();

    native void onVSyncNative(long vsyncTime);

    native void onScreenRenderStart();

    native void onDrawThreadStart();

    native void startDraw(int i);

    /**
     * Returns the head-view matrix for a frame; DrawThread calls releaseDrawLock only after a
     * non-null result.
     */
    native float[] requestDrawLock();

    native void endDraw(int i);

    native void releaseDrawLock();

    native void onDrawThreadEnd();

    native void onSimpleThreadStart();

    native void startDistortion();

    native void onSimpleThreadEnd();
}
