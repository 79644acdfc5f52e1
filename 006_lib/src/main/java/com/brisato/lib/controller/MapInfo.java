/*
 * Abstract base holding per-game mapping settings such as package, name and flags, mostly surfaced
 * through toString.
 */
package com.brisato.lib.controller;

import android.util.SparseIntArray;

public abstract class MapInfo {

    protected long gameId;
    protected String gamePackageName;
    protected String gameName = "";
    private boolean isSdk = false;
    protected boolean isExternal = false;
    private boolean isExistTouch = false;
    private int gameType = 0;
    private boolean isVRGame = false;
    private boolean isExistInteralPic = false;
    private int gesture_group_id = -1;



    private long time = 0;
    protected int flag = 0;


    private int isSelect2Exit = 0;

    private SparseIntArray flagMap = new SparseIntArray();

    public final void resetSelect2Exit(int code) {
        // Always sets isSelect2Exit back to 0, whatever code is passed.
        isSelect2Exit = 0;
    }


    public void setFlag(int flag) {
        this.flag = flag;
    }

    public String getGamePackageName() {
        return gamePackageName;
    }

    public void setGamePackageName(String gamePackageName) {
        this.gamePackageName = gamePackageName;
    }

    public void setGameName(String name) {
        this.gameName = name;
    }

    @Override
    public String toString() {
        // Lists every field, including private ones such as isSdk and flagMap, on one line for
        // logging.
        return "MapInfo [gameId=" + gameId + ", gamePackageName="
                + gamePackageName + ", gameName=" + gameName + ", isSDK=" + isSdk
                + ", isExternal=" + isExternal + ", isExistTouch="
                + isExistTouch + ", gameType=" + gameType + ", isVRGame="
                + isVRGame + ", isExistInteralPic=" + isExistInteralPic
                + ", gesture_group_id=" + gesture_group_id + ", time=" + time
                + ", flag=" + flag + ", flagMap=" + flagMap
                + ", isSelect2Exit=" + isSelect2Exit + "]";
    }
}
