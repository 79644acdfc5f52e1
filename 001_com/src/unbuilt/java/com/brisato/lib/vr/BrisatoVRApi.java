/*
 * Holds package-level static build identifiers for the library and a runtime environment flag.
 */
package com.brisato.lib.vr;

public class BrisatoVRApi
{
	
	static int NVR_JAR_RELEASE_SVN = 36576; //  svn版本号
	
	static int NVR_JAR_RELEASE_DATE = 20220105; //  jar版本的年月日
			
	static int NVR_UNITY_JAR_VERSION = 220105; // unity jar版本号
	
	static int NVR_JAR_VERSION = 364; // jar版本号
	
	static boolean isOculusOsEnv = false; // 是否是oculus环境
}
