package com.brisato.lib.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.lib.vr.VrAppStartTest;
import com.brisato.standin.VRConfigServiceStandIn;
import com.brisato.vrconfig.NVRConfig;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The old Unity VR plugin (007): the game's main activity is BrisatoVRUnityActivity, and the
 * game's scripts call BrisatoVRUnityService; what Unity receives is read from the Unity stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VrUnityStartTest {
    private static final ComponentName CONFIG_APP = new ComponentName("com.brisato.vrconfig", "com.brisato.vrconfig.ConfigService");
    private final Application app = RuntimeEnvironment.getApplication();
    private final VRConfigServiceStandIn configService = new VRConfigServiceStandIn();

    @Before
    public void installTheConfigService() {
        UnityPlayer.sentMessages.clear();
        BrisatoVRUnityService.inited = false;
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(CONFIG_APP);
        shadowOf(app.getPackageManager()).addIntentFilterForService(CONFIG_APP, new IntentFilter("com.brisato.vr.sdk.service"));
        shadowOf(app).setComponentNameAndServiceForBindService(CONFIG_APP, configService);
        // a signed game, not launched with a token
        VrAppStartTest.signTheApp();
    }

    @After
    public void stopTheGame() {
        BrisatoVRUnityService.onStop();
    }

    /** The game, its manifest declaring the NVR category on the main activity when asked. */
    private BrisatoVRUnityActivity startGame(boolean nvrCategory) {
        if (nvrCategory) {
            VrAppStartTest.declareNvr(BrisatoVRUnityActivity.class);
        }
        return Robolectric.buildActivity(BrisatoVRUnityActivity.class).setup().get();
    }

    private static List<String> unityReceived() {
        List<String> all = new ArrayList<>();
        for (String[] m : UnityPlayer.sentMessages) {
            all.add(String.join(" ", m));
        }
        return all;
    }

    @Test
    public void startSendsTheHeadsetConfigAndStateToUnityAndStopUnbinds() throws Exception {
        configService.config = new NVRConfig();
        configService.config.setInter_lens_distance(0.064f);
        BrisatoVRUnityActivity game = startGame(true);
        BrisatoVRUnityService.onStart(game);
        shadowOf(Looper.getMainLooper()).idle();
        configService.listener.setFPS(true);
        stopTheGame();

        // a plain phone: no Brisato OS and no launch token, so the NVR state is 0
        assertEquals(List.of("brisato_vr_obj onNVRStateChanged 0",
                "brisato_vr_obj onNVRConfigChanged 0.064000 0.035000 0.182000 0.146000 0.042000 0.003000 0.125000 0.072000 45.000000 45.000000 45.000000 45.000000",
                "brisato_vr_obj onNVRfpsCollect 1"), unityReceived());
        assertNull(configService.listener);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void aGameWithoutTheNvrCategoryIsRefused() {
        BrisatoVRUnityActivity game = startGame(false);
        assertThrows(IllegalArgumentException.class, () -> BrisatoVRUnityService.onStart(game));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(configService.listener);
        assertTrue(unityReceived().isEmpty());
    }

    @Test
    public void volumeKeysAndResetGoToNvrViewerMainUntilStartThenToTheSdkObject() {
        BrisatoVRUnityActivity game = startGame(true);
        // the game's manifest declares the reset receiver
        app.registerReceiver(new BrisatoReceiver(), new IntentFilter(BrisatoReceiver.RESET_HEADTRACK_ACTION));
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        app.sendBroadcast(new Intent(BrisatoReceiver.RESET_HEADTRACK_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        BrisatoVRUnityService.onStart(game);
        game.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        app.sendBroadcast(new Intent(BrisatoReceiver.RESET_HEADTRACK_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("NvrViewerMain OnVolumnUp ", "NvrViewerMain ResetHeadTrackerFromAndroid ResetHeadTracker",
                "brisato_vr_obj onNVRStateChanged 0", "brisato_vr_obj onVolumnDown ", "brisato_vr_obj onNVRReset ResetHeadTracker"), unityReceived());
    }

    @Test
    public void systemVrModeIsBroadcastFromUnitysActivity() {
        startGame(true);
        BrisatoVRUnityService.setSystemVRMode(1);
        UnityPlayer.currentActivity = null;
        BrisatoVRUnityService.setSystemVRMode(1);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.brisato.vr.sdk.action.switchvr", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("vr_mode", false));
    }
}
