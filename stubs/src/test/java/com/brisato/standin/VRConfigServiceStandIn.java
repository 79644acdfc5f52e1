// Stand-in for the outside VR config service app (com.brisato.vrconfig.INVRService, bound with the
// action "com.brisato.vr.sdk.service"): serves a headset config and channel, keeps what the SDK
// sets and the registered INVRListener, through which a run sends the service's events.
package com.brisato.standin;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.HashMap;
import java.util.Map;

public class VRConfigServiceStandIn extends INVRService.Stub {
    public NVRConfig config;
    public String channel = "standin";
    public INVRListener listener;
    public final Map<String, Object> set = new HashMap<>();

    @Override public NVRConfig getNVRConfig() { return config; }
    @Override public String getChannel() { return channel; }
    @Override public void registerListener(INVRListener l) { listener = l; }
    @Override public void unregisterListener(INVRListener l) { if (listener == l) listener = null; }
    @Override public void setCPUPerformanceLevel(int level) { set.put("cpu", level); }
    @Override public void setGPUPerformanceLevel(int level) { set.put("gpu", level); }
    @Override public void setPlatform(int platform) { set.put("platform", platform); }
    @Override public void setDTRLevel(int level) { set.put("dtr", level); }
    @Override public void setEnableHelper(String module, boolean en) { set.put("helper." + module, en); }
}
