package com.brisato.lib.vr;

/**
 * A viewport rectangle in pixels, origin at the bottom left as glViewport takes it.
 */
public class NVRViewPort {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
