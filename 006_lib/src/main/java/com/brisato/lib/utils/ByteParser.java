/*
 * Reads values one after another from an in-memory byte array through a DataInputStream, so every
 * next* call advances one shared position and values must be read in the order and widths they
 * were written, big-endian. The numeric readers print any IOException, such as running past the
 * end, and return zero instead of throwing.
 */
package com.brisato.lib.utils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ByteParser {
    private byte[] data;
    private DataInputStream reader;

    public ByteParser(byte[] data) {
        this.reader = new DataInputStream(new ByteArrayInputStream(data));
        this.data = data;
    }

    /**
     * Opens a fresh reader over the same array as p, so the copy starts at the first byte whatever
     * p has already consumed.
     */
    public ByteParser(ByteParser p) {
        this.reader = new DataInputStream(new ByteArrayInputStream(p.data));
        this.data = p.data;
    }

    /**
     * Gives the whole array length, independent of how many bytes have been read, and -1 only when
     * no array is held.
     */
    public int getLength() {
        return this.data != null ? this.data.length : -1;
    }

    public void close() {
        if (this.reader != null) {
            try {
                this.reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The reader is cleared even when close fails, so the parser must not be read from
                // after close.
                this.reader = null;
            }
        }
    }

    /**
     * A single read may fill fewer than tmp.length bytes near the end of the data, and the count
     * actually read is not returned.
     */
    public void nextByteArray(byte[] tmp) {
        try {
            this.reader.read(tmp);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public byte nextByte() {
        try {
            return this.reader.readByte();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public int nextInt() {
        try {
            return this.reader.readInt();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public long nextLong() {
        try {
            return this.reader.readLong();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
    }

    // fixed-point value stored as an int scaled by 10000
    public float nextSpecFloat() {
        try {
            // A stored int of 12345 comes back as 1.2345f.
            return ((float) this.reader.readInt()) / 10000.0f;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0.0f;
    }
}
