/*
 * Holds a single-producer ring buffer of pixel arrays and runs a consumer thread that dispatches
 * queued frames as "e_sbr" events carrying the data, width and height through BrisatoEventManager.
 * A frame is sent only when more than 16 ms have passed since the last send; frames dequeued
 * sooner are dropped. enqueue feeds the ring; setPaused and onDestroy control waiting and exit;
 * the thread starts paused.
 */
package com.brisato.lib.vr;

import android.util.Log;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventManager;

public final class SyncBufferThread extends Thread {
    private volatile boolean paused = false;
    private volatile boolean destroyed = false;
    private Object lock = new Object();
    private long lastSyncTime = 0;
    /**
     * With 20 slots the ring holds at most 19 frames.
     */
    private int capacity = 20;
    private int[][] buffer;
    private int readIndex;// 读
    /**
     * writeIndex is written only by enqueue and readIndex only by run, so each index has one
     * writer.
     */
    private volatile int writeIndex;// 写
    private int mWidth;
    private int mHeight;

    public SyncBufferThread() {
        // 环形队列，最多容纳 capacity - 1 个元素
        buffer = new int[capacity][];
        readIndex = 0;
        writeIndex = 0;
        this.setName("sync-buffer");
        this.paused = true;
    }

    @Override
    public final void run() {
        while (!destroyed) {
            try {
                // The thread waits on the lock only while paused is false; while paused is true it
                // loops without waiting, polling the queue.
                if (!paused) {
                    synchronized (lock) {
                        try {
                            if (!paused && !destroyed) {
                                lock.wait();
                            }
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("ccc", ex.getLocalizedMessage());
            }
            if (destroyed) {
                break;
            }
            int[] pixelArray = null;
            if (readIndex == writeIndex) {
                // readIndex = writeIndex 表示队列空
                pixelArray = null;
            } else {
                // 取出队列头部的数据块
                int[] thisPixels = buffer[readIndex];
                readIndex = (readIndex + 1) % capacity;
                pixelArray = thisPixels;
            }
            if (pixelArray != null) {
                long thisSyncTime = System.nanoTime();
                // The first frame only sets the baseline (difference 0), so it is not sent. Later
                // frames go out only when more than 16,000,000 ns have passed since the last send.
                if (lastSyncTime == 0) {
                    lastSyncTime = thisSyncTime;
                }
                if ((thisSyncTime - lastSyncTime) > 16000 * 1000L) {
                    BrisatoEvent tvEvent = BrisatoEvent.newInstance("e_sbr");
                    tvEvent.setObjData("data", pixelArray);
                    tvEvent.setObjData("width", mWidth);
                    tvEvent.setObjData("height", mHeight);
                    BrisatoEventManager.getInstance().dispatchEvent(tvEvent);
                    lastSyncTime = thisSyncTime;
                }
            }
        }// end while
        Log.d("ccc", "BrisatoSyncBufferThread.exit.success!");
    }

    /**
     * 队列未满时加入像素数据，队列已满时丢弃。
     */
    public final void enqueue(int width, int height, int[] pixels) {
        // Size is stored even when the frame is dropped, and each event reports the latest stored
        // size.
        mWidth = width;
        mHeight = height;
        // Full when the next write slot equals readIndex: with readIndex 0 and writeIndex 19, (19
        // + 1) % 20 = 0, so the frame is dropped.
        if ((writeIndex + 1) % capacity != readIndex) {
            buffer[writeIndex] = pixels;
            writeIndex = (writeIndex + 1) % capacity;
        }
    }

    /**
     * 处理线程的运行状态，注意--因为该线程是纹理渲染线程的处理分支，所以，无论如何也应该保证两个线程的状态保持一致。
     *
     * @param willPause 即将要执行的线程状态操作
     */
    public final void setPaused(boolean willPause) {
        // A call that matches the current state returns early.
        if (willPause && paused || (!willPause && !paused)) {
            return;
        }
        // Only a change to paused notifies, waking a thread blocked in the unpaused wait.
        if (willPause && !paused) {
            synchronized (lock) {
                paused = willPause;
                lock.notifyAll();
            }
        }
        paused = willPause;
    }

    /**
     * 通知结束线程运行 .
     */
    public final void onDestroy() {
        destroyed = true;
        // Notifies only when not paused, since that is the only state in which the thread waits.
        if (!paused) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }
}
