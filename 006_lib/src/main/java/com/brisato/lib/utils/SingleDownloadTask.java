/*
 * Downloads one byte range of a remote file into the same offsets of a local file, so several
 * instances can fill one file in parallel. The constructor works out how many bytes the range
 * should hold. run() issues a ranged GET, copies 10 KB chunks into a RandomAccessFile until the
 * stream ends or isRun is cleared, and marks the segment complete only if exactly that many bytes
 * arrived. stopTask() closes the connection and the streams from another thread, while pause()
 * only clears the flag.
 */
package com.brisato.lib.utils;

import android.os.Bundle;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public final class SingleDownloadTask extends DownloadFileTask {
	
	private URL url;
	private File file;
	private long startPosition;
	private long endPosition;
	protected boolean complete = false;
	protected long downloadSize = 0;
	protected int id;
	
	private InputStream inputStream = null;
	private RandomAccessFile randomAccessFile = null;
	private HttpURLConnection connection = null;
	private long targetSize = 0;
	boolean failed = false;
	int retryCount = 3;
	
	/**
	 * A bad URL leaves this.url null, and run() then ends in its catch with failed set. With
	 * totalSize 1000, the range 500..1000 ends at totalSize and needs 1000-500 = 500 bytes, while
	 * the range 0..499 needs 499-0+1 = 500 bytes.
	 */
	public SingleDownloadTask( int id, long totalSize, String url, File file, long startPosition, long endPosition ){
		super(id, url, file.getParent(), file.getName(), totalSize );
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.file = file;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.id = id;
		
		complete = false;
		// An empty range starts out complete, so run() returns without connecting.
		if( startPosition == endPosition ){
			complete = true;
		}
		
		// the last segment ends at totalSize, so it is not inclusive
		if( endPosition == this.totalSize ){
			targetSize = this.totalSize - startPosition;
		}else{
			targetSize = endPosition - startPosition +1;
		}
		
	}

	/**
	 * Adds the segment's range, progress and completion to the Bundle from the superclass, or to a
	 * new one if the superclass returns null.
	 */
	@Override
	public final Bundle getBundle() {
		Bundle bs = super.getBundle();
		if( bs == null ) bs = new Bundle();
		bs.putInt("id", id);
		bs.putString("down_url", url.toString() );
		bs.putString("file_path", file.getAbsolutePath() );
		bs.putLong("start_position", startPosition );
		bs.putLong("end_position", endPosition );
		bs.putLong("download_size", downloadSize );
		bs.putBoolean("compelte", complete );
		bs.putBoolean("is_run", isRun );
		return bs;
	}
	
	/**
	 * 需要新開一個線程來執行
	 */
	@Override
	public final void run() {
		try{
			if( isReqStop ){
				GlobalLog.w( "HAS REQ STOP" );
				return;
			}
			isRun = true;
			failed = false;
			// A completed segment keeps its count; a rerun of an unfinished one rewrites the whole
			// range from startPosition, so its count restarts at zero.
			if( complete ){
				return;
			}
			downloadSize = 0;
			connection = (HttpURLConnection) this.url.openConnection();
			connection.setConnectTimeout(10000);
			connection.setRequestMethod("GET");
			// The HTTP Range header counts both ends inclusively, so bytes 0-499 request 500
			// bytes.
			connection.setRequestProperty("Range", "bytes=" + startPosition + "-" + endPosition);
			inputStream = connection.getInputStream();
			// The "rwd" mode writes each change to the file content through to storage
			// synchronously. Seeking to startPosition lets each segment write only its own part of
			// the file.
			randomAccessFile = new RandomAccessFile(file, "rwd");
			randomAccessFile.seek(startPosition);
			byte[] buffer = new byte[1024*10];
			int len = 0;
			// read() returns -1 at end of stream. Checking isRun on each chunk makes pause() or
			// stopTask() take effect within about 10 KB.
			while ((len = inputStream.read(buffer)) >= 0) {
				if( !isRun ) break;
				randomAccessFile.write(buffer, 0, len);
				this.downloadSize += len;
			}
			GlobalLog.i( "S" + id + " DOWNLOAD SIZE: " + downloadSize + " target: " + this.targetSize );
			
			// An early stop or a short response leaves complete false, so a later run() downloads
			// the whole range again.
			if( downloadSize == this.targetSize ) complete = true;
		}catch(Exception e ){
			e.printStackTrace();
			failed = true;
		}finally{
			try{
              if (connection != null)  
              {  
            	  connection.disconnect();  
            	  connection = null;
              }  
              
	            if (inputStream != null)  
	            {  
	            	inputStream.close();  
	            	inputStream = null;
	            }  
	              
	            if (randomAccessFile != null)  
	            {  
	            	randomAccessFile.close();  
	            	randomAccessFile = null;
	            }
			}catch( Exception e ){
				
			}
			
		}
	}
	
	/**
	 * Unlike stopTask(), this leaves the connection open, and run() closes it itself at the next
	 * chunk.
	 */
	public final void pause(){
		isRun = false;
		super.stopTask();
	}
	
	
	
	/**
	 * Closing the connection and streams from another thread can end a read that is blocked, with
	 * an exception; run() records that as failed.
	 */
	@Override
	public final void stopTask() {
		GlobalLog.e( "Single Download TASK REQ STOP: " + id );
		this.isRun = false;
			try {
	            if (connection != null)  
	            {  
	            	connection.disconnect();
	            	connection = null;
	            }
	            
	            if (inputStream != null)  
	            {  
	        	try {
	        	    inputStream.close();
	        	} catch (IOException e) {
	        	    e.printStackTrace();
	        	}
	        	inputStream = null;
	            }  
	              
	            if (randomAccessFile != null)  
	            {  
	        	try {
	        	    randomAccessFile.close();
	        	} catch (IOException e) {
	        	    e.printStackTrace();
	        	}  
	        	randomAccessFile = null;
	            }  
			}catch( Exception e ){
				
			}
		super.stopTask();
	}
}
