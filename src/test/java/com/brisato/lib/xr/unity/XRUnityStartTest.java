package com.brisato.lib.xr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import com.brisato.event.BrisatoEvent;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.VrAppStartTest;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * A Unity game whose main activity is BrisatoXRUnityActivity (008).
 */
@RunWith(RobolectricTestRunner.class)
public class XRUnityStartTest {

    @Before
    public void declareTheGame() {
        BrisatoVR.destroyBrisatoVRService(); // a service left by another run would skip the token check
        VrAppStartTest.declareNvr(BrisatoXRUnityActivity.class);
        Bundle meta = new Bundle();
        meta.putString("BRISATO_UNITY_VIEWER_NAME", "Viewer");
        RuntimeEnvironment.getApplication().getApplicationInfo().metaData = meta;
        UnityPlayer.sentMessages.clear();
    }

    @After
    public void reset() {
        BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME = "NxrViewerMain";
        BrisatoXRUnityActivity.activityCreated = false;
        BrisatoXRUnityActivity.instance = null;
        UnityPlayer.sentMessages.clear();
    }

    /** Unity's game: the refused main activity, reached as far as the token check lets it. */
    private BrisatoXRUnityActivity refusedGame() {
        ActivityController<BrisatoXRUnityActivity> game = Robolectric.buildActivity(BrisatoXRUnityActivity.class);
        try {
            game.create();
            fail("the token check let the game start");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("VerifyTokenData failed"));
        }
        try {
            game.start().resume();
            fail("the token check let the game resume");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("VerifyTokenData failed"));
        }
        return game.get();
    }

    @Test
    public void onAPlainPhoneTheTokenCheckRefusesTheGameAfterItHookedUnity() {
        BrisatoXRUnityActivity game = refusedGame();
        assertEquals("Viewer", BrisatoXRUnityActivity.UNITY_VIEWER_MAIN_NAME);
        assertTrue(game.unitySurfaceView != null);
        assertEquals(game, BrisatoXRUnityActivity.instance);
    }

    /** Behind the gate: what Android, the voice service and the event bus hand the activity. */
    @Test
    public void keysVoicePhrasesAndPermissionRequestsBehindTheGate() {
        BrisatoXRUnityActivity game = refusedGame();
        AudioManager audio = (AudioManager) game.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(game.onKeyDown(KeyEvent.KEYCODE_POWER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_POWER)));
        game.onVoiceFinishResult("\u589e\u5927\u97f3\u91cf");   // "volume up": 6 goes up by 3
        game.onVoiceFinishResult("\u589e\u5927\u4eae\u5ea6");   // "brightness up" by 42
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(42f / 252f, game.getWindow().getAttributes().screenBrightness, 1e-6f);
        assertEquals(List.of("Viewer.OnVolumnUp ", "Viewer.Volume 6", "Viewer.CloseBox ",
                "Viewer.onHandleAndroidMsg 1006_\u589e\u5927\u97f3\u91cf",
                "Viewer.onHandleAndroidMsg 1006_\u589e\u5927\u4eae\u5ea6"), BrisatoInteractionSDKTest.unityReceived());

        BrisatoEvent event = BrisatoEvent.newInstance("e_rps");
        event.setObjData("names", new String[]{Manifest.permission.CAMERA});
        game.listener.handleEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(Manifest.permission.CAMERA),
                List.of(shadowOf(game).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void theReceiverAndTheVrBroadcasts() {
        BrisatoXRUnityActivity game = refusedGame();
        BrisatoReceiver receiver = new BrisatoReceiver();
        receiver.onReceive(game, new Intent(BrisatoReceiver.RESET_HEADTRACK_ACTION));
        receiver.onReceive(game, new Intent(BrisatoReceiver.ACTION_LOWBATTERY));
        receiver.onReceive(game, new Intent(BrisatoReceiver.ACTION_POWER));
        assertEquals(List.of("Viewer.ResetHeadTrackerFromAndroid ResetHeadTracker", "Viewer.Electricity ",
                "Viewer.CloseBox "), BrisatoInteractionSDKTest.unityReceived());

        BrisatoVRUnityService.setSystemVRMode(1);
        BrisatoVRUnityService.shutdownBroadcast();
        BrisatoVRUnityService.rebootBroadcast();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.brisato.vr.sdk.action.switchvr", sent.get(0).getAction());
        assertTrue(sent.get(0).getBooleanExtra("vr_mode", false));
        assertEquals("com.nvr.action.ACTION_SHUTDOWN", sent.get(1).getAction());
        assertEquals("com.nvr.action.ACTION_REBOOT", sent.get(2).getAction());
    }
}
