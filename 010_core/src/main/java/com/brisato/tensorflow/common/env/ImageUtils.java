package com.brisato.tensorflow.common.env;

import android.graphics.Matrix;

import com.brisato.lib.vr.BrisatoVR;

/**
 * Image helpers for the detector: the frame-to-crop transform and the NV21 to ARGB converter.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /**
     * Maps a src-sized frame onto a dst-sized one, rotated about its centre by applyRotation
     * degrees (a multiple of 90). With maintainAspectRatio the larger scale is used on both axes,
     * so the frame fills dst and its overflow is cropped; otherwise each axis is stretched.
     */
    public static Matrix getTransformationMatrix(int srcWidth, int srcHeight, int dstWidth, int dstHeight,
                                                 int applyRotation, boolean maintainAspectRatio) {
        Matrix matrix = new Matrix();
        if (applyRotation != 0) {
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }
        boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        int inWidth = transpose ? srcHeight : srcWidth;
        int inHeight = transpose ? srcWidth : srcHeight;
        if (inWidth != dstWidth || inHeight != dstHeight) {
            float scaleX = dstWidth / (float) inWidth;
            float scaleY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                float scale = Math.max(scaleX, scaleY);
                matrix.postScale(scale, scale);
            } else {
                matrix.postScale(scaleX, scaleY);
            }
        }
        if (applyRotation != 0) {
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }

    /**
     * NV21 (a width x height Y plane, then interleaved V/U at half resolution) to opaque ARGB
     * pixels, written into output (width * height ints): the SDK's own Java converter.
     */
    public static void convertYUV420SPToARGB8888(byte[] input, int width, int height, int[] output) {
        BrisatoVR.convertYUV420SPToARGB8888(input, width, height, output);
    }
}
