/*
 * Holds one blink reading (device id, integer blink value, event time) and converts it to and from
 * an Android Bundle under the keys deviceId, blink and eventTime. Both directions use identical
 * keys, so getBundle followed by the Bundle constructor reproduces an object that equals and
 * hashes like the original.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

public class CBlinkEvent {
    private int deviceId;

    //系统事件时间
    private long eventTime;
    private int blink;

    public CBlinkEvent(int deviceId, int blink, long eventTime) {
        this.deviceId = deviceId;
        this.blink = blink;
        this.eventTime = eventTime;
    }

    /**
     * With a null Bundle the object keeps all-zero fields, and absent keys also read as 0 because
     * of the defaults of Bundle's getInt and getLong.
     */
    public CBlinkEvent(Bundle bun) {
        if (bun != null) {
            this.deviceId = bun.getInt("deviceId");
            this.blink = bun.getInt("blink");
            this.eventTime = bun.getLong("eventTime");
        }
    }

    public Bundle getBundle(){
        Bundle bun = new Bundle();
        bun.putInt("deviceId", deviceId);
        bun.putInt("blink",blink);
        bun.putLong("eventTime", eventTime);
        return bun;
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

    public int getBlink() {
        return blink;
    }

    public void setBlink(int blink) {
        this.blink = blink;
    }

    @Override
    public String toString() {
        return "CBlinkEvent [deviceId=" + deviceId + ", eventTime=" + eventTime + ", blink=" + blink + "]";
    }

    @Override
    public int hashCode() {
        // The hash uses the same three fields that equals compares, so equal events always hash
        // alike; eventTime is reduced to an int by XORing its upper and lower 32 bits.
        final int prime = 31;
        int result = 1;
        result = prime * result + blink;
        result = prime * result + deviceId;
        result = prime * result + (int) (eventTime ^ (eventTime >>> 32));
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
        CBlinkEvent other = (CBlinkEvent) obj;
        if (blink != other.blink)
            return false;
        if (deviceId != other.deviceId)
            return false;
        if (eventTime != other.eventTime)
            return false;
        return true;
    }



}
