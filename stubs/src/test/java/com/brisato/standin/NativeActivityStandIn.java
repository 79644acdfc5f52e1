// Stands in for the native side of Android's NativeActivity: its onCreate loads the game's own
// native library (a Unity game's libmain.so), which a run has not got. Here onCreate does what
// Activity.onCreate does; NativeActivity's other native calls already do nothing under Robolectric.
package com.brisato.standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class NativeActivityStandIn extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityOnCreate.class, activity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
