/*
 * Shows a guide image from the app assets as a full-screen overlay window and removes it when the
 * image is touched or gets a key. showGuide loads the bitmap on the calling thread, picking a _zh
 * or _en PNG by the device language. It then posts the view creation and addView to the UI thread
 * through the service, while hideGuide posts the removal and recycles the bitmap. The view, bitmap
 * and window fields are shared with these runnables and with subclasses. Repeated show calls
 * within one second are throttled.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// 游戏引导界面管理器，负责显示手柄使用方法提示
// 并在触摸屏幕和点击按键时关闭引导
class GameGuideManager {
	protected Context mContext;
	protected ControllerServiceImpl service;
	protected WindowManager windowManager = null;
	protected WindowManager.LayoutParams layoutParams = null;
	protected ImageView guideView = null;
	protected Bitmap guideBitmap ;
	protected int screenWidth = 0;

	/**
	 * Time in milliseconds of the last accepted showGuide call; zero until the first one.
	 */
	protected long lastShowTime = 0;

	public GameGuideManager(Context context, ControllerServiceImpl service) {
		mContext = context;
		this.service = service;
	}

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
		// Example: a call 500 ms after the previous accepted one logs and returns true without
		// touching the overlay, so callers see success for a skipped display.
		if (lastShowTime > 0 && System.currentTimeMillis() - lastShowTime < 1000) {
			Log.w("GameGuideManager","TOO FREQUENT TO DISPLAY GUIDE!");
			return true;
		}
		lastShowTime = System.currentTimeMillis();

		// Any overlay still present is removed before the new one is built, so only one guideView
		// is tracked.
		if (guideView != null) {
			hideGuide();
		}
		
		// Returns false when the asset is missing or cannot be decoded. lastShowTime has already
		// been updated, so a retry within a second is throttled.
		final Bitmap bitmap = loadGuideBitmap(mContext, guide);
		if (bitmap == null) {
			return false;
		}
		service.runOnUiThread(new Runnable() {
			public void run() {
				guideBitmap = bitmap;
				layoutParams = createOverlayParams();

				guideView = new ImageView(mContext, null);
				// Both listeners return false, so the touch or key event is not consumed and still
				// reaches other handlers.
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
				guideView.setImageBitmap(guideBitmap);
				windowManager.addView(guideView, layoutParams);
			}
		});
		// guideView is assigned only when the posted runnable runs, so isGuideShowing may still be
		// false right after this returns true.
		return true;
	}

	/**
	 * 创建一个以全屏的不可穿透的半透明的顶层 window 的布局参数。
	 */
	protected static WindowManager.LayoutParams createOverlayParams() {
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		// TYPE_SYSTEM_ERROR is a system-level window type drawn above applications, and it needs
		// the system alert window permission. The TRANSLUCENT format keeps the bitmap's
		// transparency.
		params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
		params.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		params.gravity = Gravity.CENTER;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.format = PixelFormat.TRANSLUCENT;
		return params;
	}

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
				// Does nothing if no overlay exists. The view is detached from the bitmap before
				// the bitmap is recycled.
				if (windowManager != null && guideView != null) {
					guideView.setImageBitmap(null);
					windowManager.removeView(guideView);

					if (guideBitmap != null && !guideBitmap.isRecycled()) {
						guideBitmap.recycle();
						guideBitmap = null;
					}
					guideView = null;
				}
			}
		});
	}

	public boolean isGuideShowing() {
	    return guideView == null ? false : true;
	}

    private static int getCurrentLangType(Context context, boolean b) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // Returns 1 for any language code starting with zh and 3 otherwise; in the callers here,
        // only 1 selects the Chinese asset.
        if (language == null || !language.startsWith("zh")) {
            return 3;
        } else {
            return 1;
        }
    }

    private static boolean hasGuideImage(Context context, String prefix) {
        if (context == null) {
            return false;
        }
        InputStream is = null;
        int currentLangType = getCurrentLangType(context, true);
        String path = currentLangType == 1 ? prefix + "_zh.png" : prefix + "_en.png";
        try {
            is = context.getAssets().open(path);
            // The stream is opened only to test that the asset exists, so any failure to open
            // means no image.
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    // 从 assets 中加载 bitmap
    protected static Bitmap loadGuideBitmap(Context context, String prefix) {
        InputStream is = null;
        Bitmap bitmap = null;
        try {
            int currentLangType = getCurrentLangType(context, true);
            // Leaves bitmap null if the asset cannot be opened or decoded, and closes the stream
            // in every case.
            String path = currentLangType == 1 ? prefix + "_zh.png" : prefix + "_en.png";
            is = context.getAssets().open(path);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bitmap;
    }

	public static boolean hasBrisatoGuide(Context context) {
	    return hasGuideImage(context, "brisato_guide");
    }

}
