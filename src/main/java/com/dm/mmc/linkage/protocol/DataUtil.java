package com.dm.mmc.linkage.protocol;

/**
 * Packs values into a linkage payload. Ints are big-endian.
 */
public class DataUtil {

	public static void addIntValue(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	/**
	 * Copies the bytes as they are, from offset on.
	 */
	public static void addByteArrValue(byte[] buffer, int offset, byte[] value) {
		System.arraycopy(value, 0, buffer, offset, value.length);
	}

	public static int getIntValue(byte[] buffer, int offset) {
		return ((buffer[offset] & 0xFF) << 24) | ((buffer[offset + 1] & 0xFF) << 16)
				| ((buffer[offset + 2] & 0xFF) << 8) | (buffer[offset + 3] & 0xFF);
	}
}
