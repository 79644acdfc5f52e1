/*
 * Runs the host side of a local-network controller exchange. It answers discovery datagrams that
 * arrive by multicast and by unicast, and it registers remote clients that send a connect message
 * on the state socket. Their input datagrams become key, stick, motion, pose and spec events for
 * the current ControllerServiceImpl, and feedback and custom data are sent back to them.
 * getInstance hands out one shared instance that tracks every registered service; when no enabled
 * service remains, selectService schedules a CloseTask that stops threads, closes sockets and
 * clears the instance. Receiving runs on dedicated threads, and most parsing and sending is posted
 * to one HandlerThread, so nothing posted runs until checkExchangeService has created that worker.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.BTDevice;
import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;
import com.brisato.lib.spec.BlinkEvent;
import com.brisato.lib.spec.BrainEvent;
import com.brisato.lib.spec.GestureEvent;
import com.brisato.lib.spec.ShoeEvent;
import com.brisato.lib.spec.SpecEvent;
import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.SdkNetworkManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the ExchangeHostManager that the service drives, and as the FeedbackListener that
 * getExchangeFeedbackService returns, so local feedback reaches remote clients through the same
 * object.
 */
final class ExchangeDataReceiver implements ExchangeHostManager, FeedbackListener {
    /**
     * The shared instance. CloseTask sets it back to null, so the next getInstance call builds a
     * fresh receiver with no sockets or threads.
     */
    private static ExchangeDataReceiver instance;
    /**
     * Set to true by DataPacketHandler once any type 0 or type 1 package has been accepted. It is
     * never reset here, and checkExchangeService uses it to restart a dead data thread.
     */
    private static boolean hasRemoteData = false;
    /**
     * Guards creation of the shared instance in getInstance.
     */
    private static final Object lock = new Object();
    /**
     * Guards reads of exchangeUnit and its sockets against the CloseTask teardown, which nulls
     * exchangeUnit and service while holding this lock.
     */
    private static final Object syncLock = new Object();
    /**
     * Local endpoint that owns the bound receive sockets and builds host messages. It is null
     * until checkServiceAlive binds it, and null again after CloseTask.
     */
    protected ExchangeUnit exchangeUnit;
    /**
     * Every registered service in the order added, with duplicates rejected. The list object
     * itself is the monitor for changes.
     */
    private List services = new ArrayList();
    /**
     * Remote clients keyed by unit id, the same key that ExchangeUnit.getUnitId builds from a
     * sender address and a package sequence. HostStateThread adds entries, and checkClients
     * removes them.
     */
    private Map remoteClients = new Hashtable();
    private MulticastThread multicastThread;
    private SingleCastThread singleCastThread;
    private HostStateThread hostStateThread;
    private SyncClientThread syncClientThread;
    private DataReceiveThread dataReceiveThread;
    private CustomDataReceiveThread customDataReceiveThread;
    /**
     * While non-null, keeps CustomDataReceiveThread looping, and it receives each custom payload
     * on the UI thread.
     */
    OnCustomDataListener customDataListener;
    /**
     * Non-null only between checkExchangeService and CloseTask. Work posted while it is null is
     * silently dropped.
     */
    private Handler workHandler;
    private HandlerThread workThread;
    /**
     * Latest feedback per player order. SparseArray.append replaces the value for an existing key,
     * so each player holds only its newest FeedbackData, which FeedbackSendThread resends every 30
     * ms.
     */
    private SparseArray feedbackQueue = null;
    /**
     * Computed in checkServiceAlive and passed to every bindExchangePlayer call.
     */
    private boolean isBrisatoDriver;
    private FeedbackSendThread feedbackThread = null;
    private MulticastSocket multicastSocket = null;
    /**
     * The current service that receives dispatched events. addService sets it for the first
     * registration, and selectService replaces it with an enabled one.
     */
    private ControllerServiceImpl service;
    /**
     * The pending delayed teardown, if any. It is kept so that it can be cancelled when an enabled
     * service appears or replaced when another close is scheduled.
     */
    private CloseTask closeTask;

    /**
     * Holds both the class monitor and lock. The first call constructs the receiver, which also
     * registers the service; later calls register the extra service on the same instance, until
     * CloseTask clears it.
     */
    public static synchronized ExchangeDataReceiver getInstance(ControllerServiceImpl service) {
        synchronized(lock) {
            if(instance == null) {
                instance = new ExchangeDataReceiver(service);
            } else {
                instance.addService(service);
            }

            return instance;
        }
    }

    /**
     * A null service is ignored, and an already registered one is not added twice. The first entry
     * becomes current at once, a delayed selectService then re-checks which services are enabled,
     * and checkServiceAlive tries to bind sockets and start threads.
     */
    private void addService(ControllerServiceImpl service) {
        if(service == null) {
            return;
        } else {
            synchronized(this.services) {
                if(!this.services.contains(service)) {
                    this.services.add(service);
                    if(this.services.size() == 1) {
                        this.service = service;
                    }
                }
            }

            // This goes through runOnWorkThread, so it is dropped while the worker does not exist
            // yet, as during the very first construction.
            this.runOnWorkThread(new Runnable() {
                @Override
                public final void run() {
                    ExchangeDataReceiver.this.selectService();
                }
            }, 2000L);

            if(this.services.size() > 0) {
                this.checkServiceAlive();
            }
        }
    }

    /**
     * Prunes disabled services and chooses the current one, then either cancels or schedules
     * teardown. Example: services [A enabled, B disabled, C enabled]. Walking indexes 2, 1, 0
     * picks C, removes B and leaves A, giving services [A, C] with C current.
     */
    private void selectService() {
        ControllerServiceImpl srv;
        int len;
        synchronized(this.services) {
            ArrayList tmpList = new ArrayList();
            tmpList.addAll(services);
            ControllerServiceImpl enableService = null;
            // The copy is walked from its last index down. Removing from the end of the live list
            // leaves the lower indexes still matching the copy, so services.remove(len) removes
            // the same element that was inspected.
            len = tmpList.size() - 1;

            // Drop disabled services, the last enabled one becomes the current service
            while(len >= 0) {
                srv = (ControllerServiceImpl)tmpList.get(len);
                if(srv == null || !srv.enabled) {
                    Log.w("ExchangeDataReceiver", new StringBuilder("controler impl is not enable, remove it: ").append(srv.mContext.toString()).toString());
                    services.remove(len);
                } else if(enableService == null) {
                    enableService = srv;
                }

                --len;
            }

            // At least one enabled service remains, so any pending CloseTask is cancelled before
            // it can tear everything down.
            if(this.services.size() != 0 && enableService != null) {
                if(this.closeTask != null) {
                    this.removeWorkRunnable(this.closeTask);
                    this.closeTask = null;
                }

                this.service = enableService;
            } else {
                // Any pending close is replaced, so only one CloseTask is ever queued.
                if(this.closeTask != null) {
                    this.removeWorkRunnable(this.closeTask);
                }

                this.closeTask = new CloseTask();
                this.runOnWorkThread(this.closeTask, 2000L);
            }

        }
    }

    private ExchangeDataReceiver(ControllerServiceImpl service) {
        this.addService(service);
        GlobalLog.v("Exchange data receiver Start");
    }

    /**
     * Opens the multicast socket on port 32536 the first time it is needed, or after it has been
     * closed, and joins group 233.0.0.2. It then waits for one datagram. The 3-second timeout and
     * every failure return null, so MulticastThread wakes at least every 3 s to check its stop
     * conditions.
     */
    public final DatagramPacket receiveMulticastPacket() {
        try {
            if(this.multicastSocket == null || this.multicastSocket.isClosed()) {
                this.multicastSocket = new MulticastSocket(32536);
                this.multicastSocket.setReuseAddress(true);
                this.multicastSocket.setSoTimeout(3000);

                InetAddress groupAddress;
                try {
                    groupAddress = InetAddress.getByName("233.0.0.2");
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    return null;
                }

                this.multicastSocket.joinGroup(groupAddress);
            }

            // Receives into a 1024-byte buffer, so a longer datagram is cut to 1024 bytes by the
            // socket.
            byte[] buff = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buff, buff.length);
            this.multicastSocket.receive(packet);
            return packet;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Does nothing for a null runnable, or while the worker has not been created or has been quit
     * by CloseTask.
     */
    public final void runOnWorkThread(Runnable runnable) {
        if(runnable != null && this.workHandler != null) {
            this.workHandler.post(runnable);
        }

    }

    /**
     * Delayed variant used to schedule selectService and CloseTask. Both callers pass 2000 ms, and
     * it drops the runnable under the same conditions as the immediate form.
     */
    private void runOnWorkThread(Runnable runnable, long delay) {
        if(runnable != null && this.workHandler != null) {
            this.workHandler.postDelayed(runnable, 2000L);
        }

    }

    /**
     * Cancels pending posts of this exact Runnable instance, which is why closeTask is kept as a
     * field.
     */
    public final void removeWorkRunnable(Runnable runnable) {
        if(runnable != null && this.workHandler != null) {
            this.workHandler.removeCallbacks(runnable);
        }

    }

    /**
     * Pause between the three repeated sends of the same state or response datagram.
     */
    private static void sleepBriefly() {
        try {
            Thread.sleep(10L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public synchronized final void onFeedback(final FeedbackData data) {
        if(data == null || data.isExchange() || this.exchangeUnit == null) {
            return;
        }

        if(this.feedbackQueue == null) {
            this.feedbackQueue = new SparseArray();
        }

        // Player orders of zero or below are not queued. The queue is still created before this
        // check.
        if(data.playerOrder <= 0) {
            return;
        }

        // Keeps only the newest feedback for this player. It is sent once now on the worker, and
        // then resent by FeedbackSendThread.
        this.feedbackQueue.append(data.playerOrder, data);

        if(this.workHandler != null) {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    ExchangeDataReceiver.this.sendFeedbackToClients(data);
                }
            });
        }

        // Starts the resend thread on first use, or after it has ended because service became
        // null.
        if(this.feedbackThread == null || !this.feedbackThread.isAlive()) {
            this.feedbackThread = new FeedbackSendThread();
            this.feedbackThread.start();
        }

    }

    /**
     * Returns a copy of the current client values, so callers can iterate while other threads add
     * or remove entries in remoteClients.
     */
    public final List getClientList() {
        ArrayList clients = new ArrayList();
        clients.addAll(this.remoteClients.values());
        return clients;
    }

    @Override
    public final void onMotorFeedback(final FeedbackMotorData data) {
        if(data == null || data.isExchange() || this.exchangeUnit == null) {
            return;
        }

        if(this.workHandler != null) {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    if(data != null && !data.isExchange() && exchangeUnit != null) {
                        byte[] bytes = ExchangePackage.build(4, ExchangeDataReceiver.this.exchangeUnit.getStateRevPort(), data.getSendBytes());
                        Iterator iterator = ExchangeDataReceiver.this.getClientList().iterator();

                        while(iterator.hasNext()) {
                            ExchangeUnit client = (ExchangeUnit)iterator.next();
                            if(client != null && client.enabled) {
                                client.sendInputFeedbackData(bytes);
                            }
                        }

                    }
                }
            });
        }

    }

    @Override
    public final void onFeedbackEvent(final FeedbackEventData eventData) {
        if(eventData == null || eventData.isExchange() || this.exchangeUnit == null) {
            return;
        }

        eventData.setTriggle(true);
        if(this.workHandler != null) {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    byte[] data = ExchangePackage.build(3, ExchangeDataReceiver.this.exchangeUnit.getStateRevPort(), eventData.getSendBytes());
                    Iterator iterator = ExchangeDataReceiver.this.getClientList().iterator();

                    while(iterator.hasNext()) {
                        ExchangeUnit client = (ExchangeUnit)iterator.next();
                        if(client != null && client.enabled) {
                            client.sendInputFeedbackData(data);
                        }
                    }

                }
            });
        }

    }

    @Override
    public final void onFeedbackEventEnd(final FeedbackEventData eventData) {
        if(eventData == null || eventData.isExchange() || this.exchangeUnit == null) {
            return;
        }

        eventData.setTriggle(false);
        if(this.workHandler != null) {
            this.workHandler.post(new Runnable() {
                @Override
                public final void run() {
                    byte[] data = ExchangePackage.build(3, ExchangeDataReceiver.this.exchangeUnit.getStateRevPort(), eventData.getSendBytes());
                    List clients = ExchangeDataReceiver.this.getClientList();

                    Iterator iterator;
                    ExchangeUnit client;
                    for(iterator = clients.iterator(); iterator.hasNext(); client = null) {
                        client = (ExchangeUnit)iterator.next();

                        if(client != null && client.enabled) {
                            client.sendInputFeedbackData(data);
                        }
                    }

                }
            });
        }

    }

    /**
     * Sends the host sync message to one enabled client three times, 10 ms apart. The repetition
     * gives a datagram several chances to arrive. Nothing is sent before exchangeUnit exists or
     * when getSyncMsg returns null.
     */
    final void syncStateToClient(ExchangeUnit client) {
        if(client == null || !client.enabled) {
            return;
        }

        if(this.exchangeUnit == null) {
            return;
        }

        Log.v("ExchangeDataReceiver", "SYNC HOST STATE TO CLIENT");
        byte[] msg = this.exchangeUnit.getSyncMsg();
        if (msg != null) {
            for (int i = 0; i < 3; ++i) {
                client.sendStateData(msg);
                sleepBriefly();
            }
        }

    }

    /**
     * Collects the clients whose current player equals the given order. DataPacketHandler uses the
     * count to disconnect a player only when no other client still reports it.
     */
    final List getUnitsByPlayer(int player) {
        ArrayList result = new ArrayList();
        Iterator iterator = this.getClientList().iterator();

        while(iterator.hasNext()) {
            ExchangeUnit client = (ExchangeUnit)iterator.next();
            if(client.getCurrentPlayer() == player) {
                result.add(client);
            }
        }

        return result;
    }

    /**
     * Expires players whose clients stopped reporting, and then removes the clients left with
     * nothing. A state counts as expired when isRun is false or it is 10 s old. Example for player
     * 2: expired then active gives -1 then 1, and active then expired stays at 1, so one active
     * client keeps the player. Player 3 with two expired clients becomes -2 and is disconnected.
     */
    public final void checkClients() {
        if(this.service == null) {
            return;
        }

        // Per player: -255 unknown, > 0 active clients, <= 0 only expired clients
        int[] result = new int[8];
        Arrays.fill(result, -255);
        List clients = this.getClientList();
        Iterator iterator = clients.iterator();

        int i = 0;

        while (iterator.hasNext()) {
            ExchangeUnit client = (ExchangeUnit) iterator.next();
            // Only player indexes 0 to 7 are tallied, and other keys are skipped.
            if(client != null && client.clientStates.size() > 0) {
                for (i = 0; i < client.clientStates.size(); ++i) {
                    int key = client.clientStates.keyAt(i);
                    if (key < 0 || key >= result.length) {
                        continue;
                    }
                    if(!((TimestampedState) client.clientStates.valueAt(i)).isRun ||
                            System.currentTimeMillis() - ((TimestampedState) client.clientStates.valueAt(i)).getTimestamp() >= 10000L) {
                        if (result[key] == -255) {
                            result[key] = -1;
                        } else if (result[key] < 0) {
                            --result[key];
                        }
                    } else if (key >= 0 && key < 8) {
                        if (result[key] <= 0) {
                            result[key] = 1;
                        } else {
                            ++result[key];
                        }
                    }
                }
            }else if(System.currentTimeMillis() - client.lastRevDataTime > 10000L) {//No data for a long time
                // A client that never reported any player state is dropped once it has sent
                // nothing for more than 10 s.
                remoteClients.remove(client.getId());
            }
        }

        for (i = 0; i < result.length; ++i) {
            // Players left at zero or below had only expired clients. Each one is disconnected and
            // its state is removed from every client, and clients left with no states at all are
            // dropped from remoteClients.
            if (result[i] <= 0 && result[i] != -255 && this.service != null) {
                this.service.disconnectPlayer(i);

                for (iterator = clients.iterator(); iterator.hasNext(); ) {
                    ExchangeUnit client = (ExchangeUnit) iterator.next();
                    if (client != null) {
                        client.clientStates.remove(i);
                    }

                    if (client.clientStates.size() == 0) {
                        this.remoteClients.remove(client.getId());
                    }
                }
            }
        }

        if(service != null) {// Disconnect virtual devices whose remote client is gone
            List devList = service.getVirtualDeviceList();
            for(Iterator vtDevIterator = devList.iterator();vtDevIterator.hasNext();) {
                BTDevice vtDev = (BTDevice)vtDevIterator.next();
                // A virtual device's tag is the id of the remote client that owns it. When that id
                // is no longer in remoteClients, the player bound to the device is disconnected.
                if(vtDev.tag != null) {
                    ExchangeUnit rmtUnit = (ExchangeUnit)remoteClients.get(vtDev.tag);
                    if(rmtUnit == null && service != null) {
                        service.disconnectPlayer(vtDev.getPlayerOrder());
                    }
                }
            }
        }
        if( service != null && service.mContext != null && !SdkNetworkManager.checkNet(service.mContext) && !SdkNetworkManager.isLocalNetAvailable(service.mContext) ) {
            return;
        }
    }

    /**
     * Sends one feedback as a type 2 package to every enabled client. exchangeUnit is read under
     * syncLock, so the port comes from a unit that CloseTask had not yet cleared at that moment.
     * It is called from worker posts and from FeedbackSendThread every 30 ms.
     */
    protected final void sendFeedbackToClients(FeedbackData data) {
        List clients;
        ExchangeUnit client;
        ExchangeUnit hostUnit;
        synchronized(syncLock) {
            if(this.exchangeUnit == null || data == null) {
                return;
            }

            hostUnit = this.exchangeUnit;
        }

        clients = this.getClientList();
        Iterator iterator = clients.iterator();

        while(iterator.hasNext()) {
            client = (ExchangeUnit)iterator.next();
            if(client != null && client.enabled && this.exchangeUnit != null) {
                client.sendInputFeedbackData(ExchangePackage.build(2, hostUnit.getStateRevPort(), data.getSendBytes()));
            }
        }

    }

    @Override
    public final boolean isSelfClient(ExchangeUnit client) {
        if(client == null) {
            return false;
        }

        String host = client.getAddr();
        return TextUtils.equals(host, SdkNetworkManager.getLocalIpAddress());
    }

    /**
     * Skips one leading byte and reads the spec type, then builds the matching event from a parser
     * over the remaining bytes. Types 100, 101, 103 and 104 map to brain, gesture, shoe and blink
     * events. Any other type leaves specEvent null, so the sub-parser is closed and nothing is
     * dispatched.
     */
    protected final void dispatchSpecData(ByteParser parser) {
        if(parser == null) {
            return;
        }

        parser.nextByte();
        int specType = parser.nextInt();
        ByteParser specParser = new ByteParser(parser);
        SpecEvent specEvent = null;
        switch (specType) {
            case 100:
                specEvent = new BrainEvent(specParser);
                break;
            case 101:
                specEvent = new GestureEvent(specParser);
                break;
            case 103:
                specEvent = new ShoeEvent(specParser);
                break;
            case 104:
                specEvent = new BlinkEvent(specParser);
        }

        specParser.close();
        if(specEvent != null) {
            // Marks the event as coming from the exchange before handing its bundle to the current
            // service.
            specEvent.exchange = true;
            if(this.service != null) {
                this.service.dispatchSpecBundle(specEvent.getSendBundle());
            }
        }

    }

    /**
     * Decodes one input sample in a fixed order: a player byte, a long button mask, 8 stick axes,
     * 3 accelerometer and 3 gyro floats, 3 ints, then 6 pose floats. Every field is read even when
     * it is not dispatched, so the parser stays aligned. The TimestampedState passed in keeps the
     * previous button mask in lastTime and the previous axes in sampleBuffer.
     */
    protected final void dispatchEventData(ByteParser parser, TimestampedState client) {
        if(parser == null) {
            return;
        }

        if(this.service == null) {
            return;
        }

        byte player = parser.nextByte();
        long newButtonState = parser.nextLong();
        int i;
        // Compare the button bit masks and emit key events for changed buttons
        if(player > 0 && player < 32 && client != null && newButtonState != client.lastTime) {
            for(i = 0; i < KeyMapping.keyIndexMap.size(); ++i) {
                int keyCode = KeyMapping.keyIndexMap.keyAt(i);
                int idx = KeyMapping.keyIndexMap.get(keyCode);
                // A key whose mask bit was set before and is now clear produces a release, action
                // 1. A bit that was clear and is now set produces a press, action 0. Unchanged
                // bits produce nothing.
                if((client.lastTime & KeyMapping.keyMasks[idx]) > 0L && (newButtonState & KeyMapping.keyMasks[idx]) == 0L) {
                    // released
                    ControllerKeyEvent event = new ControllerKeyEvent(1, keyCode, player);
                    event.exchange = true;
                    if(this.service != null) {
                        this.service.handleKeyEvent(event);
                    }
                } else if((client.lastTime & KeyMapping.keyMasks[idx]) == 0L && (newButtonState & KeyMapping.keyMasks[idx]) > 0L) {
                    // pressed
                    ControllerKeyEvent event = new ControllerKeyEvent(0, keyCode, player);
                    event.exchange = true;
                    if(this.service != null) {
                        this.service.handleKeyEvent(event);
                    }
                }
            }

            // Stored only after all keys are compared, so every key is diffed against the same
            // previous mask.
            client.lastTime = newButtonState;
        }

        float[] axises = new float[8];

        for(i = 0; i < axises.length; ++i) {
            axises[i] = parser.nextSpecFloat();
        }

        // A stick event is sent only when the 8 axes differ from the last sent set. Accelerometer,
        // gyro and pose events are sent for every accepted sample.
        if(this.service != null && !Arrays.equals(client.sampleBuffer, axises)) {
            StickEvent stick = new StickEvent(axises, player);
            stick.exchange = true;
            client.sampleBuffer = axises;
            this.service.handleStickEvents(false, new StickEvent[]{stick});
        }

        float[] acc = new float[3];

        for(i = 0; i < acc.length; ++i) {
            acc[i] = parser.nextSpecFloat();
        }

        AccEvent accEvent = new AccEvent();
        accEvent.setAxisValue(acc);
        accEvent.setPlayerOrder(player);
        accEvent.exchange = true;
        if(this.service != null) {
            this.service.handleAccEvents(new AccEvent[]{accEvent});
        }

        float[] gyro = new float[3];

        for(i = 0; i < gyro.length; ++i) {
            gyro[i] = parser.nextSpecFloat();
        }

        GyroEvent gyroEvent = new GyroEvent();
        gyroEvent.setAxisValue(gyro);
        gyroEvent.setPlayerOrder(player);
        gyroEvent.exchange = true;
        if(this.service != null) {
            this.service.handleGyroEvents(new GyroEvent[]{gyroEvent});
        }

        // Read to advance the parser; the values are not dispatched
        int[] magno = new int[3];

        for(i = 0; i < magno.length; ++i) {
            magno[i] = parser.nextInt();
        }

        ControllerServiceImpl currentService = this.service;
        float[] pos = new float[6];

        for(i = 0; i < pos.length; ++i) {
            pos[i] = parser.nextSpecFloat();
        }

        // The six pose floats are passed in read order after the player.
        PoseEvent poseEvent = new PoseEvent(player, pos[0], pos[1], pos[2], pos[3], pos[4], pos[5]);
        poseEvent.exchange = true;
        if(this.service != null) {
            this.service.handlePoseEvent(poseEvent);
        }

    }

    /**
     * Registering goes through addService. Unregistering removes the service and re-runs
     * selectService at once, which schedules the delayed CloseTask when no enabled service is
     * left.
     */
    public final void updateService(ControllerServiceImpl service, boolean start) {
        if(start) {
            this.addService(service);
        } else {
            if(service == null) {
                return;
            }

            synchronized(this.services) {
                this.services.remove(service);
            }

            this.selectService();
        }

    }

    @Override
    public final List getRemoteClientList() {
        ArrayList clients = new ArrayList();
        clients.addAll(this.remoteClients.values());
        return clients;
    }

    @Override
    public final void setEnableClient(ExchangeUnit client, final boolean enable) {
        List clients = this.getRemoteClientList();
        Iterator iterator = clients.iterator();

        while(iterator.hasNext()) {
            ExchangeUnit unit = (ExchangeUnit)iterator.next();
            if(unit != null && unit.equals(client)) {
                unit.enabled = enable;
                return;
            }
        }

    }

    @Override
    public final void setCustomDataListener(OnCustomDataListener listener) {
        this.customDataListener = listener;
        if(this.customDataListener != null && (this.customDataReceiveThread == null || !this.customDataReceiveThread.isAlive())) {
            this.customDataReceiveThread = new CustomDataReceiveThread();
            this.customDataReceiveThread.start();
        }

    }


    @Override
    public final void broadcastCustomData(byte[] data) {
        List clients = this.getRemoteClientList();
        Iterator iterator = clients.iterator();

        while(iterator.hasNext()) {
            ExchangeUnit client = (ExchangeUnit)iterator.next();
            if(client != null && client.lastRevDataTime > 0L) {
                this.sendCustomData(client, data);
            }
        }

    }

    @Override
    public final void sendCustomData(ExchangeUnit client, byte[] data) {
        if(client != null && data != null) {
            if(this.workHandler != null && this.service != null) {
                this.workHandler.post(new ExchangeSendTask(client, data));
            }

        }
    }

    @Override
    public final void checkExchangeService() {
        if(this.service == null || !SdkNetworkManager.checkNet(this.service.mContext)) {
            return;
        }

        if(this.multicastThread == null || !this.multicastThread.isAlive()) {
            // close() only clears the old thread's run flag, and the new thread replaces it.
            if(this.multicastThread != null) {
                this.multicastThread.close();
            }

            this.multicastThread = new MulticastThread();
            this.multicastThread.start();
        }

        if(this.singleCastThread == null || !this.singleCastThread.isAlive()) {
            if(this.singleCastThread != null) {
                this.singleCastThread.close();
            }

            this.singleCastThread = new SingleCastThread();
            this.singleCastThread.start();
        }

        if(this.workThread == null || !this.workThread.isAlive()) {
            this.workThread = new HandlerThread("exchange-worker-thread");
            this.workThread.start();
            this.workHandler = new Handler(this.workThread.getLooper());
        }

        if(this.hostStateThread == null || !this.hostStateThread.isAlive()) {
            this.hostStateThread = new HostStateThread();
            this.hostStateThread.start();
        }

        if(hasRemoteData && this.remoteClients.size() > 0 && (this.dataReceiveThread == null || !this.dataReceiveThread.isAlive())) {
            this.dataReceiveThread = new DataReceiveThread();
            this.dataReceiveThread.start();
        }

        // Passing the existing listener back through setCustomDataListener restarts the custom
        // receive thread if it has died.
        if(this.customDataListener != null && this.remoteClients.size() > 0) {
            this.setCustomDataListener(this.customDataListener);
        }

    }

    @Override
    public final void updateInfo(String name) {
        if(name == null || this.exchangeUnit == null) {
            return;
        }

        this.exchangeUnit.setAppName(name);

    }

    @Override
    public final FeedbackListener getExchangeFeedbackService() {
        return this;
    }

    @Override
    public final void checkServiceAlive() {
        if(this.service == null) {
            return;
        }

        if(this.service == null || this.service.mContext == null || !SdkNetworkManager.checkNet(this.service.mContext) && !SdkNetworkManager.isLocalNetAvailable(this.service.mContext) || !SdkNetworkManager.isWifiOrEthernet(this.service.mContext)) {
            return;
        }

        if(this.service == null || this.service.mContext == null) {
            Log.v("ExchangeDataReceiver", "INIT EXCHANGE FAILED: SERVICE IS NULL OR CONTEXT IS NULL");
            return;
        }

        this.isBrisatoDriver = ControllerHelper.isBrisatoDriver(this.service);
        if(this.service != null && this.service.brisatoOnly && !this.isBrisatoDriver) {
            Log.v("ExchangeDataReceiver", "NON BRISATO SERVICE CANNOT INIT EXCHANGE");
            return;
        }

        if(this.service != null && this.service.mContext != null && (!SdkNetworkManager.checkNet(this.service.mContext) && !SdkNetworkManager.isWifiOrEthernet(this.service.mContext) && !SdkNetworkManager.isLocalNetAvailable(this.service.mContext))) {
            Log.v("ExchangeDataReceiver", "NETWORK IS NOT AVAILABLE, EXCHANGE RETURN");
            return;
        }

        // The endpoint and its socket binding are made once per instance. When binding fails, no
        // threads are started.
        if(this.exchangeUnit == null) {
            Context context = this.service.mContext;
            this.exchangeUnit = new ExchangeUnit(this.service.mContext.getPackageName(), context == null ? "unknown" : BrisatoCheckUtil.getAppName(context), this.isBrisatoDriver);
            if (!this.exchangeUnit.bindSocket(true)) {
                Log.e("ExchangeDataReceiver", "bind socket failed");
                return;
            }
        }

        this.checkExchangeService();

    }

    /**
     * Delayed teardown. It does anything only if no service is registered when it runs, so a
     * service added in the meantime turns it into a no-op.
     */
    final class CloseTask implements Runnable {
        private ExchangeDataReceiver owner;

        CloseTask() {
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            // Teardown order matters. Players and threads are stopped, the worker is quit and the
            // multicast socket left, and finally exchangeUnit and service are nulled under
            // syncLock, which makes every receive loop see null and exit.
            if(owner.services.size() <= 0) {
                owner.removeWorkRunnable(this);
                GlobalLog.v("close exr");
                if(owner.service != null) {
                    List btDevices = owner.service.getVirtualDeviceList();
                    Iterator deviceIterator = btDevices.iterator();

                    while(deviceIterator.hasNext()) {
                        BTDevice btDevice = (BTDevice)deviceIterator.next();
                        if(owner.service != null && btDevice != null) {
                            owner.service.disconnectPlayer(btDevice.getPlayerOrder());
                        }
                    }
                }

                if(owner.multicastThread != null) {
                    owner.multicastThread.close();
                    owner.multicastThread = null;
                }

                if(owner.singleCastThread != null) {
                    owner.singleCastThread.close();
                    owner.singleCastThread = null;
                }

                // Dropping these references does not stop the threads. They end when their loops
                // see service or exchangeUnit become null.
                if(owner.hostStateThread != null) {
                    owner.hostStateThread = null;
                }

                if(owner.dataReceiveThread != null) {
                    owner.dataReceiveThread = null;
                }

                owner.setCustomDataListener(null);
                if(owner.feedbackThread != null) {
                    owner.feedbackThread = null;
                }

                List clients = owner.getClientList();
                Iterator clientIterator = clients.iterator();

                while(clientIterator.hasNext()) {
                    ExchangeUnit client = (ExchangeUnit)clientIterator.next();
                    if(client != null) {
                        client.closeSendSocket();
                    }
                }

                if(owner.syncClientThread != null) {
                    owner.syncClientThread = null;
                }

                if(owner.workThread != null) {
                    owner.workThread.quit();
                    owner.workThread = null;
                    owner.workHandler = null;
                }

                if(owner.multicastSocket != null) {
                    try {
                        InetAddress groupAddress = null;

                        try {
                            groupAddress = InetAddress.getByName("233.0.0.2");
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                        }

                        owner.multicastSocket.leaveGroup(groupAddress);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    owner.multicastSocket.close();
                    owner.multicastSocket = null;
                }

                synchronized (syncLock) {
                    if (owner.exchangeUnit != null) {
                        owner.exchangeUnit.closeBindSocket();
                        owner.exchangeUnit.closeSendSocket();
                        owner.exchangeUnit = null;
                    }

                    owner.service = null;
                }
                // Clearing the instance makes the next getInstance build a new receiver instead of
                // reusing this dismantled one.
                instance = null;
            }
        }
    }


    /**
     * Receives custom datagrams on the custom socket of exchangeUnit while a listener is set. Each
     * payload is forwarded to the listener on the UI thread.
     */
    final class CustomDataReceiveThread extends Thread {
        private ExchangeDataReceiver owner;

        CustomDataReceiveThread() {
            super("exr-revcustom-thread");
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            DatagramPacket packet = null;
            Log.v("ExchangeDataReceiver", "EXR CUSTOM PREPRE TO REV DATA");
            byte[] data = new byte[2048];

            while (owner.customDataListener != null && owner.service != null && owner.exchangeUnit != null) {
                synchronized (syncLock) {
                    // Leaves the thread when the socket is gone or not bound, which happens after
                    // CloseTask closes exchangeUnit.
                    if(owner.exchangeUnit == null || owner.exchangeUnit.mCustomRevSocket == null || !owner.exchangeUnit.mCustomRevSocket.isBound()) {
                        Log.e("ExchangeDataReceiver", "CUSTOM REV THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    packet = new DatagramPacket(data, data.length);
                    owner.exchangeUnit.mCustomRevSocket.receive(packet);
                } catch (Exception e) {
                    packet = null;
                }

                // After a blocking receive, teardown may have happened, so the loop stops instead
                // of touching cleared fields.
                if(owner.service == null || owner.exchangeUnit == null || owner.customDataListener == null) {
                    break;
                }

                if(packet != null && packet.getData() != null) {
                    Log.v("ExchangeDataReceiver", new StringBuilder("CUSTOM: ").append(Arrays.toString(packet.getData())).toString());
                    // Copies only the received span out of the reused 2048-byte buffer, because
                    // later receives overwrite it.
                    byte[] packetByteBuff = Arrays.copyOfRange(data, packet.getOffset(), packet.getOffset() + packet.getLength());
                    String addr = packet.getAddress().getHostAddress();
                    ExchangePackage exchangePackage = ExchangePackage.parse(packetByteBuff);
                    if(exchangePackage == null) {
                        continue;
                    }

                    long timeStamp = exchangePackage.time;
                    int brisatoVersionCode = exchangePackage.sequence;
                    // The sender is found by its address plus the package sequence, the same key
                    // used in remoteClients. Unknown senders are ignored.
                    ExchangeUnit revClient = (ExchangeUnit)owner.remoteClients.get(ExchangeUnit.getUnitId(addr, brisatoVersionCode));
                    if(revClient != null) {
                        // Accepts a package only from an enabled client whose timestamp is not
                        // older than its last custom package. It refreshes lastRevDataTime, which
                        // keeps the client eligible for broadcastCustomData and out of the
                        // checkClients timeout.
                        if(revClient.enabled && timeStamp >= revClient.lastCustomTime) {
                            revClient.lastCustomTime = timeStamp;
                            revClient.lastRevDataTime = System.currentTimeMillis();
                            if(owner.service != null) {
                                owner.service.runOnUiThread(owner.new CustomDataDispatchTask(exchangePackage.getContent(), revClient));
                            }
                            continue;
                        }
                    }
                    continue;
                }
            }

            Log.v("ExchangeDataReceiver", "EXR CUSTOM REV DATA STOP");
        }
    }

    /**
     * Receives input datagrams on the input-feedback socket of exchangeUnit. It copies each
     * datagram and posts a DataPacketHandler, so decoding and event dispatch happen one packet at
     * a time on the worker.
     */
    final class DataReceiveThread extends Thread {
        private ExchangeDataReceiver owner;

        DataReceiveThread() {
            super("exr-revdata-thread");
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            DatagramPacket revPacket = null;
            GlobalLog.v("EXR PREPRE TO REV DATA");
            byte[] buff = new byte[2048];

            while (owner.service != null && owner.exchangeUnit != null) {
                synchronized (syncLock) {
                    if(owner.exchangeUnit == null || owner.exchangeUnit.mInputFeedbackRevSocket == null || !owner.exchangeUnit.mInputFeedbackRevSocket.isBound()) {
                        Log.e("ExchangeDataReceiver", "DATA THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    revPacket = new DatagramPacket(buff, buff.length);
                    owner.exchangeUnit.mInputFeedbackRevSocket.receive(revPacket);
                } catch (Exception e) {
                    revPacket = null;
                }

                // A receive that returns after teardown ends the thread rather than posting work
                // for a cleared receiver.
                if(owner.service == null || owner.exchangeUnit == null) {
                    break;
                }

                if(revPacket != null && revPacket.getData() != null) {
                    final byte[] packetByteBuff = Arrays.copyOfRange(buff, revPacket.getOffset(), revPacket.getOffset() + revPacket.getLength());

                    owner.runOnWorkThread(owner.new DataPacketHandler(revPacket, packetByteBuff));
                }
            }

            GlobalLog.v("EXR REV DATA STOP");
        }
    }

    /**
     * Decodes one input datagram on the worker. It keeps each client's player binding current,
     * drops out-of-order samples and dispatches event or spec data.
     */
    final class DataPacketHandler implements Runnable {
        private DatagramPacket packet;
        private byte[] data;
        private ExchangeDataReceiver owner;


        public DataPacketHandler(DatagramPacket datagramPacket, byte[] data) {
            owner = ExchangeDataReceiver.this;
            this.data = null;
            this.packet = datagramPacket;
            this.data = data;
        }

        @Override
        public final void run() {
            // At least 20 bytes are needed because the player order is read from index 19.
            if(data == null || data.length <= 19)
                return;
            ExchangePackage exchangePackage = ExchangePackage.parse(data);
            if(exchangePackage == null) {
                return;
            }
            // type 0: controller event data, type 1: spec data
            if(!(exchangePackage.type == 0 || exchangePackage.type == 1))
                return;

            hasRemoteData = true;

            String addr = packet.getAddress().getHostAddress();

            long timeStamp = exchangePackage.time;
            int brisatoVersionCode = exchangePackage.sequence;
            byte playerOrder = data[19];
            if(playerOrder <= 0) {
                return;
            }

            // Only clients registered through a connect message on the state socket are served.
            // Input from any other sender is dropped.
            ExchangeUnit revClient = (ExchangeUnit)remoteClients.get(ExchangeUnit.getUnitId(addr, brisatoVersionCode));
            if(revClient == null) {
                return;
            }

            int oldOrder = revClient.getCurrentPlayer();
            // The client switched players. The old player is disconnected only if no other unit
            // reports it, and the size check of 1 counts this client itself. The old state is then
            // removed and the new player bound.
            if(oldOrder != playerOrder && oldOrder > 0) {
                List userList = owner.getUnitsByPlayer(oldOrder);
                if(userList.size() <= 1) {
                    if(owner.service != null)
                        owner.service.disconnectPlayer(oldOrder);
                }
                revClient.clientStates.remove(oldOrder);
                owner.service.bindExchangePlayer(playerOrder, revClient, isBrisatoDriver);
            }

            // The binding is also refreshed when more than 2 s have passed since the last check
            // for this client.
            if(System.currentTimeMillis() - revClient.lastCheckPlayerTime > 2000L) {
                owner.service.bindExchangePlayer(playerOrder, revClient, isBrisatoDriver);
                revClient.lastCheckPlayerTime = System.currentTimeMillis();
            }

            TimestampedState info = (TimestampedState)revClient.clientStates.get(playerOrder);
            if(info == null) {
                info = new TimestampedState();
            }
            // The state's timestamp is refreshed before the age check. An existing state therefore
            // counts as fresh for checkClients even when the sample is then abandoned.
            info.updateTimestamp();
            if(exchangePackage.type == 0) {
                // Event samples older than the last accepted one are dropped. Example: the last
                // sampleTime is 500 and this package time is 480, so it is abandoned. Spec data
                // keeps its own last time in the delay field.
                if(timeStamp < info.sampleTime) {
                    GlobalLog.v("old event data, abandon");
                    return;
                }
                info.sampleTime = timeStamp;
                owner.dispatchEventData(exchangePackage.parser, info);
            } else if(exchangePackage.type == 1) {
                if(timeStamp < info.delay) {
                    GlobalLog.v("old spec data, abandon");
                    return;
                }
                info.delay = timeStamp;
                owner.dispatchSpecData(exchangePackage.parser);
            }

            if(exchangePackage != null && exchangePackage.parser != null) {
                exchangePackage.parser.close();
            }

            // Stored only on the accepting paths. A new state created for an abandoned sample is
            // never saved.
            revClient.clientStates.put(playerOrder, info);
        }
    }

    /**
     * Sends one custom payload as a type 5 package with the host state receive port. The client's
     * enabled flag and exchangeUnit are re-checked when it runs.
     */
    final class ExchangeSendTask implements Runnable {
        private ExchangeUnit client;
        private byte[] data;
        private ExchangeDataReceiver owner;

        public ExchangeSendTask(ExchangeUnit client, byte[] data) {
            owner = ExchangeDataReceiver.this;
            this.client = client;
            this.data = data;
        }

        @Override
        public final void run() {
            if(client != null && client.enabled) {
                if(owner.exchangeUnit != null) {
                    this.client.sendCustomData(ExchangePackage.build(5, owner.exchangeUnit.getStateRevPort(), data));
                }
            }
        }
    }

    /**
     * Resends the newest queued feedback for every player every 30 ms, and keeps doing so while a
     * service is set.
     */
    final class FeedbackSendThread extends Thread {
        private ExchangeDataReceiver owner;

        FeedbackSendThread() {
            super("exr-sendfb-thread");
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            while(owner.service != null) {
                if(owner.feedbackQueue != null) {
                    for(int i = 0; i < owner.feedbackQueue.size(); ++i) {
                        FeedbackData feedbackData = (FeedbackData)owner.feedbackQueue.valueAt(i);
                        if(feedbackData != null) {
                            owner.sendFeedbackToClients(feedbackData);
                        }
                    }
                }

                try {
                    Thread.sleep(30L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * Runs on the UI thread. The listener is read when the task runs, so one cleared after
     * queueing receives nothing.
     */
    final class CustomDataDispatchTask implements Runnable {
        private ExchangeDataReceiver owner;
        private ExchangeUnit client;
        private byte[] content;

        public CustomDataDispatchTask(byte[] content, ExchangeUnit client) {
            owner = ExchangeDataReceiver.this;
            this.content = content;
            this.client = client;
        }

        @Override
        public final void run() {
            if(content == null) {
                return;
            }

            if(customDataListener != null) {
                customDataListener.onRevRemoteClientData(client, content);
            }

        }
    }

    /**
     * Every 2 s, sends the host sync message to each enabled client. Whenever more than 10 s have
     * passed since the last check, it runs checkClients. The thread ends when service or
     * exchangeUnit becomes null.
     */
    final class SyncClientThread extends Thread {
        private ExchangeDataReceiver owner;

        SyncClientThread() {
            super("exr-sync-client");
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            // the first check after 10 s: the client whose connect started this thread has no data yet
            long timestamp = System.currentTimeMillis();

            while(owner.service != null && exchangeUnit != null) {
                if(owner.service == null) {
                    return;
                }

                int count = 0;
                Iterator iterator = owner.getClientList().iterator();

                while(iterator.hasNext()) {
                    ExchangeUnit client = (ExchangeUnit)iterator.next();
                    if(client.enabled) {
                        owner.syncStateToClient(client);
                        ++count;
                    }
                }

                if(System.currentTimeMillis() - timestamp > 10000L) {
                    timestamp = System.currentTimeMillis();
                    owner.checkClients();
                }

                GlobalLog.v(new StringBuilder("SYNC CLIENT: ").append(count).toString());

                try {
                    Thread.sleep(2000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

     /**
      * Receives client state messages on the state socket of exchangeUnit. A connect registers the
      * client and starts the data and sync threads if needed. A close marks the client's states
      * stopped and runs checkClients at once.
      */
     final class HostStateThread extends Thread {
        private ExchangeDataReceiver owner;

        HostStateThread() {
            super("exr-state-thread");
            owner = ExchangeDataReceiver.this;
        }

        @Override
        public final void run() {
            DatagramPacket revPacket = null;
            GlobalLog.v("EXR PREPARE TO REV STATE");
            byte[] buff = new byte[2048];

            while (owner.service != null && exchangeUnit != null) {
                synchronized (syncLock) {
                    if(owner.exchangeUnit == null || owner.exchangeUnit.mStateRevSocket == null || !owner.exchangeUnit.mStateRevSocket.isBound()) {
                        Log.e("ExchangeDataReceiver", "HOST STATE THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    revPacket = new DatagramPacket(buff, buff.length);
                    owner.exchangeUnit.mStateRevSocket.receive(revPacket);
                } catch (Exception e) {
                    revPacket = null;
                }

                if (revPacket != null && revPacket.getData() != null && revPacket.getAddress() != null) {
                    String host = revPacket.getAddress().getHostAddress();
                    // Datagrams from this device's own address are skipped.
                    if (TextUtils.equals(host, SdkNetworkManager.getLocalIpAddress())) {
                        continue;
                    }

                    ExchangeUnit client = null;
                    client = new ExchangeUnit(revPacket);
                    if (client.getAddr() == null) {
                        Log.e("ExchangeDataReceiver", "REV CLIENT STATE INFO FAILED");
                    } else {
                        if (client.isFromMsg("nbr_connect")) {
                            // Replaces any unit stored under the same id. The new client gets an
                            // immediate state sync instead of waiting for SyncClientThread.
                            remoteClients.put(client.getId(), client);
                            syncStateToClient(client);
                            if (dataReceiveThread == null || !dataReceiveThread.isAlive()) {
                                dataReceiveThread = new DataReceiveThread();
                                dataReceiveThread.start();
                            }

                            if (syncClientThread == null || !syncClientThread.isAlive()) {
                                syncClientThread = new SyncClientThread();
                                syncClientThread.start();
                            }
                        } else if (client.isFromMsg("nbr_close")) {
                            ExchangeUnit oldUnit = (ExchangeUnit) remoteClients.get(client.getId());
                            if (oldUnit != null) {
                                // Marking every state as not running makes checkClients treat them
                                // as expired. Their players are then disconnected unless another
                                // client still reports them actively.
                                for (int i = 0; i < oldUnit.clientStates.size(); ++i) {
                                    ((TimestampedState) oldUnit.clientStates.valueAt(i)).isRun = false;
                                }

                                checkClients();
                            }
                        }
                    }
                }
            }

            GlobalLog.v("EXR REV STATE STOP");
        }
    }

     /**
      * Listens for unicast discovery requests on the single-broadcast socket of exchangeUnit. It
      * answers each one with a host response built from the request's timestamp, sent three times
      * 10 ms apart.
      */
     final class SingleCastThread extends Thread {
        private boolean isRun = true;
        private ExchangeDataReceiver owner;

        SingleCastThread() {
            super("exr-info-single-thread");
            owner = ExchangeDataReceiver.this;
        }

        /**
         * Only clears the flag. The thread stops after its current receive returns.
         */
        public final void close() {
            this.isRun = false;
        }

        @Override
        public final void run() {
            DatagramPacket revPacket = null;
            GlobalLog.v("EXR PREPARE TO REV SINGLECAST");

            while (owner.service != null && owner.service != null && isRun) {
                GlobalLog.v("EX RSTART TO REV SINGLECAST");
                byte[] buff = new byte[1024];
                revPacket = new DatagramPacket(buff, buff.length);
                synchronized (syncLock) {
                    if(owner.exchangeUnit == null || owner.exchangeUnit.mSingleBroadcastSocket == null) {
                        Log.e("ExchangeDataReceiver", "SINGLE THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    owner.exchangeUnit.mSingleBroadcastSocket.receive(revPacket);
                } catch (IOException e) {
                    revPacket = null;
                }

                // The stop conditions are re-checked after the blocking receive, so a receive that
                // returns after close() or teardown ends the thread.
                if(owner.service == null || !isRun) {
                    return;
                }

                if(revPacket != null && revPacket.getData() != null) {
                    GlobalLog.v(new StringBuilder("REV SINGLECAST FROM CLIENT: ").append(Arrays.toString(revPacket.getData())).toString());
                    ExchangeUnit revClient = new ExchangeUnit(revPacket);
                    if(revClient.getAddr() != null) {
                        byte[] respMsg = null;
                        synchronized (syncLock) {
                            if(owner.exchangeUnit != null) {
                                respMsg = owner.exchangeUnit.getHostResMsg(revClient.timeStamp);
                            }
                        }

                        if(respMsg != null && owner.service != null) {
                            for (int i = 0; i < 3; ++i) {
                                revClient.sendStateData(respMsg);
                                sleepBriefly();
                            }

                            // A client that got a response will next send state messages, so the
                            // state thread is started if it is not running.
                            if (owner.hostStateThread == null || !owner.hostStateThread.isAlive()) {
                                owner.hostStateThread = owner.new HostStateThread();
                                owner.hostStateThread.start();
                            }

                            if (owner.service != null) {
                                GlobalLog.v(new StringBuilder("EXR : send multicast succ: ").append(revClient.getClientInfo()).append(" ").append(owner.service.brisatoOnly).append(":").append(owner.service.serviceStatus).toString());
                            }
                        } else {
                            GlobalLog.e(new StringBuilder("EXR: send multicast failed: ").append(revClient.getClientInfo()).toString());
                        }
                    }
                } else {
                    // A failed receive is retried while the network remains available. The thread
                    // ends once neither checkNet nor a local network reports a connection.
                    if(owner.service == null || owner.service.mContext == null || SdkNetworkManager.checkNet(owner.service.mContext) || SdkNetworkManager.isLocalNetAvailable(owner.service.mContext)) {
                        continue;
                    }
                    return;
                }
            }

        }
    }

      /**
       * Listens on the multicast group for discovery requests and answers them like
       * SingleCastThread. Because receiveMulticastPacket returns null every 3 s, close() and
       * teardown are noticed within about that time.
       */
      final class MulticastThread extends Thread {
        private boolean isRun = true;
        private ExchangeDataReceiver owner;

        MulticastThread() {
            super("exr-info-thread");
            owner = ExchangeDataReceiver.this;
        }

        public final void close() {
            this.isRun = false;
        }

        @Override
        public final void run() {
            DatagramPacket revPacket = null;
            GlobalLog.v("EXR PREPARE TO REV MULTICAST");

            while (owner.service != null && owner.service != null && isRun) {
                revPacket = owner.receiveMulticastPacket();
                // The stop conditions are re-checked after each blocking wait, so this thread ends
                // instead of answering once the service is gone or close() was called.
                if(owner.service == null || !isRun) {
                    return;
                }

                if(revPacket != null && revPacket.getData() != null) {
                    GlobalLog.v(new StringBuilder("REV MULTICAST FROM CLIENT: ").append(Arrays.toString(revPacket.getData())).toString());
                    ExchangeUnit revClient = new ExchangeUnit(revPacket);
                    if(revClient.getAddr() != null) {
                        byte[] respMsg = null;
                        synchronized (syncLock) {
                            if(owner.exchangeUnit != null) {
                                respMsg = owner.exchangeUnit.getHostResMsg(revClient.timeStamp);
                            }
                        }

                        if(respMsg != null && owner.service != null) {
                            for (int i = 0; i < 3; ++i) {
                                revClient.sendStateData(respMsg);
                                sleepBriefly();
                            }
                            if (owner.hostStateThread == null || !owner.hostStateThread.isAlive()) {
                                owner.hostStateThread = new HostStateThread();
                                owner.hostStateThread.start();
                            }

                            if (owner.service != null) {
                                GlobalLog.v(new StringBuilder("EXR : send multicast succ: ").append(revClient.getClientInfo()).append(" ").append(owner.service.brisatoOnly).append(":").append(owner.service.serviceStatus).toString());
                            }
                        } else {
                            GlobalLog.e(new StringBuilder("EXR: send multicast failed: ").append(revClient.getClientInfo()).toString());
                        }
                    }
                } else {
                    // A null packet can be a plain 3-second timeout, so the loop continues while
                    // any network is available, and it exits only when none is.
                    if(owner.service == null || owner.service.mContext == null || SdkNetworkManager.checkNet(owner.service.mContext) || SdkNetworkManager.isLocalNetAvailable(owner.service.mContext)) {
                        continue;
                    }
                    return;
                }
            }

        }
    }
}
