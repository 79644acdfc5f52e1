package com.brisato.lib;

/**
 * A controller as the SDK hands it to apps: a copy of the device it was made from.
 */
public final class ControllerDevice extends BTDevice {
    private static final long serialVersionUID = 1L;

    public ControllerDevice(BTDevice device) {
        super(device);
    }
}
