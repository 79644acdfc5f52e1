/*
 * Exposes the phone-side video recording and screenshot service on top of BrisatoRecordService,
 * forwarding work to the BrisatoVideoCapture singleton only once verification has set available.
 * The startCapture overloads chain into one another until they reach the five-argument listener
 * form, which either starts capture or reports onFailed. verifyResult marks the service connected
 * and tells each registered error listener that video capture is ready.
 */
package com.brisato.service;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.listener.NVRScreenShotListener;
import com.brisato.lib.vr.listener.NVRVideoCaptureListener;
import com.brisato.lib.vr.verify.BrisatoPluginManager;
import com.brisato.lib.vr.video.BrisatoVideoCapture;

/**
 * @className: com.brisato.service.BrisatoRecordProService
 * @function: 手机端视频采集Service的实现
 **/
public class BrisatoRecordProService extends BrisatoRecordService {
	public BrisatoRecordProService(Context context) {
		super(context);
	}

	@Override
	boolean readyToInit() {
		return true;
	}

	@Override
	void readyToExit() {

	}

	@Override
	void verifyResult(int retValue) {
		super.verifyResult(retValue);
		// Only a successful verification marks the service connected, sets onServiceReady to 1 and
		// notifies listeners; a failed one leaves both fields as the superclass set them.
		if (available) {
			serviceConnected = true;
			onServiceReady = 1;
			if (mServiceErrorListener != null) {
				for (int i = 0; i < mServiceErrorListener.size(); i++) {
					mServiceErrorListener.get(i).onServiceReady(TYPE.VIDEO_CAPTURE, true);
				}
			}
		}
	}

	@Override
	public void startCapture(String filePath) {
		// Type -1 flows on into startCapture(filePath, bitRate, type), which resolves to the
		// (String, int, int) overload with bitRate and type as its two ints.
		startCapture(filePath, -1);
	}

	@Override
	public void startCapture(String filePath, boolean recordAudio) {
		// Resolves to the (String, int, boolean) overload, which passes bitRate and -1 on to the
		// four-argument (String, int, int, boolean) form.
		startCapture(filePath, -1, recordAudio);
	}

	@Override
	public void startCapture(String filePath, int type) {
		startCapture(filePath, bitRate, type);
	}

	@Override
	public void startCapture(String filePath, int type, boolean recordAudio) {
		startCapture(filePath, bitRate, type, recordAudio);
	}

	@Override
	public void startCapture(String filePath, int width, int height) {
		startCapture(null, filePath, width, height);
	}

	@Override
	public void startCapture(String filePath, int width, int height, boolean recordAudio) {
		startCapture(null, filePath, width, height, recordAudio);
	}

	@Override
	public void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int width, int height) {
		// Defaults useSystemCapture to true.
		startCapture(videoCaptureListener, filePath, width, height, true);
	}

	@Override
	public void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int width, int height, boolean useSystemCapture) {
		// When verification failed, capture is refused and only the listener, if one was given,
		// hears onFailed.
		if (available) {
			BrisatoVideoCapture.getInstance().startCapture(videoCaptureListener, this, filePath, width, height, useSystemCapture);
		} else {
			Log.e("ccc", "startCapture failed, because verify failed !!!");
			if (videoCaptureListener != null) {
				videoCaptureListener.onFailed();
			}
		}
	}

	@Override
	public void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int type) {
		startCapture(videoCaptureListener, filePath, bitRate, type);
	}

	@Override
	public void startCapture(NVRVideoCaptureListener videoCaptureListener, String filePath, int type, boolean recordAudio) {
		startCapture(videoCaptureListener, filePath, bitRate, type, recordAudio);
	}

	@Override
	public void stopCapture() {
		BrisatoVideoCapture.getInstance().stopCapture();
	}

	@Override
	public void startScreenShot(String filePath) {
		startScreenShot(filePath, null);
	}

	@Override
	public void startScreenShot(String filePath, NVRScreenShotListener screenShotListener) {
		startScreenShot(filePath, screenShotListener, false);
	}

	@Override
	public void startScreenShot(String filePath, NVRScreenShotListener screenShotListener, boolean mute) {
		// Unlike startCapture, a refused screenshot is only logged and the screenshot listener is
		// never called.
		if (available) {
			BrisatoVideoCapture.getInstance().startScreenShot(this, filePath, screenShotListener, mute);
		} else {
			Log.e("ccc", "startScreenShot failed, because verify failed !!!!");
		}
	}

	@Override
	public int getVerifyPluginId() {
		return BrisatoPluginManager.getInstance().getRecordPluginId();
	}

	@Override
	protected void stopService() {
		super.stopService();
		// Capture is stopped after the superclass shutdown so a running recording does not outlive
		// the service.
		BrisatoVideoCapture.getInstance().stopCapture();
	}

	@Override
	public boolean isRecordSupport() {
		return true;
	}
}
