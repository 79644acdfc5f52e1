// Stand-in for the native VR core library (libnvr_v2) behind BrisatoVRServiceGL: Robolectric makes
// every native method return its default; this shadow answers the ones a start needs.
package com.brisato.standin;

import com.brisato.lib.vr.BrisatoVRServiceGL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BrisatoVRServiceGL.class)
public class NativeVRCoreStandIn {

    /** A platform with no extras: every field 0, tracking by the app, no vsync support. */
    @Implementation
    protected long[] getPlatformInfo(long ptr) {
        return new long[25];
    }
}
