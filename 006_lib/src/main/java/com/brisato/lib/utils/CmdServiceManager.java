/*
 * Binds to a service in this app's own package that answers serviceAction, then forwards command
 * bundles and queries to it through the CmdService2 interface. connect() resolves and binds the
 * service. When the binding completes, ServiceConnectionImpl stores the proxy, registers
 * callbackStub and tells the ready listener. Commands pushed back by the service reach
 * CallbackStub on a binder thread and are reposted to mHandler, which calls onCommand for
 * subclasses to override. service, connection and connected are shared by these paths, and the
 * send methods return false or null until a proxy is stored.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public class CmdServiceManager {
	protected Handler mHandler;
	protected CmdService2 service;
	protected Context mContext;
	protected ServiceConnection connection = null;
	protected boolean connected = false;
	protected String TAG = "CmdServiceManager";
	public String serviceAction = "com.brisato.manager.cmd.service";
	protected CmdCallback callbackStub = new CallbackStub();
	protected OnServiceReadyListener readyListener;

	public CmdServiceManager(Context ctx, Handler h) {
		mContext = ctx;
		mHandler = h;
	}

	/**
	 * Only a matching service declared in this app's own package is bound. Services from other
	 * packages are skipped, and the call returns false if none matches.
	 */
	public final boolean connect() {
		connected = true;
		Intent intent = new Intent(serviceAction);
		intent.putExtra("packageName", mContext.getPackageName());
		PackageManager pkgManager = mContext.getPackageManager();
		List<ResolveInfo> apps = pkgManager.queryIntentServices(new Intent(serviceAction),
				0);
		if (null == apps || apps.size() == 0) {
			return false;
		}
		ServiceInfo service = null;
		for (ResolveInfo app : apps) {
			if (app.serviceInfo.packageName
					.equals(mContext.getPackageName())) {
				service = app.serviceInfo;
				break;
			}
		}
		if (service != null) {
			intent.setComponent(new ComponentName(
					service.applicationInfo.packageName, service.name));
		} else {
			return false;
		}

		if (mContext != null) {
			// An earlier binding is torn down first; disconnect() clears connected, so it is set
			// back to true here.
			if (connection != null) {
				disconnect();
				connected = true;
			}
			connection = new ServiceConnectionImpl();
			boolean retValue = mContext.bindService(intent, connection,
					Context.BIND_AUTO_CREATE);
			if (!retValue) {
				connection = null;
			}
			return retValue;
		} else {
			return false;
		}
	}

	/**
	 * The callback is unregistered before unbinding so the service stops calling into this object.
	 * State is reset even when nothing was bound.
	 */
	public final void disconnect() {
		if (mContext != null && connection != null) {
			if (callbackStub != null && service != null) {
				try {
					service.unregisterCallback(callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mContext.unbindService(connection);
		}
		connection = null;
		service = null;
		connected = false;
	}

	public final boolean isServiceEnable() {
		return (service != null && connection != null);
	}

	public final void setOnServiceReadyListener(OnServiceReadyListener l) {
		readyListener = l;
	}

	public final boolean sendCommand(CmdMessage msg) {
		if (service != null) {
			try {
				service.handleBundle(msg.data);
				return true;
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
		} else {
			return false;
		}
	}

	protected void onCommand(CmdMessage msg) {

	}

	/**
	 * Returns null both when no proxy is held and when the remote call throws.
	 */
	public final Bundle sendRequest(int cmd, Bundle data) {
		if (service != null) {
			try {
				return service.queryBundleWith(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public final Bundle[] sendBundleRequest(int cmd, Bundle data) {
		if (service != null) {
			try {
				return service.queryBundlesWith(cmd, data);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	final class ServiceConnectionImpl implements ServiceConnection {
		private CmdServiceManager outer;

		ServiceConnectionImpl() {
			super();
			this.outer = CmdServiceManager.this;
		}

		@Override
		public final void onServiceConnected(ComponentName name, IBinder ser) {
			// The proxy may be null, in which case no callback is registered and the listener is
			// not told.
			outer.service = CmdService2.ServiceStubFactory.asInterface(ser);
			if (outer.service != null) {
				try {
					outer.service
							.registerCallback(outer.callbackStub);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			if (outer.service != null && outer.readyListener != null) {
				outer.readyListener
						.onServiceReady(outer, true);
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			outer.service = null;
		}
	}

	final class CallbackStub extends CmdCallback.CmdCallbackStub {
		@Override
		public final String getPackage() throws RemoteException {
			if (mContext == null) {
				return "";
			} else {
				return mContext.getPackageName();
			}
		}

		@Override
		public final void onCommandReceived(final Bundle data)
				throws RemoteException {
			// Dropped once disconnect() has cleared connected, so commands arriving after a
			// disconnect never reach onCommand.
			if (mHandler == null || !connected) {// host or service is closed
				return;
			}
			mHandler.post(new Runnable() {
				@Override
				public final void run() {
					if (data != null) {
						onCommand(new CmdMessage(data));
					}
				}
			});
		}
	}
}
