/*
 * Registers one SensorEventListener with the platform SensorManager for a chosen set of motion
 * sensors and delivers their events on a dedicated HandlerThread. resume must come first, since it
 * installs the listener and starts the thread. registerListener can then add one more single
 * sensor for that listener, and pause unregisters everything and stops the thread. The sensorType
 * code picks the sensors: 102 and 104 use calibrated gyroscope, accelerometer and magnetic field;
 * 103 uses uncalibrated gyroscope and magnetic field with the accelerometer; 101 and 104 add the
 * rotation vector; and 200, 201 and 202 take one sensor each.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.BrisatoVR;

public class SensorDataManager {

	private SensorManager mSensorManager;
	private SensorEventListener sensorListener;
	/**
	 * The constructor argument always replaces this default.
	 */
	private int sensorType = 102;

	public SensorDataManager(Context context, int sensorType) {
		this.sensorType = sensorType;
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	public SensorManager getSensorManager() {
		return mSensorManager;
	}

	private HandlerThread mWorkThread;
	/**
	 * Both are created anew by each resume and cleared by pause. Every registration passes this
	 * handler, so callbacks run on the sensor thread rather than the caller's thread.
	 */
	private Handler mWorkHandler;

	public void resume(SensorEventListener listener) {
		resume(listener, 0);
	}

	/**
	 * A null listener returns before anything changes. Otherwise the previous listener is
	 * unregistered and a live previous thread is asked to quit before a new one starts, so
	 * repeated calls do not stack registrations. The tag only appears in the log.
	 */
	public void resume(SensorEventListener listener, int tag) {
		if (listener == null) {
			return;
		}
		if (sensorListener != null) {
			mSensorManager.unregisterListener(sensorListener);
		}
		sensorListener = listener;

		if (mWorkThread != null && mWorkThread.isAlive()) {
			Log.w(NVRLog.LOG_TAG, "already has sensor");
			mWorkThread.quitSafely();
		}

		Log.i(NVRLog.LOG_TAG, "sensor manager on resume" + ": " + sensorType + "," + tag);

		mWorkThread = new HandlerThread("thread-sensor-data");
		mWorkThread.start();
		mWorkHandler = new Handler(mWorkThread.getLooper());

		StringBuffer buf = new StringBuffer();
		// res ends up holding only the last registration's result; each earlier result is kept in
		// buf.
		boolean res = false;
		buf.append("sensor manager registerListener ");
		if (sensorListener != null) {
			// 102 / 104: calibrated gyroscope, accelerometer and magnetic field
			if (sensorType == 102 || sensorType == 104) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_GYROSCOPE : " + res);
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" ,TYPE_ACCELEROMETER : " + res);
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" ,TYPE_MAGNETIC_FIELD : " + res);
			} else if (sensorType == 103 || sensorType == 104) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_GYROSCOPE_UNCALIBRATED : " + res);
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" ,TYPE_ACCELEROMETER : " + res);
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" ,TYPE_MAGNETIC_FIELD_UNCALIBRATED : " + res);
			}

			// This is not an else branch, so 104 adds the rotation vector on top of the first
			// group.
			if (sensorType == 101 || sensorType == 104) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_ROTATION_VECTOR : " + res);
			}

			// 200 / 201 / 202: a single sensor each
			if (sensorType == 200) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_GYROSCOPE_0 : " + res);
			} else if (sensorType == 201) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_ACCELEROMETER_1 : " + res);
			} else if (sensorType == 202) {
				res = mSensorManager.registerListener(sensorListener,
						mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
				buf.append(" TYPE_MAGNETIC_FIELD_2 : " + res);
			}
		}

		buf.append(", RES " + res);
		Log.i("ccc", buf.toString());
	}

	public void registerListener(int sType) {
		 registerListener(sType, 0);
	}

	/**
	 * Does nothing if sType equals the type chosen at construction, which resume already
	 * registered, or if no listener is set yet. Types other than 200, 201 and 202 register
	 * nothing.
	 */
	public void registerListener(int sType, int delayMs) {
		if (sensorType == sType || sensorListener == null || mSensorManager == null) {
			Log.d("ccc", "sensor manager registerListener failed, sType=" + sType + ", mType=" + sensorType);
			return;
		}

		boolean res = false;
		if (sType == 200) {
			res = mSensorManager.registerListener(sensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
					SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
			Log.i(NVRLog.LOG_TAG, "d_0_sensor manager registerListener TYPE_GYROSCOPE : " + res + "," + delayMs);
		} else if (sType == 201) {
			res = mSensorManager.registerListener(sensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
			Log.i(NVRLog.LOG_TAG, "d_1_sensor manager registerListener TYPE_ACCELEROMETER : " + res + "," + delayMs);
		} else if (sType == 202) {
			res = mSensorManager.registerListener(sensorListener,
					mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_FASTEST, mWorkHandler);
			Log.i(NVRLog.LOG_TAG, "d_2_sensor manager registerListener TYPE_MAGNETIC_FIELD : " + res + "," + delayMs);
		}
	}

	/**
	 * Unregisters the listener first, then quits the thread and blocks in join until it ends, so
	 * no callback is still running once pause returns normally. If join is interrupted, the thread
	 * and handler fields stay set. The elapsed time is logged, with a warning above 200 ms.
	 */
	public void pause() {
		Log.i(NVRLog.LOG_TAG, "sensor manager on pause begin." + Thread.currentThread().getName());
		long startTime, endTime, consume;
		startTime = System.currentTimeMillis();
		if (sensorListener != null) {
			mSensorManager.unregisterListener(sensorListener);
			sensorListener = null;
		}
		if (mWorkThread != null) {
            mWorkThread.quitSafely();
			try {
				mWorkThread.join();
				mWorkThread = null;
				mWorkHandler = null;
			} catch (InterruptedException e) {
				BrisatoVR.logError("HandlerThread quit !!! " + e.getLocalizedMessage());
			}
		}
		endTime = System.currentTimeMillis();
		consume = endTime - startTime;
		Log.i(NVRLog.LOG_TAG, "sensor manager on pause end, cousume time is " + consume + " ms!");
		if (consume > 200) {
			Log.w(NVRLog.LOG_TAG, "[Warning] >>>>>> Why Sensor Pause ConsumeTime > 200ms , Please Check It !!!");
        }
	}
}
