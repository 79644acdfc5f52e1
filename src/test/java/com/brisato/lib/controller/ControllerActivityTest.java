package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Process;
import android.view.KeyEvent;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's activities as an app's or a game's activity: each registers its controller service,
 * routes input through it and exits on the select key (109).
 */
@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest {
    private final ControllerHost host = new ControllerHost();
    private final List<String> heard = new ArrayList<>();

    @After
    public void reset() {
        ControllerHost.reset();
    }

    @Test
    public void anAppActivityRoutesKeysThroughItsServiceAndExitsOnSelectTwice() throws Exception {
        GeneralControllerActivity activity = Robolectric.buildActivity(GeneralControllerActivity.class).setup().get();
        activity.mControllerService.setKeyListener(new OnKeyListener() {
            public void onControllerKeyDown(int player, int key, ControllerKeyEvent e) { heard.add("down " + key); }
            public void onControllerKeyUp(int player, int key, ControllerKeyEvent e) { }
        });
        ControllerHost.settle();
        assertNotNull(host.driver.listener);
        assertTrue(activity.dispatchKeyEvent(ControllerHost.padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        ControllerHost.settle();
        assertEquals(List.of("down 96"), heard);

        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 109)));
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 109)));
        ControllerHost.settle();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void aUnityGameExitsOnTheControllersSelectTwice() throws Exception {
        ExUnityGameActivity game = Robolectric.buildActivity(ExUnityGameActivity.class).setup().get();
        ControllerHost.settle();
        host.driverKey(0, 109);
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(game.isFinishing());
        host.driverKey(0, 109);
        assertTrue(game.isFinishing());
    }

    @Test
    public void aVrGameTogglesItsArrowCursorAndClosesThroughTheSplitTip() throws Exception {
        ExVRUnityGameActivity game = Robolectric.buildActivity(ExVRUnityGameActivity.class).setup().get();
        ControllerHost.settle();
        host.driverKey(0, 108);
        List<ImageView> cursor = host.overlays();
        assertEquals(2, cursor.size());
        int arrow = game.getResources().getIdentifier("arrow", "drawable", game.getPackageName());
        assertEquals(arrow, shadowOf(cursor.get(0).getDrawable()).getCreatedFromResId());
        host.driverKey(0, 108);
        assertEquals(0, host.overlays().size());

        host.driverKey(0, 109);
        ShadowActivity.IntentForResult tip = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(VRTipActivity.class.getName(), tip.intent.getComponent().getClassName());
        VRTipActivity first = Robolectric.buildActivity(VRTipActivity.class, tip.intent).setup().get();
        ControllerHost.settle();
        host.driverKey(0, 109);
        assertTrue(first.isFinishing());
        assertEquals(101, shadowOf(first).getResultCode());
        shadowOf(game).receiveResult(tip.intent, 101, null);
        assertTrue(game.isFinishing());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        VRTipActivity second = Robolectric.buildActivity(VRTipActivity.class, tip.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertFalse(second.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(second.isFinishing());
    }
}
