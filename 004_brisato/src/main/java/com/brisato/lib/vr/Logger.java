package com.brisato.lib.vr;

import android.util.Log;

public final class Logger {
	public static boolean DEBUG = true ;
	public static int logLevel = -1;
	private static boolean[] levelEnabled = {true, true, false, false, false};
	public static String tag = "BrisatoVR-SDK";
	
	static void setLogLev(int lev){
		Log.i(tag, "log level: " + lev);
		logLevel = lev;
		if(lev < 0){
			DEBUG = false;
		}
		
		if(lev > levelEnabled.length - 1){
			Log.w(tag, "INVALID LOG LEVEL: " + lev);
			return;
		}
	
		for (int i = 0; i < levelEnabled.length; i++) {
			if(i <= lev){
				levelEnabled[i] = true;
			} else {
				levelEnabled[i] = false;
			}
		}
	}

	public static void error(String msg) {
		if(DEBUG && levelEnabled[0])
			Log.e(tag, msg);
	}

	public static void warn(String msg) {
		if(DEBUG && levelEnabled[1])
			Log.w(tag, msg);
	}

	public static void info(String msg) {
		if(DEBUG && levelEnabled[2])
			Log.i(tag, msg);
	}

	public static void debug(String msg) {
		if(DEBUG && levelEnabled[3])
			Log.d(tag, msg);
	}

	public static void verbose(String msg) {
		if(DEBUG && levelEnabled[4])
			Log.v(tag, msg);
	}
}
