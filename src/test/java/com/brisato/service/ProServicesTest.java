package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.opengl.Matrix;
import android.os.Looper;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRServiceGL;
import com.brisato.lib.vr.listener.NVRCameraStatusListener;
import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVerifyListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.verify.BrisatoKeyStore;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;
import com.brisato.standin.NativeSLAMStandIn;
import com.brisato.standin.NativeVRCoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The pro services (record, SLAM, marker, camera) and the verification in front of them. On a
 * plain phone the app's key store is not a pro key store, so every gated job is refused; runs of
 * a gated job then begin behind the gate, where the service hands the work on.
 */
@RunWith(RobolectricTestRunner.class)
public class ProServicesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final BrisatoBaseVerifyService.IServiceErrorListener errors = new BrisatoBaseVerifyService.IServiceErrorListener() {
        public void onKeyStoreException() { heard.add("keystore"); }
        public void onServerVerifyFailed() { heard.add("server"); }
        public void onServiceReady(BrisatoService.TYPE type, boolean ok) { heard.add("ready " + type); }
    };

    @Before
    public void firmware() {
        NativeVRCoreStandIn.servicePtr = 7; // the core is started, at version 400: verify listeners, dual-camera SLAM
        NativeVRCoreStandIn.intKeys.put(17, 400);
        NativeSLAMStandIn.reset();
        BrisatoPluginManager.clear();
    }

    @After
    public void clear() {
        for (BrisatoService.TYPE type : new BrisatoService.TYPE[]{BrisatoService.TYPE.VIDEO_CAPTURE, BrisatoService.TYPE.SLAM,
                BrisatoService.TYPE.MARKER, BrisatoService.TYPE.CAMERA, BrisatoService.TYPE.CAMERA2, BrisatoService.TYPE.GESTURE, BrisatoService.TYPE.SIX_DOF}) {
            BrisatoService.getBrisatoService(type, app).stopService();
        }
        BrisatoVideoCapture.getInstance().destroy();
        BrisatoVR.destroyBrisatoVRService();
        BrisatoPluginManager.clear();
        NativeVRCoreStandIn.reset();
    }

    private BrisatoVRServiceGL startVrService() {
        BrisatoVRServiceGL gl = (BrisatoVRServiceGL) BrisatoVR.getBrisatoVRService(app);
        shadowOf(Looper.getMainLooper()).idle();
        return gl;
    }

    @Test
    public void withoutAProKeyStoreTheVerifyResultRefusesEveryDeclaredPlugin() {
        // the GL service reads the app's key store (the Robolectric app's own signature) and the
        // engine type; the app declares its plugins
        BrisatoVRServiceGL gl = startVrService();
        BrisatoPluginManager plugins = BrisatoPluginManager.getInstance();
        plugins.addDeclaredPluginId("RECORD");
        plugins.addDeclaredPluginId("SLAM");
        plugins.addDeclaredPluginId("NOSUCH");
        assertEquals("8, 4, 12", plugins.getDeclaredPluginIds());
        assertFalse(new BrisatoKeyStore(app).isProKeyStore());
        assertFalse(plugins.isProKeyStore());
        assertFalse(gl.isVerifySDKKeyMode()); // no SDK key in the app: the key check is not entered
        assertFalse(plugins.isDeclaredPluginId(4));
        assertFalse(plugins.isDeclaredPluginId(5)); // and undeclared

        BrisatoRecordProService record = (BrisatoRecordProService) BrisatoService.getBrisatoService(BrisatoService.TYPE.VIDEO_CAPTURE, app);
        record.setServiceErrorListener(errors);
        plugins.registerVerifyListener(new NVRVerifyListener() {
            public void onVerifySuccess() { heard.add("success"); }
            public void onVerifyFailed(int code) { heard.add("failed " + code); }
        });
        // the native verify reports the SDK key not found (2): the service hands status 5 on
        ReflectionHelpers.callInstanceMethod(gl, "notifySDKKeyVerifyStatusFromNative",
                ReflectionHelpers.ClassParameter.from(int.class, 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, plugins.getVerifyStatus());
        assertTrue(plugins.dataLoaded());
        assertEquals(List.of("keystore", "failed 5"), heard);
        assertFalse(record.available);
        // the key store is looked at before the status: an undeclared plugin is refused the same way
        BrisatoMarkerService marker = (BrisatoMarkerService) BrisatoService.getBrisatoService(BrisatoService.TYPE.MARKER, app);
        heard.clear();
        marker.setServiceErrorListener(errors);
        marker.verifyResult(0);
        assertEquals(List.of("keystore"), heard);
    }

    @Test
    public void recordIsRefusedAndBehindTheGateCapturesAndScreenShots() throws Exception {
        BrisatoRecordProService record = (BrisatoRecordProService) BrisatoService.getBrisatoService(BrisatoService.TYPE.VIDEO_CAPTURE, app);
        record.setServiceErrorListener(errors);
        record.verifyResult(0); // as the plugin manager hands it: verified, but no pro key store
        NVRVideoCaptureListener capture = new NVRVideoCaptureListener() {
            public void onSuccess() { heard.add("capture ok"); }
            public void onFailed() { heard.add("capture failed"); }
        };
        record.startCapture(capture, new File(app.getCacheDir(), "a.mp4").getPath(), 640, 360);
        assertEquals(List.of("keystore", "capture failed"), heard);

        // behind the gate: what the service hands on once available
        heard.clear();
        BrisatoVideoCapture video = BrisatoVideoCapture.getInstance();
        video.startCapture(capture, record, new File(app.getCacheDir(), "b.mp4").getPath(), 640, 360, false);
        video.startCapture(capture, record, new File(app.getCacheDir(), "c.mp4").getPath(), 640, 360, false);
        record.stopCapture();
        assertEquals(List.of("capture failed", "capture ok"), heard); // one capture at a time

        heard.clear();
        BrisatoVRServiceGL gl = startVrService();
        File png = new File(app.getCacheDir(), "shot.png");
        CountDownLatch shot = new CountDownLatch(1);
        video.startScreenShot(record, png.getPath(), new NVRScreenShotListener() {
            public void onSuccess() { shot.countDown(); }
            public void onFailed() { }
        }, true);
        assertTrue(video.isScreenShot());
        // the core's frame for key 302 (a JNI upcall)
        ReflectionHelpers.callInstanceMethod(gl, "setBytesArray", ReflectionHelpers.ClassParameter.from(String.class, "screenshot_2_2"),
                ReflectionHelpers.ClassParameter.from(byte[].class, new byte[16]));
        assertTrue(shot.await(5, TimeUnit.SECONDS));
        assertTrue(png.length() > 0);
        // the thread tells the listener first, then ends the capture
        for (int i = 0; i < 100 && video.isScreenShot(); i++) {
            Thread.sleep(10);
        }
        assertFalse(video.isScreenShot());
    }

    @Test
    public void slamOpensTheConfiguredDualCamerasAndTracksThroughTheNativeLibrary() throws Exception {
        startVrService();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("5", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("6", ShadowCameraCharacteristics.newCameraCharacteristics());
        File config = new File(app.getCacheDir(), "BrisatoCameraConfig.txt");
        Files.writeString(config.toPath(), "slam_left_camera_id=5\nslam_right_camera_id=6\n"
                + "slam_dual_camera_preview_width=320\nslam_dual_camera_preview_height=240\n");
        BrisatoSLAMProService slam = (BrisatoSLAMProService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SLAM, app);
        // the ROM's system/etc file, read the way readyToInit reads it
        slam.cameraConfigMap = BrisatoVR.readConfigData(config.getPath());
        slam.readyToInit();
        CountDownLatch opened = new CountDownLatch(2);
        slam.setBrisatoSLAMListener(new IBrisatoSLAMListener() {
            public void onStartSuccess(BrisatoCamera2Device.CAMERA_ID id) { heard.add("start " + id); opened.countDown(); }
            public void onFailedLibError(BrisatoCamera2Device.CAMERA_ID id) { heard.add("lib " + id); }
            public void onFailedCameraBusy(BrisatoCamera2Device.CAMERA_ID id) { heard.add("busy " + id); }
        });
        slam.start();
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertTrue(heard.containsAll(List.of("start DUAL_LEFT", "start DUAL_RIGHT")));
        assertArrayEquals(new int[]{320, 240, ImageFormat.NV21, 0}, NativeSLAMStandIn.initArgs);
        assertTrue(slam.isRunning());

        float[] projection = new float[16];
        Matrix.perspectiveM(projection, 0, 90, 320 / 240f, 0.1f, 100f);
        assertArrayEquals(projection, slam.getProjection(), 0f);
        assertEquals(1f, slam.getProjection(1)[12], 0f);
        float[] rot = new float[16], pos = new float[3];
        NativeSLAMStandIn.position[2] = -0.5f;
        slam.getRotAndPosMatrix(rot, pos, new float[16], new float[3]);
        assertArrayEquals(new float[]{0, 0, -0.5f}, pos, 0f);
        assertFalse(slam.hasLoss());
        NativeSLAMStandIn.params.put(BrisatoSLAMService.SLAM_PARAM.STATE_LOSS.ordinal(), 1);
        assertTrue(slam.hasLoss());
        slam.reset();
        slam.getRotAndPosMatrix(rot, pos, new float[16], new float[3]);
        assertArrayEquals(new float[3], pos, 0f);
        slam.setParameterInt(40, 3);
        slam.setParameters("map", "room");
        assertEquals(3, slam.getParameterInt(40));
        assertEquals("room", slam.getParameters("map"));
        slam.setSLAMode(BrisatoSLAMService.SLAM_MODE.SIX_DOF);
        assertEquals(BrisatoSLAMService.SLAM_MODE.SIX_DOF, slam.getSLAMode());

        slam.stop();
        assertEquals(BrisatoSLAMService.SLAM_RUN_STATE.NONE, slam.getRunningState());
        assertNull(slam.getProjection());
        assertEquals(-255, slam.getParameterInt(40));
    }

    @Test
    public void markerIsRefusedAndTheHeadsetCameraOpensAsyncAndPreviews() throws Exception {
        BrisatoMarkerService marker = (BrisatoMarkerService) BrisatoService.getBrisatoService(BrisatoService.TYPE.MARKER, app);
        marker.setServiceErrorListener(errors);
        marker.verifyResult(0); // as the plugin manager hands it: no pro key store
        marker.setBrisatoMarkerListener(new BrisatoMarkerService.IBrisatoMarkerListener() {
            public void onFailedCameraBusy() { heard.add("marker busy"); }
            public void onFailedLibError() { heard.add("marker lib"); }
            public void onStartSuccess() { heard.add("marker start"); }
        });
        assertEquals(List.of("keystore"), heard);

        // the camera service the marker and object recognition use: a front and a back camera
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, front);
        ShadowCamera.addCameraInfo(1, back);
        BrisatoCameraService cameras = (BrisatoCameraService) BrisatoService.getBrisatoService(BrisatoService.TYPE.CAMERA, app);
        int id = cameras.getCameraId(BrisatoCameraService.CAMERA_TYPE.HMD);
        assertEquals(1, id);
        heard.clear();
        cameras.getCameraStatus(id, new NVRCameraStatusListener() {
            public void cameraBusy() { heard.add("busy"); }
            public void cameraIdle() { heard.add("idle"); }
        });
        CountDownLatch opened = new CountDownLatch(1);
        BrisatoEventManager.getInstance().registerEventListener(new BrisatoEventListener() {
            public void handleEvent(BrisatoEvent event) { heard.add("opened " + event.getTag()); opened.countDown(); }
            public String[] receivedEventTypes() { return new String[]{"e_co"}; }
        });
        cameras.openCameraAsync(id);
        assertTrue(opened.await(5, TimeUnit.SECONDS));
        assertEquals(List.of("idle", "opened 1"), heard);

        BrisatoCameraDevice device = cameras.getCameraDevice("1");
        Camera.Size size = device.getOptimalSize(330, 250);
        device.setPreviewSize(size.width, size.height);
        List<Integer> frames = new CopyOnWriteArrayList<>();
        assertTrue(device.startPreview(new android.graphics.SurfaceTexture(0), (data, camera) -> frames.add(data.length)));
        Camera camera = ReflectionHelpers.getField(device, "camera");
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertEquals(List.of(size.width * size.height * 3 / 2), frames);
        cameras.stopPreview();
        assertNull(cameras.getCameraDevice("1"));
    }
}
