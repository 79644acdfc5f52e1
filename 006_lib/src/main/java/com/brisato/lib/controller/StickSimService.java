package com.brisato.lib.controller;

/**
 * Stick simulation: the driver service turns stick motion into key presses.
 */
public interface StickSimService {
    public void startStickSim();

    public void startStickSim(StickSimConfig config);

    /**
     * The stick the driver simulates and its key number setting, as the SDK state carries them.
     */
    public static final class StickSimConfig {
        public int stick;
        public int keyNum;

        public StickSimConfig(int stick, int keyNum) {
            this.stick = stick;
            this.keyNum = keyNum;
        }
    }
}
