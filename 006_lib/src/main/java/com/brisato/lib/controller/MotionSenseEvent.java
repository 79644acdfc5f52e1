package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Motion-sense recognition data of one player as the driver service sends it in a Bundle; the player order is kept under
 * "playerOrder".
 */
public class MotionSenseEvent extends ControllerHelper {
    public MotionSenseEvent(Bundle data) {
        super(data);
    }
}
