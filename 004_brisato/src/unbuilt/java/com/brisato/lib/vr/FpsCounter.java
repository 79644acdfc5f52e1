/*
 * Counts rendering frames and related events under a shared lock, while a background thread wakes
 * about once a second to compute and log two frame rates and then zero all counters. Callers start
 * and stop collection, and the event methods increment counters between reports. markPending and
 * endFrame bracket work for slot 0 or 1; while a slot is pending, onFboFrame (slot 0) and
 * onNvrFrame (slot 1) also count presented frames. Two static helpers compile GLES 2.0 shaders and
 * link them into a program, returning 0 on failure.
 */
package com.brisato.lib.vr;

import android.opengl.GLES20;
import android.util.Log;

public class FpsCounter {
	
	/**
	 * Inner thread that reads and resets the enclosing counter's fields, always while holding its
	 * lock.
	 */
	final class StatThread extends Thread
	{
		public volatile boolean running = true;
		private FpsCounter owner;
		
		public StatThread()
		{
			super("StatThread");
			owner = FpsCounter.this;
		}
		
		@Override
		public final void run()
		{
			// running is volatile, so stop() on another thread is seen here; the check after the
			// sleep skips the final report when stop() arrives mid-sleep.
			while (running)
			{
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if (!running)
					return;
				
				synchronized (owner.lock)
				{
				int tmpFrameCount = owner.frameCount;
				long tmpStartTime = owner.startTime;
				
				owner.frameCount = 0;
				owner.startTime =  System.currentTimeMillis();
				
				// The rate uses the measured window, not a fixed second: 120 frames over 1002 ms
				// gives 120 * 1000 / 1002 ≈ 119.76.
				float fps = tmpFrameCount * 1000f / ( owner.startTime - tmpStartTime);
				
				tmpStartTime = owner.dtrStartTime;
				int tmpDtrFrames = owner.dtrFrames;
				owner.dtrFrames = 0;
				owner.dtrStartTime = System.currentTimeMillis();
				float dtrFps = tmpDtrFrames * 1000f / ( owner.dtrStartTime - tmpStartTime);
				
				Logger.warn("NVR FBO FPS: " + fps + " >> DTR FPS: " + dtrFps);
				
				// Every other counter is zeroed each window, so values seen between reports cover
				// only the current window.
				owner.nvrFrames = owner.fboFrames = owner.fboPresented = owner.dtrPresented = owner.sdkEvents = owner.unrealEvents = 0;
				owner.slowFrames[0] = owner.slowFrames[1] = 0;
				owner.completedCounts[0] = owner.completedCounts[1] = 0;
				}
			}
		}
	}
	
	private StatThread statThread;
	
	private boolean pending[] = new boolean[2];
	int[] slowFrames = new int[2];
	int[] completedCounts = new int[2];
	
	public final void countFrame()
	{
		synchronized (lock)
		{
			frameCount++;
		}
	}
	
	public final void start()
	{
		// Calling start while a thread is running does nothing; both timestamps are reset so the
		// first window measures from now.
		if (statThread != null && statThread.running)
			return;
		
		startTime = dtrStartTime = System.currentTimeMillis();
		statThread = new StatThread();
		statThread.start();
		Logger.debug("FPS: VR SDK start collection");
	}
	
	public final void stop()
	{
		if(statThread != null)
		{
			// Only clears the flag and drops the reference; the thread exits after its current
			// sleep and is not joined.
			statThread.running = false;
			statThread = null;
			Logger.debug("FPS: VR SDK stop collection");
		}
	}
	
	public final boolean isCollecting() { 
		return statThread != null && statThread.running ? true : false; 
	};
	
	int frameCount = 0;
	long startTime = 0;
	long dtrStartTime = 0;
	int dtrFrames = 0;
	
	int nvrFrames = 0;
	int fboFrames = 0;
	int fboPresented = 0;
	
	int dtrPresented = 0;
	int sdkEvents = 0;
	int unrealEvents = 0;
	
	public final void onNvrFrame(long sdkTime)
	{
		synchronized (lock)
		{
			nvrFrames ++;
			
			if(pending[1]) dtrPresented ++;
		}
	}
	
	public final void onFboFrame()
	{
		synchronized (lock)
		{
			fboFrames ++;
		
			if(pending[0]) fboPresented++;
		}
	}
	
	public final void markPending(int id) {
		pending[id] = true;
	}
	
	public final void endFrame(int id, int duration)
	{
		synchronized (lock)
		{
			pending[id] = false;
			completedCounts[id]++;
			// A duration above 8 counts as slow; 8 itself does not.
			if(duration > 8) slowFrames[id]++;
		}
	}
	
	private Object lock = new Object();
	
	public final void onSdkEvent()
	{
		synchronized (lock)
		{
			sdkEvents++;
		}
	}
	
	public final void onUnrealEvent()
	{
		synchronized (lock)
		{
			unrealEvents++;
		}	
	}
	

	/**
	 * Returns a shader handle, or 0 if creation or compilation failed; on a compile failure the
	 * info log is printed and the shader deleted.
	 */
	public static int compileShader(int type, String shaderCode){
		
	    int shader = GLES20.glCreateShader(type);

	    if (shader != 0) {
	        GLES20.glShaderSource(shader, shaderCode);
	        GLES20.glCompileShader(shader);
	        int[] compiled = new int[1];
	        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
	        if (compiled[0] == 0) {
	            Log.e("ES20_ERROR", "Could not compile shader " + type + ":");
	            Log.e("ES20_ERROR", GLES20.glGetShaderInfoLog(shader));
	            GLES20.glDeleteShader(shader);
	            shader = 0;
	        }
	    }
	    return shader;
	}
	
	public static int createProgram(String vertexSource, String fragmentSource) {
	    int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
	    if (vertexShader == 0) {
	        return 0;
	    }

	    int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
	    if (pixelShader == 0) {
	        GLES20.glDeleteShader(vertexShader);
	        return 0;
	    }

	    int program = GLES20.glCreateProgram();
	    if (program != 0) {
	        GLES20.glAttachShader(program, vertexShader);
	        GLES20.glAttachShader(program, pixelShader);
	        GLES20.glLinkProgram(program);
	        int[] linkStatus = new int[1];
	        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
	        if (linkStatus[0] != GLES20.GL_TRUE) {
	            Log.e("ES20_ERROR", "Could not link program: ");
	            Log.e("ES20_ERROR", GLES20.glGetProgramInfoLog(program));
	            GLES20.glDeleteProgram(program);
	            program = 0;
	        }
	    }
	    // Deleting the shaders here is safe after linking, because GL defers deletion while they
	    // remain attached to the program.
	    GLES20.glDeleteShader(vertexShader);
	    GLES20.glDeleteShader(pixelShader);
	    return program;
	}
}
