package com.brisato.lib.controller;

import android.content.Context;
import android.view.InputEvent;

/**
 * Injects key and motion events into the app, after a delay in ms.
 */
public interface EventInjector {
    public void attach(Context context);

    public void injectEvent(InputEvent event, int delay);

    public void quitThread();
}
