/*
 * Holds one hand as five Finger entries and two wrist vectors, and moves it between Bundle form
 * and JSON form. getSendBundle writes the keys "wrist_thumb", "wrist_pinky" and "finger0" to
 * "finger4", and the Bundle constructor reads those same keys, so the two must change together.
 * getJSONObject uses different keys: "thumb", "pinky" and "fingers".
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * skeleton event for one hand
 */
public class SkeletonHand extends BaseEvent {

	private Finger fingers[] = new Finger[5];
	private Vector3 wristPinky;
	private Vector3 wristThumb;

	public SkeletonHand(Bundle input){
		// A null bundle leaves both wrists null and all five finger slots empty.
		if (input == null) {
			return;
		}
		wristThumb = new Vector3(input.getBundle("wrist_thumb"));
		wristPinky = new Vector3(input.getBundle("wrist_pinky"));
		for (int i = 0; i < 5; ++i) {
			fingers[i] = new Finger(input.getBundle("finger" + i));
		}
	}

	@Override
	public Bundle getSendBundle() {
		Bundle bundle = new Bundle();
		bundle.putBundle("wrist_thumb", wristThumb.getBundle());
		bundle.putBundle("wrist_pinky", wristPinky.getBundle());
		// Always walks exactly five slots whatever the array length, calling getBundle on both
		// wrists and each slot. All of them must therefore be non-null, and the array must be at
		// least five long.
		for (int i = 0; i < 5; ++i) {
			bundle.putBundle("finger" + i, fingers[i].getBundle());
		}
		return bundle;
	}

	/**
	 * 
	 * @param fingers
	 *            finger[5] fingers of this hand
	 * @param wrist_thumb
	 *            Vector3 wrist to thumb
	 * @param wrist_pinky
	 *            Vector3 wrist to pinky
	 */
	public SkeletonHand(final Finger fingers[], final Vector3 wrist_thumb,
			final Vector3 wrist_pinky) {
		super();
		setFingers(fingers);
		setWristThumb(wrist_thumb);
		setWristPinky(wrist_pinky);
	}

	public SkeletonHand(SkeletonHand event) {
		// Shares the source's finger array and vector objects rather than copying them.
		this(event.fingers, event.wristThumb, event.wristPinky);
	}

	public Vector3 getWristPinky() {
		return wristPinky;
	}

	public void setWristPinky(Vector3 wrist_pinky) {
		this.wristPinky = wrist_pinky;
	}

	public Vector3 getWristThumb() {
		return wristThumb;
	}

	public void setWristThumb(Vector3 wrist_thumb) {
		this.wristThumb = wrist_thumb;
	}

	public Finger[] getFingers() {
		return fingers;
	}

	public void setFingers(Finger fingers[]) {
		this.fingers = fingers;
	}

	@Override
	public String getUnityMessage() {
		return null;
	}

	@Override
	public String toString() {
		return "SkeletonHand{" + "fingers=" + Arrays.toString(fingers)
				+ ", wrist_thumb=" + wristThumb + ", wrist_pinky="
				+ wristPinky + '}';
	}

	public JSONObject getJSONObject() {
		JSONObject object = new JSONObject();
		try {
			if (wristThumb != null) {
				object.put("thumb", wristThumb.getJSONArray());
			}
			if (wristPinky != null) {
				object.put("pinky", wristPinky.getJSONArray());
			}
			JSONArray fingerObj = new JSONArray();
			// Null fingers are skipped but each finger keeps its index, so JSONArray.put(index,
			// ...) pads earlier gaps with null. For example, only slot 2 set gives [null, null,
			// {...}].
			for (int i = 0; i < fingers.length; ++i) {
				if (fingers[i] != null) {
					fingerObj.put(i, fingers[i].getJSONObject());
				}
			}
			object.put("fingers", fingerObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

}
