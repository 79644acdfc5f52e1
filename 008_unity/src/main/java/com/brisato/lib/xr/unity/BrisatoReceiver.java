/*
 * Receives system broadcasts and turns them into Unity messages. A head-tracker reset goes to the
 * VR object or to the viewer object, depending on BrisatoVRUnityService.inited. Low-battery and
 * power broadcasts open the matching reminder through BrisatoRemindBox.
 */
package com.brisato.lib.xr.unity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.unity3d.player.UnityPlayer;

public class BrisatoReceiver extends BroadcastReceiver {
    public static final String RESET_HEADTRACK_ACTION = "com.brisato.vr.sdk.action.reset";//重置头控动作
    public static final String ACTION_LOWBATTERY = "com.nvr.action.ACTION_LOWBATTERY";// 广播低电量
    public static final String ACTION_POWER = "com.nvr.action.ACTION_POWER";// 广播关机
    @Override
    public void onReceive(Context context, final Intent intent) {
        System.out.println("onReceive--------------------" + intent.getAction() +"------action" );
        //unity没有加载起来
        if(!BrisatoXRUnityActivity.activityCreated){
            return;
        }

        // TextUtils.equals returns false for a null action rather than throwing. The three checks
        // are separate ifs, but since the constants differ, at most one of them matches.
        if (TextUtils.equals(RESET_HEADTRACK_ACTION, intent.getAction())) {
            if(BrisatoVRUnityService.inited) {
                //VR模式发这个消息
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ,  "onNVRReset", "ResetHeadTracker");
            } else {
                //Native模式发这个消息
                UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME,  "ResetHeadTrackerFromAndroid", "ResetHeadTracker");
            }
        }

        if (TextUtils.equals(ACTION_LOWBATTERY, intent.getAction()))
            BrisatoRemindBox.createElectricity();
        if (TextUtils.equals(ACTION_POWER, intent.getAction()))
            BrisatoRemindBox.createCloseBox();
    }
}
