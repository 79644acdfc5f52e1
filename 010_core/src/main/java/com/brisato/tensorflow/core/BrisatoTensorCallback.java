/*
 * Callback contract for object recognition, reporting either a list of Classifier.Recognition
 * results or an ErrorType with a message.
 */
package com.brisato.tensorflow.core;

import com.brisato.tensorflow.common.Classifier;

import java.util.List;

public interface BrisatoTensorCallback {

    enum ErrorType{
        CAMERA_BUSY,
        MODEL_LOAD_ERROR,
        NOT_DECLARE_OBJECT_RECOGINIZE_PLUGIN_ID,
        NOT_SUPPORT_OBJECT_RECOGINIZE_PLUGIN_ID,
        SURFACETEXTURE_IS_NULL,
        BITMAP_CONFIG_ERROR,
    }

    void onRecoginizeSuccess(List<Classifier.Recognition> resultData);

    void onRecognizeFailed(ErrorType error,String errorMsg);
}
