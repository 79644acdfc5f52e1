package com.brisato.lib.vr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.tracker.HeadInfo;
import com.brisato.standin.GLViewportStandIn;
import com.brisato.standin.NativeVRCoreStandIn;
import com.brisato.standin.VRConfigServiceStandIn;
import com.brisato.standin.VRSystemServiceStandIn;
import com.brisato.vrconfig.NVRConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The VR runtime's jobs on a plain phone. A plain app's activity is refused by the GL service's
 * token check, so these runs start the GL service the way the code lets a context without an
 * activity start it (BrisatoVR.getBrisatoVRService(application)): there is no activity to verify.
 * The native core is absent (every native returns its default); where the native side calls up
 * into Java (setBytesArray, dispathHeadPoseData) the run makes that call.
 */
@RunWith(RobolectricTestRunner.class)
public class VrRuntimeJobsTest {
    private static final ComponentName CONFIG_APP = new ComponentName("com.brisato.vrconfig", "com.brisato.vrconfig.ConfigService");

    private final Application app = RuntimeEnvironment.getApplication();
    private final VRConfigServiceStandIn configService = new VRConfigServiceStandIn();

    /** A Unity game's activity, declaring the NVR category. */
    public static class UnityGame extends Activity {
    }

    @Before
    public void installConfigApp() {
        BrisatoVR.destroyBrisatoVRService();
        BrisatoVR.clearBeforeInit(); // a Cardboard level left by an earlier run
        BrisatoVR.SCREEN_WIDTH = BrisatoVR.SCREEN_HEIGHT = 0; // left by an earlier run's activity
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addServiceIfNotPresent(CONFIG_APP);
        pm.addIntentFilterForService(CONFIG_APP, new IntentFilter("com.brisato.vr.sdk.service"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.brisato.vr.sdk.service").setComponent(CONFIG_APP), CONFIG_APP, configService);
        configService.config = config(0.063f, 50f);
    }

    private static NVRConfig config(float ipd, float fov) {
        NVRConfig c = new NVRConfig();
        c.setLens_ipd(ipd);
        c.setLeft_eye_fov_left(fov);
        return c;
    }

    private BrisatoVRServiceGL start() {
        BrisatoVRServiceGL gl = (BrisatoVRServiceGL) BrisatoVR.getBrisatoVRService(app);
        shadowOf(Looper.getMainLooper()).idle();
        return gl;
    }

    private VRSystemServiceStandIn vendorService() {
        VRSystemServiceStandIn system = new VRSystemServiceStandIn();
        VrAppStartTest.installVendorService(app, system);
        return system;
    }

    @Test
    public void theConfigServiceConfiguresTheGLServiceAndSendsItsEvents() throws Exception {
        NativeVRCoreStandIn.servicePtr = 7; // with the core started, a frame places the eyes
        NativeVRCoreStandIn.headPose = new float[16];
        android.opengl.Matrix.setIdentityM(NativeVRCoreStandIn.headPose, 0);
        BrisatoVRServiceGL gl = start();
        assertArrayEquals(configService.config.getNativeData(), gl.getNVRConfig(), 0f);
        // the eyes, made before the service answered, are drawn at its config's lens distance
        gl.preDraw();
        assertEquals(0.0315f, gl.mEyeInternal[0].getView()[12], 1e-6f);
        NativeVRCoreStandIn.reset();
        configService.listener.setFPS(true);
        configService.listener.setLogLev(3);
        assertTrue((Boolean) org.robolectric.util.ReflectionHelpers.getField(gl, "mFPS"));
        assertEquals(3, NVRLog.LOG_LEVEL);
        assertEquals(app.getPackageName(), configService.listener.getPackageName());

        // paused and resumed: the service is bound again and its new config is what the core reads
        configService.config = config(0.071f, 40f);
        gl.onPause();
        gl.onResume();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(configService.config.getNativeData(), gl.getNVRConfig(), 0f);
        assertEquals("standin", BrisatoVR.getChannelCode());
    }

    @Test
    public void theVendorServiceSuppliesTheConfigThatPlacesTheEyes() {
        VRSystemServiceStandIn system = vendorService();
        float[] views = new float[2];
        for (int i = 0; i < 2; i++) {
            system.config = config(i == 0 ? 0.060f : 0.070f, 50f).getNativeData();
            BrisatoVR.destroyBrisatoVRService();
            BrisatoVRServiceGL gl = start();
            views[i] = gl.mEyeInternal[0].getView()[12];
            assertEquals(system.config[19], gl.mEyeInternal[0].mConfig.lens_ipd, 0f);
        }
        assertEquals(0.030f, views[0], 1e-6f);
        assertEquals(0.035f, views[1], 1e-6f);

        // with the vendor service, VR mode and performance levels go to it
        BrisatoVRService gl = BrisatoVR.getUsingBrisatoVRServiceGL();
        gl.setSystemVRMode(1);
        gl.setPerformanceLevel(2);
        assertEquals(1, system.systemVRMode);
        assertEquals(2, (int) system.ints.get("cpu"));
        assertEquals(2, (int) system.ints.get("gpu"));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void theResetBroadcastTellsTheTrackerListenerAndHeadPosesReachTheirListener() {
        BrisatoVRServiceGL gl = start();
        gl.onResume();
        List<Boolean> resets = new ArrayList<>();
        gl.setNVRTrackerListener(resets::add);
        app.sendBroadcast(new Intent("com.brisato.vr.sdk.action.reset"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(false), resets);
        // without the core no lock is held
        gl.lockTracker();
        assertEquals(TRACKER_LOCK_STATE.LOCK_NONE, gl.getTrackerLockState());

        List<float[]> poses = new ArrayList<>();
        gl.registerHeadPoseListener(info -> poses.add(info.getHeadView().clone()), 60);
        float[] pose = new float[16];
        android.opengl.Matrix.setRotateM(pose, 0, 30, 0, 1, 0);
        gl.dispathHeadPoseData(pose);
        assertArrayEquals(pose, poses.get(0), 0f);
        // a dispatch without a pose keeps the last one
        gl.dispathHeadPoseData(null);
        assertArrayEquals(pose, poses.get(1), 0f);
    }

    @Test
    public void aRestartedConfigServiceGetsTheListenerAndPauseUnbindsIt() throws Exception {
        BrisatoVRServiceGL gl = start();
        ServiceConnection bound = shadowOf(app).getBoundServiceConnections().get(0);
        // the config service's process dies and the binding reconnects to a fresh one
        VRConfigServiceStandIn restarted = new VRConfigServiceStandIn();
        restarted.config = configService.config;
        bound.onServiceDisconnected(CONFIG_APP);
        bound.onServiceConnected(CONFIG_APP, restarted);
        assertEquals(app.getPackageName(), restarted.listener.getPackageName());
        gl.onPause();
        assertNull(restarted.listener);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(bound));
    }

    @Test
    public void withoutTheServicesConfigTheEyesGetTheScreensAspectRatio() {
        int width = BrisatoVR.SCREEN_WIDTH, height = BrisatoVR.SCREEN_HEIGHT;
        BrisatoVR.SCREEN_WIDTH = 2880;
        BrisatoVR.SCREEN_HEIGHT = 1600;
        configService.config = null;
        try {
            // the eyes, made before the service answered, carry a config made for this screen
            float[] data = start().mEyeInternal[0].mConfig.getNativeData();
            assertEquals(1440f, data[4], 0f);
            assertEquals(0.9f, data[11], 1e-6f); // 1440 / 1600, not 960 / 1080
            assertEquals(0.9f, data[12], 1e-6f);
        } finally {
            BrisatoVR.SCREEN_WIDTH = width;
            BrisatoVR.SCREEN_HEIGHT = height;
        }
    }

    @Test
    public void debugCommandsReachTheService() {
        BrisatoVRServiceGL gl = start();
        gl.onResume();
        // a sender without DUMP is not adb's shell, so its command is not taken
        app.sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "FPS").putExtra("CMD_VALUE", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(1, (int) ReflectionHelpers.getField(gl, "isEnableFPS"));
        shadowOf(app).grantPermissions(android.Manifest.permission.DUMP);
        app.sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "FPS").putExtra("CMD_VALUE", 1));
        app.sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "113").putExtra("CMD_VALUE", 1));
        app.sendBroadcast(new Intent("com.brisato.adb.cmd").putExtra("CMD_KEY", "107").putExtra("CMD_VALUE", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, (int) org.robolectric.util.ReflectionHelpers.getField(gl, "isEnableFPS"));
        assertTrue(com.qualcomm.svrapi.SvrApi.logVsyncTime);
        assertEquals(-2, BrisatoVRApi.gridTextureId);
    }

    @Test
    public void aScreenShotIsWrittenAsPngAndTheListenerTold() throws Exception {
        BrisatoVRServiceGL gl = start();
        File png = new File(app.getCacheDir(), "shot.png");
        CountDownLatch done = new CountDownLatch(1);
        gl.startScreenShot(png.getPath(), 0, 0, 0, 0, new NVRScreenShotListener() {
            public void onSuccess() { done.countDown(); }
            public void onFailed() { }
        });
        // what the core hands back for key 302: a 2x2 RGBA frame
        byte[] rgba = new byte[2 * 2 * 4];
        for (int i = 0; i < rgba.length; i += 4) {
            rgba[i] = (byte) 255;
            rgba[i + 3] = (byte) 255;
        }
        gl.setBytesArray("screenshot_2_2", rgba);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        byte[] head = Files.readAllBytes(png.toPath());
        assertEquals((byte) 0x89, head[0]);
        assertEquals('P', head[1]);
    }

    @Test
    public void unityIsRefusedByTheTokenCheckAndItsStaticsAnswerFromTheService() {
        VrAppStartTest.declareNvr(UnityGame.class);
        try {
            BrisatoVR.initBrisatoVRServiceForUnity(Robolectric.buildActivity(UnityGame.class).setup().get());
            fail("the token check let a Unity game start");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("VerifyTokenData failed"));
        }
        assertEquals("", BrisatoVR.getChannelCode());

        start();
        assertEquals(configService.config.toFullString(), BrisatoVR.getBrisatoVRConfigFull());
        assertEquals("standin", BrisatoVR.getChannelCode());
        assertFalse(BrisatoVR.gazeApiForUnity(0, null));
        int[] version = BrisatoVR.getVersionForUnity();
        assertEquals(BrisatoVRApi.NVR_UNITY_JAR_VERSION, version[1]);
    }

    @Test
    public void intentsGoOutAndFramesConvert() {
        BrisatoVRServiceGL gl = start();
        gl.setSystemVRMode(1);
        Intent vr = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.brisato.vr.sdk.action.switchvr", vr.getAction());
        assertTrue(vr.getBooleanExtra("vr_mode", false));

        BrisatoVR.dismissVideoPlayer();
        assertEquals("com.brisato.videofinish", shadowOf(app).getBroadcastIntents().get(1).getAction());

        // a 2x2 NV21 frame: white, black, white, black; no colour
        byte[] nv21 = {(byte) 255, 16, (byte) 255, 16, (byte) 128, (byte) 128};
        int[] argb = new int[4];
        gl.doConvertYUV420SPToARGB8888(nv21, argb, 2, 2, false);
        assertArrayEquals(new int[] {0xffffffff, 0xff000000, 0xffffffff, 0xff000000}, argb);
    }

    @Test
    public void anInstalledCrashHandlerWritesACrashFile() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Thread.setDefaultUncaughtExceptionHandler(null);
        Thread.setDefaultUncaughtExceptionHandler(new CrashLogHandler(app));
        Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
        crashing.start();
        crashing.join();
        File[] logs = new File(Environment.getExternalStorageDirectory(), "BrisatoSDK.Log").listFiles();
        assertEquals(1, logs.length);
        assertTrue(logs[0].getName().startsWith(app.getPackageName() + ".crash-"));
        assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("boom"));
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void aCardboardAppsActivityLaunchesAppsAndSendsTheCoresIntents() {
        VrAppStartTest.declareNvr(VrAppStartTest.ViewApp.class);
        ComponentName player = new ComponentName("com.other.player", "com.other.player.Main");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(player, launcher);
        vendorService().parameters.put("nvr.sdk.level", "1");
        VrAppStartTest.ViewApp act = Robolectric.buildActivity(VrAppStartTest.ViewApp.class).setup().get();

        assertTrue(act.view.startIntent("com.other.player"));
        Intent started = shadowOf(act).getNextStartedActivity();
        assertEquals(player, started.getComponent());
        assertEquals(app.getPackageName(), started.getStringExtra("brisato_vr_pkg"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0);

        // what the core asks of the activity
        assertTrue(BrisatoVRApi.sendLaunchIntent(act, "com.other.player", "play", "file:///a.mp4"));
        started = shadowOf(act).getNextStartedActivity();
        assertEquals(player, started.getComponent());
        assertEquals("file:///a.mp4", started.getDataString());
        assertFalse(BrisatoVRApi.sendLaunchIntent(act, "com.absent", "play", ""));
        assertTrue(BrisatoVRApi.sendIntentFromNative(act, "com.other.PLAY", "com.other.player", "", "play", ""));
        started = shadowOf(act).getNextStartedActivity();
        assertEquals(null, started.getComponent()); // no class: resolved by action alone
        BrisatoVRApi.broadcastIntent(act, "com.other.DONE", "com.other.player", "com.other.player.Done", "done", "");
        Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(new ComponentName("com.other.player", "com.other.player.Done"), sent.getComponent());
        assertEquals(app.getPackageName(), BrisatoVRApi.getPackageStringFromIntent(sent));
        assertEquals("done", BrisatoVRApi.getCommandStringFromIntent(sent));
    }

    @Test
    @Config(shadows = GLViewportStandIn.class)
    public void syncedFramesAreSavedAsPngs() throws Exception {
        // the view in a context without an activity, so its own renderer draws (no token to check)
        BrisatoVRView view = new BrisatoVRView(app);
        view.setNVRRenderer(new VrAppStartTest.EyeRecorder());
        GLSurfaceView.Renderer gl = ReflectionHelpers.getField(view, "mRenderer");
        File png = new File("sdcard/sync_bitmap/0.png");
        view.startSyncBuffer();
        try {
            // what the core leaves set before the first eye: a 26x20 viewport; frames 30 ms apart
            GLES20.glViewport(0, 0, 26, 20);
            gl.onDrawFrame(null);
            // the thread takes the first frame before the second comes 30 ms later
            Object thread = ReflectionHelpers.getField(view, "syncBufferThread");
            for (int i = 0; i < 500 && (int) ReflectionHelpers.getField(thread, "readIndex") == 0; i++) {
                Thread.sleep(10);
            }
            Thread.sleep(30);
            ShadowSystemClock.advanceBy(Duration.ofMillis(30));
            gl.onDrawFrame(null);
            for (int i = 0; i < 500 && png.length() < 24; i++) {
                Thread.sleep(20);
            }
            java.nio.ByteBuffer head = java.nio.ByteBuffer.wrap(Files.readAllBytes(png.toPath()));
            assertEquals(16, head.getInt(16)); // read from (10,10): 10 less each way
            assertEquals(10, head.getInt(20));
            assertFalse(new File("sdcard/sync_bitmap/1.png").exists()); // the first frame only starts the clock
        } finally {
            view.destroySyncBuffer();
            png.delete();
            png.getParentFile().delete();
            png.getParentFile().getParentFile().delete();
        }
    }
}
