package com.brisato.lib.xr.unity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.brisato.interaction.ControllerInteractionTest;
import com.brisato.interaction.NVRInteractionManager;
import com.brisato.standin.NativeControllerStandIn;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * The Unity controller plugin (008): a Unity game makes a BrisatoInteractionSDK; the native
 * core's controller events reach Unity as messages 1015 (key), 1016 (touch), 1017 (connect).
 */
@RunWith(RobolectricTestRunner.class)
public class BrisatoInteractionSDKTest {

    @Before
    public void start() {
        ControllerInteractionTest.startCoreWithControllers();
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void stop() {
        ControllerInteractionTest.stopCore();
        UnityPlayer.sentMessages.clear();
    }

    static void core(String method, Object... args) {
        ClassParameter<?>[] params = new ClassParameter<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            params[i] = ClassParameter.from(args[i] instanceof Float ? float.class : int.class, args[i]);
        }
        ReflectionHelpers.callInstanceMethod(NVRInteractionManager.getInstance(), method, params);
    }

    static List<String> unityReceived() {
        List<String> got = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            got.add(m[0] + "." + m[1] + " " + m[2]);
        }
        return got;
    }

    @Test
    public void controllerEventsReachUnityAndTheQueriesAnswer() {
        BrisatoInteractionSDK sdk = new BrisatoInteractionSDK();
        core("notifyDeviceEvent", 0, 0, 24);          // the left pad goes away
        core("notifyControllerKeyEvent", 96, 0, 1);
        core("notifyControllerKeyEvent", 96, 1, 1);
        core("notifyControllerTouchEvent", 2, 0, 0.5f, 0.25f);
        assertEquals(List.of("NxrViewerMain.onHandleAndroidMsg 1017_1_0_pad",
                "NxrViewerMain.onHandleAndroidMsg 1017_0_0_pad",
                "NxrViewerMain.onHandleAndroidMsg 1015_0_96_2",
                "NxrViewerMain.onHandleAndroidMsg 1015_1_96_2",
                "NxrViewerMain.onHandleAndroidMsg 1016_2_0.5_0.25_1"), unityReceived());

        assertArrayEquals(new float[]{1, 0, 0, 0, 0.1f, 0.2f, 0.3f}, sdk.getControllerPose(1), 0);
        assertEquals(80, sdk.getControllerBatteryLevel(0));
        assertEquals(1, sdk.getControllerHandMode());
        assertEquals(24, sdk.getControllerModelType());
        assertEquals(ControllerInteractionTest.CONFIG, sdk.getControllerModelConfig(1));
        sdk.resetController();
        assertEquals(1, NativeControllerStandIn.resets);
    }
}
