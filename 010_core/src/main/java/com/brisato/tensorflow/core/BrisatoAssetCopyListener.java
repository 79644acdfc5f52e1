package com.brisato.tensorflow.core;

import java.util.Vector;

public interface BrisatoAssetCopyListener {
    /**
     * From BrisatoAssetCopyTask, labelStrings holds one entry per label-file line, possibly none.
     */
    void onSuccess(Vector<String> labelStrings, byte[] modelData);
    void onFailed();
}
