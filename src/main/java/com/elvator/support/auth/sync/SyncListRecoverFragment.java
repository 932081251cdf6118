/*
 * Shows the backups of one SyncType and, after confirmation, hands the tapped entry to the
 * caller's IOnRecoverHandler; the fragment performs no restore itself. Both the prompt text and
 * the confirmation message include the type's name.
 */
package com.elvator.support.auth.sync;

import com.elvator.common.ListItem;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class SyncListRecoverFragment extends CommonListFragment {

    private final SyncType syncType;
    private final List<SyncFile> list;
    private final IOnRecoverHandler handler;

    public SyncListRecoverFragment(CommonListActivity activity, SyncType syncType, List<SyncFile> list, IOnRecoverHandler handler) {
        super(activity);
        this.syncType = syncType;
        this.list = list;
        this.handler = handler;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.addAll(list);
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Rows that are not SyncFile instances are ignored.
        if (item instanceof SyncFile) {
            restore((SyncFile) item);
        }
    }

    private void restore(final SyncFile sf) {
        // The message names the entry's item and the type. handler.run is called only on a
        // positive result, so cancelling leaves everything unchanged.
        ConfirmDialog.open(mActivity, "您确定恢复" + sf.getItem() + "的" + syncType.getName() + "吗?",
                new FullScreenDialog.onResultListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    handler.run(sf);
                }
            }
        });
    }

    @Override
    public String getPromptText() {
        return "请选择需要恢复的" + syncType.getName() + "数据";
    }
}
