package com.brisato.lib.utils;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputDevice;

/**
 * Watches controllers being connected while the push service runs: a gamepad the key map does
 * not know yet makes the service check its key map again.
 */
final class ControllerMonitor implements InputManager.InputDeviceListener {
    private final BrisatoControllerService mContext;

    ControllerMonitor(BrisatoControllerService context) {
        mContext = context;
    }

    void start() {
        InputManager inputManager = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
        if (inputManager != null) {
            inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));
        }
    }

    @Override
    public void onInputDeviceAdded(int deviceId) {
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null
                || (device.getSources() & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD) {
            return;
        }
        ControllerKeyMapManager keyMap = mContext.keyMapManager;
        if (keyMap != null && keyMap.findControllerByName(device.getName()) == null) {
            keyMap.reloadKeyMap(false);
        }
    }

    @Override
    public void onInputDeviceRemoved(int deviceId) {
    }

    @Override
    public void onInputDeviceChanged(int deviceId) {
    }
}
