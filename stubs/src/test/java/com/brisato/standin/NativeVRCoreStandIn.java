// Stand-in for the native VR core library (libnvr_v2) behind BrisatoVRServiceGL: Robolectric makes
// every native method return its default; this shadow answers the ones a start needs, and plays
// the frame natives (a frame begun at the head pose a run sets, its eyes bound until postDraw).
package com.brisato.standin;

import android.app.Activity;
import android.opengl.GLSurfaceView;

import com.brisato.lib.vr.BrisatoVRServiceGL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(BrisatoVRServiceGL.class)
public class NativeVRCoreStandIn {

    /** A platform with no extras: every field 0, tracking by the app, no vsync support. */
    @Implementation
    protected long[] getPlatformInfo(long ptr) {
        return new long[25];
    }

    /** The core's handle; 0 (no core started) unless a run that needs the core's keys sets it. */
    public static long servicePtr;
    /** The core's int and string keys as a run reads them (e.g. 17 = core version). */
    public static final Map<Integer, Integer> intKeys = new HashMap<>();
    public static final Map<Integer, String> stringKeys = new HashMap<>();

    /** The head pose the core's tracker reports, a 4x4 view matrix; none until a run sets it. */
    public static float[] headPose;
    /** True from preDraw to postDraw: the core has begun a frame with a pose. */
    private static boolean drawing;

    /** No core started, no keys set, no pose. */
    public static void reset() {
        servicePtr = 0;
        intKeys.clear();
        stringKeys.clear();
        headPose = null;
        drawing = false;
    }

    /** Begins a frame at the tracker's pose; without a pose the frame is not begun. */
    @Implementation
    protected float[] preDraw(long ptr) {
        drawing = headPose != null;
        return drawing ? headPose.clone() : null;
    }

    /** Binds the eye asked for while a frame is begun: answers the eye, else -1. */
    @Implementation
    protected int preDrawEye(long ptr, int eye) {
        return drawing ? eye : -1;
    }

    @Implementation
    protected void postDraw(long ptr) {
        drawing = false;
    }

    @Implementation
    protected long initNativeApi(GLSurfaceView view, Activity activity, int engineType) {
        return servicePtr;
    }

    @Implementation
    protected int getNVRParamI(long ptr, int type) {
        return intKeys.getOrDefault(type, 0);
    }

    /** A key the Java side sets is what the core answers for it afterwards. */
    @Implementation
    protected void setNVRParamI(long ptr, int type, int value) {
        intKeys.put(type, value);
    }

    @Implementation
    protected String getNVRParamS(long ptr, int type) {
        return stringKeys.get(type);
    }
}
