package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.Signature;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.brisato.lib.BTDevice;
import com.brisato.standin.DriverServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.InputDeviceBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * An app gets controller input (006): the app's activity registers its ControllerService, which
 * binds a driver app and hands the driver's events to the app's listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerInputTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();

    @After
    public void reset() {
        ControllerHost.reset();
    }

    /** The driver app (ControllerHost's), signed with the given certificate. */
    private DriverServiceStandIn installDriver(byte[] certificate) {
        ControllerHost host = new ControllerHost();
        host.pm.getInternalMutablePackageInfo("com.brisato.driver").signatures = new Signature[] {new Signature(certificate)};
        return host.driver;
    }

    private ControllerService registerService() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerService service = Controller.getControllerService(activity);
        service.setControllerServiceListener(ready -> heard.add("ready " + ready));
        service.setKeyListener(new OnKeyListener() {
            public void onControllerKeyDown(int player, int key, ControllerKeyEvent e) { heard.add("down " + player + " " + key); }
            public void onControllerKeyUp(int player, int key, ControllerKeyEvent e) { heard.add("up " + player + " " + key); }
        });
        service.setStickListener((player, e) -> heard.add("stick " + player + " " + e.getAxisValue(0)));
        service.register();
        ControllerHost.settle();
        return service;
    }

    @Test
    public void driverEventsReachTheAppsListeners() throws Exception {
        DriverServiceStandIn driver = installDriver(new byte[] {1, 2, 3});
        ControllerService service = registerService();
        assertNotNull(driver.listener);
        driver.listener.onKeyEvent(new ControllerKeyEvent[] {new ControllerKeyEvent(0, 96, 1), new ControllerKeyEvent(1, 96, 1)});
        driver.listener.onStickEvent(new StickEvent[] {new StickEvent(new float[] {0.5f}, 2)});
        ControllerHost.settle();
        assertTrue(heard.contains("ready true"));
        assertTrue(heard.contains("down 1 96"));
        assertTrue(heard.contains("up 1 96"));
        assertTrue(heard.contains("stick 2 0.5"));
        service.unregister();
    }

    @Test
    public void aDriverSignedByOthersIsNotBoundWhileTheValidationServerRefuses() throws Exception {
        DriverServiceStandIn driver = installDriver(new byte[] {9, 9, 9});
        UnitValidator.validateUrl = "http://127.0.0.1:1/refused";
        ControllerService service = registerService();
        assertNull(driver.listener);
        assertFalse(heard.contains("ready true"));
        service.unregister();
    }

    @Test
    public void withoutADriverTheServiceReportsNotReady() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StaticController.setControllerServiceListener(ready -> heard.add("ready " + ready));
        StaticController.onCreate(activity);
        ControllerHost.settle();
        assertEquals(List.of("ready false"), heard);
        assertEquals(0, StaticController.isVRState());
        StaticController.onDestory();
    }

    @Test
    public void aGamepadKeyReachesTheApp() throws Exception {
        shadowOf(app.getSystemService(android.hardware.input.InputManager.class)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(5).setName("Pad").setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerService service = Controller.getControllerService(activity);
        service.setKeyListener(new OnKeyListener() {
            public void onControllerKeyDown(int player, int key, ControllerKeyEvent e) { heard.add("down " + player + " " + key); }
            public void onControllerKeyUp(int player, int key, ControllerKeyEvent e) { heard.add("up " + player + " " + key); }
        });
        service.register();
        service.setEnable(true);
        assertTrue(service.handleExternalInput(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 96, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD)));
        ControllerHost.settle();
        assertTrue(heard.contains("down 1 96"));
    }

    @Test
    public void devicesSortByConnectTimeFarApart() {
        // disconnected devices: newest first, one never connected (time 0) last
        BTDevice never = new BTDevice(), recent = new BTDevice();
        never.setDeviceAddr("00:00:00:00:00:01");
        recent.setDeviceAddr("00:00:00:00:00:02");
        recent.setConnectTime(1_700_000_000_000L);
        List<BTDevice> list = new ArrayList<>(List.of(never, recent));
        ControllerHelper.sortBTDevice(list);
        assertEquals(List.of(recent, never), list);
        // player order: oldest connect first, also when the times lie 35 days apart
        BTDevice old = new BTDevice(), late = new BTDevice();
        old.setDeviceName("Pad");
        late.setDeviceName("Pad");
        old.setDeviceAddr("00:00:00:00:00:03");
        late.setDeviceAddr("00:00:00:00:00:04");
        old.setConnectTime(1_700_000_000_000L);
        late.setConnectTime(1_703_000_000_000L);
        list = new ArrayList<>(List.of(late, old));
        ControllerHelper.sortBTDevicePlayerOrder(list);
        assertEquals(List.of(old, late), list);
    }
}
