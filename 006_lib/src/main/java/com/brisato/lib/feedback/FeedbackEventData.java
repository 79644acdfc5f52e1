package com.brisato.lib.feedback;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

/**
 * A feedback event of one player that starts (triggered) or ends. Bytes: player (1), event type
 * (4), triggered (1).
 */
public class FeedbackEventData {
    public int playerOrder;
    public int eventType;
    private boolean triggle;
    private boolean exchange;

    public FeedbackEventData(ByteParser parser) {
        exchange = true;
        playerOrder = parser.nextByte();
        eventType = parser.nextInt();
        triggle = parser.nextByte() != 0;
    }

    public boolean isTriggle() {
        return triggle;
    }

    public void setTriggle(boolean triggle) {
        this.triggle = triggle;
    }

    public boolean isExchange() {
        return exchange;
    }

    public byte[] getSendBytes() {
        DataBuffer out = new DataBuffer();
        out.writeByte(playerOrder);
        out.writeInt(eventType);
        out.writeByte(triggle ? 1 : 0);
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }
}
