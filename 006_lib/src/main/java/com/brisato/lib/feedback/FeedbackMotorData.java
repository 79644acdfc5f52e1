package com.brisato.lib.feedback;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

/**
 * Runs the motor of one player's controller for a time (ms) at a speed. Bytes: player (1), time
 * (4), speed (4).
 */
public class FeedbackMotorData {
    public int playerOrder;
    public int time;
    public int speed;
    private boolean exchange;

    /**
     * Made on this device (by the exchange host's game), to be sent to its clients.
     */
    public FeedbackMotorData(int playerOrder, int time, int speed) {
        this.playerOrder = playerOrder;
        this.time = time;
        this.speed = speed;
    }

    public FeedbackMotorData(ByteParser parser) {
        exchange = true;
        playerOrder = parser.nextByte();
        time = parser.nextInt();
        speed = parser.nextInt();
    }

    public boolean isExchange() {
        return exchange;
    }

    public byte[] getSendBytes() {
        DataBuffer out = new DataBuffer();
        out.writeByte(playerOrder);
        out.writeInt(time);
        out.writeInt(speed);
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }
}
