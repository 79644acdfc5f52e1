package com.brisato.lib.controller;

import java.util.ArrayList;

/**
 * The exchange clients found on the LAN.
 */
public interface OnExchangeListListener {
    public void onExchangeClientListChanged(ArrayList list);
}
