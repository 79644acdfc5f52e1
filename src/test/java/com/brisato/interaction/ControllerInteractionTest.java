package com.brisato.interaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRAction.NACTION_HAND_TYPE;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.standin.NativeControllerStandIn;
import com.brisato.standin.NativeVRCoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Controllers (002): the GL service starts the interaction manager (doInit); the native core
 * reports devices, keys, touches and poses; the queries answer from the core's keys.
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerInteractionTest {

    /** A model config: path and 25 numbers. */
    public static final String CONFIG = "ctrl,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25";

    /** The core a run with controllers sees: version 400, left hand connected, keys for the queries. */
    public static BrisatoVRService startCoreWithControllers() {
        stopCore(); // a service left by another run would not start the manager again
        NativeVRCoreStandIn.servicePtr = 7;
        NativeVRCoreStandIn.intKeys.put(17, 400);
        NativeVRCoreStandIn.intKeys.put(92, 80);   // left battery
        NativeVRCoreStandIn.intKeys.put(94, 1);    // hand mode
        NativeVRCoreStandIn.intKeys.put(108, 1);   // controller model supported
        NativeVRCoreStandIn.intKeys.put(112, 24);  // model type
        NativeVRCoreStandIn.stringKeys.put(110, CONFIG);  // Unity's model config
        NativeControllerStandIn.devices.add(new NVRActionDevice("pad", 24, 1, 0, 0, 0));
        NativeControllerStandIn.poses.put(1, new float[]{1, 0, 0, 0, 0.1f, 0.2f, 0.3f});
        // the service an app gets; its start calls NVRInteractionManager.doInit(this)
        return BrisatoVR.getBrisatoVRService(RuntimeEnvironment.getApplication());
    }

    public static void stopCore() {
        BrisatoVR.destroyBrisatoVRService();
        NVRInteractionManager.clear();
        NativeVRCoreStandIn.reset();
        NativeControllerStandIn.devices.clear();
        NativeControllerStandIn.poses.clear();
        NativeControllerStandIn.resets = 0;
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(NVRInteractionManager.class.getClassLoader(), "com.brisato.lib.vr.BrisatoVRApi"), "NVR_SDK_VERSION", -1);
    }

    @Before
    public void start() {
        startCoreWithControllers();
    }

    @After
    public void stop() {
        stopCore();
    }

    @Test
    public void theCoresControllerEventsReachTheListenersAndTheQueriesAnswerFromItsKeys() {
        NVRInteractionManager manager = NVRInteractionManager.getInstance();
        assertTrue(manager.isInteractionSDKEnabled());
        assertEquals("pad", manager.getDeviceList().get(0).name);
        assertTrue(manager.isLeftHandConnected());
        assertEquals(NVRAction.NACTION_CONNECT_STATE.DISCONNECT, manager.getConnectState(NACTION_HAND_TYPE.HAND_RIGHT));
        assertEquals(80, manager.getControllerBatteryLevel(NACTION_HAND_TYPE.HAND_LEFT));
        assertEquals(1, manager.getControllerHandMode());
        assertEquals(24, manager.getControllerModelType());
        assertEquals("ctrl/controller_model.obj", manager.getControllerLeftObjPath(ControllerConfig.CONFIG_TYPE_UNITY));
        assertArrayEquals(new float[]{1, 0, 0, 0, 0.1f, 0.2f, 0.3f}, manager.getControllerRotPos(NACTION_HAND_TYPE.HAND_RIGHT), 0);
        manager.resetController();
        assertEquals(1, NativeControllerStandIn.resets);

        List<String> heard = new ArrayList<>();
        // a device listener hears the known device at once
        manager.setOnDeviceListener((NVRCDeviceListener) (state, hand, name) -> heard.add(state + " " + hand + " " + name));
        manager.setCKeyListener(new NVRCKeyListener() {
            public void onCKeyDown(int keyId, NVRCKeyEvent e) { heard.add("down " + keyId + " " + e.getType()); }
            public void onCKeyUp(int keyId, NVRCKeyEvent e) { heard.add("up " + keyId + " " + e.getType()); }
        });
        manager.setCTouchListener((NVRCTouchListener) e -> heard.add("touch " + e.getAction() + " " + e.getX() + " " + e.getType()));
        manager.setControllerPoseListener((pos, rot) -> heard.add("pose " + pos[0] + " " + rot[0]));

        // what the native core calls: the right hand connects, a key goes down and up, a touch, a pose
        NativeControllerStandIn.devices.add(new NVRActionDevice("right", 24, 1, 1, 0, 0));
        manager.notifyDeviceEvent(1, 1, 24);
        manager.notifyControllerKeyEvent(96, 0, 1);
        manager.notifyControllerKeyEvent(96, 1, 1);
        manager.notifyControllerKeyEvent(96, 2, 1);   // neither down nor up: dropped
        manager.notifyControllerTouchEvent(2, 0, 0.5f, 0.25f);
        manager.notifyControllerPoseData(new float[]{3}, new float[]{4});
        assertEquals(List.of("CONNECT HAND_LEFT pad", "CONNECT HAND_RIGHT right", "down 96 2", "up 96 2",
                "touch 2 0.5 1", "pose 3.0 4.0"), heard);
        assertTrue(manager.isRightHandConnected());
    }
}
