/*
 * Gives an app control over the VR device's operating system: device identity, brightness, volume,
 * display mode, key remapping, system render settings, app launch, install and uninstall, and
 * Wi-Fi and Bluetooth toggles. Most calls go through the inherited mBrisatoManager. Many features
 * are gated on mServiceCode, the numeric service version parsed once in the constructor. Broadcast
 * receivers for install, uninstall and battery events forward to listener fields, and brightness
 * listeners rely on checkRunningState, which registerBrightnessChangeListener enables through
 * addCheckRunningStateTask. Tasks become Intents started as activities, broadcasts or for-result
 * calls, with results routed back through notifyActivityResult, and stopService releases bindings
 * and receivers a single time.
 */
package com.brisato.service;

import android.app.Activity;
import android.app.IBrisatoVRManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.api.ServerApi;
import com.brisato.api.SysSleepApi;
import com.brisato.api.ThemeApiData;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.NVRUtils;
import com.brisato.lib.vr.BrisatoVR;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The listener lists are plain ArrayLists with no synchronization, and receivers registered
 * without a Handler run their onReceive on the main thread, so registration and callbacks share
 * that thread.
 */
final public class BrisatoOSService extends BrisatoService
{
	//获取OS服务版本
	int mServiceCode = 0;

	/**
	 * Callbacks fed by the constructor's two receivers and by installApk; a path or package
	 * missing from a broadcast is passed as an empty string, not null.
	 */
	public interface IBrisatoApkInstallListener
	{
		// filePath: Install successed path, packageName: Install successed package
		public void onInstallSuccess(String filePath, String packageName);
		// filePath: Install failed file path, packageName: Install failed package
		public void onInstallFailed(String filePath, String packageName);
		// packageName may be empty
		public void onUninstallSuccess(String packageName);  
		public void onUninstallFailed(String packageName);
	}

	//亮度改变监听相关
	public interface IBrisatoBrightnessChangeListener
	{
		public void onBrightnessChanged(int value);
	}
	BatteryChangedReceiver batteryChangedReceiver;
	/**
	 * Registered in the constructor and unregistered in stopService; nulling it afterwards keeps a
	 * later stop from unregistering it twice.
	 */
	BroadcastReceiver installBroadcastReceiver;
	BroadcastReceiver apkUninstallBroadcastReceiver;
	/**
	 * Set only when bindService returns true, so stopService unbinds only connections that were
	 * actually requested.
	 */
	boolean serverApiBound = false;
	boolean sysSleepApiBound = false;
	/**
	 * One listener shared by every install and uninstall request; each installApk or uninstallApk
	 * call replaces it, so events belonging to an earlier request reach the latest listener.
	 */
	IBrisatoApkInstallListener mIBrisatoApkInstallListener;
	List<IBrisatoBrightnessChangeListener> mBrightnessChangeListener = new ArrayList<IBrisatoBrightnessChangeListener>();
	/**
	 * Last brightness value delivered to listeners. Starting at -1 means the first successful read
	 * (0 or higher) always differs and is delivered.
	 */
	int mBrightnessValue = -1;

	//Added for low fresh rate when get brightness continuously
	private long lastGetBrightnessTime = 0;
	/**
	 * A negative value means no cached reading, so getBrightnessValue must query the manager.
	 */
	private int cacheBrightnessValue = -1;
	/**
	 * Zero means no set has been accepted yet, so the first throttled set always passes.
	 */
	private long lastSetBrightnessTime = 0;

	//电源改变监听相关
	public interface IBrisatoPowerChangeListener
	{
		public void onPowerChanged(double percent);
	}
	List<IBrisatoPowerChangeListener> mPowerChangeListener = new ArrayList<IBrisatoPowerChangeListener>();

	//Activity中的结果任务，用于使用startActivityForResult调用Activity的方式
	private boolean stoped = false;
	/**
	 * Pending for-result tasks keyed by their action number, which is also the request code;
	 * appending a second task with the same action replaces the first.
	 */
	SparseArray<BrisatoTask> mActivityResultTaskArray = new SparseArray<BrisatoTask>();
	/**
	 * Reads the service version, then registers two receivers that stay active until stopService:
	 * one for the custom install and uninstall-failed actions, and one for platform package
	 * removals.
	 */
	BrisatoOSService(final Context context)
	{
		super(context);
		// A null manager or null version string leaves mServiceCode at 0.
		final String osCodeStr = mBrisatoManager != null ? mBrisatoManager.getServiceVersion() : null;
		if(osCodeStr != null)
		{
			try
			{
				// For example, "14" becomes 14, while "1.4" throws NumberFormatException, which is
				// logged and leaves the code at 0.
				mServiceCode = Integer.parseInt(osCodeStr);
			} 
			catch (Exception e)
			{
				NVRLog.e("get os service code failed: " + osCodeStr);
			}
		}

		// Resets the stop guard so this instance's stopService runs its cleanup once.
		stoped = false;
		//启动安装监听
		IntentFilter install_filter = new IntentFilter();
		install_filter.addAction("com.brisato.action.INSTALL_SUCCESS");
		install_filter.addAction("com.brisato.action.INSTALL_FAILED");
		install_filter.addAction("com.brisato.action.UNINSTALL_FAILED");

		installBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction();
				// Either extra may be absent; each null is turned into "" before it reaches the
				// listener.
				String filePath = intent.getStringExtra("file_path");
				String packageName = intent.getStringExtra("packageName");
				// Each branch checks the listener field at delivery time, so a broadcast that
				// arrives before any install call has no effect.
				if("com.brisato.action.INSTALL_SUCCESS".equals(action))
				{
					if(mIBrisatoApkInstallListener != null)
					{
						mIBrisatoApkInstallListener.onInstallSuccess((filePath == null)?"":filePath, (packageName == null)?"":packageName);
					}
				}else if("com.brisato.action.INSTALL_FAILED".equals(action))
				{
					if(mIBrisatoApkInstallListener != null)
					{
						mIBrisatoApkInstallListener.onInstallFailed((filePath == null)?"":filePath, (packageName == null)?"":packageName);
					}
				}else if("com.brisato.action.UNINSTALL_FAILED".equals(action))
				{
					if(mIBrisatoApkInstallListener != null)
					{
						mIBrisatoApkInstallListener.onUninstallFailed((packageName == null)?"":packageName);
					}
				}
			}
		};

		getContext().registerReceiver(installBroadcastReceiver, install_filter);

		//启动卸载监听
		IntentFilter apkUninstallfilter = new IntentFilter();
		apkUninstallfilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package-removed broadcasts carry the package as a package: URI, so without this data
		// scheme the filter matches none of them.
		apkUninstallfilter.addDataScheme("package");

		apkUninstallBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String action = intent.getAction(); 
				// getSchemeSpecificPart drops the scheme, so package:com.example.app yields
				// com.example.app.
				String pkgName = intent.getData().getSchemeSpecificPart();
				BrisatoVR.logDebug("onReceive:" + action + "," + pkgName);
				if(Intent.ACTION_PACKAGE_REMOVED.equals(action))
				{
					if(mIBrisatoApkInstallListener != null)
					{
						// Reported for every package removed on the device, because no check ties
						// the package to an earlier uninstallApk call.
						mIBrisatoApkInstallListener.onUninstallSuccess((pkgName == null)?"":pkgName);
					}
				}
			}
		};
		getContext().registerReceiver(apkUninstallBroadcastReceiver, apkUninstallfilter);	
	}

	//获取系统渠道码
	final public String getChannelCode()
	{
		// When no manager is available these getters return the literal Unknown, or -1 for the
		// numeric OS code.
		return mBrisatoManager == null ? "Unknown" : mBrisatoManager.getChannelCode();
	}

	//获取机型
	final public String getModel()
	{
		return mBrisatoManager == null ? "Unknown" : mBrisatoManager.getParameters("brisato_model");
	}

	//获取OS版本号
	final public String getOSVersion()
	{
		return mBrisatoManager == null ? "Unknown" : mBrisatoManager.getNVROSVersion();
	}

	final public int getOSVersionCode()
	{
		return mBrisatoManager == null ? -1 : mBrisatoManager.getNVROSVersionCode();
	}
	//获取OS服务版本号
	final public String getServiceVersionCode()
	{
		return mBrisatoManager == null ? "Unknown" : mBrisatoManager.getServiceVersion();
	}

	//获取OS厂商版本号
	final public String getVendorSWVersion()
	{
		return mBrisatoManager == null ? "Unknown" : mBrisatoManager.getParameters("brisato_vendor_sw_version");
	}	

	//设置是否开启触控板光标
	final public void setEnableTouchCursor(boolean enable)
	{
		if(mBrisatoManager != null)
		{
			// The manager takes string parameters, so the flag is sent as "true" or "false".
			mBrisatoManager.setParameters("enable_touchpad", enable ? "true" : "false");
		}
	}
	//监听亮度变化
	final public void registerBrightnessChangeListener(IBrisatoBrightnessChangeListener listener)
	{
		// A listener that is already registered is ignored; addCheckRunningStateTask is called
		// once for each newly added listener.
		if(!mBrightnessChangeListener.contains(listener))
		{
			mBrightnessChangeListener.add(listener);
			addCheckRunningStateTask();
		}
	}
	//逆向监听亮度变化
	final public void unregisterBrightnessChangeListener(IBrisatoBrightnessChangeListener listener)
	{
		mBrightnessChangeListener.remove(listener);
		// The periodic check is removed only when the list becomes empty; removing a listener that
		// was never added still runs this size test.
		if(mBrightnessChangeListener.size() == 0)
		{
			removeCheckRunningStateTask();
		}
	}
	//检测亮度
	final public void checkBrightness()
	{
		// Skips the manager query entirely when nobody is listening.
		if(mBrightnessChangeListener.size() == 0)
		{
			return;
		}

		final int bright = getBrightnessValue();
		if(bright != mBrightnessValue)
		{
			mBrightnessValue = bright;
			// Iterates over a copy so a listener can unregister itself inside its callback without
			// a ConcurrentModificationException.
			List<IBrisatoBrightnessChangeListener> listeners = new ArrayList<IBrisatoBrightnessChangeListener>(mBrightnessChangeListener);
			for(IBrisatoBrightnessChangeListener listener : listeners)
			{
				listener.onBrightnessChanged(mBrightnessValue);
			}
		}
	}
	//读取亮度值，使用这个接口尽量不要频繁调用，影响系统性能
	final public int getBrightnessValue()
	{
		// Returns 0 with no manager, unlike the -1 returned for an unreadable value.
		if(mBrisatoManager == null)
			return 0;

		//Added for frequently calls
		if(lastGetBrightnessTime == 0)
		{
			lastGetBrightnessTime = System.currentTimeMillis();
		}
		// The cached value is returned only while it is non-negative and less than 100 ms have
		// passed since that recorded timestamp; otherwise the manager is queried.
		if(cacheBrightnessValue >= 0 && (System.currentTimeMillis() - lastGetBrightnessTime) < 100)
		{		
			return cacheBrightnessValue;
		}

		// A null string falls through to -1, a non-numeric string is logged and also gives -1, and
		// a numeric string refreshes the cache.
		final String value = mBrisatoManager.getParameters("brightness");
		try
		{
			if(value != null)
			{
				cacheBrightnessValue = Integer.parseInt(value);
				return cacheBrightnessValue;
			}
		}catch(Exception e)
		{
			e.printStackTrace();		
			BrisatoVR.logError("getBrightnessValue:" + e.getLocalizedMessage());
			return -1;
		}
		return -1;
	}
	/**
	 * limitInterval is in milliseconds and is compared with the time since the last accepted call.
	 * Example with limitInterval 200 and the last accepted call at t=1000: a call at t=1150 is
	 * dropped (150 < 200), and a call at t=1250 passes and moves the stamp to 1250. The stamp is
	 * updated before the range check, so an out-of-range value still starts a new interval.
	 */
	final public void setBrightnessValue(int value, float limitInterval)
	{
		if(lastSetBrightnessTime > 0 && System.currentTimeMillis() - lastSetBrightnessTime < limitInterval)
		{
			return;
		}
		lastSetBrightnessTime = System.currentTimeMillis();
		setBrightnessValue(value);
	}

	//设置亮度值
	final public void setBrightnessValue(int value)
	{
		//Check range
		if(value < 0 || value > 8)
			return;

		// Values outside 0..8 were dropped silently above; an accepted value is sent as its
		// decimal string, such as "5".
		if(mBrisatoManager != null)
		{
			mBrisatoManager.setParameters("brightness", value + "");
		}
	}
	//获取亮度范围
	final public int[] getBrightnessRange()
	{
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：11
			if(mServiceCode < 11)
			{
				// The {0, 0} fallback is also returned when the manager is missing or returns no
				// range.
				return new int[]{0, 0};
			}

			final float[] range = mBrisatoManager.getParametersFloatArray("brightness_range");
			if(range != null)
			{
				// The float bounds are truncated toward zero, so {0.0, 8.9} becomes {0, 8}; the
				// array needs at least two entries.
				return new int[]{(int)range[0], (int)range[1]};
			}
		}

		return new int[]{0,  0};
	}

	//调高亮度
	final public boolean onBrightnessUp()
	{
		// Returns false only for a service older than 11; with no manager it returns true even
		// though nothing was sent.
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：11
			if(mServiceCode < 11)
			{
				return false;
			}

			mBrisatoManager.setParameters("brightness", "up");		
		}
		return true;
	}

	//调低亮度
	final public boolean onBrightnessDown()
	{
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：11
			if(mServiceCode < 11)
			{
				return false;
			}

			mBrisatoManager.setParameters("brightness", "down");		
		}
		return true;
	}
	/**
	 * Reports a fraction, not a percentage: level 45 with scale 100 gives 0.45. Missing extras
	 * default to 0 and 100, which gives 0.0, and because the division is floating point a scale of
	 * 0 yields NaN or Infinity instead of throwing.
	 */
	public class BatteryChangedReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action=intent.getAction();		        
			if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
				int level=intent.getIntExtra("level", 0);
				int scale=intent.getIntExtra("scale", 100);
				double percent = ((double)level)/scale;
				if(mPowerChangeListener != null && mPowerChangeListener.size() > 0)
				{
					// Works on a copy so listeners may unregister during the callback.
					List<IBrisatoPowerChangeListener> listeners = new ArrayList<IBrisatoPowerChangeListener>(mPowerChangeListener);
					for(int i=0;i<listeners.size();i++)
					{
						IBrisatoPowerChangeListener powerChangeListener = listeners.get(i);
						powerChangeListener.onPowerChanged(percent);
					}
				}
			}
		}
	}
	//监听电源变化
	final public void registerPowerChangeListener(IBrisatoPowerChangeListener listener) 
	{
		// Duplicates are ignored, but the receiver check below still runs for each call.
		if(!mPowerChangeListener.contains(listener))
		{
			mPowerChangeListener.add(listener);
		}

		// The battery receiver is created once, when it is first needed. ACTION_BATTERY_CHANGED is
		// sticky, so the current battery state is delivered right after registration.
		if(batteryChangedReceiver == null)
		{
			batteryChangedReceiver = new BatteryChangedReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(batteryChangedReceiver, filter);
		}
	}

	//反注册监听接口
	final public void unregisterPowerChangeListener(IBrisatoPowerChangeListener powerChangeListener)
	{
		mPowerChangeListener.remove(powerChangeListener);
		// The battery receiver is released only after the last listener has gone.
		if(mPowerChangeListener.size() == 0)
		{
			if(batteryChangedReceiver!= null)
			{
				mContext.unregisterReceiver(batteryChangedReceiver);
				batteryChangedReceiver = null;
			}
		}
	}

	/**
	 * Guarded by stoped, so a second call returns at once. It clears brightness listeners and
	 * pending result tasks, unbinds only the services marked bound, unregisters each receiver
	 * still held, and drops both service proxies. After that the theme, language and sleep getters
	 * fall back to their default values.
	 */
	@Override
	final protected void stopService()
	{
		if(stoped)
			return ;

		mBrightnessChangeListener.clear();
		mActivityResultTaskArray.clear();

		if(serverApiBound)
		{
			mContext.unbindService(serviceConnection);
			serverApiBound = false;
		}

		if(sysSleepApiBound)
		{
			mContext.unbindService(sysSleepServiceConnection);
			sysSleepApiBound = false;
		}

		if(batteryChangedReceiver != null)
		{
			mContext.unregisterReceiver(batteryChangedReceiver);
			batteryChangedReceiver = null;
		}

		if(installBroadcastReceiver != null)
		{
			getContext().unregisterReceiver(installBroadcastReceiver);
			installBroadcastReceiver = null;
		}

		if(apkUninstallBroadcastReceiver != null)
		{
			getContext().unregisterReceiver(apkUninstallBroadcastReceiver);
			apkUninstallBroadcastReceiver = null;
		}

		serverApi = null;
		sysSleepApi = null;
		stoped = true;

		BrisatoVR.logDebug("BrisatoOSService.stopService");
	}

	/**
	 * Public entry point for teardown; same effect as stopService.
	 */
	final public void destroy()
	{
		this.stopService();
	}

	/*********************************************
	 * 显示模式的相关控制接口
	 *************************************************/
	public enum DISPLAY_MODE
	{
		MODE_2D,
		MODE_3D
	}

	/**
	 * Services older than 4 on a channel whose code starts with MR read the stereo_mode parameter,
	 * where "1" means 3D. Any other pre-4 service throws with required version 4. Newer services
	 * map system VR mode 0 to 2D and any other value to 3D, and a missing manager throws as well.
	 */
	final public DISPLAY_MODE getDisplayMode() throws UnsupportBrisatoServiceException
	{
		{
			if (mServiceCode < 4 && getChannelCode().startsWith("MR")) {
				if (mBrisatoManager != null) {
					String status = mBrisatoManager.getParameters("stereo_mode");
					return "1".equals(status) ? DISPLAY_MODE.MODE_3D : DISPLAY_MODE.MODE_2D;
				}
			}
		}

		if(mServiceCode < 4)
		{
			throw new UnsupportBrisatoServiceException(4);
		}
		if(mBrisatoManager != null)
		{
			return mBrisatoManager.getSystemVRMode(0) == 0 ? DISPLAY_MODE.MODE_2D : DISPLAY_MODE.MODE_3D;
		}
		throw new UnsupportBrisatoServiceException(4);
	}

	/**
	 * MODE_2D is sent as 0 and MODE_3D as 1; with no manager the call does nothing.
	 */
	final public void setDisplayMode(DISPLAY_MODE _mode)
	{
		if(mBrisatoManager != null)
			mBrisatoManager.setSystemVRMode(_mode == DISPLAY_MODE.MODE_2D ? 0 : 1);
	}

	final public void setDisplayMode(int mode)
	{
		// mode indexes DISPLAY_MODE.values(), so 0 is MODE_2D and 1 is MODE_3D; any other value
		// throws ArrayIndexOutOfBoundsException before the manager is checked.
		DISPLAY_MODE _mode = DISPLAY_MODE.values()[mode];
		if(mBrisatoManager != null)
			mBrisatoManager.setSystemVRMode(_mode == DISPLAY_MODE.MODE_2D ? 0 : 1);
	}

	/**
	 * Looks up a per-key override parameter named brisato_keycode_ followed by the code. For
	 * example, if key 23 has the override "66", the method returns 66. A missing, empty,
	 * non-numeric or non-positive override keeps the original code, and a parse error is only
	 * printed.
	 */
	final public int getBrisatoKeyEvent(int originalKeyCode)
	{
		if(mBrisatoManager == null)
		{
			return originalKeyCode;
		}

		int keyCode = originalKeyCode;

		//To support user define key mapping.
		//use parameter interface to get 
		final String originalKeyCodeStr = mBrisatoManager.getParameters("brisato_keycode_" + originalKeyCode);
		try
		{
			if(originalKeyCodeStr != null && !originalKeyCodeStr.isEmpty())
			{
				keyCode= Integer.parseInt(originalKeyCodeStr);
				if(keyCode <= 0)
				{
					keyCode = originalKeyCode;
				}
			}
		}catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return keyCode;
	}

	/**
	 * The base class's periodic check lands here, and this service only uses it to poll
	 * brightness.
	 */
	@Override
	final protected void checkRunningState()
	{
		checkBrightness();
	}

	/**
	 * Chooses a builder by action number and returns null for an unknown action. Each builder also
	 * sets the task's start method, so startBrisatoTask must build the intent before it reads
	 * getStartMethod.
	 */
	final public Intent getBrisatoTaskIntent(final BrisatoTask task)
	{
		if(task.getAction() == 101)
		{
			return getPlayTaskIntent(task);
		}else if (task.getAction() == 1001)
		{
			return getFileSelectionTaskIntent(task);
		}else if (task.getAction() == 102)
		{
			return getOpenFileTaskIntent(task);
		}else if (task.getAction() == 103)
		{
			return getShowImageTaskIntent(task);
		}else if (task.getAction() == 104)
		{
			return getSettingsTaskIntent(task);
		}else if (task.getAction() == 105)
		{
			return getExplorerTaskIntent(task);
		}else if (task.getAction() == 106)
		{
			return getDeviceDriverTaskIntent(task);
		}
		return null;
	}

	/**
	 * Returns false when there is no context, when the action is unknown or builds a null intent,
	 * when the start method is unsupported, when a for-result task has a non-Activity context, or
	 * when any exception is thrown while building or starting. Examples of such exceptions are
	 * NumberFormatException from a builder and ActivityNotFoundException.
	 */
	final public boolean startBrisatoTask(final BrisatoTask task)
	{
		if(mContext == null)
		{
			return false;
		}

		try {
			final Intent intent = getBrisatoTaskIntent(task);
			if(intent == null)
			{
				return false;
			}
			else if(task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY)
			{
				// setFlags replaces every flag already on the intent with just
				// FLAG_ACTIVITY_NEW_TASK, which starting an activity from a non-Activity context
				// requires.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			}
			else if(task.getStartMethod() == BrisatoTask.START_METHOD.BROADCAST)
			{
				mContext.sendBroadcast(intent);
			}else if(task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY_RESULT)
			{
				// startActivityForResult exists only on Activity. The task is registered under its
				// action number before launch, so the result, which returns with that same request
				// code, can find it.
				if(mContext instanceof Activity)
				{
					registerActivityResultTask(task);
					((Activity)mContext).startActivityForResult(intent, task.getAction());
				}
				else
				{
					return false;
				}
			}
			else
			{
				return false;
			}
		} catch (Exception e) 
		{
			return false;
		}
		return true;
	}

	final public void registerActivityResultTask(final BrisatoTask task)
	{
		// A SparseArray key equal to an existing one overwrites that entry.
		mActivityResultTaskArray.append(task.getAction(), task);
	}

	/**
	 * The video_play_control parameter becomes the intent action itself. For the start action,
	 * numeric extras are parsed from strings, so a non-numeric Loop or TYPE_* value throws and
	 * startBrisatoTask returns false.
	 */
	final Intent getPlayTaskIntent(final BrisatoTask task)
	{
		final Map<String, String> parameters = task.getParameters();
		final String video_play_action = parameters.get("video_play_control");
		final Intent intent = new Intent(video_play_action);

		if("com.brisato.videostart".equals(video_play_action))
		{
			if(parameters.get("PATH") != null)
			{
				intent.putExtra("PATH", parameters.get("PATH"));
			}
			if(parameters.get("Loop") != null)
			{
				intent.putExtra("Loop", Integer.parseInt(parameters.get("Loop")));
			}

			if(parameters.get("TYPE_2DOR3D") != null)
			{
				intent.putExtra("TYPE_2DOR3D", Integer.parseInt(parameters.get("TYPE_2DOR3D")));
			}
			if(parameters.get("TYPE_MODEL") != null)
			{
				intent.putExtra("TYPE_MODEL", Integer.parseInt(parameters.get("TYPE_MODEL")));
			}
			if(parameters.get("TYPE_DECODE") != null)
			{
				intent.putExtra("TYPE_DECODE", Integer.parseInt(parameters.get("TYPE_DECODE")));
			}
		}else if("com.brisato.video.seekto".equals(video_play_action))
		{
			if(parameters.get("time") != null)
			{
				// time is sent as a long extra, so a value such as "90000" becomes 90000L.
				intent.putExtra("time", Long.parseLong(parameters.get("time")));		
			}
		}else if("com.brisato.video.hidecontroller".equals(video_play_action))
		{
			if(parameters.get("hideController") != null)
			{
				intent.putExtra("hideController", Boolean.parseBoolean(parameters.get("hideController")));
			}
		}

		// Only the start action launches an activity; seek, hide-controller and any other action
		// are sent as broadcasts.
		if("com.brisato.videostart".equals(video_play_action))
		{
			task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		}else {
			task.setStartMethod(BrisatoTask.START_METHOD.BROADCAST);
		}
		return intent;
	}

	final Intent getOpenFileTaskIntent(final BrisatoTask task)
	{
		//根据不同的Action获取不同的Intent
		final Map<String, String> parameters = task.getParameters();
		String action = null;

		//获取文件操作
		if (task.getAction() == 102)
		{
			action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
		}

		if(action == null)
		{
			return null;
		}
		final Intent intent = new Intent(action);
		if(parameters.get("path") != null)
		{
			intent.putExtra("path", parameters.get("path"));
		}

		if(parameters.get("fileType") != null)
		{
			// fileType is passed on as a string here, while the selection task parses it as an
			// int.
			intent.putExtra("fileType", parameters.get("fileType"));
		}

		if(parameters.get("isOpen") != null)
		{
			intent.putExtra("isOpen", Boolean.parseBoolean(parameters.get("isOpen")));
		}

		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getShowImageTaskIntent(final BrisatoTask task)
	{
		//根据不同的Action获取不同的Intent
		final Map<String, String> parameters = task.getParameters();
		String action = null;

		//获取图片显示操作
		if (task.getAction() == 103)
		{
			action = "com.brisato.action.IMAGE_SHOW";
		}

		if(action == null)
		{
			return null;
		}

		final Intent intent = new Intent(action);
		if(parameters.get("path") != null)
		{
			intent.putExtra("path", parameters.get("path"));
		}

		if(parameters.get("type") != null)
		{
			// type is parsed as an int, so "2" becomes 2 and a non-numeric value throws.
			intent.putExtra("type", Integer.parseInt(parameters.get("type")));
		}

		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getSettingsTaskIntent(final BrisatoTask task)
	{
		final Map<String, String> parameters = task.getParameters();
		String settings_type = parameters.get("settings_type");

		//设置类型即为Intent的Action
		final Intent intent = new Intent(settings_type);
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getExplorerTaskIntent(final BrisatoTask task)
	{
		final Map<String, String> parameters = task.getParameters();

		String url = parameters.get("url");
		// A missing url passes null to Uri.parse, which throws; startBrisatoTask catches that and
		// returns false.
		Uri uri = Uri.parse(url);

		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);

		if(parameters.get("hideActionBar") != null)
		{
			intent.putExtra("hideActionBar", Boolean.parseBoolean(parameters.get("hideActionBar")));
		}

		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getDeviceDriverTaskIntent(final BrisatoTask task)
	{

		if(mContext == null)
		{
			return null;
		}
		// getLaunchIntentForPackage returns null when this package is not installed or has no
		// launcher activity, and startBrisatoTask then returns false.
		final String pkgName = "com.brisato.vrdriver";
		//获取驱动应用的启动Intent
		Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(pkgName);
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return launchIntent;
	}

	//获取文件选择移动文件任务的意图
	final Intent getFileSelectionTaskIntent(final BrisatoTask task)
	{
		//根据不同的Action获取不同的Intent
		final Map<String, String> parameters = task.getParameters();
		String action = null;

		//获取文件操作
		if (task.getAction() == 1001)
		{
			action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
		}

		if(action == null)
		{
			return null;
		}
		// isOpen is always false for selection. The ACTION_RESULT start method sends the outcome
		// back through notifyActivityResult with request code 1001.
		final Intent intent = new Intent(action);
		//宿主可以指定路径
		if(parameters.get("path") != null)
		{
			intent.putExtra("path", parameters.get("path"));
		}

		//可以指定选择类型，参考NibiruSelectionTask
		if(parameters.get("fileType") != null)
		{
			// Unlike the open-file task, fileType must be numeric here or the parse throws.
			intent.putExtra("fileType", Integer.parseInt(parameters.get("fileType")));
		}

		//是否显示选择框
		intent.putExtra("isOpen", false);
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY_RESULT);
		return intent;
	}

	//文件选择移动文件任务结果处理
	final void handleFileSelectionTaskResult(BrisatoSelectionTask selectionTask, int resultCode, Intent intent)
	{
		// A resultCode of RESULT_OK (-1) or 100 counts as OK, and RESULT_CANCELED (0) counts as
		// cancel; any other code leaves mResult unchanged. The Path extra is copied whenever data
		// came back, even on cancel. The callback then runs and the task is removed, so a repeated
		// result for 1001 is ignored.
		if (selectionTask.getAction() == 1001)
		{
			if(resultCode == Activity.RESULT_OK || resultCode == 100)
			{
				selectionTask.mResult = BrisatoSelectionTask.SELECTION_RESULT.OK;
			}else if (resultCode == Activity.RESULT_CANCELED)
			{
				selectionTask.mResult = BrisatoSelectionTask.SELECTION_RESULT.CANCEL;
			}
			if(intent != null)
			{
				((BrisatoSelectionTask)selectionTask).mResultValue.put("Path", intent.getStringExtra("Path"));			
			}

			if(selectionTask != null && selectionTask.mCallback != null)
			{
				((BrisatoSelectionTask)selectionTask).mCallback.onSelectionResult(selectionTask);
			}

			mActivityResultTaskArray.remove(selectionTask.getAction());
		}
	}

	/**
	 * Must be forwarded from the host Activity's onActivityResult. Only request code 1001 with a
	 * selection task is handled; other registered tasks stay in the array.
	 */
	final public void notifyActivityResult(int requestCode, int resultCode, Intent intent)
	{
		BrisatoTask task = mActivityResultTaskArray.get(requestCode);
		if(task != null)
		{
			if(requestCode == 1001 && task instanceof BrisatoSelectionTask)
			{
				handleFileSelectionTaskResult((BrisatoSelectionTask)task, resultCode, intent);
			}
		}
	}

	/***************************************
	 * vr主题VrServer相关接口
	 **************************************/
	public interface IServerApiReadyListener
	{
		public void onServerApiReady(boolean ready);
	}
	public interface ISysSleepApiReadyListener
	{
		public void onSysSleepApiReady(boolean ready);
	}
	/**
	 * Called in registration order when the proxy connects; only true is ever passed by this
	 * class.
	 */
	private List<IServerApiReadyListener> mServerApiReadyListeners = new ArrayList<IServerApiReadyListener>();
	private List<ISysSleepApiReadyListener> mSysSleepApiReadyListeners = new ArrayList<ISysSleepApiReadyListener>();

	/**
	 * If the proxy is already connected, the new listener hears true immediately; otherwise a bind
	 * is attempted, and every registered listener hears true once it connects. If no matching
	 * service exists, listeners are not called at all.
	 */
	final public void addServerApiReadyListener(IServerApiReadyListener l)
	{
		//AVOID CALL THIS FUNCTION FREQUENTLY
		if(mServerApiReadyListeners.contains(l))
			return;

		mServerApiReadyListeners.add(l);
		if(serverApi != null)
		{
			l.onServerApiReady(true);
		}else 
		{
			bindServerApiService();
		}
	}

	final public void removeServerApiReadyListener(IServerApiReadyListener l)
	{
		if(mServerApiReadyListeners.contains(l))
		{
			mServerApiReadyListeners.remove(l);
		}
	}

	/**
	 * Same pattern as the server listener, but for the sleep service and its own connection.
	 */
	final public void addSysSleepApiReadyListener(ISysSleepApiReadyListener l)
	{
		//AVOID CALL THIS FUNCTION FREQUENTLY
		if(mSysSleepApiReadyListeners.contains(l))
			return;

		mSysSleepApiReadyListeners.add(l);
		if(sysSleepApi != null)
		{
			l.onSysSleepApiReady(true);
		}else 
		{
			bindSysSleepServerApiService();
		}
	}

	final public void removeSysSleepApiReadyListener(ISysSleepApiReadyListener l)
	{
		if(mSysSleepApiReadyListeners.contains(l))
		{
			mSysSleepApiReadyListeners.remove(l);
		}
	}

	/**
	 * Set on connect and cleared on disconnect and in stopService; while null, every wrapper below
	 * returns its default value.
	 */
	ServerApi serverApi;
	ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// asInterface wraps the binder in a proxy, or returns the local object when the
			// service runs in this process.
			serverApi = ServerApi.Stub.asInterface(service);
			//通知监听者api已就绪
			for(int i=0;i<mServerApiReadyListeners.size();i++)
			{
				IServerApiReadyListener l = mServerApiReadyListeners.get(i);
				l.onServerApiReady(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			serverApi = null;
		}
	};

	SysSleepApi sysSleepApi;
	ServiceConnection sysSleepServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			sysSleepApi = SysSleepApi.Stub.asInterface(service);
			//通知监听者api已就绪
			for(int i=0;i<mSysSleepApiReadyListeners.size();i++)
			{
				ISysSleepApiReadyListener l = mSysSleepApiReadyListeners.get(i);
				l.onSysSleepApiReady(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			sysSleepApi = null;
		}
	};

	/***
	 * bind extra service api
	 */

	private void bindServerApiService()
	{
		// Resolves the first service that answers the action and pins the intent to that package,
		// because bindService rejects implicit intents from Android 5.0 onward. With no match
		// nothing is bound.
		Intent intent = new   Intent("com.brisato.action.apiservice");
		PackageManager pm = mContext.getPackageManager(); 
		final List<ResolveInfo> servicesList = pm.queryIntentServices(intent, 0);
		if(servicesList == null || servicesList.size() == 0)
		{
			return;
		}
		ResolveInfo sinfo =servicesList.get(0);
		intent.setPackage(sinfo.serviceInfo.packageName);
		// BIND_AUTO_CREATE starts the service if needed, and the flag records that stopService
		// must unbind it.
		if(mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
		{
			serverApiBound = true;
		}
	}

	private void bindSysSleepServerApiService()
	{
		Intent intent = new   Intent("com.brisato.action.sleepservice");
		PackageManager pm = mContext.getPackageManager(); 
		final List<ResolveInfo> servicesList = pm.queryIntentServices(intent, 0);
		if(servicesList == null || servicesList.size() == 0)
		{
			return;
		}
		ResolveInfo sinfo =servicesList.get(0);
		intent.setPackage(sinfo.serviceInfo.packageName);
		if(mContext.bindService(intent, sysSleepServiceConnection, Context.BIND_AUTO_CREATE))
		{
			sysSleepApiBound = true;
		}
	}

	/**
	 * 获取主题
	 */
	final public ArrayList<ThemeApiData> getThemeList()
	{
		// Returns an empty list when there is no proxy or the remote call throws RemoteException.
		if(serverApi != null)
		{
			try
			{
				return (ArrayList<ThemeApiData>)serverApi.getTheme();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		return new ArrayList<ThemeApiData>();
	}

	/**
	 * 获取当前主题
	 */
	final public ThemeApiData getCurrentTheme()
	{
		if(serverApi != null)
		{
			try
			{
				return serverApi.getCurrentTheme();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}

		// Fallback theme whose three fields are all Unknown when the service is unreachable.
		return new ThemeApiData("Unknown", "Unknown", "Unknown");
	}

	final public String getCurrentTimezone() 
	{
		if(serverApi != null)
		{
			try
			{
				return serverApi.getCurrentTimezone();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}

		return "Unknown";
	}

	final public ArrayList<String> getLanguageList()
	{
		if(serverApi != null)
		{
			try
			{
				return (ArrayList<String>)serverApi.getLang();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		return new ArrayList<String>();
	}

	/**
	 * 获取当前语言
	 */
	final public String getCurrentLanguage()
	{
		if(serverApi != null)
		{
			try
			{
				return serverApi.getCurrentLang();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}

		return "Unknown";
	}

	final public String getVRVersion()
	{
		if(serverApi != null)
		{
			try
			{
				return serverApi.getVRVersion();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}

		return "Unknown";
	}

	final public String getDeviceName()
	{
		if(serverApi != null)
		{
			try
			{
				return serverApi.getDeviceName();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}

		return "Unknown";
	}
	
	/**
	 * Returns 0 when the sleep service is not bound or the call fails.
	 */
	final public int getSysSleepTime()
	{
		if(sysSleepApi != null)
		{
			try
			{
				return sysSleepApi.getSysSleepTime();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
		return 0;
	}
	
	final public void openWps()
	{
		if(serverApi != null)
		{
			try
			{
				 serverApi.openWps();
			}catch (RemoteException e) 
			{
				e.printStackTrace();
			}
		}
	}
	
	/***************************************
	 * MOUSE 鼠标服务相关接口
	 **************************************/
	private BrisatoVirtualMouseManager virtualMouseManager;
	/**
	 * Returns a new manager on every call, separate from virtualMouseManager, which the register
	 * and query methods below use.
	 */
	final public BrisatoVirtualMouseManager getVirtualMouseManager()
	{
		return new BrisatoVirtualMouseManager();
	}

	/**
	 * Creates the shared manager on first use, so later calls and queries all work on the same
	 * instance.
	 */
	final public void registerVirtualMouseManagerService(BrisatoVirtualMouseManager.VirtualMouseServiceListener l)
	{
		if(virtualMouseManager == null)
		{
			virtualMouseManager = new BrisatoVirtualMouseManager();
		}

		virtualMouseManager.registerService(mContext, l);
	}

	final public void unRegisterVirtaulMouseManagerService()
	{
		if(virtualMouseManager == null)
		{
			virtualMouseManager = new BrisatoVirtualMouseManager();
		}

		virtualMouseManager.unregisterService();
	}

	/**
	 * Reports false until registerVirtualMouseManagerService has created the manager.
	 */
	final public boolean isVirtualMouseManagerServiceAvailabled()
	{
		if(virtualMouseManager == null)
			return false;

		return virtualMouseManager.isServiceEnable();
	}

	final public boolean setEnableVirtualMouse(boolean status)
	{
		if(virtualMouseManager == null)
			return false;

		return virtualMouseManager.setEnableMouse(status);
	}

	final public boolean resetVirtualMousePos()
	{
		if(virtualMouseManager == null)
			return false;

		return virtualMouseManager.resetMousePos();
	}


	/**
	 * vr sysRender 相关接口
	 */
	private static final int SYS_RENDER_KEY_SKYBOX_ON = 1;
	/**
	 * Keys for the manager's sys-render parameter calls; after each setter writes its values,
	 * updateSysRenderConfig sends the reset key with 0.
	 */
	private static final int SYS_RENDER_KEY_SKYBOX_OFF = 2;
	private static final int SYS_RENDER_KEY_SIZE = 3;
	private static final int SYS_RENDER_KEY_LOCATION = 4;

	private static final int SYS_RENDER_KEY_RESET = 5;

	final public void setSysRenderSkyBoxLightOn(String[] HDRImagePaths)
	{
		if (mBrisatoManager != null)
		{
			// HDRImagePaths must not be null, because its length is read to pass the count.
			mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_ON, HDRImagePaths, HDRImagePaths.length);
			updateSysRenderConfig(false);
		}
	}
	final public void setSysRenderSkyBoxLightOff(String[] HDRImagePaths)
	{
		if (mBrisatoManager != null)
		{
			mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_OFF, HDRImagePaths, HDRImagePaths.length);
			updateSysRenderConfig(false);
		}
	}
	final public void setSysRenderSize(float width, float height)
	{
		if (mBrisatoManager !=null) {
			float[] size = {width, height};
			mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_SIZE, size, size.length);
			updateSysRenderConfig(false);
		}
	}
	final public void setSysRenderLocation(float x, float y, float z)
	{
		if (mBrisatoManager !=null) {
			float[] location = {x, y, z};
			mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_LOCATION, location, location.length);
			updateSysRenderConfig(false);
		}
	}
	final public void resetSysRenderConfig()
	{
		updateSysRenderConfig(true);
	}

	/**
	 * Writes a one-element int array under the reset key: 1 from resetSysRenderConfig and 0 after
	 * each setter.
	 */
	private void updateSysRenderConfig(boolean reset)
	{
		if (mBrisatoManager !=null) {
			int[] intData = {reset ? 1 : 0};
			mBrisatoManager.setSysRenderParamI(SYS_RENDER_KEY_RESET, intData, 1);
		}
	}

	final public float[] getSysRenderTouchPosition()
	{
		if (mBrisatoManager !=null) {
			// Key 1000 reads the same touch position that setSysRenderTouchPosition writes; the
			// result is null when there is no manager.
			return mBrisatoManager.getSysRenderParamF(1000);
		}
		return null;
	}

	final public void setSysRenderTouchPosition(float x, float y)
	{
		if (mBrisatoManager !=null) {
			float[] location = {x, y};
			mBrisatoManager.setSysRenderParamF(1000, location, location.length);
			updateSysRenderConfig(false);
		}
	}

	/*****************************************
	* LAUNCH APP
	******************************************/
	//通过包名启动APP
	final public boolean launchAppByPkgName(String pkgName)
	{
		// Delegates to the GL service currently in use, if there is one; otherwise nothing is
		// launched and the result is false.
		if(BrisatoVR.getUsingBrisatoVRServiceGL() != null)
			return BrisatoVR.getUsingBrisatoVRServiceGL().startIntent(pkgName);
		
		return false;
	}


	/*****************************************
	 * MAC ADDRESS
	 ******************************************/
	final public String getBluetoothMacAddress(){

		final Context context = getContext();
		IBrisatoVRManager mgr = (IBrisatoVRManager) context.getSystemService("nibiruvr");
		if(mgr != null)
		{
			// Returns null when the system service is missing or the parameter is empty.
			final String mac = mgr.getParameters("brisato_bluetooth_mac");
			if(!TextUtils.isEmpty(mac))
			{
				return mac;
			}
		}
		return null;
	}

	//硬件号兼容Android M/N版本
	final public String getMacAddress() {

		final Context context = getContext();
		IBrisatoVRManager mgr = (IBrisatoVRManager) context.getSystemService("nibiruvr");
		if(mgr != null)
		{
			// A non-empty value from the manager wins over every platform lookup below.
			final String mac = mgr.getParameters("brisato_wifi_mac");
			if(!TextUtils.isEmpty(mac))
			{
				return mac;
			}
		}

		String mac = null;
		// Below Android M (API 23), WifiInfo is read only if Wi-Fi state access is authorized; on
		// M and later the address comes from BrisatoVR.getMachineHardwareAddress.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
			BrisatoVR.logDebug("===== Android M");
			if (BrisatoVR
					.isAccessWifiStateAuthorized(context)) {
				WifiManager wifiManman = (WifiManager) context
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				try {
					WifiInfo wifiInf = wifiManman.getConnectionInfo();
					mac = wifiInf.getMacAddress();
				} catch (Exception e) {
					BrisatoVR.logError("getMacAddress failed : " + e.getMessage());
				}
			}
		} else {
			BrisatoVR.logDebug("===== Android >= N");
			mac = BrisatoVR.getMachineHardwareAddress();
		}
		// If every lookup fails, a fixed address string is returned, so this method does not
		// return null.
		if (mac == null) {
			mac = "02:00:00:00:00:00";
		}
		return mac;
	}

	//获取设备ID
	final public String getDeviceId()
	{
		return BrisatoVR.getDeviceId(getContext().getApplicationContext());
	}
	/**
	 * 申请权限
	 * @param _Permissions
	 * 需要申请的权限列表
	 */
	final public void requestPermission(final String[] _Permissions)
	{
		//判断当前OS是否支持动态权限申请
		String sysPermissionAuthSupport = BrisatoVR.getSystemProperty("nvr.permission.autogrant", "0");
		// When the system property is not "1", only a warning is logged, showing the OS SDK level
		// and the app's target SDK (or -1 if it can't be read); the request still goes ahead.
		if(!"1".equals(sysPermissionAuthSupport))
		{
			int oldRequestCode = -1;
			if(mContext != null)
			{
				try
				{
					PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
					oldRequestCode = info.applicationInfo.targetSdkVersion;
				}catch (Exception ex){
					BrisatoVR.logError("requestPermission: " + ex.getLocalizedMessage());
				}
			}

			BrisatoVR.logError("*******[RequestPermission Warnning]*******" +
					"\n *******System Currently Not Support, Please Take Care !!!*******" +
					"\n *******OS SDK VERSION [" + android.os.Build.VERSION.SDK_INT + "]*******" + 
					"\n*******APP TARGET SDK VERSION [" + oldRequestCode + "]*******"+
					"\n*******[RequestPermission Warnning]*******\n ");
		}

		List<String> permissionList = new ArrayList<String>(); 

		
		// Keeps only permissions not yet granted to this package. For example, asking for CAMERA
		// and RECORD_AUDIO with CAMERA already granted leaves just RECORD_AUDIO. With a null
		// context the list stays empty.
		if(mContext != null)
		{
			final int count = _Permissions.length;
			final PackageManager pm = getContext().getPackageManager();
			final String packageName = getContext().getPackageName();
			for(int i=0;i<count;i++)
			{
				int result = pm.checkPermission(_Permissions[i], packageName);
				if(result != PackageManager.PERMISSION_GRANTED)
				{
					permissionList.add(_Permissions[i]);
				}
			} 
		}

		if(permissionList.size() == 0)
		{
			BrisatoVR.logDebug("-----PermissionList is 0-----");
		}

		String[] permissions = new String[permissionList.size()];
		permissionList.toArray(permissions);

		// The e_rps event is dispatched with the names array even when it is empty.
		BrisatoEvent event = BrisatoEvent.newInstance("e_rps");
		event.setObjData("names", permissions);
		BrisatoEventManager.getInstance().dispatchEvent(event);

		BrisatoVR.logDebug("-----requestPermission-----" + event.getEventType());
	}

	/*****************************************
	 * VOLUME
	 ******************************************/

	//获取当前媒体音量值
	final public int getVolumeValue()
	{
		String value = null;
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：14
			if(mServiceCode < 14)
			{
				return 0;
			}
			value = mBrisatoManager.getParameters("volume");
		}

		if(value != null)
		{
			try
			{
				return Integer.parseInt(value);
			}catch(Exception e)
			{
				e.printStackTrace();		
				BrisatoVR.logError("getVolumeValue:" + e.getLocalizedMessage());
				return 0;
			}
		}
		return 0;
	}

	//获取可调节媒体音量范围
	final public int[] getVolumeRange()
	{
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：14
			if(mServiceCode < 14)
			{
				return new int[]{0, 0};
			}

			// The volume bounds are truncated to ints the same way as the brightness range.
			final float[] range = mBrisatoManager.getParametersFloatArray("volume_range");
			if(range != null)
			{
				return new int[]{(int)range[0], (int)range[1]};
			}
		}

		return new int[]{0,  0};
	}
	//增大当前媒体音量
	final public boolean volumeUp()
	{
		// After the step is sent, an e_vp event is dispatched; as with the brightness steps, a
		// missing manager still returns true.
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：14
			if(mServiceCode < 14)
			{
				return false;
			}

			mBrisatoManager.setParameters("volume", "up");
			BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_vp"));
		}
		return true;
	}

	//逆向调节当前媒体音量
	final public boolean volumeDown()
	{
		if(mBrisatoManager != null)
		{
			//最低兼容服务版本code：14
			if(mServiceCode < 14)
			{
				return false;
			}

			mBrisatoManager.setParameters("volume", "down");
			// Dispatches e_vd only when the step was actually sent to the manager.
			BrisatoEventManager.getInstance().dispatchEvent(BrisatoEvent.newInstance("e_vd"));
		}
		return true;
	}

	/**
	 * 关闭应用
	 * @param pkgName
	 */
	final public void closeApp(String pkgName) {
		// With no manager only an error is logged, and the caller is not told of the failure.
		if (getBrisatoManager() != null) {
			getBrisatoManager().forceKillApp(pkgName);
		} else {
			BrisatoVR.logError("closeApp failed, " + pkgName);
		}
	}

	/**
	 * keys and values are paired by index. values must be at least as long as keys, or
	 * ArrayIndexOutOfBoundsException is thrown before the try and reaches the caller.
	 */
	final public boolean startAppWithExtra(String pkgName, String className, String[] keys, String[] values)
	{
		final Intent intent = new Intent();
		intent.setClassName(pkgName, className);
		final int valCount = keys.length;
		for(int i = 0;i < valCount;i++)
		{
			intent.putExtra(keys[i], values[i]);
		}
		// Needed because the context is not necessarily an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			getContext().startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}

	final public boolean startAppWithAction(String action)
	{
		try
		{
			final Intent intent = new Intent(action);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return true;
	}
	/**
	 * On the vendor OS, a broadcast carries the file path in the packagename extra with
	 * start=true. Elsewhere the platform package-installer view intent is opened, and any
	 * exception from startActivity reaches the caller.
	 */
	final public void installAndStartApk(String path)
	{
		if(TextUtils.isEmpty(path))
		{
			Log.d("ccc", "installAndStartApk failed, file empty !!!");
			return;
		}

		File apkFile = new File(path);
		if(!apkFile.exists())
		{
			Log.d("ccc", "installAndStartApk failed, file not exist !!!");
			return;
		}

		if(NVRUtils.isBrisatoOS(getContext()))
		{
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction("com.brisato.action.INSTALL_NODIPLAY");
			broadCastIntent.putExtra("packagename",path);
			broadCastIntent.putExtra("start",true);
			getContext().sendBroadcast(broadCastIntent);
		}else
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}
	//安装apk
	final public void installApk(String path, IBrisatoApkInstallListener listener)
	{
		// An empty path returns before the listener is stored, so it gets no callback; a missing
		// file is reported at once through onInstallFailed. Other outcomes arrive later through
		// the constructor's install receiver.
		if(TextUtils.isEmpty(path))
		{
			return;
		}

		mIBrisatoApkInstallListener = listener;
		File apkFile = new File(path);
		if(!apkFile.exists())
		{
			if(mIBrisatoApkInstallListener != null)
			{
				mIBrisatoApkInstallListener.onInstallFailed("" + path, "");
			}
			return ;
		}

		//如果是Nibiru OS系统，安装
		if(NVRUtils.isBrisatoOS(getContext()))
		{
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction("com.brisato.action.INSTALL_NODIPLAY");
			broadCastIntent.putExtra("packagename",path);
			getContext().sendBroadcast(broadCastIntent);
		}else
		{
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			getContext().startActivity(intent);
		}
	}

	//卸载APK
	final public void uninstallApk(String packageName, IBrisatoApkInstallListener listener)
	{
		// The listener is stored first so the package-removed receiver can report success. On the
		// vendor OS, failure comes back as the UNINSTALL_FAILED broadcast, and elsewhere only
		// ActivityNotFoundException is caught.
		mIBrisatoApkInstallListener = listener;

		if(NVRUtils.isBrisatoOS(getContext()))
		{
			Intent broadCastIntent = new Intent();
			broadCastIntent.setAction("com.brisato.action.UNINSTALL_NODIPLAY");
			broadCastIntent.putExtra("packagename",packageName);
			getContext().sendBroadcast(broadCastIntent);
		}else
		{
			try
			{
				Intent intent = new Intent();
				intent.setAction("android.intent.action.DELETE");
				intent.setData(Uri.parse("package:" + packageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}catch(ActivityNotFoundException e)
			{
				e.printStackTrace();
			}
		}
	}

	//设置系统属性
	final boolean setSystemParameters(String key, String value)
	{
		// Returns true as soon as the call is forwarded, whatever the manager does with the value.
		if(getBrisatoManager() != null)
		{
			getBrisatoManager().setParameters(key, value);
			return true;
		}
		return false;
	}

	/*******************************************
	 * Package Controller
	 *******************************************/
	//判断是否是系统应用
	final public boolean isSystemApp(String packageName) 
	{
		if(getContext() == null)
			return false;
		
		PackageManager pm =getContext().getPackageManager();
		// Returns true only when the package exists and its ApplicationInfo has FLAG_SYSTEM set; a
		// null name or unknown package gives false.
		if (packageName != null) {
			try {
				PackageInfo info = pm.getPackageInfo(packageName, 0);
				if (info == null
						|| info.applicationInfo == null
						|| (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
					return false;
				} else {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/*****************************************
	 * 其他设置，设置WIFI、蓝牙相关
	 ******************************************/
	final public void setWifiEnable(boolean enable)
	{
		WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		// The boolean returned by setWifiEnabled is discarded, so the caller cannot tell whether
		// the change was applied.
		wifiMgr.setWifiEnabled(enable);
	}

	final public boolean isWifiEnabled()
	{
		WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled();
	}

	final public void setBluetoothEnable(boolean enable)
	{
		// Assumes the device has a Bluetooth adapter, because getDefaultAdapter returns null when
		// there is none.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if(enable)
		{

			adapter.enable();
		}else
		{
			adapter.disable();
		}
	}

	final public boolean isBluetoothEnabled()
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter.isEnabled();
	}

	/*****************************************
	 * 文件管理器相关
	 *****************************************/
	//打开文件管理器
	final public void openFileManager(String path)
	{
		// Uses the same action as the file tasks but starts the activity directly, so
		// ActivityNotFoundException reaches the caller.
		Intent intent = new Intent("com.brisato.vrfilemanager.action.VEFILEMANAGER");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("path",path);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getContext().startActivity(intent);
		BrisatoVR.logDebug("openFileManager." + path);
	}

}
