/*
 * Builds the SDK's own requests and downloads on top of NetworkTaskManager: each method fills a
 * task with an id, parameters and a dedup token, then hands it to addTask or addDownloadTask.
 * Queued requests get their URL from one static ServerUrls shared by every instance, looked up by
 * task id, while downloads build their URL by hand. Most requests join the end of the queue; the
 * install and keymap checks go to its head. Downloads run in the shared three-thread pool.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.BTUtil;
import com.brisato.lib.controller.FileStorage;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class SdkNetworkManager  extends NetworkTaskManager{

	/**
	 * Shared by all instances and passed up as the URL provider, so queued tasks without a url
	 * resolve through it by id.
	 */
	static private ServerUrls urlConfig = new ServerUrls();
	
	public static SdkNetworkManager create(Handler eventNotifyHandler,Context context) {
		return new SdkNetworkManager(eventNotifyHandler,context);
	}

	/**
	 * A LAN is there: Wi-Fi or Ethernet, or this device's own hotspot.
	 */
	public static boolean isLocalNetAvailable(Context context) {
		return isWifiOrEthernet(context) || isWifiApEnabled(context);
	}

	public SdkNetworkManager(Handler eventNotifyHandler, Context context) {
		// The application context is kept rather than the caller's, so a passed Activity is not
		// held by the manager.
		super(context.getApplicationContext(),eventNotifyHandler, urlConfig);
		mContext = context.getApplicationContext();
	}

	public final void requestCheckMessage(final String uid, boolean isFirstRequest, String packageName,
	        String packageTag, int versionId, String channel, int apkCode, boolean isStart, int isBrisatoOnline)
	{
		if(this.mContext == null) return;
       
        NetworkTask task = new NetworkTask(0);
        
        task.addPara("uid", uid);
        task.addPara("packagename", packageName);
        task.addPara("version", apkCode + "");
        task.addPara("tag", null);
        task.addPara("classversion", versionId + "");
        task.addPara("channel", (channel == null) ? "" : channel);
        task.addPara("start", isStart ? "1" : "0");
        task.addPara("brisato", isBrisatoOnline + "");
        task.addPara("android", BTUtil.getAndroidVersion() + "");
        task.addPara("model", Build.MODEL + "");
        task.attach = packageName;

        if(isFirstRequest)
        	task.addPara("dayfirstreq", "1");

        //去重，防止重复请求
        task.token = "checkmsg:"+(isStart?"1":"0")+packageName;
        
        // Start requests are throttled per package through a PrefStore named after it: a call
        // under 180000 ms after the stored time is dropped. Example: stored time T, a call at
        // T+120000 returns early; at T+200000 it stores the new time and continues. The time is
        // written before addTask, so it is also written if addTask rejects the task as a repeat.
        if(isStart)
        {
        	  PrefStore store = new PrefStore(mContext,"brisato_sdk_for_"+packageName);
        	  long lastTime = store.getLong("last_start_time");
        	  long curTime = System.currentTimeMillis();
        	  if((curTime - lastTime) < 1000*60*3)
        	  {
        		   //若距离上次的启动请求小于3分钟,则放弃本请求
        		  return;
        	  }
        	
        	 store.putLong("last_start_time", System.currentTimeMillis());	
        }
        
        // The token holds the start flag and package, so a start and a non-start check for one
        // package can both be tracked while repeats of either are rejected.
        super.addTask(task,false);
	}
	
	
	/**
	 * 拉取消息
	 */
	public final void requestMessages(final String uid, long msgTimeStamp, String packageTag,
			int versionId, String channel, String packageName, int apkCode,
			int isBrisatoOnline) {
		
		if(this.mContext ==null) return;
		
		NetworkTask task = new NetworkTask(1);
		
        task.addPara("uid", uid);
        task.addPara("packagename", packageName);
        task.addPara("version", apkCode+"");       
        task.addPara("msgtimestamp", msgTimeStamp+"");
        String language = mContext.getResources().getConfiguration().locale.getLanguage();
        // Language codes starting with zh send lang 1; every other language sends 3.
        task.addPara("lang", (language!=null && language.startsWith("zh")?1:3)+"");
        task.addPara("tag", null);
        task.addPara("classversion", versionId+"");
        task.addPara("channel",(channel ==null)?"":channel);
        task.addPara("brisato", isBrisatoOnline+"");
        task.addPara("android", BTUtil.getAndroidVersion()+"");
        task.addPara("model", Build.MODEL+"");
       
        task.attach = packageName;
       
        //去重，防止重复请求
        task.token = "getmsg:"+packageName;
        
        // One getmsg token per package, so a second fetch for the same package is dropped while
        // the first is tracked as live.
        super.addTask(task,false);
		
	}
	
	/**
	 * Cancels only the first tracked task whose attach equals appPkg, queued requests searched
	 * before downloads; others with the same attach stay.
	 */
	public final void cancelTaskForData(PushData appPkg)
	{
		List allTask = new ArrayList();
	    allTask.addAll(taskQueue);
	    allTask.addAll(downloadTasks);
	    
	    NetworkTask found = null;
	    
	    for (Iterator it = allTask.iterator(); it.hasNext();) {
	        NetworkTask task = (NetworkTask) it.next();
	        if(task.attach !=null && task.attach.equals(appPkg))
	        {
	        	found = task;
	        	break;
	        }
	            
	    }
	    
	    if(found !=null)
	    	super.cancelTask(found);
	}
	
	
	public final boolean isTaskRunning(String token)
	{
		// findTaskByToken returns the first match regardless of state, so the answer rests on that
		// one task's isRunning.
		NetworkTask task=  super.findTaskByToken(token);
		if(task!=null && task.isRunning()) return true;
		return false;
	}
	
	/**
	 * 请求当前对应APP的gid和状态机
	 * @param imei
	 * @param pkg
	 */
	public final void requestGenId(final String imei,PushPkgUnit pkg)
	{
		if(this.mContext ==null) return;
		
		NetworkTask task = new NetworkTask(5);
		
        task.addPara("uuid", imei);
        task.addPara("packagename", pkg.packageName);
        task.addPara("version", pkg.getApkCode()+"");
        task.addPara("classversion",pkg.getVersionId()+"");
        task.addPara("channel", pkg.getChannelCode());
        task.addPara("android", BTUtil.getAndroidVersion()+"");
        task.addPara("model", Build.MODEL+"");
       
        task.attach = pkg;
       
        //去重，防止重复请求
        task.token = "genid";
        
        // genid is a fixed token, not per package, so a request for another package is rejected
        // while one is still tracked as live.
        super.addTask(task,false);
	}
	
	/**
	 * 向后台发送消息反馈
	 * @param gid
	 * @param jsonStr
	 * @param pkg
	 * @param imei
	 */
	public final void sendMessage(long gid,String jsonStr,PushPkgUnit pkg,String imei)
	{
		if(this.mContext ==null) return;
		
		NetworkTask task = new NetworkTask(6);
		
        task.addPara("gid", gid+"");
        task.addPara("jsonStr", jsonStr);
        task.addPara("version", pkg.getApkCode()+"");
        task.addPara("classversion",pkg.getVersionId()+"");
        task.addPara("channel", pkg.getChannelCode());
        task.addPara("uuid", imei);
       
        task.attach = pkg;
       
        //去重，防止重复请求
        task.token = "sendmsg";
        
        
        // sendmsg is also fixed: a second feedback is dropped, not queued, while the first is
        // tracked as live.
        super.addTask(task,false);
	}
	
	
	//*******************************************可以下载触屏控制xml***************
		/**
		 * 下载当前APP的触屏XML
		 * @param context
		 */
		public final void downloadTouchFile(Context context,long timeStamp,String packageName)
		{
			// The URL comes from the static ServerUrls.getWebUrl(7), not the provider, with
			// packageName and timeStamp appended as is; the file is saved as packageName.xml in
			// the custom game map directory.
			Log.e("NetworkCore", ServerUrls.getWebUrl(7));
			String urlTemp=ServerUrls.getWebUrl(7)+
			"?packageName="+packageName+"&timeStamp="+timeStamp;
			DownloadFileTask task = new DownloadFileTask(
					7,
					urlTemp,
					FileStorage.getCustomGameMapDir(context), packageName + ".xml",
					0);
			task.token = "downloadtouch";
			super.addDownloadTask(task);
		}
	
	
	
	public final void checkInstall(Context context)
	{
		if(this.mContext ==null) return;
		
		NetworkTask task = new NetworkTask(8);
		
        task.addPara("channel", BrisatoConfig.getInstance().CHANNEL_CODE);
        task.addPara("packagename", context.getPackageName());
        task.addPara("version", BTUtil.getVerCode(context)+"");
       
        task.token = "check:install";
        
        // isHead true puts this check before requests already waiting; a request already running
        // is not interrupted.
        super.addTask(task, true);
		
	}
	
	public final void downloadBrisato(Context context,String channel,String MD5)
	{
		if(this.mContext ==null) return;
		
		// isWifiOrEthernet also accepts LTE, so this download can still run on a 4G connection.
		if(!isWifiOrEthernet(mContext)) //只允许在wifi网络下载
		{
			GlobalLog.w("cancel download brisato due to non-wifi network");
			return;
		}
		
		String url = urlConfig.getUrl(9);
		
		// Query values are appended as is; the MD5 is handed to the task along with the file name
		// Brisato.apk in the APK directory.
		url +="?"+"packagename"+"="+context.getPackageName()+"&"+
		                "channel"+"="+channel;
		
		DownloadFileTask task = new DownloadFileTask(
				9,url,FileStorage.getApkDir(context), "Brisato.apk",
				0, MD5);
		
		task.token = "download:brisato";
		
		super.addDownloadTask(task);
		
		
	}
	
	
	public final void checkKeymap()
	{
	  	// Returns without queuing when offline; like checkInstall, this request goes to the head
	  	// of the queue.
	  	if(!checkNet(mContext)) return;
	  	
	  	NetworkTask task = new NetworkTask(11);
		
        task.addPara("channel", BrisatoConfig.getInstance().CHANNEL_CODE);
        task.addPara("packagename",mContext.getPackageName());
        task.addPara("version", BTUtil.getVerCode(mContext)+"");
       
        task.token = "check:keymap";
        
        super.addTask(task, true);
	}
	
	
	/**
	 * 下载控制器keymap文件
	 */
	public final boolean downloadControllerKeymap()
	{
	   if(mContext ==null) return false;
		
	   String url = urlConfig.getUrl(10);
       
       url +="?"+"packagename"+"="+mContext.getPackageName()+"&"+
	                "channel"+"="+BrisatoConfig.getInstance().CHANNEL_CODE;
       DownloadFileTask task = new DownloadFileTask(    10,
       		                                         url,FileStorage.getKeymapDir(mContext), FileStorage.keymapTempFileName,
			                                         0, null);
       
       task.token = "download:controllerkeymap";
	  		   
	  // The result is addDownloadTask's, so false means a repeat was rejected or the download
	  // executor is shut.
	  return super.addDownloadTask(task);
	}
	
	
	 
}
