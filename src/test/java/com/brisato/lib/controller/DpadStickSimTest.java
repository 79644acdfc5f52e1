package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brisato.standin.InputSystemStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * D-pad mode turns controller keys into remote-control keys injected into the system; stick
 * simulation turns keys and sticks into touches on the game's screen; combinations of keys act
 * as one.
 */
@RunWith(RobolectricTestRunner.class)
public class DpadStickSimTest {
    private final ControllerHost host = new ControllerHost();

    /** A Unity game's activity; its screen records the touches it gets. */
    public static class Game extends ExUnityGameActivity {
        final List<String> touches = new ArrayList<>();

        @Override
        public boolean dispatchTouchEvent(MotionEvent e) {
            touches.add(e.getActionMasked() + " " + (int) e.getX() + "," + (int) e.getY());
            return true;
        }
    }

    @After
    public void reset() {
        ControllerHost.reset();
    }

    /** What the system was sent since the last call: key code and action of each key. */
    private static List<String> injected() {
        List<String> keys = new ArrayList<>();
        for (InputEvent e : InputSystemStandIn.injected) {
            keys.add(((KeyEvent) e).getKeyCode() + "/" + ((KeyEvent) e).getAction());
        }
        InputSystemStandIn.injected.clear();
        return keys;
    }

    private static void press(ControllerService service, int code) throws Exception {
        assertTrue(service.handleExternalInput(ControllerHost.padKey(KeyEvent.ACTION_DOWN, code)));
        ControllerHost.settle();
    }

    @Test
    public void dpadModeInjectsTheKeysOfItsTable() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerService service = Controller.getControllerService(activity);
        service.register();
        ControllerHost.settle();
        DpadService dpad = service.getDpadService();
        dpad.startDpadMode(0);
        assertTrue(dpad.isDpadMode());
        dpad.addKeyPair(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_ENTER);
        press(service, KeyEvent.KEYCODE_BUTTON_A);
        press(service, KeyEvent.KEYCODE_BUTTON_X);
        assertEquals(List.of("66/0", "23/0"), injected());
        // a key the table drops falls back to the face-button swap
        dpad.removeKeyPair(KeyEvent.KEYCODE_BUTTON_A);
        press(service, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of("100/0"), injected());
        dpad.stopDpadMode();
        assertFalse(dpad.isDpadMode());
        press(service, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of(), injected());
        // starting twice, one stop still restores the mode and table from before the first start
        dpad.startDpadMode(0);
        dpad.startDpadMode(0);
        dpad.stopDpadMode();
        assertFalse(dpad.isDpadMode());
        press(service, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(List.of(), injected());
    }

    @Test
    public void stickSimulationTouchesWhereTheGamesTouchMapSays() throws Exception {
        try (FileWriter map = new FileWriter(FileStorage.getCustomGameMapDir(host.app) + host.app.getPackageName() + ".xml")) {
            map.write("<touchmap game_packagename=\"" + host.app.getPackageName() + "\">"
                    + "<key controllerkey=\"-1\" type=\"1\" touchX=\"0.25\" touchY=\"0.5\" radius=\"0.1\" focus=\"0\" flag=\"0\"/>"
                    + "<key controllerkey=\"96\" type=\"0\" touchX=\"0.75\" touchY=\"0.5\" radius=\"0\" focus=\"0\" flag=\"0\"/>"
                    + "</touchmap>");
        }
        Game game = Robolectric.buildActivity(Game.class).setup().get();
        ControllerHost.settle();
        for (float x : new float[] {0.5f, 0.5f, 0f}) {
            host.driver.listener.onStickEvent(new StickEvent[] {new StickEvent(new float[] {x, 0}, 1)});
            ControllerHost.settle();
        }
        // a repeated press lifts the finger and touches again
        host.driverKey(0, 96);
        host.driverKey(0, 96);
        host.driverKey(1, 96);
        assertEquals(List.of("0 80,235", "2 90,235", "1 90,235", "0 240,235", "1 240,235", "0 240,235", "1 240,235"),
                game.touches);
    }

    @Test
    public void aCombinationIsSentOnceAllItsKeysAreHeld() {
        final CombKeyService.CombKey lr = new CombKeyService.CombKey("L1+R1", new int[] {102, 103});
        final List<String> sent = new ArrayList<>();
        ComboKeyHandler handler = new ComboKeyHandler(1, new ICombKeyManager() {
            public List getCombKeyList(int keyCode) { return keyCode == 102 || keyCode == 103 ? List.of(lr) : null; }
            public void cancelSingleKey(int player, int keyCode) { sent.add("cancel " + keyCode); }
            public void sendCombKey(int player, int action, CombKeyService.CombKey combKey) { sent.add(combKey.token + " " + action); }
            public void sendSingleKey(ControllerKeyEvent e) { sent.add("single " + e.getKeyCode() + " " + e.getAction()); }
            public void sendDelayedSingleKey(ControllerKeyEvent e) { sent.add("later " + e.getKeyCode() + " " + e.getAction()); }
        });
        for (int[] key : new int[][] {{0, 102}, {0, 103}, {1, 103}, {1, 102}, {0, 96}}) {
            handler.handleKeyEvent(new ControllerKeyEvent(key[0], key[1], 1));
        }
        assertEquals(List.of("later 102 0", "cancel 102", "cancel 103", "L1+R1 0", "L1+R1 1", "later 102 1", "single 96 0"), sent);
        // another player's held key does not complete this player's combination
        sent.clear();
        handler.handleKeyEvent(new ControllerKeyEvent(0, 102, 2));
        handler.handleKeyEvent(new ControllerKeyEvent(0, 103, 1));
        assertEquals(List.of("single 102 0", "later 103 0"), sent);
    }
}
