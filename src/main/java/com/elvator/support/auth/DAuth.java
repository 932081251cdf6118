/*
 * Connects the app to a separate cloud service app for login. It checks that the cloud and market
 * apps are installed above minimum versions, finds an account of the service's account type, and
 * obtains an auth token through AccountManager. One shared instance caches the token and account
 * name; isLogin reads this cache, and acquireCloudToken reuses it to skip a new request.
 * loginCloud is the entry point: it offers a download or speaks a prompt when the cloud app is
 * missing, opens the account chooser when no account exists, and otherwise hands off to
 * acquireCloudToken, which reports to an IDAuthTask. The getAuthToken overloads make the same
 * token request but report through Handler messages.
 */
package com.elvator.support.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.DefaultAsyncTask;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.net.NetworkRequestDefaultListener;
import com.elvator.support.net.NetworkRequestDialog;

@SuppressWarnings("deprecation")
public class DAuth {

	public static final String SyncListUrl = "apisync/backuplist.do";
	public static final String SyncDeleteUrl = "apisync/backupdelete.do";
	/**
	 * An installed versionCode must be strictly greater than these, so a cloud app at 1090 counts
	 * as unavailable and one at 1091 as available.
	 */
	public static final int MinMarketVersion = 1250;
	public static final int MinCloudVersion = 1090;
	public static final String ServerURL = "account.service.example/account/";
	
	private static DAuth instance = new DAuth();
	/**
	 * Account type used for every account lookup, every token request and the account chooser
	 * filter.
	 */
	public static final String authType = "com.elvator.account";
	private static final String CloudPackage = "com.elvator.cloud";
	private static final String MarketPackage = "com.elvator.market";
	
	/**
	 * Cached login state on the shared instance; it is written only when a non-empty token comes
	 * back.
	 */
	private String authToken;
	private String authAccount;

	public static final String PARAM_ACCOUNT = "account";
	public static final String PARAM_RESULT = "result";
	
	public static final int MSG_LOGIN_OK = 0;
	public static final int MSG_LOGIN_FAILED = 1;
	public static final int MSG_LOGIN_ALREADY = 2;

	/**
	 * True only when the shared instance holds a token that Fusion.isEmpty accepts as non-empty;
	 * nothing here checks whether the server still accepts that token.
	 */
	public static boolean isLogin() {
		return !Fusion.isEmpty(instance) && !Fusion.isEmpty(instance.getAuthToken());
	}
	
	/**
	 * A missing package throws NameNotFoundException, which is caught, so the result is false; an
	 * installed but too old version also gives false.
	 */
	public static boolean isCloudSeviceAvailable(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("com.elvator.cloud",
			        PackageManager.GET_UNINSTALLED_PACKAGES);
			if(context.getPackageManager().getPackageInfo("com.elvator.cloud", 0).versionCode > MinCloudVersion){
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
	public static boolean isMarketInstalled(Context context) {
		try {
			context.getPackageManager().getApplicationInfo("com.elvator.market",
			        PackageManager.GET_UNINSTALLED_PACKAGES);
			if(context.getPackageManager().getPackageInfo("com.elvator.market", 0).versionCode > MinMarketVersion) {
				return true;
			}
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}

	/**
	 * Returns the first account of authType, or null when there is none; any further accounts are
	 * ignored.
	 */
	public static Account getCloudAccount(Context context){
		AccountManager accountManager = AccountManager.get(context);
		Account [] ac = accountManager.getAccountsByType(DAuth.authType);
		if(ac != null && ac.length > 0){
			return ac[0];
		}
		return null;
	}
	
	public String getAuthToken() {
		return authToken;
	}

	public void setAuthToken(String authToken) {
		this.authToken = authToken;
	}

	public String getAuthAccount() {
		return authAccount;
	}

	public void setAuthAccount(String authAccount) {
		this.authAccount = authAccount;
	}

	public static DAuth getInstance() {
		return instance;
	}

	/**
	 * Opens the cloud app's authenticator activity directly, passing the flags and the optional
	 * applicant in a Bundle stored under the extra "extraBundle".
	 */
	public void createAuth(final Activity context,
			String applicant, boolean deleteAccount, boolean doRegister) {
		Bundle bb = new Bundle();
		bb.putBoolean("deleteAccount", deleteAccount); // 是否删除账户
		bb.putBoolean("register", doRegister); // 是否注册
		if (applicant != null)
			bb.putString("applicant", applicant); // 申请者

		ComponentName cn = new ComponentName(
				"com.elvator.cloud",
				"com.elvator.cloud.authenticator.AuthenticatorActivity");
		Intent mIntent = new Intent("android.intent.action.MAIN");
		mIntent.addCategory("android.intent.category.LAUNCHER");
		mIntent.putExtra("extraBundle", bb);
		mIntent.setComponent(cn);
		context.startActivity(mIntent);
	}

	/**
	 * Opens the system account chooser limited to accounts of authType.
	 */
	public void createAuth(final Activity context) {
		Bundle opts = new Bundle();
		context.startActivity(AccountManager.newChooseAccountIntent(
				null, null, new String [] { DAuth.authType },
				false, null, DAuth.authType, null, opts));
	}

	/**
	 * Returns false at once when no account exists. Otherwise it returns true as soon as the
	 * request starts, so true means "started", not "logged in". The outcome arrives on handler as
	 * MSG_LOGIN_OK or MSG_LOGIN_FAILED, with the result string, or a cancel text after an
	 * exception, as the message object.
	 */
	public boolean getAuthToken(final Activity context, String applicant, final Handler handler) {
		final String sn = applicant;
	        final AccountManager am = AccountManager.get(context);
	        Account[] accounts = am.getAccountsByType(DAuth.authType);
	        if (accounts == null || accounts.length == 0) {
		        return false;
		}
		NetworkRequestDialog requestDlg = new NetworkRequestDialog(context, "登陆到点明云服务");
		requestDlg.setReportResult(true);
		requestDlg.request("", new NetworkRequestDefaultListener() {
			@Override
			public int replace() {
				try {
					Bundle bundle = new Bundle();
				        bundle.putString("applicant", sn);
					Log.d("以" + accounts[0].name + "开始登陆");
					// getResult blocks until the authenticator finishes and throws if the request
					// is cancelled or fails; that case lands in the catch below and gives code
					// 1001.
					AccountManagerFuture<Bundle> future = am.getAuthToken(accounts[0], DAuth.authType, bundle, context, new AccMgrCallback(), null);

					String authtoken = future.getResult().getString(AccountManager.KEY_AUTHTOKEN);
					String result = future.getResult().getString(DAuth.PARAM_RESULT);
					if (!Fusion.isEmpty(authtoken)) {
						DAuth.this.setAuthToken(authtoken);
						DAuth.this.setAuthAccount(future.getResult().getString(DAuth.PARAM_ACCOUNT));
						Log.d("登陆成功!!!!");
						handler.obtainMessage(DAuth.MSG_LOGIN_OK, result).sendToTarget();
						// Codes returned to the request dialog: 200 for a token, 1000 when the
						// token is empty, 1001 when an exception is thrown.
						return 200;
					} else {
						handler.obtainMessage(DAuth.MSG_LOGIN_FAILED, result).sendToTarget();
						return 1000;
					}
				} catch (Exception e) {
					e.printStackTrace();
					Log.d("登陆失败!!!!");
					handler.obtainMessage(DAuth.MSG_LOGIN_FAILED, "取消登录").sendToTarget();
					return 1001;
				}
			}

			@Override
			public boolean onFail() {
				return true;
			}

			@Override
			public boolean onSuccess() {
				return true;
			}
		});
		return true;
	}

	/**
	 * Asks the market app's download service to fetch a package; any exception from startService
	 * is swallowed, so the call silently does nothing when the service can't be started.
	 */
	public static void startDownloadApplication(final Activity activity,
			String packageName, String title, String filepath) {
		final Intent i = new Intent("com.elvator.providers.downloads.AddMessionService");
		i.setClassName("com.elvator.market", "com.elvator.providers.downloads.AddMessionService");
		i.putExtra("package", packageName);
		i.putExtra("title", title);
		i.putExtra("filename", filepath);
		try {
			activity.startService(i);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Only the acquireCloudToken path reports to task; the branches that return early or open the
	 * chooser never call it.
	 */
	public void loginCloud(final Activity activity, final String sn, final IDAuthTask task) {
		final AccountManager am = AccountManager.get(activity);
		if (!DAuth.isCloudSeviceAvailable(activity)) {
			if (DAuth.isMarketInstalled(activity)) {
				// When the market app meets its version threshold, the user is asked to confirm
				// and the download starts on yes; otherwise a spoken message says to install the
				// app from the market.
				ConfirmDialog.open(activity,
						"您还没有安装最新版本的点明云服务应用,现在开始下载点明云服务吗",
						new FullScreenDialog.onResultListener() {
							public void onResult(boolean result) {
								if (result)
									startDownloadApplication(activity,
											"com.elvator.cloud", "点明云服务",
											"点明云服务.apk");
							}
						});
			} else {
				Fusion.syncTTS("您还没有安装最新版本的点明云服务应用,请在点明市场中下载并安装最新版的点明云服务");
			}
			return;

		}
		Account [] ac = am.getAccountsByType(DAuth.authType);
		if(ac != null && ac.length > 0){
			acquireCloudToken(activity, ac[0], sn, task);
		} else{
			Fusion.syncForceTTS("您需要先登录到点明云服务");
			createAuth(activity);
		}
	}
	
	/**
	 * Runs the login inside a progress dialog. The value returned from doInBackground is either
	 * runAfter's code, 200 when there is no task, or -1 on failure; onSuccess or onFail then pass
	 * the outcome to task.postTask.
	 */
	public void acquireCloudToken(final Activity context, final Account account, final String sn, final IDAuthTask task) {
		final AccountManager am = AccountManager.get(context);
		new AsyncTaskDialog(context, "点明云服务", "登录点明云服务")
				.open("", new DefaultAsyncTask() {
					// Result text from the authenticator, kept between doInBackground and onFail
					// so a failure can hand it to the task; it stays null on the cached-token path
					// or when getResult throws first.
					private String resultStr;

					@Override
					public Integer doInBackground(AsyncTaskDialog dialog) {
						// A cached token skips AccountManager entirely; runAfter's return value
						// then becomes the background result, or 200 when there is no task.
						if (!Fusion.isEmpty(DAuth.this.getAuthToken())) {
							return (task != null)
									? task.runAfter(context, dialog,
											DAuth.this.getAuthToken())
									: 200;
						}
						Bundle bundle = new Bundle();
						bundle.putString("applicant", sn);
						Log.d("以" + account.name + "开始登陆");
						// The callback passed here ignores completion; the token is read below
						// through getResult, which blocks this background call.
						AccountManagerFuture<Bundle> future = am.getAuthToken(
								account, DAuth.authType,
								bundle, context,
								new AccMgrCallback(), null);
						Log.d(account.name + "登陆任务完成");
						try {
							String authToken = future.getResult().getString(
									AccountManager.KEY_AUTHTOKEN);
							String authAccount = future.getResult().getString(
									DAuth.PARAM_ACCOUNT);
							resultStr = future.getResult().getString(
									DAuth.PARAM_RESULT);
							// The token and account are cached only when the token is non-empty;
							// an empty token or any exception falls through to -1.
							if (!Fusion.isEmpty(authToken)) {
								DAuth.this.setAuthToken(authToken);
								DAuth.this.setAuthAccount(authAccount);
								return (task != null) ? task.runAfter(
										context, dialog, authToken) : 200;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						return -1;
					}

					@Override
					public boolean onSuccess() {
						if (task != null) {
							// Passes 200 with the cached token that doInBackground stored.
							task.postTask(context, 200, DAuth.this.getAuthToken());
						}
						return true;
					}

					@Override
					public boolean onFail(int errCode) {
						if (task != null) {
							task.postTask(context, errCode, resultStr);
						}
						return false;
					}
				});
	}
	
	/**
	 * No-op completion callback; every caller reads the result from the returned future instead.
	 */
	private static class AccMgrCallback implements AccountManagerCallback<Bundle> {
	    	@Override
	    	public void run(AccountManagerFuture<Bundle> future) {
	    	}
	}

	/**
	 * Uses the calling app's own package name as the applicant.
	 */
	public boolean getAuthToken(final Activity context, final Handler handler) {
		return getAuthToken(context, context.getPackageName(), handler);
	}
}
