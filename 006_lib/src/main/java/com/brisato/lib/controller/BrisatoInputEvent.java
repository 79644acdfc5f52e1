package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.InputEvent;

/**
 * An app's key or motion event handed to the driver service.
 */
public final class BrisatoInputEvent implements Parcelable {
    private final InputEvent event;

    public BrisatoInputEvent(InputEvent event) {
        this.event = event;
    }

    public InputEvent getEvent() {
        return event;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(event, flags);
    }

    public static final Parcelable.Creator<BrisatoInputEvent> CREATOR = new Parcelable.Creator<BrisatoInputEvent>() {
        @Override
        public BrisatoInputEvent createFromParcel(Parcel in) {
            return new BrisatoInputEvent((InputEvent) in.readParcelable(InputEvent.class.getClassLoader()));
        }

        @Override
        public BrisatoInputEvent[] newArray(int size) {
            return new BrisatoInputEvent[size];
        }
    };
}
