package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Voice recognition, behind the voice plugin licence (the voice driver app must be installed).
 * Between onResume and onPause, while the plugin is verified, what the voice source reports
 * (the notify methods) goes to the registered listeners.
 */
public class BrisatoVoiceService extends BrisatoBaseVerifyService {

    public interface IBrisatoVoiceListener {
        void onVoiceBegin();

        void onVoiceEnd();

        /**
         * true consumes the result: later listeners do not get it.
         */
        boolean onVoiceFinishResult(String result);

        void onVoiceFinishError(int errorType, String description);

        void onVoiceVolume(int value);

        void onVoiceCancel();
    }

    private final CopyOnWriteArrayList<IBrisatoVoiceListener> listeners = new CopyOnWriteArrayList<IBrisatoVoiceListener>();
    private volatile boolean started;
    private int voicePID;

    BrisatoVoiceService(Context context) {
        super(context);
    }

    @Override
    boolean readyToInit() {
        return true;
    }

    @Override
    void readyToExit() {
        started = false;
    }

    @Override
    public int getVerifyPluginId() {
        return BrisatoPluginManager.getInstance().getVoicePluginId();
    }

    public void registerBrisatoVoiceListener(IBrisatoVoiceListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterBrisatoVoiceListener(IBrisatoVoiceListener listener) {
        listeners.remove(listener);
    }

    /**
     * The product id of the voice model the source listens with.
     */
    public void setVoicePID(int pid) {
        voicePID = pid;
    }

    public void onResume() {
        started = true;
    }

    public void onPause() {
        started = false;
    }

    private boolean delivering() {
        return available && started;
    }

    public void notifyVoiceBegin() {
        if (delivering()) {
            for (IBrisatoVoiceListener listener : listeners) {
                listener.onVoiceBegin();
            }
        }
    }

    public void notifyVoiceFinishResult(String result) {
        if (delivering()) {
            for (IBrisatoVoiceListener listener : listeners) {
                if (listener.onVoiceFinishResult(result)) {
                    return;
                }
            }
        }
    }
}
