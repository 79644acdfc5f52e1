/*
 * Bridges the controller interaction manager and Unity. The constructor registers this object as
 * device, key and touch listener, but only when the manager reports that interaction is enabled.
 * Each callback flattens its event into an underscore-separated string and sends it through
 * notifyUnityMsg to onHandleAndroidMsg on the Unity viewer object. Volume keys also change the
 * music stream on the UI thread and report the new level through BrisatoRemindBox. The getters
 * pass Unity's integer hand type to the manager as an enum ordinal.
 */
package com.brisato.lib.xr.unity;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRAction;
import com.brisato.interaction.NVRCKeyEvent;
import com.brisato.interaction.NVRCTouchEvent;
import com.brisato.interaction.NVRInteractionManager;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.lib.vr.BrisatoVR;
import com.unity3d.player.UnityPlayer;

/**
 * 手柄交互
 * 注意：该类用于接收手柄的事件
 */
public class BrisatoInteractionSDK implements NVRCKeyListener, NVRCTouchListener,
        NVRCDeviceListener {
    /**
     * 获取当前是否支持手柄操作
     */
    public boolean isInteractionSDKEnabled() {
        return NVRInteractionManager.getInstance().isInteractionSDKEnabled();
    }

    /**
     * 获取手柄位置信息
     */
    public float[] getControllerPose(int handType) {
        // handType is used as an index into NACTION_HAND_TYPE.values(), so it must be a valid
        // ordinal. An out-of-range value throws ArrayIndexOutOfBoundsException before the manager
        // is reached.
        float[] ret = NVRInteractionManager.getInstance().getControllerRotPos(NVRAction.NACTION_HAND_TYPE.values()[handType]);
        return ret;
    }

    /**
     * 注册手柄连接状态监听回调
     */
    public BrisatoInteractionSDK() {
        // When interaction is disabled no listener is set, so no connect, key or touch message
        // ever reaches Unity, though the getters still delegate.
        if (NVRInteractionManager.getInstance().isInteractionSDKEnabled()) {
            NVRInteractionManager.getInstance().setOnDeviceListener(this);
            NVRInteractionManager.getInstance().setCKeyListener(this);
            NVRInteractionManager.getInstance().setCTouchListener(this);
        }
        // The enabled state is logged whether or not the listeners were registered.
        BrisatoVR.logError("isInteractionSDKEnabled :" + NVRInteractionManager.getInstance().isInteractionSDKEnabled());
    }

    /***********************************************************************************************
     * 手柄连接回调
     **********************************************************************************************/
    @Override
    public void onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE connectState, NVRAction.NACTION_HAND_TYPE handType, String deviceName) {
        BrisatoVR.logError("X.onDeviceConnectState: " + connectState + ", handType=" + handType + ", deviceName=" + deviceName);
        StringBuffer strBuffer = new StringBuffer();
        // Enum ordinals are sent rather than names, so Unity decodes them by declaration order,
        // and reordering either enum changes their meaning. A null deviceName becomes the text
        // NULL, giving for example 1017_<state>_<hand>_NULL after notifyUnityMsg adds the id.
        strBuffer.append(connectState.ordinal()).append("_");
        strBuffer.append(handType.ordinal()).append("_");
        strBuffer.append(deviceName == null ? "NULL" : deviceName);
        notifyUnityMsg(1017, strBuffer.toString());
    }

    /***********************************************************************************************
     * 按键事件
     **********************************************************************************************/
    @Override
    public void onCKeyDown(final int keyId, final NVRCKeyEvent keyEvent) {
        StringBuffer strBuffer = new StringBuffer();
        // The leading 0 marks a press and onCKeyUp sends 1 for a release, both under id 1015. A
        // press of KEYCODE_VOLUME_UP (24) reaches Unity as 1015_0_24_<type>.
        strBuffer.append(0).append("_");
        strBuffer.append(keyId).append("_");
        strBuffer.append(keyEvent.getType());
        notifyUnityMsg(1015, strBuffer.toString());
        // Volume is changed here on the Android side in addition to forwarding the key to Unity.
        if (keyId == KeyEvent.KEYCODE_VOLUME_DOWN || keyId == KeyEvent.KEYCODE_VOLUME_UP) {
            // With no activity instance the key is still forwarded to Unity, but the volume is
            // left unchanged.
            if(BrisatoXRUnityActivity.instance != null) {
                // The AudioManager work and the volume message run later on the UI thread, not on
                // the callback's thread.
                BrisatoXRUnityActivity.instance.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AudioManager manager = (AudioManager) BrisatoXRUnityActivity.instance.getSystemService(Context.AUDIO_SERVICE);
                        if (keyId == KeyEvent.KEYCODE_VOLUME_UP) {
                            // A flags value of 0 sets no AudioManager flags, so FLAG_SHOW_UI is
                            // not requested and Unity's own box replaces the system volume panel.
                            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);// 调高音量
                        } else {
                            manager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
                        }
                        // The volume is read after the adjustment, so Unity shows the resulting
                        // level; at the top or bottom of the range the value repeats unchanged.
                        BrisatoRemindBox.createVolume(manager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    }
                });
            }
        }
    }

    @Override
    public void onCKeyUp(int keyId, final NVRCKeyEvent keyEvent) {
        StringBuffer strBuffer = new StringBuffer();
        strBuffer.append(1).append("_");
        strBuffer.append(keyId).append("_");
        strBuffer.append(keyEvent.getType());
        notifyUnityMsg(1015, strBuffer.toString());
    }

    @Override
    public void onCTouchEvent(NVRCTouchEvent event) {
        StringBuffer strBuffer = new StringBuffer();
        // The format is action_x_y_type under id 1016, with each value in its default string form.
        strBuffer.append(event.getAction()).append("_");
        strBuffer.append(event.getX()).append("_");
        strBuffer.append(event.getY()).append("_");
        strBuffer.append(event.getType());
        notifyUnityMsg(1016, strBuffer.toString());
    }

    /**
     * 发送消息
     */
    public void notifyUnityMsg(int msgId, String msg) {
        // The id is prefixed here, so every message has the form msgId_payload. Unity's receiver
        // has to split on underscores, and it gets the same string shape for all three event ids.
        UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME,
                "onHandleAndroidMsg", msgId + "_" + msg);
    }

    /**
     * 重置手柄朝向
     */
    public void resetController(){
        NVRInteractionManager.getInstance().resetController();
    }
    /**
     * 获取手柄电池电量
     * @return  电池电量
     */
    public int getControllerBatteryLevel(int handType) {
        // Uses the same ordinal mapping as getControllerPose, so the same range rule applies.
        return NVRInteractionManager.getInstance().getControllerBatteryLevel(NVRAction.NACTION_HAND_TYPE.values()[handType]);
    }

    /**
     * 获取当前手柄操作模式
     *
     * @return  手柄操作模式
     */
    public int getControllerHandMode() {
        return NVRInteractionManager.getInstance().getControllerHandMode();
    }

    /**
     * 获取当前手柄型号
     * @return 手柄型号
     */
    public int getControllerModelType(){
        return NVRInteractionManager.getInstance().getControllerModelType();
    }

    /**
     * 判断是否支持手柄模型
     * @return 是否支持
     */
    public boolean isSupportControllerModel(){
        return NVRInteractionManager.getInstance().isSupportControllerModel();
    }

    /**
     * 获取手柄模型配置
     * @return 配置源文件字符串
     */
    public String getControllerModelConfig(int type){
        // Returns null when the manager has no config for this type, so Unity callers must handle
        // a null string.
        ControllerConfig controllerConfig = NVRInteractionManager.getInstance().getControllerModelConfig(type);
        if(controllerConfig == null)
            return null;
        return controllerConfig.sourceString;
    }
}
