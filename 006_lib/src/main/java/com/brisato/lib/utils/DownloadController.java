package com.brisato.lib.utils;

/**
 * Starts and stops the APK download of a push.
 */
public interface DownloadController {
    public void startDownload(PushData data);

    public void stopDownload(PushData data);
}
