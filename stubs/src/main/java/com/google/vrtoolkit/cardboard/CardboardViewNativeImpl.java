// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.CardboardViewNativeImpl:
// drives a CardboardView.StereoRenderer from the renderer it hands to the GLSurfaceView, with head
// tracking from the game rotation vector sensor (landscape, top of the phone to the left). It draws
// no lens distortion or overlays of its own; those switches are only kept.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CardboardViewNativeImpl implements CardboardViewApi {

    /** Maps OpenGL world axes (y up, -z forward) to the sensor's east-north-up world. */
    private static final float[] GL_TO_WORLD = {1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1};

    private final SensorManager sensorManager;
    private CardboardView.StereoRenderer stereoRenderer;
    private CardboardDeviceParams deviceParams = new CardboardDeviceParams();
    private boolean vrMode = true;
    private boolean distortionCorrection = true;
    private boolean alignmentMarker = true;
    private boolean settingsButton = true;
    private boolean restoreGLState;
    private boolean electronicDisplayStabilization;
    private boolean gyroBiasEstimation = true;
    private boolean lowLatencyMode;
    private boolean neckModel = true;
    private boolean chromaticAberrationCorrection;

    private final HeadTransform headTransform = new HeadTransform();
    private final Eye monoEye = new Eye(0);
    private final Eye leftEye = new Eye(1);
    private final Eye rightEye = new Eye(2);
    private final Viewport viewport = new Viewport();
    /** World-to-head from the sensor alone, and the yaw turn that resetHeadTracker adds to it. */
    private final float[] sensorHeadView = new float[16];
    private final float[] resetRotation = new float[16];
    private final float[] eyeShift = new float[16];

    private final SensorEventListener sensorListener = new SensorEventListener() {
        private final float[] deviceToWorld = new float[16];
        private final float[] screenToWorld = new float[16];

        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(deviceToWorld, event.values);
            SensorManager.remapCoordinateSystem(deviceToWorld, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, screenToWorld);
            synchronized (sensorHeadView) {
                // Row-major screenToWorld read as column-major is its inverse, world-to-screen.
                Matrix.multiplyMM(sensorHeadView, 0, screenToWorld, 0, GL_TO_WORLD, 0);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final GLSurfaceView.Renderer glRenderer = new GLSurfaceView.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            stereoRenderer.onSurfaceCreated(config);
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewport.width = width;
            viewport.height = height;
            stereoRenderer.onSurfaceChanged(vrMode ? width / 2 : width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (sensorHeadView) {
                Matrix.multiplyMM(headTransform.headView, 0, sensorHeadView, 0, resetRotation, 0);
            }
            stereoRenderer.onNewFrame(headTransform);
            if (vrMode) {
                float halfLensDistance = deviceParams.getInterLensDistance() / 2f;
                drawEye(leftEye, halfLensDistance, 0, viewport.width / 2);
                drawEye(rightEye, -halfLensDistance, viewport.width / 2, viewport.width / 2);
            } else {
                drawEye(monoEye, 0f, 0, viewport.width);
            }
            stereoRenderer.onFinishFrame(viewport);
        }
    };

    /**
     * The caller installs the renderer returned by setRenderer in view.
     */
    public CardboardViewNativeImpl(Context context, GLSurfaceView view) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Matrix.setIdentityM(sensorHeadView, 0);
        Matrix.setIdentityM(resetRotation, 0);
    }

    private void drawEye(Eye eye, float shift, int x, int width) {
        Matrix.setIdentityM(eyeShift, 0);
        Matrix.translateM(eyeShift, 0, shift, 0, 0);
        Matrix.multiplyMM(eye.getEyeView(), 0, eyeShift, 0, headTransform.headView, 0);
        GLES20.glViewport(x, 0, width, viewport.height);
        stereoRenderer.onDrawEye(eye);
    }

    @Override
    public GLSurfaceView.Renderer setRenderer(CardboardView.StereoRenderer renderer) {
        stereoRenderer = renderer;
        return glRenderer;
    }

    @Override
    public void setVRModeEnabled(boolean enabled) {
        vrMode = enabled;
    }

    @Override
    public boolean getVRMode() {
        return vrMode;
    }

    @Override
    public void setDistortionCorrectionEnabled(boolean enabled) {
        distortionCorrection = enabled;
    }

    @Override
    public boolean getDistortionCorrectionEnabled() {
        return distortionCorrection;
    }

    @Override
    public void setAlignmentMarkerEnabled(boolean enabled) {
        alignmentMarker = enabled;
    }

    @Override
    public boolean getAlignmentMarkerEnabled() {
        return alignmentMarker;
    }

    @Override
    public void setSettingsButtonEnabled(boolean enabled) {
        settingsButton = enabled;
    }

    @Override
    public void setRestoreGLStateEnabled(boolean enabled) {
        restoreGLState = enabled;
    }

    @Override
    public void setElectronicDisplayStabilizationEnabled(boolean enabled) {
        electronicDisplayStabilization = enabled;
    }

    @Override
    public void setGyroBiasEstimationEnabled(boolean enabled) {
        gyroBiasEstimation = enabled;
    }

    @Override
    public void setLowLatencyModeEnabled(boolean enabled) {
        lowLatencyMode = enabled;
    }

    @Override
    public void setNeckModelEnabled(boolean enabled) {
        neckModel = enabled;
    }

    @Override
    public void setChromaticAberrationCorrectionEnabled(boolean enabled) {
        chromaticAberrationCorrection = enabled;
    }

    @Override
    public CardboardDeviceParams getCardboardDeviceParams() {
        return deviceParams;
    }

    @Override
    public void updateCardboardDeviceParams(CardboardDeviceParams params) {
        if (params != null) {
            deviceParams = params;
        }
    }

    /**
     * Turns the world about its vertical axis so that the current heading becomes straight ahead;
     * pitch and roll stay as measured.
     */
    @Override
    public void resetHeadTracker() {
        synchronized (sensorHeadView) {
            // The head's forward direction in the world is minus the third row of world-to-head.
            float heading = (float) Math.toDegrees(Math.atan2(-sensorHeadView[2], sensorHeadView[10]));
            Matrix.setRotateM(resetRotation, 0, -heading, 0, 1, 0);
        }
    }

    @Override
    public void onResume() {
        Sensor sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) : null;
        if (sensor != null) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    @Override
    public void onPause() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        onPause();
        if (stereoRenderer != null) {
            stereoRenderer.onRendererShutdown();
        }
    }
}
