package ralvaren.controller.sdk;

import android.bluetooth.BluetoothDevice;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.function.Function;

/**
 * The remote controller service bound through the action "ralvaren.controller.service". Events
 * travel as Bundles, each read back by the matching C*Event class. Codes 1 to 29 follow the
 * declaration order below, and each Proxy method writes its arguments in the order onTransact
 * reads them.
 */
public interface IControllerService extends IInterface {

    void registerListener(IControllerListener listener) throws RemoteException;

    void unregisterListener(IControllerListener listener) throws RemoteException;

    void connect(BluetoothDevice device) throws RemoteException;

    void disconnect(BluetoothDevice device) throws RemoteException;

    void setHandMode(int mode) throws RemoteException;

    int getHandMode() throws RemoteException;

    int getVersion() throws RemoteException;

    int checkAutoConn(String mac) throws RemoteException;

    String getParameters(String key) throws RemoteException;

    void setParameters(String kv) throws RemoteException;

    int[] getCKeyState(int deviceId) throws RemoteException;

    int[] getCKeyState2(int type, int deviceId) throws RemoteException;

    Bundle getCTouchEvent(int deviceId) throws RemoteException;

    Bundle getCTouchEvent2(int type, int deviceId) throws RemoteException;

    Bundle getCMotionEvent(int deviceId) throws RemoteException;

    Bundle getCQuatEvent(int deviceId) throws RemoteException;

    Bundle getCBrainEvent(int deviceId) throws RemoteException;

    Bundle getCBlinkEvent(int deviceId) throws RemoteException;

    Bundle getCGestureEvent(int deviceId) throws RemoteException;

    Bundle getCFiveDTechEvent(int deviceId) throws RemoteException;

    Bundle getCSensorEvent(int type, int deviceId) throws RemoteException;

    Bundle getCBikeEvent(int deviceId) throws RemoteException;

    Bundle getCPoseEvent(int type, int deviceId) throws RemoteException;

    int[] getDeviceIds() throws RemoteException;

    Bundle[] getDevices() throws RemoteException;

    String[] getSupportDevices() throws RemoteException;

    boolean isNoloConnected(int type) throws RemoteException;

    int getDeviceMode(String mac) throws RemoteException;

    void enableToast(boolean enable) throws RemoteException;

    public abstract class Stub extends Binder implements IControllerService {

        static final String DESCRIPTOR = "ralvaren.controller.sdk.IControllerService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself is returned; any other
         * binder gets a new Proxy.
         */
        public static IControllerService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IControllerService)) {
                return (IControllerService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < 1 || code > 29) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // Arguments are read left to right, in the order the Proxy writes them.
            switch (code) {
                case 1:
                    registerListener(IControllerListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 2:
                    unregisterListener(IControllerListener.Stub.asInterface(data.readStrongBinder()));
                    break;
                case 3:
                    connect(data.readTypedObject(BluetoothDevice.CREATOR));
                    break;
                case 4:
                    disconnect(data.readTypedObject(BluetoothDevice.CREATOR));
                    break;
                case 5:
                    setHandMode(data.readInt());
                    break;
                case 6:
                    return reply(reply, getHandMode());
                case 7:
                    return reply(reply, getVersion());
                case 8:
                    return reply(reply, checkAutoConn(data.readString()));
                case 9:
                    reply.writeNoException();
                    reply.writeString(getParameters(data.readString()));
                    return true;
                case 10:
                    setParameters(data.readString());
                    break;
                case 11:
                    return reply(reply, getCKeyState(data.readInt()));
                case 12:
                    return reply(reply, getCKeyState2(data.readInt(), data.readInt()));
                case 13:
                    return reply(reply, getCTouchEvent(data.readInt()));
                case 14:
                    return reply(reply, getCTouchEvent2(data.readInt(), data.readInt()));
                case 15:
                    return reply(reply, getCMotionEvent(data.readInt()));
                case 16:
                    return reply(reply, getCQuatEvent(data.readInt()));
                case 17:
                    return reply(reply, getCBrainEvent(data.readInt()));
                case 18:
                    return reply(reply, getCBlinkEvent(data.readInt()));
                case 19:
                    return reply(reply, getCGestureEvent(data.readInt()));
                case 20:
                    return reply(reply, getCFiveDTechEvent(data.readInt()));
                case 21:
                    return reply(reply, getCSensorEvent(data.readInt(), data.readInt()));
                case 22:
                    return reply(reply, getCBikeEvent(data.readInt()));
                case 23:
                    return reply(reply, getCPoseEvent(data.readInt(), data.readInt()));
                case 24:
                    return reply(reply, getDeviceIds());
                case 25: {
                    Bundle[] _result = getDevices();
                    reply.writeNoException();
                    reply.writeTypedArray(_result, 0);
                    return true;
                }
                case 26: {
                    String[] _result = getSupportDevices();
                    reply.writeNoException();
                    reply.writeStringArray(_result);
                    return true;
                }
                case 27:
                    return reply(reply, isNoloConnected(data.readInt()) ? 1 : 0);
                case 28:
                    return reply(reply, getDeviceMode(data.readString()));
                case 29:
                    enableToast(data.readInt() != 0);
                    break;
            }
            // The calls that return nothing.
            reply.writeNoException();
            return true;
        }

        private static boolean reply(Parcel reply, int result) {
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        private static boolean reply(Parcel reply, int[] result) {
            reply.writeNoException();
            reply.writeIntArray(result);
            return true;
        }

        private static boolean reply(Parcel reply, Bundle result) {
            reply.writeNoException();
            reply.writeBundle(result);
            return true;
        }

        static final class Proxy implements IControllerService {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }

            /**
             * A request Parcel that already carries the interface token.
             */
            private Parcel request() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Sends the request synchronously and reads the reply, past its exception header,
             * with read (none for a call that returns nothing). Both Parcels are recycled.
             */
            private <T> T call(int code, Parcel data, Function<Parcel, T> read)
                    throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    return read == null ? null : read.apply(reply);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private Bundle callBundle(int code, Parcel data) throws RemoteException {
                return call(code, data, reply -> reply.readBundle(getClass().getClassLoader()));
            }

            private Bundle callBundle(int code, int arg) throws RemoteException {
                Parcel data = request();
                data.writeInt(arg);
                return callBundle(code, data);
            }

            private Bundle callBundle(int code, int arg0, int arg1) throws RemoteException {
                Parcel data = request();
                data.writeInt(arg0);
                data.writeInt(arg1);
                return callBundle(code, data);
            }

            @Override
            public void registerListener(IControllerListener listener) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(1, data, null);
            }

            @Override
            public void unregisterListener(IControllerListener listener) throws RemoteException {
                Parcel data = request();
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                call(2, data, null);
            }

            @Override
            public void connect(BluetoothDevice device) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(device, 0);
                call(3, data, null);
            }

            @Override
            public void disconnect(BluetoothDevice device) throws RemoteException {
                Parcel data = request();
                data.writeTypedObject(device, 0);
                call(4, data, null);
            }

            @Override
            public void setHandMode(int mode) throws RemoteException {
                Parcel data = request();
                data.writeInt(mode);
                call(5, data, null);
            }

            @Override
            public int getHandMode() throws RemoteException {
                return call(6, request(), Parcel::readInt);
            }

            @Override
            public int getVersion() throws RemoteException {
                return call(7, request(), Parcel::readInt);
            }

            @Override
            public int checkAutoConn(String mac) throws RemoteException {
                Parcel data = request();
                data.writeString(mac);
                return call(8, data, Parcel::readInt);
            }

            @Override
            public String getParameters(String key) throws RemoteException {
                Parcel data = request();
                data.writeString(key);
                return call(9, data, Parcel::readString);
            }

            @Override
            public void setParameters(String kv) throws RemoteException {
                Parcel data = request();
                data.writeString(kv);
                call(10, data, null);
            }

            @Override
            public int[] getCKeyState(int deviceId) throws RemoteException {
                Parcel data = request();
                data.writeInt(deviceId);
                return call(11, data, Parcel::createIntArray);
            }

            @Override
            public int[] getCKeyState2(int type, int deviceId) throws RemoteException {
                Parcel data = request();
                data.writeInt(type);
                data.writeInt(deviceId);
                return call(12, data, Parcel::createIntArray);
            }

            @Override
            public Bundle getCTouchEvent(int deviceId) throws RemoteException {
                return callBundle(13, deviceId);
            }

            @Override
            public Bundle getCTouchEvent2(int type, int deviceId) throws RemoteException {
                return callBundle(14, type, deviceId);
            }

            @Override
            public Bundle getCMotionEvent(int deviceId) throws RemoteException {
                return callBundle(15, deviceId);
            }

            @Override
            public Bundle getCQuatEvent(int deviceId) throws RemoteException {
                return callBundle(16, deviceId);
            }

            @Override
            public Bundle getCBrainEvent(int deviceId) throws RemoteException {
                return callBundle(17, deviceId);
            }

            @Override
            public Bundle getCBlinkEvent(int deviceId) throws RemoteException {
                return callBundle(18, deviceId);
            }

            @Override
            public Bundle getCGestureEvent(int deviceId) throws RemoteException {
                return callBundle(19, deviceId);
            }

            @Override
            public Bundle getCFiveDTechEvent(int deviceId) throws RemoteException {
                return callBundle(20, deviceId);
            }

            @Override
            public Bundle getCSensorEvent(int type, int deviceId) throws RemoteException {
                return callBundle(21, type, deviceId);
            }

            @Override
            public Bundle getCBikeEvent(int deviceId) throws RemoteException {
                return callBundle(22, deviceId);
            }

            @Override
            public Bundle getCPoseEvent(int type, int deviceId) throws RemoteException {
                return callBundle(23, type, deviceId);
            }

            @Override
            public int[] getDeviceIds() throws RemoteException {
                return call(24, request(), Parcel::createIntArray);
            }

            @Override
            public Bundle[] getDevices() throws RemoteException {
                return call(25, request(), reply -> reply.createTypedArray(Bundle.CREATOR));
            }

            @Override
            public String[] getSupportDevices() throws RemoteException {
                return call(26, request(), Parcel::createStringArray);
            }

            @Override
            public boolean isNoloConnected(int type) throws RemoteException {
                Parcel data = request();
                data.writeInt(type);
                return call(27, data, Parcel::readInt) != 0;
            }

            @Override
            public int getDeviceMode(String mac) throws RemoteException {
                Parcel data = request();
                data.writeString(mac);
                return call(28, data, Parcel::readInt);
            }

            @Override
            public void enableToast(boolean enable) throws RemoteException {
                Parcel data = request();
                data.writeInt(enable ? 1 : 0);
                call(29, data, null);
            }
        }
    }
}
