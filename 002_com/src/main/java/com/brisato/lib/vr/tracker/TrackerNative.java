/*
 * Head tracker backed by a native library loaded with System.loadLibrary, with an optional
 * SensorDataManager feeding Android sensor events into it. Sensor events arrive in
 * onSensorChanged, go to the native service by its handle, and are then re-posted to registered
 * SensorEventListeners on mHandler. Pose queries read a rotation matrix back from the native side
 * into the shared headInfo. The nativeService handle stays 0 until a library load and service
 * creation succeed, in the platform constructor or in initAPI. While the handle is 0, pose, event
 * and lifecycle methods return early or skip native work. The lock, pause and start calls from the
 * base class are extended here to stop and restart the sensors.
 */
package com.brisato.lib.vr.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.Platform;

import java.util.ArrayList;

public class TrackerNative extends BaseTracker implements SensorEventListener {
    /**
     * System Tracker
     */
    public static final int SYSTEM = 0;

    public static final int NINEAXIS = 1;

    public static final int ALG_MODE_6 = 6;
    public static final int ALG_MODE_9 = 9;

    private SensorDataManager sensorDataManager;

    /**
     * Created only by the SYSTEM-type constructor. While it is null the listener notifications
     * return without posting, so registered listeners receive nothing.
     */
    private Handler mHandler;
    /**
     * Handle to the native service; 0 means no service, and the methods below use it as the signal
     * to skip native work.
     */
    private long nativeService = 0;
    private int type = 0;

    /**
     * Guarded by synchronizing on the list itself during register, unregister and dispatch.
     */
    private ArrayList<SensorEventListener> sensorEventListeners = new ArrayList<>();

    /**
     * With type SYSTEM this creates a sensor manager with id 102 and a Handler on the current
     * thread, but no native service, so initAPI must run before events reach the native side.
     * Other types create neither.
     */
    public TrackerNative(Context context, int type) {
        super(context);
        this.type = type;
        if (type == SYSTEM) {
            sensorDataManager = new SensorDataManager(context, 102);
            mHandler = new Handler();
        }
    }

    /**
     * If the library fails to load, the constructor returns with nativeService still 0, keeping
     * the sensor manager but disabling the guarded native paths. On success the service is created
     * from headTrackingId, 0 and the platform code, and native logging is switched on.
     */
    public TrackerNative(Context context, int headTrackingId, Platform platform) {
        super(context);
        sensorDataManager = new SensorDataManager(context, headTrackingId);
        try {
            System.loadLibrary("nvr_tracker");
        } catch (Throwable e) {
            e.printStackTrace();
            Log.e("Tracker", "can not find lib: nvr_tracker");
            return;
        }

        nativeService = getNativeService(new int[]{headTrackingId, 0, platform.getPlatform()});
        int version = getVersion(nativeService);
        Log.i(NVRLog.LOG_TAG, ">>>> Load Brisato Tracker Lib >> Version: " + version);

        setLog(true);
    }

    /**
     * Any existing service is destroyed before a new one replaces the handle, so repeated calls
     * keep a single live service. The new service uses id 102 and the 6-axis algorithm mode.
     * Returns false only when the library cannot be loaded.
     */
    public boolean initAPI() {
        try {
            System.loadLibrary("nvr_tracker");
            Log.e("nvr-tracker", "load lib nvr tracker success");
        } catch (Throwable e) {
            Log.e("nvr-tracker", "can not link nvr tracker");
            return false;
        }

        if (nativeService != 0) {
            destoryService(nativeService);
        }
        nativeService = getNativeService(new int[]{102, 0, 0});
        int version = getVersion(nativeService);
        Log.i(NVRLog.LOG_TAG, ">>>> Load Brisato Tracker Lib >> Version: " + version +
                ",nativeService: "+nativeService
        );
        setAlgMode(nativeService,ALG_MODE_6);
        return true;
    }

    @Override
    public HeadInfo getHeadInfo() {
        return getHeadInfo(0);
    }

    @Override
    public HeadInfo getHeadInfo(long timestamp) {
        // Recreated if null so callers always get an object back.
        if (headInfo == null) {
            headInfo = new HeadInfo();
        }

        // While locked, or without a service, the last pose is returned as it was, which holds the
        // view still during a lock.
        if (nativeService == 0 || locked) {
            return headInfo;
        }

        float[] currentRotation = getCurrentRotationMatrix(timestamp);
        headInfo.updateHeadView(currentRotation);
        return headInfo;
    }

    @Override
    public void reset() {
        if (nativeService != 0) {
            resetNative(nativeService);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sensor manager is paused first, then the native service.
        if (sensorDataManager != null) {
            sensorDataManager.pause();
        }
        if (nativeService != 0) {
            onPause(nativeService);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (sensorDataManager != null) {
            // Passing this registers the tracker as the sensor listener, so events reach
            // onSensorChanged.
            sensorDataManager.resume(this);
        }
        if (nativeService != 0) {
            onResume(nativeService);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Events are dropped when there is no service; otherwise the native side gets them first,
        // with the accuracy passed in the parameter named finger.
        if (nativeService != 0) {
            onRevEvent(nativeService, event.sensor.getType(), event.timestamp, event.accuracy,
                    event.values);
            notitySensorChanged(event);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        notityAccuracyChanged(sensor, accuracy);
    }

    /**
     * Type 1 shifts by +0.0305 along x and type 2 by -0.0305; any other value keeps the identity.
     * The result is headView times shift, so the shift applies before the head rotation. For
     * example, type 1 with an identity head view gives a translation column of (0.0305, 0, 0).
     */
    public float[] getEyeView(int type) {
        float eyeViewMatrix[] = new float[16];
        Matrix.setIdentityM(eyeViewMatrix, 0);
        if (type == 1) {
            Matrix.translateM(eyeViewMatrix, 0, 0.0305f, 0, 0);
        } else if (type == 2) {
            Matrix.translateM(eyeViewMatrix, 0, -0.0305f, 0, 0);
        }
        // A null headInfo is filled through getHeadInfo with a fixed timestamp before its head
        // view is read.
        if (headInfo == null) {
            getHeadInfo(40000000);
        }
        Matrix.multiplyMM(eyeViewMatrix, 0, headInfo.getHeadViewInternal(), 0,
                eyeViewMatrix, 0);
        return eyeViewMatrix;
    }

    private void notitySensorChanged(final SensorEvent event) {
        // Listeners run later on mHandler's thread while the list lock is held, so register or
        // unregister calls wait while a dispatch is running.
        if (sensorEventListeners.size() == 0) {
            return;
        }
        if (mHandler == null) {
            return;
        }

        // The platform refills one SensorEvent for later samples, so the posted listeners get a
        // copy where one can be made (Android 14 and later).
        final SensorEvent sample = Build.VERSION.SDK_INT >= 34 ? new SensorEvent(event.sensor,
                event.accuracy, event.timestamp, event.values.clone()) : event;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onSensorChanged(sample);
                    }
                }
            }
        });
    }

    /**
     * Unlike sensor events, accuracy changes are not gated on the native service, but they still
     * need mHandler and at least one listener.
     */
    private void notityAccuracyChanged(final Sensor sensor, final int accuracy) {
        if (sensorEventListeners.size() == 0) {
            return;
        }

        if (mHandler == null) {
            return;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (sensorEventListeners) {
                    for (SensorEventListener listener : sensorEventListeners) {
                        listener.onAccuracyChanged(sensor, accuracy);
                    }
                }
            }
        });
    }

    /**
     * Removing a listener that is not registered does nothing.
     */
    public void unRegisterSensorEventListener(SensorEventListener listener) {
        synchronized (sensorEventListeners) {
            if (sensorEventListeners.contains(listener)) {
                sensorEventListeners.remove(listener);
            }
        }
    }

    /**
     * The same listener is never added twice, so it gets one callback per event.
     */
    public void registerSensorEventListener(SensorEventListener listener) {
        synchronized (sensorEventListeners) {
            if (sensorEventListeners.contains(listener)) {
                return;
            }

            sensorEventListeners.add(listener);
        }
    }

    private native long getNativeService(int[] headTrackingId);
    private native void destoryService(long nativeservice);
    private native int getVersion(long nativeservice);
    private native void onPause(long nativeservice);
    private native void onResume(long nativeservice);
    private native void resetNative(long nativeservice);
    private native void onRevEvent(long nativeservice, int type, long time, int finger,
                                   float[] values);

    /**
     * Two overloads exist: one returns a new matrix, the other fills headview and returns a
     * boolean. getCurrentRotationMatrix uses the returning one.
     */
    private native float[] getHeadInfoNative(long nativeservice, long timestamp);

    private native boolean getHeadInfoNative(long nativeservice, long timestamp,
                                             float[] headview);

    private native void startSensorNative(long nativeservice);

    private native void stopSensorNative(long nativeservice);

    /**
     * Takes 0 or 1; the public boolean overload below maps to it.
     */
    private native void setLog(int enabled);

    private native void setAlgMode(long nativeservice, int mode);

    private native float[] getQuat(long nativeservice, long timestamp);

    public void setLog(boolean enabled) {
        setLog(enabled ? 1 : 0);
    }

    /**
     * Feeds three external readings in the order accelerometer, gyroscope, magnetic field, all
     * with one System.nanoTime timestamp and accuracy 0. The readings are ignored when there is no
     * service.
     */
    public void reportData(float[] accData, float[] gData, float[] compassData) {
        if (nativeService == 0) {
            return;
        }
        long currentTime = System.nanoTime();
        onRevEvent(nativeService, Sensor.TYPE_ACCELEROMETER, currentTime, 0, accData);
        onRevEvent(nativeService, Sensor.TYPE_GYROSCOPE, currentTime, 0, gData);
        onRevEvent(nativeService, Sensor.TYPE_MAGNETIC_FIELD, currentTime, 0, compassData);
    }

    /**
     * Returns null when there is no service; otherwise returns the native quaternion for the fixed
     * timestamp argument 20000000.
     */
    public float[] getQuatNative() {
        if (nativeService == 0) {
            return null;
        }
        return getQuat(nativeService, 20000000);
    }

    /**
     * Extends the base pause flag by pausing the sensor manager and stopping the native sensors;
     * the base lock timer ends up here.
     */
    @Override
    public void stopTracker() {
        super.stopTracker();
        if (sensorDataManager != null) {
            sensorDataManager.pause();
        }

        if (nativeService != 0) {
            stopSensorNative(nativeService);
        }
    }

    /**
     * Mirror of stopTracker; resuming the manager with this re-registers the tracker as the sensor
     * listener.
     */
    @Override
    public void startTracker() {
        super.startTracker();
        if (sensorDataManager != null) {
            sensorDataManager.resume(this);
        }

        if (nativeService != 0) {
            startSensorNative(nativeService);
        }
    }

    /**
     * With no service this is an all-zero array, not an identity matrix, and handleMotionChanged
     * in the base class can receive it.
     */
    @Override
    public float[] getCurrentRotationMatrix(long timestamp) {
        if (nativeService == 0) {
            return new float[16];
        }

        return getHeadInfoNative(nativeService, timestamp);
    }
}
