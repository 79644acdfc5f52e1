package com.brisato.lib.vr.engine;

/**
 * A stereo distortion, it contains a left eye distortion and right eye distortion.
 */
public final class StereoDistortion {
    /**
     * Both eye distortions are created here, so neither is null after construction.
     */
    EyeDistortion left = new EyeDistortion();
    EyeDistortion right = new EyeDistortion();
}
