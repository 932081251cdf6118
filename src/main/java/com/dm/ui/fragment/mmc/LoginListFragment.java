/*
 * Drives the login screen in two stages. The account login (login with loginTask) stores the
 * account and server URL, may show a server notice, and then either asks about a new version or
 * moves on. The second stage, login2, authenticates against the account's server and sends the
 * user to the home screen, the employee screen or the open-or-join flow by role. The fragment's
 * tel, password, updateInfo and versionUpdateForced fields carry state between these callbacks,
 * and onActivityResult resumes the chain after the notice dialog closes.
 */
package com.dm.ui.fragment.mmc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.AuthResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.LoginResponse;
import com.dm.common.DownloadNewVersion;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.OpenOrJoinListFragment;
import com.dm.mmc.R;
import com.dm.mmc.RegisterListFragment;
import com.dm.mmc.WaittingJoinResponceListFragment;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.dialog.ContentDetailConfirmDialog;
import com.dm.mmc.permission.RolePermission;
import com.dm.mms.entity.DMAccount;
import com.dm.mms.entity.Store;
import com.dm.mms.entity.UpdateInfo;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.HomeActivity;

import java.text.MessageFormat;
import java.util.List;

public class LoginListFragment extends CommonListFragment {
    /**
     * Static, so it outlives this instance: when true, the login form hides the saved phone number
     * and password so another account can be entered.
     */
    private static boolean isOtherLogin = false;
    /**
     * Filled from the account or failed login response; null means there is nothing to offer, and
     * checkUpdate goes straight to login2.
     */
    private UpdateInfo updateInfo = null;
    /**
     * Read inside the dialog callback and in onActivityResult; a forced update never falls through
     * to login2.
     */
    private boolean versionUpdateForced = false;
    /**
     * Credentials for the current attempt; loginTask.onSuccess saves them to PreferenceCache, so
     * password must already be the MD5 form.
     */
    private String tel;
    private String password;

    public LoginListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public String getPromptText() {
        return "点明云记账主界面";
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        tel = PreferenceCache.getAccountTel(mActivity);
        password = PreferenceCache.getAccountPassword(mActivity);
        // With saved credentials the login row shows the account name, or the phone number when
        // the name is empty, in brackets, and a second row allows switching accounts.
        if (tel != null && password != null) {
        	String name = PreferenceCache.getAccountName(mActivity);
            listModel.add(new CmdListItem(R.string.login, MessageFormat.format("{0}({1})", mActivity.getString(R.string.login),
            		Fusion.isEmpty(name) ? tel : name)));
            listModel.add(new CmdListItem(R.string.loginwithotheraccount, mActivity.getString(R.string.loginwithotheraccount)));
        } else {
            listModel.add(new CmdListItem(R.string.login, mActivity.getString(R.string.login)));
        }
        // The right-hand text mirrors the stored flag, and is flipped in place by
        // onCmdItemClicked.
        listModel.add(new MmcListItem(R.string.rememberpassword, mActivity.getString(R.string.rememberpassword), PreferenceCache.isRememberPassword(mActivity) ? "是" : "否"));
        for (int id : new int[] {R.string.register, R.string.forgetpasswd}) {
            listModel.add(new CmdListItem(id, mActivity.getString(id)));
        }
        // Theme value 1 is labelled standard mode and any other value low-vision mode, matching
        // the toggle in onCmdItemClicked.
        listModel.add(new CmdListItem(R.string.themesettings, 
        		mActivity.getString(R.string.themesettings), PreferenceCache.getThemeInfo(mActivity) == 1 ? "标准模式" : "低视力模式"));
    }

    /**
     * Runs after the account login (directly or once the notice dialog closes): with update info
     * it offers an optional upgrade, otherwise it continues to login2.
     */
    private void checkUpdate() {
        if (updateInfo == null) {
        	login2(this);
        } else {
            versionUpdate(false);
        }
    }

    /**
     * Builds the prompt from the new version and its notes; a forced prompt passes an empty cancel
     * label so only confirming remains.
     */
    private void versionUpdate(boolean versionUpdateForced) {
        this.versionUpdateForced = versionUpdateForced;
        String message = (versionUpdateForced ? "您必须先升级到新版本" : "检测到新版本") + updateInfo.getVersion() + "，更新日志如下：\n" + updateInfo.getNote() + "确定要升级吗？";
        ConfirmDialog.open(getActivity(), message, versionUpdateForced ? "" : "取消", dialogResult -> {
            // Reads the field rather than the parameter; when forced, even a negative result
            // starts the download, and login2 runs only after an optional upgrade is declined.
            if (LoginListFragment.this.versionUpdateForced || dialogResult) {
                DownloadNewVersion.startDownloadNewVersion(mActivity, updateInfo);
            } else {
            	login2(LoginListFragment.this);
            }
        });
    }

    /**
     * Callback for the account login: handleResponse parses the body and returns its code, then
     * the dialog calls onSuccess or onFail.
     */
    private final AsyncPostDialog.IAsyncPostTask loginTask = new AsyncPostDialog.IAsyncPostTask() {
        private AuthResponse response = null;
        // Set only when the body does not parse as an AuthResponse but does parse as a
        // DataResponse with an integer payload.
        private DataResponse<Integer> retryTooMany = null;

        @Override
        public boolean onSuccess() {
            DMAccount account = response.getObject();
            account.setPassword(password);
            MemCache.setDmAccount(account);
            PreferenceCache.setAccountService(mActivity, response.getUrl());
            PreferenceCache.setAccountInfo(mActivity, account.getName(), tel, password);
            // Later requests, including login2 through MMCUtil.getUrl, go to the server named by
            // the account.
            MMCUtil.SERVERURL = account.getServer().getUrl();
            updateInfo = response.getUpdate();
            String notice = account.getNotice();
            // A notice opens a confirm screen with request code 10, and onActivityResult calls
            // checkUpdate when it closes, so the update check waits for the notice.
            if (notice != null) {
                Intent intent = new Intent(mActivity, ContentDetailConfirmDialog.class);
                intent.putExtra("ContentDetail", notice);
                mActivity.startActivityForResult(intent, 10);
            } else {
                checkUpdate();
            }
            return true;
        }

        @Override
        public boolean onFail() {
            // Both fields are copied to locals and cleared, so a later attempt cannot reuse a
            // response from this one.
            AuthResponse response = this.response;
            DataResponse<Integer> retryTooMany = this.retryTooMany;
            this.response = null;
            this.retryTooMany = null;
            // The too-many-retries reply is checked first and only its result text is spoken.
            if (retryTooMany != null) {
                MMCUtil.syncForcePrompt(retryTooMany.getResult());
                return true;
            }
            if (response != null) {
                updateInfo = response.getUpdate();
                if (updateInfo != null) {
                    versionUpdate(true);
                } else {
                    // A failure with no update info and no result text returns false, leaving the
                    // failure to the dialog.
                    if (response.getResult() == null) {
                        return false;
                    }
                    MMCUtil.syncForcePrompt(response.getResult());
                }
                return true;
            }
            return false;
        }

        // Returns the parsed code, or HANDLE_EXCEPTION if both parses fail or the AuthResponse
        // parse yields null; the fallback parse runs only when the first one throws.
        @Override
        public int handleResponse(String json) {
            try {
                response = JSON.parseObject(json, AuthResponse.class);
                if (response != null) {
                    return response.getCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    retryTooMany = JSON.parseObject(json, new TypeReference<DataResponse<Integer>>() {
                    });
                    if (retryTooMany != null) {
                        return retryTooMany.getCode();
                    }
                } catch (Exception se) {
                    se.printStackTrace();
                }
            }
            return AsyncPostDialog.HANDLE_EXCEPTION;
        }
    };

    /**
     * Saves tel and password into the fields before posting so loginTask.onSuccess can store them;
     * the password is sent as given (already hashed by the form or read from preferences).
     */
    private void login(String tel, String password) {
        this.tel = tel;
        this.password = password;
        MmcAsyncPostDialog post = new MmcAsyncPostDialog(mActivity, null, "登陆服务器");
        post.setHeader("login", tel);
        post.setHeader("password", password);
        post.setHeader("updateType", "NEW_MOBILE_CLIENT");
        post.setHeader("allowKj", "true");
        MMCUtil.addDeviceInfoHeaders(mActivity, post);
        post.request(MMCUtil.LOGIN_MMSLOGIN_URL, loginTask);
    }

    /**
     * Static so callers outside this fragment can run the second login stage; the device model is
     * sent as the console header.
     */
    public static void login2(final CommonListFragment fragment) {
    	CommonListActivity activity = fragment.getActivity();
        MmcAsyncPostDialog post = new MmcAsyncPostDialog(activity, null, "登陆账户");
        post.setHeader("console", Build.MODEL);
        post.setHeader("allowKj", "true");
        post.request(MMCUtil.getUrl("api/auth/login.do"), new AsyncPostDialog.IAsyncPostTask() {
            LoginResponse loginResponse = null;
            @Override
            public boolean onSuccess() {
                MemCache.setLoginResponse(loginResponse);
                RolePermission.resetInstance(loginResponse.getAuthority());
                // Login state is set in memory before preferences are cleared, and the cached QR
                // file is deleted, so values left over from an earlier account are not reused.
                PreferenceCache.clearPreference();
                MMCUtil.getWxqr(activity).delete();
                Role role = loginResponse.getRole();
                if (role != null) {
                    switch (role) {
                        case BOSS:
                            // Picks the store to open: the saved store if it is in the list,
                            // otherwise the first one. With no saved store the loop takes the
                            // first store at once.
                            Store currentStore = PreferenceCache.getCurrentStore(activity);
                            List<Store> stores = loginResponse.getStores();
                            // A boss with no stores gets a spoken message and stays on this
                            // screen.
                            if (Fusion.isEmpty(stores)) {
                                MMCUtil.syncForcePrompt("该账号下没有任何门店！");
                                break;
                            }
                            boolean findCurrentStore = false;
                            for (Store store : stores) {
                                if (currentStore == null || currentStore.getId() == store.getId()) {
                                    currentStore = store;
                                    findCurrentStore = true;
                                    break;
                                }
                            }
                            if (!findCurrentStore) {
                                currentStore = stores.get(0);
                            }
                            PreferenceCache.saveCurrentStore(activity, currentStore);
                            MemCache.setStore(currentStore);
                            // A boss waits for the store options sync only, then opens
                            // HomeActivity and finishes this activity.
                            MMCUtil.syncStoreOptions(fragment, opObject -> {
                                activity.startActivity(new Intent(activity, HomeActivity.class));
                                activity.finish();
                            });
                            break;
                        case EMPLOYEE:
                            Store store = loginResponse.getStore();
                            PreferenceCache.saveCurrentStore(activity, store);
                            // Employees chain both syncs, the second starting in the first's
                            // callback, before the employee fragment opens.
                            MMCUtil.syncStoreOptions(fragment, opObject -> MMCUtil.syncStoreOption(fragment, opObject1 -> {
                                Intent intent = new Intent(activity, DMFragmentActivity.class);
                                intent.putExtra("KEY_FRAGMENT_ID", R.id.login_employee);
                                activity.startActivity(intent);
                                activity.finish();
                            }));
                            break;
                        // Every role other than boss and employee uses the store from the response
                        // and the same two-sync chain, then opens HomeActivity.
                        default:
                            store = loginResponse.getStore();
                            PreferenceCache.saveCurrentStore(activity, store);
                            MMCUtil.syncStoreOptions(fragment, opObject -> MMCUtil.syncStoreOption(fragment, opObject1 -> {
                                activity.startActivity(new Intent(activity, HomeActivity.class));
                                activity.finish();
                            }));
                            break;
                    }
                } else {
                	// With no role the account belongs to no store: a pending application shows
                	// its waiting screen, otherwise the user picks opening or joining one.
                	if (MemCache.getApplicant() != null) {
                		activity.enter(new WaittingJoinResponceListFragment(activity));
                	} else {
                		activity.enter(new OpenOrJoinListFragment(activity));
                	}
                }
                return true;
            }

            @Override
            public boolean onFail() {
                if (loginResponse != null && loginResponse.getResult() != null) {
                    MMCUtil.syncForcePrompt(loginResponse.getResult());
                    return true;
                }
                return false;
            }

            @Override
            public int handleResponse(String json) {
                try {
                    loginResponse = JSON.parseObject(json, LoginResponse.class);
                    if (loginResponse != null) {
                        return loginResponse.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    /**
     * Pushes a form with phone, password and login rows; the login row hashes the typed password
     * with MD5 before calling login.
     */
    private void enterLogin() {
        mActivity.enter(new CommonListFragment(mActivity) {
            private String inputPassword;

            @Override
            public String getPromptText() {
                return "登陆界面";
            }

            @Override
            public void fillListView(List<ListItem> listModel) {
                // When switching accounts both rows start empty; otherwise the saved phone number
                // and the outer password field's state are shown.
                String tel = isOtherLogin ? null : PreferenceCache.getAccountTel(mActivity);
                String passwd = isOtherLogin ? null : LoginListFragment.this.password;
                listModel.add(new MmcListItem(R.string.tel, mActivity.getString(R.string.tel), tel));
                // The row says entered when a saved password exists, but the login command below
                // checks only the password typed on this form.
                listModel.add(new MmcListItem(R.string.passwd, "密码", TextUtils.isEmpty(passwd) ? "未输入" : "已输入"));
                listModel.add(new MmcListItem(R.string.login, mActivity.getString(R.string.login)));
            }

            @Override
            public void onCmdItemClicked(final CmdListItem item) {
                switch (item.cmdStrId) {
                    case R.string.tel:
                        MmcInputDialog
                        .openInput(this, "请输入手机号码", 
                        		isOtherLogin ? null : PreferenceCache.getAccountTel(mActivity), 3,
                                MMCUtil.getPhoneInputValidator(), result -> {
                            // The typed number is written back, the row refreshed, and the row's
                            // text spoken.
                            tel = result;
                            item.cmdDes = result;
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        });
                        break;
                    case R.string.passwd:
                        // 129: text input with password variation
                        MmcInputDialog.openInput(this, "请输入密码", null, 129, true, 1, 
                        		MmcInputDialog.DefaultValidator, result -> {
                            inputPassword = result;
                            item.cmdDes = "已输入";
                            refreshModel();
                            MMCUtil.syncPrompt(item.getCommonSpeakString(mActivity));
                        });
                        break;
                    case R.string.login:
                    	// Both fields are required; each missing one gets its own spoken message
                    	// and no request is sent.
                    	if (TextUtils.isEmpty(tel)) {
                    		MMCUtil.syncPrompt("电话号码不能为空，请输入电话号码");
                    	} else if (TextUtils.isEmpty(inputPassword)) {
                    		MMCUtil.syncPrompt("密码不能为空，请输入密码");
                    	} else {
                    		login(tel, MMCUtil.getMD5passwd(inputPassword));
                    	}
                        break;
                }
            }
        });
    }

    /**
     * Handles the main list's rows; only the login row can skip the form.
     */
    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.login:
                tel = PreferenceCache.getAccountTel(mActivity);
                password = PreferenceCache.getAccountPassword(mActivity);
                // With both values saved, login starts at once with the stored hash; otherwise the
                // form opens with saved values allowed.
                if (tel != null && password != null) {
                    login(tel, password);
                } else {
                    isOtherLogin = false;
                    enterLogin();
                }
                break;
            // Clears the fields as well as setting the flag, so the form starts empty.
            case R.string.loginwithotheraccount:
                isOtherLogin = true;
                tel = null;
                password = null;
                enterLogin();
                break;
            case R.string.register:
                new RegisterListFragment(this, false).inputTel();
                break;
            case R.string.forgetpasswd:
                new RegisterListFragment(this, true).inputTel();
                break;
            case R.string.rememberpassword:
            	// Flips the stored flag and updates the row text and spoken prompt to the new
            	// value.
            	boolean rp = !PreferenceCache.isRememberPassword(mActivity);
            	PreferenceCache.setRememberPassword(mActivity, rp);
            	item.cmdDes = rp ? "是" : "否";
            	MMCUtil.syncPrompt(rp ? "切换为记住密码" : "切换为不记住密码");
            	refreshModel();
                break;
            case R.string.themesettings:
                // Toggles between 1 and 2: stored 1 gives 2 (low-vision mode); anything else gives
                // 1 (standard mode).
                int theme = PreferenceCache.getThemeInfo(mActivity) == 1 ? 2 : 1;
                item.cmdDes = theme == 1 ? "标准模式" : "低视力模式";
                MMCUtil.syncPrompt(theme == 1 ? "切换为标准模式" : "切换为低视力模式");
                // The row is refreshed before the new theme is saved and the activity is told to
                // apply it.
                refreshModel();
            	PreferenceCache.setThemeInfo(mActivity, theme);
            	mActivity.notifyThemeChange();
            	break;
        }
    }

    /**
     * Resumes the login chain after screens opened for a result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 10 is the notice screen opened by loginTask.onSuccess; closing it runs the update
        // check.
        if (requestCode == 10) {
            checkUpdate();
        } else if (requestCode == 11) {
            if (!versionUpdateForced) {
            	login2(this);
            }
            if (resultCode == Activity.RESULT_OK) {
                DownloadNewVersion.startDownloadNewVersion(mActivity, updateInfo);
            }
        }
    }
}
