/*
 * Runs the phone-side SLAM tracker by opening two cameras through the Camera2 service and feeding
 * their frames to the native BrisatoSLAMInterface. readyToInit loads camera ids and preview size
 * from a config file, start opens the cameras, and the onCameraOpened callback starts preview,
 * initialises SLAM, registers motion sensors when tracking type is 101 and resumes tracking. Each
 * camera frame is converted to NV21 and pushed with a left or right index while the service is not
 * paused. The slamInitSucc flag shared by the callbacks and the public methods decides whether
 * queries reach the native side or return fallback values; stop pauses, closes the cameras and
 * clears it.
 */
package com.brisato.service;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.sensor.BrisatoSLAMInterface;
import com.brisato.lib.vr.tracker.SensorDataManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * @className: com.brisato.service.BrisatoSLAMProService
 * @function: 手机端slam的实现
 **/
public class BrisatoSLAMProService extends BrisatoSLAMService {

    /**
     * Gates nearly every BrisatoSLAMInterface call. It is set only in onCameraOpened and cleared by
     * stop, camera close and camera error.
     */
    private boolean slamInitSucc;

    /**
     * Sent as the fourth init argument when the cameras open, so a mode set before start takes
     * effect at init.
     */
    private SLAM_MODE mSLAMode = SLAM_MODE.SIX_DOF;

    /**
     * Set by start and stop and read in the frame callback, where true makes incoming frames be
     * ignored.
     */
    private boolean paused;

    private IBrisatoSLAMListener brisatoSLAMListener;
    /**
     * Held from initSlamApi until stop, which stops the camera service and drops this reference.
     */
    BrisatoCamera2Service cameraService;
    /**
     * Read from the config file on the first loadCameraConfig and reused on later calls.
     */
    HashMap<String, String> cameraConfigMap = null;
    /**
     * Defaults used until loadCameraConfig replaces them from the config map.
     */
    String leftCameraId = "2";
    String rightCameraId = "1";

    /**
     * Preview size used both for camera preview and as the first two SLAM init arguments.
     */
    int previewWidth = 640;
    int previewHeight = 480;

    public BrisatoSLAMProService(Context context) {
        super(context);
    }

    @Override
    public void setBrisatoSLAMListener(IBrisatoSLAMListener listener) {
        this.brisatoSLAMListener = listener;
    }

    @Override
    void verifyResult(int retValue) {
        super.verifyResult(retValue);
        if (available) {
            serviceConnected = true;
            // Marks the service connected but leaves onServiceReady at 0; notifyServiceStatus
            // later sets it from the init result.
            onServiceReady = 0;
            if (mServiceErrorListener != null) {
                for (int i = 0; i < mServiceErrorListener.size(); i++) {
                    mServiceErrorListener.get(i).onServiceReady(TYPE.SLAM, true);
                }
            }
        }
    }

    private void loadCameraConfig() {
        if (cameraConfigMap == null) {
            cameraConfigMap = BrisatoVR.readConfigData("system/etc/BrisatoCameraConfig.txt");
        }
        // Each key falls back to its default on its own, so a file with only a width still gets
        // ids "2" and "1" and height 480.
        leftCameraId = cameraConfigMap.containsKey("slam_left_camera_id") ? cameraConfigMap.get("slam_left_camera_id") : "2";
        rightCameraId = cameraConfigMap.containsKey("slam_right_camera_id") ? cameraConfigMap.get("slam_right_camera_id") : "1";
        // Integer.valueOf throws NumberFormatException if the configured value is not a decimal
        // integer.
        previewWidth = cameraConfigMap.containsKey("slam_dual_camera_preview_width") ? Integer.valueOf(cameraConfigMap.get("slam_dual_camera_preview_width")) : 640;
        previewHeight = cameraConfigMap.containsKey("slam_dual_camera_preview_height") ? Integer.valueOf(cameraConfigMap.get("slam_dual_camera_preview_height")) : 480;
        // The warning depends only on the left camera id key; a missing right id or size key is
        // filled in without a log.
        if (!cameraConfigMap.containsKey("slam_left_camera_id")) {
            BrisatoVR.logError("Please check the slam dual camera's config in BrisatoCameraConfig.txt !!!");
        }
    }

    @Override
    boolean readyToInit() {
        // Config is loaded before init can proceed, and init is never refused here.
        loadCameraConfig();
        return true;
    }

    @Override
    void readyToExit() {
        stop();
    }


    /*********************************************************************************************
     * * 功  能：启动NibiruSLAM算法
     * ********************************************************************************************/
    @Override
    public void start() {
        // If gesture recognition is enabled, it is turned off and the calling thread sleeps 120 ms
        // before the cameras are opened.
        BrisatoGestureService  gestureService = (BrisatoGestureService) BrisatoService.getBrisatoService(TYPE.GESTURE, getContext());
        if (gestureService.isEnable()) {
            gestureService.setEnableGesture(false);
            try {
                Thread.sleep(120);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        paused = false;
        initSlamApi();
    }

    /*********************************************************************************************
     * * 功  能：停止NibiruSLAM算法
     * ********************************************************************************************/
    @Override
    public void stop() {
        // paused is raised first so frames that arrive while the camera is being stopped are
        // dropped.
        paused = true;
        if (cameraService != null) {
            cameraService.stopService();
            cameraService = null;
        }
        // The native pause is sent only when init had succeeded, and the flag is cleared
        // afterwards in any case.
        if (slamInitSucc) {
            BrisatoSLAMInterface.pause();
        }
        slamInitSucc = false;
        Log.d("ccc", "stopBrisatoSLAM");
    }

    @Override
    public void reset() {
        if (slamInitSucc) {
            // Does nothing before a successful init.
            BrisatoSLAMInterface.setSlamParameter(SLAM_PARAM.CMD_RESET.ordinal(), 1);
        }
    }


    @Override
    public void setSLAMode(SLAM_MODE mode) {
        if (mode != mSLAMode) {
            mSLAMode = mode;
            // Unlike most setters, the mode change is forwarded even when SLAM is not initialised;
            // the field alone keeps it for the next init.
            BrisatoSLAMInterface.setSlamParameter(SLAM_PARAM.CMD_CHANGE_MODE.ordinal(), mode.ordinal());
        }
    }

    @Override
    public SLAM_MODE getSLAMode() {
        return mSLAMode;
    }

    /*********************************************************************************************
     * * 功  能：获取投影矩阵
     * ********************************************************************************************/
    @Override
    public float[] getProjection() {
        // Returns null until init has succeeded, and whenever getCachedProjection() returns null.
        if (slamInitSucc && BrisatoSLAMInterface.getCachedProjection() != null) {
            return BrisatoSLAMInterface.getCachedProjection();
        }
        return null;
    }

    @Override
    public float[] getProjection(int offset) {
        if (slamInitSucc) {
            // Returns null before init, otherwise whatever the native side gives for this offset.
            return BrisatoSLAMInterface.getEyeProjection(offset);
        }
        return null;
    }

    /*********************************************************************************************
     * * 功  能：判断SLAM是否正在跑
     * ********************************************************************************************/
    @Override
    public boolean isRunning() {
        // True only when init succeeded and the native running state is RESUME; every other state,
        // including NONE, gives false.
        if (slamInitSucc) {
            SLAM_RUN_STATE state = getRunningState();
            if (state == SLAM_RUN_STATE.RESUME) {
                return true;
            }
        }
        return false;
    }

    @Override
    public SLAM_RUN_STATE getRunningState() {
        // Not gated by slamInitSucc; any value outside the enum's index range, such as -1, maps to
        // NONE instead of throwing.
        int ret = BrisatoSLAMInterface.getSlamParameter(SLAM_PARAM.STATE_RUNNING.ordinal());
        if (ret < 0 || ret >= SLAM_RUN_STATE.values().length) {
            return SLAM_RUN_STATE.NONE;
        }
        return SLAM_RUN_STATE.values()[ret];
    }

    /*********************************************************************************************
     * * 功  能：判断SLAM是否丢失
     * * @return true 丢失
     * ********************************************************************************************/
    @Override
    public boolean hasLoss() {
        if (slamInitSucc) {
            int ret = BrisatoSLAMInterface.getSlamParameter(SLAM_PARAM.STATE_LOSS.ordinal());
            // A native value of exactly 1 means tracking is lost; before init the answer is always
            // false.
            return ret == 1;
        }
        return false;
    }


    /*********************************************************************************************
     * * 功  能：获取SLAM位姿信息
     * ********************************************************************************************/
    @Override
    public void getRotAndPosMatrix(float[] rot, float[] trans, float[] rot_src, float[] trans_src) {
        if (slamInitSucc) {
            // Leaves the caller's arrays untouched when SLAM is not initialised.
            BrisatoSLAMInterface.getRotationAndPosition2(rot, trans, rot_src, trans_src);
        }
    }

    @Override
    public int getParameterInt(int type) {
        if (slamInitSucc) {
            return BrisatoSLAMInterface.getSlamParameter(type);
        }
        // -255 is returned in place of a native value when SLAM is not initialised.
        return -255;
    }

    @Override
    public void setParameterInt(int type, int value) {
        if (slamInitSucc) {
            BrisatoSLAMInterface.setSlamParameter(type, value);
        }
    }

    private void notifyServiceStatus() {
        // Mirrors the init flag into the shared status fields, 1 or 0 for onServiceReady, and
        // passes the same value to each listener.
        serviceConnected = slamInitSucc;
        onServiceReady = slamInitSucc ? 1 : 0;
        if (mServiceErrorListener != null) {
            for (int i = 0; i < mServiceErrorListener.size(); i++) {
                mServiceErrorListener.get(i).onServiceReady(TYPE.SLAM, serviceConnected);
            }
        }
    }

    /*********************************************************************************************
     * * 功  能：初始化SLAM
     * ********************************************************************************************/
    private void initSlamApi() {
        // Only starts the camera open; all SLAM setup happens later in the callbacks below.
        cameraService = (BrisatoCamera2Service) BrisatoService.getBrisatoService(TYPE.CAMERA2, mContext);
        cameraService.openDualCamera2(leftCameraId, rightCameraId, new BrisatoCamera2Device.StateCallback() {
            @Override
            public void onCameraOpened(BrisatoCamera2Device camera) {
                BrisatoVR.logDebug("DualCameraService->onCameraOpened." + camera.getCameraId());
                // Preview requests YUV_420_888 frames at the configured size; onCameraFrameRev
                // converts them before use.
                camera.startPreview(null, previewWidth, previewHeight, ImageFormat.YUV_420_888, true);
                // With defaults the arguments are {640, 480, ImageFormat.NV21,
                // mSLAMode.ordinal()}; NV21 matches the format produced by YUV420toNV21 in the
                // frame callback.
                int mInitArgs[] = new int[4];
                mInitArgs[0] = previewWidth;
                mInitArgs[1] = previewHeight;
                mInitArgs[2] = ImageFormat.NV21;
                mInitArgs[3] = mSLAMode.ordinal();
                slamInitSucc = BrisatoSLAMInterface.initSlamWithIds(getContext(), mInitArgs);
                // The listener learns the result with the id of the camera that opened: success or
                // a library failure.
                if (brisatoSLAMListener != null) {
                    if (slamInitSucc) {
                        brisatoSLAMListener.onStartSuccess(camera.getCameraId());
                    } else {
                        brisatoSLAMListener.onFailedLibError(camera.getCameraId());
                    }
                }

                BrisatoVRService brisatoVRServiceGL = BrisatoVR.getUsingBrisatoVRServiceGL();
                // tracking type 101: register the gyroscope, accelerometer and magnetic sensors
                if (slamInitSucc && brisatoVRServiceGL.getNVRSensor() != null && brisatoVRServiceGL.getNVRSensor().getTrackingType() == 101) {
                    // Uses the sensor data manager when one exists, otherwise asks the sensor to
                    // register its listeners itself.
                    SensorDataManager sensorDataManager = brisatoVRServiceGL.getNVRSensor().getSensorDataManager();
                    if (sensorDataManager != null) {
                        sensorDataManager.registerListener(201);
                        sensorDataManager.registerListener(200);
                        sensorDataManager.registerListener(202);
                    } else {
                        brisatoVRServiceGL.getNVRSensor().autoRegisterAGMListener();
                    }
                }

                if (slamInitSucc) {
                    // Tracking is resumed only after init and sensor registration, and never when
                    // init failed.
                    BrisatoSLAMInterface.resume();
                }
            }

            @Override
            public void onCameraClosed(BrisatoCamera2Device camera) {
                BrisatoVR.logDebug("DualCameraService->onCameraClosed." + camera.getCameraId());
                // Closing a camera invalidates SLAM, so all gated methods fall back to their
                // defaults until the next successful open.
                slamInitSucc = false;
                if (brisatoSLAMListener != null) {
                    brisatoSLAMListener.onFailedCameraBusy(camera.getCameraId());
                }
            }

            @Override
            public void onCameraError(BrisatoCamera2Device camera, int error) {
                // Treated like a close: the flag is cleared and the listener hears
                // onFailedCameraBusy with the camera id.
                slamInitSucc = false;
                BrisatoVR.logDebug("DualCameraService->onCameraError." + camera.getCameraId());
                if (brisatoSLAMListener != null) {
                    brisatoSLAMListener.onFailedCameraBusy(camera.getCameraId());
                }

            }

            @Override
            public void onCameraFrameRev(BrisatoCamera2Device camera, ImageReader reader) {
                // While paused or not initialised no image is acquired at all.
                if (!paused && slamInitSucc) {
                    Image image = reader.acquireLatestImage();
                    if (image != null) {
                        byte[] data = BrisatoVR.YUV420toNV21(image);
                        // The DUAL_LEFT camera feeds index 0; any other camera id feeds index 1.
                        int index = camera.getCameraId() == BrisatoCamera2Device.CAMERA_ID.DUAL_LEFT ? 0 : 1;
                        BrisatoSLAMInterface.pushDualCameraFrame(index, data);
                        // The image is closed after its bytes are copied out so the reader can
                        // deliver the next frame.
                        image.close();
                    }

                }
            }
        });

    }

    /**
     * Compresses one NV21 frame to a JPEG at quality 90 on a new thread; open or write failures
     * are rethrown as RuntimeException on that thread, not to the caller.
     */
    private static void dumpFile(final String fileName, final byte[] data, final int width, final int height) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(fileName);
                } catch (IOException ioe) {
                    throw new RuntimeException("Unable to create output file " + fileName, ioe);
                }
                try {
                    YuvImage image = new YuvImage(data, ImageFormat.NV21, width, height, null);
                    image.compressToJpeg(new Rect(0, 0, width, height), 90, fos);
                    fos.close();
                } catch (IOException ioe) {
                    throw new RuntimeException("failed writing data to file " + fileName, ioe);
                }
            }
        }).start();
    }

    @Override
    public String getParameters(String key) {
        // Returns null before a successful init.
        if (slamInitSucc) {
            return BrisatoSLAMInterface.getParameters(key);
        }
        return null;
    }

    @Override
    public void setParameters(String key, String value) {
        if (slamInitSucc) {
            // Silently ignored before a successful init.
            BrisatoSLAMInterface.setParameters(key, value);
        }
    }

    /**
     * An empty array counts as all zero, and so does -0.0f, because -0.0f != 0.f is false.
     */
    boolean isAllZero(float[] array) {
        for (float f : array) {
            if (f != 0.f) {
                return false;
            }
        }
        return true;
    }


}
