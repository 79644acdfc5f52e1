package ralvaren.controller.sdk;

import android.os.Bundle;

/**
 * One joystick sample from a device: the left stick (x, y) and the right stick (z, rz).
 */
public class CMotionEvent {
    private float x;
    private float y;
    private float z;
    private float rz;

    /**
     * A null Bundle, or a missing key, leaves that value at 0.
     */
    public CMotionEvent(Bundle bun) {
        if (bun != null) {
            x = bun.getFloat("x");
            y = bun.getFloat("y");
            z = bun.getFloat("z");
            rz = bun.getFloat("rz");
        }
    }

    /**
     * The order is x, y, z, rz, the length of ControllerUnity's zero default.
     */
    public float[] getUnityMessage() {
        return new float[]{x, y, z, rz};
    }
}
