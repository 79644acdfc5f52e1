/*
 * Declares, as an abstract class with no fields and no method bodies, the operations a VR system
 * manager must supply. These cover version and configuration queries, setting CPU, GPU and DTR
 * levels, and named parameters held as strings, ints or float arrays. They also cover
 * system-render parameters and targets, app windows and lists, screen capture and recording, and
 * forwarding input. Subclasses provide every behaviour, and this declaration fixes no call order.
 */
package android.app;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.InputEvent;
import android.view.Surface;

import java.util.List;

public abstract class IBrisatoVRManager {
	public abstract String getServiceVersion();
	public abstract String getNVROSVersion();
	public abstract int getNVROSVersionCode();
	public abstract void reportApplicationInVR(String packageName, boolean bool);
	public abstract boolean setThreadSchedFifo(String threadName, int i, int j, int k);
	public abstract float[] getNVRConfig();
	public abstract void setCPULevel(int level);
	public abstract void setGPULevel(int level);
	public abstract void setDTRLevel(int level);
	public abstract void setSystemVRMode(int i);
	public abstract int getSystemVRMode(int i);
	public abstract boolean isEnableDistortion();
	public abstract void setNKeyHandler(boolean bool);
	public abstract boolean isLowPowerMode();
	public abstract String getChannelCode();
	/**
	 * Named parameters come in two shapes: String values here, and float arrays through
	 * getParametersFloatArray and setParametersFloatArray. Nothing declared here says whether the
	 * two share one store.
	 */
	public abstract void setParameters(String name, String value);
	public abstract String getParameters(String name);
	public abstract int getLogLevel();
	public abstract boolean isDebug();
	public abstract boolean isEnableFPS();
	public abstract boolean isEnableDTR(String packageName);
	public abstract void setPlatformId(int i);
	public abstract float[] getParametersFloatArray(String name);
	public abstract void setParametersFloatArray(String name, float[] arrayOfFloat);
	public abstract float[] getNVRConfigFull();
	public abstract String getBrisatoConfig(String stringKey);
	public abstract void setBrisatoConfig(String value);
	public abstract boolean hasBrisatoConfig(String key);
	public abstract void skipAppGuide(String appid);
	public abstract int nativeTranscat(int type, int data);
	/**
	 * Int values are addressed by a type code together with a name, and the matching setter
	 * reports its outcome as a boolean.
	 */
	public abstract int getIntValueByName(int type, String name);
	public abstract boolean setIntValueByName(int type, String name,
			int value);
	public abstract int setAppFront(String appid);
	public abstract boolean isSupportSysRender();
	public abstract void reportApplicationMode(String packageName, int i);
	/**
	 * Each system-render setter takes its array plus a separate length and returns a boolean. The
	 * matching getters further down take only the type code and return an array of the same
	 * element type.
	 */
	public abstract boolean setSysRenderParamF(int type, float[] param,
			int length);
	public abstract boolean setSysRenderParamStr(int type, String[] param,
			int length);
	public abstract boolean setSysRenderParamI(int type, int[] param,
			int length);
	public abstract float[] getSysRenderParamF(int type);
	public abstract String[] getSysRenderParamStr(int type);
	public abstract int[] getSysRenderParamI(int type);
	public abstract void forceKillApp(String packagename);
	public abstract void setAppBounds(int left, int top, int right,
			int bottom, int layerstack);
	public abstract int decryptContent(int type, byte[] input,
			byte[] playLoad);
	public abstract void setNKeyHandlerWithName(boolean bool, String packageName);
	public abstract void showCoverActivity(int type);
	public abstract boolean coverActivityIsShow();
	public abstract void mixAppChangeMode(int mode, String packageName, int layerstack);
	public abstract String[] getAppBlackList();
	public abstract String[] getAppWhiteList();
	/**
	 * Receives an Intent together with a list of ResolveInfo; whether the list is read or changed
	 * is left to the implementation.
	 */
	public abstract void resolverReceiver(Intent intent,List<ResolveInfo> list);
	public abstract int nvrScreenRecord(int i, String file);
	public abstract long getNVRLongValue(int key);
	public abstract boolean nvrScreenCap(String file);
	public abstract boolean setSysRenderTarget(int i, int j, Surface surface);
	public abstract boolean forwardInput(int i, InputEvent event);
	public abstract int sendSysRenderEvent(int i, float[] data);
}
