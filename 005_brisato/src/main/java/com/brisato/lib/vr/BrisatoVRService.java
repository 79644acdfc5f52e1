/*
 * Declares the client-facing contract of a VR rendering and head-tracking service as a single
 * Android interface, with no state or logic of its own. The constants fall into three groups:
 * strings naming intents, actions and debug-command keys; a large namespace of integer ids for the
 * generic parameter channel (setNVRParamI, getNVRParamIA and related methods); and small value
 * sets for frame-time levels, reticle styles, foveation levels, draw modes and draw units. The
 * methods cover GL rendering switches, per-frame and per-eye draw hooks, head-tracker control, and
 * lifecycle and surface callbacks that mirror the host Activity and GLSurfaceView. The rest are
 * listener registration, native head-pose getters and composer access. Many dedicated methods have
 * a similarly named id in the parameter block, but the interface itself does not link the two.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.opengl.GLSurfaceView;

import com.brisato.api.ControllerConfig;
import com.brisato.lib.vr.composer.BrisatoXRComposer;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.vrconfig.NVRConfig;

/**
 * As an interface, every field here is implicitly public static final and every method implicitly
 * public abstract, so the written modifiers change nothing. Implementing classes can use every
 * constant by its simple name.
 */
public interface BrisatoVRService {
    
    /**
     * Every String and int field in this interface is a compile-time constant, so javac copies its
     * value into each class that reads it. If a value here changes, callers built earlier keep the
     * old value until they are recompiled. This matters most for strings that another process must
     * match.
     */
    public static final String INTENT_CATEGORY_VR = "com.brisato.intent.category.NVR";
    public static final String VR_SERVICE_NAME = "com.brisato.vr.sdk.service";
    /**
     * If these are used as Intent actions or categories, Android's IntentFilter matching compares
     * the whole string exactly, so the sending and receiving sides must use identical text.
     */
    public static final String ACTION_TRACKER_RESET = "com.brisato.vr.sdk.action.reset";
    public static final String ACTION_HELPER = "com.brisato.vr.sdk.action.helper";
    public static final String ACTION_VR_MODE = "com.brisato.vr.sdk.action.switchvr";

    public static final String ACTION_HANDLE_NKEY = "com.brisato.mode.self.action";
    public static final String ACTION_ADB_CMD = "com.brisato.adb.cmd";
    /**
     * Java String equality is case-sensitive, so a key written in a different case would not equal
     * these upper-case tokens.
     */
    public static final String ADB_CMD_KEY_FPS = "FPS";
    public static final String ADB_CMD_KEY_DISTORTION = "DISTORTION";
    public static final String ADB_CMD_KEY_LOG_LEVEL = "LOG";
    public static final String ADB_CMD_KEY_TRACE = "TRACE";
    public static final String ADB_CMD_KEY_SCREENSHOT = "SCREENSHOT";
    
    public static final String SYSTEM_PARAMETER_KEY_SUBMIT_FPS = "submit_fps";

    /**
     * The three frame-time levels are numbered 0 to 2. No method in this interface has a parameter
     * typed for them, so they travel as plain ints with no compile-time range check.
     */
    public static final int FRAME_TIME_SYNC = 0;
    public static final int FRAME_TIME_LOW = 1;
    public static final int FRAME_TIME_LOW_LOW = 2;
    // ---- begin NVRParam ----
    public static final int NVR_PROJECTION_NEARFAR = 1;
    /**
     * These ids, and those that follow down to NVR_SET_THREAD_AFFINITY, are all distinct values.
     * Nothing in the interface ties an id to the Java type of its value, so the caller must choose
     * the typed setter or getter that fits the id.
     */
    public static final int NVR_ENABLE_GAZE = 2;
    public static final int NVR_PERFORMANCE = 3;
    public static final int NVR_CPU = 4;
    public static final int NVR_GPU = 5;
    public static final int NVR_RENDER_MODE = 6;
    public static final int NVR_LOW_POWER = 7;
    public static final int NVR_DTR_MODE = 8;
    public static final int NVR_DTR_LEVEL = 9;
    public static final int NVR_DISTORTION = 10;
    public static final int NVR_FRAME_LEVEL = 11;
    public static final int NVR_ENABLE_MSAA = 12;
    public static final int NVR_STATE_CHANGED = 13;
    public static final int NVR_STATE_SURFACE_CREATED = 14;
    public static final int NVR_STATE_SURFACE_CHANGED = 15;
    public static final int NVR_GAME_MODE = 16;
    public static final int NVR_GET_SDK_VERSION = 17;
    public static final int NVR_DISPLAY_QUALITY = 18;
    public static final int NVR_DTR_SUPPORT = 19;
    public static final int NVR_ENABLE_FPS = 20;
    public static final int NVR_LOCK_SENSOR = 21;
    public static final int NVR_GAZE_COLOR = 22;
    public static final int NVR_GAZE_SIZE = 23;
    public static final int NVR_GAZE_DISTANCE = 24;
    public static final int NVR_GAZE_SUPPORT = 25;
    public static final int NVR_MULTIVIEW_ENABLE = 26;
    public static final int NVR_MULTIVIEW_SUPPORT = 27;
    public static final int NVR_VIDEO_MODE = 28;
    public static final int NVR_REQUEST_RENDER = 29;
    public static final int NVR_MULTIVIEW_2_SUPPORT = 30;
    public static final int NVR_DIRECT_RENDER = 31;
    public static final int NVR_SUPPORT_DIRECT_RENDER = 32;
    public static final int NVR_ENABLE_TIMEWARP = 33;
    public static final int NVR_ENABLE_VRUI = 34; 
    public static final int NVR_ENABLE_ADJUST_DTR_FRAME = 35;
    public static final int NVR_TRACKER_LOCK_STATE = 36;
    public static final int NVR_GAZE_STATE = 37;
    public static final int NVR_FORCE_FRAME_TIME_LOW = 38;
    public static final int NVR_ENABLE_LOG = 39;
    public static final int NVR_ENABLE_TRACE = 40;
    public static final int NVR_EXT_SENSOR = 41;
    public static final int NVR_KEYEVENT_DISPATCH = 42;
    public static final int NVR_FADE_ANIM_ENABLE = 43;
    public static final int NVR_FADE_ANIM_STATUS = 44;
    public static final int NVR_FADE_ANIM_SELF_CONTROLL = 45;
    public static final int NVR_FADE_ANIM_FADE_FACTOR = 46;
    public static final int NVR_SDK_TW_MODE = 47;
    public static final int NVR_SUPPORT_6DOF = 48;

    public static final int NVR_DTR_RENDERING = 49;
    public static final int NVR_PROJECTION_NEAR = 50;
    public static final int NVR_CHANGE_FOV = 51;
    public static final int NVR_RELEASE_DATE = 52;
    public static final int NVR_SVN_REVISION_VERSION = 53;
    public static final int NVR_SET_DTR_POLICY_FLOOR = 54;
    public static final int NVR_DO_UPDATE_SENSOR_STATUS = 55;

    public static final int NVR_EXT_SENSOR_MODE_TYPE = 56;
    public static final int NVR_NETWORK_AVAILABLE = 57;
    public static final int NVR_VIDEO_CAPTURE = 58;
    public static final int NVR_OVERLAY_UI_ENABLED = 59;

    public static final int NVR_OVERLAY_UI_POSITION = 60;
    public static final int NVR_OVERLAY_UI_SIZE = 61;
    public static final int NVR_OVERLAY_UI_TEXTURE_ID = 62;

    public static final int NVR_ACTIVITY_LIFE = 63;
    public static final int NVR_APP_PAUSED = 64;
    public static final int NVR_REAL_ENGINE_TYPE = 65;
    public static final int NVR_SIX_DOF_TYPE_CONFIG = 66;
    public static final int NVR_OFFAXIS_ROTATE_PARAM = 67;
    public static final int NVR_OFFAXIS_CENTER_PARAM_LEFT = 68;
    public static final int NVR_OFFAXIS_CENTER_PARAM_RIGHT = 69;
    public static final int NVR_RETICLE_MODE = 70;
    public static final int NVR_GAZE_SCALE = 71;
    public static final int NVR_OVERLAY_UI_FBO_MODE = 72;
    public static final int NVR_SUPPORT_OVERLAY_UI = 73;
    public static final int NVR_FBO_HEAD_VIEW = 74;
    public static final int NVR_GET_SYNC_FRAME_URL = 75;
    public static final int NVR_CHANGE_POSITION_FACTOR = 76;
    public static final int NVR_SET_IPD_FROM_USER = 77;
    public static final int NVR_SET_QCOM_FOVEATION_LEVEL = 78;
    public static final int NVR_SIX_DOF_MODE_CONFIG = 79;
    
    public static final int NVR_ENABLED_INTERACTION_SDK = 80;
    public static final int NVR_WFD_CHECK = 81;
    public static final int NVR_WFD_ENABLE = 82;
    public static final int NVR_TRACKER_ROTATION_Z = 83;
    
    public static final int NVR_FBO_QUATERNION = 84;
    public static final int NVR_TW_FOV_SCALE = 85;
    public static final int NVR_ENABLE_DOUBLE_TW = 86;
    public static final int NVR_FBO_HEAD_VIEW2 = 87;
    public static final int NVR_PREDICTION_POSE_ENABLE = 88;
    public static final int NVR_DTR_BLACK_BOARDER = 89;
    public static final int NVR_RENDER_FOV_SCALE = 90;
    public static final int NVR_MSAA_SAMPLE = 91;
    public static final int NVR_LEFT_CONTROLLER_BATTERY_LEVEL = 92;
    public static final int NVR_RIGHT_CONTROLLER_BATTERY_LEVEL = 93;
    public static final int NVR_CONTROLLER_HAND_MODE = 94;
    public static final int NVR_SIX_DOF_HEIGHT = 95;
    public static final int NVR_3rd_POSE_DATA = 96;
    public static final int NVR_RETICLE_TEXTURE = 97;
    public static final int NVR_INTERACTION_CALLBACK = 98;
    public static final int NVR_HEAD_POSE_CALLBACK = 99;
    /**
     * Source order is not numeric order from here on. The ids jump from 99 to 200, 201, 300, 301
     * and 302, then drop back to 101. Before adding an id, check the whole block for collisions.
     * Values still unused include 100, 148 to 199, 202 to 299, and 335 to 10000.
     */
    public static final int NVR_HEAD_POSE_CALLBACK_FPS = 200;
    public static final int NVR_TRACKER_INIT_DELAY = 201;
    public static final int NVR_DTR_THREAD_SLEEP = 300;
    
    public static final int NVR_SYNC_FRAME_ENABLE = 301;
    public static final int NVR_SCREEN_SHOT_ENABLE = 302;
    
    /**
     * Despite its NATIVE_DATA_TYPE prefix, 101 belongs to the same number space as the NVR_ ids.
     * From here the ids run contiguously from 101 up to NVR_RENDER_LAYER_USING at 147.
     */
    public static final int NATIVE_DATA_TYPE_SF_COORD = 101;
    public static final int NVR_DTR_DISABLE_FBO = 102;
    public static final int NVR_LOW_FPS_IN_FBO = 103;
    public static final int NVR_DTR_RENDER_TIMEOUT = 104;
    public static final int NVR_DTR_Chromatic_TEST_RED = 105;
    public static final int NVR_DTR_Chromatic_TEST_BLUE = 106;
    public static final int NVR_DTR_GRID_TEXTURE = 107;
    public static final int NVR_SUPPORT_CONTROLLER_MODEL = 108;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_STUIDO = 109;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_UNITY = 110;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_UNREAL = 111;
    public static final int NVR_CONTROLLER_DEVICE_TYPE = 112;
    public static final int NVR_SVR_API_VSYNC = 113;
    /**
     * The per-eye extra-rotation ids are regularly spaced: each right-eye id is the left-eye id
     * plus 3, for example RIGHT_Y 118 = LEFT_Y 115 + 3. The extra-position ids 138 to 143 follow
     * the same pattern. Nothing in this file computes ids by offset, so use the named constants.
     */
    public static final int NVR_LEFT_EXTRA_ROTATION_X = 114;
    public static final int NVR_LEFT_EXTRA_ROTATION_Y = 115;
    public static final int NVR_LEFT_EXTRA_ROTATION_Z = 116;
    public static final int NVR_RIGHT_EXTRA_ROTATION_X = 117;
    public static final int NVR_RIGHT_EXTRA_ROTATION_Y = 118;
    public static final int NVR_RIGHT_EXTRA_ROTATION_Z = 119;
    public static final int NVR_EXTRA_ROTATION_ENABLED = 120;
    public static final int NVR_APP_RESUME = 121;
    public static final int NVR_EXT_SENSOR_SWITCH = 122;
    public static final int NVR_START_UI_THREAD_LOOPER = 123; 
    public static final int NVR_COLOR_SPACE_TYPE = 124;
    public static final int NVR_BASE_STATION_BATTERY_LEVEL = 125;
    public static final int NVR_CONTROLLER_MODE_TYPE = 126;
    public static final int NVR_ACTION_VERSION = 127;
    public static final int NVR_SINGLE_DISPLAY_DIRECTDFT = 128;
    
    /**
     * The V2 controller-model ids form triplets for STUDIO, UNITY and UNREAL, in the same order as
     * the earlier model-config ids 109 to 111.
     */
    public static final int NVR_SUPPORT_CONTROLLER_MODEL_V2 = 129;   
    public static final int NVR_CONFIGURED_CONTROLLER_MODEL_V2_STUDIO  = 130;
    public static final int NVR_CONFIGURED_CONTROLLER_MODEL_V2_UNITY  = 131;
    public static final int NVR_CONFIGURED_CONTROLLER_MODEL_V2_UNREAL = 132;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_V2_KEY_LIST_STUDIO = 133;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_V2_KEY_LIST_UNITY = 134;
    public static final int NVR_CONTROLLER_MODEL_CONFIG_V2_KEY_LIST_UNREAL = 135;
    public static final int NVR_SINGLE_DISPLAY_DIRECTDFT_SENSOR = 136;
    public static final int NVR_STENCIL_TEST = 137;
    public static final int NVR_LEFT_EXTRA_POSITION_X = 138;
    public static final int NVR_LEFT_EXTRA_POSITION_Y = 139;
    public static final int NVR_LEFT_EXTRA_POSITION_Z = 140;
    public static final int NVR_RIGHT_EXTRA_POSITION_X = 141;
    public static final int NVR_RIGHT_EXTRA_POSITION_Y = 142;
    public static final int NVR_RIGHT_EXTRA_POSITION_Z = 143;
    public static final int NVR_EYE_LOCAL_ROT_POS = 144;
    
    public static final int NVR_RENDER_LAYER_PARAMETERS = 145;
    public static final int NVR_RENDER_LAYER_ENABLE = 146;
    public static final int NVR_RENDER_LAYER_USING = 147;
    
    //Layer
    public static final int NVR_TRANSLUCENT_ENABLE = 303;
    /**
     * The layer ids (303, 304) and the composer ids continue the 300 range directly after
     * NVR_SCREEN_SHOT_ENABLE = 302. They run without gaps up to NVR_WINDOWFOCUS_CHANGE = 334.
     */
    public static final int NVR_TRANSLUCENT_VALUE = 304;
    
    //Composer
    public static final int NVR_COMPOSER_REG = 305;
    public static final int NVR_COMPOSER_UNREG = 306;
    public static final int NVR_COMPOSER_ENABLE = 307;
    public static final int NVR_COMPOSER_SETUP = 308;
    public static final int NVR_COMPOSER_BEGIN_DRAW = 309;
    public static final int NVR_COMPOSER_BEGIN_DRAW_EYE = 310;
    public static final int NVR_COMPOSER_FIN_DRAW_EYE = 311;
    public static final int NVR_COMPOSER_FIN_DRAW = 312;
    public static final int NVR_COMPOSER_SET_TYPEPOS = 313;
    public static final int NVR_COMPOSER_SET_POSE = 314;
    public static final int NVR_COMPOSER_SET_PROJ = 315;
    public static final int NVR_COMPOSER_EXPORT = 316;
    public static final int NVR_COMPOSER_SET_VIEW = 317;
    public static final int NVR_SYSUI_CHECKER = 318;
    public static final int NVR_DRAW_UNIT_MODE = 319;
    public static final int NVR_DRAW_UNIT_REQ_DRAW = 320;
    public static final int NVR_GET_TRACKER_PREDICT_TIME = 321;
    public static final int NVR_GET_IPD = 322;
    public static final int NVR_COMPOSER_GET_RENDER_TARGET = 323;
    public static final int NVR_COMPOSER_MARK_DRAW_READY = 324;
    public static final int NVR_DISPLAY_OUT_ALLOW = 325;
    public static final int NVR_COMPOSER_SET_DRAW_MODE = 326;
    public static final int NVR_COMPOSER_REQ_DRAW = 327;
    public static final int NVR_SECURE_CONTENT = 328;
    public static final int NVR_DRAW_UNIT_GET = 329;
    public static final int NVR_COMPOSER_SUBMIT_EXTERN_TEX = 330;
    public static final int NVR_RENDER_PORTRAIT_DUAL = 331;
    
    public static final int NVR_RENDER_OFFAXIS = 332;
    public static final int NVR_RENDER_OFFAXIS_ROT = 333;

    public static final int NVR_WINDOWFOCUS_CHANGE = 334;


    /**
     * The submit-mode and thread ids sit at 10001 to 10003, far from every other id in the block.
     */
    public static final int NVR_SET_FRAME_SUBMIT_MODE = 10001;
    public static final int NVR_SET_THREAD_PRIORITY_POLICY = 10002;
    public static final int NVR_SET_THREAD_AFFINITY = 10003;


    // ---- end NVRParam取值范围 ----

    public static final int RETICLE_STYLE_NONE = -1;
    /**
     * The reticle styles span -1 (NONE, the only negative value) to 5 with no gaps.
     * changeReticleStyle takes a plain int, so the compiler does not restrict callers to these
     * values.
     */
    public static final int RETICLE_STYLE_OLD = 0;
    public static final int RETICLE_STYLE_POINT = 1;
    public static final int RETICLE_STYLE_RING = 2;
    public static final int RETICLE_STYLE_INPUT = 3;
    public static final int RETICLE_STYLE_ANIMATION = 4;
    public static final int RETICLE_STYLE_TEXTURE = 5;
    
    public static final int SDK_VERSION_RETICLE_STYLE = 231;
    public static final int SDK_VERSION_RETICLE_STYLE_TEXTUREID = 278;
    public static final int SDK_VERSION_CONVERT_YUV = 233;
    public static final int SDK_VERSION_VERIFY = 223;
    public static final int SDK_VERSION_OVERLAY_UI = 234;
    public static final int SDK_VERSION_6_DOF = 218;
    
    public static final int QCOM_FOV_LEVEL_NONE = 0;
    public static final int QCOM_FOV_LEVEL_LOW = 1;
    public static final int QCOM_FOV_LEVEL_HIGH = 2;
    /**
     * Numeric order does not follow name order here: MIDDLE is 3 while HIGH is 2. Compare levels
     * by identity, never with < or >.
     */
    public static final int QCOM_FOV_LEVEL_MIDDLE = 3;

    /**
     * The draw modes run 0 to 4 and the draw units 0 to 1. They match the mode and drawUnit int
     * parameters of setDrawUnitMode, which the compiler does not range-check.
     */
    public static final int DRAW_MODE_ENABLE    = 0;
    public static final int DRAW_MODE_DISABLE   = 1;
    public static final int DRAW_MODE_FIXED     = 2;
    public static final int DRAW_MODE_DEMAND    = 3;
    public static final int DRAW_MODE_STOP      = 4;

    public static final int DRAW_UNIT_FBO = 0;
    public static final int DRAW_UNIT_DTR = 1;

	// ---- begin GL参数 ----

	/**
	 * 开启、关闭时间扭曲
	 * 
	 * @param enable
	 */
	public void setTimeWarpEnable(boolean enable);

	/**
	 * 开启、关闭畸变渲染
	 * 
	 * @param b
	 */
	public void setDistortionEnable(boolean b);

	public boolean isDistortionEnabled();

	public boolean isTimeWarpEnabled();

	/**
	 * 设置透视矩阵裁剪参数
	 * 
	 * @param near
	 * @param far
	 */
	public void setProjectionNearFar(float near, float far);

	/**
	 * 显示凝视UI
	 * 
	 * @return 是否显示成功
	 */
	public boolean showGaze();

	/**
	 * 隐藏凝视UI
	 */
	public void hideGaze();

	/**
	 * 凝视UI是否显示
	 * 
	 * @return
	 */
	public boolean isGazeShow();

	/**
	 * 设置凝视点的深度
	 * 
	 * @param distance
	 */
	public void setGazeDistance(float distance);

	/**
	 * 设置凝视点的颜色
	 * 
	 * @param r
	 * @param g
	 * @param b
	 */
	public void setGazeColor(float r, float g, float b);

	/**
	 * 设置凝视点的大小
	 * 
	 * @param size
	 */
	public void setGazeSize(int size);
	
	/**
     * 设置注视点缩放
     */
    public void setGazeScale(float scale);

	/**
	 * 设置性能
	 * 
	 * @param level
	 */
	public void setPerformanceLevel(int level);
	
	/**
	 * 设置cpu性能
	 * 
	 * @param level
	 */
	public void setCPUPerformanceLevel(int level);
	
	/**
     * 设置gpu性能
     * 
     * @param level
     */
    public void setGPUPerformanceLevel(int level);

	/**
	 * 锁定陀螺仪输入
	 */
	public void lockTracker();

	/**
	 * 锁定陀螺仪到正前方
	 */
	public void lockTrackerToFront();

	/**
	 * 解锁陀螺仪输入，恢复刷新陀螺仪值
	 */
	public void unlockTracker();

	/**
	 * 获取陀螺仪锁定状态
	 * 
	 * @return
	 */
	public TRACKER_LOCK_STATE getTrackerLockState();

	/**
	 * 获取平台
	 */
	public Platform getPlatform();

	/**
	 * 设置渲染模式
	 * 
	 * @param mode
	 */
	public void setRenderMode(int mode);

	/**
	 * 获取渲染模式
	 */
	public int getRenderMode();

	/**
	 * 请求渲染
	 */
	public void requestRender();

	/** 开始视频模式 */
	public void startVideoMode();

	/** 结束视频模式 */
	public void stopVideoMode();

	/**
	 * 获取是否为视频模式
	 * 
	 * @return true: 视频模式 , false: 非视频模式
	 */
	public boolean isVideoMode();

	/**
	 * 通知视频帧更新
	 */
	public void notifyVideoFrameUpdate();

	/**
	 * 高低功耗切换<br>
	 * true，低功耗，false，高功耗
	 * 
	 * @param enable
	 */
	public void setLowPowerMode(boolean enable);

	/**
	 * 打开，关闭DTR模式
	 * 
	 * @param enable
	 */
	public void setDTRMode(boolean enable);
	
	/** 
	 * 设置DTR等级
	 * 
	 * @param level
	 */
	public void setDTRLevel(int level);

	/**
	 * 判断当前模式是否为DTR模式
	 * 
	 * @return
	 */
	public boolean isDTRMode();

	/**
	 * 判断当前模式是否为DFT模式
	 * 
	 * @return
	 */
	public boolean isDFTMode();

	/**
	 * 获取DTR等级
	 */
	public int getDTRLevel();

	/**
	 * 获取渠道号
	 * 
	 * @return
	 */
	public String getChannel();

	/**
	 * This is the untyped parameter channel: an int id from the block above plus a value. The
	 * variants differ only in value shape (int, String[], float[], int[]) and in whether an int
	 * result comes back.
	 */
	public void setNVRParamI(int param, int val);

	/**
	 * Unlike setNVRParamI and setNVRParamFloatArray, which return nothing, this variant and
	 * setNVRParamIntArray return an int.
	 */
	public int setNVRParamStr(int param, String[] val);

	public void setNVRParamFloatArray(int param, float[] val);

	public int getNVRParamI(int param);

	public String getNVRParamString(int param);

	public int setNVRParamIntArray(int param, int[] val);

	/**
	 * Takes the same arguments as setNVRParamI but returns an int, for callers that need a result
	 * from the set.
	 */
	public int setNVRParamI_RTN(int param, int val);

	/**
	 * A Java method cannot replace the caller's array reference, so any result must be written
	 * into outVal, which the caller allocates. No length appears in the signature, so the size
	 * must be agreed for each id. The same applies to getNVRParamFA.
	 */
	public int getNVRParamIA(int param, int[] val, int[] outVal);

	public int getNVRParamFA(int param, float[] val, float[] outVal);

	public void destory();
	
    /**
     * 开始一帧绘制
     */
    public HeadInfo preDraw();

    /**
     * 获取左右眼的渲染参数
     */
    public NVREye[] getRenderEyes();

    /**
     * 设置当前渲染目标
     */
	public int preDrawEye(int eye);

	/**
     * 完成当前眼的绘制
     */
	public void postDrawEye(int eye);

	/**
	 * The existing notes describe a frame as preDraw, which returns HeadInfo, then preDrawEye and
	 * postDrawEye for each eye int, then postDraw. getRenderEyes returns the NVREye array
	 * describing those eyes.
	 */
	public void postDraw();

	/**
	 * These mirror Activity lifecycle names. Nothing in the interface receives the Activity's
	 * callbacks itself, so the host has to call them.
	 */
	public void onPause();

	public void onResume();

	/**
	 * onAttachWindow and onDetachWindow are a pair. onDetached, declared further down, is a
	 * separate method with no attach counterpart.
	 */
	public void onAttachWindow();

	public void onDetachWindow();

	public void onSurfaceCreated();

	/**
	 * Has the shape of GLSurfaceView.Renderer.onSurfaceChanged, minus its GL10 argument.
	 */
	public void onSurfaceChanged(int width, int height);

	/**
	 * 设置游戏模式
	 */
	public void setGameMode(boolean able);

	/**
	 * 设置MSAA
	 */
	public void setEnableMSAA(boolean open);
	/**
	 * 检查是否支持DTR
	 */
	public boolean isSupportDTR();

	/**
	 * 设置菜单显示模式
	 *
	 * @param mode
	 */
	public void setSystemVRMode(int mode);

	/**
	 * 切换菜单显示模式
	 */
	public void switchSystemVRMode();
	/**
	 * 获取对应模式的状态值
	 * @param mode
	 */
	public int getSystemVRMode(int mode);
	/**
	 * 注册NKey处理
	 *
	 * @param keyCode
	 */
	public void regHandleNKey(int keyCode);

	/** 获取Nkey事件 */
	public int getInputKey(int keyCode);

	public int getNVRTest();

	/**
	 * 设置图像质量
	 *
	 * @param quality
	 */
	public void setDisplayQuality(int quality);

	/**
	 * 设置FPS提示图标
	 */
	public void setEnableFPS(boolean enable);

	public String getResultStr();

	/**
	 * 返回全部配置值.
	 * 
	 * @return
	 */
	public String getNVRConfigFullStr();

	/**
	 * 开启Intent
	 * 
	 * @param intent
	 * @return true：成功 false：失败
	 */
	public boolean startIntent(Intent intent);

	/*
	 * 通过动作名称启动相对应Activity
	 * 
	 * @param action : 动作名称
	 */
	public boolean startIntent(String action);

	/** 获取远程服务连接 */
	public IBrisatoVRManager getBrisatoVRManager();

	/**
	 * 获取旧版代理类
	 *
	 * @return
	 */
	public BrisatoVRManager getOldBrisatoVRManager();

	/**
	 * 返回设定的API Level
	 *
	 * @return
	 */
	public int getAPILevel();

	/**
	 * 返回配置数组
	 *
	 * @return
	 */
	public float[] getNVRConfigArray();

	/**
	 * Activity is a subclass of Context, so both getters may return the same object. Callers
	 * needing Activity APIs should use getActivity rather than cast the result of getContext.
	 */
	public Activity getActivity();

	public Context getContext();

	/**
	 * 检测是否支持单屏立体
	 */
	public boolean isSupportMultiView();

	/**
	 * A separate support query from isSupportMultiView. A true result from one says nothing about
	 * the other.
	 */
	public boolean isSupportMultiView2();
	/**
	 * 设置单屏立体
	 * @param enable true 表示开启
	 */
	public void setEnableMultiView(boolean enable);
	
	public boolean isEnableMultiView();


	public void setSurfaceView(GLSurfaceView surfaceView);

	public void setActivity(Activity activity);

	/**
	 * Only the listener instance identifies a registration, so removal needs the same
	 * SensorEventListener object that was registered.
	 */
	public void registerSensorEventListener(SensorEventListener listener);

	public void unRegisterSensorEventListener(SensorEventListener listener);

	public boolean isEnableDirectRender();

	public void setEnableDirectRender(boolean enableDirectRender);

	public boolean isSupportDirectRender();

	public void resetHeadTracker();

	/**
	 * Takes a single listener and has no getter or remove method.
	 */
	public void setNVRGLStateListener(NVRGLStateListener listener);

	/**
	 * 打开陀螺仪重置拦截器
	 */
	public void interceptTrackerResetRev();

	/**
	 * 关闭重置拦截器
	 */
	public void resumeTrackerResetRev();

	/**
	 * A single-slot setter with a matching getter (getNVRTrackerListener). There is no add or
	 * remove pair for multiple listeners.
	 */
	public void setNVRTrackerListener(NVRTrackerListener listener);

	public float[] getNVREngineConfigArray(boolean tryLoadEngine);

	public void setUseVREngine(boolean useVREngine);

	public boolean isUseVREngine();

	public int getParameterIFromJni(int key);

	public void setEnableDTRPolicy(boolean enableDTRPolicy);

	public boolean isEnableDTRPolicy();

	public void setNVRConfig(NVRConfig mConfig);

	/**
	 * Reports the intercept switch that, per their notes, interceptTrackerResetRev turns on and
	 * resumeTrackerResetRev turns off.
	 */
	public boolean isInterceptTrackerReset();

	public NVRTrackerListener getNVRTrackerListener();

	/**
	 * Takes the SDK's NVRRenderer and returns a GLSurfaceView.Renderer, the type that
	 * GLSurfaceView.setRenderer accepts.
	 */
	public GLSurfaceView.Renderer setRenderer(NVRRenderer nvrRenderer);

	public void setVRView(BrisatoVRView brisatoVRView);

	public BrisatoVRView getVRView();

	public void setVRState(boolean isStart);

	public boolean getVRState();

	public void setAlignLine(boolean showAlign);

	public boolean isAlignLine();

	public void onDetached();

	/**
	 * A second boolean setter beside setEnableFPS. isEnableFPS is the only getter, and the
	 * interface does not say which setter it reflects.
	 */
	public void enableFPS(boolean enable);

	public boolean isEnableFPS();

	/**
	 * Has no matching getter in this interface.
	 */
	public void setOptMode(boolean optMode);

	public void forceFBOLow(boolean forceFBOLow);

	public boolean isForceFBOLow();

	/**
	 * 提交帧率和帧时间
	 */
	public void submitFPS(float bgFps, float bgFrameTime);

	/**
	 * 设置key-int value
	 */
	public void setIntKeyValue(int key, final int value);

	/**
	 * The int[] counterpart of the int and String key-value setters. Nothing in the signature
	 * fixes the array length.
	 */
	public void setIntArrayKeyValue(int key, int[] arrayValue);

	/**
	 * 获取key-int value
	 */
	 public int getIntValue(int key);
	 
	/**
    * 设置key-String value
    */
    public void setStringKeyValue(int key, final String value);


	/**
	 * Each of these three methods returns a float[] with no length in its signature, so check the
	 * length before indexing.
	 */
	public float[] getHeadInfoFromExtSensor();
	
	public float[] getHeadPositionFromExtSensor();
	
	public float[] getHeadQuaternionFromExtSensor();

	public void changeFov(float fov);

	public void resetFov();
	
	/**
	 * There is no matching start method here. lockTracker and unlockTracker are separate controls.
	 */
	public void stopTracker();

    /**
     * 检查本眼镜是否支持6DOF功能
     * @return
     */
    public boolean isSupport6Dof();

    /**
     * 设置陀螺仪的使用模式
     * @param trackerMode
     */
    public void setTrackingMode(TrackerMode trackerMode);

    /**
     * 是否为卡板模式
     * @return
     */
    public boolean isCardboardMode();
    
    /**
     * 设置DTR帧率下限
     * @param lv
     */
    public void setDTRFrameFloorLevel(int lv);
    
    /**
     * 保存sensor状态
     */
    public void doSaveSensorStatus();
    
    /**
     * 获取校验状态
     *
     * @return
     */
    public int getVerifyStatus();

    public String getPluginIds();
    
    /**
     * Also returns HeadInfo, like preDraw, but is not one of the named frame-start hooks.
     */
    public HeadInfo getHeadInfo();
    
    /** 设置覆盖UI的位置 */
    public void setOverlayUIPosition(float positionX, float positionY);
    
    /** 设置覆盖UI的大小比例 */
    public void setOverlayUISize(float scaleWidth, float scaleHeight);
    /**
     * 获取引擎的种类
     */
    public int getEngineType();
    
    /**
     * 获取原始姿态矩阵
     * @param valAttrs
     * @return 成功传回true，否则传回false
     */
    public boolean getOriginalRotationMatrix(float[] valAttrs);
    /**
     * 检测是否打开wifi投屏
     */
    public void checkWifiDisplayState();
    /**
     * 开启禁用wifi投屏
     * @param enabled
     */
    public void setEnableWifiDisplay(boolean enabled);
    /**
     * 打开/关闭原始姿态矩阵
     * @param enable
     */
    public void setEnableOriginalRotationMatrix(boolean enable);
    /**
     * 获取NVRSensor
     * @return
     */
    public NVRSensor getNVRSensor();
    public void runOnUiThread(Runnable action);
    /**
     * 绑定当前线程的cpu核心组
     * @param group cpu核心组号
     */
    public void bindThreadCpusetGroup(int group);
    public void changeReticleStyle(int reticleStyle);
    public int getReticleStyle();
    public void updateReticleAnimationPath(String path);
    /**
     * 通过纹理id更新准星贴图
     * @param textureId
     */
    public void updateReticleImageTexture(int textureId);
    
    /*
    * 转换YUV420_SP数据为ARGB
    * yuv:yuv420_sp数据源
    * argb:返回处理后的数据
    * width, height:图片像素宽高
    * enableFlip:是否翻转
    */
    public void doConvertYUV420SPToARGB8888(byte[] yuv, int[] argb, int width, int height, boolean enableFlip);
    public void setCheckDeviceStatus(boolean lowPower, float minFps, float maxFps);
    public void setDeviceStatusListener(NVRDeviceStatusListener deviceStatusListener);
    /**
     * 是否支持覆盖UI
     * @return
     */
    public boolean isSupportOverlayUI();
    /**
     * 是否支持准心样式
     * @return
     */
    public boolean isSupportReticleStyle();
    public int getNativeReleseDate();
    public int getNativeRevisionVersion();
    /**
     * Support (isSyncFrameSupported) and enablement (isSyncFrameEnabled) are separate queries.
     */
    public void setEnableSyncFrame(boolean enable);
    public String getSyncFrameUrl();
    public boolean isSyncFrameEnabled();
    public boolean isSyncFrameSupported();
    /**
     * Both update methods take the head view as a caller-owned float[]. UpdateFBOHeadView2 also
     * carries a frame id and a timestamp as longs.
     */
    public void UpdateFBOHeadView(float[] _headView);
    public void UpdateFBOHeadView2(long _frame_id,long _time_stamp,float[] _headView);
    public float[] getNativeFBOHeadView();
    /**
     * The head-view getters are overloaded by argument: none, a float prediction, or an int eye
     * plus a float prediction. The quaternion getter below exists only in the eye plus prediction
     * form.
     */
    public float[] getNativeFBOHeadView(float predict);
    public float[] getNativeFBOHeadView(int eye, float predict);
    public float[] getNativeFBOQuaternion(int eye, float predict);
    public void UpdateFBOQuaternion(float[] _quat);
    public void setTrackPositionScale(float scale);
    public float getTrackPositionScale();
    public void setSyncFrameCoordListener(NVRSyncFrameCoordListener mListener);
    public void setQCOMFoveationLevel(int level);
    /**
     * Setter and getter are spelled differently: setIpd here, getIPD further down.
     */
    public void setIpd(float ipd);
    public int getRealEngineType();
    public boolean isInteractionSDKEnabled();
    public long getServicePtr();
    public float[] getFPS();
    public int getTrackerZRotation();
    
    public void setNVREyeInfoListener(NVREyeInfoListener nvrEyeInfoListener);
    
    public boolean isEnablePredictionPose();
    public void setEnableBlackBoarder(boolean enable);
    public float getRenderFovScale();
    public void update3rdPoseData(float[] poseData);
    public float dispathHeadPoseData(float[] poseData);
    public void setHeadPoseCallbackPredictTime(float prediction);
    /**
     * The callback rate is fixed at registration. Unregistering takes only the listener instance.
     */
    public void registerHeadPoseListener(NVRHeadRotationListener mListener,int fps);
    public void unregisterHeadPoseListener(NVRHeadRotationListener mListener);
    public void startAsyncHeadPoseCallback();
    public void stopAsyncHeadPoseCallback();
    /**
     * Returns void, so any result of the capture can only be reported through the
     * NVRScreenShotListener passed in.
     */
    public void startScreenShot(String path, int w, int h, int rotation, int displayRotation, NVRScreenShotListener nvrScreenShotListener);
    public boolean isBrisatoOSServiceExist();
    public float getConfigNear();
    public boolean isVerifySDKKeyMode();
    public int getSDKKeyVerifyStatus();
    /**
     * 获取对应的手柄模型配置
     * @param controllerId
     * @return
     */
    public ControllerConfig getControllerModelConfig(int controllerId);
    /**
     * 是否支持手柄模型
     * @return
     */
    public boolean isSupportControllerModel();
    
    /**
     * 颜色空间是采用GAMMA存储还是线性存储
     */
    public enum ColorSpaceType{
        /**
         * As an interface member, the enum is implicitly public and static. ordinal() gives GAMMA
         * 0 and LINEAR 1, so reordering the constants changes any ordinal-based mapping.
         */
        GAMMA,
        LINEAR;
    }
    
    /**
     * 设置系统的颜色空间存储方式
     * @param type
     */
    public void setColorSpaceType(ColorSpaceType type);
    
    /**
     * 获取当前系统的颜色空间存储方式
     * @return ColorSpaceType实例
     */
    public ColorSpaceType getColorSpaceType();
    
    /**
     * 开启、关闭单屏DFT sensor
     * @param enable
     */
    public void enableSingleDisplayDftSensor(boolean enable);
    
    public String getLocalRotPosData();
    
    /**
     * 是否支持LocalRotPos
     * @return
     */
    public boolean isSptLocalRotPos();
    
    public int[] getRenderLayerParameters();
    /**
     * 开启、关闭渲染层
     * @param enable
     */
    public void enableRenderLayer(boolean enable);
    
    /**
     * 渲染层是否正在使用
     * @return
     */
    public boolean isRenderLayerUsing();
    /**
     * 渲染层是否开启
     * @return
     */
    public boolean isRenderLayerEnabled();
    /**
     * 开启渲染透明度
     * @param enable
     */
    public void setTranslucentEnable(boolean enable);
    
    /**
     * 设置半透明值
     * @param alpha
     */
    public void setTranslucentAlpha(float alpha);
    
    /**
     * 从纹理中导出图片
     * @param textureId
     * @param outputPath
     * @return
     */
    public boolean exportTexture(int textureId,int width,int height,int pixelFormat,int contentFormat,String outputPath);
    /**
     * 获取composer实例
     * @return
     */
    public BrisatoXRComposer getComposer();

    /**
     * drawUnit takes a DRAW_UNIT_* value. The names pair setDrawUnitFixFrameRate with
     * DRAW_MODE_FIXED and requestDrawUnitRender with DRAW_MODE_DEMAND.
     */
    public void setDrawUnitMode(int drawUnit, int  mode);
    public void setDrawUnitFixFrameRate(int drawUnit, int frameRate);
    public void requestDrawUnitRender(int drawUnit);

    public void setEnableSysUIChecker(boolean enableSysUIChecker);
    public float getIPD();
    public long getPredictionTimeMS(int eye);
    /**
     * Unlike most setters here, this one and setDisplayContentSecure return a boolean, so callers
     * can check whether the change took effect.
     */
    public boolean setEnableDisplayOut(boolean enable);
    public void setAllowDtrThreadSleep(boolean enable);
    public boolean setDisplayContentSecure(boolean enable);
    /**
     * The result arrives in a caller-allocated int[], because Java cannot hand back a new array
     * through a parameter. The boolean return is separate from that array's contents.
     */
    public boolean getDrawUnitState(int[] drawUnit);
    /**
     * These three booleans correspond in name to the ids NVR_RENDER_PORTRAIT_DUAL,
     * NVR_RENDER_OFFAXIS and NVR_RENDER_OFFAXIS_ROT.
     */
    public boolean isRenderPortraitDual();
    public boolean isRenderOffAxis();
    public boolean isRenderOffAxisRot();
}
