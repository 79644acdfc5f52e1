package com.brisato.lib.controller;

import android.content.Context;

/**
 * Where apps get the controller service.
 */
public final class Controller {

    /**
     * A new service for the context; each Activity keeps and registers its own.
     */
    public static ControllerService getControllerService(Context context) {
        return new ControllerServiceImpl(context);
    }
}
