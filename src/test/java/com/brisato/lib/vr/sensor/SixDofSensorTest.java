package com.brisato.lib.vr.sensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.VrAppStartTest;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoBaseVerifyService;
import com.brisato.service.BrisatoService;
import com.brisato.standin.DlodloServiceStandIn;
import com.brisato.standin.NativeVRCoreStandIn;
import com.brisato.standin.VRSystemServiceStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The 6DoF mode and the sensor source the GL service picks at its start: the mode from the
 * vendor service's parameters or the app's meta-data goes to the core's keys; head positions of
 * the 6DoF service stay behind its plugin licence; the phone's sensors or the Dlodlo app feed
 * the head rotation.
 */
@RunWith(RobolectricTestRunner.class)
public class SixDofSensorTest {
    private static final ComponentName DLODLO = new ComponentName("com.dlodlo.dataprovider", "com.dlodlo.dataprovider.Service");
    private final Application app = RuntimeEnvironment.getApplication();
    private final VRSystemServiceStandIn system = new VRSystemServiceStandIn();

    @Before
    public void core() {
        NativeVRCoreStandIn.servicePtr = 7;
        VrAppStartTest.installVendorService(app, system);
    }

    @After
    public void clear() {
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.destroyNVRSensor();
        SixDofManager.clear();
        BrisatoPluginManager.clear();
        NativeVRCoreStandIn.reset();
    }

    private BrisatoVRService start(Bundle metaData) {
        app.getApplicationInfo().metaData = metaData;
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        BrisatoVR.initMetaData(app);
        BrisatoVRService gl = BrisatoVR.getBrisatoVRService(app);
        shadowOf(Looper.getMainLooper()).idle();
        return gl;
    }

    @Test
    public void theModeGoesToTheCorePositionsStayBehindTheLicenceAndPhoneSensorsFeedTheHead() {
        system.parameters.put("six_dof_mode", "1");
        system.parameters.put("six_dof_type", "1");
        Bundle meta = new Bundle();
        meta.putString("BRISATO_SIX_DOF_MODE", "0"); // the app's meta-data wins over the system
        BrisatoVRService gl = start(meta);
        assertEquals(1, (int) NativeVRCoreStandIn.intKeys.get(66));
        assertEquals(0, (int) NativeVRCoreStandIn.intKeys.get(79));
        assertEquals(0, (int) NativeVRCoreStandIn.intKeys.get(41)); // phone sensors

        // the 6DoF service, refused: not a pro key store
        Brisato6DOFService sixDof = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, app);
        List<String> heard = new ArrayList<>();
        sixDof.setServiceErrorListener(new BrisatoBaseVerifyService.IServiceErrorListener() {
            public void onKeyStoreException() { heard.add("keystore"); }
            public void onServerVerifyFailed() { heard.add("server"); }
            public void onServiceReady(BrisatoService.TYPE type, boolean ok) { }
        });
        BrisatoPluginManager.getInstance().registerVerifyListener(new com.brisato.lib.vr.listener.NVRVerifyListener() {
            public void onVerifySuccess() { }
            public void onVerifyFailed(int code) { }
        });
        List<float[]> positions = new ArrayList<>();
        List<Integer> sensorEvents = new ArrayList<>();
        NVRSensor sensor = gl.getNVRSensor();
        assertTrue(sensor instanceof AndroidExtSensor);
        android.hardware.SensorManager phone = app.getSystemService(android.hardware.SensorManager.class);
        Sensor gyro = org.robolectric.shadows.ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(phone).addSensor(gyro);
        sensor.start(app, 102, new NVRSensorListener() {
            public void onSensorChanged(SensorEvent event) { sensorEvents.add(event.sensor.getType()); }
            public void onAccuracyChanged(Sensor s, int accuracy) { }
            public void onHeadRotation(float[] rotation) { }
            public void onHeadPosition(float[] position) { positions.add(position); }
        });
        SixDofManager.getInstance().updateHeadPosition(0.1f, 0.2f, 0.3f); // mode 0 passes positions on
        assertTrue(positions.isEmpty());
        assertFalse(sixDof.isDeviceConnected());
        // behind the gate: a position the 6DoF service hands its listeners reaches the sensor listener
        ((AndroidExtSensor) sensor).onHeadPosition(new float[]{0.1f, 0.2f, 0.3f});
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.3f}, positions.get(0), 0f);

        // the phone's sensors reach the listener while no 6DoF device is connected
        shadowOf(phone).sendSensorEventToListeners(org.robolectric.shadows.SensorEventBuilder.newBuilder()
                .setSensor(gyro).setValues(new float[]{0.1f, 0, 0}).setTimestamp(1).build());
        assertEquals(List.of(Sensor.TYPE_GYROSCOPE), sensorEvents);
        sensor.stop();
    }

    @Test
    public void withTheDlodloAppInstalledItIsTheSourceAndItsPermissionIsRefused() {
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(DLODLO);
        shadowOf(app.getPackageManager()).addIntentFilterForService(DLODLO, new IntentFilter("com.dlodlo.dataprovider.IService"));
        DlodloServiceStandIn dlodlo = new DlodloServiceStandIn();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.dlodlo.dataprovider.IService").setPackage("com.dlodlo.dataprovider"), DLODLO, dlodlo);
        BrisatoVRService gl = start(null);
        NVRSensor sensor = gl.getNVRSensor();
        assertTrue(sensor instanceof DlodloSensor);
        assertEquals(1, (int) NativeVRCoreStandIn.intKeys.get(41));
        List<float[]> rotations = new ArrayList<>();
        sensor.start(app, 0, new NVRSensorListener() {
            public void onSensorChanged(SensorEvent event) { }
            public void onAccuracyChanged(Sensor s, int accuracy) { }
            public void onHeadRotation(float[] rotation) { rotations.add(rotation); }
            public void onHeadPosition(float[] position) { }
        });
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(dlodlo.callback);
        assertEquals(1, dlodlo.permissionRequests);
        assertEquals(0, dlodlo.quaternionReads);
        assertTrue(rotations.isEmpty());
        sensor.stop();
        assertEquals(null, dlodlo.callback);
    }
}
