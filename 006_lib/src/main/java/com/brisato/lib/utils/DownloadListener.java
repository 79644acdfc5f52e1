package com.brisato.lib.utils;

/**
 * Hears download progress and results (state 101 started, 102 progress, 103 done, -2 failed,
 * -3 failed the MD5 check).
 */
public interface DownloadListener {
    public void onDownloadStateChanged(int taskId, int state, DownloadFileTask task);
}
