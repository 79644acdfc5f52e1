/*
 * Wraps the native SLAM library in static calls. A successful initSlam or initSlamWithIds caches
 * the two eye projection matrices and slamVersion; before that, the projection getters return null
 * and getMarkerState uses its older decoding. Camera frames go in through the push calls, while
 * poses, marker matrices and parameters come back in caller-supplied arrays or as return values.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;

import java.util.Arrays;

/**
 * Static front for the native SLAM library. Each call first checks BrisatoVR.getSdkVersion() and,
 * on older firmware, logs and returns early with null, -2, -512, false or nothing.
 */
public class BrisatoSLAMInterface {
    /**
     * Null until an init succeeds; a failed init keeps any earlier value.
     */
    private static float[] projectionMatrix = null;
    /**
     * On SDKs below 230 this is the same array as projectionMatrix.
     */
    private static float[] projectionMatrixSecond = null;
    /**
     * Stays -1 before init; on SDK 228 to 283 initSlam succeeds but getSlamParameter returns -512,
     * so the value also ends below 20 there.
     */
    private static int slamVersion = -1;

    public static String getParameters(String info) {
        if (BrisatoVR.getSdkVersion() < 229) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getParameters failed, because so version is lower than 229, must update system firmware !!!");
            return null;
        } else {
            return getMarkerParamters(info);
        }
    }

    public static void setParameters(String key, String value) {
        if (BrisatoVR.getSdkVersion() < 229) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface setParameters failed, because so version is lower than 229, must update system firmware !!!");
            return;
        }
        setMarkerParamters(key, value);
    }

    /**
     * On firmware below 228 the caller's arrays are left untouched.
     */
    public static void getRotationAndPosition(float[] outRotation, float[] outPosition) {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getRotationAndPosition failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }

        getRotAndPos(outRotation, outPosition);
    }

    public static void getRotationAndPosition2(float[] rot1, float[] pos1, float[] rot2, float[] pos2) {
        if (BrisatoVR.getSdkVersion() < 284) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getRotationAndPosition2 failed, because so version is lower than 284, must update system firmware !!!");
            return;
        }

        getRotAndPos2(rot1, pos1, rot2, pos2);
    }

    public static void getMarkerModelMatrix(int markerID, float[] out) {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getMarkerModelMatrix failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }

        // A negative id selects the query without an id, the same one getMarkerState uses.
        if (markerID >= 0) {
            queryMarkerTransformation(markerID, out);
        } else {
            queryMarkerTransformation(out);
        }
    }

    /**
     * Returns -2 on firmware below 228, otherwise a state read from the default marker's matrix.
     */
    public static int getMarkerState(float[] out) {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getMarkerModelMatrix failed, because so version is lower than 228, must update system firmware !!!");
            return -2;
        }

        queryMarkerTransformation(out);

        // from version 20 on, the last matrix element carries the marker state
        if (slamVersion >= 20) {
            // The state is out[15] cast to int (2.0 gives 2), and the slot is reset to 1.0 so out
            // is a normal matrix again.
            int state = (int) out[15];
            out[15] = 1.0f;
            return state;
        }

        // Older versions: 0.995 gives 0 and 0.5 gives -1, and out[15] is left as the native code
        // wrote it.
        if (out[15] >= 0.99) {
            return 0;
        } else {
            return -1;
        }
    }

    public static float[] getCachedProjection() {
        if (projectionMatrix == null) {
            return null;
        }
        // Copies the first 16 floats, zero-padding a shorter array, so callers can't alter the
        // cache.
        return Arrays.copyOf(projectionMatrix, 16);
    }

    /**
     * Eye 0 gets projectionMatrix and any other value gets the second one; copying matters because
     * on SDKs below 230 both eyes share one array. Returns null whenever projectionMatrix is null.
     */
    public static float[] getEyeProjection(int eye) {
        if (projectionMatrix == null) {
            return null;
        }
        // must copy
        return Arrays.copyOf((eye == 0 ? projectionMatrix : projectionMatrixSecond), 16);
    }

    public static boolean initSlam(Context context, int dv, int width, int height) {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface load failed, because so version is lower than 228, must update system firmware !!!");
            return false;
        }

        boolean success = initSlamLib(context, dv, width, height);
        if (success) {
            // From SDK 230 each eye gets its own matrix; older firmware has a single matrix shared
            // by both eyes.
            if (BrisatoVR.getSdkVersion() >= 230) {
                projectionMatrix = getProjectionMatrix(0);
                projectionMatrixSecond = getProjectionMatrix(1);
            } else {
                projectionMatrix = getProjectionMatrix();
                projectionMatrixSecond = projectionMatrix;
            }
            // Key 1000 returns the version that getMarkerState compares with 20.
            slamVersion = getSlamParameter(1000);
        }
        Log.d(TAG, "initSlamLib res = " + success + ", version: " + slamVersion);
        return success;
    }

    public static boolean initSlamWithIds(Context context, int[] dvArray) {
        if (BrisatoVR.getSdkVersion() < 284) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface doInit2 failed, because so version is lower than 284, must update system firmware !!!");
            return false;
        }

        // The native call returns a code; 0 means success, and any other value returns false and
        // keeps earlier cached values.
        int code = initSlamLib2(context, dvArray);
        if (code == 0) {
            if (BrisatoVR.getSdkVersion() >= 230) {
                projectionMatrix = getProjectionMatrix(0);
                projectionMatrixSecond = getProjectionMatrix(1);
            } else {
                projectionMatrix = getProjectionMatrix();
                projectionMatrixSecond = projectionMatrix;
            }
            slamVersion = getSlamParameter(1000);
        }
        Log.d(TAG, "initSlamLib 2 res = " + code + ", version: " + slamVersion);
        return code == 0;
    }

    public static void pushDualCameraFrame(int cameraId, byte[] frame) {
        // Dual-camera frames need SDK 287, higher than any other call here.
        if (BrisatoVR.getSdkVersion() < 287) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface cameraFrame2 failed, because so version is lower than 287, must update system firmware !!!");
            return;
        }
        onRevDualCameraFrame(cameraId, frame);
    }

    public static void pushCameraFrame(byte[] frame) {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onRevCameraFrame(frame);
    }

    public static void pause() {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onPause();
    }

    public static void resume() {
        if (BrisatoVR.getSdkVersion() < 228) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface cameraFrame failed, because so version is lower than 228, must update system firmware !!!");
            return;
        }
        onResume();
    }

    /**
     * Returns -512 on firmware below 284 instead of calling native code.
     */
    public static int getSlamParameter(int key) {
        if (BrisatoVR.getSdkVersion() < 284) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface getParameterI failed, because so version is lower than 284, must update system firmware !!!");
            return -512;
        } else {
            return nativeGetSLAMParameterI(key);
        }
    }

    /**
     * Below 284 the request is only logged and nothing is set.
     */
    public static void setSlamParameter(int key, int parameter) {
        if (BrisatoVR.getSdkVersion() < 284) {
            Log.e(TAG, ">>>>>> BrisatoSLAMInterface setParameterI failed, because so version is lower than 284, must update system firmware !!!");
        } else {
            nativeSetSLAMParameterI(key, parameter);
        }
    }

    private static final String TAG = "nvr-slam";

    /**
     * JNI entry points: their native library has to be loaded in the process before the first
     * call, or Java throws UnsatisfiedLinkError.
     */
    private static native boolean initSlamLib(Context context, int dv, int width, int height);

    private static native void onRevCameraFrame(byte[] frame);

    private static native void onPause();

    private static native void onResume();

    private static native float[] getProjectionMatrix();

    private static native void queryMarkerTransformation(float[] out);

    private static native void queryMarkerTransformation(int markerId, float[] out);

    private static native void getRotAndPos(float[] rotArray, float[] posArray);

    private static native void setMarkerParamters(String key, String value);

    private static native String getMarkerParamters(String key);

    private static native float[] getProjectionMatrix(int eye);

    private static native int initSlamLib2(Context context, int[] dv);

    private static native int getRotAndPos2(float[] rotArray1, float[] posArray1, float[] rotArray2, float[] posArray2);
    
    private static native void nativeSetSLAMParameterI(int parameter, int value);
    
    private static native int nativeGetSLAMParameterI(int parameter);

    private static native void onRevDualCameraFrame(int cameraId, byte[] frame);
}
