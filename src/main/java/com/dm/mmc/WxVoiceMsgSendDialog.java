/*
 * A dialog that records a voice message while the user holds a finger on its central layout, then
 * uploads the file with `WxKfMsgAlertActivity.uploadFile` and the request string. A touch down
 * posts `recorderOpenRunnable` on a main-looper handler. That runnable starts `RecorderUtil` and
 * schedules `recorderCloseRunnable` as a 60 s timeout. Lifting the finger, sliding up or pressing
 * back posts `recorderCloseRunnable` directly. Its stop callback picks one outcome: cancel, too
 * short, upload on a new thread, or failure. Three synchronized flags (`recording`, `canceled`,
 * `sending`) are shared between the main thread and the upload thread and gate each step; text
 * prompts go through `syncForceHandler` and sounds through `playSoundHandler`.
 */
package com.dm.mmc;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.SessionManager;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListFragment;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.media.RecorderUtil;
import com.dm.mmc.media.mp3recorder.MP3RecorderService;
import com.dm.support.WxKfMsgAlertActivity;

import java.io.File;

/**
 * 微信语音消息发送界面
 */

public class WxVoiceMsgSendDialog extends ConfirmDialog implements View.OnTouchListener {

	private static final long MAX_RECORDER_TIME = 60000;//最大录制时间：60秒
	private static final long MIN_RECORDER_TIME = 1200;//最小录制时间：1.2秒
	private boolean canceled = false;
	private boolean recording = false;
	private boolean sending = false;
	/**
	 * Set by `onBackPressed` and reset at each recording start. On a cancel, it means the cancel
	 * prompt is shown only when the hold lasted longer than `MIN_RECORDER_TIME`.
	 */
	private boolean onBack=false;//表明是否是由回退方法取消发送的信号
	private String request;//发送请求
	
	private Handler recorderHandler = new Handler(Looper.getMainLooper());
	/**
	 * `msg.what` is used as a `SoundPool` sound ID and played at volume 0.8, priority 1, with no
	 * loop and normal rate. If `onStop` has released the pool, it is rebuilt before playing.
	 */
	private Handler playSoundHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (sp == null) {
				if (!initSp()) {
					if (msg.what == sound_success || msg.what == sound_fail) {
						return;
					}
				}
			}
			sp.play(msg.what, 0.8f, 0.8f, 1, 0, 1);
		}
	};
	
	/**
	 * The touch-down position, which `ACTION_MOVE` uses to measure how far the finger has slid.
	 */
	private int firstTouchPixX = 0, firstTouchPixY = 0;
	/**
	 * Taken at touch down and compared with `MIN_RECORDER_TIME` in the stop callback.
	 */
	private long startTime=0;
	private RecorderUtil recorderUtil;
	private SoundPool sp;
	private int sound_success, sound_fail;
	private Context context;
	
	/**
	 * 构造函数
	 */
	public WxVoiceMsgSendDialog(Context context, String request) {
		super(context, "");
		this.context = context;
		this.request=request;
		recorderUtil = new RecorderUtil();
		initSp();
		// This listener is static, so each new dialog replaces the previous one; when recording
		// ends it clears all three flags, and `onStop` unregisters it.
		MP3RecorderService.errorListener = new MP3RecorderService.RecordOverListener() {
			@Override
			public void onOver(boolean valid) {
				changeRecordStatus(false);
				changeCancelStatus(false);
				changeSendStatus(false);
			}
		};
	}

	public static void openWxVoiceMsgSendDialog(CommonListFragment mFragment, String request){
		WxVoiceMsgSendDialog mDialog = new WxVoiceMsgSendDialog(mFragment.getActivity(), request) {
			@Override
			protected String onCanelText() {
				return "微信语音消息发送界面";
			}
			@Override
			public String optEnteringText() {
				return "长按屏幕开始呼叫，上滑取消，左滑返回";
			}
		};
		// A null result listener is passed before `show`.
		mDialog.setOnResultListener(null);
		mDialog.show();
	}
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_network_interphone);
        LinearLayout lvCenter = (LinearLayout) findViewById(R.id.linearlayout_show_call);
        // Touches on this layout alone drive recording.
        lvCenter.setOnTouchListener(this);
	}
    
    @Override
	public void onBackPressed() {
	    // This must be set before `cancelRecording`, so the stop callback sees a back-press
	    // cancel.
	    this.onBack=true;
	    cancelRecording();
		super.onBackPressed();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MP3RecorderService.errorListener = null;
		// Pending sound messages are dropped before the pool is released.
		playSoundHandler.removeCallbacksAndMessages(null);
		if (sp != null) {
			sp.release();
			sp = null;
		}
	}
    
	/**
	 * Creates a pool of up to 10 streams and loads both sounds. Returns true only when it built a
	 * new pool, and false when one already existed.
	 */
	private boolean initSp() {
		if (sp==null) {
			sp = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
			sound_success = sp.load(DmBTSPPApplication.getContext(),
					R.raw.sucess_voice, 1);
			sound_fail = sp.load(DmBTSPPApplication.getContext(), R.raw.fail,1);
			return true;
		}
		return false;
	}
	
	private void vibratorAction() {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			try {
				vibrator.vibrate(50L);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// `getAction` is not masked, so pointer-down and pointer-up events of extra fingers fall
		// to the default case and return false.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			firstTouchPixX = (int) event.getX();
			firstTouchPixY = (int) event.getY();
			// A new recording starts only when none is running and no upload is in progress.
			if(!isRecording()&&!isSending()){
				startTime=System.currentTimeMillis();
				recorderHandler.post(recorderOpenRunnable);
			}
			return true;
		case MotionEvent.ACTION_MOVE:
			// The values are positive when the finger moves left or up. For example, down at x=500
			// and moved to x=280 gives cX=220, which is over 200, so the dialog backs out. Both
			// checks run on every move event.
			int cX=(int) (firstTouchPixX - event.getX());
			int cY=(int) (firstTouchPixY - event.getY());
			if(cX> 200)onBackPressed();
			if (cY> 200)cancelRecording();
			return true;
		case MotionEvent.ACTION_UP:
			if (isRecording()) {
				// Removing the pending 60 s timeout first keeps the close runnable from being
				// queued twice.
				recorderHandler.removeCallbacks(recorderCloseRunnable);
				recorderHandler.post(recorderCloseRunnable);
			}
			return true;
		default:
			break;
		}
		return false;
	}
	
	private void cancelRecording() {
		// The cancel flag is set before closing, so the stop callback takes the cancel branch and
		// skips the upload.
		changeCancelStatus(true);
		recorderHandler.removeCallbacks(recorderCloseRunnable);
		recorderHandler.post(recorderCloseRunnable);
	}
	/*
	 * Runnable:开始录制任务
	 */
	private Runnable recorderOpenRunnable = new Runnable() {

		@Override
		public void run() {
			if (isRecording())
				return;
			try {
				onBack=false;
				SessionManager.getInstance().clearRemainSpeakItems();
				if (!MP3RecorderService.isReady()){
					handleMp3RecorderFail();
				}
				// Deleting the previous file means the upload reads only this take.
				clearTempFile();
				recorderUtil.startRecording();
				// Recording stops automatically after 60 s if the finger is still down.
				recorderHandler.postDelayed(recorderCloseRunnable,MAX_RECORDER_TIME);
				changeCancelStatus(false);
				changeRecordStatus(true);
				vibratorAction();
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DM_DEBUG", e.toString(), e);
				handleMp3RecorderFail();
			}
		}
	};
	/*
	 * Runnable:结束录制任务
	 */
	private Runnable recorderCloseRunnable = new Runnable() {
		@Override
		public void run() {
			if (!isRecording())
				return;
			// The flag is cleared before stopping, so later touch-up or move posts return early
			// and the next touch down can start again.
			changeRecordStatus(false);
			try {
				recorderUtil.stopRecording(flag -> {
					final Message message = new Message();
					// A cancel triggered by back press is announced only after a hold longer than
					// 1.2 s. A slide-up cancel is always announced. Neither one uploads.
					if (isCanceled()) {//人为取消
						message.obj = "已取消发送！";
						if(onBack){//回退取消
							if(System.currentTimeMillis()-startTime>MIN_RECORDER_TIME){
								vibratorAction();
								syncForceHandler.sendMessage(message);
							}
						}else{//松手取消
							vibratorAction();
							syncForceHandler.sendMessage(message);
						}
						return;
					}
					// For example, a release after 800 ms gives 800 < 1200, so the user is told
					// the recording is too short and nothing is sent.
					if(System.currentTimeMillis()-startTime<MIN_RECORDER_TIME){
						message.obj = "录制时间过短！";
						syncForceHandler.sendMessage(message);
						return;
					}
					if (flag) { // 录制成功
						// The send flag is set before the thread starts, so a touch down during
						// the upload is ignored.
						changeSendStatus(true);
						new Thread(sendVoiceMsgRunnable).start();
						message.obj = "正在发送语音消息！";
						syncForceHandler.sendMessage(message);
					} else { // 录制失败
						handleMp3RecorderFail();
					}
					vibratorAction();
				});
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DM_DEBUG", e.toString(), e);
				handleMp3RecorderFail();
			}
			
		}
	};
	
	/*
	 * Runnable:发送语音消息任务
	 */
	private Runnable sendVoiceMsgRunnable = new Runnable() {
		@Override
		public void run() {
			// If `uploadFile` returns null, `obj` stays null and `syncForceHandler` shows nothing.
			final Message message = new Message();
			try {
				changeSendStatus(true);
				String resultString = WxKfMsgAlertActivity.uploadFile(new File(
						recorderUtil.getFilePath()), request);
				if (null != resultString) {
					JSONObject resultObject = JSON.parseObject(resultString);
					int code = resultObject.getIntValue("code");
					// Code 200 closes the dialog through `onBackPressed`, whose posted close
					// runnable returns early because recording has ended. Any other code shows the
					// server's `result` text and plays the fail sound.
					if (code == 200) {
						message.obj = "发送成功！";
						onBackPressed();
					} else {
						message.obj = resultObject.getString("result");
						playSoundHandler.sendEmptyMessage(sound_fail);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.e("DM_DEBUG", e.toString(), e);
				message.obj = "网络访问错误!";
				playSoundHandler.sendEmptyMessage(sound_fail);
			}
			syncForceHandler.sendMessage(message);
			// The send flag is cleared after the prompt is queued, which re-enables recording.
			changeSendStatus(false);
		}
	};
	/*
	 * Handler:播报信息
	 */
	private Handler syncForceHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			// Only string payloads are spoken; a null `obj` is skipped.
			if (msg.obj instanceof String) {
				MMCUtil.syncForcePrompt((String) msg.obj);
			}
		}
	};
	
	// 清空录制生成的临时文件
	private void clearTempFile() {
		new File(recorderUtil.getFilePath()).delete();
	}

	private void handleMp3RecorderFail() {
		MMCUtil.syncForcePrompt("录制语音消息失败!");
		playSoundHandler.sendEmptyMessage(sound_fail);
	}

	/**
	 * These accessors are synchronized because the upload thread writes `sending` while the main
	 * thread reads it.
	 */
	private synchronized boolean isCanceled() {
		return canceled;
	}

	private synchronized void changeCancelStatus(boolean flag) {
		canceled = flag;
	}

	private synchronized boolean isRecording() {
		return recording;
	}

	private synchronized void changeRecordStatus(boolean flag) {
		recording = flag;
	}
	
	private synchronized boolean isSending() {
		return sending;
	}

	private synchronized void changeSendStatus(boolean flag) {
		sending = flag;
	}
}
