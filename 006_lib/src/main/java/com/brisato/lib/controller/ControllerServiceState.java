package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a driver service reports of itself when a client binds.
 */
public final class ControllerServiceState implements Parcelable {
    private boolean brisatoSupport;

    public ControllerServiceState(boolean brisatoSupport) {
        this.brisatoSupport = brisatoSupport;
    }

    /**
     * True when the driver takes input events of Brisato clients (sendInputEvent).
     */
    public boolean isBrisatoSupport() {
        return brisatoSupport;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(brisatoSupport ? 1 : 0);
    }

    public static final Parcelable.Creator<ControllerServiceState> CREATOR = new Parcelable.Creator<ControllerServiceState>() {
        @Override
        public ControllerServiceState createFromParcel(Parcel in) {
            return new ControllerServiceState(in.readInt() != 0);
        }

        @Override
        public ControllerServiceState[] newArray(int size) {
            return new ControllerServiceState[size];
        }
    };
}
