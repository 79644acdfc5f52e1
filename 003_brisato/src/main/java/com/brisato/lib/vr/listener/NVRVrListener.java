package com.brisato.lib.vr.listener;

import android.content.ComponentName;
import android.service.vr.VrListenerService;
import android.util.Log;

/**
 * Custom VR listen service instance.
 */
public class NVRVrListener extends VrListenerService {
    @Override
    public void onCurrentVrActivityChanged(ComponentName component) {
        // The new activity is logged before the platform handles it; component may be null
        // here.
        Log.d("ccc", "onCurrentVrActivityChanged:"
                + (component != null ? component.flattenToString() : null));
        super.onCurrentVrActivityChanged(component);
    }
}
