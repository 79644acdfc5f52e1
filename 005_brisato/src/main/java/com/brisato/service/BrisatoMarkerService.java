package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * Marker tracking with the headset camera, run by the native VR core, behind the marker plugin
 * licence. Once the plugin is verified, the listener hears whether tracking can start: the HMD
 * camera must be free and the native core (the GL service) running.
 */
public class BrisatoMarkerService extends BrisatoBaseVerifyService {

    public interface IBrisatoMarkerListener {
        void onFailedCameraBusy();

        void onFailedLibError();

        void onStartSuccess();
    }

    private IBrisatoMarkerListener markerListener;

    BrisatoMarkerService(Context context) {
        super(context);
    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void readyToExit() {
        markerListener = null;
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getMarkerPluginId();
    }

    /**
     * A listener set after the plugin was verified hears at once whether tracking starts.
     */
    public void setBrisatoMarkerListener(IBrisatoMarkerListener listener) {
        markerListener = listener;
        if (available && listener != null) {
            start();
        }
    }

    @Override
    void verifyResult(int retValue) {
        super.verifyResult(retValue);
        if (available && markerListener != null) {
            start();
        }
    }

    private void start() {
        BrisatoCameraService cameraService = (BrisatoCameraService) getBrisatoService(TYPE.CAMERA, mContext);
        cameraService.getCameraStatus(cameraService.getCameraId(BrisatoCameraService.CAMERA_TYPE.HMD), new NVRCameraStatusListener() {
            @Override
            public void cameraBusy() {
                IBrisatoMarkerListener listener = markerListener;
                if (listener != null) {
                    listener.onFailedCameraBusy();
                }
            }

            @Override
            public void cameraIdle() {
                IBrisatoMarkerListener listener = markerListener;
                if (listener == null) {
                    return;
                }
                if (BrisatoVR.getUsingBrisatoVRServiceGL() == null) {
                    listener.onFailedLibError();
                } else {
                    listener.onStartSuccess();
                }
            }
        });
    }
}
