/*
 * Holds a control command in the inherited Bundle: the int constructor stores the code under
 * "cmd", and a Bundle without a non-negative "cmd" is marked invalid.
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Control Command information
 *
 */
public final class CtrlCommand extends ControllerHelper {
    public CtrlCommand(int cmd){data.putInt("cmd", cmd);}

    public CtrlCommand(Bundle data) {
        super(data);
        if (this.data.getInt("cmd", -1) < 0) {
            isValid = false;
        }
    }

    public final int getCmd() {
        if (data == null) {
            return -1;
        } else
            return data.getInt("cmd", -1);
    }
    public final MotionEvent getMotionEvent() {
        // Missing keys default to device id -1 and stick action 3 before StickEvent builds the
        // event.
        return StickEvent.getMotionEvent(
                data.getInt("device_id", -1),
                data.getInt("stick_action", 3),
                data.getFloatArray("stick_axis_value"));
    }
}
