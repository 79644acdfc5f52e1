/*
 * Tracks the lifetime of a drawing surface. The SurfaceHolder callbacks record whether the surface
 * exists and keep its Surface, while the GL renderer and vsync callbacks only log or do nothing.
 * Once surfaceDestroyed sets surfaceGone, surfaceChanged is ignored until surfaceCreated clears
 * the flag again.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brisato.lib.vr.NVRLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Surface renderer, utility to control surface state.
 */
public final class SurfaceRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback, VSyncListener {
    /**
     * Object lock.
     */
    Object mConfigLock = new Object();
    /**
     * Whether the surface has been destroyed.
     */
    boolean surfaceGone;
    /**
     * Surface instance, holding the renderer's surface.
     */
    Surface mSurface;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceGone = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Drops size changes that arrive after surfaceDestroyed and before the next
        // surfaceCreated, so mSurface is not refilled for a surface that is gone.
        if (surfaceGone) {
            return;
        }
        Log.e("test", "===================== on surface changed: " + width + ", " + height);
        surfaceGone = false;
        mSurface = holder.getSurface();
        // Only landscape sizes (for example 1920x1080) start a background thread. It blocks until
        // mConfigLock is free and then exits. Portrait or square sizes start no thread.
        if (width > height) {
            new Thread() {
                @Override
                public void run() {
                    // only waits until the config lock is free
                    synchronized (mConfigLock) {
                    }
                }
            }.start();
        }
    }

    public final void surfaceDestroyed(SurfaceHolder holder) {
        NVRLog.i("quit surface: " + (String) null);
        ( (com.brisato.lib.vr.tracker.BaseTracker) null ).onStop();
        surfaceGone = true;
        NVRLog.v("start quit");
        Log.v("test", "start quit");
        // mSurface stays null from here until the next accepted surfaceChanged.
        mSurface = null;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e("test", "######################## on surface changed: " + width + ", " + height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }

    @Override
    public void onVSync(long timestamp) {
    }
}
