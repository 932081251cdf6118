/*
 * Builds the start menu of stored-account login, quick login, other-account login, register,
 * password reset, remember-password and theme toggles, and runs login in two server steps. The
 * first step, login, posts the phone number and password hash, then stores the account, server URL
 * and any update info. An optional notice is shown, then the update check runs; the second step,
 * login2, runs only after those screens return through onActivityResult, or at once if there is no
 * notice or update. login2 then picks the next screen from the returned role and stores, and the
 * static isQuicklogin flag decides whether it jumps straight into business management.
 */
package com.dm.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.AuthResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.LoginResponse;
import com.dm.common.DownloadNewVersion;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.UpdateInfo;
import com.dm.mms.enumerate.Role;
import com.dm.support.HeartBeatUtil;
import com.dm.support.ReservationWarner;
import com.dm.ui.activity.tool.ContentShowActivity;

import java.text.MessageFormat;
import java.util.List;

public class StartListFragment extends CommonListFragment {
	/**
	 * Static so the anonymous login screen can read it; when true, that screen leaves the phone
	 * field empty instead of filling it with the stored number.
	 */
	private static boolean isOtherLogin;

	/**
	 * Set by the quick login entries and cleared at the start of every menu click; login2 reads it
	 * long after the click, once both server calls have succeeded, to choose between the plain
	 * role menu and the direct business path.
	 */
	private static boolean isQuicklogin;
	/**
	 * Update details from the last login response; versionUpdate reads it and so does the download
	 * in onActivityResult, so it must be set before either runs.
	 */
	private UpdateInfo updateInfo = null;
	/**
	 * Remembers whether the last update prompt was mandatory, because onActivityResult must then
	 * skip login2 and not let the user in on the old version.
	 */
	private boolean versionUpdateForced = false;

	public StartListFragment(CommonListActivity mCommonListActivity) {
		super(mCommonListActivity);
	}

	@Override
	public void fillListView(List<ListItem> listModel) {
		// The reservation warner is stopped whenever the start menu is rebuilt, so no reminders
		// run while logged out.
		ReservationWarner.getInstance().quit();
		final String tel = PreferenceCache.getAccountTel(mActivity);
		final String passwd = PreferenceCache.getAccountPassword(mActivity);
		// Login and quick login only offer the stored-account shortcut when both a phone number
		// and a password hash are saved; otherwise only a plain login entry is shown.
		if (tel != null && passwd != null) {
			final String name = PreferenceCache.getAccountName(mActivity);
			// The label shows the account name when one is saved and falls back to the phone
			// number, e.g. "Login(13800000000)" when no name was stored.
			String means = MessageFormat.format("{0}({1})", mActivity.getString(R.string.login), Fusion.isEmpty(name) ? tel : name);
			listModel.add(new CmdListItem(R.string.login, means));
			means = MessageFormat.format("{0}({1})", mActivity.getString(R.string.quicklogin), Fusion.isEmpty(name) ? tel : name);
			listModel.add(new CmdListItem(R.string.quicklogin, means));
			listModel.add(new CmdListItem(R.string.loginwithotheraccount, mActivity.getString(R.string.loginwithotheraccount)));
		} else {
			listModel.add(new CmdListItem(R.string.login, mActivity.getString(R.string.login)));
		}
		
		// The current flag is shown as a yes or no string; clicking the entry flips it.
		final String value = PreferenceCache.isRememberPassword(mActivity) ? "是" : "否";
		listModel.add(new MmcListItem(R.string.rememberpassword, mActivity.getString(R.string.rememberpassword), value));
		
		for (int res : new int[] { R.string.register, R.string.forgetpasswd })
			listModel.add(new CmdListItem(res, mActivity.getString(res)));
		
		final int themeType = PreferenceCache.getThemeInfo(mActivity);
		// theme 1 is the standard mode, 2 the low vision mode
		final String theme = (themeType==1)? "标准模式":"低视力模式";
		listModel.add(new CmdListItem(R.string.themesettings, mActivity.getString(R.string.themesettings),theme));
	}

	@Override
	public void onCmdItemClicked(CmdListItem cmd) {
		int res = cmd.cmdStrId;
		// Cleared first so only the quick login case below can leave it set.
		isQuicklogin = false;
		switch (res) {
		case R.string.register:
			new RegisterListFragment(this, false).inputTel();
			break;
		case R.string.forgetpasswd:
			new RegisterListFragment(this, true).inputTel();
			break;
		// Falls through into the login case on purpose: quick login is a normal login that also
		// sets the flag.
		case R.string.quicklogin:
			isQuicklogin = true;
		case R.string.login:
			isOtherLogin = false;
			String tel = PreferenceCache.getAccountTel(mActivity);
			String passwd = PreferenceCache.getAccountPassword(mActivity);
			// The saved password is already an MD5 hash, written by login on an earlier success,
			// so it is sent as is without hashing again.
			if (tel != null && passwd != null)
				login(tel, passwd);
			else
				enterLogin();
			break;
		case R.string.loginwithotheraccount:
			isOtherLogin = true;
			enterLogin();
			break;
		case R.string.rememberpassword:
		{
			// Toggles the saved preference and writes the new value to the clicked item before
			// refreshModel, so the list shows the change at once.
			final boolean rememberPassword = !PreferenceCache.isRememberPassword(mActivity);
			PreferenceCache.setRememberPassword(mActivity, rememberPassword);
			cmd.cmdDes = rememberPassword?"是":"否";
			final String hint = rememberPassword?"切换为记住密码":"切换为不记住密码";
			MMCUtil.syncPrompt(hint);
			refreshModel();
			break;
		}
		case R.string.themesettings:
		{
			// Flips between theme 1 and 2; any value other than 1 switches to standard mode.
			final int type = (PreferenceCache.getThemeInfo(mActivity)==1)? 2 : 1;
			cmd.cmdDes = type==1?"标准模式":"低视力模式";
			final String hint = type==1?"切换为标准模式":"切换为低视力模式";
			MMCUtil.syncPrompt(hint);
			refreshModel();
			// The new theme is saved only after the list refresh, and notifyThemeChange then makes
			// the activity pick it up.
			PreferenceCache.setThemeInfo(mActivity, type);
			mActivity.notifyThemeChange();
			break;
		}
		}
	}

	private void enterLogin() {
		// Enters a separate login screen whose phone number and password live only in this
		// anonymous fragment until a login is sent.
		mActivity.enter(new CommonListFragment(mActivity) {
			private String tel;
			private String passwd;

			@Override
			public String getPromptText() {
				return "登陆界面";
			}

			@Override
			public void fillListView(List<ListItem> listModel) {
				// The stored number is copied in only once, while tel is still null, so a number
				// the user typed is not overwritten on later refreshes.
				if (!isOtherLogin && tel == null) {
					tel = PreferenceCache.getAccountTel(mActivity);
				}
				listModel.add(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel));
				listModel.add(new MmcListItem(R.string.passwd, "密码", TextUtils.isEmpty(passwd) ? "未输入" : "已输入"));
				listModel.add(new MmcListItem(R.string.login, mActivity.getString(R.string.login)));
				listModel.add(new MmcListItem(R.string.quicklogin, mActivity.getString(R.string.quicklogin)));
			}

			@Override
			public void onCmdItemClicked(final CmdListItem cmd) {
				isQuicklogin = false;
				switch (cmd.cmdStrId) {
				case R.string.tel:
					MmcInputDialog.openInput(this, "请输入手机号码", tel, InputType.TYPE_CLASS_PHONE, MMCUtil.getPhoneInputValidator(), new InputDialog.IInputHandler() {

						@Override
						public void onInput(String str) {
							tel = str;
							cmd.cmdDes = str;
							refreshModel();
							MMCUtil.syncPrompt(cmd.getCommonSpeakString(mActivity));
						}
					});
					break;
				case R.string.passwd:
					MmcInputDialog.openInput(this, "请输入密码", null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, 1, MmcInputDialog.DefaultValidator, new InputDialog.IInputHandler() {

						@Override
						public void onInput(String str) {
							// The plain password is kept here and shown only as entered or not
							// entered; it is hashed when login is pressed.
							passwd = str;
							cmd.cmdDes = "已输入";
							refreshModel();
							MMCUtil.syncPrompt(cmd.getCommonSpeakString(mActivity));
						}
					});
					break;
				case R.string.login:
				case R.string.quicklogin:
					// Both entries share the checks below; quick login only sets the flag first.
					if(cmd.cmdStrId==R.string.quicklogin)
					{
						isQuicklogin = true;
					}
					if (TextUtils.isEmpty(tel)) {
						MMCUtil.syncPrompt("电话号码不能为空，请输入电话号码");
					} else if (TextUtils.isEmpty(passwd)) {
						MMCUtil.syncPrompt("密码不能为空，请输入密码");
					} else {
						// The server receives the MD5 form, which is also what login saves on
						// success, so both login paths send the same kind of value.
						String md5passwd = MMCUtil.getMD5passwd(passwd);
						login(tel, md5passwd);
					}
					break;
				}
			}
		});
	}

	/**
	 * Posts credentials as headers, and the callback below parses the reply; on success it chains
	 * to the notice, the update check and then login2.
	 */
	private void login(final String tel, final String passwd) {
		final MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "登陆服务器");
		dlg.setHeader("login", tel);
		dlg.setHeader("password", passwd);
		dlg.setHeader("updateType", "NEW_MOBILE_CLIENT");
		MMCUtil.addDeviceInfoHeaders(mActivity, dlg);
		dlg.request(MMCUtil.LOGIN_MMSLOGIN_URL, new AsyncPostDialog.IAsyncPostTask() {

			private AuthResponse response = null;
			private DataResponse<Integer> retryTooMany = null;

			@Override
			public boolean onSuccess() {
				// The hash is put back on the account object, and the account is saved in memory
				// and preferences so the stored login path can reuse it.
				final DMAccount account = response.getObject();
				account.setPassword(passwd);
				MemCache.setDmAccount(account);
				PreferenceCache.setAccountService(mActivity, response.getUrl());
				PreferenceCache.setAccountInfo(mActivity, account.getName(), tel, passwd);
				// The global server URL is switched to the account's own server, which later
				// MMCUtil.getUrl calls such as login2's use.
				MMCUtil.SERVERURL = account.getServer().getUrl();
				updateInfo = response.getUpdate();
				String notice = account.getNotice();
				// With a notice, the update check is delayed until the notice activity returns
				// (see onActivityResult); otherwise it runs now.
				if (notice != null) {
					Intent contentIntent = new Intent(mActivity, ContentShowActivity.class);
					contentIntent.putExtra("ContentDetail", notice);
					mActivity.startActivityForResult(contentIntent, StartActivityRequestCode.REQUESTCODE_SHOWNOTICE_RESULT);
				} 
				else 
				{
					checkUpdate();
				}
				return true;
			}

			@Override
			public boolean onFail() {
				// A reply that parsed only as a retry-limit response has its message announced;
				// this is checked before the auth response because that one is null in this case.
				if (retryTooMany != null) {
					MMCUtil.syncForcePrompt(retryTooMany.getResult());
					return true;
				} else if (response != null) {
					// A failed login that carries update info is treated as a forced upgrade, and
					// the upgrade screen is shown in place of an error message.
					updateInfo = response.getUpdate();
					if (updateInfo != null) {
						versionUpdate(true);
					}
					else if (response.getResult() != null) {
						MMCUtil.syncForcePrompt(response.getResult());
					} 
					else return false;
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String response) throws Exception {
				Log.d("this response is:" + response);
				// The reply is parsed as an auth response first; only if that throws is it retried
				// as a data response with an integer payload. If neither gives an object,
				// HANDLE_EXCEPTION is returned.
				try {
					this.response = JSON.parseObject(response, AuthResponse.class);
					if (this.response != null)
						return this.response.getCode();
				} catch (Exception e) {
					e.printStackTrace();
					try {
						this.retryTooMany = JSON.parseObject(response, new TypeReference<DataResponse<Integer>>() {});
						if (retryTooMany != null)
							return retryTooMany.getCode();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}
		});
	}

	/**
	 * Goes on to the second login step when there is no update; otherwise it shows an optional
	 * upgrade prompt, and the next step waits for that prompt to return.
	 */
	private void checkUpdate() {
		if (updateInfo == null)
		{
			login2(StartListFragment.this);
		}
		else
		{
			versionUpdate(false);
		}
	}

	/**
	 * The message joins the version, the change notes and a confirm question; the result comes
	 * back under the version-update request code.
	 */
	private void versionUpdate(boolean force) {
		versionUpdateForced = force;
		final StringBuilder sb = new StringBuilder(force ? "您必须先升级到新版本" : "检测到新版本").append(updateInfo.getVersion()).append("，更新日志如下：\n").append(updateInfo.getNote()).append("确定要升级吗？");
		Intent contentIntent = new Intent(mActivity, ContentShowActivity.class);
		contentIntent.putExtra("ContentDetail", sb.toString());
		mActivity.startActivityForResult(contentIntent, StartActivityRequestCode.REQUESTCODE_VERSIONUPDATE_RESULT);
	}

	// 登陆账户
	public static void login2(final CommonListFragment commonListFragment) {
		// Static so other fragments can run the second login step too; it works only from the
		// given fragment's activity.
		final CommonListActivity mActivity = commonListFragment.getActivity();

		com.dm.mmc.MainActivity.mActivity = mActivity;
		MmcAsyncPostDialog dlg = new MmcAsyncPostDialog(mActivity, null, "登陆账户");
		dlg.setHeader("console", Build.MODEL);
		dlg.request(MMCUtil.getUrl("api/auth/login.do"), new AsyncPostDialog.IAsyncPostTask() {
			LoginResponse loginResponse = null;

			@Override
			public boolean onSuccess() {
				// Goes back one level first, so the login screen entered by enterLogin is left
				// before the next screen is entered.
				if (mActivity.mCurrentLevel > 1) {
					mActivity.back();
				}

				MemCache.setLoginResponse(loginResponse);
				RolePermission.resetInstance(loginResponse.getAuthority());
				PreferenceCache.clearPreference();

				MMCUtil.getWxqr(commonListFragment.getActivity()).delete();
				Role r = loginResponse.getRole();
				if (r != null) {
					// A boss may own several stores, so the saved current store is matched against
					// the fresh list; other roles get their single store from the response.
					if (r == Role.BOSS) {
						HeartBeatUtil.getInstance().enter(mActivity);
						Store prestore = PreferenceCache.getCurrentStore(mActivity);
						boolean hasStoreResetted = false;
						List<Store> stores = loginResponse.getStores();
						// Example: saved store id 5 and returned ids 3 and 5, so the fresh store 5
						// is saved and no selection is needed; saved id 7 with the same list
						// clears the saved store.
						if (prestore != null) {
							for (Store store : stores) {
								if (prestore.getId() == store.getId()) {
									PreferenceCache.saveCurrentStore(mActivity, store);
									hasStoreResetted = true;
									break;
								}
							}
							if (!hasStoreResetted) {
								PreferenceCache.saveCurrentStore(mActivity, null);
							}
						}

						// A picker is needed only when the saved store was not matched and there
						// are several stores; a single store is saved directly below, so it needs
						// no choice.
						boolean needToSelectCurrentStore = !hasStoreResetted && stores.size() > 1;
						if (PreferenceCache.getCurrentStore(mActivity) == null && stores.size() == 1) {
							PreferenceCache.saveCurrentStore(mActivity, stores.get(0));
						}
						enterMainListFragement(r, needToSelectCurrentStore);
					} else if (r == Role.EMPLOYEE) {
						Store currentStore = loginResponse.getStore();
						PreferenceCache.saveCurrentStore(mActivity, currentStore);
						loginResponse.getEmployee();
						mActivity.enter(new EmployeeListFragment(mActivity));
					} else {
						Store currentStore = loginResponse.getStore();
						PreferenceCache.saveCurrentStore(mActivity, currentStore);
						loginResponse.getEmployee();
						enterMainListFragement(r, false);
					}
				} else {
					// With no role the account has no store yet; a pending applicant waits for a
					// reply, and anyone else is offered to open or join a store.
					if (MemCache.getApplicant() != null) {
						mActivity.enter(new WaittingJoinResponceListFragment(mActivity));
					} else {
						mActivity.enter(new OpenOrJoinListFragment(mActivity));
					}
				}
				return true;
			}

			private void enterMainListFragement(final Role r, boolean bSelectCurrentStore) {
				// A normal login stops at the role's main menu; quick login goes on to business
				// management, after a store choice if one is needed.
				if (!isQuicklogin) {
					if (r == Role.BOSS) {
						mActivity.enter(new BigBossListFragment(mActivity));
					} else {
						mActivity.enter(new BossListFragment(mActivity));
					}
				} else {
					// The picker's callback goes back past itself and saves the chosen store
					// before going on, so enterBusiness sees it as the current store.
					if (bSelectCurrentStore) {
						mActivity.enter(new StoresListFragment(mActivity, new RefreshRequestHandler() {

							@Override
							public void onRefreshRequest(Object obj) {
								mActivity.back();
								Store selectedStore = (Store) obj;
								PreferenceCache.saveCurrentStore(mActivity, selectedStore);
								enterBusiness(r);
							}
						}));
					} else {
						enterBusiness(r);
					}
				}
			}

			private void enterBusiness(final Role r) {
				// Store options are synced first, then the role-specific options; each callback
				// starts the next step, so the screens are entered only after both syncs report
				// back.
				MMCUtil.syncStoreOption(commonListFragment, new RefreshRequestHandler() {


					@Override
					public void onRefreshRequest(Object obj) {
						if (r == Role.BOSS) {
							BigBossListFragment.syncStoreOptions(commonListFragment, new RefreshRequestHandler() {

								@Override
								public void onRefreshRequest(Object obj) {
									// The menus are entered in order, so business management ends
									// on top with the role menus under it.
									mActivity.enter(new BigBossListFragment(mActivity, false));
									mActivity.enter(new BossListFragment(mActivity));
									mActivity.enter(new BusinessManageListFragment(mActivity));
								}
							});
						} else {
							MMCUtil.syncStoreOptions(commonListFragment, new RefreshRequestHandler() {

								@Override
								public void onRefreshRequest(Object obj) {
									mActivity.enter(new BossListFragment(mActivity));
									mActivity.enter(new BusinessManageListFragment(mActivity));
								}
							});
						}
					}
				});
			}

			@Override
			public boolean onFail() {
				// A failure message from the server is announced; with none, false is returned and
				// this callback shows nothing.
				if (loginResponse != null && loginResponse.getResult() != null) {
					MMCUtil.syncForcePrompt(loginResponse.getResult());
					return true;
				}
				return false;
			}

			@Override
			public int handleResponse(String response) throws Exception {
				try {
					Log.d("----------login2 response:" + response);
					// A reply that fails to parse or parses to null gives HANDLE_EXCEPTION instead
					// of a code.
					loginResponse = JSON.parseObject(response, LoginResponse.class);
					if (loginResponse != null)
						return loginResponse.getCode();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return AsyncPostDialog.HANDLE_EXCEPTION;
			}

		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the notice goes on with the update check that onSuccess put off.
		if (requestCode == StartActivityRequestCode.REQUESTCODE_SHOWNOTICE_RESULT) {
			checkUpdate();
		} else if (requestCode == StartActivityRequestCode.REQUESTCODE_VERSIONUPDATE_RESULT) {
			// An optional update lets login go on whether the user accepts or not; a forced update
			// stops here, and only the download can follow.
			if(!versionUpdateForced) login2(this);
			// RESULT_OK means the user confirmed the upgrade, so the new version is downloaded
			// using the stored update info.
			if (resultCode == Activity.RESULT_OK) {
				DownloadNewVersion.startDownloadNewVersion(mActivity, updateInfo);
			}
		}
	}

	@Override
	public String getPromptText() {
		return "点明云记账主界面";
	}
}
