package com.brisato.lib;

import android.os.Bundle;

import com.brisato.lib.controller.ControllerHelper;

/**
 * What the SDK knows of one controller model: its name, source, driver and layout type, and the
 * key map that turns its key codes into standard ones (an entry of 0 or less keeps the code). All
 * values live in the Bundle, so an info travels whole through getSendBundle and the Bundle
 * constructor.
 */
public final class ControllerDeviceInfo extends ControllerHelper {

    public ControllerDeviceInfo() {
    }

    public ControllerDeviceInfo(Bundle data) {
        super(data);
    }

    /**
     * A standard Android gamepad: type 0 and a key map that keeps every code.
     */
    public static ControllerDeviceInfo getGoogleDeviceInfo() {
        ControllerDeviceInfo info = new ControllerDeviceInfo();
        info.setDeviceName("Google Controller");
        info.setType(0);
        info.setKeyMap(new int[256]);
        return info;
    }

    /**
     * Maps key code src to dst; codes outside the key map are ignored.
     */
    public synchronized void addKeyPair(int src, int dst) {
        int[] keyMap = getKeyMap();
        if (keyMap == null) {
            keyMap = new int[256];
        }
        if (src >= 0 && src < keyMap.length) {
            keyMap[src] = dst;
            setKeyMap(keyMap);
        }
    }

    public int[] getKeyMap() {
        return data.getIntArray("keymap");
    }

    public synchronized void setKeyMap(int[] keyMap) {
        data.putIntArray("keymap", keyMap);
    }

    public int getKeyMapId() {
        return getInt("keymapid");
    }

    public void setKeyMapId(int id) {
        setInt("keymapid", id);
    }

    public String getDeviceName() {
        return getString("name");
    }

    public void setDeviceName(String name) {
        setString("name", name);
    }

    public void setDeviceAddr(String addr) {
        setString("addr", addr);
    }

    public int getDriverType() {
        return getInt("driver");
    }

    public void setDriverType(int type) {
        setInt("driver", type);
    }

    public int getSource() {
        return getInt("source");
    }

    public void setSource(int source) {
        setInt("source", source);
    }

    /**
     * The layout flags StickEvent reads (0 for the standard layout).
     */
    public int getType() {
        return getInt("type");
    }

    public void setType(int type) {
        setInt("type", type);
    }
}
