package com.brisato.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.brisato.lib.vr.NVRLog;
import com.brisato.virtualmouse.aidl.VirtualMouseService;

import java.util.List;

/**
 * Client of the system virtual-mouse service, bound like the OS service's other system APIs:
 * through the first service that answers the interface's action.
 */
public class BrisatoVirtualMouseManager {
    static final String ACTION = "com.brisato.vr.vrinputdevices.aidl.IVirtualMouseService";

    public interface VirtualMouseServiceListener {
        /**
         * true once the service is bound, false when it goes away.
         */
        void onServiceReady(boolean ready);
    }

    private Context context;
    private VirtualMouseServiceListener listener;
    private VirtualMouseService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = VirtualMouseService.Stub.asInterface(binder);
            if (listener != null) {
                listener.onServiceReady(true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            if (listener != null) {
                listener.onServiceReady(false);
            }
        }
    };

    /**
     * Binds the service; nothing happens when no installed app offers it or it is bound already.
     */
    public void registerService(Context context, VirtualMouseServiceListener listener) {
        this.listener = listener;
        if (this.context != null || context == null) {
            return;
        }
        Intent intent = new Intent(ACTION);
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
        if (services == null || services.isEmpty()) {
            NVRLog.e("virtual mouse service not found");
            return;
        }
        intent.setPackage(services.get(0).serviceInfo.packageName);
        if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            this.context = context;
        }
    }

    public void unregisterService() {
        if (context != null) {
            context.unbindService(connection);
            context = null;
        }
        service = null;
        listener = null;
    }

    public boolean isServiceEnable() {
        return service != null;
    }

    public boolean setEnableMouse(boolean enable) {
        if (service == null) {
            return false;
        }
        try {
            service.setEnabled(enable);
            return true;
        } catch (RemoteException e) {
            NVRLog.e("setEnableMouse failed, " + e.getLocalizedMessage());
            return false;
        }
    }

    public boolean resetMousePos() {
        if (service == null) {
            return false;
        }
        try {
            service.reset();
            return true;
        } catch (RemoteException e) {
            NVRLog.e("resetMousePos failed, " + e.getLocalizedMessage());
            return false;
        }
    }
}
