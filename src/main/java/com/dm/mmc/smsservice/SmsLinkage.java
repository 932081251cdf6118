/*
 * Keeps a client link to a linkage server open for an SMS-sending device, using settings from the
 * "sms_preference" shared preferences. Reconnects and keep-alive pings are both scheduled as
 * messages on mHandler, which starts a ConnectAsyncTask to do the network work off the main
 * thread. After a successful connect, the task registers this device with the boss and store ids.
 * Incoming frames reset both timers, and command 44 frames are passed to SmsService as send
 * requests. The send methods report results and progress back to the server.
 */
package com.dm.mmc.smsservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.elvator.support.Log;
import com.dm.mmc.linkage.LinkageClient;
import com.dm.mmc.linkage.protocol.CommunicationItem;
import com.dm.mmc.linkage.protocol.DataUtil;
import com.dm.mms.entity.SendSmsResult;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class SmsLinkage extends LinkageClient
{
	/**
	 * Each getter reads the preference again on every call, so a changed value is seen on the next
	 * check without rebuilding this object.
	 */
	private final SharedPreferences sp;
	/**
	 * Message codes that are also passed to ConnectAsyncTask: this code starts the reconnect loop,
	 * and KEEP_ALIVE_WHAT triggers a single pingBack.
	 */
	private static final int CONNECT_DEATH_WHAT = 1;
	private static final int KEEP_ALIVE_WHAT = 2;
	private final SmsService mSmsClientService;
	/**
	 * Only one ConnectAsyncTask runs at a time; a message that arrives while one is still running
	 * is dropped, not queued.
	 */
	private Handler mHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {

	    	if(!isSmsSenderEnable())
	    		return;
			if(connectAsyncTask == null || connectAsyncTask.getStatus() == AsyncTask.Status.FINISHED)
			{
				connectAsyncTask = new ConnectAsyncTask();
				connectAsyncTask.execute(msg.what);
			}
		}
	};
	private ConnectAsyncTask connectAsyncTask = null;

	public SmsLinkage(SmsService context) {
		super(-1,-1);
		mSmsClientService = context;
		sp = context.getSharedPreferences("sms_preference", android.content.Context.MODE_PRIVATE);
	}
	
	private int getBossId()
	{
		return sp.getInt("boss_id", -1);
	}
	
	private int getStoreId()
	{
		return sp.getInt("store_id", -1);
	}
	
	private boolean isSmsSenderEnable()
	{
		return sp.getBoolean("sms_device", false);
	}

	int getSlotId()
	{
		return sp.getInt("slot_id", -1);
	}
	
	public void notifyNetworkChange()
	{
		// Removing the pending message before the 3 s delay merges a burst of network-change calls
		// into one reconnect attempt.
		mHandler.removeMessages(CONNECT_DEATH_WHAT);
		mHandler.sendEmptyMessageDelayed(CONNECT_DEATH_WHAT, 3000);
	}
	public void notifyPreferenceChange()
	{
		// Disconnecting first makes the next connect register with the updated ids, and a
		// reconnect is scheduled only if sending is enabled.
		disconnect();
		if(isSmsSenderEnable())
		{
			mHandler.sendEmptyMessage(CONNECT_DEATH_WHAT);
		}
	}
	
	public void disconnect()
	{
		mHandler.removeMessages(CONNECT_DEATH_WHAT);
		mHandler.removeMessages(KEEP_ALIVE_WHAT);
		sessionClose();
	}
	
	public boolean sendRegisterAsSMSSenderRequest()
	{
		int bossId = getBossId();
		int storeId = getStoreId();
		Log.d("bossId:"+bossId);
		Log.d("storeId:"+storeId);
		// Payload layout: bossId in bytes 0-3 and storeId in bytes 4-7; either one is -1 when
		// unset.
		byte[] data = new byte[8];
		DataUtil.addIntValue(data, 0, bossId);
		DataUtil.addIntValue(data, 4, storeId);
		CommunicationItem item = new CommunicationItem(42, 8, data);
		return sessionWrite(item);
	}
	
	public boolean sendSMSSenderNotifyResult(int bossId, int storeId, int totalCount, int errorNum, int reason, List<String> numbersArr)
	{
		SendSmsResult sendSmsResult = new SendSmsResult();
		sendSmsResult.setFailedNumber(numbersArr);  
		sendSmsResult.setReason(reason);
		// For example, totalCount 10 and errorNum 3 give successCount 7, failCount 3 and success
		// false.
		sendSmsResult.setSuccess(errorNum == 0);
		sendSmsResult.setSuccessCount(totalCount-errorNum);
		sendSmsResult.setFailCount(errorNum);
		byte[] data = null;
		try {
			data = JSON.toJSONString(sendSmsResult).getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		 
		// The JSON is written from offset 8, and the buffer is 12 bytes longer than the JSON, so a
		// 100-byte JSON gives a 112-byte item.
		int size = data.length + 12;
		byte[] dst = new byte[size]; 
		DataUtil.addIntValue(dst, 0, bossId);
		DataUtil.addIntValue(dst, 4, storeId);
		DataUtil.addByteArrValue(dst, 8, data);
		CommunicationItem item = new CommunicationItem(46, size, dst);
		return sessionWrite(item);
	}
	
	public boolean sendSMSSenderNotifyProgress(int bossId, int storeId, int mCurrentIndex, int mIds)
	{
		// Four ints: bossId, storeId, mCurrentIndex and mIds, at offsets 0, 4, 8 and 12.
		byte[] data = new byte[16];
		DataUtil.addIntValue(data, 0, bossId);
		DataUtil.addIntValue(data, 4, storeId);
		DataUtil.addIntValue(data, 8, mCurrentIndex);
		DataUtil.addIntValue(data, 12, mIds);
		CommunicationItem item = new CommunicationItem(47, 16, data);
		return sessionWrite(item);
	}

	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		
		// any incoming message resets the reconnect and keep-alive timers
		mHandler.removeMessages(CONNECT_DEATH_WHAT);
		// With no further traffic, a ping follows after 5 s and a reconnect after 20 s; each
		// received frame pushes both back.
		mHandler.sendEmptyMessageDelayed(CONNECT_DEATH_WHAT, 20000);
		mHandler.removeMessages(KEEP_ALIVE_WHAT);
		mHandler.sendEmptyMessageDelayed(KEEP_ALIVE_WHAT, 5000);
		
		CommunicationItem item = (CommunicationItem) message;
		switch (item.cmdId) {
			case 43:
				item.getByteValue(0);
				break;
			case 44:
	    		// Layout: bossId at offset 0, storeId at 4, the content length at 8, and that many
	    		// bytes of content from offset 12.
	    		int bossId = item.getIntValue(0);
				int storeId = item.getIntValue(4);
				int len = item.getIntValue(8);
				String content = item.getStringValue(12, len);
				mSmsClientService.disposeSendSmsRequest(bossId, storeId, content);
				break;
		default:
			break;
		}
	}
	
	private class ConnectAsyncTask extends AsyncTask<Integer, Integer, Boolean> { 
        @Override
        protected Boolean doInBackground(Integer... params) { 
        	// Retries connect once per second until it succeeds, the network is down, or sending
        	// is disabled; any other code only pings.
        	if(params[0] ==  CONNECT_DEATH_WHAT)
        	{
	        	while (true) {
	        		if(!isNetworkConnected(mSmsClientService))
	        		{
	        			break;
	        		}
	        		if(!isSmsSenderEnable()) break;
	        		if(connect())
	        			return true;
	        		try {
						Thread.sleep(1000);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				}
        	}
        	else
        	{
        		pingBack();
        	}
            return false;
        } 
         
        @Override
        protected void onPostExecute(Boolean result) { 
        	// Registration happens only after a successful connect, and only if sending is still
        	// enabled when the task finishes.
        	if(result && isSmsSenderEnable())
        	{
        		sendRegisterAsSMSSenderRequest();
        	}
        } 
        
    	/**
    	 * Returns false for a null context or when there is no active network.
    	 */
    	private boolean isNetworkConnected(Context context) {
    		if (context != null) {
    			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
    					.getSystemService(Context.CONNECTIVITY_SERVICE);
    			NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
    			if (mNetworkInfo != null) {
    				return mNetworkInfo.isAvailable();
    			}
    		}
    		return false;
    	}
    } 
		
}
