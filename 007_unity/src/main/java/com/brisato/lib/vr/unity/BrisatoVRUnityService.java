/*
 * Bridges BrisatoVRManager to a Unity scene. onStart stores the context, sets inited, computes
 * meters per pixel from the display and checks the manifest category. It then starts the manager
 * with a client whose callbacks become UnitySendMessage calls to the object named UNITY_VR_OBJ.
 * onStop stops the manager using the context and client stored by onStart. setSystemVRMode
 * broadcasts a VR mode switch through the current Unity activity.
 */
package com.brisato.lib.vr.unity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;

import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVRClient;
import com.brisato.lib.vr.BrisatoVRManager;
import com.brisato.vrconfig.NVRConfig;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

public class BrisatoVRUnityService {
    public static String UNITY_VR_OBJ = "brisato_vr_obj";

    /**
     * Set by initMetersPerPixel, and left at 0 when the context is not an Activity; in that case
     * the screen size fallback in onVRConfigLoaded also becomes 0.
     */
    static float xMetersPerPixel;
    static float yMetersPerPixel;

    public static boolean inited = false;

    private static Context unityContext = null;

    private static final BrisatoVRManager manager = new BrisatoVRManager();

    /**
     * Callbacks from BrisatoVRManager, each passed to the Unity object UNITY_VR_OBJ by method name.
     */
    private static BrisatoVRClient client = new BrisatoVRClient() {

        @Override
        public void onVRConfigLoaded(NVRConfig cfg) {
            if (cfg == null)
                return;
            // Sends twelve space-separated floats in a fixed order. Locale.US keeps the decimal
            // separator a dot for the Unity parser. When a config size is not positive, the pixel
            // count times meters per pixel is used instead: for example, 1080 px at 0.0254/480 m
            // gives about 0.05715 m.
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRConfigChanged",
                    String.format(Locale.US,
                            "%f %f %f %f %f %f %f %f %f %f %f %f",
                            cfg.getInter_lens_distance(),
                            cfg.getVertical_distance_to_lens_center(),
                            cfg.getDistortion_coef_k1(),
                            cfg.getDistortion_coef_k2(),
                            cfg.getScreen_to_lens_distance(),
                            cfg.getBorder_size_meters(),
                            cfg.getScreen_size_x() > 0 ? cfg.getScreen_size_x() : cfg.getScreen_width() * xMetersPerPixel,
                            cfg.getScreen_size_y() > 0 ? cfg.getScreen_size_y() : cfg.getScreen_height() * yMetersPerPixel,
                            cfg.getLeft_eye_fov_left(), cfg.getLeft_eye_fov_right(),
                            cfg.getLeft_eye_fov_top(), cfg.getLeft_eye_fov_bottom()
                    ));
        }

        @Override
        public void onResetHeadTracker() {
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRReset", "");
        }

        @Override
        public void onFPSEnable(boolean isEnable) {
            UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRfpsCollect",
                    String.format("%d", isEnable ? 1 : 0));
        }

        @Override
        public String getClientPackageName() {
            return unityContext != null ? unityContext.getPackageName() : "";
        }
    };

    public static void onStart(Context context) {
        unityContext = context;
        // inited is set before the category check, so it stays true even when that check throws.
        inited = true;
        // Computed before manager.onStart, so configs delivered to the client afterwards can use
        // the values.
        initMetersPerPixel();
        if (!NVRUtils.isValidCategory(context)) {
            throw new IllegalArgumentException(
                    "\nTHE CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR"
                            + " is not declared as category in activity tag."
                            + " Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (context instanceof Activity) {
            NVRUtils.setNVRState((Activity) context);
        }

        manager.onStart(context, client);

        UnityPlayer.UnitySendMessage(UNITY_VR_OBJ, "onNVRStateChanged",
                String.format("%d", NVRUtils.getNVRState(context) ? 1 : 0));
    }

    public static void onStop() {
        manager.onStop(unityContext, client);
    }

    static void initMetersPerPixel() {
        // The real display metrics are only reachable through an Activity
        if (unityContext == null || !(unityContext instanceof Activity)) {
            return;
        }

        Activity ac = (Activity) unityContext;
        Display display = ac.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        try {
            // getRealMetrics is absent on older Android versions, so the NoSuchMethodError falls
            // back to getMetrics.
            display.getRealMetrics(metrics);
        } catch (NoSuchMethodError ex) {
            display.getMetrics(metrics);
        }
        float xdpi = metrics.xdpi;
        float ydpi = metrics.ydpi;
        // 0.0254 meters per inch divided by dots per inch gives meters per pixel; 480 dpi gives
        // about 5.29e-5 m.
        xMetersPerPixel = 0.0254f / xdpi;
        yMetersPerPixel = 0.0254f / ydpi;
    }

    public static void setSystemVRMode(int vrModeFlag) {
        Log.d("ccc", "setSystemVRMode : " + vrModeFlag);
        final String NVR_VR_MODE_ACTION = "com.brisato.vr.sdk.action.switchvr";
        Intent intent = new Intent(NVR_VR_MODE_ACTION);
        // The extra is true only for flag 1; any other value sends false.
        intent.putExtra("vr_mode", vrModeFlag == 1);
        // With no current Unity activity, the intent is built but never broadcast.
        if (UnityPlayer.currentActivity == null) {
            Log.e("ccc", "setSystemVRMode Error : " + "UnityPlayer.currentActivity is null !!!");
            return;
        }else{
            UnityPlayer.currentActivity.sendBroadcast(intent);
        }

    }

    public static void log(String msg) {
        Log.d("ccc", "BrisatoVRUnityService.log->" + msg);
    }
}
