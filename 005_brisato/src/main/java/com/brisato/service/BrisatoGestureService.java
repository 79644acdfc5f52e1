package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

/**
 * Camera gesture recognition switch, behind the gesture plugin licence. The SLAM service turns it
 * off before it takes the cameras.
 */
public class BrisatoGestureService extends BrisatoBaseVerifyService {
    private volatile boolean enable;

    BrisatoGestureService(Context context) {
        super(context);
    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void readyToExit() {
        enable = false;
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getGesturePluginId();
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Turning it on needs the verified plugin; turning it off always works.
     */
    public void setEnableGesture(boolean enable) {
        this.enable = enable && available;
    }
}
