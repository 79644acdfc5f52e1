// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.Eye (getType, getEyeView).
package com.google.vrtoolkit.cardboard;

public class Eye {

    private final int type;
    private final float[] eyeView = new float[16];

    public Eye(int type) {
        this.type = type;
    }

    /** 0 monocular, 1 left, 2 right. */
    public int getType() {
        return type;
    }

    /** The world-to-eye matrix, column-major, filled by the view before each onDrawEye. */
    public float[] getEyeView() {
        return eyeView;
    }
}
