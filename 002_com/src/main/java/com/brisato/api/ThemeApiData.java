package com.brisato.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One VR theme as the system API service (ServerApi) reports it.
 */
public class ThemeApiData implements Parcelable {
    public String name;
    public String path;
    public String preview;

    public ThemeApiData(String name, String path, String preview) {
        this.name = name;
        this.path = path;
        this.preview = preview;
    }

    protected ThemeApiData(Parcel in) {
        this(in.readString(), in.readString(), in.readString());
    }

    public static final Creator<ThemeApiData> CREATOR = new Creator<ThemeApiData>() {
        @Override
        public ThemeApiData createFromParcel(Parcel in) {
            return new ThemeApiData(in);
        }

        @Override
        public ThemeApiData[] newArray(int size) {
            return new ThemeApiData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(preview);
    }
}
