/*
 * Caches the display's pixel width and height in static fields that any code can read after
 * updateScreenSize has run; until then both stay 0.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class ScreenSize {

	public static int screenWidth = 0;
	public static int screenHeight = 0;

	public static void updateScreenSize(Context context) {
		// A null context leaves the cached values unchanged.
		if (context == null)
			return;
		WindowManager WindowManager = (WindowManager) context
				.getApplicationContext().getSystemService(
						Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager.getDefaultDisplay().getMetrics(metrics);
		float scaleFactor = metrics.density;
		int ww_float = metrics.widthPixels;
		int hh_float = metrics.heightPixels;
		// The values come straight from widthPixels and heightPixels, with no density scaling
		// applied.
		screenWidth = ww_float;
		screenHeight = hh_float;
	}

}
