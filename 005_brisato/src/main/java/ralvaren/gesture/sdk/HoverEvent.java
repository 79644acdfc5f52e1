package ralvaren.gesture.sdk;

/**
 * A hand hovering in front of the gesture source: where it is (x, y) and how near (level).
 */
public class HoverEvent {
    private final int deviceId;
    private final long eventTime;
    private final int level;
    private final float x;
    private final float y;

    public HoverEvent(int deviceId, long eventTime, int level, float x, float y) {
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.level = level;
        this.x = x;
        this.y = y;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public long getEventTime() {
        return eventTime;
    }

    public int getLevel() {
        return level;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
