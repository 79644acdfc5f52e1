/*
 * Eagerly created single instance, reachable only through getInstance.
 */
package com.brisato.lib.vr.singleton;

public final class SingletonHolder {
	private static SingletonHolder instance = new SingletonHolder();
	private SingletonHolder(){}
	public static SingletonHolder getInstance(){
		return instance;
	}
}
