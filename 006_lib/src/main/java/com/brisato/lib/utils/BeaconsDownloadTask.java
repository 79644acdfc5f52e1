package com.brisato.lib.utils;

import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Downloads several files one after another into one folder: urls[i] is saved as names[i] and,
 * when verifyCodes holds an MD5 for it, checked against that. The task reports 103 only when
 * every file arrived, and -2 at the first failure.
 */
public final class BeaconsDownloadTask extends DownloadFileTask {
    private final List urls;
    private final List names;
    private final List verifyCodes;

    public BeaconsDownloadTask(int type, List urls, String dirName, List names, List verifyCodes) {
        super(type);
        this.urls = urls;
        this.dirName = dirName;
        this.names = names;
        this.verifyCodes = verifyCodes;
        state = 100;
    }

    @Override
    public void run() {
        if (isReqStop) {
            return;
        }
        isRun = true;
        state = 101;
        sendMessage();
        for (int i = 0; i < urls.size() && i < names.size(); i++) {
            url = (String) urls.get(i);
            filePath = new File(dirName, (String) names.get(i)).getPath();
            tempPath = filePath + ".temp";
            mDownloadFile = createSDFileIncludeDir();
            InputStream is = mDownloadFile == null ? null : getInputStreamFromURL(0);
            File file = is == null ? null : write2SDFromInput(mDownloadFile, is);
            String md5 = verifyCodes == null || i >= verifyCodes.size() ? null : (String) verifyCodes.get(i);
            if (isReqStop || file == null || (md5 != null && !md5.equals(FileMd5.getMd5(file)))
                    || !file.renameTo(new File(filePath))) {
                state = -2;
                sendMessage();
                isRun = false;
                return;
            }
            mDownloadFile = new File(filePath);
        }
        state = 103;
        percent = 100;
        sendMessage();
        isRun = false;
    }
}
