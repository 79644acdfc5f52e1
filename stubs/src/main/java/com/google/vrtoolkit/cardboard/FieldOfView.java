// Stand-in for the Google Cardboard SDK's com.google.vrtoolkit.cardboard.FieldOfView (angles in
// degrees from the lens centre).
package com.google.vrtoolkit.cardboard;

public class FieldOfView {

    private float left = 40f;
    private float right = 40f;
    private float bottom = 40f;
    private float top = 40f;

    public void setAngles(float left, float right, float bottom, float top) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
        this.top = top;
    }

    public float getLeft() {
        return left;
    }

    public void setLeft(float left) {
        this.left = left;
    }

    public float getRight() {
        return right;
    }

    public void setRight(float right) {
        this.right = right;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }
}
