/*
 * Runs TensorFlow object detection on camera preview frames or on one bitmap, through a single
 * process-wide instance. init stores the application context and registers for plugin
 * verification. It also starts an asset copy task whose listener fills the label list and model
 * bytes. start checks that the object recognition plugin id is declared and supported, starts a
 * handler thread and registers for the camera-opened event, then opens the camera only if it
 * reports idle. Each frame or bitmap is scaled into a 300x300 bitmap on the calling thread, and
 * the detector then runs on the handler thread. Hits at or above 0.6 confidence are mapped back to
 * frame coordinates and passed to the callback, while the isStoped, moving, isProcessingFrame and
 * computingDetection flags decide which frames are skipped.
 */
package com.brisato.tensorflow.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.util.Size;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;
import com.brisato.lib.vr.listener.NVRDeviceStatusListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.BrisatoCameraDevice;
import com.brisato.service.BrisatoCameraService;
import com.brisato.service.BrisatoOSService;
import com.brisato.service.BrisatoService;
import com.brisato.tensorflow.common.Classifier;
import com.brisato.tensorflow.common.TensorFlowObjectDetectionAPIModel;
import com.brisato.tensorflow.common.env.ImageUtils;
import com.brisato.tensorflow.common.env.Logger;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

/**
 * Only one instance exists, created through SingletonHolder. initVariables resets most fields at
 * each start, while the detector, model bytes, labels, handler thread and listeners are kept until
 * destroy.
 */
public class BrisatoTensorManager {
    public static final String BRISATO_TENSOR_VERSION = "V1.0.0.TS170_20180524_06";

    private static final String TENSORFLOW_UPDATE_AAR_URL = "https://jcenter.bintray.com/org/tensorflow/tensorflow-android/";

    private static final Logger LOGGER = new Logger();
    private static final boolean SAVE_PREVIEW_BITMAP = false;
    /**
     * While true, preview frames are ignored. The movement listener installed on verification
     * success sets and clears it, and initVariables resets it to false.
     */
    private boolean stopRecognizateWhenMoving = false;
    /**
     * These three are read only when verification succeeds, and are then passed to the VR service.
     * initVariables resets the enabled flag to false on each start, so a setCheckDeviceStatus call
     * made before start is lost.
     */
    private boolean enabledCheckDevice = false;
    private float checkYawRange = 2;
    private float checkPitchRange = 2;


    /**
     * Detections below this confidence are dropped before the callback is called.
     */
    private static final float MINIMUM_CONFIDENCE_TF_OD_API = 0.6f;
    /**
     * Side length of the square bitmap the detector receives; createDetector copies it into
     * cropSize.
     */
    private static final int TF_OD_API_INPUT_SIZE = 300;
    /**
     * Only a request: getOptimalSize picks the actual camera size, and onPreviewFrame reads the
     * real size back from the camera parameters.
     */
    private static final Size DESIRED_PREVIEW_SIZE = new Size(640, 480);
    private static final String TF_OD_API_MODEL_FILE =
            "file:///android_asset/ssd_mobilenet_v1_android_export.pb";
    private static final String TF_OD_API_LABELS_FILE = "file:///android_asset/coco_labels_list.txt";
    /**
     * Set by setTFFileName. While null, getModelFilePath and getLabelFilePath return the default
     * asset paths above.
     */
    private String tfOdApiModelFile = null;
    private String tfOdApiLabelsFile = null;

    private Context mContext;
    private Handler handler;
    private HandlerThread handlerThread;

    private BrisatoCameraService cameraService;
    private BrisatoCameraDevice cameraDevice;
    private Classifier detector;


    /**
     * True from the moment a frame is accepted until postInferenceCallback runs, and frames
     * arriving in between are dropped.
     */
    private boolean isProcessingFrame = false;
    /**
     * Only slot 0 is used; it holds the latest NV21 preview frame, which getLuminance returns.
     */
    private byte[][] yuvBytes = new byte[3][];
    /**
     * Holds previewWidth * previewHeight ARGB pixels. A null value means buffers for the current
     * size do not exist yet, so the next frame or bitmap calls createDetector.
     */
    private int[] rgbBytes = null;
    private byte[] lastPreviewFrame;
    private int yRowStride;
    protected int previewWidth = 0;
    protected int previewHeight = 0;
    /**
     * Both runnables are rebuilt for each accepted frame and capture that frame's bytes and
     * camera.
     */
    private Runnable postInferenceCallback;
    private Runnable imageConverter;

    private long lastProcessingTimeMs;
    /**
     * frameToCropTransform maps frame coordinates into the 300x300 crop, and cropToFrameTransform
     * is its inverse, used to map detected boxes back to the frame.
     */
    private Matrix frameToCropTransform;
    private Matrix cropToFrameTransform;
    private Bitmap rgbFrameBitmap = null;
    private Bitmap croppedBitmap = null;
    private int cropSize;
    private Canvas canvas;

    /**
     * True while a detection is pending on the handler thread. processImage skips input while it
     * is set, and the background task clears it after calling back.
     */
    private boolean computingDetection = false;
    /**
     * Increases on every processImage call, including skipped frames, and is used only in log
     * messages.
     */
    private long timestamp = 0;

    private NVRVerifyListener mNVRVerifyListener;
    private SurfaceTexture mSurfaceTexture;
    private BrisatoTensorCallback mNbiruTensorCallback;
    private boolean previewSuccess = false;
    private boolean isStoped;
    /**
     * -1 means unknown (the initial value, also set by stop), 1 means verification succeeded and 0
     * means it failed.
     */
    private int verifyStatus = -1;
    private BrisatoAssetCopyTask brisatoAssetCopyTask;
    /**
     * modelData and labelsVec are filled by the asset copy listener. They stay null until it
     * succeeds, and after it fails or after destroy.
     */
    private byte[] modelData;
    Vector<String> labelsVec;

    /**
     * Private, so the only instance is the one built in SingletonHolder.
     */
    private BrisatoTensorManager() {
        Log.d("ccc", "Welcome to use Brisato Recoginize SDK , Version is " + BRISATO_TENSOR_VERSION + " !");
    }

    /**
     * Names are relative to the asset folder and get the asset prefix added. Call this before
     * init, because init splits these paths to name the assets to copy, and createDetector loads
     * the same paths.
     */
    public void setTFFileName(String tfOdApiModelFileName, String tfOdApiLabelsFileName) {
        tfOdApiModelFile = "file:///android_asset/" + tfOdApiModelFileName;
        tfOdApiLabelsFile = "file:///android_asset/" + tfOdApiLabelsFileName;
    }

    public static BrisatoTensorManager getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Both Activity overloads pass only the application context to the main init.
     */
    public void init(final Activity activity) {
        init(activity.getApplicationContext(), null);
    }

    public void init(final Activity activity, final NVRVerifyListener NVRVerifyListener) {
        init(activity.getApplicationContext(), NVRVerifyListener);
    }

    public void init(final Context applicationContext, final NVRVerifyListener NVRVerifyListener) {
        // Logging defaults to warnings and above; enableAllLogPrint can widen it.
        LOGGER.setMinLogLevel(Log.WARN);
        this.mContext = applicationContext;
        this.cameraService = (BrisatoCameraService) BrisatoOSService.getBrisatoService(BrisatoService.TYPE.CAMERA, this.mContext);
        this.mNVRVerifyListener = NVRVerifyListener;
        // The internal listener is registered, not the caller's one: it records verifyStatus and
        // then forwards to mNVRVerifyListener.
        BrisatoPluginManager.getInstance().registerVerifyListener(nvrVerifyListener);

        // Each path is split on the asset prefix and the part after it is kept. For example, the
        // default labels path yields ["", "coco_labels_list.txt"], and index 1 is the asset name.
        brisatoAssetCopyTask = new BrisatoAssetCopyTask(mContext.getAssets(),
                getLabelFilePath().split("file:///android_asset/")[1],
                getModelFilePath().split("file:///android_asset/")[1],
                new BrisatoAssetCopyListener() {
                    @Override
                    public void onSuccess(Vector<String> labels, byte[] data) {
                        LOGGER.w("assets copy success." + (labels == null) + "," + (data == null) + "," + Thread.currentThread().toString());
                        labelsVec = labels;
                        modelData = data;
                    }

                    @Override
                    public void onFailed() {
                        LOGGER.e("--------->load onFailed");
                        labelsVec = null;
                        modelData = null;
                        return;
                    }
                });
        // The results arrive only through the listener, so getModelFileData and getLabelsVector
        // return null until onSuccess has run.
        brisatoAssetCopyTask.execute();
        LOGGER.w("init");
    }

    public byte[] getModelFileData() {
        return this.modelData;
    }


    public Vector<String> getLabelsVector() {
        return labelsVec;
    }


    public void start(SurfaceTexture surfaceTexture, BrisatoTensorCallback brisatoTensorCallback) {
        //default use cameraDevice on Brisato HMD, recommonded !
        BrisatoCameraService brisatoCameraService = (BrisatoCameraService) BrisatoOSService.getBrisatoService(com.brisato.service.BrisatoService.TYPE.CAMERA, mContext);
        int cameraId = brisatoCameraService.getCameraId(BrisatoCameraService.CAMERA_TYPE.HMD);
        start(cameraId, surfaceTexture, brisatoTensorCallback);
    }

    public void start(int cameraId, SurfaceTexture surfaceTexture, BrisatoTensorCallback brisatoTensorCallback) {
        // The callback is assigned after initVariables, because initVariables sets it to null.
        initVariables();
        this.mNbiruTensorCallback = brisatoTensorCallback;
        // A null texture or a failed plugin check reports through the callback and returns before
        // any thread or camera is touched.
        if (surfaceTexture == null) {
            LOGGER.e("start failed, why surfaceTexture is null, please check it !!!");
            if (mNbiruTensorCallback != null)
                mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.SURFACETEXTURE_IS_NULL, "surfaceTexture is null");
            return;
        }

        boolean verifyPassed = checkPluginVerify();
        if (!verifyPassed) return;

        // Any earlier thread is quit without waiting for it, then replaced by a fresh one.
        if (handlerThread != null) handlerThread.quitSafely();
        handlerThread = new HandlerThread("brisato_recog");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        isStoped = false;
        this.mSurfaceTexture = surfaceTexture;
        // Registered before the camera is opened, so the camera-opened event reaches handleEvent,
        // which starts the preview on mSurfaceTexture.
        BrisatoEventManager.getInstance().registerEventListener(brisatoEventListener);
        cameraService.getCameraStatus(cameraId, new NVRCameraStatusListener() {
            @Override
            public void cameraBusy() {
                Log.e("ccc", "\n\nBrisatoTensorflow failed, because camera is busy !!!\n\n");
                if (mNbiruTensorCallback != null)
                    mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.CAMERA_BUSY, "camera busy");
            }

            @Override
            public void cameraIdle() {
                LOGGER.d("openCameraAsync");
                // Opening is asynchronous, and its result arrives as the camera-opened event, not
                // here.
                cameraService.openCameraAsync(cameraId);
            }
        });
        LOGGER.w("start");
    }

    /**
     * Runs the same pipeline as preview frames, but on a single bitmap. initVariables nulls
     * rgbBytes, so createDetector runs on every call and sizes the buffers and transforms to this
     * bitmap.
     */
    public void startRecognitionBitmap(Bitmap bitmap, BrisatoTensorCallback brisatoTensorCallback) {
        initVariables();
        this.mNbiruTensorCallback = brisatoTensorCallback;
        boolean verifyPassed = checkPluginVerify();
        if (!verifyPassed) return;
        // initVariables dropped the handler, and without one processImage posts no detection.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("brisato_recog");
            handlerThread.start();
        }
        handler = new Handler(handlerThread.getLooper());
        isStoped = false;

        if (rgbBytes == null) {
            previewWidth = bitmap.getWidth();
            previewHeight = bitmap.getHeight();
            createDetector();
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 && mNbiruTensorCallback != null) {
            mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.BITMAP_CONFIG_ERROR, "bitmap config must be Bitmap.Config.ARGB_8888 !");
        }
        // With a source bitmap, processImage copies it into rgbFrameBitmap and draws that copy
        // into the crop.
        processImage(bitmap);
        LOGGER.w("startRecognitionBitmap");
    }


    /**
     * Checks the object recognition plugin id twice: first that it is declared, then that it is
     * supported. The first check that fails reports its own error type and returns false.
     */
    private boolean checkPluginVerify() {
        boolean recoginizeDecleared = BrisatoPluginManager.getInstance().isDeclaredPluginId(BrisatoPluginManager.getInstance().getObjectRecognitionPluginId());
        if (!recoginizeDecleared) {
            LOGGER.e("not declare object recoginize plugin id, please check it !!!");
            if (mNbiruTensorCallback != null)
                mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.NOT_DECLARE_OBJECT_RECOGINIZE_PLUGIN_ID, "not declare object recoginize plugin id");
            return false;
        }

        boolean isOrSupported = BrisatoPluginManager.getInstance().isSupportPluginId(BrisatoPluginManager.getInstance().getObjectRecognitionPluginId());
        if (!isOrSupported) {
            LOGGER.e("not support object recoginize plugin id, please check it !!!");
            if (mNbiruTensorCallback != null)
                mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.NOT_SUPPORT_OBJECT_RECOGINIZE_PLUGIN_ID, "not support object recoginize plugin id");
            return false;
        }
        return true;
    }


    public void stop() {
        // Repeated calls do nothing until start or startRecognitionBitmap clears isStoped again.
        if (isStoped) return;
        // isStoped is set before the thread quits, so any detection task still queued returns
        // without calling back.
        isStoped = true;
        verifyStatus = -1;
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                // join waits until the handler thread has finished its remaining work before the
                // camera is closed.
                handlerThread.join();
                handlerThread = null;
                handler = null;
                LOGGER.w("handlerThread quit");
            } catch (final InterruptedException e) {
                LOGGER.e(e, "Exception!");
            }
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }

        // stopPreview is called only when startPreview reported success, and previewSuccess
        // records that.
        if (cameraService != null && previewSuccess) {
            cameraService.stopPreview();
            previewSuccess = false;
        }
        LOGGER.w("stop");
    }

    public boolean isStoped() {
        return isStoped;
    }

    public int getVerifyStatus() {
        return verifyStatus;
    }



    public void enableAllLogPrint(boolean isEnable) {
        int min_level = isEnable ? -1 : Log.WARN;
        LOGGER.setMinLogLevel(min_level);
    }

    public void setStopRecognizate(boolean stop) {
        stopRecognizateWhenMoving = stop;
    }

    public boolean isStopRecognizateWhenMoving() {
        return stopRecognizateWhenMoving;
    }

    /**
     * The values are read only inside onVerifySuccess, so they affect the next successful
     * verification, not one that has already happened.
     */
    public void setCheckDeviceStatus(boolean enabled, float yawRange, float pitchRange) {
        enabledCheckDevice = enabled;
        checkYawRange = yawRange;
        checkPitchRange = pitchRange;
    }

    /**
     * The instance is created when this holder class is first loaded, which happens on the first
     * getInstance call.
     */
    private static class SingletonHolder {
        public static final BrisatoTensorManager instance = new BrisatoTensorManager();
    }

    /**
     * On success it installs a movement listener that pauses frame processing while the device
     * moves, then pushes the stored check settings to the VR service. Both steps are skipped if no
     * VR service is in use.
     */
    NVRVerifyListener nvrVerifyListener = new NVRVerifyListener() {
        @Override
        public void onVerifySuccess() {
            verifyStatus = 1;
            if (mNVRVerifyListener != null)
                mNVRVerifyListener.onVerifySuccess();

            BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
            if (brisatoVRService != null) {
                brisatoVRService.setDeviceStatusListener(new NVRDeviceStatusListener() {
                    @Override
                    public void deviceMoving() {
                        setStopRecognizate(true);
                    }

                    @Override
                    public void deviceStatic() {
                        setStopRecognizate(false);
                    }
                });
                brisatoVRService.setCheckDeviceStatus(enabledCheckDevice, checkYawRange, checkPitchRange);
            } else {
                BrisatoVR.logError("setDeviceStatusListener failed, because getUsingBrisatoVRServiceGL is null !");
            }
        }

        @Override
        public void onVerifyFailed(int status) {
            verifyStatus = 0;
            Log.e("ccc", "BrisatoTensorManager.onVerifyFailed.status=" + status);
            if (mNVRVerifyListener != null)
                mNVRVerifyListener.onVerifyFailed(status);
        }
    };


    /**
     * Subscribes only to the camera-opened event type; the event tag names the camera device to
     * fetch.
     */
    BrisatoEventListener brisatoEventListener = new BrisatoEventListener() {
        @Override
        public String[] receivedEventTypes() {
            return new String[]{"e_co"};
        }

        @Override
        public void handleEvent(BrisatoEvent brisatoEvent) {
            LOGGER.d("handleEvent." + brisatoEvent.toString());
            // camera opened: pick the preview size and start previewing
            if (brisatoEvent.isTargetEvent("e_co")) {
                cameraDevice = cameraService.getCameraDevice(brisatoEvent.getTag());
                Camera.Size previewSize = cameraDevice.getOptimalSize(DESIRED_PREVIEW_SIZE.getWidth(), DESIRED_PREVIEW_SIZE.getHeight());
                cameraDevice.setPreviewSize(previewSize.width, previewSize.height);
                // The result controls whether stop calls stopPreview, and frames are delivered to
                // previewCallback.
                previewSuccess = cameraDevice.startPreview(mSurfaceTexture, previewCallback);
            }

        }
    };

    /**
     * Clears per-session state so the next frame or bitmap rebuilds its buffers through
     * createDetector. The detector, model bytes, labels, handler thread and listeners are left in
     * place.
     */
    private void initVariables() {
        handler = null;
        enabledCheckDevice = false;
        yuvBytes = new byte[3][];
        rgbBytes = null;
        lastPreviewFrame = null;
        postInferenceCallback = null;
        imageConverter = null;
        stopRecognizateWhenMoving = false;
        computingDetection = false;
        isProcessingFrame = false;
        frameToCropTransform = null;
        cropToFrameTransform = null;
        rgbFrameBitmap = null;
        croppedBitmap = null;
        canvas = null;
        mNbiruTensorCallback = null;
    }

    /**
     * Full teardown: stop, clear state, cancel the asset copy, release the surface texture,
     * unregister both listeners and close the detector. init must run again before the manager is
     * reused.
     */
    public void destroy() {
        stop();
        initVariables();
        modelData = null;
        labelsVec = null;
        if (brisatoAssetCopyTask != null && !brisatoAssetCopyTask.isCancelled()) {
            brisatoAssetCopyTask.cancel(true);
        }

        if (mSurfaceTexture != null) {
            try {
                mSurfaceTexture.release();
            } catch (Exception e) {
                LOGGER.e("destroy.SurfaceTexture.release failed ! " + e.getLocalizedMessage());
            }
            mSurfaceTexture = null;
        }
        if (nvrVerifyListener != null)
            BrisatoPluginManager.getInstance().unregisterVerifyListener(nvrVerifyListener);
        if (brisatoEventListener != null)
            BrisatoEventManager.getInstance().unregisterEventListener(brisatoEventListener);
        mNVRVerifyListener = null;
        if (detector != null) {
            detector.close();
            detector = null;
        }
        LOGGER.w("destroy");
    }


    String getLabelFilePath() {
        return tfOdApiLabelsFile != null ? tfOdApiLabelsFile : TF_OD_API_LABELS_FILE;
    }

    String getModelFilePath() {
        return tfOdApiModelFile != null ? tfOdApiModelFile : TF_OD_API_MODEL_FILE;
    }


    /**
     * Allocates rgbBytes for the current preview size, replaces the detector, and builds the
     * full-size bitmap, the crop bitmap and both transforms. When a handler exists, the old
     * detector is closed on that thread, after any detection already queued there. A model load
     * failure is reported through the callback, but the bitmaps and transforms are still built.
     */
    private void createDetector() {
        rgbBytes = new int[previewWidth * previewHeight];
        if (detector != null) {
            final Classifier oldDetector = detector;
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        oldDetector.close();
                    }
                });
            } else {
                oldDetector.close();
            }
        }
        try {
            detector =
                    TensorFlowObjectDetectionAPIModel.create(
                            mContext.getAssets(), getModelFilePath(), getLabelFilePath(), TF_OD_API_INPUT_SIZE);
        } catch (final IOException e) {
            LOGGER.e("Exception initializing classifier!", e);
            if (mNbiruTensorCallback != null)
                mNbiruTensorCallback.onRecognizeFailed(BrisatoTensorCallback.ErrorType.MODEL_LOAD_ERROR, "TensorFlowObjectDetectionAPIModel load error");
        }
        cropSize = TF_OD_API_INPUT_SIZE;

        LOGGER.i("Initializing at size %dx%d, cropSize %dx%d", previewWidth, previewHeight, cropSize, cropSize);
        rgbFrameBitmap = Bitmap.createBitmap(previewWidth, previewHeight, Bitmap.Config.ARGB_8888);
        croppedBitmap = Bitmap.createBitmap(cropSize, cropSize, Bitmap.Config.ARGB_8888);

        frameToCropTransform =
                ImageUtils.getTransformationMatrix(
                        previewWidth, previewHeight,
                        cropSize, cropSize,
                        0, false);

        cropToFrameTransform = new Matrix();
        // The inverse is what lets the background task turn boxes found in crop coordinates back
        // into frame coordinates.
        frameToCropTransform.invert(cropToFrameTransform);
    }


    /**
     * Handles each camera preview frame. It drops the frame while stopped, while the device is
     * moving, or while an earlier frame is still being handled; otherwise it prepares conversion
     * and release for this frame and calls processImage.
     */
    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(final byte[] bytes, final android.hardware.Camera camera) {
            if (BrisatoTensorManager.this.isStoped || BrisatoTensorManager.this.stopRecognizateWhenMoving) {
                LOGGER.w("onPreviewFrame pass, isStopped=" + BrisatoTensorManager.this.isStoped + "," + BrisatoTensorManager.this.stopRecognizateWhenMoving);
                return;
            }

            if (BrisatoTensorManager.this.isProcessingFrame) {
                LOGGER.w("Dropping frame!");
                return;
            }
            try {
                if (bytes == null) {
                    LOGGER.e("why onPreviewFrame bytes is null ???");
                    return;
                }
                // Initialize the storage bitmaps once when the resolution is known.
                if (!BrisatoTensorManager.this.isStoped && rgbBytes == null) {
                    Camera.Size previewSize = camera.getParameters().getPreviewSize();
                    previewHeight = previewSize.height;
                    previewWidth = previewSize.width;
                    BrisatoTensorManager.this.createDetector();
                }
            } catch (final Exception e) {
                LOGGER.e(e, "Exception!");
                return;
            }

            // Set before conversion so any frame arriving in the meantime is dropped;
            // postInferenceCallback clears it.
            isProcessingFrame = true;
            lastPreviewFrame = bytes;
            yuvBytes[0] = bytes;
            // In a YUV420SP frame the Y plane rows are packed, so the row stride equals the
            // preview width.
            yRowStride = previewWidth;

            // Conversion is deferred until getRgbBytes is called, so frames skipped by
            // processImage are never converted. The BrisatoVR service converter is used when
            // available, with ImageUtils as the fallback. Both write into rgbBytes, which must
            // hold previewWidth * previewHeight ints.
            imageConverter =
                    new Runnable() {
                        @Override
                        public void run() {
                            BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
                            if (brisatoVRService != null) {
                                brisatoVRService.doConvertYUV420SPToARGB8888(bytes, rgbBytes, previewWidth, previewHeight, false);
                            } else {
                                ImageUtils.convertYUV420SPToARGB8888(bytes, previewWidth, previewHeight, rgbBytes);
                            }
                        }
                    };

            // Returns the buffer to the camera for reuse and unblocks the next frame.
            // readyForNextImage runs it once the pixels are in rgbFrameBitmap, before inference
            // starts.
            postInferenceCallback =
                    new Runnable() {
                        @Override
                        public void run() {
                            camera.addCallbackBuffer(bytes);
                            isProcessingFrame = false;
                        }
                    };
            processImage();
        }
    };


    protected byte[] getLuminance() {
        return yuvBytes[0];
    }

    protected void readyForNextImage() {
        if (postInferenceCallback != null) {
            postInferenceCallback.run();
        }
    }

    /**
     * If there is no handler, or after stop, the task is not posted and is simply dropped.
     */
    protected synchronized void runInBackground(final Runnable r) {
        if (handler != null && !BrisatoTensorManager.this.isStoped) {
            handler.post(r);
        }
    }

    /**
     * Must follow an accepted preview frame, because it runs that frame's imageConverter; each
     * call converts the frame again.
     */
    protected int[] getRgbBytes() {
        imageConverter.run();
        return rgbBytes;
    }

    protected void processImage() {
        processImage(null);
    }

    /**
     * Runs on the caller's thread up to the crop draw, then hands inference to the handler thread.
     * Only one detection is in flight at a time: while computingDetection is set, the input is
     * released at once and skipped.
     */
    protected void processImage(Bitmap sourceBitmap) {
        ++timestamp;
        final long currTimestamp = timestamp;
        if (computingDetection) {
            readyForNextImage();
            return;
        }
        computingDetection = true;
        LOGGER.d("Preparing image " + currTimestamp + " for detection in bg thread.");
        if (sourceBitmap == null) {
            rgbFrameBitmap.setPixels(getRgbBytes(), 0, previewWidth, 0, 0, previewWidth, previewHeight);
        } else {
            rgbFrameBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // The frame can be released before inference because its pixels are already in
        // rgbFrameBitmap.
        readyForNextImage();

        // The crop canvas is reused across frames, and setBitmap rebinds it to croppedBitmap,
        // which createDetector may have replaced.
        if (canvas == null)
            canvas = new Canvas(croppedBitmap);
        else
            canvas.setBitmap(croppedBitmap);
        canvas.save();
        canvas.drawBitmap(rgbFrameBitmap, frameToCropTransform, null);
        canvas.restore();
        // Inference runs on the "brisato_recog" handler thread. The result callback below is
        // therefore delivered on that thread, not the caller's.
        runInBackground(
                new Runnable() {
                    @Override
                    public void run() {
                        if (isStoped) return;
                        // These fields can be cleared or replaced from another thread by
                        // initVariables, createDetector or destroy, so each is checked again here.
                        if (detector == null || croppedBitmap == null || cropToFrameTransform == null || detector.isClosed()) {
                            return;
                        }
                        LOGGER.d("Running detection on image " + currTimestamp);

                        final long startTime = SystemClock.uptimeMillis();
                        final List<Classifier.Recognition> results = detector.recognizeImage(croppedBitmap);
                        lastProcessingTimeMs = SystemClock.uptimeMillis() - startTime;

                        final float minimumConfidence = MINIMUM_CONFIDENCE_TF_OD_API;
                        final List<Classifier.Recognition> mappedRecognitions = new LinkedList<>();
                        // With a plain scale from 640x480 to 300x300, a crop box from 0,0 to
                        // 150,150 maps back to 0,0 to 320,240 in the frame.
                        for (final Classifier.Recognition result : results) {
                            final RectF location = result.getLocation();
                            // Results without a location are skipped, because they cannot be
                            // mapped back.
                            if (location == null) continue;

                            if (result.getConfidence() >= minimumConfidence) {
                                // Stops mapping if the transform was cleared in the meantime, for
                                // example by a new start, and keeps the results mapped so far.
                                if (cropToFrameTransform == null) break;
                                cropToFrameTransform.mapRect(location);
                                result.setLocation(location);
                                // Attaches the frame size that the mapped box coordinates refer
                                // to.
                                result.setPreviewSize(BrisatoTensorManager.this.previewWidth, previewHeight);
                                mappedRecognitions.add(result);
                            }
                        }

                        // The callback runs even when nothing passed the threshold, and then
                        // receives an empty list.
                        if (mNbiruTensorCallback != null)
                            mNbiruTensorCallback.onRecoginizeSuccess(mappedRecognitions);

                        // Cleared only after the callback, so the next frame can start a new
                        // detection.
                        computingDetection = false;
                    }
                });
    }

    /**
     * Affects only the current detector; a detector later built by createDetector does not inherit
     * this setting.
     */
    public void onSetDebug(boolean debug) {
        if (detector != null)
            detector.enableStatLogging(debug);
    }
}
