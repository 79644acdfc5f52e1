/*
 * Keeps one shared, in-memory list of controller device entries that is loaded from a key map file
 * on disk and refreshed from the network when the server reports a newer file. reloadKeyMap may
 * ask the network manager for the server's key map time. It then starts a KeyMapLoadThread, which
 * parses the file or starts a download when no usable file exists. The network callback compares
 * the server time with the file's own time and starts a download. The download callback moves the
 * finished file into the key map directory and forces a reload. isDownloading, lastDownloadTime,
 * loadThread and deviceList are shared by these paths, and results are handed to the listener
 * through the Handler.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.ControllerHelper;
import com.brisato.lib.controller.FileStorage;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * It registers itself on the network manager as both listener types, so the same manager's
 * progress and state events arrive at the two callbacks below.
 */
public final class ControllerKeyMapManager implements
		DownloadListener,
		DownloadTaskListener
{
	
	public interface OnControllerKeyMapUpdateListener
	{
		public void onControllerKeyMapUpdate();

		public void onControllerKeyMapLoadComplete();
	}

	/**
	 * Created lazily by getInstance and set back to null by exit, so the next getInstance builds a
	 * fresh manager.
	 */
	private static ControllerKeyMapManager instance = null;

	private Context mContext;
	private Handler mHandler;

	/**
	 * Holds ControllerDeviceInfo objects and is also the lock object used when the list is copied
	 * or replaced.
	 */
	private List deviceList = new ArrayList();

	/**
	 * time and version are only read by the load thread for its completion log.
	 */
	private long time;

	private int version;

	private OnControllerKeyMapUpdateListener updateListener;

	/**
	 * Replaced in init and in reloadKeyMap, and each replacement registers this manager as a
	 * listener again.
	 */
	private SdkNetworkManager keyMapNetTask;
	private PrefStore preferenceStore;

	private ControllerKeyMapManager(Context context, Handler handler)
	{
		init(context, handler);
	}

	/**
	 * isDownloading prevents overlapping key map downloads, and lastDownloadTime lets a stuck flag
	 * expire: after 1 minute in the network callback, after 10 minutes in the load thread.
	 */
	private boolean isDownloading = false;
	private long lastDownloadTime = 0;
	@Override
	public final void onNetworkTaskStateChanged(final int type,
			final String token, final int state, final NetworkTask task)
	{
		// Only type 11 events are handled. State 0 with a result compares timestamps, and state -1
		// only stamps the check time.
		if (type == 11)
		{
			if (state == 0)
			{
				if (task != null && task.getResult() != null)
				{
					if (mContext == null)
					{
						return;
					}
					if (preferenceStore != null)
					{
						// Stamping the time before parsing makes reloadKeyMap's 3-minute and
						// 30-minute windows count from this answer.
						preferenceStore.putLong("check_keymap_time",
								System.currentTimeMillis());
					}
					final String result = task.getResult();
					if (result != null)
					{
						if (mHandler != null)
						{
							mHandler.post(new Runnable()
							{

								@Override
								public final void run() {
									// The defaults make a missing server field never trigger a
									// download, since -1 > 0 is false. A missing local file leaves
									// mFileTime at 0, so any positive server time does.
									long mServerTime = -1;
									long mFileTime = 0;
									try
									{
										JSONObject jsonObject = new JSONObject(result);
										if (!jsonObject.isNull("controllerKeyMapTime"))
										{
											mServerTime = jsonObject.getLong("controllerKeyMapTime");
										}
									}
									catch (JSONException e1)
									{
										e1.printStackTrace();
									}
									try
									{
										String dir = FileStorage.getKeymapDir(mContext);
										if (dir != null)
										{
											File f = new File(dir + FileStorage.keymapFileName);
											if (f.exists())
											{
												mFileTime = ControllerHelper.getControllerKeyMapTime(new FileInputStream(f));
											}
										}
									}
									catch (Exception e)
									{
										e.printStackTrace();
									}
									// Example: server time 1500 and file time 1200 start a
									// download, while equal times only log.
									if (mServerTime > mFileTime && keyMapNetTask != null)
									{
										GlobalLog.d("DOWNLOAD CONTRONLLER KEYMAP FILE: " + 
												"File time: " + mFileTime + " Server time: " + mServerTime);
										
										// Clears a flag that was set more than 60,000 ms ago, so a
										// lost completion event cannot block updates indefinitely.
										if (System.currentTimeMillis() - lastDownloadTime > 1000 * 60) // timeout
										{
											isDownloading = false;
										}
										if (isDownloading == false)
										{
											lastDownloadTime = System.currentTimeMillis();
											// The flag is not set to true here; it becomes true
											// when the download task reports state 101.
											if (!keyMapNetTask.downloadControllerKeymap()) // start
											{
												isDownloading = false;
											}
										}
									}
									else
									{
										GlobalLog.d("NO UPDATE CONTROLLER KEYMAP TIME: " + mServerTime);
									}
								}}
							);
						}
					}
				}
			}
			else if (state == -1)
			{
				// set next check time
				if (preferenceStore != null)
				{
					// A failed check stamps the time as well, so reloadKeyMap waits at least 3
					// minutes before asking again.
					preferenceStore.putLong("check_keymap_time",
							System.currentTimeMillis());
				}
			}
		}
	}

	@Override
	public final void onDownloadStateChanged(int type, int state,
			final DownloadFileTask task) {
		if (task == null)
		{
			return;
		}
		if (mContext == null)
		{
			return;
		}
		if (type == 10)
		{
			// DownloadFileTask sends 103 after writing and verifying its file. The file is then
			// moved from task.filePath to the key map path, and reloadKeyMap(true) restarts
			// loading even if entries are already held.
			if (state == 103)
			{
				isDownloading = false;
				File file = new File(task.filePath);
				if (file.exists())
				{
					String dir = FileStorage.getKeymapDir(mContext);
					final File realFile = new File(dir + FileStorage.keymapFileName);
					FileStorage.chmod755(realFile.getParentFile());
					FileStorage.chmod755(realFile);
					// If the rename fails, nothing is reloaded and the downloaded file stays at
					// task.filePath.
					boolean renameCode = file.renameTo(realFile);
					if (renameCode)
					{
						// load it
						reloadKeyMap(true);
					}
				}
			}
			else if (state == -2 ||
					state == -3)
			{
				isDownloading = false;
				GlobalLog.e("DOWNLOAD CONTROLLER KEYMAP FILE FAILED");
			}
			else if (state == 101)
			{
				isDownloading = true;
			}
		}
	}
	
	/**
	 * Every call runs init again, so the latest caller's context and handler replace the earlier
	 * ones and a new network manager is created. A null context keeps the previous state.
	 */
	public static synchronized ControllerKeyMapManager getInstance(
			Context context, Handler handler)
	{
		if (instance == null)
		{
			instance = new ControllerKeyMapManager(context, handler);
		}
		instance.init(context, handler);
		return instance;
	}

	private void init(Context context, Handler handler)
	{
		if (context == null)
		{
			return;
		}
		this.mContext = context;
		mHandler = handler;
		keyMapNetTask = SdkNetworkManager.create(mHandler, mContext);
		((NetworkTaskManager)keyMapNetTask).addProgressListener(this);
		((NetworkTaskManager)keyMapNetTask).addStateListener(this);
		preferenceStore = new PrefStore(mContext, "brisato_sdk");
	}
	
	/**
	 * Only existence is checked here; the load thread also requires a regular file larger than
	 * 10000 bytes.
	 */
	public static boolean hasKeyMapFile(Context context)
	{
		final File keyMapFile = new File(FileStorage.getKeymapDir(context) + FileStorage.keymapFileName);
		if (keyMapFile.exists())
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Without force, it returns early while a load thread is alive, may start a network time
	 * check, and returns early when entries are already loaded. With force, it goes straight to
	 * restarting the load thread.
	 */
	public final void reloadKeyMap(boolean force)
	{
		if (!force)
		{
			if (loadThread != null && (loadThread.isRun == true && loadThread.isAlive()))
			{
				// loading, not need start
				GlobalLog.d("LOADING CONTROLLER EXIST");
				return;
			}
			long lastCheckTime = preferenceStore.getLong("check_keymap_time");
			// break netCheck skips only the network request; the device list check below still
			// runs. Example: a file that exists and was last checked 40 minutes ago triggers a
			// check, unless that check was less than 3 minutes ago.
			netCheck:
			if (!hasKeyMapFile(mContext) ||
					(preferenceStore != null && System.currentTimeMillis()
					- lastCheckTime > 30 * 60 * 1000)) // 30min
			{
				if (mContext != null && SdkNetworkManager
						.checkNet(mContext))
				{
					keyMapNetTask = SdkNetworkManager.create(mHandler, mContext);

					if (preferenceStore != null)
					{
						long lastCheckKeyMapTime = preferenceStore
								.getLong("check_keymap_time");
						// not check too much
						if (System.currentTimeMillis() - lastCheckKeyMapTime < 3 * 60 * 1000)
						{
							break netCheck;
						}
					}
					GlobalLog.d("check key map from net");
					if (keyMapNetTask != null)
					{
						((NetworkTaskManager)keyMapNetTask).addProgressListener(this);
						((NetworkTaskManager)keyMapNetTask).addStateListener(this);
						keyMapNetTask.checkKeymap();
					}
				}
			}
			
			if (deviceList != null && deviceList.size() > 0 && !force)
			{
				// alread loaded, no need update
				GlobalLog.d("DEVICE LIST IS NOT EMPTY, NO NEED LOADING AGAIN");
				if (updateListener != null)
				{
					// On this path the listener is called directly on the caller's thread, not
					// through the Handler.
					updateListener.onControllerKeyMapLoadComplete();
				}
				return;
			}
		}

		if (loadThread != null)
		{
			// An old thread that has already set isRun sees it cleared and returns before posting
			// its completion callback.
			loadThread.isRun = false;
		}
		loadThread = new KeyMapLoadThread();
		loadThread.start();
	}

	public final void setTime(long time)
	{
		this.time = time;
	}

	public final void setVersion(int version)
	{
		this.version = version;
	}
	
	/**
	 * Matches only entries with driver type 4 whose trimmed name equals the trimmed argument, and
	 * returns the first such entry or null. deviceName must be non-null. The copy lets the loop
	 * run without holding the list lock.
	 */
	public final synchronized ControllerDeviceInfo findControllerByName(String deviceName)
	{
		List deviceInfoList = new ArrayList();
		synchronized (deviceList)
		{
			deviceInfoList.addAll(deviceList);
		}
		for (Object object : deviceInfoList) {
			ControllerDeviceInfo device = (ControllerDeviceInfo) object;
			if (device.getDeviceName() != null)
			{
				if (device.getDriverType() == 4)
				{
					if (TextUtils.equals
							(device.getDeviceName().trim(), deviceName.trim()))
					{
						return device;
					}
				}
			}
		}
		return null;
	}

	public final void setDeviceList(List list)
	{
		synchronized (deviceList)
		{
			// A null or empty list leaves the current entries unchanged.
			if (list != null && list.size() > 0)
			{
				this.deviceList.clear();
				this.deviceList.addAll(list);
			}
		}
	}

	public final void setUpdateListener(
			OnControllerKeyMapUpdateListener updateListener)
	{
		this.updateListener = updateListener;
	}
	
	/**
	 * Clearing mContext makes later network and download callbacks and any load thread return
	 * early. keyMapNetTask must be non-null when this is called.
	 */
	public final void exit()
	{
		mContext = null;
		keyMapNetTask.removeProgressListener((DownloadListener)this);
		keyMapNetTask.removeStateListener((DownloadTaskListener)this);
		keyMapNetTask = null;
		deviceList.clear();
		instance = null;
	}
	
// load cache from file
private KeyMapLoadThread loadThread = null;
/**
 * Runs on its own thread so file reading and parsing stay off the caller's thread.
 */
final class KeyMapLoadThread extends Thread
{
	public boolean isRun = false;
	@Override
	public final void run() // time consume now
	{
		if (mContext == null)
		{
			return;
		}
		isRun = true;
		try
		{
			FileInputStream input = null;
			String dir = FileStorage.getKeymapDir(mContext);
			
			File file;
			if (dir != null) {
				file = new File(dir + FileStorage.keymapFileName);
				if (file.exists()) {
					// A directory, or a file of 10000 bytes or less, is deleted and treated as
					// missing, which leads to a download below.
					if (!file.isDirectory() && file.length() > 10000) {
						FileStorage.chmod755(file.getParentFile());
						FileStorage.chmod755(file);
						input = new FileInputStream(file);
					} else {
						file.delete();
					}
				}
			}
			
			// Without a usable file the thread starts a download and returns without a completion
			// callback. The 103 download event later forces a reload.
			if (input == null)// no cache got
			{
				if (keyMapNetTask != null)
				{
					((NetworkTaskManager)keyMapNetTask).addProgressListener(ControllerKeyMapManager.this);
					((NetworkTaskManager)keyMapNetTask).addStateListener(ControllerKeyMapManager.this);
					if (System.currentTimeMillis() - lastDownloadTime > 1000 * 60 * 10)
					{
						// timeout 10min
						isDownloading = false;
					}
					if (isDownloading == false)
					{
						lastDownloadTime = System.currentTimeMillis();
						keyMapNetTask.downloadControllerKeymap();
					}
				}
				return;
			}
			else// load controller from file
			{
				// The parser is given this manager along with the stream.
				ControllerHelper.parseXMLtoControllerKeyMap(input, ControllerKeyMapManager.this);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		if (deviceList != null)
		{
			GlobalLog.d("LOAD CONTROLLER MAP COMPLETE: "
					+ " devicelist: " + deviceList.size() + " time: " + time + " ver: " + version);
			List list = new ArrayList();
			list.addAll(deviceList);
		}
		else
		{
			GlobalLog.d("LOAD CONTROLLER MAP FAILED");
		}
		// A false flag means reloadKeyMap started a newer thread, so this one stays silent.
		if (isRun == false)
		{
			return;
		}
		isRun = false;
		// call back load complete
		if (mHandler != null)
		{
			// Posted so the listener runs on the Handler's thread.
			mHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					if (updateListener != null)
					{
						updateListener.onControllerKeyMapLoadComplete();
					}
				}
			});
		}
		loadThread = null;
	}
}
}
