/*
 * Abstract base for a two-eye renderer: it holds the NVRConfig, one NVREye and one offscreen
 * EyeFramebuffer per eye, a full-screen viewport, and an FpsCounter fed by the vsync, frame-state
 * and warp callbacks. start() stores the target surface, falls back to a default config if none
 * was set, then lets config() fill the screen size from the real display. initEye() needs a config
 * to exist, because it sizes the framebuffers from it. setNVRConfig() swaps the config under a
 * lock and pushes it to the eyes and the distortion renderer. Pause, resume and quit notify
 * threads waiting on the shared monitors.
 */
package com.brisato.lib.vr.engine;

import android.app.Activity;
import android.opengl.GLES20;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;

import com.brisato.lib.vr.FpsCounter;
import com.brisato.lib.vr.NVREye;
import com.brisato.lib.vr.NVRViewPort;
import com.brisato.lib.vr.NVRLog;
import com.brisato.vrconfig.NVRConfig;

/**
 * 渲染基类<br>
 */
abstract class BaseRenderer implements RenderSettings {
    /**
     * Monitor notified by both onVideoFrameReady and quit, so a thread waiting on it wakes either
     * for a new frame or at shutdown.
     */
    private Object videoFrameLock = new Object();
    /**
     * 渲染主宿主
     */
    RendererHost host;
    /**
     * 渲染目标surface
     */
    Surface renderSurface;

    NVRConfig mConfig;
    DistortionRenderer distortion;
    EyeFramebuffer[] framebuffers;

    /* package */ NVREye[] eyes;

    /**
     * Covers the whole screen; initEye sets it from the config's screen width and height.
     */
    NVRViewPort viewport = new NVRViewPort();

    private FpsCounter fpsCounter;
    private boolean timewarpEnabled = false;
    private boolean distortionEnabled = true;

    public BaseRenderer(RendererHost host) {
        new Handler();
        this.host = host;
        this.fpsCounter = new FpsCounter(null);
    }

    /**
     * Requires mConfig to be non-null, so call start or setNVRConfig first; creates eyes 0 and 1,
     * each with its own framebuffer, and replaces any earlier arrays.
     */
    protected void initEye() {
        eyes = new NVREye[2];
        framebuffers = new EyeFramebuffer[2];

        host.getPlatform().isPlatformACT();

        for (int i = 0; i < 2; i++) {
            eyes[i] = new NVREye(i);
            // Float resolutions are truncated by the int cast, so 1024.9 becomes 1024.
            framebuffers[i] = new EyeFramebuffer((int)mConfig.eye_fb_res_x, (int)mConfig.eye_fb_res_y, mConfig.multi_samples, 3, false);
            eyes[i].setConfig(mConfig);
        }

        viewport.setViewport(0, 0, (int)mConfig.getScreen_width(), (int)mConfig.getScreen_height());
    }

    /**
     * Needs the GL context current on the calling thread; for each eye it frees the framebuffer
     * (only when its id is above 0), every color texture, and the renderbuffers when present.
     */
    protected final void deleteFramebuffers() {
        for (int i = 0; i < eyes.length; i++) {
            EyeFramebuffer e = framebuffers[i];
            if (e.framebufferId > 0)
                GLES20.glDeleteFramebuffers(1, new int[]{e.framebufferId}, 0);

            int[] textures = new int[e.textures.length];
            for (int j = 0; j < e.textures.length; j++)
                textures[j] = e.textures[j].textureId;

            GLES20.glDeleteTextures(e.textures.length, textures, 0);

            if (e.renderbuffers != null)
                GLES20.glDeleteRenderbuffers(3, e.renderbuffers, 0);
        }
    }

    /**
     * 是否处于渲染状态
     */
    boolean isRun = false;

    public boolean isRun() {
        return isRun;
    }

    /**
     * Leaves mConfig null, so a later start() falls back to a default config unless setNVRConfig
     * is called first.
     */
    public void quit() {
        synchronized (videoFrameLock) {
            videoFrameLock.notifyAll();
        }
        if (fpsCounter != null) {
            fpsCounter.stopStats();
        }
        renderSurface = null;
        mConfig = null;
    }

    /**
     * The fallback config must exist before config() runs, because config() only writes into an
     * existing object.
     */
    public void start(Surface surface) {
        this.renderSurface = surface;
        if (mConfig == null) {
            Log.v("nvr", "============== No Found NVR Config, Adopt Default");
            mConfig = new NVRConfig();
        } else {
            Log.v("nvr", "============= Found NVR Config 1");
        }

        // 检测机型和分辨率，输出配置
        config();
        NVRLog.v("Load NVR Config: " + mConfig);
    }

    /**
     * 检测分辨率，更新config
     */
    public void config() {
        // Only configs with version <= 0 get their screen size from the display; a versioned
        // config keeps its own values.
        if (mConfig != null && mConfig.version <= 0) {
            DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) host.getActivity()).getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            float density = metrics.density;
            int densityDpi = metrics.densityDpi;

            // The larger side always becomes the width, so a 1080x2340 portrait display is stored
            // as width 2340 and height 1080.
            int smallSide = width < height ? width : height;
            int largeSide = height > width ? height : width;

            mConfig.setScreen_width(largeSide);
            mConfig.setScreen_height(smallSide);

            NVRLog.i("screen param: " +
                    "width: " + largeSide +
                    " height: " + smallSide +
                    " den: " + density +
                    " dendpi: " + densityDpi +
                    " screen_size_x: " + mConfig.screen_size_x +
                    " screen size y: " + mConfig.screen_size_y);
        }
    }

    /**
     * The w and h arguments are ignored; the host receives the config's per-eye view resolution
     * instead, and only while a surface is set.
     */
    public void onSurfaceChanged(int w, int h) {
        if (renderSurface != null) {
            host.onNvrSurfaceChanged((int) (mConfig.view_res_x), (int) (mConfig.view_res_y));
        }
    }

    /**
     * Notified by onResume so a thread waiting on it can continue after a pause.
     */
    final Object vsyncLock = new Object();

    /**
     * Each vsync timestamp is counted by the FPS counter; a half vsync is counted as a DTR frame.
     */
    public void onVSync(long timestamp_ns) {
        if (fpsCounter != null) {
            fpsCounter.onSensorEvent(timestamp_ns);
        }
    }

    public void onHalfVSync(long timestamp_ns) {
        if (fpsCounter != null) {
            fpsCounter.onDtrFrame();
        }
    }

    public void setLowPowerMode(boolean low) {
    }

    /**
     * fpsEnabled records the request so onResume restarts the statistics only when they were asked
     * for.
     */
    public void enableFPS(boolean val) {
        if (val) {
            fpsCounter.startStats();
        } else {
            fpsCounter.stopStats();
        }
        this.fpsEnabled = val;
    }

    public void setEnableTimewarp(boolean enabled) {
        this.timewarpEnabled = enabled;
    }

    public void setEnableDistortion(boolean enabled) {
        this.distortionEnabled = enabled;
    }

    @Override
    public boolean isEnableDistort() {
        return this.distortionEnabled;
    }

    public boolean isEnableTimewarp() {
        return timewarpEnabled;
    }

    private boolean fpsEnabled = false;

    /**
     * Reports whether the counter is actually running, which can differ from fpsEnabled while
     * paused.
     */
    public boolean isEnableFPS() {
        return fpsCounter.isStatsRunning();
    }

    boolean paused = false;

    /**
     * Stops the statistics but keeps fpsEnabled, so onResume can restore them.
     */
    public void onPause() {
        paused = true;
        NVRLog.v("draw thread on pause");
        if (fpsCounter != null) {
            fpsCounter.stopStats();
        }
    }

    public void onResume() {
        paused = false;
        NVRLog.v("draw thread on resume");
        synchronized (vsyncLock) {
            vsyncLock.notifyAll();
        }
        if (fpsCounter != null && fpsEnabled) {
            fpsCounter.startStats();
        }
    }

    private boolean pointEnabled = false;
    private Object mConfigLock = new Object();

    /**
     * Wakes any thread waiting on videoFrameLock.
     */
    public void onVideoFrameReady() {
        synchronized (videoFrameLock) {
            videoFrameLock.notifyAll();
        }
    }

    public void notifyVideoFrameReady() {
    }

    /**
     * The frame is counted before the viewport is passed to the host.
     */
    public void onFinishFrame(NVRViewPort nvrViewPort) {
        if (fpsCounter != null) {
            fpsCounter.onFrameRendered();
        }
        host.onNvrFinishFrame(nvrViewPort);
    }

    public void onFrameState(int state) {
    }

    /**
     * State 0 marks the start of an eye's render and 1 marks its end with the buffer index; other
     * states are ignored.
     */
    public void onFrameState(int state, int orderId, int bufferIndex) {
        if (fpsCounter != null) {
            if (state == 0) {
                fpsCounter.markEyeStart(orderId);
            } else if (state == 1) {
                fpsCounter.markEyeEnd(orderId, bufferIndex);
            }
        }
    }

    /**
     * Source 0 marks a warp start and 1 a warp end; other values are ignored.
     */
    public void onBufferAdoptionn(int source) {
        if (fpsCounter != null) {
            if (source == 0) {
                fpsCounter.onWarpStart();
            } else if (source == 1) {
                fpsCounter.onWarpEnd();
            }
        }
    }

    public boolean isFlushMode() {
        return false;
    }

    public void startVideoMode() {
    }

    public void stopVideoMode() {
    }

    public boolean isVideoMode() {
        return false;
    }

    public void setEnablePoint(boolean enable) {
        this.pointEnabled = enable;
    }

    @Override
    public boolean isEnablePoint() {
        return this.pointEnabled;
    }

    /**
     * Has no effect before initEye creates the eyes, and the values are not kept, so eyes created
     * later by initEye do not receive them.
     */
    public void setPerspective(float zNear, float zFar) {
        if (eyes != null) {
            for (NVREye eye : eyes) {
                if (eye != null)
                    eye.setPerspectiveZ(zNear, zFar);
            }
        }
    }

    public void setFov(float left, float right, float bottom, float top) {
        if (eyes != null) {
            for (NVREye eye : eyes) {
                if (eye != null)
                    eye.setFov(left, right, bottom, top);
            }
        }
    }

    /**
     * The incoming config inherits the current point_z, so a depth set by setPointZ survives a
     * config swap; config is dereferenced whenever a previous config exists.
     */
    public void setNVRConfig(NVRConfig config) {
        synchronized (mConfigLock) {
            if (this.mConfig != null)
                config.point_z = this.mConfig.point_z;
            this.mConfig = config;

            if (eyes != null) {
                for (NVREye eye : eyes) {
                    if (eye != null)
                        eye.setConfig(config);
                }
            }

            if (distortion != null)
                distortion.setConfig(mConfig);

            NVRLog.d("NVR Config init comp: " + config);
            // Runs while holding mConfigLock, which notifyAll requires, and wakes threads waiting
            // for a config.
            try {
                mConfigLock.notifyAll();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public NVRConfig getConfig() {
        return mConfig;
    }

    @Override
    public boolean isUseTimewarp() {
        return timewarpEnabled;
    }

    /**
     * Writes the value both to the config and to the distortion renderer, so the shader value and
     * the value carried over by setNVRConfig agree.
     */
    public void setPointZ(float z) {
        if (mConfig != null)
            mConfig.point_z = z;
        if (distortion != null)
            distortion.setPointZ(z);
    }

    public NVREye[] getEyes() {
        return eyes;
    }

    public void setGPUPerformanceLevel(int gpuLevel) {
    }

    public void setCPUPerformanceLevel(int cpuLevel) {
    }

    public void setEnableScreenRender(boolean enable) {
    }

    public int[] getColorBufList() {
        return null;
    }

    public void setDTRLevel(int DTRLevel) {
    }

    public void setDTRMode(int DTRMode) {
    }
}
