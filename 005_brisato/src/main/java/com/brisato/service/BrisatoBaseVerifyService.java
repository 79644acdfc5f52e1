package com.brisato.service;

import android.content.Context;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A service behind a plugin licence. It becomes available only when the SDK verification has
 * passed and BrisatoPluginManager finds its plugin id (getVerifyPluginId) declared and supported.
 */
public abstract class BrisatoBaseVerifyService extends BrisatoService {

    public interface IServiceErrorListener {
        /**
         * The plugin id is not declared or the signing key is not a pro key store.
         */
        void onKeyStoreException();

        /**
         * The SDK verification reported a failure.
         */
        void onServerVerifyFailed();

        void onServiceReady(TYPE serviceType, boolean isSucceed);
    }

    /**
     * Set only by verifyResult; gates what the service does.
     */
    boolean available;
    boolean serviceConnected;
    int onServiceReady;
    List<IServiceErrorListener> mServiceErrorListener = new ArrayList<IServiceErrorListener>();

    private final NVRVerifyListener verifyListener = new NVRVerifyListener() {
        @Override
        public void onVerifySuccess() {
            verifyResult(0);
        }

        @Override
        public void onVerifyFailed(int code) {
            verifyResult(code);
        }
    };

    public BrisatoBaseVerifyService(Context context) {
        super(context);
    }

    /**
     * Called once by getBrisatoService. When readyToInit agrees, the service waits for the
     * verification result (at once if it is known already).
     */
    final void init() {
        if (readyToInit()) {
            BrisatoPluginManager.getInstance().registerVerifyListener(verifyListener);
        }
    }

    /**
     * Prepares the service before it waits for verification; false leaves it unavailable.
     */
    abstract boolean readyToInit();

    /**
     * Undoes readyToInit; runs from stopService.
     */
    abstract void readyToExit();

    public abstract int getVerifyPluginId();

    void verifyResult(int retValue) {
        BrisatoPluginManager pluginManager = BrisatoPluginManager.getInstance();
        int pluginId = getVerifyPluginId();
        available = false;
        if (!pluginManager.isDeclaredPluginId(pluginId)) {
            NVRLog.e("plugin " + pluginId + " is not declared or the key store is not pro");
            for (IServiceErrorListener listener : new ArrayList<IServiceErrorListener>(mServiceErrorListener)) {
                listener.onKeyStoreException();
            }
        } else if (retValue != 0) {
            NVRLog.e("verify failed " + retValue + ", plugin " + pluginId);
            for (IServiceErrorListener listener : new ArrayList<IServiceErrorListener>(mServiceErrorListener)) {
                listener.onServerVerifyFailed();
            }
        } else {
            available = pluginManager.isSupportPluginId(pluginId);
        }
    }

    /**
     * Replaces the error listener; null removes it.
     */
    public void setServiceErrorListener(IServiceErrorListener listener) {
        mServiceErrorListener.clear();
        if (listener != null) {
            mServiceErrorListener.add(listener);
        }
    }

    @Override
    protected void stopService() {
        BrisatoPluginManager.getInstance().unregisterVerifyListener(verifyListener);
        readyToExit();
        available = false;
        super.stopService();
    }
}
