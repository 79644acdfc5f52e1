/*
 * Asks the Unity viewer object to show a reminder: low battery, the volume level as a decimal
 * string, or a close box. An empty string is sent when there is no data.
 */
package com.brisato.lib.xr.unity;

import com.unity3d.player.UnityPlayer;

public class BrisatoRemindBox {
    public static void createElectricity() {
        UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME, "Electricity", "");
    }

    public static void createVolume(int volumeNum) {
        UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME, "Volume", String.valueOf(volumeNum));
    }

    public static void createCloseBox(){
        UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME, "CloseBox", "");
    }
}
