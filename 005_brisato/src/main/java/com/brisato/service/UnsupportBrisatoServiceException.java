package com.brisato.service;

/**
 * The OS service is older than the service code a call needs.
 */
public class UnsupportBrisatoServiceException extends Exception {
    public UnsupportBrisatoServiceException(int requiredServiceCode) {
        super("Brisato OS service code " + requiredServiceCode + " or later is required");
    }
}
