/*
 * Static helpers for a VR runtime: they pick the native library name to load, start activities or
 * broadcasts that carry a command and the caller's package as extras, and measure the display and
 * its rotation. They also finish activities on the UI thread, query installed packages, keep a
 * language setting and route debug commands to a BrisatoVRService. The shared static state is
 * userSoName, currentLanguage and gridTextureId. setUserSoName only affects getNVRLib calls made
 * after it, because the name is read on each call.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.net.Uri;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

class BrisatoVRApi{
    
    static int AUTO_INCREASE_NUMBER = 93;
	static int NVR_JAR_RELEASE_SVN = 26695;
	static int NVR_JAR_RELEASE_DATE = 20200909;// YYYY MM DD
    static int NVR_UNITY_JAR_VERSION = 200909;//YY MM DD for unity
	/**
	 * Returned to the service by BrisatoVRManager's listener in getSdkVersion; nothing in this
	 * class assigns it.
	 */
	static int NVR_SDK_VERSION = -1;
	static boolean isOculusOsEnv = false; // 是否是oculus环境
	static int NVR_JAR_VERSION = 342;
    static final String TAG = NVRLog.LOG_TAG;
    /**
     * These two keys are written by the send helpers below and read back by
     * getCommandStringFromIntent and getPackageStringFromIntent.
     */
    static final String INTENT_NVR_PKG = "nvr_intent_pkg";
    static final String INTENT_NVR_CMD = "nvr_intent_cmd";

    /**
     * Held as the bare library name; getNVRLib adds "lib" and ".so" itself when a full file name
     * is asked for.
     */
    private static String userSoName = null;
    private static String currentLanguage = null;
    /**
     * parseAdbCMD sets this to -2 for config key 107 with value 2; it is public so other code can
     * read it.
     */
    static public int gridTextureId = -1;

	static void setUserSoName(String soName) {
		userSoName = soName;
	}

    static String getNVRLib(Context context, boolean ifFullName)
    {
        // Passing -1 for the mode skips the meta-data lookup, and passing -1 for the version keeps
        // the manifest version.
        return getNVRLib(context, ifFullName, -1, -1);
    }

	/**
	 * Resolution order: a name set through setUserSoName wins, then the BRISATO_NDK_SO_V2 meta-data
	 * (only when nvrNdkConfigMode is 1), then the versioned default. With version 3 the result is
	 * "libnvr_v3.so", or "nvr_v3" when ifFullName is false.
	 */
	static String getNVRLib(Context context, boolean ifFullName, int version, int nvrNdkConfigMode) {
		String soName= null;
		// user-specified library name
		if (null != userSoName) {
			soName = userSoName;
			BrisatoVR.logDebug("[User] NVR Loader : " + soName);
			if (ifFullName) {
				return "lib" + userSoName + ".so";
			} else {
				return userSoName;
			}
		}

        // library name from the BRISATO_NDK_SO_V2 meta-data
        if (nvrNdkConfigMode == 1) {
            soName = BrisatoVR.getMetaData(context, "BRISATO_NDK_SO_V2");
            if (null != soName) {
                BrisatoVR.logDebug("[NDK Config] NVR Loader : " + soName);
                if (ifFullName) {
                    return soName;
                } else {
                    // Assumes the meta-data value is a full file name that starts with "lib" and
                    // ends with ".so", and strips both by length without checking; "libfoo.so"
                    // gives "foo".
                    return soName.substring("lib".length(), soName.length() - ".so".length());
                }
            }
        }

		int nvrVersion = getNVRLibVersion(context);
		// If the manifest lookup fails the version is 2. An explicit version above 2 then wins, so
		// a manifest value of 4 with version -1 gives 4, and with version 3 gives 3.
		if (nvrVersion < 0) {
			nvrVersion = 2;
		}
		if (version > 2) {
			nvrVersion = version;
		}
		
		Log.v(NVRLog.LOG_TAG, "NVR Loader Ver: " + nvrVersion + ", isFullName=" + ifFullName);
		if (ifFullName) {
			return "libnvr_v" + nvrVersion + ".so";
		} else {
			return "nvr_v" + nvrVersion;
		}
	}

	/**
	 * Returns -1 when the meta-data bundle is absent or the package lookup throws, and 2 when the
	 * bundle lacks "BrisatoVRVersion".
	 */
	static int getNVRLibVersion(Context context) {
		// Stays -1 only when the package lookup throws or the application has no meta-data bundle.
		int version = -1;
		try {  
            ApplicationInfo appi = context.getPackageManager()  
                   .getApplicationInfo(context.getPackageName(),  
                     PackageManager.GET_META_DATA);
            if (appi != null) {
				if (appi.metaData != null) {
					version = appi.metaData.getInt("BrisatoVRVersion", 2);
				} else {
					Log.w(NVRLog.LOG_TAG, "cannot load core lib version: no set");
				}
			} else {
				Log.e(NVRLog.LOG_TAG, "cannot load core lib version: error");
			}
        } catch (NameNotFoundException e) { 
			e.printStackTrace(); 
        }
		return version;
	}
    
    /**
     * Starts the specified Intent as an activity without animation.
     */
    static boolean sendIntent(final Activity act, final Intent intent) {
        if (intent == null) {
            return false;
        }

        // Every failure is turned into false, so callers get a result instead of an exception.
        boolean success = true;
        try {
			// Added to every intent sent this way, on top of any INTENT_NVR_PKG extra the caller
			// has set.
			intent.putExtra("brisato_vr_pkg", act.getPackageName());
			// The no-animation flag and overridePendingTransition(0, 0) together stop the
			// transition that would otherwise play when the new activity starts.
			intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
            act.startActivity( intent );
            act.overridePendingTransition(0, 0);
        } catch (android.content.ActivityNotFoundException e) {
            Log.e(NVRLog.LOG_TAG,"startActivity " + intent + " not found!");
            success = false;
        } catch (Exception e) {
            Log.e(NVRLog.LOG_TAG,"sendIntentFromNative threw exception " + e);
            success = false;
        }
        

        return success;
    }
    
    /**
     * Returns "" rather than null when the intent or extra is missing, so callers can compare the
     * result directly.
     */
    public static String getCommandStringFromIntent(Intent intent) {
    	String str = "";
		if (intent != null) {
			String cmd = intent.getStringExtra(BrisatoVRApi.INTENT_NVR_CMD);
			if (cmd != null) {
				str = cmd;
			}
		}
		return str;
    }

    public static String getPackageStringFromIntent(Intent intent) {
    	String str = "";
		if (intent != null) {
			String cmd = intent.getStringExtra(BrisatoVRApi.INTENT_NVR_PKG);
			if (cmd != null) {
				str = cmd;
			}
		}
		return str;
    }
    
    static boolean sendIntentFromNative(Activity act, String action, String toPackage, String toClass, String command, String uri)
    {
    	Log.d(TAG, "SendIntentFromNative: action: '" + action + "' toPackage: '" + toPackage + "/" + toClass + "' command: '" + command + "' uri: '" + uri + "'");
    	Intent intent = new Intent(action);
        // A component is set only when both the package and the class are non-empty; otherwise the
        // intent is resolved by its action alone.
        if ((toPackage != null) && !toPackage.isEmpty() && (toClass != null) && !toClass.isEmpty()) {
        	ComponentName targetComponent = new ComponentName(toPackage, toClass);
        	intent.setComponent(targetComponent);
        	Log.d(TAG, "Sending explicit intent: " + targetComponent.flattenToString());
        }
    	// uri must not be null; an empty string means no data is attached.
    	if (uri.length()>0)
    		intent.setData(Uri.parse(uri));
    	intent.putExtra( INTENT_NVR_CMD, command );
    	intent.putExtra( INTENT_NVR_PKG, act.getApplicationContext().getPackageName() );
        
        return sendIntent(act, intent);
    } 

    static void broadcastIntent(Activity act, String action, String toPackage, String toClass, String command, String uri)
    {
    	Log.d(TAG, "broadcastIntent: action: '" + action + "' toPackage: '" + toPackage + "/" + toClass + "' command: '" + command + "' uri: '" + uri + "'");
    	Intent intent =  new Intent(action);
    	if ((toPackage != null) && !toPackage.isEmpty() && (toClass != null) && !toClass.isEmpty()) {
        	ComponentName targetComponent = new ComponentName(toPackage, toClass);
        	intent.setComponent(targetComponent);
        	Log.d(TAG, "Sending explicit broadcast: " + targetComponent.flattenToString());
        }
    	if (uri.length()>0)
    		intent.setData(Uri.parse(uri));
    	intent.putExtra( INTENT_NVR_CMD, command );
    	intent.putExtra( INTENT_NVR_PKG, act.getApplicationContext().getPackageName() );
    	
    	act.sendBroadcast(intent);
    } 
    
    static boolean sendLaunchIntent(Activity act, String toPackage, String command, String uri)
    {
    	Log.d(TAG, "sendLaunchIntent: '" + toPackage + "' command: '" + command + "' uri: '" + uri + "'");

    	// Uses the target package's launcher activity, and returns null when the package is not
    	// installed or has no launcher entry.
    	Intent intent = act.getPackageManager().getLaunchIntentForPackage(toPackage);
    	if  (intent == null) {
    		Log.d(TAG, "sendLaunchIntent: null destination activity");
    		return false;
    	}
    	intent.putExtra(BrisatoVRApi.INTENT_NVR_CMD, command);
    	intent.putExtra(BrisatoVRApi.INTENT_NVR_PKG, act.getApplicationContext().getPackageName());
    	if (uri.length()>0)
    		intent.setData(Uri.parse(uri));
    	
        return sendIntent(act, intent);
    }

    static void setActivityWindowFullscreen(final Activity act) {
        	// Window flags must be changed on the UI thread, so the change is posted there and
        	// this may be called from any thread.
        	act.runOnUiThread( new Runnable() {
        		public final void run() {
                	Log.d(TAG, "getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN )");
                	act.getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );
        		}
        	});
    	
    }

    static float getDisplayWidth( Activity act ) {
    	DisplayMetrics displayMetrics = new DisplayMetrics();
	    act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	// Pixels divided by dots per inch gives inches, and times 0.0254 gives metres; 1440 px at
    	// 480 dpi is 3 in, or 0.0762 m.
    	return (((float) displayMetrics.widthPixels / (float) displayMetrics.xdpi ) * 0.0254f);
    }

    static float getDisplayHeight( Activity act ) {
    	DisplayMetrics displayMetrics = new DisplayMetrics();
	    act.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
    	return (((float) displayMetrics.heightPixels / (float) displayMetrics.ydpi ) * 0.0254f);
    }

    static boolean isLandscapeApp( Activity act )
    {
    	int rotation	=	act.getWindowManager().getDefaultDisplay().getRotation();

		Log.d(TAG, "getRotation():" + rotation);
		// Judges only by rotation from the display's natural orientation: 90 and 270 degrees count
		// as landscape, 0 and 180 do not.
		if ((rotation == Surface.ROTATION_90) || (rotation == Surface.ROTATION_270)) {
			return true;
		} 
		return false;
    }
    
    static void finishOnUiThread( final Activity act ) {
    	// Posted to the UI thread so native or worker threads can end the activity; the zero
    	// transition suppresses the closing animation.
    	act.runOnUiThread( new Runnable() {
    		public final void run() {
				Log.d( TAG, "finishOnUiThread calling finish()" );
				act.finish();
        		act.overridePendingTransition(0, 0);
			}
    	});
    }
    
    static void finishAffinityOnUiThread( final Activity act ) {
    	act.runOnUiThread( new Runnable() {
    		public final void run() {
    			Log.d( TAG, "finishAffinityOnUiThread calling finish()" );
    			// Ends this activity and the ones below it in the task that share its affinity.
    			act.finishAffinity();
            	act.overridePendingTransition(0, 0);
    		}
    	});
    }

    static boolean isTime24HourFormat(final Activity act) {
        String timeSetting = Settings.System.getString(act.getContentResolver(), Settings.System.TIME_12_24);
        // A missing or empty setting means 12-hour; any other value besides "12", for example
        // "24", means 24-hour.
        if (timeSetting != null && !timeSetting.isEmpty() && !timeSetting.equals("12")) {
        	return true;
        }
        return false;
    }

    static boolean packageIsInstalled(Activity act, String packageToFind) {
        PackageManager mgr = act.getPackageManager(); 
        try {   
        	// Only whether the lookup throws matters; the returned info and the meta-data flag are
        	// ignored.
        	mgr.getPackageInfo(packageToFind, PackageManager.GET_META_DATA);
        } catch(NameNotFoundException e){   
            Log.d(TAG, "Package " + packageToFind + " does NOT exist on device" );
            return false; 
        } 
        Log.d(TAG, "Package " + packageToFind + " exists on device" );
        return true;
    }
    
    static boolean isActivityInPackage(Activity act, String packageToFind, String activityToFind) {
    	Log.d(TAG, "isActivityInPackage( '" + packageToFind + "', '" + activityToFind + "' )");
        PackageManager pm = act.getPackageManager();
    	PackageInfo packageInfo = null;
		try {
			packageInfo = pm.getPackageInfo(packageToFind, PackageManager.GET_ACTIVITIES);
		} catch (NameNotFoundException e) {
			Log.d(TAG, "isActivityInPackage: package " + packageToFind + " does NOT exist on device!" );
			return false;
		}
        if(packageInfo == null) {
        	Log.d(TAG,"Could not get package info for " + packageToFind + "!");
        	return false;
        } 
        if ( packageInfo.activities == null ) {
        	Log.d(TAG,"Package " + packageToFind + "has no activities!");
        	return false;
        } 
        for (int i = 0; i < packageInfo.activities.length; i++) {
        	Log.d(TAG,"activity["+i+"] = "+packageInfo.activities[i]);
        	// ActivityInfo.name holds the fully qualified class name, so activityToFind must be
        	// given that way.
        	if ( (packageInfo.activities[i] != null) && packageInfo.activities[i].name.equals( activityToFind ) ) {
        		Log.d(TAG,"Found activity " + activityToFind + " in package " + packageToFind + "!");
        		return true;
        	}
        }
        return false;
    }

	static void setCurrentLanguage(String language) {
		currentLanguage = language;
		Log.d(TAG, "Current language set to '" + currentLanguage + "'." );
	}
		
	static String getCurrentLanguage() {
		if ( (currentLanguage == null) || (currentLanguage.isEmpty()) ) {
			// Falls back to the default locale's language code and caches it; a later non-empty
			// setCurrentLanguage replaces it.
			currentLanguage = Locale.getDefault().getLanguage();
		} 
		return currentLanguage;
	}

    static Intent getLaunchIntentForPackage(Context context, String _packageName) {
        try {
            // An unknown package makes getPackageInfo throw, and that is turned into a null
            // return.
            PackageInfo pi = context.getPackageManager().getPackageInfo(_packageName, 0);
            String packageName = pi.applicationInfo.packageName;
            // Create a new intent which launches the Activity {packageName}.App.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                    packageName);
            if (intent != null){
                // setFlags replaces any existing flags with NEW_TASK, which lets the intent be
                // started from a non-activity context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            return intent;
        } catch (NameNotFoundException e) {
        	Log.e("ccc", "getLaunchIntentForPackage Failed NameNotFoundException, pkg = " + _packageName+ " , " + e.getMessage());
            return null;
        }
    }

    //===================================ADB CMD=========================================
    public static void parseAdbCMD(BrisatoVRService mService, String key, int value, String stringValue)
    {
        // Named keys map to service calls, and for these a value of 1 enables while any other
        // value disables; every other key is parsed as an integer config key.
        Log.d("ccc", "ACTION_ADB_CMD : key["+key+"],value[" + value +"]" + stringValue);
        if("FPS".equals(key))
        {
            mService.setEnableFPS(value == 1);
        }
        else if("DISTORTION".equals(key))
        {
            mService.setDistortionEnable(value == 1);
        }
        else if("LOG".equals(key))
        {
            mService.setIntKeyValue(39, value);
        }
        else if("TRACE".equals(key))
        {
            mService.setIntKeyValue(40, value);
        }
        else if("SCREENSHOT".equals(key))
        {
            mService.startScreenShot(null, 0, 0, 0, 0, null);
        }
        else
        {
        	// If the key is not a number, configKey stays -1 and the value is forwarded under -1;
        	// key "abc" with value 5 ends in setIntKeyValue(-1, 5).
        	Integer configKey = -1;
			try {
				configKey = Integer.valueOf(key);
			} catch (Exception e) {
				Log.e("ccc",e.getLocalizedMessage());
			}
            // Key 107 is special only with value 2; any other value for 107 falls through to the
            // generic branches below.
            if ((configKey.intValue() == 107) && (value == 2))
            {
            	BrisatoVRApi.gridTextureId =  -2;
            
            } else if ((configKey.intValue() == 113) ) {
            	// Key 113 only toggles this static flag and is never forwarded to the service.
            	com.qualcomm.svrapi.SvrApi.logVsyncTime = (value == 1);
        	}
            // a value of Integer.MIN_VALUE signals that stringValue carries the setting
            else if (value <= Integer.MIN_VALUE) {
            	if (stringValue == null) {
            		stringValue = "";
            	}
                mService.setStringKeyValue(configKey, stringValue);
				mService.setIntKeyValue(configKey, 0);
			} else {
				mService.setIntKeyValue(configKey, value);
			}
            
        }
    }
}
