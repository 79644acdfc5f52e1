package com.brisato.lib.controller;

import com.brisato.lib.ControllerDevice;

/**
 * Controllers connecting (state 1) and disconnecting (state 3), and the Bluetooth state.
 */
public interface OnStateListener {
    public void onControllerStateChanged(int playerOrder, int state, ControllerDevice device);

    public void onBluetoothStateChanged(int state);
}
