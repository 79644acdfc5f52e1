// Stand-in for the Dlodlo data provider's com.dlodlo.dataprovider.Quaternion (the head rotation
// its IService returns; members DlodloSensor calls).
package com.dlodlo.dataprovider;

import android.os.Parcel;
import android.os.Parcelable;

public class Quaternion implements Parcelable {

    private final float[] value;

    /** value is w, x, y, z. */
    public Quaternion(float[] value) {
        this.value = value;
    }

    protected Quaternion(Parcel in) {
        value = in.createFloatArray();
    }

    public float[] getValue() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(value);
    }

    public static final Creator<Quaternion> CREATOR = new Creator<Quaternion>() {
        public Quaternion createFromParcel(Parcel in) {
            return new Quaternion(in);
        }

        public Quaternion[] newArray(int size) {
            return new Quaternion[size];
        }
    };
}
