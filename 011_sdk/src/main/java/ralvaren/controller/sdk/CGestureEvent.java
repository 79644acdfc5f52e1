/*
 * Holds one recognized gesture from a device as an integer code plus a device id and an event
 * time, and moves it through an Android Bundle under the keys deviceId, gesture and eventTime. The
 * static codes fall into separate bands, and the gesture field accepts any int without checking it
 * against them.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

public class CGestureEvent {
	/** 放松. */
	public static final int GESTURE_RELAX = 0;
	/** 拳. */
	public static final int GESTURE_GIST = 1;
	/** 展开手指. */
	public static final int GESTURE_SPREAD_FINGERS = 2;
	/** 朝向手心的波浪. */
	public static final int GESTURE_WAVE_TOWARD_PALM = 3;
	/** 背对手心波浪. */
	public static final int GESTURE_WAVE_BACKWARD_PALM = 4;
	/** 蜷缩手指. */
	public static final int GESTURE_TUCK_FINGERS = 5;
	/** 拍摄. */
	public static final int GESTURE_SHOOT = 6;
	
	/**
	 * Equals GESTURE_SHOOT, the highest of the codes 0 to 6; the swipe, status, unknown and
	 * 100-based codes all lie outside that band.
	 */
	public static final int GESTURE_MAX = 6;

	/** 未知. */
	public static final int GESTURE_UNKNOWN = 255;
	/** 更新状态. */
	public static final int GESTURE_STATUS_UPDATE = 254;
	
	/**
	 * These swipe codes 19 to 22 share their numbers, in the same up, down, left, right order,
	 * with the D-pad key codes in CKeyEvent.
	 */
	public static final int GESTURE_SLIP_UP = 19;//上滑
	public static final int GESTURE_SLIP_DOWN = 20;//下滑
	public static final int GESTURE_SLIP_LEFT = 21;//左滑
	public static final int GESTURE_SLIP_RIGHT = 22;//右滑

	/** 手势基本ID. */
	public static final int GESTURE_BASE_ID = 100;
	/** 手势确认. */
	public static final int GESTURE_ENTER = GESTURE_BASE_ID + 1;
	/** 手势返回. */
	public static final int GESTURE_BACK = GESTURE_BASE_ID + 2;
	/** 手势向左. */
	public static final int GESTURE_LEFT = GESTURE_BASE_ID + 3;
	/** 手势向右. */
	public static final int GESTURE_RIGHT = GESTURE_BASE_ID + 4;
	/** 张开手掌（退出）. */
	public static final int GESTURE_OPEN_HAND = GESTURE_BASE_ID + 5;
	/** 手掌合（点击）. */
	public static final int GESTURE_PINCH_SIGN = GESTURE_BASE_ID + 6;
	
	/** 手势拇指向上. */
	public static final int GESTURE_THUMBS_UP = GESTURE_BASE_ID + 7;

	
	/**操作的设备ID*/
	private int deviceId;

	/**系统事件时间*/
	private long eventTime;
	private int gesture;
	
	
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
	public int getGesture() {
		return gesture;
	}
	public void setGesture(int gesture) {
		this.gesture = gesture;
	}
	
	
	public CGestureEvent(int deviceId, int gesture, long eventTime) {
		this.deviceId = deviceId;
		this.gesture = gesture;
		this.eventTime = eventTime;
	}
	
	/**
	 * A null Bundle leaves gesture at 0, which is GESTURE_RELAX rather than GESTURE_UNKNOWN, so an
	 * empty event reads as a relaxed hand.
	 */
	public CGestureEvent(Bundle bun) {
        if (bun != null) {
        	this.deviceId = bun.getInt("deviceId");
        	this.gesture = bun.getInt("gesture");
        	this.eventTime = bun.getLong("eventTime");
        }
    }

	public Bundle getBundle() {
        Bundle bun = new Bundle();
        bun.putInt("deviceId", deviceId);
        bun.putInt("gesture", gesture);
        bun.putLong("eventTime", eventTime);
        return bun;
    }

	@Override
	public String toString() {
		return "CGestureEvent [deviceId=" + deviceId + ", eventTime=" + eventTime + ", gesture=" + gesture + "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash and equals both use gesture, deviceId and eventTime, which keeps them
		// consistent; eventTime is folded to 32 bits by XORing its two halves.
		result = prime * result + gesture;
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
		CGestureEvent other = (CGestureEvent) obj;
		if (gesture != other.gesture)
			return false;
		if (deviceId != other.deviceId)
			return false;
		if (eventTime != other.eventTime)
			return false;
		return true;
	}
	
	

}
