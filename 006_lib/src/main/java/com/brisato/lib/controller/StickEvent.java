package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.MotionEvent;

/**
 * Stick and trigger state of one player as eight values in a fixed order: left stick X and Y,
 * right stick X and Y, L2, R2, hat X and hat Y. For a MotionEvent these come from AXIS_X,
 * AXIS_Y, AXIS_Z, AXIS_RZ, AXIS_BRAKE, AXIS_GAS, AXIS_HAT_X and AXIS_HAT_Y.
 */
public final class StickEvent implements Parcelable {
    static final int[] AXES = {MotionEvent.AXIS_X, MotionEvent.AXIS_Y, MotionEvent.AXIS_Z,
            MotionEvent.AXIS_RZ, MotionEvent.AXIS_BRAKE, MotionEvent.AXIS_GAS,
            MotionEvent.AXIS_HAT_X, MotionEvent.AXIS_HAT_Y};

    /** type flag: the device reports its right stick on AXIS_RX and AXIS_RY */
    public static final int TRANS_RIGHT_STICK_RXRY = 1;
    /** type flag: the device reports L2 and R2 on AXIS_LTRIGGER and AXIS_RTRIGGER */
    public static final int TRANS_TRIGGER_LTRT = 2;

    /** down time of the synthetic touches built by translateTouch */
    private static long touchDownTime = 0;

    private float[] axisValues = new float[AXES.length];
    private int playerOrder;
    private boolean rightStickState = false;
    /** a copy of the event this one was read from, or null */
    public MotionEvent motionEvent;
    /** set for events received over the LAN exchange relay; not parcelled */
    public boolean exchange = false;

    public StickEvent() {
    }

    /**
     * Reads the axes of a joystick event. type holds the device's TRANS_* flags (0 for the
     * standard layout) and says where its right stick and triggers are.
     */
    public StickEvent(MotionEvent event, int playerOrder, int type) {
        this.playerOrder = playerOrder;
        if (event == null) {
            return;
        }
        motionEvent = MotionEvent.obtain(event);
        axisValues = readAxes(event, type);
    }

    /**
     * Missing values read as 0; extra values are ignored.
     */
    public StickEvent(float[] axes, int playerOrder) {
        this.playerOrder = playerOrder;
        if (axes != null) {
            System.arraycopy(axes, 0, axisValues, 0, Math.min(axes.length, axisValues.length));
        }
    }

    private static float[] readAxes(MotionEvent event, int type) {
        float[] axes = new float[AXES.length];
        for (int i = 0; i < AXES.length; i++) {
            axes[i] = event.getAxisValue(AXES[i]);
        }
        if ((type & TRANS_RIGHT_STICK_RXRY) != 0) {
            axes[2] = event.getAxisValue(MotionEvent.AXIS_RX);
            axes[3] = event.getAxisValue(MotionEvent.AXIS_RY);
        }
        if ((type & TRANS_TRIGGER_LTRT) != 0) {
            axes[4] = event.getAxisValue(MotionEvent.AXIS_LTRIGGER);
            axes[5] = event.getAxisValue(MotionEvent.AXIS_RTRIGGER);
        }
        return axes;
    }

    /**
     * Value slot 0 to 7; other indexes give 0.
     */
    public float getAxisValue(int index) {
        if (index < 0 || index >= axisValues.length) {
            return 0;
        }
        return axisValues[index];
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }

    /**
     * Marks the event as right-stick (cursor) motion.
     */
    public void setRightStickState(boolean state) {
        rightStickState = state;
    }

    /**
     * Rewrites a device's joystick event into the standard layout for the given device id, and
     * keeps the values in this event.
     */
    public MotionEvent transMotionEvent(MotionEvent event, int deviceId, int type) {
        axisValues = readAxes(event, type);
        return getMotionEvent(deviceId, event.getAction(), axisValues);
    }

    /**
     * A one-pointer joystick event carrying the eight values in the standard axes, or null
     * without values.
     */
    public static MotionEvent getMotionEvent(int deviceId, int action, float[] axes) {
        if (axes == null) {
            return null;
        }
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties()};
        properties[0].id = 0;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords()};
        for (int i = 0; i < AXES.length && i < axes.length; i++) {
            coords[0].setAxisValue(AXES[i], axes[i]);
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, properties, coords, 0, 0, 1f, 1f,
                deviceId, 0, InputDevice.SOURCE_JOYSTICK, 0);
    }

    /**
     * True when the hat (d-pad axes) is off centre.
     */
    public static boolean isHatMotionEvent(MotionEvent event) {
        return event != null && (Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > 0.01f
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > 0.01f);
    }

    /**
     * Builds a touch-screen event holding every point, for a down or up of pointerId, or a move
     * (pointerId -1). With other points down, down and up become pointer down and pointer up of
     * that point's index. The event is null when no point is down or pointerId is not among them.
     */
    public static SupportMotionEvent translateTouch(SparseArray<TouchPoint> points, int action, int pointerId) {
        int count = points == null ? 0 : points.size();
        int index = count == 0 ? -1 : points.indexOfKey(pointerId);
        if (count == 0 || (action != MotionEvent.ACTION_MOVE && index < 0)) {
            return new SupportMotionEvent(null);
        }
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = points.keyAt(i);
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points.valueAt(i).getX();
            coords[i].y = points.valueAt(i).getY();
            coords[i].pressure = 1f;
            coords[i].size = 1f;
        }
        if (count > 1 && action != MotionEvent.ACTION_MOVE) {
            action = (action == MotionEvent.ACTION_DOWN ? MotionEvent.ACTION_POINTER_DOWN
                    : MotionEvent.ACTION_POINTER_UP) | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        }
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDownTime = now;
        }
        return new SupportMotionEvent(MotionEvent.obtain(touchDownTime, now, action, count,
                properties, coords, 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(axisValues);
        dest.writeInt(playerOrder);
        dest.writeParcelable(motionEvent, flags);
    }

    public static final Parcelable.Creator<StickEvent> CREATOR = new Parcelable.Creator<StickEvent>() {
        @Override
        public StickEvent createFromParcel(Parcel in) {
            StickEvent event = new StickEvent(in.createFloatArray(), in.readInt());
            event.motionEvent = in.readParcelable(MotionEvent.class.getClassLoader());
            return event;
        }

        @Override
        public StickEvent[] newArray(int size) {
            return new StickEvent[size];
        }
    };
}
