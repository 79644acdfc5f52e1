/*
 * Frames and unframes binary packages made of a three-byte header that selects the package type,
 * an eight-byte timestamp, a four-byte sequence number, a four-byte body length, and then the
 * body. build writes these fields in that order through a DataBuffer and stamps the current time.
 * parse reads them back in the same order through a ByteParser and validates the length. It then
 * copies the body into content and opens a second ByteParser over that copy, from which callers
 * read the body's fields.
 */
package com.brisato.lib.controller;

import android.util.Log;

import com.brisato.lib.utils.ByteParser;
import com.brisato.lib.utils.DataBuffer;

import java.util.Arrays;

/**
 * 数据包格式: 3字节包头, 8字节时间戳(long), 4字节包序号(int), 4字节包内容长度(int), 之后为包具体内容
 */
public final class ExchangePackage {
	// ////////////////////////////////////////////////////////////////////////////////////////////
	// package headers

	private static byte[] packageHeader6 = { 0, (byte) 0xFa, (byte) 0xFF };

	/**
	 * Each three-byte array is compared whole against a package's first three bytes. parse and
	 * build map type numbers to these arrays by their numeric suffix.
	 */
	private static byte[] packageHeader4 = { 0, (byte) 0xFb, (byte) 0xFF };

	private static byte[] packageHeader3 = { 0, (byte) 0xFc, (byte) 0xFF };

	private static byte[] packageHeader2 = { 0, (byte) 0xFd, (byte) 0xFF };

	private static byte[] packageHeader0 = { 0, (byte) 0xFe, (byte) 0xFF };

	private static byte[] packageHeader1 = { 0, (byte) 0xFf, (byte) 0xFF };

	private static byte[] packageHeader7 = { 0, (byte) 0xE3, (byte) 0xFF };

	private static byte[] packageHeader5 = { 0, (byte) 0xEa, (byte) 0xFF };

	private static byte[] packageHeader8 = { 0, (byte) 0xEa, (byte) 0xFF };

	private static byte[] packageHeader9 = { 0, (byte) 0xEb, (byte) 0xFF };

	private static byte[] packageHeader10 = { 0, (byte) 0xEc, (byte) 0xFF };

	// ////////////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 包类型
	 */
	public int type;
	/**
	 * 包的时间戳，创建时间
	 */
	public long time;
	public int sequence;
	/**
	 * 数据包长度
	 */
	private int length;
	/**
	 * Reads over the copied body, not the whole package; only parse sets it.
	 */
	ByteParser parser;

	/**
	 * 数据包内容
	 */
	private byte[] content;

	/**
	 * Returns null in these cases: the input is null or shorter than the 19-byte fixed part; the
	 * header matches no type from 0 to 6; or the length field is negative, above 2048, or larger
	 * than the number of bytes after the fixed part.
	 */
	public static ExchangePackage parse(byte[] bytes) {
		if (bytes == null || bytes.length < 19) {
			return null;
		}
		ByteParser parser = new ByteParser(bytes);
		ExchangePackage pkg = new ExchangePackage();
		byte[] header = new byte[3];
		parser.nextByteArray(header);

		pkg.type = -1;
		if (header != null) {
			if (Arrays.equals(packageHeader0, header)) {
				pkg.type = 0;
			} else if (Arrays.equals(packageHeader1, header)) {
				pkg.type = 1;
			} else if (Arrays.equals(packageHeader2, header)) {
				pkg.type = 2;
			} else if (Arrays.equals(packageHeader3, header)) {
				pkg.type = 3;
			} else if (Arrays.equals(packageHeader4, header)) {
				pkg.type = 4;
			} else if (Arrays.equals(packageHeader5, header)) {
				pkg.type = 5;
			} else if (Arrays.equals(packageHeader6, header)) {
				pkg.type = 6;
			}
		}
		if (pkg.type < 0) {
			Log.e("exchange", "unknown package: " + Arrays.toString(header));
			return null;
		}
		pkg.time = parser.nextLong();
		pkg.sequence = parser.nextInt();
		pkg.length = parser.nextInt();
		parser.close();
		if (pkg.length > 2048) {
			Log.w("exchange", "invalid package, may use old version");
			return null;
		}
		int headerLen = 3 + 8 + 4 + 4;
		// Example: a 30-byte input has 11 bytes after the fixed part, so a length of 11 is
		// accepted and 12 is rejected. Bytes beyond the declared length are ignored.
		if (pkg.length < 0 || pkg.length > bytes.length - headerLen) {
			Log.w("exchange", "invalid package length: " + pkg.length);
			return null;
		}
		int type = pkg.type;
		pkg.content = Arrays
				.copyOfRange(bytes, headerLen, headerLen + pkg.length);
		pkg.parser = new ByteParser(pkg.content);
		return pkg;
	}

	/**
	 * Returns null for a null body, and an empty body yields just the 19-byte fixed part. The
	 * timestamp comes from the clock at build time, not from the caller.
	 */
	public static byte[] build(final int packageType, final int sequence,
			byte[] body) {
		if (body == null) {
			return null;
		}
		byte[] typeBytes = null;
		switch (packageType) {
		case 0:
			typeBytes = packageHeader0;
			break;
		case 1:
			typeBytes = packageHeader1;
			break;
		case 2:
			typeBytes = packageHeader2;
			break;
		case 3:
			typeBytes = packageHeader3;
			break;
		case 4:
			typeBytes = packageHeader4;
			break;
		case 5:
			typeBytes = packageHeader5;
			break;
		case 6:
			typeBytes = packageHeader6;
			break;
		case 7:
			typeBytes = packageHeader7;
			break;
		case 8:
			typeBytes = packageHeader8;
			break;
		case 9:
			typeBytes = packageHeader9;
			break;
		case 10:
			typeBytes = packageHeader10;
			break;
		}
		DataBuffer out = new DataBuffer();
		out.writeByteArray(typeBytes);
		out.writeLong(System.currentTimeMillis());
		out.writeInt(sequence);
		out.writeInt(body.length);
		out.writeByteArray(body);
		byte[] bytes = out.toByteArray();
		out.close();
		return bytes;
	}

	public final byte[] getContent() {
		return content;
	}
}
