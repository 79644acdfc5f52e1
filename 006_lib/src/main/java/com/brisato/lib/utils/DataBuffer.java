/*
 * Builds a byte array by writing big-endian primitives through a DataOutputStream into an
 * in-memory buffer. Once close() clears the stream, writes are ignored, but toByteArray() still
 * returns what was written.
 */
package com.brisato.lib.utils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class DataBuffer {
	private ByteArrayOutputStream buffer;
	private DataOutputStream output;

	public DataBuffer() {
		buffer = new ByteArrayOutputStream();
		output = new DataOutputStream(buffer);
	}

	public final void writeInt(int value) {
		if (output != null) {
			try {
				output.writeInt(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void writeFloat(float value) {
		if (output != null) {
			try {
				// Stored as a fixed-point int scaled by 10000 and truncated toward zero, so
				// 1.23456f becomes 12345 in four bytes.
				output.writeInt((int)(value*10000));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void writeLong(long value) {
		if (output != null) {
			try {
				output.writeLong(value);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void writeByte(byte b) {
		if (output != null) {
			try {
				output.writeByte(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void writeByte(int b) {
		if (output != null) {
			try {
				// Only the low eight bits of the int are written, so 300 is stored as 44.
				output.writeByte(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public final void writeByteArray(byte[] b) {
		if (output != null) {
			try {
				output.write(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public final byte[] toByteArray() {
		if (buffer != null) {
			return buffer.toByteArray();
		} else {
			return null;
		}
	}

	public final void close() {
		if (output != null) {
			try {
				output.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				output = null;
			}
		}
	}
}
