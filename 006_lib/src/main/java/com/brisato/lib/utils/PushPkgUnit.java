/*
 * Keeps the push messages of one package, plus a few settings, in a PrefStore named "data_" plus
 * that package, and mirrors the messages in memory as a SparseArray of lists keyed by message
 * type. loadPushData rebuilds that map from the stored text, and every add, update or remove
 * writes the whole map back through saveAllPushData. Image, big image and APK files for messages
 * live under a per-package BrisatoMsg directory that initPathInfo sets up. Access to the map is
 * guarded by synchronizing on the map itself, and update messages (types 4 and 5) are dropped once
 * expired or once the installed app is already as new.
 */
package com.brisato.lib.utils;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class PushPkgUnit {

	private Context mContext;
	/**
	 * These defaults point at external storage without a package folder; initPathInfo replaces
	 * them once a usable package name is known.
	 */
	private String storageRoot = Environment.getExternalStorageDirectory()
			.toString() + "/";
	private String pushRoot = storageRoot + "BrisatoMsg/";
	String packageName;
	String imgDir = pushRoot + "img/";
	String bigImgDir = pushRoot + "bigimg/";
	String filesDir = pushRoot + "files/";
	/**
	 * Maps each message type to a List of PushData; it is also the lock object for every method
	 * that walks or changes the lists.
	 */
	private SparseArray pushDataMap = new SparseArray();
	private PrefStore prefStore;

	public PushPkgUnit(Context context, String p) {
		this.packageName = p;
		this.mContext = context;
		prefStore = new PrefStore(mContext, "data_" + packageName);
		initPathInfo(context);
		loadPushData();
	}

	/**
	 * The Bundle must hold the package under "pkg", as getBundle writes it; with a null bundle
	 * nothing is set and no data is loaded.
	 */
	public PushPkgUnit(Context context, Bundle bundle) {
		if (bundle == null)
			return;

		packageName = bundle.getString("pkg");
		this.mContext = context;

		prefStore = new PrefStore(mContext, "data_" + packageName);
		initPathInfo(context);

		loadPushData();
	}

	public Bundle getBundle() {
		Bundle bundle = new Bundle();

		bundle.putString("pkg", packageName);

		return bundle;
	}

	public void clear() {
		prefStore.clearAll();
		Log.v("BrisatoControllerService", "preference is clear: " + packageName);
	}

	/**
	 * Creates the directory with any missing parents, then passes both it and its parent to
	 * DownloadFileTask.chmod755 whether or not it already existed.
	 */
	private static void ensureDirectory(String path) {
		File file = new File(path);
		if (!file.exists()) {
			file.mkdirs();
		}
		DownloadFileTask.chmod755(file.getParentFile());
		DownloadFileTask.chmod755(file);
	}

	public void initPathInfo(Context context) {
		if (context == null)
			return;

		// When external storage is not mounted, the root falls back to the parent of the app cache
		// directory.
		if (!TextUtils.equals(Environment.getExternalStorageState(),
				Environment.MEDIA_MOUNTED)) {
			storageRoot = context.getCacheDir().getParent() + "/";
		} else {
			storageRoot = Environment.getExternalStorageDirectory().toString()
					+ "/";
		}

		// Names of three characters or fewer, or none, stop here, so the directory fields keep
		// their initial values.
		if (packageName == null || packageName.length() <= 3) {
			return;
		}

		File file = new File(storageRoot + "BrisatoMsg/");
		if (!file.exists()) {
			file.mkdir();
		}
		DownloadFileTask.chmod755(file.getParentFile());
		DownloadFileTask.chmod755(file);

		// For package "com.abc" the layout becomes <root>/BrisatoMsg/com.abc/ with img/, files/
		// and bigimg/ beneath it.
		pushRoot = storageRoot + "BrisatoMsg/" + packageName + "/";
		File file2 = new File(pushRoot);
		if (!file2.exists())
			file2.mkdir();
		DownloadFileTask.chmod755(file2.getParentFile());
		DownloadFileTask.chmod755(file2);

		imgDir = pushRoot + "img/";
		filesDir = pushRoot + "files/";
		bigImgDir = pushRoot + "bigimg/";

		ensureDirectory(imgDir);
		ensureDirectory(filesDir);
		ensureDirectory(bigImgDir);
	}

	/**
	 * Builds the same root as initPathInfo, but from the context's own package name rather than
	 * this instance's packageName.
	 */
	protected static String getBasePath(Context context) {
		if (context == null)
			return null;
		String packageName = context.getPackageName();

		String storageRoot = null;

		if (!TextUtils.equals(Environment.getExternalStorageState(),
				Environment.MEDIA_MOUNTED)) {
			storageRoot = context.getCacheDir().getParent() + "/";
		} else {
			storageRoot = Environment.getExternalStorageDirectory().toString()
					+ "/";
		}
		String pushRoot = storageRoot + "BrisatoMsg/" + packageName + "/";

		return pushRoot;
	}

	protected static String getFilePath(Context context) {
		if (context == null)
			return null;

		String pushRoot = getBasePath(context);
		if (pushRoot == null)
			return null;

		String filesDir = pushRoot + "files/";
		return filesDir;
	}

	/**
	 * Each type's text holds records split by "|" and fields split by "#", in the order that
	 * saveAllPushData writes them.
	 */
	public void loadPushData() {
		synchronized (this.pushDataMap) {
			pushDataMap.clear();
			for (int type : PushData.PUSH_DATA_TYPES) {
				String typeStr = prefStore.getString("msg_" + type);
				if (typeStr == null) {
					pushDataMap.append(type, new ArrayList<PushData>());
				} else {
					String[] split = typeStr.split("\\|");
					// Records that fail to parse, carry a negative id or type, or fail
					// checkPushValidity are left out of the rebuilt list.
					List dataList = new ArrayList<PushData>();
					for (String str : split) {
						PushData pushData = new PushData();
						
						String[] arrayStr = str.split("#");
						if (arrayStr.length >= 13) {
							try {
								pushData.id = Integer.parseInt(arrayStr[0]);
								pushData.type = Integer.parseInt(arrayStr[1]);
								pushData.imgId = Integer.parseInt(arrayStr[2]);
								pushData.title = arrayStr[3];
								pushData.content = arrayStr[4];
								pushData.url = arrayStr[5];
								pushData.packageName = arrayStr[6];
								pushData.version = Integer
										.parseInt(arrayStr[7]);
								pushData.bigimgId = Integer
										.parseInt(arrayStr[8]);
								pushData.fullContent = arrayStr[9];
								pushData.md5Img = arrayStr[10];
								pushData.md5ImgBig = arrayStr[11];
								pushData.md5File = arrayStr[12];
								pushData.extime = Long.parseLong(arrayStr[13]);
								pushData.belongPkg = packageName;
								
								// A file MD5 stored as the text "null" or shorter than three
								// characters becomes empty, which isPassVerifyCode treats as
								// nothing to check.
								if (pushData.md5File == null
										|| pushData.md5File.length() < 3
										|| pushData.md5File.equals("null")) {
									pushData.md5File = "";
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

							if (pushData.id < 0 || pushData.type < 0) {
								continue;
							}

							int validity = checkPushValidity(pushData);
							if (validity < 0) {
								continue;
							}

							dataList.add(pushData);
						}

					}

					pushDataMap.append(type, dataList);
				}
			}
		}
	}

	/**
	 * Searches every type in PUSH_DATA_TYPES and returns a copy of the first record with the id,
	 * so changing the result does not change the stored record.
	 */
	public PushData getPushData(long id) {
		synchronized (this.pushDataMap) {
			for (int type : PushData.PUSH_DATA_TYPES) {
				List list = (List) pushDataMap.get(type);
				if (list != null && list.size() != 0) {
					for (Iterator iterator = list.iterator(); iterator
							.hasNext();) {
						PushData e = (PushData) iterator.next();
						if (e.id == id) {
							return new PushData(e);
						}
					}
				}
			}
		}

		return null;
	}

	/**
	 * True once more than 24 hours (86,400,000 ms) have passed since the time stored by
	 * saveFirstData.
	 */
	public boolean isFirstData() {
		long now = System.currentTimeMillis();
		long last = prefStore.getLong("last_first_day");
		
		if (now - last > 24 * 60 * 60 * 1000)
		{
			return true;
		}
		else
		{
			return false;
		}

	}

	public void saveFirstData() {
		long now = System.currentTimeMillis();
		prefStore.putLong("last_first_day", now);
	}

	public long getServerTime() {
		long lastTime = prefStore.getLong("server_time");
		return lastTime;
	}

	public void saveServerTime(long time) {
		prefStore.putLong("server_time", time);
	}

	/**
	 * Adds a copy without looking for an existing id, so saving id 7 twice gives two entries;
	 * updatePushData replaces instead.
	 */
	public void savePushData(PushData data) {
		if (data == null)
			return;

		if (data.id < 0 || data.type < 0) {
			return;
		}

		PushData p = new PushData(data);
		synchronized (this.pushDataMap) {

			List list = (List) pushDataMap.get(p.type);
			if (list == null) {
				list = new ArrayList<PushData>();
				pushDataMap.append(p.type, list);
			}

			list.add(p);
		}

		saveAllPushData();
	}

	public List getAllPushData() {
		List list = new ArrayList();
		synchronized (this.pushDataMap) {
			for (int type : PushData.PUSH_DATA_TYPES) {

				List temp = (List) this.pushDataMap.get(type);
				if (temp != null) {
					list.addAll(temp);
				}
			}
		}

		return list;
	}

	/**
	 * The old entry is looked up again by id with getPushData; that call locks the same map again,
	 * which Java allows for the thread already holding it.
	 */
	public void updatePushData(PushData data) {
		if (data == null)
			return;

		if (data.id < 0 || data.type < 0) {
			return;
		}

		PushData p = new PushData(data);
		synchronized (this.pushDataMap) {

			List list = (List) pushDataMap.get(p.type);
			if (list == null) {
				list = new ArrayList<PushData>();
				pushDataMap.append(p.type, list);
				list.add(p);
			} else {
				PushData old = getPushData(p.id);
				if (old == null) {
					list.add(p);
				} else {
					list.remove(old);
					list.add(p);
				}
			}
		}

		saveAllPushData();
	}

	/**
	 * Writes every type, so a type with no records is stored as an empty string.
	 */
	public void saveAllPushData() {
		synchronized (this.pushDataMap) {
			for (int type : PushData.PUSH_DATA_TYPES) {
				List list = (List) pushDataMap.get(type);
				String str = "";
				if (list != null) {
					for (Object object : list) {
						PushData pushData = (PushData) object;
						
						/* erase the field and record separators */
						if (pushData.fullContent != null) {
							pushData.fullContent = pushData.fullContent.replace("#",
									"");
							pushData.fullContent = pushData.fullContent.replace("|",
									"");
						}

						// A record with id 7, type 5 and no file MD5 ends as
						// "7#5#...#null#<extime>|"; loadPushData turns that "null" back into an
						// empty string.
						str += pushData.id + "#" + pushData.type + "#"
								+ pushData.imgId + "#" + pushData.title + "#"
								+ pushData.content + "#" + pushData.url + "#"
								+ pushData.packageName + "#"
								+ pushData.version + "#" + pushData.bigimgId
								+ "#" + pushData.fullContent + "#"
								+ pushData.md5Img + "#" + pushData.md5ImgBig
								+ "#"
								+ (pushData.md5File != null && pushData.md5File.length() != 0 ? pushData.md5File
										: "null") + "#" + pushData.extime + "|";
					}
				}

				if(type==1)
					GlobalLog.d("MSG SAVE TYPE SIZE: " + list.size());
				
				GlobalLog.e("save content type: " + type + " pkg: "
						+ packageName + " [" + str + "]");
				prefStore.putString("msg_" + type, str);
			}
		}
	}

	/**
	 * Returns a new list, so callers may change it without touching the stored one.
	 */
	public List getPushDataList(int type) {
		List list = new ArrayList();
		
		List temp = (List) pushDataMap.get(type);
		if (temp != null) {
			list.addAll(temp);
		}

		return list;
	}

	/**
	 * Prefers the first type 5 message, then the first type 4; null when neither list has entries.
	 */
	public PushData getUpdateMsg() {
		List localInstall = (List) pushDataMap.get(5);
		if (localInstall != null && localInstall.size() > 0) {
			return (PushData) localInstall.get(0);
		}

		localInstall = (List) pushDataMap.get(4);
		if (localInstall != null && localInstall.size() > 0) {
			return (PushData) localInstall.get(0);
		}

		return null;
	}

	/**
	 * Returns -1 for a type 4 or 5 record that has expired or whose target app is installed at the
	 * same or a higher version, and also removes that record; returns 1 when the target version is
	 * newer or the installed version lookup is negative; 0 for all other types.
	 */
	final int checkPushValidity(PushData data) {
		if (data.type == 5
				|| data.type == 4) {
			GlobalLog.v("DATA PKG: " + data.packageName + " CONTEXT PKG: "
					+ mContext.getPackageName() + " DATA VERSION: "
					+ data.version + " CURRENT VERSION: "
					+ BTUtil.getVerCode(mContext));

			// An extime of zero or less means the record never expires.
			if(data.extime>0 && System.currentTimeMillis() > data.extime)
			{
				removePushData(data.id, true);
				return -1;
			}
			
			int cutVersion = BTUtil.getAPKVersion(mContext, data.packageName);
			if (cutVersion < 0) {
				return 1;
			} else if (data.version > cutVersion) {
				return 1;
			} else {
				removePushData(data.id, true);
				return -1;
			}
		}
		return 0;
	}

	/**
	 * Limits update tips to one per UPDATE_TIP_TIME for each type: returns 1 and stamps the time
	 * when allowed, -1 when too soon, 0 for other types.
	 */
	final int tryGenUpdateMsg(PushData data) {
		if (data.type == 5
				|| data.type == 4) {
			if (isGenUpdateMsg(data.type)) {
				setGenUpdateTime(data.type);
				return 1;
			} else {
				return -1;
			}
		}
		return 0;
	}

	public void clearPushDataByPackageName(String currentPackage) {
		// Walks a copied list, so removals made here or inside checkPushValidity do not disturb
		// the loop.
		List list = getAllPushData();
		if (list == null)
			return;

		for (Object object : list) {
			PushData pushData = (PushData) object;

			if (checkPushValidity(pushData) >= 0) {
				if (pushData.packageName != null
						&& pushData.packageName.equals(currentPackage)) {
					removePushData(pushData.id, true);
				}
			}
		}
	}

	public boolean isGenUpdateMsg(int type) {
		long lastTime = prefStore.getLong("update_gen_time" + type);
		if (System.currentTimeMillis() - lastTime >= BrisatoConfig.getInstance().UPDATE_TIP_TIME) {
			return true;
		} else {
			return false;
		}

	}

	public void setGenUpdateTime(int type) {
		long now = System.currentTimeMillis();
		prefStore.putLong("update_gen_time" + type, now);
	}

	/**
	 * Reloads from the PrefStore first, so the result reflects stored data and drops records that
	 * fail the validity checks.
	 */
	public List getBigImgList() {
		List bigList = new ArrayList();
		loadPushData();
		for (int index = 0; index < pushDataMap.size(); ++index) {
			List list = (List) pushDataMap.valueAt(index);
			if (list != null && list.size() > 0) {
				for (Object object : list) {
					PushData pushData = (PushData) object;
					if (pushData != null && pushData.bigimgId > 0) {
						File file = new File(bigImgDir + pushData.bigimgId
								+ ".png");
						if (file.exists()) {
							bigList.add(pushData);
						}
					}
				}
			}
		}
		return bigList;
	}

	public void setVersionId(int value) {
		prefStore.putInt("versionid", value);
	}

	/**
	 * A stored negative value is reported as 1.
	 */
	public int getVersionId() {
		int id = prefStore.getInt("versionid");
		if (id < 0) {
			id = 1;
		}

		return id;
	}

	public void setChannelCode(String value) {
		prefStore.putString("channelcode", value);
	}

	public String getChannelCode() {
		String value = prefStore.getString("channelcode");

		if (value == null) {
			value = "N0000";
		}

		return value;
	}

	public void setApkCode(int value) {
		prefStore.putInt("apkcode", value);
	}

	public int getApkCode() {
		int id = prefStore.getInt("apkcode");
		if (id < 0) {
			id = 1;
		}

		return id;
	}

	public void setIconResId(int value) {
		prefStore.putInt("app_icon_id", value);
	}

	public int getIconResId() {
		int id = prefStore.getInt("app_icon_id");
		return id;
	}

	/**
	 * Removes every entry with the id from that type's list, working over a copy so removal does
	 * not upset the loop, then cancels its notification and writes all data back.
	 */
	public void removePushData(long id, boolean isDeleteFile) {
		if (id < 0)
			return;

		synchronized (this.pushDataMap) {
			PushData data = getPushData(id);
			if (data == null)
				return;

			List list = (List) pushDataMap.get(data.type);
			if (list == null || list.size() == 0)
				return;

			List list2 = new ArrayList();
			list2.addAll(list);

			int count = 0;
			for (int i = 0; i < list2.size(); i++) {
				if (list2.get(i) != null && ((PushData) list2.get(i)).id == id) {
					list.remove(list2.get(i));
					count++;
				}
			}
			if (count == 0) {
				Log.e("PushPkgUnit", "NO REMOVE DATA? " + data.id);
			} else {
				GlobalLog.v("REMOVE PUSH DATA: " + id + " isDeleteFile: "
						+ isDeleteFile + " FROM: " + packageName + " COUNT: "
						+ count);
			}

			if (isDeleteFile) {
				clearFiles(data);
			}

			// remove notification
			if (mContext != null) {
				NotificationManager nm = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm != null) {
					GlobalLog.i("CANCEL NOTIFICATION: " + data.id);
					// push notifications are posted with id 1024 + push id
					nm.cancel((int) (1024L + data.id));
				}
			}
		}

		saveAllPushData();
	}

	/**
	 * Each check* call runs first; checkAPKFile itself deletes an APK whose MD5 does not match and
	 * returns false, so only a matching APK is deleted here.
	 */
	public void clearFiles(PushData data) {
		if (data != null) {
			// remove apk file
			if (checkAPKFile(data)) {
				File file = new File(filesDir + data.id + ".apk");
				file.delete();
			}

			// remove image file
			if (checkImgFile(data)) {
				File file = new File(imgDir + data.imgId + ".png");
				file.delete();
			}

			// remove big image file
			if (checkBigImgFile(data)) {
				File file = new File(bigImgDir + data.bigimgId + ".png");
				file.delete();
			}
		}
	}

	/**
	 * An imgId of zero or less counts as present, since the message has no image.
	 */
	public boolean checkImgFile(PushData data) {
		if (data.imgId <= 0)
			return true;

		File file = new File(imgDir + data.imgId + ".png");
		if (file.exists())
			return true;

		return false;
	}

	public boolean checkBigImgFile(PushData data) {
		if (data.bigimgId <= 0)
			return true;

		File file = new File(bigImgDir + data.bigimgId + ".png");
		if (file.exists())
			return true;

		return false;
	}

	/**
	 * Uses the static path from the context's package, not this instance's filesDir.
	 */
	public static String getAPKPath(Context context, PushData data) {
		String pushRoot = getFilePath(context);
		if (pushRoot == null)
			return null;
		String path = pushRoot + data.id + ".apk";

		return path;
	}

	/**
	 * On a match the absolute path is stored in data.filepath; a mismatched file is deleted and
	 * filepath cleared.
	 */
	public static boolean checkAPKFile(Context context, PushData data) {
		if (data == null)
			return false;

		String path = getFilePath(context);
		if (path == null)
			return false;

		File file = new File(path + data.id + ".apk");
		if (file.exists()) {
			if (isPassVerifyCode(data, file)) {
				data.filepath = file.getAbsolutePath();
				return true;
			} else {
				file.delete();
				data.filepath = null;
				return false;
			}
		}

		return false;
	}

	public boolean checkAPKFile(PushData data) {
		File file = new File(filesDir + data.id + ".apk");
		if (file.exists()) {
			if (isPassVerifyCode(data, file)) {
				data.filepath = file.getAbsolutePath();
				return true;
			} else {
				file.delete();
				data.filepath = null;
				return false;
			}
		}

		return false;
	}

	/**
	 * A file MD5 shorter than five characters, including the empty string left by loadPushData,
	 * passes without hashing the file.
	 */
	public static boolean isPassVerifyCode(PushData data, File file) {
		if (data.md5File == null || data.md5File.length() < 5)
			return true;

		String newMD5 = FileMd5.getMd5(file);

		boolean same = TextUtils.equals(data.md5File, newMD5);
		return same;
	}

	public long getCheckServerTime() {
		long lastTime = prefStore.getLong("check_server_time");
		return lastTime;
	}

	public void saveCheckServerTime(long time) {
		prefStore.putLong("check_server_time", time);
	}

	public String getGid() {
		// Appending "" turns a null result into the text "null".
		return prefStore.getString("gid", "-1") + "";
	}

	public void setGid(String gid) {
		prefStore.putString("gid", gid);
	}
	
	/**
	 * Scans type 6 messages from the end; records whose app is installed are removed, and the
	 * first one whose app is missing and whose APK verifies is returned.
	 */
	public PushData getInstallMsg() {
		List localInstall = (List) pushDataMap.get(6);
		if (localInstall != null && localInstall.size() > 0) {
			for (int i = localInstall.size() - 1; i >=0; --i)
			{
				PushData data = (PushData)localInstall.get(i);
				if(!BTUtil.isExistApp(mContext, data.packageName))
				{
					if(checkAPKFile(data))
						return data;
				}
				else
				{
					removePushData(data.id, true);
				}
			}
		}
		return null;
	}
	
	public static void sortPushData(List datalist) {
		
		Comparator comparator = new Comparator() {
			public final int compare(Object data1, Object data2) {
				PushData d1 = (PushData) data1;
				PushData d2 = (PushData) data2;

				// Orders records by ascending id through the difference of the two ids.
				return (int) (d1.id - d2.id);
			}
		};

		Collections.sort(datalist, comparator);
	}

	/**
	 * After sorting, the highest id is examined first; because removing installed-app records
	 * shrinks the list, the first record reached whose app is missing still sits at the last
	 * index.
	 */
	public void checkInstallMsg() {
		List localInstall = (List) pushDataMap.get(6);
		if (localInstall != null && localInstall.size() > 0) {
			sortPushData(localInstall);
			boolean isSet = false;
			for (int i = localInstall.size() - 1; i >=0; --i)
			{
				PushData data = (PushData)localInstall.get(i);
				
				if(!BTUtil.isExistApp(mContext, data.packageName))
				{
					// With ids 3, 8 and 10, none installed, and a verified APK for 10, isSet
					// becomes true and 8 and 3 are removed; if 10's APK fails, 8 and 3 stay.
					if(i==localInstall.size()-1)
					{
						isSet = checkAPKFile(data);
					}
					else if(isSet)
					{
						removePushData(data.id, true);
					}
				}
				else
				{
					removePushData(data.id, true);
				}
			}
		}
	}
}
