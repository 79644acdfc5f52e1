/*
 * Groups a name, package, device name and device type with a table of SpecKey entries indexed by
 * an int key. addSpecKey fills the table and getSpecKey looks entries up.
 */
package com.brisato.lib.controller;

import android.util.SparseArray;

public class SpecKeyMapInfo {

	private String game_name;
	private String game_package;
	private String device_name;
	private int device_type;
	private SparseArray<SpecKey> speckey_list = new SparseArray<SpecKey>();
	
	public void addSpecKey(int key, SpecKey speckey){
		// SparseArray.append is fastest when keys arrive in rising order, but it still accepts any
		// order. Adding an existing key overwrites that entry rather than adding a duplicate.
		speckey_list.append(key, speckey);
	}
	
	public SpecKey getSpecKey(int key){
		// Returns null when no entry was added for the key.
		return speckey_list.get(key);
	}

	public String getGameName() {
		return game_name;
	}

	public void setGameName(String game_name) {
		this.game_name = game_name;
	}

	public String getGamePackage() {
		return game_package;
	}

	public void setGamePackage(String game_package) {
		this.game_package = game_package;
	}

	public String getDeviceName() {
		return device_name;
	}

	public void setDeviceName(String device_name) {
		this.device_name = device_name;
	}

	public int getDeviceType() {
		return device_type;
	}

	public void setDeviceType(int device_type) {
		this.device_type = device_type;
	}

	@Override
	public String toString() {
		return "SpecKeyMapInfo [game_name=" + game_name + ", game_package="
				+ game_package + ", device_name=" + device_name
				+ ", device_type=" + device_type + ", speckey_list=" + speckey_list
				+ "]";
	}

}
