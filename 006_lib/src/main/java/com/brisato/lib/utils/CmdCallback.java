package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * A client's callback on the command channel: the service asks for its package and sends it
 * commands.
 */
public interface CmdCallback extends IInterface {
    public String getPackage() throws RemoteException;

    public void onCommandReceived(Bundle data) throws RemoteException;

    public abstract static class CmdCallbackStub extends Binder implements CmdCallback {
        static final String DESCRIPTOR = "com.brisato.lib.utils.CmdCallback";
        static final int CALL_PACKAGE = Binder.FIRST_CALL_TRANSACTION;
        static final int CALL_COMMAND = Binder.FIRST_CALL_TRANSACTION + 1;

        public CmdCallbackStub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The stub itself when it lives in this process, else a proxy over the binder.
         */
        public static CmdCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CmdCallback) {
                return (CmdCallback) local;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == CALL_PACKAGE) {
                data.enforceInterface(DESCRIPTOR);
                String pkg = getPackage();
                reply.writeNoException();
                reply.writeString(pkg);
                return true;
            } else if (code == CALL_COMMAND) {
                data.enforceInterface(DESCRIPTOR);
                onCommandReceived(data.readBundle(getClass().getClassLoader()));
                reply.writeNoException();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }

    static final class Proxy implements CmdCallback {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public String getPackage() throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CmdCallbackStub.DESCRIPTOR);
                remote.transact(CmdCallbackStub.CALL_PACKAGE, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }

        @Override
        public void onCommandReceived(Bundle b) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(CmdCallbackStub.DESCRIPTOR);
                data.writeBundle(b);
                remote.transact(CmdCallbackStub.CALL_COMMAND, data, reply, 0);
                reply.readException();
            } finally {
                reply.recycle();
                data.recycle();
            }
        }
    }
}
