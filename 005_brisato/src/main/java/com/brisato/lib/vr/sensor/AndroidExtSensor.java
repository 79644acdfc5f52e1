/*
 * Feeds head tracking from an external six-degrees-of-freedom service, falling back on the phone's
 * own sensors. start registers with that service and then decides whether to open Android sensors
 * through a SensorDataManager; their events always go to the optional raw listener, but reach the
 * NVRSensorListener only while the external device is disconnected or in position mode. stop
 * pauses and drops the manager and stops the service, destroy releases the references, and head
 * positions from the service pass straight to the listener.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Log;

import com.brisato.interaction.NVRInteractionManager;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.tracker.SensorDataManager;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoService;

public final class AndroidExtSensor extends NVRSensor implements Brisato6DOFService.IBrisato6DOFListener {
    private boolean useQualcomm;
    private SensorDataManager sensorManager;

    public AndroidExtSensor(Context context, BrisatoVR.SensorType sensorType) {
        super(sensorType);
        Log.d("ccc", "ExtAndroid Sensor Init");
        // Fetched at construction so setBrisatoVRService and hasRotationMode can use it before
        // start; it may be null, and every use in this class checks for that.
        brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, context);
    }

    @Override
    public void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        super.setBrisatoVRService(brisatoVRService);
        if (brisato6DOFService != null) {
            brisato6DOFService.setBrisatoVRService(brisatoVRService);
        }
    }

    @Override
    public void start(Context context, int trackingType, NVRSensorListener nvrSensorListener) {
        Log.d("ccc", "AndroidExtSensor start sensor");
        // With the marker plugin declared, a service outside DFT mode and the interaction SDK on,
        // start returns here without registering anything, so the listener and trackingType keep
        // their earlier values.
        if (BrisatoVR.isPluginMarkerDeclared() && getBrisatoVRService() != null && !getBrisatoVRService().isDFTMode() && NVRInteractionManager.getInstance().isInteractionSDKEnabled()) {
            BrisatoVR.logError("---Not Need Start Sensor Marker---");
            return;
        }
        if (brisato6DOFService != null) {
            brisato6DOFService.registerBrisato6DOFListener(this);
            brisato6DOFService.start();
        }
        this.nvrSensorListener = nvrSensorListener;
        this.trackingType = trackingType;
        useQualcomm = "1".equals(BrisatoVR.getSystemProperty("nvr.tw.mode", "0"));

        if (getBrisatoVRService() != null && getBrisatoVRService().getEngineType() == 3 &&
                !getBrisatoVRService().getPlatform().isSupportUnityDTR()) {
            useQualcomm = false;
        }

        boolean cardboardMode = getBrisatoVRService() != null && getBrisatoVRService().isCardboardMode();
        if (useQualcomm && BrisatoVR.isPluginMarkerDeclared()) {
            useQualcomm = false;
            Log.w("ccc", "marker service use sensor in Qualcomm platform !!!");
        }

        // The native value 122 is checked last and overrides the earlier rules: 1 forces false, 2
        // forces true, anything else keeps the result so far; e.g. property "1" with value 1 ends
        // false, property "0" with value 2 ends true.
        if (getBrisatoVRService() != null) {
            int useSdk = getBrisatoVRService().getIntValue(122);
            if (useSdk == 1) {
                useQualcomm = false;
                BrisatoVR.logDebug("Change usingQualcommSDK to false by native switch !");
            } else if (useSdk == 2) {
                useQualcomm = true;
                BrisatoVR.logDebug("Change usingQualcommSDK to true by native switch !");
            }
        }
        Log.d("ccc", "Qual_" + useQualcomm + ",Card_" + cardboardMode);
        // Android sensors are opened only when neither the useQualcomm path nor cardboard mode
        // applies; an existing manager is reused, while stop nulls it so the next start builds a
        // new one.
        if (!useQualcomm && !cardboardMode) {
            if (sensorManager == null) {
                sensorManager = new SensorDataManager(context, trackingType);
            }
            if (brisato6DOFService != null) {
                // Stamping the current time makes the 300 s timeout below count from this start
                // rather than from an older event.
                brisato6DOFService.setLastSixDofEventTime(System.currentTimeMillis());
            }
            sensorManager.resume(new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    if (sensorEventListener != null) {
                        sensorEventListener.onSensorChanged(event);
                    }
                    // If a connected device sends no 6DOF event for over 300 000 ms, keys 41 and
                    // 56 are updated, device info is reset, and the stamp is moved 1800 s ahead,
                    // so the check cannot fire again until 2100 s after this point unless the
                    // stamp is updated.
                    if (brisato6DOFService != null && brisato6DOFService.isDeviceConnected() &&
                            System.currentTimeMillis() - brisato6DOFService.getLastSixDofEventTime() > 300 * 1000L) {
                        brisatoVRService.setIntKeyValue(41, 0);
                        brisato6DOFService.resetDeviceInfo();
                        brisatoVRService.setIntKeyValue(56, brisato6DOFService.getModeType());
                        brisato6DOFService.setLastSixDofEventTime(System.currentTimeMillis() + 1800 * 1000L);
                        Log.d("ccc", "Ext Device Sensor Data TimeOut , > 300s !!! So We use android sensor ......");
                    }
                    // Requires a non-null service, so after destroy Android events never reach
                    // nvrSensorListener.
                    if (AndroidExtSensor.this.nvrSensorListener != null && brisato6DOFService != null && (!brisato6DOFService.isDeviceConnected() || brisato6DOFService.isPositionMode())) {
                        AndroidExtSensor.this.nvrSensorListener.onSensorChanged(event);
                    }
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    if (sensorEventListener != null) {
                        sensorEventListener.onAccuracyChanged(sensor, accuracy);
                    }
                    if (AndroidExtSensor.this.nvrSensorListener != null && brisato6DOFService != null && (!brisato6DOFService.isDeviceConnected() || brisato6DOFService.isPositionMode())) {
                        AndroidExtSensor.this.nvrSensorListener.onAccuracyChanged(sensor, accuracy);
                    }
                }
            });
            // The three listeners are added only if autoRegisterAGMListener ran before this start;
            // stop clears the flag when a manager existed, so it must be set again before the next
            // start.
            if (agmAutoRegister) {
                sensorManager.registerListener(201);
                sensorManager.registerListener(200);
                sensorManager.registerListener(202);
            }
        }
        SensorState.update();
    }

    @Override
    public void stop() {
        if (sensorManager != null) {
            sensorManager.pause();
            sensorManager = null;
            agmAutoRegister = false;
        }
        if (brisato6DOFService != null) {
            brisato6DOFService.unregisterBrisato6DOFListener(this);
            brisato6DOFService.stop();
        }
        SensorState.update();
    }

    @Override
    public void reset() {
        if (brisato6DOFService != null) {
            brisato6DOFService.reset();
        }
    }

    @Override
    public void destroy() {
        // The manager is dropped here without being paused; pausing happens only in stop.
        brisatoVRService = null;
        if (brisato6DOFService != null) {
            brisato6DOFService.destroy();
            brisato6DOFService = null;
        }
        sensorManager = null;
        nvrSensorListener = null;
    }

    @Override
    public void onHeadPosition(float[] posArray) {
        if (nvrSensorListener != null) {
            nvrSensorListener.onHeadPosition(posArray);
        }
    }

    @Override
    public boolean hasRotationMode() {
        // Falls back to the base class, which returns false.
        if (brisato6DOFService != null) {
            return brisato6DOFService.hasRotationMode();
        }
        return super.hasRotationMode();
    }

    @Override
    public SensorDataManager getSensorDataManager() {
        // Null until start opens Android sensors, and again after stop or destroy.
        return sensorManager;
    }
}
