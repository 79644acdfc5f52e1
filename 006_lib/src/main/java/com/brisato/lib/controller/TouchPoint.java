package com.brisato.lib.controller;

/**
 * One synthetic touch pointer in pixels. Its centre is where it went down (startX, startY);
 * radius limits how far a stick may pull it from there, and offset is the pixels moved per unit
 * of stick deflection.
 */
public final class TouchPoint {
    private int id = -1;
    private float x;
    private float y;
    private float startX;
    private float startY;
    private float radius;
    private float offset;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setStartX(float startX) {
        this.startX = startX;
    }

    public void setStartY(float startY) {
        this.startY = startY;
    }

    public float getCenterX() {
        return startX;
    }

    public float getCenterY() {
        return startY;
    }

    public float getRadius() {
        return radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public float getOffset() {
        return offset;
    }

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public void moveBy(float dx, float dy) {
        x += dx;
        y += dy;
    }
}
