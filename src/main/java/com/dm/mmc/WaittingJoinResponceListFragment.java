/*
 * Shows the pending join request and lets the user withdraw it. The row's text depends on whether
 * the cached store and the applicant's creation date are present. Any command tap opens a
 * confirmation. On confirm, the cancel request is posted with the token, store id and applicant id
 * from the cached login response. On success, this activity is replaced by DMFragmentActivity
 * opened on the no_role fragment.
 */
package com.dm.mmc;

import android.content.Intent;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.response.LoginResponse;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.entity.Applicant;
import com.dm.mms.entity.Store;
import com.dm.ui.activity.DMFragmentActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class WaittingJoinResponceListFragment extends CommonListFragment {

    @Override
    public void fillListView(List<ListItem> listModel) {
        Store fStore = MemCache.getStore();
        Applicant applicant = MemCache.getApplicant();
        // Formats the request time as year, month and day with Chinese unit characters, followed
        // by hour:minute:second.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");

        Date date = applicant.getCdate();
        // Handles three cases. Store and date give the shop name plus the time, a date alone gives
        // only the time, and with no date the row shows just its title.
        if (fStore != null && date != null) {
            listModel.add(new MmcListItem(R.string.revokejoin, mActivity.getString(R.string.revokejoin), fStore.getShopName() + "，申请时间：" + dateFormat.format(date)));
        } else if (date != null) {
            listModel.add(new MmcListItem(R.string.revokejoin, mActivity.getString(R.string.revokejoin), "申请时间：" + dateFormat.format(date)));
        } else {
            listModel.add(new MmcListItem(R.string.revokejoin, mActivity.getString(R.string.revokejoin)));
        }
    }

    public WaittingJoinResponceListFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {

        // Ignores which item was tapped, so every command goes through this confirmation.
        ConfirmDialog.open(this, "确定要撤销加入申请吗？", new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean confirm) {
                if (confirm) {
                    LoginResponse currentLoginResponse = MemCache.getLoginResponse();
                    // The ids sent come from the login response's sent applicant and its store,
                    // not from the MemCache applicant used to fill the row.
                    Applicant applicantSent = currentLoginResponse.getApplicantSent();
                    Store store = currentLoginResponse.getStore();
                    AsyncPostDialog dialog = new AsyncPostDialog(mActivity, null, "撤销加入申请");
                    dialog.setHeader("token", MemCache.getToken());
                    dialog.setHeader("storeid", String.valueOf(store.getId()));
                    dialog.setHeader("id", String.valueOf(applicantSent.getId()));
                    dialog.request(MMCUtil.getUrl("api/applicant/cancel.do"), new ApiResponseIAsyncPostTask() {
                        @Override
                        public boolean onSuccess() {
                            MMCUtil.syncForcePrompt("撤销成功");
                            // Opens DMFragmentActivity on no_role and finishes this activity, so
                            // back does not return to the waiting screen.
                            Intent intent = new Intent(getActivity(), DMFragmentActivity.class);
                            intent.putExtra("KEY_FRAGMENT_ID", R.id.no_role);
                            getActivity().startActivity(intent);
                            getActivity().finish();
                            return true;
                        }
                    });
                }
            }
        });

    }

    @Override
    public String getPromptText() {
        return "等待老板处理加入申请界面";
    }
}
