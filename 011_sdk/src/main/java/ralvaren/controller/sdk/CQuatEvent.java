package ralvaren.controller.sdk;

import android.os.Bundle;

/**
 * One orientation sample from a device, as the quaternion x, y, z, w.
 */
public class CQuatEvent {
    private float x;
    private float y;
    private float z;
    private float w;

    /**
     * A null Bundle, or a missing key, leaves that value at 0.
     */
    public CQuatEvent(Bundle bun) {
        if (bun != null) {
            x = bun.getFloat("x");
            y = bun.getFloat("y");
            z = bun.getFloat("z");
            w = bun.getFloat("w");
        }
    }

    /**
     * The order is x, y, z, w.
     */
    public float[] getUnityMessage() {
        return new float[]{x, y, z, w};
    }
}
