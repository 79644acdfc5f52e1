// Stand-in for the Dlodlo data-provider app (com.dlodlo.dataprovider, IService bound with the
// action "com.dlodlo.dataprovider.IService"): keeps the registered callback and the MD5 sent for
// permission. Its permission check refuses every app, so no quaternion is ever read.
package com.brisato.standin;

import com.dlodlo.dataprovider.IService;
import com.dlodlo.dataprovider.IServiceCallback;
import com.dlodlo.dataprovider.Quaternion;

import android.os.RemoteException;

public class DlodloServiceStandIn extends IService.Stub {
    public IServiceCallback callback;
    public int permissionRequests;
    public int quaternionReads;

    @Override
    public void registerCallback(IServiceCallback callback) {
        this.callback = callback;
    }

    @Override
    public void unregisterCallback(IServiceCallback callback) {
        if (this.callback != null && callback != null && this.callback.asBinder() == callback.asBinder()) {
            this.callback = null;
        }
    }

    @Override
    public void permissionObtain(String md5) throws RemoteException {
        permissionRequests++;
        callback.pushPermission(false);
    }

    @Override
    public Quaternion getQuaternion() {
        quaternionReads++;
        return new Quaternion(new float[]{1, 0, 0, 0});
    }
}
