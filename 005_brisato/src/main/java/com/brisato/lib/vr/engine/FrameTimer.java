/*
 * Per-frame timing record: create() stamps each new instance with the next index from a static
 * counter that starts at 0, and each instance holds four time slots, two flag pairs and a value
 * array.
 */
package com.brisato.lib.vr.engine;

final class FrameTimer {

    static FrameTimer create() {
        FrameTimer frameTimer = new FrameTimer(sFrameCounter);
        sFrameCounter++;
        return frameTimer;
    }

    static private long sFrameCounter = 0;

    private FrameTimer(long frameIndex) {
        this.frameIndex = frameIndex;
    }

    long frameIndex;

    private long timeA = 0;
    private long timeB = 0;
    private long timeC = 0;
    private long timeD = 0;
    
    boolean flagsA[] = {false, false};
    boolean flagsB[] = {false, false}; 
    
    float[] values;
}
