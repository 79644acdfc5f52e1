package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.concurrent.CopyOnWriteArrayList;

import ralvaren.gesture.sdk.GestureEvent2;
import ralvaren.gesture.sdk.HoverEvent;

/**
 * Camera gesture recognition switch, behind the gesture plugin licence. The SLAM service turns it
 * off before it takes the cameras. While it is on, the gesture source's events (notifyGestureEvent)
 * go to the registered listeners.
 */
public class BrisatoGestureService extends BrisatoBaseVerifyService {

    public interface IBrisatoGestureListener {
        /**
         * true consumes the event: later listeners do not get it.
         */
        boolean onGestureEvent(GestureEvent2 gestureEvent);

        boolean onHoverEvent(HoverEvent hoverEvent);
    }

    private volatile boolean enable;
    private final CopyOnWriteArrayList<IBrisatoGestureListener> listeners = new CopyOnWriteArrayList<IBrisatoGestureListener>();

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

    public void registerBrisatoGestureListener(IBrisatoGestureListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterBrisatoGestureListener(IBrisatoGestureListener listener) {
        listeners.remove(listener);
    }

    public void onResume() {
        setEnableGesture(true);
    }

    public void onPause() {
        setEnableGesture(false);
    }

    /**
     * Dropped while recognition is off.
     */
    public void notifyGestureEvent(GestureEvent2 event) {
        if (!enable) {
            return;
        }
        for (IBrisatoGestureListener listener : listeners) {
            if (listener.onGestureEvent(event)) {
                return;
            }
        }
    }
}
