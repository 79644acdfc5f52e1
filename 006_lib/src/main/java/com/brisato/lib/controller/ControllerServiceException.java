package com.brisato.lib.controller;

/**
 * The controller service could not do what was asked.
 */
public class ControllerServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ControllerServiceException() {
    }

    public ControllerServiceException(String message) {
        super(message);
    }
}
