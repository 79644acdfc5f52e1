package com.brisato.lib.controller;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Injects input events through Instrumentation on its own HandlerThread, because Instrumentation's
 * synchronous send calls can't run on the main thread.
 */
final class InstrumentationInjector implements EventInjector {
   private ControllerServiceImpl controllerService;
   private Instrumentation instrumentation;
   private Handler mHandler;
   private HandlerThread handlerThread;

   public InstrumentationInjector(ControllerServiceImpl target) {
      this.controllerService = target;
      this.instrumentation = new Instrumentation();
   }

   @Override
   public void attach(Context ctx) {
   }

   @Override
   public final void injectEvent(InputEvent event, int delay) {
      // The handler and thread are created lazily on the first injection.
      if(this.mHandler == null) {
         this.quitThread();
         this.handlerThread = new HandlerThread("insturment-thread");
         this.handlerThread.start();
         this.mHandler = new Handler(this.handlerThread.getLooper());
      }

      if(this.mHandler != null) {
         // A delay of 0 posts at once; any other delay is passed to postDelayed as milliseconds.
         if(delay == 0) {
            this.mHandler.post(new InstrumentationInjector.InjectEventTask(event));
         } else {
            this.mHandler.postDelayed(new InstrumentationInjector.InjectEventTask(event), (long)delay);
         }

      }
   }

   @Override
   public final void quitThread() {
      if(this.handlerThread != null) {
         this.handlerThread.quit();
         this.handlerThread = null;
      }

   }

   /**
    * Blocks until the event is delivered and always returns 0. Events that are neither KeyEvent
    * nor MotionEvent are ignored.
    */
   public final int dispatchSync(InputEvent event) {
      if(event instanceof KeyEvent) {
         this.instrumentation.sendKeySync((KeyEvent)event);
      } else if(event instanceof MotionEvent) {
         this.instrumentation.sendPointerSync((MotionEvent)event);
      }

      return 0;
   }

   final class InjectEventTask implements Runnable {
      private boolean consumed;
      private InputEvent event;
      private InstrumentationInjector owner;

      public InjectEventTask(InputEvent event) {
         this.owner = InstrumentationInjector.this;
         this.consumed = false;
         this.event = event;
      }

      @Override
      public final void run() {
         try {
            if(this.owner.controllerService != null && this.owner.controllerService.isSysEventEnabled() && this.event.getDeviceId() == '\uffff' && this.owner.controllerService.sendSysEvent(this.event)) {
               return;
            }

            // Only key events are dispatched here; other events are just logged.
            if(this.event instanceof KeyEvent) {
               GlobalLog.e("SEND GTD LV INPUT EVENT: " + this.event);
               this.owner.dispatchSync(this.event);
            }

            GlobalLog.v("SEND EVENT: " + this.event + "\nRES: 0");
         } catch (Exception e) {
            e.printStackTrace();
            return;
         }

      }
   }
}
