package com.brisato.service;

import android.app.IBrisatoVRManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.NVRUtils;

import java.util.EnumMap;

/**
 * Base of the SDK services. getBrisatoService keeps one service per TYPE; a service leaves that
 * table when its stopService runs, and the next lookup builds a new one.
 */
public abstract class BrisatoService {
    /**
     * The ordinal is reported to Unity (BrisatoXRUnityActivity.onServiceReady), so the order is
     * fixed.
     */
    public enum TYPE {
        OS, VIDEO_CAPTURE, SLAM, GESTURE, CAMERA2, CAMERA, SIX_DOF, MARKER, VOICE
    }

    private static final EnumMap<TYPE, BrisatoService> services = new EnumMap<TYPE, BrisatoService>(TYPE.class);

    /**
     * How often checkRunningState runs while a check task is added.
     */
    private static final long CHECK_RUNNING_STATE_INTERVAL_MS = 1000;

    protected Context mContext;
    /**
     * The ROM's VR system service; null on a device without it.
     */
    protected IBrisatoVRManager mBrisatoManager;

    private Handler checkHandler;
    private final Runnable checkRunningStateTask = new Runnable() {
        @Override
        public void run() {
            checkRunningState();
            checkHandler.postDelayed(this, CHECK_RUNNING_STATE_INTERVAL_MS);
        }
    };

    public BrisatoService(Context context) {
        mContext = context;
        mBrisatoManager = context == null ? null : (IBrisatoVRManager) context.getSystemService(BrisatoVR.VR_SERVICE_NAME);
    }

    public static boolean isBrisatoOS(Context context) {
        return NVRUtils.isBrisatoOS(context);
    }

    /**
     * The service of this type, built on first use with this context.
     */
    public static BrisatoService getBrisatoService(TYPE type, Context context) {
        synchronized (services) {
            BrisatoService service = services.get(type);
            if (service != null) {
                return service;
            }
            switch (type) {
                case OS:
                    service = new BrisatoOSService(context);
                    break;
                case VIDEO_CAPTURE:
                    service = new BrisatoRecordProService(context);
                    break;
                case SLAM:
                    service = new BrisatoSLAMProService(context);
                    break;
                case GESTURE:
                    service = new BrisatoGestureService(context);
                    break;
                case CAMERA2:
                    service = new BrisatoCamera2Service(context);
                    break;
                case CAMERA:
                    service = new BrisatoCameraService(context);
                    break;
                case SIX_DOF:
                    service = new Brisato6DOFService(context);
                    break;
                case MARKER:
                    service = new BrisatoMarkerService(context);
                    break;
                case VOICE:
                    service = new BrisatoVoiceService(context);
                    break;
                default:
                    return null;
            }
            services.put(type, service);
            if (service instanceof BrisatoBaseVerifyService) {
                ((BrisatoBaseVerifyService) service).init();
            }
            return service;
        }
    }

    public Context getContext() {
        return mContext;
    }

    public IBrisatoVRManager getBrisatoManager() {
        return mBrisatoManager;
    }

    /**
     * Starts calling checkRunningState on the main thread every second; a second call does
     * nothing until removeCheckRunningStateTask.
     */
    protected void addCheckRunningStateTask() {
        if (checkHandler == null) {
            checkHandler = new Handler(Looper.getMainLooper());
            checkHandler.postDelayed(checkRunningStateTask, CHECK_RUNNING_STATE_INTERVAL_MS);
        }
    }

    protected void removeCheckRunningStateTask() {
        if (checkHandler != null) {
            checkHandler.removeCallbacks(checkRunningStateTask);
            checkHandler = null;
        }
    }

    protected void checkRunningState() {
    }

    protected void stopService() {
        removeCheckRunningStateTask();
        synchronized (services) {
            services.values().remove(this);
        }
    }
}
