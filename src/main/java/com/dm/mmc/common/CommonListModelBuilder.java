/*
 * Collects list rows in a fluent chain and copies them into a caller's list model. Each add method
 * wraps an id in an MmcListItem, optionally with a title and description, or takes ready ListItem
 * objects. Every overload with a trailing boolean adds its row only when that flag is true. Rows
 * keep insertion order, and append hands them over once the chain is done.
 */
package com.dm.mmc.common;

import android.app.Activity;
import android.text.TextUtils;

import com.elvator.common.ListItem;
import com.dm.mmc.MmcListItem;

import java.util.ArrayList;
import java.util.List;

public class CommonListModelBuilder {

    private final Activity context;
    private final List<ListItem> itemList = new ArrayList<>();

    private CommonListModelBuilder(Activity context) {
        this.context = context;
    }

    public static CommonListModelBuilder newInstance(Activity nativeActivity) {
        return new CommonListModelBuilder(nativeActivity);
    }

    /**
     * Falls back to the string resource for resId when title is null or empty, so title(id, "")
     * shows the resource text instead of a blank row.
     */
    private String getSafeTitle(int resId, String title) {
        return TextUtils.isEmpty(title) ? context.getString(resId) : title;
    }

    public CommonListModelBuilder single(int resId) {
        itemList.add(new MmcListItem(resId, context));
        return this;
    }

    public CommonListModelBuilder single(int resId, boolean condition) {
        if (condition) {
            single(resId);
        }
        return this;
    }

    public CommonListModelBuilder title(int resId, String title) {
        itemList.add(new MmcListItem(resId, getSafeTitle(resId, title)));
        return this;
    }

    public CommonListModelBuilder title(int resId, String title, boolean condition) {
        if (condition) {
            title(resId, title);
        }
        return this;
    }

    public CommonListModelBuilder description(int resId, String description) {
        itemList.add(new MmcListItem(resId, context, description));
        return this;
    }

    public CommonListModelBuilder description(int resId, String description, boolean condition) {
        if (condition) {
            description(resId, description);
        }
        return this;
    }

    public CommonListModelBuilder multi(int resId, String title, String description) {
        itemList.add(new MmcListItem(resId, getSafeTitle(resId, title), description));
        return this;
    }

    public CommonListModelBuilder multi(int resId, String title, String description, boolean condition) {
        if (condition) {
            multi(resId, title, description);
        }
        return this;
    }

    public CommonListModelBuilder item(ListItem item) {
        itemList.add(item);
        return this;
    }

    public CommonListModelBuilder item(ListItem item, boolean condition) {
        if (condition) {
            item(item);
        }
        return this;
    }

    public CommonListModelBuilder list(List<? extends ListItem> collect) {
        itemList.addAll(collect);
        return this;
    }

    /**
     * Adds the collected rows after whatever listModel already holds. itemList is not cleared, so
     * a second append adds the same rows again.
     */
    public void append(List<ListItem> listModel) {
        listModel.addAll(itemList);
    }
}
