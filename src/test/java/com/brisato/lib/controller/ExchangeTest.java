package com.brisato.lib.controller;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;
import com.brisato.lib.spec.GestureEvent;
import com.brisato.lib.utils.BrisatoConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * LAN exchange on this machine: a driver app's service hosts the exchange, a game's activity
 * connects to it over UDP through 127.0.0.1, relays its controller input and custom bytes, and
 * gets the host's feedback and custom bytes back, after a first try at a port where no host
 * listens; afterwards the host shows in its client list. The list refresh's search (multicast and
 * subnet sweep) goes to 127.0.0.1 through LanStandIn, where the host answers it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
    /** the driver app's service, where the exchange host runs */
    public static class DriverService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private final List<String> heard = new CopyOnWriteArrayList<>();

    /** The driver app runs in its own process: no exchange host of earlier runs' apps. */
    @Before
    public void freshProcess() {
        ReflectionHelpers.setStaticField(ExchangeDataReceiver.class, "instance", null);
    }

    @After
    public void notADriverAnyMore() {
        BrisatoConfig.getInstance().IS_DRIVER = false;
    }

    /**
     * Both services get the same listeners: host and client share one process here, where the
     * exchange host hands relayed input to whichever of them it picked.
     */
    private ControllerService listeningService(android.content.Context context) throws Exception {
        ControllerService sdk = Controller.getControllerService(context);
        sdk.setKeyListener(new OnKeyListener() {
            public void onControllerKeyDown(int player, int key, ControllerKeyEvent e) { heard.add("down " + player + " " + key); }
            public void onControllerKeyUp(int player, int key, ControllerKeyEvent e) { }
        });
        sdk.setStickListener((player, e) -> heard.add("stick " + player + " " + e.getAxisValue(0)));
        sdk.setAccListener((player, e) -> heard.add("acc " + player + " " + e.getAxisValue(2)));
        sdk.setGyroListener((player, e) -> heard.add("gyro " + player + " " + e.getAxisValue(0)));
        sdk.setPoseEventListener(e -> heard.add("pose " + e.getPlayerOrder() + " " + e.getZ()));
        sdk.setSpecEventListener(e -> heard.add("spec " + e.getIdentify()));
        sdk.register();
        return sdk;
    }

    private void waitFor(String... what) throws InterruptedException {
        for (int i = 0; i < 400 && !heard.containsAll(List.of(what)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(heard + " lacks " + List.of(what), heard.containsAll(List.of(what)));
    }

    @Test
    public void aClientRelaysItsInputToTheHostAndGetsFeedback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        Bundle meta = new Bundle();
        meta.putBoolean("BRISATO_DRIVER", true);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = meta;

        ControllerService host = listeningService(Robolectric.setupService(DriverService.class));
        host.getExchangeHost().setCustomDataListener((unit, data) -> heard.add("host got " + new String(data)));
        ControllerService game = listeningService(Robolectric.buildActivity(Activity.class).setup().get());
        ExchangeService client = game.getExchangeService();
        client.setOnExchangeStateListener(new OnExchangeStateListener() {
            public void onExchangeClientStateChanged(ExchangeUnit.ExClientState state, ExchangeUnit unit) { heard.add("state " + state); }
            public void onExchangeClientInfoUpdated(ExchangeUnit unit) { }
        });
        client.setFeedbackListener(new OnExchangeFeedbackListener() {
            public void onRevFeedbackData(ExchangeUnit unit, FeedbackData data) { }
            public void onFeedbackEventStart(ExchangeUnit unit, FeedbackEventData data) { }
            public void onFeedbackEventEnd(ExchangeUnit unit, FeedbackEventData data) { }
            public void onFeedbackMotor(ExchangeUnit unit, FeedbackMotorData data) { heard.add("motor " + data.time); }
        });
        client.setCustomDataListener((unit, data) -> heard.add("client got " + new String(data)));

        // first a port where no host listens: with no answer for 10 s the client gives it up
        int deadPort;
        try (DatagramSocket free = new DatagramSocket()) {
            deadPort = free.getLocalPort();
        }
        assertTrue(client.setTargetClient("127.0.0.1", deadPort));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("state DISCONN");
        assertNull(client.getCurrentClient());

        // the host's address as its user would type it
        int hostPort = ((ExchangeDataReceiver) host.getExchangeHost()).exchangeUnit.getStateRevPort();
        assertTrue(client.setTargetClient("127.0.0.1", hostPort));
        waitFor("state CONNECT");
        // the client asks three times and the host takes each ask as a new client, so its record
        // of custom data starts over until the last ask is in
        ControllerHost.settle();

        client.sendControllerKeyEvent(new ControllerKeyEvent(0, 96, 1));
        client.sendStickEvent(new StickEvent(new float[] {0.5f}, 1));
        AccEvent acc = new AccEvent();
        acc.setAxisValue(new float[] {0, 0, 9.5f});
        client.sendAccEvent(acc);
        GyroEvent gyro = new GyroEvent();
        gyro.setAxisValue(new float[] {0.25f, 0, 0});
        client.sendGyroEvent(gyro);
        client.sendPoseEvent(new PoseEvent(1, 0, 0, 1.5f, 0, 0, 0));
        client.sendSpecEvent(new GestureEvent(GestureEvent.GESTURE_SLIP_LEFT, 1, 0));
        client.sendCustomData("hi".getBytes());
        waitFor("down 1 96", "stick 1 0.5", "acc 1 9.5", "gyro 1 0.25", "pose 1 1.5", "spec 301", "host got hi");

        host.getExchangeHost().getExchangeFeedbackService().onMotorFeedback(new FeedbackMotorData(1, 200, 50));
        host.getExchangeHost().broadcastCustomData("ok".getBytes());
        waitFor("motor 200", "client got ok");

        // the host keeps telling its clients its state, so a refreshed list holds it
        client.refreshExchangeClientList(list -> {
            for (Object unit : list) heard.add("listed " + ((ExchangeUnit) unit).getAddr() + " " + ((ExchangeUnit) unit).isDriver());
        }, 3000);
        waitFor("listed 127.0.0.1 true");
        game.unregister();
        host.unregister();
        // with no service left the host closes its sockets after 2 s
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(200);
    }
}
