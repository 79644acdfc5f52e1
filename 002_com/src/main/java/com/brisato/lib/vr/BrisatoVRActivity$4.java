package com.brisato.lib.vr;

import com.brisato.event.BrisatoEvent;
import com.brisato.event.BrisatoEventListener;

/**
 * Listens for three event types only; see receivedEventTypes. Every handler runs its work on the
 * host's UI thread.
 */
final class BrisatoVRActivity$4 implements BrisatoEventListener {
    final BrisatoVRActivity host;
    private String[] eventTypes;

    BrisatoVRActivity$4(BrisatoVRActivity host) {
        this.host = host;
        eventTypes = new String[]{
                "e_vd",
                "e_vp",
                "e_rps"};
    }

    @Override
    public void handleEvent(BrisatoEvent event) {
        BrisatoVR.logDebug("handleEvent_" + event.getEventType());
        // Event types not listed fall through and are ignored.
        switch (event.getEventType()) {
            case "e_vd":
                this.host.runOnUiThread(new BrisatoVRActivity$3(this.host));
                break;
            case "e_vp":
                this.host.runOnUiThread(new BrisatoVRActivity$2(this.host));
                break;
            case "e_rps":
                // The "names" entry must be a String[], or the cast throws here on the dispatching
                // thread. A missing entry passes null on to BrisatoVRActivity$4$1.
                final String[] names = (String[]) event.getObjDataMap().get("names");

                this.host.runOnUiThread(new BrisatoVRActivity$4$1(this, names));
                break;
        }
    }

    @Override
    public String[] receivedEventTypes() {
        return this.eventTypes;
    }
}
