/*
 * Decodes a long array of platform capabilities into typed fields and exposes them through
 * getters, platform checks and a logged summary. The long[] constructor reads slots by position,
 * each only when the array is long enough, and always takes the last two slots as tracking source
 * and VSync flag; the no-argument constructor keeps every default. optMode is derived once in that
 * constructor from platform type and version. setOSServiceVersion is the only method that changes
 * state afterwards, and printPlatformInfo turns the fields and SDK version constants into one text
 * logged under the tag "NVR".
 */
package com.brisato.lib.vr;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class Platform {

	/*
	 * constant platform info
	 */
    public static final int PLATFORM_GENERAL 	= 0;
    /**
     * Codes 0 to 18 are platform types held in platformType; getPlatformStr names each one and
     * reports any other code as Unsupported.
     */
    public static final int PLATFORM_RK_3288_CG 	= 1;
    public static final int PLATFORM_ACT_S900 	= 2;
    public static final int PLATFORM_SAMSUNG 	= 3;
    public static final int PLATFORM_INTEL_T3 	= 4;
    public static final int PLATFORM_INTEL_T4 	= 5;
    public static final int PLATFORM_MTK_X20 	= 6;
    public static final int PLATFORM_QUALCOMM    = 7;
    public static final int PLATFORM_RK_3399 	= 8;
    public static final int PLATFORM_SAMSUNG_8890VR 	= 9;
    public static final int PLATFORM_SAMSUNG_8895 	= 10;
    public static final int PLATFORM_V9 	        = 11;
    public static final int PLATFORM_QCOM_820 	= 12;
    public static final int PLATFORM_QCOM_835 	= 13;
    public static final int PLATFORM_QCOM_845 	= 14;
    public static final int PLATFORM_QCOM_855 	= 15;
    public static final int PLATFORM_QCOM_865  	= 16;
    public static final int PLATFORM_QCOM_XR1 	= 17;
    public static final int PLATFORM_QCOM_XR2 	= 18;


    /**
     * These are trackingMode values taken from slot 5; printPlatformInfo labels them and prints
     * Unknown for any other value.
     */
    public static final int TRACKING_RAW_DATA_CVR 	= 0;
    public static final int TRACKING_QUAT 	    = 101;
    public static final int TRACKING_RAW 	    = 102;
    public static final int TRACKING_RAW_UNCALIBRATED 	= 103;
    public static final int TRACKING_RAW_ALL 	= 104;
    public static final int TRACKING_RAW_NATIVE 	= 105;
    public static final int TRACKING_OS 	= 106;


    public static final int TRACKING_TYPE_GYROSCOPE = 200;
    public static final int TRACKING_TYPE_ACCELEROMETER= 201;
    public static final int TRACKING_TYPE_TYPE_MAGNETIC_FIELD= 202;

    /**
     * dtrImpl values from slot 8; printPlatformInfo shows any other value as UNKNOWN.
     */
    public static final int DTR_IMPL_DEFAULT 	= 0;
    public static final int DTR_IMPL_FEN 	= 1;

    /**
     * screenMode values from slot 21; printPlatformInfo shows any value other than these two as
     * UNKNOWN.
     */
    public static final int SCREEN_SINGLE = 0;
    public static final int SCREEN_DUAL = 1;

    /*
     * platform
     */
    int platformType = PLATFORM_GENERAL;

    private int version = 0;

    /**
     * The default equals 1000*1000*1000/60.0 truncated to a long, the same value the constructor
     * substitutes for a too-small slot 3.
     */
    private long frameTime = 16666666L;

    private boolean sensorEnabled = false;

    private boolean vsyncSupport = false;

    private boolean optMode = false;

    private boolean distortionEnabled = true;

    private boolean dtrOptMode = false;

    private int trackingMode = 0;

    private int dtrRenderMode = -1;

    private int dtrImpl = DTR_IMPL_DEFAULT;

    /**
     * Only 1 counts as left-then-right in isLRRefresh; any other value means right-then-left.
     */
    private int refreshOrder = 1;

    private long vsyncDrift = 0;

    private boolean predictionEnabled = false;

    /**
     * Always overwritten by the long[] constructor from the second-to-last slot; 0, 1 and 2 print
     * as APP, Native and OS.
     */
    private int trackingSource = 0;

    int ax = 0;

    int ag = 0;

    /**
     * Stays -1 until setOSServiceVersion is called.
     */
    private int osServiceCode = -1;

    private boolean supportUnityDTR = false;
    private boolean supportSDKDTR = false;
    private boolean supportUnrealDTR = false;

    int performanceLevel = -1;

    private int multiViewMode = 0;

    private int screenMode = SCREEN_SINGLE;

    public Platform() {

    }

    public Platform(long[] info) {
        Log.v("test", "platform length: "+ info.length);

        // Slot k is read only when the length is at least k + 3, which keeps the two trailing
        // slots clear of every positional read; with length 8, slots 0 to 5 are read, slot 6 gives
        // trackingSource and slot 7 the VSync flag.
        if(null != info && info.length >= 3){
            platformType = (int) info[0];
        }
        if(null != info && info.length >= 4){
            version = (int) info[1];
        }
        if(null != info && info.length >= 5){
            // Flag slots count as true only for exactly 1; 0, 2 or any other value gives false.
            sensorEnabled = info[2] == 1;
        }
        if(null != info && info.length >= 6){
            frameTime = info[3];
            // A value below 1,000,000 is replaced by 1000*1000*1000/60.0, which truncates to
            // 16666666, the field's default.
            if(frameTime < (1000 * 1000)){
                frameTime = (long) (1000*1000*1000/60.0);
            }
        }
        if(null != info && info.length >= 7){
            distortionEnabled = info[4] == 1;
        }
        if(null != info && info.length >= 8){
            trackingMode = (int)info[5];
        }
        if(null != info && info.length >= 9){
            dtrOptMode = (info[6] == 1);
        }
        if(null != info && info.length >= 10){
            dtrRenderMode = (int) info[7];
        }
        if(null != info && info.length >= 11){
            dtrImpl = (int) info[8];
        }
        if(null != info && info.length >= 12){
            refreshOrder= (int) info[9];
        }
        if(null != info && info.length >= 13){
            vsyncDrift = (long) info[10];
        }
        if(null != info && info.length >= 14){
            predictionEnabled = info[11] == 1;
        }
        // Slots 12, 15 and 18 are never read, so their values have no effect here.
        if(null != info && info.length >= 16){
            ax = (int) info[13];
        }
        if(null != info && info.length >= 17){
            ag = (int) info[14];
        }
        if(null != info && info.length >= 19){
            supportUnityDTR = (1 == (int)info[16]);
        }
        if(null != info && info.length >= 20){
            supportSDKDTR = (1 == (int)info[17]);
        }
        if(null != info && info.length >= 22){
            multiViewMode = (int)info[19];
        }
        if(null != info && info.length >= 23){
            performanceLevel = (int)info[20];
        }
        if(null != info && info.length >= 24){
            screenMode = (int)info[21];
        }
        if(null != info && info.length >= 25){
            supportUnrealDTR = (1 == (int)info[22]);
        }

        // These two reads use the last two slots whatever the length; with 25 entries they are
        // slots 23 and 24, just past supportUnrealDTR at slot 22.
        trackingSource = (int)info[info.length-2];
        vsyncSupport = info[info.length-1] == 1;


        // optMode needs both a positive platform type and a positive version, so arrays with fewer
        // than 4 entries, which leave version at 0, always give false.
        if(platformType > 0 && version > 0){
            optMode = true;
        }else{
            optMode = false;
        }

    }

    public int getVersion() {
        return version;
    }

    /**
     * Only this method stores osServiceCode, which printPlatformInfo shows after "Ser"; before any
     * call it reads -1.
     */
    public void setOSServiceVersion(int version) {
        osServiceCode = version;
    }

    public boolean isPlatformACT() {
        return platformType == PLATFORM_ACT_S900;
    }

    public boolean isPlatformVR9() {
        return platformType == PLATFORM_V9;
    }

    public boolean isPlatformINTEL() {
        return platformType == PLATFORM_INTEL_T3 || platformType == PLATFORM_INTEL_T4;
    }

    public boolean isPlatformRK3288() {
    	return platformType == PLATFORM_RK_3288_CG;
    }

    public boolean isPlatformSamsung() {
        if (platformType == PLATFORM_SAMSUNG
                || platformType == PLATFORM_SAMSUNG_8890VR
                || platformType == PLATFORM_SAMSUNG_8895
                )
            return true;
        else
            return false;
    }

    /**
     * Matches only code 7; the QCOM_* codes 12 to 18 return false here.
     */
    public boolean isPlatformQualcomm() {
    	return  platformType == PLATFORM_QUALCOMM;
    }

    public int getPlatform() {
        return platformType;
    }

    /**
     * context supplies the package name and is passed to BrisatoVRApi.getNVRLibVersion; the whole
     * summary goes out in a single Log.i call.
     */
    public void printPlatformInfo(Context context) {
		StringBuilder sb = new StringBuilder();
		sb.append(">>>>>>>>>>>>>>>>>>> Welcome to Brisato VR World");
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Release Date: 2020-09-11 07:50:51");
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Hardware Platform: ").append(getPlatformStr()).append(" ").append(platformType);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Brisato Platform Version: ").append(version);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Frame Time: ").append(this.frameTime);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> VSYNC Support: ").append(this.vsyncSupport);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> VSync Drift: ").append(this.vsyncDrift);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Screen Mode: ")
				.append( screenMode==SCREEN_SINGLE?"SINGLE":(screenMode==SCREEN_DUAL?"DUAL":"UNKNOWN"));
		sb.append(" \n>>>>>>>>>>>>>>>>>>> DTR Opt Mode: ").append(this.dtrOptMode);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> DTR Support: S->").append(supportSDKDTR);
		sb.append(" U->").append(supportUnityDTR);
        sb.append(" UE->").append(supportUnrealDTR);

		// Values other than the two DTR_IMPL constants keep the UNKNOWN label.
		String strImpl = "UNKNOWN";
		switch (this.dtrImpl) {
		case DTR_IMPL_DEFAULT:
			strImpl = "Default";
			break;
        case DTR_IMPL_FEN:
            strImpl = "FEN";
            break;
		}

		sb.append(" \n>>>>>>>>>>>>>>>>>>> DTR Impl: ").append(strImpl);

		String strRenderMode = "UNKNOWN";

        // -1 is the field's default, so an array with fewer than 10 entries prints AUTO.
        switch (this.dtrRenderMode) {
            case -1:
                strRenderMode = "AUTO";
                break;
            case 0:
                strRenderMode = "DIRECT MODE";
                break;
            case 1:
                strRenderMode = "SYNC MODE";
                break;
        }

        sb.append(" \n>>>>>>>>>>>>>>>>>>> DTR Support Render: ").append(strRenderMode);
        sb.append(" \n>>>>>>>>>>>>>>>>>>> MultiView Support: ");

        // Zero or negative means NO SUPPORT; 1 and 2 are named, and larger values print with their
        // number, so 3 prints "Unknown: 3".
        if (this.multiViewMode > 0) {
            if (this.multiViewMode ==1) {
                sb.append("MultiView");
            } else if (this.multiViewMode ==2) {
                sb.append("MultiView2");
            } else {
                sb.append("Unknown: ").append(this.multiViewMode);
            }
        } else {
            sb.append("NO SUPPORT");
        }

		sb.append(" \n>>>>>>>>>>>>>>>>>>> Refresh Order: ").append(this.isLRRefresh() ? "L -> R" : "R -> L");
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Distortion: ").append(this.distortionEnabled);

        String trackingStr = "Unknown";
        switch (trackingMode) {
            case TRACKING_RAW_DATA_CVR : trackingStr = "Raw Data Fusion [C]"; break;
            case TRACKING_QUAT : trackingStr = "Fusion Quat"; break;
            case TRACKING_RAW : trackingStr = "Raw Data Fusion [N]"; break;
            case TRACKING_RAW_UNCALIBRATED : trackingStr = "Raw Data Uncalibrated"; break;
            case TRACKING_RAW_ALL : trackingStr = "Raw Data All"; break;
            case TRACKING_RAW_NATIVE : trackingStr = "Native"; break;
            case TRACKING_OS : trackingStr = "OS"; break;
        }

		sb.append(" \n>>>>>>>>>>>>>>>>>>> Tracking Mode: ").append(trackingStr);

        String trackingSourceStr = "Unkown";
        // Any trackingSource outside 0 to 2 keeps the fallback label.
        switch (trackingSource) {
            case 0 : trackingSourceStr = "APP"; break;
            case 1 : trackingSourceStr = "Native"; break;
            case 2 : trackingSourceStr = "OS"; break;
        }

		sb.append(" \n>>>>>>>>>>>>>>>>>>> Tracking Source: ").append(trackingSourceStr);
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Performance Level: ").append(this.performanceLevel);

		sb.append("\n>>>>>>>>>>>>>>>>>>> Version: SDK->").append(BrisatoVRApi.NVR_SDK_VERSION);
		sb.append(" JAR->").append(BrisatoVRApi.NVR_JAR_VERSION);
		sb.append(" DATE->").append(BrisatoVRApi.NVR_JAR_RELEASE_DATE);
		sb.append(" JID->").append(BrisatoVR.JID);
        sb.append(" Lib->").append(BrisatoVRApi.getNVRLibVersion(context));
		sb.append(" Ser->").append(osServiceCode);
		sb.append(" SVNVER->").append(BrisatoVRApi.NVR_JAR_RELEASE_SVN);

		sb.append(" \n>>>>>>>>>>>>>>>>>>> APP Package: ").append(context.getPackageName());
		sb.append(" \n>>>>>>>>>>>>>>>>>>> Build.VERSION_CODES: ").append(Build.VERSION.SDK_INT);
		Log.i("NVR", sb.toString());
    }

    /**
     * Maps platformType to a display name; codes outside 0 to 18 give "Unsupported".
     */
    public String getPlatformStr() {
        switch (platformType) {
            case PLATFORM_GENERAL:
                return "General";
            case PLATFORM_RK_3288_CG:
                // An RK3288 is reported as the CG variant when the SDK or Unity DTR flag is set;
                // the Unreal flag is not consulted.
                if(supportSDKDTR || supportUnityDTR){
                    return "RK3288-CG";
                }else{
                    return "RK3288";
                }
            case PLATFORM_ACT_S900:
                return "ACT S900";
            case PLATFORM_SAMSUNG:
                return "Samsung";
            case PLATFORM_INTEL_T3:
                return "Intel T3";
            case PLATFORM_INTEL_T4:
                return "Intel T4";
            case PLATFORM_MTK_X20:
                return "MTK X20";
            case PLATFORM_QUALCOMM:
                return "Qualcomm";
            case PLATFORM_RK_3399:
                return "RK3399";
            case PLATFORM_SAMSUNG_8890VR:
                return "Samsung 8890VR";
            case PLATFORM_SAMSUNG_8895:
                return "Samsung 8895";
            case PLATFORM_V9:
                return "VR9";
            case PLATFORM_QCOM_820:
                return "QCOM_820";
            case PLATFORM_QCOM_835:
                return "QCOM_835";
            case PLATFORM_QCOM_845:
                return "QCOM_845";
            case PLATFORM_QCOM_855:
                return "QCOM_855";
            case PLATFORM_QCOM_865:
                return "QCOM_865";
            case PLATFORM_QCOM_XR1:
                return "QCOM_XR1";
            case PLATFORM_QCOM_XR2:
                return "QCOM_XR2";
            default:
                return "Unsupported";
        }
    }

    /**
     * Never changes after construction; the no-argument constructor leaves it false.
     */
    public boolean isOptMode() {
        return this.optMode;
    }

    public int getTrackingMode() {
        return this.trackingMode;
    }

    public long getFrameTime() {
        return frameTime;
    }

    public boolean isDTROpt() {
        return dtrOptMode;
    }

    public int getDTRImpl() {
        return dtrImpl;
    }

    public int getDTRRenderMode() {
        return dtrRenderMode;
    }

    /**
     * refreshOrder defaults to 1, so arrays with fewer than 12 entries report left-to-right.
     */
    public boolean isLRRefresh() {
        return refreshOrder == 1;
    }

    public long getVSyncDrift() {
        return vsyncDrift;
    }

    public int getOSServiceCode() { return osServiceCode; }

    public boolean isSupportUnityDTR() { return supportUnityDTR; }
    public boolean isSupportSDKDTR() { return supportSDKDTR; }
    public boolean isSupportUnrealDTR() { return supportUnrealDTR; }

    /**
     * Stays -1 when the array has fewer than 23 entries.
     */
    public int getPerformanceLevel() {
        return performanceLevel;
    }
}
