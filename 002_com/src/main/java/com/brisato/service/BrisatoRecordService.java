package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;

/**
 * Video capture and screenshot service (TYPE.VIDEO_CAPTURE), behind the record plugin licence.
 */
public abstract class BrisatoRecordService extends BrisatoBaseVerifyService {
    /**
     * Bit rate the "type" overloads pass on, in bits per second.
     */
    int bitRate = 4 * 1024 * 1024;

    public BrisatoRecordService(Context context) {
        super(context);
    }

    public abstract void startCapture(String filePath);

    public abstract void startCapture(String filePath, boolean recordAudio);

    public abstract void startCapture(String filePath, int type);

    public abstract void startCapture(String filePath, int type, boolean recordAudio);

    public abstract void startCapture(String filePath, int width, int height);

    public abstract void startCapture(String filePath, int width, int height, boolean recordAudio);

    public abstract void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int width, int height);

    public abstract void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int width, int height, boolean useSystemCapture);

    public abstract void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int type);

    public abstract void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int type, boolean recordAudio);

    public abstract void stopCapture();

    public abstract void startScreenShot(String filePath);

    public abstract void startScreenShot(String filePath, NVRScreenShotListener screenShotListener);

    public abstract void startScreenShot(String filePath, NVRScreenShotListener screenShotListener, boolean mute);

    public abstract boolean isRecordSupport();
}
