package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

/**
 * A controller key press (action 0) or release (action 1) of one player, as the driver service
 * sends it. Two events are equal when action, key code and player order are equal.
 */
public final class ControllerKeyEvent implements Parcelable {
    private int action;
    private int keyCode;
    private int playerOrder;
    /** set for events received over the LAN exchange relay; not parcelled */
    public boolean exchange = false;

    public ControllerKeyEvent() {
    }

    public ControllerKeyEvent(int action, int keyCode, int playerOrder) {
        this.action = action;
        this.keyCode = keyCode;
        this.playerOrder = playerOrder;
    }

    public int getAction() {
        return action;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }

    /**
     * A gamepad KeyEvent with the given action and code from the given device, timed now.
     */
    public static KeyEvent getKeyEvent2(int action, int keyCode, int deviceId) {
        long now = SystemClock.uptimeMillis();
        return new KeyEvent(now, now, action, keyCode, 0, 0, deviceId, 0,
                KeyEvent.FLAG_FROM_SYSTEM, InputDevice.SOURCE_GAMEPAD);
    }

    /**
     * Keys of a Brisato controller: back (4), d-pad and centre (19 to 23) and the gamepad
     * buttons A to mode (96 to 110).
     */
    public static boolean isBrisatoControllerSupportKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
                || (keyCode >= KeyEvent.KEYCODE_BUTTON_A && keyCode <= KeyEvent.KEYCODE_BUTTON_MODE);
    }

    /**
     * Keys of a standard Android gamepad: back, d-pad and centre, and every gamepad button.
     */
    public static boolean isGoogleControllerSupportKeyCode(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_BACK
                || (keyCode >= KeyEvent.KEYCODE_DPAD_UP && keyCode <= KeyEvent.KEYCODE_DPAD_CENTER)
                || KeyEvent.isGamepadButton(keyCode);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ControllerKeyEvent)) {
            return false;
        }
        ControllerKeyEvent other = (ControllerKeyEvent) obj;
        return action == other.action && keyCode == other.keyCode && playerOrder == other.playerOrder;
    }

    @Override
    public int hashCode() {
        return (action * 31 + keyCode) * 31 + playerOrder;
    }

    @Override
    public String toString() {
        return "ControllerKeyEvent [action=" + action + ", keyCode=" + keyCode
                + ", playerOrder=" + playerOrder + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(action);
        dest.writeInt(keyCode);
        dest.writeInt(playerOrder);
    }

    public static final Parcelable.Creator<ControllerKeyEvent> CREATOR = new Parcelable.Creator<ControllerKeyEvent>() {
        @Override
        public ControllerKeyEvent createFromParcel(Parcel in) {
            return new ControllerKeyEvent(in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public ControllerKeyEvent[] newArray(int size) {
            return new ControllerKeyEvent[size];
        }
    };
}
