/*
 * Holds one player's signal-quality, attention and mediation readings. The constructors and
 * setters mirror each reading into the base event's data under "signal", "attention" and
 * "mediation". A reading is built from values, a Bundle, another BrainEvent or a ByteParser
 * stream, and it is emitted through getSendBytes or getUnityMessage.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

import java.util.Locale;

public class BrainEvent extends SpecEvent{
	public int mPoorSignal = 0;
	public int mAttention = 0;
	public int mMediation = 0;
	
	public BrainEvent(Bundle bundle)
	{	
		super(bundle);
		if(bundle == null) return;
		this.mPoorSignal  = bundle.getInt("signal");
		this.mAttention   = bundle.getInt("attention");
		this.mMediation   = bundle.getInt("mediation");
	}
	
	public BrainEvent(int playerOrder, int poorSignal, int attention, int mediation) {
		super(playerOrder);
		setInt("signal"   , poorSignal);
		setInt("attention", attention);
		setInt("mediation", mediation);
		this.mAttention   = attention;
		this.mMediation   = mediation;
		this.mPoorSignal  = poorSignal;
		setEventType(SPEC_EVENT_BRAIN);
	}

	public BrainEvent(int playerOrder, int device, int poorSignal, int attention, int mediation) {
		super(playerOrder, device);
		setInt("signal"   , poorSignal);
		setInt("attention", attention);
		setInt("mediation", mediation);
		this.mAttention   = attention;
		this.mMediation   = mediation;
		this.mPoorSignal  = poorSignal;
		setEventType(SPEC_EVENT_BRAIN);
	}
	
	public BrainEvent(BrainEvent event) {
		// This passes through the five-argument constructor, so identify is not carried over to
		// the copy.
		this(event.playerOrder, event.deviceId, event.mPoorSignal, event.mAttention, event.mMediation);
	}
	
	public BrainEvent(ByteParser parser)
	{
		super(parser);
		if(parser == null) return;

		// Reads in the same order getSendBytes writes: attention, mediation, then poor signal.
		// This order differs from the constructor argument order, so changing one side means
		// changing the other.
		setAttention(parser.nextInt());
		setMediation(parser.nextInt());
		setPoorSignal(parser.nextInt());
	}
	
	@Override
	public byte[] getSendBytes()
	{
		// The header is the player order byte followed by the event type, as SpecEvent(ByteParser)
		// expects.
		DataBuffer databuf = new DataBuffer();
		databuf.writeByte(playerOrder);
		databuf.writeInt(eventType);
		databuf.writeInt(mAttention);
		databuf.writeInt(mMediation);
		databuf.writeInt(mPoorSignal);
		byte[] bytes = databuf.toByteArray();
		databuf.close();
		return bytes;

	}
	
	public int getPoorSignal() {
		return mPoorSignal;
	}

	public void setPoorSignal(int mPoorSignal) {
		this.mPoorSignal = mPoorSignal;
		setInt("signal"   , mPoorSignal);
	}

	public int getAttention() {
		return mAttention;
	}

	public void setAttention(int mAttention) {
		this.mAttention = mAttention;
		setInt("attention"   , mAttention);
	}

	public int getMediation() {
		return mMediation;
	}

	public void setMediation(int mMediation) {
		this.mMediation = mMediation;
		setInt("mediation"   , mMediation);
	}

	@Override
	public String toString() {
		return "BrainEvent [mPoorSignal=" + mPoorSignal + ", mAttention="
				+ mAttention + ", mMediation=" + mMediation + "]";
	}

	@Override
	public String getUnityMessage()
	{
		// For attention 60, mediation 40, poor signal 0 and player 1 this gives "60 40 0 1".
		// Locale.US keeps the digits ASCII whatever the device locale.
		return String.format(Locale.US, "%d %d %d %d", mAttention, mMediation, mPoorSignal, playerOrder);
	}
}
