/*
 * Static helpers that Unity calls to send system broadcasts for switching VR mode, shutdown and
 * reboot, plus a debug log. The class also holds the VR object name and the inited flag that
 * BrisatoReceiver reads.
 */
package com.brisato.lib.xr.unity;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BrisatoVRUnityService{
    private static final String ACTION_SHUTDOWN = "com.nvr.action.ACTION_SHUTDOWN";
    private static final String ACTION_REBOOT = "com.nvr.action.ACTION_REBOOT";
    public static String UNITY_VR_OBJ = "brisato_vr_obj";
    /**
     * Read by BrisatoReceiver to pick which Unity object receives the head-tracker reset.
     */
    public static boolean inited = false;
    public static void setSystemVRMode(int mode) {
        Log.d("ccc", "setSystemVRMode : " + mode);
        String action = "com.brisato.vr.sdk.action.switchvr";
        Intent intent = new Intent(action);
        // The extra is true only for mode 1; any other value, such as 0 or 2, sends false.
        intent.putExtra("vr_mode", mode == 1);
        // The intent is built first, but when there is no current activity the method only logs
        // and returns without broadcasting.
        if(UnityPlayer.currentActivity == null) {
            Log.e("ccc", "setSystemVRMode Error : UnityPlayer.currentActivity is null !!!");
            return;
        }
        UnityPlayer.currentActivity.sendBroadcast(intent);
    }

    public static void log(String msg) {
        // The current thread is included so the log shows which thread Unity made the call from.
        Log.d("ccc", "BrisatoXRUnityService.log->"+msg + ",Thread Info :" + Thread.currentThread().toString());
    }

    public static void shutdownBroadcast(){
        Intent shutdown = new Intent(ACTION_SHUTDOWN);
        // The broadcast carries only the action, with no extras.
        UnityPlayer.currentActivity.sendBroadcast(shutdown);
    }

    public static void rebootBroadcast(){
        Intent shutdown = new Intent(ACTION_REBOOT);
        UnityPlayer.currentActivity.sendBroadcast(shutdown);
    }

}
