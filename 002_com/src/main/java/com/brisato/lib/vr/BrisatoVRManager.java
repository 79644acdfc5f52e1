/*
 * Connects a client to a remote VR service, caches its configuration and forwards settings to it.
 * onStart binds through an explicit intent built from the first service that matches the action.
 * When the connection comes up, VRServiceConnection fetches the config for the client, sends the
 * cached platform and helper settings, and registers one ServiceListener. The service then calls
 * back through that listener into the client and into the static log and debug flags. Remote
 * setters do nothing while disconnected, except that platform and helper are cached, and onStop
 * unregisters and unbinds so a later onStart can bind again.
 */
package com.brisato.lib.vr;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.brisato.vrconfig.INVRListener;
import com.brisato.vrconfig.INVRService;
import com.brisato.vrconfig.NVRConfig;

import java.util.List;

/**
 * Binds to the service resolved from the action "com.brisato.vr.sdk.service". It caches platform
 * and helper settings so values set before the connection are sent once it is up.
 */
public class BrisatoVRManager {
    /**
     * Null before the connection and again after a disconnect; each remote call checks it first.
     */
    private INVRService service = null;
    /**
     * Non-null means the listener is registered with the current service, which keeps it from
     * being registered twice.
     */
    private ServiceListener listener = null;
    /**
     * Non-null means a bind is in place, so repeated onStart calls bind only once until onStop
     * clears it.
     */
    private VRServiceConnection connection = null;
    private BrisatoVRClient client;
    /**
     * Sent on every connect even if it was never set, so an untouched manager sends -1.
     */
    private int platform = -1;
    private boolean helperEnabled = false;
    /**
     * The last config fetched; getCurrentConfig returns it without a remote call.
     */
    private NVRConfig mConfig = null;
    final class VRServiceConnection implements ServiceConnection {  
        private BrisatoVRManager manager = BrisatoVRManager.this;

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			manager.service = INVRService.Stub.asInterface(service);
			if(manager.service != null)
			{
				try {
					if(manager.client != null)
					{
						// The config is fetched here only when onStart has supplied a client to
						// receive it.
						mConfig = manager.getNVRConfig();
                        client.onVRConfigLoaded(mConfig);
					}
					else
					{
						Log.e(NVRLog.LOG_TAG, "mClient is null !!!");
					}
					// Sends the values that were cached while the service was down.
					setPlatform(platform);
					setEnableHelper(helperEnabled);
					if(listener == null)
					{
						listener = new ServiceListener();
						manager.service.registerListener(listener);
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
                NVRLog.v("service is connected");
			}
			else
			{
                Log.e(NVRLog.LOG_TAG, "service is null !!!");
			}
		}  
  
		@Override
		public void onServiceDisconnected(ComponentName name) {  
			// The binding stays in place and reconnects; clearing the listener lets the next
			// connection register again.
			manager.service = null;
            manager.listener = null;
            NVRLog.v("service is not connected");
		} 
      
    }; 
    
    final class ServiceListener extends INVRListener.Stub
    {
    	private BrisatoVRManager manager = BrisatoVRManager.this; 
    	
		@Override
		public final void setFPS(boolean isEnable) throws RemoteException {
			NVRLog.v("REV SET FPS: " + isEnable);
			if(manager.client != null)
			{
				manager.client.onFPSEnable(isEnable);
			}
		}

		@Override
		public final void resetTracker() throws RemoteException {
		}

		@Override
		public final String getPackageName() throws RemoteException {
			if(manager.client != null)
				return manager.client.getClientPackageName();
			return null;
		}

		@Override
		public final int getSdkVersion() throws RemoteException {
			return BrisatoVRApi.NVR_SDK_VERSION;
		}

		@Override
		public final void setLogLev(int level) throws RemoteException {
			NVRLog.setLogLev(level);
		}
		
		@Override
		public final void setDebug(boolean isDebug) throws RemoteException {
			// Switches the debug flag in both utility classes at once.
			NVRUtils.DEBUG = isDebug;
			NVRLog.DEBUG = isDebug;
			Log.i(NVRLog.LOG_TAG, "debug: "+NVRUtils.DEBUG+", "+NVRLog.DEBUG);
		}

		@Override
		public final void setDistortionStat(int distortionstat) throws RemoteException {
			// Writes a static field, so it affects every NVRConfig user in the process.
			NVRConfig.DISTORTION = distortionstat;
		}

		@Override
		public final void setLowPowerMode(boolean isLowPowerMode) throws RemoteException {
			if(manager.client != null)
			{
				manager.client.onLowPowerMode(isLowPowerMode);
			}
		}

	}
    public void onStart(Context con, BrisatoVRClient client)
    { 
    	if(con == null)
    		return;
    	this.client = client;
    	// Binding with the application context keeps the connection independent of the calling
    	// activity; onStop unbinds with the same context.
    	con = con.getApplicationContext();
    	
		if(connection == null)
    	{
			boolean result = false;
	    	connection = new VRServiceConnection();
	    	Intent intent = new Intent("com.brisato.vr.sdk.service");
			// bindService rejects implicit service intents on current Android, so the action is
			// turned into an explicit component first.
			intent = createExplicitFromImplicitIntent(con, intent, false);
			if(intent != null)
			{
				result = con.bindService(intent, connection, Context.BIND_AUTO_CREATE);				
			}
			NVRLog.v("bind service res: " + result);
			if(!result)
			{
				// Clearing the connection after a failed bind lets the next onStart try again.
				connection = null;
			}
    	}
    	
    } 

	public void onStop(Context con,BrisatoVRClient client)
	{
		if(con == null)
    		return;
		con = con.getApplicationContext();
		if(connection != null)
		{
            // The listener is removed while the service reference is still live, before unbinding
            // drops it.
            if(service != null && listener != null)
            {
                try {
					service.unregisterListener(listener);
				} catch (RemoteException e) {
					e.printStackTrace();
				} finally {
					listener = null;
				}
            }
			con.unbindService(connection);
			connection = null;
		}
	}
	
	
	/**
	 * Picks the first matching activity or service and returns null when none matches; the copy
	 * constructor keeps the original action and extras.
	 */
	public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent, boolean isUseActivity) {  
        PackageManager pm = context.getPackageManager();  
        List<ResolveInfo> resolveInfo = null;  
        if (isUseActivity) {  
            resolveInfo = pm.queryIntentActivities(implicitIntent, 0); 
            if(resolveInfo == null || resolveInfo.size() == 0)
            {
            	return null;
            }
            String packageName = resolveInfo.get(0).activityInfo.packageName;  
            // Get component info and create ComponentName  
            String className = resolveInfo.get(0).activityInfo.name;  
            ComponentName component = new ComponentName(packageName, className);  
            if (resolveInfo == null || resolveInfo.size() == 0) {  
                return null;  
            }  
            // Create a new intent. Use the old one for extras and such reuse  
            Intent explicitIntent = new Intent(implicitIntent);  
            explicitIntent.setComponent(component);  
            return explicitIntent;  
        } else {  
            // Query PackageManager for Services that can handle Intent  
            resolveInfo = pm.queryIntentServices(implicitIntent, 0);  
            if(resolveInfo == null || resolveInfo.size() == 0)
            {
            	return null;
            }
            String packageName = resolveInfo.get(0).serviceInfo.packageName;  
            // Get component info and create ComponentName   
            String className = resolveInfo.get(0).serviceInfo.name;  
            ComponentName component = new ComponentName(packageName, className);  
            if (resolveInfo == null || resolveInfo.size() == 0) { 
                return null;  
            }  
            // Create a new intent. Use the old one for extras and such reuse  
            Intent explicitIntent = new Intent(implicitIntent);  
            explicitIntent.setComponent(component);  
            return explicitIntent;  
        }  
    } 
	
	public void setCPUPerformanceLevel(int level)
	{
		if(service != null)
		{
			try {
				NVRLog.v("performance CPU LEVEL: " + level);
				service.setCPUPerformanceLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public void setGPUPerformanceLevel(int level)
	{
		if(service != null)
		{
			try {
				NVRLog.v("performance GPU LEVEL: " + level);
				service.setGPUPerformanceLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public void setPlatform(int platform)
	{
		// Cached first so the value is sent again on the next connect.
		this.platform = platform;
		if(service != null)
		{
			try {
				NVRLog.v("set platform: " + platform);
				service.setPlatform(platform);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
	}
	
	public NVRConfig getNVRConfig()
	{
		if(service != null)
		{
			try {
				mConfig = service.getNVRConfig();
				if(mConfig != null) {
					// The channel is fetched separately and attached to the config before it is
					// returned.
					mConfig.setChannel(service.getChannel());
				} else {
                    Log.e(NVRLog.LOG_TAG, "mService getNVRConfig failed");
				}
				return mConfig;
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}	
        Log.e(NVRLog.LOG_TAG, "load nvr config failed");
		return null;
	}
	
	public void setDTRLevel(int level)
	{
		if(service != null)
		{
			try {
				NVRLog.v("set DTR level" + level);
				service.setDTRLevel(level);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public String getChannel()
	{
		// Returns "" when the service is down or the remote call fails.
		String channel = "";
		if(service != null)
		{
			try {
				channel = service.getChannel();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}		
		return channel;
	}
	
	public void setEnableHelper(boolean isEnable)
	{
		helperEnabled = isEnable;
		// The remote call needs the client's package name; without a client the flag is only
		// cached for the next connect.
		if(service != null && client != null)
		{
			try {
				service.setEnableHelper(client.getClientPackageName(), isEnable);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}			
	}

	public NVRConfig getCurrentConfig() {
		return mConfig;
	}
}
