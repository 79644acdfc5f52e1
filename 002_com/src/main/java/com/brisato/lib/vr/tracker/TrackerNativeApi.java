/*
 * Tracker variant that forwards reset, lock and unlock to a single NVRNativeApi shared by all
 * instances through a static field set with setNVRNativeApi. These calls do nothing while that
 * field is null. Its own pose methods return the shared headInfo unchanged and an all-zero
 * rotation matrix.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.engine.NVRNativeApi;

public class TrackerNativeApi extends BaseTracker {

    /**
     * Static, so setting it once affects every instance.
     */
    private static NVRNativeApi nvrNativeApi;

    public TrackerNativeApi(Context context, int headTrackingId,
                            Platform platform) {

        super(context);
        context.getApplicationContext();
    }

    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long timestamp) {
        if (headInfo == null) {
            headInfo = new HeadInfo();
        }

        return headInfo;
    }

    @Override
    public void reset() {
        if (nvrNativeApi != null) {
            nvrNativeApi.resetTracker();
        }
    }

    public static void setNVRNativeApi(NVRNativeApi napi) {
        nvrNativeApi = napi;
    }

    /**
     * Replaces the timed lock in the base class, so locked, lockGeneration and the delayed
     * stopTracker are not used on this path.
     */
    @Override
    public void lockTracker(){
        if (nvrNativeApi != null) {
            nvrNativeApi.lockTracker();
        }
    }

    @Override
    public void unlockTracker() {
        if (nvrNativeApi != null) {
            nvrNativeApi.unlockTracker();
        }
    }


    @Override
    public void stopTracker() {
        super.stopTracker();
    }

    @Override
    public void startTracker() {
        super.startTracker();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public float[] getCurrentRotationMatrix(long timestamp) {
        return new float[16];
    }

}
