package com.brisato.lib.utils;

/**
 * What UpdateManager needs from the push service: push data, statistics and the checks made
 * before a push is acted on (a negative result means no).
 */
public interface PushManager {
    public void addStatItem(long id, int op);

    public void clearPushDataByPackageName(String pkg);

    public int canPush(PushData data, String pkg);

    public int getPushStatus(PushData data, String pkg);

    public PushPkgUnit getPkgUnit(String pkg);

    public void removePushData(long id, boolean isNeedDeleteFile);

    public int checkPackageCondition(PushData data, String pkg);

    public int checkVersionCondition(PushData data, String pkg);
}
