/*
 * Declares a package-private set of private native methods, mostly frame, DTR, projection and
 * performance controls. initNativeService builds a long from a surface, float config and int data,
 * and every other native method here takes a long handle as its first argument. The only Java
 * method, initEnv, returns the host's environment state.
 */
package com.brisato.lib.vr.engine;

import android.view.Surface;

final class NativeHelper {
    private native void checkEyeState(long handle, int eye);

    private native void enableFPSNative(long handle, int enable);

    private native void finishDraw(long handle);

    private native int[] getColorBufferList(long handle);

    private native String getDAT(long handle);

    private native void initChecker(long handle);

    private native long initNativeService(Surface surface, float[] config, int[] data);

    private native int startDrawEye(long handle, int eye);

    private native void stopDrawEye(long handle, int eye);

    private native int preDraw(long handle, float[] headView);

    private native void shutdownNativeService(long handle);

    private native float[] startDTR(long handle);

    private native void stopDTR(long handle);

    private native int waitDTR(long handle);

    private native int doDTR(long handle);

    private native void waitDrawSignal(long handle);

    private native void waitDTRSignal(long handle);

    /**
     * Unlike the other wait calls, this one also takes an interval for the next vsync.
     */
    private native void waitDTRHSignal(long handle, long nextVSyncInterval);

    private native void swapBuffer(long handle);

    private native void onResumeNative(long handle);

    private native void onPauseNative(long handle);

    /**
     * Takes a separate projection array for the left eye and for the right eye.
     */
    private native void setProjection(long handle, float[] leftProjection, float[] rightProjection);

    private native void updateConfig(long handle, float[] angles);

    private native void setEnableDistortion(long handle, int enable);

    private native void setEnablePointNative(long handle, int enable);

    private native void setDTRLevel(long handle, int dtrLevel);

    /**
     * Takes a z value and a freeze ratio along with the handle.
     */
    private native void setPointZNative(long handle, float z, float freezeRatio);

    private native void setCPUPerformanceLevelNative(long handle, int level);

    private native void setGPUPerformanceLevelNative(long handle, int level);

    private native void setDTRRenderMode(long handle, int mode);

    private native void initFBORendering(long handle);

    private native void initDTRRendering(long handle, byte[] matrix);

    private native void updateDTRRotation(long handle, float[] currentViewMatrix);

    /**
     * Gets its value from the static RendererHost.getEnvState.
     */
    private int initEnv() {
        return RendererHost.getEnvState();
    }
}
