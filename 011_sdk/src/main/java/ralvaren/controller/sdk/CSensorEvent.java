/*
 * Holds one sensor reading: a sensor type, a device id, a timestamp and a float array of values.
 * The Bundle constructor and getBundle convert it to and from an Android Bundle under the same
 * four keys, so both sides must keep those keys unchanged. getAxis reads one of the first three
 * values by axis constant. Equality and hashing look at type, deviceId and the array contents but
 * skip eventTime, so equal readings taken at different times compare equal.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

import java.util.Arrays;

public class CSensorEvent {
    public static final int AXIS_X = 0;
    public static final int AXIS_Y = 1;
    public static final int AXIS_Z = 2;
    /**
     * 加速度传感器
     **/
    public static final int TYPE_ACCELEROMETER = 0;
    /**
     * 陀螺仪传感器
     **/
    public static final int TYPE_GYROSCOPE = 1;
    /**
     * 磁力计传感器
     **/
    public static final int TYPE_MAGNETIC = 2;

    int type;
    int deviceId;
    long eventTime;
    /**
     * Stored and returned by reference, with no copy in the constructor, the setter or the getter.
     */
    float[] values;

    public CSensorEvent(int type, int deviceId, long eventTime, float[] values) {
        this.type = type;
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.values = values;
    }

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

    public float[] getValues() {
        return values;
    }

    public void setValues(float[] values) {
        this.values = values;
    }

    /**
     * Maps AXIS_X, AXIS_Y and AXIS_Z to indices 0, 1 and 2; any other axis returns -1 without
     * reading values, e.g. getAxis(3) gives -1.
     */
    public float getAxis(int axis) {
        switch (axis) {
            case AXIS_X:
                return values[0];

            case AXIS_Y:
                return values[1];

            case AXIS_Z:
                return values[2];
        }

        return -1;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A null Bundle leaves every field at its default: 0, and a null values array.
     */
    public CSensorEvent(Bundle bun) {
        if (bun != null) {
            type = bun.getInt("sensor_type");
            deviceId = bun.getInt("deviceId");
            eventTime = bun.getLong("eventTime");
            values = bun.getFloatArray("values");
        }
    }

    public Bundle getBundle() {
        Bundle bun = new Bundle();
        bun.putInt("sensor_type", type);
        bun.putInt("deviceId", deviceId);
        bun.putLong("eventTime", eventTime);
        bun.putFloatArray("values", values);
        return bun;
    }

    @Override
    public String toString() {
        return "CSensorEvent [type=" + type + ", deviceId=" + deviceId
                + ", eventTime=" + eventTime + ", values="
                + Arrays.toString(values) + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + deviceId;
        result = prime * result + type;
        // Arrays.hashCode hashes contents in the same way that Arrays.equals compares them below,
        // so equal events get equal hashes.
        result = prime * result + Arrays.hashCode(values);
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
        CSensorEvent other = (CSensorEvent) obj;
        if (deviceId != other.deviceId)
            return false;
        if (type != other.type)
            return false;
        if (!Arrays.equals(values, other.values))
            return false;
        return true;
    }
}
