package com.brisato.lib.controller;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.brisato.lib.utils.BrisatoConfig;
import com.brisato.standin.DriverServiceStandIn;
import com.brisato.standin.InputSystemStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the controller runs: the app's manifest entries, a driver app signed like
 * the app, a gamepad, and waiting for the SDK's threads.
 */
final class ControllerHost {
    static final int PAD = 5;
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    final DriverServiceStandIn driver = new DriverServiceStandIn();

    /**
     * The app declares the meta-data BRISATO_SELECT_FORCE_EXIT; the driver app is installed and a
     * gamepad plugged in.
     */
    ControllerHost() {
        String pkg = app.getPackageName();
        Bundle meta = new Bundle();
        meta.putBoolean("BRISATO_SELECT_FORCE_EXIT", true);
        pm.getInternalMutablePackageInfo(pkg).applicationInfo.metaData = meta;
        pm.getInternalMutablePackageInfo(pkg).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        ComponentName name = new ComponentName("com.brisato.driver", "com.brisato.driver.DriverService");
        pm.addServiceIfNotPresent(name);
        pm.addIntentFilterForService(name, new IntentFilter("com.brisato.service"));
        pm.getInternalMutablePackageInfo(name.getPackageName()).signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.brisato.service").setComponent(name), name, driver);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(PAD).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        InputSystemStandIn.injected.clear();
    }

    /** Settings are kept for the process; the next run starts from the defaults. */
    static void reset() {
        BrisatoConfig.getInstance().SELECT_FORCE_EXIT = false;
    }

    static KeyEvent padKey(int action, int code) {
        return new KeyEvent(0, 0, action, code, 0, 0, PAD, 0, 0, InputDevice.SOURCE_GAMEPAD);
    }

    /** The driver sends one key of player 1. */
    void driverKey(int action, int code) throws Exception {
        driver.listener.onKeyEvent(new ControllerKeyEvent[] {new ControllerKeyEvent(action, code, 1)});
        settle();
    }

    /** The image windows the SDK put over the app (cursor, guide). */
    List<ImageView> overlays() {
        List<ImageView> views = new ArrayList<>();
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (v instanceof ImageView) {
                views.add((ImageView) v);
            }
        }
        return views;
    }

    /** Lets the SDK's threads run while 400 ms of the clock pass. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
