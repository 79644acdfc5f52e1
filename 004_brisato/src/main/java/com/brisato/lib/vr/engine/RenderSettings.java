/*
 * Read-only view of the renderer state that DistortionRenderer queries: distortion, point and
 * timewarp flags, plus the active config.
 */
package com.brisato.lib.vr.engine;

import com.brisato.vrconfig.NVRConfig;

// implemented the render settings define
public interface RenderSettings {
    public boolean isEnableDistort();
    public NVRConfig getConfig();
    public boolean isEnablePoint();
    public boolean isUseTimewarp();
}
