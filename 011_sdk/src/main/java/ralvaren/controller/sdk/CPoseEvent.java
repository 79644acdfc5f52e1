package ralvaren.controller.sdk;

import android.os.Bundle;

/**
 * The position (x, y, z) and rotation quaternion (qx, qy, qz, qw) of a headset or controller.
 * type is the tracking type it was asked for, as in CTouchEvent (NONE, NOLO_LEFT, NOLO_RIGHT).
 */
public class CPoseEvent {
    private int type;
    private float x;
    private float y;
    private float z;
    private float qx;
    private float qy;
    private float qz;
    private float qw;

    /**
     * A null Bundle, or a missing key, leaves that value at 0.
     */
    public CPoseEvent(Bundle bun) {
        if (bun != null) {
            type = bun.getInt("type");
            x = bun.getFloat("x");
            y = bun.getFloat("y");
            z = bun.getFloat("z");
            qx = bun.getFloat("qx");
            qy = bun.getFloat("qy");
            qz = bun.getFloat("qz");
            qw = bun.getFloat("qw");
        }
    }

    /**
     * The order is type, x, y, z, qx, qy, qz, qw: eight values, the length of ControllerUnity's
     * zero default.
     */
    public float[] getUnityMessage() {
        return new float[]{type, x, y, z, qx, qy, qz, qw};
    }
}
