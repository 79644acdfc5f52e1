package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Locale;

/**
 * Pose values are kept both in fields and under their names in the base event's storage. Every
 * setter updates both.
 */
public class PoseEvent extends BaseEvent {
	public float x = 0;
	public float y = 0;
	public float z = 0;
	public float pitch = 0;
	public float yaw = 0;
	public float roll = 0;

	public PoseEvent(int playerOrder, int deviceId, float x, float y, float z,
			float pitch, float yaw, float roll) {
		super(playerOrder, deviceId);
		this.setX(x);
		this.setY(y);
		this.setZ(z);
		this.setPitch(pitch);
		this.setYaw(yaw);
		this.setRoll(roll);
	}

	public PoseEvent(int playerOrder, float x, float y, float z, float pitch,
			float yaw, float roll) {
		super(playerOrder);

		this.setX(x);
		this.setY(y);
		this.setZ(z);
		this.setPitch(pitch);
		this.setYaw(yaw);
		this.setRoll(roll);
	}

	public PoseEvent(PoseEvent poseEvent) {
		this(poseEvent.playerOrder, poseEvent.deviceId, poseEvent.x,
				poseEvent.y, poseEvent.z, poseEvent.pitch, poseEvent.yaw,
				poseEvent.roll);

	}

	/**
	 * Keys missing from the bundle read as 0.
	 */
	public PoseEvent(Bundle bundle) {
		super(bundle);
		if (bundle != null) {
			x = bundle.getFloat("x");
			y = bundle.getFloat("y");
			z = bundle.getFloat("z");
			pitch = bundle.getFloat("pitch");
			yaw = bundle.getFloat("yaw");
			roll = bundle.getFloat("roll");
		}
	}

	public float getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
		setFloat("x", x);
	}

	public float getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
		setFloat("y", y);
	}

	public float getZ() {
		return z;
	}

	public void setZ(float z) {
		this.z = z;
		setFloat("z", z);
	}

	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
		setFloat("pitch", pitch);
	}

	public float getYaw() {
		return yaw;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
		setFloat("yaw", yaw);
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
		setFloat("roll", roll);
	}

	@Override
	public String getUnityMessage() {
		// Locale.US keeps '.' as the decimal mark. Gives seven space-separated values, with
		// playerOrder last.
		return String.format(Locale.US, "%f %f %f %f %f %f %d", x, y, z, pitch,
				yaw, roll, playerOrder);
	}

	/**
	 * Returns a new array on each call, ordered x, y, z, pitch, yaw, roll.
	 */
	public float[] getValuesAll() {
		float[] values = new float[6];
		values[0] = x;
		values[1] = y;
		values[2] = z;
		values[3] = pitch;
		values[4] = yaw;
		values[5] = roll;
		return values;
	}
	
	@Override
	public String toString() {
		return "PoseEvent [x=" + x + ", y=" + y + ", z=" + z + ", pitch="
				+ pitch + ", yaw=" + yaw + ", roll=" + roll + "]";
	}
	
}
