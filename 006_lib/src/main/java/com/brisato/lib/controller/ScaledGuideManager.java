/*
 * Shows the guide image twice, as two half-screen overlay windows side by side sharing one bitmap,
 * and removes both together on touch or key. It reuses GameGuideManager's throttle, asset loading
 * and shared fields, and overrides show, hide and the showing check to handle the second view.
 * Through FloatListener it also receives float values: a new value in range is stored as scale,
 * and if the guide is up it is hidden and shown again.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

// 带比例尺的手柄使用提示
@SuppressWarnings("all")
final class ScaledGuideManager extends GameGuideManager implements FloatListener {

	WindowManager.LayoutParams rightLayoutParams = null;
	ImageView rightGuideView = null;

	float scale = (float) 0.004;

	/**
	 * screenWidth is measured once here and reused by every later showGuide call.
	 */
	public ScaledGuideManager(Context context, ControllerServiceImpl service, float scale) {
		super(context, service);
		windowManager = (WindowManager) mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(metrics);
		int wid = metrics.widthPixels;
		int hei = metrics.heightPixels;
		screenWidth = wid;

		this.scale = scale;
		if (scale > 0f && scale < 0.5) {
			this.scale = scale;
		}
	}

	@Override
	public boolean showGuide(final String guide) {
		if (mContext == null || mContext.getApplicationContext() == null) {
			return false;
		}
		if (service == null) {
			return false;
		}
		windowManager = (WindowManager) mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) {
			return false;
		}
		if (lastShowTime > 0 && System.currentTimeMillis() - lastShowTime < 1000) {
			Log.w("GameGuideManager2","TOO FREQUENT TO DISPLAY GUIDE!");
			return true;
		}
		lastShowTime = System.currentTimeMillis();

		if (guideView != null || rightGuideView != null) {
			hideGuide();
		}
		final Bitmap bitmap = loadGuideBitmap(mContext, guide);
		if (bitmap == null) {
			return false;
		}

		service.runOnUiThread(new Runnable() {
			public void run() {
				guideBitmap = bitmap;
				layoutParams = createOverlayParams();
				// Both windows get half of the stored width. The flags replace the base flags, so
				// the windows are not focusable and may extend past the screen edges.
				layoutParams.width = screenWidth / 2;

				guideView = new ImageView(mContext, null);
				guideView.setImageBitmap(guideBitmap);
				guideView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						hideGuide();
						return false;
					}
				});
				guideView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						hideGuide();
						return false;
					}
				});
				layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// Example: with screenWidth 1920, 1920/100 is 19 in integer math and (int)(-19.5)
				// is -19. The left view therefore starts at x -19 and covers -19 to 941.
				layoutParams.x = (int) (0 - screenWidth / 100 - 0.5f);
				layoutParams.y = 0;
				windowManager.addView(guideView, layoutParams);

				rightGuideView = new ImageView(mContext, null);
				rightGuideView.setImageBitmap(guideBitmap);
				rightGuideView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						hideGuide();
						return false;
					}
				});
				rightGuideView.setOnKeyListener(new View.OnKeyListener() {
					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event) {
						hideGuide();
						return false;
					}
				});
				rightLayoutParams = createOverlayParams();
				rightLayoutParams.width = screenWidth / 2;
				rightLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
				rightLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
				// For a width of 1920: 960 + 19.2 + 0.5 = 979.7, truncated to 979. The right view
				// spans 979 to 1939, leaving a 38-pixel gap around the centre line.
				int centerPos = (int) ((float) screenWidth / 2.0 + (float) screenWidth / 100.0 + 0.5);
				rightLayoutParams.x = centerPos;
				rightLayoutParams.y = 0;

				windowManager.addView(rightGuideView, rightLayoutParams);

				scale = ScaledGuideManager.this.scale;
			}
		});

		return true;
	}

	@Override
	public void hideGuide() {
		if (mContext == null || mContext.getApplicationContext() == null) {
			return;
		}
		if (service == null) {
			return;
		}
		windowManager = (WindowManager) mContext.getApplicationContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null) {
			return;
		}
		service.runOnUiThread(new Runnable() {
			public void run() {
				// Both views display the same bitmap, so it is recycled in whichever block runs
				// first, and the second block finds it null.
				if (windowManager != null && guideView != null) {
					guideView.setImageBitmap(null);
					windowManager.removeView(guideView);

					if (guideBitmap != null && !guideBitmap.isRecycled()) {
						guideBitmap.recycle();
						guideBitmap = null;
					}
					guideView = null;
				}

				if (windowManager != null && rightGuideView != null) {
					rightGuideView.setImageBitmap(null);
					windowManager.removeView(rightGuideView);

					if (guideBitmap != null && !guideBitmap.isRecycled()) {
						guideBitmap.recycle();
						guideBitmap = null;
					}
					rightGuideView = null;
				}
			}
		});
	}

	@Override
	public boolean isGuideShowing() {
		// True while either view exists; both views are assigned only inside the posted runnable.
		return guideView == null && rightGuideView == null ? false : true;
	}

	@Override
	public void onFloatValue(float value) {
		// Example: with scale 0.004, the value 0.01 is accepted, while 0.0040005 and 0.5 are not.
		// The re-show still goes through showGuide's one-second throttle.
		if (value > 0 && value < 0.5 && Math.abs(value - scale) > 0.000001) {
			this.scale = value;
			if (isGuideShowing()) {
				hideGuide();
				showGuide("brisato_guide");
			}
		}
	}

}
