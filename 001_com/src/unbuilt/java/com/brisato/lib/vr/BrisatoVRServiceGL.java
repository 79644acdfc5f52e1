/*
 * Declares the Java side of a native VR rendering layer; every method is native, with no Java
 * body. initNativeApi or initNativeApi2 returns a long handle, which most other calls take as
 * their first argument, named callback, and destoryNativeApi releases it. Context, surface and DTR
 * creation each pair with a destroy call, and enterNVRMode pairs with leaveNVRMode. The
 * head-tracking reads are synchronized on the instance, so two threads cannot run them on one
 * object at once.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.Surface;

/**
 * VR渲染类, native层接口
 */
public class BrisatoVRServiceGL
{

	// DTR结束
	protected native void onDTREnd(long callback);

	// DTR就绪
	protected native void onDTRReady(long callback);

	// 检测NVR是否正常使用
	public native int getNVRTest();

	// 当前SDK的版本
	public native int getSDKVersion();

	// 当前SDK的发布日期
	public native int getReleaseDate();

	// 当前SDK中的svn版本号
	public native int getRevisionVersion();

	/**
	 * Fills the caller-supplied output array from the y byte buffer for the given width, height
	 * and halfSize flag. It takes no native handle.
	 */
	protected native void convertYUV420SPToARGB8888(byte[] y, int[] output, int width, int height, boolean halfSize);

	// 初始化native层Context
	public native long initNativeApi(GLSurfaceView surfaceView, Activity activity, int supportMSAA);

	// 通过GLSurfaceView初始化native层Context
	protected native long initNativeApi2(GLSurfaceView surfaceView, int supportMSAA);

	// 回收native层Context
	public native void destoryNativeApi(long callBack);

	// 获取手机厂商相关信息
	public native long[] getPlatformInfo(long callback);

	// 创建GL NVR Context
	protected native void createNVRContext(long callback, long shareContext, Surface surface);

	// 销毁GL NVR Context
	protected native void destoryNVRContext(long callback);

	// 创建GL surface
	protected native void createNVRSurface(long callback, long shareContext, Surface surface);

	// 销毁GL surface
	protected native void destoryNVRSurface(long callback);

	// 创建DTR的Context和Surface
	protected native void createDTRContextSurface(long callback, Surface surface);

	// 销毁DTR的Context和Surface
	protected native void destoryDTRContextSurface(long callback);

	// 进入VR
	protected native int enterNVRMode(long callback);

	// 离开VR
	protected native void leaveNVRMode(long callback);

	// 获取HMD数据
	protected synchronized native float[] getHeadInfo(long callback);

	// 获取HMD数据
	protected synchronized native int getHeadInfo2(long callback, float[] hmdInfo);

	// 根据给定时间获取HMD数据
	protected synchronized native int getHeadInfo3(long callback, float[] hmdInfo, float time);

	// 获取HMD数据
	protected synchronized native float[] preDraw(long callback);

	// 获取HMD数据
	protected synchronized native int preDraw2(long callback, float[] hmdInfo);

	// 获取HMD数据with 247
	protected synchronized native int preDraw247(long callback, float[] hmdInfo);

	// 获取HMD数据 with 247
	protected synchronized native int getHeadInfo247(long callback, int delay_flag, float[] hmdInfo, float time);

	// 获取四元数
	protected synchronized native void getQuaternion(long callback, int nsId, float time, float[] quaternion);

	// VR渲染结束
	protected native void postDraw(long callback);

	// 申请左边或右边眼睛的ModelView矩阵
	protected native float[] getEyeView(long callback, int eyeType);

	// 获取投影矩阵
	protected native float[] getProjection(long callback, int eyeType);

	// VR里渲染左右视角前
	protected native int preDrawEye(long callback, int eyeType);

	// VR里渲染左右视角后
	protected native void postDrawEye(long callback, int eyeType);

	/**
	 * Returns an int for the given event type code; the codes and results are defined on the
	 * native side.
	 */
	protected native int getInputKey(long callback, int eventType);

	// 重置tracker
	protected native void resetTracker(long callback);

	// 更新传感器数据
	protected native void onRevSensorData(long callback, int eventType, long timeStamp, int status, float[] tracker);

	// 锁定tracker
	protected native void lockTracker(long callback);

	// 解锁tracker锁定
	protected native void unlockTracker(long callback);

	// 通知VSync时间
	protected native void notifyVSync(long callback, long para);

	// 获取非调整后的追踪数据
	protected native float[] getOriginalTracker(long callback);

	// 用来设置SDK中的参数
	public native void setNVRParamI(long callback, int eventType, int value);

	// 用来设置SDK中的参数
	protected native void setNVRParamS(long callback, int eventType, String value);

	// 用来获取SDK中的参数
	public native int getNVRParamI(long callback, int eventType);

	// 用来设置SDK中的参数
	public native int setNVRParamStr(long callback, int eventType, String[] value);

	// 用来获取SDK中的参数
	protected native String getNVRParamS(long callback, int eventType);

	// 给native层传递Float数组
	protected native void setNVRParamFloatArray(long callback, int eventType, float[] value);

	// 传递int数组
	protected native int setNVRParamIA(long callback, int eventType, int[] value);

	// 传递 int值
	protected native int setNVRParamI_RTN(long callback, int eventType, int value);

	// 获取int数组
	protected native int getNVRParamIA(long callback, int eventType, int[] value1, int[] value2);

	// 获取Float数组
	protected native int getNVRParamFA(long callback, int eventType, float[] value1, float[] value2);

	/**
	 * Takes only the handle, so no frame data passes from Java with the request.
	 */
	protected native void requestRender(long callback);

	/**
	 * Reports DTR support as an int code rather than a boolean.
	 */
	protected native int isDTRSupport(long callback);

	/**
	 * Forwards an event type code and returns nothing to the caller.
	 */
	protected native void handleNVREventNative(long callback, int eventType);

	protected native boolean isBrisatoApp(long callback);

	/**
	 * Unlike the checks around it, this one takes a package name instead of a handle.
	 */
	protected native boolean isLauncherApp(String packageName);

	/**
	 * Exports a texture by id to a file path, with its size passed as an int array; the boolean
	 * result is the only outcome the caller sees.
	 */
	protected native boolean nativeExportTexture(long callback, int textureId, int[] size, String file);

	/**
	 * Attaches a GLSurfaceView to an existing handle, the same kind of object initNativeApi takes
	 * at creation.
	 */
	protected native void setView(long callback, GLSurfaceView surfaceView);

	protected native void setActivity(long callback, Activity activity);

	protected native void createTokenData(long callback);

	/**
	 * Returns a boolean for a token string on the same handle that createTokenData works on.
	 */
	protected native boolean verifyTokenData(long callback, String token);
}
