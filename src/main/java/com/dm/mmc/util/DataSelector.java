/*
 * Shows a list of arbitrary objects as a selection screen and hands the picked object to a refresh
 * handler. Rows are the objects themselves when no parser is given, or wrappers carrying a
 * parser-made title and description. On click the wrapper is unwrapped, so the handler gets the
 * original object rather than the row. The array and list entry points both end in the generic
 * list overload that pushes the screen.
 */
package com.dm.mmc.util;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataSelector<T> extends CommonListFragment {

    private final List<T> data;
    private final DataParser<T> dataParser;

    private DataSelector(CommonListActivity mActivity, RefreshRequestHandler handler,
                         List<T> data, DataParser<T> dataParser) {
        super(mActivity, handler);
        this.data = data;
        this.dataParser = dataParser;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        for (T item : data) {
            listModel.add(toListItem(item));
        }
    }

    private ListItem toListItem(T item) {
        if (dataParser == null) {
            // Without a parser the items are used as rows directly, and an item that is not a
            // ListItem becomes null.
            return item instanceof ListItem ? (ListItem) item : null;
        }
        // The description stays null through the DataParser default unless the parser overrides
        // toDescriptionString.
        return new DataItem<>(item, dataParser.toTitleString(item), dataParser.toDescriptionString(item));
    }

    @Override
    public void onCmdItemClicked(CmdListItem cmdListItem) {
        // Command rows go through the same path as data rows.
        onDataItemClicked(cmdListItem);
    }

    public void onDataItemClicked(ListItem listItem) {
        Log.d("DM_DEBUG", JSON.toJSONString(listItem));
        // With no handler the click only logs the item as JSON and does nothing else.
        if (handler == null) {
            return;
        }
        if (listItem instanceof DataItem) {
            handler.onRefreshRequest(((DataItem<?>) listItem).data);
        } else {
            handler.onRefreshRequest(listItem);
        }
    }

    public static void enter(CommonListActivity activity, List<? extends ListItem> items,
                             RefreshRequestHandler handler) {
        enter(activity, items, handler, null);
    }

    public static <T> void enter(CommonListActivity activity, T[] items, RefreshRequestHandler handler,
                                 DataParser<T> dataParser) {
        // The array is copied into a mutable ArrayList so that the list overload can be reused.
        enter(activity, new ArrayList<>(Arrays.asList(items)), handler, dataParser);
    }

    @SuppressWarnings("unchecked")
    public static <T> void enter(CommonListActivity activity, List<T> items, RefreshRequestHandler handler,
                                 DataParser<T> dataParser) {
        activity.enter(new DataSelector<>(activity, handler, items, dataParser));
    }

    @Override
    public String getPromptText() {
        return "数据选择窗口";
    }

    public interface DataParser<T> {
        String toTitleString(T data);

        default String toDescriptionString(T data) {
            return null;
        }
    }

    private static class DataItem<T> extends ListItem {
        T data;
        String title;
        String subItem;

        DataItem(T data, String title, String subItem) {
            this.data = data;
            this.title = title;
            this.subItem = subItem;
        }

        protected String getItem() {
            return title;
        }

        public String getDescription() {
            return subItem;
        }
    }
}
