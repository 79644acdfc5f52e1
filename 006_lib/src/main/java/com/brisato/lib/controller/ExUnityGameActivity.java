package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * NativeActivity that routes input through the controller service and lets an exit manager handle
 * exit keys.
 */
public class ExUnityGameActivity extends NativeActivity implements OnKeyListener {
   protected boolean isSupportBrisatoControl = true;
   private ExitHandler exitManager;
   protected static final String TAG = "BRISATO SDK";
   private ControllerService mControllerService;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // The key listener, stick simulation, dpad mode and ready listener are all set before
      // register.
      this.mControllerService = Controller.getControllerService(this);
      this.mControllerService.setKeyListener(this);
      this.exitManager = this.mControllerService.getExitManager();
      StickSimService.StickSimConfig config = new StickSimService.StickSimConfig(0, 1);
      this.mControllerService.getStickSimService().startStickSim(config);
      this.mControllerService.getDpadService().startDpadMode(1);
      this.mControllerService.setControllerServiceListener(new ControllerService.OnControllerSeviceListener() {
         @Override
         public final void onControllerServiceReady(boolean s) {
            GlobalLog.d("EX  UNITY REG RESULT: " + s);
         }
      });

      try {
         this.mControllerService.register();
      } catch (ControllerServiceException e) {
         e.printStackTrace();
      }

   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if(this.mControllerService != null) {
         this.mControllerService.unregister();
         // Cleared so that later lifecycle callbacks skip the service after unregister.
         this.mControllerService = null;
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      if(this.mControllerService != null) {
         // Controller input is disabled while paused and re-enabled in onResume.
         this.mControllerService.setEnable(false);
      }

   }

   @Override
   protected void onResume() {
      super.onResume();
      if(this.mControllerService != null) {
         this.mControllerService.setEnable(true);
      }

   }

   @Override
   public void onControllerKeyDown(int id, int code, ControllerKeyEvent event) {
      GlobalLog.d("ON CONTROLLER KEY DOWN: " + code);
      // The exit manager's result is not used here.
      if(this.exitManager != null && this.exitManager.handleExitKey(code, event.getAction())) {
         ;
      }

   }

   @Override
   public void onControllerKeyUp(int id, int code, ControllerKeyEvent event) {
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      GlobalLog.d("DISPATCH IN UNITY: " + event);
      // The controller service gets first claim on every key, then the exit manager, then default
      // handling.
      if(this.mControllerService != null && this.mControllerService.handleExternalInput(event)) {
         return true;
      } else {
         return this.exitManager != null && this.exitManager.handleExitKey(event.getKeyCode(), event.getAction())?true:super.dispatchKeyEvent(event);
      }
   }

   @Override
   public boolean dispatchGenericMotionEvent(MotionEvent event) {
      return this.mControllerService != null && this.mControllerService.handleExternalInput(event)?true:super.dispatchGenericMotionEvent(event);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results claimed by the exit manager are not passed to super.
      if(this.exitManager != null && this.exitManager.handleActivityResult(requestCode, resultCode)) {
         return;
      }

      super.onActivityResult(requestCode, resultCode, data);
   }
}
