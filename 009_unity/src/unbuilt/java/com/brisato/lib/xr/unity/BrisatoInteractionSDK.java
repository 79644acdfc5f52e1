/*
 * Bridges the controller interaction manager singleton to Unity. When the interaction SDK is
 * enabled, the constructor registers this object as the device, key and touch listener, and each
 * callback is forwarded to Unity as a numeric message code joined by underscores to its fields:
 * 1017 for connection state, 1015 for physical keys and 1016 for touch. Volume keys also change
 * the media volume on the UI thread. The getter and query methods pass straight through to the
 * manager, with int hand indexes mapped to enum values by ordinal. mControllerType is refreshed on
 * every connection callback.
 */
package com.brisato.lib.xr.unity;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRAction;
import com.brisato.interaction.NVRActionDevice;
import com.brisato.interaction.NVRCKeyEvent;
import com.brisato.interaction.NVRCTouchEvent;
import com.brisato.interaction.NVRInteractionManager;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.lib.vr.BrisatoVR;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * 交互接口
 */
public class BrisatoInteractionSDK implements NVRCKeyListener,NVRCTouchListener,NVRCDeviceListener {
	
	/**
	 * 通知Unity，消息格式为 msg_content
	 */
	public void notifyUnityMsg(final int msg,final String content){
		// The final string is the message code, an underscore, then the content, so code 1015 with
		// content "0_25_t" arrives as "1015_0_25_t".
		UnityPlayer.UnitySendMessage(BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME, "onHandleAndroidMsg", String.valueOf(msg)+"_"+content);
	}
	
	public BrisatoInteractionSDK(){
		// If the SDK is disabled, no listeners are registered and Unity receives no callback
		// messages. The log line below reports the flag in either case.
		if(NVRInteractionManager.getInstance().isInteractionSDKEnabled()){
			//注册设备连接状态监听
			NVRInteractionManager.getInstance().setOnDeviceListener(this);
			//注册物理按键监听
			NVRInteractionManager.getInstance().setCKeyListener(this);
			//注册虚拟触摸按键监听
			NVRInteractionManager.getInstance().setCTouchListener(this);
		}
		BrisatoVR.logError("isInteractionSDKEnabled :"+NVRInteractionManager.getInstance().isInteractionSDKEnabled());
	}
	
	// 上报交互SDK是否已经启用
	public boolean isInteractionSDKEnabled() {
		// 单例调用方法
		return NVRInteractionManager.getInstance().isInteractionSDKEnabled();
	}
	
	public float[] getControllerPose(int type){
		
		// The int is used as an index into NACTION_HAND_TYPE.values(), so a value outside the
		// enum's range throws ArrayIndexOutOfBoundsException.
		float[] quat = NVRInteractionManager.getInstance().getControllerRotPos(NVRAction.NACTION_HAND_TYPE.values()[type]);
		return quat;
	}
	
	NVRAction.NACTION_CONTROLLER_TYPE mControllerType = NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE;
	/**
	 * 根据已连接的左右手柄更新控制器类型
	 */
	private void updateControllerMode()
	{
		// The reset makes the result CONTROL_NONE when no left or right hand device is currently
		// connected.
		mControllerType = NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE;
		List<NVRActionDevice> list = NVRInteractionManager.getInstance().getDeviceList();
		for (NVRActionDevice NVRActionDevice : list)
		{
			// Only devices in the left or right hand position that are connected are considered,
			// with both fields compared as enum ordinals.
			if ((NVRActionDevice.pos == NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal() || NVRActionDevice.pos == NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal())
					&& NVRActionDevice.state == NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal())
			{
				// When both hands are connected, the device later in the list decides the type.
				mControllerType = NVRActionDevice.controllerType;
			}
		}
	}
	

	// 遥控器连接状态回调
	public void onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE state, NVRAction.NACTION_HAND_TYPE handType, String deviceName) {
		BrisatoVR.logError("X.onDeviceConnectState: " + state + ", handType=" + handType + ", deviceName=" + deviceName);
		updateControllerMode();
		
		/*连接状态_handType_device名称_controllerType*/
		StringBuffer sb  = new StringBuffer();
		sb.append(state.ordinal()).append("_");
		sb.append(handType.ordinal()).append("_");
		// A null device name is sent as "NULL", so Unity still receives four underscore-separated
		// fields.
		sb.append(deviceName == null?"NULL":deviceName).append("_");
		sb.append(String.valueOf(mControllerType.ordinal()));
		// This runs after updateControllerMode, so the last field reflects the device list at the
		// time of this callback.
		notifyUnityMsg(1017, sb.toString());
	}

	// 遥控器物理按键回调
	public void onCKeyDown(final int keyCode, NVRCKeyEvent cKeyEvent) {
		StringBuffer sb = new StringBuffer();
		// The leading 0 marks key down. onCKeyUp sends 1 under the same code 1015.
		sb.append(0).append("_");
		sb.append(keyCode).append("_");
		sb.append(cKeyEvent.getType());
		notifyUnityMsg(1015, sb.toString());
		
		// Unity is notified first. The volume change is skipped only when no activity instance
		// exists.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && BrisatoXRUnityActivity.instance != null)
		{
			// AudioManager and the remind box are used from the activity's UI thread, so keyCode
			// must be final to be captured.
			BrisatoXRUnityActivity.instance.runOnUiThread(new Runnable() {
				public void run() {

					AudioManager audioManager = (AudioManager) BrisatoXRUnityActivity.instance.getSystemService(Context.AUDIO_SERVICE);
					if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
					{
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
					}
					else {
						audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
					}
					// The flag value 0 shows no system volume panel, and the remind box displays
					// the new media level instead.
					BrisatoRemindBox.createVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
				}
			});	
		}
	}
	
	public void onCKeyUp(final int keyCode, final NVRCKeyEvent cKeyEvent) {
		// 按键抬起时调用
		StringBuffer sb = new StringBuffer();
		sb.append(1).append("_");
		sb.append(keyCode).append("_");
		sb.append(cKeyEvent.getType());
		notifyUnityMsg(1015, sb.toString());
	}
	
	
	// 遥控器虚拟按键回调
	public void onCTouchEvent(final NVRCTouchEvent cTouchEvent) {	
		StringBuffer sb = new StringBuffer();
		// Touch content has four fields: action_x_y_type.
		sb.append(cTouchEvent.getAction()).append("_");
		sb.append(cTouchEvent.getX()).append("_");
		sb.append(cTouchEvent.getY()).append("_");
		sb.append(cTouchEvent.getType());
		notifyUnityMsg(1016, sb.toString());
	}


	public void resetController() {
		NVRInteractionManager.getInstance().resetController();
	}

	//手柄电量
	public int getControllerBatteryLevel(int hand){
		// The hand index is mapped to an enum value the same way as in getControllerPose.
		return NVRInteractionManager.getInstance().getControllerBatteryLevel(NVRAction.NACTION_HAND_TYPE.values()[hand]);
	}
	
	// 设备模式
	public int getControllerHandMode() {
		return NVRInteractionManager.getInstance().getControllerHandMode();
	}
	
	// 设备类型
	public int getControllerDeviceType() {
		return NVRInteractionManager.getInstance().getControllerDeviceType();
	}

	// 控制器工作模式
	public int getControllerModeType() {
		// Returns the mode's ordinal, so the number depends on the enum's declaration order.
		return NVRInteractionManager.getInstance().getControllerModeType()
				.ordinal();
	}

	public boolean isSupportControllerModel() {
		return NVRInteractionManager.getInstance().isSupportControllerModel();
	}

	public String getControllerModelConfig() {
		ControllerConfig config = NVRInteractionManager.getInstance()
				.getControllerModelConfig(ControllerConfig.CONFIG_TYPE_UNITY);
		// A missing config gives null to the caller instead of throwing.
		if (config == null)
			return null;
		return config.sourceString;
	}

	public boolean isSptModelConfigV2() {
		return NVRInteractionManager.getInstance().isSptModelConfigV2(
				ControllerConfig.CONFIG_TYPE_UNITY);
	}

	public boolean isV2ModelParameterConfigured() {
		return NVRInteractionManager.getInstance()
				.isV2ModelParameterConfigured(
						ControllerConfig.CONFIG_TYPE_UNITY);
	}

	public String getModelConfigV2KeyListStr() {
		return NVRInteractionManager.getInstance().getModelConfigV2KeyListStr(
				ControllerConfig.CONFIG_TYPE_UNITY);
	}
}
