/*
 * Shows a fixed list under a given prompt and passes every click back to the refresh handler. A
 * command row sends its cmdStrId, while a data row sends the clicked item itself. The data list is
 * added as given on each fill, so the caller decides its order and contents.
 */
package com.dm.mmc.common;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class DataSelectedFragment extends CommonListFragment {

    private final List<? extends ListItem> data;
    private final String fragmentName;

    public DataSelectedFragment(CommonListActivity parentActivity, RefreshRequestHandler refreshRequestHandler, String fragmentName, List<? extends ListItem> data) {
        super(parentActivity, refreshRequestHandler);
        this.fragmentName = fragmentName;
        this.data = data;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.addAll(data);
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdItem) {
        handler.onRefreshRequest(cmdItem.cmdStrId);
    }

    @Override
    public void onDataItemClicked(ListItem listItem) {
        handler.onRefreshRequest(listItem);
    }

    @Override
    public String getPromptText() {
        return fragmentName;
    }
}
