package com.brisato.lib.vr.listener;

/**
 * For device authentication.
 */
public interface NVRVerifyListener {
    /**
     * This method will be called in success .
     */
    void onVerifySuccess();

    /**
     * This method will be called in failed.
     * @param code error code
     */
    void onVerifyFailed(int code);
}
