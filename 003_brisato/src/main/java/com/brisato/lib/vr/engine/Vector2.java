package com.brisato.lib.vr.engine;

/**
 * Vector2, it includes a pair of coordinates.
 */
public final class Vector2 {
    /**
     * Coordinate params x,y.
     */
    float x, y;

    /**
     * Construct a vector2 instance.
     *
     * @param x x coord
     * @param y y coord
     */
    public Vector2(float x, float y) {
        // The coordinates are stored as given, with no range check.
        super();
        this.x = x;
        this.y = y;
    }
}
