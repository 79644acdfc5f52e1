package com.brisato.lib.vr.engine;

/**
 * One mesh vertex: screen position and the red, green and blue texture UVs; each is null until
 * assigned.
 */
public final class MeshVertex {
    Vector2 position;
    Vector2 uvRed;
    Vector2 uvGreen;
    Vector2 uvBlue;
}
