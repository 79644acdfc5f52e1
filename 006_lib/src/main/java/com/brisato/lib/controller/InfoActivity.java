package com.brisato.lib.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.brisato.lib.guide.Guide3DInfoView;
import com.brisato.lib.guide.GuideInfoView;
import com.brisato.lib.guide.GuideView;
import com.brisato.lib.guide.MoreGamesView;
import com.brisato.lib.guide.PushInfoView;

/**
 * Shows one of the SDK's guide views, chosen by the extra "view": 0 the controller guide, 1 its
 * 3D (side by side) form, 2 more games (a web page), 3 a push or show image. Apps declare it in
 * their manifest. Controller keys and the app's keys go to the view first.
 */
public class InfoActivity extends Activity implements OnKeyListener {
    private GuideView view;
    private ControllerServiceImpl controllerService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        switch (getIntent().getIntExtra("view", 0)) {
            case 1:
                view = new Guide3DInfoView(this);
                break;
            case 2:
                view = new MoreGamesView(this);
                break;
            case 3:
                view = new PushInfoView(this);
                break;
            default:
                view = new GuideInfoView(this);
                break;
        }
        controllerService = new ControllerServiceImpl(this);
        controllerService.setAutoDriverCheck(false);
        controllerService.setAutoGameGuide(false);
        controllerService.setKeyListener(this);
        try {
            controllerService.register();
        } catch (ControllerServiceException e) {
            e.printStackTrace();
        }
        view.attachController(controllerService);
        view.attachRecommend(controllerService.recomdService);
        view.show();
    }

    @Override
    public void onControllerKeyDown(int playerOrder, int keyCode, ControllerKeyEvent event) {
        view.onControllerKey(event);
    }

    @Override
    public void onControllerKeyUp(int playerOrder, int keyCode, ControllerKeyEvent event) {
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (controllerService.handleExternalInput(event) || view.onKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if (!view.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        controllerService.setEnable(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        controllerService.setEnable(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        view.onDestory();
        controllerService.unregister();
    }
}
