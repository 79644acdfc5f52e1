package com.brisato.event;

/**
 * Receives the events whose type is one of receivedEventTypes().
 */
public interface BrisatoEventListener {
    void handleEvent(BrisatoEvent event);

    String[] receivedEventTypes();
}
