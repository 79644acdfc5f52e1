// Stands in for Android's input system where the SDK injects events (Instrumentation.sendKeySync
// ends in InputManagerGlobal.injectInputEvent): it keeps each injected event, so a run can read
// what the system was sent. Everything else is Robolectric's own InputManagerGlobal shadow.
package com.brisato.standin;

import android.hardware.input.InputManagerGlobal;
import android.view.InputEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputManagerGlobal;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
public class InputSystemStandIn extends ShadowInputManagerGlobal {
    public static final List<InputEvent> injected = new CopyOnWriteArrayList<>();

    @Implementation
    protected boolean injectInputEvent(InputEvent event, int mode) {
        injected.add(event);
        return true;
    }
}
