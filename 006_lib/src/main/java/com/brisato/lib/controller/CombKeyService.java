package com.brisato.lib.controller;

/**
 * Key combinations.
 */
public interface CombKeyService {
    /**
     * Keys that act together as one; token names the combination.
     */
    public static final class CombKey {
        public final String token;
        private final int[] keys;

        public CombKey(String token, int[] keys) {
            this.token = token;
            this.keys = keys;
        }

        public int[] getCombKeys() {
            return keys;
        }
    }
}
