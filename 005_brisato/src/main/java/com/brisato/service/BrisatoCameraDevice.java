package com.brisato.service;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import com.brisato.lib.vr.NVRLog;

import java.util.List;

/**
 * One camera opened by BrisatoCameraService. Preview frames come as NV21 through a callback that
 * hands each buffer back with Camera.addCallbackBuffer.
 */
@SuppressWarnings("deprecation")
public class BrisatoCameraDevice {
    private static final int PREVIEW_BUFFER_COUNT = 3;

    private Camera camera;

    BrisatoCameraDevice(Camera camera) {
        this.camera = camera;
    }

    /**
     * The supported preview size nearest to width x height, or null once closed.
     */
    public synchronized Camera.Size getOptimalSize(int width, int height) {
        if (camera == null) {
            return null;
        }
        Camera.Size best = null;
        int bestDiff = Integer.MAX_VALUE;
        List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            int diff = Math.abs(size.width - width) + Math.abs(size.height - height);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }

    public synchronized void setPreviewSize(int width, int height) {
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(width, height);
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
    }

    public synchronized boolean startPreview(SurfaceTexture surfaceTexture, Camera.PreviewCallback callback) {
        if (camera == null) {
            return false;
        }
        try {
            camera.setPreviewTexture(surfaceTexture);
            if (callback != null) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                int bufferSize = size.width * size.height * ImageFormat.getBitsPerPixel(ImageFormat.NV21) / 8;
                for (int i = 0; i < PREVIEW_BUFFER_COUNT; i++) {
                    camera.addCallbackBuffer(new byte[bufferSize]);
                }
                camera.setPreviewCallbackWithBuffer(callback);
            }
            camera.startPreview();
            return true;
        } catch (Exception e) {
            NVRLog.e("startPreview failed, " + e.getLocalizedMessage());
            return false;
        }
    }

    /**
     * Stops the preview and releases the camera; later calls do nothing.
     */
    public synchronized void close() {
        if (camera != null) {
            camera.setPreviewCallbackWithBuffer(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
