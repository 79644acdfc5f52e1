package com.brisato.lib.vr.listener;

/**
 * Listener to post/get remote http state/status .
 */
public interface NVRHttpListener {
    /**
     * Receives the result string on success; onFailed carries a code and message instead.
     */
    void onSuccess(String result);

    void onFailed(int errorCode, String msg);
}
