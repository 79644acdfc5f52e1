package com.brisato.lib.vr;

/**
 * Told when the system helper is shown or hidden (broadcast com.brisato.vr.sdk.action.helper).
 */
public interface NVRHelperCallback {
    void onHelperShow();

    void onHelperHide();
}
