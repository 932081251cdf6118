/*
 * Runs a two-stage login screen. The typed or remembered phone and MD5-hashed password are posted
 * to a login endpoint; on success the returned account, server URL, notice and update info are
 * cached, and login2 then authenticates again and routes the user by role. loginTask keeps the
 * parsed first-stage response in its own fields, which its onSuccess and onFail read and then
 * clear. Between the two stages an unseen notice (request code 10) and any update prompt come
 * first, and onActivityResult, checkUpdate and versionUpdate each lead on to login2. Privacy
 * consent gates login and, when a phone is stored, view-model setup.
 */
package com.dm.ui.fragment.login;

import android.app.Activity;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.navigation.Navigation;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.support.Fusion;
import com.elvator.support.Md5;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.dm.bean.response.AuthResponse;
import com.dm.bean.response.DataResponse;
import com.dm.bean.response.LoginResponse;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.common.DownloadNewVersion;
import com.dm.dmbtspp.DmBTSPPApplication;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.R;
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
import com.dm.ui.activity.model.LoginActivityViewModel;

import java.util.List;

public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {
    /**
     * Inflated once and kept across view recreation, so widgets and listeners are set up only on
     * the first onCreateView.
     */
    private View contentView;

    /**
     * True only while initializeData() fills the fields, so the password TextWatcher can tell
     * programmatic text from user edits.
     */
    private boolean initializeData = false;

    private EditText editPhone, editPassword;
    private CheckBox checkRememberPass;
    private Button buttonForgetPassword, buttonLogin, buttonRegister;
    private Switch themeSwitch;
    private TextView textPrivacy;

    private LoginActivityViewModel viewModel;

    private String loginPhone;
    /**
     * Holds the stored password hash, or MMCUtil.getMD5passwd of typed text once the field is
     * edited; this value is sent as a header and saved back to preferences, never plain text.
     */
    private String loginPassword;

    /**
     * One task instance serves every first-stage attempt; handleResponse stores parsed results in
     * these fields for onSuccess and onFail, which clear them for the next attempt.
     */
    private final AsyncPostDialog.IAsyncPostTask loginTask = new AsyncPostDialog.IAsyncPostTask() {
        private AuthResponse response = null;
        private DataResponse<Integer> retryTooMany = null;
        private String responseText = null;

        @Override
        public boolean onSuccess() {
            // The raw text of a successful response is kept so that onFail can later replay it
            // when a response cannot be parsed.
            if (responseText != null) {
                PreferenceCache.saveLastLoginResponse(DmBTSPPApplication.getContext(), responseText);
                responseText = null;
            }
            DMAccount account = response.getObject();
            // The account carries the hashed password, not the typed text, into MemCache.
            account.setPassword(loginPassword);
            MemCache.setDmAccount(account);
            PreferenceCache.setAccountService(getActivity(), response.getUrl());
            PreferenceCache.setAccountInfo(getActivity(), account.getName(), loginPhone, loginPassword);
            // The account's own server URL wins; the auth response URL is the fallback when the
            // account's server URL is null.
            MMCUtil.SERVERURL = account.getServer().getUrl();
            if (MMCUtil.SERVERURL == null) {
                MMCUtil.SERVERURL = response.getUrl();
            }
            updateInfo = response.getUpdate();
            noticeContent = account.getNotice();
            // A notice is shown only if it is non-empty and its MD5 differs from the one saved on
            // dismissal; the activity's answer comes back to onActivityResult with code 10, which
            // then continues to checkUpdate.
            if (!isIgnoreNotice(noticeContent)) {
                Intent intent = new Intent(getActivity(), ContentDetailConfirmDialog.class);
                intent.putExtra("ContentDetail", noticeContent);
                intent.putExtra("SetIntentLeftText", "关闭");
                intent.putExtra("SetIntentRightText", "我知道了");
                LoginFragment.this.startActivityForResult(intent, 10);
            } else {
                checkUpdate();
            }
            response = null;
            return true;
        }

        @Override
        public boolean onFail() {
            // Local copies are taken before the fields are cleared, so the branches below work on
            // this attempt's data while a later attempt starts empty.
            AuthResponse response = this.response;
            DataResponse<Integer> retryTooMany = this.retryTooMany;
            this.response = null;
            this.retryTooMany = null;
            responseText = null;
            // A retry-limit response takes priority over every other failure branch.
            if (retryTooMany != null) { // 登陆太多次 强制怼他一下
                MMCUtil.syncForcePrompt(retryTooMany.getResult());
                return true;
            }
            // A parsed auth response with a failure code means update info forces an upgrade;
            // otherwise its result text is shown, and with neither, false is returned.
            if (response != null) {
                updateInfo = response.getUpdate();
                if (updateInfo != null) {
                    versionUpdate(true);
                    return true;
                }
                if (response.getResult() != null) {
                    SimpleConfirmDialog dialog = new SimpleConfirmDialog(getActivity(), result -> {
                    });
                    dialog.setContent(response.getResult());
                    dialog.show();
                    return true;
                }
                return false;
            }

            // With nothing parsed, the last saved successful response is parsed and fed through
            // onSuccess so login can continue with cached data; responseText is already null here,
            // so the replay does not save it again.
            String lastLoginResponse = PreferenceCache.getLastLoginResponse(DmBTSPPApplication.getContext());
            if (Fusion.isEmpty(lastLoginResponse)) {
                return false;
            }
            try {
                this.response = JSON.parseObject(lastLoginResponse, AuthResponse.class);
                if (this.response != null) {
                    onSuccess();
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public int handleResponse(String response) {
            try {
                // Stored before parsing, so it stays set even when parsing fails, until onFail
                // clears it.
                responseText = response;
                this.response = JSON.parseObject(response, AuthResponse.class);
                if (this.response != null) {
                    return this.response.getCode();
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    retryTooMany = JSON.parseObject(response, new TypeReference<DataResponse<Integer>>() {
                    });
                    if (retryTooMany != null) {
                        return retryTooMany.getCode();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return AsyncPostDialog.HANDLE_EXCEPTION;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (contentView != null) {
            // A View can have only one parent, so the cached view is detached from its old
            // container before being returned again.
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null) {
                vg.removeView(contentView);
            }
        } else {
            contentView = inflater.inflate(R.layout.fragment_login_3rd, container, false);
            initialize();
        }
        return contentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        initializeData();
    }

    /**
     * Order matters: views must exist before initializeData writes them, the TextWatcher is
     * attached only after the first fill, and checkUserPrivacy reads loginPhone set by
     * initializeData.
     */
    private void initialize() {
        initializeViews();
        initializeData();
        initializeMethod();
        checkUserPrivacy();
    }

    private void checkUserPrivacy() {
        // Consent is asked up front only when a phone is stored; with none, the view model starts
        // at once and login() asks for consent later. Declining finishes the activity.
        if (!TextUtils.isEmpty(loginPhone)) {
            if (PreferenceCache.isAgreePrivacy(getContext())) {
                initViewModel();
            } else {
                popUserPrivacyCheckDialog(result -> {
                    if (result) {
                        PreferenceCache.setAgreePrivacy(getContext(), true);
                        initViewModel();
                    } else {
                        getActivity().finish();
                    }
                });
            }
        } else {
            initViewModel();
        }
    }

    private void popUserPrivacyCheckDialog(SimpleConfirmDialog.OnSimpleDialogResult callback) {
        // The content is rendered as HTML so the policy links work, and the cancel button carries
        // the refusal label; the callback receives true only on agreement.
        SimpleConfirmDialog dialog = new SimpleConfirmDialog(getActivity(), callback);
        dialog.setHtml(true);
        dialog.setContent("<html><body>云记账于2023年2月1号更新了<a href='http://www.privacy-site.example/view/privacy-policy.html'>《隐私政策》</a>请您详细阅读，理解后同意该隐私政策后才能继续使用云记账。您是否同意云记账<a href='http://www.privacy-site.example/view/privacy-policy.html'>《隐私政策》</a>？</body></html>");
        dialog.setCancelString("不同意");
        dialog.show();
    }

    private void initViewModel() {
        // The view model is scoped to the activity, so other fragments share it; a login flag of
        // 240 from it starts the second stage directly.
        viewModel = ViewModelProviders.of(getActivity()).get(LoginActivityViewModel.class);
        viewModel.getFlagLogin().observe(getActivity(), flag -> {
            if (flag != null && flag == 240) {
                login2();
            }
        });
        viewModel.isAutoLogin().observe(getActivity(), autoLogin -> {
            // Auto-login needs remember-password on and both a stored phone and stored hash;
            // otherwise nothing happens.
            if (autoLogin != null && autoLogin) {
                if (!PreferenceCache.isRememberPassword(getActivity())) {
                    return;
                }
                if (!Fusion.isEmpty(loginPhone) && !Fusion.isEmpty(loginPassword)) {
                    login(loginPhone, loginPassword);
                }
            }
        });
    }

    private void initializeViews() {
        editPhone = (EditText) contentView.findViewById(R.id.edit_phone);
        editPassword = (EditText) contentView.findViewById(R.id.edit_password);
        checkRememberPass = (CheckBox) contentView.findViewById(R.id.check_remember_password);
        buttonForgetPassword = (Button) contentView.findViewById(R.id.button_forget_password);
        buttonLogin = (Button) contentView.findViewById(R.id.button_login);
        buttonRegister = (Button) contentView.findViewById(R.id.button_register);
        themeSwitch = (Switch) contentView.findViewById(R.id.switch_theme);
        textPrivacy = (TextView) contentView.findViewById(R.id.text_privacy);
    }

    private void initializeMethod() {
        buttonLogin.setOnClickListener(this);
        buttonRegister.setOnClickListener(this);
        buttonForgetPassword.setOnClickListener(this);
        // Focusing the password field clears the "******" mask so it is never submitted; the clear
        // fires the watcher and sets passwordChanged, so leaving the field empty gives
        // loginPassword "" and the empty-password prompt.
        editPassword.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                editPassword.setText("");
            }
        });
        editPhone.setOnEditorActionListener(this);
        editPassword.setOnEditorActionListener(this);
        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only edits outside initializeData count as changes.
                if (!initializeData) {
                    passwordChanged = true;
                }
            }
        });
        checkRememberPass.setChecked(PreferenceCache.isRememberPassword(getActivity()));
        // Toggling the checkbox saves the preference immediately, which auto-login checks later.
        checkRememberPass.setOnCheckedChangeListener((compoundButton, checked) -> PreferenceCache.setRememberPassword(getActivity(), checked));
        // The theme is stored as 2 when the switch is on and 1 when off.
        themeSwitch.setOnCheckedChangeListener((compoundButton, checked) -> PreferenceCache.setThemeInfo(getContext(), checked ? 2 : 1));
        // LinkMovementMethod makes the anchor in the HTML text clickable.
        textPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
        textPrivacy.setText(Html.fromHtml("点击查看用户 <a href='http://www.privacy-site.example/view/privacy-policy.html'>《隐私政策》</a>"));
    }

    private String noticeContent;
    /**
     * One preference key holds the MD5 of the last confirmed notice, so a new notice replaces the
     * old one and is shown again.
     */
    private static final String _LOGIN_NOTICE_IGNORE_MD5 = "_login_notice_ignore_md5";

    private void setIgnoreNotice(String notice) {
        PreferenceCache.saveStringValue(_LOGIN_NOTICE_IGNORE_MD5, Md5.md5(notice));
    }

    private boolean isIgnoreNotice(String notice) {
        // An empty or null notice counts as ignored, so no notice activity opens.
        if (TextUtils.isEmpty(notice)) {
            return true;
        }
        String ignore = PreferenceCache.getStringValue(_LOGIN_NOTICE_IGNORE_MD5);
        return Md5.md5(notice).equals(ignore);
    }

    /**
     * Fills the phone and, when a hash is stored, the fixed mask "******"; cursors go to the end,
     * and passwordChanged is reset afterward so these setText calls never count as edits.
     */
    private void initializeData() {
        initializeData = true;
        loginPhone = PreferenceCache.getAccountTel(getActivity());
        loginPassword = PreferenceCache.getAccountPassword(getActivity());
        editPhone.setText(Fusion.isEmpty(loginPhone) ? "" : loginPhone);
        editPhone.setSelection(editPhone.getText().toString().length());
        editPassword.setText(Fusion.isEmpty(loginPassword) ? "" : "******");
        editPassword.setSelection(editPassword.getText().toString().length());
        passwordChanged = false;
        initializeData = false;
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        switch (textView.getId()) {
            case R.id.edit_password:
                buttonLogin.requestFocusFromTouch();
                onClick(buttonLogin);
                break;
            case R.id.edit_phone:
                editPassword.requestFocus();
                break;
        }
        return true;
    }

    /**
     * False means loginPassword still holds the stored hash and is sent unchanged.
     */
    private boolean passwordChanged = false;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_forget_password:
                Navigation.findNavController(contentView).navigate(R.id.action_forget);
                // The current phone is passed to the shared view model for the forgotten-password
                // screen.
                viewModel.loginPhone = loginPhone;
                viewModel.changeMethod(R.string.forgetpasswd);
                break;
            case R.id.button_login:
                loginPhone = editPhone.getText().toString();
                // Hashing happens only after an edit: an untouched field showing "******" sends
                // the stored hash, while typed text is hashed first.
                if (passwordChanged) {
                    String password = editPassword.getText().toString();
                    loginPassword = TextUtils.isEmpty(password) ? "" : MMCUtil.getMD5passwd(password);
                }
                if (TextUtils.isEmpty(loginPhone)) {
                    MMCUtil.syncPrompt("电话号码不能为空，请输入电话号码");
                } else if (TextUtils.isEmpty(loginPassword)) {
                    MMCUtil.syncPrompt("密码不能为空，请输入密码");
                } else {
                    login(loginPhone, loginPassword);
                }
                break;
            case R.id.button_register:
                Navigation.findNavController(contentView).navigate(R.id.action_register);
                viewModel.changeMethod(R.string.register);
                break;
        }
    }

    private void login(String tel, String password) {
        // When consent is granted the method calls itself again, and the check then passes;
        // refusal finishes the activity.
        if (!PreferenceCache.isAgreePrivacy(getContext())) {
            popUserPrivacyCheckDialog(result -> {
                if (result) {
                    PreferenceCache.setAgreePrivacy(getContext(), true);
                    login(tel, password);
                } else {
                    getActivity().finish();
                }
            });
            return;
        }
        MmcAsyncPostDialog d = new MmcAsyncPostDialog(getActivity(), null, "登陆服务器");
        // Credentials and client flags travel as request headers; loginTask handles the reply.
        d.setHeader("login", tel);
        d.setHeader("password", password);
        d.setHeader("updateType", "NEW_MOBILE_CLIENT");
        d.setHeader("allowKj", "true");
        d.setHeader("vc", String.valueOf(3083)); // 附加版本号
        MMCUtil.addDeviceInfoHeaders(getActivity(), d);
        d.request(MMCUtil.LOGIN_MMSLOGIN_URL, loginTask);
    }

    private UpdateInfo updateInfo;
    private boolean versionUpdateForced;

    /**
     * No update info means the second stage starts now; otherwise an optional update prompt comes
     * first.
     */
    private void checkUpdate() {
        if (updateInfo == null) {
            login2();
        } else {
            versionUpdate(false);
        }
    }

    private void versionUpdate(boolean forced) {
        // Saved in a field because the dialog callback and onActivityResult both read it after
        // this method returns.
        versionUpdateForced = forced;
        if (updateInfo == null) {
            return;
        }
        String msg = (forced ? "您必须先升级到新版本" : "检测到新版本") +
                updateInfo.getVersion() + "，更新日志如下：\n" +
                updateInfo.getNote() + "确定要升级吗？";
        // A forced prompt gets an empty cancel label; the callback downloads when forced or
        // confirmed, and only an optional update that is declined continues to login2.
        ConfirmDialog.open(getActivity(), msg, forced ? "" : "取消", result -> {
            if (versionUpdateForced || result) {
                DownloadNewVersion.startDownloadNewVersion(getActivity(), updateInfo);
            } else {
                login2();
            }
        });
    }

    /**
     * Second stage: the request goes to the path built by MMCUtil.getUrl after the first stage set
     * MMCUtil.SERVERURL, and the reply is routed by role.
     */
    private void login2() {
        final Activity activity = getActivity();
        MmcAsyncPostDialog dialog = new MmcAsyncPostDialog(activity, null, "登陆账户");
        dialog.setHeader("console", Build.MODEL);
        dialog.setHeader("allowKj", "true");
        dialog.request(MMCUtil.getUrl("api/auth/login.do"), new AsyncPostDialog.IAsyncPostTask() {
            LoginResponse response = null;

            @Override
            public boolean onSuccess() {
                AsyncMemCacheUtils.writeDebugLog("登录成功！");
                MemCache.setLoginResponse(response);
                // The login response and its authority list are cached before any role check, so
                // later screens can read permissions.
                RolePermission.resetInstance(response.getAuthority());
                PreferenceCache.clearPreference();

                // Deletes the file returned by MMCUtil.getWxqr and logs whether deletion
                // succeeded.
                Log.d("IGNORE_LOG", MMCUtil.getWxqr(activity).delete() + "");

                Role role = response.getRole();
                // Warehouse managers are refused on this client and stay on the login screen.
                if (role == Role.GOODMANAGER) {
                    SimpleConfirmDialog simpleConfirmDialog = new SimpleConfirmDialog(getActivity(), result -> {
                    });
                    simpleConfirmDialog.setContent("暂不支持仓库管理员在手机端进行登录！");
                    simpleConfirmDialog.show();
                    return true;
                }

                if (role == null || role == Role.UNKNOWN) { // 未收录成功，需要跳到alert界面
                    Intent intent = new Intent(activity, DMFragmentActivity.class);
                    // With an applicant cached, the user goes to the waiting-to-join screen;
                    // otherwise to the no-role screen.
                    if (MemCache.getApplicant() != null) { // 当前账号是否已经在申请加入门店
                        intent.putExtra("KEY_FRAGMENT_ID", R.id.wait_join_store);
                    } else {
                        intent.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
                    }
                    activity.startActivity(intent);
                    activity.finish();
                } else if (role == Role.BOSS || role == Role.EMPLOYEE) {
                    Store currentStore = null;
                    List<Store> stores;
                    // A boss keeps the saved store if its id is still in the list, taking the
                    // fresh object: saved id 7 with ids [3,7] keeps 7, while [3,5] falls back to
                    // 3, the first.
                    if (role == Role.BOSS) {
                        currentStore = PreferenceCache.getCurrentStore(activity);
                        stores = response.getStores();
                        if (Fusion.isEmpty(stores)) {
                            SimpleConfirmDialog simpleConfirmDialog = new SimpleConfirmDialog(getActivity(), result -> {
                            });
                            simpleConfirmDialog.setContent("该账号下没有任何门店！");
                            simpleConfirmDialog.show();
                            return true;
                        }
                        boolean isOldStoreId = false;
                        for (Store store : stores) {
                            if (currentStore != null && currentStore.getId() == store.getId()) {
                                isOldStoreId = true;
                                currentStore = store;
                                break;
                            }
                        }
                        if (!isOldStoreId) {
                            currentStore = stores.get(0);
                        }
                    } else {
                        currentStore = response.getStore();
                    }
                    // Both roles save the chosen store, but only a boss also puts it in MemCache;
                    // an employee gets the store from the response.
                    PreferenceCache.saveCurrentStore(activity, currentStore);
                    if (role == Role.BOSS) {
                        MemCache.setStore(currentStore);
                    }
                    // Options are synced before navigation: an employee also needs store options
                    // and lands on the employee login fragment, while a boss goes home. Empty
                    // failure callbacks leave the user on this screen.
                    AsyncMemCacheUtils.syncBossOptions(activity, new AsyncMemCacheUtils.AsyncPostCallback() {
                        @Override
                        public void asyncSuccess(Object... params) {
                            if (role == Role.EMPLOYEE) {
                                AsyncMemCacheUtils.syncStoreOption(activity, new AsyncMemCacheUtils.AsyncPostCallback() {
                                    @Override
                                    public void asyncSuccess(Object... params) {
                                        Intent intent = new Intent(activity, DMFragmentActivity.class);
                                        intent.putExtra("KEY_FRAGMENT_ID", R.id.login_employee);
                                        activity.startActivity(intent);
                                        activity.finish();
                                    }

                                    @Override
                                    public void asyncFailed(Object... params) {

                                    }
                                });
                            } else {
                                Intent intent = new Intent(activity, HomeActivity.class);
                                activity.startActivity(intent);
                                activity.finish();
                            }
                        }

                        @Override
                        public void asyncFailed(Object... params) {

                        }
                    });
                } else {
                    Store currentStore;
                    // Accounting takes the first store in its list; any other role uses the store
                    // from the response.
                    if (role == Role.ACCOUNTING) {
                        List<Store> stores = response.getStores();
                        if (Fusion.isEmpty(stores)) {
                            SimpleConfirmDialog simpleConfirmDialog = new SimpleConfirmDialog(getActivity(), result -> {
                            });
                            simpleConfirmDialog.setContent("该会计无法查看任何分店的数据！");
                            simpleConfirmDialog.show();
                            return true;
                        }
                        currentStore = stores.get(0);
                    } else {
                        currentStore = response.getStore();
                    }
                    PreferenceCache.saveCurrentStore(activity, currentStore);
                    // Both option syncs must succeed before HomeActivity opens; any failure leaves
                    // the login screen in place.
                    AsyncMemCacheUtils.syncBossOptions(activity, new AsyncMemCacheUtils.AsyncPostCallback() {
                        @Override
                        public void asyncSuccess(Object... params) {
                            AsyncMemCacheUtils.syncStoreOption(activity, new AsyncMemCacheUtils.AsyncPostCallback() {
                                @Override
                                public void asyncSuccess(Object... params) {
                                    Intent intent = new Intent(activity, HomeActivity.class);
                                    activity.startActivity(intent);
                                    activity.finish();
                                }

                                @Override
                                public void asyncFailed(Object... params) {
                                }
                            });
                        }

                        @Override
                        public void asyncFailed(Object... params) {
                        }
                    });
                }
                return true;
            }

            @Override
            public boolean onFail() {
                // Shows the server's result text when present; otherwise returns false.
                if (response == null || response.getResult() == null) {
                    return false;
                }
                SimpleConfirmDialog dialog = new SimpleConfirmDialog(getActivity(), result -> {
                });
                dialog.setContent(response.getResult());
                dialog.show();
                return true;
            }

            @Override
            public int handleResponse(String httpResponse) {
                // The parsed response is kept in the task for onSuccess and onFail; a parse error
                // or null result returns HANDLE_EXCEPTION.
                try {
                    response = JSON.parseObject(httpResponse, LoginResponse.class);
                    if (response != null) {
                        return response.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the notice activity, RESULT_OK saves the notice's MD5 so it is not shown again;
        // either way the flow continues to checkUpdate.
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {
                if (!TextUtils.isEmpty(noticeContent)) {
                    setIgnoreNotice(noticeContent);
                }
            }
            checkUpdate();
        } else if (requestCode == 11) {
            if (!versionUpdateForced) {
                login2();
            }
            if (resultCode == Activity.RESULT_OK) {
                DownloadNewVersion.startDownloadNewVersion(getActivity(), updateInfo);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
