package com.dm.mmc.linkage.protocol;

import java.nio.charset.Charset;

/**
 * One linkage message: a command id and its payload. On the wire it is the id (1 byte), the
 * payload length (4 bytes, big-endian) and the payload.
 */
public class CommunicationItem {

	/**
	 * Position of a byte array inside cmdData.
	 */
	public static class OffsetLenPair {
		public int offset;
		public int length;

		public OffsetLenPair(int offset, int length) {
			this.offset = offset;
			this.length = length;
		}
	}

	public int cmdId;
	public int cmdLen;
	public byte[] cmdData;

	public CommunicationItem(int cmdId, int cmdLen, byte[] cmdData) {
		this.cmdId = cmdId;
		this.cmdLen = cmdLen;
		this.cmdData = cmdData;
	}

	public CommunicationItem(int cmdId) {
		this(cmdId, 0, new byte[0]);
	}

	public int getIntValue(int offset) {
		return DataUtil.getIntValue(cmdData, offset);
	}

	public byte getByteValue(int offset) {
		return cmdData[offset];
	}

	/**
	 * A byte array written as its length (int) followed by its bytes.
	 */
	public OffsetLenPair getByteArrValue(int offset) {
		return new OffsetLenPair(offset + 4, getIntValue(offset));
	}

	public String getStringValue(int offset, int length) {
		return new String(cmdData, offset, length, Charset.forName("UTF-8"));
	}
}
