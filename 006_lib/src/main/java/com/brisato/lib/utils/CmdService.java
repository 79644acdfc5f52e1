/*
 * Bound service that hands its binder to clients and fans commands out to the remote callbacks
 * held in a RemoteCallbackList. broadcastCmd wraps a command in a task and posts it to a
 * HandlerThread started in onCreate. The task then calls onCommandReceived with the command's data
 * on each callback. A command passed while the handler is null, before onCreate or after
 * onDestroy, is dropped without notice. handleCmd is an empty hook here.
 */
package com.brisato.lib.utils;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

public class CmdService extends Service {
    private CmdBinder binder;
    protected RemoteCallbackList callbacks;
    private Handler handler;
    Handler mHandler;
    private HandlerThread thread;

    // delivers a command to every registered callback on the worker thread
    final class CmdBroadcastTask implements Runnable {
        CmdMessage cmd;
        private CmdService service;

        CmdBroadcastTask() {
            this.service = CmdService.this;
        }

        @Override
        public final void run() {
            // RemoteCallbackList allows only one broadcast at a time, so the list is locked to
            // keep any other code that synchronizes on it from starting a second one.
            synchronized (this.service.callbacks) {
                int size = this.service.callbacks.beginBroadcast();
                for (int i = 0; i < size; i++) {
                    CmdCallback callback = (CmdCallback) this.service.callbacks.getBroadcastItem(i);
                    if (callback != null && this.cmd != null) {
                        try {
                            String mName = callback.getPackage();
                            // Callbacks that report no package are skipped and never get the
                            // command.
                            if (mName != null) {
                                callback.onCommandReceived(this.cmd.data);
                            }
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Must run after the loop, or the next beginBroadcast on this list would fail.
                this.service.callbacks.finishBroadcast();
            }
        }
    }

    public CmdService() {
        this.callbacks = new RemoteCallbackList();
        this.binder = new CmdBinder(this);
        this.handler = null;
        this.thread = null;
        this.mHandler = new Handler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The thread name carries the runtime class name, so each service subclass gets its own
        // recognisable worker thread.
        this.thread = new HandlerThread(new StringBuilder("cmd-msg-").append(getClass().getName()).toString());
        this.thread.start();
        this.handler = new Handler(this.thread.getLooper());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.thread != null && this.handler != null) {
            // Quitting the looper drops tasks still queued, so pending broadcasts are lost on
            // destroy.
            this.thread.quit();
            this.handler = null;
            this.thread = null;
        }
    }

    protected final void broadcastCmd(CmdMessage cmd) {
        if (cmd != null) {
            CmdBroadcastTask task = new CmdBroadcastTask();
            task.cmd = cmd;
            if (this.handler != null) {
                this.handler.post(task);
            }
        }
    }

    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    protected void handleCmd(CmdMessage command) {
    }
}
