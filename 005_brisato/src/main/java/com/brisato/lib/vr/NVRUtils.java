package com.brisato.lib.vr;

import android.app.IBrisatoVRManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Build;

import com.brisato.lib.vr.model.BrisatoShaderUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * GL, bitmap and system helpers of the VR runtime.
 */
public class NVRUtils {
    /** Debug mode, as the VR system service or config service reports it. */
    public static boolean DEBUG = false;

    /**
     * Grid texture (native key 107): a 64x64 grid PNG. The caller decodes its first 7252 bytes,
     * so it is padded to that length; nothing after IEND is read.
     */
    public static final byte[] GRID_TEXTURE_PNG = Arrays.copyOf(Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAAY0lEQVR42u3VsQkAMAhFQUdx/ykymg5gH5QT0qQ7+PDiLb/ol9Nt+QcAAAD4D9ABEwIAANABHTAhAAAAHdABEwIAANABHTAhAAAAHdABEwIAANABHTAhAAAAHdABEwIAALgPKBDxCMSDquhpAAAAAElFTkSuQmCC"),
            7252);

    /** Gaze bitmap size in pixels. */
    private static final int GAZE_SIZE = 64;

    /** Largest per-value change (radians for Euler angles) still counted as unchanged. */
    private static final float CHANGE_EPSILON = 0.01f;

    /**
     * Centimetres to metres, e.g. 0.7 cm gives 0.007 m.
     */
    public static float Centimeter(float cm) {
        return cm / 100f;
    }

    /**
     * True when the arrays differ in length or any value moved by more than CHANGE_EPSILON.
     */
    public static boolean checkDataChanged(float[] last, float[] current) {
        if (last == null || current == null || last.length != current.length) {
            return true;
        }
        for (int i = 0; i < last.length; i++) {
            if (Math.abs(last[i] - current[i]) > CHANGE_EPSILON) {
                return true;
            }
        }
        return false;
    }

    public static void checkGLError(String op) {
        BrisatoShaderUtil.checkGLError(op);
    }

    public static int loadGLShader(int type, String code) {
        return BrisatoShaderUtil.loadShader(type, code);
    }

    /**
     * Creates an external OES texture (camera preview, SurfaceTexture) and returns its id.
     */
    public static int createOESTextureID() {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return texture[0];
    }

    /**
     * Creates a 2D texture from the bitmap and returns its id; recycle frees the bitmap after.
     */
    public static int initTexture(Bitmap bitmap, boolean recycle) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        if (recycle) {
            bitmap.recycle();
        }
        return texture[0];
    }

    /**
     * Gaze dot: a filled circle of colour (r, g, b), each 0..1, on a transparent bitmap.
     */
    public static Bitmap getGazeBmp(float r, float g, float b) {
        Bitmap bitmap = Bitmap.createBitmap(GAZE_SIZE, GAZE_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(r, g, b));
        new Canvas(bitmap).drawCircle(GAZE_SIZE / 2f, GAZE_SIZE / 2f, GAZE_SIZE / 2f - 1, paint);
        return bitmap;
    }

    /**
     * Writes the bitmap as PNG, creating the folder; false when it cannot be written.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        File dir = file.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            NVRLog.e("saveBitmap " + path + " failed: " + e);
            return false;
        }
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * GL_VERSION string to {major, minor, release}, e.g. "OpenGL ES 3.2 V@415.0" gives {3, 2, 0}.
     */
    public static int[] parseGLVersion(String version) {
        int[] result = new int[3];
        if (version == null) {
            return result;
        }
        Matcher m = Pattern.compile("(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(version);
        if (m.find()) {
            for (int i = 0; i < 3; i++) {
                if (m.group(i + 1) != null) {
                    result[i] = Integer.parseInt(m.group(i + 1));
                }
            }
        }
        return result;
    }

    public static void printArray(String name, float[] values) {
        NVRLog.d(name + " : " + Arrays.toString(values));
    }

    /** Unity plugin (007) names for AppCheckHelper's category, token and environment checks. */
    public static boolean isValidCategory(Context context) {
        return AppCheckHelper.hasNvrCategory(context);
    }

    public static void setNVRState(android.app.Activity activity) {
        AppCheckHelper.setupActivity(activity);
    }

    public static boolean getNVRState(Context context) {
        return AppCheckHelper.checkEnv(context);
    }

    /**
     * Brisato OS: the ROM's VR system service is there and reports its OS version code.
     */
    public static boolean isBrisatoOS(Context context) {
        IBrisatoVRManager mgr = context == null ? null : (IBrisatoVRManager) context.getSystemService(BrisatoVR.VR_SERVICE_NAME);
        return mgr != null && mgr.getNVROSVersionCode() > 0;
    }
}
