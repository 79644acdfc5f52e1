package com.brisato.lib.utils;

/**
 * Hears, on the client side, the download progress the push service reports for a package.
 */
public interface OnDownloadProcessListener {
    public void onDownloadProcessChanged(int taskId, int state, String packageName, DownloadFileTask task);
}
