package com.brisato.lib.vr;

/**
 * The overlay UI of a BrisatoVRView: a flat texture the service shows over the scene. Its state
 * is read from the service; in FBO mode the app draws the overlay into the frame buffer the
 * service hands out (NVRStereoRenderer5.onDrawOverlayUI).
 */
public class OverlayUI {
    private BrisatoVRService service;
    /** -1 while the service's texture is used; setTextureId(0) marks it deleted. */
    private int textureId = -1;

    public OverlayUI(BrisatoVRService service) {
        this.service = service;
    }

    public boolean isEnabled() {
        return service != null && service.getIntValue(BrisatoVRService.NVR_OVERLAY_UI_ENABLED) == 1;
    }

    public boolean isUseFBOMode() {
        return service != null && service.getIntValue(BrisatoVRService.NVR_OVERLAY_UI_FBO_MODE) == 1;
    }

    public int getTextureId() {
        if (textureId < 0 && service != null) {
            return service.getIntValue(BrisatoVRService.NVR_OVERLAY_UI_TEXTURE_ID);
        }
        return textureId;
    }

    public void setTextureId(int textureId) {
        this.textureId = textureId;
    }

    public int getFrameBufferId() {
        return fboParam(0);
    }

    public int getFBOWidth() {
        return fboParam(1);
    }

    public int getFBOHeight() {
        return fboParam(2);
    }

    /** The service fills {frame buffer id, width, height} for the FBO-mode key. */
    private int fboParam(int index) {
        int[] out = new int[3];
        if (service != null) {
            service.getNVRParamIA(BrisatoVRService.NVR_OVERLAY_UI_FBO_MODE, new int[]{0}, out);
        }
        return out[index];
    }
}
