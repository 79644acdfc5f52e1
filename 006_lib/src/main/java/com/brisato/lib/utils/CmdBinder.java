package com.brisato.lib.utils;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.brisato.lib.controller.BinderCalls;

/**
 * Server side of the command channel of a CmdService. Callbacks go into the service's callback
 * list and commands to its handleCmd on the main thread; queries answer null here and are
 * answered by subclasses.
 */
public class CmdBinder extends Binder implements CmdService2 {
    private final CmdService service;

    public CmdBinder(CmdService service) {
        this.service = service;
        attachInterface(this, ServiceStubFactory.DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public void registerCallback(CmdCallback callback) throws RemoteException {
        if (callback != null) {
            service.callbacks.register(callback);
        }
    }

    @Override
    public void unregisterCallback(CmdCallback callback) throws RemoteException {
        if (callback != null) {
            service.callbacks.unregister(callback);
        }
    }

    @Override
    public void handleBundle(final Bundle data) throws RemoteException {
        service.mHandler.post(new Runnable() {
            @Override
            public void run() {
                service.handleCmd(new CmdMessage(data));
            }
        });
    }

    public Bundle queryBundle(int id, long dataId) throws RemoteException {
        return null;
    }

    @Override
    public Bundle queryBundleWith(int id, Bundle data) throws RemoteException {
        return null;
    }

    public Bundle[] queryBundles(int id) throws RemoteException {
        return null;
    }

    @Override
    public Bundle[] queryBundlesWith(int id, Bundle data) throws RemoteException {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < ServiceStubFactory.CALL_REGISTER || code > ServiceStubFactory.CALL_QUERY_LIST) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(ServiceStubFactory.DESCRIPTOR);
        Object[] a = BinderCalls.readArgs(data);
        Object r = null;
        if (code == ServiceStubFactory.CALL_REGISTER) {
            registerCallback(CmdCallback.CmdCallbackStub.asInterface((IBinder) a[0]));
        } else if (code == ServiceStubFactory.CALL_UNREGISTER) {
            unregisterCallback(CmdCallback.CmdCallbackStub.asInterface((IBinder) a[0]));
        } else if (code == ServiceStubFactory.CALL_HANDLE) {
            handleBundle((Bundle) a[0]);
        } else if (code == ServiceStubFactory.CALL_QUERY) {
            r = queryBundleWith((int) a[0], (Bundle) a[1]);
        } else {
            r = queryBundlesWith((int) a[0], (Bundle) a[1]);
        }
        reply.writeNoException();
        reply.writeValue(r);
        return true;
    }
}
