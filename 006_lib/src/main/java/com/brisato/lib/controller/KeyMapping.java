package com.brisato.lib.controller;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.brisato.lib.utils.DataBuffer;

/**
 * Key tables and the input cache of the LAN exchange.
 * <p>
 * For the controller service, keyMap turns a controller key code (index) into the Android key
 * code injected for it (0 or less: none) and extraKeyMap names a second key sent along.
 * <p>
 * For the exchange, each player's input is held as one value per kind: the keys held as bits
 * (keyIndexMap gives a key code's bit, keyMasks its mask), the eight stick values, acc, gyro and
 * pose. getPlayerBytes gives the bytes ExchangeDataReceiver.dispatchEventData reads: player (1),
 * keys (8), sticks, acc and gyro as ints of value * 10000 (4 each), magnetometer (3 ints, always
 * 0) and pose (6 ints of value * 10000).
 */
final class KeyMapping {
    static final SparseIntArray keyIndexMap = new SparseIntArray();
    static final long[] keyMasks;

    static {
        // back, d-pad up/down/left/right/centre, and the gamepad buttons A (96) to mode (110)
        int[] codes = {4, 19, 20, 21, 22, 23, 96, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107,
                108, 109, 110};
        keyMasks = new long[codes.length];
        for (int i = 0; i < codes.length; i++) {
            keyIndexMap.put(codes[i], i);
            keyMasks[i] = 1L << i;
        }
    }

    int[] keyMap;
    int[] extraKeyMap;

    private final SparseArray<PlayerInput> players = new SparseArray<PlayerInput>();

    private static final class PlayerInput {
        long keys;
        float[] sticks = new float[8];
        float[] acc = new float[3];
        float[] gyro = new float[3];
        float[] pose = new float[6];
    }

    private PlayerInput player(int playerOrder) {
        PlayerInput input = players.get(playerOrder);
        if (input == null) {
            input = new PlayerInput();
            players.put(playerOrder, input);
        }
        return input;
    }

    /**
     * Keys outside keyIndexMap are not kept.
     */
    final synchronized void addKeyEvent(ControllerKeyEvent event) {
        int index = keyIndexMap.get(event.getKeyCode(), -1);
        if (index < 0) {
            return;
        }
        PlayerInput input = player(event.getPlayerOrder());
        if (event.getAction() == 0) {
            input.keys |= keyMasks[index];
        } else {
            input.keys &= ~keyMasks[index];
        }
    }

    final synchronized void addStickEvent(int playerOrder, StickEvent event) {
        float[] sticks = player(playerOrder).sticks;
        for (int i = 0; i < sticks.length; i++) {
            sticks[i] = event.getAxisValue(i);
        }
    }

    final synchronized void addAccEvent(int playerOrder, AccEvent event) {
        float[] acc = player(playerOrder).acc;
        for (int i = 0; i < acc.length; i++) {
            acc[i] = event.getAxisValue(i);
        }
    }

    final synchronized void addGyroEvent(int playerOrder, GyroEvent event) {
        float[] gyro = player(playerOrder).gyro;
        for (int i = 0; i < gyro.length; i++) {
            gyro[i] = event.getAxisValue(i);
        }
    }

    final synchronized void addPoseEvent(int playerOrder, PoseEvent event) {
        player(playerOrder).pose = event.getValuesAll();
    }

    /**
     * Body data has no place in the input bytes; the player is only kept in the cache.
     */
    final synchronized void addBodyEvent(int playerOrder, BodyEvent event) {
        player(playerOrder);
    }

    final synchronized Integer[] getPlayers() {
        Integer[] list = new Integer[players.size()];
        for (int i = 0; i < list.length; i++) {
            list[i] = players.keyAt(i);
        }
        return list;
    }

    /**
     * Puts the player's input back to rest: no key held, sticks and sensors at 0.
     */
    final synchronized void syncPlayer(int playerOrder) {
        players.put(playerOrder, new PlayerInput());
    }

    final synchronized byte[] getPlayerBytes(int playerOrder) {
        PlayerInput input = player(playerOrder);
        DataBuffer out = new DataBuffer();
        out.writeByte(playerOrder);
        out.writeLong(input.keys);
        writeValues(out, input.sticks);
        writeValues(out, input.acc);
        writeValues(out, input.gyro);
        writeValues(out, new float[3]);
        writeValues(out, input.pose);
        byte[] bytes = out.toByteArray();
        out.close();
        return bytes;
    }

    private static void writeValues(DataBuffer out, float[] values) {
        for (float v : values) {
            out.writeInt(Math.round(v * 10000));
        }
    }
}
