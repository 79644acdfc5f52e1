package com.brisato.event;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide event bus. dispatchEvent calls each matching listener at once on the caller's
 * thread; a listener registered twice is kept once.
 */
public class BrisatoEventManager {
    private static volatile BrisatoEventManager instance;

    private final CopyOnWriteArrayList<BrisatoEventListener> listeners = new CopyOnWriteArrayList<BrisatoEventListener>();

    private BrisatoEventManager() {
    }

    public static BrisatoEventManager getInstance() {
        if (instance == null) {
            synchronized (BrisatoEventManager.class) {
                if (instance == null) {
                    instance = new BrisatoEventManager();
                }
            }
        }
        return instance;
    }

    public void registerEventListener(BrisatoEventListener listener) {
        if (listener != null) {
            listeners.addIfAbsent(listener);
        }
    }

    public void unregisterEventListener(BrisatoEventListener listener) {
        listeners.remove(listener);
    }

    public void dispatchEvent(BrisatoEvent event) {
        if (event == null) {
            return;
        }
        for (BrisatoEventListener listener : listeners) {
            String[] types = listener.receivedEventTypes();
            if (types == null) {
                continue;
            }
            for (String type : types) {
                if (event.isTargetEvent(type)) {
                    listener.handleEvent(event);
                    break;
                }
            }
        }
    }
}
