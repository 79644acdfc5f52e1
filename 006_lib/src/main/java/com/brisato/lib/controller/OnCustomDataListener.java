package com.brisato.lib.controller;

/**
 * Custom bytes from an exchange client.
 */
public interface OnCustomDataListener {
    public void onRevRemoteClientData(ExchangeUnit unit, byte[] data);
}
