package com.dm.mmc.linkage.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * Writes a CommunicationItem as id (1 byte), cmdLen (int) and the first cmdLen payload bytes.
 */
public class CommunicationItemEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {
		CommunicationItem item = (CommunicationItem) message;
		IoBuffer buffer = IoBuffer.allocate(5 + item.cmdLen);
		buffer.put((byte) item.cmdId);
		buffer.putInt(item.cmdLen);
		buffer.put(item.cmdData, 0, item.cmdLen);
		buffer.flip();
		out.write(buffer);
	}
}
