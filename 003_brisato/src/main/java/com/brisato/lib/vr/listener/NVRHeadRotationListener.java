package com.brisato.lib.vr.listener;

import com.brisato.lib.vr.tracker.HeadInfo;

/**
 * Brisato Headset's rotation listener.
 */
public interface NVRHeadRotationListener {
     /**
     * call back with each HeadInfo.
     * @param info The rotation info received from Brisato HMD
     */
    void onHeadRotation(HeadInfo info);
}
