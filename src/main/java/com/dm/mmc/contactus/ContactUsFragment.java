/*
 * Shows a list of staff fetched from a remote service and places a phone call to whichever entry
 * the user taps. doPreFillList starts the fetch on the io scheduler, and onSuccess runs on the
 * main thread, where it stores the items and refreshes the list; an empty result or an error
 * leaves the screen instead. A tap stores the staff phone number in selectedTel, which both the
 * permission check and the shared permission callback read later. On newer platforms the call
 * waits for the activity's permission result; otherwise it is placed at once.
 */
package com.dm.mmc.contactus;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.dm.bean.response.QueryResponse;
import com.dm.mmc.MMCUtil;
import com.dm.mmc.common.TableListFragment;
import com.dm.support.okhttp.RetrofitUtils;
import com.dm.ui.activity.DMFragmentActivity;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ContactUsFragment extends TableListFragment implements SingleObserver<QueryResponse<StaffEntity>> {
    private List<StaffEntity> staffEntityList;
    private final StaffApi staffApiClient;
    private String selectedTel;

    public ContactUsFragment(CommonListActivity aBaseActivity) {
        super(aBaseActivity);
        // The base URL is a fixed test address when MMCUtil.isDebug is set; otherwise it is the
        // account service stored in PreferenceCache for this activity.
        staffApiClient = RetrofitUtils.get(MMCUtil.isDebug ? "https://test.backend.example/mml/" : com.dm.mmc.cache.PreferenceCache.getAccountService(aBaseActivity), StaffApi.class);
    }

    @Override
    protected boolean doPreFillList() {
        // While the list is still null this returns true, telling the base class the fill is
        // pending. Once onSuccess has stored a non-null list, later calls return false and rows
        // come from sectionData.
        if (this.staffEntityList == null) {
            staffApiClient.listStaff()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this);
            return true;
        }
        return false;
    }

    @Override
    protected boolean sectionIsData(final int section) {
        return true;
    }

    @Override
    protected List<? extends ListItem> sectionData(final int section) {
        // Every section returns the same staff list, so the number of sections drawn is left to
        // the base class.
        return this.staffEntityList;
    }

    @Override
    public void onSubscribe(final Disposable d) {
    }

    @Override
    public void onSuccess(final QueryResponse<StaffEntity> staffEntityQueryResponse) {
        // An empty or null item list shows a prompt and leaves the screen rather than drawing an
        // empty list.
        this.staffEntityList = staffEntityQueryResponse.getItems();
        if (Fusion.isEmpty(this.staffEntityList)) {
            MMCUtil.syncForcePrompt("抱歉，暂无特殊客服列表！");
            this.mActivity.back();
        } else {
            this.refreshListView();
        }
    }

    @Override
    public void onError(final Throwable e) {
        // Any fetch failure prompts the user and then leaves the screen.
        MMCUtil.syncForcePrompt("抱歉，获取特殊客服列表失败！");
        this.mActivity.back();
    }

    @Override
    public void onDataItemClicked(final ListItem item) {
        if (item instanceof StaffEntity) {
            final StaffEntity staffEntity = (StaffEntity)item;
            // The number is kept in a field because the permission callback runs later and has no
            // access to the tapped item.
            this.selectedTel = staffEntity.getTel();
            this.checkCallPhonePermission();
        }
    }

    private void checkCallPhonePermission() {
        // An empty number stops here, before any permission request or callback registration.
        if (Fusion.isEmpty(this.selectedTel)) {
            MMCUtil.syncPrompt("号码为空,不能拨打");
            return;
        }
        // The runtime check only applies from API 23 upward and only when the host can relay
        // permission results. Request code 26 must match the checks in permissionCheckCallback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && this.mActivity instanceof DMFragmentActivity) {
            ((DMFragmentActivity)this.mActivity).addPermissionCallback(this.permissionCheckCallback);
            ((DMFragmentActivity)this.mActivity).checkPermission(26, "android.permission.CALL_PHONE");
        }
        else {
            this.makePhoneCall(this.mActivity, this.selectedTel);
        }
    }

    private void makePhoneCall(final Context context, final String phoneNumber) {
        Intent it = new Intent("com.elvator.phonepackage.makephonecall");
        it.putExtra("PhoneNumber", phoneNumber);
        // An activity that handles the custom call action is preferred; if none resolves, this
        // falls back to the standard CALL intent with a tel: URI.
        if (context.getPackageManager().resolveActivity(it, PackageManager.MATCH_DEFAULT_ONLY) == null) {
            it = new Intent("android.intent.action.CALL", Uri.parse("tel:" + phoneNumber));
        }
        context.startActivity(it);
    }

    /**
     * This callback is registered with the activity before each permission check and removed after
     * either outcome, so one registration handles one result.
     */
    private final DMFragmentActivity.OnCheckPermissionCallback permissionCheckCallback = new DMFragmentActivity.OnCheckPermissionCallback() {
        @Override
        public void checkSuccess(final int requestCode) {
            if (requestCode == 26) {
                ContactUsFragment.this.makePhoneCall(ContactUsFragment.this.mActivity, ContactUsFragment.this.selectedTel);
            }
            if (ContactUsFragment.this.mActivity instanceof DMFragmentActivity) {
                ((DMFragmentActivity)ContactUsFragment.this.mActivity).delPermissionCallback(ContactUsFragment.this.permissionCheckCallback);
            }
        }

        @Override
        public void checkFailed(final int requestCode) {
            if (requestCode == 26) {
                // Without the call permission, DIAL opens the dialer with the number filled in and
                // leaves placing the call to the user.
                final Intent intent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + ContactUsFragment.this.selectedTel));
                ContactUsFragment.this.mActivity.startActivity(intent);
            }
            if (ContactUsFragment.this.mActivity instanceof DMFragmentActivity) {
                ((DMFragmentActivity)ContactUsFragment.this.mActivity).delPermissionCallback(ContactUsFragment.this.permissionCheckCallback);
            }
        }
    };
}
