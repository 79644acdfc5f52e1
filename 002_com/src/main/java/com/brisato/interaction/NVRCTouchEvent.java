package com.brisato.interaction;

import ralvaren.controller.sdk.CTouchEvent;

/**
 * A controller touch pad sample. type is 1 for the left hand, 2 for the right hand, else 0.
 */
public class NVRCTouchEvent extends CTouchEvent {

    public NVRCTouchEvent(int action, float x, float y, long eventTime, int deviceId, int type) {
        super(action, x, y, eventTime, deviceId, type);
    }
}
