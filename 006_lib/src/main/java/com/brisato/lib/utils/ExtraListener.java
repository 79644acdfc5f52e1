package com.brisato.lib.utils;

/**
 * Marks a listener added to a NetworkTaskManager with addExtraListener; it has no callbacks.
 */
public interface ExtraListener {
}
