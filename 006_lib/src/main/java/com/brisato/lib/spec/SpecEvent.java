/*
 * Base for the spec events: it adds an identify value, mirrored under "identify" in the data, and
 * the type codes 100 to 104. Each subclass's getSendBytes writes the player order byte and the
 * event type before its payload. The ByteParser constructor here reads that header back before the
 * subclass reads the rest.
 */
package com.brisato.lib.spec;

import android.os.Bundle;

import com.brisato.lib.controller.BaseEvent;
import com.brisato.lib.utils.ByteParser;

public abstract class SpecEvent extends BaseEvent{
	final public static int SPEC_EVENT_BRAIN = 100;
	final public static int SPEC_EVENT_GESTURE = 101;
	final public static int SPEC_EVENT_POSE = 102;
	final public static int SPEC_EVENT_SHOE = 103;
	final public static int SPEC_EVENT_BLINK = 104;
	protected int identify;
	
	public int getIdentify() {
		return identify;
	}
	public void setIdentify(int identify) {
		this.identify = identify;
		setInt("identify", identify);
	}

	public SpecEvent(Bundle bundle) {
		super(bundle);
		if(bundle == null) return;
		setIdentify(bundle.getInt("identify"));
	}

	public SpecEvent(int identify, int playerOrder, int device) {
		super(playerOrder, device);
		setIdentify(identify);
	}
	
	public SpecEvent(int playerOrder, int device) {
		super(playerOrder, device);
	}
	
	public SpecEvent(int playerOrder) {
		super(playerOrder);
	}
	
	public SpecEvent(SpecEvent event) {
		super(event);
		identify = event.identify;
	}

	// Reads the common header: player order byte followed by the event type.
    SpecEvent(ByteParser parser)
    {
    	// A null parser leaves every field at its default; the subclass parser constructors also
    	// stop early on null.
    	if(parser == null) return;
		setPlayerOrder(parser.nextByte());
		setEventType(parser.nextInt());
		setExchange(true);
    }
    
    public abstract byte[] getSendBytes();
}
