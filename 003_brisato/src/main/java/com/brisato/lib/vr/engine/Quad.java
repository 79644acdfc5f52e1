package com.brisato.lib.vr.engine;

/**
 * Four corner points; each corner is null until assigned.
 */
public final class Quad {
    Vector2 topLeft;
    Vector2 topRight;
    Vector2 bottomLeft;
    Vector2 bottomRight;
}
