/*
 * Base for head-tracking sensor sources: it holds the VR service, the two listeners, an optional
 * 6DOF service and the tracking type. Subclasses implement start, stop and reset, and may override
 * destroy, hasRotationMode and getSensorDataManager, whose defaults do nothing, return false and
 * return null.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.hardware.SensorEventListener;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.tracker.SensorDataManager;
import com.brisato.service.Brisato6DOFService;

public abstract class NVRSensor {
    protected BrisatoVRService brisatoVRService;
    protected NVRSensorListener nvrSensorListener;
    protected Brisato6DOFService brisato6DOFService;

    private BrisatoVR.SensorType sensorDataSource;

    /**
     * -1 marks an unstarted sensor; AndroidExtSensor stores the real type in start.
     */
    protected int trackingType = -1;
    /**
     * Optional listener for raw Android sensor events, set by setSensorEventListener.
     */
    protected SensorEventListener sensorEventListener;
    /**
     * Set by autoRegisterAGMListener; subclasses read it when starting.
     */
    protected boolean agmAutoRegister;

    public NVRSensor(BrisatoVR.SensorType sensorDataSource) {
        this.sensorDataSource = sensorDataSource;
    }

    public abstract void start(Context context, int trackingType, NVRSensorListener nvrSensorListener);

    public abstract void stop();

    public abstract void reset();

    /**
     * Nothing in this class sets trackingType back to -1.
     */
    public boolean isStarted() {
        return trackingType != -1;
    }

    public void destroy() {

    }

    public BrisatoVR.SensorType getSensorDataSource() {
        return sensorDataSource;
    }

    public BrisatoVRService getBrisatoVRService() {
        return brisatoVRService;
    }

    public void setBrisatoVRService(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }

    public void setSensorEventListener(SensorEventListener sensorEventListener) {
        this.sensorEventListener = sensorEventListener;
    }

    public NVRSensorListener getNVRSensorListener() {
        return nvrSensorListener;
    }

    public boolean hasRotationMode() {
        return false;
    }

    public Brisato6DOFService getBrisato6DOFService() {
        return brisato6DOFService;
    }

    public int getTrackingType() {
        return trackingType;
    }

    public SensorDataManager getSensorDataManager() {
        return null;
    }

    public void autoRegisterAGMListener() {
        agmAutoRegister = true;
    }
}
