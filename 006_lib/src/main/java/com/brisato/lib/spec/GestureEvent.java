/*
 * Represents one recognised gesture whose code, one of the constants 301 to 326, lives in the
 * inherited identify field. getSendBytes writes the player order, the event type and the code. The
 * ByteParser constructor reads the code back after the shared header, and the Bundle constructor
 * relies on SpecEvent restoring "identify". getGestureDesc turns the code into the label that
 * toString uses, and getUnityMessage sends the code with the player order.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

import java.util.Locale;

public class GestureEvent extends SpecEvent
{
	/**
	 * These gesture codes are stored in identify. They run contiguously from 301 to 326, and each
	 * one has a label in getGestureDesc.
	 */
	public static final int GESTURE_SLIP_LEFT = 301;
	public static final int GESTURE_SLIP_RIGHT = 302;
	public static final int GESTURE_SLIP_UP = 303;
	public static final int GESTURE_SLIP_DOWN = 304;
	public static final int GESTURE_CLOCKWISE = 305;
	public static final int GESTURE_COUNTERCLOCKWISE = 306;
	public static final int GESTURE_ENTER = 307;
	public static final int GESTURE_SINGLE_TOUCH = 308;
	public static final int GESTURE_DOUBLE_TOUCH = 309;
	public static final int GESTURE_LONG_PRESS = 310;
	public static final int GESTURE_SWING = 311;
	public static final int GESTURE_DOUBLE_TAP = 312;
	public static final int GESTURE_HOLD_FIST = 313;
	public static final int GESTURE_HOLD_WAVE_IN = 314;
	public static final int GESTURE_HOLD_WAVE_OUT = 315;
	public static final int GESTURE_HOLD_FINGERS_SPREAD = 316;
	public static final int GESTURE_REST = 317;
	public static final int GESTURE_WALK = 318;
	public static final int GESTURE_RUN = 319;
	public static final int GESTURE_SQUAT_DOWN = 320;
	public static final int GESTURE_STOP = 321;
	public static final int GESTURE_SQUAT_UP = 322;
	public static final int GESTURE_SLIP_RIGHTUP = 323;
	public static final int GESTURE_SLIP_RIGHTDOWN = 324;
	public static final int GESTURE_SLIP_LEFTUP = 325;
	public static final int GESTURE_SLIP_LEFTDOWN = 326;
	
	/**
	 * This constructor sets the gesture type explicitly; the ByteParser constructor instead takes
	 * the type from the stream header.
	 */
	public GestureEvent(int identify, int playerOrder, int device)
	{
		super(identify, playerOrder, device);
		setEventType(SPEC_EVENT_GESTURE);
	}

	@Override
	public byte[] getSendBytes() {
		DataBuffer databuf = new DataBuffer();
		databuf.writeByte(playerOrder);
		databuf.writeInt(eventType);
		// The gesture code is the only payload after the header.
		databuf.writeInt(identify);
		byte[] bytes = databuf.toByteArray();
		databuf.close();
		return bytes;
	}
	
	public GestureEvent(ByteParser parser)
	{
		super(parser);
		if(parser == null) return;
		
		// Goes through setIdentify so that the code is also stored under "identify" in the data.
		setIdentify(parser.nextInt());
	}

	public GestureEvent(Bundle bundle) 
	{
		super(bundle);
		
	}

	public GestureEvent(GestureEvent event)
	{
		// Rebuilds the event through the three-argument constructor instead of copying the
		// remaining base fields.
		this(event.identify, event.playerOrder, event.deviceId);
	}

	@Override
	public String toString()
	{
		return "GestureEvent [ID="+getGestureDesc()+" playerOrder=" + playerOrder
				+ ", deviceId=" + deviceId + ", eventTime=" + eventTime
				+ ", eventType=" + eventType + ", data=" + data
				+ ", isValid=" + isValid + "]";
	}

	/**
	 * Any code outside 301 to 326, including the 0 of an identify that was never set, maps to
	 * "UNKNOWN"; 313, for example, gives "FIST".
	 */
	public String getGestureDesc() {
		switch(identify)
		{
		case GESTURE_SLIP_LEFT 		: return "SLIP LEFT";
		case GESTURE_SLIP_RIGHT		: return "SLIP RIGHT";
		case GESTURE_SLIP_UP		: return "SLIP UP";
		case GESTURE_SLIP_DOWN 		: return "SLIP DOWN";
		case GESTURE_CLOCKWISE 		: return "CLOCKWISE";
		case GESTURE_COUNTERCLOCKWISE : return "COUNTER CLOCKWISE";
		case GESTURE_ENTER			: return "ENTER";
		case GESTURE_SINGLE_TOUCH	: return "SINGLE TOUCH";
		case GESTURE_DOUBLE_TOUCH	: return "DOUBLE TOUCH";
		case GESTURE_LONG_PRESS		: return "LONG PRESS";
		case GESTURE_SWING			: return "SWING";
		case GESTURE_DOUBLE_TAP		: return "DOUBLE TAP";
		case GESTURE_HOLD_FIST		: return "FIST";
		case GESTURE_HOLD_WAVE_IN	: return "WAVE IN";
		case GESTURE_HOLD_WAVE_OUT	: return "WAVE OUT";
		case GESTURE_HOLD_FINGERS_SPREAD	: return "FINGERS_SPREAD";
		case GESTURE_REST			: return "REST";
		case GESTURE_WALK			: return "WALK";
		case GESTURE_RUN			: return "RUN";
		case GESTURE_SQUAT_DOWN		: return "SQUAT_DOWN";
		case GESTURE_STOP			: return "STOP";
		case GESTURE_SQUAT_UP		: return "SQUAT_UP";
		case GESTURE_SLIP_RIGHTUP		: return "SLIP_RIGHTUP";
		case GESTURE_SLIP_RIGHTDOWN		: return "SLIP_RIGHTDOWN";
		case GESTURE_SLIP_LEFTUP		: return "SLIP_LEFTUP";
		case GESTURE_SLIP_LEFTDOWN		: return "SLIP_LEFTDOWN";
		default 					: return "UNKNOWN";		
		}
	}
	
	@Override
	public String getUnityMessage()
	{
		// For code 307 and player 2 the result is "307 2".
		return String.format(Locale.US, "%d %d", identify, playerOrder);
	}
}
