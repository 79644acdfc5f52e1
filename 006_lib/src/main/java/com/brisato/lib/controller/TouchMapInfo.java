package com.brisato.lib.controller;

import android.util.SparseArray;

/**
 * Key-to-touch map for one game. Ids -1 and -2 hold the left and right stick.
 */
public final class TouchMapInfo extends MapInfo {

	// variables
	private SparseArray touchInfos = new SparseArray();
	private long timeStamp = 0;
	private int type;

	public boolean cursorFirstShow = true;

	public boolean revKeyInCursor = true;

	public int cursorStep = 20;
	public int cursorSen = 10;

	public final void setType(int type) {
		this.type = type;
	}

	public final long getTimeStamp() {
		return timeStamp;
	}

	public final void setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
	}

	@Override
	public final String getGamePackageName() {
		return gamePackageName;
	}

	@Override
	public final void setGamePackageName(String gamePackageName) {
		this.gamePackageName = gamePackageName;
	}

	@Override
	public final void setGameName(String gameName) {
		this.gameName = gameName;
	}

	public final SparseArray getTouchInfos() {
		return touchInfos;
	}

	@Override
	public final void setFlag(int flag) {
		this.flag = flag;
	}

	public final void addTouchInfo(TouchInfo touchInfo) {
		// Keyed by TouchInfo id. Adding an id that is already present replaces its entry.
		touchInfos.append(touchInfo.getId(), touchInfo);
	}

	public final TouchInfo getTouchInfo(int id) {
		return (TouchInfo) touchInfos.get(id);
	}

	@Override
	public final String toString() {
		return "TouchMapInfo [gameId=" + 0 + ", gamePackageName="
				+ gamePackageName + ", gameName=" + gameName + ", isExternal="
				+ false + ", flag=" + flag + ", timeStamp=" + timeStamp
				+ ", type=" + type + ", isCursorFirstShow=" + cursorFirstShow
				+ ", isRevKeyInCursor=" + revKeyInCursor + ", cursorStep="
				+ cursorStep + ", cursorSen=" + cursorSen + "]";
	}

	/**
	 * Equality and hash use only gamePackageName, so two maps for the same package count as equal
	 * whatever their touches.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = prime + ((gamePackageName == null) ? 0 : gamePackageName.hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TouchMapInfo other = (TouchMapInfo) obj;
		if (gamePackageName == null) {
			if (other.gamePackageName != null) {
				return false;
			}
		} else if (!gamePackageName.equals(other.gamePackageName)) {
			return false;
		}
		return true;
	}
}
