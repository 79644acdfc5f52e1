// Stand-in for the vendor ROM's VR system service (android.app.IBrisatoVRManager, fetched with
// getSystemService). It keeps what is set in maps and answers from them; a run registers it.
package com.brisato.standin;

import android.app.IBrisatoVRManager;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.InputEvent;
import android.view.Surface;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VRSystemServiceStandIn extends IBrisatoVRManager {
    public final Map<String, String> parameters = new HashMap<>();
    public final Map<String, float[]> floatArrays = new HashMap<>();
    public final Map<String, Integer> ints = new HashMap<>();
    public String serviceVersion = "1";
    public String osVersion = "Unknown";
    public int osVersionCode = 0;
    public String channelCode = "Unknown";
    public float[] config = null;
    public int systemVRMode = 0;
    public boolean nKeyHandled;
    public String lastKilledApp;

    private int get(String key) {
        Integer v = ints.get(key);
        return v == null ? 0 : v;
    }

    @Override public String getServiceVersion() { return serviceVersion; }
    @Override public String getNVROSVersion() { return osVersion; }
    @Override public int getNVROSVersionCode() { return osVersionCode; }
    @Override public void reportApplicationInVR(String packageName, boolean inVR) { parameters.put("inVR." + packageName, String.valueOf(inVR)); }
    @Override public boolean setThreadSchedFifo(String threadName, int i, int j, int k) { return true; }
    @Override public float[] getNVRConfig() { return config; }
    @Override public void setCPULevel(int level) { ints.put("cpu", level); }
    @Override public void setGPULevel(int level) { ints.put("gpu", level); }
    @Override public void setDTRLevel(int level) { ints.put("dtr", level); }
    @Override public void setSystemVRMode(int mode) { systemVRMode = mode; }
    @Override public int getSystemVRMode(int i) { return systemVRMode; }
    @Override public boolean isEnableDistortion() { return get("distortion") != 0; }
    @Override public void setNKeyHandler(boolean handled) { nKeyHandled = handled; }
    @Override public boolean isLowPowerMode() { return get("lowPower") != 0; }
    @Override public String getChannelCode() { return channelCode; }
    @Override public void setParameters(String name, String value) { parameters.put(name, value); }
    @Override public String getParameters(String name) { return parameters.get(name); }
    @Override public int getLogLevel() { return get("logLevel"); }
    @Override public boolean isDebug() { return get("debug") != 0; }
    @Override public boolean isEnableFPS() { return get("fps") != 0; }
    @Override public boolean isEnableDTR(String packageName) { return get("dtr") != 0; }
    @Override public void setPlatformId(int id) { ints.put("platform", id); }
    @Override public float[] getParametersFloatArray(String name) { return floatArrays.get(name); }
    @Override public void setParametersFloatArray(String name, float[] values) { floatArrays.put(name, values); }
    @Override public float[] getNVRConfigFull() { return config; }
    @Override public String getBrisatoConfig(String key) { return parameters.get(key); }
    @Override public void setBrisatoConfig(String value) { parameters.put("config", value); }
    @Override public boolean hasBrisatoConfig(String key) { return parameters.containsKey(key); }
    @Override public void skipAppGuide(String appid) { parameters.put("skipGuide", appid); }
    @Override public int nativeTranscat(int type, int data) { return 0; }
    @Override public int getIntValueByName(int type, String name) { return get(type + "." + name); }
    @Override public boolean setIntValueByName(int type, String name, int value) { ints.put(type + "." + name, value); return true; }
    @Override public int setAppFront(String appid) { return 0; }
    @Override public boolean isSupportSysRender() { return false; }
    @Override public void reportApplicationMode(String packageName, int mode) { ints.put("mode." + packageName, mode); }
    @Override public boolean setSysRenderParamF(int type, float[] param, int length) { floatArrays.put("sys." + type, param); return true; }
    @Override public boolean setSysRenderParamStr(int type, String[] param, int length) { return false; }
    @Override public boolean setSysRenderParamI(int type, int[] param, int length) { return false; }
    @Override public float[] getSysRenderParamF(int type) { return floatArrays.get("sys." + type); }
    @Override public String[] getSysRenderParamStr(int type) { return null; }
    @Override public int[] getSysRenderParamI(int type) { return null; }
    @Override public void forceKillApp(String packageName) { lastKilledApp = packageName; }
    @Override public void setAppBounds(int left, int top, int right, int bottom, int layerstack) { }
    @Override public int decryptContent(int type, byte[] input, byte[] playLoad) { return -1; }
    @Override public void setNKeyHandlerWithName(boolean handled, String packageName) { nKeyHandled = handled; }
    @Override public void showCoverActivity(int type) { }
    @Override public boolean coverActivityIsShow() { return false; }
    @Override public void mixAppChangeMode(int mode, String packageName, int layerstack) { }
    @Override public String[] getAppBlackList() { return new String[0]; }
    @Override public String[] getAppWhiteList() { return new String[0]; }
    @Override public void resolverReceiver(Intent intent, List<ResolveInfo> list) { }
    @Override public int nvrScreenRecord(int i, String file) { return -1; }
    @Override public long getNVRLongValue(int key) { return 0; }
    @Override public boolean nvrScreenCap(String file) { return false; }
    @Override public boolean setSysRenderTarget(int i, int j, Surface surface) { return false; }
    @Override public boolean forwardInput(int i, InputEvent event) { return false; }
    @Override public int sendSysRenderEvent(int i, float[] data) { return 0; }
}
