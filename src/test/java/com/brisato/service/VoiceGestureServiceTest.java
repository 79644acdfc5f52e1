package com.brisato.service;

import static org.junit.Assert.assertEquals;

import com.brisato.lib.vr.verify.BrisatoPluginManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ralvaren.gesture.sdk.GestureEvent2;

/**
 * The voice and gesture services stay behind their plugin licence: without a verified, declared
 * plugin the listener hears the key-store error and no voice or gesture result.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceGestureServiceTest {

    @After
    public void clear() {
        BrisatoService.getBrisatoService(BrisatoService.TYPE.VOICE, null).stopService();
        BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, null).stopService();
        BrisatoPluginManager.clear();
    }

    @Test
    public void unverifiedServicesReportTheKeyStoreAndDeliverNothing() {
        List<String> heard = new ArrayList<>();
        BrisatoVoiceService voice = (BrisatoVoiceService) BrisatoService.getBrisatoService(BrisatoService.TYPE.VOICE, RuntimeEnvironment.getApplication());
        BrisatoGestureService gesture = (BrisatoGestureService) BrisatoService.getBrisatoService(BrisatoService.TYPE.GESTURE, RuntimeEnvironment.getApplication());
        BrisatoBaseVerifyService.IServiceErrorListener errors = new BrisatoBaseVerifyService.IServiceErrorListener() {
            public void onKeyStoreException() { heard.add("keystore"); }
            public void onServerVerifyFailed() { heard.add("server"); }
            public void onServiceReady(BrisatoService.TYPE type, boolean ok) { heard.add("ready"); }
        };
        voice.setServiceErrorListener(errors);
        gesture.setServiceErrorListener(errors);
        voice.registerBrisatoVoiceListener(new BrisatoVoiceService.IBrisatoVoiceListener() {
            public void onVoiceBegin() { heard.add("begin"); }
            public void onVoiceEnd() { }
            public boolean onVoiceFinishResult(String result) { heard.add(result); return false; }
            public void onVoiceFinishError(int errorType, String description) { }
            public void onVoiceVolume(int value) { }
            public void onVoiceCancel() { }
        });
        gesture.registerBrisatoGestureListener(new BrisatoGestureService.IBrisatoGestureListener() {
            public boolean onGestureEvent(GestureEvent2 e) { heard.add("gesture " + e.getGesture()); return false; }
            public boolean onHoverEvent(ralvaren.gesture.sdk.HoverEvent e) { return false; }
        });
        voice.onResume();
        gesture.onResume();
        // the verification result as the plugin manager hands it on: success, but neither plugin declared
        voice.verifyResult(0);
        gesture.verifyResult(0);
        voice.notifyVoiceBegin();
        voice.notifyVoiceFinishResult("hello");
        gesture.notifyGestureEvent(new GestureEvent2(101));
        assertEquals(List.of("keystore", "keystore"), heard);
    }
}
