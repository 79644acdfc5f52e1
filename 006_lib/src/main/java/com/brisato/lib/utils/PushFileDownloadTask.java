package com.brisato.lib.utils;

/**
 * The APK download of a push, run by the push service.
 */
public final class PushFileDownloadTask extends DownloadFileTask {

    public PushFileDownloadTask(int type, String url, String dirName, String fileName, long fileSize,
            String verify) {
        super(type, url, dirName, fileName, fileSize, verify);
    }

    public PushFileDownloadTask(PushFileDownloadTask task) {
        super(task);
    }
}
