/*
 * Describes one connected controller: its numeric model type, its control mode, whether it reports
 * quaternions, and either an Android Bluetooth device, a USB device, or just a name. Each of the
 * three field-setting constructors starts from one of those three sources. getBundle and the
 * Bundle constructor serialize the object and choose which fields to carry by which device handle
 * is present. equals and hashCode compare all six fields, so two descriptions match only when
 * model, mode, flag, name and both handles agree.
 */
package ralvaren.controller.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;

public class CDevice {
    /**
     * Model ids are grouped by transport: Bluetooth models take 11 to 25, USB models 101 to 108
     * and the other device 1001. For example, DEVICE_PICO is 10 + 15 = 25 and DEVICE_NOLO_SIXDOF
     * is 100 + 8 = 108.
     */
    private static final int BASE_BLUE_DEVICE_TYPE  = 10;//蓝牙设备起始ID
    private static final int BASE_USB_DEVICE_TYPE   = 100;//USB设备起始ID
    private static final int BASE_OTHER_DEVICE_TYPE = 1000;//其他设备ID

    public static final int DEVICE_CUBAND = BASE_BLUE_DEVICE_TYPE + 1;// 小测4.0
    public static final int DEVICE_GFORCE = BASE_BLUE_DEVICE_TYPE + 2;// GForce
    public static final int DEVICE_XIAOG = BASE_BLUE_DEVICE_TYPE + 3;// 小格
    public static final int DEVICE_XIMMERSE = BASE_BLUE_DEVICE_TYPE + 4;//XIMMERSE
    public static final int DEVICE_FIVED_TECH = BASE_BLUE_DEVICE_TYPE + 5;//五维科技
    public static final int DEVICE_NINE_WIVI = BASE_BLUE_DEVICE_TYPE + 6;//绝艺虚拟现实手柄
    public static final int DEVICE_NINE_YUNSHU = BASE_BLUE_DEVICE_TYPE + 7;//渊数
    public static final int DEVICE_BIKE = BASE_BLUE_DEVICE_TYPE + 8;//智能远程控制车
    public static final int DEVICE_DAYDREAM = BASE_BLUE_DEVICE_TYPE + 9;//谷歌手柄
    public static final int DEVICE_XWG = BASE_BLUE_DEVICE_TYPE + 10;//先未感·Mirage
    public static final int DEVICE_EMDOOR_X1 = BASE_BLUE_DEVICE_TYPE + 11;//EMDOOR X1
    public static final int DEVICE_CLEER = BASE_BLUE_DEVICE_TYPE + 12;//GameProfits Cleer
    public static final int DEVICE_REALMAX = BASE_BLUE_DEVICE_TYPE + 13;//RealMax 手柄
    public static final int DEVICE_QIYI = BASE_BLUE_DEVICE_TYPE + 14; //奇艺
    public static final int DEVICE_PICO = BASE_BLUE_DEVICE_TYPE + 15; //Pico

    public static final int DEVICE_NEO = BASE_OTHER_DEVICE_TYPE + 1;//NEO小盒子

    public static final int DEVICE_NINE_GUN = BASE_USB_DEVICE_TYPE + 1;// 绝艺真感枪
    public static final int DEVICE_NINE_GAMEPAD = BASE_USB_DEVICE_TYPE + 2;// 绝艺手柄
    public static final int DEVICE_NINE_GAMEPAD_NEW = BASE_USB_DEVICE_TYPE + 3;// 绝艺升级版手柄
    public static final int DEVICE_EX_SENSOR = BASE_USB_DEVICE_TYPE + 4;// 外置4.0
    public static final int DEVICE_NINE_YOUJIAN = BASE_USB_DEVICE_TYPE + 5;//绝艺有间
    public static final int DEVICE_NINE_GAMEPAD3 = BASE_USB_DEVICE_TYPE + 6;// 绝艺手柄3
    public static final int DEVICE_NINE_EMDOORX1 = BASE_USB_DEVICE_TYPE + 7;// 绝艺手柄 emdoorx1
    public static final int DEVICE_NOLO_SIXDOF = BASE_USB_DEVICE_TYPE + 8;// nolo六自由度


    /**
     * Modes form a separate 0-to-5 series held in the mode field, independent of the type ids
     * above.
     */
    public static final int MODE_CONTROLLER = 0;
    public static final int MODE_GESTURE = 1;
    public static final int MODE_BRAND = 2;
    public static final int MODE_BIKE = 3;
    public static final int MODE_GUN = 4;
    public static final int MODE_DOUBLE_CONTROLLER = 5;

    private BluetoothDevice bdevice;
    private UsbDevice udevice;
    private boolean isQuat;
    private int type;//设备型号
    private String name;//设备名称
    //控制模式 取值见MODE_*常量 默认为0
    private int mode;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isQuat() {
        return isQuat;
    }

    public void setQuat(boolean isQuat) {
        this.isQuat = isQuat;
    }

    public void setBdevice(BluetoothDevice bdevice) {
        this.bdevice = bdevice;
    }

    public void setUdevice(UsbDevice udevice) {
        this.udevice = udevice;
    }

    public CDevice(BluetoothDevice device, boolean isQuat, int type, int mode) {
        this.bdevice = device;
        this.isQuat = isQuat;
        this.type = type;
        this.mode = mode;
    }

    /**
     * Never sets mode, so a USB device reports MODE_CONTROLLER. getBundle for such an object
     * stores the USB handle and the name but not the mode.
     */
    public CDevice(UsbDevice device, String name,boolean isQuat, int type) {
        this.udevice = device;
        this.isQuat = isQuat;
        this.type = type;
        this.name = name;
    }

    public CDevice(String name, boolean isQuat, int type, int mode) {
        this.name = name;
        this.isQuat = isQuat;
        this.type = type;
        this.mode = mode;
    }

    /**
     * Mirrors getBundle. The Bluetooth handle is checked first, so when a Bundle carries both
     * handles only bdevice and mode are restored and udevice stays null. Fields not read in the
     * chosen branch keep their defaults: a Bluetooth device comes back without its name and a USB
     * device with mode 0, so the result can differ from the object that was serialized.
     */
    public CDevice(Bundle bun) {
        if (bun != null) {
            this.type = bun.getInt("type");
            this.isQuat = bun.getBoolean("isQuat");
            if (bun.getParcelable("bdevice") != null) {
                this.bdevice = bun.getParcelable("bdevice");
                this.mode = bun.getInt("mode");
            } else if (bun.getParcelable("udevice") != null) {
                this.udevice = bun.getParcelable("udevice");
                this.name = bun.getString("name");
            } else {
                this.name = bun.getString("name");
                this.mode = bun.getInt("mode");
            }
        }
    }

    /**
     * Always writes type and isQuat; the rest depends on the source. Bluetooth writes bdevice and
     * mode, USB writes udevice and name, and a device with neither writes name and mode, so a
     * Bluetooth device never carries its name through a Bundle.
     */
    public Bundle getBundle() {
        Bundle bun = new Bundle();
        bun.putInt("type", type);
        bun.putBoolean("isQuat", isQuat);
        if (bdevice != null) {
            bun.putParcelable("bdevice", bdevice);
            bun.putInt("mode", mode);
        } else if (udevice != null) {
            bun.putParcelable("udevice", udevice);
            bun.putString("name", name);
        } else {
            bun.putString("name", name);
            bun.putInt("mode", mode);
        }
        return bun;
    }

    public BluetoothDevice getBdevice() {
        return bdevice;
    }

    public UsbDevice getUdevice() {
        return udevice;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CDevice cDevice = (CDevice) o;

        if (isQuat != cDevice.isQuat) return false;
        if (type != cDevice.type) return false;
        if(mode != cDevice.mode) return false;
        if (bdevice != null ? !bdevice.equals(cDevice.bdevice) : cDevice.bdevice != null)
            return false;
        if (udevice != null ? !udevice.equals(cDevice.udevice) : cDevice.udevice != null)
            return false;
        return name != null ? name.equals(cDevice.name) : cDevice.name == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares and counts a null handle or name as 0,
        // so equal devices always hash alike.
        int result = bdevice != null ? bdevice.hashCode() : 0;
        result = 31 * result + (udevice != null ? udevice.hashCode() : 0);
        result = 31 * result + (isQuat ? 1 : 0);
        result = 31 * result + type;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + mode;
        return result;
    }
}
