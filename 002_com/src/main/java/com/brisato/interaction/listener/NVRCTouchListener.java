package com.brisato.interaction.listener;

import com.brisato.interaction.NVRCTouchEvent;

public interface NVRCTouchListener {

    void onCTouchEvent(NVRCTouchEvent event);
}
