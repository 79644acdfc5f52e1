package com.brisato.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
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
import android.util.SparseArray;

import com.brisato.api.ServerApi;
import com.brisato.api.SysSleepApi;
import com.brisato.api.ThemeApiData;
import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;
import com.brisato.lib.vr.NVRLog;
import com.brisato.lib.vr.BrisatoVR;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Facade over the system Brisato manager and two bound helper services. Calls that need the manager
 * return a fallback ("Unknown", -1, 0 or null) or do nothing when it is absent.
 */
public final class BrisatoOSService extends BrisatoService {

	/**
	 * Display mode
	 */
	public static enum DISPLAY_MODE {
		/**
		 * 2D normal mode
		 */
		MODE_2D, /**
		 * 3D mode
		 */
		MODE_3D
	};

	/**
	 * Stays 0 when the service version is missing or not numeric, so version-gated calls treat the
	 * service as the oldest one.
	 */
	int mServiceCode = 0;

	BatteryChangedReceiver batteryChangedReceiver;

	// brightness
	List<IBrisatoBrightnessChangeListener> mBrightnessChangeListener = new ArrayList<IBrisatoBrightnessChangeListener>();
	int mBrightnessValue = -1;

	// get brightness cache.
	private long lastGetBrightnessTime = 0;
	private int cacheBrightnessValue = -1;

	// set brightness cache.
	private long lastSetBrightnessTime = 0;

	List<IBrisatoPowerChangeListener> mPowerChangeListener = new ArrayList<IBrisatoPowerChangeListener>();

	private boolean stoped;

	SparseArray<BrisatoTask> mActivityResultTaskArray = new SparseArray<BrisatoTask>();

	ServerApi serverApi;

	private boolean serverApiBound;

	private boolean sysSleepApiBound;

	private List<IServerApiReadyListener> mServerApiReadyListeners = new ArrayList<IServerApiReadyListener>();

	SysSleepApi sysSleepApi;

	private List<ISysSleepApiReadyListener> mSysSleepApiReadyListeners = new ArrayList<ISysSleepApiReadyListener>();

	private static final int SYS_RENDER_KEY_SKYBOX_ON = 1;
	private static final int SYS_RENDER_KEY_SKYBOX_OFF = 2;
	private static final int SYS_RENDER_KEY_SIZE = 3;
	private static final int SYS_RENDER_KEY_LOCATION = 4;
	private static final int SYS_RENDER_KEY_RESET = 5;

	BrisatoOSService(Context context) {
		super(context);

		if (mBrisatoManager != null) {
			String serviceVersion = mBrisatoManager.getServiceVersion();
			if (serviceVersion != null) {
				try {
					mServiceCode = Integer.parseInt(serviceVersion);
				} catch (Exception e) {
					NVRLog.e("get os service code failed: " + serviceVersion);
				}
			}
		}
		stoped = false;
	}

	/**
	 * get the channel code
	 *
	 * @return CHANNELCODE
	 */
	public final String getChannelCode() {
		if (mBrisatoManager == null)
			return "Unknown";
		return mBrisatoManager.getChannelCode();
	}

	/**
	 * get the os model.
	 *
	 * @return model
	 */
	public final String getModel() {
		if (mBrisatoManager == null)
			return "Unknown";
		return mBrisatoManager.getParameters("brisato_model");
	}

	/**
	 * Get the current version of this OS
	 *
	 * @return Current Version
	 */
	public final String getOSVersion() {
		if (mBrisatoManager == null)
			return "Unknown";
		return mBrisatoManager.getNVROSVersion();
	}

	/**
	 * Get the version code of this OS
	 *
	 * @return version code, -1 if unknown
	 */
	public final int getOSVersionCode() {
		if (mBrisatoManager == null)
			return -1;
		return mBrisatoManager.getNVROSVersionCode();
	}

	/**
	 * get the os service version code
	 *
	 * @return osServiceVersionCode
	 */
	public final String getServiceVersionCode() {
		if (mBrisatoManager == null)
			return "Unknown";
		return mBrisatoManager.getServiceVersion();
	}

	/**
	 * Get the vendor software version of this OS
	 *
	 * @return vendor software version
	 */
	public final String getVendorSWVersion() {
		if (mBrisatoManager == null)
			return "Unknown";
		return mBrisatoManager.getParameters("brisato_vendor_sw_version");
	}

	/**
	 * Whether to enable the touch cursor.
	 *
	 * @param enable
	 */
	public final void setEnableTouchCursor(boolean enable) {
		if (mBrisatoManager != null) {
			mBrisatoManager.setParameters("enable_touchpad", enable ? "true"
					: "false");
		}
	}

	/**
	 * Register a brightness callback. When the system brightness changes, the
	 * callback will notify the caller change operations
	 *
	 * @param listener
	 */
	public final void registerBrightnessChangeListener(
			IBrisatoBrightnessChangeListener listener) {
		if (!mBrightnessChangeListener.contains(listener)) {
			mBrightnessChangeListener.add(listener);
			// Starts the periodic task that calls checkRunningState, and so checkBrightness. The
			// task is removed again once the last listener unregisters.
			addCheckRunningStateTask();
		}
	}

	/**
	 * Cancel the registration of brightness callback.
	 *
	 * @param listener
	 */
	public final void unregisterBrightnessChangeListener(
			IBrisatoBrightnessChangeListener listener) {
		mBrightnessChangeListener.remove(listener);
		if (mBrightnessChangeListener.size() == 0) {
			removeCheckRunningStateTask();
		}
	}

	/**
	 * When the brightness registration callback is registered, the system will
	 * call back to check the system brightness setting.
	 */
	public final void checkBrightness() {
		if (mBrightnessChangeListener.size() == 0) {
			return;
		}
		int brightness = getBrightnessValue();
		// mBrightnessValue starts at -1, so the first check reports any valid reading. Later
		// checks report only changes.
		if (brightness != mBrightnessValue) {
			mBrightnessValue = brightness;
			// Iterate over a copy so a listener can unregister itself from inside its callback.
			List<IBrisatoBrightnessChangeListener> tmpListeners = new ArrayList<IBrisatoBrightnessChangeListener>(
					mBrightnessChangeListener);
			for (IBrisatoBrightnessChangeListener listener : tmpListeners) {
				listener.onBrightnessChanged(mBrightnessValue);
			}
		}
	}

	/**
	 * get the os brightness value
	 *
	 * @return brightness 0~8, -1 is unknown
	 */
	public final int getBrightnessValue() {
		// Returns 0 here, not -1, when there is no manager.
		if (mBrisatoManager == null) {
			return 0;
		}
		if (lastGetBrightnessTime == 0) {
			lastGetBrightnessTime = System.currentTimeMillis();
		}
		// Use the cached brightness within 100ms.
		if (cacheBrightnessValue >= 0
				&& (System.currentTimeMillis() - lastGetBrightnessTime) < 100) {
			return cacheBrightnessValue;
		}
		String ret = mBrisatoManager.getParameters("brightness");
		int value = -1;
		if (ret != null) {
			try {
				value = Integer.parseInt(ret);
				// An out-of-range value returns -1 and leaves the cache holding the last valid
				// reading. A non-numeric value also ends as -1.
				if (value < 0 || value > 8) {
					return -1;
				} else {
					cacheBrightnessValue = value;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return value;
	}

	/**
	 * set brightness value.
	 *
	 * @param brightness 0~8
	 * @param times      minimum interval between two settings (ms)
	 */
	public final void setBrightnessValue(int brightness, float times) {
		// The first call always goes through because the timestamp starts at 0. Example: times =
		// 200 and the last set was 150 ms ago, so this call is dropped. The timestamp is recorded
		// before the range check below, so a rejected value still starts a new interval.
		if (lastSetBrightnessTime > 0 && (System.currentTimeMillis() - lastSetBrightnessTime) < times) {
			return;
		} else {
			lastSetBrightnessTime = System.currentTimeMillis();
			setBrightnessValue(brightness);
		}
	}

	/**
	 * set brightness value.
	 *
	 * @param brightness 0~8
	 */
	public final void setBrightnessValue(int brightness) {
		if (brightness < 0 || brightness > 8) {
			return;
		}
		if (mBrisatoManager != null) {
			mBrisatoManager.setParameters("brightness", brightness + "");
		}
	}

	/**
	 * get brightness range value.
	 *
	 * @return brightness[] 0-> min brightness,
	 * 1-> max brightness
	 */
	public final int[] getBrightnessRange() {
		// brightness_range needs service code 11 or higher. Floats are truncated, so 8.9 becomes
		// 8.
		if (mBrisatoManager != null && mServiceCode >= 11) {
			float[] ret = mBrisatoManager.getParametersFloatArray("brightness_range");
			if (ret != null) {
				return new int[]{(int) ret[0], (int) ret[1]};
			}
		}
		return null;
	}

	/**
	 * Register a power callback. When the power of the system changes, the
	 * callback will notify the caller change operations
	 *
	 * @param listener
	 */
	public final void registerPowerChangeListener(
			IBrisatoPowerChangeListener listener) {
		if (!mPowerChangeListener.contains(listener)) {
			mPowerChangeListener.add(listener);
		}
		// Only one receiver is registered, however many listeners there are.
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the current level arrives right after
		// registration.
		if (batteryChangedReceiver == null) {
			batteryChangedReceiver = new BatteryChangedReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
			mContext.registerReceiver(batteryChangedReceiver, filter);
		}
	}

	/**
	 * Cancel the registration power callback
	 *
	 * @param listener
	 */
	public final void unregisterPowerChangeListener(
			IBrisatoPowerChangeListener listener) {
		mPowerChangeListener.remove(listener);
		// The receiver lives only while at least one power listener exists.
		if (mPowerChangeListener.size() == 0) {
			if (batteryChangedReceiver != null) {
				mContext.unregisterReceiver(batteryChangedReceiver);
				batteryChangedReceiver = null;
			}
		}
	}

	/**
	 * stop this service
	 */
	@Override
	final protected void stopService() {
		// Makes stop idempotent, so destroy() can run after stopService() without unbinding twice.
		if (stoped) {
			return;
		}
		mBrightnessChangeListener.clear();

		mPowerChangeListener.clear();
		if (batteryChangedReceiver != null) {
			mContext.unregisterReceiver(batteryChangedReceiver);
			batteryChangedReceiver = null;
		}

		mActivityResultTaskArray.clear();

		// Unbind every connection that was bound, whether or not it is connected now.
		if (serverApiBound) {
			mContext.unbindService(serviceConnection);
			serverApiBound = false;
		}
		if (sysSleepApiBound) {
			mContext.unbindService(sysSleepServiceConnection);
			sysSleepApiBound = false;
		}
		stoped = true;
	}

	/**
	 * destroy this service
	 */
	public final void destroy() {
		stopService();
	}

	/**
	 * Get the current display mode
	 *
	 * @return Display mode {@link DISPLAY_MODE}
	 */
	public final DISPLAY_MODE getDisplayMode()
			throws UnsupportBrisatoServiceException {
		// Services older than code 4 support this only on channel codes starting with "MR". There,
		// "1" means 3D and any other value, including null, means 2D. Everything else throws,
		// naming 4 as the required code.
		if (mServiceCode < 4) {
			if (getChannelCode().startsWith("MR")) {
				if (mBrisatoManager != null) {
					String ret = mBrisatoManager.getParameters("stereo_mode");
					if ("1".equals(ret)) {
						return DISPLAY_MODE.MODE_3D;
					} else {
						return DISPLAY_MODE.MODE_2D;
					}
				}
			}
			throw new UnsupportBrisatoServiceException(4);
		}
		if (mBrisatoManager != null) {
			int mode = mBrisatoManager.getSystemVRMode(0);
			// Any non-zero system VR mode counts as 3D.
			if (mode == 0) {
				return DISPLAY_MODE.MODE_2D;
			} else {
				return DISPLAY_MODE.MODE_3D;
			}
		} else {
			throw new UnsupportBrisatoServiceException(4);
		}
	}

	/**
	 * Set display mode
	 *
	 * @param mode Display mode {@link DISPLAY_MODE}
	 */
	public final void setDisplayMode(DISPLAY_MODE mode) {
		if (mBrisatoManager != null) {
			mBrisatoManager
					.setSystemVRMode((mode == DISPLAY_MODE.MODE_2D) ? 0 : 1);
		}
	}

	/**
	 * Set display mode
	 *
	 * @param mode ordinal of the display mode {@link DISPLAY_MODE}
	 */
	public final void setDisplayMode(int mode) {
		// Takes the enum ordinal: 0 is 2D and 1 is 3D. Any other value throws
		// ArrayIndexOutOfBoundsException.
		DISPLAY_MODE m = DISPLAY_MODE.values()[mode];
		if (mBrisatoManager != null) {
			mBrisatoManager
					.setSystemVRMode((m == DISPLAY_MODE.MODE_2D) ? 0 : 1);
		}
	}

	/**
	 * Maps a key code to the Brisato key code configured in the system. If no
	 * positive mapping exists, the given key code is returned.
	 *
	 * @param keyCode
	 * @return mapped key code
	 */
	public final int getBrisatoKeyEvent(int keyCode) {

		if (mBrisatoManager == null) {
			return keyCode;
		}

		// Example: keyCode 96 looks up "brisato_keycode_96". A missing, empty, non-numeric, zero or
		// negative value keeps 96.
		String str = mBrisatoManager.getParameters("brisato_keycode_" + keyCode);

		int result = keyCode;
		try {
			if (str == null || str.isEmpty()) {
				return keyCode;
			}
			result = Integer.parseInt(str);
			if (result <= 0) {
				result = keyCode;
			}
		} catch (Exception e) {

		}
		return result;
	}

	// checkRunningState
	@Override
	protected final void checkRunningState() {
		checkBrightness();
	}

	/**
	 * Each builder also sets the task's start method. startBrisatoTask reads that method only after
	 * building the intent, so that order must stay. Unknown action codes yield null.
	 */
	public final Intent getBrisatoTaskIntent(BrisatoTask task) {
		Intent intent = null;
		if (task.getAction() == 101) {
			intent = getPlayTaskIntent(task);
		} else if (task.getAction() == 1001) {
			intent = getFileSelectionTaskIntent(task);
		} else if (task.getAction() == 102) {
			intent = getOpenFileTaskIntent(task);
		} else if (task.getAction() == 103) {
			intent = getShowImageTaskIntent(task);
		} else if (task.getAction() == 104) {
			intent = getSettingsTaskIntent(task);
		} else if (task.getAction() == 105) {
			intent = getExplorerTaskIntent(task);
		} else if (task.getAction() == 106) {
			intent = getDeviceDriverTaskIntent(task);
		}
		return intent;
	}

	public final boolean startBrisatoTask(BrisatoTask task) {
		if (mContext == null) {
			return false;
		}
		try {
			Intent intent = getBrisatoTaskIntent(task);
			if (intent == null) {
				return false;
			}
			if (task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY) {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				mContext.startActivity(intent);
				return true;
			} else if (task.getStartMethod() == BrisatoTask.START_METHOD.BROADCAST) {

				mContext.sendBroadcast(intent);
				return true;
			} else if (task.getStartMethod() == BrisatoTask.START_METHOD.ACTIVITY_RESULT) {
				// The request code is the task's action, and the task is registered under that
				// code before starting. A result can then find it in notifyActivityResult. Without
				// an Activity context nothing starts, yet the call still returns true.
				if (mContext instanceof Activity) {
					registerActivityResultTask(task);
					((Activity) mContext).startActivityForResult(intent, task.mAction);
				}
				return true;
			}

			return false;
		} catch (Exception e) {
			return false;
		}
	}

	public final void registerActivityResultTask(BrisatoTask task) {
		// Keyed by action code, so only one pending result task per action is kept.
		mActivityResultTaskArray.append(task.getAction(), task);
	}

	final Intent getPlayTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		// The parameter "video_play_control" is used as the intent action itself. Only
		// "com.brisato.videostart" opens an activity; every other action is broadcast.
		String action = extraMap.get("video_play_control");
		Intent intent = new Intent(action);
		if ("com.brisato.videostart".equals(action)) {
			if (extraMap.get("PATH") != null) {
				intent.putExtra("PATH", extraMap.get("PATH"));
			}
			if (extraMap.get("Loop") != null) {
				intent.putExtra("Loop", Integer.parseInt(extraMap.get("Loop")));
			}
			if (extraMap.get("TYPE_2DOR3D") != null) {
				intent.putExtra("TYPE_2DOR3D", Integer.parseInt(extraMap.get("TYPE_2DOR3D")));
			}
			if (extraMap.get("TYPE_MODEL") != null) {
				intent.putExtra("TYPE_MODEL", Integer.parseInt(extraMap.get("TYPE_MODEL")));
			}
			if (extraMap.get("TYPE_DECODE") != null) {
				intent.putExtra("TYPE_DECODE", Integer.parseInt(extraMap.get("TYPE_DECODE")));
			}
		} else if ("com.brisato.video.seekto".equals(action)) {
			if (extraMap.get("time") != null) {
				intent.putExtra("time", Long.parseLong(extraMap.get("time")));
			}
		} else if ("com.brisato.video.hidecontroller".equals(action)) {
			if (extraMap.get("hideController") != null) {
				intent.putExtra("hideController", Boolean.parseBoolean(extraMap.get("hideController")));
			}
		}
		if ("com.brisato.videostart".equals(action)) {
			task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		} else {
			task.setStartMethod(BrisatoTask.START_METHOD.BROADCAST);
		}
		return intent;
	}

	final Intent getOpenFileTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		String action = null;
		if (task.getAction() == 102) {
			action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
		}
		if (action == null) {
			return null;
		}

		Intent intent = new Intent(action);

		// Shares its intent action with file selection (1001), but here fileType is passed as a
		// string and the result is not awaited.
		if (extraMap.get("path") != null) {
			intent.putExtra("path", extraMap.get("path"));
		}
		if (extraMap.get("fileType") != null) {
			intent.putExtra("fileType", extraMap.get("fileType"));
		}
		if (extraMap.get("isOpen") != null) {
			intent.putExtra("isOpen", Boolean.parseBoolean(extraMap.get("isOpen")));
		}
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);

		return intent;
	}

	final Intent getShowImageTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		String action = null;
		if (task.getAction() == 103) {
			action = "com.brisato.action.IMAGE_SHOW";
		}
		if (action == null) {
			return null;
		}
		Intent intent = new Intent(action);

		if (extraMap.get("path") != null) {
			intent.putExtra("path", extraMap.get("path"));
		}
		if (extraMap.get("type") != null) {
			intent.putExtra("type", Integer.parseInt(extraMap.get("type")));
		}
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getSettingsTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		String action = extraMap.get("settings_type");
		Intent intent = new Intent(action);
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getExplorerTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		String url = extraMap.get("url");
		Uri route = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(route);
		if (extraMap.get("hideActionBar") != null) {
			intent.putExtra("hideActionBar",
					Boolean.parseBoolean(extraMap.get("hideActionBar")));
		}
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getDeviceDriverTaskIntent(BrisatoTask task) {
		if (mContext == null)
			return null;
		Intent intent = mContext.getPackageManager()
				.getLaunchIntentForPackage("com.brisato.vrdriver");
		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY);
		return intent;
	}

	final Intent getFileSelectionTaskIntent(BrisatoTask task) {
		Map<String, String> extraMap = task.getParameters();
		String action = null;
		if (task.getAction() == 1001) {
			action = "com.brisato.vrfilemanager.action.VEFILEMANAGER";
		}
		if (action == null) {
			return null;
		}

		Intent intent = new Intent(action);

		if (extraMap.get("path") != null) {
			intent.putExtra("path", extraMap.get("path"));
		}
		if (extraMap.get("fileType") != null) {
			intent.putExtra("fileType",
					Integer.parseInt(extraMap.get("fileType")));
		}
		// Selection always opens the manager in non-open mode and waits for a result. Here
		// fileType is an integer.
		intent.putExtra("isOpen", false);

		task.setStartMethod(BrisatoTask.START_METHOD.ACTIVITY_RESULT);

		return intent;
	}

	final void handleFileSelectionTaskResult(BrisatoSelectionTask task,
	                                         int resultCode, Intent data) {
		if (task.getAction() == 1001) {

			// Result code 100 counts as OK, like RESULT_OK. Other codes besides RESULT_CANCELED
			// leave mResult as it was.
			if (resultCode == Activity.RESULT_OK
					|| resultCode == 100) {
				task.mResult = BrisatoSelectionTask.SELECTION_RESULT.OK;
			} else if (resultCode == Activity.RESULT_CANCELED) {
				task.mResult = BrisatoSelectionTask.SELECTION_RESULT.CANCEL;
			}

			if (data != null) {
				String Path = data.getStringExtra("Path");
				task.mResultValue.put("Path", Path);
			}

			if (task != null && task.mCallback != null) {
				task.mCallback.onSelectionResult(task);
			}

			// Removed after the callback, so a repeated result for the same request code is
			// ignored.
			mActivityResultTaskArray.remove(task.getAction());
		}
	}

	public final void notifyActivityResult(int requestCode, int resultCode,
	                                       Intent data) {
		BrisatoTask task = mActivityResultTaskArray.get(requestCode);
		if (task != null) {
			// Only the file-selection request code (1001) has a result handler.
			if (requestCode == 1001) {
				if (task instanceof BrisatoSelectionTask) {
					handleFileSelectionTaskResult((BrisatoSelectionTask) task,
							resultCode, data);
				}
			}
		}
	}

	// image brightness change interface
	public interface IBrisatoBrightnessChangeListener {
		public void onBrightnessChanged(int brightness);
	}

	// system power change interface
	public interface IBrisatoPowerChangeListener {
		public void onPowerChanged(double power);
	}

	public class BatteryChangedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra("level", 0);
				int scale = intent.getIntExtra("scale", 100);
				// Fraction of full charge. Example: level 45, scale 100 gives 0.45. The scale
				// defaults to 100 so a missing extra does not divide by zero.
				double pro = (double) level / scale;
				if (mPowerChangeListener != null
						&& mPowerChangeListener.size() > 0) {
					// Iterates a copy so a listener can unregister itself from inside its callback.
					List<IBrisatoPowerChangeListener> tmpListeners = new ArrayList<IBrisatoPowerChangeListener>(
							mPowerChangeListener);
					for (int i = 0; i < tmpListeners.size(); i++) {
						tmpListeners.get(i).onPowerChanged(pro);
					}
				}
			}
		}
	}

	public interface IServerApiReadyListener {
		public void onServerApiReady(boolean isReady);
	}

	public final void addServerApiReadyListener(IServerApiReadyListener listener) {
		if (mServerApiReadyListeners.contains(listener)) {
			return;
		}
		mServerApiReadyListeners.add(listener);
		// A late listener is told at once if the API is already connected. Otherwise it waits for
		// the bind below.
		if (serverApi != null) {
			listener.onServerApiReady(true);
		} else {
			// If no service matches, the bind returns silently and the listener is never called.
			bindServerApiService();
		}
	}

	public final void removeServerApiReadyListener(IServerApiReadyListener listener) {
		if (mServerApiReadyListeners.contains(listener)) {
			mServerApiReadyListeners.remove(listener);
		}
	}

	public interface ISysSleepApiReadyListener {
		public void onSysSleepApiReady(boolean isReady);
	}

	public final void addSysSleepApiReadyListener(ISysSleepApiReadyListener listener) {
		if (mSysSleepApiReadyListeners.contains(listener)) {
			return;
		}
		mSysSleepApiReadyListeners.add(listener);
		if (sysSleepApi != null) {
			listener.onSysSleepApiReady(true);
		} else {
			bindSysSleepServerApiService();
		}
	}

	public final void removeSysSleepApiReadyListener(ISysSleepApiReadyListener listener) {
		if (mSysSleepApiReadyListeners.contains(listener)) {
			mSysSleepApiReadyListeners.remove(listener);
		}
	}

	private void bindServerApiService() {
		final String serviceAction = "com.brisato.action.apiservice";
		Intent intent = new Intent(serviceAction);
		PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
		if (list == null || list.size() == 0) {
			return;
		}
		// When several services match, the first match is used and its package is pinned on the
		// intent.
		ResolveInfo info = list.get(0);
		intent.setPackage(info.serviceInfo.packageName);
		if (mContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)) {
			serverApiBound = true;
		}
	}

	private void bindSysSleepServerApiService() {
		final String serviceAction = "com.brisato.action.sleepservice";
		Intent intent = new Intent(serviceAction);
		PackageManager packageManager = mContext.getPackageManager();
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);
		if (list == null || list.size() == 0) {
			return;
		}
		ResolveInfo info = list.get(0);
		intent.setPackage(info.serviceInfo.packageName);
		if (mContext.bindService(intent, sysSleepServiceConnection, Context.BIND_AUTO_CREATE)) {
			sysSleepApiBound = true;
		}
	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Every registered listener is told, including ones already told earlier.
			serverApi = ServerApi.Stub.asInterface(service);
			for (int i = 0; i < mServerApiReadyListeners.size(); i++) {
				mServerApiReadyListeners.get(i).onServerApiReady(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Listeners are not notified on disconnect. The getters then return their null or 0
			// fallbacks.
			serverApi = null;
		}
	};

	ServiceConnection sysSleepServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			sysSleepApi = SysSleepApi.Stub.asInterface(service);
			for (int i = 0; i < mSysSleepApiReadyListeners.size(); i++) {
				mSysSleepApiReadyListeners.get(i).onSysSleepApiReady(true);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			sysSleepApi = null;
		}
	};

	/**
	 * get the theme list
	 *
	 * @return List<ThemeApiData>
	 */
	public final ArrayList<ThemeApiData> getThemeList() {
		ArrayList<ThemeApiData> themeList = null;
		if (null != serverApi) {
			try {
				themeList = (ArrayList<ThemeApiData>) serverApi.getTheme();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return themeList;
	}

	/**
	 * get the current theme
	 *
	 * @return ThemeApiData
	 */
	public final ThemeApiData getCurrentTheme() {
		ThemeApiData currentTheme = null;
		if (null != serverApi) {
			try {
				currentTheme = serverApi.getCurrentTheme();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return currentTheme;
	}

	/**
	 * get the system timezone
	 *
	 * @return the timezone
	 */
	public final String getCurrentTimezone() {
		String currentTheme = null;
		if (null != serverApi) {
			try {
				currentTheme = serverApi.getCurrentTimezone();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return currentTheme;
	}

	/**
	 * get the language list
	 *
	 * @return List<String>
	 */
	public final ArrayList<String> getLanguageList() {
		ArrayList<String> langList = null;
		if (null != serverApi) {
			try {
				langList = (ArrayList<String>) serverApi.getLang();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return langList;
	}

	/**
	 * get the current language
	 *
	 * @return String
	 */
	public final String getCurrentLanguage() {
		String currentLang = null;
		if (null != serverApi) {
			try {
				currentLang = serverApi.getCurrentLang();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return currentLang;
	}

	/**
	 * get os VRservice version
	 *
	 * @return String
	 */
	public final String getVRVersion() {
		String osVersion = null;
		if (null != serverApi) {
			try {
				osVersion = serverApi.getVRVersion();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return osVersion;
	}

	/**
	 * get the device name
	 *
	 * @return String
	 */
	public final String getDeviceName() {
		String deviceName = null;
		if (null != serverApi) {
			try {
				deviceName = serverApi.getDeviceName();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return deviceName;
	}

	/**
	 * get the system sleep time
	 *
	 * @return sleep time
	 */
	public final int getSysSleepTime() {
		int time = 0;
		if (null != sysSleepApi) {
			try {
				time = sysSleepApi.getSysSleepTime();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * enter wps
	 */
	public final void openWps() {
		if (null != serverApi) {
			try {
				serverApi.openWps();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * get the virtual mouse manager
	 *
	 * @return @BrisatoVirtualMouseManager
	 */
	public final BrisatoVirtualMouseManager getVirtualMouseManager() {
		// Returns a new, separate instance on each call, not the one used by the register calls
		// below.
		return new BrisatoVirtualMouseManager();
	}

	private BrisatoVirtualMouseManager virtualMouseManager;

	/**
	 * register the virtual mouse manager service
	 *
	 * @param listener listener for service status
	 */
	public final void registerVirtualMouseManagerService(
			BrisatoVirtualMouseManager.VirtualMouseServiceListener listener) {
		if (virtualMouseManager == null) {
			virtualMouseManager = new BrisatoVirtualMouseManager();
		}
		virtualMouseManager.registerService(mContext, listener);
	}

	/**
	 * unregister the virtual mouse manager service
	 */
	public final void unRegisterVirtaulMouseManagerService() {
		// Creates a manager if none exists, so unregistering works even before registering.
		if (virtualMouseManager == null) {
			virtualMouseManager = new BrisatoVirtualMouseManager();
		}
		virtualMouseManager.unregisterService();
	}

	/**
	 * whether the virtual mouse service is enabled
	 *
	 * @return
	 */
	public final boolean isVirtualMouseManagerServiceAvailabled() {
		// Stays false until registerVirtualMouseManagerService has created the manager.
		if (virtualMouseManager != null) {
			return virtualMouseManager.isServiceEnable();
		}
		return false;
	}

	/**
	 * enable or disable the virtual mouse
	 *
	 * @param enable whether the virtual mouse is enabled
	 * @return result
	 */
	public final boolean setEnableVirtualMouse(boolean enable) {
		if (virtualMouseManager != null) {
			return virtualMouseManager.setEnableMouse(enable);
		}
		return false;
	}

	public final boolean resetVirtualMousePos() {
		if (virtualMouseManager != null) {
			return virtualMouseManager.resetMousePos();
		}
		return false;
	}

	/**
	 * set the sky box's lighting on
	 *
	 * @param path0 the absolute path for the image for the new lighting-on
	 *              sky box
	 */
	public final void setSysRenderSkyBoxLightOn(String[] path0) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_ON,
					path0, path0.length);
			// Each render setter follows with a non-reset update, which writes 0 to the reset key.
			updateSysRenderConfig(false);
		}
	}

	/**
	 * set the sky box's lighting off
	 *
	 * @param path0 the absolute path of the image for the new lighting-off sky
	 *              box
	 */
	public final void setSysRenderSkyBoxLightOff(String[] path0) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamStr(SYS_RENDER_KEY_SKYBOX_OFF,
					path0, path0.length);
			updateSysRenderConfig(false);
		}
	}

	/**
	 * set UI size for the special app
	 *
	 * @param x width of the new UI size
	 * @param y height of the new UI size
	 */
	public final void setSysRenderSize(float x, float y) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_SIZE, new float[]{
					x, y}, 2);
			updateSysRenderConfig(false);
		}
	}

	/**
	 * set UI location for the special app
	 *
	 * @param x        x of the new UI location
	 * @param y        y of the new UI location
	 * @param distance the distance from UI to eyes
	 */
	public final void setSysRenderLocation(float x, float y, float distance) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamF(SYS_RENDER_KEY_LOCATION,
					new float[]{x, y, distance}, 3);
			updateSysRenderConfig(false);
		}
	}

	public final void resetSysRenderConfig() {
		updateSysRenderConfig(true);
	}

	/**
	 * A reset writes 1 and a plain update writes 0, always as a one-element int array.
	 */
	private void updateSysRenderConfig(boolean isReset) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamI(SYS_RENDER_KEY_RESET,
					new int[]{isReset ? 1 : 0}, 1);
		}
	}

	public final float[] getSysRenderTouchPosition() {
		if (null != mBrisatoManager) {
			float[] ret = mBrisatoManager.getSysRenderParamF(1000);
			return ret;
		}
		return null;
	}

	public final void setSysRenderTouchPosition(float x, float y) {
		if (null != mBrisatoManager) {
			mBrisatoManager.setSysRenderParamF(1000, new float[]{
					x, y}, 2);
			updateSysRenderConfig(false);
		}
	}

	/**
	 * lauch Application by package name
	 *
	 * @param pkgName
	 * @return
	 */
	public final boolean launchAppByPkgName(String pkgName) {
		// Returns false when no Brisato VR GL service is in use.
		if (BrisatoVR.getUsingBrisatoVRServiceGL() != null) {
			return BrisatoVR.getUsingBrisatoVRServiceGL().startIntent(pkgName);
		}
		return false;
	}

	public final String getMacAddress() {
		String ret = null;
		Context context = getContext();

		// Below API 23 the MAC address comes from WifiManager, and only if the Wi-Fi state
		// permission is granted.
		if (Build.VERSION.SDK_INT < 23) {
			/**
			 * M_Version以下，低于6.0版本
			 */
			BrisatoVR.logDebug("===== Android M");
			if (BrisatoVR.isAccessWifiStateAuthorized(context)) {
				WifiManager wifiMgr = (WifiManager) context
						.getApplicationContext().getSystemService(
								Context.WIFI_SERVICE);
				WifiInfo wifiInfo = null;
				try {
					wifiInfo = wifiMgr.getConnectionInfo();
					wifiInfo.getMacAddress();
					ret = wifiInfo.getMacAddress();
				} catch (Exception e) {
					BrisatoVR.logError("getMacAddress failed : " + e.getMessage());
				}
			}
		} else if (Build.VERSION.SDK_INT < 24 && Build.VERSION.SDK_INT >= 23) {
			/**
			 * M_Version到N_Version之间，6.0版本
			 */
			BrisatoVR.logDebug("===== Android M to N");
			ret = BrisatoVR.getMacAddressByIP();
		} else if (Build.VERSION.SDK_INT >= 24) {
			/**
			 * N_Version 降级处理
			 */
			BrisatoVR.logDebug("===== Android >= N");
			// On API 24 and up, try each source in turn until one gives a non-empty value.
			ret = BrisatoVR.getMacAddressByIP();
			if (TextUtils.isEmpty(ret)) {
				ret = BrisatoVR.getMachineHardwareAddress();
			}
			if (TextUtils.isEmpty(ret)) {
				ret = BrisatoVR.getLocalMacAddressFromBusybox();
			}
		}

		// Only null maps to this placeholder; an empty string is returned as it is.
		if (ret == null)
			return "02:00:00:00:00:00";

		return ret;
	}

	public final String getDeviceId() {
		return BrisatoVR.getDeviceId(getContext().getApplicationContext());
	}

	public final void volumeUp() {
		// Volume is changed by dispatching an event, not by calling the audio service directly.
		BrisatoEvent event = BrisatoEvent.newInstance("e_vp");
		BrisatoEventManager.getInstance().dispatchEvent(event);
	}

	public final void volumeDown() {
		BrisatoEvent event = BrisatoEvent.newInstance("e_vd");
		BrisatoEventManager.getInstance().dispatchEvent(event);
	}

	/**
	 * Requests the given permissions, e.g.
	 * {"android.permission.RECORD_AUDIO", "android.permission.CAMERA"}.
	 */
	public final void requestPermission(String permission[]) {

		// With nvr.permission.autogrant set to "1" the warning is skipped. The request event is
		// dispatched either way.
		if ("1".equals(BrisatoVR.getSystemProperty(
				"nvr.permission.autogrant", "0"))) {
		} else {

			// Stays -1 in the log if the package info cannot be read.
			int targetVersion = -1;
			if (mContext != null) {
				PackageInfo pinfo;
				try {
					pinfo = mContext.getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0);
					targetVersion = pinfo.applicationInfo.targetSdkVersion;
				} catch (Exception e) {
					BrisatoVR.logError("requestPermission: "
							+ e.getLocalizedMessage());
				}
			}
			BrisatoVR.logError("*******[RequestPermission Warnning]*******"
					+ "\n *******System Currently Not Support, Please Take Care !!!*******"
					+ "\n *******OS SDK VERSION [" + Build.VERSION.SDK_INT
					+ "]*******" + "\n*******APP TARGET SDK VERSION ["
					+ targetVersion + "]*******"
					+ "\n*******[RequestPermission Warnning]*******" + "\n "
			);
		}

		BrisatoEvent event = BrisatoEvent.newInstance("e_rps");
		event.setObjData("names", permission);
		BrisatoEventManager.getInstance().dispatchEvent(event);
		BrisatoVR.logDebug("-----requestPermission-----" + event.getEventType());
	}
}
