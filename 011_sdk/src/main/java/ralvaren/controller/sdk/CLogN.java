/*
 * Sends messages to Android's Log under one fixed tag, but every level first checks the shared
 * static DEBUG flag, which starts false.
 */
package ralvaren.controller.sdk;

import android.util.Log;

public class CLogN {
	public static final String TAG = "Controller-SDK";
	public static boolean DEBUG = false;

	public static void e(String content) {
		if (DEBUG)
			Log.e(TAG, content);
	}
	public static void i(String content) {
		if (DEBUG)
			Log.i(TAG, content);
	}
	public static void w(String content) {
		if (DEBUG)
			Log.w(TAG, content);
	}
	public static void d(String content) {
		if (DEBUG)
			Log.d(TAG, content);
	}
	public static void v(String content) {
		if (DEBUG)
			Log.v(TAG, content);
	}
}
