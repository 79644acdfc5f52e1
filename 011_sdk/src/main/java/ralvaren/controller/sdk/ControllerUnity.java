/*
 * Static entry points through which a Unity app reaches the controller service. onStart keeps the
 * given context and, if no service exists yet, gets one from Controller.getController, casts it to
 * IIControllerService, starts it and stores it in a shared static field; onStop stops that service
 * and clears the field. Every other method forwards to that field. While the field is null, each
 * one returns a fixed fallback instead (zero-filled arrays, -1, 255, 0, false or null) or does
 * nothing. Event getters turn the latest event object into a plain array or number for the Unity
 * side.
 */
package ralvaren.controller.sdk;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.List;

public class ControllerUnity {
    /**
     * Null before the first onStart and after onStop; each method checks it before calling
     * through.
     */
    static IIControllerService mControllerService;
    /**
     * Replaced on every onStart call, even when a service already exists, so only the context
     * given when the service was created reaches Controller.getController.
     */
    static Context unityContext;

    /**
     * 铭文：unity调用方法,创建一个Service连接
     */
    public static void onStart(Context mContext) {
        unityContext = mContext;
        // A repeated onStart while a service is alive neither creates nor restarts one; after
        // onStop has cleared the field, the next call builds a fresh instance.
        if (mControllerService == null) {
            mControllerService = (IIControllerService)Controller.getController(unityContext);
            mControllerService.onStart();
        }
    }

    /**
     * 铭文：按键状态(取本地缓存的按键状态)
     *
     * @return 按键状态 Key Code
     */
    public static int[] getKeyAction(int deviceId) {
        if (mControllerService != null) {
            return mControllerService.getCKeyState(deviceId);
        }
        // The fallback has 256 zero entries, so any key code index from 0 to 255 can be read
        // before the service starts.
        return new int[256];
    }

    /**
     * 铭文：按键状态
     *
     * @return 按键状态 Key Code
     */
    public static int[] getKeyState(int type, int deviceId) {
        if (mControllerService != null) {
            return mControllerService.getCKeyState(type, deviceId);
        }
        return new int[256];
    }

    /**
     * 铭文：检查对应ID手柄指定键值Action
     */
    public static boolean getKeyAction(int deviceId, int keycode) {
        if (mControllerService != null) {
            // Gives true only with a running service whose stored state at keycode is 0, and false
            // otherwise; a keycode outside the returned array throws
            // ArrayIndexOutOfBoundsException.
            if (mControllerService.getCKeyState(deviceId)[keycode] == 0)
                return true;
        }
        return false;
    }

    /**
     * 铭文：获取手柄游戏杆输入值(Motion)
     *
     * @param deviceId 设备ID
     * @return UnityMsg
     */
    public static float[] getMotion(int deviceId) {
        if (mControllerService != null) {
            CMotionEvent ctmr = mControllerService.getCMotionEvent(deviceId);
            if (ctmr != null) {
                return ctmr.getUnityMessage();
            }
        }
        // Four zeros both when there is no service and when deviceId has no motion event.
        return new float[4];
    }

    /**
     * 铭文：手柄电量
     *
     * @param deviceId 设备ID
     * @return 电量，服务未连接返回 -1
     */
    public static int getControllerPower(int deviceId) {
        if (mControllerService != null) {
            // Null until the service has connected. Integer.parseInt throws
            // NumberFormatException on a non-numeric string.
            String power = mControllerService.getParameters("device_battery#" + deviceId);
            if (power != null) {
                return Integer.parseInt(power);
            }
        }
        // -1 means either no service or a null reply for the battery key, e.g. the key
        // "device_battery#3" for deviceId 3.
        return -1;
    }

    /**
     * 铭文：Nolo电量
     *
     * @param type 左右手
     * @return 电量，服务未连接返回 -1
     */
    public static int getNoloBattery(int type) {
        if (mControllerService != null) {
            // Same lookup as getControllerPower but keyed by side, e.g. type 1 asks for
            // "nolo_battery#1"; a non-numeric reply throws NumberFormatException here too.
            String battery = mControllerService.getParameters("nolo_battery#" + type);
            if (battery != null) {
                return Integer.parseInt(battery);
            }
        }
        return -1;
    }

    /**
     * 铭文：获取手柄触摸板事件(Touch)
     *
     * @param deviceId 设备ID
     * @return {@link CTouchEvent unityMessage}
     */
    public static float[] getTouch(int deviceId) {
        if (mControllerService != null) {
            CTouchEvent ctoe = mControllerService.getCTouchEvent(deviceId);
            if (ctoe != null) {
                return ctoe.getUnityMessage();
            }
        }
        // Under CTouchEvent's layout, the fallback [0, 0, 0, 0] decodes as type NONE and action
        // ACTION_DOWN at position (0, 0).
        return new float[4];
    }

    /**
     * 铭文：按类型获取手柄触摸板事件(Touch)
     *
     * @param deviceId 设备ID
     * @return {@link CTouchEvent unityMessage}
     */
    public static float[] getTouchEvent(int type, int deviceId) {
        if (mControllerService != null) {
            CTouchEvent ctoe = mControllerService.getCTouchEvent(type, deviceId);
            if (ctoe != null) {
                return ctoe.getUnityMessage();
            }
        }
        return new float[4];
    }

    /**
     * 铭文：获取手柄Quat事件
     *
     * @param deviceId 设备ID
     * @return UnityMsg
     */
    public static float[] getQuat(int deviceId) {
        if (mControllerService != null) {
            CQuatEvent ctir = mControllerService.getCQuatEvent(deviceId);
            if (ctir != null) {
                return ctir.getUnityMessage();
            }
        }
        // Four zeros when there is no service or no quat event for deviceId.
        return new float[4];
    }


    /**
     * 铭文：获取手柄摄像头手势
     *
     * @param deviceId 需要进行手势检测的设备。
     * @return 手势，无数据时返回255。数据结构请参见{@link CGestureEvent}
     */
    public static int getGesture(int deviceId) {
        if (mControllerService != null) {
            CGestureEvent cge = mControllerService.getCGestureEvent(deviceId);
            if (cge != null) {
                return cge.getGesture();
            }
        }
        // 255 is returned both for a missing service and for a missing gesture event.
        return 255;
    }

    /**
     * 铭文：获取眨眼状态
     *
     * @return 眨眼状态
     */
    public static int getBlink(int deviceId) {
        if (mControllerService != null) {
            CBlinkEvent cbe = mControllerService.getCBlinkEvent(deviceId);
            if (cbe != null) {
                return cbe.getBlink();
            }
        }
        // Same 255 fallback as getGesture, covering both no service and no blink event.
        return 255;
    }

    /**
     * 铭文：给Unity提供 专注值 放松值 和 眨眼值
     */
    public static int[] getBrain(int deviceId) {
        if (mControllerService != null) {
            CBrainEvent cbe = mControllerService.getCBrainEvent(deviceId);
            if (cbe != null) {
                return cbe.getUnityMessage();
            }
        }
        // Three zeros, one slot for each value in the Unity message.
        return new int[3];
    }

    /**
     * 铭文：设置app前后台状态，不可控状态下请勿使用
     */
    public static void setFocus(boolean focus) {
        if (mControllerService != null) {
            mControllerService.setFocus(focus);
        }
    }

    /**
     * 铭文：UNITY SDK后台运行兼容方法
     */
    public static void onResume() {
        if (mControllerService != null) {
            mControllerService.onResume();
        }
    }

    /**
     * 铭文：UNITY SDK后台运行兼容方法
     */
    public static void onPause() {
        if (mControllerService != null) {
            mControllerService.onPause();
        }
    }

    /**
     * 铭文：关闭，断开ControllerService连接
     */
    public static void onStop() {
        if (mControllerService != null) {
            mControllerService.onStop();
            // Clearing the field makes later calls fall back to their defaults and lets the next
            // onStart create a new service.
            mControllerService = null;
        }
    }

    /**
     * 铭文：判断QuatHub硬件是否连接可用
     *
     * @return true：QuatHub硬件可用
     */
    public static boolean isQuatConn() {
        if (mControllerService != null) {
            return mControllerService.isQuatConn();
        }
        return false;
    }


    /**
     * 铭文：获取设备类型(DeviceType)
     *
     * @return int 判断字段
     */
    public static int getDeviceType() {
        if (mControllerService != null) {
            return mControllerService.getDeviceType();
        }
        return 0x00;
    }

    /**
     * 铭文：设置服务log开关，开关开启后可输出服务log信息
     *
     * @param isEnableLog false:关闭log，true:开启log
     */
    public static void enableLog(boolean isEnableLog) {
        if (mControllerService != null) {
            mControllerService.enableLog(isEnableLog);
        }
    }

    /**
     * 铭文：获取已连接手柄ID集合
     *
     * @return 手柄ID集合
     */
    public static int[] getDeviceIds() {
        if (mControllerService != null) {
            return mControllerService.getDeviceIds();
        }
        // An empty array rather than null, so a loop over the ids simply runs zero times.
        return new int[0];
    }

    /**
     * 铭文：获取五维演技数据
     */
    public static float[][] getCFiveDTechEvent(int deviceId) {
        if (mControllerService != null) {
            CFiveDTeachEvent cfte = mControllerService.getCFiveDTeachEvent(deviceId);
            if (cfte != null) {
                return cfte.getElements();
            }
        }
        // Five rows of four zeros when there is no service or no event.
        return new float[5][4];
    }

    /**
     * 铭文：设置Controller事件产生执行类型
     *
     * @param cmotiontype {@link CMotionType#REPORT_MOTION Motion}
     *                    , {@link CMotionType#REPORT_TOUCH Motion+Touch}
     */
    public static void setMotionType(int cmotiontype) {
        if (mControllerService != null) {
            mControllerService.setMotionType(cmotiontype);
        }
    }

    /**
     * 铭文：获取传感器数据
     *
     * @param type     传感器类型，如{@link CSensorEvent#TYPE_ACCELEROMETER CSensorEvent.TYPE_ACCELEROMETER}
     * @return 传感器数据  float[xyz]
     */
    public static float[] getCSensorEvent(int type, int deviceId) {
        if (mControllerService != null) {
            CSensorEvent cse = mControllerService.getCSensorEvent(type, deviceId);
            if (cse != null) {
                // Returns the event's own values array without copying it, so a caller's edits
                // change that event; it is null if the event was built from a Bundle without
                // "values".
                return cse.getValues();
            }
        }
        return new float[3];
    }

    /**
     * 铭文：获取骑车把手角度数据
     *
     * @return 骑车把手角度数据 int
     */
    public static int getCBike(int deviceId) {
        if (mControllerService != null) {
            CBikeEvent cbe = mControllerService.getCBikeEvent(deviceId);
            if (cbe != null) {
                return cbe.getAngle();
            }
        }
        // 0 covers both no service and no bike event.
        return 0;
    }

    /**
     * 铭文：获取头显或手柄位置四元素数据
     *
     * @param deviceId 设备ID
     * @param type     定位类型
     */
    public static float[] getCPoseEvent(int type, int deviceId) {
        if (mControllerService != null) {
            CPoseEvent cpe = mControllerService.getCPoseEvent(type, deviceId);
            if (cpe != null) {
                return cpe.getUnityMessage();
            }
        }
        // Eight zeros when there is no service or no pose event.
        return new float[8];
    }

    /**
     * 铭文：判断Nolo手柄是否连接
     *
     * @see IIControllerService#isNoloConnected(int type)
     */
    public static boolean isDeviceConn(int type) {
        if (mControllerService != null) {
            return mControllerService.isNoloConnected(type);
        }
        return false;
    }

    /**
     * 铭文：获取Controller服务支持设备列表
     *
     * @return 设备列表
     */
    public static List<String> getCSupportDevices() {
        if (mControllerService != null) {
            return mControllerService.getCSupportDevices();
        }
        // Null rather than an empty list when there is no service, unlike getDeviceIds, so callers
        // must check for null.
        return null;
    }


    /**
     * 铭文：获取传感器数据
     *
     * @param type     {@link CSensorEvent#TYPE_ACCELEROMETER CSensorEvent.TYPE_ACCELEROMETER},
     *                 {@link CSensorEvent#TYPE_MAGNETIC CSensorEvent.TYPE_MAGNETIC}
     * @return CSensorEvent
     */
    public static CSensorEvent getCSensorEvent2(int type, int deviceId) {
        if (mControllerService != null) {
            return mControllerService.getCSensorEvent(type, deviceId);
        }
        // Returns the whole event, or null either with no service or when the service has no such
        // event.
        return null;
    }

    /**
     * 铭文：获取骑车把手角度数据2
     *
     * @return CBikeEvent
     */
    public static CBikeEvent getCBikeEvent(int deviceId) {
        if (mControllerService != null) {
            return mControllerService.getCBikeEvent(deviceId);
        }
        return null;
    }


    /**
     * 铭文：获取Controller服务设备列表
     *
     * @return 设备列表
     */
    public static List<CDevice> getCDevices() {
        if (mControllerService != null) {
            return mControllerService.getCDevices();
        }
        // Null without a service, so callers must check before iterating.
        return null;
    }

    /**
     * 铭文：建立BLE连接
     *
     * @param device 目标（地址）
     * @see IIControllerService#connect
     */
    public static void connect(BluetoothDevice device) {
        if (mControllerService != null) {
            // Does nothing before onStart or after onStop.
            mControllerService.connect(device);
        }
    }


    /**
     * 铭文：断开BLE连接
     *
     * @param device 目标（地址）
     * @see IIControllerService#disconnect
     */
    public static void disconnect(BluetoothDevice device) {
        if (mControllerService != null) {
            mControllerService.disconnect(device);
        }
    }

    /**
     * 铭文：获取左右手配置
     *
     * @return 左右手配置
     * @see IIControllerService#getHandMode
     */
    public static int getHandMode() {
        if (mControllerService != null) {
            return mControllerService.getHandMode();
        }
        // 0x00 fallback, the same value that getDeviceType returns without a service.
        return 0x00;
    }

    /**
     * 铭文：注册设备回调
     *
     * @param listener 回调
     *                 <p>
     *                 {@link IIControllerService#setOnDeviceListener}
     */
    public static void setOnDeviceListener(IIControllerService.OnDeviceListener listener) {
        if (mControllerService != null) {
            // A listener passed before onStart or after onStop is dropped rather than kept for
            // later, so register only after starting.
            mControllerService.setOnDeviceListener(listener);
        }
    }

}
