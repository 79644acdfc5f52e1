package com.brisato.lib.utils;

/**
 * Gives the server URL for a task id.
 */
public interface UrlProvider {
    public String getUrl(int taskId);
}
