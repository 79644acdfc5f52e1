/*
 * Extends Unity's player activity with a lazily built VR rendering service and a helper that asks
 * only for permissions not yet granted. getVRServiceGL creates the BrisatoVRServiceGL on its first
 * call and returns that same object afterwards. onPause and onResume forward to the service only
 * once it exists. The service pauses before the base activity does and resumes before the base
 * activity does.
 */
package ru.valrerio.sdk;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.brisato.lib.vr.BrisatoVRServiceGL;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity，扩展了Unity3D的UnityPlayerActivity，并提供IksarusVRService对象</br>
 */
public class ValrerioActivity extends UnityPlayerActivity
{
	private static String TAG = "ValrerioSDK";
	private BrisatoVRServiceGL VRService = null;// VR渲染层

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}
	
	public BrisatoVRServiceGL getVRServiceGL()
	{
		if (VRService == null)
		{
            Log.d(TAG,"Start ValrerioSDK");
			VRService = new BrisatoVRServiceGL(this,3);

            Log.d(TAG,"Loading ValrerioSDK "+ ", Version 3.0");
		}
        return VRService;
	}

	public void requestOnlyUngainedPermission(String[] permissions) 
	{
		List<String> permissionList = new ArrayList<String>();
		int length = permissions.length;
		PackageManager pm = this.getPackageManager();
		String packageName = this.getPackageName();
		for (String permission : permissions)
		{
			// Each permission is checked against this package, and only ungranted ones are kept.
			// For example, given {CAMERA, RECORD_AUDIO} with CAMERA already granted, only
			// RECORD_AUDIO is requested.
			if (pm.checkPermission(permission, packageName) != PackageManager.PERMISSION_GRANTED)
				permissionList.add(permission);
		}
		// An empty list, including one from an empty input array, returns without making any
		// request.
		if (permissionList.isEmpty())
		{
			return;
		} 
		else 
		{
			String[] list = new String[permissionList.size()];
			permissionList.toArray(list);
			// The outcome arrives through onRequestPermissionsResult with request code 100.
			requestPermissions(list, 100);
			return;
		}
	}

	@Override
	protected void onPause()
	{
		Log.d("ValrerioSDK","<ValrerioSDK>onPause.s");

		Log.d(TAG,"<ValrerioSDK>onPause.s1");
		if (VRService != null) 
		{
			VRService.onPause();
		}
		Log.d(TAG,"<ValrerioSDK>onPause.s2");
		super.onPause();
		Log.d(TAG,"<ValrerioSDK>onPause.e");
	}

	@Override
	protected void onResume() 
	{
		Log.d(TAG,"<ValrerioSDK>onResume");

		if(VRService!=null)
		{
			VRService.onResume();	
		}

		super.onResume();
		Log.d(TAG,"<ValrerioSDK>onResume.e");
	}
}
