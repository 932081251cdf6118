/*
 * Opens a multiple-selection screen over BeanListItem entities and returns the final selection to
 * a refresh handler. The entry overloads differ in how the initial selection is given: none, a set
 * of ids, or a list of already selected items whose ids are gathered into such a set. The id-based
 * variants write the selected flag onto every item of the source list before the screen is pushed.
 */
package com.dm.mmc.util;

import com.elvator.support.ui.CommonListActivity;
import com.dm.mmc.MultipleSelCommonListFragment;
import com.dm.mms.entity.BeanListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultipleSelector<T extends BeanListItem> extends MultipleSelCommonListFragment {

    private final List<T> items;
    private final String promptText;

    private MultipleSelector(CommonListActivity mActivity, RefreshRequestHandler handler,
                             List<T> items, String promptText, boolean notMultipleOption) {
        super(mActivity, handler, notMultipleOption);
        this.items = items;
        this.promptText = promptText;
    }

    @Override
    public String getPromptText() {
        return promptText;
    }

    protected List<BeanListItem> getListItems() {
        // Copies into a new list typed as BeanListItem so that the subclass element type fits the
        // base signature.
        return new ArrayList<>(items);
    }

    protected void onSelectedFinish(List<BeanListItem> itemsSelected) {
        handler.onRefreshRequest(itemsSelected);
    }

    public static <T extends BeanListItem> void enter(CommonListActivity activity, RefreshRequestHandler handler,
                                                      List<T> listDataSource, String promptText, boolean notMultipleOption) {
        activity.enter(new MultipleSelector<>(activity, handler, listDataSource, promptText, notMultipleOption));
    }

    public static <T extends BeanListItem> void enter(CommonListActivity activity, RefreshRequestHandler handler,
                                                      List<T> listDataSource, String promptText) {
        enter(activity, handler, listDataSource, promptText, false);
    }

    //将之前已经选中的值设置为默认
    public static <T extends BeanListItem> void enter(CommonListActivity activity, RefreshRequestHandler handler,
                                                      List<T> listDataSource, Set<Integer> selectIds, String promptText) {
        // Every item is set explicitly, so flags left from an earlier use are cleared; for example
        // ids {2} over items 1, 2 and 3 leave only item 2 selected. The passed items themselves
        // are changed.
        for (T entity : listDataSource) {
            if (selectIds.contains(entity.getId())) {
                entity.setSelected(true);
            } else {
                entity.setSelected(false);
            }
        }
        enter(activity, handler, listDataSource, promptText);
    }

    public static <T extends BeanListItem> void enter(CommonListActivity activity, RefreshRequestHandler handler,
                                                      List<T> lstDataSource, List<T> lstSelectedItems, String promptText) {
        // Selection is matched by id, not by object identity, so the selected items may be
        // different instances from those in the source list.
        Set<Integer> selectedIds = new HashSet<>();
        for (T beanListItem : lstSelectedItems) {
            selectedIds.add(beanListItem.getId());
        }
        enter(activity, handler, lstDataSource, selectedIds, promptText);
    }
}
