package com.brisato.service;

import java.util.HashMap;
import java.util.Map;

/**
 * A job for another Brisato app, run by BrisatoOSService.startBrisatoTask: the action (101 video,
 * 102 open file, 103 image, 104 settings, 105 browser, 106 device driver, 1001 file selection),
 * its parameters, and how it is started (the OS service sets that while building the intent).
 */
public class BrisatoTask {
    public enum START_METHOD {
        ACTIVITY, BROADCAST, ACTIVITY_RESULT
    }

    int mAction;
    private final Map<String, String> mParameters = new HashMap<String, String>();
    private START_METHOD mStartMethod = START_METHOD.ACTIVITY;

    public BrisatoTask(int action) {
        mAction = action;
    }

    public int getAction() {
        return mAction;
    }

    /**
     * The task's own map; callers put the parameters into it.
     */
    public Map<String, String> getParameters() {
        return mParameters;
    }

    public START_METHOD getStartMethod() {
        return mStartMethod;
    }

    public void setStartMethod(START_METHOD startMethod) {
        mStartMethod = startMethod;
    }
}
