/*
 * Batches controller key events on a background thread: enqueue adds events to a bounded queue,
 * and run waits for one, sleeps intervalTime so later events can pile up, then drains the queue
 * and passes the whole batch to dispatchKeyEvents in arrival order. Locking on eventQueue keeps
 * removeEvent and the drain step from interleaving, and close stops the loop by clearing isRun and
 * waking the blocked take.
 */
package com.brisato.lib.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 按键事件的分发线程
 */
final class KeyEventDispatchThread extends Thread {

    /**
     * Holds at most 1024 events; offer in enqueue returns false once it is full.
     */
    private BlockingQueue eventQueue = new LinkedBlockingQueue(1024);
    private List pendingEvents = new ArrayList();

    private boolean isRun = true;
    private long intervalTime = 25;

    private ControllerServiceImpl controllerService;

    public KeyEventDispatchThread(ControllerServiceImpl s) {
        this.controllerService = s;
    }

    @Override
    public final void run() {
        while (isRun) {
            try {
                ControllerKeyEvent event = (ControllerKeyEvent) eventQueue.take();
                if (!isRun) {
                    return;
                }

                // The taken event is already out of the queue during this sleep, so removeEvent
                // can no longer cancel it; only events still queued can be removed.
                Thread.sleep(intervalTime);
                synchronized (eventQueue) {
                    if(event!=null){
                        pendingEvents.clear();
                        pendingEvents.add(event);
                        eventQueue.drainTo(pendingEvents);
                        controllerService.dispatchKeyEvents(((ControllerKeyEvent[]) pendingEvents.toArray(new ControllerKeyEvent[pendingEvents.size()])));
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 添加事件
     */
    public final boolean enqueue(int keyFlag, int repeatCount) {
        if (!isRun) {
            return false;
        }

        ControllerKeyEvent event = new ControllerKeyEvent(1, repeatCount, keyFlag);
        return eventQueue.offer(event);
    }

    public final void removeEvent(int keyFlag, int repeatCount) {
        synchronized (eventQueue) {
            ControllerKeyEvent event = new ControllerKeyEvent(1, repeatCount, keyFlag);
            // Finding the event relies on ControllerKeyEvent equality with an event built from the
            // same arguments.
            eventQueue.remove(event);
        }
    }

    public final void close() {
        isRun = false;
        // The wake-up event is returned by take, and run sees isRun false and returns before
        // dispatching it.
        eventQueue.offer(new ControllerKeyEvent());//添加一个空事件唤醒线程
    }

    /**
     * 设置事件分发的时间间隔,默认25,单位：毫秒
     */
    public final void setIntervalTime(long delayTime) {
        // Takes effect from the next sleep; a larger value gathers bigger batches but delays each
        // batch's first event by that much.
        this.intervalTime = delayTime;
    }
}
