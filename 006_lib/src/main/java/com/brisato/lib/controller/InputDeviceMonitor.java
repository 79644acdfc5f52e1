/*
 * Listens for input devices being connected or removed and asks the callback to resync its device
 * list each time; changes to an existing device are ignored. Registration is posted to the UI
 * thread. exit unregisters the listener and clears service, which also makes any late callback
 * return without syncing.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;

/**
 * 监控输入设备的插拔，并通知回调同步输入设备。
 *
 */
public final class InputDeviceMonitor implements InputManager.InputDeviceListener{

	
	private Context mContext;
	private ControllerServiceImpl service;
	private InputEventHandler callback;
	public InputDeviceMonitor(ControllerServiceImpl service, InputEventHandler callback){
		this.service = service;
		this.mContext = service.getContext();
		this.callback = callback;
		if (mContext == null) {
			return;
		}
		inputManager = (InputManager)mContext.getSystemService(Context.INPUT_SERVICE);
		if (this.service != null) {
			this.service.runOnUiThread(new Runnable() {
				public void run() {
					if (inputManager != null) {
						// The Handler is created inside the posted runnable, so it binds to the
						// looper of the thread that runs it, and listener calls arrive there.
						inputManager.registerInputDeviceListener(InputDeviceMonitor.this, new Handler());
					}
				}
			});
			int[] ids = inputManager.getInputDeviceIds();
		}
	}
	
	public final void exit() {
		if (inputManager != null) {
			inputManager.unregisterInputDeviceListener(this);
		}
		inputManager = null;
		mContext = null;
		service = null;
	}
	
	InputManager inputManager;
	
	
	@Override
	public final void onInputDeviceAdded(int deviceId) {
		if (callback != null && service != null) {
			callback.syncInputDevices();
		}
	}

	@Override
	public final void onInputDeviceRemoved(int deviceId) {
		if (callback != null && service != null) {
			callback.syncInputDevices();
		}
	}

    @Override
	public final void onInputDeviceChanged(int deviceId) {
    }
}
