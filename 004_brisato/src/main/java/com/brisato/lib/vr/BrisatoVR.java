package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.Image;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;

import com.brisato.lib.vr.listener.NVRVrListener;
import com.brisato.lib.vr.sensor.AndroidExtSensor;
import com.brisato.lib.vr.sensor.DlodloSensor;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;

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

    public static final void destroyBrisatoVRService() {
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
            Log.e(NVRLog.LOG_TAG,"invalid param on set system vr mode");
            return;
        }
        IBrisatoVRManager vrMgr =  (IBrisatoVRManager) context.getSystemService("nibiruvr");
        if (vrMgr != null) {
            vrMgr.reportApplicationInVR(context.getPackageName(), mode == 0);
        } else {
            Log.e(NVRLog.LOG_TAG,"cannot get system service");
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

    /** Where the phone's sensors or the Dlodlo data provider feed the head pose. */
    public enum SensorType {
        ANDROID, DLODLO
    }

    /** Screen size in pixels, set by the GL service from the activity's display. */
    public static int SCREEN_WIDTH = 0;
    public static int SCREEN_HEIGHT = 0;
    /** Draws the marker camera's preview behind each eye (a debug switch). */
    public static boolean DEBUG_CAMERA_PREVIEW = false;
    public static boolean DEBUG_CAMERA_PREVIEW_VIEWPORT_ADAPTIVED = false;
    /** Id of the GL (VR) thread, from setVrThread. */
    public static int JID = -1;
    /** This build's pay mode; every mode but 0 (free) has its verify status applied. */
    private static final int SDK_PAY_MODE = 1;
    private static final String SDK_CONFIG_ASSET = "BrisatoSDKConfig";
    private static final String SDK_KEY_ASSET = "BrisatoSDKKey";
    private static final String ENCRYPTION_ASSET = "apkpass.txt";

    /** Name of the vendor ROM's VR system service. */
    public static final String VR_SERVICE_NAME = "nibiruvr";

    private static Context sContext;
    private static Bundle sMetaData;
    private static NVRSensor sNVRSensor;

    public static void logDebug(String msg) {
        NVRLog.d(msg);
    }

    public static void logError(String msg) {
        NVRLog.e(msg);
    }

    public static void logVerbose(String msg) {
        NVRLog.v(msg);
    }

    /** Version of the native core, as the service read it (-1 before). */
    public static int getSdkVersion() {
        return BrisatoVRApi.NVR_SDK_VERSION;
    }

    public static BrisatoVRService getUsingBrisatoVRServiceGL() {
        return sService;
    }

    /**
     * Drops flags left by an earlier launch before an activity sets up the SDK again.
     */
    public static void clearBeforeInit() {
        AppCheckHelper.isBrisatoSystem = false;
        AppCheckHelper.useCardboardSdk = false;
        AppCheckHelper.trackerType = TRACKER.ORIGIN;
    }

    /**
     * Keeps the application context for the helpers below and reads the system's SDK level and
     * tracker: level "1" runs the Cardboard service, tracker "1" the NVR tracker.
     */
    public static void initSdk(Context context) {
        initMetaData(context);
        IBrisatoVRManager vrMgr = getVRManager();
        if (vrMgr != null) {
            AppCheckHelper.useCardboardSdk = "1".equals(vrMgr.getParameters("nvr.sdk.level"));
            AppCheckHelper.trackerType = "1".equals(vrMgr.getParameters("current_nvr_sensor_tracker")) ? TRACKER.NVR : TRACKER.ORIGIN;
        }
    }

    public static void initMetaData(Context context) {
        if (context == null) {
            return;
        }
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            sMetaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            logError("initMetaData failed, " + e.getLocalizedMessage());
        }
    }

    /** The application's meta-data value as text, or null. */
    public static String getMetaData(Context context, String key) {
        if (sMetaData == null || sContext == null) {
            initMetaData(context);
        }
        Object value = sMetaData == null ? null : sMetaData.get(key);
        return value == null ? null : String.valueOf(value);
    }

    public static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return (String) properties.getMethod("get", String.class, String.class).invoke(null, key, defaultValue);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    private static IBrisatoVRManager getVRManager() {
        return sContext == null ? null : (IBrisatoVRManager) sContext.getSystemService(VR_SERVICE_NAME);
    }

    /** A parameter of the system's VR service, or null off its OS. */
    public static String getSystemParameters(String key) {
        IBrisatoVRManager vrMgr = getVRManager();
        return vrMgr == null ? null : vrMgr.getParameters(key);
    }

    public static String getSystemPlatform() {
        return getSystemParameters("platform");
    }

    /**
     * Reads "key=value" lines of a file; a path without a leading slash is taken from the root.
     * A missing file gives an empty map.
     */
    public static HashMap<String, String> readConfigData(String path) {
        HashMap<String, String> map = new HashMap<String, String>();
        File file = new File(path.startsWith("/") ? path : "/" + path);
        if (!file.exists()) {
            return map;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    map.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (Exception e) {
            logError("readConfigData failed, " + e.getLocalizedMessage());
        }
        return map;
    }

    /** The sensor source: the Dlodlo data provider when it is installed, else the phone's sensors. */
    public static NVRSensor getBrisatoSensor(Context context) {
        if (sNVRSensor == null) {
            Intent intent = new Intent("com.dlodlo.dataprovider.IService").setPackage("com.dlodlo.dataprovider");
            if (!context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
                sNVRSensor = new DlodloSensor(SensorType.DLODLO);
            } else {
                sNVRSensor = new AndroidExtSensor(context, SensorType.ANDROID);
            }
        }
        return sNVRSensor;
    }

    public static boolean isNVRSensorInited() {
        return sNVRSensor != null;
    }

    public static void destroyNVRSensor() {
        if (sNVRSensor != null) {
            sNVRSensor.destroy();
            sNVRSensor = null;
        }
    }

    /** Tells the system which activity is in VR, with the SDK's VR listener service. */
    public static void setVrMode(Activity activity, boolean enabled) {
        try {
            activity.setVrModeEnabled(enabled, new ComponentName(activity, NVRVrListener.class));
        } catch (Exception e) {
            logDebug("setVrMode " + enabled + " failed, " + e.getLocalizedMessage());
        }
    }

    /** Adds the SDK's VR listener service to the system's enabled VR listeners once. */
    public static void enableVrSetting(Activity activity) {
        try {
            String key = "enabled_vr_listeners";
            ComponentName serviceName = new ComponentName(activity, NVRVrListener.class);
            String oldService = Settings.Secure.getString(activity.getContentResolver(), key);
            if (oldService == null || !oldService.contains(serviceName.flattenToShortString())) {
                Settings.Secure.putString(activity.getContentResolver(), key,
                        (oldService == null ? "" : oldService + ":") + serviceName.flattenToString());
            }
        } catch (Exception e) {
            logDebug("enableVrSetting fail!" + e.getLocalizedMessage());
        }
    }

    public static void setVrThread(int tid) {
        JID = tid;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static boolean isPluginMarkerDeclared() {
        return BrisatoPluginManager.getInstance().isDeclaredPluginId(BrisatoPluginManager.getInstance().getMarkerPluginId());
    }

    public static boolean isPlugin6DOFDeclared() {
        return BrisatoPluginManager.getInstance().isDeclaredPluginId(BrisatoPluginManager.getInstance().getSixDofPluginId());
    }

    /** True when the system runs off-axis distortion (which rules out DTR for Unity) and the marker plugin is declared. */
    public static boolean isOffAxisAndMarkerForUnity() {
        return "1".equals(getSystemProperty("nvr.ar.offaxis.distortion", "0")) && isPluginMarkerDeclared();
    }

    public static AssetManager getAssetManager() {
        return sContext == null ? null : sContext.getAssets();
    }

    private static String readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            byte[] buffer = new byte[in.available()];
            int read = in.read(buffer);
            return new String(buffer, 0, Math.max(read, 0)).trim();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSDKConfigExists() {
        if (sContext == null) {
            return false;
        }
        try (InputStream in = sContext.getAssets().open(SDK_CONFIG_ASSET)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSDKConfig() {
        return sContext == null ? null : readAsset(sContext, SDK_CONFIG_ASSET);
    }

    /** The SDK key the app ships in its assets, checked against meta-data BRISATO_SDK_KEY. */
    public static String getBrisatoSDKKeyContent(Context context) {
        return readAsset(context, SDK_KEY_ASSET);
    }

    /** The device pass of an encrypted app (asset apkpass.txt). */
    public static String getEncryptionContent(Context context) {
        return readAsset(context, ENCRYPTION_ASSET);
    }

    public static int getSDKPayMode() {
        return SDK_PAY_MODE;
    }

    /** No internal channel is known to this build, so the SDK key check always applies. */
    public static boolean isInternalChannel(Context context) {
        return false;
    }

    public static void savaDataForKey(String key, String value) {
        if (sContext != null) {
            sContext.getSharedPreferences("brisato_sdk", Context.MODE_PRIVATE).edit().putString(key, value).apply();
        }
    }

    /**
     * Left as it is on purpose: its input is data that the key store hides, and no decoder for
     * it is written here. Each entry is the unchanged input.
     */
    public static String[] parseBrisatoData(String data) {
        return new String[]{data, data, data, data, data};
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** MAC of the first network interface that has one, wlan0 first; null when none. */
    public static String getMachineHardwareAddress() {
        try {
            String found = null;
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                if ("wlan0".equals(ni.getName())) {
                    return sb.toString();
                }
                if (found == null) {
                    found = sb.toString();
                }
            }
            return found;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isAccessWifiStateAuthorized(Context context) {
        return context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /** A 3x3 rotation as the upper-left of a 4x4 matrix, in the same element order. */
    public static float[] mat3X3ToMat4X4(float[] mat3) {
        float[] mat4 = new float[16];
        for (int c = 0; c < 3; c++) {
            for (int r = 0; r < 3; r++) {
                mat4[c * 4 + r] = mat3[c * 3 + r];
            }
        }
        mat4[15] = 1;
        return mat4;
    }

    public static void getEulerAnglesFromMatrix(float[] eulerAngle, float[] linear) {
        new HeadInfo().getEulerAnglesFromMatrix(eulerAngle, linear);
    }

    /** NV21 (YUV420SP) to ARGB_8888 pixels, BT.601. */
    public static void convertYUV420SPToARGB8888(byte[] yuv420sp, int width, int height, int[] rgb) {
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
            for (int i = 0; i < width; i++, yp++) {
                int y = Math.max((0xff & yuv420sp[yp]) - 16, 0);
                if ((i & 1) == 0) {
                    v = (0xff & yuv420sp[uvp++]) - 128;
                    u = (0xff & yuv420sp[uvp++]) - 128;
                }
                int y1192 = 1192 * y;
                int r = Math.min(Math.max(y1192 + 1634 * v, 0), 262143);
                int g = Math.min(Math.max(y1192 - 833 * v - 400 * u, 0), 262143);
                int b = Math.min(Math.max(y1192 + 2066 * u, 0), 262143);
                rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
    }

    /** A YUV_420_888 image as NV21: the Y plane, then V and U interleaved. */
    public static byte[] YUV420toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer yBuffer = planes[0].getBuffer();
        int rowStride = planes[0].getRowStride();
        int pos = 0;
        for (int row = 0; row < height; row++) {
            yBuffer.position(row * rowStride);
            yBuffer.get(nv21, pos, width);
            pos += width;
        }
        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int col = 0; col < width / 2; col++) {
                int index = row * uvRowStride + col * uvPixelStride;
                nv21[pos++] = vBuffer.get(index);
                nv21[pos++] = uBuffer.get(index);
            }
        }
        return nv21;
    }
}
