// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.CardboardViewApi (the
// members BrisatoVRServiceCardboard calls).
package com.google.vrtoolkit.cardboard;

import android.opengl.GLSurfaceView;

public interface CardboardViewApi {

    /** Returns the GLSurfaceView renderer that drives the stereo renderer. */
    GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer renderer);

    void setVRModeEnabled(boolean enabled);

    boolean getVRMode();

    void setDistortionCorrectionEnabled(boolean enabled);

    boolean getDistortionCorrectionEnabled();

    void setAlignmentMarkerEnabled(boolean enabled);

    boolean getAlignmentMarkerEnabled();

    void setSettingsButtonEnabled(boolean enabled);

    void setRestoreGLStateEnabled(boolean enabled);

    void setElectronicDisplayStabilizationEnabled(boolean enabled);

    void setGyroBiasEstimationEnabled(boolean enabled);

    void setLowLatencyModeEnabled(boolean enabled);

    void setNeckModelEnabled(boolean enabled);

    void setChromaticAberrationCorrectionEnabled(boolean enabled);

    CardboardDeviceParams getCardboardDeviceParams();

    void updateCardboardDeviceParams(CardboardDeviceParams params);

    void resetHeadTracker();

    void onResume();

    void onPause();

    void onDetachedFromWindow();
}
