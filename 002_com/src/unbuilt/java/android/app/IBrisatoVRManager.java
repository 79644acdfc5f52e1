/*
 * Declares the contract of a VR manager as abstract methods and int constants, with no state and
 * no method bodies, so a concrete subclass supplies all behaviour. The methods cover version and
 * configuration queries, performance levels, system VR mode, string and float-array key/value
 * parameters, render parameters and key handling.
 */
package android.app;

/**
 * Brisato vr manager service.
 *
 */
public abstract class IBrisatoVRManager {
	/**
	 * The mode values run from 0 to 4, with 0 meaning undefined; as static final int constants
	 * they are inlined into calling code when it is compiled.
	 */
	public final static int BRISATO_MODE_UNDEFINED =0;
	public final static int BRISATO_MODE_AR =1;
	public final static int BRISATO_MODE_NORMAL =2;
	public final static int BRISATO_MODE_PHONE =3;
	public final static int BRISATO_MODE_TV =4;
	/**
	 * This is a key, not a mode, yet it shares the value 1 with BRISATO_MODE_AR, so an int alone
	 * cannot tell the two apart.
	 */
	public final static int KEY_BRISATO_MODE =1;
	
	public abstract String getServiceVersion();
	public abstract void reportApplicationInVR(String packageName,boolean isInsterested);
	public abstract String getNVROSVersion();
	public abstract int getNVROSVersionCode();
	
	public abstract boolean setThreadSchedFifo(String threadName, int prio, int allowRootThreads, int devHwVisit);

	/**
 	 * Get vr device configuration.
	 */
	public abstract float[] getNVRConfig();
	/**
	 * Like getNVRConfig, this returns a bare float array, so its length and the meaning of each
	 * slot are not fixed here.
	 */
	public abstract float[] getNVRConfigFull();

	/**
	 * Set CPU power level.
	 *
	 */
	public abstract void setCPULevel(int level);
	public abstract void setGPULevel(int level);
	public abstract void setDTRLevel(int level);
	
	public abstract int getSystemVRMode(int appDistortionMode);
	
	public abstract void setSystemVRMode(int mode);
	public abstract boolean isEnableDistortion();
	public abstract void setNKeyHandler(boolean nKeyHandle);
	public abstract boolean isLowPowerMode();
	public abstract String getChannelCode();
	public abstract void setParameters(String key,String value);
	public abstract String getParameters(String key);
	public abstract int getLogLevel();
	
	public abstract boolean isDebug();
	public abstract boolean isEnableFPS();
	
	public abstract void setPlatformId(int platformId);
	
	public abstract boolean isEnableDTR(String dtrMode);

	/**
	 * This is the float-array counterpart of the string getParameters and setParameters pair,
	 * keyed the same way by a string.
	 */
	public abstract float[] getParametersFloatArray(String key);
	public abstract void setParametersFloatArray(String key,float[] value);

	// Reads an integer value selected by the given type and command string.
	public abstract int getIntValueByName(int outIntValue, String strCmd);
	
	public abstract boolean setIntValueByName(int intValue, String strCmd, int option);
	/**
	 * Each of these three setters takes an explicit count beside its array, so the caller states
	 * how many entries apply.
	 */
	public abstract boolean setSysRenderParamF(int type,float[] floatArray,int floatCount);
	public abstract boolean setSysRenderParamStr(int type,String[] strArray,int strCount);
	public abstract boolean setSysRenderParamI(int type,int[] intArray,int intCount);
	/**
	 * Only the float form of the render parameters has a getter here.
	 */
	public abstract float[] getSysRenderParamF(int type);
	/**
	 * The caller supplies both the input and the output buffers, and the method returns an int.
	 */
	public abstract int decryptContent(int strCmd, byte[] inBuff, byte[] outBuff);

	/**
	 * This is the setNKeyHandler call with an added name argument.
	 */
	public abstract void setNKeyHandlerWithName(boolean nKeyHandle,String name);
}
