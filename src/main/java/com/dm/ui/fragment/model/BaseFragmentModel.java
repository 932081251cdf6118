package com.dm.ui.fragment.model;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.dm.mmc.R;
import com.dm.mmc.cache.PreferenceCache;
import com.dm.ui.activity.CustomerInfoBuildActivity;
import com.dm.ui.activity.DMFragmentActivity;
import com.dm.ui.activity.WeChatCustomerServerActivity;
import com.dm.ui.adapter.SimpleRecyclerAdapter;

import java.util.List;

/**
 * Base of the tab models: each subclass decides which string resource ids its tab shows. A click
 * on an item opens DMFragmentActivity keyed by that id, unless the filter holds it back.
 */
public abstract class BaseFragmentModel {

    protected FragmentActivity activity;

    /**
     * Columns of the grid the items are laid out in.
     */
    public int spanCount = 1;

    /**
     * Text and spoken description shown when the list is empty.
     */
    public String noneInfo = "没有数据";
    public String noneDescription = "没有数据";

    /**
     * Asked first on every click; returning false keeps the click from opening a screen.
     */
    public OnItemClickFilter filter;

    public abstract List<Integer> getResIdList();

    public SimpleRecyclerAdapter.CallBack getCallBack() {
        return resId -> {
            if (filter != null && !filter.onItemClickFilter(resId)) {
                return;
            }
            if (activity == null) {
                return;
            }
            // As on the home cards: WeChat service and, with the new method, member creation have
            // their own activities; every other item opens DMFragmentActivity keyed by its id.
            if (resId == R.string.wxkf) {
                activity.startActivityForResult(new Intent(activity, WeChatCustomerServerActivity.class), WeChatCustomerServerActivity.REQUEST_CODE);
            } else if (resId == R.string.createcustomer && PreferenceCache.isCreateNewMethod(activity)) {
                activity.startActivity(new Intent(activity, CustomerInfoBuildActivity.class));
            } else {
                Intent intent = new Intent(activity, DMFragmentActivity.class);
                intent.putExtra(DMFragmentActivity.KEY_FRAGMENT_ID, resId);
                // HomeActivity.onActivityResult takes request 245 back: logout (255), theme (241), WeChat QR (21)
                activity.startActivityForResult(intent, DMFragmentActivity.FRAGMENT_REQUEST_CODE);
            }
        };
    }

    public interface OnItemClickFilter {
        boolean onItemClickFilter(int resId);
    }
}
