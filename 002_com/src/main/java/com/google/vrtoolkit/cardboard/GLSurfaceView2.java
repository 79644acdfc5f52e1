/*
 * Loads the vr-jni native library once, when the class is initialised. A load failure is recorded
 * instead of thrown, and the thread-binding helper calls its native method only if loading
 * succeeded.
 */
package com.google.vrtoolkit.cardboard;

import android.util.Log;

public class GLSurfaceView2 {
    static private boolean libraryLoaded = true;
    static
    {
        try {
            System.loadLibrary("vr-jni");
        }
        catch (Throwable e)
        {
            // Catching Throwable keeps the class usable without the library. The flag then stops
            // the native call, which would otherwise fail to link.
            libraryLoaded = false;
            Log.e("ccc","GLSurfaceView2 loadLibrary vr-jni failed !!! "+e.getLocalizedMessage());
        }
    }
    public native static int BindThreadsToCpu45();

    public static void BindThreadsToMajorCpu(){
        if(libraryLoaded) {
            int ret = BindThreadsToCpu45();
            if (ret < 0) {
                Log.e("GLThread", " BindThreadsToCpu45 failed!");
                return;
            }
        }
        // This is reached when the library is missing or the native call returned a non-negative
        // value; a negative result returns early.
        Log.d("ccc","BindThreadsToMajorCpu");
    }
}
