/*
 * Receives GL renderer, SurfaceHolder and vsync callbacks; the GL and vsync ones do no work beyond
 * logging the size in onSurfaceChanged. The holder callbacks keep the current Surface in mSurface
 * and a surfaceLost flag: surfaceCreated clears the flag, surfaceDestroyed sets it and drops the
 * Surface, and surfaceChanged is ignored while the flag is set.
 */
package com.brisato.lib.vr.engine;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.tracker.BaseTracker;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class VrSurfaceRenderer implements GLSurfaceView.Renderer, SurfaceHolder.Callback, VSyncListener {
    Object mConfigLock;
    Surface mSurface;
    boolean surfaceLost;

    @Override
    public final void onSurfaceCreated(GL10 gl, EGLConfig config) {

    }

    @Override
    public final void onSurfaceChanged(GL10 gl, int width, int height) {
        Log.e("test", "######################## on surface changed: " + width + ", " + height);
    }

    @Override
    public final void onDrawFrame(GL10 gl) {

    }

    @Override
    public final void onVSync(long vsyncDuration) {

    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        surfaceLost = false;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        // Changes that arrive between surfaceDestroyed and the next surfaceCreated are dropped, so
        // mSurface stays null in that window.
        if (surfaceLost) {
            return;
        }
        Log.e("test", "===================== on surface changed: " + width + ", " + height);
        surfaceLost = false;
        // The only place mSurface is given a surface.
        mSurface = holder.getSurface();

        if (width > height) {
            new Thread() {
                public void run() {
                }
            }.start();
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        NVRLog.i("quit surface: " + (String) null);
        ((BaseTracker) null).onStop();
        surfaceLost = true;
        NVRLog.v("start quit");
        Log.v("test", "start quit");

        mSurface = null;
    }
}
