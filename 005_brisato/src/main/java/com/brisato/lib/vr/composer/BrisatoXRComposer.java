package com.brisato.lib.vr.composer;

import com.brisato.lib.vr.BrisatoVRService;

/**
 * Layer composer of a VR service; each service makes one through getComposer().
 */
public class BrisatoXRComposer {
    private final BrisatoVRService brisatoVRService;

    public BrisatoXRComposer(BrisatoVRService brisatoVRService) {
        this.brisatoVRService = brisatoVRService;
    }
}
