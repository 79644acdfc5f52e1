/*
 * Static helpers that choose the native core library name from the app's manifest meta-data, start
 * activities or send broadcasts to other packages, measure and orient the display, finish
 * activities on the UI thread, check installed packages and activities, and cache the UI language.
 * The three intent builders put the command and the sender's package under nvr_intent_cmd and
 * nvr_intent_pkg. getCommandStringFromIntent and getPackageStringFromIntent read those two extras
 * from an incoming intent. Started activities also pass through sendIntent, which adds
 * brisato_vr_pkg and suppresses the transition animation. currentLanguage is the only mutable
 * state in this class besides the version fields.
 */
package com.brisato.lib.vr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import java.util.Locale;

class BrisatoVRApi {
	static int NVR_SDK_VERSION = -1;
    static int NVR_JAR_VERSION = 214;
    static int NVR_JAR_RELEASE_DATE = 20170426;
    static int NVR_UNITY_JAR_VERSION = 170206;


    static final String TAG = Logger.tag;

    static String getNVRLib(Context activity, boolean appendDotSO) {
        // getNVRLibVersion gives -1 when the meta-data bundle is missing or the lookup fails; that
        // case is mapped to version 2. For example, meta-data BrisatoVRVersion=3 yields
        // "libnvr_v3.so", or "nvr_v3" in the form that System.loadLibrary expects.
        int libVersion = getNVRLibVersion(activity);
        if (libVersion < 0) libVersion = 2;
        Log.v(Logger.tag, "NVR Loader Ver: "+libVersion);
        return appendDotSO ? ("libnvr_v" + libVersion + ".so") : ("nvr_v" + libVersion);
    }

    static int getNVRLibVersion(Context context) {
        int libversion = -1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle metaData = ai.metaData;
                if (metaData != null) {
                    // When the bundle exists but lacks the key, getInt returns the default 2, so
                    // the result is the same as the -1 path in getNVRLib.
                    libversion = metaData.getInt("BrisatoVRVersion", 2);
                } else Log.w(Logger.tag, "cannot load core lib version: no set");
            } else Log.e(Logger.tag, "cannot load core lib version: error");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return libversion;
    }

	/**
	 * Starts the activity for the given intent without a transition animation.
	 */
	static boolean sendIntent( Activity activity, Intent intent ) {
		// Returns false for a null intent or when starting the activity throws. The caller's
		// package is added under "brisato_vr_pkg" first, replacing any earlier value.
		if (intent == null)
			return false;

		// The extra is added before starting, and overridePendingTransition must follow
		// startActivity directly to cancel the enter animation. Only a successful start returns
		// true; every exception is logged and gives false.
		try {
    		// Add (or replace) package extra useful for BrisatoVR.
    		intent.putExtra("brisato_vr_pkg", activity.getPackageName());

            // suppress the transition animation
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.startActivity( intent );
            activity.overridePendingTransition(0, 0);
			return true;
		} catch (ActivityNotFoundException e) {
			Log.e( TAG, "startActivity " + intent + " not found!" );
		} catch (Exception e) {
			Log.e( TAG, "sendIntentFromNative threw exception " + e );
		}
		return false;
	}

	static final String INTENT_NVR_CMD = "nvr_intent_cmd";
	static final String INTENT_NVR_PKG = "nvr_intent_pkg";
    /**
     * Both readers return "" rather than null for a null intent or a missing extra, so callers can
     * compare the result directly.
     */
    public static String getCommandStringFromIntent( Intent intent ) {
        String cmdString = "";
        if ( intent != null ) {
            cmdString = intent.getStringExtra( INTENT_NVR_CMD );
            if ( cmdString == null )
                cmdString = "";
        }

        return cmdString;
    }
    public static String getPackageStringFromIntent( Intent intent ) {
        String pkgString = "";
        if ( intent != null ) {
            pkgString = intent.getStringExtra( INTENT_NVR_PKG );
            if ( pkgString == null )
                pkgString = "";
        }

        return pkgString;
    }

    static boolean sendIntentFromNative( Activity activity, String action, String toPackage, String toClass, String command, String uriString ) {
    	Log.d( TAG, "SendIntentFromNative: action: '" + action + "' " +
    			"toPackage: '" + toPackage + "/" + toClass + "'" +
       			" command: '" + command + "'"+
       			" uri: '" + uriString + "'");
    	Intent intent = new Intent(action);

    	// The intent becomes explicit only when both package and class are non-empty; otherwise
    	// only the action selects the target. uriString must not be null, and an empty string
    	// leaves the data unset.
    	if ( toPackage != null && !toPackage.isEmpty() && toClass != null && !toClass.isEmpty() ) {
        	ComponentName component = new ComponentName(toPackage, toClass);
            intent.setComponent(component);
        	Log.d(TAG,"Sending explicit intent: " + component.flattenToString());
        }

        if (uriString.length() > 0) {
            Uri uri = Uri.parse(uriString);
            intent.setData(uri);
        }

        intent.putExtra( INTENT_NVR_CMD, command );
        // The application context supplies the package name. sendIntent then adds it again under
        // brisato_vr_pkg, so the started intent carries the caller under two keys.
        intent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );

        return sendIntent( activity, intent );
    }

	/**
	 * This builds the same intent as sendIntentFromNative but sends it as a broadcast. It has no
	 * result, and an exception from sendBroadcast is not caught here.
	 */
	static void broadcastIntent( Activity activity, String action, String toPackage, String toClass, String command, String uriString ) {
    	Log.d( TAG, "broadcastIntent: action: '" + action + "' " +
    			"toPackage: '" + toPackage + "/" + toClass + "'" +
       			" command: '" + command + "'"+
       			" uri: '" + uriString + "'");
    	Intent intent = new Intent(action);

    	if ( toPackage != null && !toPackage.isEmpty() && toClass != null && !toClass.isEmpty() ) {
        	ComponentName component = new ComponentName(toPackage, toClass);
            intent.setComponent(component);
        	Log.d(TAG,"Sending explicit broadcast: " + component.flattenToString());
        }

        if (uriString.length() > 0) {
            Uri uri = Uri.parse(uriString);
            intent.setData(uri);
        }

        intent.putExtra( INTENT_NVR_CMD, command );
        intent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );
        activity.sendBroadcast( intent );
	}

	static boolean sendLaunchIntent( Activity activity, String toPackage, String command, String uriString ) {
    	Log.d( TAG, "sendLaunchIntent: '" + toPackage + "'" +
       			" command: '" + command + "'"+
       			" uri: '" + uriString + "'");
    	// PackageManager returns null when the package is not installed or has no launcher
    	// activity. That case is reported as false without calling sendIntent.
    	Intent intent = activity.getPackageManager().getLaunchIntentForPackage( toPackage );
    	if ( intent == null ) {
    		Log.d( TAG, "sendLaunchIntent: null destination activity" );
    		return false;
    	}

        intent.putExtra( INTENT_NVR_CMD, command );
        intent.putExtra( INTENT_NVR_PKG, activity.getApplicationContext().getPackageName() );

        if (uriString.length() > 0) {
            Uri uri = Uri.parse(uriString);
            intent.setData(uri);
        }

        return sendIntent( activity, intent );
	}

	/**
	 * Sets the activity's window fullscreen on the UI thread.
	 * 
	 * @param activity - the activity owning the window in question.
	 */
	static void setActivityWindowFullscreen( final Activity activity ) {
		// runOnUiThread runs the block at once when already on the UI thread and posts it
		// otherwise, so this can be called from the GL or native thread.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG,"getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN )");
				activity.getWindow().addFlags(
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
			}
		});
	}

	/**
	 * The result is the physical width in meters: pixels divided by dots per inch, times 0.0254.
	 * For example, 1440 px at 515 xdpi gives 2.796 in, which is about 0.0710 m.
	 */
	static float getDisplayWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// pixels / dpi gives inches; convert to meters
		return metrics.widthPixels / metrics.xdpi * 0.0254f;
	}

	static float getDisplayHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// pixels / dpi gives inches; convert to meters
		return metrics.heightPixels / metrics.ydpi * 0.0254f;
	}

	static boolean isLandscapeApp( Activity activity ) {
    	int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    	Log.d(TAG,"getRotation():" + rotation);
    	// Rotation is measured from the device's natural orientation, so this reports landscape
    	// for a portrait-natural phone turned sideways. Any unlisted value gives false.
    	switch( rotation ) {
        	case Surface.ROTATION_0:
        	case Surface.ROTATION_180:
        		return false;
        	case Surface.ROTATION_90:
        	case Surface.ROTATION_270:
        		return true;
        }
        return false;
	}

	static void finishOnUiThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG,"finishOnUiThread calling finish()");
				// overridePendingTransition(0, 0) right after finish also cancels the exit
				// animation.
				activity.finish();
                activity.overridePendingTransition(0, 0);
			}
		});
	}

	static void finishAffinityOnUiThread(final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG,"finishAffinityOnUiThread calling finish()");
                // finishAffinity also finishes the activities below this one that share its
                // affinity in the task.
                activity.finishAffinity();
                activity.overridePendingTransition(0, 0);
			}
		});
	}
	
	static boolean isTime24HourFormat(Activity activity) {
        ContentResolver cr = activity.getContentResolver();
        String timeFormat = Settings.System.getString(cr, Settings.System.TIME_12_24);
        
        // A missing or empty setting gives false. Any value other than "12", such as "24", gives
        // true.
        if(timeFormat != null && !timeFormat.isEmpty()) {
        	if(!timeFormat.equals("12")) {
        		return true;
        	}
        }

        return false;
	}

    static boolean packageIsInstalled( Activity activity, String packageName ) {
    	PackageManager pm = activity.getPackageManager();
    	
    	// The package counts as installed unless the lookup throws NameNotFoundException.
    	boolean packageIsInstalled = true;
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            Log.d(TAG,"Package " + packageName + " exists on device");
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d(TAG,"Package " + packageName + " does NOT exist on device");
        	packageIsInstalled = false;
        }
        
        return packageIsInstalled;
    }

    static boolean isActivityInPackage( Activity activity, String packageName, String activityName ) {
    	Log.d(TAG, "isActivityInPackage( '" + packageName + "', '" + activityName + "' )");
        
    	boolean packageExists = true;
    	PackageManager pm = activity.getPackageManager();
        PackageInfo packageInfo;
		try {
			packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);

	        if ( packageInfo != null ) {
	        	if ( packageInfo.activities != null ) {
	        		for ( int i = 0; i < packageInfo.activities.length; i++ ) {
		        		Log.d(TAG,"activity[" + i + "] = " + packageInfo.activities[i]);
		        		if ( packageInfo.activities[i] != null ) {
		        			// ActivityInfo.name holds the fully qualified class name, so
		        			// activityName must be fully qualified to match. Every path except a
		        			// match returns false, including a missing package.
		        			if ( packageInfo.activities[i].name.equals( activityName ) ) {
								Log.d(TAG,"Found activity " + activityName + " in package " + packageName + "!");
				        		return true;
		        			}
		        		}
	        		}
	        		
	        		return false;
	        	} else {
	        		Log.d(TAG,"Package " + packageName + "has no activities!");
	        		return false;
	        	}
	        } 
	        
	        Log.d(TAG,"Could not get package info for " + packageName + "!");
	        return false;

		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "isActivityInPackage: package " + packageName + " does NOT exist on device!");
			packageExists = false;
		}

        return packageExists;
    }

    /**
     * This is a cache: once set, or filled from the default Locale, it keeps that value until
     * setCurrentLanguage replaces it. Setting null or "" makes the next read fall back to the
     * Locale again.
     */
    private static String currentLanguage;
    
    static void setCurrentLanguage( String lang ) {
    	currentLanguage = lang;
    	Log.d(TAG,"Current language set to '" + currentLanguage + "'.");
    }
    static String getCurrentLanguage() {
    	if ( currentLanguage == null || currentLanguage.isEmpty() ) {
    		currentLanguage = Locale.getDefault().getLanguage();
    	}
    	return currentLanguage;
    }

	static Intent getLaunchIntentForPackage(Context context, String pkg) {
		try {
			// The PackageInfo lookup makes a missing package end in the catch block with null.
			// FLAG_ACTIVITY_NEW_TASK replaces all other flags and is required when starting from a
			// non-activity context.
			PackageInfo pi = context.getPackageManager()
					.getPackageInfo(pkg, 0);

			String packageName = pi.applicationInfo.packageName;
			Intent intent = context.getPackageManager()
					.getLaunchIntentForPackage(packageName);
			if (intent != null)
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			return intent;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("ccc", "getLaunchIntentForPackage Failed NameNotFoundException, pkg = " + pkg +" , "+ e.getMessage());
			return null;
		}
	}
}
