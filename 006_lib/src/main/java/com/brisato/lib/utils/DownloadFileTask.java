/*
 * Downloads one URL into a temporary file beside the target path, reports each step to its manager
 * through sendMessage, optionally compares the file's MD5 with an expected value, and renames the
 * temporary file to the target path. run drives the sequence: createSDFileIncludeDir prepares the
 * temp file, getInputStreamFromURL opens the connection and follows redirects, and
 * write2SDFromInput copies the bytes and reports progress. The states set here are 100 for
 * created, 101 for started, 102 for progress, 103 for done, -2 for failure and -3 for a checksum
 * mismatch. getBundle and the Bundle constructor carry the progress fields across a Bundle.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.brisato.lib.controller.FileStorage;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class DownloadFileTask extends NetworkTask {

	public DownloadFileTask(int type) {
		super(type, null);
	}

	/**
	 * dirName must be non-null. The path gets exactly one separator, so "dl/" or "dl" plus "a.xml"
	 * both give "dl/a.xml", and the temp path becomes e.g. "dl/a.xml.123.temp". The token is the
	 * target path.
	 */
	public DownloadFileTask(int type, String url, String dirName,
			String fileName, long fileSize) {
		super(type, url);
		this.dirName = dirName;
		if (dirName.endsWith("/")) {
			this.filePath = dirName + fileName;
		} else {
			this.filePath = dirName + "/" + fileName;
		}
		this.tempPath = filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = fileSize;
		state = 100;
		token = this.filePath;
	}
	
	/**
	 * verify is the expected MD5 that run compares against after the download.
	 */
	public DownloadFileTask(int type, String url, String dirName,
			String fileName, long fileSize, String verify) {
		super(type, url);
		this.dirName = dirName;
		this.verifyCode = verify;
		if (dirName.endsWith("/")) {
			this.filePath = dirName + fileName;
		} else {
			this.filePath = dirName + "/" + fileName;
		}
		this.tempPath = filePath + "." + System.currentTimeMillis() + ".temp";
		this.totalSize = fileSize;
		state = 100;
		token = this.filePath;
	}

	/**
	 * Reads back the keys written by getBundle. An empty stored path leaves mDownloadFile null.
	 */
	public DownloadFileTask(Bundle bundle) 
	{
		super(bundle);
		
		String dpath = bundle.getString("file_download_path");
		if (!TextUtils.isEmpty(dpath))
		{
			mDownloadFile = new File(dpath);
		}
		
		dirName = bundle.getString("dir_name");
		filePath = bundle.getString("file_path");
		tempPath = bundle.getString("temp_path");
		totalSize = bundle.getLong("total_size");
		percent = bundle.getInt("percent");
		copySize = bundle.getLong("copy_size");
		downloadSpeed = bundle.getInt("download_speed");
		isSupportBreakPoint = bundle.getBoolean("support_break_point");
	}
	
	@Override
	public Bundle getBundle()
	{
		Bundle bundle = super.getBundle();
		if (bundle == null)
		{
			bundle = new Bundle();
		}

		// A null file is stored as "", which the Bundle constructor turns back into null.
		bundle.putString("file_download_path", (mDownloadFile == null ? "" : mDownloadFile.getAbsolutePath()));
		bundle.putString("dir_name", dirName);
		bundle.putString("file_path", filePath);
		bundle.putString("temp_path", tempPath);
		bundle.putLong("total_size", totalSize);
		bundle.putInt("percent", percent);
		bundle.putLong("copy_size", copySize);
		bundle.putInt("download_speed", downloadSpeed);
		bundle.putBoolean("support_break_point", isSupportBreakPoint);
		
		return bundle;
	}
	
	// copy constructor
	public DownloadFileTask(DownloadFileTask task) {
		super(task);
		// Paths, size, speed and the checksum are copied. percent, copySize, mDownloadFile and
		// isSupportBreakPoint keep their defaults, so run starts the copy over from a newly
		// created temp file.
		this.dirName = task.dirName;
		this.verifyCode = task.verifyCode;
		this.tempPath = task.tempPath;
		this.filePath = task.filePath;
		this.totalSize = task.totalSize;
		this.downloadSpeed = task.downloadSpeed;
		state = 100;
		token = task.token;
	}

	protected String dirName;

	public String filePath;
	protected String tempPath;
	/**
	 * Points at the temp file while downloading and at the target file after a successful rename.
	 */
	public File mDownloadFile; // the origin file

	/**
	 * Can become -1 when the server sends no content length, which switches progress reporting to
	 * byte counts.
	 */
	public long totalSize = 0;
	public int percent = 0;// percent %
	public long copySize = 0;

	public int downloadSpeed = 0;
	public boolean isSupportBreakPoint = false;

	@Override
	public void run() {
		// A stop request is only checked here, before any work starts.
		if (isReqStop) {
			GlobalLog.e("HAS REQ STOP");
			return;
		}
		if (mDownloadFile == null)
			mDownloadFile = createSDFileIncludeDir();

		if (mDownloadFile == null) {
			state = -2;
			// isRun is raised around sendMessage because sendMessage only notifies the manager
			// while isRun is true.
			isRun = true;
			sendMessage();
			isRun = false;
			return;
		}

		isRun = true;
		state = 101;
		sendMessage();
		InputStream is = getInputStreamFromURL(0);
		if (is == null) {
			state = -2;
			sendMessage();
			isRun = false;
			return;
		}
		// A null result means the copy failed and the temp file has already been deleted.
		mDownloadFile = write2SDFromInput(mDownloadFile, is);
		if (mDownloadFile == null) {
			state = -2;
			sendMessage();
			isRun = false;
			return;
		}
		
		// verify file
		String verifyCode =	FileMd5.getMd5(mDownloadFile);
		
		// The comparison only happens when both checksums are longer than 3 characters; otherwise
		// any file is accepted.
		if (verifyCode != null && this.verifyCode != null && 
				this.verifyCode.length() > 3 && verifyCode.length() > 3) {
			
			if (!TextUtils.equals(this.verifyCode, verifyCode)) {
				// no pass 
				state = -3;
				GlobalLog.e("DOWNLOAD NO PASS VERIFY");
				mDownloadFile.delete();
				sendMessage();
				isRun = false;
				return;
			}
		}
		GlobalLog.i("DOWNLOAD PASS VERIFY: " + mDownloadFile.getAbsolutePath());
		
		
		// rename the temp file
		File rightFile = new File(filePath);
		// If the rename fails, mDownloadFile keeps pointing at the temp file, and state 103 is
		// still sent.
		boolean renameCode = mDownloadFile.renameTo(rightFile);
		if (renameCode) {
			mDownloadFile = new File(filePath);
		}
		state = 103;
		percent = 100;
		sendMessage();
		isRun = false;
	}
	
	public static void chmod755(File file)
	{
		FileStorage.chmod755(file);
	}

	/**
	 * Creates the directory if needed, deletes any existing target and temp files, then creates an
	 * empty temp file. It returns that temp file, or null when mkdirs or createNewFile fails.
	 */
	protected File createSDFileIncludeDir() {
		File file = null;
		File dir = new File(dirName);
		if (!dir.exists()) {
			// create first dir

			if (!dir.mkdirs()) {
				return null;
			}
			else
			{
				chmod755(dir.getParentFile());
				chmod755(dir);
			}
		}
		file = new File(filePath);
		File tempFile = new File(tempPath);

		// get Real source file
		File realpath = file; 
		
		if (realpath.exists()) {
			realpath.delete();
		}
		
		if (tempFile.exists()) {
			tempFile.delete();
		}

		try {
			tempFile.createNewFile();
			chmod755(tempFile);
			
			GlobalLog.i("crate temp download file: " + tempFile.getName());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return tempFile;
	}

	/**
	 * A null or missing file gives null, and a null stream returns the file untouched. Any
	 * exception deletes the file and returns null. Both streams are closed in every case.
	 */
	public File write2SDFromInput(File input, InputStream is) {
		if (input == null || !input.exists()) {
			return null;
		}
		if (is == null) {
			return input;
		}

		FileOutputStream output = null;
		try {
			output = new FileOutputStream(input);
		
			byte buffer[] = new byte[1024];
			
			int length;
			long lastSize = copySize;
			while ((length = is.read(buffer)) != -1) {
				output.write(buffer, 0, length);

				copySize += length;
				
				if (totalSize > 0)
				{
					// The float division keeps the fraction. Example: 12500 of 50000 bytes gives
					// 25, and 102 is sent only when the value rises above the last reported
					// percent.
					int per = (int) ((copySize / (float) (totalSize))* 100);
					if (per > percent)
					{
						percent = per;
						GlobalLog.v("P: " + per);
						state = 102;
						sendMessage();
					}
				}
				else
				{
					// With an unknown size, a 102 event with percent 0 is sent each time more than
					// 20480 bytes have arrived since the last report.
					if (copySize - lastSize > 20 * 1024) // 20k
					{
						percent = 0;
						state = 102;
						sendMessage();
						lastSize = copySize;
					}
				}
			}
		
		} catch (Exception e) {
			// 有可能被外部删掉.
			e.printStackTrace();
			if (input.exists()) {
				input.delete();
			}
			return null;
		} finally {

			try {
				if (output != null) {
					output.close();
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return input;
	}
	
	@Override
	public void stopTask()
	{
		GlobalLog.e("Download TASK REQ STOP");
		// Deletes whichever file is current, temp or target, before the base class stops the task.
		if (mDownloadFile != null && mDownloadFile.exists())
		{
			mDownloadFile.delete();
		}
		super.stopTask();
	}

	@Override
	protected void sendMessage() {
		// Any -2 report deletes the current file and forgets it, so the failure paths in run need
		// no cleanup of their own.
		if (state == -2) {
			// delete useless file
			if (mDownloadFile != null && mDownloadFile.exists()) {
				// 出错了, 删除临时
				mDownloadFile.delete();
			}
			mDownloadFile = null;
		}
		if (isRun) {
			if (manager != null) {
				manager.onTaskStateChanged(state, this);
			}
		}
	}

	/**
	 * HTTPS and HTTP are handled alike, with a 10 s connect timeout and a 5 s read timeout. A 200
	 * returns the stream. A 301 or 302 replaces url with the Location header and calls again, so
	 * calls with counts 0 to 2 follow three redirects and count 3 returns null. Other codes and
	 * I/O errors give null.
	 */
	public InputStream getInputStreamFromURL
	(int currentRedirectTimes) {

		InputStream is = null;
		try {

			String downloadUrlPath =
					url;

			GlobalLog.d("DOWNLOAD URL:" + downloadUrlPath);

			URL url = new URL(downloadUrlPath);
			if (downloadUrlPath.startsWith("https")) {
				HttpsURLConnection conn = (HttpsURLConnection) url
						.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(5000);
				conn.setRequestProperty("http.useragent",
						System.getProperty("http.agent"));

				// The size is only filled in when the constructor did not supply one.
				if (totalSize <= 0) {
					int fileSize = conn.getContentLength();
					totalSize = fileSize; // maybe can not get file size: -1
				}
				conn.connect();

				int res = conn.getResponseCode();
				GlobalLog.d("HTTPS DOWNLOAD URL: " + downloadUrlPath
						+ " RES: " + res);
				if (res == 200) {
					is = conn.getInputStream();
					return is;
				} else if (res == HttpURLConnection.HTTP_MOVED_PERM
						|| res == HttpURLConnection.HTTP_MOVED_TEMP) {
					// redirect

					if (currentRedirectTimes >= 3) {
						return null;
					}

					String newUrl = conn.getHeaderField("Location");
					GlobalLog.v("show redirect: " + newUrl);
					
					this.url = newUrl;
					currentRedirectTimes++;
					return getInputStreamFromURL
							(currentRedirectTimes);
				}
			} else {
				HttpURLConnection conn = (HttpURLConnection) url
						.openConnection();
				conn.setConnectTimeout(10000);
				conn.setReadTimeout(5000);
				conn.setRequestProperty("http.useragent",
						System.getProperty("http.agent"));

				if (totalSize <= 0) {
					int fileSize = conn.getContentLength();
					totalSize = fileSize; // maybe can not get file size -1;
				}
				conn.connect();
				
				int res = conn.getResponseCode();
				GlobalLog.d("HTTP DOWNLOAD URL: " + downloadUrlPath
						+ " RES: " + res);

				if (res == 200) {
					is = conn.getInputStream();
					return is;
				} else if (res == HttpURLConnection.HTTP_MOVED_PERM
						|| res == HttpURLConnection.HTTP_MOVED_TEMP) {
					// redirect

					if (currentRedirectTimes >= 3) {
						return null;
					}

					String newUrl = conn.getHeaderField("Location");
					GlobalLog.v("show redirect: " + newUrl);
					
					this.url = newUrl;
					currentRedirectTimes++;
					return getInputStreamFromURL
							(currentRedirectTimes);
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return is;
	}

	
	@Override
	public String toString() {
		return "DownloadFileTask [dirName=" + dirName + ", filePath="
				+ filePath + ", tempPath=" + tempPath + ", totalSize="
				+ totalSize + ", percent=" + percent + ", copySize=" + copySize
				+ "]";
	}
}
