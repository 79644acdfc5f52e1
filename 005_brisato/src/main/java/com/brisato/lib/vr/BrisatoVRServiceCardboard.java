/*
 * Adapts the Cardboard stereo view to the SDK's VR service and client interfaces, so an app
 * renderer passed in as an NVRStereoRenderer gets its head pose and per-eye matrices from this
 * object. The constructor loads the native core library and wires up the native GL helper, the OS
 * VR manager service when present, the sensor source and the tracker, then applies FOV, lens and
 * distortion settings. For each frame the Cardboard view calls onNewFrame, then onDrawEye once per
 * eye, then onFinishFrame. These read shared pose state (lastHeadMatrix, the lock state and the
 * external sensor matrices) that lock calls and sensor callbacks write. onPause and onResume pair
 * up to stop and restart the view, tracker, sensor and broadcast receiver, and to carry a changed
 * FOV across the pause; many interface methods have no behaviour in this mode and return fixed
 * defaults.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.CardboardViewApi;
import com.google.vrtoolkit.cardboard.CardboardViewNativeImpl;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.FieldOfView;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.brisato.api.ControllerConfig;
import com.brisato.lib.vr.composer.BrisatoXRComposer;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVREyeInfoListener;
import com.brisato.lib.vr.listener.NVRHeadRotationListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRSyncFrameCoordListener;
import com.brisato.lib.vr.listener.NVRTrackerListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.model.BrisatoColorRect;
import com.brisato.lib.vr.model.BrisatoMatrixState;
import com.brisato.lib.vr.model.BrisatoPoint;
import com.brisato.lib.vr.model.BrisatoTexture2DUI;
import com.brisato.lib.vr.model.BrisatoTextureRect;
import com.brisato.lib.vr.sensor.NVRSensor;
import com.brisato.lib.vr.sensor.NVRSensorListener;
import com.brisato.lib.vr.sensor.SixDofManager;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.lib.vr.tracker.TrackerNative;
import com.brisato.lib.vr.verify.BrisatoRequestUtil;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.vrconfig.NVRConfig;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class BrisatoVRServiceCardboard implements CardboardView.StereoRenderer
        , BrisatoVRClient, BrisatoVRService
{
    /**
     * Handle returned by the native GL helper's initNativeApi; 0 means no native service, and the
     * getters guarded by it then return defaults. onDetachWindow zeroes it after destroying it, so
     * it is released only once.
     */
    private long mNativeService;//本地指针
    /**
     * Stays null when the native library fails to load in the constructor; the methods that use it
     * check for null first.
     */
    private BrisatoVRServiceGL brisatoVRServiceGL;

    /**
     * Fallback configuration source, created only when the OS VR manager service is absent;
     * getNVRConfigFullStr and getChannel read from it.
     */
    BrisatoVRManager mVRManager= null;//VR配置文件管理类 旧类

    /**
     * Set from AppCheckHelper in the constructor. isLoadEngineConfig returns this flag as its
     * success value, so false makes getNVREngineConfigArray fall back to the OS manager's direct
     * config getters.
     */
    private boolean isUseVREngine;//是否使用函数获取或者配置文件

    /**
     * Keys for the OS manager's float-array parameters; getNVREngineConfigArray picks the _full
     * key when isFull is true.
     */
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG = "get_engine_config";//系统参数字段
    static String SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL = "get_engine_config_full";//系统参数字段

    private BrisatoVRView brisatoVRView;

    CardboardViewApi mCardboardApi = null;//渲染view 左右眼fov参数 网格 设置

    NVRStereoRenderer mRenderer;

    /**
     * Monitor for a handshake: getNVRConfigFullStr waits on it for up to 500 ms, and
     * onVRConfigLoaded notifies it after applying a config, so the string can reflect a config
     * that loads late.
     */
    final Object mConfigLock = new Object();

    /**
     * Eye objects reused every frame: transEye updates their view matrix in place and returns
     * them. Both share mPara, so setFov changes both at once.
     */
    NVREye leftEye;
    NVREye rightEye;
    FovParams mPara;

    NVRViewPort viewPort;

    FpsCounter collection;

    private EGLConfig mConfig;

    /**
     * Lock state read by transHeadInfo on the render thread. lockTracker, lockTrackerToFront and
     * unlockTracker toggle it and return early when it already has the requested value.
     */
    boolean isLockTracker = false;

    TRACKER_LOCK_STATE mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;

    boolean isLauncherApp = false;

    Context mContext;
    IBrisatoVRManager mBrisatoVROSManger = null;

    private Activity mActivity;
    NVRActionReceiver mReceiver;
    NVRGLStateListener mGLStateListener = null;
    String sensorSleepType;
    Platform mPlatform;
    private boolean showSDKGaze = false;

    /**
     * Gaze reticle resources: a textured quad drawn with gazeTexureId when useTexturePoint is
     * true, otherwise pointUI. onDrawEye builds whichever one is missing lazily, because both need
     * a current GL context.
     */
    private BrisatoTextureRect gazeTextureRect;
    private int gazeTexureId;
    private BrisatoPoint pointUI;
    float[] cameraView = new float[16];
    private boolean useTexturePoint = false;
    /**
     * Base reticle sizes indexed by gaze.size; onDrawEye uses index 0 when the size exceeds 4 and
     * multiplies the entry by gaze.scale.
     */
    private float[] gazeTextureRectSize = {0.042f, 0.066f, 0.048f, 0.02f, 0.008f};

    /**
     * OS parameter whose value "1" selects the textured reticle at construction.
     */
    static String SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE = "nvr.point.mode";

    /**
     * unitMatrix is made identity in the constructor and replaces the head pose when the verify
     * status is 4 or when the view is locked to front. lastHeadMatrix holds the latest pose before
     * any lock, and savedLockMatrix holds the copy taken by lockTracker.
     */
    private float[] unitMatrix = new float[16];
    private float[] lastHeadMatrix = new float[16];
    private float[] savedLockMatrix = new float[16];


    /**
     * Full stereo surface size. onSurfaceChanged doubles the reported width, and onNewFrame skips
     * drawing while the width is below the height.
     */
    int mWidth = 1920;
    int mHeight=1080;
    private TrackerNative trackerNative;
    /**
     * True between onResume and onPause; onNewFrame blanks the first frames only while it is set.
     */
    boolean resumed = false;

    private NVRTrackerListener trackerListener;
    /**
     * When true, a reset broadcast is only forwarded to the tracker listener and the tracker
     * itself is not reset.
     */
    boolean interceptTrackerReset = false;

    private NVRSensor nvrSensor;

    /**
     * Written by the external sensor listener registered in onResume and read during rendering.
     * The head view starts as identity from the constructor, while the position stays null until
     * the first callback.
     */
    private float[] mExtSensorHeadView;
    private float[] mExtSensorPosition;
    /**
     * In POSITION mode transHeadInfo copies the last external sensor position into the head info.
     */
    private TrackerMode trackerMode;

    /**
     * Read from the OS parameter can_write_cardboard_params and true by default. When false, FOV
     * changes still update the eyes but are not pushed into the Cardboard device params.
     */
    private boolean canWriteCardboardParams = true;

    /**
     * FOV captured by onPause in left, right, bottom, top order, and only once changeFov has run,
     * so that onResume can reapply it.
     */
    private float[] pausedFov;

    private BrisatoColorRect brisatoColorRect;

    /**
     * Builds the reticle for the current mode; it must run on the GL thread. In texture mode an
     * existing texture id above 0 is deleted before a white gaze bitmap is uploaded, and
     * reCreateGazeTextureId recolors it later.
     */
    private void initPointInfo() {
        if (useTexturePoint) {
            if (gazeTexureId > 0) {
                GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
            }
            gazeTextureRect = new BrisatoTextureRect(1, 1);
            gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(1f, 1f, 1f), true);
        } else if (!useTexturePoint) {
            pointUI = new BrisatoPoint();
        }
    }

    /**
     * Replaces the texture reticle with one drawn in the gaze's current color. onDrawEye calls it
     * when the gaze reports a color change, so it runs with the GL context current.
     */
    private void reCreateGazeTextureId() {
        if (useTexturePoint) {
            GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
            float[] color = brisatoVRView.getGaze().getColor();
            gazeTexureId = NVRUtils.initTexture(NVRUtils.getGazeBmp(color[0], color[1], color[2]), true);
        }
    }


    /**
     * Applies a config's left-eye FOV to both eyes and pushes the channel's Cardboard device
     * params when writing is allowed. It then sets the near plane to the screen-to-lens distance,
     * with far fixed at 1000. Returns early on a null config or a missing Cardboard API; it uses
     * leftEye and rightEye unchecked, so the eyes must already exist.
     */
    @Override
    public void setNVRConfig(NVRConfig config) {
        Log.d("ccc", "[ Cardboard setNVRConfig ]LOAD VR CONFIG: " + (config != null ? config.toFullString() : "config is null"));
        if (mCardboardApi == null || config == null) {
            return;
        }
        // Argument order here is left, right, top, bottom, matching setFov.
        setFov(config.getLeft_eye_fov_left(), config.getLeft_eye_fov_right(), config.getLeft_eye_fov_top(),
                config.getLeft_eye_fov_bottom());
        CardboardDeviceParams deviceParams = config.getCardboardParam(config.getChannel());

        if (deviceParams != null && canWriteCardboardParams) {
            mCardboardApi.updateCardboardDeviceParams(deviceParams);
        }

        leftEye.setPerspectiveZ(config.getScreen_to_lens_distance(), 1000f);
        rightEye.setPerspectiveZ(config.getScreen_to_lens_distance(), 1000f);

    }


    /**
     * 设置gl透视远近距离
     *
     * @param near 近
     * @param far  远
     */
    public void setPerspective(float near, float far) {
         if (leftEye != null) {
            leftEye.setPerspectiveZ(near, far);
        }
        if (rightEye != null) {
            rightEye.setPerspectiveZ(near, far);
        }
    }

    /**
     * Writes the four angles into the shared FovParams and pushes it to both eyes. Callers pass
     * left, right, top, bottom, while the FieldOfView arrays used elsewhere in this class store
     * bottom before top.
     */
    public void setFov(float left, float right, float top, float bottom) {
         if (mPara != null) {
            mPara.setLeft(left);
            mPara.setRight(right);
            mPara.setTop(top);
            mPara.setBottom(bottom);
        }

        if (leftEye != null) {
            leftEye.updateViewParam(mPara);
        }
        if (rightEye != null) {
            rightEye.updateViewParam(mPara);
        }

    }

    HeadInfo headInfo;


    /**
     * hasDistortionCorrection makes onDrawEye apply the distortion, alignment-marker and
     * low-latency settings once, on the GL thread. needClearColor is set by onNewFrame when it
     * blanks a frame, so onDrawEye draws nothing for that frame.
     */
    boolean hasDistortionCorrection = false;
    boolean needClearColor = false;
    /**
     * Builds a config from the OS manager's full engine array. This happens only when the service
     * version parses to 2.0 or more and the array has at least 12 values; otherwise the result is
     * null, which setNVRConfig ignores. Index layout: 0 lens distance, 1 vertical offset to lens
     * center, 2 screen-to-lens distance, 3 to 6 the left, right, bottom and top FOV, 7 and 8
     * distortion coefficients, 9 and 10 the screen size truncated to int, 11 the border size.
     */
    NVRConfig getCardboardConfig() {
        if (mBrisatoVROSManger != null) {
            // Float.valueOf throws NumberFormatException when the version string is not numeric.
            float serviceVersion = Float.valueOf(mBrisatoVROSManger.getServiceVersion());
            if (serviceVersion >= 2.0f) {
                float[] params = getNVRConfigFull();
                if (params != null && params.length >= 12) {
                    NVRConfig config = new NVRConfig();

                    config.setChannel(mBrisatoVROSManger.getChannelCode());
                    config.setInter_lens_distance(params[0]);
                    config.setVertical_distance_to_lens_center(params[1]);
                    config.setScreen_to_lens_distance(params[2]);

                    config.setLeft_eye_fov_left(params[3]);
                    config.setLeft_eye_fov_right(params[4]);
                    config.setLeft_eye_fov_bottom(params[5]);
                    config.setLeft_eye_fov_top(params[6]);


                    config.setDistortion_coef_x(params[7]);
                    config.setDistortion_coef_y(params[8]);

                    config.setScreen_width((int) params[9]);
                    config.setScreen_height((int) params[10]);

                    config.setBorder_size_meters(params[11]);

                    return config;
                }
            }
        }
        return null;
    }


    /**
     * Called once by the constructor; each call turns off these five Cardboard features.
     */
    @Override
    public void setOptMode(boolean enable) {
        mCardboardApi.setElectronicDisplayStabilizationEnabled(false);
        mCardboardApi.setGyroBiasEstimationEnabled(false);
        mCardboardApi.setLowLatencyModeEnabled(false);
        mCardboardApi.setNeckModelEnabled(false);
        mCardboardApi.setChromaticAberrationCorrectionEnabled(false);
    }

    /**
     * Stores the renderer and installs this object as the Cardboard stereo renderer, so the
     * Cardboard callbacks below forward to it. The argument must be an NVRStereoRenderer or the
     * cast throws ClassCastException; a null argument or a missing Cardboard API returns null.
     */
    @Override
    public GLSurfaceView.Renderer setRenderer(NVRRenderer r) {
        if (mCardboardApi == null) {
            return null;
        }
        if (r == null) {
            return null;
        }
        mRenderer = (NVRStereoRenderer) r;
        return mCardboardApi.setRenderer(this);
    }


    @Override
    public void setVRState(boolean mode) {
        if (mCardboardApi == null) {
            return;
        }
        mCardboardApi.setVRModeEnabled(mode);
    }

    @Override
    public boolean getVRState() {
        return mCardboardApi.getVRMode();
    }


    @Override
    public void setDistortionEnable(boolean enable) {
        if (mCardboardApi == null) {
            return;
        }
        mCardboardApi.setDistortionCorrectionEnabled(enable);
    }

    /**
     * Reports true when there is no Cardboard API to ask.
     */
    @Override
    public boolean isDistortionEnabled() {
        if (mCardboardApi == null) {
            return true;
        }
        return mCardboardApi.getDistortionCorrectionEnabled();
    }

    @Override
    public void setAlignLine(boolean enable) {
        if (mCardboardApi == null) {
            return;
        }
        mCardboardApi.setAlignmentMarkerEnabled(enable);
    }

    @Override
    public boolean isAlignLine() {
        if (mCardboardApi == null) {
            return false;
        }
        return mCardboardApi.getAlignmentMarkerEnabled();
    }


    @Override
    public void onDetached() {
        if (mCardboardApi == null) {
            return;
        }
        mCardboardApi.onDetachedFromWindow();
    }


    boolean cardboardApiPaused = false;

    /**
     * Pauses the Cardboard view only if stopTracker has not already done so, then pauses the
     * tracker, stops the sensor and unregisters the receiver, which drops both filters registered
     * in onResume. If changeFov has ever run, the current left-eye maximum FOV is saved into
     * pausedFov for onResume.
     */
    @Override
    public void onPause() {
        Log.d("ccc", "BrisatoVRServiceC onPause");
        if (mCardboardApi == null) {
            return;
        }
        resumed = false;
        if (!cardboardApiPaused) {
            mCardboardApi.onPause();
            cardboardApiPaused = true;
        }

        if (trackerNative != null) {
            trackerNative.onPause();
        }
        if (nvrSensor != null) {
            nvrSensor.stop();
        }

        if (mContext != null && mReceiver != null) {
            mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
        }


        if (fovCache != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();
            FieldOfView fieldOfView = deviceParams.getLeftEyeMaxFov();
            pausedFov = new float[]{fieldOfView.getLeft(), fieldOfView.getRight(), fieldOfView.getBottom(), fieldOfView.getTop()};
        }
    }


    @Override
    public void onResume() {
        Log.d("ccc", "BrisatoVRServiceC onResume");
        if (mCardboardApi == null) {
            return;
        }
        resumed = true;
        cardboardApiPaused = false;
        // The constructor sets frameId to 999, so the first resume starts at 20 and onNewFrame
        // draws at once. Later resumes restart at 0, so frames 1 to 19 are cleared to black while
        // the view restarts.
        frameId = frameId == 999 ?  20 : 0;

        mCardboardApi.onResume();

        if (trackerNative != null) {
            trackerNative.onResume();
        }
        if (nvrSensor != null) {
            // Captures external sensor output for the render thread: the head value becomes the
            // matrix read by transHeadInfo and getEyeViewByExtSensor, and the position becomes the
            // array used in POSITION mode.
            NVRSensorListener mSensorListener = new NVRSensorListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {

                }

                @Override
                public void onHeadRotation(float[] headQua) {
                    mExtSensorHeadView = headQua;
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }

                @Override
                public void onHeadPosition(float[] pQua) {
                    mExtSensorPosition = pQua;
                }

            };
            nvrSensor.start(mContext, 1,mSensorListener);
        }

        // Registers one receiver instance for the reset action with no permission and for the adb
        // command action with the DUMP permission. The null check on mReceiver prevents
        // registering twice.
        if (mReceiver == null && mContext != null) {
            mReceiver = new NVRActionReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.brisato.vr.sdk.action.reset");
            mContext.registerReceiver(mReceiver, filter);
            // adb commands come from the shell, which holds DUMP; other apps may not send them
            mContext.registerReceiver(mReceiver, new IntentFilter("com.brisato.adb.cmd"),
                    android.Manifest.permission.DUMP, null);
        }

        // Restores the left-eye FOV saved by onPause, pushes it to the device params when allowed
        // and updates both eyes; pausedFov is stored as left, right, bottom, top, matching
        // setAngles.
        if (pausedFov != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();

            FieldOfView fieldOfView = deviceParams.getLeftEyeMaxFov();
            fieldOfView.setAngles(pausedFov[0], pausedFov[1], pausedFov[2], pausedFov[3]);
            if (canWriteCardboardParams) {
                mCardboardApi.updateCardboardDeviceParams(deviceParams);
            }

            setFov(fieldOfView.getLeft(), fieldOfView.getRight(), fieldOfView.getTop(), fieldOfView.getBottom());
        }
    }

    /**
     * Handles reset and adb command broadcasts. A reset resets the tracker unless interception is
     * on, then tells the tracker listener whether it was intercepted. An adb command needs a
     * CMD_KEY extra. CMD_VALUE is passed as an int when it is an Integer and as a string when it
     * is a String; otherwise both stay at their sentinels, Integer.MIN_VALUE and null, when
     * BrisatoVRApi.parseAdbCMD runs.
     */
    private class NVRActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.v("test", "Cardboard REV HEAD RESET BROADCAST , intercept = " + interceptTrackerReset);
            if ("com.brisato.vr.sdk.action.helper".equals(intent.getAction())) {
                return;
            }
            if ("com.brisato.vr.sdk.action.reset".equals(intent.getAction())) {
                if (!interceptTrackerReset) {
                    resetHeadTracker();
                }
                if (trackerListener != null) {
                    trackerListener.onResetTrigger(interceptTrackerReset);
                }
            } else if ("com.brisato.adb.cmd".equals(intent.getAction())) {
                if (intent.getExtras() == null) {
                    Log.w("ccc", "intent.getExtras() == null");
                    return;
                }
                Object key = intent.getExtras().get("CMD_KEY");
                if (key == null) {
                    Log.w("ccc", "CMD_KEY == null");
                    return;
                }
                String cmdKey = key.toString();
                Object value = intent.getExtras().get("CMD_VALUE");
                int cmdValue = Integer.MIN_VALUE;
                String cmdStr = null;
                if (value instanceof Integer) {
                    cmdValue = intent.getIntExtra("CMD_VALUE", Integer.MIN_VALUE);
                } else if (value instanceof String) {
                    cmdStr = intent.getStringExtra("CMD_VALUE");
                }
                BrisatoVRApi.parseAdbCMD(BrisatoVRServiceCardboard.this, cmdKey, cmdValue, cmdStr);
            }
        }

    }

    /**
     * Resets each tracking source that exists: the native tracker, the external sensor, and the
     * Cardboard head tracker when the tracker type is ORIGIN. onNewFrame calls this on every frame
     * while the view is paused.
     */
    @Override
    public void resetHeadTracker() {
        if (mCardboardApi == null) {
            return;
        }
        NVRLog.v("reset head tracker");
        if (trackerNative != null) {
            trackerNative.reset();
        }

        if(nvrSensor !=null){
            nvrSensor.reset();
        }

        if (AppCheckHelper.trackerType == TRACKER.ORIGIN) {
            mCardboardApi.resetHeadTracker();
        }
    }

    /**
     * Draws one eye. It applies the one-time Cardboard settings, skips the eye if onNewFrame
     * blanked this frame, clears, and hands the matrices from transEye to the renderer. It can
     * then draw the gaze reticle on top.
     */
    @Override
    public void onDrawEye(Eye eye) {
        if (mRenderer == null) {
            return;
        }

        if (!hasDistortionCorrection) {
            hasDistortionCorrection = true;
            mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1 ? true : false);
            mCardboardApi.setAlignmentMarkerEnabled(false);
            mCardboardApi.setLowLatencyModeEnabled(false);
        }
         if (needClearColor) {
            return;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        NVREye eyePara = transEye(eye);
        mRenderer.onDrawEye(eyePara);

        if (showSDKGaze) {
            // Builds the reticle resources lazily when the mode has changed since the last build,
            // for example after changeReticleStyle or updateReticleAnimationPath.
            if ((useTexturePoint && gazeTextureRect == null) || (!useTexturePoint && pointUI == null)) {
                initPointInfo();
            }
            Gaze gaze = brisatoVRView.getGaze();
            if (gaze.colorChanged) {
                reCreateGazeTextureId();
                if (pointUI != null) {
                    pointUI.setColor(gaze.colorR, gaze.colorG, gaze.colorB);
                }
                gaze.colorChanged = false;
            }

            // The reticle uses the eye's projection and the eye view multiplied by the camera set
            // in onSurfaceCreated. The matrix stack is pushed and popped so the reticle's
            // translate and scale do not leak into later draws.
            BrisatoMatrixState.setProjectFrustum(eyePara.getPerspectiveMatrix());
            Matrix.multiplyMM(cameraView, 0, eyePara.getView(), 0, BrisatoMatrixState.getCamera(), 0);
            BrisatoMatrixState.copyMVMatrix(cameraView);

            BrisatoMatrixState.pushMatrix();
            float interLensDistance = mCardboardApi.getCardboardDeviceParams().getInterLensDistance();
            // Example: gaze.size 2 with scale 1.5 gives 0.048 × 1.5 = 0.072, and a size of 5 or
            // more falls back to index 0.
            float scaleRenderSize = gazeTextureRectSize[gaze.size > 4 ? 0 : gaze.size] * gaze.scale;
            // Shifts the reticle by half the inter-lens distance, positive for eye type 1 and
            // negative otherwise. The depth is clamped so it is never beyond -8: a distance of -10
            // becomes -8, while -3 is kept.
            BrisatoMatrixState.translate(eye.getType() == 1 ? (interLensDistance / 2.0f) : (-interLensDistance / 2.0f), 0, gaze.getDistance() < -8.0f ? -8.0f : gaze.getDistance());
            BrisatoMatrixState.scale(scaleRenderSize, scaleRenderSize, 1);
            if (useTexturePoint && gazeTextureRect != null) {
                // Alpha blending is turned on only for the textured quad and turned off right
                // after, so it does not stay on for later draws.
                GLES20.glEnable(GLES20.GL_BLEND);
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                gazeTextureRect.drawSelf(gazeTexureId, false, true);
                GLES20.glDisable(GLES20.GL_BLEND);
            } else if (pointUI != null) {
                pointUI.draw(scaleRenderSize);
            }
             BrisatoMatrixState.popMatrix();
        }
    }


    /**
     * isVideoCapturing is set through setIntKeyValue key 58 and makes onNewFrame clear to
     * transparent. frameId counts frames in onNewFrame and is passed to video capture when each
     * frame finishes.
     */
    private boolean isVideoCapturing = false;
    long frameId = 0;

    /**
     * Finishes a frame by notifying the renderer, the FPS counter and video capture. When the
     * overlay UI is enabled, it can re-render the overlay into its framebuffer and then composites
     * the overlay texture over both halves of the screen.
     */
    @Override
    public void onFinishFrame(Viewport viewport) {
        if (mRenderer != null) {
            mRenderer.onFinFrame();
        }
        if (collection != null) {
            collection.onFrameRendered();
        }
        BrisatoVideoCapture.getInstance().onFinishDrawFrame(frameId);

        if (brisatoVRView != null && brisatoVRView.getOverlayUI() != null
                && brisatoVRView.getOverlayUI().isEnabled()
                && brisatoVRView.getOverlayUI().isUseFBOMode()
                ) {
            //绘制FBO的设置
            int prevFBO[] = new int[1];
            // Saves the bound framebuffer so it can be rebound after drawing into the overlay FBO.
            // The clear color is set to transparent black for the overlay and restored to opaque
            // black afterwards.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevFBO, 0);
            //绑定新的frame id
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, brisatoVRView.getOverlayUI().getFrameBufferId());

            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glViewport(0, 0, brisatoVRView.getOverlayUI().getFBOWidth(), brisatoVRView.getOverlayUI().getFBOHeight());

            //回调主要渲染 直接渲染到了 FBO 上面
            if (mRenderer != null) {
                // Only an NVRStereoRenderer5 can draw overlay content; with any other renderer the
                // FBO is left cleared.
                if (mRenderer instanceof NVRStereoRenderer5) {
                    ((NVRStereoRenderer5)  mRenderer).onDrawOverlayUI();
                }
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFBO[0]);
            GLES20.glClearColor(0, 0, 0, 1);
        }


        if (brisatoVRView != null &&
                brisatoVRView.getOverlayUI() != null && brisatoVRView.getOverlayUI().isEnabled()
                ) {
            // Splits the viewport into halves and draws the overlay texture into each with eye
            // index 0, then 1. For example, width 1920 gives the first eye x 0 to 960 and the
            // second x 960 to 1920.
            float interLensDistance = mCardboardApi.getCardboardDeviceParams().getInterLensDistance();
            GLES20.glViewport(0, 0, viewport.width / 2, viewport.height);
            brisatoTexture2DUI.drawOverlayUI(0, interLensDistance, brisatoVRView.getOverlayUI().getTextureId());
            GLES20.glViewport(viewport.width / 2, 0, viewport.width / 2, viewport.height);
            brisatoTexture2DUI.drawOverlayUI(1, interLensDistance, brisatoVRView.getOverlayUI().getTextureId());
        }
    }
    /* 检测静态状态的两个参数 */
    private long lastCheckEulerAnglesTime;
    /**
     * Time and angles of the previous stillness check in checkMachineStatus; a time of 0 means no
     * check has run yet.
     */
    private float[] lastCheckEulerAngles;

    BrisatoTexture2DUI brisatoTexture2DUI;
    /**
     * Prepares each frame before the eyes are drawn. In order, it clears for video capture,
     * advances frameId, blanks and sleeps 16 ms while the view is paused, blanks the first frames
     * after a resume, and skips frames that have no renderer or a portrait surface. Otherwise it
     * builds the head pose, reports stillness, swaps in an identity pose when the verify status is
     * 4, notifies the head rotation listener and passes the pose to the renderer. The three
     * blanking paths set needClearColor so onDrawEye draws nothing for that frame.
     */
    @Override
    public void onNewFrame(HeadTransform hm) {

        if(isVideoCapturing){
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        }

        frameId++;

        // brisatoVRView is read here without a null check, so setVRView must have run before
        // frames start.
        if (brisatoVRView.paused) {
            resetHeadTracker();
            Log.d("ccc", "onNewFrame-->brisatoVRView.hasPause.not need draw frame");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            needClearColor = true;
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Log.d("ccc", e.getLocalizedMessage());
            }
            return;
        }
        if (frameId < 20 && resumed) {
            needClearColor = true;
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        }

        if (mRenderer == null) {
            return;
        }

        if (mWidth < mHeight) {
            Log.e("ccc", "Make sure your app is landscape . ! " + mWidth + "," + mHeight);
            needClearColor = true;
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            return;
        }

        BrisatoVideoCapture.getInstance().onBeginDrawFrame();
        // Cleared only once a frame will really be drawn, which lets onDrawEye draw again after a
        // blanked stretch.
        needClearColor = false;

        HeadInfo info = transHeadInfo(hm);
        checkMachineStatus(info);
        int verifyStatus = getVerifyStatus();
        if (verifyStatus >= 0) {
            // Status 4 forces an identity head pose; transEye applies the same rule to each eye.
            if(verifyStatus == 4){
                info.updateHeadView(unitMatrix);
            }
        }
        if (brisatoVRView != null && brisatoVRView.getHeadRotationListener() != null) {
            brisatoVRView.getHeadRotationListener().onHeadRotation(info);
        }
        mRenderer.onPreFrame(info);
    }

    /**
     * 判断手机静止情况
     */
    public void checkMachineStatus(HeadInfo info) {
        if (sensorSleepType != null) {
            "1".equals(sensorSleepType);
        }
        // Runs the stillness check at most once per 50 ms. The first call only records the time.
        // Later calls turn lastHeadMatrix into Euler angles, compare them with the previous sample
        // through NVRUtils.checkDataChanged, and report machine_static_status to the OS manager,
        // if there is one: "1" when moving, "0" when still. Because lastHeadMatrix is copied
        // before any lock substitution, movement is still seen while the view is locked.
        long thisTime = System.currentTimeMillis();
        if (lastCheckEulerAnglesTime == 0) {
            lastCheckEulerAnglesTime = System.currentTimeMillis();
        }
        if ((thisTime - lastCheckEulerAnglesTime) > 50) {
            float[] currentEulerAngles = new float[3];
            info.getEulerAnglesFromMatrix(currentEulerAngles, lastHeadMatrix);
            if (lastCheckEulerAngles == null) {
                lastCheckEulerAngles = currentEulerAngles;
            }
            boolean isMove = NVRUtils.checkDataChanged(lastCheckEulerAngles, currentEulerAngles);

            if (mBrisatoVROSManger != null && !isMove) {
                mBrisatoVROSManger.setParameters("machine_static_status", "0");
            } else if (mBrisatoVROSManger != null && isMove) {
                mBrisatoVROSManger.setParameters("machine_static_status", "1");
            }
            lastCheckEulerAnglesTime = thisTime;

            lastCheckEulerAngles = currentEulerAngles;


        }
    }


    @Override
    public void onRendererShutdown() {
        if (mRenderer != null) {
            mRenderer.onRendererShutdown();
        }
    }

    /**
     * Doubles the reported width before passing the size on, so 960 by 1080 becomes 1920 by 1080
     * for the renderer and video capture. Nothing changes while no renderer is set.
     */
    @Override
    public void onSurfaceChanged(int iw, int ih) {
        if (mRenderer != null) {
            Log.d("ccc", "onSurfaceChanged : " + iw + "," + ih);
            mWidth = iw << 1;
            mHeight = ih;
            mRenderer.onSurfaceChanged(mWidth, mHeight);
            BrisatoVideoCapture.getInstance().onSurfaceChanged(mConfig,mWidth,mHeight);
        }
    }

    /**
     * Keeps the EGL config for video capture. When a renderer exists, it lets the renderer create
     * its resources, initializes the shared matrix stack and camera, and builds the reticle and
     * color rect on this GL thread.
     */
    @Override
    public void onSurfaceCreated(EGLConfig mConfig) {
        this.mConfig = mConfig;
        if (mRenderer != null) {
            mRenderer.onSurfaceCreated(mConfig);
            BrisatoMatrixState.setInitStack();
            BrisatoMatrixState.setCamera(0, 0.0f, 0, 0f, 0f, -1.0f, 0f, 1.0f, 0.0f);
            initPointInfo();
            brisatoColorRect = new BrisatoColorRect(mContext);
        }
    }


    /**
     * Picks the eye view by priority: the Cardboard eye view, replaced by the native tracker's
     * view when the tracker type is NVR and the tracker exists, then by the external sensor view
     * in rotation mode, then by identity when the verify status is 4. Type 1 updates and returns
     * leftEye, type 2 rightEye, and any other type returns null.
     */
    public NVREye transEye(Eye eye) {
        float[] eyeView = eye.getEyeView();
        if (AppCheckHelper.trackerType == TRACKER.NVR) {
            if (trackerNative != null) {
                eyeView = trackerNative.getEyeView(eye.getType());
            }
        }
        if (nvrSensor != null && nvrSensor.hasRotationMode()) {
            eyeView = getEyeViewByExtSensor(eye.getType());
        }
        int code = getVerifyStatus();
        if(code == 4){
            eyeView = unitMatrix;
        }
        if (eye.getType() == 1) {
            leftEye.updateView(eyeView);
            return leftEye;
        } else if (eye.getType() == 2) {
            rightEye.updateView(eyeView);
            return rightEye;
        }

        return null;
    }


    /**
     * Fills the shared headInfo in place. The head view comes from the native tracker (called with
     * 40000000L) when the type is NVR, otherwise from the Cardboard transform, and the external
     * sensor overrides it in rotation mode. The pose is copied to lastHeadMatrix before any lock
     * substitution, so lockTracker and the stillness check see the real pose. A lock then swaps in
     * savedLockMatrix or identity, and POSITION mode applies the last external position.
     */
    public HeadInfo transHeadInfo(HeadTransform ht) {
        if (AppCheckHelper.trackerType == TRACKER.NVR && trackerNative != null) {
            headInfo.updateHeadView(trackerNative.getHeadInfo(40000000L).getHeadView());
        } else {
            ht.getHeadView(headInfo.getHeadViewInternal(), 0);
        }
        if (nvrSensor != null && nvrSensor.hasRotationMode()) {
            headInfo.updateHeadView(mExtSensorHeadView);
        }

        System.arraycopy(headInfo.getHeadView(),0,lastHeadMatrix,0,headInfo.getHeadView().length);

        // The original matrix is copied before locking, so getOriginalRotationMatrix returns the
        // unlocked pose.
        if (headInfo.isEnableOriginRotMatrix) {
            System.arraycopy(headInfo.getHeadView(),0,headInfo.getOriginalHeadViewInternal(),0,headInfo.getHeadView().length);
        }
        if (isLockTracker) {
            if (mTrackerLockState == TRACKER_LOCK_STATE.LOCK_CURRENT) {
                headInfo.updateHeadView(savedLockMatrix);
            } else {
                headInfo.updateHeadView(unitMatrix);
            }
        }
        if (trackerMode == TrackerMode.POSITION) {
            // update 6dof position
            if (mExtSensorPosition != null) {
                headInfo.setPosition(mExtSensorPosition[0], mExtSensorPosition[1], mExtSensorPosition[2]);
            }
        }
        return headInfo;
    }

    /**
     * Copies the Cardboard viewport into one reused NVRViewPort, so callers that keep the result
     * will see later updates.
     */
    public NVRViewPort transViewPort(Viewport mViewport) {
        viewPort.x = mViewport.x;
        viewPort.y = mViewport.y;
        viewPort.width = mViewport.width;
        viewPort.height = mViewport.height;
        return viewPort;
    }

    /**
     * Freezes the view at the current pose: both eyes lock in mode 0, and lastHeadMatrix is copied
     * into savedLockMatrix, which transHeadInfo returns while locked. A second call while locked
     * does nothing, so the first copy is kept.
     */
    @Override
    public void lockTracker() {
        if (isLockTracker) {
            return;
        }
        NVRLog.v("lock to current");
        if (leftEye != null) {
            leftEye.lock(0);
        }
        if (rightEye != null) {
            rightEye.lock(0);
        }
        System.arraycopy(lastHeadMatrix,0,savedLockMatrix,0,lastHeadMatrix.length);
        isLockTracker = true;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_CURRENT;
    }

    /**
     * Locks the view facing forward: it resets the tracker first, locks both eyes in mode 1, and
     * transHeadInfo then returns identity. It does nothing while any lock is active, including
     * LOCK_CURRENT, so unlockTracker must come first to switch modes.
     */
    @Override
    public void lockTrackerToFront() {
        if (isLockTracker) {
            return;
        }

        resetHeadTracker();
        if (leftEye != null) {
            leftEye.lock(1);
        }
        if (rightEye != null) {
            rightEye.lock(1);
        }
        isLockTracker = true;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_FRONT;
    }

    /**
     * Restores tracking and clears the lock state; a call while unlocked has no effect.
     */
    @Override
    public void unlockTracker() {
        if (!isLockTracker) {
            return;
        }
        if (leftEye != null) {
            leftEye.unlock();
        }
        if (rightEye != null) {
            rightEye.unlock();
        }
        isLockTracker = false;
        mTrackerLockState = TRACKER_LOCK_STATE.LOCK_NONE;
    }

    /**
     * Context factory installed by setSurfaceView. It requests a client version 2 context and
     * notifies the GL state listener after creation and before the context is destroyed.
     */
    final class EglContextFactory implements GLSurfaceView.EGLContextFactory {
        private int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
        private int contextVersion = 2;

        public EGLContext createContext(EGL10 egl, EGLDisplay display,
                                        EGLConfig config) {
            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, contextVersion,
                    EGL10.EGL_NONE};

            EGLContext ctx = egl.eglCreateContext(display, config,
                    EGL10.EGL_NO_CONTEXT, contextVersion != 0 ? attrib_list
                            : null);
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onContextCreate();
            }
            return ctx;
        }

        public void destroyContext(EGL10 egl, EGLDisplay display,
                                   EGLContext context) {
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onContextDestory();
            }
            // A failed destroy is only logged.
            if (!egl.eglDestroyContext(display, context)) {
                Log.e("NVRDefaultCtxFactory", "display:" + display
                        + " context: " + context);
            }
        }
    }

    /**
     * Surface factory that logs an IllegalArgumentException from surface creation and returns null
     * in that case. The listener is notified whether or not creation succeeded.
     */
    final class EglWindowSurfaceFactory implements GLSurfaceView.EGLWindowSurfaceFactory {

        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display,
                                              EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {

                Log.e(EglWindowSurfaceFactory.this.getClass().getSimpleName(), "eglCreateWindowSurface",
                        e);
            }

            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onSurfaceCreate();
            }
            return result;
        }

        public void destroySurface(EGL10 egl, EGLDisplay display,
                                   EGLSurface surface) {
            if (BrisatoVRServiceCardboard.this.mGLStateListener != null) {
                BrisatoVRServiceCardboard.this.mGLStateListener.onSurfaceDestory();
            }
            egl.eglDestroySurface(display, surface);
        }
    }

    /**
     * Must run before frames are drawn, since onNewFrame and the gaze code read brisatoVRView
     * unchecked. It also creates the overlay drawer for this view and registers this service with
     * the gaze.
     */
    @Override
    public void setVRView(BrisatoVRView view) {
        brisatoVRView = view;
        brisatoTexture2DUI = new BrisatoTexture2DUI(brisatoVRView);
        brisatoVRView.getGaze().setBrisatoVRService(this);
    }

    @Override
    public boolean showGaze() {
        showSDKGaze = true;
        return true;
    }

    @Override
    public void hideGaze() {
        showSDKGaze = false;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    /**
     * Creates and starts a counter when enabling without one, and stops and drops it when
     * disabling; repeating the current setting does nothing.
     */
    @Override
    public void enableFPS(boolean mode) {
        if (mode && collection == null) {
            collection = new FpsCounter(BrisatoVRServiceCardboard.this);
            collection.startStats();
        } else if (!mode && collection != null) {
            collection.stopStats();
            collection = null;
        }
    }

    @Override
    public boolean isEnableFPS() {
        if (collection != null) {
            return true;
        }
        return false;
    }


    @Override
    public int getAPILevel() {
        return 1;
    }

    /**
     * Maps key codes onto a reduced set: 4 and 97 both give 4, 23 and 96 both give 23, 19 to 22
     * and 110 pass through unchanged, and any other code gives -1.
     */
    @Override
    public int getInputKey(int keycode) {
        switch (keycode) {
            case 4:
            case 97:
                return 4;
            case 19:
                return 19;
            case 20:
                return 20;
            case 21:
                return 21;
            case 22:
                return 22;
            case 23:
            case 96:
                return 23;
            case 110:
                return 110;
            default:
                return -1;
        }
    }

    /**
     * Two-slot array shared with getFPS. submitFPS overwrites it with the expected rate first and
     * the measured rate second, and only when the OS manager exists.
     */
    float[] fps = new float[2];

    @Override
    public void submitFPS(float fps, float expected_fps) {
        if (mBrisatoVROSManger != null) {
            this.fps[0] = expected_fps;
            this.fps[1] = fps;
            mBrisatoVROSManger.setParametersFloatArray("submit_fps", this.fps);
            Log.d("ccc", "Cardboard submitFPS :" + fps + "," + expected_fps);
        }
    }

    @Override
    public boolean isForceFBOLow() {
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");
        return false;
    }

    @Override
    public void forceFBOLow(boolean flag) {
        Log.w("ccc", "Cardboard Mode not support this method ! Please Check......");

    }

    /**
     * Returns the full engine config array only when there is an OS manager, a platform and an OS
     * service code of 2 or more. Otherwise it returns an empty array, which getNVRConfigFullStr
     * treats as a cue to use the old manager.
     */
    float[] getNVRConfigFull() {
        if (mBrisatoVROSManger != null && mPlatform != null) {
            boolean isNewVersionService = mPlatform.getOSServiceCode() >= 2;
            if (isNewVersionService) {
                return getNVREngineConfigArray(true);
            }
        } else {
            return new float[0];
        }
        return new float[0];
    }

    /**
     * Serializes the full engine config as each value followed by an underscore: [1.0, 2.5] gives
     * "1.0_2.5_". With no engine values it waits up to 500 ms on mConfigLock for onVRConfigLoaded.
     * It then returns the old manager's config string, a default config's string when that config
     * is null, or an empty string when there is no old manager.
     */
    @Override
    public String getNVRConfigFullStr() {
        float[] params = getNVRConfigFull();
        String mode = "";
        if (params.length == 0) {
            if (mVRManager != null) {
                NVRConfig config = null;
                synchronized (mConfigLock) {
                    try {
                        mConfigLock.wait(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                config = mVRManager.getNVRConfig();
                if (config == null) {
                    Log.e(NVRLog.LOG_TAG, "NVRConfig is null from BrisatoVRManager !!!");
                    config = new NVRConfig();
                }
                return config.toFullString();
            } else {
                Log.e(NVRLog.LOG_TAG, "BrisatoVRManager is null from brisatoVRServiceGL !!!");
                return mode;
            }
        }

        for (float f : params) {
            mode += (f + "_");
        }
        return mode;
    }

    @Override
    public float[] getNVRConfigArray() {
        return getNVREngineConfigArray(true);
    }

    private SensorManager mSensorManager;

    /**
     * Fetches the system SensorManager once and caches it; mContext must be non-null.
     */
    private SensorManager getDefaultSensorManager() {
        if (mSensorManager == null) {
            mSensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        }
        return mSensorManager;
    }

    /**
     * Without the native tracker, the listener is attached to the system gyroscope with a 2500 µs
     * sampling period, about 400 Hz. With the native tracker, the tracker takes the registration.
     */
    @Override
    public void registerSensorEventListener(SensorEventListener listener) {
        if (trackerNative == null) {
            getDefaultSensorManager().
                    registerListener(listener, getDefaultSensorManager()
                            .getDefaultSensor(Sensor.TYPE_GYROSCOPE), 2500);
        } else if (trackerNative != null) {
            trackerNative.registerSensorEventListener(listener);
        } else if (nvrSensor != null) {
            throw new RuntimeException("not support the function is DLODLO Sensor Mode !");
        }

    }

    /**
     * Mirrors registerSensorEventListener, so removal goes to the same place as the registration
     * as long as trackerNative has not changed in between.
     */
    @Override
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        if (trackerNative == null) {
            getDefaultSensorManager().unregisterListener(listener);
        } else if (trackerNative != null) {
            trackerNative.unRegisterSensorEventListener(listener);
        } else if (nvrSensor != null) {
            throw new RuntimeException("not support the function is DLODLO Sensor Mode !");
        }

    }

    @Override
    public void destory() {

    }

    @Override
    public HeadInfo preDraw() {
        return null;
    }

    @Override
    public NVREye[] getRenderEyes() {
        return null;
    }

    @Override
    public int preDrawEye(int eyeid) {
        return 0;
    }

    @Override
    public void postDrawEye(int eyeid) {

    }

    @Override
    public void postDraw() {

    }

    @Override
    public void onAttachWindow() {

    }

    /**
     * Destroys the native service at most once, guarded by the zeroed handle, then releases the
     * global service through BrisatoVR.destroyBrisatoVRService.
     */
    @Override
    public void onDetachWindow() {
        Log.d("ccc", "onDetachWindow");
        if (mNativeService != 0 && brisatoVRServiceGL != null) {
            brisatoVRServiceGL.destoryNativeApi(mNativeService);
            mNativeService = 0;
        }
        BrisatoVR.destroyBrisatoVRService();
    }

    /**
     * While interception is on, the reset broadcast skips resetHeadTracker but still informs the
     * tracker listener.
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
        trackerListener = listener;
    }

    /**
     * Reloads the config from the OS engine parameters through getCardboardConfig and applies it;
     * a null result leaves the settings unchanged.
     */
    @Override
    public void setUseVREngine(boolean isUse) {
        isUseVREngine = true;
        if (isUseVREngine) {
            NVRConfig config = getCardboardConfig();
            setNVRConfig(config);
        }

    }

    /**
     * Installs the factories above so the GL state listener callbacks fire. GLSurfaceView accepts
     * factories only before setRenderer, so this must come first.
     */
    @Override
    public void setSurfaceView(GLSurfaceView surfaceView) {
        surfaceView.setEGLContextFactory(new EglContextFactory());
        surfaceView.setEGLWindowSurfaceFactory(new EglWindowSurfaceFactory());
    }

    @Override
    public boolean isUseVREngine() {
        return isUseVREngine;
    }

    @Override
    public void startVideoMode() {

    }

    @Override
    public void stopVideoMode() {

    }

    @Override
    public boolean isVideoMode() {
        return false;
    }

    @Override
    public void notifyVideoFrameUpdate() {

    }

    @Override
    public Platform getPlatform() {
        return mPlatform;
    }

    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public void setTimeWarpEnable(boolean enable) {
    }

    @Override
    public boolean isTimeWarpEnabled() {
        return false;
    }

    /**
     * Forwards to setPerspective, which updates the near and far planes of both eyes and skips any
     * eye not yet created.
     */
    @Override
    public void setProjectionNearFar(float near, float far) {
        setPerspective(near, far);
    }

    @Override
    public void setGameMode(boolean isGame) {

    }

    @Override
    public void setEnableMSAA(boolean enable) {

    }

    @Override
    public boolean isSupportDTR() {
        return false;
    }


    /**
     * Uses the OS manager when present. Otherwise it broadcasts the switch action with vr_mode
     * true for any nonzero mode: 2 gives true and 0 gives false.
     */
    @Override
    public void setSystemVRMode(int switchortixmode) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(switchortixmode);
        } else if (mContext != null) {
            Intent intent = new Intent("com.brisato.vr.sdk.action.switchvr");
            intent.putExtra("vr_mode", switchortixmode != 0 ? true : false);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Sends mode 1000 to the OS manager; unlike setSystemVRMode, there is no broadcast when the
     * manager is missing.
     */
    @Override
    public void switchSystemVRMode() {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setSystemVRMode(1000);
        }
    }

    /**
     * Mode 1 enables and any other value disables. Services at version 13 or later also receive
     * the client package name, and without a manager the flag goes out as a broadcast.
     * Integer.valueOf throws when the version string is not an integer.
     */
    @Override
    public void regHandleNKey(int mode) {
        if (mBrisatoVROSManger != null) {

            boolean supportSetNKeyHandlerWithName =
                    Integer.valueOf(mBrisatoVROSManger.getServiceVersion()) >= 13 ? true:false;
            if(supportSetNKeyHandlerWithName){
                mBrisatoVROSManger.setNKeyHandlerWithName(mode == 1 ? true : false,getClientPackageName());
            } else {
                mBrisatoVROSManger.setNKeyHandler(mode == 1 ? true : false);
            }
        } else if (mContext != null) {
            Intent intent = new Intent("com.brisato.mode.self.action");
            intent.putExtra("brisato_mode", mode == 1 ? true : false);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Treats the engine config as loaded only when the OS array is non-empty and its last four
     * values are not all zero. Even then the result is isUseVREngine, so a disabled engine mode
     * counts as a failure. Arrays of one to three values skip the zero test.
     */
    private boolean isLoadEngineConfig(boolean isFull) {
        if (mBrisatoVROSManger != null) {
            float[] cfg = mBrisatoVROSManger.getParametersFloatArray(isFull ?
                    SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
            if (cfg == null || cfg.length == 0) {
                return false;
            } else if (cfg != null && cfg.length >= 4 &&
                    cfg[cfg.length - 1] == 0 &&
                    cfg[cfg.length - 2] == 0
                    && cfg[cfg.length - 3] == 0
                    && cfg[cfg.length - 4] == 0) {
                return false;
            } else {
                //加载成功
                return isUseVREngine();
            }
        } else {
            return false;
        }
    }

    /**
     * When the engine config is loaded, it comes from the OS parameter array if the OS service
     * code is 2 or more, and is empty for older services. When it is not loaded, the manager's
     * getNVRConfigFull or getNVRConfig supplies the values. With no manager or platform the result
     * is empty.
     */
    @Override
    public float[] getNVREngineConfigArray(boolean isFull) {
        if (mBrisatoVROSManger != null && mPlatform != null) {
            boolean isNewVersionService = mPlatform.getOSServiceCode() >= 2;
            boolean isLoadCfgSuc = isLoadEngineConfig(isFull);
            if (isLoadCfgSuc) {
                if (isNewVersionService) {
                    return mBrisatoVROSManger.getParametersFloatArray(isFull ?
                            SYSTEM_PARAMETER_KEY_ENGINE_CFG_FULL : SYSTEM_PARAMETER_KEY_ENGINE_CFG);
                } else {
                    return new float[0];
                }
            } else {
                if (mBrisatoVROSManger != null) {
                    return isFull ?
                            mBrisatoVROSManger.getNVRConfigFull() : mBrisatoVROSManger.getNVRConfig();
                }
                return new float[0];
            }
        } else {
            return new float[0];
        }
    }

    @Override
    public int getParameterIFromJni(int i1) {
        return 0;
    }


    @Override
    public void setEnableDTRPolicy(boolean b1) {

    }

    @Override
    public boolean isEnableDTRPolicy() {
        return false;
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
     * Prefers the OS engine config over the one passed in when the manager provides one, applies
     * it, and wakes one getNVRConfigFullStr caller waiting on mConfigLock.
     */
    @Override
    public void onVRConfigLoaded(NVRConfig config) {
        NVRConfig config2 = getCardboardConfig();
        if(mBrisatoVROSManger != null && config2 != null){
            config = config2;
        }
        setNVRConfig(config);
        synchronized (mConfigLock) {
            mConfigLock.notify();
        }
    }

    @Override
    public void onResetHeadTracker() {
        resetHeadTracker();
    }

    @Override
    public void onFPSEnable(boolean enable) {
        enableFPS(enable);
    }

    @Override
    public String getClientPackageName() {
        if (mContext == null) {
            return "";
        }
        return mContext.getPackageName();
    }

    @Override
    public void onLowPowerMode(boolean b1) {

    }



    /**
     * Takes the channel from the OS manager first, then from the old manager, and otherwise
     * returns an empty string.
     */
    @Override
    public String getChannel() {
        if(mBrisatoVROSManger != null){
            return mBrisatoVROSManger.getChannelCode();
        }
        if(mVRManager != null){
            return mVRManager.getChannel();
        }
        return "";
    }

    @Override
    public boolean isGazeShow() {
        return showSDKGaze;
    }

    @Override
    public void setPerformanceLevel(int level) {

    }

    /**
     * Only a null context or intent fails early; the intent is then sent through mActivity.
     */
    @Override
    public boolean startIntent(Intent i) {
        if (mContext == null || i == null) {
            return false;
        }
        return BrisatoVRApi.sendIntent(mActivity, i);
    }

    /**
     * Resolves the package's launch intent through BrisatoVRApi before sending it.
     */
    @Override
    public boolean startIntent(String appPackage) {
        if (mActivity == null || appPackage == null) {
            Log.e("ccc", "startIntent failed , mActivity is null !");
            return false;
        }
        return BrisatoVRApi.sendIntent(mActivity, BrisatoVRApi.getLaunchIntentForPackage(mActivity, appPackage));
    }


    @Override
    public void setEnableDirectRender(boolean enable) {

    }

    @Override
    public boolean isSupportDirectRender() {
        return true;
    }

    @Override
    public boolean isEnableDirectRender() {
        return true;
    }

    @Override
    public TRACKER_LOCK_STATE getTrackerLockState() {
        return mTrackerLockState;
    }

    /**
     * Pauses the Cardboard view and marks it paused so onPause does not pause it again; the
     * tracker and sensor keep running.
     */
    @Override
    public void stopTracker() {
        if (mCardboardApi != null) {
            mCardboardApi.onPause();
            cardboardApiPaused = true;
        }
    }

    @Override
    public boolean isSupport6Dof() {
        return true;
    }

    @Override
    public void setTrackingMode(TrackerMode mode) {
        this.trackerMode = mode;
    }

    @Override
    public boolean isCardboardMode() {
        return true;
    }

    @Override
    public void startScreenShot(String path, int x, int y, int width, int height, NVRScreenShotListener listener) {

    }

    /**
     * Returns -1 when there is no native GL helper; onNewFrame and transEye treat status 4 as a
     * request to render with an identity pose.
     */
    @Override
    public int getVerifyStatus() {
        if (brisatoVRServiceGL == null) {
            return -1;
        }
        return brisatoVRServiceGL.getVerifyStatus();
    }

    @Override
    public String getPluginIds() {
        if (brisatoVRServiceGL == null) {
            return "";
        }
        return brisatoVRServiceGL.getPluginIds();
    }

    public void setVerifyListener(NVRVerifyListener listener) {

    }

    @Override
    public void setOverlayUISize(float width, float height) {

    }

    @Override
    public void setDTRMode(boolean mode) {

    }

    @Override
    public void setDTRLevel(int level) {

    }

    @Override
    public boolean isDTRMode() {
        return false;
    }

    @Override
    public int getDTRLevel() {
        return 0;
    }


    /**
     * Order matters here. The native library is loaded first, and only on success are the GL
     * helper, native handle, SDK version, six-DoF manager and platform info set up; a failure
     * leaves a default Platform and a null helper. The Cardboard API, head info, FOV params and
     * eyes are created before the OS manager block, because setNVRConfig in that block uses them.
     */
    BrisatoVRServiceCardboard(Context ctx, GLSurfaceView view) {
        mContext = ctx;
        if (mActivity == null && mContext instanceof Activity) {
            mActivity = (Activity) mContext;
        }
        boolean libLoadSuc = true;

        String libName = BrisatoVRApi.getNVRLib(mContext, false, -1, 6);

        try {
            System.loadLibrary(libName);
            Log.d("ccc", "cardboard load lib succ ," + libName);
        } catch (Throwable t) {
            Log.e("ccc", "cardboard can not link core lib" + t.getLocalizedMessage());
            libLoadSuc = false;
        }

        if (libLoadSuc) {
            brisatoVRServiceGL = new BrisatoVRServiceGL(mContext);
            mNativeService = brisatoVRServiceGL.initNativeApi(view, mActivity, 6);
            brisatoVRServiceGL.setNativeService(mNativeService);

            // The SDK version is read from native parameter 17 and stored globally;
            // isSupportOverlayUI and the native version getters compare against it.
            BrisatoVRApi.NVR_SDK_VERSION = brisatoVRServiceGL.getNVRParamI(mNativeService, 17);
            SixDofManager.getInstance().init(this, mContext.getApplicationContext());
            boolean checkFBOForceMode = BrisatoRequestUtil.isNetworkAvailable(mContext);
            // Native parameter 57 is set to 1 when the network is available and 0 otherwise.
            brisatoVRServiceGL.setNVRParamI(mNativeService, 57, checkFBOForceMode ? 1 : 0);
            long[] jsonStr = brisatoVRServiceGL.getPlatformInfo(mNativeService);
            mPlatform = new Platform(jsonStr);

        } else {
            mPlatform = new Platform();
        }
        // Marker that the first onResume reads to skip the blank start-up frames.
        frameId = 999;

        nvrSensor = BrisatoVR.getBrisatoSensor(ctx);
        nvrSensor.setBrisatoVRService(this);
        // The external head view starts as identity, so the external-sensor paths have a valid
        // matrix before the first callback.
        mExtSensorHeadView = new float[16];
        Matrix.setIdentityM(mExtSensorHeadView, 0);

        // Set for the two package names listed.
        isLauncherApp = TextUtils.equals("com.android.brisato.settings.vr", ctx.getPackageName())
                || TextUtils.equals("com.brisato.launcher3d", ctx.getPackageName());
        isUseVREngine = true;

        android.opengl.Matrix.setIdentityM(unitMatrix, 0);
        android.opengl.Matrix.setIdentityM(lastHeadMatrix, 0);
        android.opengl.Matrix.setIdentityM(savedLockMatrix, 0);
        // This assignment replaces the true set a few lines above.
        isUseVREngine = AppCheckHelper.useVREngine;
        mCardboardApi = new CardboardViewNativeImpl(ctx, view);
        headInfo = new HeadInfo();

        mPara = new FovParams();
        viewPort = new NVRViewPort();


        leftEye = new NVREye(0, mPara);
        rightEye = new NVREye(1, mPara);


        mPlatform.performanceLevel = 0;
        // When the OS VR manager service is present, it supplies the write permission, sleep
        // sensor type, logging, distortion, reticle mode, FPS and performance settings below. When
        // it is absent, the old BrisatoVRManager is started later and its config arrives through
        // onVRConfigLoaded.
        mBrisatoVROSManger = (IBrisatoVRManager) ctx.getSystemService("nibiruvr");
        if (mBrisatoVROSManger != null) {
            String str = mBrisatoVROSManger.getParameters("can_write_cardboard_params");
            // A missing value means writes are allowed; any string other than "true", compared
            // without regard to case, turns them off, as Boolean.valueOf parses it.
            canWriteCardboardParams = str != null ? Boolean.valueOf(str) : true;

            sensorSleepType = mBrisatoVROSManger.getParameters("sleep_sensor_type");

            mBrisatoVROSManger.reportApplicationInVR(mContext.getPackageName(), true);
            mBrisatoVROSManger.setParameters("ThreadId", String.valueOf(android.os.Process.myTid()));
            mBrisatoVROSManger.setParameters("ProcessId", String.valueOf(android.os.Process.myPid()));
            NVRLog.LOG_LEVEL = mBrisatoVROSManger.getLogLevel();
            NVRUtils.DEBUG = mBrisatoVROSManger.isDebug();
            NVRConfig.DISTORTION = (mBrisatoVROSManger.isEnableDistortion() ? 1 : 0);

            // Integer.valueOf throws NumberFormatException if the service version is not an
            // integer, while getCardboardConfig parses the same string as a float.
            mPlatform.setOSServiceVersion(Integer.valueOf(mBrisatoVROSManger.getServiceVersion()));

            String mode = mBrisatoVROSManger.getParameters(SYSTEM_PARAMETER_KEY_POINT_TEXTURE_MODE);
            if (mode != null) {
                useTexturePoint = TextUtils.equals(mode, "1");
            }
            enableFPS(mBrisatoVROSManger.isEnableFPS());
            mCardboardApi.setDistortionCorrectionEnabled(NVRConfig.DISTORTION == 1 ? true : false);
            NVRConfig config = getCardboardConfig();
             setNVRConfig(config);

            String level = mBrisatoVROSManger.getParameters("nvr.performance.level");
            if (level == null) {
                Log.e("ccc", "can not read performanceLevel parameter from system !!!");
            } else {
                // Integer.valueOf throws here too if the level is not an integer.
                mPlatform.performanceLevel = Integer.valueOf(level);
            }
        }
        String name = BrisatoVR.getSystemPlatform();
        // On the rk3399 platform, asks the OS manager to bind the process to the big cores; any
        // failure is logged and construction continues.
        if (name != null && name.equals("rk3399")) {
            try {
                mBrisatoVROSManger.setParameters("bind_thread_to_bigcore", String.valueOf(android.os.Process.myPid()));
            } catch (Exception e) {
                Log.e("ccc", "setParameters failed ! key is <bind_thread_to_bigcore> : " + e.getLocalizedMessage());
            }
        }

        mPlatform.printPlatformInfo(ctx);
        if (mBrisatoVROSManger == null) {
            mVRManager = new BrisatoVRManager();
            mVRManager.onStart(ctx, BrisatoVRServiceCardboard.this);
        }

        // Default Cardboard UI and GL-state settings; setOptMode then turns off the remaining
        // optional features.
        mCardboardApi.setAlignmentMarkerEnabled(false);
        mCardboardApi.setSettingsButtonEnabled(false);
        mCardboardApi.setRestoreGLStateEnabled(true);

        //默认参数模式
        setOptMode(true);


        // With the Android sensor source and the NVR tracker type, the native tracker is tried,
        // and a failed init falls back to the ORIGIN type with no native tracker. The other
        // external sensor source sets its own tracker type and drops the native tracker.
        // AppCheckHelper.trackerType is static, so this choice also steers later transEye,
        // transHeadInfo and resetHeadTracker calls.
        if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.ANDROID) {
            if (AppCheckHelper.trackerType == TRACKER.NVR) {
                trackerNative = new TrackerNative(ctx, 0);
                boolean initTrackerNativeAPISuc = trackerNative.initAPI();
                if (initTrackerNativeAPISuc) {
                    Log.d("ccc","TrackerNative init succ !");
                } else {

                    trackerNative = null;
                    AppCheckHelper.trackerType = TRACKER.ORIGIN;
                }
            }
        } else if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.DLODLO) {
            trackerNative = null;
            AppCheckHelper.trackerType = TRACKER.DLODLO;
        } else if (nvrSensor.getSensorDataSource() == BrisatoVR.SensorType.ANDROID
                && AppCheckHelper.trackerType != TRACKER.NVR) {
            trackerNative = null;
        }
        // Reads the sample count from the BRISATO_MSAA_SAMPLES meta-data. A missing or unparsable
        // value gives 0, which leaves the surface view's default config chooser in place.
        String msaaMetaData = BrisatoVR.getMetaData(mContext,"BRISATO_MSAA_SAMPLES");
        int MSAA_VALUE = 0;
        try {
            MSAA_VALUE = msaaMetaData == null ? 0 : Integer.parseInt(msaaMetaData);
        } catch (Exception e) {
            Log.e("ccc", "Integer.parseInt(msaaMetaData) failed , " + e.getLocalizedMessage());
        }
        Log.d("ccc", "NVR MSAS SAMPLES VALUE: " + MSAA_VALUE);
        if (MSAA_VALUE > 0) {
            final int values = MSAA_VALUE;
            view.setEGLConfigChooser(new GLSurfaceView.EGLConfigChooser() {
                @Override
                public EGLConfig chooseConfig(EGL10 egl10, EGLDisplay eglDisplay) {
                    // Requests 8-bit red, green and blue, an 8-bit depth buffer, no stencil and
                    // the requested sample count.
                    int[] array = new int[]{EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE,
                            8, EGL10.EGL_SAMPLE_BUFFERS, 1
                            , EGL10.EGL_SAMPLES
                            , values
                            , EGL10.EGL_STENCIL_SIZE
                            , 0
                            , EGL10.EGL_NONE
                    };
                    EGLConfig[] configs = new EGLConfig[1];
                    int[] numConfigs = new int[1];
                    egl10.eglChooseConfig(eglDisplay, array, configs, 1, numConfigs);
                    // If no config matches, index 13 (sample buffers) and index 15 (sample count)
                    // are set to 0 and the choice is retried, so a request for 4 samples becomes
                    // one for none.
                    if (numConfigs[0] <= 0) {
                        // 不支持该采样数时使用无多重采样的配置
                        array[13] = 0;
                        array[15] = 0;
                        egl10.eglChooseConfig(eglDisplay, array, configs, 1, numConfigs);
                    }
                    return configs[0];
                }
            });

        }
    }

    /**
     * Replaces the reticle with an image file and must run on the GL thread, since it deletes and
     * uploads textures. A file that fails to decode leaves the reticle unchanged.
     */
    @Override
    public void updateReticleAnimationPath(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return;
        }
        if (gazeTextureRect == null) {
            gazeTextureRect = new BrisatoTextureRect(1, 1);
        }
        if (gazeTexureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{gazeTexureId}, 0);
        }
        gazeTexureId = NVRUtils.initTexture(bitmap, true);
        useTexturePoint = true;

    }

    int reticleStyle = 0;

    /**
     * Style 0 returns to the point reticle; other styles only record the number and keep the
     * current mode.
     */
    @Override
    public void changeReticleStyle(int style) {
        this.reticleStyle = style;
        if (style == 0) {
            useTexturePoint = false;
        }
    }

    @Override
    public int getReticleStyle() {
        return reticleStyle;
    }

    /**
     * Adopts a texture id supplied by the caller and switches to texture mode, creating the quad
     * if it does not exist yet.
     */
    @Override
    public void updateReticleImageTexture(int styleTextureId) {
        if (gazeTextureRect == null) {
            gazeTextureRect = new BrisatoTextureRect(1, 1);
        }
        this.gazeTexureId = styleTextureId;
        useTexturePoint = true;
    }

    @Override
    public void setIpd(float ipd) {

    }

    @Override
    public void setNVREyeInfoListener(NVREyeInfoListener listener) {

    }

    @Override
    public void setEnableBlackBoarder(boolean enable) {

    }

    @Override
    public float getRenderFovScale() {
        return 1;
    }

    @Override
    public void setEnableSysUIChecker(boolean b1) {

    }

    @Override
    public float getIPD() {
        return 0.064f;
    }

    @Override
    public void setCPUPerformanceLevel(int level) {

    }

    @Override
    public void setGPUPerformanceLevel(int level) {

    }

    @Override
    public void setRenderMode(int mode) {

    }

    @Override
    public int getRenderMode() {
        return 0;
    }

    @Override
    public void requestRender() {

    }

    @Override
    public void setNVRParamI(int k, int v) {

    }

    @Override
    public int setNVRParamStr(int k, String[] v) {
        return -1;
    }

    @Override
    public void setNVRParamFloatArray(int key, float[] values) {

    }

    @Override
    public int setNVRParamIntArray(int k, int[] v) {
        return 0;
    }

    @Override
    public int setNVRParamI_RTN(int k, int v) {
        return 0;
    }

    @Override
    public int getNVRParamIA(int k, int[] v, int[] v2) {
        return 0;
    }

    @Override
    public int getNVRParamFA(int k, float[] v, float[] v2) {
        return 0;
    }

    @Override
    public int getNVRParamI(int value) {
        return 0;
    }

    @Override
    public String getNVRParamString(int key) {
        return null;
    }

    @Override
    public void UpdateFBOHeadView(float[] values) {
    }

    @Override
    public void UpdateFBOHeadView2(long queueIdx, long capFrame, float[] values) {
    }

    @Override
    public float[] getNativeFBOHeadView() {
        return null;
    }

    @Override
    public float[] getNativeFBOHeadView(int tid, float pre_time) {
        return null;
    }

    @Override
    public float[] getNativeFBOHeadView(float pre_time) {
        return null;
    }

    @Override
    public float[] getNativeFBOQuaternion(int tid, float pre_time) {
        return new float[4];
    }

    @Override
    public void UpdateFBOQuaternion(float[] values) {
    }

    @Override
    public void setTrackPositionScale(float num) {

    }

    @Override
    public float getTrackPositionScale() {
        return 1.0f;
    }

    @Override
    public void setLowPowerMode(boolean b1) {
    }

    @Override
    public void setSyncFrameCoordListener(NVRSyncFrameCoordListener listener1) {

    }


    @Override
    public void setQCOMFoveationLevel(int level) {

    }

    @Override
    public boolean isSupportMultiView() {
        return false;
    }

    @Override
    public boolean isSupportMultiView2() {
        return false;
    }

    @Override
    public void setEnableMultiView(boolean b) {

    }

    @Override
    public boolean isEnableMultiView() {
        return false;
    }

    @Override
    public boolean isSyncFrameSupported() {
        return false;
    }

    @Override
    public int getRealEngineType() {
        return 0;
    }

    @Override
    public boolean isInteractionSDKEnabled() {
        return false;
    }


    @Override
    public void update3rdPoseData(float[] pose) {
    }

    @Override
    public float dispathHeadPoseData(float[] pose) {
        return 0;
    }


    @Override
    public void registerHeadPoseListener(NVRHeadRotationListener l, int mode) {

    }

    @Override
    public void unregisterHeadPoseListener(NVRHeadRotationListener l) {

    }

    @Override
    public void startAsyncHeadPoseCallback() {

    }

    @Override
    public void stopAsyncHeadPoseCallback() {

    }

    @Override
    public void setHeadPoseCallbackPredictTime(float t) {

    }

    @Override
    public long getServicePtr() {
        return mNativeService;
    }

    @Override
    public float[] getFPS() {
        return fps;
    }

    @Override
    public int getTrackerZRotation() {
        return 0;
    }


    @Override
    public boolean isEnablePredictionPose() {
        return false;
    }

    @Override
    public void doConvertYUV420SPToARGB8888(byte[] yuvs, int[] rgbs, int w, int h, boolean isJPG) {
        if (brisatoVRServiceGL == null || mNativeService == 0) {
            Log.e("ccc","doConvertYUV420SPToARGB8888 failed, because mNativeService is 0 !!!");
            return;
        }
        brisatoVRServiceGL.doConvertYUV420SPToARGB8888(yuvs,rgbs,w,h,isJPG);
    }

    @Override
    public void setCheckDeviceStatus(boolean b1, float f1, float f2) {
        BrisatoVR.logError("Api setCheckDeviceStatus is not support in cardboard sdk !");
    }

    @Override
    public void setDeviceStatusListener(NVRDeviceStatusListener l) {
        BrisatoVR.logError("Api setDeviceStatusListener is not support in cardboard sdk !");
    }

    /**
     * Needs an SDK version of at least 0xea and getIntValue(73) equal to 1; getIntValue as written
     * in this class returns -1 for 73.
     */
    @Override
    public boolean isSupportOverlayUI() {
        boolean state = BrisatoVRApi.NVR_SDK_VERSION >= 0xea && getIntValue(73) == 1;
        return state;
    }

    @Override
    public void setOverlayUIPosition(float x, float y) {

    }

    /**
     * Keys 43, 45 and 46 are ignored. Key 63 is forwarded to the native GL helper when it exists,
     * and key 58 turns video capture on for value 1 and off for any other value; other keys have
     * no effect.
     */
    @Override
    public void setIntKeyValue(int key, int value) {
        switch (key) {
            case 43:
            case 45:
            case 46:
                break;
            default: {
                if (brisatoVRServiceGL == null || key != 63) {
                    if(key == 58){
                        isVideoCapturing = value == 1;
                    }
                } else {
                    brisatoVRServiceGL.setIntKeyValue(key, value);
                }
                break;
            }
        }

    }

    @Override
    public void setStringKeyValue(int key, String value) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setStringKeyValue(key, value);
        }
    }

    @Override
    public void setDisplayQuality(int quality) {
    }

    @Override
    public int getNVRTest() {
        return 0;
    }

    /**
     * Fixed answers: 43 gives 1, and 44 and 46 give 0. Type 50 gives the left eye's first
     * perspective Z value in thousandths, truncated, so 0.0425 gives 42; any other type gives -1.
     */
    @Override
    public int getIntValue(int type) {
        if (type == 46) {
            return 0;
        }
        if (type == 44) {
            return 0;
        }
        if (type == 43) {
            return 1;
        }
        if (type == 50) {
            return (int) (leftEye.getPerspectiveZ()[0] * 1000);
        }

        return -1;
    }

    @Override
    public String getResultStr() {
        return null;
    }

    @Override
    public boolean isSupportReticleStyle() {
        return true;
    }

    @Override
    public void setGazeSize(int level) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeSize(level);
        }
    }

    @Override
    public void setGazeColor(float r, float g, float b) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeColor(r, g, b);
        }
    }

    /**
     * The scale is sent to the native GL helper as string key 71.
     */
    @Override
    public void setGazeScale(float scale) {
        setStringKeyValue(71, String.valueOf(scale));
    }

    @Override
    public void setGazeDistance(float distance) {
        if (brisatoVRServiceGL != null) {
            brisatoVRServiceGL.setGazeDistance(distance);
        }
    }

    @Override
    public void setIntArrayKeyValue(int key, int[] values) {
        if (brisatoVRServiceGL != null && mNativeService != 0 ) {
            brisatoVRServiceGL.setIntArrayKeyValue(key,values);
        }
    }

    /**
     * Both native version getters need an SDK version above 0xe3 and a live native service;
     * otherwise they return -1.
     */
    @Override
    public int getNativeReleseDate(){
        if( BrisatoVRApi.NVR_SDK_VERSION > 0xe3 && brisatoVRServiceGL != null && mNativeService != 0  ){
            return brisatoVRServiceGL.getReleaseDate();
        }
        return -1;
    }

    @Override
    public int getNativeRevisionVersion(){
        if( BrisatoVRApi.NVR_SDK_VERSION > 0xe3 && brisatoVRServiceGL != null && mNativeService != 0  ){
            return brisatoVRServiceGL.getRevisionVersion();
        }
        return -1;
    }

    @Override
    public void setEnableSyncFrame(boolean enable) {
        if(brisatoVRServiceGL != null && mNativeService != 0){
            brisatoVRServiceGL.setEnableSyncFrame(enable);
        }
    }

    @Override
    public boolean isSyncFrameEnabled() {
        if(brisatoVRServiceGL != null && mNativeService != 0){
           return  brisatoVRServiceGL.isSyncFrameEnabled();
        }
        return false;
    }

    @Override
    public String getSyncFrameUrl() {
        if(brisatoVRServiceGL != null && mNativeService != 0){
            return brisatoVRServiceGL.getSyncFrameUrl();
        }
        return null;
    }

    @Override
    public boolean isVerifySDKKeyMode() {
        return false;
    }

    @Override
    public int getSDKKeyVerifyStatus() {
        return -1;
    }

    @Override
    public boolean isSupportControllerModel() {
        return false;
    }

    @Override
    public ControllerConfig getControllerModelConfig(int handedPosition) {
        return null;
    }

    @Override
    public float[] getHeadInfoFromExtSensor() {
        return mExtSensorHeadView;
    }

    /**
     * Builds an eye view from the external head matrix. It starts from an identity matrix shifted
     * +0.0305 on x for eye 1 or -0.0305 for eye 2, a total separation of 0.061, and multiplies it
     * on the right of the head view. Other eye types get the head view with no offset, and each
     * call returns a new array.
     */
    public float[] getEyeViewByExtSensor(int eye) {
        float[] eyeView = new float[16];
        Matrix.setIdentityM(eyeView, 0);
        if (eye == 1) {
            Matrix.translateM(eyeView, 0, 0.0305f, 0, 0);
        } else if (eye == 2) {
            Matrix.translateM(eyeView, 0, -0.0305f, 0, 0);
        }
        Matrix.multiplyMM(eyeView, 0, mExtSensorHeadView, 0, eyeView, 0);
        return eyeView;
    }

    /**
     * Restores the FOV captured by the first changeFov call and does nothing if changeFov never
     * ran. fovCache stays set afterwards, so later changes are still measured from the original
     * angles.
     */
    @Override
    public void resetFov() {
        if (fovCache != null) {
            CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();

            FieldOfView fieldOfView = deviceParams.getLeftEyeMaxFov();
            fieldOfView.setAngles(fovCache[0], fovCache[1], fovCache[2], fovCache[3]);
            if (canWriteCardboardParams) {
                mCardboardApi.updateCardboardDeviceParams(deviceParams);
            }

            setFov(fieldOfView.getLeft(), fieldOfView.getRight(), fieldOfView.getTop(), fieldOfView.getBottom());
        }
    }


    private float[] fovCache = null;

    /**
     * Adds delta to all four left-eye FOV angles, so 40 on each side with delta 5 gives 45 on each
     * side. It pushes them to the device params when allowed, then to both eyes; the first call
     * caches the original angles for resetFov and onPause.
     */
    @Override
    public void changeFov(float delta) {
        CardboardDeviceParams deviceParams = mCardboardApi.getCardboardDeviceParams();

        FieldOfView fieldOfView = deviceParams.getLeftEyeMaxFov();
        if (fovCache == null) {
            fovCache = new float[]{fieldOfView.getLeft(), fieldOfView.getRight(), fieldOfView.getBottom(), fieldOfView.getTop()};
        }
        fieldOfView.setAngles(fieldOfView.getLeft() + delta, fieldOfView.getRight() + delta, fieldOfView.getBottom() + delta, fieldOfView.getTop() + delta);
        if (canWriteCardboardParams) {
            mCardboardApi.updateCardboardDeviceParams(deviceParams);
        }

        setFov(fieldOfView.getLeft(), fieldOfView.getRight(), fieldOfView.getTop(), fieldOfView.getBottom());
    }

    @Override
    public boolean isDFTMode() {
        return false;
    }

    @Override
    public int getEngineType() {
        return -1;
    }

    /**
     * Returns a new zero position until the external sensor reports one, then the sensor's own
     * array.
     */
    @Override
    public float[] getHeadPositionFromExtSensor() {
        if (mExtSensorPosition == null) {
            return new float[]{0, 0, 0};
        }
        return mExtSensorPosition;
    }

    /**
     * The output array must hold at least 16 values; otherwise the result is false.
     */
    @Override
    public boolean getOriginalRotationMatrix(float[] out) {
        if (out != null && out.length >= 16) {
            return headInfo != null ? headInfo.getOriginalHeadView(out) : false;
        }
        return false;
    }

    @Override
    public void setEnableOriginalRotationMatrix(boolean isEnable) {
        if (headInfo != null) {
            headInfo.isEnableOriginRotMatrix = isEnable;
        }
    }

    @Override
    public NVRSensor getNVRSensor() {
        return nvrSensor;
    }

    @Override
    public HeadInfo getHeadInfo() {
        return headInfo;
    }

    /**
     * Uses the activity's UI thread when there is an activity, and otherwise posts to the
     * context's main looper.
     */
    @Override
    public void runOnUiThread(Runnable runnable) {
        if (mActivity != null) {
            mActivity.runOnUiThread(runnable);
        } else {
            Handler mHandler = new Handler(mContext.getMainLooper());
            mHandler.post(runnable);
        }
    }

    @Override
    public void doSaveSensorStatus() {

    }

    @Override
    public float[] getHeadQuaternionFromExtSensor() {
        return null;
    }

    @Override
    public void setDTRFrameFloorLevel(int i1) {
    }

    @Override
    public void bindThreadCpusetGroup(int groupid) {
        if (mBrisatoVROSManger != null) {
            mBrisatoVROSManger.setParameters("bindThreadCpusetGroup", String.valueOf(groupid));
        }
    }

    @Override
    public BrisatoVRView getVRView() {
        return brisatoVRView;
    }

    /**
     * Needs an OS manager with service version 4 or later; otherwise returns -1.
     */
    @Override
    public int getSystemVRMode(int type) {
        if (mBrisatoVROSManger != null &&
                Integer.valueOf(mBrisatoVROSManger.getServiceVersion()) >= 4) {
            return mBrisatoVROSManger.getSystemVRMode(type);
        }
        return -1;
    }

    @Override
    public void checkWifiDisplayState() {

    }

    @Override
    public void setEnableWifiDisplay(boolean enable) {

    }

    @Override
    public void setEnableFPS(boolean isEnable) {
        enableFPS(isEnable);
    }


    @Override
    public boolean isBrisatoOSServiceExist() {
        return mBrisatoVROSManger != null;
    }

    /**
     * A null activity passes; other activities go through the category check in AppCheckHelper.
     */
    private boolean isValidCategory(Activity activity) {
        if (activity == null) {
            return true;
        }
        // Unreal Engine activities are accepted without the category check
        boolean isUnrealActivity = activity.getClass().getName().equals("com.epicgames.ue4.GameActivity");
        if (isUnrealActivity) {
            return true;
        }
        return AppCheckHelper.hasNvrCategory(activity);
    }

    /**
     * Throws IllegalArgumentException when the category check fails; otherwise hands the activity
     * to AppCheckHelper for setup.
     */
    @Override
    public void setActivity(Activity activity) {
        mActivity = activity;
        if (!isValidCategory(mActivity)) {
            throw new IllegalArgumentException("\nNVR CATEGORY CHECK FAILED:  com.brisato.intent.category.NVR is not declared as category in activity tag. Do you forget to register it in AndroidManifest.xml?\n");
        }
        if (mActivity != null) {
            AppCheckHelper.setupActivity(mActivity);
        }
    }

    /**
     * Returns 0.032 when there is no native service.
     */
    @Override
    public float getConfigNear() {
        if (brisatoVRServiceGL != null && mNativeService != 0) {
            return brisatoVRServiceGL.getConfigNear();
        }
        return 0.032f;
    }

    @Override
    public Activity getActivity() {
        return mActivity;
    }

    @Override
    public IBrisatoVRManager getBrisatoVRManager() {
        return mBrisatoVROSManger;
    }

    @Override
    public BrisatoVRManager getOldBrisatoVRManager() {
        return mVRManager;
    }

    @Override
    public void setNVRGLStateListener(NVRGLStateListener listener) {
        mGLStateListener = listener;
    }

    @Override
    public void setColorSpaceType(ColorSpaceType colorSpaceType) {

    }

    @Override
    public ColorSpaceType getColorSpaceType() {
        return ColorSpaceType.GAMMA;
    }

    @Override
    public void enableSingleDisplayDftSensor(boolean mode) {

    }

    @Override
    public boolean isSptLocalRotPos() {
        return false;
    }

    @Override
    public String getLocalRotPosData() {
        return null;
    }

    @Override
    public void enableRenderLayer(boolean mode) {

    }


    @Override
    public boolean isRenderLayerUsing() {
        return false;
    }

    @Override
    public boolean isRenderLayerEnabled() {
        return false;
    }

    @Override
    public int[] getRenderLayerParameters() {
        return null;
    }

    @Override
    public void setTranslucentEnable(boolean enable) {

    }

    @Override
    public void setTranslucentAlpha(float alpha) {

    }

    @Override
    public boolean exportTexture(int w, int h, int x, int y, int textid, String path) {
        return false;
    }

    @Override
    public boolean isRenderPortraitDual() {
        return false;
    }

    @Override
    public boolean isRenderOffAxis() {
        return false;
    }

    @Override
    public boolean isRenderOffAxisRot() {
        return false;
    }

    BrisatoXRComposer mComposer = null;

    /**
     * Synchronized so that concurrent callers share one composer, created on first use.
     */
    @Override
    public synchronized BrisatoXRComposer getComposer() {
        if (mComposer == null) {
            mComposer = new BrisatoXRComposer(this);
        }
        return mComposer;
    }

    @Override
    public void setDrawUnitMode(int unitid, int mode) {

    }

    @Override
    public void setDrawUnitFixFrameRate(int id, int fps) {

    }

    @Override
    public boolean getDrawUnitState(int[] m) {
        return false;
    }

    @Override
    public void requestDrawUnitRender(int unitid) {

    }

    @Override
    public long getPredictionTimeMS(int mode) {
        return 0;
    }

    @Override
    public boolean setEnableDisplayOut(boolean enable) {
        return false;
    }

    @Override
    public void setAllowDtrThreadSleep(boolean allow) {

    }

    @Override
    public boolean setDisplayContentSecure(boolean secure) {
        return false;
    }


}
