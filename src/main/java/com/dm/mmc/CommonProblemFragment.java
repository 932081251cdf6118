/*
 * Lists the question items it is given; clicking one opens ContentShowActivity with that item's
 * answer passed under the "ContentDetail" extra.
 */
package com.dm.mmc;

import android.content.Intent;

import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.ui.activity.tool.ContentShowActivity;

import java.util.ArrayList;
import java.util.List;

public class CommonProblemFragment extends CommonListFragment {
    /**
     * Holds the list passed to the constructor, so later changes by the caller show on the next
     * fill.
     */
    ArrayList<CommonProblemItem> dataList;

    public CommonProblemFragment(CommonListActivity mActivity, ArrayList<CommonProblemItem> dataList) {
        super(mActivity);
        this.dataList = dataList;
    }

    public CommonProblemFragment(CommonListActivity mActivity, ArrayList<CommonProblemItem> dataList, RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.dataList = dataList;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.addAll(dataList);
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        if (listItem instanceof CommonProblemItem) {
            Intent intent = new Intent(mActivity, ContentShowActivity.class);
            intent.putExtra("ContentDetail", ((CommonProblemItem)listItem).getAnswer());
            mActivity.startActivity(intent);
        }
    }

    @Override
    public String getPromptText() {
        return "常见问题界面";
    }
}
