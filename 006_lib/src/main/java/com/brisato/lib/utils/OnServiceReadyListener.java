package com.brisato.lib.utils;

/**
 * Hears when a CmdServiceManager has bound its service.
 */
public interface OnServiceReadyListener {
    public void onServiceReady(CmdServiceManager manager, boolean ready);
}
