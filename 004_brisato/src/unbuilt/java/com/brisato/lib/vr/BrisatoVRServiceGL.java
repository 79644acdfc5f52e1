/*
 * Connects an app's OpenGL rendering to a native VR engine that is reached through a long handle,
 * mNativeService, which init obtains and destory releases. init loads the core native library, or
 * falls back to "nvr_local", and looks up an optional system VR manager. When that manager is
 * absent it starts a legacy BrisatoVRManager whose config arrives later through onVRConfigLoaded.
 * It also builds two eye objects and reads platform capabilities, which decide between DTR and DFT
 * rendering. Each frame goes preDraw, getRenderEyes, preDrawEye/postDrawEye per eye, then
 * postDraw. Most settings are integer parameter ids written through setNVRParamI, which does
 * nothing while the handle is 0, and lifecycle calls report state changes to native the same way.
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
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.brisato.lib.vr.engine.VSyncDriver;
import com.brisato.lib.vr.engine.VSyncListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.SensorTracker;
import com.brisato.vrconfig.NVRConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

 /**
  * Serves at once as the service API, as the client callback target for the legacy manager, and,
  * when setSurfaceView picks the native path, as the GLSurfaceView EGL context and surface
  * factory.
  */
 class BrisatoVRServiceGL implements BrisatoVRService,
		BrisatoVRClient, GLSurfaceView.EGLContextFactory, GLSurfaceView.EGLWindowSurfaceFactory {
	/**
	 * System parameter key for the shorter engine config array; getNVREngineConfigArray and
	 * isLoadEngineConfig choose between this key and the full one below.
	 */
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";
	static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";

	/**
	 * May be set before init runs, in which case init's category check and token storage use it
	 * instead of the context.
	 */
	Activity mActivity = null;
	/**
	 * service pointer, only created by native code.
	 */
	long mNativeService = 0;
	/**
	 * init sets this to -1 when the system manager reports DTR disabled for this package. -1
	 * forces the default EGL factories and DFT mode, 3 is checked against isSupportUnityDTR, 4
	 * against isSupportUnrealDTR, and 0 or 1 against isSupportSDKDTR.
	 */
	int mEngineType = 0;

	/**
	 * nvr config
	 */
	private NVRConfig manualConfig;

	/**
	 * Config shared by both internal eyes. onPauseInternal clears it so that getNVRConfig rebuilds
	 * it on next use, and onVRConfigLoaded or setNVRConfig can replace it at any time.
	 */
	NVRConfig mConfig;

	/**
	 * Receives show and hide events from the helper broadcast handled by NVRActionReceiver.
	 */
	NVRHelperCallback mHelperCallback;

	int[] mParam;

	/**
	 * EYE_NUM
	 */
	static final int EYE_NUM = 2;
	/**
	 * param for log level
	 */
	static final int PARAM_LOG = 0;
	/**
	 * param for whether run as debug mode
	 */
	static final int PARAM_DEBUG = 1;
	/**
	 * param for distortion
	 */
	static final int PARAM_DISTORT = 2;

	// display view order
	int mRenderOrder = 0;

	/**
	 * left eye first
	 */
	static final int RENDER_LR = 0;
	/**
	 * right eye first
	 */
	static final int RENDER_RL = 1;

	/**
	 * Eyes by fixed index, 0 and 1, filled by initEye; updateEyeView and updateEyeProjection write
	 * into these by that index.
	 */
	NVREye[] mEyeInternal;
	/**
	 * Reordered view of mEyeInternal that getRenderEyes refills on each call; the same array
	 * object is handed out every time.
	 */
	NVREye[] mEyeApp;
	/**
	 * One instance reused for every frame, so callers of preDraw always receive the same object
	 * with updated contents.
	 */
	HeadInfo mHeadInfo;

	/**
	 * Created lazily by startSensor and dropped by stopSensor.
	 */
	SensorTracker mSensorManager;
	/**
	 * for old brisato os
	 */
	BrisatoVRManager mVRManager = null;
	/**
	 * for brisato os
	 */
	IBrisatoVRManager mBrisatoVROSManger = null;
	/**
	 * Non-null exactly while registered: onResumeInternal registers it and onPauseInternal
	 * unregisters and clears it.
	 */
	NVRActionReceiver mReceiver;

	/**
	 * platform
	 */
	Platform mPlatform;
	/**
	 * Created, started and quit only on the vsync HandlerThread, through runnables posted to
	 * mVsyncHandler.
	 */
	VSyncDriver mVSync = null;
	Context mContext;
	/**
	 * Monitor used to wait up to 500 ms for onVRConfigLoaded, which calls notify on it after
	 * storing a new config.
	 */
	final Object mConfigLock = new Object();

	/**
	 * Main-thread handler. When an activity exists it is created asynchronously on the UI thread,
	 * so it can still be null just after initHandle returns.
	 */
	Handler mHandler;
	Handler mVsyncHandler;
	/**
	 * Replaced on each startVSync and quit and nulled by stopVSync.
	 */
	HandlerThread vsyncThread;

	/**
	 * Set once by setSurfaceView; later views are ignored. Its queueEvent is how work reaches the
	 * GL thread.
	 */
	GLSurfaceView mView;

	/**
	 * Told about EGL context and surface creation and destruction by whichever factory pair
	 * setSurfaceView installed.
	 */
	NVRGLStateListener mGLStateListener = null;

	/**
	 * Reported to native as the fourth entry of getNVREnvParam; set by onFPSEnable or read from
	 * the system manager.
	 */
	private boolean mFPS = false;
	/**
	 * Parameter ids passed to the native getter and setters; each value must match the id the
	 * native engine expects for that setting.
	 */
	private final static int NVR_PROJECTION_NEARFAR = 1;
	private final static int NVR_ENABLE_GAZE = 2;
	private final static int NVR_PERFORMANCE = 3;
	private final static int NVR_CPU = 4;
	private final static int NVR_GPU = 5;
	private final static int NVR_RENDER_MODE = 6;
	private final static int NVR_LOW_POWER = 7;
	private final static int NVR_DTR_MODE = 8;
	private final static int NVR_DTR_LEVEL = 9;
	private final static int NVR_DISTORTION = 10;
	private final static int NVR_FRAME_LEVEL = 11;
	private final static int NVR_ENABLE_MSAA = 12;
	private final static int NVR_STATE_CHANGED = 13;
	private final static int NVR_STATE_SURFACE_CREATED = 14;
	private final static int NVR_STATE_SURFACE_CHANGED = 15;
	private final static int NVR_GAME_MODE = 16;
	private final static int NVR_GET_SDK_VERSION = 17;
	private final static int NVR_DISPLAY_QUALITY = 18;
	private final static int NVR_DTR_SUPPORT = 19;
	private final static int NVR_ENABLE_FPS = 20;
	private final static int NVR_LOCK_SENSOR = 21;
	private final static int NVR_GAZE_COLOR = 22;
	private final static int NVR_GAZE_SIZE = 23;
	private final static int NVR_GAZE_DISTANCE = 24;
	private final static int NVR_GAZE_SUPPORT = 25;
	private final static int NVR_MULTIVIEW_ENABLE = 26;
	private final static int NVR_MULTIVIEW_SUPPORT = 27;
	private final static int NVR_VIDEO_MODE = 28;
	private final static int NVR_REQUEST_RENDER = 29;
	private final static int NVR_MULTIVIEW_2_SUPPORT = 30;
	private final static int NVR_DIRECT_RENDER = 31;
	private final static int NVR_SUPPORT_DIRECT_RENDER = 32;
	private final static int NVR_ENABLE_TIMEWARP = 33;	
	public final static int NVR_ENABLE_VRUI = 34;	
	public final static int NVR_ENABLE_ADJUST_DTR_FRAME = 35;	

	/**
	 * startVideoMode writes 0 and stopVideoMode writes 1 to NVR_RENDER_MODE, and isVideoMode
	 * reports true only for 0.
	 */
	private final static int RENDER_MODE_DEMAND = 0;
	private final static int RENDER_MODE_CONTINUOUS = 1;

	/**
	 * Values written under NVR_STATE_CHANGED by onResume, onPause, onDetachWindow and
	 * onAttachWindow.
	 */
	private final static int NVR_STATE_RESUME = 0;
	private final static int NVR_STATE_PAUSE = 1;
	private final static int NVR_STATE_DETACH = 2;
	private final static int NVR_STATE_ATTACH = 3;

	/**
	 * True when only the fallback library loaded. That path reports no DTR support, turns gaze
	 * support off and forces DFT mode.
	 */
	boolean isLocalSupport = false;
	boolean isSupportGaze = false;
	boolean isDFTMode = false;
	/**
	 * Not read by the shown code; DTR enablement in init comes from the system manager and goes
	 * into mEngineType instead.
	 */
	boolean isEnableDTR = true;
	/**
	 * Three states: -1 means never set, 0 off, 1 on. It survives destory, so a later init pushes
	 * the remembered value into the new native service.
	 */
	int isEnableFPS = -1;

	/**
	 * Default landscape screen size. onSurfaceChanged replaces it only when the surface is wider
	 * than tall, and getNVRConfig copies it into the config under the same rule.
	 */
	int mWidth = 1920;
	int mHeight = 1080;

	/**
	 * Stays -1 unless the system manager's version string parses as a float.
	 */
	int mOSServiceVersion = -1;
	private boolean isUseVREngine;
	/**
	 * Three worker threads used by sendEventForThread mode 2. destory shuts it down and nulls it,
	 * and init creates a new one if it is null.
	 */
	ExecutorService fixedThreadPool = Executors.newFixedThreadPool(3);
	/**
	 * Kept so that addWindowCallBack can replace an earlier registration and destory can
	 * unregister it.
	 */
	private Application.ActivityLifecycleCallbacks mLifecycleCallbacks;

	private NVRTrackerListener trackerListener;
	/**
	 * When true, reset broadcasts skip the native tracker reset, but the tracker listener is still
	 * told about them.
	 */
	boolean interceptTrackerReset = false;
	/**
	 * App-level sensor listeners, fed on the main handler after native has received each sample;
	 * registering the same listener twice is ignored.
	 */
	private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<SensorEventListener>(); 
	
	/**
	 * Leaves mActivity null unless the context itself is an Activity, in which case init adopts
	 * it.
	 */
	public BrisatoVRServiceGL(Context context, int engineType) {
		this.mEngineType = engineType;
		init(context);
	}

	/**
	 * mActivity is set before init so that init's category check and token storage see the
	 * activity; setActivity then repeats those checks and also hands the activity to native.
	 */
	public BrisatoVRServiceGL(Context context, Activity activity, int engineType) {
		this.mActivity = activity;
		this.mEngineType = engineType;

		init(context);

		if (activity != null) {
			setActivity(activity);
		}
	}

	/**
	 * A null view returns before init, leaving mContext null and mNativeService 0, so every call
	 * guarded on the handle becomes a no-op.
	 */
	public BrisatoVRServiceGL(GLSurfaceView view, Activity activity,
			int engineType) {

		if (view == null) {
			Log.e(Logger.tag, "gl surface view is null?");
			return;
		}

		this.mEngineType = engineType;

		init(view.getContext());

		if (view != null) {
			setSurfaceView(view);
		}

		if (activity != null) {
			setActivity(activity);
		}
	}

	/**
	 * Only the first non-null view is accepted. This class becomes the EGL factory pair only when
	 * native reports DTR support, the core library is loaded and the engine type is not -1;
	 * otherwise the plain factories create ordinary EGL objects. The EGL context is kept across
	 * pauses.
	 */
	@Override
	public void setSurfaceView(GLSurfaceView view) {
		if ((view == null) || (mView != null)) {
			return;
		}

		mView = view;

		// NVR_SDK_VERSION is read back from native during init, so this hand-off of the view only
		// happens after init has set it to 206 or more and the handle exists.
		if (BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0) {
			setView(mNativeService, view);
		}

		logStateMachine("========set_view_" + isSupportDTR() + "," + isLocalSupport
				+ "," + mEngineType);

		if (isSupportDTR() && !isLocalSupport && mEngineType != -1) {
			mView.setEGLContextFactory(this);
			mView.setEGLWindowSurfaceFactory(this);
		} else {
			mView.setEGLContextFactory(new EglContextFactory());
			mView.setEGLWindowSurfaceFactory(new EglSurfaceFactory());
		}

		mView.setPreserveEGLContextOnPause(true);
	}
	
	/**
	 * A null activity passes. An activity whose class is the UE4 GameActivity also passes without
	 * the manifest check. Any other activity passes only if NvrAuth.hasNvrActivity accepts it.
	 */
	private boolean isValidCategory(Activity activity) {
		
		if (null == activity) 
			return true;
		
		boolean isGameActivity_ue4 = (activity == null ? false: ((activity.getClass().getName()).equals("com.epicgames.ue4.GameActivity") ? true :false));
		if(isGameActivity_ue4){
			return true;
		}
		else {
			if (activity != null && !NvrAuth.hasNvrActivity(activity)) {
				return false;
			}
		}	
		
		return true;		
	}

	/**
	 * Order matters: validate first, which can throw IllegalArgumentException, then store the
	 * intent token and make sure a handler exists, pass the activity to native when supported, and
	 * finally verify the app token, which can throw RuntimeException.
	 */
	@Override
	public void setActivity(Activity activity) {

		mActivity = activity;
		
		if(!isValidCategory(mActivity)){
			throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
		}

		if (mActivity != null) {
			NvrAuth.storeIntentToken(mActivity);
		}

		initHandle();
		
		if (BrisatoVRApi.NVR_SDK_VERSION >= 206 && mNativeService != 0) {
			setActivity(mNativeService, activity);
		}


		verifyAppToken();
		
		
	}

	/**
	 * Called from every constructor that gets a context, and again by onAttachWindow once the
	 * native handle has been released.
	 */
	private void init(Context context) {

		logStateMachine("=== init Context===");
		// Always resets to true; isLoadEngineConfig returns this flag when the system holds a
		// usable engine config.
		isUseVREngine = true;
		// destory shuts the pool down and nulls it, so a re-init needs a new pool here.
		if (fixedThreadPool == null) {
			fixedThreadPool = Executors.newFixedThreadPool(3);
		}
		
		// With the first constructor mActivity is still null here, so this check passes and the
		// context-based activity is not checked.
		if(!isValidCategory(mActivity)){
			throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
		}

		if (context == null) {
			throw new IllegalArgumentException(
					"\nNVR CONTEXT CHECK FAILED: why context is null?\n");
		}		

		// The token is stored from mActivity when present, else from the context when that context
		// is an Activity; a plain application context stores nothing.
		if (mActivity != null || context instanceof Activity) {
			NvrAuth.storeIntentToken(mActivity == null	? (Activity) context : mActivity);
		}

		if (mActivity == null) {
			if (context instanceof Activity) {
				mActivity = (Activity) context;				
			}
		}
		mContext = context;

		initHandle();

		// Null when the device offers no such system service. Every later use of
		// mBrisatoVROSManger checks for null and falls back to the legacy manager or to defaults.
		mBrisatoVROSManger = (IBrisatoVRManager) mContext
				.getSystemService("nibiruvr");

		if (mBrisatoVROSManger != null) {

			boolean nvrDTR = mBrisatoVROSManger.isEnableDTR( mContext.getPackageName());
			if (!nvrDTR) {
				mEngineType = -1;
			}

			try {
				// The version string is read as a float and truncated, so "2.7" gives 2. Any parse
				// failure leaves mOSServiceVersion at -1.
				mOSServiceVersion = (int)Float.parseFloat(mBrisatoVROSManger.getServiceVersion());
			} catch (Exception e) {
			}
		}

		// Native methods need one library linked. The core library is tried first, "nvr_local"
		// second with isLocalSupport set, and the process exits when neither loads.
		String coreLib = BrisatoVRApi.getNVRLib(mContext, false);
		try {
			System.loadLibrary(coreLib);
			isLocalSupport = false;
		} catch (Throwable t) {
			Log.e(Logger.tag, "can not link core lib");
			try {
				System.loadLibrary("nvr_local");
				isLocalSupport = true;
			} catch (Throwable t1) {
				Log.e(Logger.tag, "can not link local lib");
				System.exit(-1);
			}
		}

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
		}

		// 128 entries, not read or written by the shown code after this.
		mParam = new int[128];
		mHeadInfo = new HeadInfo();

		// Without the system manager, the legacy manager is started with this object as client.
		// Its config arrives asynchronously through onVRConfigLoaded, which getNVRConfig waits
		// for.
		if (mBrisatoVROSManger == null) {
			mVRManager = new BrisatoVRManager();
			mVRManager.onStart(mContext, this);
		}

		// Runs before the native handle exists, so the eyes get their config without any native
		// help.
		initEye();		
		
		// mView is null here unless a view was set before this init, for example when
		// onAttachWindow re-initializes after destory.
		mNativeService = initNativeApi(mView, mActivity, mEngineType);

		// getNVRParamI returns 0 when the handle is 0, so a failed native init leaves the SDK
		// version at 0 and setSurfaceView and setActivity then skip their native hand-offs.
		BrisatoVRApi.NVR_SDK_VERSION = getNVRParamI(NVR_GET_SDK_VERSION);

		mPlatform = new Platform(getPlatformInfo(mNativeService));

		if (mBrisatoVROSManger != null) {

			mBrisatoVROSManger.setPlatformId(mPlatform.getPlatform());

			mPlatform.setOSServiceVersion(mOSServiceVersion);

			String performanceLevel = mBrisatoVROSManger
					.getParameters("nvr.performance.level");
			if (performanceLevel == null) {
				Log.e("ccc",
						"can not read performanceLevel parameter from system !!!");
			} else {
				// Integer.valueOf throws NumberFormatException for a non-numeric value, which
				// propagates out of init.
				mPlatform.performanceLevel = Integer.valueOf(performanceLevel);
			}
		}

		mPlatform.printPlatformInfo(mContext);

		// Gaze counts as supported only when native reports exactly 1 and the core library is in
		// use.
		int supportGate = getNVRParamI(NVR_GAZE_SUPPORT);
		if (supportGate == 1 && !isLocalSupport) {
			isSupportGaze = true;
		} else {
			isSupportGaze = false;
		}

		// DFT mode starts false only for a non -1 engine with the core library, and each
		// engine-specific check below can still force it on. For example, engine type 3 on a
		// platform whose isSupportUnityDTR is false ends with DFT mode true.
		if (mEngineType != -1 && !isLocalSupport) {
			isDFTMode = false;
		} else {
			isDFTMode = true;
		}

		if (mEngineType == 3 && !mPlatform.isSupportUnityDTR()) {
			isDFTMode = true;
		}

		if (mEngineType == 4 && !mPlatform.isSupportUnrealDTR()) {
			isDFTMode = true;
		}

		if (mEngineType == 0 || mEngineType == 1) {
			if (!mPlatform.isSupportSDKDTR()) {
				isDFTMode = true;
			}
		}
		
		// Reapplies an FPS choice made before a re-init, since isEnableFPS outlives the old native
		// handle.
		if(isEnableFPS>=0){
			setEnableFPS(isEnableFPS==1);
		}

		// The platform's refresh direction decides which eye getRenderEyes returns first.
		if (mPlatform.isLRRefresh()){
			mRenderOrder = RENDER_LR;
		}else{
			mRenderOrder = RENDER_RL;
		}

		// Only engine type 3 gets the lifecycle hook that leaves VR mode when any activity pauses.
		if (mEngineType == 3) {
			addWindowCallBack();
		}

		// 设置状态栏
		setImmersiveSticky();

		logStateMachine("=== init vr service ===");

		// Direct render is only turned on in DFT mode, and only when isSupportDirectRender agrees.
		if (isDFTMode && isSupportDirectRender()) {
			Log.d(Logger.tag, "ENABLE DIRECT RENDER");
			setEnableDirectRender(true);
		} else if (isDFTMode) {
			Log.d(Logger.tag, "NO SUPPORT DIRECT RENDER");
		}
		
		verifyAppToken();

	}

	/**
	 * Returns at once if a handler exists. With an activity, creation is posted to the UI thread,
	 * so this can return with mHandler still null; without one, a handler on the context's main
	 * looper is made synchronously.
	 */
	private void initHandle() {

		if (mHandler != null) {
			return;
		}

		if (mActivity != null) {
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mHandler == null) {
						mHandler = new Handler();
					}
				}
			});
		} else {
			mHandler = new Handler(mContext.getMainLooper());
		}
	}
	
	/**
	 * Skipped while NvrAuth.nvrChecking is set, on the Brisato OS, without a context or activity,
	 * or for a launcher app. Otherwise the app must pass isBrisatoApp, unless the intent extra
	 * "brisato_sign_verify" is false. It must also carry "brisato_vr_pkg" and pass native
	 * verifyTokenData. Each failed step throws RuntimeException, which aborts the caller, init or
	 * setActivity.
	 */
	void verifyAppToken(){
		
		if (NvrAuth.nvrChecking) {
			return ;
		}
		
		if(NVRUtils.isBrisatoOS()){
			return ;
		}
		
		if(mContext==null){
			return ;
		}
		
		Activity activity = null;	
		
		// Prefers the context when it is an Activity, else the stored activity.
		activity = (Context)mContext instanceof Activity ? (Activity) mContext
				: mActivity;
				
		if(activity == null){
			return ;
		}
		
		if(isLauncherApp(activity.getPackageName())){
			return ;
		}		
		
		boolean isNibVerify = (boolean)activity.getIntent().getBooleanExtra("brisato_sign_verify", true);		

		boolean hasJMN = true;
		if(!isNibVerify){
			hasJMN = true;
		}
		else {			
			hasJMN = isBrisatoApp(mNativeService);
		}		
		

		if (!hasJMN){			
			 throw new RuntimeException("VerifyTokenData failed , App is not use System Signature, please check it !!!");			
		}
		else{
			
			String initiatorPkgName = null;
			
			initiatorPkgName = activity.getIntent().getStringExtra("brisato_vr_pkg");
			
			if(initiatorPkgName==null ){
				 throw new RuntimeException("VerifyTokenData failed , initiatorPkgName is null , please check the intent extra !!!");
			}
			
			if(!verifyTokenData(mNativeService,initiatorPkgName)){
				 throw new RuntimeException("VerifyTokenData failed , please check it !!!");
			}
			else{
				Log.d(Logger.tag, "VerifyTokenData success");
			}
		}	

	}

	long getNativeService() {
		return mNativeService;
	}

	/**
	 * The config is chosen only if none is set: the system manager path converts getNVRConfig's
	 * float array, while the legacy path starts from a default NVRConfig. Both internal eyes then
	 * share that one config reference, so later setters on mConfig reach both.
	 */
	void initEye() {

		if (mConfig == null) {
			if (mBrisatoVROSManger != null) {
				mConfig = new NVRConfig(getNVRConfig());
			} else {
				mConfig = new NVRConfig();
			}
		}

		mEyeInternal = new NVREye[EYE_NUM];
		mEyeApp = new NVREye[EYE_NUM];

		for (int i = 0; i < EYE_NUM; i++) {			
			mEyeInternal[i] = new NVREye(i, true);	
			mEyeInternal[i].mConfig = mConfig;
		}
	}

	@Override
	public void setDistortionEnable(boolean enable) {
		if (enable) {
			setNVRParamI(NVR_DISTORTION, 1);
		} else {
			setNVRParamI(NVR_DISTORTION, 0);
		}
	}

	/**
	 * The system manager's answer takes precedence; only without it is the native NVR_DISTORTION
	 * parameter read, where only 1 counts as enabled.
	 */
	@Override
	public boolean isDistortionEnabled() {

		if (mBrisatoVROSManger != null) {
			return mBrisatoVROSManger.isEnableDistortion();
		}

		int enable = getNVRParamI(NVR_DISTORTION);
		if (enable == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Maps NvrAuth.getNVRState to 1 for true and 0 for false.
	 */
	int getEnv() {
		if (NvrAuth.getNVRState(mContext)) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Packs the planes as [near, far] into one float array under NVR_PROJECTION_NEARFAR.
	 */
	@Override
	public void setProjectionNearFar(float nearPlane, float farPlane) {
		float[] nearFar = new float[2];
		nearFar[0] = nearPlane;
		nearFar[1] = farPlane;
		setNVRParamFloatArray(NVR_PROJECTION_NEARFAR, nearFar);
	}

	/**
	 * Gaze is enabled in native even when unsupported; the return value only tells the caller
	 * whether gaze is supported.
	 */
	@Override
	public boolean showGaze() {
		setNVRParamI(NVR_ENABLE_GAZE, 1);
		return isSupportGaze;
	}

	@Override
	public void hideGaze() {
		setNVRParamI(NVR_ENABLE_GAZE, 0);
	}

	/**
	 * Sent as a three-float array in red, green, blue order.
	 */
	@Override
	public void setGazeColor(float red, float green, float blue) {
		float[] color = new float[3];
		color[0] = red;
		color[1] = green;
		color[2] = blue;
		setNVRParamFloatArray(NVR_GAZE_COLOR, color);
	}

	@Override
	public void setGazeSize(int size) {
		setNVRParamI(NVR_GAZE_SIZE, size);
	}

	@Override
	public void setGazeDistance(float distance) {
		float[] dis = new float[1];
		dis[0] = distance;
		setNVRParamFloatArray(NVR_GAZE_DISTANCE, dis);
	}

	/**
	 * The same level goes to both CPU and GPU on the system manager, then to native as one
	 * NVR_PERFORMANCE value.
	 */
	@Override
	public void setPerformanceLevel(int performance) {

		if (mBrisatoVROSManger != null) {

			mBrisatoVROSManger.setCPULevel(performance);
			mBrisatoVROSManger.setGPULevel(performance);
		}

		setNVRParamI(NVR_PERFORMANCE, performance);
	}

	@Override
	public void setCPUPerformanceLevel(int performance) {

		if (mBrisatoVROSManger != null) {

			mBrisatoVROSManger.setCPULevel(performance);
		}

		setNVRParamI(NVR_CPU, performance);
	}

	@Override
	public void setGPUPerformanceLevel(int performance) {

		if (mBrisatoVROSManger != null) {

			mBrisatoVROSManger.setGPULevel(performance);
		}

		setNVRParamI(NVR_GPU, performance);
	}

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
	 * getRenderMode reads the same parameter back, returning 0 when the handle is 0, which
	 * isVideoMode then reports as video mode.
	 */
	@Override
	public void setRenderMode(int mode) {
		setNVRParamI(NVR_RENDER_MODE, mode);
	}

	@Override
	public int getRenderMode() {
		return getNVRParamI(NVR_RENDER_MODE);
	}

	@Override
	public void startVideoMode() {

		setNVRParamI(NVR_RENDER_MODE, 0);

	}

	@Override
	public void stopVideoMode() {

		setNVRParamI(NVR_RENDER_MODE, 1);

	}

	@Override
	public void setLowPowerMode(boolean lowPower) {

		setNVRParamI(NVR_LOW_POWER, lowPower ? 1 : 0);
	}

	@Override
	public void setDTRMode(boolean dtrMode) {
		setNVRParamI(NVR_DTR_MODE, dtrMode ? 1 : 0);
	}

	/**
	 * Written to the system manager when present and always to native, unlike setDTRLevelJNI,
	 * which writes only to the managers.
	 */
	@Override
	public void setDTRLevel(int level) {

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setDTRLevel(level);
		}
		setNVRParamI(NVR_DTR_LEVEL, level);

	}

	@Override
	public boolean isDTRMode() {

		int dtrMode = 0;
		dtrMode = getNVRParamI(NVR_DTR_MODE);
		if (dtrMode == 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getDTRLevel() {
		return getNVRParamI(NVR_DTR_LEVEL);
	}

	/**
	 * setNVRParamI repeats this handle check, so the outer check changes nothing.
	 */
	@Override
	public void setEnableMSAA(boolean enable) {
		if (mNativeService != 0) {
			setNVRParamI(NVR_ENABLE_MSAA, enable ? 1 : 0);
		}
	}

	@Override
	public boolean isVideoMode() {

		int videoMode = 0;
		videoMode = getNVRParamI(NVR_RENDER_MODE);
		if (videoMode == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A null config keeps the current one, but the waiter is still woken, so a thread waiting up
	 * to 500 ms in getNVRConfig or getNVRConfigFullStr returns early either way. notify wakes only
	 * one waiting thread.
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

	@Override
	public void onResetHeadTracker() {

	}

	/**
	 * The stored flag is what getNVREnvParam reports to native as its fourth entry.
	 */
	@Override
	public void onFPSEnable(boolean enable) {
		this.mFPS = enable;
	}

	/**
	 * Returns "" before init has stored a context, for example after the constructor given a null
	 * view.
	 */
	@Override
	public String getClientPackageName() {
		if (mContext == null) {
			return "";
		}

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

	public void leaveVRMode() {
		if (mNativeService != 0) {
			leaveNVRMode(mNativeService);
		}
	}

	/**
	 * The system manager is asked first, then the legacy manager; "" when neither exists.
	 */
	@Override
	public String getChannel() {
		if (mBrisatoVROSManger != null) {
			return mBrisatoVROSManger.getChannelCode();
		}

		if (mVRManager != null) {
			return mVRManager.getChannel();
		}

		return "";
	}

	/**
	 * Reads the private long field "mEGLDisplay" of the platform's EGLDisplay class by reflection
	 * to give native a raw display handle. It returns 0 on any reflection failure, and that 0 is
	 * passed on to native as is.
	 */
	long getEGLDisplay(EGLDisplay eglDisplay) {

		Class eglObjClazz = eglDisplay.getClass();

		try {
			Field field = eglObjClazz.getDeclaredField("mEGLDisplay");
			field.setAccessible(true);
			long value = (long) field.getLong(eglDisplay);
			return value;

		} catch (NoSuchFieldException e) {
			Log.e("ccc",
					"getEGLDisplay 0 failed !! " + e.getLocalizedMessage());
		} catch (IllegalAccessException e1) {
			Log.e("ccc",
					"getEGLDisplay 1 failed !! " + e1.getLocalizedMessage());
		} catch (IllegalArgumentException e2) {
			Log.e("ccc",
					"getEGLDisplay 2 failed !! " + e2.getLocalizedMessage());
		}
		return 0;
	}

	/**
	 * With a system manager and platform, the full engine config is returned when the OS service
	 * code is at least 2, and an empty array otherwise. Without a system manager, a config set by
	 * setNVRConfig supplies the data. Empty otherwise.
	 */
	float[] getNVRConfigFull() {

		if (mBrisatoVROSManger != null && mPlatform != null) {
			
			if(mPlatform.getOSServiceCode()>=2){
				
				return getNVREngineConfigArray(true);
				
			}
			else{
				return new float[0];
			}

		}

		if(manualConfig!=null){
			return manualConfig.getNativeData();
		}

		return new float[0];
	}

	/**
	 * An empty array falls back to the legacy manager after waiting up to 500 ms for
	 * onVRConfigLoaded, using a default config if none arrived; "" when there is no legacy
	 * manager. A non-empty array is joined with a trailing separator, so [1.0, 2.5] becomes
	 * "1.0_2.5_".
	 */
	@Override
	public String getNVRConfigFullStr() {

		float[] configFull = getNVRConfigFull();
		
		if (configFull.length == 0) {

			if (mVRManager != null) {

				synchronized (mConfigLock) {
					try {
						mConfigLock.wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				NVRConfig config = mVRManager.getNVRConfig();
				if (config == null) {
					Log.e(Logger.tag,
							"NVRConfig is null from BrisatoVRManager !!!");
					config = new NVRConfig();
				}
				return config.toFullString();
			} else {
				Log.e(Logger.tag,
						"BrisatoVRManager is null from brisatoVRServiceGL !!!");
			}

			return "";
		} else {
			String result = "";
			for (float f : configFull) {
				result += f + "_";
			}

			return result;
		}

	}

	/**
	 * The system manager path returns the engine config, or an empty array when that is null. The
	 * legacy path waits up to 500 ms when no config is set, then takes the legacy manager's
	 * config, else setNVRConfig's config, else a default. init creates mVRManager exactly when
	 * there is no system manager, so it exists in that branch.
	 */
	float[] getNVRConfig() {

		if (mBrisatoVROSManger != null) {

			float[] kkk = getNVREngineConfigArray(false);
			if (kkk == null) {
				Log.e(Logger.tag, "NVR Config is null!");
				return new float[0];
			}
			return kkk;

		}

		if (mConfig == null) {
			synchronized (mConfigLock) {
				try {
					mConfigLock.wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			if (mConfig == null) {
				mConfig = mVRManager.getNVRConfig();
				if (mConfig == null) {
					mConfig = new NVRConfig();
					if (manualConfig != null) {
						mConfig = manualConfig;
					}
				}
			}
		}

		// The stored size is copied only in landscape: 1920x1080 is copied, while 1080x1920 leaves
		// the config's own size.
		if (mWidth > 0 && mHeight > 0 && mWidth > mHeight) {
			mConfig.setScreen_width(mWidth);
			mConfig.setScreen_height(mHeight);
		}

		float[] data = mConfig.getNativeData();

		if (data == null) {
			Log.e(Logger.tag, "NVR Config is null2!");
			return new float[0];
		}

		return data;
	}

	/**
	 * Refreshes the static log level, debug flag and distortion flag, and mFPS, from the system
	 * manager, then returns them in the order log, debug, distortion, fps. The first three
	 * positions match PARAM_LOG, PARAM_DEBUG and PARAM_DISTORT.
	 */
	int[] getNVREnvParam() {

		if (mBrisatoVROSManger != null) {
			Logger.logLevel = mBrisatoVROSManger.getLogLevel();
			NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
			NVRConfig.DISTORTION = mBrisatoVROSManger.isEnableDistortion() ? 1
					: 0;
			mFPS = mBrisatoVROSManger.isEnableFPS();
			Log.v(Logger.tag, "=== log level: " + Logger.logLevel
					+ " distortion: " + NVRConfig.DISTORTION);
		} else {
			Log.w(Logger.tag, "=== cannot find vr os manager");
		}

		return new int[] { Logger.logLevel, NVRUtils.DEBUG ? 1 : 0,
				NVRConfig.DISTORTION, mFPS ? 1 : 0 };
	}

	/**
	 * Null from the manager and an absent manager both become an empty array, so callers never get
	 * null.
	 */
	float[] getNVROSParameters(String key) {

		if (mBrisatoVROSManger != null) {
			float[] ks = mBrisatoVROSManger.getParametersFloatArray(key);
			return ks == null ? new float[0] : ks;
		}
		return new float[0];
	}

	/**
	 * Null or empty value arrays are not forwarded.
	 */
	void setNVROSParameters(String key, float[] values) {

		if (mBrisatoVROSManger != null) {

			if (values != null && values.length > 0) {

				mBrisatoVROSManger.setParametersFloatArray(key, values);
			}
		}
	}

	/**
	 * Null or empty strings from the manager, and an absent manager, all come back as "".
	 */
	String getNVROSParametersString(String key) {

		if (mBrisatoVROSManger != null) {
			String ks = mBrisatoVROSManger.getParameters(key);

			if (ks != null && ks.length() > 0) {
				return ks;
			}
		}
		return "";
	}

	void setNVROSParameterString(String key, String value) {

		if (mBrisatoVROSManger != null) {
			if (key != null && value != null)
				mBrisatoVROSManger.setParameters(key, value);
		}
	}

	/**
	 * Returns -255 when the value is empty or absent and also when it does not parse: "12" gives
	 * 12, "abc" logs and gives -255.
	 */
	int getNVROSParameterInt(String key) {

		String ks = getNVROSParametersString(key);

		if (ks == null || ks.length() == 0) {
			return -255;
		}

		int ret = -255;
		try {
			ret = Integer.parseInt(ks);
		} catch (Exception e) {
			Log.e(Logger.tag, "getNVROSParameterInt Failed , key=" + key
					+ " , " + e.getLocalizedMessage());
		}
		return ret;
	}

	void setNVROSParameterInt(String key, int value) {
		if (mBrisatoVROSManger != null) {
			if (key != null)
				mBrisatoVROSManger.setParameters(key, value + "");
		}
	}

	/**
	 * Same -255 rule as the int getter, but with float parsing, so "0.5" gives 0.5.
	 */
	float getNVROSParameterFloat(String key) {

		String ks = getNVROSParametersString(key);

		if (ks == null || ks.length() == 0) {
			return -255;
		}

		float ret = -255;
		try {
			ret = Float.parseFloat(ks);
		} catch (Exception e) {
			Log.e(Logger.tag, "getNVROSParameterFloat Failed , key=" + key
					+ " , " + e.getLocalizedMessage());
		}
		return ret;
	}

	void setNVROSParameterFloat(String key, float value) {
		if (mBrisatoVROSManger != null) {
			if (key != null)
				mBrisatoVROSManger.setParameters(key, value + "");
		}
	}

	/**
	 * eyeIndex must be 0 or 1 because the array holds EYE_NUM entries; null arrays are ignored.
	 */
	void updateEyeView(int eyeIndex, float[] nativeViewArray) {
		if (mEyeInternal != null && nativeViewArray != null) {
			mEyeInternal[eyeIndex].updateNativeView(nativeViewArray);
		}
	}

	void updateEyeProjection(int eyeIndex, float[] nativeProjArray) {
		if (mEyeInternal != null && nativeProjArray != null) {
			mEyeInternal[eyeIndex].updateNativeProjection(nativeProjArray);
		}
	}

	/**
	 * A running vsync thread is quit safely and replaced. The driver is created, or reused if
	 * still set, on the new thread's looper. Each vsync timestamp goes to native until the driver
	 * is cleared or the handle becomes 0.
	 */
	void startVSync() {
		if (vsyncThread != null && vsyncThread.isAlive()) {
			Log.w(Logger.tag, "already has vsync thread");
			vsyncThread.quitSafely();
		}
		vsyncThread = new HandlerThread("java_vsync");
		vsyncThread.start();
		mVsyncHandler = new Handler(vsyncThread.getLooper());
		mVsyncHandler.post(new Runnable() {
			@Override
			public void run() {

				if (mVSync == null) {
					mVSync = new VSyncDriver(new VSyncListener() {
						@Override
						public void onVSync(long vsyncNS) {
							if (mVSync == null || mNativeService == 0) {
								return;
							}

							notifyVSync(mNativeService, vsyncNS);
						}
					});
				}
				mVSync.start();
			}
		});
	}

	/**
	 * The quit runnable is posted before quitSafely, and quitSafely still delivers messages
	 * already due, so the driver is stopped on its own thread before that thread ends.
	 */
	void stopVSync() {
		if (mVsyncHandler != null) {
			mVsyncHandler.post(new Runnable() {
				@Override
				public void run() {
					if (mVSync != null) {
						mVSync.quit();
						mVSync = null;
					}
				}
			});
		}

		if (vsyncThread != null) {
			vsyncThread.quitSafely();
			vsyncThread = null;
		}

		mVsyncHandler = null;
	}

	/**
	 * Forwards the level to whichever managers exist and leaves the native parameter untouched;
	 * the CPU and GPU variants below follow the same pattern.
	 */
	void setDTRLevelJNI(int level) {
		if (mVRManager != null)
			mVRManager.setDTRLevel(level);

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setDTRLevel(level);
		}
	}

	void setCPULevelJNI(int level) {
		if (mVRManager != null)
			mVRManager.setCPUPerformanceLevel(level);

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setCPULevel(level);
		}
	}

	void setGPULevelJNI(int level) {
		if (mVRManager != null)
			mVRManager.setGPUPerformanceLevel(level);

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setGPULevel(level);
		}
	}

	// thread mode: 0 ui thread, 1 gl thread, 2 worker pool
	void sendEventForThread(final int eventId, int ThreadModeType) {

		// Values other than 0, 1 and 2 are ignored. Mode 0 drops the event when no handler exists
		// yet, and mode 1 drops it when there is no view. Each EventRunnable reads the handle only
		// when it runs, so events that run after destory do nothing.
		if (ThreadModeType == 0) {

			if (mHandler == null) {
				initHandle();
			}

			if (mHandler != null) {
				mHandler.post(new EventRunnable(eventId));
			}

		} else if (ThreadModeType == 1) {

			if (mView != null) {
				mView.queueEvent(new EventRunnable(eventId));
			}

		} else if (ThreadModeType == 2) {
			fixedThreadPool.execute(new Runnable() {
				@Override
				public void run() {
					new EventRunnable(eventId).run();
				}
			});
		}
	}

	/**
	 * Returns 0 without a system manager.
	 */
	int getBrisatoOSVersion() {

		if (mBrisatoVROSManger != null) {
			return mBrisatoVROSManger.getNVROSVersionCode();
		}
		return 0;
	}

	/**
	 * Only the system manager can change scheduling; it receives this package, this process's pid,
	 * the target pid and the priority. The result is 1 on success and 0 otherwise, including when
	 * there is no manager.
	 */
	int setFIFOSched(int pid, int priority) {
		if (mBrisatoVROSManger != null) {

			boolean isSet = mBrisatoVROSManger.setThreadSchedFifo(
					getClientPackageName(), android.os.Process.myPid(), pid,
					priority);

			return isSet ? 1 : 0;
		} else {
			Log.e(Logger.tag, "set fifo sched failed since manager is null");
		}
		return 0;
	}

	/**
	 * Every parameter write goes through this guard, so before init or after destory settings are
	 * silently dropped.
	 */
	private void setNVRParamI(int item, int mode) {
		if (mNativeService != 0) {
			setNVRParamI(mNativeService, item, mode);
		}
	}

	/**
	 * Returns 0 without a handle, so each boolean query built on it, such as isDTRMode or
	 * isTimeWarpEnabled, reads false then.
	 */
	private int getNVRParamI(int item) {
		if (mNativeService != 0) {
			return getNVRParamI(mNativeService, item);
		}
		return 0;
	}

	private void setNVRParamFloatArray(int item, float[] mode) {
		if (mNativeService != 0) {
			setNVRParamFloatArray(mNativeService, item, mode);
		}
	}

	/**
	 * init native module.
	 */
	private native long initNativeApi(GLSurfaceView view, Activity activity,
			int version);

	private native long initNativeApi2(GLSurfaceView view, int version);

	private native void destoryNativeApi(long nvrService);

	private native long[] getPlatformInfo(long nvrService);

	private native void createNVRContext(long nvrService, long eglDisplay,
			Surface surface);

	private native void destoryNVRContext(long nvrService);

	private native void createNVRSurface(long nvrService, long eglDisplay,
			Surface surface);

	private native void destoryNVRSurface(long nvrService);

	private native void createDTRContextSurface(long nvrService, Surface surface);

	private native void destoryDTRContextSurface(long nvrService);

	private native int enterNVRMode(long nvrService);

	private native void leaveNVRMode(long nvrService);

	/**
	 * synchronized on this instance, so getHeadInfo and preDraw serialize against each other and
	 * against any other synchronized call on this object.
	 */
	private synchronized native float[] getHeadInfo(long nvrService);

	private synchronized native float[] preDraw(long nvrService);

	private native void postDraw(long nvrService);

	// eye
	private native float[] getEyeView(long nvrService, int eyeIndex);

	private native float[] getProjection(long nvrService, int eyeIndex);

	private native int preDrawEye(long nvrService, int eyeIndex);

	private native void postDrawEye(long nvrService, int eyeIndex);

	private native int getInputKey(long nvrService, int eventType);

	private native void resetTracker(long nvrService);

	// head
	private native void onRevSensorData(long nativeService, int type,
			long timeStamp, int accuracy, float[] sv);

	private native void lockTracker(long nvrService);

	private native void unlockTracker(long nvrService);

	final native void notifyVSync(long nvrService, long vsyncNs);

	private native void setNVRParamI(long nativeService, int nvrParam, int mode);

	private native int getNVRParamI(long nativeService, int nvrParam);

	private native void setNVRParamFloatArray(long nativeService, int nvrParam,
			float[] values);

	private native void requestRender(long nativeService);

	private native int isDTRSupport(long nativeService);

	private native void handleNVREventNative(long nativeService, int event);

	private native void setView(long nativeService, GLSurfaceView view);

	private native void setActivity(long nativeService,	Activity activity);

	private native void createTokenData(long nativeService);

	private native boolean verifyTokenData(long nativeService, String tokenPkg);

	private native boolean isBrisatoApp(long nativeService);

	private native boolean isLauncherApp(String pkgName);

	/**
	 * False before init and after destory; otherwise native decides.
	 */
	boolean isUseNibSignature() {

		if (mNativeService == 0) {
			return false;
		}

		return isBrisatoApp(mNativeService);
	}

	String getSignData() {
		return NvrAuth.getChecker(mContext);
	}

	/**
	 * Opens "data.nvr" from another package's private files through a package context, reads the
	 * bytes reported by available() in one read and decodes them as UTF-8. Any failure is logged
	 * and gives "". The stream may be closed twice, and the second close ignores its IOException.
	 */
	String getNVRData(String pkgName) {
		FileInputStream in = null;
		try {

			Context appContext = mContext.createPackageContext(pkgName,
					Context.CONTEXT_INCLUDE_CODE
							| Context.CONTEXT_IGNORE_SECURITY);
			in = appContext.openFileInput("data.nvr");
			int length = in.available();
			byte[] buffer = new byte[length];
			in.read(buffer);
			String res = new String(buffer, "UTF-8");
			in.close();
			return res;

		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ccc",
					"NameNotFoundException getDataFromPkg failed ,"
							+ pkgName
							+ "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e("ccc",
					"FileNotFoundException getDataFromPkg failed ,"
							+ pkgName
							+ "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			Log.e("ccc", "UnsupportedEncodingException getDataFromPkg failed ,"
					+ pkgName
					+ "," + e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("ccc",
					"IOException getDataFromPkg failed ,"
							+ pkgName
							+ "," + e.getLocalizedMessage());
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}

		return "";
	}

	public int getFrameLevel() {
		if (mNativeService != 0) {
			return getNVRParamI(NVR_FRAME_LEVEL);
		} else {
			return 0;
		}
	}

	@Override
	public void requestRender() {
		if (mNativeService != 0) {
			requestRender(mNativeService);
		}
	}

	/**
	 * Native must return at least 16 floats, and a shorter or null result returns null. Otherwise
	 * the head view and both eyes' rotations are updated from the same array. Without a handle the
	 * previous mHeadInfo comes back unchanged.
	 */
	@Override
	public HeadInfo preDraw() {
		if (mNativeService != 0) {
			float[] headViewArray = preDraw(mNativeService);
			if (headViewArray == null || headViewArray.length < 16) {
				return null;
			} else {
				mHeadInfo.updateHeadView(headViewArray);
				for (int i = 0, len = mEyeInternal.length; i < len; i++) {
					mEyeInternal[i].updateRotation(headViewArray);
				}
			}
		}

		return mHeadInfo;
	}

	/**
	 * With RENDER_RL the result is [eye 1, eye 0]; with RENDER_LR it keeps index order.
	 */
	@Override
	public NVREye[] getRenderEyes() {
		if (mRenderOrder == RENDER_LR) {
			mEyeApp[0] = mEyeInternal[0];
			mEyeApp[1] = mEyeInternal[1];
		} else {
			mEyeApp[0] = mEyeInternal[1];
			mEyeApp[1] = mEyeInternal[0];
		}
		return mEyeApp;
	}

	/**
	 * Returns -1 without a handle; otherwise native's result for that eye.
	 */
	@Override
	public int preDrawEye(int eye) {
		if (mNativeService != 0) {
			return preDrawEye(mNativeService, eye);
		} else {
			return -1;
		}
	}

	@Override
	public void postDrawEye(int eye) {
		if (mNativeService != 0) {
			postDrawEye(mNativeService, eye);
		}
	}

	@Override
	public void postDraw() {
		if (mNativeService != 0) {
			postDraw(mNativeService);
		}
	}

	/**
	 * Without a system manager this falls back to a broadcast whose "vr_mode" extra is false only
	 * for mode 0, so mode 2 also sends true.
	 */
	@Override
	public void setSystemVRMode(int mode) {
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setSystemVRMode(mode);
		} else {
			if (mContext != null) {
				Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
				intent.putExtra("vr_mode", (mode == 0 ? false : true));
				mContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Only mode 1 enables the handler; every other mode sends false.
	 */
	@Override
	public void regHandleNKey(int mode) {
		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setNKeyHandler((mode == 1) ? true : false);
		} else {
			if (mContext != null) {
				Intent intent = new Intent("com.brisato.mode.self.action");
				intent.putExtra("brisato_mode", (mode == 1) ? true : false);
				mContext.sendBroadcast(intent);
			}
		}
	}

	/**
	 * The rate only applies when the tracker is first created. Each sample goes to native first
	 * and then to the app listeners; accuracy changes go only to the app listeners.
	 */
	void startSensor(int rate) {

		if (mSensorManager == null) {
			mSensorManager = new SensorTracker(mContext, rate);
		}

		mSensorManager.registerListeners(new SensorEventListener() {
			@Override
			public void onSensorChanged(SensorEvent event) {
				if (mNativeService != 0) {
					onRevSensorData(mNativeService, event.sensor.getType(),
							event.timestamp, event.accuracy, event.values);
					notitySensorChanged(event);
				}
			}

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
				notityAccuracyChanged(sensor, accuracy);
			}
		});
	}

	void stopSensor() {
		if (mSensorManager != null) {
			mSensorManager.pause();
			mSensorManager = null;
		}
	}

	/**
	 * Clearing mConfig makes the next getNVRConfig rebuild it, and the receiver is unregistered so
	 * that no reset or helper broadcast is handled while paused.
	 */
	void onPauseInternal() {

		logStateMachine("=== on pause internal ===");

		if (mVRManager != null && mContext != null) {
			mVRManager.onStop(mContext, this);
		}

		mConfig = null;

		if (mReceiver != null && mContext != null) {
			mContext.unregisterReceiver(mReceiver);
			mReceiver = null;
		}
	}

	/**
	 * Restarts the legacy manager so it can deliver config again, registers the receiver for the
	 * helper and reset actions, and reapplies the immersive flags.
	 */
	void onResumeInternal() {

		logStateMachine("=== on resume internal ===");

		if (mContext == null) {
			return;
		}

		if (mVRManager != null) {
			mVRManager.onStart(mContext, this);
		}

		if (mReceiver == null) {
			mReceiver = new NVRActionReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.brisato.vr.sdk.action.helper");
			filter.addAction("com.brisato.vr.sdk.action.reset");
			mContext.registerReceiver(mReceiver, filter);
		}

		setImmersiveSticky();
	}

	/**
	 * Native is told about the pause before VR mode is left and the receivers are released.
	 */
	@Override
	public void onPause() {

		logStateMachine("=== on pause  ===");

		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_PAUSE);

		leaveVRMode();

		onPauseInternal();
	}

	/**
	 * Prefixes each message with the context's class name, or an empty bracket before a context
	 * exists.
	 */
	private void logStateMachine(String log) {

		String method = "";
		if (mContext != null) {
			method = mContext.getClass().getName();
		} else {
			method = "";
		}
		Log.v(Logger.tag, "[" + method + "] " + log);
	}

	Surface getSurface() {
		if (mView != null) {
			return mView.getHolder().getSurface();
		}
		return null;
	}

	/**
	 * Only reports the resume state and re-registers receivers; VR mode is not re-entered here.
	 */
	@Override
	public void onResume() {

		logStateMachine("=== on resume  ===");

		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_RESUME);

		onResumeInternal();

	}

	/**
	 * The legacy manager's helper is switched on only for a non-null callback.
	 */
	public void registerHelperCallback(NVRHelperCallback cb) {
		mHelperCallback = cb;

		if (mHelperCallback != null && mVRManager != null) {
			mVRManager.setEnableHelper(true);
		}
	}

	public void unregisterHelperCallback() {
		mHelperCallback = null;

		if (mVRManager != null) {
			mVRManager.setEnableHelper(false);
		}
	}

	// 新增判断是否可用 ------ 0:no 1:yes
	@Override
	public boolean isSupportDTR() {
		// Local-library mode and a missing handle both report false; otherwise only a native
		// result of exactly 1 counts as supported.
		if (isLocalSupport) {
			return false;
		}
		if (mNativeService != 0) {
			if (isDTRSupport(mNativeService) == 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Runs on the UI thread because it touches the window. It keeps the screen on and hides the
	 * status and navigation bars in sticky immersive mode.
	 */
	void setImmersiveSticky() {

		if (mActivity == null) {
			return;
		}

		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				mActivity.getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

			}
		});

	}

	/**
	 * Used only when setSurfaceView installed this object. No EGL surface is created here: native
	 * receives the view's surface, not the nativeWindow argument, and the method returns whatever
	 * surface EGL reports as current for drawing. It returns null when no view is set.
	 */
	public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay display,
			EGLConfig config, Object nativeWindow) {

		if (mView == null) {
			return null;
		}

		if (mNativeService != 0) {
			logStateMachine("=== create surface ===");
			createNVRSurface(mNativeService, getEGLDisplay(display),
					mView.getHolder().getSurface());
		}
		if (mGLStateListener != null)
			mGLStateListener.onSurfaceCreate();
		return egl10.eglGetCurrentSurface(EGL10.EGL_DRAW);
	}

	/**
	 * The listener is notified before the native surface is destroyed; the EGL arguments are not
	 * used.
	 */
	public void destroySurface(EGL10 egl10, EGLDisplay display,
			EGLSurface nativeWindow) {

		if (mGLStateListener != null)
			mGLStateListener.onSurfaceDestory();
		if (mNativeService != 0) {
			logStateMachine("=== destory surface ===");
			destoryNVRSurface(mNativeService);
		} else {
			logStateMachine("=== destory surface SERVICE IS NULL ===");
		}
	}

	/**
	 * Like createWindowSurface, this returns EGL's current context after the native call rather
	 * than creating one. It reads mView, which is set whenever this object is the installed
	 * factory.
	 */
	public EGLContext createContext(EGL10 egl10, EGLDisplay display,
			EGLConfig config) {

		if (mNativeService != 0) {
			logStateMachine("=== create context ===");
			createNVRContext(mNativeService, getEGLDisplay(display), mView
					.getHolder().getSurface());
		} else {
			logStateMachine("native service has already 0");
		}

		if (mGLStateListener != null)
			mGLStateListener.onContextCreate();

		return egl10.eglGetCurrentContext();
	}

	/**
	 * Listener first, then native teardown when the handle still exists.
	 */
	public void destroyContext(EGL10 egl10, EGLDisplay display,
			EGLContext context) {
		if (mGLStateListener != null)
			mGLStateListener.onContextDestory();
		if (mNativeService != 0) {
			logStateMachine("== destory context ==");
			destoryNVRContext(mNativeService);
		} else {
			logStateMachine("== destory context SERVICE IS NULL==");
		}
	}

	/**
	 * Any earlier registration is removed first so only one callback stays active. The callback is
	 * registered on the application, so onActivityPaused fires for every activity of the app,
	 * since the activity argument is not checked.
	 */
	private void addWindowCallBack() {

		if (mActivity == null) {
			return;
		}
		if (mLifecycleCallbacks != null) {
			mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
		}

		mActivity.getApplication().registerActivityLifecycleCallbacks(
				mLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

					@Override
					public void onActivityStopped(Activity activity) {

					}

					@Override
					public void onActivityStarted(Activity activity) {

					}

					@Override
					public void onActivitySaveInstanceState(Activity activity,
							Bundle outState) {

					}

					@Override
					public void onActivityResumed(Activity activity) {

					}

					@Override
					public void onActivityPaused(Activity activity) {

						Log.d("ccc", "onActivityPaused");
						leaveVRMode();

					}

					@Override
					public void onActivityDestroyed(Activity activity) {

					}

					@Override
					public void onActivityCreated(Activity activity,
							Bundle savedInstanceState) {

					}
				});

	}

	
	/**
	 * Runs on the GL thread through queueEvent; without a view nothing is queued, and the handle
	 * is checked only when the event runs.
	 */
	public void endDTR(){
		if( mView == null) return ;

		mView.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				if(mNativeService != 0){
					onDTREnd(mNativeService);
				}
			}
		});
	}
	
	public void readyDTR() {
		
		if( mView == null) return ;

		mView.queueEvent(new Runnable() {
			
			@Override
			public void run() {
				
				if(mNativeService != 0){
					onDTRReady(mNativeService);
				}
				
			}
		});
	}

	/**
	 * Requests an OpenGL ES 2 context through the client-version attribute. Because clientVersion
	 * is fixed at 2, the attribute list is always passed.
	 */
	final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
		private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
		private int clientVersion = 2;

		public EGLContext createContext(EGL10 egl10, EGLDisplay display,
				EGLConfig eglconfig) {
			if (mGLStateListener != null)
				mGLStateListener.onContextCreate();
			int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, clientVersion,
					EGL10.EGL_NONE };
			return egl10.eglCreateContext(display, eglconfig,
					EGL10.EGL_NO_CONTEXT, clientVersion != 0 ? attrib_list
							: null);
		}

		public void destroyContext(EGL10 egl10, EGLDisplay display,
				EGLContext context) {
			if (mGLStateListener != null)
				mGLStateListener.onContextDestory();
			// Failure only logs the EGL error; the context is not retried.
			if (!egl10.eglDestroyContext(display, context)) {
				Log.e("NVRDefaultContextFactory", "display:" + display
						+ " context: " + context);
				logStateMachine("NVRDefaultContextFactory ,eglDestroyContex Failed : "
						+ egl10.eglGetError());
			}
		}
	}

	/**
	 * eglCreateWindowSurface can throw IllegalArgumentException for an unusable native window;
	 * that case is logged and gives null.
	 */
	final class EglSurfaceFactory implements
			GLSurfaceView.EGLWindowSurfaceFactory {
		public EGLSurface createWindowSurface(EGL10 egl10, EGLDisplay display,
				EGLConfig config, Object nativeWindow) {
			if (mGLStateListener != null)
				mGLStateListener.onSurfaceCreate();
			EGLSurface result = null;
			try {
				result = egl10.eglCreateWindowSurface(display, config,
						nativeWindow, null);
			} catch (IllegalArgumentException e) {
				Log.e(getClass().getSimpleName(), "eglCreateWindowSurface", e);
			}
			return result;
		}

		public void destroySurface(EGL10 egl10, EGLDisplay display,
				EGLSurface surface) {
			if (mGLStateListener != null)
				mGLStateListener.onSurfaceDestory();
			egl10.eglDestroySurface(display, surface);
		}
	}

	/**
	 * Returns -1 when the handle is 0.
	 */
	@Override
	public int getInputKey(int requestKey) {
		if (mNativeService == 0) {
			return -1;
		}
		return getInputKey(mNativeService, requestKey);
	}

	private native void onDTREnd(long nativeService);

	private native void onDTRReady(long nativeService);

	@Override
	public native int getNVRTest();

	/**
	 * Reads mNativeService only when it runs, so an event queued before destory does nothing.
	 */
	final class EventRunnable implements Runnable {

		private	int eventId = 0;
		
		public EventRunnable(int id) {
			eventId = id;
		}
		
		@Override
		public void run() {
			if (mNativeService != 0) {
				BrisatoVRServiceGL.this.handleNVREventNative(mNativeService,	eventId);
			}
		}
	}

	/**
	 * A helper action with "act" 0, which is also the default, shows the helper and any other
	 * value hides it. A reset action resets the native tracker unless interceptTrackerReset is
	 * set, and always tells the tracker listener with the current intercept flag.
	 */
	class NVRActionReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("test", "REV HEAD RESET BROADCAST , intercept = " + interceptTrackerReset);
			if ("com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
				int act = intent.getIntExtra("act", 0);
				if (mHelperCallback != null) {
					if (act == 0) {
						mHelperCallback.onHelperShow();
					} else {
						mHelperCallback.onHelperHide();
					}
				}
			} else if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
				if (mNativeService != 0 && !interceptTrackerReset) {
					resetTracker(mNativeService);
				}
				if ( trackerListener != null ) {
					trackerListener.onResetTrigger(interceptTrackerReset);
				}
			}
		}
	}

	@Override
	public void notifyVideoFrameUpdate() {
		requestRender();
	}


	@Override
	public GLSurfaceView.Renderer setRenderer(NVRRenderer renderer) {
		return null;
	}

	@Override
	public void setVRState(boolean enable) {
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

	@Override
	public void setVRView(BrisatoVRView vrView) {
	}

	/**
	 * Always asks for the full array.
	 */
	@Override
	public float[] getNVRConfigArray() {
		return getNVREngineConfigArray(true);
	}

	@Override
	public Activity getActivity() {

		return mActivity;
	}

	/**
	 * Rebuilds everything through init when the handle was released, for example by an earlier
	 * detach, then reports the attach state to the new native service.
	 */
	@Override
	public void onAttachWindow() {

		logStateMachine("=== on attach window ===");

		if (mNativeService == 0 && mContext != null) {
			init(mContext);
		}
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_ATTACH);
	}

	/**
	 * The detach state must be sent before destory, because destory zeroes the handle and later
	 * parameter writes are dropped.
	 */
	@Override
	public void onDetachWindow() {

		logStateMachine("=== on detach window ===");

		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_DETACH);

		destory();
		BrisatoVR.destoryBrisatoVRService();
	}

	@Override
	public void setFPS(boolean enable) {

	}

	@Override
	public void enableFPS(boolean enable) {

	}

	@Override
	public boolean isEnableFPS() {
		return false;
	}

	@Override
	public void onSurfaceCreated() {

		logStateMachine("=== on surface created ===");
		setNVRParamI(NVR_STATE_CHANGED, NVR_STATE_SURFACE_CREATED);
	}

	/**
	 * Native always receives the raw [width, height]. Only a landscape size updates the stored
	 * size and config: 2560x1440 is stored, while 1440x2560 is only forwarded.
	 */
	@Override
	public void onSurfaceChanged(int width, int height) {

		logStateMachine("=== on surface changed ===" + width + ", " + height);

		float[] size = new float[2];
		size[0] = width;
		size[1] = height;

		if (width > height) {
			mWidth = width;
			mHeight = height;

			if (mConfig != null) {
				mConfig.setScreen_width(mWidth);
				mConfig.setScreen_height(mHeight);
			}
		}
		setNVRParamFloatArray(NVR_STATE_SURFACE_CHANGED, size);

	}

	@Override
	public void setGameMode(boolean enable) {
		setNVRParamI(NVR_GAME_MODE, enable ? 1 : 0);
	}

	/**
	 * After this every handle-guarded call becomes a no-op until onAttachWindow runs init again.
	 * Sensor listeners are cleared, the lifecycle hook removed, and the pool shut down and nulled,
	 * which init re-creates.
	 */
	@Override
	public void destory() {

		if (mNativeService != 0) {
			destoryNativeApi(mNativeService);
			mNativeService = 0;
		}
		sensorEventListeners.clear();

		if (mLifecycleCallbacks != null && mActivity != null) {
			mActivity.getApplication().unregisterActivityLifecycleCallbacks(mLifecycleCallbacks);
			mLifecycleCallbacks = null;
		}

		if (fixedThreadPool != null && !fixedThreadPool.isShutdown()) {
			fixedThreadPool.shutdownNow();
			fixedThreadPool = null;
		}
	}

	@Override
	public void setDisplayQuality(int quality) {

		setNVRParamI(NVR_DISPLAY_QUALITY, quality);

	}

	/**
	 * Remembered in isEnableFPS so that a later init can reapply it.
	 */
	@Override
	public void setEnableFPS(boolean enable) {
		isEnableFPS = enable?1:0;
		setNVRParamI(NVR_ENABLE_FPS, enable ? 1 : 0);
	}

	@Override
	public void lockTrackerToFront() {
		setNVRParamI(NVR_LOCK_SENSOR, 1);
	}

	@Override
	public void lockTrackerFront() {
		lockTrackerToFront();
	}

	@Override
	public void setOptMode(boolean enable) {

	}

	/**
	 * Works only with the system manager; unlike setSystemVRMode there is no broadcast fallback.
	 */
	@Override
	public void switchSystemVRMode() {

		if (mBrisatoVROSManger != null) {
			mBrisatoVROSManger.setSystemVRMode(1000);
		}
	}

	public int getEngineType() {
		return mEngineType;
	}

	/**
	 * Format is handle_dft_distortion_lib, where DFT mode gives 0 and core library gives 1. For
	 * example handle 5, DTR mode, distortion on and core library give "5_1_1_1".
	 */
	@Override
	public String getResultStr() {
		return this.getNativeService() + "_" + (isDFTMode ? 0 : 1) + "_"
				+ (isDistortionEnabled() ? 1 : 0) + "_"
				+ (isLocalSupport ? 0 : 1);
	}

	/**
	 * After a successful launch, createVerifyToken may ask native to create token data; without an
	 * activity or intent it returns false.
	 */
	@Override
	public boolean startIntent(Intent intent) {
		if (mActivity != null && intent != null) {
			if (BrisatoVRApi.sendIntent(mActivity, intent)) {				
				createVerifyToken();
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Skipped under the same NvrAuth.nvrChecking and Brisato OS conditions as verifyAppToken.
	 * Token data is created only when a handle exists and native confirms isBrisatoApp.
	 */
	private void createVerifyToken(){

		if (NvrAuth.nvrChecking) {
			return;
		}

		if (NVRUtils.isBrisatoOS()) {
			return;
		}

		if (mNativeService != 0 && isBrisatoApp(mNativeService)) {
		
			createTokenData(mNativeService);	
			
		}else{
			Log.i("ccc", "not need createVerifyToken !");
		}
	}
	
	/**
	 * The package name is turned into a launch intent, then handled as in the Intent variant.
	 */
	@Override
	public boolean startIntent(String packageName) {
		if (mActivity != null && packageName != null) {

			Intent intent = BrisatoVRApi.getLaunchIntentForPackage(mActivity,
					packageName);

			if (BrisatoVRApi.sendIntent(mActivity, intent)) {				
				createVerifyToken();
				return true;
			} else {
				return false;
			}

		} else {
			Log.e("ccc", "startIntent failed , mActivity is null !");
			return false;
		}
	}

	@Override
	public IBrisatoVRManager getBrisatoVRManager() {
		return mBrisatoVROSManger;
	}

	@Override
	public int getAPILevel() {
		return 2;
	}

	int getOSServiceVersion() {

		return mOSServiceVersion;
	}

	int getJavaSDKVersion() {
		return BrisatoVRApi.NVR_JAR_VERSION;
	}

	/**
	 * Removing a listener that was never registered does nothing.
	 */
	@Override
	public void unRegisterSensorEventListener(SensorEventListener listener) {
		if (sensorEventListeners.contains(listener)) {
			sensorEventListeners.remove(listener);
		}
	}

	@Override
	public void registerSensorEventListener(SensorEventListener listener) {
		if (sensorEventListeners.contains(listener)) {
			return;
		}
		sensorEventListeners.add(listener);
	}
	
	/**
	 * Nothing is posted when no app listeners exist or the handler is still being created on the
	 * UI thread, so such samples are dropped. Listeners run on the main thread, after native
	 * already has the sample.
	 */
	private void notitySensorChanged(final SensorEvent event) {
		if (sensorEventListeners.size() == 0) {
			return;
		}
		if (mHandler == null) {
			initHandle();
		}
		if (mHandler == null) {
			return;
		}
		// The platform refills one SensorEvent for later samples, so the posted listeners get a
		// copy where one can be made (Android 14 and later).
		final SensorEvent sample = Build.VERSION.SDK_INT >= 34 ? new SensorEvent(event.sensor,
				event.accuracy, event.timestamp, event.values.clone()) : event;
		mHandler.post(new Runnable() {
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
	 * Same dropping rules as sensor samples; the sensor and accuracy are captured as they were
	 * when the change arrived.
	 */
	private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
		if (sensorEventListeners.size() == 0) {
			return;
		}
		if (mHandler == null) {
			initHandle();
		}
		if (mHandler == null) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {				
				synchronized (sensorEventListeners) {
					for (SensorEventListener listener : sensorEventListeners) {
						listener.onAccuracyChanged(sensor, accuracy);
					}
				}
			}
		});
	}


	public ExecutorService getThreadPool() {
		return fixedThreadPool;
	}

	@Override
	public boolean isEnableDirectRender() {
		int result = getNVRParamI(NVR_DIRECT_RENDER);
		if (result == 1) {
			return true;
		}
		return false;
	}

	@Override
	public void setEnableDirectRender(boolean enable) {
		setNVRParamI(NVR_DIRECT_RENDER, enable ? 1 : 0);
	}

	/**
	 * A negative native answer falls back to DFT reasoning: for example -1 with no DTR support and
	 * system distortion off returns true. Otherwise only a native value of 1 counts.
	 */
	@Override
	public boolean isSupportDirectRender() {
		int support = getNVRParamI(NVR_SUPPORT_DIRECT_RENDER);
		if (support < 0) {
			// native side gave no answer: decide from DTR support and system distortion
			boolean supportDTR = isSupportDTR();
			boolean distortion = mBrisatoVROSManger != null ? mBrisatoVROSManger
					.isEnableDistortion() : false;
			boolean dftMode = !supportDTR && !distortion;
			if (dftMode) {
				return true;
			} else {
				return false;
			}
		} else {
			if (support == 1) {
				return true;
			}
			return false;
		}
	}

	// multiview
	@Override
	public void setEnableMultiView(boolean enable) {
		// Written as 1 or 0; the two support queries below read separate native ids and only
		// accept 1.
		setNVRParamI(NVR_MULTIVIEW_ENABLE, enable ? 1 : 0);
	}

	@Override
	public boolean isEnableMultiView() {
		int enable = getNVRParamI(NVR_MULTIVIEW_ENABLE);
		if (enable == 1) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSupportMultiView() {
		int enable = getNVRParamI(NVR_MULTIVIEW_SUPPORT);
		if (enable == 1) {
			return true;
		}

		return false;
	}

	@Override
	public boolean isSupportMultiView2() {
		int enable = getNVRParamI(NVR_MULTIVIEW_2_SUPPORT);
		if (enable == 1) {
			return true;
		}

		return false;
	}

	/**
	 * Resets even while interceptTrackerReset is set; that flag only affects reset broadcasts.
	 */
	@Override
	public void resetHeadTracker() {
		if (mNativeService != 0) {
			resetTracker(mNativeService);
		}
	}

	@Override
	public Context getContext() {
		return mContext;
	}

	@Override
	public BrisatoVRManager getOldBrisatoVRManager() {
		return mVRManager;
	}

	@Override
	public void setNVRGLStateListener(NVRGLStateListener listener) {
		this.mGLStateListener = listener;
	}

	public String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Ensures exactly one trailing slash is present: null or "" gives "/", "/data" gives "/data/",
	 * and "/data/" is returned unchanged.
	 */
	public String toFolderPathFormat(String path) {

		if (path == null || path.length() == 0) {
			return "/";
		} else if (!(path.charAt(path.length() - 1) == '/')) {
			path += "/";
		}

		return path;
	}

	public String getInternalStorageRootDir() {
		return toFolderPathFormat(Environment.getDataDirectory().getPath());
	}

	/**
	 * The activity's files directory is preferred, then the view's context, then the stored
	 * context; "" when none exists.
	 */
	public String getInternalStorageFilesDir() {

		if (mActivity != null) {
			return toFolderPathFormat(mActivity.getFilesDir().getPath());
		} else if (mView != null) {
			return toFolderPathFormat(mView.getContext().getFilesDir()
					.getPath());
		} else if (mContext != null) {
			return toFolderPathFormat(mContext.getFilesDir().getPath());
		}
		Log.e("ccc",
				"Activity and View is null in getInternalStorageFilesDir method");
		return "";
	}
	
	
	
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
		setNVRParamI(NVR_ENABLE_TIMEWARP,enable?1:0);
	}

	@Override
	public boolean isTimeWarpEnabled() {
		int enable = getNVRParamI(NVR_ENABLE_TIMEWARP);
		if (enable == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * With a system manager and platform, a usable engine config in the system parameters is read
	 * from the matching parameter key when the OS service code is at least 2, else an empty array.
	 * When no usable config exists, the manager's own config methods are used. The usability check
	 * always probes the full-config key, whatever full is.
	 */
	@Override
	public float[] getNVREngineConfigArray(boolean full) {

		if(mBrisatoVROSManger != null && mPlatform != null){
			boolean useNewConfig = isLoadEngineConfig(true);

			if (!useNewConfig) {

				if (mBrisatoVROSManger != null) {

					if (full) {
						return mBrisatoVROSManger.getNVRConfigFull();
					} else {
						return mBrisatoVROSManger
								.getNVRConfig();
					}

				} else {
					return new float[0];
				}

			} else {
				
				if(mPlatform.getOSServiceCode()>=2){
					return mBrisatoVROSManger.getParametersFloatArray(full ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL
							: SYSTEM_PARAMETER_KEY_ENGINE_CFG);
				}
				else{
					return new float[0];
				}

			}
		}
		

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
	 * An empty or null array means no engine config. A usable array returns isUseVREngine. For
	 * example [1, 2] skips the trailing-zero test because it has fewer than four entries and
	 * returns that flag.
	 */
	private boolean isLoadEngineConfig(boolean full) {
		if (mBrisatoVROSManger != null) {
			float[] ret = mBrisatoVROSManger
					.getParametersFloatArray(full ? SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL
							: SYSTEM_PARAMETER_KEY_ENGINE_CFG);
			if (ret == null || ret.length == 0) {
				return false;
			} else {
				// four trailing zeros mean the system holds no usable engine config
				if (ret != null
						&& ret.length >= 4
						&& ret[ret.length - 1] == 0.0f
						&& ret[ret.length - 2] == 0.0f
						&& ret[ret.length - 3] == 0.0f
						&& ret[ret.length - 4] == 0.0f) {
					return false;
				}

				return isUseVREngine();
			}
		} else {
			return false;
		}
	}

	/**
	 * Any parameter id can be read this way; the result is 0 when the handle is 0.
	 */
	@Override
	public int getParameterIFromJni(int param) {
		return getNVRParamI(param);
	}

	@Override
	public void setEnableDTRPolicy(boolean enable) {
		setNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME,enable?1:0);
	}

	@Override
	public boolean isEnableDTRPolicy() {
		int enable = getNVRParamI(NVR_ENABLE_ADJUST_DTR_FRAME);
		if (enable == 1) {
			return true;
		}
		return false;
	}
	
	/**
	 * set nvr config manually
	 * @param config
	 */
	@Override
	public void setNVRConfig(NVRConfig config) {
		this.manualConfig=config;
		if(manualConfig!=null){
			mConfig=manualConfig;
		}
	}
	
	@Override
	public boolean isInterceptTrackerReset() {
		return interceptTrackerReset;
	}
	
	@Override
	public NVRTrackerListener getNVRTrackerListener() {
		return this.trackerListener;
	}
}
