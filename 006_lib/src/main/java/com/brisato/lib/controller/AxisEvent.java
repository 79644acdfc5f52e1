package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A motion sensor reading of one player: the x, y and z values (AccEvent, GyroEvent).
 */
abstract class AxisEvent implements Parcelable {
    private float[] axisValues = new float[3];
    private int playerOrder;
    /** set for events received over the LAN exchange relay; not parcelled */
    public boolean exchange = false;

    /**
     * Missing values read as 0; extra values are ignored.
     */
    public void setAxisValue(float[] values) {
        axisValues = new float[3];
        if (values != null) {
            System.arraycopy(values, 0, axisValues, 0, Math.min(values.length, 3));
        }
    }

    /**
     * Value 0 to 2 (x, y, z); other indexes give 0.
     */
    public float getAxisValue(int index) {
        return index < 0 || index >= axisValues.length ? 0 : axisValues[index];
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
    }

    public void setPlayerOrder(byte playerOrder) {
        this.playerOrder = playerOrder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(axisValues);
        dest.writeInt(playerOrder);
    }

    /** Reads what writeToParcel wrote. */
    final void readFrom(Parcel in) {
        setAxisValue(in.createFloatArray());
        setPlayerOrder(in.readInt());
    }
}
