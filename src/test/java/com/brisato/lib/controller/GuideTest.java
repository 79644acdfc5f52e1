package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The guides: InfoActivity shows one of the guide views, and the game guide is laid over the app
 * (split in two in VR mode) until a key.
 */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {
    private final ControllerHost host = new ControllerHost();

    @After
    public void reset() {
        ControllerHost.reset();
    }

    private static InfoActivity info(Intent intent) throws Exception {
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        ControllerHost.settle();
        return activity;
    }

    /** The views of the given type in the activity's content. */
    private static <T extends View> List<T> views(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        List<View> next = new ArrayList<>(List.of(activity.findViewById(android.R.id.content)));
        while (!next.isEmpty()) {
            View view = next.remove(0);
            if (type.isInstance(view)) {
                found.add(type.cast(view));
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                next.add(((ViewGroup) view).getChildAt(i));
            }
        }
        return found;
    }

    private static KeyEvent key(int code) {
        return new KeyEvent(KeyEvent.ACTION_DOWN, code);
    }

    @Test
    public void infoActivityShowsEachGuideView() throws Exception {
        // 0 the guide image, 1 the same side by side; any key closes them
        for (int view = 0; view < 2; view++) {
            InfoActivity guide = info(new Intent().putExtra("view", view));
            assertEquals(view + 1, views(guide, ImageView.class).size());
            guide.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
            assertTrue(guide.isFinishing());
        }
        // 2 more games: the page the extra names; the controller's select closes it
        InfoActivity games = info(new Intent().putExtra("view", 2).putExtra("url", "http://127.0.0.1/games"));
        assertEquals("http://127.0.0.1/games", shadowOf(views(games, WebView.class).get(0)).getLastLoadedUrl());
        host.driverKey(0, 109);
        assertTrue(games.isFinishing());
        // 3 a pushed image, with a close mark; keys count only after two seconds
        File image = new File(host.app.getFilesDir(), "push.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        InfoActivity push = info(new Intent().putExtra("view", 3).putExtra("push_id", 7).putExtra("push_path", image.getPath()));
        assertEquals(2, views(push, ImageView.class).size());
        push.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertFalse(push.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        push.dispatchKeyEvent(key(KeyEvent.KEYCODE_BUTTON_A));
        assertTrue(push.isFinishing());
    }

    @Test
    public void theGameGuideLiesOverTheAppUntilAKey() throws Exception {
        for (int mode : new int[] {2, 3}) {
            ControllerService service = Controller.getControllerService(Robolectric.buildActivity(Activity.class).setup().get());
            service.setSDKMode(mode);
            service.register();
            ControllerHost.settle();
            service.showGameGuide(true);
            ControllerHost.settle();
            List<ImageView> guide = host.overlays();
            // VR mode (3) shows one half per eye
            assertEquals(mode - 1, guide.size());
            host.driverKey(0, KeyEvent.KEYCODE_BUTTON_A);
            assertEquals(0, host.overlays().size());
            service.unregister();
        }
    }

    @Test
    public void showingTheGameGuideAgainKeepsItsImage() throws Exception {
        ControllerService service = Controller.getControllerService(Robolectric.buildActivity(Activity.class).setup().get());
        service.setSDKMode(2);
        service.register();
        ControllerHost.settle();
        service.showGameGuide(true);
        ControllerHost.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        service.showGameGuide(true);
        ControllerHost.settle();
        List<ImageView> guide = host.overlays();
        assertEquals(1, guide.size());
        Bitmap shown = ((BitmapDrawable) guide.get(0).getDrawable()).getBitmap();
        assertNotNull(shown);
        assertFalse(shown.isRecycled());
        service.unregister();
    }
}
