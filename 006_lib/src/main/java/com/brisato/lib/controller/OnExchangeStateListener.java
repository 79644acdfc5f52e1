package com.brisato.lib.controller;

/**
 * State and information of the exchange target.
 */
public interface OnExchangeStateListener {
    public void onExchangeClientStateChanged(ExchangeUnit.ExClientState state, ExchangeUnit unit);

    public void onExchangeClientInfoUpdated(ExchangeUnit unit);
}
