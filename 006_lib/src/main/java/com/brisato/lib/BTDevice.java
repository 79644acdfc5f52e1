package com.brisato.lib;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One controller as the SDK and the driver service see it: its address (the key of a device),
 * name, ids, player order and connection state. State 1 is connected and 3 disconnected. A
 * virtual device stands for a player relayed from another device over the LAN exchange; its tag
 * is the id of that remote client. Devices travel between processes as the Bundle of getBundle.
 */
public class BTDevice implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    protected String deviceAddr;
    protected String deviceName;
    protected int deviceType;
    protected int deviceId;
    protected int deviceSource;
    protected boolean isExternal;
    protected boolean isConnected;
    protected transient ControllerDeviceInfo mDeviceInfo;
    /** id of the exchange client behind a virtual device, else null */
    public String tag;
    private int playerOrder;
    private int state;
    private long connectTime;
    private boolean virtual;

    public BTDevice() {
    }

    /**
     * Reads the keys that getBundle writes; a null bundle gives an empty device.
     */
    public BTDevice(Bundle b) {
        if (b == null) {
            return;
        }
        deviceAddr = b.getString("addr");
        deviceName = b.getString("name");
        deviceType = b.getInt("type");
        deviceId = b.getInt("id");
        deviceSource = b.getInt("source");
        isExternal = b.getBoolean("external");
        isConnected = b.getBoolean("connected");
        playerOrder = b.getInt("player");
        state = b.getInt("state");
        connectTime = b.getLong("time");
        virtual = b.getBoolean("virtual");
        tag = b.getString("tag");
        if (b.getBundle("info") != null) {
            mDeviceInfo = new ControllerDeviceInfo(b.getBundle("info"));
        }
    }

    /**
     * A copy; the device info is shared.
     */
    public BTDevice(BTDevice d) {
        this(d.getBundle());
        mDeviceInfo = d.mDeviceInfo;
    }

    public Bundle getBundle() {
        Bundle b = new Bundle();
        b.putString("addr", deviceAddr);
        b.putString("name", deviceName);
        b.putInt("type", deviceType);
        b.putInt("id", deviceId);
        b.putInt("source", deviceSource);
        b.putBoolean("external", isExternal);
        b.putBoolean("connected", isConnected);
        b.putInt("player", playerOrder);
        b.putInt("state", state);
        b.putLong("time", connectTime);
        b.putBoolean("virtual", virtual);
        b.putString("tag", tag);
        if (mDeviceInfo != null) {
            b.putBundle("info", mDeviceInfo.getSendBundle());
        }
        return b;
    }

    public String getDeviceAddr() {
        return deviceAddr;
    }

    public void setDeviceAddr(String deviceAddr) {
        this.deviceAddr = deviceAddr;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public int getDeviceSource() {
        return deviceSource;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getConnectTime() {
        return connectTime;
    }

    public void setConnectTime(long connectTime) {
        this.connectTime = connectTime;
    }

    public ControllerDeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public void setDeviceInfo(ControllerDeviceInfo info) {
        this.mDeviceInfo = info;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void setConnected(boolean connected) {
        this.isConnected = connected;
    }

    public boolean isExchangeVirtualDevice() {
        return virtual;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    /**
     * Devices are the same when their addresses are, so a list can drop one by a fresh copy.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof BTDevice && android.text.TextUtils.equals(deviceAddr, ((BTDevice) o).deviceAddr);
    }

    @Override
    public int hashCode() {
        return deviceAddr == null ? 0 : deviceAddr.hashCode();
    }

    @Override
    public String toString() {
        return "BTDevice [addr=" + deviceAddr + ", name=" + deviceName + ", id=" + deviceId
                + ", player=" + playerOrder + ", state=" + state + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(getBundle());
    }

    public static final Parcelable.Creator<BTDevice> CREATOR = new Parcelable.Creator<BTDevice>() {
        @Override
        public BTDevice createFromParcel(Parcel in) {
            return new BTDevice(in.readBundle(BTDevice.class.getClassLoader()));
        }

        @Override
        public BTDevice[] newArray(int size) {
            return new BTDevice[size];
        }
    };
}
