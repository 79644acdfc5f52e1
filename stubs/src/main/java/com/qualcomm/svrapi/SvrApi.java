// Stand-in for the Qualcomm Snapdragon VR SDK's com.qualcomm.svrapi.SvrApi: only the debug switch
// logVsyncTime, which BrisatoVRApi.parseAdbCMD sets, is used.
package com.qualcomm.svrapi;

public class SvrApi {

    /** When true, the vsync times are logged. */
    public static boolean logVsyncTime = false;
}
