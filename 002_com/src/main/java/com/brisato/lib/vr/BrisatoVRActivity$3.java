package com.brisato.lib.vr;

import android.content.Context;
import android.media.AudioManager;

final class BrisatoVRActivity$3 implements Runnable {
    private BrisatoVRActivity activity;

    BrisatoVRActivity$3(BrisatoVRActivity activity) {
        this.activity = activity;

    }

    @Override
    public final void run() {
        int vol;
        AudioManager audioManager = (AudioManager) this.activity.getSystemService(Context.AUDIO_SERVICE);
        vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Lowers music volume by 3 up to and including 9 and by 2 above, floored at 0. For example
        // 10 becomes 8, 9 becomes 6 and 2 becomes 0.
        if (vol <= 9)
            vol = vol - 3;
        else
            vol = vol - 2;
        if (vol < 0) {
            vol = 0;
        }
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
    }
}
