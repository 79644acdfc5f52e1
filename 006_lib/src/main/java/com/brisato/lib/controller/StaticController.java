/*
 * Keeps one process-wide ControllerService in a static field and forwards activity lifecycle calls
 * to it. Listeners passed to the static setters are stored in static fields, so they can be set
 * before onCreate. onCreate then obtains the service from Controller, hands it all fourteen stored
 * listeners and registers it. Setters called later also pass the listener straight to the live
 * service. onDestory clears the listeners and drops the service, after which onCreate can build a
 * new one; until then, onResume, onPause and the queries do nothing or return defaults.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.util.Log;

public class StaticController {
	/**
	 * Null before onCreate succeeds and again after onDestory, so every method that uses it checks
	 * it first.
	 */
	private static ControllerService controllerService;
	
	public static void onCreate(Context aContext) {
		// A null context leaves the class uninitialised, and every later call behaves as if no
		// service exists.
		if (aContext == null) {
			return;
		}
		// A second onCreate while a service exists returns early, so creation happens once per
		// onCreate/onDestory cycle. Listeners set in between were already forwarded by their
		// setters.
		if (controllerService != null) {
			return;
		}

		// Listeners stored before this point are handed over here, all before register, so
		// registration starts with the full set.
		controllerService = Controller.getControllerService(aContext);
		controllerService.setKeyListener(mKeyListener);
		controllerService.setSimpleStickListener(mStickSimpleListener);
		controllerService.setStickListener(mStickListener);
		controllerService.setControllerServiceListener(mServiceListener);
		controllerService.setSdkStateListener(mSdkStateListener);
		controllerService.setSpecEventListener(mSpecListener);
		controllerService.setAccListener(mAcclistener);
		controllerService.setGyroListener(mGyrolistener);
		controllerService.setMouseListener(mMouseListener);
		controllerService.setStateListener(mStateListener);
		controllerService.setPoseEventListener(mPoseEventListener);
		controllerService.setBodyEventListener(mBodyEventListener);
		controllerService.setVoiceListener(mVoiceListener);
		controllerService.setSkeletonHandListener(mHandListener);
		
		// The flag is set only on the concrete ControllerServiceImpl; any other implementation is
		// registered without it.
		if(controllerService instanceof ControllerServiceImpl) {
			((ControllerServiceImpl) controllerService).aotuDevice = true;
		}

		// A failed registration is only printed, and the field stays set. A later onCreate
		// therefore returns early and does not retry until onDestory clears it.
		try {
			controllerService.register();
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the stored listeners so a later onCreate starts with none, then unregisters and
	 * releases the service. With no service, only the listeners are cleared.
	 */
	public static void onDestory() {

		mKeyListener = null;
		mStickListener = null;
		mStickSimpleListener = null;
		mServiceListener = null;
		mSdkStateListener = null;
		mSpecListener = null;
		mAcclistener = null;
		mGyrolistener = null;
		mMouseListener = null;
		mStateListener = null;
		mPoseEventListener = null;
		mBodyEventListener = null;
		mVoiceListener = null;
		mHandListener = null;

		if (controllerService != null) {
			controllerService.unregister();
			controllerService = null;
		}

	}

	/**
	 * Forwarded only while a service exists; before onCreate or after onDestory the call is
	 * dropped.
	 */
	public static void onResume() {

		if (controllerService != null) {
			controllerService.onResume();
		}

	}

	public static void onPause() {

		if (controllerService != null) {
			controllerService.onPause();
		}
	}

	/**
	 * Static so they outlive the service and can be applied by onCreate; protected, so subclasses
	 * and the package can read them.
	 */
	protected static OnKeyListener mKeyListener = null;

	protected static OnSimpleStickListener mStickSimpleListener = null;

	protected static OnStickListener mStickListener = null;

	protected static ControllerService.OnControllerSeviceListener mServiceListener = null;

	protected static OnAccListener mAcclistener = null;

	protected static OnGyroListener mGyrolistener = null;

	protected static OnMouseListener mMouseListener = null;

	protected static OnSdkStateListener mSdkStateListener = null;

	protected static OnSpecEventListener mSpecListener = null;

	protected static OnStateListener mStateListener = null;

	protected static OnPoseEventListener mPoseEventListener = null;

	/**
	 * Filled only by setStickSim and not reset by onDestory.
	 */
	protected static StickSimService mStickSimService = null;

	protected static OnBodyEventListener mBodyEventListener = null;
	
	protected static OnVoiceListener mVoiceListener = null;
	
	protected static OnSkeletonHandListener mHandListener = null;

	/**
	 * Every setter follows this pattern: store the value for a future onCreate and, if a service
	 * exists, replace the live listener too. A null is stored and forwarded like any other value.
	 */
	public static void setKeyListener(OnKeyListener aKeyListener) {
		mKeyListener = aKeyListener;
		if (controllerService != null) {
			controllerService.setKeyListener(mKeyListener);
		}
	}

	public static void setStickSimpleListener(
			OnSimpleStickListener aStickSimpleListener) {
		mStickSimpleListener = aStickSimpleListener;
		if (controllerService != null) {
			controllerService.setSimpleStickListener(mStickSimpleListener);
		}
	}

	public static void setStickListener(OnStickListener aStickListener) {
		mStickListener = aStickListener;
		if (controllerService != null) {
			controllerService.setStickListener(mStickListener);
		}
	}

	public static void setControllerServiceListener(
			ControllerService.OnControllerSeviceListener aServiceListener) {
		mServiceListener = aServiceListener;
		if (controllerService != null) {
			controllerService.setControllerServiceListener(mServiceListener);
		}
	}

	public static void setAccListener(OnAccListener aAcclistener) {
		mAcclistener = aAcclistener;
		if (controllerService != null) {
			controllerService.setAccListener(mAcclistener);
		}
	}

	public static void setGyroListener(OnGyroListener aGyrolistener) {
		mGyrolistener = aGyrolistener;
		if (controllerService != null) {
			controllerService.setGyroListener(mGyrolistener);
		}
	}

	public static void setMouseListener(OnMouseListener aMouseListener) {
		mMouseListener = aMouseListener;
		if (controllerService != null) {
			controllerService.setMouseListener(mMouseListener);
		}
	}

	public static void setSdkStateListener(OnSdkStateListener aSdkStateListener) {
		mSdkStateListener = aSdkStateListener;
		if (controllerService != null) {
			controllerService.setSdkStateListener(mSdkStateListener);
		}
	}

	public static void setSpecEventListener(OnSpecEventListener aSpecListener) {
		mSpecListener = aSpecListener;
		if (controllerService != null) {
			controllerService.setSpecEventListener(mSpecListener);
		}
	}

	public static void setStateListener(OnStateListener aStateListener) {
		mStateListener = aStateListener;
		if (controllerService != null) {
			controllerService.setStateListener(mStateListener);
		}
	}

	public static void setPoseEventListener(OnPoseEventListener aPoseEventListener){
		mPoseEventListener = aPoseEventListener;
		if (controllerService != null) {
			controllerService.setPoseEventListener(mPoseEventListener);
		}
	}
	
	public static void setBodyEventListener(OnBodyEventListener aBodyEventListener) {
		mBodyEventListener = aBodyEventListener;
		if (controllerService != null) {
			controllerService.setBodyEventListener(mBodyEventListener);
		}
	}
	
	public static void setVoiceListener(OnVoiceListener aVoiceListener) {
		mVoiceListener = aVoiceListener;
		if (controllerService != null) {
			controllerService.setVoiceListener(mVoiceListener);
		}
	}
	public static void setHandListener(OnSkeletonHandListener aHandEventListener) {
		mHandListener = aHandEventListener;
		if (controllerService != null) {
			controllerService.setSkeletonHandListener(mHandListener);
		}
	}
	/**
	 * Takes the simulator from the live service and starts it. With no service, nothing happens
	 * and mStickSimService keeps its earlier value.
	 */
	public static void setStickSim() {
		if (controllerService != null) {
			mStickSimService = controllerService.getStickSimService();
			mStickSimService.startStickSim();
		}
	}
	
	private static final String LOG_TAG = "brisato-static-controller";
	
	/**
	 * Logs each answer at verbose level. With no service it logs an error and returns false, as
	 * before onCreate.
	 */
	public static boolean getDeviceConnect(){
		if(controllerService != null){
			boolean bool = controllerService.hasDeviceConnected();
			Log.v(LOG_TAG, "connected invoke: " + bool);
			return bool;
		}else{
			Log.e(LOG_TAG, "service is null");
			return false;
		}
	}
	
	/**
	 * Returns null before onCreate or after onDestory, so callers must check it.
	 */
	public static ControllerService getControllerService(){
		return controllerService;
	}
	
	/**
	 * Maps the service's boolean to 1 or 0; with no service the result is 0, the same as when VR
	 * mode is off.
	 */
	public static int isVRState(){
		if(controllerService != null){
			if(controllerService.isVRMode()){
				return 1;
			}else{
				return 0;
			}
		}
		return 0;
	}
}
