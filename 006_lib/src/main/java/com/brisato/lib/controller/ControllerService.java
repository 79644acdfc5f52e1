package com.brisato.lib.controller;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * The controller SDK as an app uses it: register it, set the listeners for the input it wants,
 * and pass the app's own key and motion events through handleExternalInput so that controllers
 * Android sees directly are handled too.
 */
public interface ControllerService {
    /**
     * Binds the controller driver services; ready or not is reported to the
     * OnControllerSeviceListener.
     */
    public void register() throws ControllerServiceException;

    /**
     * register() for a context (usually the Activity) that replaces the one the service was made
     * with.
     */
    public void register(Context context) throws ControllerServiceException;

    public void unregister();

    public void onPause();

    public void onResume();

    /**
     * Input is handled and delivered only while enabled.
     */
    public void setEnable(boolean enable);

    public void setKeyListener(OnKeyListener listener);

    public void setSimpleStickListener(OnSimpleStickListener listener);

    public void setStickListener(OnStickListener listener);

    public void setAccListener(OnAccListener listener);

    public void setGyroListener(OnGyroListener listener);

    public void setMouseListener(OnMouseListener listener);

    public void setSdkStateListener(OnSdkStateListener listener);

    public void setSpecEventListener(OnSpecEventListener listener);

    public void setStateListener(OnStateListener listener);

    public void setPoseEventListener(OnPoseEventListener listener);

    public void setBodyEventListener(OnBodyEventListener listener);

    public void setVoiceListener(OnVoiceListener listener);

    public void setSkeletonHandListener(OnSkeletonHandListener listener);

    public void setControllerServiceListener(OnControllerSeviceListener listener);

    public StickSimService getStickSimService();

    public DpadService getDpadService();

    public CursorService getCursorService();

    /**
     * Handles the exit key for the Activity the service was made with; null for other contexts.
     */
    public ExitHandler getExitManager();

    /**
     * The LAN exchange as a client: this app relays its input to a host it picks.
     */
    public ExchangeService getExchangeService();

    /**
     * The LAN exchange as a host (only in a driver's service) that clients relay to; null until
     * register().
     */
    public ExchangeHostManager getExchangeHost();

    /**
     * Returns whether the SDK used the event; a used event must not be handled again.
     */
    public boolean handleExternalInput(KeyEvent event);

    public boolean handleExternalInput(MotionEvent event);

    /**
     * Hides the system bars of the Activity when full-screen mode is enabled.
     */
    public void handleFullScreenMode();

    /**
     * 1 controller keys go to the listeners, 2 they are injected as Android keys (d-pad mode),
     * 3 both (VR mode).
     */
    public void setSDKMode(int mode);

    /**
     * Shows the controller guide over the app; without isNeedClick it hides by itself after a
     * while.
     */
    public void showGameGuide(boolean isNeedClick);

    public void setEnableFullScreenMode(boolean enable);

    /**
     * Whether register() checks first that a driver is installed.
     */
    public void setAutoDriverCheck(boolean enable);

    /**
     * Whether the guide shows by itself when the first controller is found.
     */
    public void setAutoGameGuide(boolean enable);

    /**
     * Whether a controller driver service is installed; with showTip a missing driver is
     * reported in a Toast.
     */
    public boolean checkBrisatoInstall(Context context, boolean showTip);

    public boolean hasDeviceConnected();

    public boolean isVRMode();

    public Context getContext();

    public interface OnControllerSeviceListener {
        /**
         * Called once a driver connection was tried: true when a driver is bound.
         */
        public void onControllerServiceReady(boolean status);
    }
}
