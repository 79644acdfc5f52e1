/*
 * Coordinates a single shared ad-display session: a ControllerService registers it, tryShow
 * requests ad info, and the resulting ads are downloaded and shown through InfoActivity. Network
 * results come back through the state listeners, which turn ShowInfo entries into image and beacon
 * downloads tracked in adQueue, then call showAd once an image file exists. Ads that cannot be
 * shown now are written to preferences as a pending record, which the next tryShow replays before
 * making a new request. State lives in one static instance guarded by register and unregister, and
 * exit tears down the worker thread, the network manager and the singleton.
 */
package com.brisato.lib.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.controller.ControllerService;
import com.brisato.lib.controller.FileStorage;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.InfoActivity;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("rawtypes")
public final class ShowManager implements DownloadListener,	DownloadTaskListener
{
	private Context mContext;
	private HandlerThread handlerThread = null;
	private Handler handler = null;
	/**
	 * Holds every ShowInfo parsed from the last responses until it is shown and dismissed or
	 * discarded; hasImageUrl scans it to reject repeated images.
	 */
	private List adQueue = new ArrayList();
	
	private boolean showing = false;
	private boolean guideShown = false;
	private boolean enabled = true;
	/**
	 * Set just before InfoActivity is launched and cleared only by exit, so after one launch both
	 * tryShow and showAd defer every later ad.
	 */
	private boolean started = false;
	private ShowTaskManager network;
	private PrefStore prefs;
	private ControllerService service;
	/**
	 * Counts failed ad-info requests since the last tryShow, which resets it;
	 * onNetworkTaskStateChanged retries only while it is below 2.
	 */
	private int retryCount = 0;
	private long lastShowStartTime = 0;
	/**
	 * Time of the last tryShow request, used by showAd to defer any ad that becomes ready 30
	 * seconds or more after the request.
	 */
	private long lastRequestTime = 0;
	private boolean beaconsDone = false;
	private boolean imgDownloadStarted = false;
	/**
	 * Static, so switching to debugInterval in the constructor also applies to any later instance.
	 */
	private static long minInterval = 10 * 60 * 1000;
	private static long debugInterval = 30 * 1000;
	static ShowManager instance;
	/**
	 * String form of the registering Context; unregister only acts when the caller's context
	 * string matches it.
	 */
	String contextKey;
	
	public synchronized static ShowManager getInstance()
	{
		return instance;
	}
	
	/**
	 * Creates the singleton on first use and rebinds its context, key and service on every later
	 * call, so the most recent registrant owns it; null inputs just return the current instance.
	 */
	public synchronized static ShowManager register(ControllerService sev)
	{
		if (sev == null)
		{
			return instance;
		}
		
		Context tmp = sev.getContext();
		if (tmp == null)
		{
			return instance;
		}
		
		if (instance == null || tmp == null)
		{
			instance = new ShowManager(tmp);
		}
		
		instance.mContext = tmp.getApplicationContext();
		instance.contextKey = tmp.toString();
		instance.service = sev;
		
		GlobalLog.v(new StringBuilder().append("REGISTER SHOW: ").append(tmp.toString()).toString());
		return instance;
	}
	
	public synchronized static void unregister(Context context)
	{
		if (instance == null || context == null)
		{
			return;
		}
		
		String key = instance.contextKey;
		String tmp = context.toString();
		if (tmp != null && tmp.equals(key))
		{
			GlobalLog.v(new StringBuilder().append("UNREGISTER SHOW: ").append(tmp).toString());
			if (instance.handler != null)
			{
				// Exit is delayed 5 seconds and runs only if contextKey is still null then, so a
				// register in between cancels the teardown.
				instance.handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (instance != null && instance.contextKey == null)
						{
							instance.exit();
						}
					}
				}, 5000);
				
				if (instance != null)
				{
					// Cleared after posting so the delayed check sees null unless a new register
					// sets the key again.
					instance.contextKey = null;
				}
			}
		}
	}
	
	/**
	 * Starts a dedicated HandlerThread whose Handler drives the network manager, so listener
	 * callbacks arrive on that thread.
	 */
	private ShowManager(Context context)
	{
		mContext = context.getApplicationContext();
		handlerThread = new HandlerThread("brisato-show-thread");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
		network = ShowTaskManager.create(handler, mContext);

		((NetworkTaskManager) network).addStateListener(this);
		((NetworkTaskManager) network).addProgressListener(this);

		prefs = new PrefStore(context, "brisato_sdk_show");
		if (BrisatoConfig.getInstance().DEBUG)
		{
			minInterval = debugInterval;
		}
		
		// Removes leftover .temp files and beacon .gif files from earlier runs before any download
		// begins.
		this.clearExpireFiles();
	}

	
	private void clearExpireFiles()
	{
		FileStorage.deleteFilesWithExtension(FileStorage.getSubDir(mContext, "show"), "temp");
		
		FileStorage.deleteFilesWithExtension(FileStorage.getSubDir(mContext, "beacons"), "temp");
		
		FileStorage.deleteFilesWithExtension(FileStorage.getSubDir(mContext, "beacons"), "gif");
	}
	
	/*
	 * set guide show state, guide shuold not display same time with promotion
	 */
	public final void setGuideState(boolean shown)
	{
		GlobalLog.v(new StringBuilder().append("update brisato guide state: ").append(shown).toString());
		guideShown = shown;
	}
	
	/**
	 * Pending data takes priority over a network request, and a fresh request is only made once
	 * minInterval has passed since the saved last show time.
	 */
	public final void tryShow()
	{
		retryCount = 0;
		if (!isActivityDeclared())
		{
			return;
		}
		
		if (started)
		{
			Log.v("ShowManager", "show already started, pending to next");
			return;
		}
		
		lastRequestTime = System.currentTimeMillis();
		
		// a pending ad whose image is still on disk is shown first
		boolean usePending = false;
		String pending = null;
		// The pending record is used only while its image file still exists and its URL is
		// non-null; otherwise the record is cleared.
		if (prefs != null && (pending = prefs.getString("pending_info")) != null) 
		{
			ShowInfo ad = new ShowInfo(pending);
			if (ad.imageFile.exists() && ad.imageUrl != null)
			{
				usePending = true;
				showAd(ad);
			}
			else
			{
				savePending(null);
				usePending = false;
			}
		}
		else
		{
			usePending = false;
		}
			
		if (usePending)
		{
			Log.v("ShowManager", "show use pending data");
			return;
		}
		
		long lastTime = prefs.getLong("last_show_time");
		long current = System.currentTimeMillis();
		// With the 10-minute interval (600000 ms), a last show at t=0 and current t=300000 gives
		// 300000 < 600000, so the request is skipped.
		boolean validAd = (current - lastTime < minInterval) ? false : true;
		
		if (validAd)
		{
			if (network != null && mContext != null && SdkNetworkManager.checkNet(mContext))
			{
				Log.v("ShowManager", "show get msg");
				boolean requestOk = network.requestShow();
				if (requestOk)
				{
					// Stored only when requestShow accepts the task; handleFailure later resets it
					// to 0 so a failed ad does not block the next attempt.
					saveLastShowTime(System.currentTimeMillis());
				}
				else
				{
					Log.v("ShowManager", "show get msg failed2");
				}
			}
			else
			{
				Log.v("ShowManager", "show get msg failed due to network");
			}
		}
		else
		{
			Log.v("ShowManager", new StringBuilder().append("show too frequent in brisato: ").append(minInterval).toString());
		}
	}
	
	private void saveLastShowTime(long value)
	{
		if (prefs != null)
		{
			prefs.putLong("last_show_time", value);
		}
	}

	/**
	 * Nulls mContext first, so callbacks that still arrive bail out on their mContext checks.
	 */
	public final void exit()
	{
		mContext = null;
		showing = false;
		started = false;
		this.imgDownloadStarted = false;
		
		if (network != null)
		{
			// The network manager is released only when it has no pending tasks; otherwise it is
			// kept and left as is.
			if (!network.hasPendingTasks())
			{
				network.releaseAll();
				network = null;
				Log.v("ShowManager", "show network exit");
			}
			else
			{
				Log.v("ShowManager", "show network wait task");
			}
		}
		
		if (handlerThread != null)
		{
			handlerThread.quit();
			handlerThread = null;
		}
		
		if (handler != null)
		{
			handler = null;
		}
		
		if (service != null)
		{
			service = null;
		}
		
		if (prefs != null)
		{
			prefs.putBoolean("is_lanucher", false);
		}

		GlobalLog.v("SHOW EXIT");
		
		// Dropping the static reference makes the next register build a fresh instance with a new
		// thread.
		instance = null;
		adQueue.clear();
	}
	
	/**
	 * Deletes the ad's .temp cache files, its image file and any beacon files named in
	 * pendingList, then removes it from adQueue; null is ignored.
	 */
	private void discardAd(ShowInfo ad)
	{
		if (ad == null)
		{
			return;
		}
		
		// clear temp files
		this.deleteCachedFiles(ad);
		
		// temp file, delete
		File file = ad.imageFile;
		if (file != null && file.exists())
		{
			file.delete();
		}

		// beacons temp file, delete
		if (ad.pendingList != null && ad.pendingList.size() > 0)
		{
			Iterator itor = ad.pendingList.iterator();
			while (itor.hasNext())
			{
				String tmp = (String)itor.next();
				String beaconsDir = FileStorage.getSubDir(mContext, "beacons");
				file = new File(beaconsDir + tmp);
				// Each beacon path is rebuilt as beaconsDir + name and deleted only if it resolves
				// inside that directory.
				if (isInsideDir(beaconsDir, file) && file.exists())
				{
					file.delete();
				}
			}
		}
		
		adQueue.remove(ad);
	}

	/**
	 * Compares canonical paths after resolving "..", and returns false if canonicalization fails.
	 */
	private static boolean isInsideDir(String dir, File file)
	{
		try
		{
			String base = new File(dir).getCanonicalPath();
			String path = file.getCanonicalPath();
			// The trailing separator keeps sibling names from matching: with base "/x/beacons",
			// "/x/beacons/a.gif" passes but "/x/beacons2/a.gif" does not.
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Handles image download task 501 and beacon download task 502; each ignores callbacks whose
	 * task has no attached ShowInfo or that arrive after exit cleared the context.
	 */
	@Override
	public final void onDownloadStateChanged(final int taskId, final int state,	final DownloadFileTask task)
	{
		// 501: show image download
		if (taskId == 501)
		{
			final ShowInfo ad = (ShowInfo) task.attach;
			final Context tmp = mContext;
			if (ad == null || tmp == null)
			{
				return;
			}
	
			// 103: download succeeded, -2: download failed
			if (state == 103)
			{
				File file = task.mDownloadFile;
				if (file != null && file.exists())
				{				
					GlobalLog.v(new StringBuilder().append("DOWNLOAD SHOW FILE SUCC: ").append(file.getAbsolutePath()).toString());
					
					ad.imageFile = file;
					// requestShowUrl is issued only after the first successful image download
					// since construction or exit.
					if (!this.imgDownloadStarted)
					{
						this.imgDownloadStarted = true;
						network.requestShowUrl();
					}
					
					showAd(ad);
				}
				else
				{
					GlobalLog.v("DOWNLOAD SHOW FILE NOT EXIST");
					handleFailure(ad, task);
				}
			}
			else if (state == -2)
			{
				GlobalLog.v("DOWNLOAD SHOW FILE FAILED");
				handleFailure(ad, task);
			}
		}
		// 502: beacons download
		else if (taskId == 502)
		{
			final ShowInfo ad = (ShowInfo) task.attach;
			final Context tmp = mContext;
			if (ad == null || tmp == null)
			{
				return;
			}
	
			if (state == 103)
			{
				GlobalLog.v("DOWNLOAD SHOW BEACONS SUCC");
				// Only a beacon failure routes into handleFailure; a success just sets the flag.
				beaconsDone = true;
			}
			else if (state == -2)
			{
				GlobalLog.v("DOWNLOAD SHOW BEACONS FAILED");
				beaconsDone = false;
				handleFailure(ad, task);
			}
		}
	}

	/**
	 * Counts failures per ad and per kind, so image and beacon retries are tracked separately.
	 */
	private void handleFailure(final ShowInfo ad, final NetworkTask task)
	{		
		if (ad == null || mContext == null || task == null)
		{
			return;
		}
			
		if (task.taskId == 501)
		{
			// First image failure makes loadCount 1, so the image is downloaded again; a second
			// failure makes it 2, so the ad is discarded and last_show_time is reset to 0.
			ad.loadCount++;
			
			Log.v("ShowManager", "show on img failed");
			GlobalLog.v(new StringBuilder().append("show on img failed: ").append(task.getResCode()).append(" : ").append(task.webContent).toString());
			
			// retry once
			if (ad.loadCount < 2)
			{
				Log.v("ShowManager", "show retry img");
				this.downloadImage(ad);
			}
			else
			{
				this.discardAd(ad);
				saveLastShowTime(0);
			}
		}
		else if (task.taskId == 502)
		{
			ad.downloadCount++;
	
			Log.v("ShowManager", "show on beacons failed");
			GlobalLog.v(new StringBuilder().append("show on beacons failed: ").append(task.getResCode()).append(" : ").append(task.webContent).toString());
	
			// retry once
			if (ad.downloadCount < 2)
			{
				Log.v("ShowManager", "show retry beacons");
				network.downloadBeacons(ad);
			}
			else
			{
				this.discardAd(ad);
				saveLastShowTime(0);
			}
		}
	}
	
	/**
	 * Iterates over a copy so the scan does not fail if adQueue changes while it runs.
	 */
	private boolean hasImageUrl(final String url)
	{
		List items = new ArrayList();
		items.addAll(adQueue);
		Iterator itor = items.iterator();
		while(itor.hasNext())
		{
			ShowInfo item = (ShowInfo)itor.next();
			if (TextUtils.equals(item.imageUrl, url))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Parses ad-info responses (task 500) into ShowInfo entries and starts their downloads; notify
	 * results (task 503) are only logged.
	 */
	@Override
	@SuppressWarnings({ "unchecked" })
	public final void onNetworkTaskStateChanged(int taskId, String token, int state, final NetworkTask task)
	{
		// 500: get ad info, 503: notify server
		if (taskId == 500)
		{
			// 0: success, -1: failed
			if (state == 0)
			{
				GlobalLog.v(new StringBuilder().append("SHOW MSG GET: ").append(task.getResult()).toString());
				Log.v("ShowManager", "show get msg succ");

				JSONObject rsp = null;
				try
				{
					rsp = new JSONObject(task.getResult());
					int resCode = rsp.optInt("resCode");
					Log.v("ShowManager", new StringBuilder().append("show get msg succ recode: ").append(resCode).append(" task: ").append(task).toString());
					GlobalLog.v(new StringBuilder().append("SHOW RES CODE: ").append(resCode).toString());
					// A resCode of 0 ends handling with no ads queued.
					if (resCode == 0)
					{
						return;
					}
					
					String adImageUrl, adClickTarget, adSource;
					boolean isShow;
					int adLocation, adType;
					// getJSONArray throws if "extraAd" is absent, which lands in the JSONException
					// handler below.
					JSONArray extras = rsp.getJSONArray("extraAd");
					if (extras != null)
					{			
						for (int index = 0; index < extras.length(); index++)
						{
							JSONObject item = extras.getJSONObject(index);
							if (item != null)
							{
								adImageUrl = item.getString("adimage");
								if (adImageUrl != null)
								{
									// A repeated image URL returns from the whole method, so later
									// items in the same response are not processed either.
									if (hasImageUrl(adImageUrl))
									{
										Log.v("ShowManager", "repeat show info cancel");
										return;
									}
								}
								
								JSONArray beacons = item.getJSONArray("beacons");
								List beaconsList = new ArrayList();
								for (int i = 0; i < beacons.length(); i++)
								{
									String beacon = beacons.getString(i);
									if (beacon != null)
									{
										beaconsList.add(beacon);
									}
								}
								
								adClickTarget = item.getString("clicktarget");
								isShow = item.getInt("isShow") == 0 ? false : true;
								adLocation = item.getInt("location");
								adSource = item.getString("name");
								adType = item.getInt("type");
								
								// parse info
								if (task.attach != null && task.attach instanceof ShowRequest)
								{
									ShowInfo popup = new ShowInfo((ShowRequest)task.attach);
									popup.imageUrl = adImageUrl;
									popup.beaconsList = beaconsList;
									popup.target = adClickTarget;
									popup.isShown = isShow;
									popup.location = adLocation;
									popup.source = adSource;
									popup.type = adType;

									// Items without an image URL, including the literal text
									// "null", are skipped before any download or queueing.
									if (popup.imageUrl == null || TextUtils.equals(popup.imageUrl, "null"))
									{
										continue;
									}
									
									if (popup.beaconsList != null && popup.beaconsList.size() > 0 && network != null)
									{
										network.downloadBeacons(popup);
									}
									
									GlobalLog.v(new StringBuilder().append("GET AD INFO: ").append(popup.toString()).toString());	
									Log.v("ShowManager", "show start get img");
									// Queued before downloadImage so the download callback and
									// hasImageUrl can find it.
									adQueue.add(popup);
									
									downloadImage(popup);
								}
							}
						}
					}
					else
					{
						Log.v("ShowManager", "show get msg extra is null");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					Log.v("ShowManager", "show get msg info failed");
				}
			}
			else if (state == -1)
			{
				GlobalLog.e(new StringBuilder().append("SHOW MSG GET FAILED: ").append(task.getResCode()).append(":").append(task.getResult()).toString());
				// A failed ad-info request is retried once per tryShow, and only when the network
				// check passes.
				retryCount++;
				if (retryCount < 2)
				{
					if (network != null && mContext != null && SdkNetworkManager.checkNet(mContext))
					{
						GlobalLog.v("RETRY CHECK SHOW");
						network.requestShow();
					}
				}
			}
		}
		else if (taskId == 503)
		{
			if (state == 0)
			{
				Log.v("ShowManager", "show notify succ");
			}
			else if (state == -1)
			{
				Log.v("ShowManager", "show notify failed");
			}
		}		
	}

	private boolean downloadImage(ShowInfo ad)
	{
		if (ad == null || mContext == null)
		{
			return false;
		}
		
		// Old .temp files for the same location and type are removed so the new download does not
		// mix with stale data.
		this.deleteCachedFiles(ad);
		return network.downloadShowImage(ad);
	}
	
	/**
	 * Builds a name prefix from the ad's location, type and URL extension and deletes matching
	 * .temp files in the show directory.
	 */
	private void deleteCachedFiles(final ShowInfo ad)
	{
		if ( ad == null || mContext == null || ad.imageUrl == null )
		{
			return;
		}
		
		File dir = new File(FileStorage.getSubDir(mContext, "show"));
		int index = ad.imageUrl.lastIndexOf(".");
		if (index < 0)
		{
			return;
		}
		
		String ext = ad.imageUrl.substring(index);

		if (dir.exists())
		{
			final String fext = ext;
			
			File[] files = dir.listFiles(new FilenameFilter()
			{
				public boolean accept(File dir, String filename)
				{
					// For location 0, type 3 and ext ".png", this deletes files such as
					// "show_img_0_3.png.temp".
					String temp = "show_img_" + ad.location + "_" + ad.type + fext;
					if (filename.endsWith(".temp") && filename.startsWith(temp))
					{
						return true;
					}
					return false;
				}
			});
			
			if (files != null && files.length > 0)
			{
				for (File file : files)
				{
					file.delete();
				}
			}
		}
	}

	/**
	 * Runs a fixed order of checks; most failed checks save the ad as pending for the next
	 * tryShow, while a missing image, isShown false or an undeclared activity discard it instead.
	 */
	private void showAd(ShowInfo ad)
	{
		GlobalLog.v("request show start info");
		if (ad == null || mContext == null)
		{
			return;
		}
		
		// show check
		if ( !enabled )
		{
			Log.v("ShowManager", "show IS UN-ENABLE");
			savePending(ad);
			return;
		}
		
		// Only START_APP placement is displayed here; ads for other locations are kept as pending.
		if ( ad.location != ShowInfo.ShowAction.START_APP.ordinal() )
		{
			Log.v("ShowManager", "show POS IS WRONG");
			savePending(ad);
			return;
		}
		
		if ( started )
		{
			Log.v("ShowManager", "show HAS STARTED, PENDING TO NEXT");
			savePending(ad);
			return;
		}
		
		// An ad arriving while another is on screen is neither saved nor discarded and stays in
		// adQueue.
		if ( showing )
		{
			Log.v("ShowManager", "show IS DISPLAY!");
			return;
		}
		
		if ( guideShown )
		{
			Log.v("ShowManager", "show Brisato Guide is Shown!");
			savePending(ad);
			return;
		}
		
		if ( ad.imageFile == null )
		{
			Log.v("ShowManager", "show no img file");
			this.discardAd(ad);
			return;
		}
		
		// not show now
		if (!ad.isShown)
		{
			Log.v("ShowManager", "show save pending");
			savePending(null);
			this.discardAd(ad);
			return;
		}
		
		long current = System.currentTimeMillis();
		// Example: a request at t=0 with the image ready at t=31000 gives 31000 ≥ 30000, so the ad
		// is saved as pending.
		if (current - lastRequestTime >= 30000)
		{
			Log.v("ShowManager", "too long to show, add to pending");
			savePending(ad);
			return;
		}
		
		// InfoActivity must be available to display the ad
		if (!isActivityDeclared())
		{
			Log.e("ShowManager", "info activity has not been added in manifest!");
			savePending(null);
			this.discardAd(ad);
			return;
		}
		
		// check duplicated show in short time
		current = System.currentTimeMillis();
		// Debounces launches: a second ad within 30 seconds of the last launch is saved as
		// pending.
		if (current - lastShowStartTime <= 30000)
		{
			Log.v("ShowManager", "show too frequent to show");
			savePending(ad);
			return;
		}
		
		lastShowStartTime = System.currentTimeMillis();
		
		// now show
		showing = true;
		
		Intent intent = new Intent(mContext, InfoActivity.class);
		intent.putExtra("view", 3);
		intent.putExtra("push_path", ad.imageFile.getAbsolutePath());
		intent.putExtra("push_id", 1024);
		intent.putExtra("source", 2);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Set before startActivity, so a callback re-entering showAd is blocked even if the launch
		// is slow.
		started = true;
		mContext.startActivity(intent);
		// The displayed ad is no longer pending, so the next tryShow will not replay it.
		savePending(null);
	}

	/**
	 * A non-null ad is saved only if its image file exists; a null ad, or one whose file is
	 * missing, clears the stored record.
	 */
	private void savePending(ShowInfo ad)
	{
		if (ad != null)
		{
			File file = ad.imageFile;
			if (prefs != null && file != null && file.exists())
			{
				StringBuilder sb = new StringBuilder();
				String temp = ad.imageUrl != null ? ad.imageUrl : "";
				sb.append(temp).append("#");
				temp = ad.imageFile != null ? ad.imageFile.getAbsolutePath() : "";
				// The stored record is imageUrl#path#target#location#source#type#, such as
				// "u#/p/a.png#t#0#s#3#".
				sb.append(temp).append("#").append(ad.target).append("#").append(ad.location).append("#");
				sb.append(ad.source).append("#").append(ad.type).append("#");
				prefs.putString("pending_info", sb.toString());
				return;
			}
		}
		
		if (prefs != null)
		{
			prefs.putString("pending_info", null);
		}
	}
	
	/**
	 * Requires both that the InfoActivity class loads and that the package manager finds it for
	 * the current instance's context; with no instance or context, it returns false.
	 */
	private static boolean isActivityDeclared()
	{
		try
		{
			Class.forName("com.brisato.lib.controller.InfoActivity");
		}
		catch (ClassNotFoundException e)
		{
			return false;
		}
		
		Context ctx = instance != null ? instance.mContext : null;
		if (ctx == null)
		{
			return false;
		}
		
		try
		{
			ctx.getPackageManager().getActivityInfo(new ComponentName(ctx, InfoActivity.class), 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Finds the dismissed ad by matching image paths, opens its target only on touch, and then
	 * always clears pending and discards that ad.
	 */
	public final void onShowDismissed(boolean onTouch, final String path)
	{
		showing = false;
		ShowInfo show = null;
		Iterator itor = adQueue.iterator();
		while (itor.hasNext())
		{
			ShowInfo item = (ShowInfo) itor.next();
			if (item.imageFile == null)
			{
				continue;
			}

			String filePath = item.imageFile.getAbsolutePath();
			if (TextUtils.equals(filePath, path))
			{
				show = item;
				break;
			}
		}

		if (onTouch && show != null)
		{
			try {
				// Targets shorter than 3 characters are treated as having no link, and the ad is
				// dropped without opening anything.
				if (show.target == null || show.target.length() < 3)
				{
					savePending(null);
					this.discardAd(show);
					return;
				}
				Uri uri = Uri.parse(show.target);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("package", mContext.getPackageName());
				mContext.startActivity(intent);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		savePending(null);
		// When no queued ad matched the path, show is null and discardAd returns at once.
		this.discardAd(show);
	}
	
	/**
	 * When false, showAd saves each ready ad as pending instead of displaying it.
	 */
	public final void setEnable(boolean value)
	{
		enabled = value;
	}

}
