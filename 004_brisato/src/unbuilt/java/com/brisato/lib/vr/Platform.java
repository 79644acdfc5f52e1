/*
 * Holds the VR device's capabilities as reported in a packed long array, decoding it once in the
 * constructor into fields that the rest of the SDK reads through getters. The array is positional:
 * element k is read only when the array is at least k+3 long, because its last two slots always
 * hold the tracking source and the vsync flag. Any field whose slot is absent keeps its declared
 * default. printPlatformInfo uses the string helpers to turn the numeric codes into labels and
 * writes the decoded state as one info log entry.
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.util.Log;

public class Platform{
	/**
	 * Codes stored in trackingMode; 0 is the default when the array has fewer than 8 elements, and
	 * getTrackingModeStr maps each code to a log label.
	 */
	public static final int 
	TRACKING_RAW_DATA_CVR       = 0,
	TRACKING_QUAT               = 101,
	TRACKING_RAW                = 102,       
	TRACKING_RAW_UNCALIBRATED   = 103,
	TRACKING_RAW_ALL            = 104,
	TRACKING_RAW_NATIVE         = 105,
	TRACKING_OS                 = 106;

	public static final int
	DTR_IMPL_DEFAULT = 0,
	DTR_IMPL_FEN = 1;

	public static final int 
	SCREEN_SINGLE = 0,
	SCREEN_DUAL = 1;

	/**
	 * Package-visible type code that drives isPlatformACT (2), isPlatformINTEL (4 or 5),
	 * getPlatformStr and optMode; 0 is the general case.
	 */
	int platformType = 0;
	private int version = 0;
	/**
	 * Integer arithmetic gives 1,000,000,000 / 60 = 16,666,666, which is also the fallback the
	 * constructor uses for small reported values.
	 */
	private long frameTime = 1000 * 1000000 / 60;
	private boolean vsyncSupport = false;
	private boolean optMode = false;
	private boolean distortion = true;
	private boolean dtrOpt = false;
	private int trackingMode = TRACKING_RAW_DATA_CVR; 
	/**
	 * -1 stays when the array has fewer than 10 elements, and printPlatformInfo labels it AUTO.
	 */
	private int dtrRenderMode = -1;
	private int dtrImpl = DTR_IMPL_DEFAULT;
	/**
	 * 1 means left-then-right refresh for isLRRefresh; any other value is logged as R -> L.
	 */
	private int lrRefresh = 1;

	private long vsyncDrift = 0;
	private int trackingSource = 0;

	/**
	 * Stays -1 until setOSServiceVersion is called, and is logged as the Ser value.
	 */
	private int osServiceCode = -1;
	
	private boolean supportUnityDtr = false;
	private boolean supportSdkDtr = false;
	private boolean supportUnrealDtr = false;
	
	private int multiViewSupport = 0;
	int performanceLevel = -1;
	private int screenMode = SCREEN_SINGLE;

	public Platform(){
	}

	/**
	 * Each guarded slot k needs length >= k+3, so slots 2, 11 to 15 and 18 are never read.
	 * Example: a 12-element array fills slots 0, 1 and 3 to 9, while the vsync drift and DTR
	 * support flags keep their defaults.
	 */
	public Platform(long[] platformInfo){
		Log.v("test", "platform length: " + platformInfo.length);

		if(platformInfo != null && platformInfo.length >= 3){
			this.platformType = (int) platformInfo[0];
		}

		if(platformInfo != null && platformInfo.length >= 4){
			this.version = (int) platformInfo[1];
		}


		if(platformInfo != null && platformInfo.length >= 6){
			this.frameTime = platformInfo[3];
			// Values below 1,000,000 fall back to the default. For example, 500000 becomes
			// 16,666,666, while 11,111,111 is kept.
			this.frameTime = this.frameTime < 1000000 ? 1000 * 1000000 / 60 : this.frameTime;
		}

		if(platformInfo != null && platformInfo.length >= 7){
			// Only an exact 1 counts as true here and for the other flag slots; 2 or -1 give
			// false.
			this.distortion = platformInfo[4] == 1;
		}

		if(platformInfo != null && platformInfo.length >= 8){
			this.trackingMode = (int) platformInfo[5];
		}

		if(platformInfo != null && platformInfo.length >= 9){
			this.dtrOpt = platformInfo[6] == 1;
		}

		if(platformInfo != null && platformInfo.length >= 10){
			this.dtrRenderMode = (int) platformInfo[7];
		}

		if(platformInfo != null && platformInfo.length >= 11){
			this.dtrImpl = (int) platformInfo[8];
		}
		
		if(platformInfo != null && platformInfo.length >= 12){
			this.lrRefresh = (int) platformInfo[9];
		}

		if(platformInfo != null && platformInfo.length >= 13){
			this.vsyncDrift = platformInfo[10];
		}

		if(null != platformInfo && platformInfo.length >= 19){
			this.supportUnityDtr = 1 == (int) platformInfo[16];
		}

		if(null != platformInfo && platformInfo.length >= 20){
			this.supportSdkDtr = 1 == (int) platformInfo[17];
		}
		
		if(platformInfo != null && platformInfo.length >= 22){
			this.multiViewSupport = (int) platformInfo[19];
		}
		
		if(platformInfo != null && platformInfo.length >= 23){
			this.performanceLevel = (int) platformInfo[20];
		}
		
		if(platformInfo != null && platformInfo.length >= 24){
			this.screenMode = (int) platformInfo[21];
		}
		
		if(null != platformInfo && platformInfo.length >= 25){
			this.supportUnrealDtr = 1 == (int) platformInfo[22];
		}
		
		// Unlike the indexed slots, the last two elements are read for every array length. In a
		// 25-element array they are slots 23 and 24.
		int trackingSource = (int) platformInfo[platformInfo.length - 2];
		this.trackingSource = trackingSource;

		this.vsyncSupport = platformInfo[platformInfo.length - 1] == 1;

		// Optimised mode needs both a positive type and a positive version. Because version needs
		// at least 4 elements, shorter arrays always leave this false.
		optMode = platformType > 0 && version > 0;
	}

	public int getVersion(){
		return this.version;
	}
	
	public void setOSServiceVersion(int version){
		this.osServiceCode = version;
	}

	public boolean isPlatformACT(){
		return platformType == 2 ? true : false;
	}
	
	public boolean isPlatformINTEL(){
		return platformType == 4
				|| platformType == 5; 
	}

	public int getPlatform(){
		return this.platformType;
	}

	/**
	 * Builds one multi-line string and logs it at INFO under tag NVR. The context supplies the
	 * package name and the library version lookup.
	 */
	public void printPlatformInfo(Context context){
		StringBuilder logBuilder = new StringBuilder();
		logBuilder.append(">>>>>>>>>>>>>>>>>>> Welcome to Brisato VR World");
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Hardware Platform: " + this.getPlatformStr());
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Brisato Platform Version: " + this.version);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Frame Time: " + this.frameTime);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> VSYNC Support: " + this.vsyncSupport);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> VSync Drift: " + this.vsyncDrift);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Screen Mode: " + (this.screenMode == SCREEN_SINGLE ? "SINGLE" : (this.screenMode == SCREEN_DUAL ? "DUAL" : "UNKNOWN")));
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> DTR Opt Mode: " + this.dtrOpt);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> DTR Support: S->" + this.supportSdkDtr + " U->" +this.supportUnityDtr + " UE->" +this.supportUnrealDtr);
		
		String briefImplMode = "UNKNOWN";
		switch (this.dtrImpl) {
		case DTR_IMPL_DEFAULT:
			briefImplMode = "Default";
			break;
		case DTR_IMPL_FEN:
			briefImplMode = "FEN";
			break;
		}
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> DTR Impl: " + briefImplMode);
		
		String briefDtrRender = "UNKNOWN";
		switch (this.dtrRenderMode) {
		case -1:
			briefDtrRender = "AUTO";
			break;
		case 0:
			briefDtrRender = "DIRECT MODE";
			break;
		case 1:
			briefDtrRender = "SYNC MODE";
			break;
		}
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> DTR Support Render: " + briefDtrRender);
		
		String multiViewTip = "NO SUPPORT";
		if(multiViewSupport > 0){
			// Values 1 and 2 get names; any other positive value is shown with its raw number.
			multiViewTip = multiViewSupport == 1 ? "MultiView" :
				multiViewSupport == 2 ? "MultiView2" : "Unknown: " + multiViewSupport;
		}
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> MultiView Support: " + multiViewTip);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Refresh Order: " + (this.isLRRefresh() ? "L -> R" : "R -> L"));
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Distortion: " + this.distortion);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Tracking Mode: " + this.getTrackingModeStr());
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Tracking Source: " + this.getTrackingSourceStr());
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> Performance Level: " + performanceLevel);
		logBuilder.append("\n>>>>>>>>>>>>>>>>>>> Version: SDK->" + BrisatoVRApi.NVR_SDK_VERSION 
				+ " JAR->" + BrisatoVRApi.NVR_JAR_VERSION 
				+ ".DATE->" + BrisatoVRApi.NVR_JAR_RELEASE_DATE 
				+ " Lib->" + BrisatoVRApi.getNVRLibVersion(context)
				+ " Ser->" + osServiceCode);
		logBuilder.append(" \n>>>>>>>>>>>>>>>>>>> APP Package: " + context.getPackageName());
		Log.i("NVR", logBuilder.toString());
	}

	public String getPlatformStr(){
		switch(this.platformType){
		case 9:
			return "Samsung 8890VR";
		case 2:
			return "ACT S900";
		case 3:
			return "Samsung";
		case 7:
			return "Qualcomm";
		case 6:
			return "MTK X20";
		case 4:
			return "Intel T3";
		case 5:
			return "Intel T4";
		case 0:
			return "General";
		case 8:
			return "RK3399";
		case 1:
			// Type 1 gets the CG suffix only when SDK or Unity DTR support was reported. Unreal
			// support alone does not add it.
			return (supportSdkDtr || supportUnityDtr ? "RK3288-CG" : "RK3288");
		}
		return "Unsupported";
	}

	public boolean isOptMode(){
		return this.optMode;
	}

	public int getTrackingMode(){
		return this.trackingMode;
	}

	public long getFrameTime() {
		return this.frameTime;
	}

	public boolean isDTROpt(){
		return dtrOpt;
	}
	
	public int getDTRImpl(){
		return dtrImpl;
	}
	
	public int getDTRRenderMode(){
		return dtrRenderMode;
	}
	
	public boolean isLRRefresh(){
		return lrRefresh == 1;
	}

	public long getVSyncDrift() {
		return vsyncDrift;
	}

	/**
	 * A code outside the seven constants keeps the label Unknown.
	 */
	private String getTrackingModeStr(){
		String briefMode = "Unknown";
		switch (this.trackingMode) {
		case TRACKING_RAW_NATIVE:
			briefMode = "Native";
			break;
			
		case TRACKING_RAW_DATA_CVR:
			briefMode = "Raw Data Fusion [C]";
			break;
		case TRACKING_RAW:
			briefMode = "Raw Data Fusion [N]";
			break;
		case TRACKING_OS:
			briefMode = "OS";
			break;
		case TRACKING_QUAT:
			briefMode = "Fusion Quat";
			break;
		case TRACKING_RAW_ALL:
			briefMode = "Raw Data All";
			break;
		case TRACKING_RAW_UNCALIBRATED:
			briefMode = "Raw Data Uncalibrated";
			break;
		}

		return briefMode;
	}

	public int getOSServiceCode(){
		return this.osServiceCode;
	}
	
	/**
	 * Source codes 0, 1 and 2 have labels. The value comes from the second-to-last array slot, and
	 * any other value keeps the fallback spelling as written.
	 */
	private String getTrackingSourceStr(){
		String briefMode = "Unkown";
		switch (trackingSource) {
		case 1:
			briefMode = "Native";
			break;
			
		case 2:
			briefMode = "OS";
			break;
			
		case 0:
			briefMode = "APP";
			break;
		}
		
		return briefMode;
	}
	
	public boolean isSupportUnityDTR(){
		return supportUnityDtr;
	}
	
	public boolean isSupportSDKDTR(){
		return supportSdkDtr;
	}
	
	public boolean isSupportUnrealDTR(){
		return supportUnrealDtr;
	}

	public int getPerformanceLevel() {
		return performanceLevel;
	}

}
