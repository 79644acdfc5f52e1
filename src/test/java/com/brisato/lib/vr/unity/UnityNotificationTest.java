package com.brisato.lib.vr.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.brisato.notificationbar.NotificationManager;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import x.core.ui.view.XAndroidView;

/**
 * The notification bar in a Unity game: Unity's scripts send BrisatoUnityNotification commands
 * from the GL thread; the bar itself comes from the ROM's jar (a stand-in here).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityNotificationTest {

    @Test
    public void unityShowsTheSystemBarInItsTextureAndClicksIt() throws Exception {
        UnityPlayerActivity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        BrisatoUnityNotification bar = BrisatoUnityNotification.getInstance();
        // a phone without the ROM's jar: no bar
        bar.initActivity(game);
        assertEquals(-2, bar.sendCmd(BrisatoUnityNotification.CMD_ID_GET_STATUS));

        // the code looks for the jar relative to the working directory; the class in it is on the class path
        File jar = new File("system/etc/notification/notificationbar.jar");
        jar.getParentFile().mkdirs();
        jar.createNewFile();
        try {
            bar.sendCmd(BrisatoUnityNotification.CMD_ID_INIT, "7,200,100");
        } finally {
            jar.delete();
            new File("system/etc/notification").delete();
            new File("system/etc").delete();
            new File("system").delete();
        }
        shadowOf(Looper.getMainLooper()).idle();
        XAndroidView view = bar.getNotificationView();
        assertEquals(game.findViewById(android.R.id.content), view.getParent());
        assertEquals(200, view.getWidth());
        assertEquals(0, bar.sendCmd(BrisatoUnityNotification.CMD_ID_GET_STATUS));

        bar.sendCmd(BrisatoUnityNotification.CMD_ID_HOVER, "20,10");
        bar.sendCmd(BrisatoUnityNotification.CMD_ID_CLICK, "20,10");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, bar.sendCmd(BrisatoUnityNotification.CMD_ID_COPY_TEXTURE));
        assertEquals(1, bar.sendCmd(BrisatoUnityNotification.CMD_ID_GET_STATUS));

        bar.sendCmd(BrisatoUnityNotification.CMD_ID_DESTROY);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(view.getParent());
        assertEquals(2, bar.sendCmd(BrisatoUnityNotification.CMD_ID_GET_STATUS));
        assertEquals(List.of("hover ACTION_HOVER_ENTER", "hover ACTION_HOVER_MOVE", "click", "unregistered", "hover ACTION_HOVER_EXIT"), NotificationManager.heard);
    }
}
