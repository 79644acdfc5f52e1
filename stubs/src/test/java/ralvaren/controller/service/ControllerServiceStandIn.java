package ralvaren.controller.service;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ralvaren.controller.sdk.IControllerListener;
import ralvaren.controller.sdk.IControllerService;

/**
 * Stand-in for the outside controller-service app that the SDK binds with the action
 * "ralvaren.controller.service". It keeps the client's listener, the parameters, hand mode, key
 * states, devices and the latest event of each kind per device, answers the SDK's queries from
 * them, and sends events to the listener as the app would.
 */
public class ControllerServiceStandIn extends IControllerService.Stub {

    public IControllerListener listener;
    public Boolean toastEnabled;
    public final List<Bundle> devices = new ArrayList<>();
    public final Set<BluetoothDevice> connected = new HashSet<>();
    private final Map<String, String> parameters = new HashMap<>();
    private final Map<String, Bundle> latest = new HashMap<>();
    private final Map<String, int[]> keyStates = new HashMap<>();
    private final int version;
    private int handMode;

    public ControllerServiceStandIn(int version) {
        this.version = version;
    }

    /**
     * Records a key press or release in the device's key states and sends it.
     */
    public void sendKey(Bundle key) throws RemoteException {
        int[] states = keyStates(key.getInt("type"), key.getInt("deviceId"));
        states[key.getInt("keycode")] = key.getInt("action");
        if (key.getInt("action") == 0) {
            listener.onCKeyDown(key);
        } else {
            listener.onCKeyUp(key);
        }
    }

    /**
     * Keeps the event as the latest of its kind for its device, then sends it to the listener
     * method of that kind ("Touch", "Motion", "Quat", "Sensor", "Gesture", "Brain", "Blink",
     * "Bike", "FiveDTech"; "Pose" is only kept, as no callback carries it).
     */
    public void send(String kind, Bundle event) throws RemoteException {
        int type = event.getInt(kind.equals("Sensor") ? "sensor_type" : "type");
        latest.put(kind + "#" + type + "#" + event.getInt("deviceId"), event);
        switch (kind) {
            case "Touch": listener.onCTouchEvent(event); break;
            case "Motion": listener.onCMotionEvent(event); break;
            case "Quat": listener.onCQuatEvent(event); break;
            case "Sensor": listener.onCSensorEvent(event); break;
            case "Gesture": listener.onCGestureEvent(event); break;
            case "Brain": listener.onCBrainEvent(event); break;
            case "Blink": listener.onCBlinkEvent(event); break;
            case "Bike": listener.onCBikeEvent(event); break;
            case "FiveDTech": listener.onCFiveDTechEvent(event); break;
            default: break;
        }
    }

    private Bundle latest(String kind, int type, int deviceId) {
        return latest.get(kind + "#" + type + "#" + deviceId);
    }

    private int[] keyStates(int type, int deviceId) {
        String key = type + "#" + deviceId;
        if (!keyStates.containsKey(key)) {
            keyStates.put(key, new int[256]);
        }
        return keyStates.get(key);
    }

    @Override
    public void registerListener(IControllerListener l) {
        listener = l;
    }

    @Override
    public void unregisterListener(IControllerListener l) {
        if (listener != null && l != null && listener.asBinder() == l.asBinder()) {
            listener = null;
        }
    }

    @Override
    public void connect(BluetoothDevice device) {
        connected.add(device);
    }

    @Override
    public void disconnect(BluetoothDevice device) {
        connected.remove(device);
    }

    @Override
    public void setHandMode(int mode) {
        handMode = mode;
    }

    @Override
    public int getHandMode() {
        return handMode;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public int checkAutoConn(String mac) {
        return getDeviceMode(mac) >= 0 ? 1 : 0;
    }

    @Override
    public String getParameters(String key) {
        return parameters.get(key);
    }

    /**
     * Takes "key=value" pairs separated by ';'.
     */
    @Override
    public void setParameters(String kv) {
        for (String pair : kv.split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                parameters.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
    }

    @Override
    public int[] getCKeyState(int deviceId) {
        return keyStates(0, deviceId);
    }

    @Override
    public int[] getCKeyState2(int type, int deviceId) {
        return keyStates(type, deviceId);
    }

    @Override
    public Bundle getCTouchEvent(int deviceId) {
        return latest("Touch", 0, deviceId);
    }

    @Override
    public Bundle getCTouchEvent2(int type, int deviceId) {
        return latest("Touch", type, deviceId);
    }

    @Override
    public Bundle getCMotionEvent(int deviceId) {
        return latest("Motion", 0, deviceId);
    }

    @Override
    public Bundle getCQuatEvent(int deviceId) {
        return latest("Quat", 0, deviceId);
    }

    @Override
    public Bundle getCBrainEvent(int deviceId) {
        return latest("Brain", 0, deviceId);
    }

    @Override
    public Bundle getCBlinkEvent(int deviceId) {
        return latest("Blink", 0, deviceId);
    }

    @Override
    public Bundle getCGestureEvent(int deviceId) {
        return latest("Gesture", 0, deviceId);
    }

    @Override
    public Bundle getCFiveDTechEvent(int deviceId) {
        return latest("FiveDTech", 0, deviceId);
    }

    @Override
    public Bundle getCSensorEvent(int type, int deviceId) {
        return latest("Sensor", type, deviceId);
    }

    @Override
    public Bundle getCBikeEvent(int deviceId) {
        return latest("Bike", 0, deviceId);
    }

    @Override
    public Bundle getCPoseEvent(int type, int deviceId) {
        return latest("Pose", type, deviceId);
    }

    @Override
    public int[] getDeviceIds() {
        int[] ids = new int[devices.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = i;
        }
        return ids;
    }

    @Override
    public Bundle[] getDevices() {
        return devices.toArray(new Bundle[0]);
    }

    @Override
    public String[] getSupportDevices() {
        String[] names = new String[devices.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = devices.get(i).getString("name");
        }
        return names;
    }

    @Override
    public boolean isNoloConnected(int type) {
        return latest("Pose", type, 0) != null;
    }

    @Override
    public int getDeviceMode(String mac) {
        for (Bundle device : devices) {
            BluetoothDevice bdevice = device.getParcelable("bdevice");
            if (bdevice != null && bdevice.getAddress().equals(mac)) {
                return device.getInt("mode");
            }
        }
        return -1;
    }

    @Override
    public void enableToast(boolean enable) {
        toastEnabled = enable;
    }
}
