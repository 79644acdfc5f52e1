/*
 * Binder IPC contract for a configuration service. Through it clients fetch an NVRConfig and a
 * channel string, register or unregister INVRListener callbacks, and send CPU and GPU performance
 * levels, a platform code, a DTR level and an on/off switch for a named helper. Stub decodes
 * incoming transactions by code and calls the abstract methods a service implements; Proxy encodes
 * each call for a remote service and blocks until it replies. Listeners cross the process boundary
 * as binders, so the service gets an INVRListener it can call back through. asInterface returns
 * the local Stub when the service runs in the caller's process and a Proxy otherwise.
 */
package com.brisato.vrconfig;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface INVRService extends IInterface {

    NVRConfig getNVRConfig() throws RemoteException;

    String getChannel() throws RemoteException;

    void registerListener(INVRListener listener) throws RemoteException;

    void unregisterListener(INVRListener listener) throws RemoteException;

    void setCPUPerformanceLevel(int level) throws RemoteException;

    void setGPUPerformanceLevel(int level) throws RemoteException;

    void setPlatform(int i) throws RemoteException;

    void setDTRLevel(int level) throws RemoteException;

    void setEnableHelper(String key, boolean enable) throws RemoteException;

    public abstract class Stub extends Binder implements INVRService {

        public Stub() {
            // Attaching the descriptor lets asInterface recognise a binder from this object as
            // local.
            attachInterface(this, "com.brisato.vrconfig.INVRService");
        }

        public static INVRService asInterface(IBinder binder) {
            if (binder == null)
                return null;

            IInterface iin = binder.queryLocalInterface("com.brisato.vrconfig.INVRService");
            // Binders from the same process resolve to the service object itself, so no parceling
            // takes place.
            if (iin != null && (iin instanceof INVRService)) {
                return (INVRService) iin;
            }
            return new Proxy(binder);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes 1 to 9 must stay aligned with the number that each Proxy method passes to
            // transact.
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.brisato.vrconfig.INVRService");
                    return true;
                }
                case 1: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    NVRConfig _result = this.getNVRConfig();
                    reply.writeNoException();
                    // A leading int of 1 or 0 marks whether an NVRConfig follows, which lets the
                    // Proxy side tell a null result from a present one.
                    if ((_result != null)) {
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE tells writeToParcel that the object is
                        // being written as a return value.
                        _result.writeToParcel(reply,
                                Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    String _result = this.getChannel();
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    INVRListener _arg0;
                    // The listener arrives as a binder and is wrapped again as an INVRListener: a
                    // null binder gives null, and a binder from another process becomes an
                    // INVRListener.Proxy that the service can call back through.
                    _arg0 = INVRListener.Stub.asInterface(data.readStrongBinder());
                    this.registerListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    INVRListener _arg0;
                    // For a remote listener every call builds a new Proxy, so this object is not
                    // the same Java instance that registerListener received; asBinder gives the
                    // binder that was read from the parcel.
                    _arg0 = INVRListener.Stub.asInterface(data.readStrongBinder());
                    this.unregisterListener(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    this.setCPUPerformanceLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    this.setGPUPerformanceLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    this.setPlatform(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 8: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    this.setDTRLevel(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case 9: {
                    data.enforceInterface("com.brisato.vrconfig.INVRService");
                    String _arg0;
                    // The string is read before the boolean, in the same order that
                    // Proxy.setEnableHelper writes them.
                    _arg0 = data.readString();
                    boolean _arg1;
                    _arg1 = (0 != data.readInt());
                    this.setEnableHelper(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            // Codes not listed here fall back to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        static final class Proxy implements INVRService {
            private IBinder binder;

            Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public final IBinder asBinder() {
                return this.binder;
            }

            @Override
            public final NVRConfig getNVRConfig() throws RemoteException {
                // Declared outside the try so that it can be returned after the finally block has
                // recycled the parcels.
                NVRConfig _result;
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    // Blocks until the service replies, because the flags are 0.
                    this.binder.transact(1, _data, _reply, 0);
                    _reply.readException();
                    // Reads the presence flag that the Stub writes; only a nonzero flag is
                    // followed by parcel data for CREATOR to read, otherwise the result is null.
                    if ((0 != _reply.readInt())) {
                        _result = NVRConfig.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public final String getChannel() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRService");

                    this.binder.transact(2, data, reply, 0);

                    reply.readException();

                    // The channel is read after the exception header and is returned before
                    // finally recycles both parcels.
                    return reply.readString();

                } finally {

                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void registerListener(INVRListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    // A null listener is sent as a null binder, and the Stub turns that back into
                    // null before it calls registerListener.
                    data.writeStrongBinder((listener != null ? listener.asBinder() : null));
                    this.binder.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public final void unregisterListener(INVRListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    _data.writeStrongBinder((((listener != null)) ? (listener
                            .asBinder()) : (null)));
                    this.binder.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public final void setCPUPerformanceLevel(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    // The level is written without any range check on this side.
                    _data.writeInt(level);
                    this.binder.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final void setGPUPerformanceLevel(int level) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    _data.writeInt(level);
                    this.binder.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final void setPlatform(int platform) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    _data.writeInt(platform);
                    this.binder.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final void setDTRLevel(int disExpandLevel) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    _data.writeInt(disExpandLevel);
                    this.binder.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public final void setEnableHelper(String module, boolean en) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.brisato.vrconfig.INVRService");
                    // module may be null, because Parcel.writeString accepts null.
                    _data.writeString(module);
                    // Written after the string to match the Stub's read order; true is sent as 1.
                    _data.writeInt(en ? 1 : 0);
                    this.binder.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }
}
