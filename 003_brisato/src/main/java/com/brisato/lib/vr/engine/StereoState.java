package com.brisato.lib.vr.engine;

/**
 * A stereo state, it contains a left eye state and right eye state.
 */
public final class StereoState {
    /**
     * Both eye states are created here, so neither is null after construction.
     */
    EyeState left = new EyeState();
    EyeState right = new EyeState();
}
