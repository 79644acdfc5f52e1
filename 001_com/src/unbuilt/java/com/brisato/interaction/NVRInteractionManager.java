/*
 * Declares package-private native controller methods, each taking a native handle. They cover an
 * enabled check, a pose written into a float array, a reset, and int and float-array parameters
 * read or written by type code.
 */
package com.brisato.interaction;

public class NVRInteractionManager {
	native boolean isInteractionSDKEnabled(long nativeHandle);
	native void getControllerPose(long nativeHandle, int controllerPoseType, float[] outputValues);
	native void resetController(long nativeHandle);
	native void setControllerParamI(long nativeHandle, int controllerParamIType, int paramValue);
	native int getControllerParamI(long nativeHandle, int controllerParamIType);
	native int setControllerParamFA(long nativeHandle, int controllerParamFAType, float[] inputParam);
	native int getControllerParamFA(long nativeHandle, int controllerParamFAType, float[] outputParam);
}
