/*
 * Extends the Unity player activity to log a version string at creation and to forward volume up
 * and down presses to a Unity object through UnitySendMessage. The target object and method depend
 * on the BrisatoVRUnityService.inited flag. Every key event is then passed on to the superclass.
 */
package com.brisato.lib.vr.unity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BrisatoVRUnityActivity extends UnityPlayerActivity {

    /**
     * Read only by the creation log message.
     */
    public static String VERSION="1.0.1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ccc","Loading BrisatoVRUnityLib , Version is " + VERSION + " !");
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        Log.d("ccc","onKeyDown : " +keyCode +",event ："+event.toString());
        // Volume keys go to the SDK object after BrisatoVRUnityService.onStart and to NvrViewerMain
        // before it. The method names, spelling included, must match the Unity side.
        if(keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            if(BrisatoVRUnityService.inited){
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnUp", "");
            }else{
                UnityPlayer.UnitySendMessage("NvrViewerMain", "OnVolumnUp", "");
            }
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            if(BrisatoVRUnityService.inited){
                UnityPlayer.UnitySendMessage(BrisatoVRUnityService.UNITY_VR_OBJ, "onVolumnDown", "");
            }else{
                UnityPlayer.UnitySendMessage("NvrViewerMain", "OnVolumnDown", "");
            }
        }
       // The press is forwarded first and then still handed to the superclass, so the Unity
       // player's own key handling and return value stay unchanged.
       return   super.onKeyDown(keyCode,event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event){
        Log.d("ccc","onKeyUp : " +keyCode +",event ："+event.toString());

        // Key releases are only logged and passed through, so no Unity message is sent for them.
        return   super.onKeyUp(keyCode,event);
    }
}
