package com.brisato.lib.vr;

import android.util.Log;

public final class NVRLog {
	public static boolean DEBUG = true ;
	public static int LOG_LEVEL = -1;
	private static boolean[] levelEnabled = {true, true, false, false, false};
	public static String LOG_TAG = "BrisatoVR-SDK";
	
	public static void setLogLev(int lev){
		Log.i(LOG_TAG, "log level: " + lev);
		LOG_LEVEL = lev;
		if(lev < 0){
			DEBUG = false;
		}
		
		if(lev > levelEnabled.length - 1){
			Log.w(LOG_TAG, "INVALID LOG LEVEL: " + lev);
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

	public static void e(String msg) {
		if(DEBUG && levelEnabled[0])
			Log.e(LOG_TAG, msg);
	}

	public static void w(String msg) {
		if(DEBUG && levelEnabled[1])
			Log.w(LOG_TAG, msg);
	}

	public static void i(String msg) {
		if(DEBUG && levelEnabled[2])
			Log.i(LOG_TAG, msg);
	}

	public static void d(String msg) {
		if(DEBUG && levelEnabled[3])
			Log.d(LOG_TAG, msg);
	}

	public static void v(String msg) {
		if(DEBUG && levelEnabled[4])
			Log.v(LOG_TAG, msg);
	}
}
