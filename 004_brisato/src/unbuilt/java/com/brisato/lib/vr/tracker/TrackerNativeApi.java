/*
 * Tracker that passes lock, unlock and reset on to one EngineTracker kept in a static field, which
 * setNVRNativeApi sets and every instance shares. Until that field is set those three calls do
 * nothing. getCurrentRotationMatrix returns a new all-zero array on each call, and getHeadInfo
 * returns the inherited HeadInfo object.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;

import com.brisato.lib.vr.Platform;
import com.brisato.lib.vr.engine.EngineTracker;

public class TrackerNativeApi extends TrackerBase {

	/**
	 * Static, so setting it once affects every instance, including ones constructed earlier.
	 */
	private static EngineTracker engineTracker;

	public TrackerNativeApi(Context ctx, int SensorMode, Platform platform) {
		super(ctx);
		ctx.getApplicationContext();
	}

	public static void setNVRNativeApi(final EngineTracker NVRNativeApi) {
		engineTracker = NVRNativeApi;
	}

	@Override
	public float[] getCurrentRotationMatrix(final long currentTimestamp) {
		// A new array is allocated on every call and left all zero, not set to identity.
		float[] val = new float[16];
		return val;
	}

	@Override
	public void lockTracker() {
		if (engineTracker != null) {
			engineTracker.lockTracker();
		}
	}

	@Override
	public void unlockTracker() {
		if (engineTracker != null) {
			engineTracker.unlockTracker();
		}

	}

	@Override
	public void stopTracker() {
		super.stopTracker();
	}

	@Override
	public void startTracker() {
		super.startTracker();
	}

	@Override
	public void reset() {

		if (engineTracker != null) engineTracker.resetTracker();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	@Override
	public HeadInfo getHeadInfo() {
		return getHeadInfo(0L);
	}

	@Override
	public HeadInfo getHeadInfo(long currentTimestamp) {
		// The base constructor already creates headInfo, so this branch runs only if the field was
		// set to null after construction.
		if (headInfo == null) {
			headInfo = new HeadInfo();
		}
		return headInfo;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
