package com.brisato.lib.utils;

/**
 * Network facts for classes outside this package.
 */
public final class NetworkUtil {

    /**
     * This device's LAN IPv4 address (192.168.x.x preferred), or null.
     */
    public static String getLocalIpAddress() {
        return NetworkTaskManager.getLocalIpAddress();
    }
}
