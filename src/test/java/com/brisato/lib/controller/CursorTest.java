package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The cursor an app shows over itself: the right stick and the controller's mouse motion move it,
 * a confirm key touches the app where it points.
 */
@RunWith(RobolectricTestRunner.class)
public class CursorTest {
    private final ControllerHost host = new ControllerHost();

    /** An app's activity; it records the touches it gets. */
    public static class App extends GeneralControllerActivity {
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

    /** A joystick motion of the pad with the right stick at (z, rz). */
    private static MotionEvent rightStick(float z, float rz) {
        MotionEvent.PointerProperties[] p = {new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] c = {new MotionEvent.PointerCoords()};
        c[0].setAxisValue(MotionEvent.AXIS_Z, z);
        c[0].setAxisValue(MotionEvent.AXIS_RZ, rz);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, p, c, 0, 0, 1, 1, ControllerHost.PAD, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void theCursorMovesWithStickAndMouseAndTouchesWhereItPoints() throws Exception {
        App app = Robolectric.buildActivity(App.class).setup().get();
        ControllerHost.settle();
        app.mCursorService.createCursor(app.getResources().getIdentifier("arrow", "drawable", app.getPackageName()));
        ControllerHost.settle();
        assertTrue(app.mCursorService.isCursorShow());
        WindowManager.LayoutParams at = (WindowManager.LayoutParams) host.overlays().get(0).getLayoutParams();
        assertEquals(235, at.y);

        // the driver's right stick, held right, takes it to the right edge (half the 320 px
        // screen, plus 15 px)
        host.driver.listener.onStickEvent(new StickEvent[] {new StickEvent(new float[] {0, 0, 1, 0}, 1)});
        ControllerHost.settle();
        host.driver.listener.onStickEvent(new StickEvent[] {new StickEvent(new float[4], 1)});
        assertEquals(175, at.x);
        // the pad's motion moves it down
        assertTrue(app.dispatchGenericMotionEvent(rightStick(0, 0.5f)));
        ControllerHost.settle();
        assertTrue(app.dispatchGenericMotionEvent(rightStick(0, 0)));
        assertTrue(at.y > 235);

        assertTrue(app.dispatchKeyEvent(ControllerHost.padKey(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
        assertTrue(app.dispatchKeyEvent(ControllerHost.padKey(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        ControllerHost.settle();
        assertEquals(List.of("0 175," + at.y, "1 175," + at.y), app.touches);

        app.mCursorService.hideCursor();
        ControllerHost.settle();
        assertFalse(app.mCursorService.isCursorShow());
        assertEquals(0, host.overlays().size());
    }
}
