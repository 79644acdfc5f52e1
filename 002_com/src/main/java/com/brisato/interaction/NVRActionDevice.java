package com.brisato.interaction;

/**
 * One device known to the interaction SDK, as the native getDeviceList builds it. state, pos,
 * headType and controllerType hold ordinals of the NVRAction enums.
 */
public class NVRActionDevice {

    public String name;
    public int deviceType;
    public int state;
    public int pos;
    public int headType;
    public int controllerType;

    public NVRActionDevice(String name, int deviceType, int state, int pos, int headType, int controllerType) {
        this.name = name;
        this.deviceType = deviceType;
        this.state = state;
        this.pos = pos;
        this.headType = headType;
        this.controllerType = controllerType;
    }
}
