package com.brisato.service;

/**
 * How a SLAM start ends, per camera of the dual camera.
 */
public interface IBrisatoSLAMListener {
    void onStartSuccess(BrisatoCamera2Device.CAMERA_ID cameraId);

    void onFailedLibError(BrisatoCamera2Device.CAMERA_ID cameraId);

    void onFailedCameraBusy(BrisatoCamera2Device.CAMERA_ID cameraId);
}
