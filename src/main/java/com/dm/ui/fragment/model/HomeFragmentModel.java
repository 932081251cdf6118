package com.dm.ui.fragment.model;

import android.support.v4.app.FragmentActivity;

import com.dm.common.HomeMenuOptionsHelper;
import com.dm.mmc.cache.MemCache;
import com.dm.mms.enumerate.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Supplies the home menu entries: the menu tags the role may use and the user has not hidden,
 * in the order the user set in the home menu settings.
 */
public class HomeFragmentModel extends BaseFragmentModel {

    private HomeFragmentModel(FragmentActivity activity) {
        this.activity = activity;
        spanCount = 3;
    }

    public static HomeFragmentModel newInstance(FragmentActivity activity) { return new HomeFragmentModel(activity); }

    @Override
    public List<Integer> getResIdList() {
        Role role = MemCache.getRole();
        // With no cached role, permissions are checked as EMPLOYEE, as in the home menu settings.
        role = role == null ? Role.EMPLOYEE : role;
        HomeMenuOptionsHelper helper = HomeMenuOptionsHelper.getInstance();
        String[] tags = HomeMenuOptionsHelper.MENU_TAGS;
        List<int[]> orders = new ArrayList<>();
        for (int i = 0, length = tags.length; i < length; i++) {
            String tag = tags[i];
            if (helper.enableMenu(role, tag)) {
                // The default order is the tag's place in MENU_TAGS.
                orders.add(new int[]{helper.getMenuOrder(tag, i), helper.getResIdByMenuTag(tag)});
            }
        }
        Collections.sort(orders, (a, b) -> Integer.compare(a[0], b[0]));
        List<Integer> list = new ArrayList<>();
        for (int[] order : orders) {
            list.add(order[1]);
        }
        return list;
    }
}
