/*
 * Lists cloud backup entries and deletes one on the server once the user confirms. Tapping a
 * SyncFile opens a confirmation dialog, and a positive answer posts a delete request. The request
 * carries the auth token, the entry id and a JSON description of the device. handleResponse parses
 * the reply into an ApiResponse whose code decides between onSuccess and onFail. On success the
 * entry is removed from slist, and the screen then either goes back or redraws.
 */
package com.elvator.support.auth.sync;

import com.alibaba.fastjson.JSON;
import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.auth.ApiResponse;
import com.elvator.support.auth.DAuth;
import com.elvator.support.auth.DeviceFeature;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListDeleteFragment extends CommonListFragment {

    /**
     * This holds the caller's list reference as given, so the removals in onSuccess also change
     * the list the caller holds.
     */
    private final List<SyncFile> slist;

    public SyncListDeleteFragment(CommonListActivity activity, List<SyncFile> slist) {
        super(activity);
        this.slist = slist;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.addAll(slist);
    }

    @Override
    public void onDataItemClicked(final ListItem item) {
        // Only SyncFile rows react to a tap; any other ListItem in the model is ignored.
        if (item instanceof SyncFile) {
            final SyncFile sf = (SyncFile) item;
            ConfirmDialog.open(this, "确定删除云端备份的内容吗?", new FullScreenDialog.onResultListener() {
                @Override
                public void onResult(boolean result) {
                    if (result) {
                        deleteSyncFile(sf);
                    }
                }
            });
        }
    }

    private void deleteSyncFile(final SyncFile sf) {
        // The feature object is filled from the activity and sent below as a JSON string in the
        // device header.
        DeviceFeature feature = new DeviceFeature();
        feature.init(mActivity);

        AsyncPostDialog d = new AsyncPostDialog(mActivity, sf.getSyncType(), "删除备份内容");
        d.setHeader("token", DAuth.getInstance().getAuthToken());
        d.setHeader("id", String.valueOf(sf.getId()));
        d.setHeader("device", JSON.toJSONString(feature));
        d.request(Fusion.getURL("account.service.example/account/", "apisync/backupdelete.do"),
                new AsyncPostDialog.IAsyncPostTask() {
                    // This is shared by the three callbacks and holds the reply parsed by
                    // handleResponse, which onSuccess and onFail read for the result text.
                    ApiResponse ar = null;

                    @Override
                    public boolean onSuccess() {
                        slist.remove(sf);
                        Fusion.syncForceTTS(ar.getResult());
                        // Deleting the last entry leaves nothing to choose, so the screen goes
                        // back instead of showing an empty list.
                        if (Fusion.isEmpty(slist)) {
                            mActivity.back();
                        } else {
                            refreshListView();
                        }
                        return true;
                    }

                    @Override
                    public boolean onFail() {
                        // Server text is reported only when a reply was parsed and carries a
                        // result; otherwise this returns false.
                        if (ar != null && ar.getResult() != null) {
                            Fusion.syncForceTTS(ar.getResult());
                            return true;
                        } else {
                            return false;
                        }
                    }

                    @Override
                    public int handleResponse(String response) throws Exception {
                        ar = JSON.parseObject(response, ApiResponse.class);
                        // A reply that parses to null is mapped to code 1000.
                        return ar != null ? ar.getCode() : 1000;
                    }
                });
    }

    @Override
    public String getPromptText() {
        return "请选择需要删除的数据";
    }
}
