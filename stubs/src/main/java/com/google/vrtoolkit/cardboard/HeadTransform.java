// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.HeadTransform
// (getHeadView).
package com.google.vrtoolkit.cardboard;

public class HeadTransform {

    final float[] headView = new float[16];

    public HeadTransform() {
        android.opengl.Matrix.setIdentityM(headView, 0);
    }

    /** Copies the world-to-head matrix (column-major, 16 floats) into headView at offset. */
    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }
}
