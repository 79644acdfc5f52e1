/*
 * Routes raw motion-sensor events from the Android SensorManager to one caller-supplied listener
 * on its own background thread. The constructor fixes a sensor mode. registerListeners swaps in a
 * listener, starts a fresh HandlerThread and registers the sensors that the mode selects at the
 * fastest delay. pause unregisters the listener and stops that thread. The listener, thread and
 * handler fields are the state the two methods share, so pause belongs between one registration
 * and the next and at teardown.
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

public final class SensorTracker{
    private SensorManager mSensorManager;
    private SensorEventListener listener;
    /**
     * Mode codes as tested in registerListeners: 102 picks the calibrated gyroscope, accelerometer
     * and magnetic field, 103 their uncalibrated variants, 101 the rotation vector only, and 104
     * the calibrated trio plus the rotation vector; any other value registers no sensor.
     */
    private int mode = 102;

    private HandlerThread sensorThread;
    private Handler sensorHandler;

    public SensorTracker(Context ctx,int SensorMode) {
        this.mode = SensorMode;
        mSensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    final public void registerListeners(SensorEventListener main) {
        // A null listener returns at once and leaves the current registration and thread as they
        // are.
        if (main==null) return;

        // The old listener is unregistered first so that two listeners never receive the same
        // sensors.
        if (this.listener != null) mSensorManager.unregisterListener(this.listener);
        this.listener = main;

        // A thread that is still running is asked to quit after its queued events drain; a new
        // thread is started below in every case.
        if (sensorThread!=null && sensorThread.isAlive()) {
            Log.w(NVRLog.LOG_TAG,"already has sensor");
            sensorThread.quitSafely();
        }

        Log.i(NVRLog.LOG_TAG,"sensor manager on resume: "+mode);
        sensorThread = new HandlerThread("thread-sensor-data");
        sensorThread.start();
        // Sensor callbacks are delivered on this handler's looper, so the listener runs on the
        // sensor thread and not on the caller's thread.
        sensorHandler = new Handler(sensorThread.getLooper());

        boolean gyroResult = false;
        if (listener != null) {
            if (mode == 102 || mode == 104){
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                // Only the magnetic-field registration result is kept, so the value logged at the
                // end says nothing about the gyroscope or accelerometer registrations.
                gyroResult = mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
            } else if (mode == 103 || mode == 104){
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
            }

            if (mode == 101 || mode == 104) {
                mSensorManager.registerListener(listener,
                        mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
                        SensorManager.SENSOR_DELAY_FASTEST,
                        sensorHandler);
            }
        }


        Log.i(NVRLog.LOG_TAG,"sensor manager registerListener: "+gyroResult);
    }

    final public void pause() {
        Log.i(NVRLog.LOG_TAG,"sensor manager on pause");
        if (listener !=null) {
            // Unregistering without a sensor argument removes the listener from every sensor it
            // was registered for.
            mSensorManager.unregisterListener(listener);
            this.listener =null;
        }

        if (sensorThread!=null) {
            // quitSafely lets events that are already queued finish before the looper stops; the
            // sensorThread field itself stays set.
            sensorThread.quitSafely();
            sensorHandler = null;
        }

        Log.i(NVRLog.LOG_TAG,"sensor manager on pause end");
    }
}
