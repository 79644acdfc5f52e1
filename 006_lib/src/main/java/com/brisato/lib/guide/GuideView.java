/*
 * Contract for guide screens: show builds the activity's content, three methods receive input,
 * onDestory releases resources, and the attach methods pass in services that implementations may
 * ignore.
 */
package com.brisato.lib.guide;

import android.view.KeyEvent;

import com.brisato.lib.controller.ControllerKeyEvent;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.utils.BrisatoRecomdService;

/**
 * @hide
 */
public interface GuideView {
    public void show();

    public boolean onControllerKey(ControllerKeyEvent event);

    public boolean onKeyEvent(KeyEvent event);

    public boolean onBackPressed();

    public void onDestory();

    public void attachController(ControllerService controller);

    public void attachRecommend(BrisatoRecomdService intance);
}
