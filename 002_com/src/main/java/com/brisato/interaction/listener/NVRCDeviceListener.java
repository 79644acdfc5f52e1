package com.brisato.interaction.listener;

import com.brisato.interaction.NVRAction;

public interface NVRCDeviceListener {

    void onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE state, NVRAction.NACTION_HAND_TYPE handType, String deviceName);
}
