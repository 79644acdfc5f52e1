/*
 * Holds one button event from a controller: an ACTION_DOWN or ACTION_UP action, a key code, a
 * device id, an event time, and a type tag that separates plain events from NOLO left or right
 * ones. getBundle and the Bundle constructor carry it through an Android Bundle, and equals and
 * hashCode cover all five fields.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

public class CKeyEvent {

    //私有key ID
    public static final int ACTION_UP = 1;
    /**
     * Apart from BRISATO and APP, these values match the android.view.KeyEvent constants of the
     * same names.
     */
    public static final int ACTION_DOWN = 0;
    /**
     * The D-pad and volume codes run from 19 to 25 and the gamepad buttons from 96 to 110, with
     * HOME at 3 and APP at 255 outside both runs.
     */
    public static final int KEYCODE_DPAD_UP = 19;//十字键上
    public static final int KEYCODE_DPAD_DOWN = 20;//十字键下
    public static final int KEYCODE_DPAD_LEFT = 21;//十字键左
    public static final int KEYCODE_DPAD_RIGHT = 22;//十字键右
    public static final int KEYCODE_DPAD_CENTER = 23;//十字键确认
    public static final int KEYCODE_VOLUME_UP = 24;//音量+
    public static final int KEYCODE_VOLUME_DOWN = 25;//音量-
    public static final int KEYCODE_BUTTON_Y = 100;
    public static final int KEYCODE_BUTTON_B = 97;
    public static final int KEYCODE_BUTTON_X = 99;
    public static final int KEYCODE_BUTTON_A = 96;
    public static final int KEYCODE_BUTTON_L1 = 102;
    public static final int KEYCODE_BUTTON_R1 = 103;
    public static final int KEYCODE_BUTTON_L2 = 104;
    public static final int KEYCODE_BUTTON_R2 = 105;
    public static final int KEYCODE_BUTTON_THUMBL = 106;
    public static final int KEYCODE_BUTTON_THUMBR = 107;
    public static final int KEYCODE_BUTTON_START = 108;
    public static final int KEYCODE_BUTTON_SELECT = 109;
    public static final int KEYCODE_BUTTON_BRISATO = 110;
    public static final int KEYCODE_BUTTON_HOME = 3;
    public static final int KEYCODE_BUTTON_APP = 255;



    //操作的设备ID
    private int deviceId;
    // 0表示按下,1表示松开
    private int action;
    //键CODE
    private int keycode;
    //系统事件时间
    private long eventTime;
    //事件类型 NONE NOLO_LEFT NOLO_RIGHT
    private int type = 0;

    public long getEventTime() {
        return eventTime;
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getKeycode() {
        return keycode;
    }

    public void setKeycode(int keycode) {
        this.keycode = keycode;
    }

    public int getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(int deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * The four-argument form tags the event NONE (0), the same value a Bundle without a type key
     * produces.
     */
    public CKeyEvent(int action, int keycode, int deviceId, long eventTime) {
        this.action = action;
        this.keycode = keycode;
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.type = NONE;
    }

    public CKeyEvent(int action, int keycode, int deviceId, long eventTime,int type) {
        this.action = action;
        this.keycode = keycode;
        this.deviceId = deviceId;
        this.eventTime = eventTime;
        this.type = type;
    }

    /**
     * The type key is optional: a Bundle that omits it and one that holds 0 both end as NONE, so
     * Bundles written without a type still read. The other four fields fall back to 0 when absent,
     * which makes a missing action read as ACTION_DOWN.
     */
    public CKeyEvent(Bundle bun) {
        if (bun != null) {
            this.action = bun.getInt("action");
            this.keycode = bun.getInt("keycode");
            this.deviceId = bun.getInt("deviceId");
            this.eventTime = bun.getLong("eventTime");
            if(bun.containsKey("type")){
                this.type = bun.getInt("type");
            }else {
                this.type = 0;
            }

        }
    }

    @Override
    public String toString() {
        return "CKeyEvent{" +
                "action=" + action +
                ", keycode=" + keycode +
                ", deviceId=" + deviceId +
                ", eventTime=" + eventTime +
                ", type=" + type +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass())
            return false;
        CKeyEvent cKeyEvent = (CKeyEvent) o;
        if (action != cKeyEvent.action) return false;
        if (keycode != cKeyEvent.keycode) return false;
        if (deviceId != cKeyEvent.deviceId) return false;
        if (eventTime != cKeyEvent.eventTime) return false;
        return type == cKeyEvent.type;
    }

    @Override
    public int hashCode() {
        // Starts from action rather than 1 and folds eventTime by XORing its two 32-bit halves; it
        // hashes the same five fields that equals checks.
        int result = action;
        result = 31 * result + keycode;
        result = 31 * result + deviceId;
        result = 31 * result + (int) (eventTime ^ (eventTime >>> 32));
        result = 31 * result + type;
        return result;
    }
    /**
     * Values for the type field. 0 is also the field's initializer, so an event whose type is
     * never set counts as NONE.
     */
    public static final int NONE = 0;
    public static final int NOLO_LEFT = 1;
    public static final int NOLO_RIGHT = 2;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Always writes type, even when it is NONE, so the Bundle constructor takes its containsKey
     * branch for any Bundle produced here.
     */
    public Bundle getBundle() {
        Bundle bun = new Bundle();
        bun.putInt("action", action);
        bun.putInt("keycode", keycode);
        bun.putInt("deviceId", deviceId);
        bun.putLong("eventTime", eventTime);
        bun.putInt("type", type);
        return bun;
    }
}
