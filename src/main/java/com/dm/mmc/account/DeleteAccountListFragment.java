/*
 * Drives a four-row screen that deletes the current account: password, request code, enter code,
 * and confirm. Code requests post the stored account phone and are throttled by an in-flight flag
 * plus a 60-second window since the last send. Confirm requires both the password and the code,
 * asks once more, then posts the phone, the MD5 of the password and the code. On success all
 * preferences are cleared and the user is sent to the login screen or a logout result is returned,
 * depending on join and the role.
 */
package com.dm.mmc.account;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.SimpleConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.DataResponse;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcAsyncPostDialog;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.Role;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.Login3rdActivity;

import java.util.List;

public class DeleteAccountListFragment extends CommonListFragment {
    /**
     * Time of the last send attempt. Generic failures reset it to 0 so a retry passes the
     * 60-second check immediately.
     */
    private long lasSendTime;
    private String password;
    private String verifyCode;
    /**
     * When true, success always goes straight to the login screen through getActivity(), ignoring
     * the role.
     */
    private final boolean join;
    /**
     * Cleared while a code request is in flight and restored by both callbacks, so a second tap
     * meanwhile only gets a prompt.
     */
    private boolean canGetVerifyCode;

    /**
     * This constructor leaves canGetVerifyCode false, but the click handler sets it to true before
     * every request, so requests still work.
     */
    public DeleteAccountListFragment(CommonListActivity activity) {
        super(activity);
        join = false;
    }

    public DeleteAccountListFragment(CommonListActivity activity, boolean join) {
        super(activity);
        this.join = join;
        this.canGetVerifyCode = true;
    }

    @Override
    public void fillListView(List<ListItem> listItems) {
        // The password row shows a mask and the code row shows the typed code or a hint, both
        // recomputed on each refresh.
        listItems.add(new MmcListItem(R.string.password, mActivity, secretPassword()));
        listItems.add(new MmcListItem(R.string.getverification, mActivity));
        listItems.add(new MmcListItem(R.string.verificationcode, mActivity, showingVerifyCode()));
        listItems.add(new MmcListItem(R.string.delete_account_confirm, mActivity));
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.password:
                // Masked text input; the raw password is kept only in this field and is hashed
                // just before sending.
                MmcInputDialog.openInput(mActivity, "请输入密码", "取消", null,
                        InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true,
                        MmcInputDialog.DefaultValidator, inputText -> {
                            password = inputText;
                            refreshListView();
                        });
                break;
            case R.string.getverification:
                if (Fusion.isEmpty(password)) {
                    MMCUtil.syncPrompt("密码不能为空！请输入密码！");
                    return;
                }
                // Re-arms the flag so the 60-second window is the only remaining gate in
                // getVerification.
                canGetVerifyCode = true;
                getVerification();
                break;
            case R.string.verificationcode:
                MmcInputDialog.openInput(mActivity, "请输入验证码", "取消", null,
                        InputType.TYPE_CLASS_NUMBER, true,
                        MmcInputDialog.DefaultValidator, inputText -> {
                            verifyCode = inputText;
                            refreshListView();
                        });
                break;
            case R.string.delete_account_confirm:
                if (Fusion.isEmpty(password)) {
                    MMCUtil.syncPrompt("密码不能为空！请输入密码！");
                    return;
                }

                if (Fusion.isEmpty(verifyCode)) {
                    MMCUtil.syncPrompt("验证码不能为空！请输入验证码！");
                    return;
                }

                // The confirm dialog's callback runs confirmDeleteAccount.
                ConfirmDialog.open(mActivity,
                        "注销账号后无法进行找回操作！！！确认要注销账号吗？", result -> confirmDeleteAccount());
                break;
            default:
                break;
        }
    }

    private void confirmDeleteAccount() {
        MmcAsyncPostDialog mad = new MmcAsyncPostDialog(mActivity, null, "注销账号");
        // Credentials travel as request headers: the stored account phone, the MD5 of the password
        // from MMCUtil, and the code.
        mad.setHeader("login", PreferenceCache.getAccountTel(mActivity));
        mad.setHeader("password", MMCUtil.getMD5passwd(password));
        mad.setHeader("code", verifyCode);
        mad.request(MMCUtil.DELETE_ACCOUNT_URL, new AsyncPostDialog.IAsyncPostTask() {
            ApiResponse res;

            @Override
            public int handleResponse(String response) {
                // Keeps the parsed response in res so onFail can show the server's own message. A
                // parse error or null body yields HANDLE_EXCEPTION.
                try {
                    Log.d("----------get verification response:" + response);
                    res = JSON.parseObject(response, new TypeReference<ApiResponse>() {
                    });
                    if (res != null) {
                        return res.getCode();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return AsyncPostDialog.HANDLE_EXCEPTION;
            }

            @Override
            public boolean onSuccess() {
                // Clears both the app's PreferenceCache and the default SharedPreferences before
                // leaving.
                PreferenceCache.clearPreference();
                PreferenceManager.getDefaultSharedPreferences(mActivity).edit().clear().apply();

                if (join) {
                    PreferenceCache.clearPreference();
                    MemCache.setLoginResponse(null);
                    Intent intent = new Intent(getActivity(), Login3rdActivity.class);
                    intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                    getActivity().startActivity(intent);
                    getActivity().finish();
                } else {
                    // Non-join exit mirrors the logout in the security screen: employees go to the
                    // login screen, other roles return RESPONSE_CODE_LOGOUT to the caller.
                    if (MemCache.getRole() == Role.EMPLOYEE) {
                        PreferenceCache.clearPreference();
                        MemCache.setLoginResponse(null);
                        Intent intent = new Intent(mActivity, Login3rdActivity.class);
                        intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
                        mActivity.startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("KEY_FRAGMENT_LOGOUT", true);
                        mActivity.setResult(DMFragmentActivity.RESPONSE_CODE_LOGOUT, intent);
                    }
                    mActivity.finish();
                }

                return true;
            }

            @Override
            public boolean onFail() {
                // Falls back to a generic failure text when the response could not be parsed.
                MMCUtil.syncPrompt(res == null ? "注销账号失败" : res.getResult());
                return true;
            }

        });
    }

    private void getVerification() {
        // Example: with lasSendTime at 0 the first request passes. A success at time T blocks taps
        // until T + 60000 ms.
        if (canGetVerifyCode && (System.currentTimeMillis() - lasSendTime) >= 1000 * 60) { // 60秒后才可以重新获取
            canGetVerifyCode = false;
            MmcAsyncPostDialog mad = new MmcAsyncPostDialog(mActivity, null, "获取验证码");
            mad.setHeader("mobile", PreferenceCache.getAccountTel(mActivity));
            mad.setHeader("ct", "8");

            mad.request(MMCUtil.GETVERIFICATIONURL, new AsyncPostDialog.IAsyncPostTask() {
                // Holds the parsed reply between handleResponse and the callbacks; it stays null
                // if parsing failed.
                DataResponse<Integer> response = null;

                @Override
                public int handleResponse(String res) {
                    try {
                        Log.d("----------get verification response:" + res);
                        response = JSON.parseObject(res, new TypeReference<DataResponse<Integer>>() {
                        });
                        if (response != null) {
                            return response.getCode();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return AsyncPostDialog.HANDLE_EXCEPTION;
                }

                @Override
                public boolean onSuccess() {
                    MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
                    // Only here and in onFail is the window restarted; the flag is re-armed for
                    // the next tap.
                    lasSendTime = System.currentTimeMillis();
                    canGetVerifyCode = true;
                    return true;
                }

                @Override
                public boolean onFail() {
                    // Each failure first stamps the time, so the specific-code branches below keep
                    // the 60-second wait.
                    lasSendTime = System.currentTimeMillis();
                    canGetVerifyCode = true;
                    if (response != null) {
                        // For code 9000 a fixed value is written into verifyCode and the list is
                        // refreshed, so the code row shows it without typing.
                        if (response.getCode() == 9000) {
                            verifyCode = "1111";
                            refreshListView();
                            return true;
                        } else if (response.getCode() == 9007) { // 该手机号码已经被注册，请直接登陆
                            MMCUtil.syncForcePrompt("该手机号码已经被注册，请直接登陆");
                            return true;
                        } else if (response.getCode() == 9008) { // 未注册
                            MMCUtil.syncForcePrompt("该手机号码尚未注册,无法使用重置密码功能");
                            return true;
                        } else if (response.getCode() == 9001) {
                            MMCUtil.syncPrompt("已向您的手机发送验证码，请注意查收");
                            return true;
                        }
                    }
                    String str = "获取验证码失败";

                    if (response != null && response.getResult() != null) {
                        str = response.getResult();
                    }

                    // A phone-format error gets a single-button notice because the cancel text is
                    // empty. Any other failure offers a retry that calls getVerification again,
                    // which passes the guard because lasSendTime is 0 and the flag is true.
                    if (str != null && str.contains("手机号码格式错误")) {
                        lasSendTime = 0;
                        SimpleConfirmDialog dmConfirmDialog = new SimpleConfirmDialog(mActivity, result -> {
                        });
                        dmConfirmDialog.setContent(str);
                        dmConfirmDialog.setCancelString("");
                        dmConfirmDialog.show();
                    } else {
                        lasSendTime = 0;
                        ConfirmDialog.open(mActivity, str + "，需要重新获取验证码吗？", result -> {
                            if (result)
                                getVerification();
                        });
                    }
                    return true;
                }
            });
        } else {
            MMCUtil.syncPrompt("短时间内不能重复获取验证码！");
        }
    }

    private String secretPassword() {
        if (Fusion.isEmpty(password)) {
            return "请输入密码";
        }

        return "******";

    }

    private String showingVerifyCode() {
        if (Fusion.isEmpty(verifyCode)) {
            return "请输入短信验证码";
        }

        return verifyCode;
    }

    @Override
    public String getPromptText() {
        return "账号注销功能";
    }
}
