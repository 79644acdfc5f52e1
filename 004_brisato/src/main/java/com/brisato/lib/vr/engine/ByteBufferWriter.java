package com.brisato.lib.vr.engine;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * writer writes into buffer. toByteArray returns a new array holding the bytes written so
 * far.
 */
public final class ByteBufferWriter {
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    DataOutputStream writer;
    public static String value;

    public ByteBufferWriter() {
        writer = new DataOutputStream(buffer);
    }

    public final byte[] toByteArray() {
        if (buffer != null) {
            return buffer.toByteArray();
        }
        return null;
    }
}
