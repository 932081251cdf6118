/*
 * Client for a linkage session that sends one framed SMS request and records the server's replies
 * in state that the caller polls.
 */
package com.dm.mmc.smsclient;

import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.linkage.protocol.CommunicationItem;
import com.dm.mmc.linkage.protocol.DataUtil;

import java.io.UnsupportedEncodingException;

import org.apache.mina.core.session.IoSession;

public class SmsLinkageShort extends LinkageClient {

	private int sented;
	private int count;

	public SmsLinkageShort(int bossId, int storeId) {
		super(bossId, storeId);
	}

	/**
	 * Encodes the text as UTF-8 into a buffer 12 bytes longer than the payload, with bossId at
	 * offset 0, storeId at offset 4 and the payload from offset 8, and sends it as command 44.
	 * Returns false if the encoding or the write fails.
	 */
	public boolean sendClientSMSSendRequest(String data) {
		byte[] bytes = null;
		try {
			bytes = data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (bytes != null) {
			byte[] bytData = new byte[bytes.length + 12];
			DataUtil.addIntValue(bytData, 0, bossId);
			DataUtil.addIntValue(bytData, 4, storeId);
			DataUtil.addByteArrValue(bytData, 8, bytes);
			return sessionWrite(new CommunicationItem((byte) 44, bytData.length, bytData));
		}
		return false;
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		CommunicationItem ci = (CommunicationItem) message;
		// Reply 45 sets the request state from its first byte, where 0 means success. Reply 46
		// stores a string read from offset 12 whose length is the int at offset 8. Reply 47
		// updates the sent and total counters.
		switch (ci.cmdId) {
		case 45:
			this.currentState = ci.getByteValue(0) == 0 ? State.REQUEST_SUCCESS : State.REQUEST_FAIL;
			break;
		case 46:
			this.setResult(ci.getStringValue(12, ci.getIntValue(8)));
			this.currentState = State.RESPONSE_SUCCESS;
			break;
		case 47:
			this.sented = ci.getIntValue(8);
			this.count = ci.getIntValue(12);
			break;
		}
	}

	public int getCount() {
		return count;
	}

	public int getSented() {
		return sented;
	}
}
