/*
 * Holds the process-wide six-degree-of-freedom setup and forwards head positions to a
 * Brisato6DOFService. init() reads the mode and type from app metadata first and system parameters
 * second, then writes them to BrisatoVRService as integer keys. notifyTm2Status() picks a mode
 * automatically, but only when init() did not set one. sixModeSource records whether init() or
 * notifyTm2Status() made the choice. clear() drops the singleton, so a later getInstance() starts
 * from the defaults.
 */
package com.brisato.lib.vr.sensor;

import android.content.Context;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVR;
import com.brisato.lib.vr.BrisatoVRService;
import com.brisato.lib.vr.TrackerMode;
import com.brisato.service.Brisato6DOFService;
import com.brisato.service.BrisatoCameraDevice;
import com.brisato.service.BrisatoCameraService;
import com.brisato.service.BrisatoService;

public class SixDofManager {
	/**
	 * volatile is required for the double-checked locking in getInstance, so other threads see a
	 * fully built instance.
	 */
	private volatile static SixDofManager instance = null;

	private BrisatoVRService mBrisatoVRService = null;
	private BrisatoCameraDevice cameraDevice = null;
	private BrisatoCameraService cameraService = null;
	private Brisato6DOFService brisato6DOFService = null;
	private Context mContext = null;
	
	/**
	 * The value -1 means no mode is set. autoCheck6DofMode chooses 0 or 1, and configured values
	 * pass through as given.
	 */
	private int sixDofMode = -1;
	private int sixDofType = 0;
	
	/**
	 * The value -1 means no source yet, 0 means init() set the mode from configuration, and 1
	 * means notifyTm2Status chose it.
	 */
	private int sixModeSource = -1;
	private boolean qualcommSdk = false;

	private SixDofManager() {}

	public static SixDofManager getInstance() {
		if (instance == null) {
			synchronized (SixDofManager.class) {
				if (instance == null) {
					instance = new SixDofManager();
				} 
			}
		}
		return instance;
	}
	
	/**
	 * Fields are cleared on the old instance before it is dropped, so code that still holds that
	 * instance sees null services.
	 */
	public static void clear() {
		if (instance != null) {
			Log.d("ccc", "BrisatoSixDofManager->destroy");
			instance.sixModeSource = -1;
			instance.mBrisatoVRService = null;
			instance.cameraDevice = null;
			instance.cameraService = null;
			instance.mContext = null;
		}
		instance = null;
	}
	
	public final void init(BrisatoVRService mBrisatoVRService, Context context) {
		//=============================================
		//======警告：六自由度SDK部分=====================
		//=============================================
		mContext = context;
		// qualcommSdk is true only when the property equals "1"; the default is "0".
		qualcommSdk = "1".equals(BrisatoVR.getSystemProperty("nvr.tw.mode","0"));
		Log.d("ccc", "nvr.tw.mode: "+BrisatoVR.getSystemProperty("nvr.tw.mode","0")+", qualcomm sdk."+qualcommSdk);
		
		this.brisato6DOFService = (Brisato6DOFService) BrisatoService.getBrisatoService(BrisatoService.TYPE.SIX_DOF, mContext);
		
		String six_dof_mode = BrisatoVR.getSystemParameters("six_dof_mode");
		String six_dof_type = BrisatoVR.getSystemParameters("six_dof_type");
		
		String six_dof_mode_app = BrisatoVR.getMetaData(mContext, "BRISATO_SIX_DOF_MODE");
		String six_dof_type_app = BrisatoVR.getMetaData(mContext, "BRISATO_SIX_DOF_TYPE");
		// App metadata wins: with metadata "1" and system value "0", the mode becomes 1. A
		// non-numeric value makes Integer.valueOf throw NumberFormatException.
		if (six_dof_mode_app != null && six_dof_mode_app.length() > 0) {
			sixDofMode = Integer.valueOf(six_dof_mode_app);
		} else if (six_dof_mode != null && six_dof_mode.length() > 0) {
			sixDofMode = Integer.valueOf(six_dof_mode);
		}
		if (six_dof_type_app != null && six_dof_type_app.length() > 0) {
			sixDofType = Integer.valueOf(six_dof_type_app);
		} else if (six_dof_type != null && six_dof_type.length() > 0) {
			sixDofType = Integer.valueOf(six_dof_type);
		}
		this.mBrisatoVRService = mBrisatoVRService;
		// Keys are written only when a mode was found. Otherwise sixModeSource stays -1, so
		// notifyTm2Status can decide later.
		if (sixDofMode != -1) {
			sixModeSource = 0;
			this.mBrisatoVRService.setIntKeyValue(66, this.sixDofType);
			this.mBrisatoVRService.setIntKeyValue(79, this.sixDofMode);
			if (this.sixDofType == 1) {
				// 关闭主要，次要显示。圆点。次要圆点
				this.mBrisatoVRService.setIntKeyValue(41, 0);
				this.mBrisatoVRService.setIntKeyValue(56, 0);
				// Position tracking is set only when the type and the mode are both 1.
				if (1 == sixDofMode) {
					this.mBrisatoVRService.setTrackingMode(TrackerMode.POSITION);
				}
			}
			logConfig();
			
		}
	}
	
	public final void notifyTm2Status(boolean connect) {
		Log.d("ccc", "notifyTM2Status->"+connect+","+sixDofMode+","+sixModeSource);
		// A mode from init() is never overridden. Once the source is 1, every later notification
		// recomputes the mode.
		if (sixModeSource != 0) {
			// The mode is cleared first, so it stays -1 when no branch of autoCheck6DofMode
			// applies.
			sixDofMode = -1;
			autoCheck6DofMode(connect);
			if (this.mBrisatoVRService != null) {
				// Only the type is written here; the mode key that init() uses is not written.
				mBrisatoVRService.setIntKeyValue(66, sixDofType);
			} else {
				Log.w("ccc", "Warning brisatoVRService_-2 is null, setIntKeyValue failed !!!");
			}
			sixModeSource = 1;
			logConfig();
		}
	}

	public final void updateHeadPosition(float x, float y, float z) {
		// Forwards only in mode 0, while sendPosition forwards in any mode.
		if (sixDofMode == 0 && brisato6DOFService != null) {
			brisato6DOFService.notifyPositionData(x, y, z);
		}
	}
	public final void sendPosition(float x, float y, float z) {
		if (brisato6DOFService != null) {
			brisato6DOFService.notifyPositionData(x, y, z);
		}
	}
	
	private void logConfig() {
		Log.d("ccc", ">>>>>>>>> Six Dof Config Begin\n"
				+ "sixDofMode="+sixDofMode+"\n"
				+ "sixDofType="+sixDofType+"\n"
				+ "sixModeSource="+sixModeSource+"\n"
				+ "qualcommSDK="+qualcommSdk+"\n"
				+ ">>>>>>>>> Six Dof Config End ");
		
	}
	private void autoCheck6DofMode(boolean ifPhoneSupport) {
		Log.i("ccc", "autoCheck6DofMode: "+ifPhoneSupport+" ,using Qualcomm: "+qualcommSdk);
		// A connected device wins and gives mode 0 with the type unchanged; otherwise qualcommSdk
		// gives mode 1 and type 1.
		if (ifPhoneSupport) {
			// tw mode
			sixDofMode = 0;
		} else if (qualcommSdk) {
			// 高通sdk模式
			sixDofMode = 1;
			sixDofType = 1;
			if (mBrisatoVRService == null) {
				// Falls back to the global GL service when init() never ran or clear() removed the
				// reference.
				mBrisatoVRService = BrisatoVR.getUsingBrisatoVRServiceGL();
			}
			if (mBrisatoVRService != null) {
				if (sixDofType == 1) {
				}
			} else {
				Log.e("ccc", "[Warning] brisatoVRService_1 is null !!!");
			}
		} else {
			Log.w("ccc", "[Warning] SixDof Mode is null !!!");
		}
	}
	
}
