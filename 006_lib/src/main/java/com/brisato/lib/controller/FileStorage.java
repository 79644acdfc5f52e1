/*
 * Holds static storage paths and file helpers. These cover external-storage roots for the app
 * folder and key-map files, app-private subfolders created under the parent of the cache directory
 * with relaxed permissions, bitmap decoding, deletion by extension, and reading trimmed lines from
 * assets. The path fields are computed once when the class loads and change only when
 * refreshStoragePaths is called, so callers reading keymapDir or appDir after a storage change
 * must refresh first.
 */
package com.brisato.lib.controller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 提供在一个指定的位置存储，读写文本和二进制数据。
 */
public final class FileStorage {
	/** 外部存储的根路径 */
	private static String externalRoot = Environment
			.getExternalStorageDirectory() + "/";
	/** 本 app 在外部存储的文件夹 */
	private static String appDir = externalRoot + "Brisato/";
	
	/** 按键映射文件的目录 */
	public static String keymapDir = appDir + "KeyMap/";
	
	public static String keymapFileName = "controllerkeymap.xml";
	public static String keymapTempFileName = "controllerkeymap_temp.xml";

	/**
	 * 用bytes构造一张bitmap。
	 */
	public static Bitmap decodeBitmap(byte[] data) {
		// data must not be null. An empty array returns null without calling the decoder, and
		// BitmapFactory also returns null for bytes it cannot decode.
		if (data.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	public static String getCustomGameMapDir(Context context) {
		if (context == null) {
			return null;
		}
		// The cache directory's parent is the app's data folder. It and its own parent are made
		// readable and traversable by everyone so the subfolder beneath can be reached.
		String cacheDir = context.getCacheDir().getParent() + "/";
		File dir = new File(cacheDir);
		chmod755(new File(dir.getParent()));
		chmod755(dir);

		dir = new File(cacheDir + "custom_gamemap/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		chmod755(new File(dir.getParent()));
		chmod755(dir);

		return dir.getAbsolutePath() + "/";
	}
	
	/**
	 * Example: a cache dir of /data/data/x/cache with subDir "apk" gives /data/data/x/apk/,
	 * created if absent. Returns null when the context or its cache dir is null, and a failed
	 * mkdirs is not reported.
	 */
	public static String getSubDir(Context context, final String subDir) {
		if (context == null) {
			return null;
		}
		File baseCacheDirFile = context.getCacheDir();
		if(baseCacheDirFile == null){
			return null;
		}
		String cacheDir = baseCacheDirFile.getParent() + "/";
		File dir = new File(cacheDir);
		chmod755(new File(dir.getParent()));
		chmod755(dir);

		dir = new File(cacheDir + subDir + "/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		chmod755(new File(dir.getParent()));
		chmod755(dir);

		return dir.getAbsolutePath() + "/";
	}

	public static String getApkDir(Context context) {
		return getSubDir(context, "apk");
	}

	public static String getKeymapDir(Context context) {
		return getSubDir(context, "keymap");
	}

	/**
	 * 检测外部存储是否可用？
	 */
	public static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static final void refreshStoragePaths(Context context) {
		String state = Environment.getExternalStorageState();
		// 外部存储不存在或不可用
		if (!TextUtils.equals(state, Environment.MEDIA_MOUNTED)) {
			// Without mounted external storage, the app data folder becomes the root.
			externalRoot = context.getCacheDir().getParent() + "/";
		} else {
			externalRoot = Environment.getExternalStorageDirectory() + "/";
		}
		// 改动了存储根路径后，需要再次用新的根更新存储之路
		if (!isExternalStorageMounted()) {
			keymapDir = externalRoot + "keymap/";
		} else {
			keymapDir = externalRoot + "Brisato/KeyMap/";
		}
		appDir = externalRoot + "Brisato/";
	}

	/**
	 * setReadable and setExecutable with ownerOnly false grant those bits to everyone, while
	 * setWritable(true) grants write to the owner only. When the calls succeed this gives the
	 * rwxr-xr-x pattern, but their results are ignored.
	 */
	public static void chmod755(File file) {
		file.setReadable(true, false);
		file.setExecutable(true, false);
		file.setWritable(true);
	}

	public static void deleteFilesWithExtension(String dirPath,
			final String extension) {
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory()) {
			return;
		}
		File[] files = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// extension is given without the dot: "apk" matches a.apk but not a.apk.bak. A
				// missing or non-directory path does nothing, and failed deletions are ignored.
				if (filename != null && filename.endsWith("." + extension)) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (files != null && files.length > 0) {
			for (File fl : files) {
				fl.delete();
			}
		}
	}

	/**
	 * Returns each non-blank line trimmed, in order, as a raw List of String, read with the
	 * platform default charset. A null context yields an empty list, and any exception stops
	 * reading but keeps the lines already read.
	 */
	public static List readAssetLines(Context context, String path) {
		List lines = new ArrayList();
		if (context == null) {
			return lines;
		}

		BufferedReader br = null;
		try {
			PackageManager pm = context.getPackageManager();
			String packageName = context.getPackageName();
			Resources appResources = pm.getResourcesForApplication(packageName);
			AssetManager assetManager = appResources.getAssets();
			InputStream fin = assetManager.open(path);
			if (fin == null) {
				return lines;
			}
			br = new BufferedReader(new InputStreamReader(fin));
			String buffer = null;
			while ((buffer = br.readLine()) != null) {
				if (buffer == null || buffer.trim().isEmpty()) {
					continue;
				}
				lines.add(buffer.trim());
			}
		} catch (Exception e) {
			// 读取失败时返回已读取的行
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (Exception e) {
				}
			}
		}
		return lines;
	}
}
