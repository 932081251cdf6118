/*
 * Wraps a remote speech service binder and sends speak, stop and sample requests to it. When the
 * binder is missing, the call triggers a rate-limited rebind instead. The public speak variants
 * differ only in queue mode and funnel into the private speak overload. When a listener is given,
 * that overload registers the listener in a SparseArray under the returned utterance id. The
 * remote mSpeakCallback posts each finish to a main-looper handler, which looks up, removes and
 * calls the matching listener. setSpeakService must supply both the connection and the context
 * before retryConnect can do anything.
 */
package com.elvator.common;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.SparseArray;

import com.elvator.phoneapp.ISpeakCallback;
import com.elvator.phoneapp.ISpeakService;

public class SpeakComponent
{
	private Context mContext = null;
	private ISpeakService mService = null;
	private ServiceConnection mConnection = null;
	/**
	 * Time in milliseconds of the last bindService attempt; retryConnect uses it to keep attempts
	 * more than 2000 ms apart.
	 */
	private long mLastTryConnnectTime = 0;
	
	/**
	 * Returned when the service is not connected, when the remote call throws, or when the service
	 * itself returns it; any id above -1 counts as valid.
	 */
	public final static int INVALID_UTERANCE_ID = -1;
	/**
	 * Message codes handled by UiHandler: finish notices carry the id and status in arg1 and arg2,
	 * while invalid-utterance notices carry the listener in obj.
	 */
	public final static int MSG_UTTERANCE_FINISHED = 1; 
	public final static int MSG_INVALID_UTERANCE = 2;
	
	/**
	 * The stored connection and context are what retryConnect rebinds with later; passing a null
	 * service with both present leaves the component ready to rebind.
	 */
	public void setSpeakService(ISpeakService service, Context context, ServiceConnection connection)			
	{
		mContext = context;
		mService = service;
		mConnection = connection;
	}
	
	public ISpeakService getSpeakService() 
	{
	    return mService;
	}
    
    public void setContext(Context context)
    {
        mContext = context;
    }
	
	/**
	 * Connection state is only whether a binder reference is held; the remote side is not probed.
	 */
	public boolean isSpeakServiceConnected()
	{
		return mService != null;
	}

	/**
	 * speakNow, speakNowToEnd, speak and speakFlush differ only in the SessionManager queue mode
	 * they hand to the private speak overload.
	 */
	public int speakNow(final int stream, final String content, final IDmSpeakEndListener listener)	{
		return speak(stream, content, SessionManager.QUEUE_INTERRUPT,  listener);
	}

	public int speakNowToEnd(final int stream, final String content, final IDmSpeakEndListener listener) {
		return speak(stream, content, SessionManager.QUEUE_UNINTERRUPTIBLE,  listener);
	}
	
	public int speak(final int stream, final String content, final IDmSpeakEndListener listener) 	{
		return speak(stream, content, SessionManager.QUEUE_ADD,  listener);
	}
	
	public int speakFlush(final int stream, final String content, final IDmSpeakEndListener listener) 	{
		return speak(stream, content, SessionManager.QUEUE_FLUSH,  listener);
	}
	
	/**
	 * Remote failures are printed and swallowed; when disconnected nothing is stopped and a rebind
	 * is attempted instead.
	 */
	public void stopIndependent(int PID_t, int flag)
	{
		if ( isSpeakServiceConnected() )
		{
			try	{				
				mService.stopIndependent(PID_t, flag);
			}
			catch(RemoteException e)	{
				e.printStackTrace();
			}
		}
		else	{
			retryConnect();
		}
	}

	/**
	 * Rebinds only when no binder is held and both connection and context exist. Example: after an
	 * attempt at t=10000 ms, calls do nothing until t exceeds 12000. The new binder arrives later
	 * through the connection, so the caller that triggered this still gets its failure result.
	 */
	public void retryConnect()
	{
		if ( mService == null && mConnection != null && mContext != null )
		{
			if ( (System.currentTimeMillis() - mLastTryConnnectTime) > 2000 )
			{
				mLastTryConnnectTime = System.currentTimeMillis();
				mContext.bindService(SessionManager.getIntentOfSpeakService(), mConnection, Context.BIND_AUTO_CREATE);
			}	
		}
	}

	public void speakSample(int pid_t, String content)	{
		if ( isSpeakServiceConnected() )
		{
			try	{
				mService.speakSample(pid_t, content);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else	{
			retryConnect();
		}
	}
	
	/**
	 * Hands the caller's own callback straight to the service and bypasses the listener map, so
	 * onUtteranceFinished is never involved.
	 */
	public int speak(final int stream, final String content, final int queueMode, ISpeakCallback callback)
	{
		if ( isSpeakServiceConnected() )
		{
			try	{
				return mService.speak(stream, content, queueMode, callback);
			}
			catch (RemoteException e)
			{
				e.printStackTrace();
			}
		}
		else	{
			retryConnect();
		}

		return INVALID_UTERANCE_ID;
	}
	

	//说话
	private int speak(final int stream, final String content, final int queueMode, final IDmSpeakEndListener listener) {
		// Only calls that pass a listener give mSpeakCallback to the service; without a listener
		// the id is returned as is and completion is not tracked.
		int utteranceId = INVALID_UTERANCE_ID;		
		final boolean requestUtteranceProgress = (listener != null);
		if (isSpeakServiceConnected()) {
			try {
				utteranceId = mService.speak(stream, content, queueMode, requestUtteranceProgress ? mSpeakCallback : null);
				if (!requestUtteranceProgress) {
					return utteranceId;
				}

				if (utteranceId > INVALID_UTERANCE_ID) {
					// Valid call. Save utteranceId to listener mapping.
					synchronized (mSpeakEndListenerMapLock) {
						// Stored under the id so the later finish message for that id can find
						// this listener.
						mSpeakEndListenerMap.put(utteranceId, listener);
					}
				} else {
					// Send an invalid utterance error
					mUiHandler.obtainMessage(MSG_INVALID_UTERANCE, listener).sendToTarget();
				}

				return utteranceId;
			} catch (Exception e) {
				// Any exception is caught here, and utteranceId keeps whatever value it held when
				// the failure happened.
				e.printStackTrace();
			}
		} else {
			retryConnect();
		}

		return utteranceId;
	}

	/**
	 * Guards the map, which speak writes on the caller's thread and onUtteranceFinished reads and
	 * removes on the main thread.
	 */
	private final Object mSpeakEndListenerMapLock = new Object();
	private final SparseArray<IDmSpeakEndListener> mSpeakEndListenerMap = new SparseArray<IDmSpeakEndListener>();

	/**
	 * Callback from the T2S service when an utterance has been spoken.
	 */
	private final ISpeakCallback mSpeakCallback = new ISpeakCallback.Stub() {
		@Override
		public void onFinished(int utteranceId, int status) throws RemoteException {
			// Runs on a binder thread and only forwards the id and status, so the listener is
			// called on the main looper.
			mUiHandler.obtainMessage(MSG_UTTERANCE_FINISHED, utteranceId, status).sendToTarget();
		}

	};
	
    /**
     * Built on the main looper, so every listener notification, including invalid-utterance
     * notices, runs on the main thread.
     */
    private final UiHandler mUiHandler = new UiHandler(this, Looper.getMainLooper());

    /**
     * Reaches the component through a weak reference; after the component is collected, pending
     * messages are dropped.
     */
    private static final class UiHandler extends
    WeakReferenceHandler<SpeakComponent>
	{
	public UiHandler(SpeakComponent parent, Looper looper)
	{
	    super(parent, looper);
	}
	
	
	@Override
	protected void handleMessage(Message msg, SpeakComponent parent)
	{	
		// Unknown message codes are ignored.
		switch ( msg.what)
		{
			case MSG_UTTERANCE_FINISHED:
				parent.onUtteranceFinished( msg.arg1, msg.arg2);
				break;
			case MSG_INVALID_UTERANCE:
				parent.onInvalidUtterance((IDmSpeakEndListener)msg.obj);
				break;
		}
	}
}

	/**
	 * Looks up and removes the listener under one lock, so each id notifies at most once. Ids with
	 * no entry are ignored, and the listener runs while the lock is held.
	 */
	public void onUtteranceFinished(final int utteranceId, final int status) {		
		synchronized (mSpeakEndListenerMapLock) {
			final IDmSpeakEndListener listener = mSpeakEndListenerMap.get(utteranceId);
			if (listener != null) {
				mSpeakEndListenerMap.remove(utteranceId);
				listener.onFinished(utteranceId, status);
			}
		}
	}

	/**
	 * Reports a rejected request through the same onFinished path, with id -1 and the
	 * queue-exception finish status.
	 */
	public void onInvalidUtterance(final IDmSpeakEndListener listener) {
		if (listener != null) {			
			listener.onFinished(INVALID_UTERANCE_ID, SessionManager.FINISH_INTERRUPT_BY_QUEUE_EXCEPTION);
		}
	}
 

}
