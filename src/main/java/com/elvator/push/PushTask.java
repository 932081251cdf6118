package com.elvator.push;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class PushTask extends AsyncTask<Integer, Integer, Integer> implements
		MediaPlayer.OnCompletionListener {
	private static long lastStart = 0;
	private static final String TAG = "DMPUSH";
	private static final int REQUEST_TIMTOUT = 10 * 1000;
	private static final int READ_TIMTOUT = 15 * 1000;

	private final Map<String, String> headers = new HashMap<String, String>();
	private final Context context;
	private final IPushCallback callback;
	private PushMessage pushMessage;

	public PushTask(final Context context, IPushCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	public static void start(final Context context) {
		PushTask.start(context, null, false);
	}

	public static void start(final Context context, boolean forceStart) {
		PushTask.start(context, null, forceStart);
	}

	public static void start(final Context context, IPushCallback callback,
			boolean forceStart) {
		if ("com.elvator.mmc".equals(context.getPackageName())) {
			Log.d(TAG, "点明云记账不接受推送");
			return;
		}
		// Locks on the TAG string literal, so all callers in the process share one lock.
		// REQUEST_TIMTOUT also serves as a 10 s cooldown. Math.abs also blocks calls when the
		// clock has moved backwards within 10 s. lastStart starts at 0, so the first call always
		// passes.
		synchronized (TAG) {
			long now = System.currentTimeMillis();
			if (Math.abs(now - lastStart) < REQUEST_TIMTOUT) {
				Log.e(TAG, "同一个应用10秒内不允许重复调用");
				return;
			}
			lastStart = now;
		}

		PackageManager pm = context.getPackageManager();

		// Without either permission, no request is made.
		if (pm.checkPermission("android.permission.WRITE_SETTINGS",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "没有设置的权限,忽略请求推送................");
			return;
		}

		if (pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
				context.getPackageName()) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "没有SD卡的权限,忽略请求推送................");
			return;
		}
		if (forceStart || PushConfig.needToPull(context)) {
			// The pull time is recorded before the request runs, so a failed request still counts
			// as a pull.
			PushConfig.setLastPullTime(context, System.currentTimeMillis());
			PushTask v2Service = new PushTask(context, callback);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				// Uses its own pool so the task does not wait behind other AsyncTasks on the
				// default serial executor.
				v2Service.executeOnExecutor(Executors.newCachedThreadPool(), 0);
			} else {
				v2Service.execute(0);
			}
		} else {
			Log.d(TAG, "忽略请求推送................");
		}
	}

	void printHeaders(Map<String, String> headers) {
		for (Map.Entry<String, String> head : headers.entrySet()) {
			Log.d(TAG, "[网络]HEAD  " + head.getKey() + ":" + head.getValue());
		}
	}

	@Override
	protected void onPreExecute() {
		Log.d(TAG, "推送任务开始");
		int lastPushid = PushConfig.getLastPushId(context);
		DeviceFeature df = DeviceFeature.getInstance();

		df.init(context);
		headers.put("imei", df.getImei());
		headers.put("mac", df.getMac());
		headers.put("model", df.getModel());
		headers.put("vendor", df.getVendor());
		headers.put("api", String.valueOf(df.getApi()));
		// Sends the last stored push id, which is updated only after a message is stored or found
		// as a duplicate.
		headers.put("afterid", String.valueOf(lastPushid));

		if (df.isRoot())
			headers.put("rooted", "rooted");

		headers.put("longitude", String.valueOf(df.getLongitude()));
		headers.put("latitude", String.valueOf(df.getLatitude()));
		headers.put("data", "");
	}

	@Override
	protected void onPostExecute(Integer code) {
		if (code == null)
			return;

		// INTERVAL is 30 min. It is replaced by MIN_INTERVAL (2 min) only when a message arrives
		// with code 200. A duplicate returns early and keeps 30 min.
		PushConfig.setLastNextInterval(context, PushConfig.INTERVAL);

		int defVal = PushConfig.getDefaultValue();
		int val = Settings.System.getInt(context.getContentResolver(),
				PushConfig.V2_PUSH_NOTIFY_KEY, defVal);
		if (code == 200 && pushMessage != null) {
			pushMessage.setCdate(new Date());
			if (PushDb.isSdCardExist()) {

				List<PushMessage> messages = PushDb.getContent();
				if (messages == null) {
					messages = new ArrayList<PushMessage>();
				}

				// do not need duplication
				for (PushMessage m : messages) {
					if (pushMessage.getId() == m.getId()) {
						PushConfig.setLastPushId(context, pushMessage.getId());
						return;
					}
				}

				// Drops the oldest entry before appending. A list of 21 goes to 20, then back to
				// 21, so at most 21 are kept.
				if (messages.size() > PushConfig.MAX_RECORD)
					messages.remove(0);

				messages.add(pushMessage);

				try {
					PushDb.writeContent(messages);
					PushConfig.setLastPushId(context, pushMessage.getId());

					// With a callback present, the sound effect is skipped whatever the notify
					// setting is.
					if (callback != null)
						callback.onPush(code, pushMessage);

					else if (val > 0)
						speakEffect();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			PushConfig.setLastNextInterval(context, PushConfig.MIN_INTERVAL);
		}
	}

	private void speakEffect() {
	}

	@Override
	protected Integer doInBackground(Integer... code) {
		try {

			final PushRequest response = PushRequest.post(System.getProperty("push.url", PushFusion.SERVER_ADDRESS));
			response.connectTimeout(REQUEST_TIMTOUT);
			response.readTimeout(READ_TIMTOUT);
			response.form(headers);
			Log.d(TAG, "[网络]请求URL  " + PushFusion.SERVER_ADDRESS);

			if (response.ok()) {
				String postBody = response.body();
				// A null body maps to 400. A parse or network exception maps to 500. A null parse
				// result falls through to the HTTP status.
				if (postBody == null)
					return 400;
				Log.d(TAG, "[网络]POST BODY " + postBody);// 打印响应的内容
				DataResponse<PushMessage> res = JSON.parseObject(postBody,
						new TypeReference<DataResponse<PushMessage>>() {
						});
				if (res != null) {
					pushMessage = res.getObject();
					return res.code;
				}
			} else {
				Log.d(TAG, "[网络]  " + response + "  " + response.code());
			}

			return response.code();
		} catch (Exception e) {
			e.printStackTrace();
			return 500;
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
	}
}
