/*
 * Wraps an Android Bundle as a command message: the integer id sits under the "cmd" key and an
 * optional nested bundle under "data_bundle". Typed put and get helpers do nothing, or return
 * fallback values, when no bundle is held.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

public final class CmdMessage {
	private int cmdId;
	public Bundle data;

	public CmdMessage(Bundle msg) {
		if (msg == null) {
			// A null bundle gives id -1 and leaves data null, so every later put is ignored and
			// every get returns its fallback.
			this.cmdId = -1;
			this.data = null;
		} else {
			this.cmdId = msg.getInt("cmd");
			this.data = msg;
		}
	}

	public CmdMessage(int cmd) {
		this.cmdId = cmd;
		this.data = new Bundle();
		this.data.putInt("cmd", cmd);
	}

	public final int getCmd() {
		return cmdId;
	}

	public final Bundle getDataBundle() {
		if (data != null) {
			return data.getBundle("data_bundle");
		} else {
			return null;
		}
	}

	public final void setData(Bundle b) {
		if (data != null) {
			data.putBundle("data_bundle", b);
		}
	}

	public final void putString(String key, String value) {
		if (data != null) {
			data.putString(key, value);
		}
	}

	public final void putLong(String key, long value) {
		if (data != null) {
			data.putLong(key, value);
		}
	}

	public final void putInt(String key, int value) {
		if (data != null) {
			data.putInt(key, value);
		}
	}

	public final int getInt(String key) {
		if (data != null) {
			// Returns -2 for a missing key but -3 when no bundle is held, so callers can tell the
			// two cases apart.
			return data.getInt(key, -2);
		} else {
			return -3;
		}
	}

	public final String getString(String key) {
		if (data != null) {
			return data.getString(key);
		} else {
			return null;
		}
	}

	public final long getLong(String key) {
		if (data != null) {
			return data.getLong(key);
		} else {
			return -1;
		}
	}
}
