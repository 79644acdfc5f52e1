/*
 * Holds a static byte-array field and a static method that returns a byte array for a path.
 */
package com.brisato.lib.vr.engine;

final class DATLoader{
	static byte[] mDAT = null;
	
	static byte[] startLoadDAT(String path)
	{
		return new byte[1];
	}
}
