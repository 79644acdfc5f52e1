/*
 * Drives the on-screen flow for a pushed link or package. A broadcast carrying a PushData bundle
 * either opens a URL or leads to an install or a download, shown through a confirm dialog, a
 * progress dialog and an exit dialog. showUpdateConfirm and showDownloadProgress set the shared
 * pushData and optional fields, which the dialog button handlers read later.
 * onDownloadStateChanged advances the progress dialog until installApk launches the system
 * installer. Package added or removed broadcasts make the PushManager clear data for that package,
 * and exit() unregisters both receivers and dismisses open dialogs.
 */
package com.brisato.lib.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.Toast;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.ControllerHelper;
import com.brisato.lib.controller.GlobalLog;

import java.io.File;

final class UpdateManager {
	Context mContext;
	Dialog updateDialog; // show when update available
	Dialog exitDialog; // show when user click update and back
	ProgressDialog progressDialog; // show when downloading and bind download
	DownloadController downloader;
	PushManager pushManager;
	PushData pushData = null;
	/**
	 * showUpdateConfirm sets this to false. While it is false, cancelling a type 5 push ends the
	 * app's process. Cancel paths reset it to true.
	 */
	boolean optional = true;

	public UpdateManager(Context ctx, DownloadController downloader,
			PushManager manager,boolean systemWindow) {
		super();
		mContext = ctx;
		this.downloader = downloader;
		pushManager = manager;
		this.systemWindow = systemWindow;
		// The push receiver is registered only when systemWindow is set; the package receiver
		// below is registered in every case.
		if (systemWindow && startMsgReceiver == null) {
			startMsgReceiver = new StartMsgReceiver();
			IntentFilter msgFilter = new IntentFilter("com.brisato.push.notification");
			// Only this app sends its push messages; from Android 13 other apps' are kept out.
			if (Build.VERSION.SDK_INT >= 33) {
				mContext.registerReceiver(startMsgReceiver, msgFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				mContext.registerReceiver(startMsgReceiver, msgFilter);
			}
		}
		if (packageReceiver == null) {
			packageReceiver = new PackageInstallReceiver();
			IntentFilter filter = new IntentFilter(
					Intent.ACTION_PACKAGE_ADDED);
			// Package broadcasts carry a package: URI, so the filter needs this scheme to match
			// them.
			filter.addDataScheme("package");
			filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			mContext.registerReceiver(packageReceiver, filter);
		}
	}

	/**
	 * A dialog is dismissed and cleared only while showing; a hidden dialog keeps its reference.
	 */
	public final void exit() {
		if (startMsgReceiver != null) {
			mContext.unregisterReceiver(startMsgReceiver);
			startMsgReceiver = null;
		}
		if(packageReceiver!=null){
			mContext.unregisterReceiver(packageReceiver);
			packageReceiver = null;
		}
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
			updateDialog = null;
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
			exitDialog = null;
		}
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Closes any open dialog, shows a cancelable horizontal progress dialog, then starts the
	 * download. The pushData and optional values stored here are what the exit dialog's OK button
	 * reads.
	 */
	public final void showDownloadProgress(PushData data, boolean optional) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			this.pushData = null;
		}
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		progressDialog = new ProgressDialog(mContext);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(ControllerHelper.getString(mContext, 2));
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true); // this should be set
		// Every key event is consumed. Back opens an exit dialog instead of closing the progress.
		// Its OK stops the download, records stat 8, finishes an Activity context and, for a
		// non-optional type 5 push, kills the process.
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					if (updateDialog != null && updateDialog.isShowing()) {
						updateDialog.dismiss();
					}
					if (exitDialog != null && exitDialog.isShowing()) {
						exitDialog.dismiss();
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mContext);
					builder.setMessage(ControllerHelper.getString(mContext, 0));
					builder.setTitle(ControllerHelper
							.getString(mContext, 11));
					builder.setCancelable(false);
					DialogInterface.OnClickListener _okListener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							if (progressDialog != null) {
								progressDialog.dismiss();
								progressDialog = null;
							}
							if (pushData != null) {
								downloader.stopDownload(pushData);
								if (pushManager != null) {
									pushManager.addStatItem(pushData.id, 8);
								}
							}
							if (mContext != null
									&& mContext instanceof Activity) {
								((Activity) mContext).finish();
							}
							// Checked before pushData is cleared below; clearing it first would
							// skip the kill.
							if (pushData != null&&pushData.type==5&&!UpdateManager.this.optional) {
								android.os.Process.killProcess(android.os.Process.myPid());
							}
							pushData = null;
							UpdateManager.this.optional = true;
						}
					};
					DialogInterface.OnClickListener _noListener = new DialogInterface.OnClickListener() {
						public final void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					};
					builder.setPositiveButton(android.R.string.ok, _okListener);
					builder.setNegativeButton(android.R.string.cancel,
							_noListener);
					exitDialog = builder.create();
					// With a non-Activity context the dialog needs a system alert window type to
					// be shown.
					if (systemWindow) {
						exitDialog.getWindow().setType(
								WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					}
					exitDialog.show();
				}
				return true;
			}
		});
		if (systemWindow) {
			progressDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		// Set after the listeners are built, but read only when a button is pressed, so the
		// handlers see these values.
		this.pushData = data;
		this.optional = optional;

		progressDialog.show();
		if (downloader != null) {
			downloader.startDownload(pushData);
		}
	}

	/**
	 * Always marks the flow non-optional. Confirming installs a file that checkAPKFile accepts, or
	 * else starts a download; cancelling stops any download and, for a type 5 push, closes the
	 * app.
	 */
	final void showUpdateConfirm(PushData data, boolean show) {
		if (updateDialog != null && updateDialog.isShowing()) {
			updateDialog.dismiss();
		}
		if (exitDialog != null && exitDialog.isShowing()) {
			exitDialog.dismiss();
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		String msg = data.content;
		// fullContent longer than five characters replaces content. Newlines are dropped and each
		// ';' or ':' starts a new line, so "a;b:c" shows as three lines. Spaces are removed unless
		// the language type is 3.
		if(data.fullContent!=null&&data.fullContent.length()>5){
			msg = data.fullContent.replace("\n", "");
			msg = msg.replace(";", "\n");
			msg = msg.replace(":", "\n");
			if(BTUtil.getCurrentLangType(mContext, true)!=3){
				msg=msg.replace(" ", "");
			}
		}
		builder.setMessage(msg);
		builder.setTitle(data.title);
		builder.setCancelable(false);
		pushData = data;
		optional = false;

		DialogInterface.OnClickListener _okListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if(pushData==null||pushManager==null){
					return;
				}
				PushPkgUnit unit = pushManager.getPkgUnit(pushData.belongPkg);
				if (unit == null) {
					Log.e("MSG", "pkg unit is null");
					return;
				}
				if(unit.checkAPKFile(pushData)){
					installApk(pushData);
				}else{
					showDownloadProgress(pushData, optional);
				}
			}
		};
		DialogInterface.OnClickListener _noListener = new DialogInterface.OnClickListener() {
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Stops any download for the push before the state is cleared below.
				downloader.stopDownload(pushData);
				if (pushData != null&&pushData.type==5&&!optional) {
					if (mContext != null&&mContext instanceof Activity) {
						((Activity) mContext).finish();
					}
					android.os.Process.killProcess(android.os.Process.myPid());
				}
				pushData = null;
				optional = true;
			}
		};
		builder.setPositiveButton(
				ControllerHelper.getString(mContext, 8), _okListener);
		builder.setNegativeButton(android.R.string.cancel, _noListener);
		updateDialog = builder.create();
		if (systemWindow) {
			updateDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		}
		updateDialog.show();
	}

	/**
	 * Returns true only when a progress dialog is showing and the event's token matches the
	 * current push with taskId 3; any other event is left unhandled. State 101 sets a message, 102
	 * also sets the percent, 103 closes the dialog and installs the file at filePath, and -2 or -3
	 * close it, drop the push and show a toast.
	 */
	public final boolean onDownloadStateChanged(DownloadFileTask out) {
		if (progressDialog == null || !progressDialog.isShowing() || pushData==null) {
			return false;
		}
		if(TextUtils.equals(pushData.getDownloadFileToken(), out.token)){
			if(out.taskId == 3){
				if (out.state == 101) {
					if(pushData.type==5||pushData.type==4){
						progressDialog.setMessage(ControllerHelper.getString(
								mContext, 4));
					}else{
						progressDialog.setMessage(ControllerHelper.getString(
								mContext, 3));
					}
				} else if (out.state == 102) {
					if(pushData.type==5||pushData.type==4){
						progressDialog.setMessage(ControllerHelper.getString(
								mContext, 4));
					}else{
						progressDialog.setMessage(ControllerHelper.getString(
								mContext, 3));
					}
					progressDialog.setProgress(out.percent);
				} else if (out.state == 103) {
					progressDialog.dismiss();
					pushData.filepath = out.filePath;
					this.installApk(pushData);
				} else if (out.state == -2
						|| out.state == -3) {
					progressDialog.dismiss();
					pushData = null;
					Toast.makeText(mContext, ControllerHelper.getString(mContext, 1), Toast.LENGTH_LONG)
							.show();
				}
				return true;
			}
		}
		
		return false;
	}

	public final void installApk(PushData data) {
		if (data == null || pushManager == null) {
			Log.e("UpdateManager",
					"WHY PUSH DATA IS NULL BEFORE INSTALLATION");
			return;
		}
		if (mContext == null) {
			Log.e("UpdateManager", "WHY CONTEXT IS NULL?");
			return;
		}
		GlobalLog.v("PREPARE TO INSTALL APK: " + data.filepath);
		PushPkgUnit unit = pushManager.getPkgUnit(data.belongPkg);
		if (unit == null) {
			Log.e("MSG", "pkg unit is null");
			return;
		}
		// A missing or short path falls back to filesDir, then the push id, then ".apk", joined
		// with no separator. So filesDir "/d/files/" with id 7 gives "/d/files/7.apk".
		if (data.filepath == null || data.filepath.length() < 3) {
			data.filepath = new File(unit.filesDir + data.id + ".apk")
					.getAbsolutePath();
		}
		File apk = new File(data.filepath);
		// A missing file, or one failing the verify check, is deleted before a fresh download
		// starts.
		if (!apk.exists() || !PushPkgUnit.isPassVerifyCode(data, apk)) {
			GlobalLog.e("APK FILE PATH INVALID: "+data.filepath);
			apk.delete();
			showDownloadProgress(data,false);//download it whether it is an optional task.
			return;
		}
		GlobalLog.e("PREPARE INTSLL APK: " + apk.getAbsolutePath());
		DownloadFileTask.chmod755(apk.getParentFile());
		DownloadFileTask.chmod755(apk);
		installingData = data;
		// The installer is launched as a new task because mContext may not be an Activity.
		Uri uri = Uri.fromFile(apk);
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mContext.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The stat item is recorded even when starting the installer threw.
		if(pushManager!=null){
			pushManager.addStatItem(data.id, 9);
		}
	}

	boolean systemWindow = false;
	PushData installingData = null;

	private StartMsgReceiver startMsgReceiver;

	class StartMsgReceiver extends BroadcastReceiver {
		private UpdateManager manager;

		StartMsgReceiver() {
			super();
			this.manager = UpdateManager.this;
		}

		/**
		 * Acts only on broadcasts whose "package" extra names this app and whose push passes the
		 * package and version checks. Type 1 opens its URL when it is longer than five characters
		 * and then removes the push. Types 2 to 5 install a verified file or start an optional
		 * download; only types 2 and 3 are removed here, so 4 and 5 are not.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.brisato.push.notification")) {
				Bundle data = intent.getBundleExtra("data");
				String rev = intent.getStringExtra("package");
				String game_pkg = intent.getStringExtra("game_package");
				GlobalLog.i("REQ START MSG: " + rev + " REV PKG: "
						+ manager.mContext.getPackageName());
				if (rev == null) {
					return;
				} else {
					if (!TextUtils.equals(rev, manager.mContext.getPackageName())) {
						Log.w("UpdateManager", "NOT SELF SERVICE MSG: " + rev);
						return;
					}
				}
				if (data == null) {
					return;
				}
				PushData pData = new PushData(data);
				Log.e("UpdateManager", "start push data: " + pData);
				PushPkgUnit unit = manager.pushManager
						.getPkgUnit(pData.belongPkg);
				if (unit == null) {
					Log.e("MSG", "pkg unit is null");
					return;
				}

				if (manager.pushManager.checkPackageCondition(pData, game_pkg) < 0) {
					return;
				}
				if (manager.pushManager.checkVersionCondition(pData, game_pkg) < 0) {
					return;
				}
				if (pData.type == 1) {
					if (pData.url != null && pData.url.length() > 5) {
						Uri uri = Uri.parse(pData.url);
						try {
							Intent it = new Intent(Intent.ACTION_VIEW, uri);
							it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							it.putExtra("package", game_pkg);
							manager.mContext.startActivity(it);
							if (manager.pushManager != null) {
								manager.pushManager.addStatItem(pData.id, 3);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					if (manager.pushManager != null) {
						manager.pushManager.removePushData(pData.id, false);
					}
				} else if (pData.type == 5 || pData.type == 4
						|| pData.type == 3
						|| pData.type == 2) {
					if (unit.checkAPKFile(pData)) {
						GlobalLog.e("prepare install apk");
						manager.installApk(pData);
					} else {
						GlobalLog.e("prepare download apk");
						manager.showDownloadProgress(pData, true);
					}
					if(pData.type != 5 && pData.type != 4){
						manager.pushManager.removePushData(pData.id, false);
					}
				}
			}
		}
	}

	class PackageInstallReceiver extends BroadcastReceiver {
		private UpdateManager manager;

		PackageInstallReceiver() {
			super();
			this.manager = UpdateManager.this;
		}

		public void onReceive(Context context, Intent intent) {
			if (manager.mContext == null || manager.pushManager == null) {
				return;
			}
			final String action = intent.getAction();
			if (action.equals(Intent.ACTION_PACKAGE_ADDED)||action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
				String packageName = intent.getDataString();
				// getDataString gives "package:name", and the part after the last colon is kept,
				// so "package:com.example.app" yields "com.example.app".
				String[] str = packageName.split("\\:");
				if (str.length > 0) {
					packageName = str[str.length - 1];
				}
				// Names shorter than three characters are ignored.
				if (packageName == null || packageName.length() < 3) {
					return;
				}
				if (manager.pushManager != null) {// notify pushManager that a package was added or removed
					manager.pushManager.clearPushDataByPackageName(packageName);
				}
			}
		}
	}

	private PackageInstallReceiver packageReceiver;
}
