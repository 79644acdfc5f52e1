package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Head position from a 6DOF source (SixDofManager passes it on through notifyPositionData).
 * While the 6DOF plugin is verified and the service started, each position goes to the
 * registered listeners, and the source counts as a connected position-only device until
 * resetDeviceInfo.
 */
public class Brisato6DOFService extends BrisatoBaseVerifyService {

    public interface IBrisato6DOFListener {
        /**
         * position is {x, y, z}, a new array per call.
         */
        void onHeadPosition(float[] position);
    }

    /**
     * Mode types: none, the device gives position only, the device gives rotation and position.
     */
    static final int MODE_TYPE_NONE = 0;
    static final int MODE_TYPE_POSITION = 1;
    static final int MODE_TYPE_ROTATION_POSITION = 2;

    private final CopyOnWriteArrayList<IBrisato6DOFListener> listeners = new CopyOnWriteArrayList<IBrisato6DOFListener>();
    private BrisatoVRService brisatoVRService;
    private volatile boolean started;
    private volatile int modeType = MODE_TYPE_NONE;
    private volatile long lastSixDofEventTime;

    Brisato6DOFService(Context context) {
        super(context);
    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void readyToExit() {
        stop();
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getSixDofPluginId();
    }

    public void registerBrisato6DOFListener(IBrisato6DOFListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterBrisato6DOFListener(IBrisato6DOFListener listener) {
        listeners.remove(listener);
    }

    public void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    /**
     * Forgets the device, so the next position starts it afresh.
     */
    public void reset() {
        resetDeviceInfo();
    }

    public void destroy() {
        listeners.clear();
        brisatoVRService = null;
        stopService();
    }

    public boolean isDeviceConnected() {
        return modeType != MODE_TYPE_NONE;
    }

    public boolean isPositionMode() {
        return modeType == MODE_TYPE_POSITION;
    }

    public boolean hasRotationMode() {
        return modeType == MODE_TYPE_ROTATION_POSITION;
    }

    public int getModeType() {
        return modeType;
    }

    public void resetDeviceInfo() {
        modeType = MODE_TYPE_NONE;
    }

    public long getLastSixDofEventTime() {
        return lastSixDofEventTime;
    }

    public void setLastSixDofEventTime(long time) {
        lastSixDofEventTime = time;
    }

    /**
     * Dropped while the plugin is not verified or the service is stopped.
     */
    public void notifyPositionData(float x, float y, float z) {
        if (!available || !started) {
            return;
        }
        lastSixDofEventTime = System.currentTimeMillis();
        if (modeType == MODE_TYPE_NONE) {
            modeType = MODE_TYPE_POSITION;
            // Key 56 carries the mode type to native, as AndroidExtSensor does after a reset.
            BrisatoVRService vrService = brisatoVRService;
            if (vrService != null) {
                vrService.setIntKeyValue(56, modeType);
            }
        }
        for (IBrisato6DOFListener listener : listeners) {
            listener.onHeadPosition(new float[]{x, y, z});
        }
    }
}
