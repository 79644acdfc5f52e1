package com.brisato.lib.vr.engine;

import com.brisato.lib.vr.NVREye;
import com.brisato.vrconfig.NVRConfig;

/**
 * Draws the eye textures onto the screen through the lens distortion mesh. All calls need the GL
 * context current.
 */
interface Distorter {
    /**
     * Binds the screen and the distortion program for a new frame.
     */
    void beginDraw();

    /**
     * Sets the viewport and mesh of the given eye.
     */
    void bindEye(NVREye eye);

    /**
     * Draws the bound eye's mesh with the given texture.
     */
    void drawMesh(RenderTexture texture);

    /**
     * Rebuilds the meshes from the config.
     */
    void setConfig(NVRConfig config);

    void setPointZ(float z);
}
