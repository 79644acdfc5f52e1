package com.brisato.lib.vr;

/**
 * Field of view of one eye: the angles, in degrees, from the view axis to the left, right, top
 * and bottom edges. The Cardboard service shares one instance between both eyes.
 */
public class FovParams {
    private float left = 45;
    private float right = 45;
    private float top = 45;
    private float bottom = 45;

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

    public float getTop() {
        return top;
    }

    public void setTop(float top) {
        this.top = top;
    }

    public float getBottom() {
        return bottom;
    }

    public void setBottom(float bottom) {
        this.bottom = bottom;
    }
}
