package com.brisato.lib.controller;

/**
 * D-pad mode: controller keys are turned into the keys of a d-pad table and injected, so that
 * apps made for a remote control can be used with a controller.
 */
public interface DpadService {
    public void startDpadMode(int opt);

    public void stopDpadMode();

    /**
     * The table maps a controller key code (index) to an Android key code; 0 drops the key.
     */
    public void setDpadMap(int[] map);

    public void addKeyPair(int brisatoButton, int androidButton);

    public void removeKeyPair(int brisatoKey);

    public boolean isDpadMode();

    public boolean isRevOtherKey();
}
