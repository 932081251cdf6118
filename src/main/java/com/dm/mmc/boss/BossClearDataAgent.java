/*
 * Adds a boss-menu entry for wiping server data, shown only when the login's finance settings
 * allow it or in debug builds. Choosing the entry opens a picker of the four clear-data scopes.
 * The chosen scope opens DeleteDataFragment, which asks for a verification code, a typed code and
 * a confirmation before the delete request is posted. After a successful delete, the two broad
 * scopes end the activity with a logout result, and the others just go back.
 */
package com.dm.mmc.boss;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.ApiResponse;
import com.dm.bean.response.IResponseCode;
import com.dm.common.AsyncMemCacheUtils;
import com.dm.dmbtspp.MmcInputDialog;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.MmcListItem;
import com.dm.mmc.R;
import com.dm.mmc.cache.MemCache;
import com.dm.mmc.common.CommonListModelBuilder;
import com.dm.mmc.util.DataSelector;
import com.dm.mms.enumerate.CodeType;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.support.okhttp.inter.DefaultApiCallback;
import com.dm.support.okhttp.model.ApiModel;
import com.dm.support.okhttp.model.AuthModel;
import com.dm.ui.activity.DMFragmentActivity;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Locale;

/**
 * 清除所有数据
 */
class BossClearDataAgent {
    private final CommonListActivity parent;

    protected BossClearDataAgent(CommonListActivity parent) {
        this.parent = parent;
    }

    public void checkClear(List<ListItem> items) {
        // The checks run in order so that a missing login response or finance object stops
        // evaluation before it is dereferenced. Debug mode skips only the clearData flag.
        if (MemCache.getLoginResponse() != null
                && MemCache.getLoginResponse().getFinance() != null
                && (MemCache.getLoginResponse().getFinance().isClearData() || MMCUtil.isDebug)) {
            items.add(new MmcListItem(R.string.boss_clear_data, parent));
        }
    }

    /**
     * Returns true when the click was consumed here, and false so the caller can route other
     * commands.
     */
    public boolean handleClick(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.boss_clear_data:
                enterDeleteDataManage();
                return true;
        }
        return false;
    }

    private void enterDeleteDataManage() {
        DataSelector.enter(parent, ClearDataType.values(),
                object -> {
                    // The instanceof guard ignores anything the selector returns that is not a
                    // ClearDataType.
                    if (object instanceof ClearDataType) {
                        parent.enter(new DeleteDataFragment(parent, ((ClearDataType) object)));
                    }
                },
                type -> type.display
        );
    }

    /**
     * Each scope holds its picker label, its confirmation text, the server path segment for the
     * delete call, and whether success must force a logout. PUBLIC and STORE log out, while
     * CONSUME and CUSTOMER only step back.
     */
    private enum ClearDataType {
        PUBLIC("清除所有数据", "确定要清除所有数据吗？清除后无法恢复，请谨慎操作！！！", "clearaccount", true),
        STORE("清除所有门店内配置和记录", "确定要清除所有门店内的配置和记录吗？清除后无法恢复，请谨慎操作！！！", "clearstore", true),
        CONSUME("清除所有门店内消费数据", "确定要清除所有门店内的消费数据吗？清除后无法恢复，请谨慎操作！！！", "clearconsume", false),
        CUSTOMER("清除所有会员相关数据", "确定要清除所会员相关数据吗？清除后无法恢复，请谨慎操作！！！", "clearcustomer", false);

        final String display;
        final String confirmTIps;
        final String urlPath;
        final boolean needLogout;

        ClearDataType(String display, String confirmTIps, String urlPath, boolean needLogout) {
            this.display = display;
            this.confirmTIps = confirmTIps;
            this.urlPath = urlPath;
            this.needLogout = needLogout;
        }
    }

    /**
     * The fragment acts as the observer of its own delete request, so the onSuccess and onError
     * callbacks below receive that result.
     */
    static class DeleteDataFragment extends CommonListFragment implements SingleObserver<ApiResponse> {
        private final ClearDataType dataType;
        private final ClearDataApi apiInstance;
        private final AuthModel authApiInstance;

        private String verifyCode;
        /**
         * Starts at 0, so the first request sees an elapsed time of the full epoch milliseconds
         * and passes the 60-second throttle.
         */
        private long lastRequestVerifyCodeTime;

        public DeleteDataFragment(CommonListActivity parent, ClearDataType dataType) {
            super(parent);
            this.dataType = dataType;
            this.apiInstance = RetrofitUtils.get(ClearDataApi.class);
            this.authApiInstance = ApiModel.Builder.getInstance(AuthModel.class)
                    .context(parent)
                    .progress(true)
                    .get();
        }

        @Override
        public void fillListView(List<ListItem> listModel) {
            // Rows appear in this order: request a code, the typed code shown as a description,
            // then confirm.
            CommonListModelBuilder.newInstance(mActivity)
                    .single(R.string.getverification)
                    .description(R.string.verificationcode, verifyCode)
                    .single(R.string.confirm)
                    .append(listModel);
        }

        @Override
        public void onCmdItemClicked(CmdListItem item) {
            switch (item.cmdStrId) {
                case R.string.verificationcode:
                    inputVerifyCode();
                    break;
                case R.string.confirm:
                    confirmDelete();
                    break;
                case R.string.getverification:
                    sendVerifyCode();
                    break;
            }
        }

        private void sendVerifyCode() {
            long elapsedTime = System.currentTimeMillis() - lastRequestVerifyCodeTime;
            // For example, 15,000 ms after a successful request, the toast shows 60 - 15 = 45
            // seconds.
            if (elapsedTime < 1000 * 60) {
                Toast.makeText(mActivity, String.format(Locale.CHINA, "%d秒后可重新获取验证码", 60 - ((int) (elapsedTime / 1000))), Toast.LENGTH_SHORT).show();
                return;
            }

            // The code is requested for the logged-in account under the privacy-operation type.
            // The server's message is always toasted.
            authApiInstance.requestVerifyCode(MemCache.getDmAccount().getLogin(), CodeType.PRIVACY_OPERATION, new DefaultApiCallback<ApiResponse>() {
                @Override
                public void syncSuccess(ApiResponse result) {
                    Toast.makeText(mActivity, result.getResult(), Toast.LENGTH_SHORT).show();
                    if (result.getCode() == IResponseCode.RC_OK) {
                        // The cooldown starts only on RC_OK, so a failed request can be retried at
                        // once.
                        lastRequestVerifyCodeTime = System.currentTimeMillis();
                    }
                }
            });
        }

        private void inputVerifyCode() {
            // Numeric input prefilled with the current code. Refreshing the list redraws the
            // description row with the new value.
            MmcInputDialog.openInput(this, "请输入验证码", verifyCode, InputType.TYPE_CLASS_NUMBER, MmcInputDialog.DefaultValidator, text -> {
                verifyCode = text;
                refreshListView();
            });
        }

        private void confirmDelete() {
            // Only emptiness is checked here. Whether the code is correct is decided by the
            // server.
            if (TextUtils.isEmpty(verifyCode)) {
                Toast.makeText(mActivity, "请输入验证码", Toast.LENGTH_SHORT).show();
                return;
            }

            ConfirmDialog.open(mActivity,
                    dataType.confirmTIps,
                    result -> {
                        if (result) {
                            doDelete();
                        }
                    });
        }

        private void doDelete() {
            // The token and current store id are read when the delete runs. Work is subscribed on
            // the IO scheduler so the network call stays off the main thread, and results are
            // observed on the main thread so the callbacks can touch the UI.
            String token = MemCache.getToken();
            int currentStoreId = AsyncMemCacheUtils.getCurrentStore().getId();
            apiInstance.deleteData(dataType.urlPath, token, currentStoreId, verifyCode)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
        }

        @Override
        public void onSubscribe(Disposable d) {

        }

        @Override
        public void onSuccess(ApiResponse response) {
            // The server message is shown for every response code. A non-OK code only dismisses
            // the dialog and leaves this screen open for another try.
            ConfirmDialog.open(mActivity, response.getResult(), "",
                    result -> {
                        if (response.getCode() != IResponseCode.RC_OK) {
                            return;
                        }

                        if (!dataType.needLogout) {
                            mActivity.back();
                        } else {
                            // The logout flag and the RESPONSE_CODE_LOGOUT result let the activity
                            // that started this one act on the logout after finish.
                            Intent intent = new Intent();
                            intent.putExtra("KEY_FRAGMENT_LOGOUT", true);
                            mActivity.setResult(DMFragmentActivity.RESPONSE_CODE_LOGOUT, intent);
                            mActivity.finish();
                        }
                    });
        }

        @Override
        public void onError(Throwable e) {
            // Network or parsing failures are toasted with the exception text, and the screen
            // stays open.
            Toast.makeText(mActivity, "删除数据异常！" + e, Toast.LENGTH_SHORT).show();
        }
    }
}
