/*
 * Finds gamepads that are already connected through the input-device profile and whose names match
 * a fixed list, then opens a GATT connection to one of them. It discovers a fixed service, turns
 * on notifications for one characteristic and keeps another for writing vibration commands.
 * mBluetoothGatt and mWriteCharaeristic are shared between the asynchronous GATT callbacks and the
 * public methods. init must run, and connection and discovery must finish, before startVibrate can
 * send anything. The handle and need_cancel flags drop repeated vibrate calls until a notification
 * arrives or cancelVibrate runs.
 */
package ralvaren.newgame.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;
import java.util.UUID;

@SuppressLint("NewApi")
public class NewgameManager {

    /**
     * Created lazily by getInstance, so only the context from the first call is kept; later calls
     * ignore their argument.
     */
    private static NewgameManager self;
    private Context mContext;

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Service looked up by UUID once service discovery has finished.
     */
    public String s_uuid = "91680001-1111-6666-8888-0123456789AB";
    /**
     * Characteristic that receives the 5-byte vibration commands.
     */
    public String d_uuid = "91680002-1111-6666-8888-0123456789AB";
    /**
     * Characteristic whose notifications clear the handle flag.
     */
    public String n_uuid = "91680003-1111-6666-8888-0123456789AB";
    /**
     * Stays null until onServicesDiscovered finds the d_uuid characteristic; both vibrate methods
     * write nothing while it is null.
     */
    BluetoothGattCharacteristic mWriteCharaeristic;
    private BluetoothDevice gatt_device;
    /**
     * Address last passed to connectGatt, which lets connect reuse mBluetoothGatt for the same
     * device instead of opening a new connection.
     */
    private String mAreadyAddress;
    /**
     * Standard Client Characteristic Configuration descriptor, written to switch notifications on
     * or off.
     */
    private String mNotifyUUID = "00002902-0000-1000-8000-00805f9b34fb";

    public static NewgameManager getInstance(Context context) {
        if (self == null) {
            self = new NewgameManager(context);
        }
        return self;
    }

    private NewgameManager(Context context) {
        mContext = context;
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled()) {
            Log.d(TAG, "bluetooth disenable");
        }
    }

    private String TAG = "NewgamePad";

    @SuppressLint("NewApi")
    private BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            if (devices != null && devices.size() > 0) {
                for (BluetoothDevice device : devices) {
                    Log.d(TAG, "device " + device.getName() + " connected");
                    if (device != null && device.getName() != null
                            && (device.getName().equals("BM-06CN")
                                || device.getName().startsWith("BM-06C")
                                || device.getName().equals("Newgamepad Q1"))) {
                        connect(device);
                    }
                }
            }
            // The proxy is released after this single pass, so devices that connect afterwards are
            // picked up only if init runs again.
            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }

        @Override
        public void onServiceDisconnected(int profile) {
        }
    };

    public void init() {
        // profile 4: input device (HID host)
        if (mBluetoothAdapter == null) {
            return;
        }
        mBluetoothAdapter.getProfileProxy(mContext, mProfileListener, 4);
    }

    public void destroy() {
        cancelVibrate();
    }

    /**
     * Set by a low-strength startVibrate call and cleared by any notification in
     * onCharacteristicChanged; while it is set, further low-strength calls are dropped.
     */
    private boolean handle = false;
    /**
     * Set by a stronger startVibrate call and cleared only by cancelVibrate.
     */
    private boolean need_cancel = false;

    public void startVibrate(int left, int right) {
        // Both strengths at most 10, for example (5, 8), take the notification-gated path; any
        // value above 10, for example (50, 0), takes the cancel-gated path.
        if (left <= 10 && right <= 10) {
            if (handle) {
                Log.e(TAG, "vibrate ack not handle");
                return;
            }
            handle = true;
        } else {
            if (need_cancel) {
                Log.e(TAG, "vibrate need cancel");
                return;
            }
            need_cancel = true;
        }
        if (mWriteCharaeristic != null) {
            byte[] value = new byte[5];
            value[0] = 0X20;
            value[1] = 0x05;
            value[2] = 0x02;
            // Strengths are clamped to 0..255, with right in byte 3 and left in byte 4: right 300
            // becomes 0xff and left -4 becomes 0.
            if (right < 0) {
                value[3] = 0;
            } else if (right > 255) {
                value[3] = (byte)0xff;
            } else {
                value[3] = (byte)right;
            }
            if (left < 0) {
                value[4] = 0;
            } else if (left > 255) {
                value[4] = (byte)0xff;
            } else {
                value[4] = (byte)left;
            }

            mWriteCharaeristic.setValue(value);
            Log.e(TAG, getHexString(value, 0, value.length));

            Log.d(TAG, "start vibrate:" + System.currentTimeMillis());
            // The write is asynchronous, and its completion is logged in onCharacteristicWrite.
            mBluetoothGatt.writeCharacteristic(mWriteCharaeristic);
        }
    }

    /**
     * Sends the same three-byte header with both strengths set to zero. It clears need_cancel even
     * when nothing can be written, and it does not touch handle.
     */
    public void cancelVibrate() {
        need_cancel = false;
        if (mWriteCharaeristic != null) {
            byte[] value = new byte[5];
            value[0] = 0X20;
            value[1] = 0x05;
            value[2] = 0x02;
            value[3] = (byte)0;
            value[4] = (byte)0;
            mWriteCharaeristic.setValue(value);

            Log.d(TAG, "cancel vibrate:" + System.currentTimeMillis());
            mBluetoothGatt.writeCharacteristic(mWriteCharaeristic);
        }
    }

    public boolean isBluetoothEnable() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.isEnabled();
        }
        return false;
    }

    public boolean enableBluetooth() {
        if (mBluetoothAdapter != null) {
            return mBluetoothAdapter.enable();
        }
        return false;
    }

    private BluetoothGattCallback callback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Keeps the object returned by connectGatt and adopts the callback's gatt only
                // when the field is still null; discovery is started on every connect.
                if (mBluetoothGatt == null) {
                    mBluetoothGatt = gatt;
                }
                mBluetoothGatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // If the service is absent, mWriteCharaeristic keeps its previous value, so vibrate
            // calls stay silent after a first connection.
            BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(s_uuid));
            if (service != null) {
                BluetoothGattCharacteristic chara = service.getCharacteristic(UUID
                        .fromString(n_uuid));
                if (chara != null) {
                    // The notification characteristic is set up before the write characteristic is
                    // stored, so an acknowledgement path is in place by the time vibrate commands
                    // can be sent.
                    if (setCharacteristicNotification(mBluetoothGatt, chara, true)) {
                        Log.d(TAG, "notify enable succ");
                    }
                }
                mWriteCharaeristic = service.getCharacteristic(UUID.fromString(d_uuid));
             }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.d(TAG, "changed timestamp:" + System.currentTimeMillis() + " "
                    + getHexString(characteristic.getValue(), 0, characteristic.getValue().length));
            // Any notification, whatever its contents, counts as the acknowledgement that
            // re-enables low-strength vibrate calls.
            handle = false;
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d(TAG, "write timestamp:" + System.currentTimeMillis() + " "
                    + getHexString(characteristic.getValue(), 0, characteristic.getValue().length));
        }

    };

    /**
     * Formats each byte as two lowercase hex digits followed by a space, padding values below 0x10
     * with a leading zero; for example, {0x20, 0x05} gives "20 05 ". offset + count must stay
     * within the buffer.
     */
    public static String getHexString(byte[] buffer, int offset, int count) {
        StringBuilder buf = new StringBuilder();
        for (int i = offset; i < (offset + count); i++) {
            if ((buffer[i] & 0xFF) < 0x10) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(buffer[i] & 0xFF)).append(" ");
        }
        return buf.toString();
    }

    /**
     * Single-byte form of the same format, for example (byte)0xff gives "ff ".
     */
    public String getHexString(byte buffer) {
        StringBuilder buf = new StringBuilder();
            if ((buffer & 0xFF) < 0x10) {
                buf.append("0");
            }
            buf.append(Integer.toHexString(buffer & 0xFF)).append(" ");
        return buf.toString();
    }

    public void connect(BluetoothDevice device) {
        if (null != device) {
            // Resolves the device again through the adapter by its address.
            gatt_device = mBluetoothAdapter.getRemoteDevice(device.getAddress());
            if (gatt_device == null) {
                Log.e(TAG, "gatt_device null");
                return;
            }
            boolean res = false;
            // Reconnects the existing GATT only for the same address as the last connect. res
            // stays false if that reconnect fails or there is nothing to reconnect.
            if (!TextUtils.isEmpty(mAreadyAddress)) {
                if (TextUtils.equals(gatt_device.getAddress(), mAreadyAddress)) {
                    if (mBluetoothGatt != null) {
                        res = mBluetoothGatt.connect();
                    }
                }
            }
            if (!res) {
                if (mBluetoothGatt != null) {
                    // The previous connection is closed before a new one is opened, so only one
                    // GATT client is held at a time.
                    mBluetoothGatt.close();
                }
                // autoConnect is false, so this attempts a direct connection; the results arrive
                // in callback.
                mBluetoothGatt = gatt_device.connectGatt(mContext, false, callback);
                mAreadyAddress = gatt_device.getAddress();
            }
        }
    }

    /**
     * Returns false if gatt is null or the characteristic has no configuration descriptor;
     * otherwise it returns whether the descriptor write was started.
     */
    public boolean setCharacteristicNotification(BluetoothGatt gatt,
            BluetoothGattCharacteristic chara, boolean enable) {
        if (gatt == null) {
            return false;
        }
        boolean ret = mBluetoothGatt.setCharacteristicNotification(chara,
                enable);
        byte[] value;
        if (enable) {
            value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else {
            value = BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE;
        }
        BluetoothGattDescriptor clientConfig = chara
                .getDescriptor(UUID.fromString(mNotifyUUID));
        if (clientConfig == null) {
            return false;
        }
        clientConfig.setValue(value);
        ret = mBluetoothGatt.writeDescriptor(clientConfig);
        return ret;
    }

}
