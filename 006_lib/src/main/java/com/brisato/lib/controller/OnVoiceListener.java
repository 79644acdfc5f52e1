package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Results of voice input started through the driver.
 */
public interface OnVoiceListener {
    public void onVoiceResult(Bundle result);
}
