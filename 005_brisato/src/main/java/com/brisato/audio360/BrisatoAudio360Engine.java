package com.brisato.audio360;

/**
 * Link to the Audio360 spatial audio engine (Facebook 360, com.twobigears.audio360), which takes
 * the head rotation from the VR view when the app ships it.
 */
public final class BrisatoAudio360Engine {
    private static Boolean fbEngineEnabled;

    private BrisatoAudio360Engine() {
    }

    /**
     * True when the app carries the Audio360 engine; looked up once.
     */
    public static synchronized boolean isFBEngineEnabled() {
        if (fbEngineEnabled == null) {
            try {
                Class.forName("com.twobigears.audio360.AudioEngine");
                fbEngineEnabled = true;
            } catch (ClassNotFoundException e) {
                fbEngineEnabled = false;
            }
        }
        return fbEngineEnabled;
    }
}
