/*
 * Declares an empty public class with no fields or methods.
 */
package com.brisato.lib.vr;

public class BrisatoVR {
}
