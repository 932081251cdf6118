/*
 * Base for paged lists: the first fill only asks the subclass for page 1 and shows nothing. The
 * subclass's syncItems loads a page and calls setItems, which stores it and redraws. Later fills
 * wrap the items in previous and next rows, based on the stored pagination's flags.
 */
package com.dm.mmc;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.bean.Pagination;

import java.util.ArrayList;
import java.util.List;

abstract public class CommonPageListFragment extends CommonListFragment {

    protected List<ListItem> items = null;
    protected Pagination currentPagination = null;

    public CommonPageListFragment(CommonListActivity activity) {
        super(activity);
    }

    public void fillListView(List<ListItem> listModel) {
        if (null == items) {
            syncItems(1);
            return;
        } else {
            if (null != currentPagination && currentPagination.isHasPrev()) {
                listModel.add(new CmdListItem(R.string.previouspage, mActivity.getString(R.string.previouspage))); // 上一页
            }
            listModel.addAll(items);
            if (null != currentPagination && currentPagination.isHasNext()) {
                listModel.add(new CmdListItem(R.string.nextpage, mActivity.getString(R.string.nextpage))); // 下一页
            }
        }
    }

    @Override
    public void onCmdItemClicked(CmdListItem item) {
        switch (item.cmdStrId) {
            case R.string.nextpage:
                // Page numbers are relative to currentPagination; these rows are only listed when
                // it is non-null.
                syncItems(currentPagination.getPage() + 1);
                break;
            case R.string.previouspage:
                syncItems(currentPagination.getPage() - 1);
                break;
        }
    }

    /**
     * Reuses the same list, clearing it first, so a previous page's items never mix with the new
     * ones.
     */
    protected void setItems(List<? extends ListItem> data, Pagination pagination) {

        if (null == items)
            items = new ArrayList<>();
        else
            items.clear();
        items.addAll(data);
        currentPagination = pagination;
        refreshListView();
    }

    protected abstract void syncItems(int page);
}
