package com.brisato.lib.vr.engine;

/**
 * A frame sample with a sequential id.
 */
final class FrameSample {
    /**
     * Id handed to the next created sample.
     */
    private static long id = 0;
    /**
     * Sample id.
     */
    long sampleId;
    boolean ready[] = {false, false};
    boolean dirty[] = {false, false};
    float values[];
    private long stampA = 0;
    private long stampB = 0;
    private long stampC = 0;
    private long stampD = 0;

    /**
     * The current id is handed out and then incremented, so the first sample gets 0 and the next
     * gets 1.
     */
    static FrameSample create() {
        FrameSample sample = new FrameSample(id);
        id++;
        return sample;
    }

    private FrameSample(long sampleId) {
        this.sampleId = sampleId;
    }
}
