package ralvaren.controller.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ralvaren.controller.service.ControllerServiceStandIn;

/**
 * The controller SDK as an app and a game use it, against the stand-in controller-service app.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerSdkTest {

    private final ComponentName app =
            new ComponentName("ralvaren.controller", "ralvaren.controller.ControllerService");
    private final ControllerServiceStandIn service = new ControllerServiceStandIn(12);
    private final List<Object> heard = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerUnity.mControllerService = null;
    }

    /** Installs the controller-service app, answering binds with the given binder. */
    private void install(IBinder binder) {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(app);
        shadowOf(application.getPackageManager())
                .addIntentFilterForService(app, new IntentFilter(Controller.SERVICE_NAME));
        shadowOf(application).setComponentNameAndServiceForBindService(app, binder);
    }

    private ControllerService start() {
        ControllerService controller = Controller.getController(activity);
        controller.setCServiceListener(heard::add);
        controller.onStart();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Bundle event(String key, float value, int deviceId) {
        Bundle bun = new Bundle();
        bun.putFloat(key, value);
        bun.putInt("deviceId", deviceId);
        return bun;
    }

    @Test
    public void bindsTheServiceAndReportsIt() throws Exception {
        install(service);
        ControllerService controller = start();

        assertEquals(List.of(true), heard);
        assertTrue(controller.isEnable());
        assertTrue(service.listener != null);
        assertEquals(Boolean.TRUE, service.toastEnabled);

        controller.onStop();
        assertNull(service.listener);
    }

    /** A second onStart while the first bind is pending keeps the app's listener. */
    @Test
    public void onStartTwiceBeforeTheServiceConnectsStillReportsIt() {
        install(service);
        ControllerService controller = Controller.getController(activity);
        controller.setCServiceListener(heard::add);
        controller.onStart();
        controller.onStart();
        shadowOf(Looper.getMainLooper()).idle();

        // Robolectric also connects the unbound first connection, so "true" may come twice.
        assertTrue(heard.contains(true));
        assertTrue(controller.isEnable());
    }

    @Test
    public void withNoServiceInstalledTheResultIsFalse() {
        ControllerService controller = start();

        assertEquals(List.of(false), heard);
        assertEquals(-1, controller.getVersion());
        assertNull(controller.getParameters("device_battery#0"));
    }

    @Test
    public void eventsReachTheirListeners() throws Exception {
        install(service);
        ControllerService controller = start();
        controller.setCKeyListener(new OnCKeyListener() {
            public void onCKeyDown(int keyCode, CKeyEvent event) {
                heard.add("down " + keyCode);
            }

            public void onCKeyUp(int keyCode, CKeyEvent event) {
                heard.add("up " + keyCode);
            }
        });
        controller.setCTouchListener(e -> heard.add("touch " + e.getX()));
        controller.setCMotionListener(e -> heard.add("motion " + e.getUnityMessage()[3]));
        controller.setCQuatListener(e -> heard.add("quat " + e.getUnityMessage()[3]));
        controller.setCSensorListener((deviceId, e) -> heard.add("sensor " + deviceId));
        controller.setCGestureListener(e -> heard.add("gesture " + e.getGesture()));
        controller.setCBrainListener(new OnCBrainListener() {
            public void onCBrainEvent(CBrainEvent event) {
                heard.add("brain " + event.getUnityMessage()[1]);
            }

            public void onCBlinkEvent(CBlinkEvent event) {
                heard.add("blink " + event.getBlink());
            }
        });
        controller.setCBikeListener(e -> heard.add("bike " + e.getAngle()));
        controller.setCFiveDTechListener(e -> heard.add("5d " + e.getElements()[4][3]));
        heard.clear();

        service.sendKey(new CKeyEvent(CKeyEvent.ACTION_DOWN, CKeyEvent.KEYCODE_BUTTON_A, 1, 5).getBundle());
        service.sendKey(new CKeyEvent(CKeyEvent.ACTION_UP, CKeyEvent.KEYCODE_BUTTON_B, 1, 6).getBundle());
        service.send("Touch", new CTouchEvent(CTouchEvent.ACTION_MOVE, 0.5f, 0.25f, 7, 1).getBundle());
        service.send("Motion", event("rz", -0.75f, 1));
        service.send("Quat", event("w", 0.5f, 1));
        // The sensor type (1) differs from the device id (3) that the listener is handed.
        service.send("Sensor", new CSensorEvent(CSensorEvent.TYPE_GYROSCOPE, 3, 8,
                new float[]{1, 2, 3}).getBundle());
        service.send("Gesture", new CGestureEvent(1, CGestureEvent.GESTURE_SHOOT, 9).getBundle());
        service.send("Brain", new CBrainEvent(1, 2, 60, 40, 10).getBundle());
        service.send("Blink", new CBlinkEvent(1, 80, 11).getBundle());
        service.send("Bike", new CBikeEvent(1, 35, 12).getBundle());
        float[][] fiveD = new float[5][4];
        fiveD[4][3] = 9.5f;
        service.send("FiveDTech", new CFiveDTeachEvent(fiveD, 13, 1).getBundle());

        assertEquals(List.of("down 96", "up 97", "touch 0.5", "motion -0.75", "quat 0.5",
                "sensor 3", "gesture 6", "brain 60", "blink 80", "bike 35", "5d 9.5"), heard);
    }

    @Test
    public void aPausedSdkDropsEventsButNotDeviceChanges() throws Exception {
        install(service);
        IIControllerService controller = (IIControllerService) start();
        controller.setCGestureListener(e -> heard.add("gesture " + e.getGesture()));
        controller.setOnDeviceListener((state, device) -> heard.add("device " + state));
        heard.clear();

        controller.onPause();
        service.send("Gesture", new CGestureEvent(1, CGestureEvent.GESTURE_SHOOT, 9).getBundle());
        service.listener.onDeviceConnectState(2, new CDevice("pad", false, CDevice.DEVICE_PICO, 0).getBundle());
        assertEquals(-1, controller.getVersion());
        controller.onResume();
        service.send("Gesture", new CGestureEvent(1, CGestureEvent.GESTURE_RELAX, 10).getBundle());

        assertEquals(List.of("device 2", "gesture 0"), heard);
    }

    @Test
    public void queriesAnswerFromTheService() throws Exception {
        install(service);
        IIControllerService controller = (IIControllerService) start();
        service.devices.add(new CDevice("pad", true, CDevice.DEVICE_PICO, CDevice.MODE_GUN).getBundle());
        service.sendKey(new CKeyEvent(CKeyEvent.ACTION_UP, CKeyEvent.KEYCODE_BUTTON_X, 2, 5).getBundle());

        controller.setParameters("device_battery#2=87");
        controller.setHandMode(CHandMode.LEFT_HAND_MODE);

        assertEquals("87", controller.getParameters("device_battery#2"));
        assertEquals(CHandMode.LEFT_HAND_MODE, controller.getHandMode());
        assertEquals(12, controller.getVersion());
        assertEquals(1, controller.getCKeyState(2)[CKeyEvent.KEYCODE_BUTTON_X]);
        assertEquals(List.of(new CDevice("pad", true, CDevice.DEVICE_PICO, CDevice.MODE_GUN)),
                controller.getCDevices());
        assertEquals(CDevice.DEVICE_PICO, controller.getDeviceType());
        assertTrue(controller.isQuatConn());
    }

    /**
     * The service app runs in another process: every call crosses the binder as parcels.
     */
    @Test
    public void callsCrossTheBinderAsParcels() throws Exception {
        install(new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                    int flags) throws android.os.RemoteException {
                return service.transact(code, data, reply, flags);
            }
        });
        IIControllerService controller = (IIControllerService) start();
        service.devices.add(new CDevice("pad", false, CDevice.DEVICE_XIAOG, 0).getBundle());
        service.sendKey(new CKeyEvent(CKeyEvent.ACTION_UP, CKeyEvent.KEYCODE_BUTTON_Y, 2, 5,
                CKeyEvent.NOLO_RIGHT).getBundle());
        service.send("Sensor", new CSensorEvent(CSensorEvent.TYPE_MAGNETIC, 2, 8,
                new float[]{4, 5, 6}).getBundle());

        controller.setParameters("mode=1;nolo_battery#1=40");

        assertEquals(List.of(true), heard);
        assertEquals("40", controller.getParameters("nolo_battery#1"));
        assertEquals(1, controller.getCKeyState(CKeyEvent.NOLO_RIGHT, 2)[CKeyEvent.KEYCODE_BUTTON_Y]);
        assertArrayEquals(new float[]{4, 5, 6},
                controller.getCSensorEvent(CSensorEvent.TYPE_MAGNETIC, 2).getValues(), 0);
        assertEquals(List.of("pad"), controller.getCSupportDevices());
        assertEquals(List.of(new CDevice("pad", false, CDevice.DEVICE_XIAOG, 0)),
                controller.getCDevices());
    }

    @Test
    public void unityStaticsAnswerFromTheService() throws Exception {
        install(service);
        ControllerUnity.onStart(activity);
        // Before the bind completes, the battery reads as unknown rather than failing.
        assertEquals(-1, ControllerUnity.getControllerPower(2));
        shadowOf(Looper.getMainLooper()).idle();

        Bundle pose = new Bundle();
        pose.putInt("type", CTouchEvent.NOLO_LEFT);
        pose.putFloat("y", 1.5f);
        pose.putFloat("qw", 1f);
        service.send("Pose", pose);
        service.send("Motion", event("x", 0.25f, 2));
        service.setParameters("device_battery#2=55");

        assertEquals(55, ControllerUnity.getControllerPower(2));
        assertArrayEquals(new float[]{0.25f, 0, 0, 0}, ControllerUnity.getMotion(2), 0);
        assertArrayEquals(new float[]{1, 0, 1.5f, 0, 0, 0, 0, 1},
                ControllerUnity.getCPoseEvent(CTouchEvent.NOLO_LEFT, 0), 0);
        assertTrue(ControllerUnity.isDeviceConn(CTouchEvent.NOLO_LEFT));

        ControllerUnity.onStop();
        assertArrayEquals(new float[8], ControllerUnity.getCPoseEvent(CTouchEvent.NOLO_LEFT, 0), 0);
        assertEquals(-1, ControllerUnity.getControllerPower(2));
    }
}
