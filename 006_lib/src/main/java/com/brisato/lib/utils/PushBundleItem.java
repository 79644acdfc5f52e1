package com.brisato.lib.utils;

import android.os.Bundle;

/**
 * A package's push settings as sent in a Bundle: "pkg", "channelcode", "versionid", "apkcode".
 */
public final class PushBundleItem {
    public String packageName;
    public String channelCode;
    public int versionId;
    public int apkCode;

    public PushBundleItem(Bundle b) {
        if (b == null) {
            return;
        }
        packageName = b.getString("pkg");
        channelCode = b.getString("channelcode");
        versionId = b.getInt("versionid");
        apkCode = b.getInt("apkcode");
    }
}
