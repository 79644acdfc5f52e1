package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Unity engine's player (the engine is not part of this project): a view that
 * holds the SurfaceView Unity would render into, the activity Unity runs in, and a record of every
 * message the Java side sends to Unity's scripts.
 */
public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /**
     * Each message as {gameObject, method, argument}, in the order sent.
     */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public UnityPlayer(Context context) {
        super(context);
        addView(new SurfaceView(context));
    }

    public static void UnitySendMessage(String gameObject, String method, String argument) {
        synchronized (sentMessages) {
            sentMessages.add(new String[]{gameObject, method, argument});
        }
    }
}
