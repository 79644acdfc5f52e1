/*
 * Holds one brain-signal sample: a device id, poor-signal, attention and mediation levels, and an
 * event time. getBundle and the Bundle constructor move it across an Android Bundle with matching
 * keys, while getUnityMessage packs only the three signal values into a plain int array. equals
 * and hashCode cover all five fields.
 */
package ralvaren.controller.sdk;

import android.os.Bundle;

public class CBrainEvent {
	private int deviceId;
	private int poorSignal;
	private int attention;
	private int mediation;
	private long eventTime;

	/**
	 * Returns a fresh three-element array ordered poorSignal, attention, mediation, leaving out
	 * deviceId and eventTime, which callers must read separately; for example, values 0, 60 and 45
	 * give {0, 60, 45}.
	 */
	public int[] getUnityMessage() {
		return new int[] {
				poorSignal,
				attention,
				mediation,
				};
	}
	
	public CBrainEvent(int deviceId, int poorSignal, int attention, int mediation, long eventTime) {
		super();
		this.deviceId = deviceId;
		this.poorSignal = poorSignal;
		this.attention = attention;
		this.mediation = mediation;
		this.eventTime = eventTime;
	}

	/**
	 * The poor-signal value lives under the lowercase key poorsignal, not poorSignal, and
	 * getBundle writes that same key; a Bundle built elsewhere must match that spelling or the
	 * field reads 0. A null Bundle leaves all fields at 0.
	 */
	public CBrainEvent(Bundle bun) {
		if(bun != null){
			this.deviceId = bun.getInt("deviceId");
			this.poorSignal =bun.getInt("poorsignal");
			this.attention =bun.getInt("attention");
			this.mediation =bun.getInt("mediation");
			this.eventTime =bun.getLong("eventTime");
        }
	}

	public Bundle getBundle(){
		Bundle bun = new Bundle();
		bun.putInt("deviceId", deviceId);
		bun.putInt("poorsignal",poorSignal);
		bun.putInt("attention",attention);
		bun.putInt("mediation",mediation);
		bun.putLong("eventTime", eventTime);
		return bun;
	}



	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public int getPoorSignal() {
		return poorSignal;
	}

	public void setPoorSignal(int poorSignal) {
		this.poorSignal = poorSignal;
	}

	public int getAttention() {
		return attention;
	}

	public void setAttention(int attention) {
		this.attention = attention;
	}

	public int getMediation() {
		return mediation;
	}

	public void setMediation(int mediation) {
		this.mediation = mediation;
	}

	public long getEventTime() {
		return eventTime;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + attention;
		result = prime * result + deviceId;
		// Time is mixed in between deviceId and mediation; this order affects only the hash value,
		// not its agreement with equals.
		result = prime * result + (int) (eventTime ^ (eventTime >>> 32));
		result = prime * result + mediation;
		result = prime * result + poorSignal;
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
		CBrainEvent other = (CBrainEvent) obj;
		if (attention != other.attention)
			return false;
		if (deviceId != other.deviceId)
			return false;
		if (mediation != other.mediation)
			return false;
		if (poorSignal != other.poorSignal)
			return false;
		if (eventTime != other.eventTime)
			return false;
		return true;
	}



	public void setEventTime(long eventTime) {
		this.eventTime = eventTime;
	}

	@Override
	public String toString() {
		return "CBrainEvent [deviceId=" + deviceId + ", poorSignal=" + poorSignal + ", attention=" + attention + ", mediation=" + mediation + ", eventTime=" + eventTime + "]";
	}

	

}
