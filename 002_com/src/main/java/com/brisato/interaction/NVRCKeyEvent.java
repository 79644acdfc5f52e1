package com.brisato.interaction;

import ralvaren.controller.sdk.CKeyEvent;

/**
 * A controller key press or release. type is 1 for the left hand, 2 for the right hand, else 0.
 */
public class NVRCKeyEvent extends CKeyEvent {

    public NVRCKeyEvent(int action, int keycode, int deviceId, long eventTime, int type) {
        super(action, keycode, deviceId, eventTime, type);
    }
}
