/*
 * Represents one touchpad sample: an action, an x and y position, a timestamp, a device id and a
 * source type of NONE, NOLO_LEFT or NOLO_RIGHT. It round-trips through an Android Bundle with
 * matching keys. getUnityMessage flattens it into four floats, which ControllerUnity's touch
 * getters return. equals and hashCode compare position, device id, action and type but ignore
 * eventTime.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

public class CTouchEvent {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_MOVE = 2;

    private float x;
    private float y;
    private long eventTime;
    private int deviceId;
    private int action;
    /**
     * Starts as NONE; the five-argument constructor also stores 0, which is the same value.
     */
    private int type = NONE;
    public static final int NONE = 0;
    public static final int NOLO_LEFT = 1;
    public static final int NOLO_RIGHT = 2;

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    /**
     * Order is type, action, x, y; a NOLO_RIGHT move at (0.5, 0.25) yields [2.0, 2.0, 0.5, 0.25].
     */
    public float[] getUnityMessage() {
        return new float[]{type,action,x, y};
    }

    public CTouchEvent(int action, float x, float y, long eventTime,
                       int deviceId) {
        super();
        this.action = action;
        this.x = x;
        this.y = y;
        this.eventTime = eventTime;
        this.deviceId = deviceId;
        this.type = 0;
    }
    public CTouchEvent(int action, float x, float y, long eventTime,
                       int deviceId,int type) {
        super();
        this.action = action;
        this.x = x;
        this.y = y;
        this.eventTime = eventTime;
        this.deviceId = deviceId;
        this.type = type;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public CTouchEvent(Bundle bun) {
        if (bun != null) {
            action = bun.getInt("action");
            x = bun.getFloat("x");
            y = bun.getFloat("y");
            eventTime = bun.getLong("eventTime");
            deviceId = bun.getInt("deviceId");
            // A Bundle without a "type" key reads as NONE. A null Bundle skips this whole block,
            // so type stays at its initial NONE and the other fields stay at 0.
            if(bun.containsKey("type")){
                type = bun.getInt("type");
            }else{
                type = NONE;
            }
        }
    }

    public Bundle getBundle() {
        Bundle bun = new Bundle();
        bun.putInt("action", action);
        bun.putFloat("x", x);
        bun.putFloat("y", y);
        bun.putLong("eventTime", eventTime);
        bun.putInt("deviceId", deviceId);
        bun.putInt("type", type);
        return bun;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        CTouchEvent that = (CTouchEvent) o;

        // Float.compare keeps NaN equal to itself and treats 0.0f and -0.0f as different, unlike
        // ==.
        if (Float.compare(that.x, x) != 0) {
            return false;
        }
        if (Float.compare(that.y, y) != 0) {
            return false;
        }
        if (deviceId != that.deviceId) {
            return false;
        }
        if (action != that.action){
            return false;
        }
        return type == that.type;
    }

    @Override
    public int hashCode() {
        // The != test is false for both 0.0f and -0.0f, so both hash to 0; every other value, NaN
        // included, uses its raw bits.
        int result = x != +0.0f ? Float.floatToIntBits(x) : 0;
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + deviceId;
        result = 31 * result+action;
        result = result*31+type;
        return result;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        // The type field is left out of this text.
        return "CTouchEvent [x=" + x + ", y=" + y + ", eventTime=" + eventTime
                + ", deviceId=" + deviceId + ", action=" + action + "]";
    }
}
