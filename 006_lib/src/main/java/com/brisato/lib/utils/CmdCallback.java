package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.brisato.lib.controller.BinderCalls;

/**
 * A client's callback on the command channel: the service asks for its package and sends it
 * commands. Calls travel as BinderCalls lays them out, like those of CmdService2.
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
            if (code != CALL_PACKAGE && code != CALL_COMMAND) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            Object[] a = BinderCalls.readArgs(data);
            Object r = null;
            if (code == CALL_PACKAGE) {
                r = getPackage();
            } else {
                onCommandReceived((Bundle) a[0]);
            }
            reply.writeNoException();
            reply.writeValue(r);
            return true;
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
            return (String) BinderCalls.transact(remote, CmdCallbackStub.DESCRIPTOR, CmdCallbackStub.CALL_PACKAGE);
        }

        @Override
        public void onCommandReceived(Bundle b) throws RemoteException {
            BinderCalls.transact(remote, CmdCallbackStub.DESCRIPTOR, CmdCallbackStub.CALL_COMMAND, b);
        }
    }
}
