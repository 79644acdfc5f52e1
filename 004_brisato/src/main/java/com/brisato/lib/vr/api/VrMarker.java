/*
 * Declares an empty interface with no members, so implementing it adds no methods.
 */
package com.brisato.lib.vr.api;

public interface VrMarker {
}
