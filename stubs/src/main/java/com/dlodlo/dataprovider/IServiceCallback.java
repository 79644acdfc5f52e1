// Stand-in for the Dlodlo data provider's AIDL interface com.dlodlo.dataprovider.IServiceCallback
// (the callback DlodloSensor registers), written out like the generated code.
package com.dlodlo.dataprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IServiceCallback extends IInterface {

    void pushString(String data) throws RemoteException;

    void pushKeyEvent(int keyCode, int keyAction) throws RemoteException;

    void pushProblem(int problem) throws RemoteException;

    void pushPermission(boolean status) throws RemoteException;

    void pushLogicSwitchEvent(int event) throws RemoteException;

    void pushTouchEvent(int eventType, int x, int y, int pointerId) throws RemoteException;

    public abstract class Stub extends Binder implements IServiceCallback {

        static final String DESCRIPTOR = "com.dlodlo.dataprovider.IServiceCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IServiceCallback asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IServiceCallback)) {
                return (IServiceCallback) iin;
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
            if (code < 1 || code > 6) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    this.pushString(data.readString());
                    break;
                case 2:
                    this.pushKeyEvent(data.readInt(), data.readInt());
                    break;
                case 3:
                    this.pushProblem(data.readInt());
                    break;
                case 4:
                    this.pushPermission(0 != data.readInt());
                    break;
                case 5:
                    this.pushLogicSwitchEvent(data.readInt());
                    break;
                default:
                    this.pushTouchEvent(data.readInt(), data.readInt(), data.readInt(), data.readInt());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        static final class Proxy implements IServiceCallback {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            /** Writes the token, then text for code 1 and the ints, transacts, then recycles both Parcels. */
            private void call(int code, String text, int... ints) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == 1) {
                        data.writeString(text);
                    }
                    for (int i : ints) {
                        data.writeInt(i);
                    }
                    this.binder.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void pushString(String text) throws RemoteException {
                call(1, text);
            }

            @Override
            public void pushKeyEvent(int keyCode, int keyAction) throws RemoteException {
                call(2, null, keyCode, keyAction);
            }

            @Override
            public void pushProblem(int problem) throws RemoteException {
                call(3, null, problem);
            }

            @Override
            public void pushPermission(boolean status) throws RemoteException {
                call(4, null, status ? 1 : 0);
            }

            @Override
            public void pushLogicSwitchEvent(int event) throws RemoteException {
                call(5, null, event);
            }

            @Override
            public void pushTouchEvent(int eventType, int x, int y, int pointerId) throws RemoteException {
                call(6, null, eventType, x, y, pointerId);
            }
        }
    }
}
