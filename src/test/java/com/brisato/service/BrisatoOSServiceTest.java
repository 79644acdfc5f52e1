package com.brisato.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import com.brisato.api.ThemeApiData;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.VrAppStartTest;
import com.brisato.standin.ApiServiceStandIn;
import com.brisato.standin.SleepServiceStandIn;
import com.brisato.standin.VRSystemServiceStandIn;
import com.brisato.standin.VirtualMouseStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * An app's jobs through BrisatoService.getBrisatoService(TYPE.OS, context), against the vendor
 * system service stand-in (not Brisato OS: its OS version code stays 0) and the outside apps.
 */
@RunWith(RobolectricTestRunner.class)
public class BrisatoOSServiceTest {
    private Application app;
    private final VRSystemServiceStandIn system = new VRSystemServiceStandIn();
    private final List<Object> heard = new ArrayList<>();
    private final List<Recorder> recorders = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system.serviceVersion = "14";
    }

    @After
    public void forgetServices() {
        for (Recorder r : recorders) {
            BrisatoEventManager.getInstance().unregisterEventListener(r);
        }
        // the service table is static and outlives Robolectric's application of each test
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BrisatoService.class, "services")).clear();
    }

    /** The app's OS service, with the vendor service registered on its context. */
    private BrisatoOSService os(ContextWrapper context) {
        for (ContextWrapper c : new ContextWrapper[] {app, context}) {
            VrAppStartTest.installVendorService(c, system);
        }
        return (BrisatoOSService) BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, context);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void listen(String type) {
        recorders.add(new Recorder(type));
        BrisatoEventManager.getInstance().registerEventListener(recorders.get(recorders.size() - 1));
    }

    /** An outside app that offers a service for the action. */
    private void install(String pkg, String action, IBinder binder) {
        ComponentName name = new ComponentName(pkg, pkg + ".Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(pkg), name, binder);
    }

    @Test
    public void systemInfoComesFromTheVendorServiceAndIsUnknownWithoutIt() {
        BrisatoOSService plain = (BrisatoOSService) BrisatoService.getBrisatoService(BrisatoService.TYPE.OS, app);
        assertEquals("Unknown", plain.getChannelCode());
        assertEquals("Unknown", plain.getVendorSWVersion());
        assertEquals(-1, plain.getOSVersionCode());
        forgetServices();

        system.channelCode = "MR01";
        system.osVersion = "2.4";
        system.parameters.put("brisato_model", "X1");
        system.parameters.put("brisato_vendor_sw_version", "V7");
        BrisatoOSService service = os(app);
        assertEquals("MR01", service.getChannelCode());
        assertEquals("X1", service.getModel());
        assertEquals("2.4", service.getOSVersion());
        assertEquals(0, service.getOSVersionCode());
        assertEquals("14", service.getServiceVersionCode());
        assertEquals("V7", service.getVendorSWVersion());
    }

    @Test
    public void brightnessAndBatteryReachTheirListeners() {
        BrisatoOSService service = os(app);
        system.parameters.put("brightness", "5");
        service.registerBrightnessChangeListener(value -> heard.add(value));
        service.registerPowerChangeListener(percent -> heard.add(percent));
        idle(1000);
        service.setBrightnessValue(3);
        service.setBrightnessValue(9); // out of 0..8: ignored
        idle(1000);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 80));
        idle(0);
        assertEquals(List.of(5, 3, 0.5), heard);

        system.floatArrays.put("brightness_range", new float[] {0, 8});
        assertArrayEquals(new int[] {0, 8}, service.getBrightnessRange());
        assertTrue(service.onBrightnessDown());
        assertEquals("down", system.parameters.get("brightness"));
    }

    @Test
    public void volumeDisplayModeKeysAndSystemRenderGoToTheVendorService() throws Exception {
        BrisatoOSService service = os(app);
        system.parameters.put("volume", "7");
        system.floatArrays.put("volume_range", new float[] {0, 15});
        listen("e_vp");
        assertEquals(7, service.getVolumeValue());
        assertArrayEquals(new int[] {0, 15}, service.getVolumeRange());
        assertTrue(service.volumeUp());
        assertEquals("up", system.parameters.get("volume"));
        assertEquals(1, heard.size());

        service.setDisplayMode(BrisatoOSService.DISPLAY_MODE.MODE_3D);
        assertEquals(BrisatoOSService.DISPLAY_MODE.MODE_3D, service.getDisplayMode());

        system.parameters.put("brisato_keycode_" + KeyEvent.KEYCODE_BUTTON_A, "" + KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, service.getBrisatoKeyEvent(KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(KeyEvent.KEYCODE_BACK, service.getBrisatoKeyEvent(KeyEvent.KEYCODE_BACK));

        service.setSysRenderLocation(0, 1, -2);
        assertArrayEquals(new float[] {0, 1, -2}, system.floatArrays.get("sys.4"), 0);
        service.setSysRenderSize(2f, 1.25f);
        service.setSysRenderTouchPosition(0.4f, 0.6f);
        assertArrayEquals(new float[] {2f, 1.25f}, system.floatArrays.get("sys.3"), 0);
        assertArrayEquals(new float[] {0.4f, 0.6f}, service.getSysRenderTouchPosition(), 0);
    }

    @Test
    public void anOldServiceHasNoDisplayModeOutsideMRChannels() {
        system.serviceVersion = "3";
        try {
            os(app).getDisplayMode();
            throw new AssertionError("no exception");
        } catch (UnsupportBrisatoServiceException expected) {
        }
        assertArrayEquals(new int[] {0, 0}, os(app).getBrightnessRange());
    }

    @Test
    public void tasksStartTheOtherAppsAndTheSelectionAnswersItsCallback() {
        ComponentName driver = new ComponentName("com.brisato.vrdriver", "com.brisato.vrdriver.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(driver);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(driver, launcher);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoOSService service = os(activity);
        String[][] tasks = {{"101", "video_play_control", "com.brisato.videostart"}, {"102", "path", "/sdcard"},
                {"103", "type", "1"}, {"104", "settings_type", Settings.ACTION_WIFI_SETTINGS},
                {"105", "url", "http://127.0.0.1/"}, {"106", "x", "y"}};
        List<String> started = new ArrayList<>();
        for (String[] t : tasks) {
            BrisatoTask task = new BrisatoTask(Integer.parseInt(t[0]));
            task.getParameters().put(t[1], t[2]);
            assertTrue(service.startBrisatoTask(task));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            started.add(intent.getAction() != null && intent.getPackage() == null ? intent.getAction() : intent.getPackage());
        }
        assertEquals(List.of("com.brisato.videostart", "com.brisato.vrfilemanager.action.VEFILEMANAGER",
                "com.brisato.action.IMAGE_SHOW", Settings.ACTION_WIFI_SETTINGS, Intent.ACTION_VIEW, "com.brisato.vrdriver"), started);

        BrisatoTask seek = new BrisatoTask(101);
        seek.getParameters().put("video_play_control", "com.brisato.video.seekto");
        seek.getParameters().put("time", "5000");
        assertTrue(service.startBrisatoTask(seek));
        assertEquals(5000L, shadowOf(app).getBroadcastIntents().get(0).getLongExtra("time", 0));
        assertFalse(service.startBrisatoTask(new BrisatoTask(999)));

        BrisatoSelectionTask selection = new BrisatoSelectionTask(task -> heard.add(task.mResult + " " + task.mResultValue.get("Path")));
        assertTrue(service.startBrisatoTask(selection));
        assertEquals(1001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        service.notifyActivityResult(1001, Activity.RESULT_OK, new Intent().putExtra("Path", "/sdcard/a.mp4"));
        service.notifyActivityResult(1001, Activity.RESULT_OK, null); // answered already: nothing
        assertEquals(List.of("OK /sdcard/a.mp4"), heard);
    }

    @Test
    public void serverAndSleepApisAnswerOnceTheirAppsAreBound() {
        ApiServiceStandIn api = new ApiServiceStandIn();
        api.themes.add(new ThemeApiData("sea", "/t/sea", "/t/sea.png"));
        api.currentTheme = api.themes.get(0);
        api.languages.add("en");
        api.language = "en";
        api.timezone = "UTC";
        api.vrVersion = "3.1";
        api.deviceName = "headset";
        SleepServiceStandIn sleep = new SleepServiceStandIn();
        sleep.sleepTime = 300;
        install("com.brisato.vrserver", "com.brisato.action.apiservice", api);
        install("com.brisato.sleep", "com.brisato.action.sleepservice", sleep);

        BrisatoOSService service = os(app);
        service.addServerApiReadyListener(ready -> heard.add("api " + ready));
        service.addSysSleepApiReadyListener(ready -> heard.add("sleep " + ready));
        assertEquals("Unknown", service.getCurrentTimezone()); // asked before it is bound
        idle(0);
        assertEquals(List.of("api true", "sleep true"), heard);
        assertEquals("sea", service.getThemeList().get(0).name);
        assertEquals("/t/sea", service.getCurrentTheme().path);
        assertEquals(List.of("en"), service.getLanguageList());
        assertEquals("en", service.getCurrentLanguage());
        assertEquals("UTC", service.getCurrentTimezone());
        assertEquals("3.1", service.getVRVersion());
        assertEquals("headset", service.getDeviceName());
        service.openWps();
        assertEquals(1, api.wpsOpened);
        assertEquals(300, service.getSysSleepTime());

        service.destroy();
        assertEquals(0, service.getSysSleepTime());
    }

    @Test
    public void theVirtualMouseIsEnabledAndResetThroughItsApp() {
        VirtualMouseStandIn mouse = new VirtualMouseStandIn();
        install("com.brisato.vrinputdevices", BrisatoVirtualMouseManager.ACTION, mouse);
        BrisatoOSService service = os(app);
        assertFalse(service.setEnableVirtualMouse(true)); // before registering
        service.registerVirtualMouseManagerService(ready -> heard.add(ready));
        idle(0);
        assertTrue(service.isVirtualMouseManagerServiceAvailabled());
        assertTrue(service.setEnableVirtualMouse(true));
        assertTrue(service.resetVirtualMousePos());
        assertTrue(mouse.enabled);
        assertEquals(1, mouse.resets);
        service.unRegisterVirtaulMouseManagerService();
        assertFalse(service.isVirtualMouseManagerServiceAvailabled());
        assertEquals(List.of(true), heard);
    }

    @Test
    public void appsAndDeviceJobs() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BrisatoOSService service = os(activity);
        system.parameters.put("brisato_wifi_mac", "00:11:22:33:44:55");
        assertEquals("00:11:22:33:44:55", service.getMacAddress());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        assertEquals("dev42", service.getDeviceId());

        PackageInfo own = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        own.requestedPermissions = new String[] {Manifest.permission.CAMERA};
        own.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        listen("e_rps");
        service.requestPermission(new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO});
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, (String[]) ((BrisatoEvent) heard.get(0)).getObjDataMap().get("names"));
        heard.clear();

        service.closeApp("com.example.game");
        assertEquals("com.example.game", system.lastKilledApp);
        assertTrue(service.startAppWithExtra("com.example.game", "com.example.game.Main", new String[] {"level"}, new String[] {"2"}));
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringExtra("level"));
        assertTrue(service.startAppWithAction("com.example.PLAY"));
        assertEquals("com.example.PLAY", shadowOf(activity).getNextStartedActivity().getAction());

        PackageInfo systemApp = packageInfo("com.brisato.launcher");
        systemApp.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(systemApp);
        assertTrue(service.isSystemApp("com.brisato.launcher"));
        assertFalse(service.isSystemApp("com.example.missing"));

        BrisatoOSService.IBrisatoApkInstallListener listener = new BrisatoOSService.IBrisatoApkInstallListener() {
            public void onInstallSuccess(String filePath, String packageName) { heard.add("installed " + packageName); }
            public void onInstallFailed(String filePath, String packageName) { heard.add("failed " + filePath); }
            public void onUninstallSuccess(String packageName) { heard.add("removed " + packageName); }
            public void onUninstallFailed(String packageName) { heard.add("kept " + packageName); }
        };
        File apk = File.createTempFile("game", ".apk");
        service.installApk(apk.getPath(), listener);
        assertEquals(Uri.fromFile(apk), shadowOf(activity).getNextStartedActivity().getData());
        app.sendBroadcast(new Intent("com.brisato.action.INSTALL_SUCCESS").putExtra("packageName", "com.example.game"));
        service.installApk("/nowhere/game.apk", listener);
        service.uninstallApk("com.example.game", listener);
        assertEquals(Intent.ACTION_DELETE, shadowOf(activity).getNextStartedActivity().getAction());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.game")));
        service.installAndStartApk(apk.getPath());
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
        idle(0);
        assertEquals(List.of("failed /nowhere/game.apk", "installed com.example.game", "removed com.example.game"), heard);

        service.setWifiEnable(true);
        assertTrue(service.isWifiEnabled());
        service.setBluetoothEnable(true);
        assertTrue(service.isBluetoothEnabled());
        service.openFileManager("/sdcard/Movies");
        assertEquals("/sdcard/Movies", shadowOf(activity).getNextStartedActivity().getStringExtra("path"));
        assertFalse(service.launchAppByPkgName("com.example.game")); // no VR service running
    }

    @Test
    public void fromTheApplicationApkJobsWorkAndAnActivityResultTaskIsNotStarted() {
        BrisatoOSService service = os(app);
        service.installApk("/nowhere/game.apk", null); // no listener to tell
        service.uninstallApk("com.example.game", null); // Robolectric, like Android, wants a new task here
        assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(service.startBrisatoTask(new BrisatoSelectionTask(task -> heard.add(task))));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static PackageInfo packageInfo(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        return info;
    }

    private class Recorder implements BrisatoEventListener {
        private final String type;

        Recorder(String type) {
            this.type = type;
        }

        public String[] receivedEventTypes() {
            return new String[] {type};
        }

        public void handleEvent(BrisatoEvent event) {
            heard.add(event);
        }
    }
}
