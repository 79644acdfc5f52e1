/*
 * Represents one foot-movement reading: a direction code from 401 to 405 in identify, plus float
 * angle and accdiff values. The setters mirror angle and accdiff into the data under "angle" and
 * "accdiff". The event is built from values, a Bundle, a copy or a ByteParser stream, and it
 * leaves as bytes or as a Unity text line.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

import java.util.Locale;

public class ShoeEvent extends SpecEvent{
	public static final int SHOE_FORWARD = 401;
	public static final int SHOE_BACKWARD = 402;
	public static final int SHOE_LEFT = 403;
	public static final int SHOE_RIGHT = 404;
	public static final int SHOE_UPDOWN = 405;
	public float angle;//方向
	public float accdiff;//加速度
	
	public ShoeEvent(int identify, int playerOrder, int device, float angle, float accdiff)
	{
		super(identify, playerOrder, device);
		setAngle(angle);
		setAccDiff(accdiff);
		setEventType(SPEC_EVENT_SHOE);
	}
	
	/**
	 * Leaves identify at 0, so getShoeDesc reports "UNKNOWN" for events built here.
	 */
	public ShoeEvent(int playerOrder, int device, float angle , float accdiff)
	{
		super(playerOrder, device);
		setAngle(angle);
		setAccDiff(accdiff);
		setEventType(SPEC_EVENT_SHOE);
	}
	
	public ShoeEvent(ShoeEvent event) {
		this(event.identify, event.playerOrder, event.deviceId, event.angle, event.accdiff);
	}
	
	public ShoeEvent(Bundle bundle)
	{
		super(bundle);
		if(bundle != null) {
			setAngle(bundle.getFloat("angle"));
			setAccDiff(bundle.getFloat("accdiff"));
		}
		// The shoe type is set even when the bundle is null.
		setEventType(SPEC_EVENT_SHOE);
	}
	
	public ShoeEvent(ByteParser parser)
	{
		super(parser);
		if(parser == null) return;
		
		// accdiff is read before angle to match the order in which getSendBytes writes them.
		setAccDiff(parser.nextSpecFloat());
		setAngle(parser.nextSpecFloat());
	}

	@Override
	public byte[] getSendBytes() {
		DataBuffer databuf = new DataBuffer();
		databuf.writeByte(playerOrder);
		databuf.writeInt(eventType);
		databuf.writeFloat(accdiff);
		databuf.writeFloat(angle);
		byte[] bytes = databuf.toByteArray();
		databuf.close();
		return bytes;
	}
	
	public String getShoeDesc() {
		switch(identify)
		{
		case SHOE_FORWARD 		: return "SHOE_FORWARD";
		case SHOE_BACKWARD		: return "SHOE_BACKWARD";
		case SHOE_LEFT		: return "SHOE_LEFT";
		case SHOE_RIGHT 		: return "SHOE_RIGHT";
		case SHOE_UPDOWN : return "SHOE_UPDOWN";
		default 					: return "UNKNOWN";		
		}
	}
	
	public float getAngle() {
		return this.angle;
	}

	public void setAngle(float angle) {
		this.angle = angle;
		setFloat("angle", angle);
	}
	
	public float getAccDiff() {
		return this.accdiff;
	}

	public void setAccDiff(float accdiff) {
		this.accdiff = accdiff;
		setFloat("accdiff", accdiff);
	}
	
	@Override
	public String getUnityMessage() {
		// %f prints six decimals, so angle 1.5, accdiff 0.25, code 401 and player 1 give "1.500000
		// 0.250000 401 1".
		return String.format(Locale.US, "%f %f %d %d", angle, accdiff,identify, playerOrder);
	}

	@Override
	public String toString()
	{
		return "ShoeEvent [ID="+getShoeDesc()+" playerOrder=" + playerOrder
				+ ", deviceId=" + deviceId + ", eventTime=" + eventTime
				+ ", eventType=" + eventType + ", data=" + data
				+ ", isValid=" + isValid + "]";
	}
}
