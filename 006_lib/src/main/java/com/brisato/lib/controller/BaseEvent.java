package com.brisato.lib.controller;

import android.os.Bundle;

/**
 * Common part of the Bundle-backed events: player order, device id, event type and event time.
 * Each setter writes the field and its Bundle key ("playerOrder", "deviceId", "eventType",
 * "eventTime"), so BaseEvent(Bundle) restores them. exchange marks an event received over the
 * LAN exchange relay and is not put in the Bundle.
 */
public abstract class BaseEvent extends ControllerHelper {
    public int playerOrder = 0;
    public int deviceId = 0;
    public int eventType = 0;
    public long eventTime = 0;
    public boolean exchange = false;

    public BaseEvent() {
    }

    /**
     * A null bundle leaves the defaults and marks the event invalid.
     */
    public BaseEvent(Bundle bundle) {
        super(bundle);
        if (bundle == null) {
            return;
        }
        playerOrder = bundle.getInt("playerOrder");
        deviceId = bundle.getInt("deviceId");
        eventType = bundle.getInt("eventType");
        eventTime = bundle.getLong("eventTime");
    }

    public BaseEvent(int playerOrder) {
        setPlayerOrder(playerOrder);
    }

    public BaseEvent(int playerOrder, int deviceId) {
        setPlayerOrder(playerOrder);
        this.deviceId = deviceId;
        setInt("deviceId", deviceId);
    }

    /**
     * Copies the other event's Bundle, so later changes to either do not reach the other.
     */
    public BaseEvent(BaseEvent event) {
        this(event.getSendBundle());
        exchange = event.exchange;
    }

    public int getPlayerOrder() {
        return playerOrder;
    }

    public void setPlayerOrder(int playerOrder) {
        this.playerOrder = playerOrder;
        setInt("playerOrder", playerOrder);
    }

    public void setPlayerOrder(byte playerOrder) {
        setPlayerOrder((int) playerOrder);
    }

    public void setEventType(int eventType) {
        this.eventType = eventType;
        setInt("eventType", eventType);
    }

    public void setEventTime(long eventTime) {
        this.eventTime = eventTime;
        setLong("eventTime", eventTime);
    }

    public void setExchange(boolean exchange) {
        this.exchange = exchange;
    }

    /**
     * The text handed to Unity for this event.
     */
    public abstract String getUnityMessage();
}
