/*
 * Lets one app share its controller input with one chosen peer on the local network, and finds the
 * peers it can choose from. startConnection binds the local sockets and starts a thread that
 * collects peer announcements into clientList. startListRefresh sends a multicast and then a
 * unicast sweep of the subnet, and after a delay hands a sorted copy of that list to the list
 * listener. setTargetClient makes one unit the target, sends it a connection request, starts a
 * send loop, and arms a check that drops the target after about ten seconds of silence. Input
 * events are cached per player and flushed to the target on the service's work thread; feedback
 * and custom data arriving on their own sockets are filtered by address and timestamp and then
 * delivered to listeners on the UI thread.
 */
package com.brisato.lib.controller;

import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.feedback.FeedbackData;
import com.brisato.lib.feedback.FeedbackEventData;
import com.brisato.lib.feedback.FeedbackMotorData;
import com.brisato.lib.spec.SpecEvent;
import com.brisato.lib.utils.SdkNetworkManager;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * ExchangeService实现类
 *
 */
final class ExchangeServiceImpl implements ExchangeService {

    // 客户端IP和socket
    ExchangeUnit targetUnit;
    // 是否开启
    boolean enabled = false;
    // 本地地址
    ExchangeUnit localUnit;

    // 收发局域网设置socket的锁
    private static final Object socketLock = new Object();

    /**
     * Owning service. It supplies the context, the work-thread and UI-thread schedulers, the
     * exchange host and the relay flags. Most methods here return early when it is null, so an
     * instance built with null does nothing.
     */
    private ControllerServiceImpl service;

    private OnExchangeListListener listListener;

    /**
     * Raw synchronized list of ExchangeUnit. The info thread adds to it, MulticastSearchTask
     * clears it, and the notifier and findClient read it. It is created lazily by startConnection
     * or findClient, so a caller must not assume it exists before either has run.
     */
    private List clientList;

    /**
     * Non-null only while a list refresh is waiting for its delayed ClientListNotifier.
     * startListRefresh refuses to start a second scan while it is set, and the notifier clears it
     * when it runs.
     */
    private Runnable listRefreshTask = null;

    // 用于预防发送频率过快的事件
    long lastSendTime = 0l;

    // 输入信息缓存
    private KeyMapping inputCache;
    // 当前player
    private int playerOrder = 1;
    // RemoteData的回调
    private OnCustomDataListener customDataListener;
    // 状态变化回调
    private OnExchangeStateListener stateListener;
    // 反馈回调
    private OnExchangeFeedbackListener feedbackListener;

    // 客户端信息接收线程
    private ClientInfoReceiveThread clientInfoThread;
    // 反馈信息接收
    private FeedbackReceiveThread feedbackThread;
    // 数据发送线程
    private DataSendThread dataSendThread;
    // 自定义数据接收线程
    private CustomDataReceiveThread customDataThread;

    // 当前的反馈包
    FeedbackData lastFeedback;

    // 是否启用中继控制器
    boolean relayEnabled = false;
    private ExchangeUnit pendingUnit = null;
    // 服务器连接超时
    HostTimeoutTask timeoutTask = null;

    /**
     * Idempotent start-up. It can be called again after a failure or a disable, and it rebuilds
     * only what is missing or dead. enabled is set before the receive thread starts because the
     * thread's loop exits at once while enabled is false.
     */
    public final void startConnection() {
        if (this.service == null) {
            return;
        }

        if (this.clientList == null) {
            this.clientList = Collections.synchronizedList(new ArrayList());
        }

        // 开始工作
        this.enabled = true;
        // localUnit is created under socketLock because destroyService nulls it under the same
        // lock. Without the lock a start racing a destroy could leave a unit whose sockets nobody
        // will close.
        synchronized (socketLock) {
            if (this.localUnit == null && this.service != null && this.service.mContext != null) {
                this.localUnit = new ExchangeUnit(this.service.mContext.getPackageName(), BrisatoCheckUtil.getAppName(this.service.mContext),
                        ControllerHelper.isBrisatoDriver(this.service));
            }
        }

        // 启动数据接收
        if (this.localUnit != null && !this.localUnit.bindSocket(false)) {
            // When the local sockets cannot be bound, the service is switched back off. Loops and
            // tasks that test enabled then stay idle instead of using sockets that failed. If
            // localUnit is still null because there is no context, binding is skipped, and the
            // receive thread ends on its first check.
            this.enabled = false;
            return;
        }

        // A Thread can be started only once, so a thread that has ended is replaced, not
        // restarted. The info thread ends on a socket error or a disable.
        if (this.clientInfoThread == null || (!this.clientInfoThread.isAlive())) {
            this.clientInfoThread = new ClientInfoReceiveThread();
            this.clientInfoThread.start();
        }
        // Re-applying the stored listeners starts the feedback and custom-data threads now that
        // the local sockets are bound. The setters start a thread only when a listener is present.
        setFeedbackListener(feedbackListener);
        setCustomDataListener(customDataListener);
    }

    /**
     * Reads peer announcements from the local state socket. It filters them, updates the current
     * target when the target re-announces itself, and otherwise adds or refreshes entries in
     * clientList for the next list notification.
     */
    final class ClientInfoReceiveThread extends Thread {

        /**
         * Plain flag set by close from another thread. The loop also tests the shared enabled
         * flag, so either one stops it, but only after the current blocking receive returns.
         */
        private boolean running = true;

        public ClientInfoReceiveThread() {
            super("exs-info-thread");
        }

        @Override
        public final void run() {
            GlobalLog.v("EXS PREPARE REV MULTICAST CLIENT INFO");
            // One buffer is reused for every packet. This works because each announcement is
            // parsed into an ExchangeUnit on this same thread before the next receive overwrites
            // it.
            byte[] rev = new byte[2048];

            while (running && ExchangeServiceImpl.this.enabled && ExchangeServiceImpl.this.localUnit != null) {

                DatagramPacket revPacket = null;
                // 接收筛选
                synchronized (socketLock) {
                    // The socket is checked under socketLock, but receive is called outside it. A
                    // blocked receive would otherwise hold the lock that the send tasks and
                    // resetTarget need.
                    if (ExchangeServiceImpl.this.localUnit == null || ExchangeServiceImpl.this.localUnit.mStateRevSocket == null || (!ExchangeServiceImpl.this.localUnit.mStateRevSocket.isBound())) {
                        Log.e("ExchangeService", "CLIENT INFO REV THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    revPacket = new DatagramPacket(rev, rev.length);
                    // Receive errors are swallowed. The flags are tested again right below, so a
                    // close or disable that made receive fail ends the loop instead of spinning.
                    ExchangeServiceImpl.this.localUnit.mStateRevSocket.receive(revPacket);
                } catch (Exception e) {
                }

                if (!running || !ExchangeServiceImpl.this.enabled || ExchangeServiceImpl.this.localUnit == null) {
                    break;
                }

                if (revPacket == null || revPacket.getData() == null) {
                    continue;
                }

                GlobalLog.v("EXS REV CLIENT INFO: " + ControllerHelper.getHexString(revPacket.getData(), revPacket.getOffset(), revPacket.getLength()));

                // 解析客户端信息
                ExchangeUnit unit = new ExchangeUnit(revPacket);
                // An announcement that yields no address cannot be targeted or listed, so it is
                // dropped.
                if (unit.getAddr() == null) {
                    continue;
                }

                GlobalLog.v("EXS REV CLIENT INFO: " + unit);

                // 过滤自身及无效客户端
                if (!isValidTarget(unit) || ExchangeServiceImpl.this.clientList == null) {
                    GlobalLog.w("EXS ADD CLIENT INFO FAILED: " + unit.getClientInfo());
                    continue;
                }

                // 过滤兼容性
                if (!unit.isDriver() && unit.isBrisato()) {
                    // 无兼容性
                    continue;
                }

                // 设置连接时间
                if (ExchangeServiceImpl.this.targetUnit != null && ExchangeServiceImpl.this.targetUnit.isEqualsClient(unit)) {
                    ExchangeServiceImpl.this.targetUnit.lastRevDataTime = System.currentTimeMillis();
                }

                // An update announcement from the current target never reaches the list. It
                // refreshes the send socket; if the target is already connected, only an app-name
                // change is reported. Otherwise the parsed unit replaces targetUnit and is marked
                // connected.
                if (unit.fromUpdate && ExchangeServiceImpl.this.targetUnit != null && ExchangeServiceImpl.this.targetUnit.isEqualsClient
                        (unit)) {
                    GlobalLog.v("REV SYNC STATE FROM HOST");
                    ExchangeServiceImpl.this.targetUnit.updateSendSocket(unit);
                    // 应用名等通知
                    if (ExchangeServiceImpl.this.targetUnit.getState() == ExchangeUnit.ExClientState.CONNECT) {
                        if (!TextUtils.equals(ExchangeServiceImpl.this.targetUnit.getAppName(), unit.getAppName())) {
                            ExchangeServiceImpl.this.targetUnit.setAppName(unit.getAppName());
                            notifyClientInfoChanged();
                        }

                    } else {
                        ExchangeServiceImpl.this.targetUnit = unit;
                        // 状态通知
                        ExchangeServiceImpl.this.targetUnit.setState(ExchangeUnit.ExClientState.CONNECT);
                        // 状态通知
                        notifyClientStateChanged();
                    }
                    continue;
                }

                // 加入或者更新
                if (unit.isDriver()) {
                    ExchangeServiceImpl.this.clientList.remove(unit);
                } else if (ExchangeServiceImpl.this.clientList.contains(unit)) {
                    GlobalLog.w("EXS ADD CLIENT INFO FAILED: " + unit.getClientInfo());
                    continue;
                }

                GlobalLog.v("EXS ADD CLIENT INFO: " + unit.getClientInfo());

                ExchangeServiceImpl.this.clientList.add(unit);

            }
            GlobalLog.v("EXS CLIENT INFO THREAD STOP");
        }

        /**
         * Only flags the loop and forgets the thread. A thread blocked in receive stays there
         * until a packet arrives or the socket is closed, which destroyService does next under
         * socketLock.
         */
        public final void close() {
            this.running = false;
            ExchangeServiceImpl.this.clientInfoThread = null;
        }
    }

    /**
     * Drops the current target. It stops the send loop, flushes cached input, cancels the pending
     * timeout check, then closes and clears the target's send socket.
     */
    final void resetTarget() {
        if (this.dataSendThread != null) {
            this.dataSendThread.close();
            this.dataSendThread = null;
        }

        // The flush must come before the target is cleared. sendPendingInput sends only while
        // targetUnit is set, so a later flush would drop the last input.
        sendPendingInput();
        if (this.timeoutTask != null && this.service != null) {
            this.service.removeWorkRunnable(this.timeoutTask);
            this.timeoutTask = null;
        }

        // The feedback and custom receive threads are kept: they serve the local sockets, not the
        // target, and one stopped while blocked in receive would take the next target's packet.

        // 停止连接; under socketLock, where the input send task checks and uses the target
        synchronized (socketLock) {
            if (this.targetUnit != null) {
                this.targetUnit.closeSendSocket();
                this.targetUnit = null;
            }
        }

        // Cleared here together with the target.
        this.pendingUnit = null;
    }

    /**
     * Order matters. enabled goes false first so every loop and task that tests it winds down.
     * resetTarget then runs while localUnit still exists, so its flush can still build packets
     * with the local state port. Only after that are the local sockets closed and localUnit
     * cleared under socketLock.
     */
    @Override
    public final void destroyService() {

        this.enabled = false;
        if (this.clientInfoThread != null) {
            this.clientInfoThread.close();
            this.clientInfoThread = null;
        }

        // reset
        resetTarget();

        synchronized (socketLock) {
            if (this.localUnit != null) {
                this.localUnit.closeBindSocket();
                this.localUnit = null;
            }
        }
    }

    /**
     * The listener is stored even when no thread can start yet. startConnection and
     * setTargetClient call this again later, so a feedback thread that ended because there was no
     * target comes back once one is set. A null listener stops the thread.
     */
    @Override
    public final void setFeedbackListener(OnExchangeFeedbackListener feedbackListener) {
        this.feedbackListener = feedbackListener;
        if (this.feedbackListener != null) {
            // A feedback thread is useful only when the local unit bound a feedback port. Without
            // one there is no socket for it to read.
            if (this.localUnit != null && this.localUnit.getInputFeedbackRevPort() > 0) {
                if (this.feedbackThread == null || !this.feedbackThread.isAlive()) {
                    this.feedbackThread = new FeedbackReceiveThread();
                    this.feedbackThread.start();
                }
            }
        } else {
            if (this.feedbackThread != null) {
                this.feedbackThread.close();
                this.feedbackThread = null;
            }
        }
    }

    /**
     * The input cache exists from construction, so the send methods work before any target or
     * connection. Events cached early go out once a target is set.
     */
    public ExchangeServiceImpl(ControllerServiceImpl service) {
        this.service = service;
        this.inputCache = new KeyMapping();
    }

    // 发送按键事件
    @Override
    public final void sendControllerKeyEvent(ControllerKeyEvent event) {
        // Key events are never sent one by one. The event is stamped with the current player
        // order, merged into the cache, and a task is queued that sends that player's whole cached
        // state.
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // 添加至缓存池
        this.inputCache.addKeyEvent(event);
        event.getPlayerOrder();
        // 发送信号
        scheduleSend();
    }
	
	 /**
	  * Unlike input events, a spec event bypasses the cache. It is packed at once with its own
	  * type code and the local state port, then sent on the work thread.
	  */
	 @Override
    public final void sendSpecEvent(SpecEvent event) {
        if (this.targetUnit == null || (!this.enabled) || this.service == null || event == null || this.localUnit == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);

        if (this.service == null || (!this.enabled)) {
            return;
        }

        this.service.runOnWorkThread(new Runnable() {

            @Override
            public final void run() {
                // 发送数据
                synchronized (socketLock) {
                    if (ExchangeServiceImpl.this.targetUnit != null && ExchangeServiceImpl.this.localUnit != null) {
                        // The target is checked again under socketLock when the task runs.
                        // resetTarget or a target switch may have cleared it after the event was
                        // queued.
                        ExchangeServiceImpl.this.targetUnit.sendInputFeedbackData(ExchangePackage.build(1, ExchangeServiceImpl.this.localUnit.getStateRevPort(), event.getSendBytes
                                ()));
                    }
                }
            }
        });

    }

    /**
     * Skeleton-hand events are accepted and ignored.
     */
    @Override
    public final void sendSkeletonHand(SkeletonHand hand) {
    }

    /**
     * Follows the key-event path, but the stick event is stored under an explicit player order, so
     * it lands in the same per-player slot that InputFeedbackTask later reads.
     */
    @Override
    public final void sendStickEvent(final StickEvent event) {
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // 添加至缓存池
        this.inputCache.addStickEvent(this.playerOrder, event);
        event.getPlayerOrder();
        // 发送信号
        scheduleSend();
    }

    /**
     * Accelerometer data takes the same cache-then-schedule path as sticks. Each call queues one
     * send of the full cached state for the current player.
     */
    @Override
    public final void sendAccEvent(final AccEvent event) {
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // add to cache
        this.inputCache.addAccEvent(this.playerOrder, event);
        event.getPlayerOrder();

        // add to schedule
        scheduleSend();

    }

    /**
     * Gyro data goes into the same per-player cache. Rapid calls queue many tasks, and
     * InputFeedbackTask spaces them out.
     */
    @Override
    public final void sendGyroEvent(final GyroEvent event) {
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // add to cache
        this.inputCache.addGyroEvent(this.playerOrder, event);
        event.getPlayerOrder();

        // add to schedule
        scheduleSend();
    }

    /**
     * Pose events are merged into the current player's cached state and sent on the next scheduled
     * flush.
     */
    @Override
    public final void sendPoseEvent(final PoseEvent event) {
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // add to cache
        this.inputCache.addPoseEvent(this.playerOrder, event);
        event.getPlayerOrder();

        // add to schedule
        scheduleSend();
    }

    /**
     * Body events follow the same path but are not an interface override here. They are only sent
     * when a target is set when the queued task runs.
     */
    public final void sendBodyEvent(final BodyEvent event) {
        if (this.inputCache == null || event == null) {
            return;
        }

        event.setPlayerOrder(this.playerOrder);
        // add to cache
        this.inputCache.addBodyEvent(this.playerOrder, event);
        event.getPlayerOrder();

        // add to schedule
        scheduleSend();

    }

    /**
     * Returns false for a null unit, when the service or its exchange host is missing, or when the
     * host reports the unit as this device itself. Both the info thread and setTargetClient rely
     * on this check.
     */
    private boolean isValidTarget(ExchangeUnit unit) {
        if (unit == null) {
            return false;
        }

        if (this.service == null || this.service.getExchangeHost() == null) {
            return false;
        }

        // 自己不连自己
        if (this.service.getExchangeHost().isSelfClient(unit)) {
            return false;
        }

        return true;
    }

    /**
     * Delayed task that ends a list refresh. When it runs, it posts a UI-thread callback with a
     * filtered, sorted snapshot of clientList.
     */
    final class ClientListNotifier implements Runnable {

        /**
         * true only for all-in-one refreshes, where renameAllInOne filters the snapshot down to
         * all-in-one drivers.
         */
        boolean refreshAll = false;

        public ClientListNotifier(boolean refreshAll) {
            this.refreshAll = refreshAll;
        }

        @Override
        public final void run() {
            // 通知回调
            if (ExchangeServiceImpl.this.service != null && ExchangeServiceImpl.this.listListener != null && ExchangeServiceImpl.this.enabled && ExchangeServiceImpl.this.listRefreshTask != null) {
                ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        if (ExchangeServiceImpl.this.listListener != null) {
                            ArrayList list = new ArrayList();
                            // The list is copied into a new ArrayList. ArrayList.addAll calls the
                            // synchronized list's toArray, which takes the list's lock, so the
                            // snapshot is consistent. Filtering and sorting then never touch the
                            // shared list.
                            list.addAll(ExchangeServiceImpl.this.clientList);
                            if (ClientListNotifier.this.refreshAll) {
                                renameAllInOne(list);
                            }
                            sortClients(list);
                            ExchangeServiceImpl.this.listListener.onExchangeClientListChanged(list);
                        }
                    }
                });
            }

            // Cleared even when no callback was posted, so a later refresh is not blocked forever.
            ExchangeServiceImpl.this.listRefreshTask = null;
        }
    }

    /**
     * Builds a new ExchangeUnit from targetUnit at call time. The UI callback gets the state from
     * that moment, even if the target is reset or replaced before the callback runs. Callers that
     * reset the target must call this first.
     */
    protected final void notifyClientStateChanged() {
        // 通知回调
        final ExchangeUnit temp = new ExchangeUnit(this.targetUnit);
        if (ExchangeServiceImpl.this.service != null && ExchangeServiceImpl.this.stateListener != null) {
            ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (ExchangeServiceImpl.this.stateListener != null) {
                        ExchangeServiceImpl.this.stateListener.onExchangeClientStateChanged(temp.getState(), temp);
                    }
                }
            });
        }
    }

    /**
     * Reports an info change, such as a new app name, for the current target. Like the state
     * notice, it uses a unit built at call time, so later changes to targetUnit do not alter what
     * the listener sees.
     */
    protected final void notifyClientInfoChanged() {
        // 通知回调
        final ExchangeUnit temp = new ExchangeUnit(this.targetUnit);
        if (ExchangeServiceImpl.this.service != null && ExchangeServiceImpl.this.stateListener != null) {
            ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (ExchangeServiceImpl.this.stateListener != null) {
                        ExchangeServiceImpl.this.stateListener.onExchangeClientInfoUpdated(temp);
                    }
                }
            });
        }
    }

    /**
     * Search run on the work thread. It needs Wi-Fi or Ethernet, clears the list, sends a
     * multicast announcement three times, then sends the same message by unicast to every other
     * host address in the local subnet.
     */
    final class MulticastSearchTask implements Runnable {
        @Override
        public final void run() {
            if (!ExchangeServiceImpl.this.enabled || ExchangeServiceImpl.this.service == null || ExchangeServiceImpl.this.service
                    .mContext == null || ExchangeServiceImpl.this.localUnit == null) {
                return;
            }

            // 获取网络连接状况
            if (!SdkNetworkManager.checkNet(ExchangeServiceImpl.this.service.mContext) || (!SdkNetworkManager.isWifiOrEthernet(ExchangeServiceImpl
                    .this
                    .service.mContext))) {
                return;
            }

            // 多播发送
            byte[] data = ExchangeServiceImpl.this.localUnit.getMulticastMsg();
            // 初始化arraylist
            ExchangeServiceImpl.this.clientList.clear();

            for (int i = 3; i > 0; i--) {
                if (data != null) {
                    if (ControllerHelper.sendMulticastData("233.0.0.2", 32536, data)) {
                        GlobalLog.v("multicast init send succ");
                    } else {
                        GlobalLog.e("multicast init send failed");
                    }
                }

                try {
                    pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 遍历所有可用ip地址列表
            String ip = SdkNetworkManager.getLocalIpAddress();
            if (ip == null) {
                return;
            }

            // Expects a dotted IPv4 string. For a local address whose last part is 20, header
            // keeps everything up to and including the last dot, today is 20, left starts at 19
            // and right at 21.
            String header = ip.substring(0, ip.lastIndexOf(".") + 1);
            int today = Integer.parseInt(ip.substring(ip.lastIndexOf(".") + 1, ip.length()));
            int left = today - 1;
            int right = today + 1;

            int i = 0;
            // Alternates outward from the local host. With today 20 the order is 21, 19, 22, 18,
            // and so on. Once left passes 0, every remaining turn takes right, until right reaches
            // 255. The sweep covers 0 to 254 except the local value, which is 254 addresses.
            while (right < 255 || left >= 0) {
                int index;
                if (i%2 == 0) {
                    if (right < 255) {
                        index = right++;
                    } else {
                        index = left--;
                    }
                } else {
                    if (left >= 0) {
                        index = left--;
                    } else {
                        index = right++;
                    }
                }


                String addr = header + index;
                // 发送单播数据
                if (ControllerHelper.sendSingleData(addr, 32030, data) && ControllerHelper
                        .sendSingleData
                        (addr, 32035, data)) {
                    GlobalLog.v("send addr: " + addr);
                }

                try {
                    // With a 10 ms pause per address, the 254 unicasts take at least about 2.5 s,
                    // plus 30 ms for the multicast. The minimum 3000 ms refresh delay in
                    // startListRefresh leaves room for this before the notifier reads the list.
                    pause();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                i++;
            }
        }
    }

    // 连接超时检测
    final class HostTimeoutTask implements Runnable {

        /**
         * timeoutTask is cleared first so the other places that arm the check see that none is
         * pending. When data arrived within the last 10 s, the check schedules itself again in 5
         * s. For example, if the last packet was 7 s ago it reschedules, and the next run at 12 s
         * drops the target. A silent target is therefore dropped 10 to 15 s after its last packet.
         */
        @Override
        public final void run() {
            // 停止任务
            ExchangeServiceImpl.this.timeoutTask = null;

            if (ExchangeServiceImpl.this.targetUnit == null || ExchangeServiceImpl.this.service == null) {
                return;
            }

            // 检测时间
            if ((System.currentTimeMillis() - ExchangeServiceImpl.this.targetUnit.lastRevDataTime) < 10000l) {
                // 下一次连接检测
                if (ExchangeServiceImpl.this.service != null) {
                    // Removes a check armed in the meantime by ConnectRequestTask or the send
                    // loop, so that at most one check is pending.
                    if (ExchangeServiceImpl.this.timeoutTask != null) {
                        ExchangeServiceImpl.this.service.removeWorkRunnable(ExchangeServiceImpl.this.timeoutTask);
                    }
                    ExchangeServiceImpl.this.timeoutTask = new HostTimeoutTask();
                    ExchangeServiceImpl.this.service.runOnWorkThread(ExchangeServiceImpl.this.timeoutTask, 5000l);
                }
                return;
            }

            // 下线
            ExchangeServiceImpl.this.targetUnit.setState(ExchangeUnit.ExClientState.DISCONN);
            // The disconnect notice is sent before resetTarget because it builds its unit from
            // targetUnit, which resetTarget clears.
            notifyClientStateChanged();

            GlobalLog.v("HOST IS NOT EXIST");

            // reset
            resetTarget();
        }
    }

    // 连接请求
    final class ConnectRequestTask implements Runnable {

        /**
         * The unit to connect to, fixed when the task is created. The task writes to it directly,
         * even if targetUnit has changed since.
         */
        private ExchangeUnit target = null;

        public ConnectRequestTask(ExchangeUnit target) {
            this.target = target;
        }

        @Override
        public final void run() {
            // Sends the connection request three times, 10 ms apart, on the target's state
            // channel. It then arms the timeout check, replacing any pending one, and starts the
            // send loop if none is alive. This is the step that begins a session after
            // setTargetClient.
            if (this.target == null || ExchangeServiceImpl.this.localUnit == null) {
                return;
            }

            // 发送注册信息
            byte[] buf = ExchangeServiceImpl.this.localUnit.getConnReqMsg();
            // When no request message can be built, nothing is armed and no send loop starts, so
            // the target stays set but idle.
            if (buf == null) {
                return;
            }

            for (int i = 0; i < 3; i++) {
                // 发送数据
                this.target.sendStateData(buf);
                // 暂停
                pause();
            }

            // 检测时间监听
            if (ExchangeServiceImpl.this.service != null) {
                if (ExchangeServiceImpl.this.timeoutTask != null) {
                    ExchangeServiceImpl.this.service.removeWorkRunnable(ExchangeServiceImpl.this.timeoutTask);
                }
                ExchangeServiceImpl.this.timeoutTask = new HostTimeoutTask();
                ExchangeServiceImpl.this.service.runOnWorkThread(ExchangeServiceImpl.this.timeoutTask, 5000l);
            }

            // 开启发送线程
            if (ExchangeServiceImpl.this.dataSendThread == null || (!ExchangeServiceImpl.this.dataSendThread.isAlive())) {
                ExchangeServiceImpl.this.dataSendThread = new DataSendThread();
                ExchangeServiceImpl.this.dataSendThread.start();
            }
        }
    }

    /**
     * Keeps the target supplied while a session lasts. Every 30 ms, about 33 times a second, it
     * queues a send of the cached input. Every 8 s it re-arms the timeout check if that check has
     * lapsed.
     */
    final class DataSendThread extends Thread {
        private boolean running = true;
        private long lastCheck = 0l;

        public DataSendThread() {
            super("exchange-data-send");
        }

        @Override
        public final void run() {
            // The full cached state is resent even when no new events arrived, so the target's
            // view stays current if earlier packets were lost. The loop ends when the target is
            // cleared, the thread is closed, or the service is disabled.
            while (ExchangeServiceImpl.this.targetUnit != null && this.running && ExchangeServiceImpl.this.enabled) {
                // 发送反馈回去
                scheduleSend();

                // 检测是否连接成功
                if ((System.currentTimeMillis() - this.lastCheck) > 8000l) {
                    this.lastCheck = System.currentTimeMillis();

                    // 检测连接
                    if (ExchangeServiceImpl.this.timeoutTask == null && ExchangeServiceImpl.this.enabled) {
                        if (ExchangeServiceImpl.this.service != null) {
                            if (ExchangeServiceImpl.this.timeoutTask != null) {
                                ExchangeServiceImpl.this.service.removeWorkRunnable(ExchangeServiceImpl.this.timeoutTask);
                            }
                            ExchangeServiceImpl.this.timeoutTask = new HostTimeoutTask();
                            ExchangeServiceImpl.this.service.runOnWorkThread(ExchangeServiceImpl.this.timeoutTask, 5000l);
                        }
                    }
                }

                try {
                    Thread.sleep(30l);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public final void close() {
            this.running = false;
        }
    }

    // 使得队列中的input消息向客户端发送
    private synchronized void scheduleSend() {
        // Each call queues one InputFeedbackTask bound to the player order current at call time. A
        // later setPlayer does not redirect sends already queued. Synchronized on this instance,
        // so concurrent callers queue in turn.
        if (this.service != null && this.enabled) {
            this.service.runOnWorkThread(new InputFeedbackTask(ExchangeServiceImpl.this.playerOrder));
        }
    }

    // 将缓存中未发送的消息强制发送
    final void sendPendingInput() {
        // Forces out whatever is cached for every known player. It runs on the caller's thread and
        // is used before the target is dropped or switched.
        if (this.inputCache == null) {
            return;
        }
        // 获取player列表
        Integer[] players = this.inputCache.getPlayers();
        if (players == null || players.length == 0) {
            return;
        }

        // Each player's cache entry is synced before its bytes are read, then sent with the local
        // state port under socketLock. Nothing is sent when there is no target or local unit.
        for (int x : players) {
            // 同步操作
            this.inputCache.syncPlayer(x);
            // 发送数据
            synchronized (socketLock) {
                if (this.targetUnit != null && this.localUnit != null) {
                    this.targetUnit.sendInputFeedbackData(ExchangePackage.build(0, this.localUnit.getStateRevPort(), this.inputCache.getPlayerBytes(x)));
                }
            }
        }
    }

    /**
     * Fixed 10 ms gap between repeated sends. An interrupt is printed and swallowed, which also
     * clears the thread's interrupt status.
     */
    static void pause() {
        try {
            Thread.sleep(10l);
        } catch (InterruptedException e) {
            e.printStackTrace();

        }
    }

    /**
     * Sends one player's full cached input to the current target. It is queued by the event
     * methods, by scheduleSend and by the send loop.
     */
    final class InputFeedbackTask implements Runnable {

        private int order;

        public InputFeedbackTask(int order) {
            this.order = order;
        }

        @Override
        public final void run() {
            // Player orders below 1 are ignored. setPlayer never sets one, so this guards only
            // orders passed in directly.
            if (ExchangeServiceImpl.this.inputCache == null || (!ExchangeServiceImpl.this.enabled)) {
                return;
            }

            // 参数非法
            if (this.order <= 0) {
                return;
            }

            // The checks, the spacing and the send all happen under socketLock. A reset cannot
            // close the socket between the check and the send, and concurrent tasks send one after
            // another.
            synchronized (socketLock) {
                if (ExchangeServiceImpl.this.targetUnit == null || ExchangeServiceImpl.this.localUnit == null) {
                    return;
                }

                // 时间间隔过短
                if ((System.currentTimeMillis() - ExchangeServiceImpl.this.lastSendTime) <= 10l) {
                    try {
                        Thread.sleep(5l);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                Log.v("ExchangeService", "time: " + (System.currentTimeMillis() - ExchangeServiceImpl.this.lastSendTime));
                ExchangeServiceImpl.this.lastSendTime = System.currentTimeMillis();

                // 发送数据
                ExchangeServiceImpl.this.targetUnit.sendInputFeedbackData(ExchangePackage.build(0, ExchangeServiceImpl.this.localUnit .getStateRevPort(), ExchangeServiceImpl.this.inputCache.getPlayerBytes(this.order)));
            }
        }
    }

    /**
     * Checks the unit immediately and returns true before any connection work is done. The switch
     * itself runs later on the work thread, so the return value says only that the unit was
     * accepted.
     */
    @Override
    public final boolean setTargetClient(final ExchangeUnit unit) {
        if (unit == null || !isValidTarget(unit) || this.service == null) {
            Log.e("ExchangeService", "CLIENT IS NULL OR IS NOT VALID CLIENT");
            return false;
        }

        this.service.runOnWorkThread(new Runnable() {
            @Override
            public final void run() {
                // close target
                if (ExchangeServiceImpl.this.targetUnit != null) {
                    // When switching to a different unit, the old target first gets the flushed
                    // input and three close messages. Its socket close is queued as a separate
                    // task after the close-message task is queued, so it waits behind the messages
                    // instead of closing the socket under them.
                    if (!unit.equals(ExchangeServiceImpl.this.targetUnit)) {
                        sendPendingInput();
                        final ExchangeUnit oldTarget = ExchangeServiceImpl.this.targetUnit;
                        sendCloseMessages(oldTarget);
                        if (ExchangeServiceImpl.this.service != null) {
                            ExchangeServiceImpl.this.service.runOnWorkThread(new Runnable() {
                                @Override
                                public final void run() {
                                    oldTarget.closeSendSocket();
                                }
                            });
                        }
                    } else {
                        // Choosing the same unit again only repeats the connected notice when it
                        // is already connected; the connection request below is still sent.
                        if (ExchangeServiceImpl.this.targetUnit.getState() == ExchangeUnit.ExClientState.CONNECT) {
                            notifyClientStateChanged();
                        }
                    }
                }

                // reconnect
                startConnection();

                // new client.
                ExchangeServiceImpl.this.targetUnit = unit;
                // 发起连接
                if (ExchangeServiceImpl.this.service != null) {
                    // The request runs as its own work-thread task. By then targetUnit is already
                    // the new unit, which the send loop started by that task needs.
                    ExchangeServiceImpl.this.service.runOnWorkThread(new ConnectRequestTask(unit));
                }

                // 继续接收数据
                setFeedbackListener(ExchangeServiceImpl.this.feedbackListener);

            }
        });

        return true;
    }

    /**
     * An address not in the list gets a placeholder unit with unknown names, added to clientList.
     * The custom-data thread later finds the target there through findClient. The placeholder must
     * still pass isValidTarget.
     */
    @Override
    public final boolean setTargetClient(String ip, int port) {
        ExchangeUnit unit = findClient(ip, port);
        if (unit == null) {
            unit = new ExchangeUnit(ip, port, "unknown", "unknown");
            this.clientList.add(unit);
        }

        return setTargetClient(unit);
    }

    // 根据ip和端口号筛选客户端
    private ExchangeUnit findClient(String targetIp, int port) {
        // Returns the first entry whose address text and state port both match, or null. The list
        // is locked for the iteration because a synchronized list's iterator is not protected by
        // the list itself.
        if (targetIp == null) {
            return null;
        }

        if (this.clientList == null) {
            this.clientList = Collections.synchronizedList(new ArrayList());
        }

        synchronized (this.clientList) {
            Log.e("ExchangeService", "ip " + targetIp + " port " + port);
            // 进行筛选
            Iterator it = this.clientList.iterator();
            while (it.hasNext()) {
                ExchangeUnit client = (ExchangeUnit) it.next();
                if (TextUtils.equals(targetIp, client.getAddr()) && client.getStatePort() == port) {
                    return client;
                }
            }

            return null;
        }
    }

    // 发送关闭消息（每次发送三次）
    protected final void sendCloseMessages(final ExchangeUnit unit) {
        // The close message is built from localUnit on the caller's thread. Only the three sends,
        // 10 ms apart, run on the work thread, so the message survives a later reset of localUnit.
        // Nothing is sent when there is no local unit or no message.
        if (this.localUnit == null) {
            return;
        }

        final byte[] closeMsg = this.localUnit.getCloseMsg();
        if (closeMsg == null) {
            return;
        }

        // 发送服务异步操作
        if (this.service != null) {
            this.service.runOnWorkThread(new Runnable() {
                @Override
                public final void run() {
                    for (int i = 0; i < 3; i++) {
                        // 发送数据
                        if (unit != null) {
                            unit.sendStateData(closeMsg);
                        }
                        // 暂停
                        pause();
                    }
                }
            });
        }
    }

    // 设置玩家id
    @Override
    public final void setPlayer(int x) {

        // Repeating the current value does nothing. Only orders 1 to 31 are accepted, so 0 or 32
        // is logged and ignored. The cache is synced for the new order before it becomes current,
        // so events sent next land in a prepared slot.
        if (x == this.playerOrder) {
            return;
        }

        // 非法设置
        if ((x <= 0 || x >= 32)) {
            Log.e("ExchangeService", "Invalid set player!");
            return;
        }

        // 重新设置cache
        if (this.inputCache != null) {
            this.inputCache.syncPlayer(x);
        }

        this.playerOrder = x;
    }

    /**
     * The 1000 ms default is raised to the 3000 ms minimum in startListRefresh.
     */
    @Override
    public final void refreshExchangeClientList(final OnExchangeListListener listener) {
        refreshExchangeClientList(listener, 1000l);
    }

    /**
     * Same scan as an ordinary refresh, but the notifier keeps only all-in-one drivers and renames
     * them.
     */
    @Override
    public final void refreshAllInOneClientList(final OnExchangeListListener listener, long timeout) {
        startListRefresh(listener, timeout, true);
    }

    @Override
    public final void refreshExchangeClientList(final OnExchangeListListener listener, long timeout) {
        startListRefresh(listener, timeout, false);
    }

    /**
     * The listener is swapped even while a refresh is pending, so that refresh reports to the
     * newest listener. A second call does not restart the scan. The current target is dropped
     * without close messages or an input flush, because scanning needs startConnection and a clean
     * state.
     */
    private void startListRefresh(final OnExchangeListListener listener, long timeout, boolean refreshAll) {
        // 回调切换
        this.listListener = listener;
        if (this.service == null) {
            return;
        }

        if (this.listRefreshTask != null) {
            return;
        }

        // reset the exchange
        synchronized (socketLock) {
            if (this.targetUnit != null) {
                this.targetUnit.closeSendSocket();
                this.targetUnit = null;
            }
        }

        // 开启扫描模式
        startConnection();

        // 延时时间非法
        if (timeout <= 3000l) {
            timeout = 3000l;
        }
        // 发送多播数据
        this.service.runOnWorkThread(new MulticastSearchTask());

        // 通知回调
        this.listRefreshTask = new ClientListNotifier(refreshAll);
        // The notifier runs after the delay and reads whatever the info thread collected by then.
        this.service.runOnWorkThread(this.listRefreshTask, timeout);
    }

    // 排除无用的驱动设备
    final void renameAllInOne(List list) {
        // Iterates over a copy so that entries can be removed from list without breaking the
        // iterator. Drivers whose platform text contains the all-in-one marker are kept and
        // renamed by the current language type: one name for type 1, the other for any other type.
        // Every other unit is removed.
        ExchangeUnit drive;
        ArrayList<ExchangeUnit> temp = new ArrayList();
        // list转存
        temp.addAll(list);

        Iterator<ExchangeUnit> it = temp.iterator();
        while (it.hasNext()) {
            drive = it.next();
            if (drive.isDriver() && drive.getPlatform().contains("all-in-one")) {
                if (this.service != null && service.getContext() != null) {
                    int type = BrisatoCheckUtil.getCurrentLangType(service.getContext());
                    if (type == 1) {
                        drive.setAppName("Orbit一体机");
                    } else {
                        drive.setAppName("Orbit All in One");
                    }
                }
            } else {
                // 非一体机驱动的都移除
                list.remove(drive);
            }
        }
    }

    /**
     * The four service flags always flip together. Enabling turns relay control and relay data on
     * and local key and motion input off; disabling does the reverse. The flags are set only when
     * the service exists, but relayEnabled is always recorded.
     */
    @Override
    public final void setEnableRelayController(boolean enable) {
        this.relayEnabled = enable;
        if (enable) {
            if (this.service != null) {
                this.service.relayControllerEnabled = true;
                this.service.localKeyEnabled = false;
                this.service.localMotionEnabled = false;
                this.service.relayDataEnabled = true;
            }
        } else {
            if (this.service != null) {
                this.service.relayControllerEnabled = false;
                this.service.localKeyEnabled = true;
                this.service.localMotionEnabled = true;
                this.service.relayDataEnabled = false;
            }
        }
    }

    @Override
    public final boolean isEnableRelayController() {
        return this.relayEnabled;
    }

    // 获得当前连接的裸露ip和端口号
    @Override
    public final ExchangeUnit getCurrentClient() {
        // Returns a new unit built from the target, not the live one, so callers cannot change the
        // session's state through it.
        if (this.targetUnit == null) {
            return null;
        }
        return new ExchangeUnit(this.targetUnit);
    }

    /**
     * A call with the current state does nothing. Enabling restarts the sockets and threads,
     * reconnects to the remembered target and restores the listeners' threads.
     */
    @Override
    public final void setEnable(boolean enable) {
        // 一样
        if (this.enabled == enable) {
            return;
        }

        // 更改状态
        if (enable) {
            // 开启服务
            startConnection();
            if (this.targetUnit != null) {
                setTargetClient(this.targetUnit);
            }
            // 反馈恢复
            if (this.feedbackListener != null) {
                setFeedbackListener(this.feedbackListener);
            }
            if (this.customDataListener != null) {
                // 自定义恢复
                setCustomDataListener(this.customDataListener);
            }
        } else {
            // 关闭服务，保留回调和目标
            ExchangeUnit target = this.targetUnit;
            OnExchangeFeedbackListener f = this.feedbackListener;
            OnCustomDataListener c = this.customDataListener;
            // 停止服务
            destroyService();

            this.feedbackListener = f;
            this.customDataListener = c;

            this.targetUnit = target;
        }
    }

    @Override
    public final void sendCustomData(final byte[] remoteData) {
        if (this.targetUnit == null) {
            return;
        }

        if (this.service == null || (!this.enabled)) {
            return;
        }

        // The task reads targetUnit again under socketLock when it runs, so data queued just
        // before a switch goes to whichever target is current then, or nowhere.
        this.service.runOnWorkThread(new SendCustomDataTask(this.targetUnit, remoteData));
    }

    final class SendCustomDataTask implements Runnable {

        private byte[] data;

        public SendCustomDataTask(ExchangeUnit unit, byte[] data) {
            this.data = data;
        }

        @Override
        public final void run() {
            synchronized (socketLock) {
                if (ExchangeServiceImpl.this.targetUnit != null && ExchangeServiceImpl.this.localUnit != null) {
                    // Custom data uses its own packet type and the target's custom channel, and
                    // carries the local state port like the input packets.
                    ExchangeServiceImpl.this.targetUnit.sendCustomData(ExchangePackage.build(5, ExchangeServiceImpl.this.localUnit.getStateRevPort(), this.data));
                }
            }
        }
    }

    /**
     * Receives custom data on the local custom socket, keeps only fresh packets from the current
     * target, and hands the payload to the listener on the UI thread.
     */
    final class CustomDataReceiveThread extends Thread {
        private boolean running = true;

        public CustomDataReceiveThread() {
            super("exchange-custom-rev");
        }

        @Override
        public final void run() {
            GlobalLog.v("EXS REV CUSTOM THREAD START");

            byte[] rev = new byte[2048];

            while (this.running && ExchangeServiceImpl.this.enabled) {

                DatagramPacket revPacket = null;
                // 接收筛选
                synchronized (socketLock) {
                    if (ExchangeServiceImpl.this.localUnit == null || ExchangeServiceImpl.this.localUnit.mCustomRevSocket == null || (!ExchangeServiceImpl.this.localUnit.mCustomRevSocket.isBound())) {
                        Log.e("ExchangeService", "CUSTOM THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    revPacket = new DatagramPacket(rev, rev.length);
                    ExchangeServiceImpl.this.localUnit.mCustomRevSocket.receive(revPacket);
                } catch (Exception e) {
                }

                // A target is required after each receive, so with no target the thread ends.
                // Setting the listener again or calling startConnection starts a new one.
                if (!ExchangeServiceImpl.this.enabled || (!running) || ExchangeServiceImpl.this.targetUnit == null || ExchangeServiceImpl.this.localUnit == null) {
                    break;
                }

                // Packets from any address other than the target's are ignored before parsing.
                if (!TextUtils.equals(revPacket.getAddress().getHostAddress(), ExchangeServiceImpl.this.targetUnit.getAddr())) {
                    continue;
                }

                // Copies exactly the received bytes, from offset to offset plus length, so the
                // shared buffer can be reused by the next receive.
                byte[] content = Arrays.copyOfRange(rev, revPacket.getOffset(), revPacket.getOffset() + revPacket.getLength());

                String addr = revPacket.getAddress().getHostAddress();
                ExchangePackage pack = ExchangePackage.parse(content);
                if (pack == null) {
                    continue;
                }
                // The parsed sequence is read as the sender's state port and matched together with
                // the address against clientList and the target.
                long time = pack.time;
                int port = pack.sequence;

                // 表明当前的包是活着的。
                ExchangeServiceImpl.this.targetUnit.lastRevDataTime = System.currentTimeMillis();

                // 筛选合法数据
                ExchangeUnit client = findClient(addr, port);
                if (client == null || (!ExchangeServiceImpl.this.targetUnit.isEqualsClient(addr, port))) {
                    continue;
                }

                // 筛选过期数据
                if (ExchangeServiceImpl.this.targetUnit.lastCustomTime > time) {
                    continue;
                }

                if (ExchangeServiceImpl.this.targetUnit.lastCustomTime < time) {
                    ExchangeServiceImpl.this.targetUnit.lastCustomTime = time;
                }

                // 反馈给线程
                if (ExchangeServiceImpl.this.service != null) {
                    // The live targetUnit is handed over, so the listener sees the target object
                    // itself.
                    ExchangeServiceImpl.this.service.runOnUiThread(new RemoteDataTask(pack.getContent(), ExchangeServiceImpl.this.targetUnit));
                }
            }

            GlobalLog.v("EXS REV CUSTOM THREAD STOP");
        }

        public final void close() {
            this.running = false;
        }
    }

    /**
     * Delivers one custom payload on the UI thread. The listener is read when the task runs, so
     * clearing it in between drops the payload.
     */
    final class RemoteDataTask implements Runnable {

        private byte[] data;

        private ExchangeUnit client;

        public RemoteDataTask(byte[] data, ExchangeUnit client) {
            this.data = data;
            this.client = client;
        }

        @Override
        public final void run() {
            // 非法数据
            if (this.data == null) {
                return;
            }

            if (ExchangeServiceImpl.this.customDataListener != null) {
                ExchangeServiceImpl.this.customDataListener.onRevRemoteClientData(client, this.data);
            }
        }
    }

    @Override
    public final void setCustomDataListener(OnCustomDataListener customDataListener) {
        // Unlike the feedback setter, this starts the thread without checking for a bound port.
        // The thread itself ends at once if the custom socket is missing or unbound.
        this.customDataListener = customDataListener;
        if (this.customDataListener != null) {
            if (this.customDataThread == null || (!this.customDataThread.isAlive())) {
                this.customDataThread = new CustomDataReceiveThread();
                this.customDataThread.start();
            }
        } else {
            if (this.customDataThread != null) {
                this.customDataThread.close();
                this.customDataThread = null;
            }
        }
    }

    @Override
    public final void setOnExchangeStateListener(OnExchangeStateListener stateListener) {
        this.stateListener = stateListener;
    }


    // 遥控器反馈接收线程
    final class FeedbackReceiveThread extends Thread {
        private boolean running = true;

        public FeedbackReceiveThread() {
            super("exchange-data-feedback");
        }

        /**
         * The loop requires a target before each receive, so a thread started with no target ends
         * immediately. setTargetClient re-applies the listener afterwards to start it again.
         */
        @Override
        public final void run() {
            GlobalLog.v("EXS REV FEEDBACK THREAD START");

            byte[] rev = new byte[2048];

            while (ExchangeServiceImpl.this.targetUnit != null && this.running && ExchangeServiceImpl.this.enabled && ExchangeServiceImpl.this.localUnit != null) {

                DatagramPacket revPacket = null;
                // 接收筛选
                synchronized (socketLock) {
                    if (ExchangeServiceImpl.this.localUnit == null || ExchangeServiceImpl.this.localUnit.mInputFeedbackRevSocket == null || (!ExchangeServiceImpl.this.localUnit.mInputFeedbackRevSocket.isBound())) {
                        Log.e("ExchangeService", "FEEDBACK THREAD IS CLOSE DUE TO SOCKET ERROR");
                        return;
                    }
                }

                try {
                    // A fresh array is used for each packet because the packet is parsed later on
                    // the work thread. Reusing rev would let the next receive overwrite a packet
                    // still waiting to be parsed.
                    revPacket = new DatagramPacket(new byte[rev.length], rev.length);
                    ExchangeServiceImpl.this.localUnit.mInputFeedbackRevSocket.receive(revPacket);
                } catch (Exception e) {
                }

                if (!ExchangeServiceImpl.this.enabled || (!running) || ExchangeServiceImpl.this.targetUnit == null || ExchangeServiceImpl.this.localUnit == null) {
                    break;
                }

                // 过滤ip
                if (revPacket == null || ExchangeServiceImpl.this.feedbackListener == null) {
                    continue;
                }

                // Only packets from the target's address are passed on; the port check happens in
                // FeedbackDispatchTask.
                if (revPacket.getData() == null || (!TextUtils.equals(revPacket.getAddress().getHostAddress(), ExchangeServiceImpl.this.targetUnit.getAddr()))) {
                    continue;
                }

                // receive data
                if (ExchangeServiceImpl.this.service != null) {
                    ExchangeServiceImpl.this.service.runOnWorkThread(new FeedbackDispatchTask(revPacket));
                }
            }

            GlobalLog.v("EXS REV FEEDBACK THREAD STOP");

        }

        public final void close() {
            this.running = false;
        }
    }


    /**
     * Parses one feedback packet on the work thread and routes it by type to the feedback listener
     * on the UI thread. An accepted packet also marks the target as alive and connected.
     */
    final class FeedbackDispatchTask implements Runnable {

        private DatagramPacket revPacket;

        public FeedbackDispatchTask(DatagramPacket packet) {
            this.revPacket = packet;
        }

        @Override
        public final void run() {

            final byte[] content = Arrays.copyOfRange(this.revPacket.getData(), this.revPacket.getOffset(), this.revPacket
                    .getLength());
            // Packets of 10 bytes or fewer are dropped before parsing.
            if (content == null || content.length <= 10) {
                return;
            }

            String addr = this.revPacket.getAddress().getHostAddress();
            final ExchangePackage pack = ExchangePackage.parse(content);
            if (pack == null) {
                return;
            }
            long time = pack.time;
            int port = pack.sequence;

            // 筛选过期数据
            if (ExchangeServiceImpl.this.targetUnit != null && ExchangeServiceImpl.this.targetUnit.isEqualsClient(addr, port) && ExchangeServiceImpl.this
                    .targetUnit.lastFeedbackTime < time) {
                // update
                ExchangeServiceImpl.this.targetUnit.lastFeedbackTime = time;
                ExchangeServiceImpl.this.targetUnit.lastRevDataTime = System.currentTimeMillis();
            } else {
                return;
            }

            // 更新状态
            if (ExchangeServiceImpl.this.targetUnit.getState() != ExchangeUnit.ExClientState.CONNECT) {
                ExchangeServiceImpl.this.targetUnit.setState(ExchangeUnit.ExClientState.CONNECT);
                // 通知回调
                notifyClientStateChanged();
            }

            // A data packet is dropped when its event time is zero or older than the last
            // delivered one; an equal time passes. The first data packet after start-up is always
            // accepted because there is no earlier one to compare with.
            if (pack.type == 2) {
                final FeedbackData revPkg = new FeedbackData(pack.parser);
                // 环境判断
                if (ExchangeServiceImpl.this.lastFeedback != null) {
                    // 重复检测
                    if (revPkg.getEventTime() == 0 || revPkg.getEventTime() < ExchangeServiceImpl.this.lastFeedback.getEventTime()) {
                        return;
                    }
                }

                // 回传信息
                ExchangeServiceImpl.this.lastFeedback = revPkg;

                // interface excution
                if (ExchangeServiceImpl.this.service != null) {
                    ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            if (ExchangeServiceImpl.this.feedbackListener != null && ExchangeServiceImpl.this.targetUnit != null) {
                                ExchangeServiceImpl.this.feedbackListener.onRevFeedbackData(ExchangeServiceImpl.this.targetUnit, revPkg);
                            }
                        }
                    });
                }
            } else if (pack.type == 3) {
                final FeedbackEventData event = new FeedbackEventData(pack.parser);

                // The event packet's trigger flag chooses between the start and end callbacks.
                // Both run on the UI thread, and each checks the listener and target again when it
                // runs.
                if (event.isTriggle()) {
                    if (ExchangeServiceImpl.this.service != null) {
                        ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                if (ExchangeServiceImpl.this.feedbackListener != null && ExchangeServiceImpl.this.targetUnit != null) {
                                    ExchangeServiceImpl.this.feedbackListener.onFeedbackEventStart(ExchangeServiceImpl.this.targetUnit, event);
                                }
                            }
                        });
                    }
                } else {
                    if (ExchangeServiceImpl.this.service != null) {
                        ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {

                            @Override
                            public final void run() {
                                if (ExchangeServiceImpl.this.feedbackListener != null && ExchangeServiceImpl.this.targetUnit != null) {
                                    ExchangeServiceImpl.this.feedbackListener.onFeedbackEventEnd(ExchangeServiceImpl.this.targetUnit, event);
                                }
                            }
                        });
                    }
                }
            } else if (pack.type == 4) {
                // Motor packets carry no time filter of their own beyond the packet-level check
                // above. Each accepted one is delivered.
                final FeedbackMotorData motor = new FeedbackMotorData(pack.parser);
                if (ExchangeServiceImpl.this.service != null) {
                    ExchangeServiceImpl.this.service.runOnUiThread(new Runnable() {

                        @Override
                        public final void run() {
                            if (ExchangeServiceImpl.this.feedbackListener != null && ExchangeServiceImpl.this.targetUnit != null) {
                                ExchangeServiceImpl.this.feedbackListener.onFeedbackMotor(ExchangeServiceImpl.this.targetUnit, motor);
                            }
                        }
                    });
                }
            }

            //close
            if (pack != null && pack.parser != null) {
                pack.parser.close();
            }
        }
    }

    @Override
    public final int getPlayer() {
        return this.playerOrder;
    }

    // 排序
    public static void sortClients(List list) {
        // Sorts by address text, and for equal addresses puts drivers first. The order is lexical,
        // so a last part of 10 sorts before 9 because '1' comes before '9'.
        Collections.sort(list, new Comparator() {
            @Override
            public final int compare(Object o1, Object o2) {
                ExchangeUnit u1 = (ExchangeUnit) o1;
                ExchangeUnit u2 = (ExchangeUnit) o2;

                // 根据地址排序
                if (u1.getAddr().compareTo(u2.getAddr()) == 0) {
                    // 根据机顶盒排序
                    if (u1.isDriver() == u2.isDriver()) {
                        return 0;
                    } else {
                        if (u1.isDriver()) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                }

                return u1.getAddr().compareTo(u2.getAddr());
            }
        });
    }
}
