package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.FileStorage;
import com.brisato.standin.PushServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The controller key maps (what BrisatoControllerService loads at its start): with no key map on
 * the device, it is checked for and downloaded from the web server, then loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyMapDownloadTest {
    @Test
    public void aKeyMapIsDownloadedAndLoaded() throws Exception {
        // the loader drops a file of 10000 bytes or less as broken
        String keyMap = "<controllerkeymap timeStamp=\"5\" version=\"1\"><keymap keymapid=\"1\">"
                + "<key controllerkey=\"96\" action=\"2\">23</key></keymap>"
                + "<controllermap name=\"Pad X\" source=\"1025\" driver=\"4\" type=\"0\" addr=\"\" keymapid=\"1\"/>"
                + "<!--" + "-".repeat(10000).replace("--", "- ") + "--></controllerkeymap>";
        Context app = RuntimeEnvironment.getApplication();
        PushServerStandIn server = new PushServerStandIn();
        server.answers.put("/Platform/app/CheckControllerKeyMapUpdateTimeAction", "{\"controllerKeyMapTime\":5}".getBytes());
        server.answers.put("/Platform/app/loadControllerKeyMap", keyMap.getBytes());
        try {
            ReflectionHelpers.setStaticField(ServerUrls.class, "webServerUrl", server.url());
            ControllerKeyMapManager manager = ControllerKeyMapManager.getInstance(app, new Handler(Looper.getMainLooper()));
            AtomicBoolean loaded = new AtomicBoolean();
            manager.setUpdateListener(new ControllerKeyMapManager.OnControllerKeyMapUpdateListener() {
                public void onControllerKeyMapUpdate() { }
                public void onControllerKeyMapLoadComplete() { loaded.set(true); }
            });
            manager.reloadKeyMap(false);
            for (int i = 0; i < 200 && !loaded.get(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(25);
            }
            assertTrue(ControllerKeyMapManager.hasKeyMapFile(app));
            // other apps may read the key map, its folder and the data folder, but not write them
            File keyMapFile = new File(FileStorage.getKeymapDir(app) + FileStorage.keymapFileName);
            for (File f : new File[] {keyMapFile, keyMapFile.getParentFile(), keyMapFile.getParentFile().getParentFile()}) {
                assertFalse(Files.getPosixFilePermissions(f.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
            }
            ControllerDeviceInfo pad = manager.findControllerByName("Pad X");
            assertEquals(23, pad.getKeyMap()[96]);
            assertNull(manager.findControllerByName("Pad Y"));
            assertTrue(server.requests.contains("/Platform/app/loadControllerKeyMap"));
            manager.exit();
        } finally {
            server.stop();
        }
    }
}
