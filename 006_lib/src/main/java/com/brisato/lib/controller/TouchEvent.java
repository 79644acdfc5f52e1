/*
 * Touch input event that carries one or more pointers as screen-relative coordinate ratios and
 * mirrors them into the inherited data Bundle, so the event can be sent and rebuilt. Each setter
 * updates both its field and the matching Bundle key, and the Bundle constructor reads those same
 * keys back. getMotionEvent returns an attached MotionEvent if there is one. Otherwise it
 * synthesizes one by scaling the ratios by maxScreenW and maxScreenH, and it picks a
 * single-pointer, pointer-coords or pointer-properties form by the value from
 * BTUtil.getAndroidVersion().
 */
package com.brisato.lib.controller;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import com.brisato.lib.BTUtil;

import java.util.Arrays;

public class TouchEvent extends BaseEvent {

	/**
	 * private int action : down/up/move/cancel/pontup/pointdown
	 */
	private int action;
	/**
	 * Id of the pointer the action applies to; getMotionEvent matches it against ids to find that
	 * pointer's index.
	 */
	private int actionId;
	private int pointLen;
	private int[] ids;
	/**
	 * Positions as fractions of maxScreenW and maxScreenH, one entry per id; for example, 0.5 with
	 * a width of 1920 becomes x = 960 px.
	 */
	private float[] locRatioX;
	private float[] locRatioY;
	private int maxScreenW;
	private int maxScreenH;
	/**
	 * These values match MotionEvent's ACTION_DOWN, UP, MOVE, CANCEL, POINTER_DOWN and POINTER_UP
	 * codes (0, 1, 2, 3, 5, 6).
	 */
	public static final int ACTION_DOWN = 0;
	public static final int ACTION_UP = 1;
	public static final int ACTION_MOVE = 2;
	public static final int ACTION_CANCEL = 3;

	public static final int ACTION_POINT_DOWN = 5;
	public static final int ACTION_POINT_UP = 6;
	
	/**
	 * Optional copy of the original platform event; when it is set, getMotionEvent returns it
	 * instead of synthesizing one.
	 */
	private MotionEvent motionEvent;
	
	public TouchEvent(){
		super();
	}
	
	/**
	 * ids must be non-null because its length sets pointLen, and each ratio array needs at least
	 * ids.length entries for getMotionEvent to index; the event time is stamped with the current
	 * uptime.
	 */
	public TouchEvent(int pid, int action, int actionId, int[] ids,
			float[] locRatioX, float[] locRatioY, int maxScreenW, int maxScreenH){
		super(pid);
		setAction(action);
		setActionId(actionId);
		setEventTime(SystemClock.uptimeMillis());
		setIds(ids);
		setLocRatioX(locRatioX);
		setLocRatioY(locRatioY);
		setMaxScreenH(maxScreenH);
		setMaxScreenW(maxScreenW);
		setPointLen(ids.length);
		setPlayerOrder(pid);
	}
	
	/**
	 * Rebuilds the event from the keys the setters write; the "event" key is present only if
	 * setTouchEvent was called, otherwise motionEvent stays null.
	 */
	public TouchEvent(Bundle data){
		super(data);
		this.action = data.getInt("action");
		this.actionId = data.getInt("actionId");
		this.pointLen = data.getInt("pointLen");
		this.ids = data.getIntArray("ids");
		this.locRatioX = data.getFloatArray("locX");
		this.locRatioY = data.getFloatArray("locY");
		this.maxScreenH = data.getInt("maxH");
		this.maxScreenW = data.getInt("maxW");
		this.motionEvent = (MotionEvent) data.getParcelable("event");
	}

	/**
	 * 设置原始手势
	 * @param e 手势
	 */
	public void setTouchEvent(MotionEvent e) {
		if (e == null)
			return;
		// obtain makes an independent copy, so the caller may recycle its own event.
		motionEvent = MotionEvent.obtain(e);
		data.putParcelable("event", motionEvent);
	}
	
	/**
	 * 获取原始手势,没有时根据比例坐标构造
	 * @return motionEvent 手势
	 */
	public MotionEvent  getMotionEvent() {
		if(motionEvent == null){
			long time = SystemClock.uptimeMillis();
			// With no ratios there is nothing to place, so no event is built.
			if (locRatioX.length == 0) {
				return null;
			} else if(BTUtil.getAndroidVersion() <9){ 
				// Single-pointer form: only the first coordinate pair is used, scaled to pixels.
				return MotionEvent.obtain(time, time, action, locRatioX[0]
						* maxScreenW, locRatioY[0] * maxScreenH, 0.6f, 0.3f, 0x8000, 0, 0,
						deviceId, 0);
			} else if (BTUtil.getAndroidVersion() < 14) {
				MotionEvent.PointerCoords coords[] = new MotionEvent.PointerCoords[ids.length];
				int id[] = Arrays.copyOf(ids, ids.length);

				// activeId ends as the index in ids of the last entry equal to actionId, or 0 if
				// no entry matches.
				int activeId = 0;
				for (int i = 0; i < id.length; i++) {
					if (id[i] == actionId) {
						activeId = i;
					}
					coords[i] = new MotionEvent.PointerCoords();
					coords[i].x = locRatioX[i] * maxScreenW;
					coords[i].y = locRatioY[i] * maxScreenH;
					coords[i].pressure = 0.68f;
					coords[i].size = 0.6f;
					// Below 12 the axes are set by the raw indices 0 and 1 instead of the AXIS_X
					// and AXIS_Y constants.
					if(BTUtil.getAndroidVersion() < 12){
						coords[i].setAxisValue(0, 
								locRatioX[i] * maxScreenW);
					}else{
						coords[i].setAxisValue(
								MotionEvent.AXIS_X,
								locRatioX[i] * maxScreenW);
					}
					if(BTUtil.getAndroidVersion() < 12){
						coords[i].setAxisValue(1,
								locRatioY[i] * maxScreenH);
					}else{
						coords[i].setAxisValue(MotionEvent.AXIS_Y,
							locRatioY[i] * maxScreenH);
					}
				}
				// Example: with ids {0, 3} and actionId 3, activeId is 1, so the code becomes
				// ACTION_POINTER_UP (6) | 1 << 8 = 0x106; the remapped code is stored in the
				// action field itself, so getAction returns it afterwards.
				if (action == ACTION_UP && actionId > 0) {
					action = MotionEvent.ACTION_POINTER_UP
							| (activeId) << MotionEvent.ACTION_POINTER_ID_SHIFT;
				}
				// A down turns into a pointer-down when actionId > 0, as an up turns into a
				// pointer-up when actionId > 0.
				if (action == ACTION_DOWN && actionId > 0) {
					action = MotionEvent.ACTION_POINTER_DOWN | (activeId)
							<< MotionEvent.ACTION_POINTER_ID_SHIFT;
				}

				// Uses the variant of obtain that takes a pointer-id array, tagged with a
				// touchscreen source.
				return MotionEvent.obtain(time, time, action, id.length,
						id, coords, 0x00008000, 0, 0, deviceId, 0,
						InputDevice.SOURCE_TOUCHSCREEN, 0);
			} else if (BTUtil.getAndroidVersion() >= 14) {
				// Each pointer gets properties carrying its real id and a finger tool type, next
				// to its coordinates.
				MotionEvent.PointerProperties properties[] = new MotionEvent.PointerProperties[ids.length];
				MotionEvent.PointerCoords coords[] = new MotionEvent.PointerCoords[ids.length];
				int activeId = 0;
				for (int i = 0; i < properties.length; i++) {
					properties[i] = new MotionEvent.PointerProperties();
					properties[i].clear();
					properties[i].id = ids[i];
					if (actionId == ids[i]) {
						activeId = i;
					}
					properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
					coords[i] = new MotionEvent.PointerCoords();
					coords[i].x = locRatioX[i] * maxScreenW;
					coords[i].y = locRatioY[i] * maxScreenH;
					coords[i].pressure = 0.68f;
					coords[i].size = 0.6f;
					if(BTUtil.getAndroidVersion() < 12){
						coords[i].setAxisValue(0, 
								locRatioX[i] * maxScreenW);
					}else{
						coords[i].setAxisValue(
								MotionEvent.AXIS_X,
								locRatioX[i] * maxScreenW);
					}
					if(BTUtil.getAndroidVersion() < 12){
						coords[i].setAxisValue(MotionEvent.AXIS_Y,
								locRatioY[i] * maxScreenH);
					}else{
						coords[i].setAxisValue(MotionEvent.AXIS_Y,
							locRatioY[i] * maxScreenH);
					}
				}

				// Same up and down remapping as in the branch above, using the index found in this
				// loop.
				if (action == MotionEvent.ACTION_UP && actionId > 0) {
					action = MotionEvent.ACTION_POINTER_UP
							| (activeId) << MotionEvent.ACTION_POINTER_ID_SHIFT;
				}
				if (action == ACTION_DOWN && actionId > 0) {
					action = MotionEvent.ACTION_POINTER_DOWN | (activeId)
							<< MotionEvent.ACTION_POINTER_ID_SHIFT;
				}

				return MotionEvent.obtain(time, time, action,
						properties.length, properties, coords, 0x00008000, 0,
						0f, 0f, deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
			}
		}else{
			// An attached event is returned as is, so callers share that instance.
			return motionEvent;
		}
		return null;
	}
	
	public int getActionId(){
		return actionId;
	}
	
	public void setActionId(int actionId) {
		this.actionId = actionId;
		data.putInt("actionId", actionId);
	}

	public int getPointLen() {
		return pointLen;
	}

	public void setPointLen(int pointLen) {
		this.pointLen = pointLen;
		data.putInt("pointLen", pointLen);
	}

	public int[] getIds() {
		return ids;
	}

	public void setIds(int[] ids) {
		// A null array is ignored; otherwise a copy is stored and the pointLen key is updated to
		// match.
		if(ids == null)return;
		this.ids = Arrays.copyOf(ids, ids.length);
		data.putIntArray("ids", this.ids);
		data.putInt("pointLen", this.ids.length);
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
		data.putInt("action", action);
	}

	public float[] getLocRatioX() {
		return locRatioX;
	}

	public void setLocRatioX(float[] locRatioX) {
		// Copies the array, so later changes to the caller's array do not affect this event; a
		// null array throws.
		this.locRatioX = Arrays.copyOf(locRatioX, locRatioX.length);
		data.putFloatArray("locX", this.locRatioX);
	}

	public float[] getLocRatioY() {
		return locRatioY;
	}

	public void setLocRatioY(float[] locRatioY) {
		this.locRatioY = Arrays.copyOf(locRatioY, locRatioY.length);
		data.putFloatArray("locY", this.locRatioY);
	}

	public int getMaxScreenW() {
		return maxScreenW;
	}

	public void setMaxScreenW(int maxScreenW) {
		this.maxScreenW = maxScreenW;
		data.putInt("maxW", maxScreenW);
	}

	public int getMaxScreenH() {
		return maxScreenH;
	}

	public void setMaxScreenH(int maxScreenH) {
		this.maxScreenH = maxScreenH;
		data.putInt("maxH", maxScreenH);
	}

	@Override
	public String toString() {
		return "TouchEvent [action=" + action
				+ ", actionId=" + actionId + ", pointLen=" + pointLen
				+ ", ids=" + Arrays.toString(ids) + ", locRatioX="
				+ Arrays.toString(locRatioX) + ", locRatioY="
				+ Arrays.toString(locRatioY) + ", maxScreenW=" + maxScreenW
				+ ", maxScreenH=" + maxScreenH + "]";
	}

	/**
	 * Touch events supply no Unity message text.
	 */
	@Override
	public String getUnityMessage() {
		return "";
	}

}
