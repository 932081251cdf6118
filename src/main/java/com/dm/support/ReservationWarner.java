/*
 * Keeps one process-wide list of reservations falling between roughly now and the next day, and
 * alerts by speech, ringtone and dialog when any reaches its warning span. enter() registers the
 * alarm receiver and starts a per-store fetch in AsyncReservationsTask. onPostExecute compares the
 * fetched list with the previous one and either posts a check to the main-thread handler at once
 * or arms a one-shot alarm. That alarm's broadcast posts the same check. The handler alerts or
 * re-arms, and setReservationAlarm always calls stop() first, so at most one alarm and
 * PendingIntent are kept.
 */
package com.dm.support;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;
import com.dm.bean.response.IResponseCode;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.entity.Reservation;
import com.dm.mms.entity.Store;
import com.dm.mms.enumerate.ReservState;
import com.dm.mms.enumerate.Role;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReservationWarner {

	/**
	 * Replaced as a whole in onPostExecute, and read by the handler, getWarningReservations and
	 * both next-time scans; all of these run on the main thread.
	 */
	private List<com.dm.mms.entity.Reservation> reservations = new ArrayList<com.dm.mms.entity.Reservation>();// 存放预约的集合
	private AsyncReservationsTask syncReservationsTask = null;
	/**
	 * Set by enter() and cleared by quit(); change() refetches only while it is true.
	 */
	private boolean enable = false;      // 是否用户开启了预约提醒
	private Context context = null;
	private Ringtone ringtone = null;// 提示音
	private AlarmManager alarmManager = null;
	/**
	 * Non-null only while an alarm is armed; the receiver and stop() null it, and onPostExecute
	 * treats null as "no alarm pending".
	 */
	private PendingIntent pendingIntent;

	private static final int MSG_QUERY_WHAT = 2;
	/**
	 * ReservationWarnningActivity sends the literal 3 to stop the ringtone, so this value must
	 * stay 3.
	 */
	private static final int MSG_RINGTONE_STOP_WHAT = 3;
	/**
	 * Both spans are used to pick reservations whose warning time is close: getNextPromptsTime2
	 * uses 30 s to 5 min ahead, and isNeedNextResetTimePrompts uses up to 5 min ahead.
	 */
	private static final long HALF_MINUTE = 30000L;
	private static final long FIVE_MINUTE = 5*60*1000L;

	// 广播
	private static final String RESERVATION_BROADCAST_ACTION = ReservationWarner.class.getName();
	private static ReservationWarner reservationWarner = new ReservationWarner();

	/**
	 * Returns the earliest vdate at or after now, or 0 when none is left. Example: now 10:00 and
	 * vdates 9:50, 10:30, 10:20 give 10:20. Callers subtract the advance minutes themselves.
	 */
	private long getNextPromptsTime() {
		long nowTime = System.currentTimeMillis();
		long nextTime = 0L;
		for (Reservation reservation : reservations) {
			long time = reservation.getVdate().getTime();
			if (time < nowTime) continue;
			if (nextTime == 0L) nextTime = time;
			if (time < nextTime) nextTime = time;
		}
		return nextTime;
	}

	/**
	 * Returns the earliest vdate (not the warning time) whose warning time, vdate minus the
	 * advance, is more than 30 s and less than 5 min ahead, or 0. Example: advance 10 min at
	 * 10:00: 10:13 warns at 10:03 and qualifies, 10:20 warns at 10:10 and is too far, 10:10:20
	 * warns at 10:00:20 and is too near.
	 */
	private long getNextPromptsTime2() {
		long nowTime = System.currentTimeMillis();
		int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context) * 60*1000;
		long nextTime = 0L;
		for (Reservation reservation : reservations) {
			long time = reservation.getVdate().getTime();
			time -= delayTime;
			if ((time - HALF_MINUTE) > nowTime && (time - FIVE_MINUTE) < nowTime) {
				if (nextTime == 0L) nextTime = reservation.getVdate().getTime();
				if (reservation.getVdate().getTime() < nextTime) nextTime = reservation.getVdate().getTime();
			}
		}
		return nextTime;
	}

	/**
	 * The message is handled only after the current main-thread work, such as onPostExecute,
	 * returns.
	 */
	private void sendHandlerAndPrompts() {
		Message message = Message.obtain();
		message.what = MSG_QUERY_WHAT;
		handler.sendMessage(message);
	}

	/**
	 * True when the warning time (vdate minus advance) falls within the next five minutes. A null
	 * vdate counts as 0 and gives false.
	 */
	private boolean isNeedNextResetTimePrompts(Reservation reservation) {
		long reservationVdateTime = 0L;
		if (reservation.getVdate() != null) {
			reservationVdateTime = reservation.getVdate().getTime();
		}
		long delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context) * 60*1000;
		return (reservationVdateTime - System.currentTimeMillis() > delayTime && (reservationVdateTime - System.currentTimeMillis()) <= (delayTime + FIVE_MINUTE));
	}

	/**
	 * Fetches each store's reservations off the main thread into newReservationList; onPostExecute
	 * then swaps them into the shared list and decides whether to alert now or arm an alarm.
	 */
	private class AsyncReservationsTask extends AsyncTask<String, Integer, Integer> {
		private final static int REQUEST_SUCCESS = 1;
		private final static int REQUEST_FAIL = 0;
		private List<Reservation> newReservationList = null;

		@Override
		protected Integer doInBackground(String... params) {
			// A boss queries every cached store, falling back to the current store; other roles
			// query only the current store. An exception leaves whatever ids were gathered, and an
			// empty list means no request and REQUEST_FAIL.
			List<Integer> storeIds = new ArrayList<Integer>();
			try {
				storeIds.clear();
				if (MemCache.getRole() == Role.BOSS) {
					List<Store> stores = MemCache.getStores();
					if (stores != null) {
						for (Store store : stores) {
							storeIds.add(store.getId());
						}
					} else if (MemCache.getStore() != null) {
						storeIds.add(MemCache.getStore().getId());
					}
				} else if (MemCache.getStore() != null) {
					storeIds.add(MemCache.getStore().getId());
				}
			} catch (Exception e) {
			}

			newReservationList = new ArrayList<Reservation>();

			// 默认失败
			int backCode = REQUEST_FAIL;
			// With two or more stores, each description gets the shop name as a prefix so alerts
			// can be told apart.
			boolean isMultiStore = storeIds.size() >= 2;
			for (int storeId : storeIds) {
				// Up to three attempts per store. A success or code 9004 breaks out before the 1 s
				// sleep; any other outcome sleeps and retries. One successful store is enough to
				// return REQUEST_SUCCESS.
				for (int i = 0; i < 3; i++) {
					try {
						HttpRequest request = HttpRequest.post(MMCUtil.getUrl("api/reservation/querylist.do"));
						request.connectTimeout(10*1000);
						request.readTimeout(10*1000);
						Map<String, String> params1 = new HashMap<String, String>();
						params1.put("token", MemCache.getToken());
						params1.put("storeid", String.valueOf(storeId));

						params1.put("page", String.valueOf(-1));
						params1.put("order", JSON.toJSONString(new com.dm.bean.OrderPair("vdate", 0)));

						// 预约生效的延后分钟数
						int delayTime = PreferenceCache.getReservationEffectMinutesDelayed(context);
						Calendar calendar = Calendar.getInstance();
						SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						// Query span is now minus the effect delay up to one day plus the delay
						// ahead. Example: delay 15 at 10:00 gives 09:45 today to 10:15 tomorrow.
						calendar.add(Calendar.MINUTE, -delayTime);
						String vdate1 = sdf1.format(calendar.getTime().getTime());
						// 后一天
						calendar = Calendar.getInstance();
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						calendar.add(Calendar.MINUTE, delayTime);
						String vdate2 = sdf1.format(calendar.getTime().getTime());
						// In MessageFormat, '{alias}' is quoted and passes through literally,
						// while ''{0}'' yields the date wrapped in single quotes.
						params1.put("criteria", MessageFormat.format("('{alias}'.vdate > ''{0}'' and '{alias}'.vdate < ''{1}'')", vdate1, vdate2));
						request.form(params1);

						// Stays 200 when ok() holds, otherwise takes the actual status.
						int responseCode = HttpURLConnection.HTTP_OK;
						if (!request.ok()) {
							responseCode = request.code();
						}
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// 成功
							String response = request.body();
							Log.d("Enter into this AsyncReservationsTask response is:" + response);
							if (response != null) {
								com.dm.bean.response.QueryResponse<Reservation> apiResponse = JSON.parseObject(response, new TypeReference<com.dm.bean.response.QueryResponse<Reservation>>() {
								});
								if (apiResponse.getCode() == IResponseCode.RC_OK) {
									List<Reservation> reservations = apiResponse.getItems();
									for (Reservation reservation : reservations) {
										reservation.setStoreId(storeId);
										if (isMultiStore) {
											Store store = MemCache.getStore(storeId);
											reservation.setDescription((store == null ? "" : (store.getShopName() + ",")) + reservation.getDescription());
										}
										newReservationList.add(reservation);
									}
									backCode = REQUEST_SUCCESS;
									break;
								} else if (apiResponse.getCode() == 9004) {
									break;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			return backCode;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d("Enter into this result is:" + result);
			// On failure the old list and any armed alarm are left as they were.
			if (result == REQUEST_FAIL) {
				return;
			}
			// 做新预约和就预约的脏数据检查
			// 1. 有Id相同的,但是Vdate和state不同的,直接发送handle消息;
			// 2. 所有Id相同的VDate和状态都相同的;

			Map<Integer, com.dm.mms.entity.Reservation> idReservationMap = new HashMap<Integer, com.dm.mms.entity.Reservation>();
			for (com.dm.mms.entity.Reservation reservation : reservations) {
				idReservationMap.put(reservation.getId(), reservation);
			}

			// 无论如何缓存都要与临时缓存一致
			reservations.clear();
			reservations.addAll(newReservationList);
			boolean isExistResetPrompts = false;
			boolean isExistIamPrompts = false;

			// Any of these triggers an immediate check and returns: a changed state, a changed
			// vdate with the old or new copy in its warning span, or a new reservation already in
			// its span. Unchanged ones fall through to classification.
			for (Reservation reservation : newReservationList) {
				if (idReservationMap.containsKey(reservation.getId())) {
					Reservation oldReservation = idReservationMap.get(reservation.getId());
					idReservationMap.remove(oldReservation.getId());
					if (oldReservation.getState() != reservation.getState()) {
						// 说明修改状态
						sendHandlerAndPrompts();
						return;
					} else {
						// 时间相同且状态也相同
						if (oldReservation.getVdate().equals(reservation.getVdate())) {
							// 时间和状态都相同
							continue;
						}

						if (!oldReservation.getVdate().equals(reservation.getVdate()) &&
								(isVdatePassOrReservStateNoNew(oldReservation) || isVdatePassOrReservStateNoNew(reservation))) {
							// 时间不同 立即提示
							sendHandlerAndPrompts();
							return;
						}
					}
				} else {
					if (isVdatePassOrReservStateNoNew(reservation)) {
						// 立即做提示 sendHandle
						sendHandlerAndPrompts();
						return;
					}
				}

				// Sorts the remaining reservations into those warning within five minutes and all
				// others.
				if (isNeedNextResetTimePrompts(reservation)) {
					isExistResetPrompts = true;
				} else {
					isExistIamPrompts = true;
				}
			}

			// A reservation that vanished from the fetch but was still in its warning span also
			// triggers an immediate check.
			for (Map.Entry<Integer, com.dm.mms.entity.Reservation> entry : idReservationMap.entrySet()) {
				Reservation reservation = entry.getValue();
				if (isVdatePassOrReservStateNoNew(reservation)) {
					// 立即做提示 sendHandle
					sendHandlerAndPrompts();
					return;
				}
			}

			// A warning within five minutes re-arms the alarm even if one is already pending.
			if (isExistResetPrompts) {
				// 1.重新设置闹钟
				long nextPromptsTime = getNextPromptsTime2();
				int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context);
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(new Date(nextPromptsTime));
				calendar.add(Calendar.MINUTE, -delayTime);
				setReservationAlarm(calendar);
			} else if (isExistIamPrompts) {
				// Otherwise an alarm that is already pending is kept, and a new one is armed only
				// when none exists.
				if (pendingIntent == null) {
					long nextPromptsTime = getNextPromptsTime();
					int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(new Date(nextPromptsTime));
					calendar.add(Calendar.MINUTE, -delayTime);
					setReservationAlarm(calendar);
				}
			}
		}
	}
	/**
	 * True when the state is not FINISHED, REFUSE or CANCELED and now lies strictly between vdate
	 * minus the advance and vdate plus the effect delay. Example: advance 10, delay 15, vdate
	 * 10:30 gives 10:20 to 10:45.
	 */
	private boolean isVdatePassOrReservStateNoNew(Reservation reservation) {
		int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context);
		int effectMinutesDelayed = PreferenceCache.getReservationEffectMinutesDelayed(context);
		long vdate = reservation.getVdate().getTime() + effectMinutesDelayed*60*1000;
		long advance = reservation.getVdate().getTime() - delayTime*60*1000;

		boolean isDiff = reservation.getState() != ReservState.FINISHED && reservation.getState() != ReservState.REFUSE && reservation.getState() != ReservState.CANCELED;

		return isDiff && vdate > System.currentTimeMillis() && advance < System.currentTimeMillis();
	}

	public static ReservationWarner getInstance() {
		return reservationWarner;
	}
	/**
	 * The alarm broadcast runs a check on the main-thread handler. The one-shot alarm is spent, so
	 * no PendingIntent is kept for it.
	 */
	private BroadcastReceiver reservationBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Runs on the main thread, so the check it posts sees pendingIntent already cleared.
			pendingIntent = null;
			Message message = Message.obtain();
			message.what = MSG_QUERY_WHAT;
			handler.sendMessage(message);
		}
	};

	/**
	 * On a check with nothing in a warning span, it arms the alarm for the next vdate minus the
	 * advance, or none if no vdate is left. Otherwise a check alerts and re-arms either for the next
	 * precise warning or 5 minutes later. The ringtone stop message only stops the ringtone.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			Log.d("Enter into this mHandler-----");

			if (msg.what == MSG_QUERY_WHAT && Fusion.isEmpty(getWarningReservations())) {
				long nextPromptsTime = getNextPromptsTime();
				if (nextPromptsTime == 0L) {
					return;
				}
				int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(nextPromptsTime);
				calendar.add(Calendar.MINUTE, -delayTime);
				setReservationAlarm(calendar);
			} else if (msg.what == MSG_QUERY_WHAT) {
				if (PreferenceCache.isSpeechEffectEnabled(context)) {
					MMCUtil.syncForcePrompt(MessageFormat.format("您有{0}条预约提醒", getWarningReservations().size()));
				}

				// Clears any pending stop message before the new tone starts, so the 20 s stop
				// timer restarts.
				stopRingtone();
				String soundEffect = PreferenceCache.getSoundEffect(context);
				if (soundEffect != null) {
					ringtone = RingtoneManager.getRingtone(context, Uri.parse(soundEffect));
					if (ringtone != null) {ringtone.play();}// 播放设定的音乐
					// 20秒后停止提示音
					sendEmptyMessageDelayed(MSG_RINGTONE_STOP_WHAT, 20*1000);
				}

				if (PreferenceCache.isDialogEffectEnabled(context)) {
					// The activity receives this handler so that a tap or its destruction can post
					// the stop message.
					ReservationWarnningActivity.warnningHandler = handler;
					Intent intent = new Intent(context, com.dm.support.ReservationWarnningActivity.class);
					context.startActivity(intent);
				}
				long nextPromptsTime = getNextPromptsTime2();
				if (nextPromptsTime != 0L) {
					int delayTime = PreferenceCache.getReservationWarnningMinutesOnAdance(context);
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(nextPromptsTime);
					calendar.add(Calendar.MINUTE, -delayTime);
					setReservationAlarm(calendar);
				} else {
					Calendar calendar = Calendar.getInstance();
					calendar.add(Calendar.MINUTE, 5);
					setReservationAlarm(calendar);
				}
			} else if (msg.what == MSG_RINGTONE_STOP_WHAT) {
				stopRingtone();
			}
		};
	};

	@SuppressLint("SimpleDateFormat")
	private void setReservationAlarm(Calendar calendar) {
		// When speech, sound and dialog are all off, no alarm is armed at all.
		if (calendar == null || !isWarningOpen()) {
			return;
		}
		// Cancels the previous alarm and the fetch task so that the new alarm replaces them.
		stop();
		Intent intent = new Intent(RESERVATION_BROADCAST_ACTION);
		// The same action and request code each time, so cancel() in stop() matches this
		// PendingIntent.
		pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_ONE_SHOT);

		Log.d("-----------------sendEmptyMessageAtTime:" + new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").format(calendar.getTime()));

		// setExact is reached by reflection. If it throws, the code falls back to set().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			try {
				Method setExact = AlarmManager.class.getMethod("setExact",int.class,long.class,PendingIntent.class);
				setExact.invoke(alarmManager, AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
				return;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Reached on older SDKs or when the reflective setExact call fails.
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
	}

	/**
	 * Must be called before anything else, because every preference lookup and alarm call uses the
	 * context and alarmManager stored here.
	 */
	public void enter(Context context) {
		this.context = context;
		alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// 注册广播
		IntentFilter intentFilter = new IntentFilter(RESERVATION_BROADCAST_ACTION);
		context.registerReceiver(reservationBroadcastReceiver, intentFilter);
		enable = true;
		start();
	}

	/**
	 * Clears the list and cancels the alarm; with enable false, later change() calls do nothing
	 * until enter().
	 */
	public void quit() {
		enable = false;
		reservations.clear();
		stop();
	}

	/**
	 * Refetches so that the alarm follows edits, such as a reservation marked finished from the
	 * warning dialog.
	 */
	public void change() {
		if (enable) {start();}
	}

	/**
	 * Skips the fetch when no alert effect is enabled, since nothing could be shown.
	 */
	private void start() {
		Log.d("-----预约提醒  start");
		if (!isWarningOpen()) {return;}
		syncReservationsTask = new AsyncReservationsTask();
		syncReservationsTask.execute();
	}

	private void stop() {
		Log.d("-----预约提醒  stop");
		if (syncReservationsTask != null) {
			syncReservationsTask.cancel(true);
		}

		if (pendingIntent != null && alarmManager != null) {
			alarmManager.cancel(pendingIntent);
			pendingIntent = null;
		}
	}

	/**
	 * Builds a new list on each call, checked against the current time, so repeated calls can
	 * differ.
	 */
	public List<com.dm.mms.entity.Reservation> getWarningReservations() {
		List<com.dm.mms.entity.Reservation> warnnings = new ArrayList<com.dm.mms.entity.Reservation>();
		for (com.dm.mms.entity.Reservation reservation : reservations) {
			if (isVdatePassOrReservStateNoNew(reservation)) {warnnings.add(reservation);}
		}
		return warnnings;
	}

	private void stopRingtone() {
		handler.removeMessages(MSG_RINGTONE_STOP_WHAT);
		if (ringtone != null && ringtone.isPlaying()) {ringtone.stop();}
	}

	/**
	 * True if at least one of speech, a sound choice or the dialog is enabled.
	 */
	private boolean isWarningOpen() {
		return PreferenceCache.isSpeechEffectEnabled(context) || PreferenceCache.getSoundEffect(context) != null
				|| PreferenceCache.isDialogEffectEnabled(context);
	}
}
