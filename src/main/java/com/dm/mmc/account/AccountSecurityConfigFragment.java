/*
 * Drives a seven-row list screen in one of two modes chosen by isChangeLoginPhone: binding a
 * second, emergency phone to the account, or moving the login to a new phone. Each row's label
 * comes from sourceItem and its value from sourceDesc, which reads the fields that the input
 * dialogs fill and then refresh. Two verification-code rows each keep their own 60-second
 * cooldown. A timestamp starts a cooldown only when the server answers RC_OK. Confirm sends the
 * stored values through AuthModel, and after the result dialog closes on success it either logs
 * the user out or updates the cached emergency contact and goes back.
 */
package com.dm.mmc.account;

import android.content.Intent;
import android.text.InputType;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mmc.common.TableListFragment;
import com.dm.mms.enumerate.CodeType;
import com.dm.mms.enumerate.Role;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.AuthModel;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.Login3rdActivity;

import java.util.Locale;

public class AccountSecurityConfigFragment extends TableListFragment {
    /**
     * Client bound to the hosting activity, built once and shared by every request this screen
     * makes.
     */
    private final AuthModel apiInstance;
    private final boolean isChangeLoginPhone;
    /**
     * Starts as the cached login. In change mode the account row can swap it for the cached
     * emergency contact, and the first code request is sent to whichever number it holds.
     */
    private String loginPhone;
    private String loginVerifyCode;
    private String secretPhone;
    private String secretVerifyCode;
    /**
     * Time of the last accepted request for the first code. It starts at zero, so the first
     * request always passes the 60000 ms check.
     */
    private long lastRequestVCTime1;
    /**
     * Same cooldown timestamp for the second code request, tracked apart from the first so the two
     * rows throttle independently.
     */
    private long lastRequestVCTime2;

    public AccountSecurityConfigFragment(CommonListActivity activity, boolean isChangeLoginPhone) {
        super(activity);
        apiInstance = ApiModel.Builder.getInstance(AuthModel.class).context(activity).get();
        this.isChangeLoginPhone = isChangeLoginPhone;
        this.loginPhone = MemCache.getDmAccount().getLogin();

        // In bind mode the second-phone row starts with the existing contact, so its current value
        // is shown. In change mode it stays null until a new number is typed.
        if (!isChangeLoginPhone) {
            this.secretPhone = MemCache.getDmAccount().getEmContact();
        }
    }

    @Override
    protected int[] sectionIds(int level) {
        // The array order fixes the row order: account, get first code, first code, second phone,
        // get second code, second code, confirm.
        return new int[]{
                R.string.account, R.string.account_verify_get_login, R.string.account_verify_code_login,
                R.string.account_secret_phone, R.string.account_verify_get_secret, R.string.account_verify_code_secret,
                R.string.confirm
        };
    }

    @Override
    protected String sourceItem(int cmdStrId) {
        // Only the six mode-dependent labels are overridden; confirm falls through to the
        // superclass label.
        switch (cmdStrId) {
            case R.string.account:
                return isChangeLoginPhone ? "登录手机号码或密保号码" : "登录手机号码";
            case R.string.account_secret_phone:
                return isChangeLoginPhone ? "输入新登录手机号码" : "第二密保手机";
            case R.string.account_verify_code_login:
                return isChangeLoginPhone ? "输入安全验证码" : "输入登录账号验证码";
            case R.string.account_verify_code_secret:
                return isChangeLoginPhone ? "输入新手机验证码" : "输入密保手机验证码";
            case R.string.account_verify_get_login:
                return isChangeLoginPhone ? "获取安全验证码" : "获取登录账号验证码";
            case R.string.account_verify_get_secret:
                return isChangeLoginPhone ? "获取验证码" : "获取密保手机验证码";
            default:
                return super.sourceItem(cmdStrId);
        }

    }


    @Override
    protected String sourceDesc(int cmdStrId) {
        // The two get-code rows and confirm show no stored value, so they defer to the superclass.
        // The other rows echo the fields, which stay null until entered.
        switch (cmdStrId) {
            case R.string.account:
                return loginPhone;
            case R.string.account_secret_phone:
                return secretPhone;
            case R.string.account_verify_code_login:
                return loginVerifyCode;
            case R.string.account_verify_code_secret:
                return secretVerifyCode;
            default:
                return super.sourceDesc(cmdStrId);
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.account:
                inputAccount();
                break;
            case R.string.account_secret_phone:
                inputSecretPhone();
                break;
            case R.string.account_verify_get_login:
                getLoginVerifyCode();
                break;
            case R.string.account_verify_code_login:
                setLoginVerifyCode();
                break;
            case R.string.account_verify_get_secret:
                getSecretVerifyCode();
                break;
            case R.string.account_verify_code_secret:
                setSecretVerifyCode();
                break;
            case R.string.confirm:
                confirm();
                break;
            default:
                break;
        }
    }

    /**
     * Shared numeric prompt used by every input row; the handler receives only text that passes
     * MmcInputDialog.DefaultValidator.
     */
    private void inputNumber(String prompt, String currentText, InputDialog.IInputHandler inputHandler) {
        MmcInputDialog.openInput(this, prompt, currentText, InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator,
                inputHandler);
    }

    private void inputAccount() {
        // In bind mode the account row is read-only, so loginPhone keeps the cached login.
        if (!isChangeLoginPhone)
            return;
        inputNumber("请输入登录手机号或者第二密保手机号", loginPhone, text -> {
            // Only the account's own login or its emergency contact is accepted. Any other number
            // shows a toast and reopens the same dialog.
            if (!text.equals(MemCache.getDmAccount().getLogin()) && !text.equals(MemCache.getDmAccount().getEmContact())) {
                Toast.makeText(mActivity, "您必须输入登录手机或者密保手机的其中一个！", Toast.LENGTH_SHORT).show();
                inputAccount();
            } else {
                loginPhone = text;
                refreshListView();
            }
        });
    }

    private void getLoginVerifyCode() {
        long now = System.currentTimeMillis();
        // Example: if 15400 ms have passed, 15400 / 1000 = 15 and the toast reports 60 - 15 = 45
        // seconds left.
        if (now - lastRequestVCTime1 < 60000) {
            Toast.makeText(mActivity, String.format(Locale.CHINA, "%d秒后可以再次获取验证码", 60 - (int) ((now - lastRequestVCTime1) / 1000)),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The code type depends on the mode. In change mode the number may be the emergency
        // contact picked on the account row.
        apiInstance.requestVerifyCode(loginPhone, (isChangeLoginPhone ? CodeType.CHANGE_LOGIN_PHONE1 : CodeType.EMERGENCY),
                new DefaultApiCallback<ApiResponse>() {
                    @Override
                    public void syncSuccess(final ApiResponse response) {
                        // Only a successful send starts the cooldown, so after a failure the user
                        // can retry at once.
                        if (response.getCode() == IResponseCode.RC_OK) {
                            lastRequestVCTime1 = System.currentTimeMillis();
                        }
                        // Shows a fixed sent message on success, otherwise the server's result
                        // text. The dialog has no follow-up action.
                        ConfirmDialog.open(mActivity,
                                response.getCode() == IResponseCode.RC_OK ? "验证码已发送，请注意查收!" : response.getResult(),
                                "", is -> {
                                });
                    }
                });
    }

    private void setLoginVerifyCode() {
        inputNumber(isChangeLoginPhone ? "请输入验证码" : "请输入登录账号验证码", loginVerifyCode, text -> {
            loginVerifyCode = text;
            refreshListView();
        });
    }

    private void inputSecretPhone() {
        inputNumber(isChangeLoginPhone ? "请输入新手机号" : "请输入密保手机号", secretPhone, text -> {
            secretPhone = text;
            refreshListView();
        });
    }

    private void getSecretVerifyCode() {
        long now = System.currentTimeMillis();
        if (now - lastRequestVCTime2 < 60000) {
            Toast.makeText(mActivity, String.format(Locale.CHINA, "%d秒后可以再次获取验证码", 60 - (int) ((now - lastRequestVCTime2) / 1000)),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Sends to whatever secretPhone holds now: the new number in change mode, or the second
        // phone in bind mode.
        apiInstance.requestVerifyCode(secretPhone, (isChangeLoginPhone ? CodeType.CHANGE_LOGIN : CodeType.EMERGENCY),
                new DefaultApiCallback<ApiResponse>() {
                    @Override
                    public void syncSuccess(final ApiResponse response) {
                        if (response.getCode() == IResponseCode.RC_OK) {
                            lastRequestVCTime2 = System.currentTimeMillis();
                        }
                        ConfirmDialog.open(mActivity,
                                response.getCode() == IResponseCode.RC_OK ? "验证码已发送，请注意查收!" : response.getResult(),
                                "", is -> {
                                });
                    }
                });
    }

    private void setSecretVerifyCode() {
        inputNumber(isChangeLoginPhone ? "请输入新手机验证码" : "请输入密保手机验证码", secretVerifyCode, text -> {
            secretVerifyCode = text;
            refreshListView();
        });
    }

    /**
     * No local check is made here; whatever the fields hold, including null for untouched rows, is
     * passed to the server.
     */
    private void confirm() {
        if (isChangeLoginPhone) {
            // Sends the first code together with the new phone and its code; loginPhone itself is
            // not part of this call.
            apiInstance.changePhoneNumber(loginVerifyCode, secretPhone, secretVerifyCode,
                    new DefaultApiCallback<ApiResponse>() {
                        @Override
                        public void syncSuccess(ApiResponse model) {
                            // The server text is always shown, but the follow-up runs only after
                            // the dialog closes and only on RC_OK.
                            ConfirmDialog.open(mActivity, model.getResult(), "", is -> {
                                if (model.getCode() == IResponseCode.RC_OK) {
                                    // Employees lose their saved preferences and cached login and
                                    // are sent to the login screen without auto-login. Other roles
                                    // return a logout result for the caller to handle. Both paths
                                    // then finish this activity.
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
                            });
                        }
                    });

        } else {
            apiInstance.setEmergency(loginVerifyCode, secretPhone, secretVerifyCode,
                    new DefaultApiCallback<ApiResponse>() {
                        @Override
                        public void syncSuccess(ApiResponse response) {
                            ConfirmDialog.open(mActivity, response.getResult(),
                                    "", is -> {
                                        if (response.getCode() == IResponseCode.RC_OK) {
                                            // The cached account gets the new contact only after
                                            // success, so later screens reading it see the
                                            // confirmed number.
                                            MemCache.getDmAccount().setEmContact(secretPhone);
                                            mActivity.back();
                                        }
                                    });
                        }
                    });
        }
    }
}
