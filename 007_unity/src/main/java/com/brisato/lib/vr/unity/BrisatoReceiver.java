package com.brisato.lib.vr.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class BrisatoReceiver extends BroadcastReceiver {
    public static final String RESET_HEADTRACK_ACTION = "com.brisato.vr.sdk.action.reset";

    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(RESET_HEADTRACK_ACTION, intent.getAction())) {
            // inited is set only by BrisatoVRUnityService.onStart; before that, the reset goes to
            // the NvrViewerMain object under a different method name.
            if (BrisatoVRUnityService.inited) {
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ,
                        "onNVRReset", "ResetHeadTracker");
            } else {

                UnityPlayer.UnitySendMessage("NvrViewerMain",
                        "ResetHeadTrackerFromAndroid", "ResetHeadTracker");
            }
        }
    }
}
