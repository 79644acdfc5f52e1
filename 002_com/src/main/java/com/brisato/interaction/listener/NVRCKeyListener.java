package com.brisato.interaction.listener;

import com.brisato.interaction.NVRCKeyEvent;

public interface NVRCKeyListener {

    void onCKeyDown(int keyCode, NVRCKeyEvent event);

    void onCKeyUp(int keyCode, NVRCKeyEvent event);
}
