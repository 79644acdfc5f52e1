/*
 * Represents one peer in a local-network controller exchange: its identity (address, app name,
 * model, platform, app id, driver flag) plus the UDP sockets used to talk to it. bindSocket opens
 * this side's receive sockets, and buildMessage writes their local ports into a '#'-separated
 * UTF-8 message. The packet constructor parses such a message from the other side and stores the
 * advertised ports as targets. sendStateData, sendInputFeedbackData and sendCustomData send to
 * those targets through send sockets created on first use. Equality uses address and app id, while
 * getId and isEqualsClient use address and state port.
 */
package com.brisato.lib.controller;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.utils.NetworkUtil;

import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class ExchangeUnit {
    private String addr, appName, model, platform, appId, runningApp;
    /**
     * Only the packet constructor and getMulticastMsg set timeStamp in this class; the other two
     * times are copied by the clone constructor and printed by toString.
     */
    long timeStamp = 0, lastRevDataTime = 0, lastCheckPlayerTime = 0;
    private boolean isDriver = false;
    /**
     * getCurrentPlayer reports the lowest key of this array.
     */
    SparseArray clientStates = new SparseArray();// 客户端状态
    boolean enabled = true;
    public static final String CHARSET = "UTF-8";
    /**
     * Type tag from field 0 of a parsed message; it stays empty for units built any other way, so
     * isFromMsg is true for them only with an empty string.
     */
    private String msgType = "";

    private ExClientState state = ExClientState.DISCONN;

    /**
     * bindSocket opens these four receive sockets and closeBindSocket closes them; buildMessage
     * advertises the local ports of the state, input feedback and custom sockets, but not the
     * single broadcast one.
     */
    DatagramSocket mInputFeedbackRevSocket;
    DatagramSocket mStateRevSocket;
    DatagramSocket mCustomRevSocket;
    DatagramSocket mSingleBroadcastSocket;

    /**
     * Remote ports that the send methods target; the packet constructor fills them from fields 7
     * to 9 of a received message, and otherwise they start at 0 unless a constructor sets them.
     */
    private int mInputFeedbackPort = 0, mStatePort = 0, mCustomPort = 0;
    /**
     * Send sockets are created on first send with an ephemeral local port and reused until
     * updateSendSocket or closeSendSocket closes them.
     */
    private DatagramSocket mInputFeedbackSendSocket, mStateSendSocket,
            mCustomSendSocket;

    public static enum ExClientState {
        DISCONN, CONNECT
    }

    /**
     * True when the parsed message starts with the nbr_sync tag that getSyncMsg writes.
     */
    boolean fromUpdate = false;

    /**
     * The given port becomes the state target port; the feedback and custom target ports stay 0
     * until updateSendSocket copies them from another unit.
     */
    public ExchangeUnit(String addr, int port, String appName, String model) {
        this.addr = addr;
        this.mStatePort = port;
        this.appName = appName;
        this.model = model;
    }

    /**
     * Copies identity, state, timing and remote ports but no sockets, timeStamp, msgType,
     * clientStates or enabled, so the copy starts with no open sockets and enabled true.
     */
    public ExchangeUnit(ExchangeUnit clone) {
        addr = clone.addr;
        appName = clone.appName;
        model = clone.model;
        appId = clone.appId;
        isDriver = clone.isDriver;
        lastCheckPlayerTime = clone.lastCheckPlayerTime;
        lastRevDataTime = clone.lastRevDataTime;
        platform = clone.platform;
        state = clone.state;
        runningApp = clone.runningApp;
        fromUpdate = clone.fromUpdate;
        mCustomPort = clone.mCustomPort;
        mInputFeedbackPort = clone.mInputFeedbackPort;
        mStatePort = clone.mStatePort;

    }

    public boolean isDriver() {
        return isDriver;
    }

    public void setDriver(boolean isDriver) {
        this.isDriver = isDriver;
    }

    public String getClientInfo() {
        // Example: a driver unit with appName "Pad" and model "X1" gives "*Pad - X1".
        String info = (isDriver ? "*" : "") + appName + " - " + model;
        return info;
    }

    public String getAddr() {
        return addr;
    }

    public void setAddr(String addr) {
        this.addr = addr;
    }

    public String getAppName() {
        return appName;
    }

    public String getRunningApp() {
        return runningApp;
    }

    public void setRunningApp(String runningApp) {
        this.runningApp = runningApp;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    /**
     * Refreshes identity fields only; address, ports, state and sockets are untouched, so port
     * changes have to go through updateSendSocket.
     */
    public void update(ExchangeUnit newUnit) {
        appName = newUnit.appName;
        appId = newUnit.appId;
        model = newUnit.model;
        platform = newUnit.platform;
        isDriver = newUnit.isDriver;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals (addr and appId), which keeps hashCode consistent
        // with it; a null field contributes 0.
        result = prime * result + ((addr == null) ? 0 : addr.hashCode());
        result = prime * result + ((appId == null) ? 0 : appId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExchangeUnit other = (ExchangeUnit) obj;
        // Null equals only null for each field; ports are ignored here, unlike isEqualsClient.
        if (addr == null) {
            if (other.addr != null)
                return false;
        } else if (!addr.equals(other.addr))
            return false;
        if (appId == null) {
            if (other.appId != null)
                return false;
        } else if (!appId.equals(other.appId))
            return false;
        return true;
    }

    public ExClientState getState() {
        return state;
    }

    public void setState(ExClientState state) {
        this.state = state;
    }

    public int getStatePort() {
        return mStatePort;
    }

    /**
     * These port getters return the local port actually bound by bindSocket, or 0 before binding
     * or after closeBindSocket.
     */
    public int getStateRevPort() {
        if (mStateRevSocket != null)
            return mStateRevSocket.getLocalPort();
        return 0;
    }

    public int getInputFeedbackRevPort() {
        if (mInputFeedbackRevSocket != null)
            return mInputFeedbackRevSocket.getLocalPort();
        return 0;
    }

    public int getCustomRevPort() {
        if (mCustomRevSocket != null)
            return mCustomRevSocket.getLocalPort();
        return 0;
    }

    public int getSingleBroadcastPort() {
        if (mSingleBroadcastSocket != null)
            return mSingleBroadcastSocket.getLocalPort();
        return 0;
    }

    /**
     * 绑定单播和RevSocket
     */
    public boolean bindSocket(boolean isForArc) {

        // 单播端口
        if (mSingleBroadcastSocket == null || mSingleBroadcastSocket.isClosed()) {
            // Fixed port 32030 is tried first; bindOK stays false when binding fails, so the
            // fallback below runs.
            boolean bindOK = false;
            try {
                mSingleBroadcastSocket = new DatagramSocket(null);
                mSingleBroadcastSocket.setSoTimeout(3000);
                mSingleBroadcastSocket.bind(new InetSocketAddress(32030));
                bindOK = true;
            } catch (SocketException e) {
                mSingleBroadcastSocket.close();
            }

            if (!bindOK) {

                try {
                    // The fallback binds port 32035 and sets SO_REUSEADDR before binding, so it
                    // can share that port with other sockets that also set it. If this also fails,
                    // the field is left null and getSingleBroadcastPort reports 0, but the method
                    // goes on and can still return true.
                    mSingleBroadcastSocket = new DatagramSocket(null);
                    mSingleBroadcastSocket.setReuseAddress(true);
                    mSingleBroadcastSocket.bind(new InetSocketAddress(32035));
                    mSingleBroadcastSocket.setSoTimeout(3000);

                } catch (SocketException e) {
                    e.printStackTrace();
                    mSingleBroadcastSocket.close();
                    mSingleBroadcastSocket = null;
                }
            }

            Log.v("ExchangeUnit",
                    "SINGLE BROADCAST PORT: " + getSingleBroadcastPort());
        }

        // 状态变化
        if (mStateRevSocket == null || !mStateRevSocket.isBound()
                || mStateRevSocket.isClosed()) {
            // Scans 100 ports, 32637 to 32736 or 33637 to 33736 when isForArc, and keeps the first
            // that binds. For example, if 32637 is taken, that socket is closed and 32638 is
            // tried. The break leaves port below endPort, so port >= endPort means every attempt
            // failed; false is then returned and sockets bound earlier in this call stay open.
            int startPort = isForArc ? 33637 : 32637;
            int endPort = startPort + 100;
            int port = startPort;
            for (; port < endPort; port++) {
                try {
                    mStateRevSocket = new DatagramSocket(null);
                    mStateRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    mStateRevSocket.close();
                }
            }
            if (port >= endPort) {
                return false;
            }
        }

        // 控制反馈
        if (mInputFeedbackRevSocket == null
                || !mInputFeedbackRevSocket.isBound()
                || mInputFeedbackRevSocket.isClosed()) {
            // Same scan for input feedback over 32738 to 32837, or 33738 to 33837; the three
            // ranges do not overlap, so the receive sockets never compete for a port.
            int startPort = isForArc ? 33738 : 32738;
            int endPort = startPort + 100;
            int port = startPort;
            for (; port < endPort; port++) {
                try {
                    mInputFeedbackRevSocket = new DatagramSocket(null);
                    mInputFeedbackRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    mInputFeedbackRevSocket.close();
                }
            }
            if (port >= endPort) {
                return false;
            }
        }

        // 自定义数据
        if (mCustomRevSocket == null || !mCustomRevSocket.isBound()
                || mCustomRevSocket.isClosed()) {

            // Same scan for custom data over 32839 to 32938, or 33839 to 33938.
            int startPort = isForArc ? 33839 : 32839;
            int endPort = startPort + 100;
            int port = startPort;
            for (; port < endPort; port++) {
                try {
                    mCustomRevSocket = new DatagramSocket(null);
                    mCustomRevSocket.bind(new InetSocketAddress(port));
                    break;
                } catch (SocketException e) {
                    mCustomRevSocket.close();
                }
            }
            if (port >= endPort) {
                return false;
            }
        }

        // Reaching here means all three receive sockets are bound, which buildMessage needs before
        // it can produce any message.
        return true;
    }

    /**
     * 释放所有的绑定端口
     */
    public void closeBindSocket() {
        // Each field is nulled after closing, so bindSocket reopens it and a repeated call does
        // nothing.
        if (mSingleBroadcastSocket != null) {
            mSingleBroadcastSocket.close();
            mSingleBroadcastSocket = null;
        }
        if (mStateRevSocket != null) {
            mStateRevSocket.close();
            mStateRevSocket = null;
        }
        if (mInputFeedbackRevSocket != null) {
            mInputFeedbackRevSocket.close();
            mInputFeedbackRevSocket = null;
        }
        if (mCustomRevSocket != null) {
            mCustomRevSocket.close();
            mCustomRevSocket = null;
        }
    }

    /**
     * 发送状态数据
     *
     * @param data 状态数据
     */
    public boolean sendStateData(byte[] data) {
        boolean send = false;
        if (data != null && addr != null) {
            DatagramSocket s = mStateSendSocket;
            try {
                // The address is resolved on every send, and sending is network I/O, so callers
                // have to run this off the Android main thread, where network calls throw.
                InetAddress server = InetAddress.getByName(addr);
                if (s == null) {
                    s = new DatagramSocket();
                    mStateSendSocket = s;
                }
                // Any failure, such as an unresolvable host, socket creation or send, is printed
                // and reported as false; a socket already created stays stored for reuse.
                s.send(new DatagramPacket(data, data.length, server, mStatePort));
                send = true;
            } catch (Exception e) {
                send = false;
                e.printStackTrace();
            }
        }
        return send;
    }

    /**
     * 若端口更改了，同步端口并关闭旧的发送Socket
     */
    public void updateSendSocket(ExchangeUnit unit) {

        // For each of the three ports that differs in unit, the new port is copied and the
        // matching send socket is dropped. The old socket is held in a local so the field is
        // cleared before it is closed, and the next send creates a fresh one. Matching ports keep
        // their socket, and addr is not copied.
        if (unit.mCustomPort != this.mCustomPort) {
            DatagramSocket oldCustomSocket = mCustomSendSocket;
            this.mCustomPort = unit.mCustomPort;
            mCustomSendSocket = null;
            if (oldCustomSocket != null) {
                oldCustomSocket.close();
            }
        }

        if (unit.mInputFeedbackPort != this.mInputFeedbackPort) {
            DatagramSocket oldFeedbackSocket = mInputFeedbackSendSocket;
            this.mInputFeedbackPort = unit.mInputFeedbackPort;
            mInputFeedbackSendSocket = null;
            if (oldFeedbackSocket != null) {
                oldFeedbackSocket.close();
            }
        }

        if (unit.mStatePort != this.mStatePort) {
            DatagramSocket oldStateSocket = mStateSendSocket;
            this.mStatePort = unit.mStatePort;
            mStateSendSocket = null;
            if (oldStateSocket != null) {
                oldStateSocket.close();
            }
        }
    }

    /**
     * Send sockets are recreated on the next send, so the send methods still work after this.
     */
    public void closeSendSocket() {
        if (mStateSendSocket != null) {
            mStateSendSocket.close();
            mStateSendSocket = null;
        }
        if (mInputFeedbackSendSocket != null) {
            mInputFeedbackSendSocket.close();
            mInputFeedbackSendSocket = null;
        }
        if (mCustomSendSocket != null) {
            mCustomSendSocket.close();
            mCustomSendSocket = null;
        }
    }

    /**
     * 发送设备事件反馈数据
     *
     * @param data 反馈数据
     */
    public boolean sendInputFeedbackData(byte[] data) {
        // Same lazy socket and per-send lookup as sendStateData, aimed at mInputFeedbackPort.
        if (data != null && addr != null) {
            DatagramSocket s = mInputFeedbackSendSocket;
            try {
                InetAddress server = InetAddress.getByName(addr);
                if (s == null) {
                    s = new DatagramSocket();
                    mInputFeedbackSendSocket = s;
                }
                s.send(new DatagramPacket(data, data.length, server, mInputFeedbackPort));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 发送自定义数据
     *
     * @param data 自定义数据
     */
    public boolean sendCustomData(byte[] data) {
        // Same pattern again, aimed at mCustomPort.
        if (data != null && addr != null) {
            DatagramSocket s = mCustomSendSocket;
            try {
                InetAddress server = InetAddress.getByName(addr);
                if (s == null) {
                    s = new DatagramSocket();
                    mCustomSendSocket = s;
                }
                s.send(new DatagramPacket(data, data.length, server,
                        mCustomPort));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 根据收到的数据包创建
     *
     * @param packet 收到的数据包
     */
    public ExchangeUnit(DatagramPacket packet) {
        // A null packet, null data or null message string leaves every field at its default,
        // giving a unit with null addr whose send methods all return false.
        if (packet != null && packet.getData() != null) {
            String msgData = ControllerHelper.getMsgString(packet);
            if (msgData == null)
                return;
            // fromUpdate is set before the field count is checked, so it holds even when the rest
            // fails to parse.
            if (msgData.startsWith("nbr_sync")) {
                fromUpdate = true;
            }
            // split drops the empty field after buildMessage's trailing '#', so a well-formed
            // message gives exactly 10 parts: type, appName, model, timeStamp, platform, driver
            // flag, appId, state port, feedback port, custom port. Example:
            // "nbr_host#Pad#X1#1700#android#1#app.id#32637#32738#32839#" yields mStatePort 32637
            // and isDriver true.
            String[] strs = msgData.split("#");
            try {
                // With fewer than 10 parts nothing is assigned. A number error partway through is
                // caught and keeps the fields assigned so far; for example, a bad timeStamp leaves
                // addr, msgType, appName and model set.
                if (strs.length >= 10) {
                    this.addr = packet.getAddress().getHostAddress();
                    this.msgType = strs[0].trim();
                    this.appName = strs[1].trim();
                    this.model = strs[2].trim();
                    this.timeStamp = Long.parseLong(strs[3].trim());
                    this.platform = strs[4].trim();
                    // Fields 5 to 9 are not trimmed, so surrounding spaces make parseInt throw and
                    // parsing stops at that field.
                    this.isDriver = Integer.parseInt(strs[5]) == 1 ? true
                            : false;
                    this.appId = strs[6];
                    // The sender's advertised receive ports become this unit's send targets.
                    this.mStatePort = Integer.parseInt(strs[7]);
                    this.mInputFeedbackPort = Integer.parseInt(strs[8]);
                    this.mCustomPort = Integer.parseInt(strs[9]);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isFromMsg(String msgType) {
        // Example: isFromMsg("nbr_connect") is true for a unit parsed from a packet built by
        // getConnReqMsg.
        return TextUtils.equals(this.msgType, msgType);
    }

    /**
     * Describes the local side: addr is this device's IP from NetworkUtil, and model and ports are
     * left unset because buildMessage reads Build.MODEL and the bound sockets instead.
     */
    public ExchangeUnit(String appId, String appName, boolean isDriver) {
        this.appId = appId;
        this.appName = appName;
        this.isDriver = isDriver;
        this.addr = NetworkUtil.getLocalIpAddress();
        this.platform = BrisatoCheckUtil.isBrisatoOS() ? "all-in-one" : "android";
    }

    public byte[] getMulticastMsg() {
        // The timestamp is also stored on this unit; the other builders leave timeStamp unchanged.
        timeStamp = System.currentTimeMillis();
        return buildMessage("nbr_broadcast", timeStamp);
    }

    public byte[] getHostResMsg(long timeStamp) {
        // Echoes the caller's timestamp rather than the current time.
        return buildMessage("nbr_host", timeStamp);
    }

    public byte[] getConnReqMsg() {
        return buildMessage("nbr_connect", System.currentTimeMillis());
    }

    /**
     * 同步主板端的数据
     */
    public byte[] getSyncMsg() {
        return buildMessage("nbr_sync", System.currentTimeMillis());
    }


    /**
     * 关闭主板端
     */
    public byte[] getCloseMsg() {
        return buildMessage("nbr_close", System.currentTimeMillis());
    }

    public byte[] getClientInfoReq() {
        return buildMessage("nbr_reqclient", System.currentTimeMillis());
    }

    private byte[] buildMessage(String msgType, long timeStamp) {
        // Returns null until bindSocket has bound all three receive sockets, so every get...Msg
        // method can return null.
        if (mStateRevSocket == null || mInputFeedbackRevSocket == null
                || mCustomRevSocket == null) {
            return null;
        }
        // Platform is recomputed here instead of read from the field, and Build.MODEL replaces
        // model, so the message describes this device whatever those fields hold.
        String platform = BrisatoCheckUtil.isBrisatoOS() ? "all-in-one"
                : "android";

        // The field order has to match the packet constructor's indexes; the trailing '#'
        // disappears in split on the receiving side.
        String s = msgType + "#" + appName + "#" + Build.MODEL + "#"
                + timeStamp + "#" + platform + "#" + (isDriver ? "1" : "0")
                + "#" + appId + "#" + mStateRevSocket.getLocalPort()
                + "#" + mInputFeedbackRevSocket.getLocalPort() + "#"
                + mCustomRevSocket.getLocalPort() + "#";

        try {
            // UTF-8 support is required of every Java platform, so the catch is not expected to
            // run.
            return s.getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean isBrisato() {
        // True only for these two exact app ids; a null appId gives false.
        if (TextUtils.equals(appId, "com.brisato")
                || TextUtils.equals(appId, "com.brisato.play")) {
            return true;
        }
        return false;
    }

    public String getId() {
        // Example: addr "host" with state port 32637 gives "host:32637", the same string getUnitId
        // builds from separate parts.
        return getAddr() + ":" + mStatePort;
    }

    public static String getUnitId(String addr, int statePort) {
        return addr + ":" + statePort;
    }

    public boolean isEqualsClient(String addr, int statePort) {
        // Matches on address and state port only; a null addr matches only a null addr.
        if (TextUtils.equals(addr, this.addr) && this.mStatePort == statePort) {
            return true;
        }
        return false;
    }

    public boolean isEqualsClient(ExchangeUnit eu) {
        return isEqualsClient(eu.addr, eu.mStatePort);
    }

    public int getCurrentPlayer() {
        // SparseArray keeps keys sorted ascending, so this returns the smallest key, or -1 when
        // there are no entries.
        if (clientStates != null && clientStates.size() > 0) {
            return clientStates.keyAt(0);
        }
        return -1;
    }

    long lastCustomTime = 0, lastFeedbackTime = 0;

    @Override
    public String toString() {
        // Lists every field except msgType and the sockets, for logging.
        return "ExchangeUnit [addr=" + addr + ", appName=" + appName
                + ", model=" + model + ", platform=" + platform + ", appId="
                + appId + ", runningApp=" + runningApp + ", mTimeStamp="
                + timeStamp + ", lastRevDataTime=" + lastRevDataTime
                + ", lastCheckPlayerTime=" + lastCheckPlayerTime
                + ", isDriver=" + isDriver + ", mClientState=" + clientStates
                + ", isEnable=" + enabled + ", state=" + state
                + ", mInputFeedbackPort=" + mInputFeedbackPort + ", mStatePort="
                + mStatePort + ", mCustomPort=" + mCustomPort + ", fromUpdate="
                + fromUpdate + ", lastCustomTime=" + lastCustomTime
                + ", lastFeedbackTime=" + lastFeedbackTime + "]";
    }


}
