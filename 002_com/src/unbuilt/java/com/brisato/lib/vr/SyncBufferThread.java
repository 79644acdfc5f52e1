/*
 * Hands pushed int frames to the event system through a 20-slot ring buffer. push writes at
 * writeIndex and run consumes at readIndex, each side advancing only its own index, so one
 * producer can share the ring with this thread. One slot stays empty, so at most 19 frames wait,
 * and a push into a full ring drops its frame. While active, the loop polls without sleeping;
 * setActive(false) parks it on lock until it is reactivated or destroyed.
 */
package com.brisato.lib.vr;

import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;

public final class SyncBufferThread extends Thread {
	private long lastDispatchNanos = 0;
	private int capacity = 20;
	private int[][] ring = new int[capacity][];
	private volatile int readIndex = 0;
	private volatile int writeIndex = 0;
	private Object lock = new Object();
	private volatile boolean active = false;
	private volatile boolean destroyed = false;
	private int mWidth, mHeight;
	
	public SyncBufferThread() {
		setName("sync-buffer");
		this.active = true;
	}
	
	@Override
	public final void run() {
		while (!destroyed) {
			if (!active) {
				try {
					synchronized (lock) {
						try
						{
							if (!active && !destroyed) lock.wait();
						}
						catch (InterruptedException e)
						{
						    e.printStackTrace();
						}
					}
				} catch (Exception e) {
					Log.e("ccc", e.getLocalizedMessage());
				}
				
			}
			if (destroyed)break;
		    int[] frame = null;
		    if (readIndex != writeIndex) {
		        frame = ring[readIndex];
		        readIndex = (readIndex + 1) % capacity;
		    }
			if (frame != null) {
			    final long nowNanos = System.nanoTime();
			    if (lastDispatchNanos == 0) {
			        lastDispatchNanos = nowNanos;
			    }
			    // At most one e_sbr event goes out per 16 ms. A frame dequeued sooner than that
			    // after the last dispatch is discarded, and so is the very first frame, since it
			    // only seeds lastDispatchNanos.
			    if ((nowNanos - lastDispatchNanos) > 16_000_000) {
			        BrisatoEvent e = BrisatoEvent.newInstance("e_sbr");
			        e.setObjData("data", frame);
			        e.setObjData("width", mWidth);
			        e.setObjData("height", mHeight);
			        BrisatoEventManager.getInstance().dispatchEvent(e);
			        lastDispatchNanos = nowNanos;
			    }
			}
		}

		Log.d("ccc","BrisatoSyncBufferThread.exit.success!");
	}
	
	public final void push(int width, int height, int[] data) {
		this.mWidth = width;
		this.mHeight = height;
		int nextWriteIndex = (writeIndex + 1) % capacity;
		if (nextWriteIndex != readIndex) {
		    ring[writeIndex] = data;
	        writeIndex = nextWriteIndex;
		}
	}
	
	public final void setActive(boolean v) {
	    if (v && this.active || (!v && !this.active)) return;
	    if (v && !this.active) {
	    	synchronized (lock) {
				this.active = v;
				lock.notifyAll();
			}
	    }
		this.active = v;
	}
	
	public final void onDestroy() {
		this.destroyed = true;
		if (!this.active) {
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}
}
