/*
 * Queues show requests and downloads the images and beacon GIFs they refer to, using
 * NetworkTaskManager with its own static ServerUrls2 provider. Download tokens include the show
 * location and the context's toString, so repeats for one location are rejected.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.brisato.lib.controller.FileStorage;
import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Task manager for players
 * 
 */
public final class ShowTaskManager extends NetworkTaskManager {
	
	static private ServerUrls2 showUrlConfig = new ServerUrls2();
	
	static private ShowTaskManager instance = null;
	
	/**
	 * Each call builds a new manager with its own executors.
	 */
	public static ShowTaskManager create(Handler eventNotifyHandler,Context context) {
		return new ShowTaskManager(eventNotifyHandler,context);
	}

	private ShowTaskManager(Handler eventNotifyHandler, Context context) {
		super(context.getApplicationContext(),eventNotifyHandler, showUrlConfig);
		mContext = context.getApplicationContext();
	}
	
	/**
	 * 请求开机动画,生成请求任务后返回true
	 */
	public final boolean requestShow()
	{
		if(this.mContext ==null) return false;
		
		 ShowRequest.ShowRequestBuilder request = new ShowRequest().new ShowRequestBuilder(mContext);
		 
		 NetworkTask task = request.buildRequest();
		 
		 if(task!=null)
		 {
			 Log.v("NetworkCore", "show start to get show: "+mContext.toString());
			 // Placed at the head so it runs before waiting requests; true is returned whenever a
			 // task was built, even if addTask drops it as a repeat.
			 super.addTask(task,true);
			 return true;
		 }
		 
		return false;
	
	}
	
	/**
	 * 下载开机动画文件
	 * @param showInfo
	 */
	public final boolean downloadShowImage(ShowInfo showInfo)
	{
		if(mContext ==null || showInfo ==null) return false;
		
		 if(!SdkNetworkManager.checkNet(mContext))
			 return false;
		 
		 // The file name is show_img_ plus location and type, so each location and type pair
		 // always maps to the same file; true is returned even if addDownloadTask rejects the
		 // task.
		 DownloadFileTask task = new DownloadFileTask(501, 
				 showInfo.imageUrl, FileStorage.getSubDir(mContext,"show"),  "show_img_"+showInfo.location+"_"+showInfo.type+".show", 0);
		 
		 task.attach = showInfo;
		 task.token ="download:show:"+showInfo.location+":"+mContext.toString();
		 
		 super.addDownloadTask(task);
		
		 return true;
	}
	
	

	/**
	 * 下载动画导航条GIF
	 * @param showInfo
	 */
	public final boolean downloadBeacons(ShowInfo showInfo)
	{
		if(mContext ==null || showInfo ==null) return false;
		
		if(!SdkNetworkManager.checkNet(mContext))
			 return false;
		
		List urls = showInfo.beaconsList;
		
		List names = new ArrayList();
		
		// One name per URL from the clock and index, e.g. two URLs at time T give T_0.gif and
		// T_1.gif; the clock is read on each pass, so prefixes may differ.
		for(int i = 0; i< urls.size(); i++){
			names.add(System.currentTimeMillis() + "_" + i + ".gif");
		}
		
		 ArrayList<String> loremp = (ArrayList<String>) names;
		 
		 if (loremp != null) {
			 GlobalLog.v("SET BEACONS DOWNLOAD: "+loremp);
		     // Names join pendingList before the download is queued.
		     showInfo.pendingList.addAll(loremp);
		 }
		
		 BeaconsDownloadTask task = new BeaconsDownloadTask(502, urls, FileStorage.getSubDir(mContext,"beacons"),names,null);
		 task.attach = showInfo;
		 task.token ="download:beacons:"+showInfo.location+":"+mContext.toString();
		 
		 super.addDownloadTask(task);
		 
		 return true;
	}
	
	
	/**
	 * 有任务在下载与等待下载开机动画及游戏图
	 */
	public final boolean hasPendingTasks()
	{
		// True while any download or queued request is tracked, not only show tasks.
		if(downloadTasks!=null && downloadTasks.size()>0) return true;
		if(taskQueue !=null && taskQueue.size()>0) return true;
		
		return false;
	}
	
	/**
	 * 动画推荐列表
	 */
	public final void requestShowUrl()
	{
		ShowRequest.ShowRequestBuilder request = new ShowRequest().new ShowRequestBuilder(mContext);
		 
		 NetworkTask task = request.buildRequest();
		 
		 if(task!=null)
		 {
			 // Id 503 and its ServerUrls2 URL are set before queueing, so startNextTask keeps this
			 // url instead of looking one up.
			 task.taskId = 503;
			 task.url = showUrlConfig.getUrl(task.taskId);
			 super.addTask(task,false);
		 }
	}
	
	
	
}
