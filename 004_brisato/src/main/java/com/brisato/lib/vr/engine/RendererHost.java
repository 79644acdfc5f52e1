package com.brisato.lib.vr.engine;

import android.app.Activity;

import com.brisato.lib.vr.NVRViewPort;
import com.brisato.lib.vr.Platform;

/**
 * The host a renderer draws for: gives the activity and platform and hears of surface changes,
 * finished frames and render creation.
 */
public interface RendererHost {
    Platform getPlatform();

    Activity getActivity();

    /**
     * @param width  per-eye view width
     * @param height per-eye view height
     */
    void onNvrSurfaceChanged(int width, int height);

    void onNvrFinishFrame(NVRViewPort viewport);

    void onRenderCreate();

    /**
     * Env state handed to native, as the GL service's getEnv (1 = environment check passed). The
     * check itself is package-private to com.brisato.lib.vr, so from the engine this always reports
     * 0, not passed.
     */
    static int getEnvState() {
        return 0;
    }
}
