package com.brisato.service;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import com.brisato.lib.vr.NVRLog;

import java.util.ArrayList;
import java.util.List;

/**
 * One camera of the dual camera, opened by BrisatoCamera2Service. Its preview can feed a
 * SurfaceTexture and, when asked, an ImageReader whose frames go to
 * StateCallback.onCameraFrameRev.
 */
public class BrisatoCamera2Device {
    public enum CAMERA_ID {
        DUAL_LEFT, DUAL_RIGHT
    }

    public interface StateCallback {
        void onCameraOpened(BrisatoCamera2Device camera);

        /**
         * The camera was taken away (another client opened it).
         */
        void onCameraClosed(BrisatoCamera2Device camera);

        void onCameraError(BrisatoCamera2Device camera, int error);

        void onCameraFrameRev(BrisatoCamera2Device camera, ImageReader reader);
    }

    private static final int MAX_IMAGES = 2;

    private final CAMERA_ID cameraId;
    private final StateCallback callback;
    private final Handler handler;
    private CameraDevice cameraDevice;
    private CameraCaptureSession session;
    private ImageReader imageReader;
    private Surface previewSurface;

    BrisatoCamera2Device(CAMERA_ID cameraId, StateCallback callback, Handler handler) {
        this.cameraId = cameraId;
        this.callback = callback;
        this.handler = handler;
    }

    public CAMERA_ID getCameraId() {
        return cameraId;
    }

    /**
     * The CameraDevice callback that opens this device.
     */
    CameraDevice.StateCallback deviceCallback() {
        return new CameraDevice.StateCallback() {
            @Override
            public void onOpened(CameraDevice camera) {
                synchronized (BrisatoCamera2Device.this) {
                    cameraDevice = camera;
                }
                callback.onCameraOpened(BrisatoCamera2Device.this);
            }

            @Override
            public void onDisconnected(CameraDevice camera) {
                camera.close();
                close();
                callback.onCameraClosed(BrisatoCamera2Device.this);
            }

            @Override
            public void onError(CameraDevice camera, int error) {
                camera.close();
                close();
                callback.onCameraError(BrisatoCamera2Device.this, error);
            }
        };
    }

    /**
     * Starts a repeating preview of width x height into surfaceTexture (may be null) and, with
     * frameCallback, into an ImageReader of the given format. False when the camera is not open
     * or has no target.
     */
    public synchronized boolean startPreview(SurfaceTexture surfaceTexture, int width, int height, int format, boolean frameCallback) {
        if (cameraDevice == null) {
            return false;
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
        final List<Surface> targets = new ArrayList<Surface>();
        if (surfaceTexture != null) {
            surfaceTexture.setDefaultBufferSize(width, height);
            previewSurface = new Surface(surfaceTexture);
            targets.add(previewSurface);
        }
        if (frameCallback) {
            imageReader = ImageReader.newInstance(width, height, format, MAX_IMAGES);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    callback.onCameraFrameRev(BrisatoCamera2Device.this, reader);
                }
            }, handler);
            targets.add(imageReader.getSurface());
        }
        if (targets.isEmpty()) {
            return false;
        }
        try {
            final CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            for (Surface target : targets) {
                builder.addTarget(target);
            }
            cameraDevice.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession captureSession) {
                    synchronized (BrisatoCamera2Device.this) {
                        if (cameraDevice == null) {
                            captureSession.close();
                            return;
                        }
                        session = captureSession;
                        try {
                            session.setRepeatingRequest(builder.build(), null, handler);
                        } catch (CameraAccessException | IllegalStateException e) {
                            NVRLog.e("camera " + cameraId + " preview failed, " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession captureSession) {
                    NVRLog.e("camera " + cameraId + " session configure failed");
                }
            }, handler);
            return true;
        } catch (CameraAccessException | IllegalStateException e) {
            NVRLog.e("camera " + cameraId + " startPreview failed, " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Ends the preview and closes the camera; later calls do nothing.
     */
    public synchronized void close() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }
}
