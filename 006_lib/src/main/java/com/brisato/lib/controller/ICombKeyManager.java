package com.brisato.lib.controller;

import java.util.List;

/**
 * Sends what ComboKeyHandler decides for one player: single keys, delayed single keys and
 * combination presses (action 0) and releases (action 1).
 */
public interface ICombKeyManager {
    /**
     * The combinations that contain the key, or null.
     */
    public List getCombKeyList(int keyCode);

    public void cancelSingleKey(int playerOrder, int keyCode);

    public void sendCombKey(int playerOrder, int action, CombKeyService.CombKey combKey);

    public void sendSingleKey(ControllerKeyEvent event);

    public void sendDelayedSingleKey(ControllerKeyEvent event);
}
