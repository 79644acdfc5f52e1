package ralvaren.newgame.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.IBinder;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Rumble on the Newgame pad as a game drives it through NewgameUnity, with Robolectric's
 * Bluetooth shadows playing a pad paired and connected over the HID host profile.
 */
@RunWith(RobolectricTestRunner.class)
public class NewgameSdkTest {

    private static final UUID SERVICE = UUID.fromString("91680001-1111-6666-8888-0123456789AB");
    private static final UUID WRITE = UUID.fromString("91680002-1111-6666-8888-0123456789AB");
    private static final UUID NOTIFY = UUID.fromString("91680003-1111-6666-8888-0123456789AB");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter adapter;
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() throws Exception {
        // The manager is a process-wide singleton: each test starts as a fresh game would.
        Field self = NewgameManager.class.getDeclaredField("self");
        self.setAccessible(true);
        self.set(null, null);
        NewgameUnity.manager = null;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Pairs and connects a pad of the given name over the HID host profile (4), then starts the
     * SDK as a game does.
     */
    private BluetoothDevice initWithPad(String name, BluetoothDevice... before) {
        BluetoothDevice pad = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(pad).setName(name);
        shadowOf(adapter).setProfileProxy(4, new BluetoothProfile() {
            public List<BluetoothDevice> getConnectedDevices() {
                List<BluetoothDevice> devices = new ArrayList<>(List.of(before));
                devices.add(pad);
                return devices;
            }

            public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) {
                return getConnectedDevices();
            }

            public int getConnectionState(BluetoothDevice device) {
                return device.equals(pad) ? STATE_CONNECTED : STATE_DISCONNECTED;
            }

            public BluetoothAdapter getAdapter() {
                return adapter;
            }

            public void onServiceConnected(IBinder service) {
            }

            public void onServiceDisconnected() {
            }
        });
        NewgameUnity.init(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    /** The pad's side of GATT: it offers the rumble service and connects. */
    private ShadowBluetoothGatt connectGatt(BluetoothDevice pad) {
        BluetoothGatt gatt = shadowOf(pad).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        shadowOf(pad).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS,
                BluetoothProfile.STATE_CONNECTED);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowGatt;
    }

    private static byte[] rumble(int right, int left) {
        return new byte[]{0x20, 0x05, 0x02, (byte) right, (byte) left};
    }

    @Test
    public void aGameRumblesThePad() {
        BluetoothDevice pad = initWithPad("BM-06CN");
        ShadowBluetoothGatt gatt = connectGatt(pad);

        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notify.getDescriptor(CLIENT_CONFIG).getValue());

        NewgameUnity.startVibrate(300, -5);
        assertArrayEquals(rumble(0x00, 0xff), gatt.getLatestWrittenBytes());
        NewgameUnity.cancelVibrate();
        assertArrayEquals(rumble(0, 0), gatt.getLatestWrittenBytes());
        NewgameUnity.startVibrate(100, 200);
        assertArrayEquals(rumble(200, 100), gatt.getLatestWrittenBytes());
        NewgameUnity.startVibrate(8, 3);
        assertArrayEquals(rumble(3, 8), gatt.getLatestWrittenBytes());
        NewgameUnity.destroy();
        assertArrayEquals(rumble(0, 0), gatt.getLatestWrittenBytes());
    }

    @Test
    public void aPadWithAnotherNameIsNotOpened() {
        BluetoothDevice pad = initWithPad("Other Gamepad");

        assertTrue(shadowOf(pad).getBluetoothGatts().isEmpty());
    }

    /** A connected device without a name is skipped; the pad after it is still opened. */
    @Test
    public void anUnnamedDeviceBeforeThePadIsSkipped() {
        BluetoothDevice pad = initWithPad("BM-06CN", adapter.getRemoteDevice("66:77:88:99:AA:BB"));

        assertEquals(1, shadowOf(pad).getBluetoothGatts().size());
    }

    /**
     * A strong rumble holds until it is cancelled; a weak one holds until the pad notifies.
     */
    @Test
    public void aRumbleHoldsTheNextOneOfItsKind() {
        BluetoothDevice pad = initWithPad("BM-06C2");
        ShadowBluetoothGatt gatt = connectGatt(pad);

        NewgameUnity.startVibrate(100, 100);
        NewgameUnity.startVibrate(50, 60);
        assertArrayEquals(rumble(100, 100), gatt.getLatestWrittenBytes());

        NewgameUnity.startVibrate(5, 6);
        NewgameUnity.startVibrate(7, 8);
        assertArrayEquals(rumble(6, 5), gatt.getLatestWrittenBytes());
        notify.setValue(new byte[]{0x21});
        gatt.getGattCallback().onCharacteristicChanged(shadowOf(pad).getBluetoothGatts().get(0), notify);
        NewgameUnity.startVibrate(7, 8);
        assertArrayEquals(rumble(8, 7), gatt.getLatestWrittenBytes());
    }

    @Test
    public void callsBeforeInitAreIgnored() {
        NewgameUnity.startVibrate(100, 100);
        NewgameUnity.cancelVibrate();
        assertNull(NewgameUnity.manager);
    }
}
