package ralvaren.controller.sdk;

import android.os.Handler;

/**
 * Lifecycle per the javadoc: onStart binds the remote service and onStop unbinds it.
 * ControllerUnity calls onStart only once per instance, then drops the reference after onStop.
 * Objects from Controller.getController must also implement IIControllerService, because
 * ControllerUnity casts them. getParameters is read by ControllerUnity with keys
 * "device_battery#<deviceId>" and "nolo_battery#<type>", and the result is parsed as an integer.
 */
public interface ControllerService {

    /**
     * 铭文：服务启动调运，绑定远端Controller服务
     */
    void onStart();

    /**
     * 铭文：服务终止，解绑远端Controller服务
     */
    void onStop();

    /**
     * 铭文：服务暂停
     */
    void onPause();

    /**
     * 铭文：服务后台运行
     */
    void onResume();

    /**
     * 铭文：设置主线程Handler
     */
    void setMainHandler(Handler handler);

    /**
     * 铭文：设置服务log开关，开关开启后可输出服务log信息
     *
     * @param isEnableLog false:关闭log，true:开启log
     */
    void enableLog(boolean isEnableLog);

    /**
     * 铭文：注册Key事件回调
     */
    void setCKeyListener(OnCKeyListener listener);

    /**
     * 铭文：注册Motion事件回调
     */
    void setCMotionListener(OnCMotionListener listener);

    /**
     * 铭文：注册Touch事件回调
     */
    void setCTouchListener(OnCTouchListener listener);

    /**
     * 铭文：注册Quat事件回调
     */
    void setCQuatListener(OnCQuatListener listener);

    /**
     * 铭文：注册Brain&Blink事件回调
     */
    void setCBrainListener(OnCBrainListener listener);

    /**
     * 铭文：注册Gesture事件监听
     */
    void setCGestureListener(OnCGestureListener listener);

    /**
     * 铭文：注册ControllerService事件回调
     */
    void setCServiceListener(OnCServiceListener listener);

    /**
     * 铭文：注册五维演技手柄事件监听
     */
    void setCFiveDTechListener(OnCFiveDTechListener listener);

    /**
     * 铭文：注册Sensor数据回调
     */
    void setCSensorListener(OnCSensorListener listener);

    /**
     * 铭文：注册骑行车把手传感器数据回调
     */
    void setCBikeListener(OnCBikeListener listener);

    /**
     * 铭文：判断Controller服务是否开启可用
     *
     * @return true：服务可用
     */
    boolean isEnable();

    /**
     * 铭文：获取已连接手柄ID集合
     *
     * @return 手柄ID集合
     */
    int[] getDeviceIds();

    /**
     * 铭文：设置Controller服务前后台状态
     *
     * @param focus true：前台状态，false：后台状态
     */
    void setFocus(boolean focus);

    /**
     * 铭文：设置服务开启Google手柄连接功能
     *
     * @param enable true：开启服务
     */
    void enableGoogle(boolean enable);

    /**
     * 铭文：判断QuatHub硬件是否连接可用
     *
     * @return true：QuatHub硬件可用
     */
    boolean isQuatConn();

    /**
     * 铭文：获取连接手柄的类型，获取值为Config内部参数
     *
     * @return 类型
     */
    int getDeviceType();


    /**
     * 铭文：根据设备地址获取连接手柄Mode，获取值为Config内部参数
     *
     * @param address 设备地址
     * @return Mode
     */
    int getDeviceMode(String address);


    /**
     * 铭文：设置Motion监听回调事件类型
     *
     * @param cmotiontype 回调事件类型{@link CMotionType#REPORT_MOTION 仅Motion事件回调},
     *                    {@link CMotionType#REPORT_TOUCH Motion和Touch事件回调}
     */
    void setMotionType(int cmotiontype);

    /**
     * 铭文：获取Controller服务版本
     *
     * @return 服务版本
     */
    int getVersion();

    /**
     * 铭文：判断手柄是否可自动连接
     */
    int checkAutoConn(String address);

    /**
     * 铭文：自动开启摄像头手势的设置
     *
     * @deprecated
     */
    @Deprecated
    void enableCameraGesture();


    /**
     * 铭文：获取参数项
     *
     * @param key 键值
     * @return 参数值
     */
    String getParameters(String key);

    /**
     * 铭文：设置健值对参数
     *
     * @param parameters 健值对  参考 Config内键值对属性
     */
    void setParameters(String parameters);
}
