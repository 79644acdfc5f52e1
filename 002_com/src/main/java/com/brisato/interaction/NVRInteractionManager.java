/*
 * Tracks VR controllers connected through a BrisatoVRService. doInit stores the service and its
 * native pointer, asks native code whether the interaction SDK is enabled, caches the device list
 * by hand position and reads per-engine controller versions from a config file. Native code calls
 * back into the package-private notify methods, which update the cached device map and pass
 * device, key, touch and pose events to whichever listeners are set. The public getters answer
 * connection, pose, battery and controller-model queries. Each is gated by the SDK version from
 * BrisatoVR and returns a fixed fallback when the service or the native pointer is missing.
 */
package com.brisato.interaction;

import android.util.SparseArray;

import com.brisato.api.ControllerConfig;
import com.brisato.interaction.listener.NVRCDeviceListener;
import com.brisato.interaction.listener.NVRCKeyListener;
import com.brisato.interaction.listener.NVRCTouchListener;
import com.brisato.interaction.listener.NVRControllerPoseListener;
import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NVRInteractionManager {

    /**
     * These are public static fields but not final, so any caller can reassign them.
     * DEVICE_NOLO_CV1_PRO is computed at class load from DEVICE_NOLO_SIXDOF as 0x6C + 1 = 109.
     */
    public static int DEVICE_DEFAULE = 0;
    public static int DEVICE_XIMMERSE = 14;
    public static int DEVICE_DAYDREAM = 19;
    public static int DEVICE_EMDOOR_X1 = 21;
    public static int DEVICE_CLEER = 22;
    public static int DEVICE_REALMAX = 23;
    public static int DEVICE_QIYI = 24;
    public static int DEVICE_PICO = 25;
    public static int DEVICE_NOLO_C1 = 26;
    public static int DEVICE_NOLO_SIXDOF = 0x6C;
    public static int DEVICE_NOLO_CV1_PRO = DEVICE_NOLO_SIXDOF + 1;


    /**
     * volatile is what makes the double-checked locking in getInstance work: a thread that sees a
     * non-null instance also sees it fully constructed.
     */
    private static volatile NVRInteractionManager instance;
    BrisatoVRService mBrisatoVRService;

    /**
     * The first check skips the lock once the singleton exists. The second check, inside the lock,
     * stops two threads that both saw null from creating two instances.
     */
    public static NVRInteractionManager getInstance() {
        if(instance == null){
            synchronized (NVRInteractionManager.class){
                if(instance == null){
                    instance = new NVRInteractionManager();
                }
            }
        }
        return instance;
    }

    /**
     * After clear, the next getInstance builds a fresh manager with empty state, so doInit has to
     * be called again before any native-backed query returns real data.
     */
    public static void clear(){
        if (instance != null) {
            instance.destroy();
        }
        instance = null;
    }

    private NVRInteractionManager(){

    }

    /**
     * Cached devices keyed by their pos value, which is compared with NACTION_HAND_TYPE ordinals.
     * Most reads and writes lock on this map, because native callbacks and app queries can reach
     * it from different threads.
     */
    private SparseArray<NVRActionDevice> deviceConnectMap = new SparseArray<>();
    /**
     * Native handle from the service. 0 means not initialised, and every wrapper that calls native
     * code returns its fallback while it is 0.
     */
    private long servicePtr = 0;

    private boolean _isInteractionSDKEnabled;
    private NVRCDeviceListener deviceListener;
    private NVRCTouchListener touchListener;
    private NVRCKeyListener keyListener;
    private NVRControllerPoseListener poseListener;
    int nvrActionVersion = -1;
    int versionStudio = -1;
    int versionUnity = -1;
    int versionUnreal = - 1;

    /**
     * Order matters here. servicePtr and the SDK flag must be set before checkDeviceList(true),
     * otherwise getDeviceList would return an empty list and the cache would start empty.
     */
    public void doInit(BrisatoVRService mService) {
        mBrisatoVRService = mService;
        if (mBrisatoVRService != null) {
            nvrActionVersion = mBrisatoVRService.getIntValue(127);
        }
        deviceConnectMap.clear();
        servicePtr = mService.getServicePtr();

        // Below SDK version 245 the flag is not read, so it keeps its previous value, which is
        // false on a fresh instance. Every native-backed call then falls back.
        if (BrisatoVR.getSdkVersion() >= 245) {
            _isInteractionSDKEnabled = isInteractionSDKEnabled(servicePtr);
        } else {
            BrisatoVR.logError("isInteractionSDKEnabled failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }


        // The async pose callback starts only if a pose listener was set before init. Otherwise
        // the status is set to 2, so setControllerPoseListener can start it later.
        if (_isInteractionSDKEnabled && poseListener != null){
            startAsyncCallback();
        } else {
            asyncCallbackStatus = 2;
        }

        checkDeviceList(true);

        // Each version key is parsed on its own. A missing key or a value such as "abc" that
        // throws NumberFormatException leaves that version at -1, while "12" would give 12.
        HashMap<String, String> vDataMap = BrisatoVR.readConfigData("system/etc/controller/Version.txt");
        if (vDataMap.containsKey("Studio")) {
            try {
                String vStudio = vDataMap.get("Studio");
                versionStudio = Integer.valueOf(vStudio);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (vDataMap.containsKey("Unity")) {
            try {
                String vUnity = vDataMap.get("Unity");
                versionUnity = Integer.valueOf(vUnity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (vDataMap.containsKey("Unreal")) {
            try {
                String vUnreal = vDataMap.get("Unreal");
                versionUnreal = Integer.valueOf(vUnreal);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        BrisatoVR.logDebug("Ctrl Version : Studio." + versionStudio + ",Unity."+versionUnity + ",Unreal." +versionUnreal);

    }

    /**
     * Drops the listeners and the service and resets the native pointer, so later queries take
     * their disabled fallbacks. asyncCallbackStatus and the version fields are left as they are.
     */
    public void destroy(){
        mBrisatoVRService = null;
        poseListener = null;
        deviceListener = null;
        touchListener = null;
        keyListener = null;

        deviceConnectMap.clear();
        servicePtr = 0;
        _isInteractionSDKEnabled = false;
        controllerPoseArray.clear();
    }

    public boolean isInteractionSDKEnabled(){
        return _isInteractionSDKEnabled;
    }

    /**
     * The cached state is used directly as an index into NACTION_CONNECT_STATE.values(), so it
     * must be a valid ordinal. A hand with no cached entry reports DISCONNECT.
     */
    public NVRAction.NACTION_CONNECT_STATE getConnectState(NVRAction.NACTION_HAND_TYPE type){

        if(deviceConnectMap.indexOfKey(type.ordinal()) >= 0){
            return NVRAction.NACTION_CONNECT_STATE.values()[deviceConnectMap.get(type.ordinal()).state];
        }else{
            return NVRAction.NACTION_CONNECT_STATE.DISCONNECT;
        }
    }

    public void setCTouchListener(NVRCTouchListener listener){
        touchListener = listener;
    }

    public void setCKeyListener(NVRCKeyListener listener){
        keyListener = listener;
    }

    /**
     * Replays the current cache to the new listener, so it learns about devices that connected
     * before it was registered, not only about later changes.
     */
    public void setOnDeviceListener(NVRCDeviceListener listener){
        deviceListener = listener;

        synchronized (deviceConnectMap) {
            if(deviceConnectMap.size() > 0){
                int size = deviceConnectMap.size();
                for(int i = 0; i < size; i++){

                    NVRActionDevice device = deviceConnectMap.valueAt(i);
                    NVRAction.NACTION_CONNECT_STATE state = NVRAction.NACTION_CONNECT_STATE.values()[device.state];
                    NVRAction.NACTION_HAND_TYPE type = NVRAction.NACTION_HAND_TYPE.values()[device.pos];
                    if (deviceListener != null){
                        deviceListener.onDeviceConnectState(state,type, device.name);
                    }
                }
            }
        }
    }

    /**
     * One reusable 7-float buffer per hand ordinal, created on first request.
     */
    SparseArray<float[]> controllerPoseArray = new SparseArray<>(2);

    /**
     * When the SDK is disabled or not initialised, a new zeroed array is returned each time.
     * Otherwise the native call fills the cached per-hand buffer in place, so callers of the same
     * hand share one array and each call overwrites what earlier callers received.
     */
    public float[] getControllerRotPos(NVRAction.NACTION_HAND_TYPE hType){
        if (!_isInteractionSDKEnabled || servicePtr == 0) {
            return new float[7];
        }
        int type = hType.ordinal();
        float[] posArray = controllerPoseArray.get(type);
        if (posArray == null) {
            posArray = new float[7];
            controllerPoseArray.put(type, posArray);
        }
        if (BrisatoVR.getSdkVersion() >= 245) {
            getControllerPose(servicePtr,hType.ordinal(), posArray);
        } else {
            BrisatoVR.logError("getControllerRotPos failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
        }
        return posArray;
    }

    /**
     * Reads rotation as w, x, y, z and writes three angles in radians into eulerAngles[0..2]. For
     * example, rotation (1, 0, 0, 0) gives atan2(0, -1) = π, atan2(0, 1) = 0 and asin(0) = 0, so
     * the result is (π, 0, 0).
     */
    public void getEulerAngles(float[] eulerAngles,float[] rotation){

        float w = rotation[0];
        float x = rotation[1];
        float y = rotation[2];
        float z = rotation[3];

        float eularX = (float)Math.atan2(2 * w * z - 2 * x * y, 1 - 2 * w * w - 2 * y * y);
        float eularY = (float)Math.atan2(2 * x * z - 2 * w * y, 1 - 2 * x * x - 2 * y * y);
        float eularZ = (float)Math.asin(2 * w * x + 2 * y * z);

        eulerAngles[0] = eularX;
        eulerAngles[1] = eularY;
        eulerAngles[2] = eularZ;

    }

    /**
     * With force the cache is rebuilt from native. Without it, a query happens only while the
     * cache is empty. If the SDK is disabled, getDeviceList returns an empty list, so every
     * non-forced call queries again. Two devices with the same pos leave only the later one.
     */
    private void checkDeviceList(boolean force) {
        synchronized (deviceConnectMap) {
            if (force) {
                deviceConnectMap.clear();
            }

            if (deviceConnectMap.size() > 0){
                return;
            }
            List<NVRActionDevice> devices = getDeviceList();

            if (devices == null){
                return;
            }
            for (NVRActionDevice device: devices) {
                int pos = device.pos;
                int state = device.state;
                deviceConnectMap.put(pos, device);
                BrisatoVR.logDebug("checkDeviceList:" + pos + "_" + state);
            }
        }
    }

    /**
     * Fills the cache lazily if empty, then counts the left hand as connected only when its cached
     * state equals the CONNECT ordinal. A missing entry means false.
     */
    public boolean isLeftHandConnected(){

        checkDeviceList(false);

        synchronized (deviceConnectMap) {
            if(deviceConnectMap.size() > 0){
                if (deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal()) != null){
                    return deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal()).state ==
                            NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    public boolean isRightHandConnected(){

        checkDeviceList(false);

        synchronized (deviceConnectMap) {
            if(deviceConnectMap.size() > 0){
                if (deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal()) != null){
                    return deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal()).state ==
                            NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Same lookup as the two hand checks, using the BASE_STATION ordinal as key.
     */
    public boolean isBaseStationConnected(){

        checkDeviceList(false);

        synchronized (deviceConnectMap) {
            if(deviceConnectMap.size() > 0){
                if (deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.BASE_STATION.ordinal()) != null){
                    return deviceConnectMap.get(NVRAction.NACTION_HAND_TYPE.BASE_STATION.ordinal()).state ==
                            NVRAction.NACTION_CONNECT_STATE.CONNECT.ordinal();
                }else{
                    return false;
                }
            }else{
                return false;
            }
        }
    }

    /**
     * Silently does nothing before init or when the SDK is disabled. Below SDK version 245 it only
     * logs an error.
     */
    public void resetController(){
        if (!_isInteractionSDKEnabled || servicePtr == 0){
            return;
        }
        if (BrisatoVR.getSdkVersion() >= 245) {
            resetController(servicePtr);
        } else {
            BrisatoVR.logError("resetController failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
            return;
        }
    }

    /**
     * Returns an empty list rather than null in both fallback cases. The native result is returned
     * as is, and checkDeviceList still guards against it being null.
     */
    public List<NVRActionDevice> getDeviceList(){
        if (!_isInteractionSDKEnabled || servicePtr == 0) {
            return new ArrayList<>();
        }

        if (BrisatoVR.getSdkVersion() >= 245) {
            return getDeviceList(servicePtr);
        } else {
            BrisatoVR.logError("getDeviceList failed, Please Update libnvr_v2.so !!! " + BrisatoVR.getSdkVersion());
            return new ArrayList<>();
        }
    }


    /**
     * Reads from the service that BrisatoVR currently reports for GL, not from the one stored by
     * doInit. Left, right and base station map to keys 92, 93 and 125. Any other hand type passes
     * key -1 on to getIntValue.
     */
    public int getControllerBatteryLevel(NVRAction.NACTION_HAND_TYPE type) {

        if (BrisatoVR.getSdkVersion() < 262) {
            return 0;
        }

        BrisatoVRService mService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (mService != null) {
            int key = -1;
            if (type== NVRAction.NACTION_HAND_TYPE.HAND_LEFT) {

                key = 92;

            } else if (type== NVRAction.NACTION_HAND_TYPE.HAND_RIGHT) {

                key = 93;
            } else if (type== NVRAction.NACTION_HAND_TYPE.BASE_STATION) {

                key = 125;
            }

            return mService.getIntValue(key);
        }
        return 0;
    }

    /**
     * Returns -1 below SDK version 265 or when no GL service is available. Otherwise it returns
     * the service's value for key 94 unchanged.
     */
    public int getControllerHandMode() {

        if (BrisatoVR.getSdkVersion() < 265) {
            return -1;
        }

        BrisatoVRService mService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (mService != null) {
            return mService.getIntValue(94);
        }

        return -1;
    }

    /**
     *
     * Return the device type of the connected controller
     */
    public int getControllerDeviceType() {
        // Yields -1 when doInit has not stored a service or when the SDK version is below 265.
        if (mBrisatoVRService != null ) {
            if (BrisatoVR.getSdkVersion() >= 265) {
                return mBrisatoVRService.getIntValue(112);
            }
        }
        return -1;
    }

    /**
     * The older name of getControllerDeviceType (same key 112), still called by the Unity plugin.
     */
    public int getControllerModelType() {
        return getControllerDeviceType();
    }

    /**
     * The raw value is bounds-checked before it indexes the enum. For example, -1, or any value at
     * or past the enum length, logs an error and gives CONTROL_NONE.
     */
    public NVRAction.NACTION_CONTROLLER_TYPE getControllerModeType() {
        if (mBrisatoVRService != null ) {
            if (BrisatoVR.getSdkVersion() >= 387) {
                int type = mBrisatoVRService.getIntValue(126);
                if (type >= 0 && type < NVRAction.NACTION_CONTROLLER_TYPE.values().length) {
                    return NVRAction.NACTION_CONTROLLER_TYPE.values()[type];
                } else {
                    BrisatoVR.logError("Exception getControllerModeType : " + type);
                    return NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE;
                }
            }
        }
        return NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE;
    }

    public boolean isSupportControllerModel() {
        if (mBrisatoVRService != null ) {
            return mBrisatoVRService.isSupportControllerModel();
        }
        return false;
    }

    /**
     * The conditions short-circuit in order, so the service is only asked for support once the
     * version and the service check pass. Any failure gives null.
     */
    public ControllerConfig getControllerModelConfig(int controllerIndex) {
        if (BrisatoVR.getSdkVersion() >= 265
                && mBrisatoVRService != null
                && isSupportControllerModel()) {
            return mBrisatoVRService.getControllerModelConfig(controllerIndex);
        }
        return null;
    }

    /**
     * Each native method takes servicePtr. The Java wrappers above call them only when the pointer
     * is non-zero and the SDK version is at least 245. getControllerPose writes its result into
     * the passed 7-element array.
     */
    native boolean isInteractionSDKEnabled(long ptr);
    native void getControllerPose(long ptr,int nacH, float[] array7);
    native void resetController(long ptr);
    native List<NVRActionDevice> getDeviceList(long ptr);


    /**
     * True when a touch or key listener is set. A pose listener alone does not count.
     */
    boolean isNeedCheckControllerEvent(){
        return touchListener != null || keyListener != null;
    }

    /**
     * Forces a fresh native device list, copies name, head type and controller type from the
     * refreshed entry at pos if there is one, then replaces that entry with the event's state. The
     * listener is called outside the lock, and state and pos must be valid enum ordinals.
     */
    void notifyDeviceEvent(int state, int pos, int deviceType){
        BrisatoVR.logDebug("notifyDeviceEvent:" + state + "," + pos + "," + deviceType);

        NVRActionDevice device = new NVRActionDevice("notifyDeviceEvent", deviceType,
                state, pos,
                NVRAction.NACTION_HEAD_TYPE.HEAD_NONE.ordinal(), NVRAction.NACTION_CONTROLLER_TYPE.CONTROL_NONE.ordinal());

        checkDeviceList(true);
        synchronized (deviceConnectMap) {
            if (deviceConnectMap.get(pos) != null){
                NVRActionDevice dev = deviceConnectMap.get(pos);
                device.name = dev.name;
                device.headType = dev.headType;
                device.controllerType = dev.controllerType;
            }
            deviceConnectMap.put(pos,device);
        }

        if (deviceListener != null){
            deviceListener.onDeviceConnectState(NVRAction.NACTION_CONNECT_STATE.values()[state],
                    NVRAction.NACTION_HAND_TYPE.values()[pos], device.name);
        }
    }

    // 1 for the left hand, 2 for the right hand, 0 otherwise
    int getKeyEventType(int hand_type) {
        int keyEventType = 0;
        if (hand_type == NVRAction.NACTION_HAND_TYPE.HAND_LEFT.ordinal()) {
            keyEventType = 1;
        } else if (hand_type == NVRAction.NACTION_HAND_TYPE.HAND_RIGHT.ordinal()) {
            keyEventType = 2;
        }
        return keyEventType;
    }

    /**
     * Any event other than 0 or 1 is dropped, and nothing is built when no key listener is set.
     */
    void notifyControllerKeyEvent(int type, int event,int hand_type){
        int keyEventType = getKeyEventType(hand_type);

        if (keyListener != null){

            NVRCKeyEvent keyEvent = new NVRCKeyEvent(event, type,
                    0,
                    System.currentTimeMillis(), keyEventType);
            // 0 is key down, 1 is key up
            if (event == 0) {

                keyListener.onCKeyDown(type,keyEvent);
            } else if (event == 1) {

                keyListener.onCKeyUp(type,keyEvent);
            }
        }
    }

    /**
     * hand_type is reduced to 1, 2 or 0 as for key events, and the event is stamped with the
     * current wall-clock time.
     */
    void notifyControllerTouchEvent(int type, int hand_type, float x, float y){

        int keyEventType = getKeyEventType(hand_type);

        if (touchListener != null){
            NVRCTouchEvent touchEvent = new NVRCTouchEvent(type,x,y,
                    System.currentTimeMillis(),0, keyEventType);
            touchListener.onCTouchEvent(touchEvent);
        }
    }

    /**
     * The arrays from the native side are passed straight through without copying.
     */
    void notifyControllerPoseData(float[] posArray, float[] rotArray) {
        if (poseListener != null) {
            poseListener.onControllerPoseChanged(posArray, rotArray);
        }
    }

    /**
     * Starts the async callback only when doInit earlier recorded status 2. If the listener is set
     * before doInit, doInit starts it instead, provided the SDK is enabled.
     */
    public void setControllerPoseListener(NVRControllerPoseListener poseListener){
        this.poseListener = poseListener;
        if (this.poseListener != null && asyncCallbackStatus == 2){
            startAsyncCallback();
        }
    }

    // -1: not set up, 1: async callback started, 2: waiting for a pose listener
    private int asyncCallbackStatus = -1;
    /**
     * Does nothing if already started. It writes 1 to key 98 on the current GL service, and marks
     * the status as started even when no service is available.
     */
    void startAsyncCallback() {
        if (asyncCallbackStatus == 1) {
            return;
        }
        BrisatoVRService mService = BrisatoVR.getUsingBrisatoVRServiceGL();

        if (mService != null) {
            mService.setIntKeyValue(98,1);
        }
        asyncCallbackStatus = 1;
    }

    /**
     * Holds the value of key 127 read in doInit, or -1 if no service was passed.
     */
    public int getNvrActionVersion() {
        return nvrActionVersion;
    }

    public int getVersionOfStudio() {
        return versionStudio;
    }

    public int getVersionOfUnity() {
        return versionUnity;
    }

    public int getVersionOfUnreal() {
        return versionUnreal;
    }

    /**
     * Each of these getters calls getControllerModelConfig again, so every field read goes back to
     * the service, and each returns null whenever that lookup fails.
     */
    public String getControllerModelPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.modelPath;
    }

    public String getControllerLeftObjPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.leftCtrlObjPath;
    }

    public String getControllerLeftMtlPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.leftCtrlMtlPath;
    }

    public String getControllerLeftPngPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.leftCtrlPngPath;
    }

    public String getControllerRightObjPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.rightCtrlObjPath;
    }

    public String getControllerRightMtlPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.rightCtrlMtlPath;
    }

    public String getControllerRightPngPath(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.rightCtrlPngPath;
    }

    /**
     * The model transform arrays come from the config object and are returned as they are held
     * there.
     */
    public float[] getModelPosition(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.modelPosition;
    }

    public float[] getModelRotation(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.modelRotation;
    }

    public float[] getModelScale(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.modelScale;
    }


    /**
     * Battery placement values follow the same lookup and null rule as the model getters above.
     */
    public float[] getBatteryPosition(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.batteryPosition;
    }

    public float[] getBatteryRotation(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.batteryRotation;
    }

    public float[] getBatteryScale(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.batteryScale;
    }

    /**
     * The ray start and end positions are read the same way, so they can come from two separate
     * config lookups.
     */
    public float[] getRayStartPosition(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.rayStartPosition;
    }

    public float[] getRayEndPosition(int controllerIndex) {
        ControllerConfig c =  getControllerModelConfig(controllerIndex);
        if (c == null) {
            return null;
        }
        return c.rayEndPosition;
    }
}
