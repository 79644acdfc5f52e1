package ru.valrerio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/**
 * The Valrerio Unity game (001): its main activity is ValrerioActivity, and the game's scripts ask
 * it for the VR service and for permissions.
 */
@RunWith(RobolectricTestRunner.class)
public class ValrerioActivityTest {

    @Test
    public void onAPlainPhoneTheTokenCheckRefusesTheVrServiceSoPauseAndResumeReachNone() {
        ActivityController<ValrerioActivity> game = Robolectric.buildActivity(ValrerioActivity.class).setup();
        RuntimeException e = assertThrows(RuntimeException.class, () -> game.get().getVRServiceGL());
        assertTrue(e.getMessage(), e.getMessage().startsWith("VerifyTokenData failed"));
        // no service was kept: the game pauses and resumes as a plain Unity game, and asks again
        game.pause().resume();
        assertThrows(RuntimeException.class, () -> game.get().getVRServiceGL());
    }

    @Test
    public void onlyPermissionsNotYetGrantedAreRequested() {
        ValrerioActivity game = Robolectric.buildActivity(ValrerioActivity.class).setup().get();
        // Robolectric grants the app what its manifest asks for: here the camera only
        shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).requestedPermissions =
                new String[] {Manifest.permission.CAMERA};
        game.requestOnlyUngainedPermission(new String[] {Manifest.permission.CAMERA});
        assertNull(shadowOf(game).getLastRequestedPermission());

        game.requestOnlyUngainedPermission(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        ShadowActivity.PermissionsRequest asked = shadowOf(game).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        assertEquals(100, asked.requestCode);
    }
}
