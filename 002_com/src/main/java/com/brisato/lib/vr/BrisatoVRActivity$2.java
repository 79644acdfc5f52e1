package com.brisato.lib.vr;

import android.content.Context;
import android.media.AudioManager;

final class BrisatoVRActivity$2 implements Runnable {
    private BrisatoVRActivity activity;

    BrisatoVRActivity$2(BrisatoVRActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        int vol;
        AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        // Raises music volume by 3 below 9 and by 2 from 9 up, capped at the stream maximum. With
        // a maximum of 15, 8 becomes 11 and 14 becomes 15. Flag 0 shows no volume UI.
        vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (vol < 9)
            vol = vol + 3;
        else
            vol = vol + 2;
        int streamMax = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (vol > streamMax) {
            vol = streamMax;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }
}
