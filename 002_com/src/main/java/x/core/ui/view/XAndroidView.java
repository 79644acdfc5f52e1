/*
 * Renders a FrameLayout's child views either on screen or, once a SurfaceTexture is supplied, into
 * an off-screen Surface that other code can use as a texture. A pre-draw hook keeps invalidating
 * the view while it is dirty, so each change is redrawn into that Surface. Pointer input arrives
 * as coordinates through onHover, onClick and the page methods, which build synthetic hover and
 * touch events and post them to the UI thread of the Activity given to setActvity. That Activity
 * must be set before any of these input methods is called. D-pad keys can optionally be withheld
 * from the children.
 */
package x.core.ui.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.brisato.lib.vr.BrisatoVR;

public class XAndroidView extends FrameLayout {

	/**
	 * Holds the Surface that draw renders into; when it is null, the view draws normally to the
	 * window canvas.
	 */
	private Surface mSurface;
	private Activity mActvity;

	private ViewTreeObserver.OnPreDrawListener mPreDrawListener;
	/**
	 * When true, dispatchKeyEvent holds back the five D-pad keys from the children.
	 */
	private boolean eatKeyEvent = false;

	public XAndroidView(Context context) {
		super(context);
		init();
	}

	public XAndroidView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public XAndroidView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setOnPreDrawListener(
			ViewTreeObserver.OnPreDrawListener mPreDrawListener) {
		// The listener is only called from the pre-draw hook in init, and only when the view is
		// dirty; its return value is ignored.
		this.mPreDrawListener = mPreDrawListener;
	}

	private void init() {
		setTag("XAndroidView");
		// A FrameLayout skips draw by default, so this is needed for the draw override to run at
		// all.
		setWillNotDraw(false);
		setDrawingCacheEnabled(false);

		ViewTreeObserver viewTreeObserver = getViewTreeObserver();

		if (viewTreeObserver != null) {
			viewTreeObserver.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
				@Override
				public boolean onPreDraw() {
					if (isDirty()) {
						// Invalidating here schedules another draw, so content that changed since
						// the last pass reaches the Surface; returning true lets the current draw
						// pass go ahead.
						invalidate();
						
						if (mPreDrawListener != null) {
							mPreDrawListener.onPreDraw();
						}
					}					
					return true;
				}
			});
		}

	}

	public void setActvity(Activity actvity) {
		this.mActvity = actvity;
	}
	
	public void setSurfaceTexture(SurfaceTexture st) {
		// Releases the old Surface before wrapping the new texture, so the view holds at most one
		// Surface at a time.
		if (mSurface != null) {
			mSurface.release();
		}
		mSurface = new Surface(st);
	}
	
	public void removeSurface() {
		if (mSurface != null) {
			mSurface.release();
		}
		mSurface = null;
	}
	
	@Override
	public void draw(Canvas canvas) {
		try {

			if (mSurface != null) {
				// The whole surface is locked, then cleared to transparent so pixels from the
				// previous frame do not show through.
				Canvas surfaceCanvas = mSurface.lockCanvas(null);
				
				surfaceCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			        
				super.draw(surfaceCanvas);
				mSurface.unlockCanvasAndPost(surfaceCanvas);
			} else {
				super.draw(canvas);
			}
		}catch (IllegalArgumentException iae) {
			Log.e("ccc", "draw->IllegalArgumentException");
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (eatKeyEvent) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
					|| event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				BrisatoVR.logDebug("EatKeyEvent : " +  "XAndroidView.dispatchKeyEvent" + "_" +event.toString());
				// Returning false reports the key as unhandled, so it never reaches the children;
				// any other key, or any key when the flag is off, goes through the normal
				// dispatch.
				return false;
			}
		}
		
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Divisor for drag distance: each move step is the coordinate divided by 20, so the drag grows
	 * with how far the point is from the origin, and at 0 it does not move.
	 */
	private static int SCROLL_STEP = 20;

	public void onHover(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				MotionEvent event;
				// A single pointer with a mouse source is used so that children receive hover
				// enter, move and exit as they would from a mouse.
				event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_HOVER_MOVE, x, y, 0, 0, 0, 1, 1, 0, 0);
		    	event.setSource(InputDevice.SOURCE_MOUSE);

		    	XAndroidView.this.dispatchHoverEvent(event);
		    	event.recycle();
			}
		});
	}
	
	public void onClick(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Focus is cleared first so the tap's down and up events both land at the given
				// point.
				XAndroidView.this.clearFocus();
				
				long now = SystemClock.uptimeMillis();
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
				
			}
		});
	}
	
	public void pageUp(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				// With y = 400 the step is 20, so the finger moves down through 420, 440, 460 and
				// lifts at 480, each event 10 ms after the last.
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+10, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+20, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP*2, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+30, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP*3, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+40, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP*4, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+50, MotionEvent.ACTION_UP, x, y + y/SCROLL_STEP*4, 0));
			}
		});
	}
	
	public void pageDown(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				// Reverse of pageUp: with y = 400 the drag starts at 480 and moves up through 460,
				// 440 and 420 to end at 400.
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y + y/SCROLL_STEP*4, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+10, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP*3, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+20, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP*2, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+30, MotionEvent.ACTION_MOVE, x, y + y/SCROLL_STEP, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+40, MotionEvent.ACTION_MOVE, x, y + 0, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+50, MotionEvent.ACTION_UP, x, y + 0, 0));
			}
		});
	}
	
	public void pageLeft(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
				// Same pattern as pageUp on the x axis: with x = 200 the drag moves right through
				// 210, 220 and 230 and ends at 240.
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+10, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+20, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP*2, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+30, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP*3, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+40, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP*4, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+50, MotionEvent.ACTION_UP, x + x/SCROLL_STEP*4, y, 0));
			}
		});
	}
	
	public void pageRight(final float x, final float y) {
		mActvity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				long now = SystemClock.uptimeMillis();
				// Reverse of pageLeft: with x = 200 the drag starts at 240 and moves left to end
				// at 200.
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + x/SCROLL_STEP*4, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+10, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP*3, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+20, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP*2, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+30, MotionEvent.ACTION_MOVE, x + x/SCROLL_STEP, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+40, MotionEvent.ACTION_MOVE, x, y, 0));
				XAndroidView.this.dispatchTouchEvent(MotionEvent.obtain(now, now+50, MotionEvent.ACTION_UP, x, y, 0));
			}
		});
	}

	public boolean isEatKeyEvent() {
		return eatKeyEvent;
	}

	public void setEatKeyEvent(boolean eatKeyEvent) {
		this.eatKeyEvent = eatKeyEvent;
	}
	
	
}
