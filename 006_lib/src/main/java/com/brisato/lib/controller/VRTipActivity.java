/*
 * Full-screen tip screen that shows one message twice, in two equal halves side by side, and then
 * closes itself. The text, display time and a close key code come from Intent extras. A Handler
 * message closes the screen after the delay, while the close key closes it early with result code
 * 101. A ControllerService obtained in onCreate routes controller input into the activity; it is
 * enabled in onResume, disabled in onPause and unregistered in onDestroy.
 */
package com.brisato.lib.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class VRTipActivity extends Activity {

	private ControllerService controllerService;
	private TextView firstTextView, secondTextView;

	/**
	 * Fraction applied to xdpi × density to size the margins between the two halves.
	 */
	private float marginRatio = 0.005f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		layoutParams.gravity = Gravity.CENTER_VERTICAL;
		layout.setLayoutParams(layoutParams);


		RelativeLayout leftRelativeLayout = new RelativeLayout(this);
		// Weight 1 on both halves splits the width evenly.
		LinearLayout.LayoutParams leftRelativeLayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1);
		leftRelativeLayout.setLayoutParams(leftRelativeLayoutParams);

		firstTextView = new TextView(this);
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The 200 px top margin moves the centered text below the middle of its half.
		textViewParams.setMargins(0, 200, 0, 0);
		textViewParams.addRule(RelativeLayout.CENTER_IN_PARENT,
				RelativeLayout.TRUE);
		firstTextView.setLayoutParams(textViewParams);

		firstTextView.setTextColor(0xFFFFFFFF);
		firstTextView.setTextSize(14.f);
		firstTextView.setBackgroundColor(0xFF000000);
		firstTextView.setPadding(15, 10, 15, 10);
		

		leftRelativeLayout.addView(firstTextView);
		layout.addView(leftRelativeLayout);

		RelativeLayout secondRelativeLayout = new RelativeLayout(this);
		// Reuses the left half's LayoutParams object, so par and par2 below are the same instance
		// and both halves get both margins.
		secondRelativeLayout.setLayoutParams(leftRelativeLayoutParams);

		secondTextView = new TextView(this);
		// The text view params are shared as well, so both labels are placed the same way.
		secondTextView.setLayoutParams(textViewParams);
		secondTextView.setTextColor(0xFFFFFFFF);
		secondTextView.setBackgroundColor(0xFF000000);
		secondTextView.setTextSize(14.f);
		secondTextView.setPadding(15, 10, 15, 10);
		secondRelativeLayout.addView(secondTextView);
		layout.addView(secondRelativeLayout);


		
		final DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams)leftRelativeLayout.getLayoutParams();
		LinearLayout.LayoutParams par2 = (LinearLayout.LayoutParams)secondRelativeLayout.getLayoutParams();
		
		// Example: xdpi 400 and density 2 give 400 × 2 × 0.005 + 0.5 = 4.5, which truncates to 4
		// px.
		par.rightMargin = (int) (dm.xdpi * dm.density * marginRatio + 0.5f);
		par2.leftMargin = (int) (dm.xdpi * dm.density * marginRatio + 0.5f);
		
		setContentView(layout);

		Intent it = getIntent();
		int textResId = it.getIntExtra("textResId", -1);		
		String textStr = it.getStringExtra("textStr");
		long delay = it.getIntExtra("delay", 1500);
		closeKey = it.getIntExtra("closeKey", -1);
		// A resource id above 0 takes precedence over textStr; if neither is given, both labels
		// stay empty.
		if(textResId > 0){
			firstTextView.setText(textResId);
			secondTextView.setText(textResId);
			
		}else if(textStr != null){
			firstTextView.setText(textStr);
			secondTextView.setText(textStr);
		}
		// Delays below 1500 ms are raised to 1500; for example, 500 becomes 1500.
		if(delay < 1500){
			delay = 1500;
		}
		
		controllerService = Controller.getControllerService(this);
		controllerService.setEnableFullScreenMode(true);
		controllerService.setAutoDriverCheck(false);
		controllerService.setAutoGameGuide(false);
		// A controller key press that matches closeKey closes the screen early; the pending
		// timeout message is removed first, so it does not fire after finish.
		controllerService.setKeyListener(new OnKeyListener() {
			
			@Override
			public void onControllerKeyUp(int pId, int keycode,
					ControllerKeyEvent event) {
				
			}
			
			@Override
			public void onControllerKeyDown(int pId, int keycode,
					ControllerKeyEvent event) {
				if(keycode == closeKey){
					Log.w("app", "brisato kill app");
					handler.removeMessages(0);
					setResult(101);
					finish();
				}
			}
		});
		// A registration failure is only printed, and the timed close still runs.
		try {
			controllerService.register(this);
		} catch (ControllerServiceException e) {
			e.printStackTrace();
		}
		

		handler.sendEmptyMessageDelayed(0, delay);
	}
	
	/**
	 * Stays -1 unless the Intent supplies closeKey, and a value that is not positive disables
	 * closing by key in dispatchKeyEvent.
	 */
	int closeKey = -1;

	/**
	 * Message 0 means the timeout has expired; any other queued messages with the same what value
	 * are dropped after it is handled.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				finish();
			}
			removeMessages(msg.what);
		}
	};	

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// The controller service sees each key first, and if it consumes the key the activity does
		// not handle it.
		if (controllerService != null) {
			if (controllerService.handleExternalInput(event)) {
				return true;
			}
		}
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				|| event.getKeyCode() == closeKey) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back or the close key only close the screen when a positive closeKey was
				// supplied; otherwise they fall through to the default handling.
				if (closeKey > 0) {
					Log.w("app", "brisato kill app");
					handler.removeMessages(0);
					setResult(101);
					finish();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchGenericMotionEvent(MotionEvent event) {
		if (controllerService != null) {
			if (controllerService.handleExternalInput(event)) {
				return true;
			}
		}
		return super.dispatchGenericMotionEvent(event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controllerService != null) {
			controllerService.setEnable(true);
			controllerService.handleFullScreenMode();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (controllerService != null) {
			controllerService.setEnable(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering and clearing the reference stops the dispatch methods from forwarding
		// input to the service afterwards.
		if (controllerService != null) {
			controllerService.unregister();
			controllerService = null;
		}
	}

}
