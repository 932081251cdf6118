/*
 * Drives a list-based form for resetting the password of the phone number stored in preferences.
 * fillListView builds the rows, onCmdItemClicked sends each command row to its handler, and the
 * input dialogs write the typed values into fields and rebuild the list. The verify-code request
 * reports back to this fragment's own callback methods, which record when a request succeeded.
 * confirm validates the fields, hashes the password and sends the reset with device details; on
 * RC_OK, logout clears the cached login and opens the login screen.
 */
package com.dm.mmc.account;

import android.content.Intent;
import android.os.Build;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.auth.DeviceFeature;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.mms.enumerate.CodeType;
import com.dm.support.okhttp.inter.ApiCallback;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.AuthModel;
import com.dm.ui.activity.Login3rdActivity;

import java.util.List;

public class ForgetPasswordFragment extends CommonListFragment implements ApiCallback<ApiResponse> {

    private final String userLoginPhone;
    private final AuthModel authApiClient;

    /**
     * These fields stay null until a dialog fills them in, and fillListView reads them each time
     * it rebuilds the rows.
     */
    private String verifyCode;
    private String newPassword;
    private String confirmPassword;

    /**
     * Set only when a verify-code request gets RC_OK; it starts at 0, so the first request is
     * never held back.
     */
    private long lastRequestVerifyCodeTime;

    private ForgetPasswordFragment(CommonListActivity parent) {
        super(parent);
        userLoginPhone = PreferenceCache.getAccountTel(parent);
        // The same client, built with its progress display turned on, serves both the verify-code
        // and reset-password requests.
        authApiClient = ApiModel.Builder.getInstance(AuthModel.class).context(parent).progress(true).get();
    }

    public static void enter(CommonListActivity parent) {
        parent.enter(new ForgetPasswordFragment(parent));
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        // Without a stored phone number neither request can be made, so the screen leaves instead
        // of showing the form.
        if (TextUtils.isEmpty(userLoginPhone)) {
            MMCUtil.syncPrompt("账号信息错误！");
            mActivity.back();
            return;
        }

        listModel.add(new MmcListItem(R.string.phone_number, mActivity, userLoginPhone));
        listModel.add(new MmcListItem(R.string.getverification, mActivity));
        listModel.add(new MmcListItem(R.string.inputverification, mActivity, verifyCode));
        listModel.add(new MmcListItem(R.string.newpassword1, mActivity, securityCode(newPassword)));
        listModel.add(new MmcListItem(R.string.confirm_new_password, mActivity, securityCode(confirmPassword)));
        listModel.add(new MmcListItem(R.string.confirm, mActivity));

    }


    @Override
    public void onCmdItemClicked(CmdListItem item) {
        // Clicks on rows with no case here, such as the phone-number row, do nothing.
        switch (item.cmdStrId) {
            case R.string.getverification:
                getVerifyCode();
                break;
            case R.string.inputverification:
                inputVerifyCode();
                break;
            case R.string.newpassword1:
                inputNewPassword();
                break;
            case R.string.confirm_new_password:
                inputConfirmPassword();
                break;
            case R.string.confirm:
                confirm();
            default:
                break;
        }
    }

    /**
     * A non-empty value always shows as six asterisks, whatever its length, so the row does not
     * reveal the password length.
     */
    private String securityCode(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }
        return "******";
    }

    private void getVerifyCode() {
        // A new code may only be requested 60 seconds after the last successful request
        long timeLeft = System.currentTimeMillis() - lastRequestVerifyCodeTime;
        // The value is the time elapsed since the last success; for example, after 15,000 ms the
        // prompt shows 60 - 15 = 45 seconds left.
        if (timeLeft < 60000) {
            MMCUtil.syncForcePrompt("验证码已发送，请" + (60 - timeLeft / 1000) + "秒后再尝试重新获取");
            return;
        }

        // Passes this fragment as the callback, so the result arrives in syncSuccess(ApiResponse)
        // or syncFailed below.
        authApiClient.requestVerifyCode(userLoginPhone, CodeType.RESET, this);
    }

    private void inputVerifyCode() {
        MmcInputDialog.openInput(this, "请输入验证码", verifyCode, InputType.TYPE_CLASS_NUMBER,
                MmcInputDialog.DefaultValidator, text -> {
                    // Storing the text and then refreshing makes the row show the new value right
                    // away.
                    verifyCode = text;
                    refreshListView();
                });
    }

    private void inputNewPassword() {
        MmcInputDialog.openInput(this, "请输入新密码", newPassword,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                MmcInputDialog.DefaultValidator, text -> {
                    newPassword = text;
                    refreshListView();
                });
    }

    private void inputConfirmPassword() {
        MmcInputDialog.openInput(this, "请再次输入新密码", confirmPassword,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                MmcInputDialog.DefaultValidator, text -> {
                    confirmPassword = text;
                    refreshListView();
                });
    }

    private void confirm() {
        // Checks run in order and stop at the first failure, so "abc12" with a code entered is
        // rejected for length before the two entries are compared.
        if (TextUtils.isEmpty(verifyCode)) {
            MMCUtil.syncPrompt("请输入验证码！");
            return;
        }
        if (TextUtils.isEmpty(newPassword) || newPassword.length() < 6) {
            MMCUtil.syncPrompt("请至少输入6位密码！");
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            MMCUtil.syncPrompt("两次输入的密码不一致！");
            return;
        }

        // Only the MD5 form from MMCUtil is sent, not the typed password.
        String md5pwd = MMCUtil.getMD5passwd(newPassword);
        String mac = null;
        String imei = null;
        String model = null;
        String osVersion = null;
        // Model and SDK level are read first; if the MAC or IMEI lookup throws, the values not yet
        // set stay null and the reset is still sent.
        try {
            model = Build.MODEL;
            osVersion = String.valueOf(Build.VERSION.SDK_INT);
            mac = DeviceFeature.getMAC(mActivity);
            imei = DeviceFeature.getIMEI(mActivity);
        } catch (Exception ignored) {
        }

        authApiClient.resetPassword(userLoginPhone, md5pwd, verifyCode, mac, imei, model, osVersion, new DefaultApiCallback<ApiResponse>() {
            @Override
            public void syncSuccess(ApiResponse result) {
                MMCUtil.syncPrompt(result.getResult() + "，登录信息已失效，请重新登录。");
                // The prompt shows for any answer, but logout runs only on RC_OK.
                if (result.getCode() == IResponseCode.RC_OK) {
                    logout();
                }
            }
        });
    }

    /**
     * Clears both the stored preferences and the in-memory login response, then finishes this
     * activity after starting the login screen with auto-login turned off.
     */
    private void logout() {
        PreferenceCache.clearPreference();
        MemCache.setLoginResponse(null);
        Intent intent = new Intent(mActivity, Login3rdActivity.class);
        intent.putExtra("INTENT_KEY_AUTO_LOGIN", false);
        mActivity.startActivity(intent);
        mActivity.finish();
    }

    @Override
    public void syncSuccess(ApiResponse result) {
        // Only a successful request starts the 60-second wait; after a failed one the user can ask
        // again at once.
        if (result.getCode() == IResponseCode.RC_OK) {
            lastRequestVerifyCodeTime = System.currentTimeMillis();
        }
        MMCUtil.syncPrompt(result.getResult());
    }

    @Override
    public void syncFailed() {
        // Leaves lastRequestVerifyCodeTime unchanged, so a retry is not held back.
        MMCUtil.syncPrompt("验证码获取失败！");
    }

    @Override
    public void syncSuccess() {

    }
}
