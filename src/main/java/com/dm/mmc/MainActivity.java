/*
 * Acts as the app's entry screen and the host for its list fragments. On creation it sets up the
 * login server and the printer and starts the SMS service. Without a token it shows the start
 * page; with a token it logs in and opens a home page chosen by the account's role. Later intents
 * that carry a notifyType switch to reservation or order lists, and results from other activities
 * are routed in onActivityResult. The static mActivity lets static helpers and callbacks reach the
 * running instance.
 */
package com.dm.mmc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.elvator.common.ListItem;
import com.elvator.common.view.CommonListDfItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.LoginResponse;
import com.dm.common.AccessibilityHelper;
import com.dm.common.DownloadNewVersion;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.reservation.client.ReservationManagerListFragment;
import com.dm.mmc.smsservice.SmsService;
import com.dm.mmc.wxmp.NoPageOrderListFragment;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.LogicServer;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.UpdateInfo;
import com.dm.mms.enumerate.Role;
import com.dm.support.CriteriaUtil;
import com.dm.support.HeartBeatUtil;
import com.dm.support.ReservationWarner;
import com.dm.xprinter.XPrinterHelper;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Calendar;
import java.util.List;

public class MainActivity extends CommonListActivity {
	public static boolean bNeedEnterNetPhone = false;
	/**
	 * Static handle to the running instance, assigned in onCreate. onNewIntent, the login
	 * callback, onActivityResult and imitateKeyHomeDown all go through it, so it must be set
	 * before any of them runs.
	 */
	public static CommonListActivity mActivity = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 禁用语音播报
		AccessibilityHelper.getInstance().disableDMSpeaker();

		super.onCreate(savedInstanceState);
		// Assigned before init() because init passes mActivity to the printer helper; on first
		// launch the helper would otherwise receive null.
		mActivity = MainActivity.this;
		init();
		
		startService(new Intent(this, SmsService.class));
		
		Intent it = getIntent();
		String token = it.getStringExtra("token");
		String serverUrl = it.getStringExtra("server");
		

		// This runs after init(), so a server passed in the intent overrides the login server URL
		// that init chose.
		if(serverUrl != null){
			MMCUtil.SERVERURL = serverUrl;
		}
		if(Fusion.isEmpty(token)){
			enter(new StartListFragment(this));
		} else {
			DMAccount dmAccount = new DMAccount();
			LogicServer lgcServer = new LogicServer();
			lgcServer.setUrl(serverUrl);
			dmAccount.setServer(lgcServer);
			dmAccount.setToken(token);
			MemCache.setDmAccount(dmAccount);
			
			AsyncPostDialog asyncPostDialog = new AsyncPostDialog(MainActivity.this, "云记账", "登录账户");
			asyncPostDialog.setHeader("token", String.valueOf(token));
			asyncPostDialog.request(MMCUtil.getUrl("api/auth/login.do"), new AsyncPostDialog.DefaultAsyncPostTask() {
				private LoginResponse loginResponse;
				@Override
				public int handleResponse(String response) throws Exception {
					loginResponse = JSON.parseObject(response, LoginResponse.class);
					// A body that parses to null is reported as code 201; otherwise the server's
					// own code is passed on.
					if(loginResponse != null){
						return loginResponse.getCode();
					}
					return 201;
				}

				@Override
				public boolean onSuccess() {
					MemCache.setLoginResponse(loginResponse);
					PreferenceCache.clearPreference();

					Role role = loginResponse.getRole();
					if(role != null){
						HeartBeatUtil.getInstance().enter(mActivity);
						if(role == Role.BOSS){
							// A boss keeps the earlier store if its id is still among the returned
							// stores, and the fresh object from the list is saved; otherwise the
							// first store is saved. For example, saved id 7 with returned ids [3,
							// 7] keeps store 7, while [3, 5] switches to store 3.
							Store current = PreferenceCache.getCurrentStore(MainActivity.this);
							List<Store> stores = loginResponse.getStores();
							// An empty or missing store list only shows a prompt and opens no
							// page, returning true where every other path returns false.
							if(Fusion.isEmpty(stores)){
								MMCUtil.syncForcePrompt("该账号下没有任何门店！");
								return true;
							}
							boolean exist = false;
							if(current != null){
								for(Store store : stores){
									if(current.getId() == store.getId()){
										PreferenceCache.saveCurrentStore(MainActivity.this, store);
										exist = true;
										break;
									}
								}
							}
							if(!exist){
								Store store = stores.get(0);
								PreferenceCache.saveCurrentStore(MainActivity.this, store);
							}
							enter(new BigBossListFragment(MainActivity.this));
						} else if(role == Role.EMPLOYEE){
							Store store = loginResponse.getStore();
							PreferenceCache.saveCurrentStore(MainActivity.this, store);
							enter(new EmployeeListFragment(MainActivity.this));
	
							loginResponse.getEmployee();
						} else {
							Store store = loginResponse.getStore();
							PreferenceCache.saveCurrentStore(MainActivity.this, store);
							enter(new BossListFragment(MainActivity.this));
	
							loginResponse.getEmployee();
						}
					} else {
						// With no role, the page depends on MemCache: the waiting page if an
						// applicant is held, the open-or-join page otherwise.
						if(MemCache.getApplicant() != null){
							enter(new WaittingJoinResponceListFragment(MainActivity.this));
						} else {
							enter(new OpenOrJoinListFragment(MainActivity.this));
						}
					}
					return false;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		setIntent(intent);
		
		// setIntent makes getIntent() return this notification; a missing notifyType reads as 0,
		// matches no branch and changes nothing.
		int notifyType = intent.getIntExtra("notifyType", 0);
		
		if(notifyType == 10045){
	    	// Set before the reservation list opens; the 10046 branch reads it to decide whether
	    	// to pop the current page first.
	    	EmployeeOrderManagerListFragment.isBack = true;
	    	String vdate = CriteriaUtil.ge("vdate", getTodayCalendar(true).getTime());
	    	enter(new ReservationManagerListFragment(this, vdate, intent.getIntExtra("storeId", -1)));
	    } else if(notifyType == 10046){
	    	if(!EmployeeOrderManagerListFragment.isBack){
	    		mActivity.back();
	    	}
	    	mActivity.enter(new EmployeeOrderManagerListFragment(mActivity));
	    }else if(notifyType==10047){
	        int storeId=intent.getIntExtra("storeId", -1);
	        mActivity.enter(new NoPageOrderListFragment(mActivity, storeId));
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		notifyThemeChange();
	}
	
	@Override
	public void notifyThemeChange() {
		LISTTOUCHFORMTHEME = PreferenceCache.getThemeInfo(this);
		if(LISTTOUCHFORMTHEME==1)
		{
			mNormalListView.setBackgroundResource(R.color.common_list_bg);
			mNormalListView.setDivider(getResources().getDrawable(R.color.common_list_divider));
			mNormalListView.setDividerHeight(1);
			
		}else if(LISTTOUCHFORMTHEME==2)
		{
			mNormalListView.setBackgroundResource(R.color.common_list_bg_2);
			mNormalListView.setDivider(getResources().getDrawable(R.color.common_list_divider_2));
			mNormalListView.setDividerHeight(1);
		}
		CommonListDfItem.resetDefBackground();
		if (mListAdapter != null) { mListAdapter.notifyDataSetChanged();}
	}
	
	/**
	 * Days run from 03:00 to 03:00: isStart gives the start of the current day, otherwise its end.
	 * At 01:30 on the 5th, the start is the 4th at 03:00:00 and the end is the 5th at 03:00:00. At
	 * 10:00 on the 5th, the start is the 5th at 03:00:00 and the end is the 6th at 03:00:00.
	 */
	private Calendar getTodayCalendar(boolean isStart){
		Calendar toDay = Calendar.getInstance();
		int hour = toDay.get(Calendar.HOUR_OF_DAY);
		if(hour < 3){
			if(isStart){
				toDay.add(Calendar.DAY_OF_MONTH, -1);
			}
		} else {
			if(!isStart){
				toDay.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		toDay.set(Calendar.HOUR_OF_DAY, 3);
		toDay.set(Calendar.MINUTE, 0);
		toDay.set(Calendar.SECOND, 0);
		return toDay;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void init() {
		// A file named debug.mmc at the root of external storage turns on debug mode and a fixed
		// test login server; otherwise the account service URL saved in preferences is used.
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/debug.mmc";
		MMCUtil.isDebug = new File(path).exists();

		if (MMCUtil.isDebug) {
			MMCUtil.initLoginServerUrl("https://test.server.example/mml/");
		} else {
			MMCUtil.initLoginServerUrl(PreferenceCache.getAccountService(this));
		}
		
		MmcInputDialog.setBackConfirm(false);

		// XPrinter
		XPrinterHelper.getInstance(). changeActivity(mActivity);
		XPrinterHelper.getInstance().setBluetoothInputDevice();
	}

	public static void startDownloadNewVersion(Context context,
			UpdateInfo mUpdateInfo) {
		new DownloadNewVersion(context, mUpdateInfo).downloadApkFile();
	}

	@Override
	protected void onDestroy() {
		// Each cleanup has its own try, so an exception while stopping the warner or the heartbeat
		// still lets the receiver be unregistered; errors are only logged.
		try{
			ReservationWarner.getInstance().quit();
			HeartBeatUtil.getInstance().quit();
		}catch(Exception e){
			Log.d(e.toString());
		}
		try{
			if(BigBossListFragment.receiver != null){
				unregisterReceiver(BigBossListFragment.receiver);
				BigBossListFragment.receiver = null;
			}
		}catch(Exception e){
			Log.d(e.toString());
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 240) {
			// For request 240, an empty page is pushed whose fill step posts a message on the main
			// looper 100 ms later that calls back(), so the page removes itself right after it is
			// shown. The early return skips super for this request.
			mActivity.enter(new CommonListFragment(mActivity) {
				@Override
				public void fillListView(List<ListItem> data) {
					backHandler.sendEmptyMessageDelayed(0, 100);
				}

				private Handler backHandler = new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message message) {
						mActivity.back();
					}
				};

				@Override
				public String getPromptText() {
					return "";
				}
			});
			return;
		} else if(requestCode == 181) {
			// The sound setting changes only when resultCode is 200 and data is present, and an
			// empty or missing uri is stored as null. The page is popped for request 181 whatever
			// the result.
			if (resultCode == 200) {
				if (data != null) {
					String hit = data.getStringExtra("uri");
					PreferenceCache.setSoundEffectEnable(mActivity, TextUtils.isEmpty(hit) ? null : hit);
					ReservationWarner.getInstance().change();
				}
			}
			mActivity.back();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	public static void imitateKeyHomeDown() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addCategory(Intent.CATEGORY_HOME);
		mActivity.startActivity(intent);
	}
}
