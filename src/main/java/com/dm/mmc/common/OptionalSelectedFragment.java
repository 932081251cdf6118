/*
 * Presents a list of choices under a prompt and reports the chosen row to the refresh handler:
 * command rows by cmdStrId, data rows by the item. The static enter overloads build the rows from
 * a ready list, from string resource ids or from InfoOperate constants, then push the fragment
 * onto the activity. OptionalItemBuilder assembles such a list and replaces an earlier row when
 * the same id is put again.
 */
package com.dm.mmc.common;

import android.content.Context;

import com.elvator.common.CmdListItem;
import com.elvator.common.ListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.dm.mmc.InfoOperate;
import com.dm.mmc.MmcListItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class OptionalSelectedFragment extends CommonListFragment {

    /**
     * Holds the caller's list itself, not a copy, so both setItems and outside changes to that
     * list alter what the next fill shows.
     */
    private final List<ListItem> items;

    private final String prompt;

    public OptionalSelectedFragment(CommonListActivity parentActivity,
                                    RefreshRequestHandler refreshRequestHandler,
                                    String prompt, List<ListItem> items) {
        super(parentActivity, refreshRequestHandler);

        this.items = items;
        this.prompt = prompt;
    }

    @Override
    public void fillListView(List<ListItem> listModel) {
        listModel.addAll(items);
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
        return prompt;
    }

    /**
     * Clears and refills the shared list in place rather than swapping the reference, because
     * items is final; the caller's list object is the one that changes.
     */
    public void setItems(List<ListItem> items) {
        this.items.clear();
        this.items.addAll(items);
    }

    public static void enter(CommonListActivity mActivity, RefreshRequestHandler handler, String prompt, List<ListItem> list) {
        OptionalSelectedFragment fragment = new OptionalSelectedFragment(mActivity, handler, prompt, list);
        mActivity.enter(fragment);
    }

    public static void enter(CommonListActivity mActivity, RefreshRequestHandler handler, String prompt, int... infoArr) {
        List<ListItem> list = new ArrayList<>();
        for (int i : infoArr) {
            MmcListItem listItem = new MmcListItem(i, mActivity);
            list.add(listItem);
        }

        OptionalSelectedFragment fragment = new OptionalSelectedFragment(mActivity, handler, prompt, list);
        mActivity.enter(fragment);
    }

    /**
     * Uses each constant's ordinal as the row id, so a row's id is that constant's position in
     * declaration order.
     */
    public static void enter(CommonListActivity mActivity, RefreshRequestHandler handler, String prompt, InfoOperate... infoArr) {
        List<ListItem> list = new ArrayList<>();
        for (InfoOperate nativeInfoOperate : infoArr) {
            MmcListItem listItem = new MmcListItem(nativeInfoOperate.ordinal(), nativeInfoOperate.getName());
            list.add(listItem);
        }

        OptionalSelectedFragment fragment = new OptionalSelectedFragment(mActivity, handler, prompt, list);
        mActivity.enter(fragment);
    }

    public static class OptionalItemBuilder {
        private final List<ListItem> items = new ArrayList<>();
        private final Set<Integer> resIds = new HashSet<>();

        private OptionalItemBuilder() {
        }

        public static OptionalItemBuilder newInstance() {
            return new OptionalItemBuilder();
        }

        /**
         * Returns the live list, not a copy, so later put or remove calls still change it.
         */
        public List<ListItem> build() {
            return items;
        }

        /**
         * An id that is already present is removed first, and the new row is appended at the end.
         * For example, put(5,"a"), put(7,"b"), put(5,"c") leaves rows 7:"b" then 5:"c".
         */
        public OptionalItemBuilder put(int resId, String item) {
            if (resIds.contains(resId)) {
                remove(resId);
            }

            resIds.add(resId);

            items.add(new MmcListItem(resId, item));
            return this;
        }

        public OptionalItemBuilder put(int resId, String item, String desc) {
            if (resIds.contains(resId)) {
                remove(resId);
            }

            resIds.add(resId);

            items.add(new MmcListItem(resId, item, desc));

            return this;
        }

        public OptionalItemBuilder put(int resId, Context context) {
            if (resIds.contains(resId)) {
                remove(resId);
            }

            resIds.add(resId);

            items.add(new MmcListItem(resId, context.getString(resId)));
            return this;
        }

        /**
         * Uses the resource string as a format pattern for args; a resource "%d items" with args 3
         * gives "3 items".
         */
        public OptionalItemBuilder put(int titleResId, Context context, Object... args) {
            if (resIds.contains(titleResId)) {
                remove(titleResId);
            }

            resIds.add(titleResId);

            String realValue = String.format(context.getString(titleResId), args);

            items.add(new MmcListItem(titleResId, realValue));
            return this;
        }

        /**
         * Drops the id from the set and deletes the first MmcListItem whose cmdStrId equals resId.
         * The loop breaks right after the removal, because going on iterating a list that was just
         * changed would throw ConcurrentModificationException. Rows of other ListItem types are
         * never matched.
         */
        public OptionalItemBuilder remove(int resId) {
            resIds.remove(resId);

            for (ListItem item : items) {
                if (item instanceof MmcListItem) {
                    if (((MmcListItem) item).cmdStrId == resId) {
                        items.remove(item);
                        break;
                    }
                }
            }

            return this;
        }
    }

}
