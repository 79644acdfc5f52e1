/*
 * Holds a five-by-four float matrix from one device, together with a device id and an event time,
 * and carries it across an Android Bundle with one row per key (elements_0 to elements_4). equals
 * and hashCode compare deviceId and the matrix contents deeply but ignore eventTime, so two
 * samples with equal data taken at different times count as the same.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

import java.util.Arrays;

public class CFiveDTeachEvent {

	public float[][] getElements() {
		return elements;
	}

	public void setElements(float[][] elements) {
		this.elements = elements;
	}

	/**操作的设备ID*/
	private int deviceId;

	/**系统事件时间*/
	private long eventTime;
	
	/**五维数据数组 5*4*/
	private float [][]elements = new float[5][4];
	
	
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
	
	
	/**
	 * Stores the caller's array itself, not a copy, so later changes to it show through this
	 * event. getBundle and toString index rows 0 to 4, so the array needs at least five rows.
	 */
	public CFiveDTeachEvent(float [][] elements,long eventTime,int deviceId) {
		this.deviceId = deviceId;
		this.eventTime = eventTime;
		this.elements = elements;
	}
	
	public Bundle getBundle() {
        Bundle bun = new Bundle();
        
        bun.putFloatArray("elements_0", this.elements[0]);
        bun.putFloatArray("elements_1", this.elements[1]);
        bun.putFloatArray("elements_2", this.elements[2]);
        bun.putFloatArray("elements_3", this.elements[3]);
        bun.putFloatArray("elements_4", this.elements[4]);
        bun.putLong("eventTime", this.eventTime);
        bun.putInt("deviceId", this.deviceId);
        
        return bun;
    }
	
	/**
	 * Replaces each row of the default 5x4 array with the array read from the Bundle. A missing
	 * key sets that row to null, since Bundle.getFloatArray returns null in that case.
	 */
	public CFiveDTeachEvent(Bundle bun) {
        if (bun != null) {
        	this.elements[0] = bun.getFloatArray("elements_0");
        	this.elements[1] = bun.getFloatArray("elements_1");
        	this.elements[2] = bun.getFloatArray("elements_2");
        	this.elements[3] = bun.getFloatArray("elements_3");
        	this.elements[4] = bun.getFloatArray("elements_4");
        	this.deviceId = bun.getInt("deviceId");
        	this.eventTime = bun.getLong("eventTime");
        }
    }



	@Override
	public String toString() {
		return "CFiveDTeachEvent [elements=" + "[0" + Arrays.toString(elements[0]) + " 1" + Arrays.toString(elements[1]) + " 2" + Arrays.toString(elements[2]) + " 3"
				+ Arrays.toString(elements[3]) + " 4" + Arrays.toString(elements[4]) + "], eventTime=" + eventTime + ", deviceId=" + deviceId
				+ "]";
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + deviceId;
		result = prime * result + Arrays.deepHashCode(elements);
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
		CFiveDTeachEvent other = (CFiveDTeachEvent) obj;
		if (deviceId != other.deviceId)
			return false;
		if (!Arrays.deepEquals(elements, other.elements))
			return false;
		return true;
	}
	
	
	
	
}
