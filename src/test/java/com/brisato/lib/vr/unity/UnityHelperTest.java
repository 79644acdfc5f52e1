package com.brisato.lib.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Surface;

import com.brisato.lib.vr.BrisatoUnityHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The texture helper in a Unity game: Unity hands it a texture, a producer (video, camera) draws
 * into the helper's surface, and Unity copies the newest frame into its texture each frame.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHelperTest {

    private static void produceFrame(BrisatoUnityHelper helper) {
        Surface surface = new Surface(helper.getSurfaceTexture());
        Canvas canvas = surface.lockCanvas(null);
        canvas.drawColor(Color.RED);
        surface.unlockCanvasAndPost(canvas);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unityCopiesOnlyOnceAFrameHasArrivedAndNotBehindTheProKeyCheck() {
        BrisatoUnityHelper helper = new BrisatoUnityHelper();
        assertTrue(helper.setTextureId(7, 64, 32));
        assertEquals(1, helper.getStatus());
        assertFalse(helper.copyTexture());

        produceFrame(helper);
        assertTrue(helper.copyTexture());

        // an app that asks for AR data must hold a pro key store; this one does not
        helper.initARData();
        produceFrame(helper);
        assertFalse(helper.copyTexture());
    }
}
