/*
 * Carries one skeleton frame as nine tracked points plus an integer tag. Each point is an x,y
 * float pair in an 18-slot array. Setters keep the fields and the event's data in step by writing
 * the array under "skeleton_values" and the tag under "identify". The Bundle constructor reads
 * those same keys back. getX, getY and getValues(int) map a point constant to its array slots.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

public class SkeletonEvent extends BaseEvent {
	/**
	 * Slots 0-7 hold left hand, left elbow, left shoulder and head; 8-13 hold right hand, right
	 * elbow and right shoulder; 14-15 hold centre shoulder and 16-17 centre hip. Right-side slots
	 * are therefore not point*2: RIGHT_SHOULDER (4) reads slots 12 and 13, not 8 and 9.
	 */
	public float[] values = new float[18];
	public int identify;

	public static final int SKELETON_BASE = 700;

	public SkeletonEvent(float values[]) {
		super(1);
		setValues(values);
	}

	public SkeletonEvent(int identify, float values[]) {
		super(1);
		setValues(values);
		setIdentify(identify);
	}

	public SkeletonEvent(SkeletonEvent event) {
		// The copy holds the same array object as the source, so writing into one's values changes
		// the other.
		this(event.identify, event.values);
	}

	public SkeletonEvent(Bundle data) {
		super(data);
		// With null data the default 18 zeros and tag 0 stay. If data lacks "skeleton_values",
		// getFloatArray gives null and values becomes null.
		if (data != null) {
			values = data.getFloatArray("skeleton_values");
			identify = data.getInt("identify");
		}
	}

	public static final int LEFT_HAND = 0;
	public static final int LEFT_ELBOW = 1;
	public static final int LEFT_SHOULDER = 2;
	public static final int HEAD = 3;
	public static final int RIGHT_SHOULDER = 4;
	public static final int RIGHT_ELBOW = 5;
	public static final int RIGHT_HAND = 6;
	public static final int CENTER_SHOULDER = 7;
	public static final int CENTER_HIP = 8;

	/**
	 * These status codes (10-16) do not overlap the point constants (0-8).
	 */
	public static final int TOO_FAR = 10;
	public static final int TOO_CLOSE = 11;
	public static final int TOO_LEFT = 12;
	public static final int TOO_RIGHT = 13;
	public static final int TOO_MANY_PEOPLE = 14;
	public static final int LIGHT_LOW = 15;
	public static final int STRONG_BACKLIGHTING = 16;

	public int getIdentify() {
		return identify;
	}

	public void setIdentify(int identify) {
		this.identify = identify;
		setInt("identify", identify);
	}

	/**
	 * Any constant outside 0-8 falls to default and returns 0, which cannot be told apart from a
	 * real zero coordinate.
	 */
	public float getX(int point) {
		float x = 0;
		switch (point) {
		case LEFT_HAND:
			x = values[0];
			break;
		case LEFT_ELBOW:
			x = values[2];
			break;
		case LEFT_SHOULDER:
			x = values[4];
			break;
		case HEAD:
			x = values[6];
			break;
		case RIGHT_SHOULDER:
			x = values[12];
			break;
		case RIGHT_ELBOW:
			x = values[10];
			break;
		case RIGHT_HAND:
			x = values[8];
			break;
		case CENTER_SHOULDER:
			x = values[14];
			break;
		case CENTER_HIP:
			x = values[16];
			break;
		default:
			break;
		}
		return x;
	}

	public float getY(int point) {
		float y = 0;
		switch (point) {
		case LEFT_HAND:
			y = values[1];
			break;
		case LEFT_ELBOW:
			y = values[3];
			break;
		case LEFT_SHOULDER:
			y = values[5];
			break;
		case HEAD:
			y = values[7];
			break;
		case RIGHT_SHOULDER:
			y = values[13];
			break;
		case RIGHT_ELBOW:
			y = values[11];
			break;
		case RIGHT_HAND:
			y = values[9];
			break;
		case CENTER_SHOULDER:
			y = values[15];
			break;
		case CENTER_HIP:
			y = values[17];
			break;
		default:
			break;
		}
		return y;
	}

	/**
	 * Returns a new two-element array, so callers may change it freely; an unknown point gives {0,
	 * 0}. For example, RIGHT_ELBOW (5) gives {values[10], values[11]}.
	 */
	public float[] getValues(int point) {
		float xy[] = new float[2];
		switch (point) {
		case LEFT_HAND:
			xy[0] = values[0];
			xy[1] = values[1];
			break;
		case LEFT_ELBOW:
			xy[0] = values[2];
			xy[1] = values[3];
			break;
		case LEFT_SHOULDER:
			xy[0] = values[4];
			xy[1] = values[5];
			break;
		case HEAD:
			xy[0] = values[6];
			xy[1] = values[7];
			break;
		case RIGHT_SHOULDER:
			xy[0] = values[12];
			xy[1] = values[13];
			break;
		case RIGHT_ELBOW:
			xy[0] = values[10];
			xy[1] = values[11];
			break;
		case RIGHT_HAND:
			xy[0] = values[8];
			xy[1] = values[9];
			break;
		case CENTER_SHOULDER:
			xy[0] = values[14];
			xy[1] = values[15];
			break;
		case CENTER_HIP:
			xy[0] = values[16];
			xy[1] = values[17];
			break;
		default:
			break;
		}
		return xy;
	}

	/**
	 * Hands back the stored array itself, not a copy.
	 */
	public float[] getValues() {
		return values;
	}

	public void setValues(float[] values) {
		this.values = values;
		setFloatArray("skeleton_values", values);
	}

	@Override
	public String getUnityMessage() {
		return null;
	}

	@Override
	public String toString() {
		return "SkeletonEvent [identify=" + identify + ", values="
				+ Arrays.toString(values) + "]";
	}
}
