// Stand-in for the Dlodlo data provider's AIDL interface com.dlodlo.dataprovider.IService (the
// service DlodloSensor binds with action "com.dlodlo.dataprovider.IService"; members it calls),
// written out like the generated code.
package com.dlodlo.dataprovider;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IService extends IInterface {

    void registerCallback(IServiceCallback callback) throws RemoteException;

    void unregisterCallback(IServiceCallback callback) throws RemoteException;

    /** The answer comes back through IServiceCallback.pushPermission. */
    void permissionObtain(String md5) throws RemoteException;

    Quaternion getQuaternion() throws RemoteException;

    public abstract class Stub extends Binder implements IService {

        static final String DESCRIPTOR = "com.dlodlo.dataprovider.IService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IService asInterface(IBinder binder) {
            if (binder == null)
                return null;
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if (iin != null && (iin instanceof IService)) {
                return (IService) iin;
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
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case 1: {
                    data.enforceInterface(DESCRIPTOR);
                    this.registerCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    this.unregisterCallback(IServiceCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    this.permissionObtain(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    Quaternion _result = this.getQuaternion();
                    reply.writeNoException();
                    if (_result != null) {
                        reply.writeInt(1);
                        _result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements IService {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.binder;
            }

            /**
             * Writes the token, then the callback binder for codes 1-2 or the text for code 3,
             * transacts, reads the Quaternion for code 4 (else null), then recycles both Parcels.
             */
            private Quaternion call(int code, IServiceCallback callback, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code <= 2) {
                        data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    } else if (code == 3) {
                        data.writeString(text);
                    }
                    this.binder.transact(code, data, reply, 0);
                    reply.readException();
                    return (code == 4 && 0 != reply.readInt()) ? Quaternion.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void registerCallback(IServiceCallback callback) throws RemoteException {
                call(1, callback, null);
            }

            @Override
            public void unregisterCallback(IServiceCallback callback) throws RemoteException {
                call(2, callback, null);
            }

            @Override
            public void permissionObtain(String md5) throws RemoteException {
                call(3, null, md5);
            }

            @Override
            public Quaternion getQuaternion() throws RemoteException {
                return call(4, null, null);
            }
        }
    }
}
