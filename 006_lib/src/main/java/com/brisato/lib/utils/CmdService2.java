package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.brisato.lib.controller.BinderCalls;

/**
 * Client view of a CmdService's command channel (served by CmdBinder). Calls travel as BinderCalls
 * lays them out: each argument one Parcel value, the callback as its binder, the result one value.
 */
public interface CmdService2 extends IInterface {
    public void registerCallback(CmdCallback callback) throws RemoteException;

    public void unregisterCallback(CmdCallback callback) throws RemoteException;

    /** a command; the service handles it on its main thread */
    public void handleBundle(Bundle data) throws RemoteException;

    /** request id with arguments, answered with one Bundle */
    public Bundle queryBundleWith(int id, Bundle data) throws RemoteException;

    /** request id with arguments, answered with a list of Bundles */
    public Bundle[] queryBundlesWith(int id, Bundle data) throws RemoteException;

    public static final class ServiceStubFactory {
        static final String DESCRIPTOR = "com.brisato.lib.utils.CmdService2";
        static final int CALL_REGISTER = Binder.FIRST_CALL_TRANSACTION;
        static final int CALL_UNREGISTER = Binder.FIRST_CALL_TRANSACTION + 1;
        static final int CALL_HANDLE = Binder.FIRST_CALL_TRANSACTION + 2;
        static final int CALL_QUERY = Binder.FIRST_CALL_TRANSACTION + 3;
        static final int CALL_QUERY_LIST = Binder.FIRST_CALL_TRANSACTION + 4;

        /**
         * The CmdBinder itself when it lives in this process, else a proxy over the binder.
         */
        public static CmdService2 asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof CmdService2) {
                return (CmdService2) local;
            }
            return new Proxy(binder);
        }
    }

    static final class Proxy implements CmdService2 {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        @Override
        public void registerCallback(CmdCallback callback) throws RemoteException {
            call(ServiceStubFactory.CALL_REGISTER, callback);
        }

        @Override
        public void unregisterCallback(CmdCallback callback) throws RemoteException {
            call(ServiceStubFactory.CALL_UNREGISTER, callback);
        }

        @Override
        public void handleBundle(Bundle data) throws RemoteException {
            call(ServiceStubFactory.CALL_HANDLE, data);
        }

        @Override
        public Bundle queryBundleWith(int id, Bundle data) throws RemoteException {
            return (Bundle) call(ServiceStubFactory.CALL_QUERY, id, data);
        }

        @Override
        public Bundle[] queryBundlesWith(int id, Bundle data) throws RemoteException {
            return BinderCalls.array(Bundle[].class, call(ServiceStubFactory.CALL_QUERY_LIST, id, data));
        }

        private Object call(int code, Object... args) throws RemoteException {
            return BinderCalls.transact(remote, ServiceStubFactory.DESCRIPTOR, code, args);
        }
    }
}
