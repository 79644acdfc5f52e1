package com.brisato.lib.controller;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * VR variant: controller keys either close the game after a confirm screen or toggle a cursor,
 * with no exit manager.
 */
public class ExVRUnityGameActivity extends NativeActivity implements OnKeyListener {
   protected boolean isSupportBrisatoControl = true;
   private boolean closeRequested = false;
   protected static final String TAG = "BRISATO SDK";
   private ControllerService mControllerService;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.mControllerService = Controller.getControllerService(this);
      this.mControllerService.setKeyListener(this);
      // SDK mode 3 is set before register.
      this.mControllerService.setSDKMode(3);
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
         this.mControllerService = null;
      }

   }

   @Override
   protected void onPause() {
      super.onPause();
      if(this.mControllerService != null) {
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
      // 109 starts a close request and 108 toggles the cursor.
      if(code == 109) {
         this.requestClose(code);
      } else if(code == 108) {
         if(this.mControllerService != null) {
            if(!this.mControllerService.getCursorService().isCursorShow()) {
               int bmpId;
               // The cursor needs a drawable named "arrow" in this package; if it is absent, only
               // an error is logged and nothing is shown.
               if ((bmpId = getResources().getIdentifier("arrow", "drawable", getPackageName())) <= 0) {
                  Log.e("BRISATO SDK", "CANNOT FOUND RESOURCE");
                  return;
               }

               this.mControllerService.getCursorService().createCursor(bmpId);
            } else {
               this.mControllerService.getCursorService().hideCursor();
            }
         }
      }

   }

   @Override
   public void onControllerKeyUp(int id, int code, ControllerKeyEvent event) {
   }

   @Override
   public boolean dispatchKeyEvent(KeyEvent event) {
      GlobalLog.d("DISPATCH IN UNITY: " + event);
      if(this.mControllerService != null && this.mControllerService.handleExternalInput(event)) {
         return true;
      } else {
         // 4 is KeyEvent.KEYCODE_BACK. The close request starts, but the event still goes on to
         // super.
         if(event.getKeyCode() == 109 || event.getKeyCode() == 4) {
            this.requestClose(event.getKeyCode());
         }

         return super.dispatchKeyEvent(event);
      }
   }

   @Override
   public boolean dispatchGenericMotionEvent(MotionEvent event) {
      return this.mControllerService != null && this.mControllerService.handleExternalInput(event)?true:super.dispatchGenericMotionEvent(event);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // Any result for request 100 clears the flag so that a later key can ask again.
      if(requestCode == 100) {
         this.closeRequested = false;
      }

      // Result 101 from the tip screen confirms the exit: the activity finishes and the whole
      // process is killed.
      if(requestCode == 100 && resultCode == 101) {
         this.finish();
         Process.killProcess(Process.myPid());
      }

   }

   /**
    * Shows VRTipActivity once per pending request; repeat calls while a request is open do
    * nothing. Nothing happens when isSupportBrisatoControl is false.
    */
   public void requestClose(int closeKey) {
      GlobalLog.d("ex unity req close");
      if(this.isSupportBrisatoControl) {
         if (!this.closeRequested) {
            this.closeRequested = true;
            Intent intent = new Intent(this, VRTipActivity.class);
            String middle_msg = "Press again to exit";
            // Language type 1 selects the alternate message.
            if (BrisatoCheckUtil.getCurrentLangType(this) == 1) {
               middle_msg = "\u518d\u6309\u4e00\u6b21\u786e\u8ba4\u9000\u51fa";
            }

            intent.putExtra("textStr", middle_msg);
            intent.putExtra("delay", 3000);
            // The key that opened the tip is passed along with the message and a delay of 3000.
            intent.putExtra("closeKey", closeKey);
            startActivityForResult(intent, 100);
         }
      }
   }
}
