package com.brisato.lib.feedback;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

/**
 * Feedback (such as vibration) that a game sends back to one player's controller over the LAN
 * exchange. Bytes: player (1), event time (8), content length (4), content. Data read from bytes
 * came through the exchange.
 */
public class FeedbackData {
    public int playerOrder;
    private long eventTime;
    /** the feedback as the game made it */
    public byte[] content;
    private boolean exchange;

    public FeedbackData(ByteParser parser) {
        exchange = true;
        playerOrder = parser.nextByte();
        eventTime = parser.nextLong();
        int length = parser.nextInt();
        content = new byte[Math.max(0, Math.min(length, parser.getLength()))];
        parser.nextByteArray(content);
    }

    public long getEventTime() {
        return eventTime;
    }

    public boolean isExchange() {
        return exchange;
    }

    public byte[] getSendBytes() {
        DataBuffer out = new DataBuffer();
        out.writeByte(playerOrder);
        out.writeLong(eventTime);
        out.writeInt(content == null ? 0 : content.length);
        if (content != null) {
            out.writeByteArray(content);
        }
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }
}
