package com.brisato.service;

import java.util.HashMap;
import java.util.Map;

/**
 * File selection (action 1001). The result arrives through the activity result: mResult,
 * mResultValue ("Path") and then mCallback.
 */
public class BrisatoSelectionTask extends BrisatoTask {
    public enum SELECTION_RESULT {
        OK, CANCEL
    }

    public interface SelectionCallback {
        void onSelectionResult(BrisatoSelectionTask task);
    }

    public SELECTION_RESULT mResult;
    public final Map<String, String> mResultValue = new HashMap<String, String>();
    public SelectionCallback mCallback;

    public BrisatoSelectionTask(SelectionCallback callback) {
        super(1001);
        mCallback = callback;
    }
}
