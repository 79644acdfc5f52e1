/*
 * Hosts the Unity player for an XR headset and bridges platform services to Unity scripts.
 * onCreate finds the Unity SurfaceView, starts the VR service and reports surface state to it.
 * onResume and onPause acquire and release the gesture, voice, 6DOF and marker services and a
 * broadcast receiver in the same order. Most service callbacks become a string "code_payload" that
 * notifyUnityMsg sends to the onHandleAndroidMsg method of a Unity object, but only while the
 * static activityCreated flag is set. Key presses and recognised voice phrases also change music
 * volume and screen brightness directly, and an event listener requests missing runtime
 * permissions.
 */
package com.brisato.lib.xr.unity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoBaseVerifyService;
import com.brisato.service.BrisatoGestureService;
import com.brisato.service.BrisatoMarkerService;
import com.brisato.service.BrisatoOSService;
import com.brisato.service.BrisatoService;
import com.brisato.service.BrisatoVoiceService;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;

import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.HoverEvent;

/**
 * Implements the listener interfaces itself, so this one instance is handed to the verify plugin
 * in onCreate and to several services in onResume; the matching release calls sit in onPause and
 * onDestroy.
 */
public class BrisatoXRUnityActivity extends UnityPlayerActivity
        implements BrisatoBaseVerifyService.IServiceErrorListener,
        BrisatoVoiceService.IBrisatoVoiceListener,
        BrisatoGestureService.IBrisatoGestureListener,
        NVRVerifyListener, Brisato6DOFService.IBrisato6DOFListener,
        BrisatoMarkerService.IBrisatoMarkerListener {

    /**
     * Name of the Unity GameObject that receives notifyUnityMsg and most key messages. onCreate
     * replaces it with the BRISATO_UNITY_VIEWER_NAME meta-data value when that value is present,
     * and because the field is static the replacement persists for later activity instances.
     */
    public static String UNITY_VIEWER_MAIN_NAME = "NxrViewerMain";
    private final static String TAG = "ccc";
    public static String VERSION_2 = "1.3.4.20200318";
    /**
     * Gate checked by notifyUnityMsg. It is set true in onCreate and false in onDestroy, and it is
     * static, so a message sent after onDestroy is dropped.
     */
    public static boolean activityCreated = false;
    /**
     * Key passed to brisatoVRService.setIntKeyValue. The surface callbacks send
     * NVR_STATE_SURFACE_CREATED under it, and NVR_STATE_SURFACE_CHANGED is the key for the width
     * and height pair.
     */
    public final static int NVR_STATE_CHANGED = 13;
    public final static int NVR_STATE_SURFACE_CREATED = 14;
    public final static int NVR_STATE_SURFACE_CHANGED = 15;
    /**
     * First SurfaceView found under the Unity player view in onCreate. It is null when the
     * hierarchy holds none, and in that case no surface callbacks are attached.
     */
    SurfaceView unitySurfaceView;

    /**
     * Depth-first search that returns the first SurfaceView in child order, checking the view
     * itself before its children. Null input, a leaf view that is not a SurfaceView, and a group
     * with no match all yield null.
     */
    private SurfaceView findSurfaceView(View vg) {
        if (vg == null) {
            return null;
        }
        if (vg instanceof SurfaceView) {
            return (SurfaceView) vg;
        } else if (vg instanceof ViewGroup) {
            int childrenCount = ((ViewGroup) vg).getChildCount();
            for (int i = 0; i < childrenCount; ++i) {
                SurfaceView result = findSurfaceView(((ViewGroup) vg).getChildAt(i));
                if (result != null) {
                    return result;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Sends the code with a null payload, which string concatenation turns into "null", so Unity
     * receives for example "1000_null".
     */
    private void notifyUnityMsg(int what) {
        notifyUnityMsg(what, null);
    }

    /**
     * Posts "what_str" to the onHandleAndroidMsg method of the viewer object; for example, code
     * 1001 with "5" becomes "1001_5". Messages are silently dropped before onCreate sets
     * activityCreated and after onDestroy clears it.
     */
    public void notifyUnityMsg(int what, String str) {
        if (!activityCreated) {
            return;
        }
        UnityPlayer.UnitySendMessage(UNITY_VIEWER_MAIN_NAME, "onHandleAndroidMsg", what + "_" + str);
    }

    /**
     * Channel code from the OS service, or "" when that service is missing. A value starting with
     * "MR" routes brightness voice commands to the VR manager instead of the system setting.
     */
    private String channelCode = null;
    private BrisatoVRService brisatoVRService;

    /**
     * Codes placed before the first underscore of each payload sent by notifyUnityMsg, so Unity
     * can tell which callback produced it; changing a value changes what the Unity side receives.
     */
    public static final int MSG_verifySucc = 1000;
    public static final int MSG_verifyFailed = 1001;
    public static final int MSG_onKeyStoreException = 1002;
    public static final int MSG_onGestureEvent = 1003;
    public static final int MSG_onVoiceBegin = 1004;
    public static final int MSG_onVoiceEnd = 1005;
    public static final int MSG_onVoiceFinishResult = 1006;
    public static final int MSG_onVoiceFinishError = 1007;
    public static final int MSG_onVoiceVolume = 1008;
    public static final int MSG_onServiceReady = 1009;
    public static final int MSG_onHeadPosition = 1010;
    public static final int MSG_onMarkerLoadStatus = 1011;
    public static final int MSG_onVoiceCancel = 1012;

    public static final int MSG_onServerApiReady = 1013;
    public static final int MSG_onSysSleepApiReady = 1014;

    public static final int MSG_onInteractionKeyEvent = 1015;
    public static final int MSG_onInteractionTouchEvent = 1016;
    public static final int MSG_onInteractionDeviceConnectEvent = 1017;
    public static final int MSG_onGestureHoverEvent = 1018;

    /**
     * Static reference to the current activity. It is set in onCreate and cleared in onDestroy
     * only if it still points at this instance.
     */
    public static Activity instance;
    private AudioManager audioManager;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Must run before initBrisatoVRServiceForUnity below.
        BrisatoVR.clearBeforeInit();
        String brisatoViewerName = BrisatoVR.getMetaData(this, "BRISATO_UNITY_VIEWER_NAME");
        if (brisatoViewerName != null) {
            UNITY_VIEWER_MAIN_NAME = brisatoViewerName;
        }

        // Set before the top-view check below, so notifications are enabled even when that check
        // makes onCreate return early.
        activityCreated = true;

        instance = this;
        ViewGroup topViewGroup = (ViewGroup) getWindow().getDecorView();
        // The decor view's first child is taken as the Unity player view, and the SurfaceView is
        // searched for beneath it.
        ViewGroup unity_player_view = (ViewGroup) topViewGroup.getChildAt(0);
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        // When the view is missing, onCreate stops here. The VR service, surface callbacks, verify
        // and event listeners and system API listeners are then never set up, and brisatoVRService
        // stays null.
        if (unity_player_view == null) {
            Log.e(TAG, "Error: Could not find top view.");
            return;
        }

        unitySurfaceView = findSurfaceView(unity_player_view);

        BrisatoVR.initBrisatoVRServiceForUnity(this);
        brisatoVRService = BrisatoVR.getBrisatoVRService(this);
        // Seeds the state key before any surface callback can update it, since the callback is
        // attached only further down.
        brisatoVRService.setIntKeyValue(NVR_STATE_CHANGED, 4);

        mBrisatoOService = (BrisatoOSService) BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, this);
        channelCode = mBrisatoOService == null ? "" : mBrisatoOService.getChannelCode();

        // HMD_TYPE meta-data equal to "VR" suppresses the surface state reports below; any other
        // value, or no value, lets them through.
        final String type = BrisatoVR.getMetaData(this, "HMD_TYPE");
        final boolean isHmdVR = "VR".equals(type);

        if (unitySurfaceView != null) {
            // Follows the surface lifecycle. Created and changed events are reported to the VR
            // service only for non-VR headsets, while the video capture singleton is always given
            // the new size and is destroyed together with the surface.
            unitySurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
                @Override
                public void surfaceCreated(SurfaceHolder surfaceHolder) {
                    Log.d(TAG, "unity-surfaceview-surfaceCreated");
                    if (brisatoVRService != null && !isHmdVR) {
                        brisatoVRService.setIntKeyValue(NVR_STATE_CHANGED, NVR_STATE_SURFACE_CREATED);
                    }
                }

                @Override
                public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
                    Log.d(TAG, "unity-surfaceview-surfaceChanged." + format + "," + width + "," + height);
                    BrisatoVideoCapture.getInstance().onSurfaceChanged(null, width, height);
                    if (brisatoVRService != null && !isHmdVR) {
                        brisatoVRService.setIntArrayKeyValue(NVR_STATE_SURFACE_CHANGED, new int[]{width, height});
                    }
                }

                @Override
                public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                    Log.d(TAG, "unity-surfaceview-surfaceDestroyed");
                    BrisatoVideoCapture.getInstance().destroy();
                }
            });
        }

        // Only the VR9 platform gets the VR listener written into secure settings.
        if (brisatoVRService.getPlatform().isPlatformVR9()) {
            enableVrSetting();
        }

        BrisatoPluginManager.getInstance().registerVerifyListener(this);
        BrisatoEventManager.getInstance().registerEventListener(listener);
        registerSysApi();
        Log.d(TAG, "Loading BrisatoXRUnityLib , Version is " + VERSION_2 + " !" + "," + channelCode);
    }


    /**
     * Adds the NVRVrListener component to the colon-separated enabled_vr_listeners secure setting
     * unless it already appears there. For example, an existing "a/b" becomes "a/b:" followed by
     * the flattened component name, and a null setting is replaced by the name alone. Writing
     * secure settings needs a privileged permission, so the SecurityException or any other
     * exception is caught and logged, and the setting is left unchanged.
     */
    private void enableVrSetting() {
        try {
            String VRITA = "enabled_vr_listeners";
            ComponentName serviceName = new ComponentName(getPackageName(),
                    "com.brisato.lib.vr.listener.NVRVrListener");
            String oldService = Settings.Secure.getString(getContentResolver(),
                    VRITA);
            if (oldService == null || !oldService.contains(serviceName.flattenToShortString())) {
                Settings.Secure.putString(getContentResolver(), VRITA, (oldService == null ? "" : oldService
                        + ":") + serviceName.flattenToString());
                Log.d(TAG, "0.Settings.Secure.putString:" + VRITA + "," + oldService + ":" + serviceName.flattenToString());
            } else {
                Log.d(TAG, "1.Settings.Secure.putString:" + oldService);
            }
        } catch (Exception e) {
            Log.d(TAG, "enableVrSetting fail!" + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onVerifySuccess() {
        notifyUnityMsg(MSG_verifySucc);
    }

    @Override
    public void onVerifyFailed(int value) {
        notifyUnityMsg(MSG_verifyFailed, String.valueOf(value));
    }

    private BrisatoVoiceService mVoiceService;
    private BrisatoGestureService mGestureService;
    private Brisato6DOFService m6DOFService;
    private com.brisato.service.BrisatoOSService mBrisatoOService;

    /**
     * Fetches the voice service on each resume. It wires this activity as error and voice
     * listener, sets the voice PID and starts the service with onResume. A null service is only
     * logged; destroyVoiceService undoes the listener and pauses the service.
     */
    void initVoiceService() {
        int pid = 1536;
        mVoiceService = (BrisatoVoiceService) BrisatoService.getBrisatoService(BrisatoService.TYPE.VOICE, this);
        if (mVoiceService != null) {
            mVoiceService.setServiceErrorListener(this);
            mVoiceService.registerBrisatoVoiceListener(this);
            mVoiceService.setVoicePID(pid);
            mVoiceService.onResume();
        } else {
            Log.e(TAG, "voice: getBrisatoVoiceService");
        }
    }

    /**
     * Same pattern as initVoiceService for the gesture service, without a PID. A null service is
     * only logged, so no gesture or hover callbacks arrive.
     */
    void initGestureService() {
        mGestureService = (BrisatoGestureService) BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, this);
        if (mGestureService != null) {
            mGestureService.setServiceErrorListener(this);
            mGestureService.registerBrisatoGestureListener(this);
            mGestureService.onResume();
        } else {
            Log.e(TAG, "voice: getBrisatoGestureService");
        }
    }

    /**
     * Nulls the field after pausing, so a second call without a resume in between does nothing and
     * the next initVoiceService fetches a fresh instance.
     */
    void destroyVoiceService() {
        if (mVoiceService != null) {
            mVoiceService.unregisterBrisatoVoiceListener(this);
            mVoiceService.onPause();
            mVoiceService = null;
        }
    }

    void destroyGestureService() {
        if (mGestureService != null) {
            mGestureService.unregisterBrisatoGestureListener(this);
            mGestureService.onPause();
            mGestureService = null;
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyDown : " + keyCode + ",event" + event.toString());
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The Unity target and method name depend on whether BrisatoVRUnityService is inited;
            // the two method names differ in case and must match the Unity side exactly.
            if (BrisatoVRUnityService.inited) {
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnUp", "");
            } else {
                UnityPlayer.UnitySendMessage(UNITY_VIEWER_MAIN_NAME, "OnVolumnUp", "");
            }
            // Flags 0 show no system volume panel; BrisatoRemindBox displays the new level instead.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
            BrisatoRemindBox.createVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            // Returning true marks the key as handled, so super.onKeyDown is skipped for volume
            // keys.
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (BrisatoVRUnityService.inited) {
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnDown", "");
            } else {
                UnityPlayer.UnitySendMessage(UNITY_VIEWER_MAIN_NAME, "OnVolumnDown", "");
            }
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            BrisatoRemindBox.createVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_POWER) {
            Log.d(TAG, "www--------------onKeyDown : " + keyCode + ",event");
            BrisatoRemindBox.createCloseBox();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            UnityPlayer.UnitySendMessage(UNITY_VIEWER_MAIN_NAME, "OnKeyDown", String.valueOf(keyCode));
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d(TAG, "onKeyUp : " + keyCode + ",event : " + event.toString());

        if (keyCode == KeyEvent.KEYCODE_ALT_LEFT || keyCode == KeyEvent.KEYCODE_MEDIA_RECORD) {
            UnityPlayer.UnitySendMessage(UNITY_VIEWER_MAIN_NAME, "OnKeyUp", String.valueOf(keyCode));
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "<XR>onPause.s");
        Log.d(TAG, "<XR>onPause.s1");
        unregisterResetReceiver();

        // This local variable shadows the field, and its null check covers the case where no
        // service exists.
        BrisatoVRService brisatoVRService = BrisatoVR.getBrisatoVRService(this);
        if (brisatoVRService != null) {
            brisatoVRService.onPause();
        }

        destroyGestureService();
        destroyVoiceService();

        if (m6DOFService != null) {
            m6DOFService.unregisterBrisato6DOFListener(this);
            m6DOFService = null;
        }

        if (mMarkerService != null) {
            // The marker listeners are cleared by passing null to its setters, since that service
            // is wired through setters rather than register and unregister pairs.
            mMarkerService.setServiceErrorListener(null);
            mMarkerService.setBrisatoMarkerListener(null);
            mMarkerService = null;
        }
        Log.d(TAG, "<XR>onPause.s2");
        super.onPause();
        BrisatoVR.setVrMode(this, false);
        Log.d(TAG, "<XR>onPause.e");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "<XR>onResume");
        registerResetReceiver();

        BrisatoVRService brisatoVRService = BrisatoVR.getBrisatoVRService(this);
        if (brisatoVRService != null) {
            brisatoVRService.onResume();
        }
        initGestureService();
        initVoiceService();

        m6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, this);
        if (m6DOFService != null) {
            m6DOFService.setServiceErrorListener(this);
            m6DOFService.registerBrisato6DOFListener(this);
        } else {
            Log.e(TAG, "m6DOFService null");
        }

        mMarkerService = (BrisatoMarkerService)
                BrisatoService.getBrisatoService(BrisatoService.TYPE.MARKER, this);
        if (mMarkerService != null) {
            mMarkerService.setServiceErrorListener(this);
            mMarkerService.setBrisatoMarkerListener(this);
        } else {
            Log.e(TAG, "mMarkerService null");
        }

        super.onResume();
        BrisatoVR.setVrMode(this, true);
        Log.d(TAG, "<XR>onResume.e");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "<XR>onDestroy.s");
        unregisterSysApi();
        BrisatoEventManager.getInstance().unregisterEventListener(listener);
        BrisatoPluginManager.getInstance().unregisterVerifyListener(this);
        // This guard keeps the reference of a newer instance that was created before this one is
        // destroyed.
        if (instance == this) {
            instance = null;
        }
        activityCreated = false;
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.destroyNVRSensor();
        super.onDestroy();
        Log.d(TAG, "<XR>onDestroy.e");
    }

    @Override
    public void onKeyStoreException() {
        notifyUnityMsg(MSG_onKeyStoreException);
    }

    @Override
    public void onServerVerifyFailed() {
        Log.e(TAG, "onServerVerifyFailed");
    }

    @Override
    public boolean onGestureEvent(GestureEvent2 gestureEvent) {
        // The payload is the value from getGesture, sent as "1003_" followed by that value.
        notifyUnityMsg(MSG_onGestureEvent, String.valueOf(gestureEvent.getGesture()));
        return false;
    }

    @Override
    public void onVoiceBegin() {
        notifyUnityMsg(MSG_onVoiceBegin);
    }

    @Override
    public void onVoiceEnd() {
        notifyUnityMsg(MSG_onVoiceEnd);
    }

    @Override
    public boolean onVoiceFinishResult(String result) {
        if (result.equals("增大音量")) {
            volumnUp();
        } else if (result.equals("减小音量")) {
            volumnDown();
        } else if (result.equals("增大亮度")) {
            brightUp();
        } else if (result.equals("减小亮度")) {
            brightDown();
        }
        notifyUnityMsg(MSG_onVoiceFinishResult, result);
        return false;
    }

    @Override
    public void onVoiceFinishError(int errorType, String description) {
        // The payload joins type and text; for example, type 3 with "timeout" gives
        // "1007_3_timeout", so the description part may itself contain further underscores.
        notifyUnityMsg(MSG_onVoiceFinishError, errorType + "_" + description);
    }

    @Override
    public void onVoiceVolume(int value) {
        notifyUnityMsg(MSG_onVoiceVolume, String.valueOf(value));
    }

    @Override
    public void onServiceReady(BrisatoService.TYPE serviceType, boolean isSucceed) {
        // The service type is sent as its enum ordinal, so reordering BrisatoService.TYPE changes
        // the numbers Unity receives; e.g. ordinal 2 succeeding gives "2_1".
        notifyUnityMsg(MSG_onServiceReady, String.valueOf(serviceType.ordinal()) + "_" + (isSucceed ? 1 : 0));
        if (serviceType == BrisatoService.TYPE.GESTURE) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult->" + requestCode + "," + resultCode);
        // Results are handed to the OS service when it exists; otherwise they are only logged.
        if (mBrisatoOService != null) {
            mBrisatoOService.notifyActivityResult(requestCode, resultCode, data);
        }
    }

    void volumnUp() {
        runOnUiThread(new Runnable() {
            public void run() {
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                // Steps by 3 below 9 and by 2 from 9 up, capped at the stream maximum: with a
                // maximum of 15, 5 becomes 8, 9 becomes 11, 14 becomes 15.
                if (max < 9) {
                    max += 3;
                } else {
                    max += 2;
                }
                int streamMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max > streamMax) {
                    max = streamMax;
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            }
        });
    }

    /**
     * Mirror of volumnUp, applied to the current music volume held in max. It steps down by 3 at 9
     * or below and by 2 above 9, with a floor of 0, so 10 becomes 8, 9 becomes 6 and 2 becomes 0.
     * The change runs on the UI thread with no UI flags.
     */
    void volumnDown() {
        runOnUiThread(new Runnable() {
            public void run() {
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int max = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (max <= 9) {
                    max -= 3;
                } else {
                    max -= 2;
                }
                if (max < 0) {
                    max = 0;
                }
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
            }
        });
    }

    /**
     * For channel codes starting with "MR", the step is delegated to the VR manager as brightness
     * "up". Otherwise the system brightness, read as 0 when the setting is absent, rises by 42 and
     * is capped at MAX_BRIGHT, so 100 becomes 142 and 230 becomes 252.
     */
    void brightUp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((brisatoVRService != null) && (channelCode != null) && (channelCode.startsWith("MR"))) {
                    if (brisatoVRService.getBrisatoVRManager() == null) {
                        Log.e(TAG, "brisatoVRService.getBrisatoVRManager() == null");
                    } else {
                        brisatoVRService.getBrisatoVRManager().setParameters("brightness", "up");
                    }
                } else {
                    int brightness = 0;
                    try {
                        brightness = Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS);
                    } catch (Settings.SettingNotFoundException e) {
                    }
                    if ((brightness + 42) >= MAX_BRIGHT) {
                        brightness = MAX_BRIGHT;
                        setScreenBrightness(brightness);
                    } else {
                        brightness += 42;
                        setScreenBrightness(brightness);
                    }
                }
            }
        });
    }

    /**
     * Same routing as brightUp, but lowering by 42 with a floor of 0: 100 becomes 58 and 30
     * becomes 0.
     */
    void brightDown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if ((brisatoVRService != null) && (channelCode != null) && (channelCode.startsWith("MR"))) {
                    if (brisatoVRService.getBrisatoVRManager() == null) {
                        Log.e(TAG, "brisatoVRService.getBrisatoVRManager() == null");
                    } else {
                        brisatoVRService.getBrisatoVRManager().setParameters("brightness", "down");
                    }
                } else {
                    int brightness = 0;
                    try {
                        brightness = Settings.System.getInt(getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS);
                    } catch (Settings.SettingNotFoundException e) {
                    }
                    if ((brightness - 42) <= 0) {
                        brightness = 0;
                        setScreenBrightness(brightness);
                    } else {
                        brightness = brightness - 42;
                        setScreenBrightness(brightness);
                    }
                }
            }
        });
    }

    /**
     * Upper end of the brightness scale used by the voice steps. setScreenBrightness divides by it
     * to get the window fraction.
     */
    public static final int MAX_BRIGHT = 252;

    /**
     * Writes the value to the system brightness setting, which requires the write-settings
     * permission; a failure is printed and ignored. The window brightness is then set
     * independently to value / MAX_BRIGHT, so 126 gives 0.5, and the change applies to this window
     * even when the system write fails.
     */
    private void setScreenBrightness(int vaule) {
        try {
            android.provider.Settings.System.putInt(getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS, vaule);
        } catch (Exception e) {
            e.printStackTrace();
        }
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        float per = (float) vaule / (float) MAX_BRIGHT;
        lp.screenBrightness = per;
        getWindow().setAttributes(lp);
    }


    @Override
    public void onHeadPosition(float[] headPose) {
        // Negates the third component in place, which changes the caller's array, before sending
        // the array as Arrays.toString text: [0.1, 0.2, 0.3] goes out as "1010_[0.1, 0.2, -0.3]".
        headPose[2] = -1 * headPose[2];
        notifyUnityMsg(MSG_onHeadPosition, Arrays.toString(headPose));
    }

    /**
     * Receiver for the reset, low-battery and power actions. It is non-null exactly while
     * registered, and the register and unregister methods rely on that to avoid registering or
     * unregistering twice.
     */
    BrisatoReceiver mReceiver;
    static final String ACTION_TRACKER_RESET = "com.brisato.vr.sdk.action.reset";
    static final String ACTION_LOWBATTERY = "com.nvr.action.ACTION_LOWBATTERY";
    static final String ACTION_POWER = "com.nvr.action.ACTION_POWER";

    /**
     * Called from onResume; the null guard keeps repeated resumes from registering a second
     * instance.
     */
    private void registerResetReceiver() {
        if (mReceiver == null) {
            mReceiver = new BrisatoReceiver();
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_TRACKER_RESET);
            intentFilter.addAction(ACTION_LOWBATTERY);
            intentFilter.addAction(ACTION_POWER);
            registerReceiver(mReceiver, intentFilter);
        }
    }

    private void unregisterResetReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    private BrisatoMarkerService mMarkerService;

    /**
     * Marker start results reach Unity as code 1011, with status 1 for success, 2 for a library
     * error and 3 for a busy camera.
     */
    @Override
    public void onFailedCameraBusy() {
        notifyUnityMsg(MSG_onMarkerLoadStatus, "3");
    }

    @Override
    public void onFailedLibError() {
        notifyUnityMsg(MSG_onMarkerLoadStatus, "2");
    }

    @Override
    public void onStartSuccess() {
        notifyUnityMsg(MSG_onMarkerLoadStatus, "1");
    }

    @Override
    public void onVoiceCancel() {
        notifyUnityMsg(MSG_onVoiceCancel);
    }

    // OS service API readiness callbacks
    BrisatoOSService.IServerApiReadyListener iServerApiReadyListener = new BrisatoOSService.IServerApiReadyListener() {
        @Override
        public void onServerApiReady(boolean isReady) {
            // Readiness is sent as "1013_1" or "1013_0", and the sleep API listener below uses
            // code 1014 the same way.
            notifyUnityMsg(MSG_onServerApiReady, isReady ? "1" : "0");
        }
    };
    BrisatoOSService.ISysSleepApiReadyListener iSleepApiReadyListener = new BrisatoOSService.ISysSleepApiReadyListener() {
        @Override
        public void onSysSleepApiReady(boolean isReady) {
            notifyUnityMsg(MSG_onSysSleepApiReady, isReady ? "1" : "0");
        }
    };

    /**
     * Called once from onCreate and paired with unregisterSysApi in onDestroy. The same listener
     * instances are passed to both, so the removal matches the addition. Does nothing when the OS
     * service was unavailable.
     */
    void registerSysApi() {
        if (mBrisatoOService == null) {
            return;
        }
        mBrisatoOService.addServerApiReadyListener(iServerApiReadyListener);
        mBrisatoOService.addSysSleepApiReadyListener(iSleepApiReadyListener);
    }

    void unregisterSysApi() {
        if (mBrisatoOService == null) {
            return;
        }
        mBrisatoOService.removeServerApiReadyListener(iServerApiReadyListener);
        mBrisatoOService.removeSysSleepApiReadyListener(iSleepApiReadyListener);
    }

    @Override
    public boolean onHoverEvent(HoverEvent hoverEvent) {
        // The payload is device id, event time, level, x and y joined by underscores, for example
        // "1018_2_1200_1_0.5_0.3".
        notifyUnityMsg(MSG_onGestureHoverEvent,
                String.valueOf(hoverEvent.getDeviceId() + "_" + hoverEvent.getEventTime()
                        + "_" + hoverEvent.getLevel() + "_" + hoverEvent.getX() + "_" + hoverEvent.getY()));
        return false;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        BrisatoVR.logDebug("Unity.onRequestPermissionsResult:"+requestCode+","+Arrays.toString(permissions)+","+Arrays.toString(grantResults));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static int REQUEST_CODE = 100;
    /**
     * Event listener registered in onCreate for three event types. handleEvent acts only on e_rps;
     * the other two types match no case and are ignored.
     */
    BrisatoEventListener listener = new BrisatoEventListener() {
        String[] eventTypes = new String[]{
                "e_vd",
                "e_vp",
                "e_rps"
        };

        @Override
        public String[] receivedEventTypes() {
            return eventTypes;
        }

        @Override
        public void handleEvent(BrisatoEvent brisatoEvent) {
            String eventType = brisatoEvent.getEventType();
            switch (eventType) {
                case "e_rps":
                    // The event's object data carries the permission names as a String[] under the
                    // key "names".
                    final String[] names = (String[]) brisatoEvent.getObjDataMap().get("names");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Runtime permissions exist only from API 23, so earlier versions do
                            // nothing here. Each name is checked against this package and only
                            // ungranted ones are requested; for example, names [A, B] with A
                            // granted requests just [B]. When all are granted, no request is made.
                            if (Build.VERSION.SDK_INT >= 23) {
                                BrisatoVR.logDebug("Unity.requestPermissions.SDK."+Build.VERSION.SDK_INT);

                                int permissionLength = names.length;
                                ArrayList<String> newPermissionList = new ArrayList<String>();
                                for (int i = 0; i < permissionLength; i++) {
                                    int result = getPackageManager().checkPermission(names[i], getPackageName());
                                    if (result != PackageManager.PERMISSION_GRANTED) {
                                        newPermissionList.add(names[i]);
                                        BrisatoVR.logDebug("NEED GRANTE "+names[i]);
                                    }
                                }
                                if (!newPermissionList.isEmpty()) {
                                    String[] newPermissionArrays = newPermissionList.toArray(new String[newPermissionList.size()]);
                                    requestPermissions(newPermissionArrays, REQUEST_CODE);
                                }
                            }
                        }
                    });
                    break;
            }
        }
    };
}
