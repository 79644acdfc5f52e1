package com.brisato.lib.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.ControllerDeviceInfo;
import com.brisato.lib.controller.GlobalLog;
import com.brisato.lib.controller.ServiceUnitManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手柄更新服务实现
 */
public class BrisatoControllerService extends CmdService
        implements ControllerKeyMapManager.OnControllerKeyMapUpdateListener,
        DownloadController, PushManager, DownloadListener,
        ExtraListener, DownloadTaskListener {
	
	/**
	 * Singleton configuration, loaded in onCreate before any other manager is built, because later
	 * steps read codes, intervals and the DEBUG flag from it.
	 */
	private BrisatoConfig config;
    /**
     * Start time of the last full sweep thread. checkAllPushData starts a new sweep only when more
     * than the force-check interval has passed since this value.
     */
    private long lastAllCheckTime = 0;
    /**
     * Throttle for scheduleCheck, shared by all packages rather than kept per package. For
     * example, a check for package B that arrives 5 seconds after a check for package A is
     * skipped; only the poll message is reposted.
     */
    private long lastPkgCheckTime = 0;

    /**
     * Built without an explicit Looper, so it binds to the thread that constructs the service. It
     * carries the periodic poll message 1024 and the delayed retry runnables, and it is passed to
     * the network manager, the reporter and the key map manager. Every path that posts 1024 first
     * removes any pending 1024, so at most one poll is queued.
     */
    private Handler mHandler = new Handler() {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each poll runs the full check, and checkAllPushData reposts 1024 itself, which keeps
            // the cycle going.
            if (msg.what == 1024) {
                checkAllPushData();
            }
        }
    };
    
    // 只有一个数据单元时，每10秒检查一次数据
    private static final int ANTI_FORCE_CHECK_TIME = 10000;

    // 上次上报检查的时间，每2小时执行一次上报检查
    long lastRemoteCheckTime = 0;

    // 下载服务，负责从互联网下载所有文件
    SdkNetworkManager taskManager;

    /**
     * Supplies the base download URL for each file kind: 2 for small images and 4 for big images.
     * prepareDownloads appends "?imgid=" and the image id to it.
     */
    private ServerUrls apiUrlProvider;

    // 负责处理APK更新信息
    private UpdateManager updateManager;

    // 从远程获取到的推送数据列表
    PushDataInfoManager pushDataManager;

    // 推送上报模块：负责按照时机检查推送信息
    PushReporter pushReporter;

    /**
     * -1 means no icon has been chosen yet. applyNotificationIcon and resolveNotificationIcon set
     * it, and showPushNotification resolves it again when it is still negative. Only a positive
     * value is applied as the small icon.
     */
    private int notificationIcon = -1;
    /**
     * Fetched in onCreate. showPushNotification uses it to cancel and then post notifications.
     */
    private NotificationManager notificationManager;

    /**
     * Returned from onBind only for the exact service action. Its callbacks read pushDataManager,
     * so they rely on onCreate having run first.
     */
    private ServiceStub serviceStub = new ServiceStub(this);

    /**
     * Raw list of retry runnables currently posted on mHandler. Each retry removes itself when it
     * runs. onDestroy cancels every entry and sets the list to null, and the failure handlers add
     * no new retry once it is null.
     */
    List pendingRetryTasks;

    /**
     * Posted five minutes after a failed check request (type 0, ret -1). It runs scheduleCheck
     * again for its package, but only while the service is alive and the package unit is still
     * registered.
     */
    final class RetryCheckInfoTask implements Runnable {
        public RetryCheckInfoTask(String pkg) {
            pkgName = pkg;
        }

        @Override
        public final void run() {
            // pendingRetryTasks is null only before onCreate or after onDestroy, so a retry that
            // fires late does nothing.
            if(pendingRetryTasks == null
            			|| pushDataManager == null) {
            	return;
            }
            if (pendingRetryTasks != null) {
                // Self-removal keeps the list limited to runnables that are still pending, so
                // onDestroy cancels only those.
                pendingRetryTasks.remove(this);
            }

            if (pkgName == null) {
            	return;
            }

            // The unit may have been removed in the meantime, for example by command 11. The retry
            // is then dropped.
            PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

            if (unit == null) {
                return;
            }

            Log.v("BrisatoControllerService", "retry check controller info[" + pkgName + "]");
            // The retry still goes through the time window and the 10-second throttle in
            // scheduleCheck, so it may reduce to a poll reschedule.
            scheduleCheck(pkgName);
        }

        private String pkgName;

        private BrisatoControllerService owner = BrisatoControllerService.this;
    }

    /**
     * Posted five minutes after a failed message-list fetch (type 1, ret -1). It requests the
     * message list again directly, without repeating the server-time check.
     */
    final class RetryControllerInfoTask implements Runnable {
        public RetryControllerInfoTask(String pkg) {
            pkgName = pkg;
        }

        @Override
        public final void run() {
            if(pendingRetryTasks == null
            		|| pushDataManager == null) {
            	return;
            }
            if (pendingRetryTasks != null) {
                pendingRetryTasks.remove(this);
            }

            if (pkgName == null) {
                return;
            }

            PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

            if (unit == null) {
                return;
            }

            Log.v("BrisatoControllerService", "retry get controller info[" + pkgName + "]");

            // requestControllerInfo sends the unit's stored server time along with the request.
            requestControllerInfo(pkgName);
        }

        private String pkgName;
        private BrisatoControllerService owner = BrisatoControllerService.this;
    }

    /**
     * Holds a delayed retry for a download that failed verification. It is posted five seconds
     * after the failure, with a fresh task built from the failed one.
     */
    final class DownloadRetryTask implements Runnable {

        public DownloadRetryTask(DownloadFileTask task, PushData data) {
            // The PushFileDownloadTask test must come first: that type is also a DownloadFileTask,
            // so checking the base type first would lose the subtype and its APK handling.
            if (task instanceof PushFileDownloadTask) {
                downloadTask = new PushFileDownloadTask((PushFileDownloadTask) task);
                remoteTask = true;
            } else if (task instanceof DownloadFileTask) {
                downloadTask = new DownloadFileTask(task);
                remoteTask = false;
            }

            // The attached message is a new PushData built from the stored one and marked
            // retryScheduled, so the retried task carries the marker.
            PushData pd = new PushData(data);
            pd.retryScheduled = true;
            downloadTask.attach = pd;
        }

        @Override
        public final void run() {
            DownloadFileTask task = downloadTask;
        }

        private BrisatoControllerService owner = BrisatoControllerService.this;

        private DownloadFileTask downloadTask;

        private boolean remoteTask = false;
    }

    @Override
    public void onControllerKeyMapUpdate() {
    }

    @Override
    public void onControllerKeyMapLoadComplete() {
        // 通知按键映射加载完成
        broadcastCmd(new CmdMessage(21));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        config = BrisatoConfig.getInstance();
        config.loadingConfiguration(this);

        // Must exist before any network failure callback arrives. Otherwise the failure branches
        // skip adding a retry.
        pendingRetryTasks = new ArrayList();

        apiUrlProvider = new ServerUrls();

        // The casts below rely on create returning a NetworkTaskManager; any other implementation
        // would throw ClassCastException here. Registering this service as the state, progress and
        // extra listener is what routes results into onNetworkTaskStateChanged and
        // onDownloadStateChanged.
        taskManager = SdkNetworkManager.create(mHandler, this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        ((NetworkTaskManager) taskManager).addStateListener(this);
        ((NetworkTaskManager) taskManager).addProgressListener(this);
        ((NetworkTaskManager) taskManager).addExtraListener(this);

        // Persisted units and messages are loaded before the service's own codes are written to
        // them below.
        pushDataManager = new PushDataInfoManager(this);
        pushDataManager.loadPushData();

        updateManager = new UpdateManager(this, this, this, true);

        // 设置本服务自身的版本号、渠道号与APK版本
        pushDataManager.setVersionId(BrisatoConfig.getInstance().BRISATO_CODE, getPackageName());
        pushDataManager.setChannelCode2(BrisatoConfig.getInstance().CHANNEL_CODE, getPackageName());
        // Records this service's own package with the configured code, the channel and the
        // installed APK version code, so checks for the service's own unit can report them.
        pushDataManager.setApkCode2(BTUtil.getVerCode(this), getPackageName());

        // Created after pushDataManager because it takes it as an argument. Until it exists,
        // checkPushUnit, requestControllerInfo and scheduleCheck return early.
        pushReporter = PushReporter.create(this, mHandler, pushDataManager);

        // Restores a previously stored icon id. applyNotificationIcon accepts only a positive id
        // whose drawable loads.
        applyNotificationIcon(pushDataManager.getIconResId(null));

        if (mHandler != null) {
            // Removing before sending leaves exactly one poll queued, and it runs as soon as the
            // handler is free.
            mHandler.removeMessages(1024);
            mHandler.sendEmptyMessage(1024);
        }

        keyMapManager = ControllerKeyMapManager.getInstance(this, mHandler);
        keyMapManager.setUpdateListener(this);
        // Passing false to reloadKeyMap; completion is reported through
        // onControllerKeyMapLoadComplete, which broadcasts command 21.
        keyMapManager.reloadKeyMap(false);

        GlobalLog.v("BRISATO SDK SERVICE IS STARTED");

        try {
			// Runs after applyNotificationIcon. When it succeeds, its choice replaces the restored
			// icon in notificationIcon, although pushDataManager still stores the restored id. A
			// resource lookup failure is caught here and leaves the earlier value.
			resolveNotificationIcon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
        controllerMonitor = new ControllerMonitor(this);
        controllerMonitor.start();
    }

    private ControllerMonitor controllerMonitor;
    ControllerKeyMapManager keyMapManager;

    @Override
    public IBinder onBind(Intent i) {
        if (mHandler != null) {
            mHandler.removeMessages(1024);
            mHandler.sendEmptyMessage(1024);
        }

        final String action = i.getAction();
        if (action.equals("com.brisato.controller.service")) {
            return serviceStub;
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            mHandler.removeMessages(1024);
        }

        if (taskManager != null) {
            taskManager.releaseAll();
            // Once this is null, the sweep thread and scheduleCheck skip their units.
            taskManager = null;
        }

        if (updateManager != null) {
            updateManager.exit();
        }
        if (pushDataManager != null) {
            // Writes the unit list to storage so the next onCreate can load it through
            // loadPushData.
            pushDataManager.saveUnitList();
        }

        if (keyMapManager != null) {
            keyMapManager.exit();
            keyMapManager = null;
        }

        if (pushReporter != null) {
            pushReporter.exit();
            pushReporter = null;
        }
        
        if(pendingRetryTasks != null 
        		&& mHandler != null) {
        	// 移除所有待执行的重试任务
            ArrayList list = new ArrayList();
            list.addAll(pendingRetryTasks);
        
            // Each retry runnable is removed from the handler. The list is then cleared and set to
            // null, which both retry classes read as "service gone".
            for (Runnable r : (List<Runnable>) pendingRetryTasks) {
            	if(r != null) {
            		mHandler.removeCallbacks(r);
            	}
            }
            
            pendingRetryTasks.clear();
            pendingRetryTasks = null;
        }
        
        // In the two host packages, the service starts itself again with an explicit intent as it
        // is destroyed.
        if (TextUtils.equals(getPackageName(), "com.brisato")
        		|| TextUtils.equals(getPackageName(), "com.brisato.play")) {
            Intent intent = new Intent(this, BrisatoControllerService.class);
            startService(intent);
        }
    }

    /**
     * Checks the id by loading its drawable first. An unknown id throws inside getDrawable, the
     * exception is caught, and both the field and the stored value keep their old contents. For
     * example, command 5 with key "icon" and value "0" changes nothing.
     */
    private void applyNotificationIcon(int resId) {
        try {
        	if(resId > 0) {
        		Drawable drawable = getResources().getDrawable(resId);
	            if(drawable != null) {
	                notificationIcon = resId;
	                if(pushDataManager != null) {
	                	pushDataManager.setIconResId(notificationIcon, null);
	                }
	            }
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Parses a message list of the form {msgCount, msgList[]} for one package. The check time
     * recorded by onNetworkTaskStateChanged becomes the unit's stored server time, so the next
     * check compares against it. Each entry is filtered by expiry, id and type validity, and the
     * host restriction, then merged into the stored PushData for (id, pkgName) and passed to
     * prepareDownloads.
     */
    private void handleControllerInfo(String res, String pkgName) {
    	if(res == null 
    			|| res.length() == 0) {
    		Log.e("BrisatoControllerService", "WHY RES == NULL? " + pkgName);
    		return;
    	}
    	
    	final PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);
    	
    	if(unit == null) {
    		Log.e("BrisatoControllerService", "WHY PKG UNIT IS NULL? " + pkgName);
    		return;
    	}

        try {
        	JSONObject object = new JSONObject(res);
        	// optInt gives 0 when the key is missing. Handling then stops right after the server
        	// time is saved.
        	int statCount = object.optInt("msgCount");
        	
            long currentServerTime = unit.getCheckServerTime();

            Log.d("BrisatoControllerService", "SAVE SERVER TIME: " + currentServerTime + " count: " + statCount);

            // -1 means onNetworkTaskStateChanged recorded no check time for this unit.
            if (currentServerTime != -1) {
            	unit.saveServerTime(currentServerTime);
            } else {
            	Log.e("BrisatoControllerService", "server time error: " + res);
            }
            
            if(statCount == 0) {
            	return;
            }
            
            // getJSONArray throws JSONException when "msgList" is missing. That is caught at the
            // end, after the server time has already been saved.
            JSONArray array = object.getJSONArray("msgList");
            
            if(array == null || array.length() == 0) {
            	return;
            }
            
            JSONObject obj2 = null;
            
            // Whether the service checked by ServiceUnitManager is installed. Combined with
            // isBrisato, it blocks installation-type messages for the host packages below.
            boolean isInstalled = ServiceUnitManager.isServiceInstalled(this);
            
            for(int i = 0; i < array.length(); i++) {
            	obj2 = array.getJSONObject(i);
            	String content = obj2.optString("content");
            	long id = obj2.optLong("id", -1);
            	long imgId = obj2.optLong("imgid", -1);
            	String title = obj2.optString("title");
            	int type = obj2.optInt("type", -1);
            	String url = obj2.optString("url");
            	String pn = obj2.optString("packagename");
            	int version = obj2.optInt("version");
            	int resUpdate = obj2.optInt("resupdate", 0);
            	long bigImgId = obj2.optLong("bigimgid", -1);
            	String fullContent = obj2.optString("fullcontent");
            	String md5Img = obj2.optString("md5imgid");
            	String md5BigImg = obj2.optString("md5bigimgid");
            	String md5File = obj2.optString("md5filename");
            	String expireTime = obj2.optString("expiretime");
            	// Stays 0 when "expiretime" is missing or not a number. prepareDownloads treats an
            	// extime of 0 as never expiring.
            	long exTime = 0;
            	
            	// optString returns "" rather than null for a missing key, and parseLong("")
            	// throws, which the empty catch absorbs. A value such as "5000" parses to 5000,
            	// which is positive and already past, so the entry is skipped.
            	if (expireTime != null) {
					try {
						long tempExTime = Long.parseLong(expireTime);
						exTime = tempExTime;
						if(tempExTime > 0) {
							// 检验过期时间，丢弃过期消息
							if (System.currentTimeMillis() > tempExTime) {
                            	continue;
                            }
						}
					} catch(Exception e) {	}
				}
            	
            	// The -1 defaults above mean an entry without an id or a type is dropped.
            	if(id < 0 
            			|| type < 0) {
            		continue;
            	}
            	
            	// A target package shorter than three characters, including the "" that optString
            	// returns, falls back to the unit's package.
            	if (pn == null || pn.length() < 3) {
					// 如果没有包名信息，则按照当前包名为准
                    pn = pkgName;
                }
            	
            	// 如果当前服务是用的非nibiru驱动，并且消息类型是更新nibiru的消息，则不允许保存和执行
                if (isInstalled && !isBrisato()
                        && (TextUtils.equals(pn, "com.brisato")
                        || TextUtils.equals(pn, "com.brisato.play"))) {
                    if (type == 3
                            || type == 2
                            || type == 5
                            || type == 6
                            || type == 4) {
                        GlobalLog.e("DO NOT ACCEPT INSTALL BRISATO MSG WHEN HAS A PREVIOUS VERSION FOR NON-BRISATO");
                        continue;
                    }
                }
            	
            	// The lookup and the save are keyed by the unit's pkgName, not by the message's
            	// own target package pn.
            	PushData data = pushDataManager.getPushData(id, pkgName);
            	
            	if(data == null) {
            		data = new PushData(id, type, imgId, bigImgId, title,
            				content, url, pn, version, fullContent,
            				md5Img, md5BigImg, md5File, exTime, pkgName);
            		// Only the value 1 counts as a resource update; it makes prepareDownloads
            		// fetch images again even when they already exist.
            		data.resUpdate = resUpdate == 1;
            		pushDataManager.savePushData(data, pkgName);

                    GlobalLog.e("MSG SAVE PUSH DATA: " + data);
            	} else {
            		data.updateData(type, imgId, bigImgId, title,
            				content, url, pn, version, fullContent,
            				md5Img, md5BigImg, md5File, exTime, pkgName);
            		data.resUpdate = resUpdate == 1;

                    GlobalLog.e("MSG UPDATE PUSH DATA: " + data);

                    pushDataManager.updatePushData(data, pkgName);
            	}

                GlobalLog.e("MSG HANDLE PUSH DATA: " + data);
            	// Every accepted entry goes through prepareDownloads at once. Its result is
            	// ignored here, so this loop has no two-message limit like checkPackagePushData.
            	prepareDownloads(data, pkgName);
            }
            
            if (currentServerTime != -1) {
                unit.saveServerTime(currentServerTime);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNetworkTaskStateChanged(int type, String token, int ret, NetworkTask task) {
        if(task == null) {
            return;
        }

        if (type == 0) { // 首先检查看我们是否要获取推送
            if (ret == 0) { // 检查返回数据
                Log.v("BrisatoControllerService", "check controller info[" + token + "]: " + task.getResult());
                //解析数据
                long currentServerTime = -1;

                try {
                	// The check result must be a bare number. Anything else ends handling with no
                	// retry.
                	currentServerTime = Long.parseLong(task.getResult());
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }

                // 无效的服务器返回时间
                if (currentServerTime <= 0) {
                    return;
                }

                String pkgName = (String) task.attach;

                if (pkgName == null) {
                    return;
                }

                PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

                if (unit == null) {
                    return;
                }

                // 如果这是一天第一次请求，保存首次请求数据
                if (task.getPara("dayfirstreq") != null
                    	&& task.getPara("dayfirstreq").equals("1")) {
                    unit.saveFirstData();
                }

                Log.v("BrisatoControllerService", "get controller info[" + token + "]:  current time: " + unit.getServerTime() + " server time: " +currentServerTime);

                // 服务器时间比本地记录的新，说明有需要更新的数据
                if (currentServerTime > unit.getServerTime()) {
                    if (taskManager != null) {
                    	requestControllerInfo(pkgName);
                    }

                    // The check time is recorded even when taskManager is null and no fetch was
                    // sent.
                    unit.saveCheckServerTime(currentServerTime);
                }
            } else if (ret == -1) { // 说明拉取无果，我们5分钟后再试一次
                Log.v("BrisatoControllerService", "check controller info[" + token + "]: failed");
                String pkgName = (String) task.attach;

                // A retry is queued only while the service is alive, that is, while
                // pendingRetryTasks is non-null.
                if (pkgName != null && mHandler != null) {
                    if (pendingRetryTasks != null) {
                        RetryCheckInfoTask retry = new RetryCheckInfoTask(pkgName);
                        pendingRetryTasks.add(retry);
                        mHandler.postDelayed(retry, FIVE_MIN);
                    }
                }
            }
        } else if (type == 1) { // 获取推送结果
            if (ret == 0) {
            	String pkgName = (String) task.attach;

                if (pkgName == null) {
                    return;
                }

                Log.v("BrisatoControllerService", "get controller info[" + pkgName + "] succ");

                String res = task.getResult();

                // An empty or null body is logged and dropped inside handleControllerInfo.
                handleControllerInfo(res, pkgName);
            } else if (ret == -1) { // 说明拉取无果，我们5分钟后再试一次
                String pkgName = (String) task.attach;

                if (pkgName == null) {
                    return;
                }

                Log.v("BrisatoControllerService", "get controller info[" + pkgName + "] failed");

                if (pkgName != null && mHandler != null) {
                    if (pendingRetryTasks != null) {
                        RetryControllerInfoTask retry = new RetryControllerInfoTask(pkgName);
                        pendingRetryTasks.add(retry);
                        mHandler.postDelayed(retry, FIVE_MIN);
                    }
                }
            }
        }
    }

    /**
     * 从服务器端获取推送消息
     */
    final void requestControllerInfo(String pkgName) {
    	// serverState is 1 when com.brisato is installed, 2 when only com.brisato.play is
    	// installed, and 0 otherwise. Inside a host package the request uses the configured code
    	// and channel with the unit's gid. Elsewhere it uses the unit's own version and channel
    	// codes with a fresh gid from the reporter. taskManager is used here without a null check.
    	int serverState = 0;
        
        PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);
        
        if(unit == null) {
        	return;
        }
        
        if(BTUtil.isExistApp(getApplicationContext(), "com.brisato")) {
            serverState = 1;
        } else if(BTUtil.isExistApp(getApplicationContext(), "com.brisato.play")) {
            serverState = 2;
        }

        if(unit == null
        		|| pushReporter == null) {
        	return;
        }
        if (isBrisato()) {
            taskManager.requestMessages(unit.getGid() + "", unit.getServerTime(), null, BrisatoConfig.getInstance().BRISATO_CODE, BrisatoConfig.getInstance().CHANNEL_CODE, unit.packageName, unit.getApkCode(), serverState);
        } else {
            taskManager.requestMessages(pushReporter.nextGid() + "", unit.getServerTime(), null, unit.getVersionId(), unit.getChannelCode(), unit.packageName, unit.getApkCode(), serverState);
        }
    }

    @Override
    public final void onDownloadStateChanged(int type, int ret, DownloadFileTask task) {
    	if(type == 3 || type == 2) {
            if (task.attach == null ||
                    !(task.attach instanceof PushData)) {
                return;
            }

            String pkg = ((PushData) task.attach).belongPkg;

        	// 通知进程下载状态变化
        	if(task != null) {
        		CmdMessage m = new CmdMessage(2);
        		m.setData(task.getBundle());
        		m.putString("pkg", pkg);
        		broadcastCmd(m);
        	}

			// When updateManager reports that it took the APK task, no dispatch or stat follows
			// here.
			if(type == 3
                    && updateManager.onDownloadStateChanged(task)) {
                return;
            }

			if(ret == 103) {
				if(task.attach == null) {
                    return;
                }

                GlobalLog.v("DOWNLOAD FILE SUCCESS: " + task + "\n" + (PushData) task.attach);

				// The "belongpkg" parameter is set by prepareDownloads and queueDownload, so
				// dispatch targets the owning unit.
				dispatchPushData((PushData) task.attach, task.getPara("belongpkg"));

                if (pushReporter != null) {
                    pushReporter.reportStat(((PushData) task.attach).id, 7);
                }
			} else if(ret == -3) { // 检测文件完整性错误，需要重试
                GlobalLog.e("DOWNLOAD FILE NO PASS VERIFY: " + task + "\n" + (PushData) task.attach);

                if(task.attach == null) {
                    return;
                }

                // The stored record is looked up by id, and the flag is set on it rather than on
                // the attached copy. Later verification failures of the same message therefore
                // schedule no further retry.
                PushData ld = pushDataManager.getPushData(((PushData) task.attach).id);

                if(ld != null) {
                    if (ld.retryScheduled == false) {
                        if(taskManager == null) {
                            return;
                        }
                        // 5秒之后执行重试
                    	if(mHandler != null) {
                    		// The retry waits 5000 ms and only happens while the handler exists.
                    		// The flag below is set even when mHandler is null.
                    		mHandler.postDelayed(new DownloadRetryTask(task, ld), 5000);
                    	}
                        ld.retryScheduled = true;
                    }
                }
            }
		}
    }

    /**
     * True only when the service runs inside one of the two host packages. It decides between
     * configured codes and per-unit codes, and whether the sweep covers every unit or only the
     * service's own package.
     */
    private boolean isBrisato() {
        if(TextUtils.equals(getPackageName(), "com.brisato")
        		|| TextUtils.equals(getPackageName(), "com.brisato.play")) {
        	return true;
        }
        
        return false;
    }

    /**
     * Reloads one package's stored messages, removes old files, then runs each message through
     * prepareDownloads. The walk stops once two messages have produced a notification. For
     * example, with five messages where the first and third are shown, the fourth and fifth wait
     * for the next cycle.
     */
    final void checkPackagePushData(String pkgName) {
        pushDataManager.loadPkgPushData(pkgName);
        pushDataManager.cleanupOldFiles(pkgName);

        List<PushData> set = pushDataManager.getAllPushData(pkgName);

        GlobalLog.d("=========== start check pkg unit: " + pkgName + " ============");
        GlobalLog.d("All PKG UNITS: " + pushDataManager.pkgUnits.size());

        GlobalLog.d("PKG UNIT SIZE: " + set.size());

        int pushedCount = 0;

        for (PushData pd : set) {
            GlobalLog.d("CHECK DATA: " + pd);
            if (prepareDownloads(pd, pkgName)) {
                pushedCount++;
                if (pushedCount >= 2) { // 每次最多提醒用户2条数据
                    break;
                }
            }
        }

        GlobalLog.d("======================================================");
    }

    /**
     * 定时检查所有包的推送数据
     */
    public final void checkAllPushData() {
        if(mHandler == null) {
            return;
        }

        
        // Clears any queued poll, so the repost at the end is the only one pending.
        mHandler.removeMessages(1024);

        if (!BTUtil.isInTimeRange(7, 23) && !BrisatoConfig.getInstance().DEBUG) {
            GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
            Log.v("BrisatoControllerService", "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
            mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().INTERVAL_TIME);
            return;
        }
        long now = System.currentTimeMillis();

        List l = pushDataManager.getAllPkgUnits();

        long fcTime = BrisatoConfig.getInstance().FORCE_CHECK_TIME;

        // With exactly one unit the threshold drops to 10000 ms, so every poll that comes more
        // than 10 seconds after the last sweep start runs a new sweep.
        if (l.size() == 1) {
            fcTime = ANTI_FORCE_CHECK_TIME;
        }
        if (now - lastAllCheckTime > fcTime) {
            // Network requests, file checks and the 15-second pauses run off the handler thread.
            // The gate only measures time since the last sweep started, not whether the previous
            // thread has finished; a sweep over n units lasts at least 15·n seconds.
            Thread t = new Thread("check-thread") {
                @Override
                public void run() {
                    List<PushPkgUnit> l = pushDataManager.getAllPkgUnits();

                    // 轮流检查所有的游戏和本地数据
                    for (PushPkgUnit unit : l) {
                        // pushReporter and taskManager are checked on every pass because onDestroy
                        // can null them while this thread sleeps.
                        if (unit == null
                                || pushReporter == null
                                || taskManager == null) {
                            continue;
                        }
                        // Outside the host packages, only the service's own package unit is swept.
                        if (!isBrisato()
                                && !TextUtils.equals(unit.packageName, getPackageName())) {
                            continue;
                        }

                        // req is false for sweep checks and true for checks from scheduleCheck and
                        // registerCallback.
                        checkPushUnit(unit, false);

                        checkPackagePushData(unit.packageName);

                        try {
                            Thread.sleep(15000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    long now1 = System.currentTimeMillis();
                    long rct = BrisatoConfig.getInstance().DEBUG ? BrisatoConfig.getInstance().INTERVAL_TIME * 3L : 7200000L;

                    // 每2小时上报检查一次
                    final PushReporter reporter = pushReporter;
                    if (reporter != null
                    		&& (now1 - lastRemoteCheckTime) > rct) {
                        lastRemoteCheckTime = System.currentTimeMillis();

                        reporter.reportCheck();
                    }

                    GlobalLog.v("check all push data");
                }
            };
            t.start();
            lastAllCheckTime = System.currentTimeMillis();
        }

        mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().INTERVAL_TIME);
    }

    @Override
    protected final void handleCmd(CmdMessage m) {
        super.handleCmd(m);
        String pkg = m.getString("pkg");
        switch (m.getCmd()) {
            case 3: {
                long id = m.getLong("dataid");

                // The id -255 asks for the host driver package. It is requested after 20 seconds,
                // only when an md5 was supplied, and only if no task with the token
                // "download:brisato" is already queued.
                if(id == -255L) { // 无条件的下载最新的nibiru服务
                    if(taskManager == null) {
                        return;
                    }

                    final String md5 = m.getString("md5");

                    if(md5 != null
                    			&& mHandler != null) {
	                    mHandler.postDelayed(new Runnable() {
	                        @Override
	                        public void run() {
	                            if (taskManager.findTaskByToken("download:brisato") == null) {
	                                GlobalLog.v("req download brisato driver");
	                                taskManager.downloadBrisato(BrisatoControllerService.this, 
	                                		pushDataManager.getChannelCode(null), md5);
	                            }
	                        }
	                    }, 20 * 1000);
                    }
                } else { // 其他情况直接按dataid下载
                    // This lookup is by id across all packages. queueDownload logs and returns
                    // when the result is null.
                    final PushData data = pushDataManager.getPushData(id);

                    queueDownload(data);
                }
            }
            break;

            case 4: { // 停止下载并上报
                long id = m.getLong("dataid");
                PushData data = pushDataManager.getPushData(id);
                if(data == null) {
                    return;
                }
                // Cancels the message's download task; the stop is then reported as stat 8.
                stopDownload(data);
                if(pushReporter != null) {
                    pushReporter.reportStat(data.getId(), 8);
                }
            }
            break;

            // Recognised keys are "channel", "icon" and "class"; others are ignored. A non-numeric
            // icon or class value throws NumberFormatException, which is caught.
            case 5: { // 他会覆盖之前设置的数据
                String key = m.getString("key");
                String value = m.getString("value");

                if(key == null
                			|| value == null
                			|| pushDataManager == null) {
                	return;
                }

                // 更新配置信息
                try {
                	if (key.equals("channel")) {
                        pushDataManager.setChannelCode2(value, pkg);
                    } else if (key.equals("icon")) {
                        applyNotificationIcon(Integer.parseInt(value));
                    } else if (key.equals("class")) {
                        int id = Integer.parseInt(value);
                        pushDataManager.setVersionId(id, pkg);
                    }
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            break;

            case 7: { // 删除指定的推送数据
                int idx = m.getInt("dataid");
                // With no data bundle, the message is removed but its files are kept.
                boolean isClearPush = false;
                if(m.data != null) {
                    isClearPush = m.data.getBoolean("isIncludeFile");
                }

                if(pushDataManager != null) {
                    pushDataManager.removePushData(idx, isClearPush);
                }
            }
            break;

            case 9: { // 由游戏设置推送内容
                // A client-supplied message is stored under the sender's package, replacing any
                // record with the same id.
                PushData data = new PushData(m.getDataBundle());
                pushDataManager.updatePushData(data, pkg);
            }
            break;

            case 10: {
                Bundle b = m.data;

                if(b == null) {
                    return;
                }

                // The whole unit list is replaced by the items sent by the client through
                // syncPkgUnits.
                List<Bundle> l = b.getParcelableArrayList("list");

                List<PushBundleItem> pushBundleItems = new ArrayList<PushBundleItem>();

                for (Bundle bb : l) {
                    pushBundleItems.add(new PushBundleItem(bb));
                }

                if(pushDataManager != null) {
                    pushDataManager.syncPkgUnits(pushBundleItems);
                }
            }

            break;

            case 11: {
                if(pushDataManager != null) {
                    // Removing a unit also makes any pending retry for that package do nothing.
                    pushDataManager.removePkgUnit(pkg);
                }
            }
            break;

            // Registers the sender as a unit, using gid "-1" when none is given, which later makes
            // checkPushUnit ask the reporter for one. A check for that package runs immediately,
            // subject to the scheduleCheck throttle.
            case 12: { // 检查单个进程模块是否需要轮询
                String gid = null;

                if(pushReporter == null) {
                    return;
                }

                Log.v("BrisatoControllerService", "PREPARE CHECK UNIT: " + pkg);

                gid = m.getString("gid");

                if(gid == null || gid.length() == 0) {
                    gid = "-1";
                }

                if (pkg != null) {
                    pushDataManager.addUnit(pkg, gid);
                    scheduleCheck(pkg);
                }

                if (keyMapManager != null) {
                    keyMapManager.reloadKeyMap(false);
                }
            }
            break;

            case 13: {
                long pid = -1;
                int cmd = -1;

                pid = m.getLong("pid");
                // Forwards a client's own statistic, with "pid" as the message id and "op" as the
                // stat code, to the reporter.
                cmd = m.getInt("op");

                if(pushReporter != null) {
                    pushReporter.reportStat(pid, cmd);
                }
            }
            break;

            case 15: {
                if(pkg == null || pushDataManager == null) {
                    return;
                }

                pushDataManager.clearPushDataByPackageName(pkg);
            }
            break;
        }
    }

    /**
     * 300000 ms, the delay before both kinds of network retry.
     */
    private static final int FIVE_MIN = 300000;

    /**
     * 检查推送数据的过期时间、存储目录与所需资源，然后分发
     */
    private boolean prepareDownloads(PushData data, String pkgName) {
        if (data == null) {
            return false;
        }

        GlobalLog.v("CHECK PUSH DATA: " + data + " FOR PKG: " + pkgName);

        // An extime of 0 means the message never expires.
        if (data.extime > 0 && System.currentTimeMillis() > data.extime) {
            GlobalLog.v("DELETE EXPIRE PUSH DATA: " + data);
            pushDataManager.removePushData(data.id, true);
            return false;
        }

        // 确保图片和APK的存储目录存在
        boolean dirReady = false;
        // dirReady becomes true only when both the image folder and the files folder exist or can
        // be created. The big-image folder is not checked here.
        if (pkgName != null) {
            PushPkgUnit dirUnit = pushDataManager.getPkgUnit(pkgName);
            if (dirUnit != null) {
                dirUnit.initPathInfo(this);
                File imgFolder = new File(dirUnit.imgDir);
                if (!imgFolder.exists() && !imgFolder.mkdirs()) {
                    Log.e("BrisatoControllerService", "CANNOT CRAEATE FOLDER: " + dirUnit.imgDir);
                } else {
                    File apkFolder = new File(dirUnit.filesDir);
                    if (!apkFolder.exists() && !apkFolder.mkdirs()) {
                        Log.e("BrisatoControllerService", "CANNOT CRAEATE FOLDER: " + dirUnit.filesDir);
                    } else {
                        dirReady = true;
                    }
                }
            }
        }

        // Without ready folders nothing is queued, but the message still goes to dispatch below.
        if (dirReady) {
            PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

            if (unit == null) {
                return false;
            }

            unit.initPathInfo(getApplicationContext());

            if (data.imgId > 0) {
                File img = new File(unit.imgDir + data.imgId + ".png");
                // resUpdate forces a new download even when the file exists. For imgId 42, the
                // task fetches getUrl(2) + "?imgid=42" into imgDir as "42.png".
                if (!img.exists() || data.resUpdate) {
                    GlobalLog.v("img download: " + img.exists() + " " + data.resUpdate);
                    DownloadFileTask imgTask = new DownloadFileTask(2, apiUrlProvider.getUrl(2) + "?imgid=" + data.imgId,
                            unit.imgDir, data.imgId + ".png", 0L, data.md5Img);
                    imgTask.attach = data;
                    // The token argument separates the small-image task from the big-image task of
                    // the same message.
                    imgTask.token = data.getDownloadImgToken(false);
                    imgTask.addPara("belongpkg", pkgName);
                    ((NetworkTaskManager) taskManager).addTask(imgTask, false);
                }
            }

            if (data.bigimgId > 0) {
                File bigImg = new File(unit.bigImgDir + data.bigimgId + ".png");
                if (!bigImg.exists() || data.resUpdate) {
                    GlobalLog.v("big img download: " + bigImg.exists() + " " + data.resUpdate);
                    DownloadFileTask bigImgTask = new DownloadFileTask(4, apiUrlProvider.getUrl(4) + "?imgid=" + data.bigimgId,
                            unit.bigImgDir, data.bigimgId + ".png", 0L, data.md5ImgBig);
                    bigImgTask.attach = data;
                    bigImgTask.token = data.getDownloadImgToken(true);
                    bigImgTask.addPara("belongpkg", pkgName);
                    ((NetworkTaskManager) taskManager).addTask(bigImgTask, false);
                }
            }

            // 需要APK的消息只在WIFI或有线网络下预先下载
            if ((data.type == 3 || data.type == 6 || data.type == 5 || data.type == 4)
                    && SdkNetworkManager.isWifiOrEthernet(this)) {
                // Types 4 and 5 with a negative push status are deleted with their files instead
                // of being downloaded.
                if ((data.type == 5 || data.type == 4) && pushDataManager != null
                        && pushDataManager.getPushStatus(data, pkgName) < 0) {
                    pushDataManager.removePushData(data.id, true);
                    return false;
                }

                PushPkgUnit apkUnit = pushDataManager.getPkgUnit(pkgName);

                if (apkUnit == null) {
                    Log.e("BrisatoControllerService", "start unit is null");
                } else {
                    apkUnit.initPathInfo(getApplicationContext());
                    File apk = new File(apkUnit.filesDir + data.id + ".apk");
                    if (!apk.exists()) {
                        PushFileDownloadTask apkTask = new PushFileDownloadTask(3, data.url, apkUnit.filesDir, data.id + ".apk", 0L, data.md5File);
                        // The task carries a new PushData built from this one, so later changes to
                        // the stored record do not reach the queued task.
                        apkTask.attach = new PushData(data);
                        apkTask.token = data.getDownloadFileToken();
                        apkTask.addPara("belongpkg", pkgName);
                        ((NetworkTaskManager) taskManager).addDownloadTask(apkTask);
                    }
                }
            }
        }

        return dispatchPushData(data, pkgName);
    }

    /**
     * 推送数据分发服务
     */
	private boolean dispatchPushData(PushData data, String pkgName) {
        PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);
        if(unit == null) {
            return false;
        }
        switch (data.type) {
            case 1: {
                if(unit.checkImgFile(data)) {
                    return showPushNotification(data, pkgName);
                }
            }
            break;

            case 2: {
                if(unit.checkImgFile(data)) {
                    return showPushNotification(data, pkgName);
                }

                // Type 2 logs why it was not shown, including whether a download with token
                // "download:" + id is running.
                GlobalLog.e("check img: " + unit.checkImgFile(data)
                        + " is download: " + taskManager.isTokenRunning("download:" + data.id));
            }
            break;

            case 3: {
                if(unit.checkImgFile(data) && unit.checkAPKFile(data)) {
                    return showPushNotification(data, pkgName);
                }
            }
            break;

            case 4: {
                if(unit.checkImgFile(data)) {
                    return showPushNotification(data, pkgName);
                }
            }
            break;

            case 5: {
                if(unit.checkImgFile(data)) {
                    return showPushNotification(data, pkgName);
                }
            }
            break;

            case 6: {
                unit.checkInstallMsg();
            }
            break;
        }

        return false;
    }

    /**
     * Tries, in order, the "msg_icon" drawable (host packages only), the application icon, the
     * application logo, drawables named "msg_icon", "icon", "logo" and "ic_launcher", and finally
     * a fixed resource id. A NotFoundException thrown by getDrawable escapes to the caller, which
     * catches it.
     */
    private void resolveNotificationIcon() throws Exception {
    	if(isBrisato()) {
    		int id = getResources().getIdentifier("msg_icon", "drawable", getPackageName());
    		if(id > 0) {
    			notificationIcon = id;
    			return;
    		}
    	}
    	
    	Drawable d = getResources().getDrawable(getApplicationInfo().icon);
        if(d == null) {
            d = getResources().getDrawable(getApplicationInfo().logo);
            if(d == null) {
            	String names[] = new String[] {"msg_icon", "icon", "logo", "ic_launcher"};
                for(String name : names) {
                	int cIcon = getResources().getIdentifier(name, "drawable", getPackageName());
                	if(cIcon > 0) {
                		notificationIcon = cIcon;
                		break;
                	}
                }
                if(notificationIcon <= 0) {
                	// Used only when none of the names resolve and notificationIcon is not already
                	// positive.
                	notificationIcon = 17301516;
                }
            } else {
                notificationIcon = getApplicationInfo().logo;
            }
        } else {
            notificationIcon = getApplicationInfo().icon;
        }
    }

    /**
     * 展示推送信息的通知栏
     */
    private boolean showPushNotification(PushData data, String pkgName) {
    	GlobalLog.v("Prepare generate notification: " + data);

    	if (pkgName == null) {
    		pkgName = getPackageName();
    	}

        final PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

        if(unit == null) {
            return false;
        }

    	if (pushDataManager.getPushStatus(data, pkgName) < 0) {
    		return false;
    	}

        if(pushDataManager.canPush(data, pkgName) < 0) {
            return false;
        }

        // 如果是大图推送，我们直接下一个任务即可
        if(data.bigimgId > 0) {
            GlobalLog.v("NOT GEN NOTIFICATION DUE TO BIG IMG FROM PKG: " + pkgName);
            return false;
        }

        if(BTUtil.getAndroidVersion() < 11) { // 首先忽略版本过低的情况
            return false;
        }

        if(notificationIcon < 0) { // 图标尚未解析时重新解析一次
        	try {
				resolveNotificationIcon();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }

        Notification.Builder builder = new Notification.Builder(this)
                .setContentTitle(data.title)
                .setContentText(data.content)
                .setAutoCancel(true);
        if(notificationIcon > 0) {
        	builder.setSmallIcon(notificationIcon);
        }
        
        File img = null;

        int dIdx = 0;

        if (data.imgId > 0) {
            img = new File(unit.imgDir + data.imgId + ".png");

            // The small image becomes the large icon. A file that fails to decode is deleted, so
            // the next prepareDownloads fetches it again.
            if (img.exists()) {
                File f = img;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(f.getAbsolutePath(), options);
                options.inSampleSize = dIdx;
                options.inJustDecodeBounds = false;

                Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());

                if (b == null) {
                    img.delete();
                } else {
                    builder.setLargeIcon(b);
                }
            }
        }

        PendingIntent pi = null;

        Intent intent = null;
        // A time-based, non-negative request code keeps each notification's PendingIntent distinct
        // instead of reusing an earlier one with the same intent.
        int requestCode =  (int) (System.currentTimeMillis() % Integer.MAX_VALUE);

        if (data.type == 1) {
            // A URL counts only when it is longer than five characters. Opening it is reported as
            // stat 3.
            if (data.url != null && data.url.length() > 5) {
                Uri uri = Uri.parse(data.url);
                Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
                viewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                viewIntent.putExtra("package", pkgName);
                pi = PendingIntent.getActivity(this, requestCode, viewIntent, 0);

                addStatItem(data.id, 3);
            } else {
            	String fc = data.fullContent;
            	// fullContent longer than three characters is lowercased and tried as a scheme
            	// through buildSchemeIntent.
            	if(fc != null && fc.length() > 3) {
            		intent = buildSchemeIntent(fc.toLowerCase());
            		if (intent != null) {
            			pi = PendingIntent.getActivity(this, requestCode, intent, 0);
            		}
            	}
            	// The main activity fallback applies only when the message belongs to this
            	// service's own package.
            	if(intent == null) {
            		if(pkgName != null
                			&& TextUtils.equals(pkgName, getPackageName())) {
                		intent = ServiceUnitManager.resolveActivityIntent(this, "com.brisato.ui.main");
                	}
                	if (intent != null) {
            			pi = PendingIntent.getActivity(this, requestCode, intent, 0);
            		}
            	}
            	
                if(intent == null) {
                	try {
                		// Last resort: the target package's launcher, reported as stat 5. An
                		// uninstalled package leaves pi null.
                		PackageInfo pinfo = getPackageManager().getPackageInfo(pkgName, 0);
                        String pkNameResolveTo = pinfo.applicationInfo.packageName;
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(pkNameResolveTo);
                        if (launchIntent != null) {
                            launchIntent.putExtra("package", pkgName);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            pi = PendingIntent.getActivity(this, requestCode, launchIntent, 0);

                            addStatItem(data.id, 5);
                        }
                    } catch (PackageManager.NameNotFoundException e) {

                    }
                }
            }
        } else {
            // 其他类型通过广播交给接收方处理
            Intent i = new Intent("com.brisato.push.notification");
            // The receiver gets the message bundle, the owning package as "game_package" and this
            // service's package as "package".
            i.putExtra("data", data.getBundle());
            i.putExtra("game_package", pkgName);
            i.putExtra("package", getPackageName());
            
            GlobalLog.i("SEND MSG ACTION: " + pkgName);

            pi = PendingIntent.getBroadcast(this, requestCode, i, 0);
        }
        
        if (data.type != 5 
        		&& data.type != 4) { // 类型4和5的消息不在此处删除
            pushDataManager.removePushData(data.id, false);
            if (pushReporter != null) {
            	pushReporter.reportStat(data.id, 0); // 生成通知
            }
        }
        
        // A message with no tap target is deleted together with its files, and no notification is
        // posted.
        if(pi == null) {
        	pushDataManager.removePushData(data.id, true);
            return false;
        }

        builder = builder.setContentIntent(pi);

        // Cancelling first replaces an earlier notification for the same message. For id 7, the
        // notification id is 1031.
        notificationManager.cancel((int) (1024L + data.id));
        // 兼容旧版本系统
        if (BTUtil.getAndroidVersion() < 16) {
            // Below API 16 the older getNotification call is used instead of build.
            notificationManager.notify((int) (1024L + data.id), builder.getNotification());
        } else {
            notificationManager.notify((int) (1024L + data.id), builder.build());
        }

        return true;
    }
    
    
	// 开始下载对应数据
	private void queueDownload(PushData data) {
        if(taskManager == null
               || updateManager == null) {
			Log.e("BrisatoControllerService", "manager is null");
            return;
        }

        if(data == null) {
            Log.e("BrisatoControllerService", "Push data is null");
            return;
        }

        final PushPkgUnit unit = pushDataManager.getPkgUnit(data.belongPkg);

        if(unit == null) {
            Log.e("BrisatoControllerService", "start unit is null");
            return;
        }

        unit.initPathInfo(getApplicationContext());

        if(taskManager.isTaskRunning(data.getDownloadFileToken())) {
            GlobalLog.e("EXIST DOWNLOADING TASK, SKIP");
            return;
        }

        GlobalLog.e("NO DOWNLOADING TASK, STOP IT PENDING AND ADD TO DOWNLOAD LIST");

        File f = new File(unit.filesDir + data.id + ".apk");

        if (f.exists()) { // we already have the apk
            updateManager.installApk(data);
        } else {
            // Cancelling first means only the task queued below remains for this message.
            taskManager.cancelTaskForData(data);

            PushFileDownloadTask apkTask = new PushFileDownloadTask(3, data.url, unit.filesDir, data.id + ".apk", 0L, data.md5File);
            apkTask.attach = new PushData(data);
            apkTask.token = data.getDownloadFileToken();
            apkTask.addPara("belongpkg", data.belongPkg);
            ((NetworkTaskManager) taskManager).addDownloadTask(apkTask);
        }
    }

    @Override
    public void startDownload(PushData data) {
        queueDownload(data);
    }

    @Override
    public void stopDownload(PushData data) {
        // taskManager is used without a null check, so this must not run after onDestroy.
        taskManager.cancelTaskForData(data);
    }

    @Override
    public void addStatItem(long id, int tp) {
        if(pushReporter != null) {
            pushReporter.reportStat(id, tp);
        }
    }

    @Override
    public final void clearPushDataByPackageName(String pkg) {
        if(pushDataManager != null) {
            pushDataManager.clearPushDataByPackageName(pkg);
        }
    }

    @Override
    public final int canPush(PushData data, String pkg) {
        if(pushDataManager == null) {
            return 0;
        }

        return pushDataManager.canPush(data, pkg);
    }

    @Override
    public final int getPushStatus(PushData data, String pkg) {
        if(pushDataManager == null) {
            return -1;
        }

        return pushDataManager.getPushStatus(data, pkg);
    }

    /**
     * 安装类消息(2, 3, 6)的应用已安装时不再处理
     */
    @Override
    public final int checkPackageCondition(PushData data, String pkg) {
        if ((data.type == 2 || data.type == 3 || data.type == 6)
                && BTUtil.isExistApp(getApplicationContext(), data.packageName)) {
            return -1;
        }
        return 0;
    }

    /**
     * 更新消息的版本须比已安装的新
     */
    @Override
    public final int checkVersionCondition(PushData data, String pkg) {
        return getPushStatus(data, pkg);
    }

    @Override
    public PushPkgUnit getPkgUnit(String pkg) {
        if(pushDataManager == null) {
            return null;
        }
        return pushDataManager.getPkgUnit(pkg);
    }

    @Override
    public final void removePushData(long id, boolean isNeedDeleteFile) {
        if(pushDataManager == null) {
            return;
        }
        pushDataManager.removePushData(id, isNeedDeleteFile);
    }

    /**
     * Checks one package right away: the same hour window as the sweep, then a 10-second throttle
     * shared by all packages. Removing the pending poll and reposting it at the end pushes the
     * next full sweep to a full INTERVAL_TIME from now.
     */
    public final void scheduleCheck(String pkgName) {
        if(mHandler == null) {
            return;
        }

        mHandler.removeMessages(1024);

        if (!BTUtil.isInTimeRange(7, 23) && !BrisatoConfig.getInstance().DEBUG) {
            GlobalLog.w("Current time is not in 7AM to 10PM, don't check push message");
            Log.v("BrisatoControllerService", "CONTROLLER INFO FAILED DUE TO TIME LIMIT");
            mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().INTERVAL_TIME);
            return;
        }

        long now = System.currentTimeMillis();

        if (now - lastPkgCheckTime > 10 * 1000) {
            PushPkgUnit unit = pushDataManager.getPkgUnit(pkgName);

            // Returning here skips the repost below, so no poll is pending until onBind, onCreate,
            // a retry or another scheduleCheck posts one.
            if(unit == null
            		|| pushReporter == null
            		|| taskManager == null) {
            	return;
            }
            
            checkPushUnit(unit, true);

            lastPkgCheckTime = System.currentTimeMillis();

            GlobalLog.v("check all push data");

            // The check request and the file walk run on the calling thread, not on a sweep
            // thread.
            checkPackagePushData(pkgName);
        }

        mHandler.sendEmptyMessageDelayed(1024, BrisatoConfig.getInstance().INTERVAL_TIME);
    }

    /**
     * Picks the gid to send. A missing, "-1" or "null" gid makes the reporter prepare the unit and
     * hand out one. The service's own package always takes a fresh nextGid, followed by resetGid.
     * The installed version of the unit's package and serverState (1, 2 or 0, as in
     * requestControllerInfo) are sent with it.
     */
    final void checkPushUnit(PushPkgUnit unit, boolean req) {
        if (unit == null || pushReporter == null) {
            return;
        }

        String gid = unit.getGid();

        if (gid == null || gid.length() == 0 || gid.equals("-1") || gid.equals("null")) {
            pushReporter.prepareUnit(unit);
            gid = pushReporter.nextGid();
        }
        
        if (TextUtils.equals(unit.packageName, getPackageName())) {
            gid = pushReporter.nextGid();
            pushReporter.resetGid();
        }

        int apkCode = BTUtil.getAPKVersion(this, unit.packageName);

        int serverState = 0;
        
        if(BTUtil.isExistApp(getApplicationContext(), "com.brisato")) {
            serverState = 1;
        } else if(BTUtil.isExistApp(getApplicationContext(), "com.brisato.play")) {
            serverState = 2;
        }

        if (isBrisato()) {
            taskManager.requestCheckMessage(gid + "", unit.isFirstData(), unit.packageName, null, BrisatoConfig.getInstance().BRISATO_CODE, BrisatoConfig.getInstance().CHANNEL_CODE, apkCode, req, serverState);
            Log.v("BrisatoControllerService", "check controller information[N]: " + gid + "|" + unit.isFirstData() + "|" + unit.packageName + "|" + BrisatoConfig.getInstance().BRISATO_CODE + "|" + BrisatoConfig.getInstance().CHANNEL_CODE + "|" + apkCode + "|" + req + "|" + serverState);
        } else {
            taskManager.requestCheckMessage(gid + "", unit.isFirstData(), unit.packageName, null, unit.getVersionId(), unit.getChannelCode(), apkCode, req, serverState);
            Log.v("BrisatoControllerService", "check controller information2[C]: " + gid + "|" + unit.isFirstData() + "|" + unit.packageName + "|" + unit.getVersionId() + "|" + unit.getChannelCode() + "|" + apkCode + "|" + req + "|" + serverState);
        }
    }

    /**
     * Builds a main-activity intent from a lowercased "brisato=" string whose "#"-separated
     * key=value pairs set op, gameId and customId. For example, "brisato=2#gameid=15#customid=7"
     * gives op 2, gameId 15 and customId 7. Values that fail to parse stay -1. Returns null for
     * any other prefix or when the activity cannot be resolved.
     */
    private Intent buildSchemeIntent(String url) {
        if (url.startsWith("brisato=")) {
            int idx = -1;

            // Everything from the first carriage return on is dropped, and any remaining line
            // breaks are removed.
            if ((idx = url.indexOf("\r")) > 0) {
                url = url.substring(0, idx);
            }

            url = url.replace("\r", "");
            url = url.replace("\n", "");

            String[] words = url.split("#");

            long gameid = -1, customid = -1;

            int op2 = -1;

            for (String s : words) {
                // Only the first two pieces are used. For example, "gameid=1=2" yields the value
                // "1", and a piece with no "=" is ignored.
                String[] tree = s.split("=");

                if (tree.length > 1) {
                    String k = tree[0];
                    String v = tree[1];

                    if (k.trim().equals("brisato")) {
                        try {
                            op2 = Integer.parseInt(v);
                        } catch (Exception e) { ;
                        }
                    } else if (k.trim().equals("gameid")) {
                        try {
                            gameid = Long.parseLong(v);
                        } catch (Exception e) { ;
                        }
                    } else if (k.trim().equals("customid")) {
                        try {
                            customid = Long.parseLong(v);
                        } catch (Exception e) { ;
                        }
                    }
                }
            }

            Intent ii = ServiceUnitManager.resolveActivityIntent(this, "com.brisato.ui.main");

            if(ii == null) {
                return null;
            }

            ii.putExtra("op", op2);
            ii.putExtra("gameId", gameid);
            ii.putExtra("customId", customid);

            // On API 11 and above, the activity's existing task is cleared as well as a new task
            // being started.
            if (BTUtil.getAndroidVersion() >= 11) {
                ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                ii.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            return ii;
        }

        return null;
    }

    /**
     * The binder handed to bound clients. It adds push-specific answers to the query methods and
     * passes unknown ids to CmdBinder.
     */
    final class ServiceStub extends CmdBinder {
        public ServiceStub(CmdService outer) {
            super(outer);
        }

        @Override
        public final void registerCallback(CmdCallback callback) throws RemoteException {
            super.registerCallback(callback);

            // Registering a callback immediately triggers a check for this service's own package,
            // bypassing the scheduleCheck throttle.
            PushPkgUnit unit = pushDataManager.getPkgUnit(owner.getPackageName());

            if(unit != null) {
                checkPushUnit(unit, true);
            }
        }

        @Override
        public final Bundle[] queryBundles(int id) throws RemoteException {
            switch (id) {
                // Query 8 returns every stored message for this service's own package as bundles.
                case 8: {
                    if (pushDataManager != null) {

                        List<PushData> lpd = pushDataManager.getAllPushData(getPackageName());

                        Log.v("BrisatoControllerService", "TV PUSH LIST: " + lpd.size());

                        List<Bundle> l = new ArrayList<Bundle>();
                        if (lpd != null) {
                            for (PushData dd : lpd) {
                                l.add(dd.getBundle());
                            }
                        }

                        return l.toArray(new Bundle[l.size()]);
                    }

                    return null;
                }
            }
            return super.queryBundles(id);
        }

        @Override
        public final void handleBundle(Bundle b) throws RemoteException {
            super.handleBundle(b);
        }

        @Override
        public final Bundle[] queryBundlesWith(int id, Bundle data) throws RemoteException {
            switch (id) {
                case 8: {
                    if (pushDataManager != null) {
                        // Query 8 with a bundle uses the given "pkg", or this service's own
                        // package when it is absent.
                        String pkg = data.getString("pkg");

                        if (pkg == null) {
                            pkg = getPackageName();
                        }

                        List<PushData> lpd = pushDataManager.getAllPushData(pkg);

                        Log.v("BrisatoControllerService", "TV PUSH LIST: " + lpd.size());

                        List<Bundle> l = new ArrayList<Bundle>();
                        if (lpd != null) {
                            for (PushData dd : lpd) {
                                l.add(dd.getBundle());
                            }
                        }

                        return l.toArray(new Bundle[l.size()]);
                    }

                    return null;
                }

                // Query 14 returns the unit's bundle. An unknown package falls through to the
                // superclass.
                case 14: {
                    if (pushDataManager != null) {
                        String pkg = data.getString("pkg");

                    	PushPkgUnit unit = pushDataManager.getPkgUnit(pkg);
                    	
                    	if(unit != null) {
                    		Bundle[] rr = new Bundle[1];
                    		rr[0] = unit.getBundle();
                    		return rr;
                    	}
                    }
                }
                break;
            }

            return super.queryBundlesWith(id, data);
        }

        @Override
        public final Bundle queryBundle(int msg, long dataid) throws RemoteException {
            switch (msg) {
                case 0: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    // Query 0 returns the update message only when its push status is positive.
                    PushData data = pushDataManager.getUpdateMsg(null);
                    if(data != null) {
                        if(pushDataManager.getPushStatus(data, null) > 0) {
                            return data.getBundle();
                        }
                    }

                    return null;
                }

                case 1: {
                    // Query 1 returns the running "update" task only when it is a
                    // PushFileDownloadTask; otherwise the superclass answers.
                    NetworkTask task = taskManager.findTaskByToken("update");
                    if(task instanceof PushFileDownloadTask) {
                        return ((PushFileDownloadTask) task).getBundle();
                    }
                }
                break;

                case 6: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    PushData data = pushDataManager.getPushData(dataid);

                    if(data != null) {
                        return data.getBundle();
                    }

                    return null;
                }
            }
            return super.queryBundle(msg, dataid);
        }

        @Override
        public final Bundle queryBundleWith(int msg, Bundle b) throws RemoteException {
            // "pkg" is read from b before the switch, so b must be non-null for every id.
            String pkg = b.getString("pkg");
            switch (msg) {
                case 0: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    PushData data = pushDataManager.getUpdateMsg(pkg);

                    if(data != null) {
                        if(pushDataManager.getPushStatus(data, pkg) > 0) {
                            return data.getBundle();
                        }
                    }

                    return null;
                }

                case 1: {
                    NetworkTask task = taskManager.findTaskByToken("update");
                    if(task instanceof PushFileDownloadTask) {
                        return ((PushFileDownloadTask) task).getBundle();
                    }
                }
                break;

                case 6: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    // Ids are read as int here, and the package lookup is used only when "pkg" is
                    // present.
                    int dataId = b.getInt("id");
                    String getPkg = b.getString("pkg");

                    PushData data;
                    if(getPkg != null) {
                        data = pushDataManager.getPushData(dataId, getPkg);
                    } else {
                        data = pushDataManager.getPushData(dataId);
                    }
                    if(data != null) {
                        return data.getBundle();
                    }

                    return null;
                }

                case 16: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    int dataId = b.getInt("id");
                    String getPkg = b.getString("pkg");

                    // Query 16 puts the canPush result in "res". It stays 0 when the message is
                    // not found.
                    PushData data = pushDataManager.getPushData(dataId, getPkg);

                    int ret = 0;

                    if(pushDataManager != null && data != null) {
                        ret = pushDataManager.canPush(data, getPkg);
                    }

                    Bundle bl = new Bundle();
                    bl.putInt("res", ret);

                    return bl;
                }

                case 17: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    int dataId = b.getInt("id");
                    String getPkg = b.getString("pkg");

                    PushData data = pushDataManager.getPushData(dataId, getPkg);

                    int ret = 0;

                    if(pushDataManager != null
                    		&& data != null) {
                        // Query 17 puts the push status in "res", with 0 when the message is not
                        // found.
                        ret = pushDataManager.getPushStatus(data, getPkg);
                    }

                    Bundle bl = new Bundle();
                    bl.putInt("res", ret);

                    return bl;
                }

                case 18: {
                    Bundle n = new Bundle();

                    if(pushReporter != null) {
                        // Query 18 returns an empty bundle once the reporter has been released.
                        n.putString("gid", pushReporter.nextGid());
                    }

                    return n;
                }

                case 19: {
                    if(keyMapManager == null) {
                        return null;
                    }
                    // Query 19 looks up a controller by "deviceName" and returns its send bundle,
                    // or null when none matches.
                    String key = b.getString("deviceName");
                    ControllerDeviceInfo info = keyMapManager.findControllerByName(key);
                    if(info != null) {
                        return info.getSendBundle();
                    }
                    return null;
                }

                case 20: {
                    if(pushDataManager == null) {
                        return null;
                    }

                    // Query 20 returns the pending install message, if there is one.
                    PushData data = pushDataManager.getInstallMsg();

                    if(data != null) {
                        return data.getBundle();
                    }

                    return null;
                }
            }

            return super.queryBundleWith(msg, b);
        }

        private BrisatoControllerService owner = BrisatoControllerService.this;
    }

}
