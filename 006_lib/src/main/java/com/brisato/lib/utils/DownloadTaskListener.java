package com.brisato.lib.utils;

/**
 * Hears the end of network requests (state 0 succeeded, -1 failed).
 */
public interface DownloadTaskListener {
    public void onNetworkTaskStateChanged(int taskId, String token, int state, NetworkTask task);
}
