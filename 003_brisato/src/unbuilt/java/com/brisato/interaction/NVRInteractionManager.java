/*
 * Keeps process-wide controller state for a VR service through a single lazily created instance.
 * doInit stores the service and its native pointer, asks native code whether interaction is
 * enabled, and fills a per-hand cache of NVRActionDevice records. Native code then calls the
 * package-private notify methods, which update that cache and pass device, key, touch and pose
 * events to whichever listeners are set. Async callbacks are switched on only once interaction is
 * enabled and a pose listener exists, so doInit and setControllerPoseListener may run in either
 * order. The pose, reset and device-list queries return empty results unless the pointer is set,
 * the flag is true and the SDK version is high enough.
 */
package com.brisato.interaction;

import android.util.SparseArray;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.NVRAction.NACTION_CONNECT_STATE;
import com.brisato.interaction.NVRAction.NACTION_HAND_TYPE;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.interaction.listener.NVRControllerPoseListener;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;

import java.util.ArrayList;
import java.util.List;

public class NVRInteractionManager {
    /**
     * Starts at -1 and becomes 1 only in startAsyncCallback. destroy does not reset it, so once it
     * is 1, later calls to startAsyncCallback return at once.
     */
    private int asyncCallbackStatus = -1; // -1 未初始化，1 已开启异步回调，2 等待设置姿态监听后开启
    private boolean _isInteractionSDKEnabled;
    BrisatoVRService mBrisatoVRService;

    public static NVRInteractionManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        /**
         * JVM class initialization builds this once, on the first getInstance call.
         */
        private static NVRInteractionManager instance = new NVRInteractionManager();
    }

    private NVRInteractionManager() {
    }

    /**
     * The cache is cleared before the enabled check so that checkDeviceList, which runs last,
     * queries native code again for the new service.
     */
    public void doInit(BrisatoVRService service) {
        mBrisatoVRService = service;
        deviceConnectMap.clear();
        servicePtr = service.getServicePtr();
        // Below version 245 the flag keeps its previous value, which is false on a fresh instance
        // or after destroy.
        if(BrisatoVR.getSdkVersion() >= 245) {
            _isInteractionSDKEnabled = isInteractionSDKEnabled(servicePtr);
        } else {
            BrisatoVR.logError("isInteractionSDKEnabled failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }

        // A pose listener set before init starts callbacks here. Otherwise status 2 lets
        // setControllerPoseListener start them later.
        if(_isInteractionSDKEnabled && poseListener!=null) {
            startAsyncCallback();
        } else {
            asyncCallbackStatus = 2;
        }

        // Must follow the enabled check, because getDeviceList returns an empty list while the
        // flag is false.
        checkDeviceList();
    }


    /**
     * Events arriving after this find null listeners and are dropped, though notifyDeviceEvent
     * still writes to the cache.
     */
    public void destroy() {
        poseListener = null;
        deviceListener = null;
        touchListener = null;
        keyListener = null;
        deviceConnectMap.clear();
        servicePtr = 0;
        _isInteractionSDKEnabled = false;
        mBrisatoVRService = null;
    }

    public boolean isInteractionSDKEnabled() {
        return _isInteractionSDKEnabled;
    }

    /**
     * Keyed by hand-type ordinal (the device's pos) and filled by checkDeviceList and
     * notifyDeviceEvent. Each entry's state is an NACTION_CONNECT_STATE ordinal.
     */
    private SparseArray<NVRActionDevice> deviceConnectMap = new SparseArray<NVRActionDevice>();
    private NVRControllerPoseListener poseListener;
    private NVRCDeviceListener deviceListener;
    private NVRCTouchListener touchListener;
    private NVRCKeyListener keyListener;

    public NACTION_CONNECT_STATE getConnectState(NACTION_HAND_TYPE nactionHandType) {
        // A hand with no recorded entry reports DISCONNECT. Otherwise the stored ordinal indexes
        // the enum values.
        if (deviceConnectMap.indexOfKey(nactionHandType.ordinal()) >= 0) {
            return NACTION_CONNECT_STATE.values()[deviceConnectMap.get(nactionHandType.ordinal()).state];
        } else {
            return NACTION_CONNECT_STATE.DISCONNECT;
        }
    }

    public void setCTouchListener(NVRCTouchListener nvrcTouchListener) {
        touchListener = nvrcTouchListener;
    }

    public void setCKeyListener(NVRCKeyListener nvrcKeyListener) {
        keyListener = nvrcKeyListener;

    }

    /**
     * Replays every cached entry to the new listener, so it also learns of devices that connected
     * before it was registered.
     */
    public void setOnDeviceListener(NVRCDeviceListener nvrcDeviceListener) {
        deviceListener = nvrcDeviceListener;
        // 将当前各个设备的连接状态通知外面
        if (deviceConnectMap.size() > 0) {
            int size = deviceConnectMap.size();
            for (int i = 0; i < size; i++) {
                NVRActionDevice device_tmp = deviceConnectMap.valueAt(i);
                NACTION_CONNECT_STATE connectState = NACTION_CONNECT_STATE.values()[device_tmp.state];
                NACTION_HAND_TYPE nactionHandType = NACTION_HAND_TYPE.values()[device_tmp.pos];
                if (deviceListener != null) {
                    deviceListener.onDeviceConnectState(connectState, nactionHandType, device_tmp.name);
                }
            }
        }
    }


    /**
     * Holds one 7-float buffer per hand ordinal, created on first use. Each caller gets the same
     * array back, and the next call overwrites it.
     */
    SparseArray<float[]> controllerPoseArray = new SparseArray<float[]>(2);

    public float[] getControllerRotPos(NACTION_HAND_TYPE nactionHandType) {
        if (!_isInteractionSDKEnabled || servicePtr == 0) {
            // When the service is disabled or uninitialized, a fresh zero array is returned
            // instead of the shared buffer.
            return new float[7];
        }

        float[] poseArray = controllerPoseArray.get(nactionHandType.ordinal());
        if (poseArray == null) {
            poseArray = new float[7];
            controllerPoseArray.put(nactionHandType.ordinal(), poseArray);
        }

        if(BrisatoVR.getSdkVersion() >= 245) {
            // Native code fills the shared buffer in place. On the old-version path the buffer is
            // returned with its previous contents.
            getControllerPose(servicePtr, nactionHandType.ordinal(), poseArray);
        } else {
            BrisatoVR.logError("getControllerRotPos failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
        return poseArray;
    }

    /**
     * Queries native code only while the cache is empty, so after the first fill, changes arrive
     * only through notifyDeviceEvent. An empty result is retried on the next isLeftHandConnected
     * or isRightHandConnected call.
     */
    private void checkDeviceList() {
        if (deviceConnectMap.size() > 0) {
            // 已经有值了，就不再主动检测了
            return;
        }
        List<NVRActionDevice> deviceList = getDeviceList();
        if (deviceList == null) {
            return;
        }
        for (NVRActionDevice nvrActionDevice_temp : deviceList) {
            int devicePos = nvrActionDevice_temp.pos;
            int state = nvrActionDevice_temp.state;
            // A later device with the same pos replaces an earlier one.
            deviceConnectMap.put(devicePos, nvrActionDevice_temp);
            BrisatoVR.logDebug("checkDeviceList:" + devicePos + "_" + state);
        }
    }


    /**
     * True only when a left entry exists and its state equals the CONNECT ordinal. For example, a
     * stored DISCONNECT state gives false.
     */
    public boolean isLeftHandConnected() {
        checkDeviceList();
        if(deviceConnectMap.size() > 0) {
            if(null == deviceConnectMap.get(NACTION_HAND_TYPE.HAND_LEFT.ordinal())) {
                //未记录左手柄时视为未连接
                return false;
            }

            int stateleft = deviceConnectMap.get(NACTION_HAND_TYPE.HAND_LEFT.ordinal()).state;
            if (stateleft == NACTION_CONNECT_STATE.CONNECT.ordinal()){
                return true;
            } else {
                return false;
            }
        }else{
            return false;
        }
    }

    /**
     * Mirrors isLeftHandConnected for the right-hand ordinal.
     */
    public boolean isRightHandConnected() {
        checkDeviceList();
        if(deviceConnectMap.size() > 0) {
            if(null == deviceConnectMap.get(NACTION_HAND_TYPE.HAND_RIGHT.ordinal())) {
                //未记录右手柄时视为未连接
                return false;
            }
            int stateRight = deviceConnectMap.get(NACTION_HAND_TYPE.HAND_RIGHT.ordinal()).state;
            if (stateRight == NACTION_CONNECT_STATE.CONNECT.ordinal()) {
                return true;
            }else{
                return false;
            }
        }else {
            return false;
        }
    }

    public void resetController() {
        // Silently does nothing while interaction is disabled or before doInit.
        if (!_isInteractionSDKEnabled || servicePtr == 0) {
            return;
        }

        if(BrisatoVR.getSdkVersion() >= 245) {
            resetController(servicePtr);
        } else {
            BrisatoVR.logError("resetController failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
    }

    public List<NVRActionDevice> getDeviceList() {
        // The disabled and old-version paths return a new empty list. The native path returns
        // whatever native code gives.
        if (!_isInteractionSDKEnabled || servicePtr == 0) {
            return new ArrayList<NVRActionDevice>();
        }

        if(BrisatoVR.getSdkVersion() >= 245) {
            return getDeviceList(servicePtr);
        } else {
            BrisatoVR.logError("getDeviceList failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
            return new ArrayList<NVRActionDevice>();
        }
    }

    /**
     * Treats src[0..3] as a unit quaternion and derives yaw = atan2(m13, m33), pitch = asin(m12)
     * and roll = atan2(m32, m22) in radians, written as roll, yaw, pitch. For example, src = {0,
     * 0, 0, 1} gives m13 = 0, m33 = 1, m12 = 0, m32 = 0, m22 = 1, so dest = {0, 0, 0}.
     */
    public void getEulerAngles(float[] dest, float[] src) {
        /**
         %设置旋转矩阵
         %计算姿态角
         % P =0,90>=Ψ>=-90
         % R =0,180>=γ>-180
         % Y =0,180>=θ>-180
         */

        float m13 = 2 * src[1] * src[3] - 2 * src[0] * src[2];
        float m33 = 1 - 2 * src[1] * src[1] - 2 * src[2] * src[2];
        float m12 = 2 * src[0] * src[1] + 2 * src[2] * src[3];
        float m32 = 2 * src[0] * src[3] - 2 * src[1] * src[2];
        float m22 = 1 - 2 * src[0] * src[0] - 2 * src[2] * src[2];

        float yaw = (float) Math.atan2(m13, m33);
        float pitch = (float) Math.asin(m12);
        float roll = (float) Math.atan2(m32, m22);

        dest[0] = roll;
        dest[1] = yaw;
        dest[2] = pitch;

    }

    /**
     * Reads from the global GL service rather than mBrisatoVRService. It returns 0 below version
     * 262 or when no such service exists, and any hand other than left reads key 93.
     */
    public int getControllerBatteryLevel(NACTION_HAND_TYPE handType) {
        if(BrisatoVR.getSdkVersion() < 262) {
            return 0;
        }

        BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (brisatoVRService == null) {
            return 0;
        }

        // 92/93：左/右手柄电量
        return brisatoVRService.getIntValue(handType == NACTION_HAND_TYPE.HAND_LEFT ? 92 : 93);
    }

    /**
     * Returns -1 below version 265 or when no GL service is available.
     */
    public int getControllerHandMode() {
        if(BrisatoVR.getSdkVersion() < 265) {
            return -1;
        }

        BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (brisatoVRService == null) {
            return -1;
        }

        return brisatoVRService.getIntValue(94);
    }

    public int getControllerModelType() {
        // Depends on the service stored by doInit, so it returns -1 before init and after destroy.
        if (mBrisatoVRService == null) {
            return -1;
        }

        if(BrisatoVR.getSdkVersion() < 265) {
            return -1;
        }

        return mBrisatoVRService.getIntValue(112);
    }

    /**
     * Returns false before doInit and after destroy.
     */
    public boolean isSupportControllerModel() {
        if (mBrisatoVRService == null) {
            return false;
        }

        if (mBrisatoVRService.isSupportControllerModel()){
            return true;
        }

        return false;
    }

    public ControllerConfig getControllerModelConfig(int modelType) {
        // Returns null in each guard case: old SDK, no service, or no model support.
        if(BrisatoVR.getSdkVersion() < 265) {
            return null;
        }
        if (mBrisatoVRService == null) {
            return null;
        }
        if (!isSupportControllerModel()){
            return null;
        }
        return mBrisatoVRService.getControllerModelConfig(modelType);
    }



    /**
     * Each native method takes the pointer obtained in doInit.
     */
    native boolean isInteractionSDKEnabled(long servicePtr);

    native void getControllerPose(long serviceptr, int hand_type_ordinal, float[] poseArray);

    native void resetController(long serviceptr);

    native List<NVRActionDevice> getDeviceList(long serviceptr);


    // --------- 以下为native层回调给Java，不要改函数签名，或者混淆 -----
    private long servicePtr = 0;

    /**
     * Called by native code. Only the key and touch listeners count; pose and device listeners do
     * not.
     */
    boolean isNeedCheckControllerEvent() {
        return touchListener != null || keyListener != null;
    }

    void notifyDeviceEvent(int state, int pos, int deviceId) {
        BrisatoVR.logDebug("notifyDeviceEvent:" + state + "," + pos + "," + deviceId);
        // Starts with a placeholder name and NONE head and controller types. An existing entry at
        // this pos then supplies its name and types, so only the id and state change.
        NVRActionDevice nvrActionDevice = new NVRActionDevice("notifyDeviceEvent",
                deviceId, state, pos,
                NVRAction.NACTION_HEAD_TYPE.HEAD_NONE.ordinal(), NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE.ordinal());
        // 保留该位置已有设备的名称和类型
        if (deviceConnectMap.get(pos) != null) {
            NVRActionDevice prev = deviceConnectMap.get(pos);
            nvrActionDevice.name = prev.name;
            nvrActionDevice.headType = prev.headType;
            nvrActionDevice.controllerType = prev.controllerType;
        }
        deviceConnectMap.put(pos, nvrActionDevice);

        if (deviceListener != null) {
            deviceListener.onDeviceConnectState(NACTION_CONNECT_STATE.values()[state], NACTION_HAND_TYPE.values()[pos], nvrActionDevice.name);
        }
    }

    /**
     * Maps the left ordinal to 1, the right ordinal to 2 and any other pos to 0.
     */
    int getKeyEventType(int pos) {
        int eventType = 0;
        if (pos == NACTION_HAND_TYPE.HAND_LEFT.ordinal()) eventType = 1;
        if (pos == NACTION_HAND_TYPE.HAND_RIGHT.ordinal()) eventType = 2;
        return eventType;
    }

    /**
     * 按键事件
     *
     * @param key   按键
     * @param state 0 按下，1 抬起
     * @param pos   {@link NACTION_HAND_TYPE}
     */
    void notifyControllerKeyEvent(int key, int state, int pos) {
        int eventType = getKeyEventType(pos);

        if (keyListener != null) {
            // The timestamp is the Java wall-clock time when the event is delivered, not when the
            // key changed.
            NVRCKeyEvent nvrcKeyEvent = new NVRCKeyEvent(state, key, 0, System.currentTimeMillis(), eventType);
            // A state other than 0 or 1 builds the event but delivers nothing.
            if (state == 0) {
                keyListener.onCKeyDown(key, nvrcKeyEvent);
            } else if (state == 1) {
                keyListener.onCKeyUp(key, nvrcKeyEvent);
            }
        }
    }

    void notifyControllerTouchEvent(int keyCode, int pos, float dataX, float dataY) {
        int eventType = getKeyEventType(pos);

        if (touchListener != null) {
            // Delivers the raw touch coordinates unchanged, with the same hand mapping as key
            // events.
            NVRCTouchEvent nvrcTouchEvent = new NVRCTouchEvent(keyCode, dataX, dataY, System.currentTimeMillis(), 0, eventType);
            touchListener.onCTouchEvent(nvrcTouchEvent);
        }
    }

    void notifyControllerPoseData(float[] localpos, float[] localrot) {
        // The arrays come straight from native code and are passed through without copying here.
        if (poseListener != null) {
            poseListener.onControllerPoseChanged(localpos, localrot);
        }
    }

    /**
     * 设置姿态监听，若异步回调处于等待状态则在此开启
     *
     * @param poseListener
     */
    public void setControllerPoseListener(NVRControllerPoseListener poseListener) {
        // Setting null leaves callbacks running. A non-null listener starts them only when doInit
        // deferred them (status 2); before doInit the status is -1, and doInit starts them itself.
        this.poseListener = poseListener;
        if(this.poseListener != null) {
            if(asyncCallbackStatus == 2) {
                startAsyncCallback();
            }
        }

    }

    void startAsyncCallback() {
        if(asyncCallbackStatus == 1) {
            return;
        }

        // Uses the global GL service, not the one passed to doInit.
        BrisatoVRService brisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (brisatoVRService != null) {
            //开启手柄异步回调
            brisatoVRService.setIntKeyValue(98, 1);
            asyncCallbackStatus = 1;
        } else {
            // With no service yet, the status falls back to 2, so the next
            // setControllerPoseListener call retries.
            asyncCallbackStatus = 2;
        }
    }

    /**
     * Public and non-final, so any caller can reassign these identifiers for every user of the
     * class.
     */
    public static int DEVICE_DEFAULE = 0;
    public static int DEVICE_XIMMERSE = 14;
    public static int DEVICE_DAYDREAM = 19;
    public static int DEVICE_EMDOOR_X1 = 21;
    public static int DEVICE_CLEER = 22;
    public static int DEVICE_REALMAX = 23;
    public static int DEVICE_QIYI = 24;
    public static int DEVICE_PICO = 25;

}
