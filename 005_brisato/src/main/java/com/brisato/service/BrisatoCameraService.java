package com.brisato.service;

import android.content.Context;
import android.hardware.Camera;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;

import java.util.HashMap;
import java.util.Map;

/**
 * The headset camera through android.hardware.Camera. openCameraAsync opens a camera on a worker
 * thread and announces it with the event "e_co", whose tag names the device for getCameraDevice.
 */
@SuppressWarnings("deprecation")
public class BrisatoCameraService extends BrisatoService {
    public enum CAMERA_TYPE {
        HMD
    }

    private final Map<String, BrisatoCameraDevice> devices = new HashMap<String, BrisatoCameraDevice>();

    BrisatoCameraService(Context context) {
        super(context);
    }

    /**
     * The HMD camera looks out of the headset: the first back-facing camera, else camera 0.
     */
    public int getCameraId(CAMERA_TYPE type) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Tells the listener at once whether the camera can be opened now.
     */
    public void getCameraStatus(int cameraId, NVRCameraStatusListener listener) {
        boolean idle;
        try {
            Camera camera = Camera.open(cameraId);
            idle = camera != null;
            if (camera != null) {
                camera.release();
            }
        } catch (RuntimeException e) {
            idle = false;
        }
        if (listener != null) {
            if (idle) {
                listener.cameraIdle();
            } else {
                listener.cameraBusy();
            }
        }
    }

    public void openCameraAsync(final int cameraId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Camera camera;
                try {
                    camera = Camera.open(cameraId);
                } catch (RuntimeException e) {
                    NVRLog.e("open camera " + cameraId + " failed, " + e.getLocalizedMessage());
                    return;
                }
                if (camera == null) {
                    NVRLog.e("open camera " + cameraId + " failed");
                    return;
                }
                String tag = String.valueOf(cameraId);
                synchronized (devices) {
                    BrisatoCameraDevice old = devices.put(tag, new BrisatoCameraDevice(camera));
                    if (old != null) {
                        old.close();
                    }
                }
                BrisatoEvent event = BrisatoEvent.newInstance("e_co");
                event.setTag(tag);
                BrisatoEventManager.getInstance().dispatchEvent(event);
            }
        }, "brisato_camera_open").start();
    }

    public BrisatoCameraDevice getCameraDevice(String tag) {
        synchronized (devices) {
            return devices.get(tag);
        }
    }

    /**
     * Stops and releases every camera this service opened.
     */
    public void stopPreview() {
        synchronized (devices) {
            for (BrisatoCameraDevice device : devices.values()) {
                device.close();
            }
            devices.clear();
        }
    }

    @Override
    protected void stopService() {
        stopPreview();
        super.stopService();
    }
}
