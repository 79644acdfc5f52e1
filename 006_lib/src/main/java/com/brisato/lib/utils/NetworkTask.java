/*
 * Posts a set of form fields to a URL on whatever thread runs it, stores the response body and
 * HTTP status, and reports each state change to an attached NetworkTaskManager. run() checks the
 * stop flag and URL, marks the task running, sends REQ_START, calls executeNetwork() for the
 * blocking POST, then sends the final REQ_SUCC or REQ_FAILED. sendMessage() forwards a state only
 * while isRun is true and a manager is set, so stopTask() silences later callbacks by clearing
 * both. Tasks can be copied field by field or turned into a Bundle and back, and they compare
 * equal by taskId and token.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.SystemClock;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable{
	
			
		/**
		 * These are the values run() and executeNetwork() store in state for a request: REQ_WAIT
		 * at creation, REQ_START once run() begins, then REQ_SUCC or REQ_FAILED.
		 */
		public final static int REQ_WAIT = 10;
		public final static int REQ_START = 11;
		public final static int REQ_SUCC = 0;
		public final static int REQ_FAILED = -1;
		
		public final static int DOWNLOAD_WAIT = 100;
		public final static int DOWNLOAD_START = 101;
		public final static int DOWNLOAD_UPDATE = 102;
		public final static int DOWNLOAD_COMPLETE = 103;
		public final static int DOWNLOAD_FAILED = -2;
		public final static int DOWNLOAD_NO_PASS_VERIFY = -3;
		
		/**
		 *  network connect status
		 */
	public int mWebStatus = -1 ;    

		/**
		 * Receives every state callback through sendMessage(). stopTask() sets it to null so that
		 * no later callback is delivered.
		 */
		protected NetworkTaskManager manager;
		/** record network task id */
		public int taskId = -1;
	
		/**
		 * This flag must be true for sendMessage() to forward anything and for executeNetwork() to
		 * send the request. run() sets it, and stopTask() clears it.
		 */
		public boolean isRun = false;
		/**
		 * send url path
		 */
	public String url;
		
		/**
		 * network return string
		 */
	public String webContent;
	
	/**
	 * The copy constructor and toString() carry this value, but getBundle() does not store it.
	 */
	public Object attach;
		
		/**
		 * status value
		 */
	public int state = REQ_WAIT;
	/**
	 * task token
	 */
	public String token = null;
	
	public String verifyCode = null;
	
	public boolean isBelongsContinQueue = false;
	/** set when a stop has been requested */
	public boolean isReqStop = false;
	
	public int retryCount = 3;
	
	
	/**
	 * Uses taskId and token, the same fields equals() compares. For example, taskId 5 with a null
	 * token gives 31*1+5 = 36, then 31*36+0 = 1116.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + taskId;
		result = prime * result + ((token == null) ? 0 : token.hashCode());
		return result;
	}

	/**
	 * Two tasks are equal only if they are of exactly the same class and have the same taskId and
	 * the same token, where two null tokens count as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NetworkTask other = (NetworkTask) obj;
		if (taskId != other.taskId)
			return false;
		if (token == null) {
			if (other.token != null)
				return false;
		} else if (!token.equals(other.token))
			return false;
		return true;
	}

	public NetworkTask(int taskId){
		this.taskId = taskId;
	}
	
	/**
	   * @return the manager
	   */
  public NetworkTaskManager getManager() {
      return manager;
  }
	
	/**
	 * Reads the keys that getBundle() writes. A missing "state" reads as 0, which is REQ_SUCC,
	 * while task_id and web_status default to -1. jsonKey is not restored, so it stays the empty
	 * map from its field initializer.
	 */
	public NetworkTask( Bundle bs ){
		url = bs.getString("url");
		jsonStr = bs.getString("jsonStr");
		webContent = bs.getString("web_content") ;
		token = bs.getString("token");
		state = bs.getInt("state");
		verifyCode = bs.getString("verify");
		taskId = bs.getInt("task_id", -1 );
		mWebStatus = bs.getInt("web_status", -1 );
		isRun = bs.getBoolean("is_run");
		isBelongsContinQueue = bs.getBoolean("is_contin_queue");
		isReqStop = bs.getBoolean("is_req_stop");
	}
	public Bundle getBundle(){
		Bundle bs = new Bundle();
		bs.putString("url", url);
		bs.putString("jsonStr", jsonStr);
		bs.putString("web_content", webContent);
		bs.putString("token", token);
		bs.putInt("state", state);
		bs.putString("verify", verifyCode);
		bs.putInt("task_id", taskId);
		bs.putInt("web_status", mWebStatus);
		bs.putBoolean("is_run", isRun);
		bs.putBoolean("is_contin_queue", isBelongsContinQueue);
		bs.putBoolean("is_req_stop", isReqStop);
		return bs;
	}
	
	public NetworkTask(int taskId, String url) {
		super();
		this.taskId = taskId;
		this.url = url;
	}

	public NetworkTask(int taskId, String url, Map jsonKey) {
		super();
		this.url = url;
		this.jsonKey = jsonKey;
		this.taskId = taskId;
	}

	public NetworkTask(int taskId, String url, String jsonStr) {
		super();
		this.url = url;
		this.taskId = taskId;
		this.jsonStr = jsonStr;
	}

	/**
	 * Field initializers run before every constructor body, so jsonKey starts as an empty HashMap
	 * even though it is declared below the constructors. The Map constructor replaces it with the
	 * caller's own map object without copying it.
	 */
	protected String jsonStr;
	protected Map jsonKey = new HashMap();
	
	public String getPara( String key ){
		if( jsonKey == null ) return null;
		return (String)jsonKey.get(key);
	}
	
	/**
	 * Copies the parameters into a new Hashtable, so a later addPara() on either task does not
	 * change the other. If the source map is null, this task keeps its initial empty HashMap.
	 */
	public NetworkTask( NetworkTask task ){
		taskId = task.taskId;
		url = task.url;
		jsonStr = task.jsonStr;
		if( task.jsonKey != null ){
			this.jsonKey = new Hashtable();
			if( task.jsonKey != null && task.jsonKey.size() > 0 ){
				this.jsonKey.putAll( task.jsonKey );
			}
		}
		
		state = task.state;
		isRun = task.isRun;
		webContent = task.webContent;
		mWebStatus = task.mWebStatus;
		attach = task.attach;
		
		token = task.token;
		verifyCode = task.verifyCode;
		isBelongsContinQueue = task.isBelongsContinQueue;
		isReqStop = task.isReqStop;
	}
	
	public String getResult(){
		return webContent;
	}

	/**
	 * Returns the parameter value stored under the given key.
	 */
	public String getJsonValue( String key ){
		if( jsonKey == null ) return null;
		return (String)jsonKey.get(key);
	}
	
	/**
	 * 獲取網絡連接狀態
	 */
	public int getStatus(){
		return mWebStatus;
	}
	
	/**
	 * 獲取資源狀態
	 */
	public int getResCode(){
		return state;
	}
	
	@Override
	public void run() { 
		// A task that was already stopped returns without sending any state.
		if( isReqStop ){
			GlobalLog.w( "NID: " + taskId + " HAS REQ STOP" );
			return;
		}
		// Stores the failure before anything is sent. The manager hears of it only if isRun was
		// already true, because sendMessage() checks that flag.
		if( url == null ){
			GlobalLog.w( "NID: " + taskId + " URL IS NULL" );
			state = REQ_FAILED;
			sendMessage();
			return;
		}
		// isRun must be set before this first sendMessage(), or the REQ_START callback would be
		// dropped.
		isRun = true;
		state = REQ_START;
		sendMessage();
		// executeNetwork() fails immediately on a null map, so a missing map is replaced here with
		// an empty one and the POST goes out with no fields.
		if( jsonKey == null ) jsonKey = new HashMap();
		long time = SystemClock.uptimeMillis();
		boolean exe = executeNetwork();
		if( !exe ){
			GlobalLog.e( "NID: " + taskId + " EXE FAILED" );
		}
		long time2 = SystemClock.uptimeMillis();
		GlobalLog.d( "NID: " + taskId + " EXE TIME: " + (time2 - time) + " STATUS: " + mWebStatus);
		GlobalLog.i( "NID: " + taskId + " WEB RES: " + webContent );
		
		// Sends the REQ_SUCC or REQ_FAILED that executeNetwork() left in state.
		sendMessage();
		
	}
	/**
	 * Does not abort a request already in flight. executeNetwork() still runs to the end, but with
	 * manager null and isRun false none of its results are reported.
	 */
	public void stopTask(){
		GlobalLog.e("Network Task REQ STOP");
		this.manager = null;
		isRun = false;
		isReqStop = true;
	}

	/**
	 * @param manager the manager to set
	 */
  void setManager(NetworkTaskManager manager) {
      this.manager = manager;
  }
  
  protected void sendMessage( ){
		GlobalLog.e( "send message: " + taskId + " state: " + state );
		// Reads the field once into a local, so a concurrent stopTask() that nulls manager after
		// the check cannot cause a NullPointerException here.
		NetworkTaskManager m = manager;
		if( isRun && m != null ){
		  m.onTaskStateChanged(state, this);
		}
	}
	
	/**
	 * A null value is stored as "", because a Hashtable rejects null values; the field is then
	 * sent with an empty value.
	 */
	public void addPara( String key, String value ){
		if( jsonKey == null ) jsonKey = new Hashtable();
		if( value == null ) value = "";
		jsonKey.put( key, value );
	}
	
	  /**
	   * do network exe, in thread
	   */
	protected boolean executeNetwork() {
		// If any of these three checks fails, no request is made, the status is -1 and the state
		// is REQ_FAILED.
		if(url == null || jsonKey == null || !isRun){
			mWebStatus = -1;
			state = REQ_FAILED;
			return false;
		}
		// Setting failure first means that any exception below leaves state at REQ_FAILED with no
		// content.
		state = REQ_FAILED;
		webContent = null;
		GlobalLog.e( "URL: " + url );
		DefaultHttpClient httpclient = new DefaultHttpClient();  
		HttpPost httpPost = new HttpPost(url);
		List params = new ArrayList();
		String key, key_value;
		
		Set<String> set = jsonKey.keySet();
		for (Iterator it = set.iterator(); it.hasNext();) {
			key = (String)it.next();
			key_value = (String)jsonKey.get(key);
			params.add(new BasicNameValuePair(key,key_value));	
		} 
		GlobalLog.e( "jsonKey : " + jsonKey.toString() );
		try {
			httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}  
		try{
			// Both the connect timeout and the read timeout are 30 seconds.
			httpclient.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000);
			httpclient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 30000);
			httpclient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, System.getProperty("http.agent"));
			HttpResponse response = null;
			HttpEntity entity;
			int code;
			response = (HttpResponse)httpclient.execute(httpPost);
			code = response.getStatusLine().getStatusCode();
			if (null != response && (entity = response.getEntity()) != null) {
				webContent = EntityUtils.toString(entity);
				if( webContent != null )
				GlobalLog.e( "res content: "+ webContent );
			}
			// Only 200, 404 and 500 are recorded. Any other code leaves mWebStatus at its earlier
			// value, which is -1 for a fresh task, and that then counts as a failure at the check
			// below.
			if (code == 200) {             //服务器响应已請求
				mWebStatus = code;
			}else if (code == 404) {      //请求失败.请求的网页不存在(资源未找到)
				mWebStatus = (code);
			}else if (code == 500) {      //服务器错误
				mWebStatus = (code);
			}
		}catch(ClientProtocolException cpe) {                        //协议错误
			mWebStatus = 900;
		}catch (ConnectTimeoutException cte) {                 //连接超时
			mWebStatus = 901;
		}catch (InterruptedIOException iioe) {
			mWebStatus = 902;
		}catch (IOException ioe) {
			mWebStatus = 903;
		}catch(Exception e) {
			mWebStatus = -1;
		}finally{
			// Runs on every path, so the connection manager of this per-call client is always
			// released.
			httpclient.getConnectionManager().shutdown();
		}
		GlobalLog.e( "server connect res: "+ mWebStatus );
		// Any status other than 200, including 404 and 500, discards the body. getResult()
		// therefore returns null whenever the request fails.
		if( mWebStatus != 200 ){
			if( webContent != null )
				GlobalLog.e( "Network Error: " + webContent );
			webContent = null;
			state = REQ_FAILED;
			return false;
		}
		
		state = REQ_SUCC;
		return true;
	}
	
	@Override
	public String toString() {
		return "NetworkTask [mWebStatus=" + mWebStatus + ", taskId=" + taskId + ", isRun=" + isRun + " url=" + url
				+ ", verify=" + verifyCode + ", jsonStr=" + jsonStr + ", attach=" + attach + ", webContent="
				+ webContent + ", state=" + state + ", token=" + token + ", jsonKey=" + jsonKey + "]";
	}
	/**
	 * A task counts as running only while it is started and no stop has been requested.
	 */
	public boolean isRunning(){
		if( !isRun || isReqStop ) return false;
		return true;
	}
	
}
