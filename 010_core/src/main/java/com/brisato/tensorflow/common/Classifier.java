package com.brisato.tensorflow.common;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.util.List;

/**
 * A detector that finds objects in an image.
 */
public interface Classifier {

    /**
     * One detected object: its label, confidence and box. BrisatoTensorManager maps the box from
     * the model's input crop to the preview and records the preview size it belongs to.
     */
    class Recognition {
        private final String title;
        private final Float confidence;
        private RectF location;
        private int previewWidth;
        private int previewHeight;

        public Recognition(String title, Float confidence, RectF location) {
            this.title = title;
            this.confidence = confidence;
            this.location = location;
        }

        public String getTitle() {
            return title;
        }

        public Float getConfidence() {
            return confidence;
        }

        public RectF getLocation() {
            return location;
        }

        public void setLocation(RectF location) {
            this.location = location;
        }

        public void setPreviewSize(int width, int height) {
            previewWidth = width;
            previewHeight = height;
        }
    }

    List<Recognition> recognizeImage(Bitmap bitmap);

    void enableStatLogging(boolean debug);

    void close();

    boolean isClosed();
}
