package com.dm.mmc.linkage.protocol;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * Reads what CommunicationItemEncoder writes; waits until a whole message has arrived.
 */
public class CommunicationItemDecoder extends CumulativeProtocolDecoder {

	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		if (in.remaining() < 5) {
			return false;
		}
		in.mark();
		int cmdId = in.get() & 0xFF;
		int cmdLen = in.getInt();
		if (in.remaining() < cmdLen) {
			in.reset();
			return false;
		}
		byte[] cmdData = new byte[cmdLen];
		in.get(cmdData);
		out.write(new CommunicationItem(cmdId, cmdLen, cmdData));
		return true;
	}
}
