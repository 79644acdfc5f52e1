package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Accelerometer reading of one player: the x, y and z values.
 */
public final class AccEvent extends AxisEvent {
    public AccEvent() {
    }

    public static final Parcelable.Creator<AccEvent> CREATOR = new Parcelable.Creator<AccEvent>() {
        @Override
        public AccEvent createFromParcel(Parcel in) {
            AccEvent event = new AccEvent();
            event.readFrom(in);
            return event;
        }

        @Override
        public AccEvent[] newArray(int size) {
            return new AccEvent[size];
        }
    };
}
