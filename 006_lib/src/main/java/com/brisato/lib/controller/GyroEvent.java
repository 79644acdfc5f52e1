package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Gyroscope reading of one player: the x, y and z values.
 */
public final class GyroEvent extends AxisEvent {
    public GyroEvent() {
    }

    public static final Parcelable.Creator<GyroEvent> CREATOR = new Parcelable.Creator<GyroEvent>() {
        @Override
        public GyroEvent createFromParcel(Parcel in) {
            GyroEvent event = new GyroEvent();
            event.readFrom(in);
            return event;
        }

        @Override
        public GyroEvent[] newArray(int size) {
            return new GyroEvent[size];
        }
    };
}
