package ralvaren.controller.sdk;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * The interface Ii controller service.
 */
public interface IIControllerService extends ControllerService {

    /**
     * The interface On battery listener.
     */
    public interface OnBatteryListener {
        /**
         * On device battery level.
         *
         * @param level  the level
         * @param device the device
         */
        void onDeviceBatteryLevel(int level, CDevice device);
    }

    /**
     * The interface On device listener.
     */
    public interface OnDeviceListener {
        /**
         * On device connect state.
         *
         * @param state  the state
         * @param device the device
         */
        void onDeviceConnectState(int state, CDevice device);
    }

    /**
     * Opens a BLE connection to the given device. ControllerUnity forwards here only while bound.
     */
    void connect(BluetoothDevice device);

    /**
     * Closes the BLE connection to the given device.
     */
    void disconnect(BluetoothDevice device);

    /**
     * Registers the receiver of connection state changes, each reported with its CDevice.
     */
    void setOnDeviceListener(OnDeviceListener listener);

    /**
     * 铭文：获取相关设备集合
     *
     * @return 设备集合
     */
    List<CDevice> getCDevices();

    /**
     * 铭文：获取设备可用Key列表
     *
     * @return 支持列表
     */
    List<String> getCSupportDevices();

    /**
     * 铭文：获取指定设备按键状态
     *
     * @return 按键状态
     */
    int[] getCKeyState(int deviceId);

    /**
     * 铭文：根据DeviceId获取该设备最新的CMotionEvent
     *
     * @param deviceId the device id
     * @return motion event
     */
    CMotionEvent getCMotionEvent(int deviceId);

    /**
     * 铭文：根据DeviceId获取指定手柄最新CQuatEvent
     *
     * @param deviceId the device id
     * @return quat event
     */
    CQuatEvent getCQuatEvent(int deviceId);

    /**
     * 铭文：根据DeviceId获取该设备最新的CBrainEvent
     *
     * @param deviceId the device id
     * @return brain event
     */
    CBrainEvent getCBrainEvent(int deviceId);

    /**
     * 铭文：根据DeviceId获取该设备最新CBlinkEvent
     *
     * @param deviceId the device id
     * @return blink event
     */
    CBlinkEvent getCBlinkEvent(int deviceId);

    /**
     * 铭文：根据DeviceId获取该设备最新的CGestureEvent
     *
     * @param deviceId the device id
     * @return gesture event
     */
    CGestureEvent getCGestureEvent(int deviceId);

    /**
     * 铭文：根据DeviceId获取指定手柄最新CTouchEvent
     *
     * @param deviceId the device id
     * @return touch event
     */
    CTouchEvent getCTouchEvent(int deviceId);

    /**
     * 铭文：获取五维演技CFiveDTeachEvent事件
     *
     * @param deviceId the device id
     * @return five d teach event
     */
    CFiveDTeachEvent getCFiveDTeachEvent(int deviceId);


    /**
     * 铭文：获取传感器数据
     *
     * @param deviceId the device id
     * @param type     the type
     * @return sensor
     */
    public CSensorEvent getCSensorEvent(int deviceId, int type);

    /**
     * 铭文：XVR引擎状态设置
     */
    public void setXVREngine(boolean enable);

    /**
     * 铭文：设置服务左右手配置
     */
    void setHandMode(int hand_mode);

    /**
     * 铭文：获取服务左右手配置
     *
     * @return the hand mode
     */
    int getHandMode();

    /**
     * 铭文：获取自行车头传感器数据
     *
     * @param deviceId the device id
     * @return bike event
     */
    CBikeEvent getCBikeEvent(int deviceId);

    /**
     * 铭文：获取头显和手柄位置信息
     *
     * @param type     定位类型
     * @param deviceId 手柄 deviceId 或头显ID
     * @return pose event
     */
    CPoseEvent getCPoseEvent(int type, int deviceId);

    /**
     * Gets c touch event.
     *
     * @param deviceId the device id
     * @param type     the type
     * @return the c touch event
     */
    CTouchEvent getCTouchEvent(int deviceId, int type);

    /**
     * Is nolo connected boolean.
     *
     * @param type the type
     * @return the boolean
     */
    boolean isNoloConnected(int type);

    /**
     * Gets c key state.
     *
     * @param deviceId the device id
     * @param type     the type
     * @return the c key state
     */
    int[] getCKeyState(int deviceId, int type);

    void setForce(boolean force);

    /**
     * Registers the receiver of battery levels, each reported with its CDevice.
     */
    void setBatteryListener(OnBatteryListener listener);
}
