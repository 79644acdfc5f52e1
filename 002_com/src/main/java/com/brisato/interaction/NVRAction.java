package com.brisato.interaction;

/**
 * Types of the controller interaction SDK. The native library exchanges them as ordinals, so the
 * order of each enum must not change.
 */
public class NVRAction {

    /**
     * A device's connect state. A hand without an entry counts as DISCONNECT.
     */
    public enum NACTION_CONNECT_STATE {
        DISCONNECT,
        CONNECT
    }

    /**
     * Where a device sits. Key and touch events of HAND_LEFT carry type 1, of HAND_RIGHT type 2.
     */
    public enum NACTION_HAND_TYPE {
        HAND_LEFT,
        HAND_RIGHT,
        BASE_STATION
    }

    public enum NACTION_HEAD_TYPE {
        HEAD_NONE
    }

    /**
     * Controller working mode (service key 126). CONTROL_NONE is the default and the fallback.
     */
    public enum NACTION_CONTROLLER_TYPE {
        CONTROL_NONE
    }
}
