package com.brisato.lib.controller;

/**
 * State of the driver connection: 1 connected, 0 failed or lost, -1 no driver installed.
 */
public interface OnSdkStateListener {
    public void onSdkStateChanged(int state);
}
