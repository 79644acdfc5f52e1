package com.brisato.lib.vr;

/**
 * Marks a renderer that uses the render layers: the view clears the layer frame buffers for it
 * each frame.
 */
public interface RenderLayerRenderer extends NVRStereoRenderer {
}
