/*
 * Activity base class that ties a controller service to the activity lifecycle. initController
 * gets the service, its cursor service and its exit handler. It registers the activity when the
 * service's install check passes, and turns on full-screen mode once the service reports it is
 * ready. onResume and onPause turn the service on and off, and onDestroy unregisters it. Key and
 * motion events go to the service first; key events then go to the exit handler. Only events left
 * unhandled reach the default Activity dispatch.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * 控制器功能的Activity基类
 */
public class GeneralControllerActivity extends Activity{

	/**
	 * Holds the cursor image resource id stored by setArrowResId, or -1 until one is set.
	 */
	protected int mArrowId = -1;
	protected int mMouseStartKey = 108;
	protected ControllerService mControllerService;
	protected CursorService mCursorService;
	private ExitHandler exitManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initController();
	}
	
	/**
	 * VR模式使用
	 */
	public void onCreateInVRMode(Bundle savedInstanceState) {
		// Calls Activity's onCreate directly instead of this class's onCreate, so the following
		// call sets up the controller only once.
		super.onCreate(savedInstanceState);
		initController();
	}
	
	private void initController() {
		mControllerService = Controller.getControllerService(GeneralControllerActivity.this);
		mControllerService.setSDKMode(2);
		mControllerService.setSDKMode(2);
		
		mCursorService = mControllerService.getCursorService();
		exitManager = mControllerService.getExitManager();
		
		if (mControllerService != null) {
			// Registration happens only when this check returns true; the ready listener below is
			// attached either way.
			if (mControllerService.checkBrisatoInstall(this, true)) { // 检查Nibiru是否安装
				initBrisatoService(); // 注册控制器服务
			}
		}
		//服务就绪后处理全屏模式
		mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
			@Override
			public void onControllerServiceReady(boolean status) {
				// A false status leaves full-screen mode unchanged until the next onResume.
				if (status) {
					mControllerService.handleFullScreenMode();
				}
			}
		});
	}

	/**
	 * 注册控制器服务
	 */
	protected void initBrisatoService() {
		try {
			mControllerService.register(GeneralControllerActivity.this);
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mControllerService != null) {
			mControllerService.setEnable(true);
			mControllerService.handleFullScreenMode();
		}
	}

	public void showGameGuide(boolean isNeedClick) {
		if (mControllerService == null) {
			return;
		}
		mControllerService.showGameGuide(isNeedClick);
	}

	/**
	 * 判断设备是否已连接
	 */
	public boolean hasDeviceConnected() throws ControllerServiceException {
		if (mControllerService == null) {
			throw new ControllerServiceException("Controller Service is not connected to driver, please install your driver first and wait for connection build");
		}
		return mControllerService.hasDeviceConnected();
	}

	public void setArrowResId(int arrowId) {
		this.mArrowId = arrowId;
		// The id is kept in mArrowId even when no cursor service is present.
		if (mCursorService != null) {
			mCursorService.setCursorResource(arrowId);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mControllerService != null) {
			mControllerService.setEnable(false);
		}
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mControllerService != null) {
			// Clearing the field makes later null checks skip the service, so events fall through
			// to the default handling.
			mControllerService.unregister();
			mControllerService = null;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (mControllerService != null) {
			// A true result consumes the event, so neither the exit handler nor the default
			// dispatch sees it.
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		
		if (exitManager != null) {
			if (exitManager.handleExitKey(event.getKeyCode(), event.getAction())) {
				return true;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (mControllerService != null) {
			if (mControllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (exitManager != null) {
			// When the exit handler claims the result, Activity's own onActivityResult is not
			// called.
			if (exitManager.handleActivityResult(requestCode, resultCode)) {
				return;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

}
