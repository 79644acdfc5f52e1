package com.brisato.lib.controller;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable pair of path and type.
 */
public class ReportEvent implements Parcelable {
	private String path;
	private int type;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public ReportEvent(String path, int type) {
		this.path = path;
		this.type = type;
	}

	public ReportEvent(Parcel p) {
		this.path = p.readString();
		this.type = p.readInt();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<ReportEvent> CREATOR = new Creator<ReportEvent>() {

		@Override
		public ReportEvent[] newArray(int size) {
			return new ReportEvent[size];
		}

		@Override
		public ReportEvent createFromParcel(Parcel source) {
			return new ReportEvent(source);
		}
	};

	/**
	 * Write order must match the read order in ReportEvent(Parcel): path, then type.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.path);
		dest.writeInt(this.type);
	}
}
