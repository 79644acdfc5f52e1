package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.Toast;

import com.brisato.lib.utils.BrisatoConfig;

/**
 * handles exiting game/app with key code 109 <br>
 * <br>
 * private ExitHandler mExitHandler; <br>
 * mExitHandler = new ExitHandler(ControllerServiceImpl service, Activity activity); <br>
 * if(mExitHandler.handleExitKey(keyCode, action))<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return;<br>
 * if(mExitHandler.handleActivityResult(requestCode, resultCode))<br>
 * &nbsp;&nbsp;&nbsp;&nbsp;return;<br>
 */

final class ExitHandler {

    /** Context to get the exit prompt text */
    private Activity activity;

    private int exitKeyCode = 109;

    /** Whether exiting is pending */
    boolean exitPending = false;

    private String exitHint = "";
	
	private ControllerServiceImpl service;

    /**
     * Constructor with service and Activity
     * 
     * @param service
     *            service used to post delayed work
     * @param activity
     *            activity to get the exit prompt text and to finish on exit
     */
    public ExitHandler(ControllerServiceImpl service, Activity activity) {
    	this.service = service;
    	this.activity = activity;
        this.exitHint = (BrisatoCheckUtil
				.getCurrentLangType(this.activity) == 1 ? "再按一次确认退出"
				: "Press again to exit");
	}

    /**
     * Handles a key event with the exit key code and ACTION_DOWN action
     * 
     * @param keyCode
     *            key code
     * @param action
     *            key action
     * @return whether the key event is handled
     */
    public final boolean handleExitKey(int keyCode, int action) { 
		if(activity!=null&&service!=null&&BrisatoConfig.getInstance().SELECT_FORCE_EXIT){
    	 if(action==KeyEvent.ACTION_DOWN
					&&keyCode==this.exitKeyCode){
	            if(service!=null&&service.isVRMode){
	            	if (exitPending) {
	            		return true;
	            	}
	            	exitPending = true;
					Intent exitTipActivity = new Intent(activity,
							VRTipActivity.class);
					exitTipActivity.putExtra("textStr", exitHint);
					exitTipActivity.putExtra("delay", 3000);
					exitTipActivity.putExtra("closeKey", keyCode);
					activity.startActivityForResult(exitTipActivity,
							0xFFFF);

		        }else{
		        	if (exitPending) {
		        		exitApp();
		            } else {
		            	exitPending = true;
		                Toast.makeText(activity, this.exitHint, Toast.LENGTH_SHORT).show();
		                if(service!=null)
		                service.runOnWorkThread(new Runnable() {
							@Override
							public void run() {
								exitPending = false;
							}
						},2000L);
		            }
		        }
	            return true;
	        }else {
				return false;
			}
		}else {
			return false;
		}
    }
    public final boolean handleActivityResult(int requestCode, int resultCode){
    	if(service.isVRMode){
    		if(requestCode==0xFFFF){
    			this.exitPending = false;
    		}
			 if (requestCode==0xFFFF&&resultCode == 0X65) {
				 exitApp();
				 return true;
			 }
		 }
    	return false;
    }

    /** Exit app */
    private void exitApp() {
        // The process is killed 300ms later on the work thread,
        // so that the current call stack can finish first.
        if (activity != null) {
            activity.finish();
        	activity = null;
        	if (service != null) {
        		service.runOnWorkThread(new Runnable() {
        			@Override
        			public void run() {
        				android.os.Process
        				.killProcess(android.os.Process.myPid());
        			}	
        		},300L);
        	}
		}
    }
}
