package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;

/**
 * BrisatoVR is facade of set of classes that provide VR interfaces.
 */
public class BrisatoVR {

    public static final int ENGINE_NONE       = -1;
    public static final int ENGINE_SDK        = 0;
    /// The application is native-based with no VR engine.
    public static final int ENGINE_NDK        = 1;
    /// The application is using the Cocos2dx engine.
    public static final int ENGINE_COCOS      = 2;
    /// The application is using the Unity engine.
    public static final int ENGINE_UNITY      = 3;
    public static final int ENGINE_UNREAL     = 4;
    /**
     * MODE_NVR is 0 because setAppVRMode reports the app as in VR only for mode 0. Any other
     * non-negative mode reports it as out of VR.
     */
    public static final int MODE_NVR          = 0;
    public static final int MODE_2D           = 1;
    public static final int NKEY_SYS_HANDLE   = 0;
    public static final int NKEY_APP_HANDLE   = 1;

    public static final int NVR_KEY_ENTER = KeyEvent.KEYCODE_DPAD_CENTER;
    public static final int NVR_KEY_LEFT  = KeyEvent.KEYCODE_DPAD_LEFT;
    public static final int NVR_KEY_RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;
    public static final int NVR_KEY_UP    = KeyEvent.KEYCODE_DPAD_UP;
    public static final int NVR_KEY_DOWN  = KeyEvent.KEYCODE_DPAD_DOWN;
    public static final int NVR_KEY_BACK  = KeyEvent.KEYCODE_BACK;
    public static final int NVR_KEY_NKEY  = 110;
    public static final int NVR_KEY_NONE  = -1;
    public static final int NVR_DISPLAY_QUALITY_DEFAULT = 0;
    public static final int NVR_DISPLAY_QUALITY_HIGH = 1;
    public static final int NVR_DISPLAY_QUALITY_LOW = 2;
    public static final int RENDER_MODE_DEMAND     = 0;
    public static final int RENDER_MODE_CONTINUOUS = 1;

    /**
     * One process-wide service is shared by all the static helpers below. While it is null, each
     * helper that reads it does nothing or returns "", false or -1.
     */
    private static BrisatoVRService sService = null;

    /**
     * 获取Cardboard服务
     */
    public static BrisatoVRService getBrisatoVRServiceForCardboard(Context context, GLSurfaceView surfaceView) {
        // A new Cardboard service is built on each call and never stored, so the static helpers
        // below never see it.
        return new BrisatoVRServiceCardboard(context, surfaceView);
    }

    /**
     * 获取服务
     */
    public static final BrisatoVRService getBrisatoVRService(Context context) {

        // The service is created once. Later calls return the first instance and ignore the
        // context they pass.
        if (sService == null) {
            sService = new BrisatoVRServiceGL(context, ENGINE_SDK);
        }
        return sService;
    }

    /**
     * 初始化服务
     */
    public static final BrisatoVRService getBrisatoVRService(GLSurfaceView hmdview, Activity activity) {

        if (sService == null) {
            sService = new BrisatoVRServiceGL(hmdview, activity, ENGINE_SDK);
        }
        return sService;
    }

    public static final String initBrisatoVRServiceForUnity(Activity activity){
        // Unlike getBrisatoVRService, this always replaces any existing service, passing the
        // activity in both positions.
        sService = new BrisatoVRServiceGL(activity, activity, ENGINE_UNITY);
        return sService.getResultStr();
    }

    public static final String initBrisatoVRServiceForUnreal(Activity activity){
        sService = new BrisatoVRServiceGL(activity, activity, ENGINE_UNREAL);
        return sService.getResultStr();
    }

    public static final void destoryBrisatoVRService() {
        // This only drops the static reference. Callers that still hold the old service keep using
        // it.
        sService = null;
    }

    public static final String getBrisatoVRConfigFull() {
        if (sService != null)
            return sService.getNVRConfigFullStr();
        return "";
    }

    // 用于UNIT接口
    public static final boolean gazeApiForUnity(int api, String paramstr) {

        if (sService == null)
            return false;

        // api codes are 0 show, 1 hide, 2 distance, 3 size and 4 color. Only code 0 returns a
        // service result; every other code returns false. A non-numeric paramstr throws
        // NumberFormatException.
        switch (api) {
            case 0:
                return sService.showGaze();
            case 1:
                sService.hideGaze();
                break;
            case 2:
                sService.setGazeDistance(Float.valueOf(paramstr));
                break;
            case 3:
                sService.setGazeSize(Integer.valueOf(paramstr));
                break;
            case 4:
                // Three underscore-separated floats are expected, e.g. "1.0_0.5_0" for r, g, b.
                // Fewer than three parts throws ArrayIndexOutOfBoundsException.
                String params[] = paramstr.split("_");
                sService.setGazeColor(Float.valueOf(params[0]), Float.valueOf(params[1]), Float.valueOf(params[2]));
                break;
        }
        return false;
    }

    // 用于UNIT接口
    public static final void setDisplayQualityForUnity(int quality) {

        if (sService == null)
            return;

        sService.setDisplayQuality(quality);

    }

    // 用于Game主动设置系统inVR模式
    public static final void setAppVRMode(Context context, int mode) {

        // Negative modes are rejected before the system service is queried.
        if (context == null || mode < 0) {
            Log.e(Logger.tag,"invalid param on set system vr mode");
            return;
        }
        IBrisatoVRManager vrMgr =  (IBrisatoVRManager) context.getSystemService("nibiruvr");
        if (vrMgr != null) {
            vrMgr.reportApplicationInVR(context.getPackageName(), mode == 0);
        } else {
            Log.e(Logger.tag,"cannot get system service");
        }
    }

    // 用于渠道号查询
    public static final String getChannelCode() {
        if (sService != null) {
            return sService.getChannel();
        }
        return "";
    }

    /**
     * 播放内部播放器的视频
     */
    public static final void showVideoPlayer(String videoName, int videoType, int videoModel, int videoDecode) {
        if (sService != null) {
            Intent intent = new Intent("com.brisato.videostart");
            intent.putExtra("PATH", videoName);
            intent.putExtra("TYPE_2DOR3D", videoType);
            intent.putExtra("TYPE_MODEL", videoModel);
            intent.putExtra("TYPE_DECODE", videoDecode);
            sService.getContext().startActivity(intent);
        }
    }

    /**
     * 隐藏内部播放器的视频
     */
    public static final void dismissVideoPlayer() {
        if (sService != null) {
            Intent intent = new Intent("com.brisato.videofinish");
            sService.getContext().sendBroadcast(intent);
        }
    }

    public static final int[] getVersionForUnity() {
        // Both stay -1 when there is no service or no platform, so the last two array entries read
        // -1.
        int ax = -1;
        int ag = -1;
        if (sService != null && sService.getPlatform() != null) {
            ax = sService.getPlatform().ax;
            ag = sService.getPlatform().ag;
        }
        return new int[]{BrisatoVRApi.NVR_SDK_VERSION, BrisatoVRApi.NVR_UNITY_JAR_VERSION, ax, ag};
    }

    public static final void setProjectionNearFarForUnity(float nearPlane, float farPlane) {
        if (sService != null) {
            sService.setProjectionNearFar(nearPlane, farPlane);
        }
    }
}
