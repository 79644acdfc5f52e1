package com.brisato.interaction.listener;

public interface NVRControllerPoseListener {

    void onControllerPoseChanged(float[] pos, float[] rot);
}
