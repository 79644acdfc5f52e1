package com.brisato.lib.controller;

import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import java.util.Arrays;

/**
 * Turns stick axes and mapped key presses into synthetic touch pointers for the current
 * TouchMapInfo. Stick 0 uses touch info -1 and stick 1 uses touch info -2.
 */
public final class TouchHandler {

	/**
	 * Per-stick state. lastX and lastY stay -1 until a move has been sent for the current press.
	 */
	static final class StickState {
		boolean pressed = false;
		TouchInfo info = null;
		int pointerId = -1;
		boolean centered = false;
		TouchPoint lastPoint = null;
		boolean toggled = false;
		int lastX = -1;
		int lastY = -1;
	}

	private MotionEventProvider eventProvider;
	private StickState[] states = new StickState[2];
	private TouchMapInfo mapping = null;

	/**
	 * Slot i marks pointer id i as taken, so at most 16 synthetic pointers can be down at once.
	 */
	private int[] pointerInUse = new int[16];

	/**
	 * Indexed by key code, so only codes 0..255 can hold a pointer. releasePointer clears just the
	 * first entry matching an id.
	 */
	private int[] pointerIdByIndex = new int[256];

	private SparseArray<TouchPoint> touchPoints = new SparseArray<TouchPoint>();

	private static final Object lock = new Object();
	private boolean enabled = false;

	public TouchHandler(MotionEventProvider dispatcher) {
		states[0] = new StickState();
		states[1] = new StickState();
		eventProvider = dispatcher;
	}

	/**
	 * Dispatches UP before releasing because translateTouch builds the event from touchPoints,
	 * which still has to hold the pointer.
	 */
	private void resetStick(int i) {

		StickState stick = states[i];
		if (stick.pressed) {
			// If pointer is currently down, release it.
			SupportMotionEvent event = StickEvent.translateTouch(touchPoints,
					MotionEvent.ACTION_UP, stick.pointerId);
			dispatchEvent(event);
			releasePointer(stick.pointerId);
		}

		stick.pressed = false;
		stick.info = null;
		stick.pointerId = -1;
		stick.centered = false;
		stick.lastPoint = null;
		stick.toggled = false;
	}

	/**
	 * Hands out the lowest free id, or -1 when all 16 are taken.
	 */
	private synchronized int allocatePointerId() {
		for (int i = 0; i < pointerInUse.length; ++i) {
			if (pointerInUse[i] == 0) {
				int id = i;
				if (touchPoints.get(id) != null) {
					Log.e("TouchHandler3", "WHY THERE IS POINTER AT NEW ID");
				}
				pointerInUse[i] = 1;
				return id;
			}
		}
		return -1;
	}

	private synchronized void releasePointer(int id) {

		if (id < pointerInUse.length && id >= 0)
			pointerInUse[id] = 0;

		if (touchPoints != null)
			touchPoints.remove(id);

		for (int i = 0; i < pointerIdByIndex.length; ++i) {
			if (pointerIdByIndex[i] == id) {
				pointerIdByIndex[i] = -1;
				break;
			}
		}
	}

	private synchronized int findPointerId(int index) {

		if (index < pointerIdByIndex.length && index >= 0)
			return pointerIdByIndex[index];

		return -1;
	}

	private synchronized TouchPoint findTouchPoint(int index) {
		int id;
		if ((id = findPointerId(index)) < 0)
			return null;
		return touchPoints.get(id);
	}

	/**
	 * Pointers are reset only when info is null or differs from the current mapping. equals
	 * compares only the package name, so a new map for the same game keeps its touches.
	 */
	public final synchronized void setMapping(TouchMapInfo info) {

		if (info == null || info != null && !info.equals(mapping)) {
			synchronized (lock) {
				resetStick(0);
				resetStick(1);

				// The points are copied out first because releasePointer removes entries from
				// touchPoints while they are being walked.
				if (touchPoints.size() > 0) {
					TouchPoint[] tp = new TouchPoint[touchPoints.size()];
					for (int i = 0; i < touchPoints.size(); i++) {
						tp[i] = touchPoints.valueAt(i);
						tp[i].setId(touchPoints.keyAt(i));
					}

					for (TouchPoint point : tp) {
						int pointerId = point.getId();
						if (pointerId >= 0) {
							SupportMotionEvent event = StickEvent
									.translateTouch(touchPoints,
											MotionEvent.ACTION_UP, pointerId);
							dispatchEvent(event);
							releasePointer(pointerId);
						}
					}

				}
				touchPoints.clear();
				Arrays.fill(pointerInUse, 0);
				Arrays.fill(pointerIdByIndex, -1);
			}
		}

		mapping = info;
		if (mapping == null) {
			enabled = false;
			return;
		}

		StickState left = states[0];
		left.info = mapping.getTouchInfo(-1);
		left.centered = (left.info != null) && left.info.isCentered();

		StickState right = states[1];
		right.info = mapping.getTouchInfo(-2);
		right.centered = (right.info != null) && right.info.isCentered();

		enabled = true;
	}

	/**
	 * Values within ±0.01 count as zero, e.g. 0.004 -> 0, so atan and the division below work on a
	 * clean axis.
	 */
	private static double clampNearZero(double d) {
		return (d > -0.01 && d < 0.01) ? 0 : d;
	}

	/**
	 * id is read before any new pointer is allocated. On the call that presses the stick, get(id)
	 * finds nothing, so movement starts with the next event.
	 */
	private void updateStick(int i, float x, float y) {
		StickState stick = states[i];
		int id = stick.pointerId;
		if (stick.info == null)
			return;

		// Dead zone: both axes within ±0.07 count as the stick at rest.
		boolean atCenter = (x < 0.07 && x > -0.07) && (y < 0.07 && y > -0.07);

		if (stick.pressed) {
			if (atCenter) {
				// LEFT THE STICK
				if (stick.toggled)
					return;

				stick.pressed = false;

				Log.e("TouchHandler3", "IS LEFT BACK");

				SupportMotionEvent event = StickEvent.translateTouch(
						touchPoints, MotionEvent.ACTION_UP, stick.pointerId);

				// Saved before release so that a centered stick presses again where it was let go.
				stick.lastPoint = touchPoints.get(stick.pointerId);
				releasePointer(stick.pointerId);
				dispatchEvent(event);
				stick.pointerId = -1;

				stick.lastX = -1;
				stick.lastY = -1;

				Log.e("TouchHandler3",
						"=============CLOSE LEFT STICK MOVE======================");
			}
		} else {
			if (!atCenter) {
				TouchPoint pulledDown = new TouchPoint();
				stick.pointerId = allocatePointerId();
				pulledDown.setId(stick.pointerId);
				if (stick.centered && stick.lastPoint != null) {
					pulledDown.setX(stick.lastPoint.getX());
					pulledDown.setY(stick.lastPoint.getY());
				} else {
					TouchInfo info = stick.info;
					Log.e("TouchHandler3",
							"maxW " + ScreenSize.screenWidth + " maxH "
									+ ScreenSize.screenHeight);
					pulledDown.setX((info.getRatioX() * ScreenSize.screenWidth)
							+ ((info.getRadius() * ScreenSize.screenWidth) * 0));
					Log.e("TouchHandler3",
							"maxW " + ScreenSize.screenWidth + " maxH "
									+ ScreenSize.screenHeight);
					pulledDown.setY((info.getRatioY() * ScreenSize.screenHeight)
							+ ((info.getRadius() * ScreenSize.screenWidth) * 0));
				}
				pulledDown.setStartX(pulledDown.getX());
				pulledDown.setStartY(pulledDown.getY());
				pulledDown
						.setRadius(ScreenSize.screenWidth * stick.info.getRadius());
				touchPoints.append(stick.pointerId, pulledDown);
				dispatchEvent(StickEvent.translateTouch(touchPoints,
						MotionEvent.ACTION_DOWN, stick.pointerId));
				stick.pressed = true;
				Log.e("TouchHandler3",
						"=================START LEFT STICK MOVE===================");
			}
		}

		TouchPoint pulled = touchPoints.get(id);
		if (pulled == null) {
			return;
		}

		pulled.moveBy(x, y);

		if (stick.info.getSpeedThreshold() > 0) {
			float signedThreshold = stick.info.getSpeedThreshold();

			// Either axis reaching the threshold switches to the high offset. A threshold of 0
			// always uses the high offset.
			if ((Math.abs(x) >= signedThreshold)
					|| (Math.abs(y) >= signedThreshold)) {
				pulled.setOffset(stick.info.getHighOffset());
				stick.info.onHighSpeed();
				GlobalLog.v("stick move speed high: "
						+ stick.info.getHighOffset());

			} else {
				pulled.setOffset(stick.info.getLowOffset());
				stick.info.onLowSpeed();
				GlobalLog.v("stick move speed low: "
						+ stick.info.getLowOffset());
			}
		} else {
			pulled.setOffset(stick.info.getHighOffset());
			stick.info.onHighSpeed();
		}

		float locx = pulled.getX();
		float locy = pulled.getY();

		// The axis value is scaled by the offset into pixels, e.g. offset 10 and axis 0.5 move 5
		// px.
		locx = locx + (pulled.getOffset() * x);
		locy = locy + (pulled.getOffset() * y);

		// Keeps the point within radius of its center. With center (100,100), radius 50 and point
		// (200,100), the range is 100, so locx is pulled back to 150. dx near 0 gives atan(±inf),
		// so the range then comes from dy.
		if (pulled.getRadius() > 0) {

			double dx = clampNearZero(locx - pulled.getCenterX());
			double dy = clampNearZero(locy - pulled.getCenterY());

			double theta = Math.atan(dy / dx);

			double normalX = clampNearZero(Math.cos(theta));
			double normalY = clampNearZero(Math.sin(theta));

			double range = (dx > -0.01f && dx < 0.01f) ? Math.abs(dy / normalY)
					: Math.abs(dx / normalX);
			// A 3 px tolerance stops points sitting on the rim from being snapped on every move.
			if (range - pulled.getRadius() > 3) {
				double limitX = Math.abs(normalX * pulled.getRadius());
				double limitY = Math.abs(normalY * pulled.getRadius());

				int signX = locx < pulled.getCenterX() ? -1 : 1;
				int signY = locy < pulled.getCenterY() ? -1 : 1;

				locx = (float) (pulled.getCenterX() + (limitX * signX));
				locy = (float) (pulled.getCenterY() + (limitY * signY));
			}
		}

		if (locx < 0) {
			locx = 0;
		} else if (locx > ScreenSize.screenWidth) {
			locx = ScreenSize.screenWidth;
		}

		if (locy < 0) {
			locy = 0;
		} else if (locy > ScreenSize.screenHeight - 5) {
			locy = ScreenSize.screenHeight - 5;
		}

		pulled.setX(locx);
		pulled.setY(locy);

		// Skips the MOVE when the whole-pixel position has not changed since the last one sent.
		if (stick.lastX >= 0 && stick.lastY >= 0 && stick.lastX == (int) locx
				&& stick.lastY == (int) locy)
			return;

		stick.lastX = (int) locx;
		stick.lastY = (int) locy;

		GlobalLog.v("x " + x + " y " + y + " locx " + locx + " locy " + locy);

		// Pointer -1 builds a move that covers every current pointer.
		SupportMotionEvent event = StickEvent.translateTouch(touchPoints,
				MotionEvent.ACTION_MOVE, -1);
		dispatchEvent(event);
	}

	private void dispatchEvent(SupportMotionEvent event) {
		if (eventProvider != null)
			eventProvider.dispatchInputEvent(event.getEvent());
	}

	public final boolean handleStickEvent(StickEvent event) {
		// Requires the cursor service. While the cursor is shown, only the left stick is driven
		// and the event is reported as unhandled.
		if (event == null || mapping == null || !enabled
				|| this.eventProvider.getCursorService() == null)
			return false;

		if (this.eventProvider.isCursorShow()) {
			this.eventProvider.updateStickLocation(event);
			if (!mapping.revKeyInCursor)
				return false;
			updateStick(0, event.getAxisValue(0), event.getAxisValue(1));
			return false;
		}

		updateStick(0, event.getAxisValue(0), event.getAxisValue(1));
		updateStick(1, event.getAxisValue(2), event.getAxisValue(3));

		return true;
	}

	/**
	 * operate 0 presses and 1 releases. code is the key used to look up both the TouchInfo and
	 * pointerIdByIndex.
	 */
	public final boolean handleTouchEvent(int operate, int code) {
		if (mapping == null || !enabled)
			return false;

		if (this.eventProvider.isCursorShow() && !mapping.revKeyInCursor)
			return false;

		TouchInfo info = mapping.getTouchInfo(code);
		if (info == null) {
			return false;
		}

		// Special keys only flip the hold of stick -1 or -2, and only on press.
		if (info.isSpecial()) {
			if (info.getSpecialType() == -1) {
				StickState pointer = states[0];
				if (!pointer.toggled && (operate == 0))
					pointer.toggled = true;
				else if (pointer.toggled && (operate == 0))
					pointer.toggled = false;
			} else if (info.getSpecialType() == -2) {
				StickState pointer = states[1];
				if (!pointer.toggled && (operate == 0))
					pointer.toggled = true;
				else if (pointer.toggled && (operate == 0))
					pointer.toggled = false;
			}

			return true;
		}

		float locx = info.getRatioX() * ScreenSize.screenWidth;
		float locy = info.getRatioY() * ScreenSize.screenHeight;

		// Ratios outside 0..1 are pinned to the screen edge.
		if (info.getRatioX() > 1) {
			locx = ScreenSize.screenWidth;
		} else if (info.getRatioX() < 0) {
			locx = 0;
		}

		if (info.getRatioY() > 1) {
			locy = ScreenSize.screenHeight;
		} else if (info.getRatioY() < 0) {
			locy = 0;
		}

		Log.e("TouchHandler3", "X:" + locx + ",Y:" + locy);

		if (operate == 0) {
			TouchPoint old;
			// A repeated press first lifts the pointer this key already holds.
			if ((old = this.findTouchPoint(code)) != null) {
				info.setPointerId(-1);
				int pointerId = old.getId();
				SupportMotionEvent event = StickEvent.translateTouch(
						touchPoints, MotionEvent.ACTION_UP, pointerId);
				releasePointer(pointerId);
				dispatchEvent(event);
			}

			int id;
			if ((id = this.allocatePointerId()) < 0) {
				Log.e("TouchHandler3", "GENERATE ID FAILED");
				// Still reports the event as handled when no pointer id is free.
				return true;
			}
			this.pointerIdByIndex[code] = id;

			TouchPoint touch = new TouchPoint();
			touch.setId(id);
			touch.setStartX(locx);
			touch.setStartY(locy);
			touch.setX(locx);
			touch.setY(locy);
			info.setPointerId(id);
			Log.e("TouchHandler3", "Touch Down(" + id + "): " + locx + ","
					+ locy);
			touchPoints.append(id, touch);
			SupportMotionEvent event = StickEvent.translateTouch(touchPoints,
					MotionEvent.ACTION_DOWN, id);
			dispatchEvent(event);
		} else if (operate == 1) {
			int id;
			if ((id = this.findPointerId(code)) >= 0) {
				TouchPoint point;
				if ((point = touchPoints.get(id)) != null) {
					SupportMotionEvent event = StickEvent.translateTouch(
							touchPoints, MotionEvent.ACTION_UP, id);
					dispatchEvent(event);
					Log.e("TouchHandler3", "Touch UP(" + id + "): " + locx + ","
							+ locy);
					info.setPointerId(-1);
					releasePointer(id);
				} else {
					Log.e("TouchHandler3", "Point IS INVALID");
				}
			} else {
				Log.e("TouchHandler3", "ID IS INVALID");
			}
		}

		return true;
	}

	public final void setEnable(boolean enable) {
		this.enabled = enable;
	}
}
