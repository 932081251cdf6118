/*
 * Lists deleted records supplied by a DataRecoveryHelper and restores one when the user confirms a
 * tap. The constructor registers the fragment as the helper's callback. The first fillListView,
 * when nothing is cached, asks the helper for data. The helper answers through
 * onGetInvalidDataList, which caches the list and refreshes. After a successful recovery the list
 * is requested again, so the restored record drops out.
 */
package com.dm.mmc.recovery;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mms.entity.BeanListItem;

import java.util.List;

public class DataRecoveryFragment<T extends BeanListItem> extends CommonListFragment implements OnDataRecoveryCallback<T> {

    private final DataRecoveryHelper<T> helper;
    /**
     * Null means not loaded yet, which triggers a request. An empty list means loaded with nothing
     * to show.
     */
    private List<DataRecoveryItem<T>> invalidList = null;

    public DataRecoveryFragment(CommonListActivity activity, DataRecoveryHelper<T> helper) {
        super(activity);
        this.helper = helper;
        // The helper keeps a single callback, so the last fragment built for it receives the
        // results.
        helper.setCallback(this);
    }

    @Override
    public void fillListView(List<ListItem> listItemList) {
        if (helper == null) {
            ConfirmDialog.open(mActivity, "没有需要恢复的数据！", "", result -> new Handler(Looper.getMainLooper()).postDelayed(mActivity::back, 64));
            return;
        }
        // The first pass shows no rows. The rows appear when onGetInvalidDataList calls
        // refreshListView.
        if (invalidList == null) {
            helper.requestInvalidData();
        } else {
            listItemList.addAll(invalidList);
        }
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof DataRecoveryItem) {
            // The id is read before the dialog opens so the confirm lambda does not need the list
            // item.
            int id = ((DataRecoveryItem<?>) listItem).getId();
            ConfirmDialog.open(mActivity, "确定要恢复该数据吗？", result -> {
                if (!result) {
                    return;
                }
                helper.recoveryItem(id);
            });
        }
    }

    @Override
    public void onGetInvalidDataList(List<DataRecoveryItem<T>> invalidDataList) {
        // Cached even when empty, so a later fill does not request again until clearInvalidData
        // resets it.
        this.invalidList = invalidDataList;
        if (Fusion.isEmpty(invalidDataList)) {
            ConfirmDialog.open(mActivity, "没有可恢复数据", "", result -> mActivity.back());
        } else {
            refreshListView();
        }
    }

    @Override
    public void onRecoveryResult(boolean success, String message) {
        ConfirmDialog.open(mActivity, message, "", result -> {
            if (success) {
                // Only a success re-requests the list. A failure shows the server message and
                // keeps the current rows.
                helper.requestInvalidData();
            }
        });
    }

    public void clearInvalidData() {
        if (invalidList != null) {
            // Clearing in place also empties the list object the helper delivered; setting null
            // makes the next fill fetch again.
            invalidList.clear();
            invalidList = null;
        }
    }

    public final String getCriteriaName() {
        return helper.getCustomCriteriaName();
    }

    public final String getFragmentName() {
        return helper.helperName;
    }

    public String buildCustomCriteria(String customInput) {
        // Empty or null input returns null without asking the helper.
        if (TextUtils.isEmpty(customInput)) {
            return null;
        }
        return helper.buildCustomCriteria(customInput);
    }

    public void setCriteria(String criteria) {
        helper.setCriteria(criteria);
    }

    @Override
    public String getPromptText() {
        return "数据恢复窗口";
    }
}
