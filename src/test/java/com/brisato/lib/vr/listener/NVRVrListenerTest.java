package com.brisato.lib.vr.listener;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.service.vr.VrListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The library's manifest declares NVRVrListener as the VR listener the system binds. */
@RunWith(RobolectricTestRunner.class)
public class NVRVrListenerTest {

    @Test
    public void theSystemFindsTheVrListenerBehindItsBindPermission() {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(VrListenerService.SERVICE_INTERFACE), 0);
        assertEquals(1, found.size());
        assertEquals(NVRVrListener.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_VR_LISTENER_SERVICE", found.get(0).serviceInfo.permission);
    }

    @Test
    public void a2dAppInVrGivesNoComponentAndIsLogged() {
        // Android passes a null component when a 2D app shows in VR
        Robolectric.setupService(NVRVrListener.class).onCurrentVrActivityChanged(null);
        assertEquals("onCurrentVrActivityChanged:null", ShadowLog.getLogsForTag("ccc").get(0).msg);
    }
}
