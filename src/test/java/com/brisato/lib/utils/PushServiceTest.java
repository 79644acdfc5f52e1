package com.brisato.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brisato.lib.controller.Controller;
import com.brisato.lib.controller.ControllerHelper;
import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.InfoActivity;
import com.brisato.standin.PushServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The push/update backend against a local stand-in of its server: the push service polls it,
 * keeps the push, downloads its image and APK (checking their MD5), shows a notification, answers
 * the app's client over the command channel and installs the APK when the notification is opened;
 * the boot show is fetched and shown in InfoActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");
    private static final byte[] APK = "an update of this app".getBytes();
    private Application app;
    private PushServerStandIn server;
    private final List<Integer> apkStates = new CopyOnWriteArrayList<>();

    @Before
    public void startTheServerAndTheDevice() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PushServerStandIn();
        ReflectionHelpers.setStaticField(ServerUrls.class, "mainServerUrl", server.url());
        ReflectionHelpers.setStaticField(ServerUrls.class, "pushServerUrl", server.url());
        ReflectionHelpers.setStaticField(ServerUrls2.class, "baseUrl", server.url());
        // the app's manifest: debug (pushes at any hour); the device: on Wi-Fi, its clock set
        Bundle meta = new Bundle();
        meta.putBoolean("BRISATO_DEBUG", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    @After
    public void stop() {
        server.stop();
        BrisatoConfig.getInstance().DEBUG = false;
    }

    private static String md5(byte[] data) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
    }

    /** The server pushes an update of this app (type 5) with an image and the APK of the given MD5. */
    private void serveAnUpdate(String apkMd5) throws Exception {
        server.answers.put("/PushGateway/checkpushmessage", "1000".getBytes());
        server.answers.put("/PushGateway/getpushmessage", ("{\"msgCount\":1,\"msgList\":[{\"id\":5,\"type\":5,\"imgid\":7,"
                + "\"title\":\"Update\",\"content\":\"A new version\",\"url\":\"" + server.url() + "files/update.apk\","
                + "\"packagename\":\"" + app.getPackageName() + "\",\"version\":2,\"md5imgid\":\"" + md5(PNG)
                + "\",\"md5filename\":\"" + apkMd5 + "\",\"expiretime\":\"0\"}]}").getBytes());
        server.answers.put("/PushGateway/getpushimg", PNG);
        server.answers.put("/files/update.apk", APK);
        server.answers.put("/PushGateway/getCountId", "42".getBytes());
    }

    /** The push service runs (as Android would start it when bound) and the app's client binds it. */
    private BrisatoRecomdService startServiceAndClient() {
        Intent bind = new Intent("com.brisato.controller.service");
        BrisatoControllerService service = Robolectric.buildService(BrisatoControllerService.class, bind).create().get();
        ComponentName name = new ComponentName(app, BrisatoControllerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(bind).setComponent(name), name, service.onBind(bind));
        BrisatoRecomdService client = new BrisatoRecomdService(app, new Handler(Looper.getMainLooper()));
        client.downloadListener = (taskId, state, pkg, task) -> apkStates.add(taskId == 3 ? state : 0);
        assertTrue(client.connect());
        assertTrue(client.connect()); // connecting again keeps the callbacks coming
        return client;
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void aPushedUpdateIsDownloadedShownQueriedAndInstalled() throws Exception {
        serveAnUpdate(md5(APK));
        BrisatoRecomdService client = startServiceAndClient();
        waitUntil(() -> apkStates.contains(103) && notifications().size() == 1);

        PushData update = client.queryPushData(app.getPackageName());
        assertEquals("A new version", update.content);
        assertEquals(1, client.getPushDataList(null).size());
        assertTrue(PushPkgUnit.checkAPKFile(app, update));

        notifications().get(0).contentIntent.send();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/5.apk"));

        // the push is deleted with its files: its image (saved under its image id 7) goes too
        File image = new File(PushPkgUnit.getBasePath(app) + "img/7.png");
        assertTrue(image.exists());
        client.deleteDataFiles(5, true, app.getPackageName());
        waitUntil(() -> !image.exists());
    }

    @Test
    public void anApkOfTheWrongMd5IsNeitherKeptNorInstalled() throws Exception {
        serveAnUpdate("0123456789abcdef0123456789abcdef");
        BrisatoRecomdService client = startServiceAndClient();
        waitUntil(() -> apkStates.contains(-3) && notifications().size() == 1);
        assertFalse(PushPkgUnit.checkAPKFile(app, client.queryPushData(app.getPackageName())));

        // opening the notification downloads it again, which fails the same way
        notifications().get(0).contentIntent.send();
        waitUntil(() -> ControllerHelper.getString(app, 1).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theBootShowIsShownInInfoActivity() throws Exception {
        server.answers.put("/ServiceData/FindData", ("{\"resCode\":1,\"extraAd\":[{\"adimage\":\"" + server.url()
                + "show.png\",\"beacons\":[],\"clicktarget\":\"\",\"isShow\":1,\"location\":0,\"name\":\"boot\",\"type\":1}]}").getBytes());
        server.answers.put("/show.png", PNG);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ControllerService sdk = Controller.getControllerService(activity);
        sdk.register();
        ShowManager show = ShowManager.register(sdk);
        show.tryShow();
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), shown.getComponent().getClassName());
        assertTrue(new File(shown.getStringExtra("push_path")).exists());
        show.exit();
        sdk.unregister();
    }
}
