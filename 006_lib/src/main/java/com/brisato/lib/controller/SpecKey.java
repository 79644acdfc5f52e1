/*
 * Plain holder for five integer fields describing one key setting; setters store values as given
 * with no range checks, and toString prints all five.
 */
package com.brisato.lib.controller;

public class SpecKey {
	/**
	 * All fields stay 0 until their setter is called.
	 */
	private int spec_key;
	private int threshold;
	private int brisato_key;
	private int google_key;
	private int action;

	public int getSpecKey() {
		return spec_key;
	}

	public void setSpecKey(int spec_key) {
		this.spec_key = spec_key;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}

	public int getBrisatoKey() {
		return brisato_key;
	}

	public void setBrisatoKey(int brisato_key) {
		this.brisato_key = brisato_key;
	}

	public int getGoogleKey() {
		return google_key;
	}

	public void setGoogleKey(int google_key) {
		this.google_key = google_key;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	@Override
	public String toString() {
		return "SpecKey [spec_key=" + spec_key + ", threshold=" + threshold
				+ ", brisato_key=" + brisato_key + ", google_key=" + google_key
				+ ", action=" + action + "]";
	}

}
