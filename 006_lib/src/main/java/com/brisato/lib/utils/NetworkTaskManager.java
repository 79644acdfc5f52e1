/*
 * Runs two kinds of work: requests placed in taskQueue execute one after another, each started
 * only after the one before it reaches an ending state, while file downloads go straight to a
 * three-thread pool and are tracked in downloadTasks. Both paths add the same sdk_version and
 * driver parameters and call setManager on the task before it runs. onTaskStateChanged removes
 * ended tasks from the lists, starts the next queued request and posts notifications to listeners
 * on the Handler's thread. Tokens let the add methods reject a task while a same-token task is
 * still tracked as live. Static helpers report connectivity and a local IPv4 address.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.conn.util.InetAddressUtils;

/**
 * SDK下载/网络请求管理类
 * 
 */
class NetworkTaskManager {
	
  //任务和下载管理器
	private ExecutorService  taskExecutor;
	/**
	 * Fixed at three threads, so at most three downloads run at once; further ones wait inside the
	 * executor while already listed in downloadTasks.
	 */
	private ExecutorService downloadExecutor;
	
	//任务队列
	protected LinkedList  taskQueue;  //需要排队的任务队列
    /**
     * A download stays listed from submission until onTaskStateChanged sees an ending state or it
     * is cancelled; duplicate checks and token lookups read this list.
     */
    protected final ArrayList downloadTasks; //下载任务队列
	
	// 网络监听器
	List progressListeners;/// 下载进度监听器
	List stateListeners;	  //任务状态监听器
	private List extraListeners; //额外监听器
	
	//URL映射表
	private UrlProvider urlProvider;
	
	//回调线程Handler
	private Handler mHandler;
	
	Context mContext;
	
	//锁
	private static Object lock =new Object();
	/**
	 * Guards only the body of cancelTask, separately from lock.
	 */
	private static Object removeLock = new Object();
	
	
	/**
	 * 请用另一个构造方法
	 */
	private NetworkTaskManager(Context ctx,Handler eventNotifyHandler) {
		// The pool is unbounded, but startNextTask submits only the current queue head, so queued
		// requests normally run one after another rather than in parallel.
		taskExecutor = Executors.newCachedThreadPool();
		
		downloadExecutor = Executors.newFixedThreadPool(3); //允许多线程下载
		taskQueue = new LinkedList();
		downloadTasks = new ArrayList();
		
		// Notifications are posted through this Handler; releaseAll sets it to null, after which
		// onTaskStateChanged and notifyDownloadProgress post nothing.
		mHandler = eventNotifyHandler;	
		mContext = ctx;
		
	    progressListeners = new ArrayList();
		stateListeners = new ArrayList();
		extraListeners = new ArrayList();
	}

	/**
	 * The provider is consulted only for queued tasks whose url is still null when startNextTask
	 * runs, by their taskId.
	 */
	public NetworkTaskManager(Context ctx,Handler eventNotifyHandler,UrlProvider provider) {
		 this(ctx,eventNotifyHandler);	
		 urlProvider = provider;
	}
	
	/**
	 * 启动队列集合中的下一个任务
	 */
	public synchronized void startNextTask()
	{
	    if(taskQueue==null)
	    	return;
	    synchronized (taskQueue) {
	    	
	    	//taskQueue里的任务依次启动
	    	
	    	NetworkTask task = (NetworkTask) taskQueue.peek(); // 队列中取出一个任务，保持队列现状
	    	
	        // peek leaves the head in taskQueue while it runs, so duplicate and token checks still
	        // see it until removeFromQueue polls it after it ends. Returns quietly when the queue
	        // is empty or releaseAll has shut and nulled the executor.
	        if(task ==null || taskExecutor ==null || taskExecutor.isShutdown() || taskExecutor.isTerminated())
	        {
	        	GlobalLog.d("task is list is empty");
	            return;
	        }
	        
	        // A url already set on the task is kept; only a null one is filled from the provider.
	        if(task.url == null && urlProvider !=null)
	        	task.url = urlProvider.getUrl(task.taskId);//找到每个XXXURL对应的配置项

	        //设定提交的参数
	        task.addPara("sdk_version", "270");
	        task.addPara("driver",BrisatoConfig.getInstance().IS_DRIVER?"1":"0");
	        task.setManager(this);
			
			GlobalLog.v("============= PREPARE TO START TASK (N) ============== id: "+ task.taskId+" all: "+taskQueue.size());
			GlobalLog.v(task.toString());
	        
	        // Runs on a pooled thread; the next queued task starts only after this one reaches an
	        // ending state in onTaskStateChanged, or is cancelled while at the head.
	        taskExecutor.execute(task);
	       
	    }
	}
	
	/**
	 * 从队列中删除这个任务
	 * @param task
	 */
	private synchronized boolean removeTask(NetworkTask task)
	{
		// Removes the task from both lists, since the caller may not know which one holds it; the
		// result is always true.
		synchronized (lock) {
			if(taskQueue!=null)
				   taskQueue.remove(task);
			
			if(downloadTasks!=null)
				  downloadTasks.remove(task);

		}
	
		return true;		
	}
	
	/**
	 * 添加一个网络任务 
	 * 
	 * @param task
	 * @param isHead 是否插入到任务集合的队首
	 */
	public synchronized void addTask(NetworkTask task,boolean isHead)
	{	
		// After releaseAll taskExecutor is null, so new requests are dropped without a log.
		if(task ==null || taskQueue ==null || taskExecutor==null)return;
	
		// Rejects a task when an equal one is already queued or downloading, or when
		// isTokenRunning reports its token live; a null token skips the token check.
		if(taskQueue.contains(task) || downloadTasks.contains(task) || isTokenRunning(task.token)) 
		{
			GlobalLog.e("REPEAT TASK: "+task);
			return;
		}
		
		synchronized (lock) {
			if(isHead)
				taskQueue.addFirst(task);
			else
				taskQueue.addLast(task);
			
			// Marks the task as a queued request, so cancelTask and onTaskStateChanged start the
			// next request once it ends.
			task.isBelongsContinQueue = true;
			
			GlobalLog.d("ADD TASK: "+task+" LIST SIZE: "+taskQueue.size());
			
			// Work starts directly only when the queue was empty before this add. Example: A is
			// running, addTask(B,false) makes size 2 and B waits. With isHead true, B goes before
			// A but is not started; when A ends, removeFromQueue removes A from behind B and
			// startNextTask then submits B.
			if(taskQueue.size() ==1)
			{
				this.startNextTask();//第一位直接起线程
			}
		}
		
	}

	/**
	 * 添加一个下载任务 
	 * @param downloadTask
	 */
	public synchronized boolean addDownloadTask(DownloadFileTask downloadTask)
	{       
		// Returns false without submitting when the task is null or releaseAll has shut the
		// download executor.
		if(downloadTask ==null|| downloadTasks==null ||downloadExecutor ==null || downloadExecutor.isShutdown() ) return false;
		
		if(downloadTasks.contains(downloadTask) || taskQueue.contains(downloadTask) || isTokenRunning(downloadTask.token))
		{
			GlobalLog.e("REPEAT DOWNLOAD TASK: "+downloadTask);
			return false;
		}
		
		// False keeps cancelTask and onTaskStateChanged from starting the next queued request when
		// this download ends.
		downloadTask.isBelongsContinQueue = false;
	    downloadTask.addPara("sdk_version", "270");
        downloadTask.addPara("driver",BrisatoConfig.getInstance().IS_DRIVER?"1":"0");  
        downloadTask.setManager(this);
		synchronized (lock) {
			downloadTasks.add(downloadTask);
		}
		
		GlobalLog.v("============= PREPARE TO START TASK (D) ============== id: "+ downloadTask.taskId+" all: "+downloadTasks.size());
		
		// Starts at once if one of the three download threads is free, otherwise waits inside the
		// executor; there is no one-at-a-time ordering as with addTask.
		downloadExecutor.execute(downloadTask);
		
		return true;
	}

	
	
	public synchronized void cancelTask(NetworkTask task)
	{
		// Searches a snapshot of both lists by equals, so an equal object, not only the same
		// instance, selects the tracked task that gets stopped.
		List taskList = new ArrayList();
		taskList.addAll(taskQueue);
		taskList.addAll(downloadTasks);

		synchronized (removeLock) {

		int idx = taskList.indexOf(task);

		if(idx>=0)
		{
			NetworkTask toRemove = (NetworkTask)taskList.get(idx);
			
			if(toRemove==null)return;
			
			toRemove.stopTask();
			
			if(toRemove.isBelongsContinQueue) //若是需要排队的任务
			{
				  // removeFromQueue returns true only when the task was the queue head, the one
				  // already submitted, so only then is the next request started; a waiting task is
				  // just dropped.
				  if(this.removeFromQueue(toRemove)) //是否移出观察队列
				            this.startNextTask(); //若是观察队列，启动下一个
			}
			
			// Clears any reference left in either list.
			removeTask(toRemove);	
		}
		

		}
		
	}
	
	

	
	/**
	 * Tasks are stopped before their executors shut down, and both executors are nulled so later
	 * add calls are refused; nothing in this class recreates them.
	 */
	public void releaseAll()
	{
		cancelNetworkTasks();
		cancelDownloadTasks();
		
		if(taskExecutor !=null)
		{
			taskExecutor.shutdown();
			taskExecutor = null;
		}
		
		if(downloadExecutor !=null)
		{
			downloadExecutor.shutdown();
			downloadExecutor = null;
		}
			
	
		if(progressListeners !=null)
			progressListeners.clear();
		
		if(stateListeners !=null)
			stateListeners.clear();
		
		if(extraListeners !=null)
			extraListeners.clear();
		
		
		mHandler =null;
	}
	
	/**
	 * Stops every queued request, the running head included, then empties the queue; no next task
	 * is started here.
	 */
	public synchronized void cancelNetworkTasks()
	{
		if(taskQueue ==null) return;
		if( taskQueue.size() > 0){
		    synchronized (taskQueue) {
		        List tmpList = new ArrayList();
		        tmpList.addAll(taskQueue);
		        for (Iterator it = tmpList.iterator(); it.hasNext();) 
		        {
		        	NetworkTask task = (NetworkTask) it.next();
		        	task.stopTask();
		        }
		        if (taskQueue.size() != 0)
		            taskQueue.clear();
		    }
		}
	}

	
	
	/**
	 * Checks downloads first, then the queue, and decides on the first task whose token matches:
	 * false if its state is -2, -1, 0 or 103, true for any other state; later tasks with the same
	 * token are not consulted.
	 */
	public boolean isTokenRunning(String token)
	{
	    if(token ==null) return false;
	    
	    List allTask = new ArrayList();
	    synchronized (lock) {
	        allTask.addAll(downloadTasks);
	        allTask.addAll(taskQueue);
	    }

	    for (Iterator it = allTask.iterator(); it.hasNext();) {
	        NetworkTask task = (NetworkTask) it.next();
	        if(task.token!=null && task.token.equals(token))
	        {
	        	//已结束的任务不算在运行
	        	if(task.state==-2|| task.state == 103||
	        	       task.state==0|| task.state == -1)
	        		return false;
	        	
	        	return true;
	        }
	            
	    }
	    
	    return false;
    }
	
	/**
	 * Returns the first task with this token, downloads searched before queued requests, whatever
	 * its state; null for a null or unknown token.
	 */
	public NetworkTask findTaskByToken(String token)
	{
		if(token ==null) return null;
	    
	    List allTask = new ArrayList();
	    allTask.addAll(downloadTasks);
	    allTask.addAll(taskQueue);

	    for (Iterator it = allTask.iterator(); it.hasNext();) {
	        NetworkTask task = (NetworkTask) it.next();
	        if(task.token!=null && task.token.equals(token) )
	        {
	        	return task;
	        }
	            
	    }
	    
	    return null;
	}
	
	/**
	 * Same stop-then-clear pattern as cancelNetworkTasks, applied to downloads.
	 */
	public void cancelDownloadTasks()
	{
		if(downloadTasks == null)return;
		if(downloadTasks.size() > 0){
		    synchronized (taskQueue) {
		        List tmpList = new ArrayList();
		        tmpList.addAll(downloadTasks);
		        for (Iterator it = tmpList.iterator(); it.hasNext();) 
		        {
		        	DownloadFileTask task = (DownloadFileTask) it.next();
		        	task.stopTask();
		        }
		        if (downloadTasks.size() != 0)
		        	downloadTasks.clear();
		    }
		}
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////
	//
	// 监听器添加与删除
	//
	//////////////////////////////////////////////////////////////////////////////////////////
	public void addStateListener(DownloadTaskListener listener) {
		stateListeners.add(listener);
	}

	public void removeStateListener(DownloadTaskListener listener) {
		stateListeners.remove(listener);
	}

	public void addProgressListener(DownloadListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(DownloadListener listener) {
		progressListeners.remove(listener);
	}
	
    public void addExtraListener(ExtraListener listener)
    {
    	this.extraListeners.add(listener);
    }
	
	/**
	 * The Runnable captures the live task, so listeners read its taskId and state as they are when
	 * it runs; listeners are copied first so a callback may add or remove listeners.
	 */
	public void notifyDownloadProgress(final DownloadFileTask task)
	{
        if(this.mHandler !=null)
			mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if(progressListeners.size() ==0)
						return;
					
					List ls = new ArrayList();
					ls.addAll(progressListeners);
					
					for (Iterator it = ls.iterator(); it.hasNext();) 
					{
						DownloadListener listener = (DownloadListener) it.next();
						if(listener!=null)
							listener.onDownloadStateChanged(task.taskId, task.state, task);
					}
					
				}
			});
	}
	
	
	
	/**
	 * True only when an active network exists and reports connected; a null context gives false.
	 */
	public static boolean checkNet(Context context) {

		if (context == null)
			return false;

		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();

		if (info == null) {
			return false;
		}

		if (info.isConnected())
			return true;

		return false;
	}
	
	/**
	 * Also true for a connected network whose subtype is LTE, so a 4G connection passes; context
	 * must be non-null.
	 */
	public static boolean isWifiOrEthernet(Context context)
	{
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = connectivity.getActiveNetworkInfo();

		if (info == null)
			return false;

		if (info.isConnected())
			if(info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET
					|| info.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE /*这里判断 是四G*/
					 )
			       return true;

		return false;

	}
	
	
	/**
	 * Reads the hotspot state through getWifiApState found by reflection; values above 10 are
	 * reduced by 10 before comparing with WIFI_STATE_ENABLED, so 13 becomes 3 and counts as
	 * enabled. Any exception, including a missing method, gives false.
	 */
	public static boolean isWifiApEnabled(Context ctx)
	{
		WifiManager w = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		try {
			Method isHa = w.getClass().getMethod("getWifiApState");    
			int state = (Integer) isHa.invoke(w);
			
			GlobalLog.e("AP STATE: "+state);
			
			if(state>10)
				state = state -10;
			
			if(state!=WifiManager.WIFI_STATE_ENABLED)
				 return false;
			return true;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	public static String getLocalIpAddress() {
		try {
			List arr = new ArrayList();
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					
					if (!inetAddress.isLoopbackAddress() && InetAddressUtils.isIPv4Address(inetAddress.getHostAddress())) {
					
						if(inetAddress.getHostAddress().startsWith("192.168"))
						   return inetAddress.getHostAddress();
						GlobalLog.v("ADD CHECK IP: "+inetAddress.getHostAddress());
						arr.add(inetAddress.getHostAddress());
				    }
				    
					
				}
			}
	    
			if(arr.size()>0)
				return (String)arr.get(0);
		
			return null;
		} catch (SocketException ex) {
			ex.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Returns true only when the task was the queue head and has been polled off; a non-head
	 * queued task or a download is removed and false is returned.
	 */
	public boolean removeFromQueue(NetworkTask task)
	{
		synchronized ( lock){
		if(taskQueue !=null)
		{   
			NetworkTask head = (NetworkTask)taskQueue.peek();		
			if( head==task )
			{
				GlobalLog.v("remove head");
				task = (NetworkTask)taskQueue.poll();
			    return true;
			}
			
			GlobalLog.v("remove NO head");
			taskQueue.remove(task);
		}
		
		if(downloadTasks.remove(task)) //下载任务的观察队列在下载管理器里
		{   
			GlobalLog.v("remove from downloadlist");
			return false;
		}
		
		return false;
		}
		
	}
	
	public void onTaskStateChanged(int taskId,final NetworkTask task) {
		
		// States -3, -2, -1, 0 and 103 end the task: it leaves its list and, if it was a queued
		// request, the next one starts whether or not it was the head.
		switch (task.state) {
		//任务已结束
		case -3:
		case -2:
		case -1:
		case 0:
		case 103:
			   this.removeFromQueue(task);   //删除计数队里
			   
			   if(task.isBelongsContinQueue)  
			         this.startNextTask(); //立即开启下一个请求
			   
			   break;
		       
		default:
			break;
		}
		
		
		
		// Downloads report only to progress listeners; state listeners hear only about queued
		// requests.
		if(task instanceof DownloadFileTask)
		{
			this.notifyDownloadProgress((DownloadFileTask)task);
			return;
		}
		
		if(this.mHandler !=null)
		{
			// Listeners receive a NetworkTask built from this one before posting, not the task
			// object itself.
			final NetworkTask task1 = new NetworkTask(task);
			
			this.mHandler.post(new Runnable() {
				
				@Override
				public void run() {
					
					if(stateListeners.size() ==0)
						return;
					
					List ls = new ArrayList();
					ls.addAll(stateListeners);
					
					for (Iterator it = ls.iterator(); it.hasNext();) 
					{
						DownloadTaskListener listener = (DownloadTaskListener) it.next();
						if(listener!=null)
							listener.onNetworkTaskStateChanged(task1.taskId, task1.token, task1.state, task1);
					}
					
				}
			});
		}
		
	}

	
}
