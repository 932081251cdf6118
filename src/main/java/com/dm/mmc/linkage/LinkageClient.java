/*
 * A blocking TCP client, built on Apache MINA, that sends one request packet to a linkage relay
 * and records the reply for another thread to poll. connect closes any earlier session, builds a
 * fresh connector whose codec turns traffic into CommunicationItem objects, and waits for the
 * session. Each send method puts bossId and storeId at the head of the payload, adds any content,
 * and blocks until the write finishes. messageReceived runs on the MINA I/O thread and sets
 * currentState, plus result for text replies. Callers then poll isFinish, isSuccess and getResult.
 * A send made without a connected session returns false.
 */
package com.dm.mmc.linkage;

import com.alibaba.fastjson.JSON;
import com.elvator.common.Util;
import com.dm.mmc.linkage.protocol.CommunicationItem;
import com.dm.mmc.linkage.protocol.CommunicationItemDecoder;
import com.dm.mmc.linkage.protocol.CommunicationItemEncoder;
import com.dm.mmc.linkage.protocol.DataUtil;
import com.dm.mms.entity.CommonRequest;

import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 联动客户端，用于远程请求卡号、密码、打印等操作
 *
 */
public class LinkageClient extends IoHandlerAdapter {
	
	/**
	 * Only messageReceived changes the state after it starts as WAITTING_RESPONSE; connect and
	 * sessionClose leave it as it is.
	 */
	public static enum State {
		/**
		 * 等待来自服务器端响应
		 */
		WAITTING_RESPONSE,
		/**
		 * 发送请求成功，且来自服务器端确认
		 */
		REQUEST_SUCCESS,
		/**
		 * 发送请求失败
		 */
		REQUEST_FAIL,
		/**
		 * 成功获取信息
		 */
		RESPONSE_SUCCESS,
		/**
		 * 信息获取失败
		 */
		RESPONSE_FAIL,
	}

	/** The relay's address, a setting read at each connect. */
	protected static SocketAddress remoteAddress() {
		// The host and port come from the linkage.host and linkage.port system properties, with
		// defaults when they are unset. They are read again on every call, so a changed property
		// takes effect at the next connect.
		return new InetSocketAddress(System.getProperty("linkage.host", "203.0.113.10"), Integer.getInteger("linkage.port", 9111));
	}

	protected int bossId;
	protected int storeId;

    protected IoSession clientSession;
    protected NioSocketConnector nioSocketConnector;
   
    /**
     * Volatile because the MINA I/O thread writes it while a background thread polls it.
     */
    public volatile State currentState = State.WAITTING_RESPONSE;
    /**
     * Holds the text of a reply to command 39 or 40, and stays null until one arrives.
     */
    private String result = null;
    
	public LinkageClient(int bossId, int storeId) {
		this.bossId = bossId;
		this.storeId = storeId;
	}
	
	/**
	 * Each call makes a new connector, clears its filter chain and adds only the codec, so the
	 * handler sees decoded CommunicationItem objects; this client is set as the handler.
	 */
	private NioSocketConnector getNioSocketConnectorInstance() {
		this.nioSocketConnector = new NioSocketConnector();
		ProtocolCodecFilter pcFilter = new ProtocolCodecFilter(new CommunicationItemEncoder(), new CommunicationItemDecoder());
		DefaultIoFilterChainBuilder defaultIoFilterChainBuilder = this.nioSocketConnector.getFilterChain();
    	defaultIoFilterChainBuilder.clear();
        defaultIoFilterChainBuilder.addLast("codec", pcFilter);
        this.nioSocketConnector.setHandler(this);
        return this.nioSocketConnector;
	}

	public boolean connect() {
		// Closes and disposes any earlier session and connector first, so repeated connects do not
		// leave the old one open.
		sessionClose();
		NioSocketConnector instance = getNioSocketConnectorInstance();
		
		try {
			ConnectFuture cf = instance.connect(remoteAddress());
			// Waits up to 10000 ms. A connect still pending after that, or any exception, gives
			// false.
			cf.awaitUninterruptibly(10000L);
			
			if (cf.isConnected()) {
				clientSession = cf.getSession();
				return clientSession.isConnected();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public boolean sendCardNumberRequestPacket() {
		// Payload layout: bossId as an int at offset 0 and storeId at offset 4, sent as command 24
		// with length 8.
		byte[] contentBuffer = new byte[8];
		DataUtil.addIntValue(contentBuffer, 0, bossId);
		DataUtil.addIntValue(contentBuffer, 4, storeId);

		CommunicationItem communicationItem = new CommunicationItem(24, 8, contentBuffer);
		
		return sessionWrite(communicationItem);
	}

	public boolean sendConsumePromptRequestPacket(long consumeId) {
		byte[] contentBuffer = null;
		try {
			CommonRequest req = new CommonRequest();
			req.setConsumeId(consumeId);
			req.setRequest("speakWithConsumeId");
			
			// The body is the fastjson form of a CommonRequest carrying the consume id and the
			// request "speakWithConsumeId", as UTF-8 bytes.
			contentBuffer = JSON.toJSONString(req).getBytes("UTF-8");
			Util.Log("UtilDebug", "contentBuffer.length:" + contentBuffer.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (contentBuffer != null) {
			// The buffer is 12 bytes longer than the content. The two ints fill offsets 0 to 7 and
			// the content is written from offset 8, so a 20-byte JSON body gives a 32-byte command
			// 50.
			byte[] buffer = new byte[contentBuffer.length + 12];
			DataUtil.addIntValue(buffer, 0, bossId);
			DataUtil.addIntValue(buffer, 4, storeId);

			DataUtil.addByteArrValue(buffer, 8, contentBuffer);
			CommunicationItem communicationItem = new CommunicationItem(50, buffer.length, buffer);
			
			return sessionWrite(communicationItem);
		}
		
		return false;
	}

	public boolean sendPrintRequestPacket(String consumeId) {
		byte[] contentBuffer = null;
		try {
			contentBuffer = consumeId.getBytes("UTF-8");
			Util.Log("UtilDebug", "contentBuffer.length:" + contentBuffer.length);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (contentBuffer != null) {
			// Same layout as the consume prompt: the consume id string in UTF-8 is written after
			// the two ints, and it goes out as command 28.
			byte[] buffer = new byte[contentBuffer.length + 12];
			DataUtil.addIntValue(buffer, 0, bossId);
			DataUtil.addIntValue(buffer, 4, storeId);
			DataUtil.addByteArrValue(buffer, 8, contentBuffer);
			
			CommunicationItem communicationItem = new CommunicationItem(28, buffer.length, buffer);
			return sessionWrite(communicationItem);
		}
		
		return false;
	}

	public boolean sendPasswordRequestPacket() {
		byte[] contentBuffer = new byte[8];
		DataUtil.addIntValue(contentBuffer, 0, bossId);
		DataUtil.addIntValue(contentBuffer, 4, storeId);

		// Same 8-byte boss and store layout as the card number request, sent as command 26.
		CommunicationItem communicationItem = new CommunicationItem(26, 8, contentBuffer);
		return sessionWrite(communicationItem);
	}
	
	public void pingBack() {
		// Command 21 carries no payload, and the write result is ignored.
		CommunicationItem communicationItem = new CommunicationItem(21);
		sessionWrite(communicationItem);
	}
	
	public void sessionClose() {
		// close(true) ends the session at once, and dispose(true) waits for the connector to stop.
		// The fields are not set to null, so later checks rely on isConnected.
		if (clientSession != null) clientSession.close(true);
		
		if (nioSocketConnector != null) nioSocketConnector.dispose(true);
	}
	

    public boolean isSessionConnected() {
		return clientSession != null && clientSession.isConnected();
	}
    
    public boolean sessionWrite(CommunicationItem communicationItem) {
    	// Writes only over a connected session, then blocks with no timeout until the write
    	// completes. It returns whether the item was actually written.
    	if (clientSession != null && clientSession.isConnected()) {
    		WriteFuture wf = clientSession.write(communicationItem);
    		wf.awaitUninterruptibly();
    		return wf.isWritten();
    		
    	}
    	return false;
    }

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		// Assumes the codec always gives a CommunicationItem; anything else throws
		// ClassCastException in the handler.
		CommunicationItem ci = (CommunicationItem) message;
		CommunicationItem.OffsetLenPair pair;
		// Commands 25 and 27 set only a REQUEST_* state, which isFinish treats as unfinished, so a
		// poller keeps waiting for a RESPONSE_* reply. An unlisted command leaves the state
		// unchanged.
		switch (ci.cmdId) {
		// status byte 0 means the request was accepted
		case 25:
			currentState = (ci.getByteValue(0) == 0) ? State.REQUEST_SUCCESS : State.REQUEST_FAIL;
			break;

		case 27:
			currentState = (ci.getByteValue(0) == 0) ? State.REQUEST_SUCCESS : State.REQUEST_FAIL;
			break;

		case 29:
			currentState = (ci.getByteValue(0) == 0) ? State.RESPONSE_SUCCESS : State.RESPONSE_FAIL;
			break;

		// replies carrying a text result
		case 39:
			pair = ci.getByteArrValue(0);
			// new String without a charset decodes the bytes in the platform default charset.
			result = new String(ci.cmdData, pair.offset, pair.length);
			currentState = State.RESPONSE_SUCCESS;
			break;

		case 40:
			pair = ci.getByteArrValue(0);
			result = new String(ci.cmdData, pair.offset, pair.length);
			currentState = State.RESPONSE_SUCCESS;
			break;

		case 41:
			// Unlike the byte checks above, this reads an int at index 0, and zero means success.
			currentState = (ci.getIntValue(0) == 0) ? State.RESPONSE_SUCCESS : State.RESPONSE_FAIL;
			break;

		default:
			break;
		}
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getResult() {
		return result;
	}
	
	public State getCurrentState() {
		return currentState;
	}
	
	public boolean isFinish() {
		// WAITTING_RESPONSE and REQUEST_SUCCESS count as unfinished, and every other state counts
		// as finished.
		return currentState == State.REQUEST_FAIL || currentState == State.RESPONSE_SUCCESS || currentState == State.RESPONSE_FAIL;
	}
	
	public boolean isSuccess() {
		// REQUEST_FAIL and RESPONSE_FAIL both finish the request as a failure.
		return currentState == State.RESPONSE_SUCCESS;
	}

}
