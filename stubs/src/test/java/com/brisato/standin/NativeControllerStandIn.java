// Stand-in for the native controller (interaction) part of the VR core library behind
// NVRInteractionManager: the devices the core sees, their poses, and reset requests.
package com.brisato.standin;

import com.brisato.interaction.NVRActionDevice;
import com.brisato.interaction.NVRInteractionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(NVRInteractionManager.class)
public class NativeControllerStandIn {

    public static final List<NVRActionDevice> devices = new ArrayList<>();
    /** Pose per hand ordinal: the 7 floats the core writes. */
    public static final Map<Integer, float[]> poses = new HashMap<>();
    public static int resets;

    /** The core has the interaction SDK once it is started. */
    @Implementation
    protected boolean isInteractionSDKEnabled(long ptr) {
        return ptr != 0;
    }

    @Implementation
    protected void getControllerPose(long ptr, int hand, float[] array7) {
        float[] pose = poses.get(hand);
        if (pose != null) {
            System.arraycopy(pose, 0, array7, 0, 7);
        }
    }

    @Implementation
    protected void resetController(long ptr) {
        resets++;
    }

    @Implementation
    protected List<NVRActionDevice> getDeviceList(long ptr) {
        return new ArrayList<>(devices);
    }
}
