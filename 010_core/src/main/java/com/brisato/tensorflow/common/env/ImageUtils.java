package com.brisato.tensorflow.common.env;

import android.graphics.Matrix;

/**
 * Image helpers for the detector: the frame-to-crop transform and the Java NV21 to ARGB converter.
 */
public final class ImageUtils {
    private static final int MAX_CHANNEL_VALUE = 262143;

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
     * pixels, written into output (width * height ints).
     */
    public static void convertYUV420SPToARGB8888(byte[] input, int width, int height, int[] output) {
        int frameSize = width * height;
        for (int j = 0, yp = 0; j < height; j++) {
            int uvp = frameSize + (j >> 1) * width;
            int u = 0;
            int v = 0;
            for (int i = 0; i < width; i++, yp++) {
                if ((i & 1) == 0) {
                    v = (0xff & input[uvp++]) - 128;
                    u = (0xff & input[uvp++]) - 128;
                }
                output[yp] = yuv2rgb(0xff & input[yp], u, v);
            }
        }
    }

    private static int yuv2rgb(int y, int u, int v) {
        y = Math.max(y - 16, 0);
        int y1192 = 1192 * y;
        int r = clamp(y1192 + 1634 * v);
        int g = clamp(y1192 - 833 * v - 400 * u);
        int b = clamp(y1192 + 2066 * u);
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    private static int clamp(int value) {
        return Math.min(Math.max(value, 0), MAX_CHANNEL_VALUE);
    }
}
