package com.brisato.service;

import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import com.brisato.lib.vr.NVRLog;

/**
 * Opens the two cameras of the dual camera through Camera2 (TYPE.CAMERA2). Camera callbacks and
 * frames arrive on one worker thread, which stopService ends.
 */
public class BrisatoCamera2Service extends BrisatoService {
    private HandlerThread cameraThread;
    private BrisatoCamera2Device leftCamera;
    private BrisatoCamera2Device rightCamera;

    BrisatoCamera2Service(Context context) {
        super(context);
    }

    /**
     * Opens leftCameraId as DUAL_LEFT and rightCameraId as DUAL_RIGHT; callback hears each
     * camera on its own. A camera that cannot be opened is reported through onCameraError.
     */
    public synchronized void openDualCamera2(String leftCameraId, String rightCameraId, BrisatoCamera2Device.StateCallback callback) {
        if (cameraThread == null) {
            cameraThread = new HandlerThread("brisato_camera2");
            cameraThread.start();
        }
        Handler handler = new Handler(cameraThread.getLooper());
        if (leftCamera != null) {
            leftCamera.close();
            leftCamera = null;
        }
        if (rightCamera != null) {
            rightCamera.close();
            rightCamera = null;
        }
        leftCamera = openCamera(leftCameraId, BrisatoCamera2Device.CAMERA_ID.DUAL_LEFT, callback, handler);
        rightCamera = openCamera(rightCameraId, BrisatoCamera2Device.CAMERA_ID.DUAL_RIGHT, callback, handler);
    }

    private BrisatoCamera2Device openCamera(String id, BrisatoCamera2Device.CAMERA_ID cameraId,
                                            BrisatoCamera2Device.StateCallback callback, Handler handler) {
        BrisatoCamera2Device device = new BrisatoCamera2Device(cameraId, callback, handler);
        try {
            CameraManager manager = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
            manager.openCamera(id, device.deviceCallback(), handler);
        } catch (Exception e) {
            NVRLog.e("open camera " + id + " failed, " + e.getLocalizedMessage());
            callback.onCameraError(device, -1);
        }
        return device;
    }

    @Override
    protected synchronized void stopService() {
        if (leftCamera != null) {
            leftCamera.close();
            leftCamera = null;
        }
        if (rightCamera != null) {
            rightCamera.close();
            rightCamera = null;
        }
        if (cameraThread != null) {
            cameraThread.quitSafely();
            cameraThread = null;
        }
        super.stopService();
    }
}
