/*
 * Holds one player's blink value, kept both in mBlink and under the "blink" key of the base
 * event's data. An event is built from plain values, a Bundle, a ByteParser stream or another
 * BlinkEvent. It leaves as bytes from getSendBytes or as a text line from getUnityMessage.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

import java.util.Locale;

public class BlinkEvent extends SpecEvent {
	public int mBlink = 0;
	public static final int BLINK_BASE = 500;
	public static final int BLINK_EVENT = BLINK_BASE+1;

	public BlinkEvent(int identify, int playerOrder, int device, int blink) {
		super(identify, playerOrder, device);
		setInt("blink", blink);
		mBlink = blink;
		setEventType(SPEC_EVENT_BLINK);
	}
	
	public BlinkEvent(Bundle bundle)
	{	
		super(bundle);
		if(bundle == null) return;
		mBlink = bundle.getInt("blink");
	}
	
	public BlinkEvent(ByteParser parser)
	{
		super(parser);
		if(parser == null) return;
		setBlink(parser.nextInt());
	}
	
	@Override
	public byte[] getSendBytes()
	{
		// The layout is the player order as one byte, then the event type, then the blink value.
		// This matches the header that SpecEvent(ByteParser) reads, followed by the single int
		// this class's parser constructor reads.
		DataBuffer databuf = new DataBuffer();
		databuf.writeByte(playerOrder);
		databuf.writeInt(eventType);
		databuf.writeInt(mBlink);
		byte[] bytes = databuf.toByteArray();
		databuf.close();
		return bytes;
	}
	
	/**
	 * The second argument becomes the blink value, in both the field and the data entry; identify
	 * is left unset.
	 */
	public BlinkEvent(int playerOrder, int identify)
	{
		super(playerOrder);
		setInt("blink", identify);
		mBlink = identify;
		setEventType(SPEC_EVENT_BLINK);
	}
	
	public BlinkEvent(int playerOrder, int device, int blink) {
		super(playerOrder, device);
		setInt("blink", blink);
		mBlink = blink;
		setEventType(SPEC_EVENT_BLINK);
	}
	
	public BlinkEvent(BlinkEvent event) {
		// This goes through the three-argument constructor, so identify is not copied.
		this(event.playerOrder, event.deviceId, event.mBlink);
	}

	public int getBlink() {
		return (Integer) mBlink;
	}
	
	public void setBlink(int blink)
	{
		mBlink = blink;
		setInt("blink", blink);
	}
	
	@Override
	public String toString() {
		return "BlinkEvent [mBlink=" + mBlink + "]";
	}
	
	@Override
	public String getUnityMessage()
	{
		// For blink 1 and player 2 the result is "1 2".
		return String.format(Locale.US, "%d %d", mBlink, playerOrder);
	}
}
