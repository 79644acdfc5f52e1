package ralvaren.controller.sdk;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The client's callback, registered with IControllerService. The service sends each event as a
 * Bundle and polls the client's state through the queries. Codes 1 to 21 follow the declaration
 * order below.
 */
public interface IControllerListener extends IInterface {

    void onCKeyDown(Bundle bun) throws RemoteException;

    void onCKeyUp(Bundle bun) throws RemoteException;

    void onCMotionEvent(Bundle bun) throws RemoteException;

    void onCQuatEvent(Bundle bun) throws RemoteException;

    boolean isGoogleMode() throws RemoteException;

    void onDeviceConnectState(int state, Bundle bun) throws RemoteException;

    void onCBlinkEvent(Bundle bun) throws RemoteException;

    void onCBrainEvent(Bundle bun) throws RemoteException;

    void onCGestureEvent(Bundle bun) throws RemoteException;

    void onCTouchEvent(Bundle bun) throws RemoteException;

    void onCFiveDTechEvent(Bundle bun) throws RemoteException;

    void onCRotationEvent(Bundle bun) throws RemoteException;

    int getCMotionType() throws RemoteException;

    void onCSensorEvent(Bundle bun) throws RemoteException;

    int getVersion() throws RemoteException;

    void onCBikeEvent(Bundle bun) throws RemoteException;

    boolean isXVREngine() throws RemoteException;

    boolean isSdkEnable() throws RemoteException;

    boolean isCamreaGesture() throws RemoteException;

    void onBatteryLevel(int level, Bundle bun) throws RemoteException;

    boolean isForce() throws RemoteException;

    public abstract class Stub extends Binder implements IControllerListener {

        static final String DESCRIPTOR = "ralvaren.controller.sdk.IControllerListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. In the same process the Stub itself is returned; any other
         * binder gets a new Proxy.
         */
        public static IControllerListener asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IControllerListener)) {
                return (IControllerListener) iin;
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
            if (code < 1 || code > 21) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            int result = 0;
            // Arguments are read left to right, in the order the Proxy writes them.
            switch (code) {
                case 1:
                    onCKeyDown(data.readBundle(getClass().getClassLoader()));
                    break;
                case 2:
                    onCKeyUp(data.readBundle(getClass().getClassLoader()));
                    break;
                case 3:
                    onCMotionEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 4:
                    onCQuatEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 5:
                    result = isGoogleMode() ? 1 : 0;
                    break;
                case 6:
                    onDeviceConnectState(data.readInt(), data.readBundle(getClass().getClassLoader()));
                    break;
                case 7:
                    onCBlinkEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 8:
                    onCBrainEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 9:
                    onCGestureEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 10:
                    onCTouchEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 11:
                    onCFiveDTechEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 12:
                    onCRotationEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 13:
                    result = getCMotionType();
                    break;
                case 14:
                    onCSensorEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 15:
                    result = getVersion();
                    break;
                case 16:
                    onCBikeEvent(data.readBundle(getClass().getClassLoader()));
                    break;
                case 17:
                    result = isXVREngine() ? 1 : 0;
                    break;
                case 18:
                    result = isSdkEnable() ? 1 : 0;
                    break;
                case 19:
                    result = isCamreaGesture() ? 1 : 0;
                    break;
                case 20:
                    onBatteryLevel(data.readInt(), data.readBundle(getClass().getClassLoader()));
                    break;
                case 21:
                    result = isForce() ? 1 : 0;
                    break;
            }
            // Every reply carries one int: the query's answer, or 0 after an event.
            reply.writeNoException();
            reply.writeInt(result);
            return true;
        }

        static final class Proxy implements IControllerListener {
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
             * Sends the request synchronously and returns the int of the reply. Both Parcels are
             * recycled.
             */
            private int call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    binder.transact(code, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            private void send(int code, Bundle bun) throws RemoteException {
                Parcel data = request();
                data.writeBundle(bun);
                call(code, data);
            }

            private void send(int code, int arg, Bundle bun) throws RemoteException {
                Parcel data = request();
                data.writeInt(arg);
                data.writeBundle(bun);
                call(code, data);
            }

            private int query(int code) throws RemoteException {
                return call(code, request());
            }

            @Override
            public void onCKeyDown(Bundle bun) throws RemoteException {
                send(1, bun);
            }

            @Override
            public void onCKeyUp(Bundle bun) throws RemoteException {
                send(2, bun);
            }

            @Override
            public void onCMotionEvent(Bundle bun) throws RemoteException {
                send(3, bun);
            }

            @Override
            public void onCQuatEvent(Bundle bun) throws RemoteException {
                send(4, bun);
            }

            @Override
            public boolean isGoogleMode() throws RemoteException {
                return query(5) != 0;
            }

            @Override
            public void onDeviceConnectState(int state, Bundle bun) throws RemoteException {
                send(6, state, bun);
            }

            @Override
            public void onCBlinkEvent(Bundle bun) throws RemoteException {
                send(7, bun);
            }

            @Override
            public void onCBrainEvent(Bundle bun) throws RemoteException {
                send(8, bun);
            }

            @Override
            public void onCGestureEvent(Bundle bun) throws RemoteException {
                send(9, bun);
            }

            @Override
            public void onCTouchEvent(Bundle bun) throws RemoteException {
                send(10, bun);
            }

            @Override
            public void onCFiveDTechEvent(Bundle bun) throws RemoteException {
                send(11, bun);
            }

            @Override
            public void onCRotationEvent(Bundle bun) throws RemoteException {
                send(12, bun);
            }

            @Override
            public int getCMotionType() throws RemoteException {
                return query(13);
            }

            @Override
            public void onCSensorEvent(Bundle bun) throws RemoteException {
                send(14, bun);
            }

            @Override
            public int getVersion() throws RemoteException {
                return query(15);
            }

            @Override
            public void onCBikeEvent(Bundle bun) throws RemoteException {
                send(16, bun);
            }

            @Override
            public boolean isXVREngine() throws RemoteException {
                return query(17) != 0;
            }

            @Override
            public boolean isSdkEnable() throws RemoteException {
                return query(18) != 0;
            }

            @Override
            public boolean isCamreaGesture() throws RemoteException {
                return query(19) != 0;
            }

            @Override
            public void onBatteryLevel(int level, Bundle bun) throws RemoteException {
                send(20, level, bun);
            }

            @Override
            public boolean isForce() throws RemoteException {
                return query(21) != 0;
            }
        }
    }
}
