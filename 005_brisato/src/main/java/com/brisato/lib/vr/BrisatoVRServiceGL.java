/*
 * Connects an Android app's GL view and activity to a native VR rendering service, held as a long
 * handle in mNativeService; most setters and getters here do nothing, or return a default, while
 * that handle is 0. Construction loads a native library, asks an optional system VR manager about
 * DTR and config, creates the handle, reads manifest metadata and runs key and token checks. The
 * GL view then gets either this class or the default factories as its EGL context and surface
 * factories. Each frame, preDraw copies the native head pose into a shared HeadInfo and two
 * internal eyes, and getRenderEyes orders those eyes for the app. Lifecycle calls write state
 * codes to native key 13 and manage receivers, and destory releases the handle and clears
 * listeners.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.Application;
import android.app.IBrisatoVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRInteractionManager;
import com.brisato.lib.vr.composer.BrisatoXRComposer;
import com.brisato.lib.vr.engine.FrameTicker;
import com.brisato.lib.vr.engine.VSyncListener;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.SixDofManager;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.verify.BrisatoDESUtil;
import com.brisato.lib.vr.verify.BrisatoKeyStore;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.verify.BrisatoRequestUtil;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoService;
import com.brisato.vrconfig.NVRConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Implements both GLSurfaceView EGL factory interfaces so that, in DTR mode, context and surface
 * creation go through native code instead of plain EGL calls. Most settings are integer keys sent
 * to native code through setNVRParamI, setNVRParamFloatArray or setStringKeyValue, and only take
 * effect once init has produced a non-zero mNativeService.
 */
public class BrisatoVRServiceGL implements GLSurfaceView.EGLContextFactory,GLSurfaceView.EGLWindowSurfaceFactory ,BrisatoVRClient,BrisatoVRService{

    /**
     * Stays -1 unless the constructor taking an nvrSoVersion sets it. init passes it to
     * BrisatoVRApi.getNVRLib to choose which library name to load, so it must be set before
     * initCore_Ndk runs.
     */
    private int mNvrSoVersion = -1;
    /**
     * Gates the warning in preDraw about 15 seconds without sensor data. It is changed only
     * through setNVROSParameterInt with the key "check_sensor_data", where 1 turns it on and any
     * other value turns it off.
     */
    private boolean checkSensorDataStatus = true;

    /**
     * Parameter keys under which the OS manager returns engine config float arrays. The _FULL key
     * is used when a full config is requested, and isLoadEngineConfig(true) also probes it to
     * decide whether those arrays are usable.
     */
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";
    /**
     * Config set through setNVRConfig. getNVRConfigFull uses its native data when no OS manager
     * exists, and getNVRConfig falls back to it when neither the wait nor the old manager yields a
     * config.
     */
    private NVRConfig manualConfig;
    private NVRTrackerListener trackerListener;
    private NVREyeInfoListener mNVREyeInfoListener;
    /**
     * When true, the reset broadcast leaves the native tracker and the sensor alone, but the
     * tracker listener is still told through onResetTrigger(true).
     */
    boolean interceptTrackerReset = false;

    @Override
    public int getRealEngineType() {
        return mRealEngineType;
    }

    /**
     * Set once by setSurfaceView, which ignores later views. It stays null in the context-only
     * constructors, so initNativeApi then receives a null view.
     */
    GLSurfaceView mView = null;
    Activity mActivity = null;
    /**
     * Native service handle. 0 means init has not run, loading failed or destory has released it;
     * every native call in this class checks for 0 first.
     */
    long mNativeService = 0;
    /**
     * Engine type used at run time. init replaces it with -1 when the OS manager reports DTR as
     * off, while mRealEngineType keeps the value the caller passed.
     */
    int mEngineType = 0;
    int mRealEngineType = 0;
    NVRConfig mConfig ;
    /**
     * 128-slot int buffer allocated in init.
     */
    int[] mParam;
    /**
     * RENDER_LR or RENDER_RL, chosen in init from Platform.isLRRefresh. getRenderEyes uses it to
     * decide which internal eye the app sees as eye 0.
     */
    int mRenderOrder = 0;
    NVREye[] mEyeInternal;
    NVREye[] mEyeApp;
    /**
     * Allocated lazily in UpdateFBOHeadView2 as 18 floats and reused for each later call: 16 for
     * the head view plus two timing values.
     */
    float[] mFBOHeadView2Data = null;

    HeadInfo mHeadInfo;
    NVRSensor nvrSensor;

    BrisatoVRManager mVRManager = null;
    IBrisatoVRManager mBrisatoVROSManger = null;
    NVRActionReceiver mReceiver;
    Platform mPlatform;
    FrameTicker mVSync = null;
    Context mContext;
    /**
     * Monitor shared between the config loader and its readers. onVRConfigLoaded notifies it, and
     * getNVRConfig and getNVRConfigFullStr wait on it for at most 500 ms when no config is present
     * yet.
     */
    final Object mConfigLock = new Object();
    /**
     * Main-thread handler created lazily by initHandle. Verification results, sensor events and
     * thread-mode-0 events are posted through it.
     */
    Handler mHandler;
    Handler mVsyncHandler;
    /**
     * Only read in destory, where it is quit safely if set.
     */
    HandlerThread vsyncThread;
    NVRGLStateListener mGLStateListener = null;
    private boolean mFPS = false;


    /**
     * True when the core library failed to load and the fallback nvr_local library was loaded
     * instead. In that case isSupportDTR returns false, gaze is unsupported and DFT mode is
     * forced.
     */
    boolean isLocalSupport = false;
    boolean isSupportGaze = false;
    /**
     * Decided in init from the engine type, the fallback-library flag and platform DTR support. It
     * controls the direct-render decision and the grid texture work in preDraw.
     */
    boolean isDFTMode = false;
    /**
     * When false, the receiver passes the IME_SHOW_STATUS adb command to BrisatoVRApi.parseAdbCMD
     * instead of writing it to native key 300.
     */
    boolean allowDtrThreadSleep = true;
    /**
     * OS service version truncated to an int in init. It stays -1 when there is no OS manager or
     * its version string does not parse.
     */
    int mOSServiceVersion = -1;

    /**
     * EYE_NUM sizes both eye arrays and the frustum cache. The PARAM_ values name indices for
     * parameter arrays.
     */
    static final int EYE_NUM = 2;
    static final int PARAM_LOG = 0;
    static final int PARAM_DEBUG = 1;
    static final int PARAM_DISTORT = 2;

    private NVRVerifyListener nvrVerifyListener;
    /**
     * Both strings come from the app: the key file content and the BRISATO_SDK_KEY metadata. SDK
     * key verification runs only when both are non-empty.
     */
    String sdkKeyContent;
    String sdkKeyMeta;

    /**
     * Engine-type constructor. mActivity is null here, so init adopts the context as the activity
     * when it is one, and runs the category check only in that case.
     */
    public BrisatoVRServiceGL(Context context,int engineType){
        BrisatoVR.logDebug("create BrisatoVRServiceGL engineType is "+engineType);
        mView = null;
        mActivity = null;
        mEngineType = engineType;
        mRealEngineType = engineType;
        BrisatoPluginManager.getInstance().initEngineSDKType(null,context,true);
        init(context);
    }

    /**
     * Constructor that skips init: no library is loaded and mNativeService stays 0 unless
     * setNativeService is called, so the native-backed getters return their defaults. mContext is
     * set before initHandle, which needs its main looper when the context is not an activity.
     */
    public BrisatoVRServiceGL(Context context){
        BrisatoVR.logDebug("create BrisatoVRServiceGL for cardboard");
        mContext = context;
        mView = null;
        mActivity = mContext instanceof Activity ? (Activity)mContext : null;
        mBrisatoVROSManger = (IBrisatoVRManager) context.getSystemService("nibiruvr");
        initHandle();
    }

    /**
     * Lets a caller supply an existing native handle instead of creating one in init. The value is
     * used as given.
     */
    public void setNativeService(long ptr){
        mNativeService = ptr;
    }

    /**
     * mActivity is set before init, so init checks this activity's category and sets up this
     * activity. setActivity afterwards repeats that setup, passes the activity to native code on
     * SDK 206 or later, and verifies the app token again.
     */
    public BrisatoVRServiceGL(Context context,Activity activity,int engineType){
        BrisatoVR.logDebug("create BrisatoVRServiceGL for unity/unreal");
        mView = null;
        mActivity = activity;
        mEngineType = engineType;
        mRealEngineType = engineType;
        BrisatoPluginManager.getInstance().initEngineSDKType(activity,activity);
        init(context);
        if(activity != null){
            setActivity(activity);
        }
    }

    /**
     * Returns before anything is initialised when view is null, so the handle then stays 0. Engine
     * type 1 also registers the SDK type with the plugin manager. init runs before setSurfaceView
     * so that mNativeService exists for setView and for the DTR check that chooses the EGL
     * factories.
     */
    private void initCore_Ndk(GLSurfaceView view,Activity activity, int engineType){
        BrisatoVR.logDebug("create BrisatoVRServiceGL for ndk");
        if(view == null){
            Log.e(NVRLog.LOG_TAG,"gl surface view is null?");
            return;
        }
        mEngineType = engineType;
        mRealEngineType = engineType;
        if(engineType == 1){
            BrisatoPluginManager.getInstance().initEngineSDKType(activity,activity,true);
        }
        init(view.getContext());
        if(view != null){
            setSurfaceView(view);
        }
        if(activity != null){
            setActivity(activity);
        }
    }

    public BrisatoVRServiceGL(GLSurfaceView view,Activity activity,int engineType){
        initCore_Ndk(view,activity,engineType);
    }

    /**
     * The library version must be stored before initCore_Ndk, because init reads mNvrSoVersion
     * when it picks the library name.
     */
    public BrisatoVRServiceGL(GLSurfaceView view,Activity activity,int engineType,int nvrSoVersion){
        mNvrSoVersion = nvrSoVersion;
        initCore_Ndk(view, activity, engineType);
    }

    /**
     * Registers a caller-chosen library name before init loads the native library.
     */
    public BrisatoVRServiceGL(GLSurfaceView view,Activity activity,int engineType,String nvrSoName){
        BrisatoVRApi.setUserSoName(nvrSoName);
        initCore_Ndk(view, activity, engineType);
    }

    /**
     * Only the first non-null view is accepted. The plain EGL factories are installed when DTR is
     * unsupported, the fallback library is in use or the engine type is -1; otherwise this object
     * creates contexts and surfaces through native code. For example, isLocalSupport true selects
     * the default factories, because isSupportDTR is then false.
     */
    @Override
    public void setSurfaceView(GLSurfaceView view){
        if(view == null || mView != null){
            return;
        }
        mView = view;
        // The native view link needs SDK 206 or later and a live handle. A view set before init
        // therefore never reaches native code by this route.
        if(BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0){
            setView(mNativeService,view);
        }
        logStateMachine("========set_view_"+isSupportDTR()+","+isLocalSupport+","+mEngineType);
        if(!isSupportDTR() || isLocalSupport || mEngineType == -1){
            mView.setEGLContextFactory(new DefaultContextFactory());
            mView.setEGLWindowSurfaceFactory(new DefaultWindowSurfaceFactory());
        }
        else{
            mView.setEGLContextFactory(this);
            mView.setEGLWindowSurfaceFactory(this);
        }
        // Keeping the EGL context across pauses means the context factory is not asked to recreate
        // it on resume.
        mView.setPreserveEGLContextOnPause(true);
    }

    /**
     * A null activity passes. One named engine activity class is exempt, and any other activity
     * must declare the NVR category that AppCheckHelper checks for.
     */
    private boolean isValidCategory(Activity act){
        if(act == null){
            return true;
        }
        boolean unregInit = false;
        if(act != null && act.getClass().getName().equals("com.epicgames.ue4.GameActivity")){
            unregInit = true;
        }
        if(unregInit){
            return true;
        }
        if(act != null && !AppCheckHelper.hasNvrCategory(act)){
            return false;
        }
        return true;
    }

    /**
     * Throws IllegalArgumentException when the activity lacks the NVR category. mActivity is
     * assigned first so that initHandle builds the handler on this activity's UI thread, and the
     * token check runs last, after native code has the activity.
     */
    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
        if(!isValidCategory(mActivity)){
            throw new IllegalArgumentException("\n" +
                    "NVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?" +
                    "\n");
        }
        if(mActivity != null){
            AppCheckHelper.setupActivity(mActivity);
        }
        initHandle();
        if(BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0){
            setActivity(mNativeService,activity);
        }
        verifyAppToken();
    }

    /**
     * Identity matrix that preDraw copies over the pose while the verification status is between 1
     * and 10.
     */
    private float[] tmpIdentityMatrix = new float[16];
    /**
     * Runs the whole start-up sequence. It checks the category and context, records the screen
     * size, creates the handler, queries the OS manager, loads the native library, creates the
     * native handle, then reads settings and runs key, encryption and token checks. Steps that
     * need NVR_SDK_VERSION or the handle come after initNativeApi. Throws when the category check
     * fails or the context is null, and ends the process when no native library loads.
     */
    private void init(Context context){
        // For the internal channel, verifySDKKey marks the key as valid right away, and native key
        // 57 gets 0 instead of the network state.
        isInternalChannel = BrisatoVR.isInternalChannel(context);
        Matrix.setIdentityM(tmpIdentityMatrix,0);
        mExtSensorHeadView = new float[16];
        Matrix.setIdentityM(mExtSensorHeadView,0);

        logStateMachine("=== init Context===");
        // isLoadEngineConfig returns this flag when the OS config looks valid.
        isUseVREngine = true;
        if(!isValidCategory(mActivity)){
            throw new IllegalArgumentException("\n" +
                    "NVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?" +
                    "\n");
        }
        if(context == null){

            throw new IllegalArgumentException("\n" +
                    "NVR CONTEXT CHECK FAILED: why context is null?" +
                    "\n");
        }
        // Uses mActivity when set, otherwise the context when it is an Activity. That activity is
        // also kept as mActivity, so the handler and the immersive flags follow it.
        if(mActivity != null || context instanceof Activity){
            AppCheckHelper.setupActivity(mActivity != null ? mActivity : (Activity)context);
        }
        if(mActivity == null && context instanceof Activity){
            mActivity = (Activity)context;
        }

        // The real display size, including system bars, is stored in static BrisatoVR fields, and
        // the log line reports it.
        if(mActivity != null){
            Display display = mActivity.getWindowManager().getDefaultDisplay();
            Point screenResolution = new Point();
            display.getRealSize(screenResolution);
            BrisatoVR.SCREEN_WIDTH = screenResolution.x;
            BrisatoVR.SCREEN_HEIGHT = screenResolution.y;
            BrisatoVR.logDebug("Screen Size : "+BrisatoVR.SCREEN_WIDTH+"X"+ BrisatoVR.SCREEN_HEIGHT);
        }
        mContext = context;
        initHandle();
        // When init runs off the UI thread with an activity, initHandle creates the handler later,
        // on the UI thread, so mHandler may still be null and this post is skipped. When posted,
        // key 123 is set to 1 on the main thread after the current main-thread task returns.
        if(mHandler != null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    setNVRParamI(123,1);
                }
            });
        }
        // Both values non-empty switches the plugin manager into SDK verify mode before the native
        // library is loaded.
        sdkKeyContent = BrisatoVR.getBrisatoSDKKeyContent(mContext);
        sdkKeyMeta = BrisatoVR.getMetaData(mContext, "BRISATO_SDK_KEY");
        if(!TextUtils.isEmpty(sdkKeyContent) && !TextUtils.isEmpty(sdkKeyMeta)){
            BrisatoPluginManager.getInstance().enableSdkVerifyMode();
        }
        // Null when the system VR service is absent. Many later branches then fall back to
        // BrisatoVRManager or to native and local defaults.
        mBrisatoVROSManger = (IBrisatoVRManager) context.getSystemService("nibiruvr");
        // engine type requested by the caller, before DTR availability is applied
        int type = mEngineType;
        // DTR off in the OS settings, or engine type 3 with the off-axis marker mode, sets
        // mEngineType to -1. The local variable type keeps the requested engine, and it is what
        // the library choice and native key 65 use.
        if(mBrisatoVROSManger != null){
            boolean dtrEnable = mBrisatoVROSManger.isEnableDTR(mContext.getPackageName());
            if(dtrEnable && (mEngineType == 3) && BrisatoVR.isOffAxisAndMarkerForUnity()){
                dtrEnable = false;
                BrisatoVR.logDebug("------close dtr when in offaxis distortion mode base unity !!!");
            }
            if(!dtrEnable){
                mEngineType = -1;
            }

            try {
                // Parsed as a float and truncated, so "2.5" gives 2. A string that does not parse
                // is logged and leaves the version at -1.
                mOSServiceVersion = (int) Float.parseFloat(mBrisatoVROSManger.getServiceVersion());
            }
            catch (Exception exception) {
                Log.e("ccc",exception.getLocalizedMessage());
            }
            Log.d("ccc","engine type is "+type+","+mEngineType+", os service version is "+mOSServiceVersion);
        }
        else{
            BrisatoVR.logError("can not get nibiruvr IBrisatoVRManager, please check it !!!");
        }


        // Tries the library named for the requested engine type first. If that fails, it loads
        // nvr_local and marks isLocalSupport. If both fail, System.exit(-1) ends the process.
        String libName = BrisatoVRApi.getNVRLib(context,false,mNvrSoVersion,type);
        try{
            BrisatoVR.logDebug("load "+libName);
            System.loadLibrary(libName);
            isLocalSupport = false;
        }
        catch (Throwable e1){
            Log.e(NVRLog.LOG_TAG,">>>>> \n can not link core lib."+e1.getLocalizedMessage()+"\n>>>>>");
            try{
                BrisatoVR.logDebug("load nvr_local");
                System.loadLibrary("nvr_local");
                isLocalSupport = true;
            }
            catch (Throwable e2){
                Log.e(NVRLog.LOG_TAG,"can not link local lib."+e2.getLocalizedMessage());
                System.exit(-1);
            }
        }
        // Tells the OS service this package is in VR and reports the current thread and process
        // ids.
        if(mBrisatoVROSManger != null){
            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
            int tid = android.os.Process.myTid();
            mBrisatoVROSManger.setParameters("ThreadId",String.valueOf(tid));
            int pid = android.os.Process.myPid();
            mBrisatoVROSManger.setParameters("ProcessId",String.valueOf(pid));
        }
        mParam = new int[128];
        mHeadInfo = new HeadInfo();
        // Without an OS manager, the old manager is created and started here. It later delivers
        // the config through onVRConfigLoaded.
        if(mBrisatoVROSManger == null){
            mVRManager = new BrisatoVRManager();
            mVRManager.onStart(mContext,this);
        }
        // Passes mView, null in the context constructors, and the possibly -1 engine type.
        // NVR_SDK_VERSION is read from native key 17 straight after, because many version checks
        // in this class depend on it.
        mNativeService = initNativeApi(mView,mActivity,mEngineType);
        BrisatoVR.logDebug("initNativeApi.mNativeService="+mNativeService);
        BrisatoVRApi.NVR_SDK_VERSION = getNVRParamI(17);
        SixDofManager.getInstance().init(this,mContext.getApplicationContext());
        // Key 65 gets the requested engine type, not the -1 DTR substitute. Key 57 gets 0 on the
        // internal channel, else 1 when the network is up.
        setIntKeyValue(65,type);
        setIntKeyValue(57, isInternalChannel ? 0 : (BrisatoRequestUtil.isNetworkAvailable(mContext) ? 1 : 0));
        // Missing or non-numeric metadata leaves msaaValue at 0, and then key 91 is not written.
        // For example, "4" sends setIntKeyValue(91, 4).
        String msaaMetaData = BrisatoVR.getMetaData(mContext,"BRISATO_MSAA_SAMPLES");
        int msaaValue = 0;
        try{
            if(msaaMetaData == null){
                msaaValue = 0;
            }
            else {
                msaaValue = Integer.parseInt(msaaMetaData);
            }
        }
        catch(Exception e){
            Log.e("ccc","Integer.parseInt(msaaMetaData) failed , "+e.getLocalizedMessage());
        }
        if(msaaValue > 0){
            setIntKeyValue(91,msaaValue);
        }
        Log.d("ccc","NVR MSAS SAMPLES VALUE: "+msaaValue);
        // Runs only when the encryption-mode metadata is exactly "1". The content stored in the
        // apk must equal the encoded device id. errorReason keeps the last failed check, and any
        // failure kills the process.
        String metaData = BrisatoVR.getMetaData(mContext,"BRISATO_ENCRYPTION_MODE");
        if(metaData != null && "1".equals(metaData)){
            BrisatoVR.logDebug("Current is encryption mode, ready to check device info...");
            String deviceInfo = BrisatoVR.getDeviceId(context);
            String apkPass = BrisatoVR.getEncryptionContent(context);
            String realDeviceInfo = AppCheckHelper.encodeDeviceInfo(deviceInfo);
            boolean failed = false;
            String errorReason = "";
            if(apkPass == null){
                failed = true;
                errorReason = "asset/apkpass.txt content is null.";
            }
            if(deviceInfo == null){
                failed = true;
                errorReason = "Device info content is null.";
            }
            if(apkPass != null && !apkPass.equals(realDeviceInfo)){
                failed = true;
                errorReason = "Device info content mismatch verify failed.";
            }

            if(failed){
                BrisatoVR.logError("******                          WARNING                            ******");
                BrisatoVR.logError("******                                                             ******");
                BrisatoVR.logError("******BRISATO APK ENCRYPTION CHECK FAILED, ERROR ["+errorReason+"] ******");
                BrisatoVR.logError("******                                                             ******");
                BrisatoVR.logError("******                          WARNING                            ******");
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            else{
                BrisatoVR.logDebug("BRISATO APK ENCRYPTION CHECK SUCCESS.");
            }
        }

        // Runs after initNativeApi because verifySDKKey reads NVR_SDK_VERSION.
        verifySDKKey();
        // Key 41 is 1 when the sensor data source is anything other than the Android sensors.
        nvrSensor = BrisatoVR.getBrisatoSensor(mContext);
        nvrSensor.setBrisatoVRService(this);
        BrisatoVR.SensorType sensorDataSource = nvrSensor.getSensorDataSource();
        setIntKeyValue(41,sensorDataSource != BrisatoVR.SensorType.ANDROID ? 1 : 0);
        // Platform is built from the native platform info array, so the handle must exist. initEye
        // then builds the eyes from the OS or default config.
        mPlatform = new Platform(getPlatformInfo(mNativeService));
        NVRInteractionManager.getInstance().doInit(this);
        initEye();
        if(mBrisatoVROSManger != null){
            mBrisatoVROSManger.setPlatformId(mPlatform.getPlatform());
            mPlatform.setOSServiceVersion(mOSServiceVersion);
        }
        if (mBrisatoVROSManger != null) {
            // A null reply is only logged, and the platform keeps its current performance level.
            String data = mBrisatoVROSManger.getParameters("nvr.performance.level");
            if(data == null){
                Log.e("ccc","can not read performanceLevel parameter from system !!!");
            }
            else{

                mPlatform.performanceLevel = Integer.valueOf(data);
            }
        }
        if(mPlatform.getPlatform() == 8){
            try {
                int tid = android.os.Process.myPid();
                mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(tid));
            } catch (Exception e) {
                Log.e("ccc","setParameters failed ! key is <bind_thread_to_bigcore> : "+e.getLocalizedMessage());
            }
        }
        mPlatform.printPlatformInfo(mContext);
        // Gaze support needs native key 25 equal to 1 and the core, not the fallback, library.
        int gazeStatus = getNVRParamI(25);
        if(gazeStatus == 1 && !isLocalSupport){
            isSupportGaze = true;
        }
        else{
            isSupportGaze = false;
        }
        // DFT mode is forced when DTR is off, the fallback library is loaded, or the platform does
        // not support DTR for this engine type. For example, engine type 3 with DTR enabled in the
        // OS but isSupportUnityDTR false still ends in DFT mode.
        if(mEngineType == -1 || isLocalSupport){
            isDFTMode = true;
        }
        else{
            isDFTMode = false;
        }
        if(mEngineType == 3 && !mPlatform.isSupportUnityDTR()){
            isDFTMode = true;
        }
        if(mEngineType == 4 && !mPlatform.isSupportUnrealDTR()){
            isDFTMode = true;
        }
        if((mEngineType == 0 || mEngineType == 1 ) && !mPlatform.isSupportSDKDTR()){
            isDFTMode = true;
        }
        // isEnableFPS is -1 until setEnableFPS runs. A value set before init is sent to native
        // code again here, now that the handle exists.
        if(isEnableFPS >= 0){
            setEnableFPS(isEnableFPS == 1);
        }

        if(mPlatform.isLRRefresh()){
            mRenderOrder = RENDER_LR;
        }
        else{
            mRenderOrder = RENDER_RL;
        }
        // Engine type 3 registers lifecycle callbacks so that any activity pause calls
        // leaveVRMode.
        if(mEngineType == 3){
            addWindowCallBack();
        }
        setImmersiveSticky();
        logStateMachine("=== init vr service ==="+mEngineType);

        // Direct render is switched on only in DFT mode and only when isSupportDirectRender
        // agrees.
        if(isDFTMode && isSupportDirectRender()){
            Log.d(NVRLog.LOG_TAG,"ENABLE DIRECT RENDER");
            setEnableDirectRender(true);
        }
        else if(isDFTMode){
            Log.d(NVRLog.LOG_TAG,"NO SUPPORT DIRECT RENDER");
        }
        // Verifies the launch token once more, now with the native handle available.
        verifyAppToken();

        // The 6DOF listener registered here is removed again in startSensor and in destory.
        brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(
                BrisatoService.TYPE.SIX_DOF, mContext);
        brisato6DOFService.registerBrisato6DOFListener(brisato6DOFListener);
        // Waits for a loader thread from an earlier init before starting a new one. The new thread
        // parses the SDK config off this thread, and preDraw applies its extra rotation once
        // brisatoSDKConfig is set.
        if(fileLoadThread != null){
            try {
                fileLoadThread.join();
                fileLoadThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(BrisatoVR.isSDKConfigExists()){
            fileLoadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String sdkconfig = BrisatoVR.getSDKConfig();
                    if(sdkconfig != null) {
                        brisatoSDKConfig = new BrisatoConfig(sdkconfig);
                        isExtraRotationEnabled = 1 == brisatoSDKConfig.getInt("extra_rot_enable", 0);
                    }
                }
            });
            fileLoadThread.setName("fileLoad");
            fileLoadThread.start();
        }

        // Missing metadata gives 0 for key 128.
        String dftMetaData = BrisatoVR.getMetaData(mContext,"BRISATO_SINGLE_DISPLAY_DFT");
        int value = dftMetaData == null ? 0 : Integer.valueOf(dftMetaData);
        setIntKeyValue(128,value);

        // Turns off the single-display DFT sensor by writing 0 to native key 136.
        enableSingleDisplayDftSensor(false);

        // When native code supplies per-eye rotation and position data, the eye poses are set up
        // from it once here.
        if(isSptLocalRotPos()){
            processEyeLocalRotPos();
        }
    }

    /**
     * True only when native key 144 reads 1.
     */
    @Override
    public boolean isSptLocalRotPos() {
        int v = getNVRParamI(144);
        if(v == 1){
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Returns the raw comma-separated eye rotation and position string that native code reports
     * under id 144.
     */
    @Override
    public String getLocalRotPosData() {
        return getNVRParamS(mNativeService,144);
    }

    /**
     * Expects 24 comma-separated floats: a 3x3 left-eye rotation, a 3x3 right-eye rotation, then
     * the left and right eye positions (3 each). Missing trailing values stay 0. The rotations are
     * turned into Euler angles, pitch and yaw are negated, the matrices are rebuilt and inverted,
     * and the results are stored on the render eyes.
     */
    void processEyeLocalRotPos() {
        String data = getNVRParamS(mNativeService,144);
        String[] datas = data.split(",");
        //left rot
        float[] leftEyeRot = new float[9];
        //right rot
        float[] rightEyeRot = new float[9];
        //left pos
        float[] leftEyePos = new float[3];
        //right pos
        float[] rightEyePos = new float[3];

        // Index ranges: 0–8 left rotation, 9–17 right rotation, 18–20 left position, 21 and up
        // right position.
        for(int i = 0;i < datas.length;i++){
            if(i < 9){
                leftEyeRot[i] = Float.valueOf(datas[i]);
            }
            if(i >= 9 && i <= 17){
                rightEyeRot[i-9] = Float.valueOf(datas[i]);
            }
            if(i >= 18 && i <= 20){
                leftEyePos[i-18] = Float.valueOf(datas[i]);
            }
            if(i >= 21){
                rightEyePos[i-21] = Float.valueOf(datas[i]);
            }
        }
        NVRUtils.printArray("leftRot src",leftEyeRot);
        NVRUtils.printArray("rightRot src",rightEyeRot);
        NVRUtils.printArray("leftPosition src",leftEyePos);
        NVRUtils.printArray("rightPosition src",rightEyePos);

        //convert to opengl coord
        leftEyePos[2] = -leftEyePos[2];
        rightEyePos[2] = -rightEyePos[2];
        // Each 3x3 rotation is widened to 4x4 so the Euler helper can read it. The angles come
        // back in the order pitch, yaw, roll.
        float[] leftMat4 = BrisatoVR.mat3X3ToMat4X4(leftEyeRot);
        float[] rightMat4 = BrisatoVR.mat3X3ToMat4X4(rightEyeRot);

        float[] leftEulerAngles = new float[3];//pitch yaw roll
        float[] rightEulerAngles = new float[3];

        BrisatoVR.getEulerAnglesFromMatrix(leftEulerAngles,leftMat4);
        BrisatoVR.getEulerAnglesFromMatrix(rightEulerAngles,rightMat4);

        // Only pitch and yaw change sign, and roll keeps its sign.
        leftEulerAngles[0] = -leftEulerAngles[0];
        leftEulerAngles[1] = -leftEulerAngles[1];

        rightEulerAngles[0] = -rightEulerAngles[0];
        rightEulerAngles[1] = -rightEulerAngles[1];
        NVRUtils.printArray("ogl.leftEulerAngles", leftEulerAngles);
        NVRUtils.printArray("ogl.rightEulerAngles", rightEulerAngles);

        float[] leftInvertRotation = new float[16];
        float[] rightInvertRotation = new float[16];
        float[] left = new float[16];
        float[] right = new float[16];

        // Matrix.rotateM multiplies on the right, so each eye's matrix is yaw about Y, times pitch
        // about X, times roll about Z.
        Matrix.setIdentityM(left,0);
        Matrix.rotateM(left,0,leftEulerAngles[1],0.0f,1.0f,0.0f);
        Matrix.rotateM(left,0,leftEulerAngles[0],1.0f,0.0f,0.0f);
        Matrix.rotateM(left,0,leftEulerAngles[2],0.0f,0.0f,1.0f);

        Matrix.setIdentityM(right,0);
        Matrix.rotateM(right,0,rightEulerAngles[1],0.0f,1.0f,0.0f);
        Matrix.rotateM(right,0,rightEulerAngles[0],1.0f,0.0f,0.0f);
        Matrix.rotateM(right,0,rightEulerAngles[2],0.0f,0.0f,1.0f);

        // The eyes get the inverse of the rebuilt rotation, while the positions are used as they
        // are after the z flip.
        Matrix.invertM(leftInvertRotation, 0,left,0);
        Matrix.invertM(rightInvertRotation, 0,right,0);

        // Slots 0 and 1 follow the render order, so with RENDER_RL the left-eye data lands on
        // internal eye 1.
        NVREye[] nvrEyes = getRenderEyes();
        nvrEyes[0].setEyeExtraPosition(leftEyePos[0],leftEyePos[1],leftEyePos[2]);
        nvrEyes[1].setEyeExtraPosition(rightEyePos[0],rightEyePos[1],rightEyePos[2]);
        nvrEyes[0].setEyeRotationMatrix(leftInvertRotation);
        nvrEyes[1].setEyeRotationMatrix(rightInvertRotation);

        // Extra rotation is turned off for both eyes after these values are set.
        // setIntKeyValue(120, 1) would turn it back on.
        nvrEyes[0].enableEyeExtraRotation(false);
        nvrEyes[1].enableEyeExtraRotation(false);
    }

    /**
     * isInternalChannel is set at the start of init. fileLoadThread is joined before a reload and
     * in destory, and brisatoSDKConfig stays null until that thread finishes parsing.
     */
    private boolean isInternalChannel = false;
    Thread fileLoadThread;
    BrisatoConfig brisatoSDKConfig;
    /**
     * isExtraRotationEnabled comes from the config's extra_rot_enable value.
     * configExtraRotationInfo makes preDraw apply the configured rotations only once.
     */
    boolean isExtraRotationEnabled = false;
    boolean configExtraRotationInfo = false;

    /**
     * enterVerifySDKKey is set once verifySDKKey starts checking. sdkKeyVerifyStatus is -1 before
     * any check, 0 on failure and 1 on success, and the native callback can store other values.
     */
    private boolean enterVerifySDKKey = false;
    private int sdkKeyVerifyStatus = -1;
    /**
     * True once verification has started, or whenever both key strings are present, even before
     * init runs the check.
     */
    @Override
    public boolean isVerifySDKKeyMode() {
        if(enterVerifySDKKey){
            return true;
        }
        else if(!TextUtils.isEmpty(sdkKeyContent) && !TextUtils.isEmpty(sdkKeyMeta)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public int getSDKKeyVerifyStatus() {
        BrisatoVR.logDebug("kvs:"+sdkKeyVerifyStatus);
        return sdkKeyVerifyStatus;
    }

    /**
     * Called with the native verification outcome. keyStoreInvalid is cleared first so
     * notifyVerifyResult does not force status 7. Native status 2 is reported as 5, and any other
     * status as 0.
     */
    void notifySDKKeyVerifyStatusFromNative(int status){
        BrisatoVR.logDebug("nty kvs:"+status);
        this.keyStoreInvalid = false;
        this.sdkKeyVerifyStatus = status;
        this.notifyVerifyResult(status == 2 ? 5 : 0, getDeclarePluginIds());
    }


    /**
     * Filled by verifySDKKey with the second value decrypted from the key metadata, or "Error"
     * when decryption fails. encryFileContent starts as the raw key content.
     */
    private String uidDataEncrypted = "";
    private String encryFileContent = "";
    String getUIDDataEncrypted(){
        return uidDataEncrypted;
    }

    /**
     * Plugin ids declared to the plugin manager, with every space removed.
     */
    String getDeclarePluginIds(){
        String sdkKey = BrisatoPluginManager.getInstance().getDeclaredPluginIds();
        return sdkKey.replace(" ","");
    }

    /**
     * For native SDK versions below 357, decrypts the stored content with the package name as the
     * key, maps '_' to '+', '*' to '/' and '.' to '=', then URL-encodes the result. For example
     * "a_b*c." becomes "a+b/c=" and then "a%2Bb%2Fc%3D". The field is rewritten in place, so each
     * call starts from the previous result.
     */
    String getSDKKeyContent(){
        if(BrisatoVRApi.NVR_SDK_VERSION < 357){
            BrisatoDESUtil desUtil = new BrisatoDESUtil();
            desUtil.setKey(getClientPackageName());
            encryFileContent = desUtil.decryptStrII(sdkKeyMeta,encryFileContent)[1];
            encryFileContent = encryFileContent.replace("_","+");
            encryFileContent = encryFileContent.replace("*","/");
            encryFileContent = encryFileContent.replace(".","=");
            try {
                encryFileContent = URLEncoder.encode(encryFileContent,"utf8");
            } catch (Exception e) {
                e.printStackTrace();
                BrisatoVR.logError("getSDKKeyContent Failed : "+encryFileContent);
            }
            BrisatoVR.logDebug("getSDKKeyContent Trigger Compatibility !"+encryFileContent);
        }

        return encryFileContent;
    }

    /**
     * One fixed input returns a fixed success reply without decrypting. Any other input is
     * decrypted with pkgName as the key, or with this app's package name when pkgName is null.
     */
    String desDecryptData(String data,String pkgName){
        if("kJvgnqUTumoHDdIwDiWuMA==".equals(data)){
            //verify compatibility
            BrisatoVR.logDebug("Trigger Verify Compatibility Logic !");
            return "{\"resCode\":0}";
        }
        String key = pkgName == null ? getClientPackageName() : pkgName;
        BrisatoDESUtil desUtil = new BrisatoDESUtil();
        desUtil.setKey(key);
        return  desUtil.decryptStr(data);
    }

    /**
     * On the internal channel the status is set to 1 and nothing is checked. Otherwise the key
     * content is decrypted with the package name as key into "company,pkg,key". Field 2 decrypts
     * the metadata into [company, uid]. The check passes when the decrypted text starts with that
     * company, contains this package name, and field 1 equals this package name. For example
     * "X,com.example.app,k", with a company of "X" and the package com.example.app, passes. A
     * failure notifies status 8.
     */
    private void verifySDKKey(){
        if(isInternalChannel){
            sdkKeyVerifyStatus = 1;
            return;
        }
        BrisatoVR.logDebug("ready to verify sdk key.");
        BrisatoVR.logDebug("VSK.["+sdkKeyContent+","+sdkKeyMeta+"] "+BrisatoVRApi.NVR_SDK_VERSION);
        if(!TextUtils.isEmpty(sdkKeyContent) && !TextUtils.isEmpty(sdkKeyMeta)){
            if(BrisatoVRApi.NVR_SDK_VERSION < 350){
                // Native versions below 350 get a stored status of "-1" before the check runs.
                BrisatoVR.savaDataForKey("_vfy_status","-1");
            }
            enterVerifySDKKey = true;
            encryFileContent = sdkKeyContent;
            this.keyStoreInvalid = false;
            // keyStoreInvalid is cleared before the plugin manager refreshes the key store for
            // this service.
            BrisatoPluginManager.getInstance().refreshKeyStoreStatus(this);
            BrisatoVR.logDebug("VSK."+getClientPackageName());
            BrisatoDESUtil desUtil = new BrisatoDESUtil();
            desUtil.setKey(getClientPackageName());
            String jsonResult = desUtil.decryptStr(sdkKeyContent);
            BrisatoVR.logDebug("VSK.."+jsonResult);
            String company = null;
            String key = null;
            String pkgName = null;
            String[] apiData = new String[]{"Default"};
            // Fewer than three comma-separated fields leave pkgName null and apiData at its
            // one-element default, which the check below replaces.
            String[] jsonArray = jsonResult.split(",");
            if(jsonArray.length >= 3){
                pkgName = jsonArray[1];
                key = jsonArray[2];
                apiData = desUtil.decryptStrII(sdkKeyMeta,key);
                BrisatoVR.logDebug("VSK..."+(pkgName == null ? "" : pkgName)+"_"+(key == null ? "" : key));
            }

            // Fewer than two decrypted parts are replaced with placeholder strings. This keeps
            // company and uidDataEncrypted non-null and avoids an out-of-range read of apiData[1].
            if(apiData.length < 2){
                apiData = new String[]{"Error","Error"};
                BrisatoVR.logDebug("Decrption Failed >>> "+jsonResult);
            }
            company = apiData[0];
            uidDataEncrypted = apiData[1];
            boolean hasError = false;
            if(jsonResult == null || jsonResult.length() == 0||company == null || company.length() == 0){
                hasError = true;
                BrisatoVR.logDebug("VSK...."+jsonResult+"_"+(company == null ? "null" : company));
            }
            else if(!jsonResult.startsWith(company)){
                hasError = true;
                BrisatoVR.logDebug("VSK....COMPANY DISMATCH");
            }
            else{
                // Both the whole decrypted text and field 1 must name this package. Only the else
                // branch marks an error.
                if(jsonResult.contains(getClientPackageName()) && TextUtils.equals(pkgName, getClientPackageName())){

                }
                else{
                    hasError = true;
                    BrisatoVR.logDebug("VSK....PKGNAME DISMATCH: ["+(pkgName == null ? "" : pkgName)+"]");
                }
            }
            if(!hasError){
                sdkKeyVerifyStatus = 1;
            }
            else{
                sdkKeyVerifyStatus = 0;
            }
            if(!hasError){
                BrisatoVR.logDebug("verify sdk key->"+sdkKeyVerifyStatus+"(0=f,1=s,2=nf,3=ns), p."+(pkgName == null ? "" : pkgName)+", c." + (company == null ? "" : company));
            }
            else{
                notifyVerifyResult(8,getDeclarePluginIds());
            }
        }
        else{
            BrisatoVR.logDebug("Don't Need Verify SDK Key, because "+(sdkKeyContent != null)+","+(sdkKeyMeta != null));
        }
    }

    /**
     * Does nothing when the handler already exists. With an activity, the handler is built inside
     * runOnUiThread, which runs at once on the UI thread but later from other threads, so a caller
     * may still see null. Without an activity it uses the main looper of mContext, which must
     * already be set.
     */
    private void initHandle() {
        if(mHandler != null) return;
        if(mActivity != null){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(mHandler == null){
                        mHandler = new Handler();
                    }

                }
            });
        }
        else{
            mHandler = new Handler(mContext.getMainLooper());
        }

    }



    /**
     * Skipped on the system OS, without a context or activity, and for launcher packages.
     * Otherwise the app must pass the native signature check, unless the intent extra
     * brisato_sign_verify is false. It must also carry a brisato_vr_pkg extra whose token native
     * code accepts. Each failure throws RuntimeException.
     */
    void verifyAppToken(){
        if (AppCheckHelper.isBrisatoSystem || NVRUtils.isBrisatoOS(mContext))
        {
            return;
        }
        if (mContext == null)
        {
            return;
        }
        Activity act = null;
        if(act == null && mContext instanceof Activity){
            act = (Activity) mContext;
        }
        if(act == null)
        {
            act = mActivity;
        }

        if (act == null){
            return;
        }

        String launcherName = act.getPackageName();
        if (isLauncherApp(launcherName))
        {
            return;
        }

        // The signature check is on by default: only an explicit false extra skips it.
        boolean verifySign = act.getIntent().getBooleanExtra("brisato_sign_verify",true);
        boolean success = false;
        if(!verifySign){
            success = true;
        }
        else{
            success = isBrisatoApp(mNativeService);
        }
        if (!success)
        {
            throw new RuntimeException("VerifyTokenData failed , App is not use System Signature, please check it !!!");
        }

        // The package named here is the one whose token native code checks.
        String initiatorPkgName = act.getIntent().getStringExtra("brisato_vr_pkg");
        if (initiatorPkgName == null)
        {
            throw new RuntimeException("VerifyTokenData failed , initiatorPkgName is null , please check the intent extra !!!");
        }
        boolean verifyResult = verifyTokenData(mNativeService,initiatorPkgName);
        if(!verifyResult){
            throw new RuntimeException("VerifyTokenData failed , please check it !!!");
        }
        Log.d(NVRLog.LOG_TAG,"VerifyTokenData success");
    }

    long getNativeService() {
        return mNativeService;
    }

    /**
     * Builds the config only when none is set: from the OS engine config when an OS manager
     * exists, else from defaults. Both internal eyes share that config object, and the app-facing
     * array is filled later by getRenderEyes.
     */
    void initEye() {
        if(mConfig == null){
            if(mBrisatoVROSManger != null){
                mConfig = new NVRConfig(getNVRConfig());
            }
            else{
                mConfig = new NVRConfig();
            }

        }
        mEyeInternal = new NVREye[EYE_NUM];
        mEyeApp = new NVREye[EYE_NUM];
        for (int i = 0; i < EYE_NUM; i++) {
            mEyeInternal[i] = new NVREye(i,true);
            mEyeInternal[i].mConfig = mConfig;
        }
    }

    /**
     * Writes native key 10. isDistortionEnabled reads the OS manager's flag whenever a manager
     * exists, so with a manager this setter's value is not what the getter reports.
     */
    @Override
    public void setDistortionEnable(boolean value) {
        setNVRParamI(10,value ? 1 : 0);

    }
    @Override
    public boolean isDistortionEnabled(){
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.isEnableDistortion();
        } else {
            return getNVRParamI(10) == 1;
        }
    }

    /**
     * 1 when AppCheckHelper accepts the environment of mContext, else 0.
     */
    int getEnv() {
       return AppCheckHelper.checkEnv(mContext) ? 1 : 0;
    }
    /**
     * Sends [near, far] as float key 1. resetFov and changeFov pass a far of 1000.
     */
    @Override
    public void setProjectionNearFar(float near,float far){
        float[] data = new float[2];
        data[0] = near;
        data[1] = far;
        setNVRParamFloatArray(1,data);
    }

    /**
     * Writes 1 to key 2, then returns the support flag computed in init, not a reply from native
     * code.
     */
    @Override
    public boolean showGaze() {
        setNVRParamI(2, 1);
        return isSupportGaze;
    }
    @Override
    public void hideGaze() {
        setNVRParamI(2, 0);
    }

    /**
     * Colour, size and distance go to keys 22, 23 and 24. Colour and distance are sent as float
     * arrays, size as an int.
     */
    @Override
    public void setGazeColor(float r, float g, float b) {
        float[] color = new float[3];
        color[0] = r;
        color[1] = g;
        color[2] = b;
        setNVRParamFloatArray(22,color);
    }

    @Override
    public void setGazeSize(int size) {
        setNVRParamI(23,size);
    }
    @Override
    public void setGazeDistance(float distance) {
        float[] dis = new float[1];
        dis[0] = distance;
        setNVRParamFloatArray(24,dis);
    }
    /**
     * The combined level goes to both OS levels and native key 3. The CPU-only and GPU-only
     * setters use keys 4 and 5.
     */
    @Override
    public void setPerformanceLevel(int level){
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
            mBrisatoVROSManger.setGPULevel(level);
        }
        setNVRParamI(3,level);
    }

    @Override
    public void setCPUPerformanceLevel(int level){
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
        }
        setNVRParamI(4,level);
    }
    @Override
    public void setGPUPerformanceLevel(int level){
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setGPULevel(level);
        }
        setNVRParamI(5,level);
    }

    /**
     * Lock and unlock do nothing while the handle is 0.
     */
    @Override
    public void lockTracker() {
        if (mNativeService != 0) {
            lockTracker(mNativeService);
        }
    }
    @Override
    public void unlockTracker() {
        if (mNativeService != 0) {
            unlockTracker(mNativeService);
        }
    }

    @Override
    public Platform getPlatform() {
        return mPlatform;
    }

    /**
     * Key 6 holds the render mode. Video mode is value 0, startVideoMode and stopVideoMode write 0
     * and 1, and isVideoMode checks for 0.
     */
    @Override
    public void setRenderMode(int mode) {
        setNVRParamI(6,mode);
    }

    @Override
    public int getRenderMode(){
        return getNVRParamI(6);
    }

    @Override
    public void startVideoMode() {
        setNVRParamI(6,0);
    }

    @Override
    public void stopVideoMode() {
        setNVRParamI(6,1);
    }

    /**
     * Low power goes to key 7 and DTR mode to key 8. DTR level goes to key 9 and, when present, to
     * the OS manager.
     */
    @Override
    public void setLowPowerMode(boolean value) {
        setNVRParamI(7,value ? 1 : 0);
    }

    @Override
    public void setDTRMode(boolean enable) {
        setNVRParamI(8,enable ? 1 : 0);
    }

    @Override
    public void setDTRLevel(int level) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setDTRLevel(level);
        }
        setNVRParamI(9,level);
    }

    @Override
    public boolean isDTRMode() {
        return  getNVRParamI(8) == 1;
    }

    @Override
    public int getDTRLevel() {
        return  getNVRParamI(9);
    }

    /**
     * MSAA key 12 is sent only when the handle is non-zero.
     */
    @Override
    public void setEnableMSAA(boolean value) {
        if(mNativeService != 0){
            setNVRParamI(12,value ? 1 : 0);
        }
    }

    @Override
    public boolean isVideoMode() {
        return  getNVRParamI(6) == 0;
    }



    /**
     * A null config keeps the current one, but a waiter is woken either way. notify wakes only one
     * of the threads waiting in getNVRConfig or getNVRConfigFullStr.
     */
    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        if (config != null) {
            mConfig = config;
        }
        synchronized (mConfigLock) {
            mConfigLock.notify();
        }
    }

    /**
     * Intentionally empty: resets arrive through the reset broadcast instead.
     */
    @Override
    public void onResetHeadTracker() {
    }
    /**
     * Stores the flag that getNVREnvParam reports as its fourth value.
     */
    @Override
    public void onFPSEnable(boolean isEnabled) {
        mFPS = isEnabled;
    }

    /**
     * Returns an empty string when no context is set, so callers that compare package names see no
     * match.
     */
    @Override
    public String getClientPackageName(){
        if(mContext == null) return "";
        return mContext.getPackageName();
    }
    @Override
    public void onLowPowerMode(boolean enable) {
        setLowPowerMode(enable);
    }

    private void enterVRMode() {
        if (mNativeService != 0) {
            enterNVRMode(mNativeService);
        }
    }
    /**
     * Used by onPause and by the activity-pause lifecycle callback. It does nothing once the
     * handle is 0.
     */
    public void leaveVRMode() {
        if (mNativeService != 0) {
            leaveNVRMode(mNativeService);
        }
    }

    /**
     * Prefers the OS manager's channel code, then the old manager's channel, and returns an empty
     * string when neither exists.
     */
    @Override
    public String getChannel() {
        if(mBrisatoVROSManger != null){
            return mBrisatoVROSManger.getChannelCode();
        }
        else if (mVRManager != null) {
           return mVRManager.getChannel();
        } else {
            return "";
        }
    }

    /**
     * Reads the private long field mEGLDisplay from the EGLDisplay implementation by reflection.
     * It returns 0 when the field is missing or not readable, and that value is what native
     * context and surface creation receive.
     */
    long getEGLDisplay(EGLDisplay eglDisplay) {
        Class cls = eglDisplay.getClass();
        long result = 0L;
        try {
            Field field = cls.getDeclaredField("mEGLDisplay");
            field.setAccessible(true);
            result = field.getLong(eglDisplay);
        } catch (NoSuchFieldException e) {
            Log.e("ccc","getEGLDisplay 0 failed !! "+e.getLocalizedMessage());
        } catch (IllegalAccessException e) {
            Log.e("ccc","getEGLDisplay 1 failed !! "+e.getLocalizedMessage());
        } catch (IllegalArgumentException e) {
            Log.e("ccc","getEGLDisplay 2 failed !! "+e.getLocalizedMessage());
        }
        return result;
    }

    /**
     * With an OS manager and a platform, returns the full engine config only when the OS service
     * code is 2 or more, else an empty array. Without a manager it returns manualConfig's native
     * data, or an empty array.
     */
    float[] getNVRConfigFull() {
        if(mBrisatoVROSManger != null && mPlatform != null){
            int service = mPlatform.getOSServiceCode();
            if(service >= 2){
                return getNVREngineConfigArray(true);
            }
            else{
                return new float[] {};
            }
        }
        else if(this.manualConfig != null){
            return this.manualConfig.getNativeData();
        }
        else{
            return new float[] {};
        }
    }

    /**
     * An empty array means waiting up to 500 ms for the old manager's config, then serialising
     * that config, or a default one. Without an old manager it returns an empty string. Otherwise
     * each value is joined with '_' and "-1" ends the string: {1.0, 2.5} gives "1.0_2.5_-1".
     */
    @Override
    public String getNVRConfigFullStr() {
        float[] configData = getNVRConfigFull();
        if (configData.length == 0) {
            if (mVRManager != null) {
                synchronized (mConfigLock) {
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                NVRConfig nvrConfig = mVRManager.getNVRConfig();
                if(nvrConfig == null){
                    Log.e(NVRLog.LOG_TAG,"NVRConfig is null from BrisatoVRManager !!!");
                    nvrConfig = new NVRConfig();
                }
                return nvrConfig.toFullString();
            } else {
                Log.e(NVRLog.LOG_TAG,"BrisatoVRManager is null from brisatoVRServiceGL !!!");
                return "";
            }
        } else {
            String result = "";
            // String concatenation in a loop copies the text for each value.
            for (float config : configData) {
                result += config +"_";
            }
            result +="-1";
            return result;
        }
    }

    /**
     * With an OS manager, returns its engine config array, or an empty one. Otherwise it waits up
     * to 500 ms for a config and then takes the old manager's config, a default config, or
     * manualConfig, in that order of preference.
     */
    float[] getNVRConfig() {
        if(mBrisatoVROSManger != null){
            float[] data = getNVREngineConfigArray(false);
            if(data == null){
                Log.e(NVRLog.LOG_TAG,"NVR Config is null!");
                return new float[]{};
            }
            Log.e(NVRLog.LOG_TAG,"NVR Config is "+ Arrays.toString(data));
            return data;
        }
        // The wait ends early when onVRConfigLoaded notifies, or after 500 ms. mConfig is then
        // checked again.
        if (mConfig == null) {
            synchronized (mConfigLock) {
                try {
                    mConfigLock.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(mConfig == null){
                mConfig = mVRManager.getNVRConfig();
                if (mConfig == null) {
                    mConfig = new NVRConfig();
                    if(manualConfig != null){
                        mConfig = manualConfig;
                    }
                }
            }
        }
        // Only a landscape surface overrides the config's screen size: 2560x1440 is written, while
        // 1080x1920 leaves the config unchanged.
        if(mWidth > 0 && mHeight > 0 && mWidth > mHeight){
            mConfig.setScreen_width(mWidth);
            mConfig.setScreen_height(mHeight);
        }

        float[] data = mConfig.getNativeData();
        if(data == null){
            Log.e(NVRLog.LOG_TAG,"NVR Config is null2!");
            return new float[]{};
        }
        return data;
    }

    /**
     * Copies the OS log level, debug and distortion flags into static fields, then returns
     * [logLevel, debug, distortion, fps]. Without a manager it returns whatever the static fields
     * and mFPS already hold.
     */
    int[] getNVREnvParam() {
        if (mBrisatoVROSManger != null) {
            NVRLog.LOG_LEVEL = mBrisatoVROSManger.getLogLevel();
            NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1 : 0;
            // A locally enabled FPS display wins. Otherwise the OS manager's FPS flag decides.
            mFPS = isEnableFPS() ? true : mBrisatoVROSManger.isEnableFPS();
            Log.v(NVRLog.LOG_TAG,"=== log level: "+NVRLog.LOG_LEVEL+" distortion: "+NVRConfig.DISTORTION+",fps:"+mFPS+",debug:"+NVRUtils.DEBUG);
        } else {
            Log.w(NVRLog.LOG_TAG,"=== cannot find vr os manager");
        }
        return new int[]{NVRLog.LOG_LEVEL, (NVRUtils.DEBUG ? 1 : 0), NVRConfig.DISTORTION,(mFPS ? 1 : 0)};
    }

    /**
     * Returns an empty array instead of null when there is no manager or the manager has no value.
     */
    float[] getNVROSParameters(String command) {
        if (mBrisatoVROSManger != null) {
            float[] result = mBrisatoVROSManger.getParametersFloatArray(command);
            if(result == null){
                return new float[0];
            }
            return result;
       } else {
           return new float[0];
       }
    }

    /**
     * Null or empty value arrays are not sent.
     */
    void setNVROSParameters(String command,float[] values) {
        if (mBrisatoVROSManger != null && values != null && values.length > 0) {
            mBrisatoVROSManger.setParametersFloatArray(command,values);
        }
    }

    /**
     * Screenshot state. The file name and listener persist between requests, and the region fields
     * are rewritten by each startScreenShot call.
     */
    ScreenShotThread brisatoScreenShotThread;
    String screenShotFileName = "sdcard/brisato_sdk_screenshot.png";
    NVRScreenShotListener mOnScreenShotListener;
    int screenShotXStart;
    int screenShotYStart;
    int screenShotWidth;
    int screenShotHeight;

    /**
     * Handles pixel data for commands containing "screenshot". Width and height are the second and
     * third '_'-separated fields, so "screenshot_1920_1080" gives 1920 by 1080. The first request
     * creates and starts the saving thread and sleeps 16 ms. A request that arrives while a save
     * is still running gets onFailed and is dropped.
     */
    void setBytesArray(String command,byte[] data){
        if(command.contains("screenshot")){
            String[] params = command.split("_");
            // Integer.valueOf throws on a non-numeric field, and a command with fewer than three
            // fields fails on the index.
            int w = Integer.valueOf(params[1]);
            int h = Integer.valueOf(params[2]);
            if(brisatoScreenShotThread == null){
                brisatoScreenShotThread = new ScreenShotThread(screenShotFileName,data,w,h);
                brisatoScreenShotThread.start();
                try {
                    Thread.sleep(16);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Only one save runs at a time. A busy thread makes this request fail instead of
            // queuing it.
            if(brisatoScreenShotThread.isSaving()){
                if(mOnScreenShotListener != null){
                    mOnScreenShotListener.onFailed();
                }
                return;
            }
            brisatoScreenShotThread.setPixelData(screenShotFileName,data,w,h);
            brisatoScreenShotThread.setScreenShotRegion(screenShotXStart,screenShotYStart,screenShotWidth,screenShotHeight);
            brisatoScreenShotThread.setListener(mOnScreenShotListener);
            brisatoScreenShotThread.wakeUp();

        }

    }

    /**
     * A null file name or null listener keeps the previous one. Writing 1 to key 302 asks native
     * code for a capture, and the pixels come back through setBytesArray.
     */
    @Override
    public void startScreenShot(String screenShotFileName, int screenShotXStart, int screenShotYStart,
            int screenShotWidth, int screenShotHeight, NVRScreenShotListener mOnScreenShotListener) {
        if(screenShotFileName != null){
            this.screenShotFileName = screenShotFileName;
        }
        if(mOnScreenShotListener != null){
            this.mOnScreenShotListener = mOnScreenShotListener;
        }
        this.screenShotXStart = screenShotXStart;
        this.screenShotYStart = screenShotYStart;
        this.screenShotWidth = screenShotWidth;
        this.screenShotHeight = screenShotHeight;
        setNVRParamI(302,1);
    }

    /**
     * "_fbo_info_" goes to video capture: "-1" clears both buffer ids. Otherwise "a,b" is passed
     * as setBufferId(b, a), so "5,7" gives setBufferId(7, 5). Any other command is passed to the
     * OS manager when the command and value are non-null.
     */
    void setNVROSParameterString(String command,String parameter) {
        if ("_fbo_info_".equals(command)) {
            if(parameter.equals("-1")){
                BrisatoVideoCapture.getInstance().setBufferId(-1,-1);
                return;
            }
            String[] datas = parameter.split(",");
            BrisatoVideoCapture.getInstance().setBufferId(Integer.valueOf(datas[1]),Integer.valueOf(datas[0]));
        } else {
            if(mBrisatoVROSManger != null
                    && command != null
                    && parameter != null){
                mBrisatoVROSManger.setParameters(command,parameter);
            }
        }
    }

    /**
     * "declare_marker" is answered locally from the plugin manager: 1 when the marker plugin is
     * declared. Other keys read the OS string, and -255 marks a missing or non-numeric value.
     */
    int getNVROSParameterInt(String key){
        if(key != null && key.equals("declare_marker")){
            return BrisatoPluginManager.getInstance().isDeclaredPluginId(
                    BrisatoPluginManager.getInstance().getMarkerPluginId())
                    ? 1 : 0;
        }
        String data = this.getNVROSParametersString(key);
        if(data == null || data.length() == 0){
            return -255;
        }
        try {
            return Integer.parseInt(data);
        } catch (Exception e) {
            Log.e(NVRLog.LOG_TAG,"getNVROSParameterInt Failed , key="+key+" , "+e.getLocalizedMessage());
            return -255;
        }
    }

    /**
     * "check_sensor_data" only toggles the local sensor watchdog and is not sent to the OS.
     */
    void setNVROSParameterInt(String key,int parameter) {
        if("check_sensor_data".equals(key)){
            this.checkSensorDataStatus = parameter == 1;
            return;
        }
        if(mBrisatoVROSManger != null && key != null){
            mBrisatoVROSManger.setParameters(key,String.valueOf(parameter));
        }
    }

    /**
     * Same reading rules as the int version, with -255f marking a missing or bad value.
     */
    float getNVROSParameterFloat(String key){
        String data = this.getNVROSParametersString(key);
        if(data == null || data.length() == 0){
            return -255f;
        }
        try {
            return Float.parseFloat(data);
        } catch (Exception e) {
            Log.e(NVRLog.LOG_TAG,"getNVROSParameterFloat Failed , key="+key+" , "+e.getLocalizedMessage());
            return -255f;
        }
    }

    void setNVROSParameterFloat(String key,float parameter) {
        if(mBrisatoVROSManger != null && key != null){
            mBrisatoVROSManger.setParameters(key,parameter + "");
        }
    }

    /**
     * A null or empty reply and a missing manager all give an empty string.
     */
    String getNVROSParametersString(String command) {
        if (mBrisatoVROSManger != null) {
            String result = mBrisatoVROSManger.getParameters(command);
            if(result != null && result.length() > 0){
                return result;
            }
            return "";
        } else {
            return "";
        }
    }

    /**
     * eye is an internal index, 0 or 1, not the render-order slot. The matrix goes to the eye and
     * to the eye-info listener, each skipped when null.
     */
    void updateEyeView(int eye, float[] matrix) {
        BrisatoVR.logVerbose("updateEyeView: "+eye+","+Arrays.toString(matrix));
        if(mEyeInternal != null && matrix != null){
            mEyeInternal[eye].updateNativeView(matrix);
        }
        if(mNVREyeInfoListener != null && matrix != null){
            mNVREyeInfoListener.onViewUpdate(eye,matrix);
        }
    }

    void updateEyeProjection(int eye, float[] matrix) {
        BrisatoVR.logVerbose("updateEyeProjection: "+eye+","+Arrays.toString(matrix));
        if(mEyeInternal != null && matrix != null){
            mEyeInternal[eye].updateNativeProjection(matrix);
        }
        if(mNVREyeInfoListener != null && matrix != null){
            mNVREyeInfoListener.onProjectionUpdate(eye,matrix);
        }
    }


    /**
     * Keeps the latest frustum for each eye even without a listener, so setNVREyeInfoListener can
     * replay it later.
     */
    SparseArray<float[]> eyeFrustumArr;
    void updateEyeFrustum(int eye, float[] matrix) {
        BrisatoVR.logVerbose("updateEyeFrustum: "+eye+","+Arrays.toString(matrix));
        if(mEyeInternal != null && matrix != null){
            mEyeInternal[eye].setFrustum(matrix);
        }
        if(eyeFrustumArr == null){
            eyeFrustumArr = new SparseArray<>(EYE_NUM);
        }
        // append adds or replaces the entry for this eye index.
        eyeFrustumArr.append(eye,matrix);
        if(mNVREyeInfoListener != null && matrix != null){
            notifyEyeInfoListener = true;
            mNVREyeInfoListener.onFurstumUpdate(eye,matrix);
        }
    }

    /**
     * The FrameTicker is created once and restarted on later calls. Each tick sends its timestamp
     * to native code unless the ticker has been stopped or the handle released.
     */
    void startVsyncCore(){
        if (mVSync == null) {
            mVSync = new FrameTicker(new VSyncListener() {

                @Override
                public void onVSync(long timestamp) {
                    // After stopVsyncCore sets mVSync to null, ticks that are still pending are
                    // dropped here.
                    if (mVSync == null || mNativeService == 0) {
                        return;
                    }
                    notifyVSync(mNativeService,timestamp);
                }
            });
        }
        mVSync.start();
    }

    /**
     * Quitting and clearing the ticker makes the next startVsyncCore create a fresh one.
     */
    void stopVsyncCore(){
        if (mVSync != null) {
            BrisatoVR.logDebug("==================Vsync===quit");
            mVSync.quit();
            mVSync = null;
        }
    }

    /**
     * Runs on the activity's UI thread, or is posted to the VR view when no activity is set.
     */
    void startVSync() {
        BrisatoVR.logDebug("start java vsync");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                startVsyncCore();
            }
        };
        if(getActivity() == null){
            getVRView().post(r);
        }
        else{
            getActivity().runOnUiThread(r);
        }
    }

    /**
     * Uses the same thread choice as startVSync, so start and stop run on the same thread.
     */
    void stopVSync() {
        BrisatoVR.logDebug("stop java vsync");
        Runnable r = new Runnable() {
            @Override
            public void run() {
                stopVsyncCore();
            }
        };
        if(getActivity() == null){
            getVRView().post(r);
        }
        else{
            getActivity().runOnUiThread(r);
        }
    }



    /**
     * Levels chosen by native code go to whichever managers exist, old, OS or both.
     */
    void setDTRLevelJNI(int level) {
        if (mVRManager != null) {
            mVRManager.setDTRLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setDTRLevel(level);
        }
    }

    void setCPULevelJNI(int level) {
        BrisatoVR.logVerbose("setCPULevelJNI."+level);
        if (mVRManager != null) {
            mVRManager.setCPUPerformanceLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setCPULevel(level);
        }
    }

    void setGPULevelJNI(int level) {
        BrisatoVR.logVerbose("setGPULevelJNI."+level);
        if (mVRManager != null) {
            mVRManager.setGPUPerformanceLevel(level);
        }
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setGPULevel(level);
        }
    }

    /**
     * Mode 0 posts the event to the main handler, creating it if needed. Mode 1 queues it on the
     * GL thread, through queueEvent2 when the view is a BrisatoVRView. Mode 2 runs it on the
     * thread pool. Any other mode is ignored.
     */
    void sendEventForThread(final int eventId,int threadMode) {
        if (threadMode == 0) {
            if(mHandler == null)
                initHandle();
            if(mHandler != null){
                mHandler.post(new EventRunnable(eventId));
            }
        } else if (threadMode == 1) {
            if(mView != null && mView instanceof BrisatoVRView){
                ((BrisatoVRView) mView).queueEvent2(new EventRunnable(eventId));
            }
            else if(mView != null){
                mView.queueEvent(new EventRunnable(eventId));
            }
        } else if (threadMode == 2) {
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    if (mNativeService == 0) {
                        return;
                    }
                    EventRunnable runnable = new EventRunnable(eventId);
                    runnable.run();
                }
            });
        }
    }
    /**
     * Without an OS manager, 1 on the system OS and 0 otherwise.
     */
    int getBrisatoOSVersion() {
        if (mBrisatoVROSManger != null) {
            return mBrisatoVROSManger.getNVROSVersionCode();
        } else {
            return AppCheckHelper.isBrisatoSystem ? 1 : 0;
        }
    }



    /**
     * 1 when the OS manager applies FIFO scheduling to this process, 0 when it refuses or is
     * absent.
     */
    int setFIFOSched(int prio, int group) {
        if (mBrisatoVROSManger != null) {
            if (mBrisatoVROSManger.setThreadSchedFifo(getClientPackageName(), android.os.Process.myPid(), prio, group)) {
                return 1;
            } else {
                return 0;
            }
        } else {
            Log.e(NVRLog.LOG_TAG,"set fifo sched failed since manager is null");
            return 0;
        }
    }

    /**
     * Values sent before init has produced a handle are logged and lost.
     */
    @Override
    public void setNVRParamI(int type,int value){
        if(mNativeService != 0){
            setNVRParamI(mNativeService,type, value);
        }
        else{
            Log.e("ccc", ">>>>>setNVRParamI failed because NativeLib not init ,"+type+","+value+","+mNativeService);
        }
    }
    /**
     * Returns -1 without reaching native code.
     */
    @Override
    public int setNVRParamStr(int type,String[] value){
        return -1;
    }

    /**
     * Key 50 is computed locally as the config's near value times 1000, so 0.032 gives 32. Key 57
     * is the current network state. Without a handle, key 43 gives -1 and other keys give 0.
     */
    @Override
    public int getNVRParamI(int type){
        if(type == 50){
            return (int)(getConfigNear() * 1000);
        }
        if(type == 57){
            return BrisatoRequestUtil.isNetworkAvailable(mContext) ? 1 : 0;
        }
        if(mNativeService != 0){
            return getNVRParamI(mNativeService,type);
        }
        if(type == 43){
            return -1;
        }
        return 0;
    }

    /**
     * Returns an empty string without a handle.
     */
    @Override
    public String getNVRParamString(int type) {
        if(mNativeService != 0){
            return getNVRParamS(mNativeService,type);
        }
        return new String();
    }

    @Override
    public void setNVRParamFloatArray(int type, float[] value) {
        if(mNativeService != 0){
            setNVRParamFloatArray(mNativeService,type,value);
        }
    }

    /**
     * Both int-returning setters return 0 when the handle is 0.
     */
    @Override
    public int setNVRParamIntArray(int type, int[] value) {
        if(mNativeService != 0){
            return setNVRParamIA(mNativeService,type, value);
        }
        return 0;
    }
    @Override
    public int setNVRParamI_RTN(int type,int value){
        if(mNativeService != 0){
            return setNVRParamI_RTN(mNativeService,type, value);
        }
        return 0;
    }
    /**
     * Both array getters need native SDK 468 or later and a handle, and return 0 otherwise.
     */
    @Override
    public int getNVRParamIA(int type, int[] index, int[] value){
        if(BrisatoVRApi.NVR_SDK_VERSION < 468 || mNativeService == 0){
            return 0;
        }
        return getNVRParamIA(mNativeService,type,index,value);
    }

    @Override
    public int getNVRParamFA(int type, float[] index, float[] value){
        if(BrisatoVRApi.NVR_SDK_VERSION < 468 || mNativeService == 0){
            return 0;
        }
        return getNVRParamFA(mNativeService,type,index,value);
    }



    /**
     * Sends an int array as floats through the float-array setter, so {1, 2} arrives as {1.0f,
     * 2.0f}. Ints beyond 2^24 lose precision in that conversion. Nothing is sent without a handle.
     */
    @Override
    public void setIntArrayKeyValue(int key,int[] value){
        if(mNativeService != 0){
            float[] floatData = new float[value.length];
            int i = 0;
            for(int v : value){
                floatData[i++] = v;
            }
            setNVRParamFloatArray(mNativeService,key,floatData);
        }
    }

    /**
     * JNI entry points. Those with a long first parameter expect mNativeService and are called
     * only after a zero check.
     */
    public native long initNativeApi(GLSurfaceView view,Activity activity,int engineType);
    private native long initNativeApi2(GLSurfaceView view,int engineType);
    public native void destoryNativeApi(long mNativeAplication);
    public native long[] getPlatformInfo(long ptr);
    private native void createNVRContext(long ptr,long eglDisplay,Surface surface);
    private native void destoryNVRContext(long ptr);

    private native void createNVRSurface(long ptr,long eglDisplay,Surface surface);
    private native void destoryNVRSurface(long ptr);
    private native void createDTRContextSurface(long ptr,Surface surface);
    private native void destoryDTRContextSurface(long ptr);

    private native int enterNVRMode(long ptr);
    private native void leaveNVRMode(long ptr);

    /**
     * These are synchronized native methods, so they lock this object. Pose fetches from different
     * threads therefore wait on each other and on other synchronized methods here, such as
     * getComposer.
     */
    private native synchronized float[] getHeadInfo(long ptr);
    private native synchronized int getHeadInfo2(long ptr,float[] matrix);
    private native synchronized int getHeadInfo3(long ptr,float[] matrix,float pt);
    private native synchronized float[] preDraw(long ptr);
    private native synchronized int preDraw2(long ptr,float[] matrix);
    private native synchronized int preDraw247(long ptr,float[]matrix);
    private native synchronized int getHeadInfo247(long ptr, int eye ,float[] matrix,float pt);
    private native synchronized void getQuaternion(long ptr, int eye ,float pt,float[] quaternion);

    private native void postDraw(long ptr);

    private native float[] getEyeView(long ptr, int eye);

    private native float[] getProjection(long ptr, int eye);

    private native int preDrawEye(long ptr, int eye);

    private native void postDrawEye(long ptr, int eye);

    private native int getInputKey(long ptr, int keyCode);

    private native void resetTracker(long ptr);
    private native void onRevSensorData(long ptr,int type,long timestamp, int accuracy, float[] values);
    private native void lockTracker(long ptr);
    private native void unlockTracker(long ptr);

    private native void notifyVSync(long ptr,long timestamp);
    private native float[] getOriginalTracker(long ptr);

    public native void setNVRParamI(long ptr, int type,int value);
    private native void setNVRParamS(long ptr, int type,String value);
    public native int getNVRParamI(long ptr,int type);
    public native int setNVRParamStr(long ptr,int type,String[] value);
    native String getNVRParamS(long ptr,int type);
    private native void setNVRParamFloatArray(long ptr, int type, float[] value);
    private native int setNVRParamIA(long ptr, int type, int[] value);
    private native int setNVRParamI_RTN(long ptr, int type, int value);
    private native int getNVRParamIA(long ptr, int type, int[] index,int[] value);
    private native int getNVRParamFA(long ptr, int type, float[] index,float[] value);
    private native void requestRender(long ptr);
    private native int isDTRSupport(long ptr);
    private native void handleNVREventNative(long ptr, int eventId);
    private native void setView(long ptr, GLSurfaceView view);
    private native void setActivity(long ptr, Activity activity);

    /**
     * Native token and signature checks used by verifyAppToken, createVerifyToken and
     * isUseNibSignature.
     */
    private native void createTokenData(long ptr);
    private native boolean verifyTokenData(long ptr,String pkgName);
    private native boolean isBrisatoApp(long ptr);
    private native boolean isLauncherApp(String pkgName);

    /**
     * Writes a texture to filePath. The int array carries width, height and two swap flags.
     */
    native boolean nativeExportTexture(long servicePtr,int textureId, int[] imageSize, String filePath);


    /**
     * Key 27 reports multiview support, key 26 holds the enable flag and key 30 reports the second
     * multiview variant.
     */
    @Override
    public boolean isSupportMultiView() {
        int result = getNVRParamI(27);
        if (1 == result) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setEnableMultiView(boolean enable) {
        setNVRParamI(26,enable ? 1 : 0);
    }
    @Override
    public boolean isEnableMultiView(){
        int result = getNVRParamI(26);
        if (1 == result) {
            return true;
        } else {
            return false;
        }
    }
    @Override
    public boolean isSupportMultiView2(){
        int v = getNVRParamI(30);
        if (1 == v) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A motion event that arrives before any listener is kept in syncFrameDataArr, and the next
     * listener to register receives it once.
     */
    NVRSyncFrameCoordListener nvrSyncFrameCoordListener;
    private float[] syncFrameDataArr;

    @Override
    public void setSyncFrameCoordListener(NVRSyncFrameCoordListener listener) {
        this.nvrSyncFrameCoordListener = listener;
        if(syncFrameDataArr != null){
            nvrSyncFrameCoordListener.onMotionEvent(syncFrameDataArr[0], syncFrameDataArr[1], (int) syncFrameDataArr[2]);
            syncFrameDataArr = null;
        }
    }

    /**
     * Only type 101 is handled. Its parameters are x, y and an action value truncated to int, so
     * 2.0 becomes 2.
     */
    void callBackFromNative(int type,float[] param){
        if(101 == type){
            if(nvrSyncFrameCoordListener != null){
                nvrSyncFrameCoordListener.onMotionEvent(param[0], param[1],(int) param[2]);
            }
            else{
                syncFrameDataArr = param;
            }
        }
    }

    /**
     * verifyStatus is -1 until notifyVerifyResult stores a value. preDraw treats 1 through 10 as
     * failure.
     */
    private boolean keyStoreInvalid = false;
    private int verifyStatus = -1;
    private String pluginIds = "";

    /**
     * Marks the key store invalid when the current time is past its expiry time.
     * notifyVerifyResult then reports status 7 whatever status it was given.
     */
    BrisatoKeyStore getBrisatoKeyStore(){
        BrisatoVR.logDebug("--------NKS Init-------");
        BrisatoKeyStore keyStore = new BrisatoKeyStore(getContext());
        keyStoreInvalid = System.currentTimeMillis() > keyStore.getInValidTime();
        if(keyStoreInvalid){
            Log.d("ccc","keyStoreInvalid_"+System.currentTimeMillis()+">"+keyStore.getInValidTime());
        }
        return keyStore;
    }

    /**
     * In free pay mode (0) nothing is stored, so verifyStatus stays at its last value. An invalid
     * key store turns any status into 7, which makes preDraw output an identity pose. Plugin id
     * parsing is posted to the main handler and skipped when that handler is null.
     */
    void notifyVerifyResult(int verifyStatus,String pluginIds){
        if(BrisatoVR.getSDKPayMode() == 0){
            Log.d("ccc","free version do not need verify !");
            return;
        }
        if(keyStoreInvalid){
            verifyStatus = 7;
        }
        this.verifyStatus = verifyStatus;
        this.pluginIds = pluginIds;
        if(this.verifyStatus == 4){
            Log.e("ccc",">>>>> SERVER VERIFY FAILED, SDK WILL STOP WORKING !!! \n>>>>> PLEASE CHECK YOUR CODE !!! \n>>>>> PRINT BY BRISATO SDK");
        }
        if(mHandler != null){
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    BrisatoPluginManager.getInstance().parsePluginIds(BrisatoVRServiceGL.this);
                }
            });
        }
        else{
            Log.e("ccc",">>>>> Why mHandle is null !!!!");
        }
    }

    @Override
    public int getVerifyStatus() {
        return verifyStatus;
    }

    @Override
    public String getPluginIds() {
        return pluginIds;
    }

    /**
     * false without a handle, else the native signature check.
     */
    boolean isUseNibSignature(){
        if(mNativeService == 0){
            return false;
        }
        return isBrisatoApp(mNativeService);
    }

    String getSignData(){
        return AppCheckHelper.getChecker(mContext);
    }

    /**
     * Reads data.nvr from another package's private files through a package context. Each failure
     * is logged and returns an empty string. The file is read with a single read call sized by
     * available().
     */
    String getNVRData(String pkgName){
        String result = "";
        FileInputStream inputStream = null;
        try {
            Context pkgContext = mContext.createPackageContext(pkgName,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            inputStream = pkgContext.openFileInput("data.nvr");
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            result = new String(buffer,"UTF-8");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ccc","NameNotFoundException getDataFromPkg failed ,"+pkgName+","+e.getLocalizedMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e("ccc","FileNotFoundException getDataFromPkg failed ,"+pkgName+","+e.getLocalizedMessage());
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            Log.e("ccc","UnsupportedEncodingException getDataFromPkg failed ,"+pkgName+","+e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("ccc","IOException getDataFromPkg failed ,"+pkgName+","+e.getLocalizedMessage());
            e.printStackTrace();
        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Key 11, or 0 without a handle.
     */
    public int getFrameLevel(){
        if(mNativeService != 0){
            return getNVRParamI(11);
        }
        return 0;
    }

    @Override
    public void requestRender() {
        if(mNativeService != 0){
            requestRender(mNativeService);
        }
    }

    /**
     * 40-float pose buffer shared across frames: a 4x4 head view, then a position, and in the
     * 40-float form per-eye data. tempPosLen is how many floats the last native call filled.
     */
    float[] tempPose = new float[40];
    int tempPosLen = 0;
    /**
     * -1 means no sensor sample since the last start or stop. The preDraw watchdog ignores that
     * state.
     */
    private long sensorCallbackTime = -1L;

    /**
     * Called once per frame on the render thread. It applies configured extra rotation once, and
     * handles the grid texture in DTR mode. It then fetches the pose with the call that matches
     * the native SDK version and fills mHeadInfo and both internal eyes. It returns null when
     * fewer than 16 floats arrive, and otherwise the same shared HeadInfo each frame.
     */
    @Override
    public HeadInfo preDraw() {
        if(brisatoSDKConfig != null && isExtraRotationEnabled && !configExtraRotationInfo){
            setEyeExtraRotation(114,brisatoSDKConfig.getExtraRotationX(0));
            setEyeExtraRotation(115,brisatoSDKConfig.getExtraRotationY(0));
            setEyeExtraRotation(116,brisatoSDKConfig.getExtraRotationZ(0));
            setEyeExtraRotation(117,brisatoSDKConfig.getExtraRotationX(1));
            setEyeExtraRotation(118,brisatoSDKConfig.getExtraRotationY(1));
            setEyeExtraRotation(119,brisatoSDKConfig.getExtraRotationZ(1));
            configExtraRotationInfo = true;
        }
        // The grid texture is built in two steps. The thread pool decodes the bitmap, and the next
        // frame uploads it on this GL thread and sends its id as key 107. Decoding starts only
        // while the texture id is -2, and the loading flag prevents a second decode.
        if(!isDFTMode && gridTextureBmp != null && BrisatoVRApi.gridTextureId < 0){
            BrisatoVRApi.gridTextureId = NVRUtils.initTexture(gridTextureBmp,false);
            setIntKeyValue(107,BrisatoVRApi.gridTextureId);
            gridTextureBmp = null;
        }
        else if(!isDFTMode && gridTextureBmp == null && !loadingGridTextureBmp && BrisatoVRApi.gridTextureId == -2){
            loadingGridTextureBmp = true;
            getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    gridTextureBmp = BitmapFactory.decodeByteArray(NVRUtils.GRID_TEXTURE_PNG,0,7252);
                }
            });
        }
        // When enabled on SDK 226 or later, the untouched native tracker matrix is copied into
        // HeadInfo before the predicted pose is read.
        if(mNativeService != 0){
            if(BrisatoVRApi.NVR_SDK_VERSION >= 226 && mHeadInfo.isEnableOriginRotMatrix){
                System.arraycopy(getOriginalTracker(mNativeService),0,mHeadInfo.getOriginalHeadViewInternal(),0,16);
            }
            // SDK below 224 returns a new array. From 224 native code fills tempPose, with
            // preDraw2 below 247 and preDraw247 from 247 on.
            if(BrisatoVRApi.NVR_SDK_VERSION < 224){
                tempPose = preDraw(mNativeService);
                if(tempPose != null){
                    tempPosLen = tempPose.length;
                }
                else{
                    tempPosLen = 0;
                }
            }
            else if(mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION < 247){
                tempPosLen = preDraw2(mNativeService,tempPose);
            }
            else if(mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 247){
                tempPosLen = preDraw247(mNativeService,tempPose);
            }
            else{
                tempPosLen = 0;
            }
            // A failed verification overwrites the first 16 floats with the identity matrix, so
            // rendering stops following head motion.
            if(verifyStatus > 0 && verifyStatus <= 10){
                System.arraycopy(tmpIdentityMatrix,0,tempPose,0,16);
                BrisatoVR.logError("Brisato VR SDK Verify Failed, Status is "+verifyStatus);
            }
            if(tempPose == null || tempPosLen < 16){
                return null;
            }
            // External sensor position is applied first. A pose longer than 16 floats overwrites
            // it with native values or with zeros below.
            if(mExtSensorPosition != null){
                mHeadInfo.setPosition(mExtSensorPosition[0],mExtSensorPosition[1],mExtSensorPosition[2]);
            }
            // A longer pose carries a position in floats 16–18, which is used only when the 6DOF
            // plugin is declared, else the position is zeroed. Both eyes start with the head
            // rotation.
            if(tempPosLen > 16){
                mHeadInfo.isIarEnabled = false;
                System.arraycopy(tempPose,0,mHeadInfo.getHeadViewInternal(),0,16);
                System.arraycopy(tempPose,0,mHeadInfo.getEyeRotation(0),0,16);
                System.arraycopy(tempPose,0,mHeadInfo.getEyeRotation(1),0,16);
                if(BrisatoVR.isPlugin6DOFDeclared()){
                    mHeadInfo.setPosition(tempPose[16],tempPose[17],tempPose[18]);
                    mHeadInfo.setEyePosition(0,tempPose[16],tempPose[17],tempPose[18]);
                    mHeadInfo.setEyePosition(1,tempPose[16],tempPose[17],tempPose[18]);
                    SixDofManager.getInstance().updateHeadPosition(tempPose[16],tempPose[17],tempPose[18]);
                }
                else{
                    mHeadInfo.setPosition(0f,0f,0f);
                    mHeadInfo.setEyePosition(0,0f,0f,0f);
                    mHeadInfo.setEyePosition(1,0f,0f,0f);
                }
                // The 40-float form has a left eye rotation at 0, position at 16, right eye
                // rotation at 19, position at 35. Float 38 equal to 1 enables per-eye IAR data,
                // and float 39 equal to 0 marks mapping. Per-eye values are copied only when IAR
                // is on or BrisatoVRApi.isOculusOsEnv is set.
                if(tempPosLen > 32 && tempPosLen == 40 && tempPose.length >= 38){
                    mHeadInfo.isIarEnabled = 1.0f == tempPose[38];
                    mHeadInfo.isIarMapping = 0.0f == tempPose[39];
                    if(mHeadInfo.isIarEnabled || BrisatoVRApi.isOculusOsEnv){
                        System.arraycopy(tempPose,0,mHeadInfo.getEyeRotation(0),0,16);
                        System.arraycopy(tempPose,16,mHeadInfo.getEyePosition(0),0,3);
                        System.arraycopy(tempPose,19,mHeadInfo.getEyeRotation(1),0,16);
                        System.arraycopy(tempPose,35,mHeadInfo.getEyePosition(1),0,3);
                    }
                }
            }
            else{
                System.arraycopy(tempPose,0,mHeadInfo.getHeadViewInternal(),0,16);
            }
            // With isOculusOsEnv set, each eye takes its own rotation. Otherwise both eyes take
            // the head view.
            int length = mEyeInternal.length;
            for(int i = 0;i < length;i++){
                // the eyes follow the config the service holds, e.g. one the config service loads later,
                // and keep their last one while it holds none (after a pause)
                if(mConfig != null){
                    mEyeInternal[i].mConfig = mConfig;
                }
                if(BrisatoVRApi.isOculusOsEnv){
                    mEyeInternal[i].updateRotation(mHeadInfo.getEyeRotation(i));
                }
                else{
                    mEyeInternal[i].updateRotation(mHeadInfo.getHeadViewInternal());
                }
            }
        }
        // Warns only when sensor samples have arrived before, the last one is more than 15000 ms
        // old and the watchdog is on. It logs the gyroscope's description to help diagnose the
        // problem.
        if(checkSensorDataStatus && sensorCallbackTime > 0 && System.currentTimeMillis() - sensorCallbackTime > 15000){
            Log.w("ccc","Warning Warning Waring >>> SensorData has a problem (>15s has no data callback) , Please Check the Sensor is OK ???");
            if(nvrSensor != null && nvrSensor.getSensorDataManager() != null){
                SensorManager sensorManager = nvrSensor.getSensorDataManager().getSensorManager();
                if(sensorManager != null){
                    Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
                    if(gyroscope != null){
                        Log.d("ccc",gyroscope.toString());
                    }
                }
            }
        }
        // Runs on every frame. checkDeviceStatus itself limits the work to one sample every 300
        // ms.
        checkDeviceStatus(mHeadInfo);
        return mHeadInfo;
    }

    /**
     * Refills and returns the same two-slot array on each call. With RENDER_RL, slot 0 is internal
     * eye 1, so callers index by render order, not by left and right.
     */
    @Override
    public NVREye[] getRenderEyes() {
        if(mRenderOrder == RENDER_LR){
            mEyeApp[0] = mEyeInternal[0];
            mEyeApp[1] = mEyeInternal[1];
        }
        else{
            mEyeApp[0] = mEyeInternal[1];
            mEyeApp[1] = mEyeInternal[0];
        }
        return mEyeApp;
    }

    /**
     * Returns -1 without a handle.
     */
    @Override
    public int preDrawEye(int eye) {
        if(mNativeService != 0){
            return preDrawEye(mNativeService,eye);
        }
        return -1;
    }

    @Override
    public void postDrawEye(int eye) {
        if(mNativeService != 0){
            postDrawEye(mNativeService,eye);
        }
    }

    @Override
    public void postDraw() {
        if(mNativeService != 0){
            postDraw(mNativeService);
        }
    }

    /**
     * The OS manager takes the mode directly. Without it, a broadcast carries vr_mode as true for
     * any non-zero mode.
     */
    @Override
    public void setSystemVRMode(int mode) {
        if(mBrisatoVROSManger != null){
            mBrisatoVROSManger.setSystemVRMode(mode);
            return;
        }
        if(mContext != null){
            Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
            intent.putExtra("vr_mode",mode != 0);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * handle == 1 means the app handles the key itself. OS service version 13 or later uses the
     * call that includes the package name. Without a manager, a broadcast carries the flag
     * instead.
     */
    @Override
    public void regHandleNKey(int handle) {
        if(mBrisatoVROSManger != null){
            if(Integer.valueOf(mBrisatoVROSManger.getServiceVersion()) >= 13){
                mBrisatoVROSManger.setNKeyHandlerWithName(handle == 1,getClientPackageName());
                return;
            }
            mBrisatoVROSManger.setNKeyHandler(handle == 1);
            return;
        }
        if(mContext != null){
            Intent intent = new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode",handle == 1);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Each sensor event goes to native code first, then to the app's listeners, and its arrival
     * time feeds the watchdog. Head rotation and position from an external source are stored for
     * the getters. After the sensor starts, the 6DOF service listener is removed, so positions
     * arrive only through onHeadPosition.
     */
    void startSensor(int mode){
        nvrSensor.start(mContext, mode, new NVRSensorListener() {
            @Override
            public void onSensorChanged(SensorEvent event) {
                if(mNativeService != 0){
                    onRevSensorData(mNativeService,event.sensor.getType(),event.timestamp,event.accuracy,event.values);
                    notitySensorChanged(event);
                    sensorCallbackTime = System.currentTimeMillis();
                    return;
                }
                Log.w("ccc","Warning mNativeService is 0, please check the code !!!");
            }

            @Override
            public void onHeadRotation(float[] headView) {
                mExtSensorHeadView = headView;
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {
                notityAccuracyChanged(sensor,accuracy);
            }

            // Scales the caller's array in place and keeps a reference to it. With scale 2, {0.1,
            // 0, 0.5} becomes {0.2, 0, 1.0}.
            @Override
            public void onHeadPosition(float[] position) {
                position[0] *= trackPositionScale;
                position[1] *= trackPositionScale;
                position[2] *= trackPositionScale;
                mExtSensorPosition = position;
            }
        });
        if(brisato6DOFService != null){
            brisato6DOFService.unregisterBrisato6DOFListener(brisato6DOFListener);
        }
    }

    /**
     * Resetting the callback time stops the watchdog from firing while the sensor is off.
     */
    void stopSensor(){
        logStateMachine("=== stopSensor ===");
        if(nvrSensor != null){
            nvrSensor.stop();
        }
        sensorCallbackTime = -1L;
    }

    /**
     * Whether the action receiver is registered. Pause and destory clear it, resume sets it.
     */
    private boolean hasRegisterReceiver;
    NVRHelperCallback mHelperCallback;

    /**
     * Stops the old manager and drops mConfig, so the next getNVRConfig waits for a reload. The
     * action receiver is unregistered so it is not left behind while paused.
     */
    void onPauseInternal(){
        logStateMachine("=== on pause internal === registered "+hasRegisterReceiver+","+(mReceiver == null)+","+(mActivity != null ? mActivity.getTaskId() : -1));
        if(mContext == null){
            BrisatoVR.logError("onPauseInternal mContext is null !!!");
        }
        if(mVRManager != null && mContext != null){
            mVRManager.onStop(mContext,this);
        }
        // While mConfig is null, preDraw leaves each eye with its last config.
        mConfig = null;
        if(mReceiver != null && mContext != null){
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            hasRegisterReceiver = false;
        }
    }

    void onResumeInternal(){
        logStateMachine("=== on resume internal === registered "+hasRegisterReceiver+","+(mReceiver == null)+","+(mActivity != null ? mActivity.getTaskId() : -1));
        if(mContext == null){
            BrisatoVR.logError("onResumeInternal mContext is null !!!");
            return;
        }
        if(mVRManager != null){
            mVRManager.onStart(mContext,this);
        }
        // Registered once per resume cycle. Helper and reset actions use the plain filter, and adb
        // commands use a separate filter that needs the DUMP permission.
        if(mReceiver == null){
            mReceiver = new NVRActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brisato.vr.sdk.action.helper");
            filter.addAction("com.brisato.vr.sdk.action.reset");
            mContext.registerReceiver(mReceiver,filter);
            // adb commands come from the shell, which holds DUMP; other apps may not send them
            mContext.registerReceiver(mReceiver, new IntentFilter("com.brisato.adb.cmd"),
                    android.Manifest.permission.DUMP, null);
            hasRegisterReceiver = true;
        }
        // The immersive flags are set again because the system may clear them while the activity
        // is paused.
        setImmersiveSticky();
    }

    /**
     * Tells native code about the pause first, then leaves VR mode, then releases Java-side
     * resources.
     */
    @Override
    public void onPause() {
        logStateMachine("=== on pause  ===");
        setNVRParamI(13,NVR_STATE_PAUSE);
        leaveVRMode();
        onPauseInternal();
    }

    /**
     * Clearing the loading flag lets preDraw start another grid texture decode if the texture id
     * is still -2 after resume.
     */
    @Override
    public void onResume() {
        logStateMachine("=== on resume  ===");
        setNVRParamI(13,NVR_STATE_RESUME);
        onResumeInternal();
        loadingGridTextureBmp = false;
    }

    /**
     * Registering a callback turns on the old manager's helper. Helper broadcasts reach the
     * callback through NVRActionReceiver.
     */
    public void registerHelperCallback(NVRHelperCallback callback){
        mHelperCallback = callback;
        if(mHelperCallback != null && mVRManager != null){
            mVRManager.setEnableHelper(true);
        }
    }

    public void unregisterHelperCallback(){
        mHelperCallback = null;
        if(mVRManager != null){
            mVRManager.setEnableHelper(false);
        }
    }

    /**
     * false with the fallback library or without a handle. Otherwise native code decides.
     */
    @Override
    public boolean isSupportDTR() {
        if(isLocalSupport){
            return false;
        }
        if(mNativeService != 0){
            return isDTRSupport(mNativeService) == 1;
        }
        return false;
    }

    int getJavaSDKVersion(){
        return BrisatoVRApi.NVR_JAR_VERSION;
    }

    /**
     * Listeners for forwarded sensor events. Registering a listener twice has no effect, and every
     * change and every dispatch holds the list's lock.
     */
    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<>();
    @Override
    public void registerSensorEventListener(SensorEventListener listener) {
        synchronized (sensorEventListeners) {
            if(sensorEventListeners.contains(listener)){
                return;
            }
            sensorEventListeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    @Override
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        synchronized (sensorEventListeners) {
            if (sensorEventListeners.contains(listener)) {
                sensorEventListeners.remove(listener);
            }
        }
    }

    /**
     * Dispatches on the main handler, creating it if needed, and drops the event when there are no
     * listeners or no handler.
     */
    private void notitySensorChanged(final SensorEvent event) {
        if (sensorEventListeners.size() == 0) {
            return;
        }
        if(mHandler == null){
            initHandle();
        }
        if(mHandler == null){
            return;
        }
        // The platform refills one SensorEvent for later samples, so the posted listeners get a
        // copy where one can be made (Android 14 and later).
        final SensorEvent sample = Build.VERSION.SDK_INT >= 34 ? new SensorEvent(event.sensor,
                event.accuracy, event.timestamp, event.values.clone()) : event;
        // The loop holds the list's lock while calling listeners, so a listener that registers
        // from another thread waits until dispatch ends.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onSensorChanged(sample);
                    }
                }
            }
        });
    }

    /**
     * Follows the same dispatch rules as sensor events. The sensor object is passed on without
     * copying.
     */
    private void notityAccuracyChanged(final Sensor sensor,final int accuracy) {
        if (sensorEventListeners.size() == 0) {
            return;
        }
        if(mHandler == null){
            initHandle();
        }
        if(mHandler == null){
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onAccuracyChanged(sensor, accuracy);
                    }
                }
            }
        });
    }

    /**
     * Two-thread pool created on first use. destory shuts it down and clears the field, so a later
     * call creates a new pool.
     */
    ExecutorService fixedThreadPool = null;
    public ExecutorService getThreadPool() {
        if (fixedThreadPool == null) {
            fixedThreadPool = Executors.newFixedThreadPool(2);
        }
        return fixedThreadPool;
    }
    /**
     * Key 31 holds the direct-render flag, 1 meaning on.
     */
    @Override
    public boolean isEnableDirectRender() {
        int status = getNVRParamI(31);
        if(status == 1){
            return true;
        }
        return false;
    }

    @Override
    public void setEnableDirectRender(boolean enabled) {
        setNVRParamI(31,enabled ? 1 : 0);
    }
    /**
     * A non-negative native reply decides, 1 meaning supported. A negative reply means support
     * only when neither DTR nor OS distortion is on. Without a handle the key reads 0, so the
     * result is false.
     */
    @Override
    public boolean isSupportDirectRender(){
        int supportStatus = getNVRParamI(32);
        if(supportStatus >= 0){
            if(supportStatus == 1){
                return true;
            }
            return false;
        }
        boolean dtrEnabled = isSupportDTR();
        boolean distortion = mBrisatoVROSManger != null && mBrisatoVROSManger.isEnableDistortion();

        if(!dtrEnabled && !distortion){
            return true;
        }
        else{
            return false;
        }

    }


    @Override
    public void resetHeadTracker(){
        if(mNativeService != 0){
            resetTracker(mNativeService);
        }
    }

    /**
     * An unknown SDK version (-1) is read from native key 17 and cached. Versions up to 218 have
     * no 6DOF, and later ones depend on the 6DOF plugin being declared.
     */
    @Override
    public boolean isSupport6Dof(){
        int v = BrisatoVRApi.NVR_SDK_VERSION;
        if(v == -1){
            v = getNVRParamI(17);
            BrisatoVRApi.NVR_SDK_VERSION = v;
        }
        if(v <= 218){
            Log.w("ccc","Not Support 6 Dof ! Version is "+v);
            return false;
        }

        return BrisatoVR.isPlugin6DOFDeclared();

    }

    private Bitmap gridTextureBmp = null;
    private boolean loadingGridTextureBmp = false;
    /**
     * Throws when no context is set instead of returning null.
     */
    @Override
    public Context getContext(){
        if(mContext == null){
            throw new RuntimeException("why context is null !!! "+(mView.getContext() == null));
        }
        return mContext;
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager(){
        return mVRManager;
    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener listener) {
        mGLStateListener = listener;
    }

    /**
     * Logs every EGL config that has 8-bit red, green and blue and the renderable type bit 4, the
     * standard ES2 bit. The first eglChooseConfig call only counts matches and the second fills an
     * array of that size.
     */
    void printEGL(EGL10 egl10,EGLDisplay eglDisplay){
        int[] configAttrs = {
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, 4,
                EGL10.EGL_NONE
        };
        // No error checking performed, minimum required code to elucidate logic
        int[] numConfig = new int[1];
        egl10.eglChooseConfig(eglDisplay, configAttrs, null, 0,
                numConfig);
        EGLConfig[] configs = new EGLConfig[numConfig[0]];
        egl10.eglChooseConfig(eglDisplay, configAttrs, configs, configs.length,
                numConfig);
        StringBuffer stringBuffer = new StringBuffer();
        for(EGLConfig config : configs){
            stringBuffer.append("\nEGLConfig: ");
            int[] temp = new int [1];
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_RED_SIZE,temp);
            stringBuffer.append("r->"+temp[0]);
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_GREEN_SIZE,temp);
            stringBuffer.append(",g->"+temp[0]);
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_BLUE_SIZE,temp);
            stringBuffer.append(",b->"+temp[0]);
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_ALPHA_SIZE,temp);
            stringBuffer.append(",a->"+temp[0]);
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_DEPTH_SIZE,temp);
            stringBuffer.append(",d->"+temp[0]);
            egl10.eglGetConfigAttrib(eglDisplay,config,EGL10.EGL_STENCIL_SIZE,temp);
            stringBuffer.append(",s->"+temp[0]);
            stringBuffer.append("\n");
        }
        Log.d("ccc",stringBuffer.toString());
    }

    /**
     * toFolderPathFormat adds a trailing slash when missing and turns null or empty into "/":
     * "/data" becomes "/data/".
     */
    public String getExternalStorageDirectory() {
        File sdDir = Environment.getExternalStorageDirectory();
        return sdDir.getAbsolutePath();
    }
    public String toFolderPathFormat(String folderPath) {
        if (folderPath == null || folderPath.length() == 0) {
            return "/";
        }
        if (folderPath.charAt(folderPath.length() - 1) != '/'){
            folderPath += "/";
        }
        return folderPath;
    }
    public String getInternalStorageRootDir() {
        return toFolderPathFormat(Environment.getDataDirectory().getPath());
    }
    //一般是自己应用程序的目录
    public String getInternalStorageFilesDir() {
        // Prefers the activity, then the view's context, then mContext, and returns an empty
        // string when none is set.
        if(mActivity != null){
            return toFolderPathFormat(mActivity.getFilesDir().getPath());
        }
        if(mView != null){
            return toFolderPathFormat(mView.getContext().getFilesDir().getPath());
        }
        if(mContext != null){
            return toFolderPathFormat(mContext.getFilesDir().getPath());
        }
        Log.e("ccc","Activity and View is null in getInternalStorageFilesDir method");
        return "";
    }

    /**
     * Only flips the flag that NVRActionReceiver reads when a reset broadcast arrives.
     */
    @Override
    public void interceptTrackerResetRev() {
        interceptTrackerReset = true;
    }

    @Override
    public void resumeTrackerResetRev() {
        interceptTrackerReset = false;
    }

    @Override
    public void setNVRTrackerListener(NVRTrackerListener listener) {
        this.trackerListener = listener;
    }

    @Override
    public void setTimeWarpEnable(boolean enable) {
        setNVRParamI(33,enable ? 1 : 0);
    }

    @Override
    public boolean isTimeWarpEnabled() {
        return getNVRParamI(33) == 1;
    }

    /**
     * Needs an OS manager and a platform. isLoadEngineConfig always probes the full key, whatever
     * getFull is. An unknown service code is filled from the manager's version string, and a
     * string that is not a whole number leaves it at -1 and gives an empty array. With a code of 2
     * or more, the parameter for the requested key is returned.
     */
    @Override
    public float[] getNVREngineConfigArray(boolean getFull) {
        if(mBrisatoVROSManger != null && mPlatform != null){
            if(isLoadEngineConfig(true)){
                int service = mPlatform.getOSServiceCode();
                if(service == -1){
                    try {
                        service = Integer.parseInt(mBrisatoVROSManger.getServiceVersion());
                        mPlatform.setOSServiceVersion(service);
                    } catch (Exception e) {
                        Log.e(NVRLog.LOG_TAG,"getNVREngineConfigArray : "+e.getLocalizedMessage());
                    }
                }
                if(service >= 2){
                    Log.d(NVRLog.LOG_TAG,"getNVREngineConfigArray : serv="+service+",getFull="+getFull);
                    return mBrisatoVROSManger.getParametersFloatArray(getFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
                }
                Log.e(NVRLog.LOG_TAG,"getNVREngineConfigArray : NVR Config is null4!, serv="+service);
                return new float[0];
            }
            // When the OS parameters are unusable, the manager's own config getters supply the
            // data.
            if(mBrisatoVROSManger != null){
                Log.e(NVRLog.LOG_TAG,"getNVREngineConfigArray : NVR Config getFull."+getFull);
                if(getFull){
                    return mBrisatoVROSManger.getNVRConfigFull();
                }
                return mBrisatoVROSManger.getNVRConfig();
            }
            Log.e(NVRLog.LOG_TAG,"getNVREngineConfigArray : NVR Config is null5!");
            return new float[0];
        }
        Log.e(NVRLog.LOG_TAG,"getNVREngineConfigArray : NVR Config is null3!");
        return new float[0];
    }

    @Override
    public void setUseVREngine(boolean use) {
        isUseVREngine = true;
    }

    @Override
    public boolean isUseVREngine() {
        return isUseVREngine;
    }

    /**
     * Accepts data only when it is non-empty and its last four values are not all 0. For example
     * {1, 2, 0, 0, 0, 0} is rejected. Accepted data makes the result follow isUseVREngine.
     */
    private boolean isLoadEngineConfig(boolean getFull){
        if(mBrisatoVROSManger != null){
            String key = getFull ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG;
            float[] data = mBrisatoVROSManger.getParametersFloatArray(key);
            if(data != null && data.length != 0){
                // the last four values all being 0 marks an invalid config
                if(data != null && data.length >= 4
                        && data[data.length - 1] == 0f
                        && data[data.length - 2] == 0f
                        && data[data.length - 3] == 0f
                        && data[data.length - 4] == 0f){
                    BrisatoVR.logError("isLoadEngineConfig : Why config data is 0, please check it !!! key="+key);
                    return false;
                }
                return isUseVREngine();
            }
            BrisatoVR.logDebug("isLoadEngineConfig : Not find engine config parameter !!! key="+key);
            return false;
        }
        BrisatoVR.logDebug("isLoadEngineConfig : BrisatoVROSManger is null !!!");
        return false;
    }

    @Override
    public int getParameterIFromJni(int type) {
        return getNVRParamI(type);
    }

    @Override
    public void setEnableDTRPolicy(boolean enable) {
        setNVRParamI(35,enable ? 1 : 0);
    }

    @Override
    public boolean isEnableDTRPolicy() {
        return 1 == getNVRParamI(35);
    }

    /**
     * A null config clears the manual fallback but keeps the current mConfig.
     */
    @Override
    public void setNVRConfig(NVRConfig config) {
        this.manualConfig = config;
        if(this.manualConfig != null){
            mConfig = this.manualConfig;
        }
    }

    @Override
    public boolean isInterceptTrackerReset() {
        return interceptTrackerReset;
    }

    @Override
    public NVRTrackerListener getNVRTrackerListener() {
        return trackerListener;
    }

    /**
     * Ignores the renderer and returns null.
     */
    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
        return null;
    }

    @Override
    public void setVRState(boolean state) {
    }

    @Override
    public boolean getVRState() {
        return false;
    }

    @Override
    public void setAlignLine(boolean enable) {
    }

    @Override
    public boolean isAlignLine() {
        return false;
    }

    @Override
    public void onDetached() {
    }

    private BrisatoVRView brisatoVRView;

    @Override
    public void setVRView(BrisatoVRView view) {
        this.brisatoVRView = view;
    }

    @Override
    public void enableFPS(boolean enable) {
        setEnableFPS(enable);
    }

    @Override
    public boolean isEnableFPS() {
        return isEnableFPS == 1;
    }

    @Override
    public void setOptMode(boolean enable) {
    }

    /**
     * For a BrisatoVRView that uses a texture point, unless that is disabled globally, the view
     * decides. Otherwise native key 37 does.
     */
    @Override
    public boolean isGazeShow() {
        if(mView != null && mView instanceof BrisatoVRView){
            BrisatoVRView vrView = (BrisatoVRView) mView;
            if(!AppCheckHelper.disableTexturePoint && vrView.isUseTexturePoint()){
                return vrView.isShowTexturePoint();
            }
        }
        return getNVRParamI(37) == 1;
    }

    /**
     * Key 36: 1 means locked to the front, 2 locked at the current pose, any other value unlocked.
     */
    @Override
    public TRACKER_LOCK_STATE getTrackerLockState() {
        int state = getNVRParamI(36);
        if(state == 1){
            return TRACKER_LOCK_STATE.LOCK_FRONT;
        }
        if(state == 2){
            return TRACKER_LOCK_STATE.LOCK_CURRENT;
        }
        return TRACKER_LOCK_STATE.LOCK_NONE;
    }

    @Override
    public void forceFBOLow(boolean enable) {
        setNVRParamI(38,enable ? 1 : 0);
    }

    @Override
    public boolean isForceFBOLow() {
        return 1 == getNVRParamI(38);
    }

    /**
     * Stored as [renderFps, appFps], the reverse of the argument order. getFPS returns this same
     * array, which is only updated when an OS manager exists.
     */
    float[] fps = new float[2];

    @Override
    public void submitFPS(float appFps, float renderFps) {
        if(mBrisatoVROSManger != null){
            fps[0] = renderFps;
            fps[1] = appFps;
            mBrisatoVROSManger.setParametersFloatArray("submit_fps",fps);
        }
    }

    @Override
    public float[] getFPS() {
        return fps;
    }

    /**
     * Tags each log line with the context's class name and the current thread.
     */
    private void logStateMachine(String msg){
        String simpleName = mContext != null ? mContext.getClass().getName() : "";
        Log.v(NVRLog.LOG_TAG,"["+simpleName+"] "+msg + " "+Thread.currentThread().toString());

    }

    Surface getSurface(){
        if(mView != null){
            return mView.getHolder().getSurface();
        }
        return null;
    }
    /**
     * Surfaces and contexts recorded at creation so the destroy callbacks can make them current
     * again before teardown.
     */
    private EGLSurface renderSurface;
    private EGLContext renderContext;
    private EGLSurface renderDefaultSurface;
    private EGLContext renderDefaultContext;

    /**
     * Handles three broadcast actions: helper show and hide, tracker reset, and adb commands.
     */
    private class NVRActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("ccc","REV HEAD RESET BROADCAST , intercept = "+interceptTrackerReset+","+intent.getAction());
            // An act extra of 0, or a missing one, shows the helper. Any other value hides it.
            if ("com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
                int action = intent.getIntExtra("act", 0);
                if(mHelperCallback != null){
                    if (action == 0) {
                        mHelperCallback.onHelperShow();
                    } else {
                        mHelperCallback.onHelperHide();
                    }
                }
            } else if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                // With a live handle and no intercept, both the native tracker and the sensor are
                // reset. The listener is told either way, with the intercept flag.
                if(mNativeService != 0 && !interceptTrackerReset){
                    resetTracker(mNativeService);
                    nvrSensor.reset();
                }
                if(trackerListener != null){
                    trackerListener.onResetTrigger(interceptTrackerReset);
                }
            } else if ("com.brisato.adb.cmd".equals(intent.getAction())){
                // CMD_KEY names the command. CMD_VALUE may be an int, a string or absent; when
                // absent, param stays Integer.MIN_VALUE and param2 null.
                if (intent.getExtras() == null) {
                    Log.w("ccc","intent.getExtras() == null");
                    return;
                }
                Object cmd = intent.getExtras().get("CMD_KEY");
                if (cmd == null) {
                    Log.w("ccc","CMD_KEY is null");
                    return;
                }
                Object data = intent.getExtras().get("CMD_VALUE");
                int param = Integer.MIN_VALUE;
                String param2 = null;
                if (data instanceof Integer) {
                    param = intent.getIntExtra("CMD_VALUE",Integer.MIN_VALUE);
                }
                else if(data instanceof String){
                    param2 = intent.getStringExtra("CMD_VALUE");
                }
                // IME_SHOW_STATUS is written straight to native key 300, unless the client is the
                // named IME package or DTR thread sleep is disallowed. Every other command goes to
                // BrisatoVRApi.parseAdbCMD.
                if(TextUtils.equals(cmd.toString(), "IME_SHOW_STATUS") && !getClientPackageName().equals("com.brisato.doubleime") && allowDtrThreadSleep){
                    setNVRParamI(300,param);
                }
                else{
                    BrisatoVRApi.parseAdbCMD(BrisatoVRServiceGL.this,cmd.toString(),param,param2);
                }
            }
        }
    }

    /**
     * Plain EGL context factory for DFT mode. 0x3098 is the standard EGL_CONTEXT_CLIENT_VERSION
     * attribute, and version 2 requests an ES 2 context.
     */
    final class DefaultContextFactory implements GLSurfaceView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int clientVersion = 2;
        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, clientVersion,
                    EGL10.EGL_NONE };
            // The attribute list is left out only when clientVersion is 0.
            EGLContext ctx = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, clientVersion != 0 ? attrib_list : null);
            logStateMachine("=== Create default context ===");
            renderDefaultContext = ctx;
            if(mGLStateListener != null){
                mGLStateListener.onContextCreate();
            }
            return ctx;
        }

        /**
         * A failed destroy is only logged, and the stored context is cleared anyway.
         */
        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
            if(mGLStateListener != null){
                mGLStateListener.onContextDestory();
            }
            logStateMachine("=== Destroy default  context ===");
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("ccc","display:" + display + " context: " + context);
                logStateMachine("NVRDefaultContextFactory ,eglDestroyContex Failed : " + egl.eglGetError());
            }
            renderDefaultContext = EGL10.EGL_NO_CONTEXT;
        }
    }

    /**
     * Plain window surface factory for DFT mode. An IllegalArgumentException from EGL is logged
     * and null is returned to GLSurfaceView.
     */
    final class DefaultWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                logStateMachine("=== Default create surface ===");
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                Log.e("ccc", "eglCreateWindowSurface", e);
            }
            // Sends the window-surface-created state (5) to native key 13 even when creation
            // failed.
            setIntKeyValue(13,NVR_STATE_WINDOW_SURFACE_CREATE);
            // Records whatever draw surface is current at this point, which destroySurface makes
            // current again.
            renderDefaultSurface = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
            if(mGLStateListener != null){
                mGLStateListener.onSurfaceCreate();
            }
            return result;
        }

        @Override
        public void destroySurface(EGL10 egl, EGLDisplay display,EGLSurface surface) {
            // Binds the recorded surface and context before the listener and native teardown, then
            // destroys the surface GLSurfaceView passes in.
            egl.eglMakeCurrent(display,renderDefaultSurface,renderDefaultSurface,renderDefaultContext);
            if(mGLStateListener != null){
                mGLStateListener.onSurfaceDestory();
            }
            if(mNativeService != 0){
                logStateMachine("=== Default destroy surface ===");
                destoryNVRSurface(mNativeService);
            }
            egl.eglDestroySurface(display, surface);
            renderDefaultSurface = EGL10.EGL_NO_SURFACE;
        }

    }

    /**
     * Carries one event id to native code on whatever thread runs it. If the handle is gone by
     * then, the event is only logged.
     */
    final class EventRunnable implements Runnable {
        private int eventId = 0;

        public EventRunnable(int eventId) {
            this.eventId = eventId;
        }

        @Override
        public void run() {
            if(mNativeService != 0){
                handleNVREventNative(mNativeService,eventId);
                return;
            }
            Log.e("ccc","EventRunnable failed, mNativeService = 0, eventId="+eventId);
        }
    }

    /**
     * DTR path: native code creates the surface on the view's Surface, using the display pointer
     * read by reflection. The surface EGL reports as current afterwards is returned and recorded.
     * A null view returns null.
     */
    @Override
    public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig, Object o) {
        if(mView == null){
            return null;
        }
        if(mNativeService != 0){
            Surface surface = mView.getHolder().getSurface();
            logStateMachine("=== create surface ==="+(surface == null));
            createNVRSurface(mNativeService,getEGLDisplay(eglDisplay),surface);
        }
        if(mGLStateListener != null){
            mGLStateListener.onSurfaceCreate();
        }
        // A null or EGL_NO_SURFACE result is logged and still returned.
        EGLSurface eglSurface = egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);
        if(eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE){
            Log.e("ccc",(eglSurface == null) + " ------createWindowSurface failed , Please Check it !------ ");
        }
        renderSurface = eglSurface;
        return eglSurface;
    }

    /**
     * Makes the recorded render surface current, then lets native code tear it down. This method
     * does not call eglDestroySurface.
     */
    @Override
    public void destroySurface(EGL10 egl10, EGLDisplay eglDisplay, EGLSurface eglSurface) {
        egl10.eglMakeCurrent(eglDisplay,renderSurface,renderSurface,renderContext);
        if(mGLStateListener != null){
            mGLStateListener.onSurfaceDestory();
        }
        if(mNativeService != 0){
            logStateMachine("=== destroy surface ===");
            destoryNVRSurface(mNativeService);
        }
        else{
            logStateMachine("=== destroy surface SERVICE IS NULL ===");
        }
    }

    /**
     * mView must be set, because its Surface is passed to native code. setSurfaceView sets mView
     * before installing this factory. The context EGL reports as current afterwards is returned
     * and recorded.
     */
    @Override
    public EGLContext createContext(EGL10 egl10, EGLDisplay eglDisplay, EGLConfig eglConfig) {
        if(mNativeService != 0){
            Surface surface = mView.getHolder().getSurface();
            long value = getEGLDisplay(eglDisplay);
            logStateMachine("=== create context ==="+value+","+(surface == null)+","+(eglDisplay == null));
            createNVRContext(mNativeService,value,surface);
        }
        else{
            logStateMachine("native service has already 0");
        }

        if(mGLStateListener != null){
            mGLStateListener.onContextCreate();
        }
        // EGL_NO_CONTEXT is logged and still returned to GLSurfaceView.
        EGLContext eglContext = egl10.eglGetCurrentContext();
        if(eglContext == EGL10.EGL_NO_CONTEXT){
            Log.e("ccc",(eglContext == null) + " ------createContext failed , Please Check it !------ ");
        }
        renderContext = eglContext;
        return eglContext;
    }

    /**
     * Only native code destroys the context. The listener is told first.
     */
    @Override
    public void destroyContext(EGL10 egl10, EGLDisplay eglDisplay,EGLContext eglContext) {
        if(mGLStateListener != null){
            mGLStateListener.onContextDestory();
        }
        if(mNativeService != 0){
            logStateMachine("== destroy context ==");
            destoryNVRContext(mNativeService);
        }
        else{
            logStateMachine("== destroy context SERVICE IS NULL==");
        }
    }

    /**
     * Sets the fullscreen and sticky immersive flags on the UI thread. Without an activity nothing
     * happens.
     */
    void setImmersiveSticky() {
        if(mActivity == null){
            return;
        }
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // 隐藏导航栏
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        });
    }
    /**
     * Registered only for engine type 3. Application callbacks fire for every activity in the app,
     * so any activity's pause calls leaveVRMode. A callback from an earlier call is removed first.
     */
    private Application.ActivityLifecycleCallbacks windowCallback;
    private void addWindowCallBack(){
        if(mActivity == null){
            return;
        }
        if(windowCallback != null){
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(windowCallback);
        }
        windowCallback = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                Log.d("ccc","onActivityCreated");
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Log.d("ccc","onActivityStarted");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.d("ccc","onActivityResumed");

            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.d("ccc","onActivityPaused");
                leaveVRMode();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.d("ccc","onActivityStopped");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                Log.d("ccc","onActivitySaveInstanceState");

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.d("ccc","onActivityDestroyed");

            }
        };
        mActivity.getApplication().registerActivityLifecycleCallbacks(windowCallback);
    }

    /**
     * Runs on the GL thread and skips the native call when the handle has been released by then.
     */
    public void endDTR() {
        if(mView == null){
            return;
        }
        mView.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (mNativeService != 0) {
                    onDTREnd(mNativeService);
                }
            }
        });
    }

    @Override
    public int getInputKey(int type) {
        if (mNativeService != 0) {
            return getInputKey(mNativeService,type);

        }
        return -1;
    }

    private native void onDTREnd(long ptr);
    private native void onDTRReady(long ptr);

    @Override
    public native int getNVRTest();
    public native int getSDKVersion();
    public native int getReleaseDate();
    public native int getRevisionVersion();
    /**
     * Both version getters need native SDK above 227, else they return -1.
     */
    @Override
    public int getNativeReleseDate() {
        if(BrisatoVRApi.NVR_SDK_VERSION > 227){
            return getReleaseDate();
        }
        else{
            return -1;
        }
    }
    @Override
    public int getNativeRevisionVersion() {
        if(BrisatoVRApi.NVR_SDK_VERSION > 227){
            return getRevisionVersion();
        }
        else{
            return -1;
        }
    }

    /**
     * After onDetachWindow has released the handle, attaching again runs init again and builds a
     * new handle before sending the attach state.
     */
    @Override
    public void onAttachWindow(){
        logStateMachine("=== on attach window ===");
        if(mNativeService == 0 && mContext != null){
            init(mContext);
        }
        setNVRParamI(13,NVR_STATE_ATTACH);
        BrisatoVR.logDebug("onAttachWindow");
    }

    /**
     * Sends the detach state, releases everything through destory, then clears the static service.
     */
    @Override
    public void onDetachWindow(){
        logStateMachine("=== on detach window ===");
        setNVRParamI(13,NVR_STATE_DETACH);
        destory();
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.logDebug("onDetachWindow");
    }

    /**
     * Native key 13 gets state 14, and the GL thread id goes to the OS manager and BrisatoVR.
     */
    @Override
    public void onSurfaceCreated(){
        int tid = android.os.Process.myTid();
        logStateMachine("=== on surface created ==="+Thread.currentThread().toString()+","+tid);
        setNVRParamI(13,14);
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("GLThreadId", String.valueOf(tid));
        }
        BrisatoVR.setVrThread(tid);
    }

    /**
     * Default landscape size, replaced only by landscape surfaces. getNVRConfig uses it to
     * override the config's screen size.
     */
    int mWidth = 1920;
    int mHeight = 1080;

    /**
     * The size always goes to key 15. Only width greater than height updates mWidth, mHeight and
     * the config, so 1080x1920 sends the size but keeps 1920x1080.
     */
    @Override
    public void onSurfaceChanged(int width, int height) {
        logStateMachine("=== on surface changed ==="+width+", "+height);
        float[] size = new float[2];
        size[0] = width;
        size[1] = height;
        if(width > height){
            mWidth = width;
            mHeight = height;
            if(mConfig != null){
                mConfig.setScreen_width(mWidth);
                mConfig.setScreen_height(mHeight);
            }
        }
        setNVRParamFloatArray(15,size);
    }

    @Override
    public void setGameMode(boolean enable){
        setNVRParamI(16,enable ? 1 : 0);
    }

    /**
     * Joins the config loader and stops the screenshot thread, then unregisters the receiver and
     * callbacks. It releases the native handle and clears listeners, then shuts down the pool, the
     * vsync thread and the shared objects. Once the handle is 0, the native-backed calls here do
     * nothing, and onAttachWindow can init again.
     */
    @Override
    public void destory() {
        if(fileLoadThread != null){
            try {
                fileLoadThread.join();
                fileLoadThread = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(brisatoScreenShotThread != null){
            try {
                brisatoScreenShotThread.shutdown();
                brisatoScreenShotThread.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(mReceiver != null && mContext != null){
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
            this.hasRegisterReceiver = false;
        }
        if(brisato6DOFService != null){
            brisato6DOFService.unregisterBrisato6DOFListener(brisato6DOFListener);
        }
        if(windowCallback != null && mActivity != null){
            mActivity.getApplication().unregisterActivityLifecycleCallbacks(windowCallback);
            windowCallback = null;
        }
        // Setting the handle to 0 straight after destroying it is what makes the zero checks
        // elsewhere stop native calls.
        if(mNativeService != 0){
            destoryNativeApi(mNativeService);
            mNativeService = 0;
            BrisatoVR.logDebug("clear mNativeService to 0, "+System.nanoTime()+","+mNativeService);
        }

        synchronized (sensorEventListeners) {
            sensorEventListeners.clear();
        }
        // shutdownNow interrupts pool tasks that are running, including a grid bitmap decode.
        if(fixedThreadPool != null && !fixedThreadPool.isShutdown()){
            fixedThreadPool.shutdownNow();
            fixedThreadPool = null;
        }
        if(vsyncThread != null){
            vsyncThread.quitSafely();
            vsyncThread = null;
        }
        mEyeInternal = null;
        mEyeApp = null;
        trackerListener = null;
        mNVREyeInfoListener = null;
        nvrSensor = null;
        mPlatform = null;
        mVSync = null;
        mGLStateListener = null;
        deviceStatusListener = null;
        mHelperCallback = null;
        nvrSyncFrameCoordListener = null;
        brisato6DOFService = null;
        mHeadInfo = null;
    }

    @Override
    public void setDisplayQuality(int quality){
        setNVRParamI(18,quality);
    }

    boolean notifyEyeInfoListener = false;

    /**
     * A null listener is ignored, so this cannot clear the listener. Cached frustums are replayed
     * only when no listener has received a frustum update yet.
     */
    @Override
    public void setNVREyeInfoListener(NVREyeInfoListener mNVREyeInfoListener) {
        if(mNVREyeInfoListener == null){
            return;
        }
        this.mNVREyeInfoListener = mNVREyeInfoListener;
        if(!notifyEyeInfoListener){
            notifyEyeInfoListener = true;
            if(eyeFrustumArr != null){
                for(int i = 0;i < eyeFrustumArr.size();i++){
                    this.mNVREyeInfoListener.onFurstumUpdate(eyeFrustumArr.keyAt(i),eyeFrustumArr.valueAt(i));
                }
            }
        }
    }

    /**
     * Keeps the value so init can send it to native code again once a handle exists.
     */
    @Override
    public void setEnableFPS(boolean enable) {
        isEnableFPS = enable ? 1 : 0;
        setNVRParamI(20,enable ? 1 : 0);
    }

    @Override
    public void lockTrackerToFront(){
        setNVRParamI(21,1);
    }

    @Override
    public void switchSystemVRMode() {
        if(mBrisatoVROSManger != null){
            mBrisatoVROSManger.setSystemVRMode(1000);
        }
    }

    /**
     * Needs OS service version 4 or later, else -1. Integer.valueOf throws when the version string
     * is not a whole number.
     */
    @Override
    public int getSystemVRMode(final int param){
        int result = -1;
        if(mBrisatoVROSManger != null){
            int version = Integer.valueOf(mBrisatoVROSManger.getServiceVersion());
            if(version >= 4){
                result = mBrisatoVROSManger.getSystemVRMode(param);
            }
        }
        return result;
    }

    @Override
    public int getEngineType() {
        return mEngineType;
    }

    /**
     * Joins the handle, DTR (1 when not DFT), distortion, core library (1 when not the fallback)
     * and off-axis flags with '_'. For example handle 123 gives "123_1_1_1_0".
     */
    @Override
    public String getResultStr() {
        return getNativeService() + "_" + (isDFTMode ? 0 : 1) + "_" + (isDistortionEnabled() ? 1 : 0) + "_"
                + (isLocalSupport ? 0 : 1) + "_" + (BrisatoVR.isOffAxisAndMarkerForUnity() ? 1 : 0);
    }

    /**
     * When the intent is sent, native token data is created for the launched app.
     */
    @Override
    public boolean startIntent(Intent intent) {
        if(mActivity != null && intent != null){
            boolean sent = BrisatoVRApi.sendIntent(mActivity,intent);
            if(sent){
                createVerifyToken();
            }
            return sent;
        }
        return false;
    }

    /**
     * Skipped on the system OS. The token is created only with a handle and a native signature
     * check that passes.
     */
    private void createVerifyToken(){
        if(AppCheckHelper.isBrisatoSystem || NVRUtils.isBrisatoOS(mContext)){
            return;
        }
        if(mNativeService != 0 && isBrisatoApp(mNativeService)){
            createTokenData(mNativeService);
            return;
        }
        Log.i("ccc","not need createVerifyToken !");
    }

    private boolean startIntentCore(String pkgName){
        if(mActivity != null && pkgName != null){
            boolean sent = BrisatoVRApi.sendIntent(mActivity,BrisatoVRApi.getLaunchIntentForPackage(mActivity,pkgName));
            if(sent){
                createVerifyToken();
            }
            return sent;
        }
        Log.e("ccc","startIntent failed , mActivity is null !");
        return false;
    }

    /**
     * Off the main thread the launch is posted and false is returned at once, even if the posted
     * launch later succeeds.
     */
    @Override
    public boolean startIntent(final String pkgName) {
        if(mActivity == null){
            return false;
        }
        if(!BrisatoVR.isMainThread()){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startIntentCore(pkgName);
                }
            });
            return false;
        }
        return startIntentCore(pkgName);
    }

    @Override
    public IBrisatoVRManager getBrisatoVRManager() {
        return mBrisatoVROSManger;
    }

    @Override
    public boolean isBrisatoOSServiceExist() {
        return mBrisatoVROSManger != null;
    }

    @Override
    public int getAPILevel() {
        return 2;
    }

    int getOSServiceVersion(){
        return mOSServiceVersion;
    }

    @Override
    public void notifyVideoFrameUpdate() {
        requestRender();
    }

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }


    /**
     * The NVR_STATE values are the lifecycle codes written to native key 13. The two render-mode
     * constants are not read in this class.
     */
    static final int RENDER_LR = 0;
    static final int RENDER_RL = 1;
    private static final int RENDER_MODE_DEMAND = 0;
    private static final int RENDER_MODE_CONTINUOUS = 1;
    private static final int NVR_STATE_RESUME = 0x0;
    private static final int NVR_STATE_PAUSE = 0x1;
    private static final int NVR_STATE_DETACH = 0x2;
    private static final int NVR_STATE_ATTACH = 0x3;
    public static final int NVR_STATE_ACTIVITY_CREATE = 0x4;
    public static final int NVR_STATE_WINDOW_SURFACE_CREATE = 0x5;

    Brisato6DOFService brisato6DOFService;

    /**
     * -1 means never set, otherwise 0 or 1 from setEnableFPS.
     */
    int isEnableFPS = -1;
    private boolean isUseVREngine;

    /**
     * Types 114–116 set X, Y and Z extra rotation on render eye 0, 117–119 on render eye 1, in
     * tenths: cmd 15 gives 1.5. Type 120 enables extra rotation on both eyes when cmd is 1, else
     * disables it. Eyes are picked in render order.
     */
    void setEyeExtraRotation(final int type,int cmd){
        if (getRenderEyes() == null) {
            BrisatoVR.logError("Render Eyes is null !!!");
            return;
        }
        switch (type){
            case 114:
                getRenderEyes()[0].setEyeExtraRotationX(cmd / 10.0f);
                break;
            case 115:
                getRenderEyes()[0].setEyeExtraRotationY(cmd / 10.0f);
                break;
            case 116:
                getRenderEyes()[0].setEyeExtraRotationZ(cmd / 10.0f);
                break;
            case 117:
                getRenderEyes()[1].setEyeExtraRotationX(cmd / 10.0f);
                break;
            case 118:
                getRenderEyes()[1].setEyeExtraRotationY(cmd / 10.0f);
                break;
            case 119:
                getRenderEyes()[1].setEyeExtraRotationZ(cmd / 10.0f);
                break;
            case 120:
                getRenderEyes()[0].enableEyeExtraRotation(cmd == 1);
                getRenderEyes()[1].enableEyeExtraRotation(cmd == 1);
                break;
            default:
                break;
        }
    }

    /**
     * Keys 114 to 120 are handled on the Java eyes and never reach native code. All other keys go
     * to setNVRParamI.
     */
    @Override
    public void setIntKeyValue(final int type, final int param) {
        if(type >= 114 && type <= 120){
            setEyeExtraRotation(type, param);
        }
        else {
            setNVRParamI(type, param);
        }
    }

    @Override
    public int getIntValue(int type) {
        return getNVRParamI(type);
    }

    @Override
    public void setStringKeyValue(int type, String parameter) {
        if(mNativeService != 0){
            setNVRParamS(mNativeService,type,parameter);
        }
    }

    /**
     * The head view starts as identity, and the sensor callback replaces it with its own array.
     * The position stays null until the first position callback.
     */
    private float[] mExtSensorHeadView;
    private float[] mExtSensorPosition;
    @Override
    public float[] getHeadInfoFromExtSensor() {
        return mExtSensorHeadView;
    }
    /**
     * With the off-axis distortion system property set to "1" and at least 32 values, index 31 is
     * the near value. Otherwise index 13 when present, else 0.032.
     */
    @Override
    public float getConfigNear(){
        float[] val = getNVRConfig();
        if("1".equals(BrisatoVR.getSystemProperty("nvr.ar.offaxis.distortion","0")) && val != null && val.length >= 32){
            return val[31];
        }
        if(val != null && val.length >= 14){
            return val[13];
        }
        BrisatoVR.logError("getConfigNear failed, because getNVRConfig return null !!!");
        return 0.032f;
    }


    /**
     * -1 means the FOV has not been changed. changeFov stores the adjusted near plane here, and
     * later calls build on it.
     */
    private float curNearValue = -1f;
    @Override
    public void resetFov(){
        if(curNearValue == -1){
            return;
        }
        float[] config = getNVRConfig();
        if(config != null){
            setProjectionNearFar(getConfigNear(),1000f);
        }
        else{
            android.util.Log.e("brisato", "SDK resetFov NULL");
        }

        curNearValue = -1f;
    }
    /**
     * Widens or narrows the view by raising the angle to the left edge by angle degrees and
     * solving for a new near plane. For example, left extent 0.03 with near 0.03 is 45°, plus 5
     * gives 50°, so near becomes 0.03/tan 50° ≈ 0.0252. Key 51 receives angle × 100. The config
     * must hold at least 10 values.
     */
    @Override
    public void changeFov(float angle){
        float[] config = getNVRConfig();
        float near = curNearValue == -1f ? getConfigNear() : curNearValue;
        float farN = config[9];

        float leftSrc = config[0];
        float rightSrc = config[1];

        // left comes from config[0] and config[9], right from config[9] alone, and top and bottom
        // are both half of config[1].
        float left = - (leftSrc - farN) / 2.0f;
        float right = farN / 2.0f;


        float top = rightSrc / 2.0f;
        float bottom = rightSrc / 2.0f;


        // Each angle is atan(extent / near) in degrees. Only angleLeft feeds the new near value,
        // and the other three are logged.
        float angleLeft = (float)(Math.atan(Math.abs(left / near)) * 180 / Math.PI);
        float angleRight = (float)(Math.atan(Math.abs(right / near)) * 180 / Math.PI);
        float angleTop = (float)(Math.atan(Math.abs(top / near)) * 180 / Math.PI);
        float angleBottom = (float)(Math.atan(Math.abs(bottom / near)) * 180 / Math.PI);
        angleLeft += angle;
        angleRight += angle;
        angleTop += angle;
        angleBottom += angle;

        curNearValue = (float)(Math.abs(left) / Math.tan(Math.toRadians(angleLeft)));

        Log.d("ccc","fov now :"+angleLeft+","+angleRight+","+angleBottom+","+angleTop+","+"near="+near);
        setProjectionNearFar(curNearValue,1000f);
        setIntKeyValue(51,(int)(angle * 100));
    }
    @Override
    public void stopTracker() {

    }

    /**
     * POSITION is turned into ROTATION when 6DOF is unsupported, and the result goes to key 48.
     */
    @Override
    public void setTrackingMode(TrackerMode mode) {
        boolean result = isSupport6Dof();
        if(mode == TrackerMode.POSITION && !result){
            Log.w("ccc","Not Support 6 Dof , But Set TrackerMode.POSITION !!! We Just Use TrackerMode.ROTATION");
            mode = TrackerMode.ROTATION;
        }
        Log.d("ccc","setTrackingMode->"+mode.toString());
        setNVRParamI(48,mode.getValue());
    }
    @Override
    public boolean isCardboardMode(){
        return false;
    }

    /**
     * Returns a new zero vector until a position arrives, then the stored array itself.
     */
    @Override
    public float[] getHeadPositionFromExtSensor() {
        if(mExtSensorPosition == null){
            return new float[]{0f,0f,0f};
        }
        return mExtSensorPosition;
    }

    @Override
    public void setDTRFrameFloorLevel(int level) {
        setNVRParamI(54,level);
    }

    @Override
    public void doSaveSensorStatus() {
        setNVRParamI(55,1);
    }
    @Override
    public HeadInfo getHeadInfo() {
        return mHeadInfo;
    }


    @Override
    public float[] getHeadQuaternionFromExtSensor() {
        return null;
    }

    /**
     * Scales the incoming array in place, by the same factor as the sensor path, and keeps a
     * reference to it.
     */
    Brisato6DOFService.IBrisato6DOFListener brisato6DOFListener = new Brisato6DOFService.IBrisato6DOFListener() {
        @Override
        public void onHeadPosition(float[] position) {
            position[0] *= trackPositionScale;
            position[1] *= trackPositionScale;
            position[2] *= trackPositionScale;
            mExtSensorPosition = position;
        }
    };

    @Override
    public void setOverlayUIPosition(float x, float y) {
        float[] data = new float[2];
        data[0] = x;
        data[1] = y;
        setNVRParamFloatArray(60,data);
    }

    @Override
    public void setOverlayUISize(float w, float h) {
        float[] data = new float[2];
        data[0] = w;
        data[1] = h;
        setNVRParamFloatArray(61,data);
    }


    /**
     * false for a missing or short buffer or a released HeadInfo. Otherwise HeadInfo fills outData
     * with the original head view.
     */
    @Override
    public boolean getOriginalRotationMatrix(float[] outData) {
        if(outData == null || outData.length < 16 || mHeadInfo == null){
            return false;
        }
        return mHeadInfo.getOriginalHeadView(outData);
    }

    @Override
    public void setEnableOriginalRotationMatrix(boolean enable) {
        if(mHeadInfo != null){
            mHeadInfo.isEnableOriginRotMatrix = enable;
        }
    }

    /**
     * Motion limits in degrees for checkDeviceStatus, 2 by default for both yaw and pitch.
     */
    private boolean enabledCheckDevice;
    private float checkYawRange = 2;
    private float checkPitchRange = 2;

    @Override
    public NVRSensor getNVRSensor() {
        return nvrSensor;
    }

    /**
     * Without an activity, a new main-looper handler is built for each call.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        if(mActivity != null){
            mActivity.runOnUiThread(runnable);
        }
        else{
            Handler handler = new Handler(mContext.getMainLooper());
            handler.post(runnable);
        }
    }

    @Override
    public boolean isDFTMode(){
        return isDFTMode;
    }

    @Override
    public void bindThreadCpusetGroup(int group) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("bindThreadCpusetGroup", String.valueOf(group));
        }
    }

    boolean bIsRenderLayerEnabled = false;

    @Override
    public BrisatoVRView getVRView() {
        return brisatoVRView;
    }

    /**
     * Style goes to int key 70 and the animation path to string key 70. These are separate native
     * setters, and key 97 carries an image texture id.
     */
    @Override
    public void changeReticleStyle(int type) {
        setIntKeyValue(70,type);
    }

    @Override
    public void updateReticleAnimationPath(String path) {
        setStringKeyValue(70,path);
    }

    @Override
    public void updateReticleImageTexture(int imageTextureId) {
        setIntKeyValue(97,imageTextureId);
    }

    @Override
    public int getReticleStyle() {
        return getIntValue(70);
    }

    @Override
    public boolean isSupportReticleStyle() {
        if(BrisatoVRApi.NVR_SDK_VERSION < 278){
            return false;
        }
        return true;
    }

    /**
     * The native converter is used with a handle and SDK 233 or later, otherwise the Java
     * fallback. The fallback takes the output array last.
     */
    private native void convertYUV420SPToARGB8888(byte yuv420sp[], int[] rgb,int width,int height,boolean reverseRB);
    @Override
    public void doConvertYUV420SPToARGB8888(byte yuv420sp[], int[] rgb,int width,int height,boolean reverseRB) {
        if(mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 233){
            convertYUV420SPToARGB8888(yuv420sp,rgb,width,height,reverseRB);
        }
        else{
            BrisatoVR.convertYUV420SPToARGB8888(yuv420sp,width,height,rgb);
        }
    }

    /**
     * checkDeviceStatus reads the ranges on its next sample. With both ranges 0 it does nothing.
     */
    @Override
    public void setCheckDeviceStatus(boolean enable, float yawRange, float pitchRange) {
        this.enabledCheckDevice = enable;
        this.checkYawRange = yawRange;
        this.checkPitchRange = pitchRange;
    }

    private float[] lastCheckEulerAngles;
    private long lastCheckEulerAnglesTime;
    /**
     * Samples the head's Euler angles every 300 ms and compares pitch and yaw with the previous
     * sample. Both within range reports static, otherwise moving. The first sample is compared
     * with itself and reports static. A yaw change of 0.05 rad is 2.86°, above a 2° limit, so it
     * reports moving.
     */
    public void checkDeviceStatus(HeadInfo headInfo){
        if(enabledCheckDevice && (this.checkYawRange != 0 || this.checkPitchRange != 0)) {
            long currentTime = System.currentTimeMillis();
            if (lastCheckEulerAnglesTime == 0) {
                lastCheckEulerAnglesTime = System.currentTimeMillis();
            }
            // The first call only sets the timestamp, so the first comparison happens at least 300
            // ms later.
            if (currentTime - lastCheckEulerAnglesTime > 300) {
                float[] euler = new float[3]; // pitch yaw roll
                headInfo.getEulerAngles(euler, 0);
                if(lastCheckEulerAngles == null) lastCheckEulerAngles = euler;

                // radians to degrees
                float yawDiff = 57.29578f * Math.abs(lastCheckEulerAngles[1] - euler[1]);
                float pitchDiff = 57.29578f * Math.abs(lastCheckEulerAngles[0] - euler[0]);

                if (yawDiff <= this.checkYawRange && pitchDiff <= this.checkPitchRange) {
                    if (deviceStatusListener != null) {
                        deviceStatusListener.deviceStatic();
                    }
                } else {
                    if (deviceStatusListener != null) {
                        deviceStatusListener.deviceMoving();
                    }
                }
                lastCheckEulerAnglesTime = currentTime;
                lastCheckEulerAngles = euler;
            }
        }
    }

    private NVRDeviceStatusListener deviceStatusListener;
    @Override
    public void setDeviceStatusListener(NVRDeviceStatusListener listener) {
        this.deviceStatusListener = listener;
    }
    /**
     * Needs SDK 234 or later and native key 73 equal to 1.
     */
    @Override
    public boolean isSupportOverlayUI(){
        if(BrisatoVRApi.NVR_SDK_VERSION < 234){
            return false;
        }
        int v = getIntValue(73);
        if(v == 1){
            return true;
        }
        return false;
    }

    @Override
    public void setGazeScale(float scale) {
        setStringKeyValue(71,String.valueOf(scale));
    }

    @Override
    public void setEnableSyncFrame(boolean enable) {
        setNVRParamI(301,enable ? 1 : 0);
    }

    @Override
    public boolean isSyncFrameEnabled() {
        if(getNVRParamI(301) == 1){
            return  true;
        }
        else{
            return false;
        }
    }

    /**
     * Direct render rules sync frames out. Otherwise SDK 237 or later is required.
     */
    @Override
    public boolean isSyncFrameSupported() {
        if(isEnableDirectRender()){
            return false;
        }
        if(BrisatoVRApi.NVR_SDK_VERSION >= 237){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public String getSyncFrameUrl() {
        if(mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 236){
            return getNVRParamS(mNativeService,75);
        }
        return null;
    }

    @Override
    public void UpdateFBOHeadView(float[] in) {
        setNVRParamFloatArray(74,in);
    }

    /**
     * Below SDK 258 only the matrix is sent, as key 74. Otherwise 16 matrix floats plus the vsync
     * time and refresh period in milliseconds go to key 87, so 16,666,667 ns becomes 16.666667.
     * Inputs shorter than 16 floats are ignored.
     */
    @Override
    public void UpdateFBOHeadView2(long vsyncTimeNs, long refreshRateNs, float[] in) {
        if(BrisatoVRApi.NVR_SDK_VERSION < 258){
            UpdateFBOHeadView(in);
            return;
        }
        if(in.length >= 16){
            if(mFBOHeadView2Data == null){
                mFBOHeadView2Data = new float[16 + 2];
            }
            System.arraycopy(in,0,mFBOHeadView2Data,0,16);
            mFBOHeadView2Data[16] = vsyncTimeNs / 1000000f;
            mFBOHeadView2Data[17] = refreshRateNs / 1000000f;
            setNVRParamFloatArray(87,mFBOHeadView2Data);
        }
    }

    @Override
    public void UpdateFBOQuaternion(float[] in) {
        setNVRParamFloatArray(84,in);
    }

    /**
     * Shared quaternion buffer returned by reference. It holds zeros until native code first fills
     * it.
     */
    float[] nativeQuaternion = new float[4];

    /**
     * Returns a new array from native code, or null without a handle.
     */
    @Override
    public float[] getNativeFBOHeadView() {
        if(mNativeService == 0){
            return null;
        }
        return getHeadInfo(mNativeService);
    }

    @Override
    public float[] getNativeFBOHeadView(float ptMs) {
        return getNativeFBOHeadView( -1,ptMs);
    }

    /**
     * Without a handle or below SDK 248, returns the shared buffer unchanged.
     */
    @Override
    public float[] getNativeFBOQuaternion(int eye, float ptMs) {
        if(mNativeService == 0 || BrisatoVRApi.NVR_SDK_VERSION < 248){
            return nativeQuaternion;
        }
        getQuaternion(mNativeService,eye,ptMs,nativeQuaternion);
        return nativeQuaternion;
    }

    float[] nativeHeadView = new float[16];

    /**
     * Below SDK 240 this falls back to the plain head view. From 354, a real eye index (not -1)
     * gets a per-eye pose, and all other cases get the combined head pose. The result is a copy,
     * so callers do not share nativeHeadView.
     */
    @Override
    public float[] getNativeFBOHeadView(int eye, float ptMs) {
        if (mNativeService == 0) {
            return null;
        }
        if(BrisatoVRApi.NVR_SDK_VERSION < 240){
            return getNativeFBOHeadView();
        }
        // Values under 100 are treated as milliseconds and converted to nanoseconds, so 16 becomes
        // 16,000,000. Values of 100 or more pass through unchanged.
        if(ptMs < 100){
            ptMs = ptMs * 1000000;//ms to ns
        }
        if (BrisatoVRApi.NVR_SDK_VERSION >= 354 && eye != -1) {
                if(BrisatoVRApi.NVR_SDK_VERSION >= 354){
                    getHeadInfo247(mNativeService,eye,nativeHeadView,ptMs);
                    return Arrays.copyOf(nativeHeadView,nativeHeadView.length);
                }
                else{
                    return Arrays.copyOf(nativeHeadView,nativeHeadView.length);
                }
        }
        else{
            getHeadInfo3(mNativeService,nativeHeadView,ptMs);
            return Arrays.copyOf(nativeHeadView,nativeHeadView.length);
        }
    }

    /**
     * Factor applied to positions from the sensor and 6DOF callbacks. The setter needs a handle,
     * turns values ≤ 0 into 1, and sends percent to key 76, so 1.5 becomes 150.
     */
    private float trackPositionScale = 1;
    @Override
    public void setTrackPositionScale(float scale) {
        if(mNativeService == 0){
            return;
        }
        if(scale <= 0){
            scale = 1;
        }
        int finalValue = (int)(scale * 100);
        trackPositionScale = scale;
        setNVRParamI(76,finalValue);
    }

    @Override
    public float getTrackPositionScale() {
        return trackPositionScale;
    }

    @Override
    public void setQCOMFoveationLevel(int level) {
        setNVRParamI(78,level);
    }

    /**
     * Sent in thousandths, so 0.064 becomes 64. getIPD reads key 322 in ten-thousandths.
     */
    @Override
    public void setIpd(float ipd) {
        setNVRParamI(77,(int)(ipd * 1000f));
    }

    @Override
    public void checkWifiDisplayState() {
        setNVRParamI(81,1);
    }

    @Override
    public void setEnableWifiDisplay(boolean enable) {
        setNVRParamI(82,enable ? 1 : 0);
    }

    /**
     * Needs native SDK 243 or later and key 80 equal to 1.
     */
    @Override
    public boolean isInteractionSDKEnabled() {
        if(getSDKVersion() < 243){
            return false;
        }
        if(1 == getNVRParamI(80)){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public long getServicePtr() {
        return mNativeService;
    }

    /**
     * Negative replies, including errors, are reported as 0.
     */
    @Override
    public int getTrackerZRotation(){
        int result = getNVRParamI(83);
        if(result < 0){
            return 0;
        }
        return result;
    }

    @Override
    public boolean isEnablePredictionPose() {
        int result = getNVRParamI(88);
        if(result == 1){
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void setEnableBlackBoarder(boolean enable) {
        setNVRParamI(89,enable ? 1 : 0);
    }

    /**
     * Key 90 is a percentage: 120 gives 1.2, and 0 or below gives 1.
     */
    @Override
    public float getRenderFovScale() {
        int scaleInt = getNVRParamI(90);
        if(scaleInt <= 0){
            return 1f;
        }
        else{
            return scaleInt / 100f;
        }
    }

    @Override
    public void update3rdPoseData(float[] data) {
        setNVRParamFloatArray(96,data);
    }

    /**
     * Dispatch state for the head pose callback. The fps value is sent to key 200, and the
     * HeadInfo is reused for each dispatch.
     */
    private int headPoseDispatchFps = 60;
    private HeadInfo dispatchHeadInfo = new HeadInfo();
    /**
     * Updates the reused HeadInfo and calls the listener only when one is set. Either way it
     * returns the prediction time stored by setHeadPoseCallbackPredictTime, 0 by default.
     */
    @Override
    public float dispathHeadPoseData(float[] data) {
        if(headRotationListener != null){
            dispatchHeadInfo.updateHeadView(data);
            headRotationListener.onHeadRotation(dispatchHeadInfo);
        }
        return nextHeadPoseCallbackPT;
    }

    private float nextHeadPoseCallbackPT = 0;
    @Override
    public void setHeadPoseCallbackPredictTime(float nextHeadPoseCallbackPT) {
        this.nextHeadPoseCallbackPT = nextHeadPoseCallbackPT;
    }

    /**
     * Only one listener is kept. Registering replaces the previous one and sends the fps to key
     * 200.
     */
    @Override
    public void registerHeadPoseListener(NVRHeadRotationListener listener,int fps) {
        this.headRotationListener = listener;
        this.headPoseDispatchFps = fps;
        setIntKeyValue(200,headPoseDispatchFps);
    }

    /**
     * Clears the listener whatever argument is passed.
     */
    @Override
    public void unregisterHeadPoseListener(NVRHeadRotationListener listener) {
        headRotationListener = null;
    }

    @Override
    public void startAsyncHeadPoseCallback() {
        setIntKeyValue(99,1);
    }

    @Override
    public void stopAsyncHeadPoseCallback() {
        setIntKeyValue(99,0);
    }

    private NVRHeadRotationListener headRotationListener;

    /**
     * Reads key 108 directly and is false without a handle.
     */
    @Override
    public boolean isSupportControllerModel() {
        if(mNativeService != 0){
           if(getNVRParamI(mNativeService,108) == 1){
               return true;
           }
           else{
               return false;
           }
        }
        return false;
    }

    @Override
    public void setColorSpaceType(ColorSpaceType type) {
        if(mNativeService != 0){
            setNVRParamI(mNativeService,124,type.ordinal());
        }
    }

    /**
     * The native value is used as an ordinal index. Without a handle GAMMA is returned.
     */
    @Override
    public ColorSpaceType getColorSpaceType() {
        if(mNativeService != 0){
            int value = getNVRParamI(mNativeService,124);
            return ColorSpaceType.values()[value];
        }
        return ColorSpaceType.GAMMA;
    }

    @Override
    public void enableSingleDisplayDftSensor(boolean enable) {
        if(mNativeService != 0){
            setNVRParamI(mNativeService,136, enable ? 1 : 0);
        }
        else{
            BrisatoVR.logError(" enableSingleDisplayDftSensor failed, mNativeService = 0 !!!");
        }
    }

    /**
     * Key 109, 110 or 111 gives the model string for the studio, CONFIG_TYPE_UNITY or other type,
     * and an empty string yields null. From SDK 415, key 129 reports V2 support and keys 130–132
     * whether V2 is configured. When both hold, keys 133–135 supply the V2 parameter.
     */
    @Override
    public ControllerConfig getControllerModelConfig(int type) {
        if(!isSupportControllerModel()){
            return null;
        }
        if(mNativeService != 0 && BrisatoVRApi.NVR_SDK_VERSION >= 236){
            int nvrCMD = 109;
            if(type == ControllerConfig.CONFIG_TYPE_STUDIO){
                nvrCMD = 109;
            }
            else if(type == ControllerConfig.CONFIG_TYPE_UNITY){
                nvrCMD = 110;
            }
            else{
                nvrCMD = 111;
            }
            String v = getNVRParamS(mNativeService,nvrCMD);
            if(TextUtils.isEmpty(v)){
                return null;
            }
            boolean isSptModelConfigV2 = false;
            boolean isV2ModelParameterConfigured = false;
            String isV2ModelParameter = null;
            if(BrisatoVRApi.NVR_SDK_VERSION >= 415){
                isSptModelConfigV2 = 1 == getNVRParamI(129);
                isV2ModelParameterConfigured = 1 == getNVRParamI(type == ControllerConfig.CONFIG_TYPE_STUDIO ? 130
                : type == ControllerConfig.CONFIG_TYPE_UNITY ? 131 : 132);
                if(isSptModelConfigV2 && isV2ModelParameterConfigured){
                    isV2ModelParameter = getNVRParamS(mNativeService,
                            type == ControllerConfig.CONFIG_TYPE_STUDIO ? 133
                            : type == ControllerConfig.CONFIG_TYPE_UNITY ? 134 : 135
                            );
                }
                BrisatoVR.logDebug("["+type+"] isSptModelConfigV2="+isSptModelConfigV2+",isV2ModelParameterConfigured="+isV2ModelParameterConfigured+","+(isV2ModelParameter == null ? 0 : isV2ModelParameter.length()));
            }

            ControllerConfig controllerConfig = new ControllerConfig(v,isV2ModelParameter);
            controllerConfig.configType = type;
            controllerConfig.isSptModelConfigV2 = isSptModelConfigV2;
            controllerConfig.isV2ModelParameterConfigured = isV2ModelParameterConfigured;
            return controllerConfig;
        }
        else{
            return null;
        }
    }

    /**
     * Parses up to four comma-separated ints from key 145. More than four values overflow the
     * array. Null without a handle or with an empty string.
     */
    @Override
    public int[] getRenderLayerParameters() {
        if(mNativeService != 0){
            int[] result = new int[4];
            int index = 0;
            String v = getNVRParamS(mNativeService,145);
            if(!TextUtils.isEmpty(v)){
                for(String str:v.split(",")){
                    result[index++] = Integer.valueOf(str);
                }
                return result;
            }
        }
        return null;
    }

    @Override
    public void enableRenderLayer(boolean enable) {
        bIsRenderLayerEnabled = enable;
        setIntKeyValue(146,enable ? 1 : 0);
    }


    @Override
    public boolean isRenderLayerUsing() {
        if(1 ==  getIntValue(147)){
            return true;
        }
        else{
            return false;
        }

    }

    @Override
    public boolean isRenderLayerEnabled() {
        return bIsRenderLayerEnabled;
    }

    @Override
    public void setTranslucentEnable(boolean enable) {
        setNVRParamI(303,enable ? 1 : 0);
    }

    @Override
    public void setTranslucentAlpha(float alpha) {
        setNVRParamFloatArray(304,new float[]{alpha});
    }

    /**
     * Needs SDK 461 or later and a handle, else false.
     */
    @Override
    public boolean exportTexture(int textureId, int w, int h, int inSwap, int inVSwap, String filePath) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 461 && mNativeService != 0){
            return nativeExportTexture(mNativeService,textureId,new int[]{w,h,inSwap,inVSwap},filePath);
        }
        else{
            return false;
        }
    }

    /**
     * Created on first use and shared. The synchronized getter locks this object, the same lock as
     * the synchronized native pose methods.
     */
    BrisatoXRComposer mComposer = null;
    @Override
    public synchronized BrisatoXRComposer getComposer() {
        if(mComposer == null){
            mComposer = new BrisatoXRComposer(this);
        }
        return mComposer;
    }

    /**
     * Both draw-unit calls use key 319. The fixed-rate variant adds 1000 as a middle value: {rate,
     * 1000, seq}.
     */
    @Override
    public void setDrawUnitMode(int rate, int seq) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 462 && mNativeService != 0){
            setNVRParamIntArray(319,new int[]{rate,seq});
        }
    }

    @Override
    public void setDrawUnitFixFrameRate(int rate, int seq) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 462 && mNativeService != 0){
            setNVRParamIntArray(319,new int[]{rate,1000,seq});
        }
    }

    @Override
    public void requestDrawUnitRender(int checkRenderCount) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 462 && mNativeService != 0){
            setNVRParamI(320,checkRenderCount);
        }
    }

    @Override
    public void setEnableSysUIChecker(boolean enable) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 462 && mNativeService != 0){
            setNVRParamI(318,enable ? 1 : 0);
        }
    }

    /**
     * Key 322 is in ten-thousandths, so 640 gives 0.064.
     */
    @Override
    public float getIPD() {
        return (float)(getNVRParamI(322)) / 10000f;
    }

    /**
     * Uses the value-returning setter on key 321. Without a handle this gives 0.
     */
    @Override
    public long getPredictionTimeMS(int type) {
        return setNVRParamI_RTN(321,type);
    }

    @Override
    public boolean setEnableDisplayOut(boolean enable) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 468){
            setNVRParamI(325,enable ? 1 : 0);
            return true;
        }
        else{
            return false;
        }
    }

    @Override
    public void setAllowDtrThreadSleep(boolean allow) {
        if(allowDtrThreadSleep != allow){
            allowDtrThreadSleep = allow;
        }
    }

    @Override
    public boolean setDisplayContentSecure(boolean enable) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 468){
            setNVRParamI(328,enable ? 1 : 0);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Needs SDK 468 and an array of at least 3 slots. It is true when native code reports more
     * than 2 values.
     */
    @Override
    public boolean getDrawUnitState(int[] paramArray) {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 468 && paramArray != null && paramArray.length > 2){
            int count = getNVRParamIA(329,new int[0],paramArray);
            if(count > 2){
                return true;
            }
            else{
                return false;
            }
        }
        return false;
    }

    /**
     * The three render-layout queries need SDK 481 and read keys 331, 332 and 333. Each is true
     * only for 1.
     */
    @Override
    public boolean isRenderPortraitDual() {
        if(BrisatoVRApi.NVR_SDK_VERSION >= 481){
            boolean dualPortrait = getNVRParamI(331) == 1;
            return dualPortrait;
        }
        else{
            return false;
        }
    }

    @Override
    public boolean isRenderOffAxis(){
        if(BrisatoVRApi.NVR_SDK_VERSION >= 481){
            return getNVRParamI(332) == 1;
        }
        else{
            return false;
        }
    }
    @Override
    public boolean isRenderOffAxisRot(){
        if(BrisatoVRApi.NVR_SDK_VERSION >= 481){
            return getNVRParamI(333) == 1;
        }
        else{
            return false;
        }
    }
}
