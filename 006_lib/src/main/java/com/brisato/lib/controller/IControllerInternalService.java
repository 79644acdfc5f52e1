package com.brisato.lib.controller;

/**
 * What the SDK's own views report back to the controller service.
 */
public interface IControllerInternalService {
    /**
     * The user's answer to a push view: res 1 accepted, 0 declined.
     */
    public void handlePushViewRes(int res, int pushId);
}
