// Stand-in for the native SLAM library behind BrisatoSLAMInterface: a shadow of its natives that
// keeps the init arguments, the parameters and the run state, and answers projections and poses
// computed from them. Pushed camera frames go to the unshadowed native, which does nothing here.
package com.brisato.standin;

import android.content.Context;
import android.opengl.Matrix;

import com.brisato.lib.vr.sensor.BrisatoSLAMInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;
import java.util.Map;

@Implements(BrisatoSLAMInterface.class)
public class NativeSLAMStandIn {
    /** The init arguments: width, height, format, mode. */
    public static int[] initArgs;
    /** Parameter keys as BrisatoSLAMService.SLAM_PARAM ordinals; 2 running state, 3 loss. */
    public static final Map<Integer, Integer> params = new HashMap<>();
    public static final Map<String, String> strings = new HashMap<>();
    /** The tracked position the pose query reports. */
    public static final float[] position = new float[3];

    public static void reset() {
        initArgs = null;
        params.clear();
        strings.clear();
        position[0] = position[1] = position[2] = 0;
    }

    /** 0 for a usable frame size. */
    @Implementation
    protected static int initSlamLib2(Context context, int[] dv) {
        initArgs = dv.clone();
        return dv[0] > 0 && dv[1] > 0 ? 0 : -1;
    }

    /** A 90-degree perspective for the camera's aspect; the right eye's is shifted by one unit. */
    @Implementation
    protected static float[] getProjectionMatrix(int eye) {
        float[] m = new float[16];
        Matrix.perspectiveM(m, 0, 90, initArgs[0] / (float) initArgs[1], 0.1f, 100f);
        m[12] = eye;
        return m;
    }

    @Implementation
    protected static void onResume() {
        params.put(2, 1);
    }

    @Implementation
    protected static void onPause() {
        params.put(2, 0);
    }

    @Implementation
    protected static void nativeSetSLAMParameterI(int parameter, int value) {
        params.put(parameter, value);
        if (parameter == 0) { // reset: tracking starts again from the origin
            position[0] = position[1] = position[2] = 0;
        }
    }

    @Implementation
    protected static int nativeGetSLAMParameterI(int parameter) {
        return params.getOrDefault(parameter, 0);
    }

    /** Identity rotation and the tracked position, for both the corrected and the source pose. */
    @Implementation
    protected static int getRotAndPos2(float[] rot1, float[] pos1, float[] rot2, float[] pos2) {
        Matrix.setIdentityM(rot1, 0);
        Matrix.setIdentityM(rot2, 0);
        System.arraycopy(position, 0, pos1, 0, 3);
        System.arraycopy(position, 0, pos2, 0, 3);
        return 0;
    }

    @Implementation
    protected static void setMarkerParamters(String key, String value) {
        strings.put(key, value);
    }

    @Implementation
    protected static String getMarkerParamters(String key) {
        return strings.get(key);
    }
}
