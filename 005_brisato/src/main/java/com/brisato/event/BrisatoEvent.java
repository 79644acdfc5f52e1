package com.brisato.event;

import java.util.HashMap;
import java.util.Map;

/**
 * One event on the in-process event bus: a type string such as "e_rps", optional named data
 * objects and an optional tag (the camera service puts the opened camera's tag here).
 */
public class BrisatoEvent {
    private final String eventType;
    private final Map<String, Object> objDataMap = new HashMap<String, Object>();
    private String tag;

    public BrisatoEvent(String eventType) {
        this.eventType = eventType;
    }

    public static BrisatoEvent newInstance(String eventType) {
        return new BrisatoEvent(eventType);
    }

    public String getEventType() {
        return eventType;
    }

    public boolean isTargetEvent(String eventType) {
        return this.eventType != null && this.eventType.equals(eventType);
    }

    /**
     * The map itself, not a copy; a missing key reads as null.
     */
    public Map<String, Object> getObjDataMap() {
        return objDataMap;
    }

    public void setObjData(String key, Object value) {
        objDataMap.put(key, value);
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "BrisatoEvent[" + eventType + ", tag=" + tag + ", data=" + objDataMap.keySet() + "]";
    }
}
